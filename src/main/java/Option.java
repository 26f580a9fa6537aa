/*
 * Runs the options screen as a small state machine. handleKey either records the next raw key code
 * into canvas.keyLeft, keyRight, keyFire and keyPause in that order, or moves among four rows
 * (sound, key define, round, exit) and changes the chosen row. paint redraws the whole menu from
 * selected, value and the canvas sound flag, and draws the key prompt on top while editingKey is
 * set. value is static, so every Option instance shares it. Choosing exit only sets
 * canvas.screenState to 1.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Option {
   private HelloWord owner;
   private Img images;
   /**
    * Kept in 0..3 by wrap-around; paint uses it for the marker frame Img.ballFrames[selected + 1]
    * and for the row y 66 + 27 * selected.
    */
   int selected; //当前选项
   boolean visible = true;
   MyCanvas canvas;
   private boolean editingKey; //是否处于编辑按键
   private int keyIndex; //当前编辑的按键索引
   /**
    * When true, handleKey drops exactly one event and clears the flag; no shown code sets it.
    */
   private boolean skipNext; //是否丢弃下一个按键事件
   /**
    * Stays a multiple of 4 from 0 to 44 when it starts at 0, because every change is ±4 with a
    * clamp or a wrap at 48.
    */
   public static int value = 0;

   Option(HelloWord _owner,MyCanvas canvas,Img  images) {
      owner = _owner;
      this.images = images;
      this.canvas = canvas;
   }


   //处理按键
   protected final void handleKey(
      final int extracode, //虚拟按键编号
      final int internalcode //真实按键编号
   ) {
      // The skip runs before the editing branch, so a dropped event is never recorded as a key
      // binding.
      if (skipNext) { //丢弃下一个按键
         skipNext = false;
         return;
      }
      // In edit mode every key is stored as a binding, including the navigation codes -1 to -5.
      // The raw internalcode is used.
      if (editingKey) { //处于编辑按键定义状态
         switch (keyIndex) {
            case 0:
               canvas.keyLeft = internalcode; //记录向左移动的按键
               keyIndex = 1; //接下来编辑向右移动的按键
               break;
            case 1:
               canvas.keyRight = internalcode; //记录向右移动的按键
               keyIndex = 2; //下一个编辑发射气泡按键
               break;
            case 2:
               canvas.keyFire = internalcode; //记录发射气泡按键
               keyIndex = 3;
               break;
            // Capturing the fourth key ends edit mode, so the next key navigates the menu again.
            case 3:
               canvas.keyPause = internalcode; //记录暂停游戏按键
               editingKey = false; //已编辑完成
               keyIndex = 0; //重置为对左移键值的编辑
               break;
         }
      } else { //处于一般状态
         // Navigation reads only internalcode and ignores extracode; codes other than -1 to -5 do
         // nothing.
         switch (internalcode) {
            case -1: //上移选择
               // Example: pressing up while selected is 0 gives -1, which wraps to 3 (EXIT).
               if (--selected < 0) {
                  selected = 3; //分别为声音、按键、关卡、退出
               }
               break;
            case -2: //下移选择
               if (++selected > 3) {
                  selected = 0;
               }
               break;
            // Left and right both toggle the sound on row 0, so either direction flips it.
            case -3: //减小设置值
               switch (selected) {
                  case 0: //声音
                     canvas.toggleSound();
                     break;
                  case 1:
                     break;
                  case 2: //关卡减小
                    // Example: 4 becomes 0, and 0 becomes -4, which is clamped back to 0.
                    value -= 4;
                    if (value < 0) value = 0;
                     break;
               }
               break;
            case -4: //增加设置值
               switch (selected) {
                  case 0: //声音
                     canvas.toggleSound();
                     break;
                  case 1:
                     break;
                  case 2: //关卡增加
                  value += 4;
                  if (value > 44) value = 44;
                     break;
               }
               break;
            case -5: //确定
               switch (selected) {
                  case 0: //声音
                     canvas.toggleSound();
                     break;
                  case 1: //编辑按键设置
                     editingKey = true; //进入编辑按键
                     keyIndex = 0; //从左移编辑开始
                     break;
                  case 2: //关卡循环递增
                  // Confirm cycles the round instead of clamping: 44 + 4 = 48, and 48 % 48 = 0.
                  value += 4;
                  value %= 48;
                     break;
                  case 3: //返回
                     canvas.screenState = 1;
                     break;
               }
         }
      }
   }

   //渲染选项菜单
   public final void paint(final Graphics g) {
     
      g.setColor(0x0);
      // Clears the whole 176x208 screen each frame before anything is drawn.
      g.fillRect(0, 0, 176, 208);

      //显示选择标记
      g.drawImage(Img.ballFrames[selected + 1],  15,66 + 27 * selected, Graphics.LEFT | Graphics.TOP);

      //显示选项菜单
      g.setColor(0x64,0x96,0xff);
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
      g.drawString("OPTION",  60, 24, Graphics.LEFT | Graphics.TOP);
      // The round number sits at y 120, beside the ROUND label.
      g.drawString(""+value,  120, 120, Graphics.LEFT | Graphics.TOP);
      g.setColor(200,200,200);
      g.drawString("SOUND  ON OFF", 35, 66, Graphics.LEFT | Graphics.TOP);
      g.drawString("KEYDEFINE", 35, 93, Graphics.LEFT | Graphics.TOP);
      g.drawString("ROUND", 35, 120, Graphics.LEFT | Graphics.TOP);
      g.drawString("EXIT", 35, 147, Graphics.LEFT | Graphics.TOP);

      //显示可调节数值
      g.setColor(100,100,255);
      // The outline marks the ON word when sound is on, otherwise the OFF word.
      if (canvas.isSoundOn()) {
         g.drawRect(100, 64, 24, 18);
      } else {
         g.drawRect( 127, 64, 36, 18);
      }
      switch (selected) {
         case 3:
            g.drawImage(Img.ballFrames[selected + 1],  15,66 + 27 * selected, Graphics.LEFT | Graphics.TOP);
            break;
         default:
            g.drawImage(Img.ballFrames[selected + 1],  15,66 + 27 * selected, Graphics.LEFT | Graphics.TOP);
            break;
      }

      // The dialog is painted last so it covers the menu. keyIndex names the key the next press
      // will bind.
      if (editingKey) { //编辑按键
         g.setColor(200,200,200);
         g.fillRect(36,  60,  104, 80);
         g.setColor(50,50,200);
         g.drawRect(36,  60,  104, 80);
         g.drawRect(   37,   61,  102, 78);
         g.setColor(0);
         switch (keyIndex) {
            case 0: //定义向左移动的按键
               g.drawString("PRESS KEY", 42, 79, Graphics.LEFT | Graphics.TOP);
               g.drawString("LEFT", 70, 104, Graphics.LEFT | Graphics.TOP);
               break;
            case 1: //定义向右移动的按键
               g.drawString("PRESS KEY", 42, 79, Graphics.LEFT | Graphics.TOP);
               g.drawString("RIGHT", 68, 104, Graphics.LEFT | Graphics.TOP);
               break;
            case 2: //定义射出气泡的按键
               g.drawString("PRESS KEY", 42, 79, Graphics.LEFT | Graphics.TOP);
               g.drawString("SHOOT", 64, 104, Graphics.LEFT | Graphics.TOP);
               break;
            case 3: //定义暂停游戏的按键
               g.drawString("PRESS KEY", 42, 79, Graphics.LEFT | Graphics.TOP);
               g.drawString("PAUSE", 64, 104, Graphics.LEFT | Graphics.TOP);
               break;
         }
      }

   }

}
