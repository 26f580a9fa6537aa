/*
 * Keeps an integer score and paints it digit by digit through SmallString, right-aligned on the x,
 * y of the last digit.
 */
import com.aldazo.mid.Compnent;
import com.aldazo.mid.MyGraphic;

/**
 * Class Score表示分数，以文字方式显示分数。
 */
public class Score implements Compnent {

   private Img images;
   private int x, y; //最右一位数字的坐标
   private int value; //分数值
   private final int digitWidth; //数字宽度

   public Score(int x, int y, Img images) {
      this.x = x;
      this.y = y;
      this.images = images;
      digitWidth = SmallString.getWidth();
   }

   public final void paint(MyGraphic g) {
      int i = 0;
      int temp = value;
      // do-while so a score of 0 still draws "0". Example: 305 draws 5 at x, 0 at x - w, and 3 at
      // x - 2w.
      do {
         SmallString.drawText(g, x - i * digitWidth, y, temp % 10 + "");
         temp /= 10;
         i++;
      } while (temp > 0);
   }

   public final void add(int more) {
      value += more;
   }

   public final void setValue(int value) {
      this.value = value;
   }

   public final int getValue() {
      return this.value;
   }

}
