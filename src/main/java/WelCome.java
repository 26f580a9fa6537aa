/*
 * Runs the main menu with four entries. handleKey moves selection with -1 and -2, wrapping between
 * 0 and 3, and acts on -5. PLAY and CHALLENGE use the same sequence and differ only in the mode
 * call: set the mode on the canvas, reset the level, set screenState to 0, then start updating.
 * OPTION only sets screenState to 2, and EXIT ends the MIDlet through owner. paint redraws the
 * full screen each time from selection alone.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WelCome {
  private HelloWord owner; 
  private Img  images;
  boolean active = true;
  int selection; //当前选项
  MyCanvas canvas;

  WelCome(HelloWord owner,MyCanvas canvas,Img images) {
	  this.owner = owner;
     this.images = images;
     this.canvas = canvas;
  }

  //选择主菜单
  protected final void handleKey(final int keyCode) {
     // Codes other than -1, -2 and -5 are ignored.
     switch (keyCode) {
        case -1: //上移
           if (--selection < 0 ) {
              selection = 3;
           }
           break;
        case -2: //下移
           if (++selection > 3) {
              selection = 0;
           }
           break;
        case -5: //按确认键
           switch (selection) {
              case 0: //游戏
                 canvas.setNormalMode();
                 canvas.resetLevel();
                 canvas.screenState = 0;
                 canvas.startUpdating();
                 break;
              case 1: //挑战
                 canvas.setChallengeMode();
                 canvas.resetLevel();
                 canvas.screenState = 0;
                 canvas.startUpdating();
                 break;
              case 2: //选项
                 canvas.screenState = 2;
                 break;
              case 3: //退出游戏
                 // Calls destroyApp before notifyDestroyed, following the MIDlet lifecycle rule
                 // that the app cleans up before it tells the system it has ended.
                 owner.destroyApp(false);
                 owner.notifyDestroyed();
                 break;
           }
           break;
     }
  }

//渲染主菜单界面
  public final void paint(Graphics g) {
    
     g.setColor(0x0);
     g.fillRect( 0,  0, 176, 208); //界面清除

     //显示游戏主菜单
     g.setColor(0,0,0);
     g.fillRect(0,   0,  176, 208);
     g.setColor(255,200,100);
     g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
     g.drawString("ExBubble",   48, 24, Graphics.LEFT | Graphics.TOP);
     g.setColor(200,200,200);
     g.drawString("PLAY", 45, 64, Graphics.LEFT | Graphics.TOP);
     g.drawString("CHELEANGE",45, 92, Graphics.LEFT | Graphics.TOP);
     g.drawString("OPTION" , 45, 120, Graphics.LEFT | Graphics.TOP);
     g.drawString("EXIT", 45, 148, Graphics.LEFT | Graphics.TOP);
     //显示精灵动画
     g.drawImage(Bad.winFrames[selection % 2], 130, 45, Graphics.LEFT | Graphics.TOP);

     // The marker y is 64 + 28 * selection; for example, selection 2 gives 120, the OPTION row.
     g.drawImage(Img.ballFrames[selection + 1],  25, 64 + 28 * selection, Graphics.LEFT | Graphics.TOP);

     g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
     g.setColor(200,200,0);

     g.drawString("demo-studio.example", 40, 185, Graphics.LEFT | Graphics.TOP);

  }

}
