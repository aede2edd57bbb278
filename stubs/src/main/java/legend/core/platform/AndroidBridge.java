package legend.core.platform;

/**
 * Stand-in for the game's bridge to the Android host: only the members that ixverex.m2.Tela,
 * ixverex.m3.Bibliotecas and the stand-in legend.game.Main call. Every member is a native bound in
 * libscjvm, whose path the app passes in the {@code sc.android.bridge} property.
 */
public final class AndroidBridge {
  private AndroidBridge() {
  }

  static {
    System.load(System.getProperty("sc.android.bridge"));
  }

  /** Waits for the window and makes a GLES 3.2 context current on this thread. */
  public static native boolean createContext();

  public static native int width();

  public static native int height();

  /** 0 = none, 1 = key (keycode, action), 2 = axis (axis; value), 3 = touch (action; x, y). */
  public static native int nextEvent(int[] ints, float[] floats);

  public static native boolean shouldQuit();

  public static native boolean surfaceLost();

  public static native void releaseSurface();

  /** Waits for a new window; false when the app quits first. */
  public static native boolean recreateSurface();

  public static native void swapBuffers();

  public static native void destroyContext();

  /** Queues a link for the app to open (Native.proximaUrl). */
  public static native void openUrl(String url);
}
