/*
 * Short break animation that stays active for nine isActive calls and paints one of the three
 * break frames from its Img.
 */
import com.aldazo.mid.MyGraphic;
import com.aldazo.mid.Sprite;

import javax.microedition.lcdui.Graphics;

public class BreakBall implements Sprite {
  private int x;
  private int y;
  private int type;
  private int ticks;
  Img img;

  public BreakBall(int x, int y, int type, Img img) {
    this.x = x;
    this.y = y;
    this.type = type;
    this.ticks = 9;
    this.img = img;
  }

  public final boolean isActive() {
    --this.ticks;
    if (this.ticks < 0) {
      return false;
    } else {
      return true;
    }
  }

  public final void paint(MyGraphic graphic) {
    // ticks 8..6 show frame 0, 5..3 show frame 1, and 2..0 show frame 2.
    graphic.drawImage(this.img.breakFrames[(8 - this.ticks) / 3], this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
  }
}
