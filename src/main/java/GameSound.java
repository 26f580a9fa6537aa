/*
 * Holds three preloaded sounds and a shared index of the one to play next. selectBounce,
 * selectTwoBall and selectShoot set that index. The thread started by play polls it, plays the
 * chosen sound once all three report state 1, and then clears the index.
 */
import com.aldazo.mid.MySound;

public class GameSound {
  private static MySound[] sounds = new MySound[3];
  // index of the sound to play next, -1 for none
  private static volatile int current = -1;
  /**
   * Thread.start may run only once, so play must be called at most once per GameSound instance.
   */
  MyThread thread = new MyThread(this);

  GameSound() {
  }

  public final void play() {
    this.thread.start();
  }

  static final boolean allSoundsReady() {
    boolean ready = true;

    for (int index = 0; index < 3; ++index) {
      // Any one sound outside state 1 holds back playback of all of them.
      if (sounds[index].getState() != 1) {
        ready = false;
        break;
      }
    }

    return ready;
  }

  public static final void playStartSound() {
  }

  public static final void playLevelSound() {
  }

  public static final void playLoseSound() {
  }

  public static final void playBonusSound() {
  }

  public static final void playFlagSound() {
  }

  public static final void playWinSound() {
  }

  public static final void selectBounce() {
    current = 0;
  }

  public static final void playBreakSound() {
  }

  public static final void selectTwoBall() {
    current = 1;
  }

  public static final void selectShoot() {
    current = 2;
  }

  static final int getCurrent() {
    return current;
  }

  static final MySound[] getSounds() {
    return sounds;
  }

  static final int setCurrent(int index) {
    return current = index;
  }

  static {
    sounds[0] = new MySound("/wav/bounce.wav", 1706, 1);
    sounds[1] = new MySound("/wav/twoball.wav", 1196, 1);
    sounds[2] = new MySound("/wav/shoot.wav", 1992, 1);
  }

  static class MyThread extends Thread {
    private final GameSound gameSound;

    MyThread(GameSound gameSound) {
      this.gameSound = gameSound;
    }

    public final void run() {
      while (true) {
        if (GameSound.getCurrent() >= 0 && GameSound.getCurrent() < 3) {
          try {
            if (GameSound.allSoundsReady()) {
              // Clearing to -1 after playing means each selection plays once; a selection made
              // while the sounds are not ready stays pending and is retried after the 20 ms sleep.
              GameSound.getSounds()[GameSound.getCurrent()].play(1);
              GameSound.setCurrent(-1);
            }

            Thread.sleep(20L);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
}
