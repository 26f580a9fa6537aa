/*
 * Score number that floats up 2 pixels per isActive call for 11 calls and paints its digits
 * right-aligned at x.
 */
import com.aldazo.mid.MyGraphic;
import com.aldazo.mid.Sprite;

public class MinScore implements Sprite {
  private int x;
  private int y;
  private int value;
  private final int digitWidth;
  int life = 10;
  private int speed;
  Img img;

  public MinScore(int x, int y, int value, Img img) {
    this.x = x;
    this.y = y;
    this.value = value;
    this.img = img;
    this.digitWidth = SmallString.getWidth();
    this.speed = 2;
  }

  public final boolean isActive() {
    --this.life;
    this.y -= this.speed;
    if (this.life < 0) {
      return false;
    } else {
      return true;
    }
  }

  public final void paint(MyGraphic graphic) {
    int remaining = this.value;
    int digit = 0;

    // draw digits right to left, least significant first
    do {
      // Value 305 draws 5 at x, 0 one digit width to the left and 3 two widths to the left; value
      // 0 still draws a single 0.
      SmallString.drawText(graphic, this.x - digit * this.digitWidth, this.y, "" + remaining % 10);
      remaining /= 10;
      ++digit;
    } while(remaining > 0);

  }
}
