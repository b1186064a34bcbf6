package glshadow;

import android.opengl.GLES20;
import java.nio.Buffer;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GL device under Robolectric, where GL calls do nothing: it answers the queries
 * the engine asks at start (version, extensions, maximum texture size, anisotropy), hands out
 * object ids, reports shaders, programs and frame buffers as complete, and notes the programs
 * that draw. Registered for every run in robolectric.properties.
 */
@Implements(GLES20.class)
public class GlDeviceShadow {
   /**
    * The largest texture side this stand-in device offers.
    */
   public static final int MAX_TEXTURE_SIZE = 4096;

   private static int lastId;
   private static int program;

   /**
    * The programs that have drawn (each draw's program in use), as a device's frame capture shows.
    */
   public static final Set<Integer> drawPrograms = new HashSet<>();

   @Implementation
   protected static String glGetString(int name) {
      switch (name) {
         case GLES20.GL_VERSION:
            return "OpenGL ES 3.0 stand-in";
         case GLES20.GL_EXTENSIONS:
            return "GL_EXT_texture_filter_anisotropic GL_EXT_color_buffer_half_float GL_OES_vertex_array_object";
         default:
            return "stand-in";
      }
   }

   @Implementation
   protected static void glGetIntegerv(int name, int[] params, int offset) {
      params[offset] = name == GLES20.GL_MAX_TEXTURE_SIZE ? MAX_TEXTURE_SIZE : 0;
   }

   @Implementation
   protected static void glGetFloatv(int name, float[] params, int offset) {
      // GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
      params[offset] = name == 0x84FF ? 16f : 0f;
   }

   @Implementation
   protected static void glGenTextures(int n, int[] ids, int offset) {
      generate(n, ids, offset);
   }

   @Implementation
   protected static void glGenFramebuffers(int n, int[] ids, int offset) {
      generate(n, ids, offset);
   }

   @Implementation
   protected static void glGenBuffers(int n, int[] ids, int offset) {
      generate(n, ids, offset);
   }

   @Implementation
   protected static int glCreateShader(int type) {
      return ++lastId;
   }

   @Implementation
   protected static int glCreateProgram() {
      return ++lastId;
   }

   /**
    * Compile status, link status and the rest read as 1 (success).
    */
   @Implementation
   protected static void glGetShaderiv(int shader, int name, int[] params, int offset) {
      params[offset] = 1;
   }

   @Implementation
   protected static void glGetProgramiv(int program, int name, int[] params, int offset) {
      params[offset] = 1;
   }

   @Implementation
   protected static int glCheckFramebufferStatus(int target) {
      return GLES20.GL_FRAMEBUFFER_COMPLETE;
   }

   @Implementation
   protected static void glUseProgram(int id) {
      program = id;
   }

   @Implementation
   protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
      drawPrograms.add(program);
   }

   private static void generate(int n, int[] ids, int offset) {
      for (int i = 0; i < n; i++) {
         ids[offset + i] = ++lastId;
      }
   }
}
