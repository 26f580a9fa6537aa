/*
 * Two-frame character that shiftFrame toggles and startBlink briefly replaces with a transformed
 * first frame. paint both draws and counts down the blink, so the blink's length is measured in
 * paint calls.
 */
import com.aldazo.mid.Compnent;
import com.aldazo.mid.MyGraphic;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dog implements Compnent {
  private int x;
  private int y;
  private int frame;
  public Image[] frames;
  // 0 normal, 1 blinking
  int state;
  int blinkTicks;

  public Dog(int x, int y) {
    this.x = x;
    this.y = y;
    this.frames = new Image[2];

    try {
      for (int index = 0; index < this.frames.length; ++index) {
          this.frames[index] = Image.createImage("/img/dog" + index + ".png");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void paint(MyGraphic graphic) {
    switch (this.state) {
    case 0:
      graphic.drawImage(this.frames[this.frame], this.x, this.y, Graphics.TOP | Graphics.LEFT);
      break;
    case 1:
      // startBlink sets 2, so two paints show the transformed image and the third draws the normal
      // frame and returns to state 0.
      if (this.blinkTicks-- > 0) {
        graphic.drawTransformed(this.frames[0], this.x, this.y, Graphics.TOP | Graphics.LEFT, 8192);
      } else {
        graphic.drawImage(this.frames[this.frame], this.x, this.y, Graphics.TOP | Graphics.LEFT);
        this.state = 0;
      }
    }

  }

  public final void shiftFrame(int delta) {
    this.frame += delta;
    // For a delta of +1 or -1 this wraps between frames 0 and 1; it also cancels a running blink.
    if (this.frame < 0) {
      this.frame = 1;
    }

    if (this.frame > 1) {
      this.frame = 0;
    }

    this.state = 0;
  }

  public final void startBlink() {
    this.state = 1;
    this.blinkTicks = 2;
  }
}
