/*
 * Command that switches MyCanvas to screen state 3 when executed.
 */
import com.aldazo.mid.MyCommand;

class GMoverCommand implements MyCommand {
  private MyCanvas canvas;

  GMoverCommand(MyCanvas canvas) {
    this.canvas = canvas;
  }

  public final void execute() {
    MyCanvas.screenState = 3;
  }
}
