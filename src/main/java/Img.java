/*
 * Loads the shared image set: ball frames go into a static array read by sprites and menus, plus
 * fish, break and mask images held per instance. Loading stops at the first failure, leaving the
 * later images null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Img {
  public static Image[] ballFrames;
  public Image fishImage;
  public Image[] breakFrames;
  public Image maskImage;

  public Img(Graphics graphics) {
    ballFrames = new Image[9];
    this.breakFrames = new Image[3];

    try {
      for (int index = 0; index < ballFrames.length; ++index) {
          ballFrames[index] = Image.createImage("/img/ball" + index + ".png");
      }

      this.fishImage = Image.createImage("/img/fish7.png");

      for (int index = 0; index < this.breakFrames.length; ++index) {
          this.breakFrames[index] = Image.createImage("/img/breakball" + index + ".png");
      }

      this.maskImage = Image.createImage("/img/mask.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
