/*
 * Builds and drives a tree of landscape parts: each part holds its children, the view it gets at
 * init, and a container it gets on attach. Every phase method runs the part's own hooks and then
 * recurses over a copy of the children, so a hook may add or remove children during the walk.
 * Flags make each phase run once per part, and a part added late is brought up to its parent's
 * phase. Containers are made, borrowed from the parent or, for the root, are the view itself. They
 * are released on detach, or after doDispose when the part is being disposed.
 */
package landscape;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.gl.actor.ActorContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import fb.FbDob;
import rs.lib.mp.pixi.SpriteTree;
import rs.lib.mp.pixi.PointMapper;
import rs.lib.mp.pixi.TextureImage;
import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;

/**
 * A part of a landscape, in the tree of parts under the view's root. Its life: init (once, when
 * the landscape is built), load, attach (its container joins the display), start, then stop,
 * detach and dispose; while attached it hears the context's changes, plays or pauses with the
 * landscape, and is shown or hidden with the view. Each phase calls every hook name that the
 * parts use for it, parent before children (children first when stopping).
 *
 * The part's container, made on attach and named after the part, goes into the container of
 * the part named by the second constructor argument when there is one, else into its parent's.
 * When the landscape has a sprite tree with a keyed symbol of the part's name, the container is
 * built from that symbol. A part without a name draws in its parent's container.
 */
public class LandscapePart {
   private final String name;
   /**
    * Looked up from the view's root at attach time, so the named part must already be attached by
    * then.
    */
   private String containerName;
   private LandscapePart parent;
   private final ArrayList<LandscapePart> children = new ArrayList<>();
   private LandscapeView view;
   private DisplayObjectContainer container;
   /**
    * Set by a subclass; when it is not the container, detach takes it out of its display parent.
    */
   private DisplayObjectContainer dob;
   private DisplayObject contentDob;
   /**
    * True when the container was borrowed from the parent, so that releasing it only drops the
    * reference and never disposes the parent's container.
    */
   private boolean sharesContainer;
   private Palette palette;
   private boolean initialized;
   private boolean attached;
   private boolean started;
   private boolean play;
   private boolean shown;
   private boolean enabled = true;
   private boolean disposed;
   /**
    * When true, addLoadTasks leaves this part's own task out but still visits its children.
    */
   private boolean usesLoadTask;
   private boolean sortChildren;
   private Task loadTask;
   private float y;
   private float z;
   private float scale = 1f;
   /**
    * NaN means unset: getAmbientLight reads it as 0, and the container's pseudo-z gets NaN.
    */
   private float distance = Float.NaN;
   private float parallaxDistance = Float.NaN;

   public LandscapePart() {
      this(null, null);
   }

   public LandscapePart(String name) {
      this(name, null);
   }

   public LandscapePart(String name, String containerName) {
      this.name = name;
      this.containerName = containerName;
   }

   public String getName() {
      return name;
   }

   // The tree

   public void add(LandscapePart part) {
      // A child added late catches up with the parent. For example, adding to a started parent
      // runs initPart, attach, setPlay with the parent's value, then start; attach also shows it
      // if the parent is shown.
      part.parent = this;
      children.add(part);
      if (initialized) {
         part.initPart(view);
      }
      if (attached) {
         part.attach();
         part.setPlay(play);
         if (started) {
            part.start();
         }
      }
   }

   public void addChild(LandscapePart part) {
      add(part);
   }

   public void remove(LandscapePart part) {
      // Only detaches; the part is not disposed and may be added again.
      if (part.attached) {
         part.detach();
      }
      children.remove(part);
      part.parent = null;
   }

   public List<LandscapePart> getChildren() {
      return children;
   }

   public LandscapePart getParent() {
      return parent;
   }

   public LandscapePart requireParent() {
      if (parent == null) {
         throw new IllegalStateException("part has no parent, name=" + name);
      }
      return parent;
   }

