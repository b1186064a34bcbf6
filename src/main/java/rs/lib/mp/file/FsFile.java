package rs.lib.mp.file;

import java.io.File;

/**
 * A file or directory of the device's file system, named by a path or a file:// (document://)
 * URL.
 */
public class FsFile {
   private final File file;

   public FsFile(String path) {
      file = new File(stripScheme(path));
   }

   public FsFile(String parent, String name) {
      // Only the parent is stripped; the name is joined to it as given.
      file = new File(stripScheme(parent), name);
   }

   public static String stripScheme(String path) {
      for (String scheme : new String[]{"file://", "document://"}) {
         if (path.startsWith(scheme)) {
            return path.substring(scheme.length());
         }
      }
      return path;
   }

   public String getPath() {
      return file.getPath();
   }

   public String getName() {
      return file.getName();
   }

   public boolean isDirectory() {
      return file.isDirectory();
   }

   public boolean exists() {
      return file.exists();
   }

   public boolean delete() {
      return file.delete();
   }

   public boolean mkdirs() {
      return file.mkdirs();
   }

   public File toFile() {
      return file;
   }

   @Override
   public String toString() {
      return file.getPath();
   }
}
