/*
 * Entry point that builds one GameView and keeps it for the app's life. startApp shows it and
 * starts its thread only while running is true. The first destroyApp stops the thread, clears the
 * display and tells the platform it is done; later calls do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BlockManiac extends MIDlet {
  public GameView canvas;
  
  public boolean running;
  
  public static boolean destroyed;
  
  public BlockManiac() {
    this.running = true;
    this.canvas = new GameView(this);
  }
  
  public final void startApp() {
    if (this.running) {
      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.startThread();
    } 
  }
  
  public final void pauseApp() {}
  
  public final void destroyApp(boolean unconditional) {
    if (!destroyed) {
      destroyed = true;
      this.canvas.stopThread();
      Display.getDisplay(this).setCurrent(null);
      notifyDestroyed();
      this.running = false;
    } 
  }
}
