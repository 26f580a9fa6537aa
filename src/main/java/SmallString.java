/*
 * Reports a fixed 8x12 character cell for layout and draws text in one pale yellow colour through
 * MyGraphic, anchored at the top-left.
 */
import com.aldazo.mid.MyGraphic;

import javax.microedition.lcdui.Graphics;

/**
 * Class SmallString封装了小号字体字母和数字的显示逻辑。
 */
public class SmallString {

   private static int width = 8;
   private static int height = 12;

   public static final int getHeight() {
      return height;
   }

   public static final int getWidth() {
      return width;
   }

   //在(x1,y1)坐标处显示字符串
   public final static void drawText(MyGraphic g, int x1, int y1,
                                     String text) {
      g.setColor(0xffffc0);
      // MyGraphic.drawString passes the coordinates through without scaling.
      g.drawString(text, x1, y1, Graphics.TOP | Graphics.LEFT);
   }

}
