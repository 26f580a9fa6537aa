/*
 * Floating bonus marker that the caller keeps while isActive returns true. Each call ages it,
 * raising it for two ticks and then sliding it sideways, and paint picks one of six static images
 * by the bonus value.
 */
import com.aldazo.mid.MyGraphic;
import com.aldazo.mid.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bonus implements Sprite {
  private int x;
  private int y;
  private int value;
  int life = 20;
  private int dx;
  private int dy;
  private static Image[] images = new Image[6];

  static {
    int index = 0;

    try {
        while (index < Bonus.images.length) {
            Bonus.images[index] = Image.createImage("/img/bonus" + index + ".png");
            ++index;
        }
    } catch (Exception e) {
      // missing images are ignored
    }
  }

  public Bonus(int x, int y, int value) {
    this.x = x;
    this.y = y;
    this.value = value;
    this.dy = 2;
    // Starting right of x 88 it slides left 4 pixels a tick; otherwise it slides right.
    if (this.x > 88) {
      this.dx = -4;
    } else {
      this.dx = 4;
    }

  }

  public final boolean isActive() {
    // life starts at 20, so the calls reaching 19 and 18 rise, the call reaching 17 plays the
    // sound and slides, and the 21st call (life -1) reports inactive.
    --this.life;
    if (this.life == 17) {
      GameSound.playBonusSound();
    }

    // rise for the first ticks, then slide sideways
    if (this.life > 17) {
      this.y -= this.dy;
    } else {
      this.x += this.dx;
    }

    if (this.life < 0) {
      return false;
    } else {
      return true;
    }
  }

  public final void paint(MyGraphic graphic) {
    // Values below 3 draw nothing; value 10, for example, falls in 8..11 and draws image 2.
    if (this.value >= 3 && this.value < 5) {
      graphic.drawImage(images[0], this.x, this.y, Graphics.TOP | Graphics.LEFT);
    } else if (this.value >= 5 && this.value < 8) {
      graphic.drawImage(images[1], this.x, this.y, Graphics.TOP | Graphics.LEFT);
    } else if (this.value >= 8 && this.value < 12) {
      graphic.drawImage(images[2], this.x, this.y, Graphics.TOP | Graphics.LEFT);
    } else if (this.value >= 12 && this.value < 16) {
      graphic.drawImage(images[3], this.x, this.y, Graphics.TOP | Graphics.LEFT);
    } else if (this.value >= 16 && this.value < 20) {
      graphic.drawImage(images[4], this.x, this.y, Graphics.TOP | Graphics.LEFT);
    } else if (this.value >= 20) {
      graphic.drawImage(images[5], this.x, this.y, Graphics.TOP | Graphics.LEFT);
    }

  }
}
