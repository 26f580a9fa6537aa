/*
 * Drives the game end to end through one headless MicroEmulator host started in startHost: tests
 * press keys through the host's DisplayAccess, then poll fields of the running canvas, its screens
 * and static classes by reflection until a condition holds. Every test shares that one MIDlet and
 * canvas, so state carries over. Helpers such as menu and play bring the canvas back to a known
 * screen, and several tests overwrite fields such as grid, angle, idleTicks and turnCounter to set
 * up a board directly. Tests run in name order, so the job prefixes fix the sequence and jobExit,
 * which ends the MIDlet, runs last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the game as MicroEmulator's headless host runs it: keys go through the host's display
 * access, and state is read from the running MIDlet by reflection through its class loader. One
 * MIDlet serves every test; EXIT ends it, so that test sorts last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
  /**
   * Raw key codes passed straight to keyPressed and keyReleased; the canvas's keyLeft, keyRight,
   * keyFire and keyPause fields hold these values, and job3 writes them back after rebinding.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, PAUSE = -6;
  /**
   * Filled once in startHost and never replaced, so every test sees whatever canvas state the
   * previous test left.
   */
  static MIDlet midlet;
  static Object canvas;
  static Class<?> canvasClass;

  @BeforeClass
  public static void startHost() throws Exception {
    // The waits below cover the time until the MIDlet is current and its canvas reports ready on
    // the main menu, state 1.
    Headless.main(new String[] {"HelloWord"});
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != null);
    midlet = MIDletBridge.getCurrentMIDlet();
    canvas = get(midlet, "canvas");
    canvasClass = canvas.getClass();
    waitFor(() -> (Boolean) get(canvas, "ready") && state() == 1);
  }

  @Test
  public void job1StartShowsMenuAndPlayLoadsTheFirstRound() throws Exception {
    assertEquals(1, state());
    press(FIRE);
    waitFor(() -> state() == 0);
    int[][] grid = grid();
    // rounds.dat holds one byte per cell, row by row, with row lengths taken from the grid, and
    // 255 stands for an empty cell, which the grid stores as -1.
    InputStream data = midlet.getClass().getClassLoader().getResourceAsStream("rounds.dat");
    for (int row = 0; row < 11; row++)
      for (int col = 0; col < grid[row].length; col++) {
        int value = data.read();
        assertEquals(value == 255 ? -1 : value, grid[row][col]);
      }
    assertTrue(grid[0][0] > 0);
  }

  /** PLAY, OPTION, CHELEANGE and EXIT are selected from the menu in job1, job3, job6 and jobExit. */
  @Test
  public void job2MainMenuWrapsAtBothEnds() throws Exception {
    // From selection 0, UP wraps to the last row, 3, and DOWN wraps back to 0.
    menu(0);
    Object welcome = get(canvas, "welcomeScreen");
    press(UP);
    waitFor(() -> (Integer) get(welcome, "selection") == 3);
    press(DOWN);
    waitFor(() -> (Integer) get(welcome, "selection") == 0);
  }

  @Test
  public void job3OptionsSoundKeysAndRound() throws Exception {
    menu(2);
    press(FIRE);
    waitFor(() -> state() == 2 && get(canvas, "optionScreen") != null);
    Object options = get(canvas, "optionScreen");
    Class<?> sound = load("com.aldazo.mid.MySound");
    // The flag is recorded first so each toggle is checked relative to whatever earlier runs left:
    // FIRE flips it and RIGHT flips it back.
    boolean on = (Boolean) get(sound, "enabled");
    press(FIRE);
    waitFor(() -> (Boolean) get(sound, "enabled") != on);
    press(RIGHT);
    waitFor(() -> (Boolean) get(sound, "enabled") == on);

    // DOWN reaches the key row and FIRE starts capture; the next four codes, MIDP's KEY_NUM4,
    // KEY_NUM6, KEY_NUM5 and KEY_POUND, become left, right, fire and pause in that order.
    press(DOWN);
    press(FIRE);
    press(52);
    press(54);
    press(53);
    press(35);
    waitFor(() -> (Integer) get(canvas, "keyPause") == 35);
    assertEquals(52, get(canvas, "keyLeft"));
    assertEquals(54, get(canvas, "keyRight"));
    assertEquals(53, get(canvas, "keyFire"));

    // Option.value is static, so it is read off the class loaded through the MIDlet's loader.
    Class<?> option = load("Option");
    press(DOWN);
    press(LEFT);
    waitFor(() -> (Integer) get(options, "selected") == 2);
    assertEquals(0, get(option, "value"));
    // Twelve RIGHT presses take value from 0 to 44, and FIRE then resets it to 0.
    for (int i = 0; i < 12; i++)
      press(RIGHT);
    waitFor(() -> (Integer) get(option, "value") == 44);
    press(FIRE);
    waitFor(() -> (Integer) get(option, "value") == 0);
    press(RIGHT);
    press(RIGHT);
    press(DOWN);
    press(FIRE);
    waitFor(() -> state() == 1);

    // With the two RIGHT presses made above, play starts at level 8.
    play();
    assertEquals(8, get(canvas, "level"));
    // Key 52 is now the left key and turns the aim above 90; afterwards the option value and
    // default bindings are put back because later tests press LEFT, RIGHT, FIRE and PAUSE.
    press(52);
    waitFor(() -> (Integer) get(canvas, "angle") > 90);
    set(option, "value", 0);
    set(canvas, "keyLeft", LEFT);
    set(canvas, "keyRight", RIGHT);
    set(canvas, "keyFire", FIRE);
    set(canvas, "keyPause", PAUSE);
  }

  @Test
  public void job4BurstOfThreeScoresAndClears() throws Exception {
    play();
    int[][] grid = board();
    // Two colour-1 balls hang under the colour-2 top row; a colour-1 shot fired straight up lands
    // at row 2, column 3, forming a group of three that clears and scores 90.
    grid[1][2] = grid[1][3] = 1;
    int before = score();
    shoot(1);
    waitFor(() -> score() == before + 90 && grid[1][2] < 0 && grid[1][3] < 0 && grid[2][3] < 0);
    // The clear leaves the colour-2 top row untouched.
    assertEquals(2, grid[0][0]);
  }

  @Test
  public void job4OtherColourSticksAndScoresNothing() throws Exception {
    play();
    int[][] grid = board();
    grid[1][2] = grid[1][3] = 1;
    // A colour-3 shot lands on the same cell, but with no matching group nothing clears and
    // nothing scores.
    shoot(3);
    waitFor(() -> grid[2][3] == 3);
    assertEquals(0, score());
    assertEquals(1, grid[1][3]);
  }

  @Test
  public void job4HeldKeysTurnWithinLimitsAndReleaseStops() throws Exception {
    play();
    // Holding LEFT turns the aim to its limit of 171 and holding RIGHT to 9; after release the
    // angle must not change over 200 ms.
    display().keyPressed(LEFT);
    waitFor(() -> (Integer) get(canvas, "angle") == 171);
    display().keyReleased(LEFT);
    display().keyPressed(RIGHT);
    waitFor(() -> (Integer) get(canvas, "angle") == 9);
    display().keyReleased(RIGHT);
    Thread.sleep(100);
    int angle = (Integer) get(canvas, "angle");
    Thread.sleep(200);
    assertEquals(angle, get(canvas, "angle"));
  }

  @Test
  public void job4IdleCountdownFiresByItself() throws Exception {
    play();
    board();
    int shots = (Integer) get(canvas, "shotCount");
    set(canvas, "idleTicks", 170);
    // With idleTicks set to 170, the countdown runs out and fires one shot with no key pressed.
    waitFor(() -> (Integer) get(canvas, "shotCount") == shots + 1);
  }

  @Test
  public void job4BoardDropsARowAfterTheSetShots() throws Exception {
    play();
    board();
    set(canvas, "turnCounter", (Integer) get(canvasClass, "dropInterval") + 2);
    shoot(3);
    // turnCounter was set past the class's dropInterval, so this shot makes the board drop:
    // scrollY reaches 12 + 13 and lastRowIndex becomes 10.
    waitFor(() -> (Integer) get(canvas, "scrollY") == 12 + 13);
    assertEquals(10, get(canvas, "lastRowIndex"));
  }

  @Test
  public void job4ClearedBoardPaysBonusAndLoadsNextRound() throws Exception {
    play();
    set(canvas, "level", 5);
    // From level 5, clearing the board raises the level to 6, adds more than 50000 on top of the
    // 90 for the group, and loads round 6; roundCleared then returns to false.
    clearBoard();
    waitFor(() -> (Integer) get(canvas, "level") == 6);
    assertTrue(score() > 90 + 50000);
    waitFor(() -> grid()[0][0] == 7); // round 6 of rounds.dat starts with colour 7
    waitFor(() -> !(Boolean) get(canvas, "roundCleared"));
  }

  @Test
  public void job4ClearingRound47ShowsWinThenScoreCheck() throws Exception {
    play();
    set(canvas, "level", 47);
    clearBoard();
    // Clearing level 47 gives 48; FIRE then shows state 4 with the level reset to 0, and FIRE
    // again reaches the game over menu, state 3.
    waitFor(() -> (Integer) get(canvas, "level") == 48);
    press(FIRE);
    waitFor(() -> state() == 4);
    assertEquals(0, get(canvas, "level"));
    press(FIRE);
    waitFor(() -> state() == 3);
  }

  @Test
  public void job5PauseKeyStopsAndResumes() throws Exception {
    play();
    board();
    press(PAUSE);
    // Once paused and no longer updating, idleTicks must hold for 200 ms; a second PAUSE resumes
    // and the count rises again.
    waitFor(() -> (Boolean) get(canvas, "paused") && !(Boolean) get(canvas, "updating"));
    int ticks = (Integer) get(canvas, "idleTicks");
    Thread.sleep(200);
    assertEquals(ticks, get(canvas, "idleTicks"));
    press(PAUSE);
    waitFor(() -> (Integer) get(canvas, "idleTicks") > ticks);
    assertFalse((Boolean) get(canvas, "paused"));
  }

  @Test
  public void job6ChallengeBoardGetsANewRowAfterTheSetShots() throws Exception {
    // Menu row 1 starts challenge mode: rows 0 to 4 hold colours 1 to 8 and every other cell is
    // empty.
    menu(1);
    press(FIRE);
    waitFor(() -> state() == 0 && (Boolean) get(canvas, "updating") && (Boolean) get(canvas, "challengeMode"));
    int[][] grid = grid();
    for (int row = 0; row < grid.length; row++)
      for (int col = 0; col < grid[row].length; col++)
        assertTrue(row < 5 ? grid[row][col] >= 1 && grid[row][col] <= 8 : grid[row][col] == -1);
    // The drop is checked by identity: the old top row's array must reappear at row 1, under a new
    // row 0 of colours 1 to 8.
    int[] top = grid[0];
    set(canvas, "turnCounter", (Integer) get(canvasClass, "dropInterval") + 2);
    shoot(1);
    waitFor(() -> grid[1] == top);
    for (int cell : grid[0])
      assertTrue(cell >= 1 && cell <= 8);
    play();
    // Back in normal play, the class's dropInterval is 10.
    assertEquals(10, get(canvasClass, "dropInterval"));
  }

  @Test
  public void job7GameOverMenuReachesEachScreen() throws Exception {
    play();
    set(canvas, "level", 9);
    endGame();
    set(get(canvas, "score"), "value", 500);
    // FIRE on the game over menu's first row restarts at the same level, 9, with score 0.
    press(FIRE);
    waitFor(() -> state() == 0);
    assertEquals(9, get(canvas, "level"));
    assertEquals(0, score());
    endGame();
    press(DOWN);
    press(FIRE);
    waitFor(() -> state() == 4);
    press(FIRE);
    waitFor(() -> state() == 3);
    // Two UP presses from the DOWN selection, then FIRE, start play again at level 0.
    press(UP);
    press(UP);
    press(FIRE);
    waitFor(() -> state() == 0);
    assertEquals(0, get(canvas, "level"));
    endGame();
    // On a freshly opened game over menu, two UP presses and FIRE return to the main menu, state
    // 1.
    press(UP);
    press(UP);
    press(FIRE);
    waitFor(() -> state() == 1);
  }

  @Test
  public void job8NewHighScoreIsNamedSavedAndShown() throws Exception {
    // With the record store deleted, the table starts from its defaults, whose top score is
    // 1000000, and 1234 earns a row.
    RecordStore.deleteRecordStore("score");
    play();
    set(get(canvas, "score"), "value", 1234);
    // A ball on the last row, index 11, ends the game.
    board()[11][0] = 1;
    waitFor(() -> state() == 4 && (Integer) get(get(canvas, "hiScoreScreen"), "score") == 1234);
    Object table = get(canvas, "hiScoreScreen");
    // editRow is where the name is typed: UP, UP gives B, RIGHT moves to the next letter and UP
    // gives A, so the name becomes "BA  ".
    int row = (Integer) get(table, "editRow");
    press(UP);
    press(UP);
    press(RIGHT);
    press(UP);
    press(FIRE);
    waitFor(() -> state() == 3);
    // DOWN and FIRE on the game over menu open a fresh high score screen that reads the saved
    // table back.
    press(DOWN);
    press(FIRE);
    waitFor(() -> state() == 4 && get(canvas, "hiScoreScreen") != table);
    Object shown = get(canvas, "hiScoreScreen");
    assertEquals("BA  ", ((StringBuffer[]) get(shown, "names"))[row].toString());
    assertEquals(1234, ((int[]) get(shown, "scores"))[row]);
    assertEquals(1000000, ((int[]) get(shown, "scores"))[0]);
    press(FIRE);
    waitFor(() -> state() == 3);
  }

  @Test
  public void job8LettersCycleThroughSpaceAtBothEnds() throws Exception {
    // Builds a HiScore table directly with Integer.MAX_VALUE as its score and calls handleKey by
    // reflection, bypassing the display.
    Constructor<?> make = load("HiScore").getDeclaredConstructors()[0];
    make.setAccessible(true);
    Constructor<?> command = load("GMoverCommand").getDeclaredConstructors()[0];
    command.setAccessible(true);
    Object table = make.newInstance(command.newInstance(canvas), null, Integer.MAX_VALUE, true);
    StringBuffer name = ((StringBuffer[]) get(table, "names"))[(Integer) get(table, "editRow")];
    // From a space, UP gives A and DOWN returns to space; DOWN again wraps to Z and UP wraps back
    // to space.
    int[] keys = {UP, DOWN, DOWN, UP};
    String letters = "A Z ";
    Method handleKey = table.getClass().getDeclaredMethod("handleKey", int.class);
    handleKey.setAccessible(true);
    for (int i = 0; i < keys.length; i++) {
      handleKey.invoke(table, keys[i]);
      assertEquals(letters.charAt(i), name.charAt(0));
    }
  }

  @Test
  public void job9ShotQueuesTheShootSoundAndTheThreadPlaysIt() throws Exception {
    play();
    board();
    Class<?> gameSound = load("GameSound");
    // The first entry's Sound is held at state 0 so the queued sound stays current; setting state
    // 1 lets the sound thread clear current to -1.
    Object sound = get(((Object[]) get(gameSound, "sounds"))[0], "sound");
    set(sound, "state", 0);
    press(PAUSE);
    press(FIRE);
    waitFor(() -> (Integer) get(gameSound, "current") == 2);
    set(sound, "state", 1);
    waitFor(() -> (Integer) get(gameSound, "current") == -1);
  }

  @Test
  public void jobExitEndsTheMidlet() throws Exception {
    // Row 3 is EXIT; success is that the bridge no longer reports this MIDlet as current.
    menu(3);
    display().keyPressed(FIRE);
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
  }

  /** Leaves any screen for the main menu with the given row selected. */
  static void menu(int selection) throws Exception {
    set(canvas, "updating", false);
    set(canvasClass, "screenState", 1);
    set(get(canvas, "welcomeScreen"), "selection", selection);
  }

  /**
   * Returns once the canvas is in state 0 and updating, so a game is running.
   */
  static void play() throws Exception {
    menu(0);
    press(FIRE);
    waitFor(() -> state() == 0 && (Boolean) get(canvas, "updating"));
  }

  /** Sets a board of one full top row of colour 2 and nothing else. */
  static int[][] board() throws Exception {
    // Rows alternate 8 and 7 cells.
    int[][] grid = new int[12][];
    for (int row = 0; row < grid.length; row++) {
      grid[row] = new int[row % 2 == 0 ? 8 : 7];
      java.util.Arrays.fill(grid[row], row == 0 ? 2 : -1);
    }
    set(canvas, "grid", grid);
    return grid;
  }

  /** Leaves two balls of colour 1 at the top and shoots a third between them. */
  static void clearBoard() throws Exception {
    int[][] grid = board();
    // Only cells 3 and 4 of row 0 hold colour 1, so the colour-1 shot joins them into a group of
    // three and empties the board.
    java.util.Arrays.fill(grid[0], -1);
    grid[0][3] = grid[0][4] = 1;
    shoot(1);
  }

  /** Fires straight up with the given colour and waits until the ball has landed. */
  static void shoot(int color) throws Exception {
    set(canvas, "angle", 90);
    set(canvas, "idleTicks", 0);
    ((int[]) get(canvas, "ballQueue"))[0] = color;
    // The shot counts as landed once shotCount has grown and shooting is false.
    int shots = (Integer) get(canvas, "shotCount");
    press(FIRE);
    waitFor(() -> (Integer) get(canvas, "shotCount") > shots && !(Boolean) get(canvas, "shooting"));
  }

  /** Puts a ball on the bottom row with a score of 0, and waits for the game over menu. */
  static void endGame() throws Exception {
    set(get(canvas, "score"), "value", 0);
    board()[11][0] = 1;
    waitFor(() -> state() == 3);
  }

  /**
   * The game receives the press and the release as two separate events.
   */
  static void press(int key) {
    display().keyPressed(key);
    display().keyReleased(key);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static int state() throws Exception {
    // screenState is static; the tests use 0 for play, 1 main menu, 2 options, 3 game over menu
    // and 4 high scores.
    return (Integer) get(canvasClass, "screenState");
  }

  static int score() throws Exception {
    // score is an object whose value field holds the number.
    return (Integer) get(get(canvas, "score"), "value");
  }

  static int[][] grid() throws Exception {
    return (int[][]) get(canvas, "grid");
  }

  static Class<?> load(String name) throws Exception {
    // Loading through the MIDlet's class loader makes the statics read here the ones the running
    // game uses.
    return Class.forName(name, true, midlet.getClass().getClassLoader());
  }

  static Field field(Object target, String name) throws Exception {
    // A Class target means a static field, for which Field.get and Field.set ignore the target;
    // fields are searched up the superclass chain.
    for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
      for (Field f : c.getDeclaredFields())
        if (f.getName().equals(name)) {
          f.setAccessible(true);
          return f;
        }
    throw new NoSuchFieldException(name);
  }

  static Object get(Object target, String name) throws Exception {
    return field(target, name).get(target);
  }

  static void set(Object target, String name, Object value) throws Exception {
    field(target, name).set(target, value);
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls every 10 ms for up to 10 s; an exception from the condition propagates and fails the
    // test at once.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
      if (condition.call())
        return;
    fail("timed out");
  }
}
