/*
 * Loading screen model that keeps progress in 0..100. setProgress ignores out-of-range values, and
 * addProgress ignores negatives and caps the total at 100. done is a flag set by markDone and read
 * by isDone. paint redraws the whole 176 by 208 screen with the logo, text and a progress bar.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Load {
  private int x;
  private int y;
  private int width;
  private int height;
  private int progress;
  private boolean done;
  Image logo;

  Load(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;

    try {
      this.logo = Image.createImage("/img/logo.png");
    } catch (Exception e) {
    }

  }

  public final void setProgress(int progress) {
    if (progress >= 0) {
      if (progress <= 100) {
        this.progress = progress;
      }
    }
  }

  public final boolean isDone() {
    return this.done;
  }

  public final void markDone() {
    this.done = true;
  }

  public final void addProgress(int amount) {
    if (amount >= 0) {
      this.progress += amount;
      if (this.progress > 100) {
        this.progress = 100;
      }

    }
  }

  public final synchronized void paint(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.drawImage(this.logo, 68, 54, Graphics.TOP | Graphics.LEFT);
    int barOffset = 20;
    graphics.setColor(255, 255, 255);
    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
    graphics.drawString("studio.example", this.x - 9, 124, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(0, 0, 220);
    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
    graphics.drawString("Loading...", this.x, 170, Graphics.TOP | Graphics.LEFT);
    // The bar outline sits 20 pixels below the Loading text, and the fill is inset by one pixel
    // and scaled: width 100 at progress 50 fills 98 * 50 / 100 = 49 pixels.
    graphics.drawRect(this.x, 170 + barOffset, this.width, this.height);
    graphics.fillRect(this.x + 1, 171 + barOffset, (this.width - 2) * this.progress / 100, this.height - 1);
  }
}
