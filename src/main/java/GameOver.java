/*
 * Four-entry game-over menu drawn on its own screen. Key codes move selection with wrap-around,
 * and code -5 acts on the selection by changing MyCanvas.screenState and resetting, restarting or
 * handing over to a HiScore screen. Rows in paint follow the selection order RESTART, CONTINUE,
 * HISCORE, EXIT, and the ball marker is drawn beside the selected row.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameOver {
  private HelloWord midlet;
  private Img img;
  int selection;
  MyCanvas canvas;
  private int keyHandled;

  GameOver(HelloWord midlet, MyCanvas canvas, Img img) {
    this.midlet = midlet;
    this.img = img;
    this.canvas = canvas;
  }

  protected final void handleKey(int keyCode) {
    switch (keyCode) {
    case -5:
      this.keyHandled = 1;
      switch (this.selection) {
      case 0:
        this.canvas.resetLevel();
        MyCanvas.screenState = 0;
        this.canvas.startUpdating();
        break;
      case 1:
        this.canvas.restartLevel();
        MyCanvas.screenState = 0;
        this.canvas.startUpdating();
        break;
      case 2:
        MyCanvas.screenState = 4;
        // Score -2 does not beat the default table and is negative, so HiScore only shows the
        // table and does not run the command in its constructor; confirming there runs
        // GMoverCommand, which returns to state 3.
        this.canvas.hiScoreScreen = new HiScore(new GMoverCommand(this.canvas), this.img, -2, this.canvas.challengeMode);
        this.canvas.repaint();
        break;
      case 3:
        MyCanvas.screenState = 1;
        break;
      default:
        break;
      }
      break;
    case -2:
      this.keyHandled = 1;
      ++this.selection;
      if (this.selection > 3) {
        this.selection = 0;
      }
      break;
    case -1:
      this.keyHandled = 1;
      --this.selection;
      if (this.selection < 0) {
        this.selection = 3;
      }
    }

  }

  public final void reset() {
    // Selection 1 preselects CONTINUE.
    this.selection = 1;
  }

  public final void paint(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.setColor(200, 200, 100);
    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
    graphics.drawString("GameOver", 48, 24, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(200, 200, 200);
    graphics.drawString("RESTART", 47, 67, Graphics.TOP | Graphics.LEFT);
    graphics.drawString("CONTINUE", 47, 94, Graphics.TOP | Graphics.LEFT);
    graphics.drawString("HISCORE", 47, 121, Graphics.TOP | Graphics.LEFT);
    graphics.drawString("EXIT", 47, 148, Graphics.TOP | Graphics.LEFT);
    // Selection 2 puts the marker at y 121, level with HISCORE, using ball frame 3.
    graphics.drawImage(Img.ballFrames[this.selection + 1], 27, 67 + 27 * this.selection, Graphics.TOP | Graphics.LEFT);
  }
}
