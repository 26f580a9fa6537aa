/*
 * Fish sprite thrown along a curve: x moves a constant dx per tick while dy grows by one, and it
 * ends once it is below y 208.
 */
import com.aldazo.mid.MyGraphic;
import com.aldazo.mid.Sprite;

import javax.microedition.lcdui.Graphics;

public class Fish implements Sprite {
  private int x;
  private int y;
  private int type;
  private int dx;
  private int dy;
  Img img;

  public Fish(int x, int y, int type, int dx, int dy, Img img) {
    this.x = x;
    this.y = y;
    this.type = type;
    this.dx = dx;
    this.dy = dy;
    this.img = img;
  }

  public final boolean isActive() {
    // With dy -3 the fish rises 3, 2 and 1 pixels, then falls faster each tick.
    this.y += this.dy++;
    this.x += this.dx;
    if (this.y > 208) {
      return false;
    } else {
      return true;
    }
  }

  public final void paint(MyGraphic graphic) {
    graphic.drawImage(this.img.fishImage, this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
  }
}
