/*
 * Ball sprite that drops with growing speed, drawn from the shared Img.ballFrames at the frame
 * index it was created with.
 */
import com.aldazo.mid.MyGraphic;
import com.aldazo.mid.Sprite;

import javax.microedition.lcdui.Graphics;

public class FallingBall implements Sprite {
  private int x;
  private int y;
  private int frame;
  private int speed;
  Img img;

  public FallingBall(int x, int y, int frame, Img img) {
    this.x = x;
    this.y = y;
    this.frame = frame;
    this.img = img;
    this.speed = 6;
  }

  public final boolean isActive() {
    // accelerate downwards until below the screen
    this.y += this.speed++;
    // Steps grow 6, 7, 8 and so on; once y passes 208 the sprite reports inactive.
    if (this.y > 208) {
      return false;
    } else {
      return true;
    }
  }

  public final void paint(MyGraphic graphic) {
    graphic.drawImage(Img.ballFrames[this.frame], this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
  }
}
