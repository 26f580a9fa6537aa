class GameSound$MyThread extends Thread {
  private final GameSound gameSound;

  GameSound$MyThread(GameSound gameSound) {
    this.gameSound = gameSound;
  }

  /**
   * Polls forever. A pending index 0..2 plays only once all sounds are ready and is then cleared.
   * Otherwise it is retried after 20 ms.
   */
  public final void run() {
    while (true) {
      if (GameSound.getCurrent() >= 0 && GameSound.getCurrent() < 3) {
        try {
          if (GameSound.allSoundsReady()) {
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