   /**
    * The part of the name in this part's subtree.
    */
   public LandscapePart findPart(String partName) {
      // Depth-first search that checks the parent before its children; the first match wins.
      // partName must not be null, because equals is called on it.
      if (partName.equals(name)) {
         return this;
      }
      for (LandscapePart child : children) {
         LandscapePart found = child.findPart(partName);
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   public void setContainerName(String value) {
      containerName = value;
   }

   /**
    * Keeps the children's containers, and actors among them, ordered by distance.
    */
   public void setSortChildren(boolean value) {
      sortChildren = value;
   }

   // Placement

   /**
    * With z, the place of a part without a symbol of its own: y and z are the x and y of its
    * container in the art's pixels.
    */
   public float getY() {
      return y;
   }

   public void setY(float value) {
      y = value;
   }

   public float getZ() {
      return z;
   }

   public void setZ(float value) {
      z = value;
   }

   public float getScale() {
      return scale;
   }

   public void setScale(float value) {
      scale = value;
   }

   public float scale() {
      return scale;
   }

   /**
    * How far the part is, in metres; it orders parts and actors and sets the light's haze.
    */
   public float getDistance() {
      return distance;
   }

   public void setDistance(float value) {
      distance = value;
      // Before attach there is no container, and createContainer copies the distance into pseudo-z
      // later.
      if (container != null) {
         container.setPseudoZ(value);
      }
   }

   public float getParallaxDistance() {
      return parallaxDistance;
   }

   public void setParallaxDistance(float value) {
      parallaxDistance = value;
   }

   /**
    * The distance (metres) whose light the part takes: its own, or none.
    */
   public float getAmbientLight() {
      // For example, an unset distance gives 0, and 250 gives 250.
      return Float.isNaN(distance) ? 0f : distance;
   }

   /**
    * Garlands of the part light up while it is enabled.
    */
   public boolean isGarlandEnabled() {
      return enabled;
   }

   public float getVectorScale() {
      // Needs the view, so it is valid only after initPart or setViewRoot.
      return view.getScale();
   }

   // What the part reaches

   public LandscapeView getView() {
      return view;
   }

   public LandscapeView view() {
      return view;
   }

   public LandscapeView getLandscapeView() {
      return view;
   }

   public LandscapeView landscapeView() {
      return view;
   }

   /**
    * The root part sits in the view itself.
    */
   void setViewRoot(LandscapeView value) {
      view = value;
      // With the container already set, attach makes no container for the root, and
      // releaseContainer keeps it because it is the view.
      container = value;
   }

   public Landscape getLandscape() {
      return view.getLandscape();
   }

   public LandscapeContext getContext() {
      return view.getContext();
   }

   public LandscapeContext getLandscapeContext() {
      return getContext();
   }

   public LandscapeContext landscapeContext() {
      return getContext();
   }

   public MpPixiRenderer getRenderer() {
      return getLandscape().getRenderer();
   }

   public Stage stage() {
      return view.getStage();
   }

   /**
    * The part's own container, while attached.
    */
   public DisplayObjectContainer getContainer() {
      return container;
   }

   public DisplayObjectContainer container() {
      return container;
   }

   public DisplayObjectContainer requireContainer() {
      if (container == null) {
         throw new IllegalStateException("part is not attached, name=" + name);
      }
      return container;
   }

   /**
    * The part's content, which a part may set; its container when it has none. The content
    * leaves its parent when the part detaches.
    */
   public DisplayObjectContainer getDob() {
      return dob != null ? dob : container;
   }

   public void setDob(DisplayObjectContainer value) {
      dob = value;
   }

   public DisplayObject getDisplayObject() {
      return dob != null ? dob : container;
   }

   public DisplayObject getRootObject() {
      return getDisplayObject();
   }

   // State

   public boolean isInitialized() {
      return initialized;
   }

   public boolean isAttached() {
      return attached;
   }

   public boolean isStarted() {
      return started;
   }

   public boolean getStarted() {
      return started;
   }

   public boolean isPlay() {
      return play;
   }

   public boolean isPaused() {
      return !play;
   }

   public boolean isPartVisible() {
      return shown;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean isActive() {
      return attached && enabled;
   }

   public boolean isDisposed() {
      return disposed;
   }

   // Light

   private float[] colorTransform;

   /**
    * The part's own colour transform, under the light; none by default.
    */
   public float[] getColorTransform() {
      return colorTransform;
   }

   public void setColorTransform(float[] value) {
      colorTransform = value;
   }

   /**
    * Lights the display object as the ground at the distance.
    */
   public void applyLight(DisplayObject dob, float distance) {
      applyMaterialLight(dob, distance, "ground");
   }

   public void applyMaterialLight(DisplayObject dob, float distance, String material) {
      // The context writes the transform into the object's own transform, which is then applied;
      // the material string picks the context's light for it.
      getContext().computeColorTransform(dob.requestColorTransform(), distance, material);
      dob.applyColorTransform();
   }

   public void applyLayerLight(DisplayObject dob, float distance, String layer) {
      applyMaterialLight(dob, distance, layer);
   }

   /**
    * The day, night and snow colour transforms that the part tints.
    */
   public Palette getPalette() {
      if (palette == null) {
         // Made lazily, so a part that never asks for a palette has none.
         palette = new Palette();
      }
      return palette;
   }

   /**
    * The part's base colour: the distance, in metres, at which it is lit.
    */
   public void setBaseColor(float distance) {
      setDistance(distance);
   }

   // The landscape's sprite tree

   /**
    * A new display object of the landscape's sprite tree, built from its keyed symbol of the
    * name; null when the landscape has no tree or the tree no such symbol.
    */
   public DisplayObject findDisplayObject(String symbol) {
      // Every call builds a new object from the symbol; two calls never share one.
      SpriteTree tree = view == null || symbol == null ? null : view.getLandscape().getSpriteTree();
      FbDob node = tree == null ? null : tree.findNode(symbol);
      return node == null ? null : tree.buildDisplayObject(node);
   }

   public DisplayObject createDobOrNull(String symbol) {
      return findDisplayObject(symbol);
   }

   public DisplayObject createDob(String symbol) {
      DisplayObject dob = findDisplayObject(symbol);
      if (dob == null) {
         throw new IllegalStateException("symbol not found, name=" + symbol);
      }
      return dob;
   }

   public DisplayObject getContentDob() {
      return contentDob;
   }

   public void setContentDob(DisplayObject value) {
      contentDob = value;
   }

   /**
    * The height of the landscape's view.
    */
   public float getLandscapeHeight() {
      return view.getHeight();
   }

   /**
    * Shows the landscape's image of the name (a keyed image of its sprite tree) in the sprite,
    * lit at the distance.
    */
   public void setBodyImage(TextureImage sprite, float distance, String imageName) {
      // Throws when no view is set. A missing key leaves the sprite's region unchanged, but the
      // sprite is still lit.
      SpriteTree tree = view.getLandscape().getSpriteTree();
      PointMapper region = tree == null ? null : tree.buildTextureForKeyOrNull(imageName);
      if (region != null) {
         sprite.setRegion(region);
      }
      applyLight(sprite, distance);
   }

   // Loading

   /**
    * A part that uses its load task starts it itself; otherwise the landscape loads it while it
    * is built.
    */
   public void setUsesLoadTask(boolean value) {
      usesLoadTask = value;
   }

   public Task getLoadTask() {
      // Only a non-null task is cached. createLoadTask is asked first, and doLoad only when it
      // gives null; if both give null, the next call asks both again.
      if (loadTask == null) {
         loadTask = createLoadTask();
         if (loadTask == null) {
            loadTask = doLoad();
         }
      }
      return loadTask;
   }

   public Task requireLoadTask() {
      Task task = getLoadTask();
      if (task == null) {
         throw new IllegalStateException("part has no load task, name=" + name);
      }
      return task;
   }

   void addLoadTasks(CompositeTask parentTask) {
      if (!usesLoadTask) {
         Task task = getLoadTask();
         if (task != null) {
            parentTask.add(task);
         }
      }
      // Iterates over a copy because getLoadTask may run subclass code that changes the children.
      for (LandscapePart child : new ArrayList<>(children)) {
         child.addLoadTasks(parentTask);
      }
   }

   // The life of the part, each phase calling all of its hook names

   void initPart(LandscapeView value) {
      // The guard also covers a child that a hook added: add has already initialized it, so the
      // loop below skips it.
      if (initialized) {
         return;
      }
      // The view is set before the hooks run, so they can reach the landscape and the context.
      view = value;
      initialized = true;
      init();
      doInit();
      onInit();
      onCreate();
      for (LandscapePart child : new ArrayList<>(children)) {
         child.initPart(value);
      }
   }

   void attach() {
      // A disposed part is never attached again; detach resets attached, so a part can be attached
      // again after it is removed.
      if (attached || disposed) {
         return;
      }
      attached = true;
      // An unnamed root has no parent to borrow from, so it gets its own container below.
      if (container == null && drawsInParentContainer() && parent != null) {
         container = parent.requireContainer();
         sharesContainer = true;
      }
      if (container == null) {
         DisplayObjectContainer target = resolveParentContainer();
         container = createContainer(target);
         // The container joins the display before the hooks and the children run, so the children
         // can call requireContainer on this part.
         target.addChild(container);
         if (parent != null && parent.sortChildren) {
            parent.sortContainers();
         }
      }
      DisplayObject pin = createPin();
      if (pin != null) {
         container.addChild(pin);
      }
      doAttach();
      doAttachDob();
      onReady();
      doAfterAttach();
      onStateChange();
      for (LandscapePart child : new ArrayList<>(children)) {
         child.attach();
      }
      // Shown is taken from the parent here, since setShown does nothing on a part that is not
      // attached.
      if (parent != null && parent.shown) {
         setShown(true);
      }
      // A part attached while the landscape runs would miss the earlier changes, so it gets a full
      // refresh.
      if (view.getLandscape().isStarted()) {
         LandscapeContextDelta delta = new LandscapeContextDelta();
         delta.all = true;
         contextChange(delta);
      }
   }

   /**
    * Whether the part draws in its parent's container rather than in one of its own: a part
    * without a name does.
    */
   protected boolean drawsInParentContainer() {
      return name == null;
   }

   /**
    * A new container of the part, for the target: the landscape's symbol of the part's name, which
    * the landscape fits to its view, else an empty one at the part's place. The place is the
    * part's y and z, the x and y of the container in the art's pixels, drawn at the view's scale.
    */
   private DisplayObjectContainer createContainer(DisplayObjectContainer target) {
      DisplayObject symbol = findDisplayObject(name);
      DisplayObjectContainer result;
      if (symbol instanceof DisplayObjectContainer) {
         result = (DisplayObjectContainer) symbol;
         view.getLandscape().fitArt(result);
      } else {
         result = new DisplayObjectContainer();
         float scale = view.getScale();
         // The place is in view pixels, so the scale of each container between the target and the
         // view is divided out, the view excluded. For example, with view scale 2, a target scaled
         // 0.5, and y = 10, scale becomes 2 / 0.5 = 4 and x becomes 40.
         for (DisplayObject dob = target; dob != null && dob != view; dob = dob.parent) {
            scale /= dob.getScaleX();
         }
         result.setX(y * scale);
         result.setY(z * scale);
      }
      // Set even on a symbol, so that the container carries the part's name; a part without a name
      // leaves it null.
      result.name = name;
      result.setPseudoZ(distance);
      return result;
   }

   private DisplayObjectContainer resolveParentContainer() {
      if (containerName != null) {
         LandscapePart named = view.getRoot().findPart(containerName);
         // A named part that is this part or is not yet attached falls back to the parent's
         // container; a part without a parent falls back to the view.
         if (named != null && named != this && named.container != null) {
            return named.container;
         }
      }
      return parent != null ? parent.requireContainer() : view;
   }

   private void sortContainers() {
      ActorContainer.sort(container);
   }

   void start() {
      // Starting needs attach first; an unattached part stays stopped until add or a later start
      // call.
      if (started || !attached) {
         return;
      }
      started = true;
      doStart();
      onStart();
      onStateChange();
      for (LandscapePart child : new ArrayList<>(children)) {
         child.start();
      }
   }

   void stop() {
      if (!started) {
         return;
      }
      // Children stop before their parent, the reverse of start.
      for (LandscapePart child : new ArrayList<>(children)) {
         child.stop();
      }
      started = false;
      doStop();
      onStop();
      onStateChange();
   }

   void detach() {
      if (!attached) {
         return;
      }
      // Stopping and hiding come first, so the stop and hide hooks run while everything is still
      // attached.
      stop();
      setShown(false);
      for (LandscapePart child : new ArrayList<>(children)) {
         child.detach();
      }
      onUnload();
      doDetach();
      doDetachDob();
      if (dob != null && dob != container && dob.parent != null) {
         dob.parent.removeChild(dob);
      }
      onDeactivated();
      onRelease();
      attached = false;
      // During dispose the container is kept so that doDispose can still use it; dispose releases
      // it afterwards.
      if (!disposing) {
         releaseContainer();
      }
   }

   /**
    * Lets the part's container go: its own is taken off and disposed, a shared one is left.
    */
   private void releaseContainer() {
      if (sharesContainer) {
         // Only the reference goes; the parent still owns the container.
         container = null;
         sharesContainer = false;
      } else if (container != null && container != view) {
         if (container.parent != null) {
            container.parent.removeChild(container);
         }
         // A container within another part's may have gone with that part's.
         if (!container.isDisposed()) {
            container.dispose();
         }
         container = null;
      }
   }

   /**
    * Hands a change of the context to the part and its attached children.
    */
   public void contextChange(LandscapeContextDelta delta) {
      // A part that is not attached, and so none of its children, gets no change; each child
      // checks the same flag itself.
      if (!attached) {
         return;
      }
      doContextChange(delta);
      doTick(delta);
      onLandscapeChanged(delta);
      onContextChanged(delta);
      doUpdate(delta);
      onContextDelta(delta);
      for (LandscapePart child : new ArrayList<>(children)) {
         child.contextChange(delta);
      }
   }

   public void setPlay(boolean value) {
      // The hook runs only on a change, but the recursion always runs, so children that differ are
      // brought into line even when this part is unchanged.
      if (play != value) {
         play = value;
         doPlay(value);
      }
      for (LandscapePart child : new ArrayList<>(children)) {
         child.setPlay(value);
      }
   }

   /**
    * Shown while the view is on stage.
    */
   public void setShown(boolean value) {
      if (!attached) {
         return;
      }
      if (shown != value) {
         shown = value;
         doSetVisible(value);
         onVisibilityChanged(value);
         onShownChanged(value);
         if (value) {
            doAfterShow();
         }
         onStateChange();
      }
      // Children always follow, even when this part's state is unchanged.
      for (LandscapePart child : new ArrayList<>(children)) {
         child.setShown(value);
      }
   }

   public void setEnabled(boolean value) {
      // Only this part changes: children keep their flags, and isActive and isGarlandEnabled
      // follow the new value.
      if (enabled == value) {
         return;
      }
      enabled = value;
      onEnabledChanged(value);
   }

   /**
    * A command, such as a debug key, for the part or the first of its children that takes it.
    */
   public boolean specialEvent(String command) {
      // Short-circuits: the first hook that returns true takes the command, and the search goes
      // depth-first.
      if (handleCommand(command) || doKey(command) || doSpecialEvent(command)) {
         return true;
      }
      for (LandscapePart child : new ArrayList<>(children)) {
         if (child.specialEvent(command)) {
            return true;
         }
      }
      return false;
   }

   public void disposeChildren() {
      // A copy is needed because dispose removes each child from this list.
      for (LandscapePart child : new ArrayList<>(children)) {
         child.dispose();
      }
   }

   /**
    * A part being disposed, with its children, keeps its container through detach until its
    * doDispose has run.
    */
   private boolean disposing;

   private void setDisposing() {
      // The whole subtree is marked before detach runs, so no container in it is released during
      // detach; each one goes only after its own doDispose.
      disposing = true;
      for (LandscapePart child : children) {
         child.setDisposing();
      }
   }

   public void dispose() {
      if (disposed) {
         return;
      }
      setDisposing();
      // Detach runs first, so hooks see the stop and hide phases before disposal; a part that
      // never attached skips them.
      detach();
      doBeforeChildrenDispose();
      // Children are disposed before this part's doDispose, so the part can still reach its own
      // container and state when its doDispose runs.
      disposeChildren();
      doDispose();
      releaseContainer();
      if (loadTask != null) {
         // A running load is cancelled before it is disposed, so that it does not finish into a
         // disposed part.
         if (loadTask.isRunning()) {
            loadTask.cancel();
         }
         loadTask.dispose();
         loadTask = null;
      }
      disposed = true;
      if (parent != null) {
         // This also leaves the parent's children list, so the part is no longer reached by phase
         // calls or by findPart.
         parent.children.remove(this);
         parent = null;
      }
   }

   // Hooks: every name that the parts use, each called from the phase above

   protected void init() {
   }

   protected void doInit() {
   }

   protected void onInit() {
   }

   protected void onCreate() {
   }

   protected Task createLoadTask() {
      return null;
   }

   protected Task doLoad() {
      return null;
   }

   protected void doAttach() {
   }

   /**
    * A mark that the part shows in its container from attach on, or null.
    */
   protected DisplayObject createPin() {
      return null;
   }

   protected void doAttachDob() {
   }

   protected void onReady() {
   }

   protected void doAfterAttach() {
   }

   /**
    * After the part is attached, started, stopped, shown or hidden.
    */
   protected void onStateChange() {
   }

   protected void doStart() {
   }

   protected void onStart() {
   }

   protected void doStop() {
   }

   protected void onStop() {
   }

   protected void doContextChange(LandscapeContextDelta delta) {
   }

   protected void doTick(LandscapeContextDelta delta) {
   }

   protected void onLandscapeChanged(LandscapeContextDelta delta) {
   }

   protected void onContextChanged(LandscapeContextDelta delta) {
   }

   protected void doUpdate(LandscapeContextDelta delta) {
   }

   protected void onContextDelta(LandscapeContextDelta delta) {
   }

   protected void doPlay(boolean value) {
   }

   protected void doSetVisible(boolean value) {
   }

   protected void onVisibilityChanged(boolean value) {
   }

   protected void onShownChanged(boolean value) {
   }

   protected void doAfterShow() {
   }

   protected void onEnabledChanged(boolean value) {
   }

   /**
    * The fire of the part's house was lit or put out.
    */
   protected void onFireChanged(boolean fireOn) {
   }

   protected boolean handleCommand(String command) {
      return false;
   }

   protected boolean doKey(String key) {
      return false;
   }

   protected boolean doSpecialEvent(String command) {
      return false;
   }

   /**
    * Before detaching: the part lets go of what it loaded for the display.
    */
   protected void onUnload() {
   }

   protected void doDetach() {
   }

   protected void doDetachDob() {
   }

   protected void onDeactivated() {
   }

   protected void onRelease() {
   }

   protected void doBeforeChildrenDispose() {
   }

   protected void doDispose() {
   }

   @Override
   public String toString() {
      // For example, an unnamed base part prints as LandscapePart(null).
      return getClass().getSimpleName() + "(" + name + ")";
   }
}
