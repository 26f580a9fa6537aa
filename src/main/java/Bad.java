/*
 * Animates one character: update advances a small state machine each tick, and paint draws the
 * image that the current state and frame select, shifted right by offsetX. State 0 is an idle walk
 * that swings offsetX back and forth. startFlag, startWin and startLose reset frame and switch to
 * a timed pose, and update drops back to idle once frame exceeds that pose's duration. paint also
 * calls each pose's sound when frame reaches 4, or 10 for a win.
 */
import com.aldazo.mid.Compnent;
import com.aldazo.mid.MyGraphic;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bad implements Compnent {
  private int x;
  private int y;
  private int frame;
  private boolean movingRight;
  private int offsetX;
  private int step = 4;
  private int tick;
  private Image[] idleFrames;
  /**
   * Static, so all instances share it; each constructor call allocates and reloads it.
   */
  public static Image[] winFrames;
  private Image[] loseFrames;
  private Image flagImage;
  // 0 idle, 1 flag, 2 win, 3 lose
  private int state;
  private int duration;
  /**
   * Set by muteNextWinSound and cleared at win frame 10, so it suppresses only one win sound.
   */
  private boolean muteWinSound;

  public Bad(int x, int y) {
    this.x = x;
    this.y = y;
    this.offsetX = 18;
    this.idleFrames = new Image[3];
    winFrames = new Image[2];
    this.loseFrames = new Image[2];
    int index = 0;

    // A failed load ends the try early, leaving that image and every later one null.
    try {
      while (index < this.idleFrames.length) {
          this.idleFrames[index] = Image.createImage("/img/bad" + index + ".png");
          ++index;
      }

      for (index = 0; index < winFrames.length; ++index) {
          winFrames[index] = Image.createImage("/img/badwin" + index + ".png");
      }

      for (index = 0; index < this.loseFrames.length; ++index) {
          this.loseFrames[index] = Image.createImage("/img/badlose" + index + ".png");
      }

      this.flagImage = Image.createImage("/img/badflag.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void paint(MyGraphic graphic) {
    int frameIndex;
    switch (this.state) {
    case 0:
      frameIndex = this.frame % 6;
      if (frameIndex < 3) {
        graphic.drawImage(this.idleFrames[frameIndex], this.x + this.offsetX, this.y, Graphics.TOP | Graphics.LEFT);
      } else {
        // frames 3..5 reuse the idle images mirrored
        graphic.drawTransformed(this.idleFrames[frameIndex - 3], this.x + this.offsetX, this.y, Graphics.TOP | Graphics.LEFT, 8192);
      }
      break;
    case 1:
      if (this.frame == 4) {
        GameSound.playFlagSound();
      }
      graphic.drawImage(this.flagImage, this.x + this.offsetX - 20, this.y - 30, Graphics.TOP | Graphics.LEFT);
      break;
    case 2:
      if (this.frame == 10) {
        if (this.muteWinSound) {
          this.muteWinSound = false;
        } else {
          GameSound.playWinSound();
        }
      }

      // Cycles win images 0, 1, 0 over each three frames: frame 5 gives 5 % 3 = 2, which falls
      // back to image 0.
      if ((frameIndex = this.frame % 3) < 2) {
        graphic.drawImage(winFrames[frameIndex], this.x + this.offsetX, this.y, Graphics.TOP | Graphics.LEFT);
      } else {
        graphic.drawImage(winFrames[0], this.x + this.offsetX, this.y, Graphics.TOP | Graphics.LEFT);
      }
      break;
    case 3:
      if (this.frame == 4) {
        GameSound.playLoseSound();
      }

      if ((frameIndex = this.frame % 3) < 2) {
        graphic.drawImage(this.loseFrames[frameIndex], this.x + this.offsetX, this.y, Graphics.TOP | Graphics.LEFT);
      } else {
        graphic.drawImage(this.loseFrames[0], this.x + this.offsetX, this.y, Graphics.TOP | Graphics.LEFT);
      }
    }

  }

  public final void reset() {
    this.state = 0;
    this.frame = 0;
  }

  public final void startWin() {
    this.state = 2;
    this.frame = 0;
    this.duration = 50;
  }

  public final void startFlag() {
    this.state = 1;
    this.frame = 0;
    this.duration = 10;
  }

  public final void startLose() {
    this.state = 3;
    this.frame = 0;
    this.duration = 50;
  }

  public final void update() {
    switch (this.state) {
    case 0:
      // tick runs 0..11 and the step fires when it was 0, 4 or 8; after the increment tick / 4 is
      // 0, 1 or 2, which picks idle frames 0..2 when moving left or 3..5 when moving right.
      if (this.tick > 11) {
        this.tick = 0;
      }

      // walk back and forth, advancing every fourth tick
      if (this.tick++ % 4 == 0) {
        if (this.movingRight) {
          this.frame = this.tick / 4 + 3;
          this.offsetX += this.step;
          // Starting at 18 and moving left, offsetX goes 14, 10, 6, 2, -2, then turns and climbs
          // to 22 before turning again, so it swings between -2 and 22.
          if (this.offsetX > 18) {
            this.movingRight = !this.movingRight;
          }
        } else {
          this.frame = this.tick / 4;
          this.offsetX -= this.step;
          if (this.offsetX < 0) {
            this.movingRight = !this.movingRight;
          }
        }
      }
      break;
    case 1:
    case 2:
    case 3:
      ++this.frame;
      // startWin sets duration 50, so the pose lasts 51 updates before idling with frame 0.
      if (this.frame > this.duration) {
        this.frame = 0;
        this.state = 0;
      }
    }

  }

  public final void muteNextWinSound() {
    this.muteWinSound = true;
  }
}
