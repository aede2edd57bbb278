package legend.game;

import legend.core.platform.AndroidBridge;

import org.lwjgl.opengles.GLES;
import org.lwjgl.opengles.GLES20;

/**
 * Stand-in for the game's entry point (the game itself can't be had here): it makes the context,
 * clears the screen each frame and loops until the app asks it to quit.
 */
public final class Main {
  private Main() {
  }

  public static void main(final String[] args) {
    System.out.println("Severed Chains (stand-in): starting");
    if(!AndroidBridge.createContext()) {
      System.out.println("Severed Chains (stand-in): no GLES context");
      return;
    }
    GLES.createCapabilities();
    System.out.println("Severed Chains (stand-in): " + AndroidBridge.width() + "x" + AndroidBridge.height());

    while(!AndroidBridge.shouldQuit()) {
      if(AndroidBridge.surfaceLost()) {
        AndroidBridge.releaseSurface();
        if(!AndroidBridge.recreateSurface()) {
          break;
        }
      }
      GLES20.glViewport(0, 0, Math.max(1, AndroidBridge.width()), Math.max(1, AndroidBridge.height()));
      GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
      AndroidBridge.swapBuffers();
    }

    AndroidBridge.destroyContext();
    System.out.println("Severed Chains (stand-in): quit");
  }
}
