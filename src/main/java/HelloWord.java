/*
 * MIDlet entry point that owns one MyCanvas: startApp resumes and shows it, pauseApp pauses it,
 * and destroyApp clears the display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HelloWord extends MIDlet {
  public Display display;
  private MyCanvas canvas = new MyCanvas(this);

  public HelloWord() {
    this.display = Display.getDisplay(this);
  }

  public final void startApp() {
    this.canvas.resume();
    this.display.setCurrent(this.canvas);
  }

  public final void pauseApp() {
    this.canvas.pause();
  }

  public final void destroyApp(boolean unconditional) {
    this.display.setCurrent(null);
  }
}
