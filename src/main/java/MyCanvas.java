/*
 * A bubble-shooter play field that also hosts the welcome, option, game-over and high-score
 * screens. The MyThread loop calls update about every 20 ms. Each update moves the flying ball
 * pixel by pixel, picks the nearest touched balls, places the shot with tryPlace, flood-fills
 * same-colour matches and drops balls no longer linked to the top row. paint first runs one
 * loading stage per call, then draws whichever screen screenState selects. All of these share the
 * grid encoding: a negative value is empty, 0 to 8 is a ball, +10000 marks a same-colour match and
 * +100000 marks a ball anchored to row 0. markSameColor must run before explodeGroups or
 * unmarkBalls.
 */
import com.nokia.mid.ui.FullCanvas;
import com.aldazo.mid.MyGraphic;
import com.aldazo.mid.MySound;
import com.aldazo.mid.Sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MyCanvas extends FullCanvas {
	/**
	 * These are raw key codes compared directly in keyPressed and keyReleased; getGameAction's
	 * result is used only by the Option screen.
	 */
	public int keyLeft = -3;

	public int keyRight = -4;

	public int keyFire = -5;

	public int keyPause = -6;

	public static int soundId;

	/**
	 * Selects the screen that paint and keyPressed serve: 0 is play, 1 is WelCome, 2 is Option, 3
	 * is GameOver and 4 is HiScore.
	 */
	public static int screenState = 0;

	private int cellSize = 16;

	private int spare = 0;

	private int topMargin = 12;

	private int boardLeft = 22;

	/**
	 * Equals boardLeft + 7 × cellSize, the left edge of the eighth column; a shot further right is
	 * clamped here and bounced.
	 */
	private int boardRight = 134;

	private int initRow[] = { 0, -1, -1, -1 };

	/**
	 * Screen y of row 0. In normal mode it starts at 12 and grows by rowHeight with each drop; a
	 * shot reaching it sticks in row 0.
	 */
	private int scrollY = 12;

	private final int finishDelay = 5;

	/**
	 * Set to the 176 × 208 screen at load stage 5 and handed to each MyGraphic that drawGame
	 * builds.
	 */
	private int clipW;

	private int clipH;

	/**
	 * shifted and rowParity always change together. rowParity 1 draws even rows half a cell right
	 * and makes them use the narrow-row neighbour rule in markSameColor and markGroup.
	 */
	private boolean shifted = false;

	private int rowParity = 0;

	private boolean flipParity;

	private int gearSpeed = 3;

	private int shotColor = 4;

	/**
	 * Ball velocity in pixels per tick. aimDy is positive upward because update subtracts its sign
	 * from aimY.
	 */
	private int aimDx;

	private int aimDy;

	private int roundState;

	/**
	 * With aimX, this is the top-left corner of the flying ball, in screen pixels.
	 */
	private int aimY;

	int grid[][];

	/**
	 * Effect sprite pool in which a null slot is free. spriteCount is the highest slot that may be
	 * used, and drawGame walks 0..spriteCount inclusive, nulling inactive sprites.
	 */
	Sprite sprites[] = new Sprite[600];

	int spriteCount = 0;

	private int rowHeight;

	private int aimX;

	/**
	 * Aim angle in degrees: 90 is straight up, and larger angles aim left because cosine turns
	 * negative. update keeps it within 9..171.
	 */
	int angle = 90;

	/**
	 * Per-tick rotation while a direction key is held: +4, -4, or 0 after release.
	 */
	int angleStep = 0;

	private boolean shooting;

	private boolean gameOver = false;

	private static boolean enabled = true;

	private MyThread gameThread;

	private MyGraphic graphics;

	private Img images;

	/**
	 * Number of cells the last markSameColor pass tagged; a value of 3 or more clears the group.
	 */
	int groupSize = 0;

	/**
	 * Slot [0] is the next shot and slot [1] the preview. Each holds a colour 1..8 that indexes
	 * Img.ballFrames.
	 */
	int ballQueue[];

	/**
	 * The six nearest touched cells at the current pixel step, kept in ascending squared distance.
	 * Integer.MAX_VALUE marks an unused slot.
	 */
	int bestDist[] = new int[6];

	int bestRow[] = new int[6];

	int bestCol[] = new int[6];

	BigString bigText;

	Score score;

	private Dog dog;

	private Bad bad;

	private boolean roundCleared = false;

	private int level = 1;

	/**
	 * Flips between +1 and -1 each frame during the pre-drop warning, so balls shake sideways by
	 * one pixel.
	 */
	private int wobble = 1;

	/**
	 * Shots since the last drop. Rows shift once it reaches dropInterval + 3.
	 */
	private int turnCounter = 0;

	/**
	 * Static, so setChallengeMode and setNormalMode change it for the next game: 10 in normal
	 * mode, 15 in challenge mode.
	 */
	static int dropInterval = 10;

	/**
	 * Ticks since the last shot. It drives the auto-fire, the blinking countdown and the
	 * round-clear bonus.
	 */
	private int idleTicks = 0;

	/**
	 * Grid row whose occupation ends the game. It falls by one with each normal-mode drop.
	 */
	private int lastRowIndex;

	private int idleLimit = 100;

	/**
	 * When false, update only repaints, which also drives loading and the menu screens.
	 */
	private boolean updating;

	private HelloWord owner;

	/**
	 * Scratch flags, indexed by colour - 1, showing which colours remain on the board. Queue
	 * refills draw only from these.
	 */
	private boolean colorUsed[];

	private Random random;

	/**
	 * Consecutive placed shots that cleared no group; more than 6 calls bad.startFlag.
	 */
	private int missCount;

	/**
	 * Allows one bad.startLose per game; loseGame clears it, and resetLevel and restartLevel set
	 * it again.
	 */
	private boolean needsInit;

	Image bridgeImage;

	Image gearImages[];

	Image sgearImages[];

	Image lineImage;

	/**
	 * Rotation runs only on ticks when this is 0. A key press sets 1 so the next tick waits, and
	 * release sets -1, which keeps decreasing.
	 */
	private int aimDelay = 0;

	boolean challengeMode;

	WelCome welcomeScreen;

	Option optionScreen;

	HiScore hiScoreScreen;

	GameOver gameOverScreen;

	boolean paused;

	private boolean loading;

	private Load loader;

	/**
	 * A value of 2 requests the shoot sound on the next paint, so the sound is played from the
	 * paint call rather than from the key handler.
	 */
	private int pendingSound;

	private boolean musicOn = true;

	private GameSound sound;

	/**
	 * Set at load stage 6; keyPressed ignores keys until then.
	 */
	private boolean ready = false;

	/**
	 * Off-screen 176 × 208 background that renderBoard paints and drawGame copies first each
	 * frame.
	 */
	private Image boardBuffer;

	private Image patterns[] = new Image[6];

	private Image boardImage;

	/**
	 * Loading step, running from -1 up to 6; runLoadStep advances it once per paint.
	 */
	private int stage = -1;

	/**
	 * Frame i is the file for angle 90 - 4i: frame 0 is p90 and frame 11 is p46.
	 */
	private Image swingImages[] = new Image[12];

	private int shotCount = 0;

	private Image stoneImage;

	private Image warnImages[] = new Image[1];

	/**
	 * The value -1 means the round-clear bonus is not yet computed; drawRoundBonus then pays it
	 * into the score.
	 */
	int bonusPoints = -1;

	/**
	 * Frame countdown of the round-clear banner, starting at 40 and counting down only once the
	 * bonus is fully paid.
	 */
	int bannerTimer = 40;

	/**
	 * Cleared during the round-clear banner, which blocks both fire and auto-fire.
	 */
	boolean aiming = true;

	public final void pause() {
		// paint still draws the field while paused, because it draws the game when updating or
		// paused is set.
		paused = true;

		stopUpdating();
	}

	public final void resume() {
		// Only a prior pause restarts updating, so resume never starts a game that was stopped
		// some other way.
		if (paused)
			startUpdating();

		paused = false;
	}

	public final void toggleSound() {
		MySound.toggle();
	}

	public final boolean isSoundOn() {
		return MySound.isEnabled();
	}

	public final void startUpdating() {
		updating = true;
	}

	public final void stopUpdating() {
		updating = false;
	}

	/**
	 * One stage runs per paint call, each adding 16 to the progress bar. The order matters: images
	 * exist before the screens that take them, and gearImages is allocated at stage 2 before stage
	 * 3 fills it.
	 */
	public final void runLoadStep(Graphics g) {
		switch (stage) {
		case -1:
			try {
				// Both high-score stores are deleted on every load. A failure, for example when a
				// store does not exist yet, is ignored.
				RecordStore.deleteRecordStore("chellenage");
			} catch (Exception ex) {
			}
			try {
				RecordStore.deleteRecordStore("score");
			} catch (Exception ex) {
			}
			stage++;
			loader.addProgress(16);
			break;

		case 0:
			images = new Img(g);
			loader.addProgress(16);
			stage++;
			break;

		case 1:
			new Bonus(0, 0, 0);
			welcomeScreen = new WelCome(owner, this, images);
			gameOverScreen = new GameOver(owner, this, images);
			// Switches to the welcome screen, although paint keeps showing the loader until
			// loading ends.
			screenState = 1;
			loader.addProgress(16);
			stage++;

			try {
				for (int i = 0; i < swingImages.length; i++)
					swingImages[i] = Image.createImage("/img/p" + (90 - i * 4)
							+ ".png");

			} catch (Exception ex) {
			}

			break;

		case 2:
			ballQueue = new int[2];
			gearImages = new Image[3];
			sgearImages = new Image[3];
			SmallString.getWidth();
			needsInit = true;
			loader.addProgress(16);
			stage++;
			break;

		case 3:
			try {
				bridgeImage = Image.createImage("/img/bridge.png");
				for (int i = 0; i < gearImages.length; i++)
					gearImages[i] = Image.createImage("/img/gear" + i + ".png");

				for (int i = 0; i < sgearImages.length; i++)
					sgearImages[i] = Image.createImage("/img/sgear" + i
							+ ".png");

				lineImage = Image.createImage("/img/line.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// With cosine scaled by 2^14, 16 × 0.866 truncates to 13 pixels between rows. This
			// must be set before step 5, which places dog and bad from rowHeight.
			rowHeight = (((cellSize * orion.mid.Math.cos(30)) >> 14));

			random = new Random();
			colorUsed = new boolean[8];
			try {
				boardBuffer = Image.createImage(176, 208);
				for (int i = 0; i < 6; i++)
					patterns[i] = Image.createImage("/img/pattern" + i
							+ ".png");

				boardImage = Image.createImage("/img/board.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Draws the background for the current level; renderBoard only draws when the level is
			// a multiple of 4.
			renderBoard();
			loader.addProgress(16);
			stage++;
			break;

		case 4:
			sound = new GameSound();
			loader.addProgress(16);
			stage++;
			break;

		case 5:
			score = new Score(160, 0, images);

			bigText = new BigString();
			dog = new Dog(
					boardLeft + (cellSize * 5) + 10,
					topMargin + rowHeight * 11 + (cellSize / 2) + 6);

			bad = new Bad(
					boardLeft - 18,
					topMargin + rowHeight * 11 + (cellSize / 2) + 3);

			gameOver = false;
			clipW = 176;
			clipH = 208;
			spare = 0;
			// lastRowIndex starts at the bottom row, so the game ends only when balls reach the
			// last grid row.
			grid = Rounds.loadRounds(level);
			lastRowIndex = grid.length - 1;
			loader.setProgress(100);
			stage++;
			break;

		case 6:
			// This stage repeats on later paints until paint sees loader.isDone() and clears
			// loading.
			if (!loader.isDone()) {
				loader.markDone();
				sound.play();
				ready = true;
			}
			break;
		}
	}

	/**
	 * The thread starts before anything is loaded. Because updating is false, each tick only
	 * repaints, and each paint runs one load stage.
	 */
	public MyCanvas(HelloWord midlet) {
		soundId = MySound.soundId;
		owner = midlet;
		loading = true;
		loader = new Load(20, 100, 136, 8);

		gameThread = new MyThread(this);
		System.out.println("start");
		gameThread.start();
	}

	/**
	 * Auto-fires when the player waits too long. It follows the same steps as the fire key but
	 * also checks the row drop right away.
	 */
	private void advanceIdle() {
		if (!aiming)
			return;

		if (gameOver)
			return;

		// The post-increment compares the old value, so the shot fires on the tick when idleTicks
		// had reached idleLimit + 80, which is 180 ticks.
		if (idleTicks++ < idleLimit + 80) {
			return;
		}

		if (shooting)
			return;

		shooting = true;
		aimX = boardLeft + (cellSize * 7) / 2;
		aimY = topMargin + (rowHeight * 12) + cellSize / 4;

		// Adding 8192 rounds the 2^14-scaled product. At angle 90, aimDx is 0 and aimDy is (8192 +
		// 18 × 16384) >> 14 = 18. At 45 degrees both are (8192 + 18 × 11585) >> 14 = 13.
		aimDx = (8192 + 18 * orion.mid.Math.cos(angle)) >> 14;
		aimDy = (8192 + 18 * orion.mid.Math.sin(angle)) >> 14;
		int i, j;
		int count = 0;
		for (j = 0; j < 8; j++)
			colorUsed[j] = false;

		for (i = 0; i < grid.length; i++)
			for (j = 0; j < grid[i].length; j++)
				if (grid[i][j] > 0) {
					colorUsed[(grid[i][j] - 1)] = true;
					count++;
				}

		// The queue shifts: the shot takes slot 0, and slot 1 moves forward before a new preview
		// is drawn.
		shotColor = ballQueue[0];
		ballQueue[0] = ballQueue[1];

		// Repeats random draws until it hits a colour still on the board. With an empty board any
		// colour 1..8 is taken.
		while (true) {
			int color = Math.abs(random.nextInt()) % 8;
			if (count == 0) {
				ballQueue[1] = color + 1;
				break;
			}

			if (colorUsed[color]) {
				ballQueue[1] = color + 1;
				break;
			}
		}

		shotCount++;
		if (++turnCounter >= (dropInterval + 3)) {
			turnCounter = 0;
			shiftRows();
		}
		idleTicks = 0;
	}

	/**
	 * Runs on the MyThread loop. It advances the shot, or the aim when no shot is flying, then
	 * repaints synchronously.
	 */
	private void update() {
		if (!updating) {
			repaint();
			serviceRepaints();
			return;
		}

		advanceIdle();

		bad.update();

		int initialAimX = aimX;
		int initialAimY = aimY;

		for (int n = 0; n < bestDist.length; n++) {
			bestDist[n] = Integer.MAX_VALUE;
		}

		if (shooting) {
			// shoot a ball

			int iLen;
			// The step count is the larger velocity component, so the ball moves one pixel along
			// its major axis per step and both checks run at every pixel.
			if (Math.abs(aimDx) > Math.abs(aimDy))
				iLen = Math.abs(aimDx);
			else
				iLen = Math.abs(aimDy);

			for (int iLoop = 0; iLoop < iLen; iLoop++) {
				if (Math.abs(aimDx) > Math.abs(aimDy)) {
					aimX += (aimDx / Math.abs(aimDx));
					// Position is recomputed from the tick's starting point, so the minor axis has
					// no rounding drift. For example, with aimDx 13 and aimDy 7, step 6 gives aimY
					// = start - 3.
					aimY = initialAimY - (iLoop * aimDy / Math.abs(aimDx));
				} else {
					aimX = initialAimX + (iLoop * aimDx / Math.abs(aimDy));
					aimY -= (aimDy / Math.abs(aimDy));
				}

				// A wall hit reverses aimDx and ends this tick's steps, so the ball continues on
				// the mirrored path next tick.
				if (aimX < boardLeft) {
					aimX = boardLeft + 1;
					aimDx *= -1;
					iLoop = iLen;
					GameSound.selectBounce();
				}

				if (aimX > boardRight) {
					aimX = boardRight;
					aimDx *= -1;
					iLoop = iLen;
					GameSound.selectBounce();
				}

				// Reaching the top of the field places the ball directly in row 0 without a
				// collision search.
				if (aimY <= scrollY) {
					placeAt(aimX, shotColor);
					shooting = false;
					GameSound.selectBounce();
					break;
				}

				int distance = Integer.MAX_VALUE;

				int cellY = Integer.MAX_VALUE;

				int cellX = Integer.MAX_VALUE;
				int firstRow;
				int cells[][] = grid;

				for (int n = 0; n < bestDist.length; n++)
					bestDist[n] = Integer.MAX_VALUE;

				// Only the row at the ball's height and one row on each side are scanned, clamped
				// to the grid.
				firstRow = (aimY - scrollY) / rowHeight;
				int lastRow = firstRow + 1;
				if (firstRow > 0)
					firstRow--;

				if (lastRow >= cells.length - 1)
					lastRow = cells.length - 1;

				for (int row = firstRow; row <= lastRow; row++)
					for (int col = 0; col < cells[row].length; col++) {

						cellX = boardLeft + (cellSize) * col + ((row + rowParity) % 2)
								* (cellSize >> 1);
						cellY = scrollY + rowHeight * row;
						// The distance is squared and measured between top-left corners; empty
						// cells are given MAX_VALUE so they never count.
						if (cells[row][col] >= 0)
							distance = (aimX - cellX) * (aimX - cellX)
									+ (aimY - cellY) * (aimY - cellY);
						else
							distance = Integer.MAX_VALUE;
						// With cellSize 16, the limit is (16 - 4)² = 144, so only balls within 12
						// pixels count as touched.
						if (distance < ((cellSize - (cellSize >> 2)) * (cellSize - (cellSize >> 2)))) {
							// Insertion into the sorted list: later entries shift down one slot
							// and the farthest drops off the end.
							for (int slot = 0; slot < bestDist.length; slot++)
								if (distance < bestDist[slot]) {

									for (int k = bestDist.length - 1; k > slot; k--) {
										bestDist[k] = bestDist[k - 1];
										bestRow[k] = bestRow[k - 1];
										bestCol[k] = bestCol[k - 1];
									}

									bestRow[slot] = row;
									bestCol[slot] = col;
									bestDist[slot] = distance;
									break;
								}
						}
					}

				// Candidates are tried nearest first. tryPlace returns false when its target cell
				// is taken, so the next one is tried.
				for (int n = 0; n < bestDist.length; n++)
					if (bestDist[n] < Integer.MAX_VALUE) {
						try {
							if (tryPlace(bestRow[n], bestCol[n], shotColor)) {
								shooting = false;
								roundState = 0;
								iLoop = iLen;
								missCount++;
								// A group of three or more scores groupSize × (groupSize - 2) ×
								// 30: 3 balls give 90, 4 give 240. missCount counts shots in a row
								// that cleared nothing; more than 6 calls startFlag.
								if (groupSize >= 3) {
									missCount = 0;
									int oldValue = score.getValue();

									score.add(groupSize * (groupSize - 2) * 3
											* 10);

									// The check sees only the group points added just above. A
									// group of 5 gives 5 × 3 × 30 = 450 > 300, while a group of 4
									// gives 240.
									if (score.getValue() - oldValue > 300)
										bad.startWin();

									GameSound.playBreakSound();

									explodeGroups();
								} else
									unmarkBalls();

								if (missCount > 6)
									bad.startFlag();

								if (turnCounter >= dropInterval + 3) {
									turnCounter = 0;
									shiftRows();
								}
								GameSound.selectTwoBall();
								break;
							}
						} catch (Throwable e) {
							e.printStackTrace();
							loseGame();

						}

					}

			}

		} else if (aimDelay == 0) {
			// This branch rotates only while a key is held. The key press itself already applied
			// the first 4-degree step.
			angle += angleStep;
			if (angle < 9)
				angle = 9;

			if (angle > 171)
				angle = 171;

			// The dog frame moves opposite to the sign of angleStep.
			if (angleStep > 0)
				dog.shiftFrame(-1);

			else if (angleStep < 0)
				dog.shiftFrame(1);

		} else
			aimDelay--;

		// Once gameOver is set, every tick calls loseGame, which turns one more ball into colour
		// 0.
		if (gameOver)
			loseGame();

		if (updating) {
			repaint();
			serviceRepaints();
		}
	}

	private void placeAt(int x, int color) {
		// Rounds to the nearest column: x = boardLeft + 40 gives (40 + 8) / 16 = 3. If that column
		// is taken it tries one to the right, then one to the left.
		int col = (x - boardLeft + (cellSize >> 1)) / (cellSize);

		if (col >= 0 && col < grid[0].length && grid[0][col] < 0) {
			grid[0][col] = color;
			groupSize = 0;

			markSameColor(0, col, color);
		} else if (col < grid[0].length - 1 && grid[0][col + 1] < 0) {
			grid[0][col + 1] = color;
			groupSize = 0;

			markSameColor(0, col + 1, color);
		} else if (col > 0 && grid[0][col - 1] < 0) {
			grid[0][col - 1] = color;
			groupSize = 0;

			markSameColor(0, col - 1, color);
		}

		// Unlike update, explodeGroups runs before the group points here, so its dropped-ball and
		// tier points also count toward the 300 check.
		if (groupSize >= 3) {
			missCount = 0;
			int oldValue = score.getValue();

			explodeGroups();
			score.add(groupSize * (groupSize - 2) * 3 * 10);

			if (score.getValue() - oldValue > 300)
				bad.startWin();

		} else
			unmarkBalls();

		if (turnCounter >= (dropInterval + 3)) {
			turnCounter = 0;
			shiftRows();
		}
	}

	/**
	 * Works in three passes: matched cells (≥ 10000) become break, fish and score sprites;
	 * markGroup tags everything still linked to row 0; untagged balls fall. Tagged cells get their
	 * colour back.
	 */
	private void explodeGroups() {
		int count = 0;
		for (int row = 0; row < grid.length; row++)
			for (int col = 0; col < grid[row].length; col++)
				if (grid[row][col] >= 10000) {
					// Each sprite takes the first null slot below spriteCount, or spriteCount + 1
					// when none is free, and spriteCount is raised to cover it.
					int slot = spriteCount + 1;
					for (int k = 0; k < spriteCount; k++)
						if (sprites[k] == null) {
							slot = k;
							break;
						}

					sprites[slot] = new BreakBall(boardLeft + col * cellSize
							+ ((row + rowParity) % 2) + (cellSize >> 1),
							row + scrollY + (row * rowHeight)
									+ (cellSize >> 1), grid[row][col] - 10000,
							images);

					if (spriteCount < slot)
						spriteCount = slot;

					int index = spriteCount + 1;
					for (int loop = 0; loop < spriteCount; loop++)
						if (sprites[loop] == null) {
							index = loop;
							break;
						}

					sprites[index] = new Fish(boardLeft + col * cellSize
							+ ((row + rowParity) % 2) + (cellSize >> 1), row
							+ scrollY + (row * rowHeight) + (cellSize >> 1) - 3,
							grid[row][col] - 10000, random.nextInt() % 5,
							Math.abs(random.nextInt()) % 5 + 6, images);

					if (spriteCount < index)
						spriteCount = index;

					int s = spriteCount + 1;
					for (int k = 0; k < spriteCount; k++)
						if (sprites[k] == null) {
							s = k;
							break;
						}

					// Each ball shows (groupSize - 2) × 30, so a group of 4 shows 60 on each of
					// its 4 balls, summing to the 240 that update adds.
					sprites[s] = new MinScore(boardLeft + col * cellSize
							+ ((row + rowParity) % 2) + (cellSize >> 1), row
							+ scrollY + (row * rowHeight) + (cellSize >> 1),
							(groupSize - 2) * 3 * 10, images);

					if (spriteCount < s)
						spriteCount = s;
					grid[row][col] = -1;
				}

		// The flood starts only from row-0 balls not already tagged.
		for (int col = 0; col < grid[0].length; col++)
			if (grid[0][col] > 0 && grid[0][col] < 100000)
				markGroup(0, col);

		// After the flood, a ball below 10000 is unconnected and falls. Tagged values return to
		// their colour through % 10000, for example 100003 % 10000 = 3.
		for (int row = 0; row < grid.length; row++)
			for (int col = 0; col < grid[row].length; col++)
				if (grid[row][col] >= 0)
					if (grid[row][col] < 10000) {
						count++;
						int dropped = spriteCount + 1;
						for (int k = 0; k < spriteCount; k++)
							if (sprites[k] == null) {
								dropped = k;
								break;
							}

						sprites[dropped] = new FallingBall(boardLeft + col
								* cellSize + ((row + rowParity) % 2)
								+ (cellSize >> 1), row + scrollY
								+ (row * rowHeight) + (cellSize >> 1),
								grid[row][col], images);

						grid[row][col] = -1;
						if (spriteCount < dropped)
							spriteCount = dropped;
					} else
						grid[row][col] %= 10000;

		// Dropped balls score count² × 40, so 4 balls give 640.
		score.add(count * count * 40);
		int i = spriteCount + 1;
		for (int k = 0; k < spriteCount; k++)
			if (sprites[k] == null) {
				i = k;
				break;
			}

		// Three or more dropped balls spawn the Bonus sprite in the first free slot.
		if (count >= 3)
			sprites[i] = new Bonus(boardLeft + 20, 60, count);

		// Tiered points by number of dropped balls; for example, 6 balls add 10000 and 12 balls
		// add 100000.
		if (count >= 20)
			score.add(1000000);
		else if (count >= 16)
			score.add(500000);
		else if (count >= 12)
			score.add(100000);
		else if (count >= 8)
			score.add(50000);
		else if (count >= 5)
			score.add(10000);
		else if (count >= 3)
			score.add(5000);
		else
			score.add(count * count * 40);

		if (spriteCount < i)
			spriteCount = i;
	}

	/**
	 * Removes the match marks from a group of fewer than 3. Without this, the next explodeGroups
	 * would clear those cells.
	 */
	private void unmarkBalls() {
		for (int row = 0; row < grid.length; row++)
			for (int col = 0; col < grid[row].length; col++)
				if (grid[row][col] >= 10000)
					grid[row][col] -= 10000;

	}

	/**
	 * Called each tick by update and by drawBalls. Each call greys one ball (sets it to 0),
	 * searching from the bottom row. When none is left above 0, it replays the fire key so
	 * keyPressed runs its end-of-game record check.
	 */
	private void loseGame() {
		gameOver = true;

		if (needsInit) {
			bad.startLose();

			needsInit = false;
		}

		shooting = false;
		boolean done = false;
		for (int row = grid.length - 1; row >= 0; row--) {
			for (int col = 0; col < grid[row].length; col++)
				if (grid[row][col] > 0) {
					grid[row][col] = 0;
					done = true;
					break;
				}

			if (done)
				break;

		}

		if (!done)
			keyPressed(keyFire);
	}

	// draw the balls
	private void drawBalls(Graphics g) {
		// ballCount also includes colour-0 cells left by loseGame, since the test is ≥ 0.
		int ballCount = 0;
		// The shake starts once turnCounter passes dropInterval. In normal mode balls shake at 11
		// and 12 shots and drop at 13.
		if (turnCounter > dropInterval)
			wobble *= -1;
		int lowestRow = 0;

		for (int row = 0; row < grid.length; row++)
			for (int col = 0; col < grid[row].length; col++)
				if (grid[row][col] >= 0) {
					lowestRow = row;
					ballCount++;
					// Values of 9 or more, such as cells still carrying a mark, are drawn with
					// frame 0.
					if (grid[row][col] < 9)
						if (turnCounter > dropInterval) {
							g
									.drawImage(
											Img.ballFrames[(grid[row][col] % 10000)],
											boardLeft + wobble + cellSize * col
													+ ((row + rowParity) % 2)
													* (cellSize / 2), scrollY
													+ row * rowHeight,
											Graphics.TOP | Graphics.LEFT);
						} else {
							g
									.drawImage(
											Img.ballFrames[(grid[row][col] % 10000)],
											boardLeft + cellSize * col
													+ ((row + rowParity) % 2)
													* (cellSize / 2), scrollY
													+ row * rowHeight,
											Graphics.TOP | Graphics.LEFT);
						}

					else
						g.drawImage(Img.ballFrames[0], boardLeft + cellSize
								* col + ((row + rowParity) % 2) * (cellSize / 2),
								scrollY + row * rowHeight, Graphics.TOP
										| Graphics.LEFT);
				}

		// Reaching lastRowIndex ends the game.
		if (lowestRow >= lastRowIndex)
			loseGame();

		// Only normal mode can be cleared. roundCleared makes drawGame show the bonus banner, and
		// aiming is cleared there.
		if (!roundCleared && ballCount == 0 && !challengeMode) {
			roundCleared = true;
			GameSound.playLevelSound();

			bad.muteNextWinSound();
			bad.startWin();
		}
	}

	// draw some stones;
	private void drawStones(Graphics g) {
		// The loop runs once per drop, since grid.length - lastRowIndex - 1 counts drops, but only
		// index 0 draws. After n drops the stone's top is at row n - 1, just above the lowered
		// field. stone0 is loaded once.
		for (int index = 0; index < grid.length - lastRowIndex - 1; index++) {
			if (stoneImage == null)
				try {
					stoneImage = Image.createImage("/img/stone" + index
							+ ".png");
				} catch (Exception ex) {
				}

			if (index == 0)
				g.drawImage(stoneImage, boardLeft, topMargin
						+ (grid.length - lastRowIndex - index - 2) * rowHeight,
						Graphics.TOP | Graphics.LEFT);
		}
	}

	// mark the connected balls of the same color
	private void markSameColor(int y, int x, int color) {
		// Colors are 1 to 8 and empty cells are negative. A match adds 10000. That marks the cell
		// for explodeGroups and also stops revisits, since a marked cell no longer equals color.
		// groupSize counts the cells marked.
		if (grid[y][x] == color && grid[y][x] >= 0) {
			groupSize++;
			grid[y][x] += 10000;

			// == binds tighter than ^, so this is (y even) XOR shifted. True selects the wide-row
			// rule, whose neighbours above and below are at x - 1 and x.
			if (y % 2 == (0) ^ shifted) {
				if (y > 0) {
					if (x > 0)
						markSameColor(y - 1, x - 1, color);

					if (x < grid[y].length - 1)
						markSameColor(y - 1, x, color);

				}

				if (x > 0)
					markSameColor(y, x - 1, color);

				if (x < grid[y].length - 1)
					markSameColor(y, x + 1, color);

				if (y < grid.length - 1) {
					if (x > 0)
						markSameColor(y + 1, x - 1, color);

					if (x < grid[y].length - 1)
						markSameColor(y + 1, x, color);

				}

			} else {

				if (y > 0) {
					markSameColor(y - 1, x, color);
					markSameColor(y - 1, x + 1, color);
				}

				if (x > 0)
					markSameColor(y, x - 1, color);

				if (x < grid[y].length - 1)
					markSameColor(y, x + 1, color);

				if (y < grid.length - 1) {
					markSameColor(y + 1, x, color);
					markSameColor(y + 1, x + 1, color);
				}

			}

		}

	}

	/**
	 * Flood fill that ignores colour: it adds 100000 to each ball reachable from its start. The <
	 * 100000 test stops revisits, and cleared cells (-1) break the chain.
	 */
	private void markGroup(int y, int x) {
		if (grid[y][x] >= 0 && grid[y][x] < 100000) {
			grid[y][x] += 100000;

			if (y % 2 == (0) ^ shifted) {
				if (y > 0) {
					if (x > 0)
						markGroup(y - 1, x - 1);

					if (x < grid[y].length - 1)
						markGroup(y - 1, x);

				}

				if (x > 0)
					markGroup(y, x - 1);

				if (x < grid[y].length - 1)
					markGroup(y, x + 1);

				if (y < grid.length - 1) {
					if (x > 0)
						markGroup(y + 1, x - 1);

					if (x < grid[y].length - 1)
						markGroup(y + 1, x);

				}

			} else {

				if (y > 0) {
					markGroup(y - 1, x);
					markGroup(y - 1, x + 1);
				}

				if (x > 0)
					markGroup(y, x - 1);

				if (x < grid[y].length - 1)
					markGroup(y, x + 1);

				if (y < grid.length - 1) {
					markGroup(y + 1, x);
					markGroup(y + 1, x + 1);
				}

			}

		}

	}

	/**
	 * Places the shot next to the ball at (row, col) that it touched. Within band pixels of that
	 * ball's row it goes left or right in the same row; above that band it goes to row-1, below it
	 * to row+1. aimX against sx picks the column. Returns false when the chosen cell is taken, so
	 * update tries the next nearest ball.
	 */
	private boolean tryPlace(int row, int col, int color) {
		// Top-left corner of the touched ball, using the same half-cell offset for parity as
		// drawBalls.
		int sx = (boardLeft + cellSize * col + ((row + rowParity) % 2)
				* (cellSize >> 1));
		int sy = scrollY + row * rowHeight;
		// With sin scaled by 2^14, (16 × 8192) >> 15 gives a band of 4 pixels.
		int band = (cellSize * orion.mid.Math.sin(30)) >> 15;

		int placedRow = 0;
		int placedCol = 0;

		// A touched ball in row 11 or lower ends the shot without changing the grid.
		if (row >= 11)
			return true;

		// Wide-row case: the upper and lower neighbours are at col - 1 and col, and col ≤ 6 keeps
		// col + 1 inside the 8-cell row.
		if ((row + rowParity) % 2 == 0) {
			if (aimY >= sy - band && aimY <= sy + band)

				if (aimX < sx) {
					if (col > 0 && grid[row][col - 1] < 0) {
						placedRow = row;
						placedCol = col - 1;

						grid[row][col - 1] = color;
					} else
						return false;

				} else if (col <= 6 && grid[row][col + 1] < 0) {
					placedRow = row;
					placedCol = col + 1;

					grid[row][col + 1] = color;
				} else
					return false;

			if (aimY < sy - band)
				if (aimX < sx) {
					if (col > 0 && grid[row - 1][col - 1] < 0) {
						placedRow = row - 1;
						placedCol = col - 1;

						grid[row - 1][col - 1] = color;
					} else
						return false;

				} else if (col <= 6 && grid[row - 1][col] < 0) {
					placedRow = row - 1;
					placedCol = col;

					grid[row - 1][col] = color;
				} else
					return false;

			if (aimY > sy + band)
				if (aimX < sx) {
					if (col > 0 && grid[row + 1][col - 1] < 0) {
						placedRow = row + 1;
						placedCol = col - 1;

						grid[row + 1][col - 1] = color;
					} else
						return false;

				} else {
					// Clamps the column to the narrower row below.
					if (col >= grid[row + 1].length)
						col = grid[row + 1].length - 1;
					if (grid[row + 1][col] < 0) {
						placedRow = row + 1;
						placedCol = col;

						grid[row + 1][col] = color;
					} else
						return false;

				}

		} else {
			// Shifted-row case: the upper and lower neighbours sit at col and col + 1.
			if (aimY >= sy - band && aimY <= sy + band)
				if (aimX <= sx) {
					if (col > 0 && grid[row][col - 1] < 0) {
						placedRow = row;
						placedCol = col - 1;

						grid[row][col - 1] = color;
					} else
						return false;

				} else if (col < 6 && grid[row][col + 1] < 0) {
					placedRow = row;
					placedCol = col + 1;

					grid[row][col + 1] = color;
				} else
					return false;

			if (aimY < sy - band)
				if (aimX <= sx) {
					if (grid[row - 1][col] < 0) {
						placedRow = row - 1;
						placedCol = col;

						grid[row - 1][col] = color;
					} else
						return false;

				} else if (col <= 6 && grid[row - 1][col + 1] < 0) {
					placedRow = row - 1;
					placedCol = col + 1;

					grid[row - 1][col + 1] = color;
				} else
					return false;

			if (aimY > sy + band)
				if (aimX <= sx) {
					if (grid[row + 1][col] < 0) {
						placedRow = row + 1;
						placedCol = col;

						grid[row + 1][col] = color;
					} else
						return false;

				} else if (col <= 6 && grid[row + 1][col + 1] < 0) {
					placedRow = row + 1;
					placedCol = col + 1;

					grid[row + 1][col + 1] = color;
				} else
					return false;

		}

		// Resets the count, then tags the new ball's same-colour group, so update can judge
		// groupSize.
		groupSize = 0;
		markSameColor(placedRow, placedCol, color);

		return true;
	}

	// rotate gear;
	private void drawGears(Graphics g) {
		// The gear frame is (angle >> 1) % 3, so each 4-degree step advances two frames modulo 3
		// and the gears appear to turn while aiming.
		int xx = cellSize;
		int yy = rowHeight * 11 + (rowHeight / 2) + 3;
		g.drawImage(gearImages[(angle >> 1) % 3], boardLeft + 2 * cellSize
				+ xx, topMargin + yy, Graphics.TOP | Graphics.LEFT);

		g.drawImage(sgearImages[(angle >> 1) % 3], boardLeft + 2 * cellSize
				+ xx + 30, topMargin + yy + 16, Graphics.TOP | Graphics.LEFT);

	}

	private void drawAim() {
		int x = 0;
		// Frame choice, for example: angle 70 uses swingImages[20 >> 2] = [5], the p70 file, and
		// angle 110 draws the same frame through drawTransformed.
		int y = rowHeight * 10 + (rowHeight / 2);

		if (angle >= 45 && angle <= 90)
			graphics.drawImage(swingImages[(90 - angle) >> 2], boardLeft + 2
					* cellSize + x, topMargin + y, Graphics.TOP
					| Graphics.LEFT);

		if (angle > 90 && angle <= 135)
			graphics.drawTransformed(swingImages[(angle - 90) >> 2], boardLeft + 2
					* cellSize + x, topMargin + y, Graphics.TOP
					| Graphics.LEFT, 8192);

		if (angle < 45 && angle >= 0)
			graphics.drawTransformed(swingImages[angle >> 2], boardLeft + 2 * cellSize, topMargin + y + x, Graphics.TOP
					| Graphics.LEFT, 8282);

		if (angle > 135 && angle <= 180)
			graphics.drawTransformed(swingImages[(90 - (angle - 90)) >> 2], boardLeft + 2 * cellSize + x, topMargin + y, Graphics.TOP
					| Graphics.LEFT, 90);
	}

	/**
	 * Shown instead of the field once level exceeds 47.
	 */
	private void drawWin(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(200, 100, 100);
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		g.drawString("congratulation!", 27, 70, Graphics.TOP | Graphics.LEFT);
		g.drawString("your win", 52, 90, Graphics.TOP | Graphics.LEFT);

		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.setColor(190, 190, 190);
		g.drawString("press shoot key", 43, 130, Graphics.TOP | Graphics.LEFT);
	}

	private void drawGame(Graphics g) {
		// A new MyGraphic wraps g each frame; the dog, sprites, score and bad draw through it.
		graphics = new MyGraphic(g, clipW, clipH, 176, 208);

		if (level > 47) {
			drawWin(g);
			return;
		}

		try {
			g.drawImage(boardBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(bridgeImage, boardLeft + 4 * cellSize / 2 + 3,
					topMargin + rowHeight * 12 + 5, Graphics.TOP
							| Graphics.LEFT);
			g.drawImage(lineImage, boardLeft, topMargin + rowHeight * 11 + 5,
					Graphics.TOP | Graphics.LEFT);

			drawStones(g);
			drawBalls(g);
			drawGears(g);

			dog.paint(graphics);
			drawAim();

			g.drawImage(Img.ballFrames[ballQueue[0]], boardLeft + 7 * cellSize
					/ 2, topMargin + (rowHeight * 12) + cellSize / 4,
					Graphics.TOP | Graphics.LEFT);

			g.drawImage(Img.ballFrames[ballQueue[1]], boardLeft + 14 * cellSize
					/ 2, topMargin + (rowHeight * 12) + 9, Graphics.TOP
					| Graphics.LEFT);

			if (shooting)
				g.drawImage(Img.ballFrames[shotColor], aimX, aimY,
						Graphics.TOP | Graphics.LEFT);

			// Inactive sprites are nulled here, which frees their slots for explodeGroups.
			for (int i = 0; i <= spriteCount; i++)
				if (sprites[i] != null)
					if (sprites[i].isActive()) {
						sprites[i].paint(graphics);
					} else
						sprites[i] = null;

			score.paint(graphics);
			bad.paint(graphics);

			// The warning blinks every 10 ticks and counts down from 4. For example, idleTicks 125
			// gives time 1, which shows "3", and auto-fire comes at 180.
			if (idleTicks > idleLimit && (idleTicks % 20 < 10)) {
				int time = (idleTicks - idleLimit) / 20;
				if (warnImages[0] == null)
					try {
						warnImages[0] = Image.createImage("/img/warnt" + 0
								+ ".png");
					} catch (Exception ex) {
					}

				g.drawImage(warnImages[0], boardLeft, topMargin + cellSize
						* 8, Graphics.TOP | Graphics.LEFT);

				g.setColor(0, 0, 0);
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
						Font.SIZE_LARGE));

				g.drawString("" + (4 - time), boardLeft + 12, topMargin
						+ cellSize * 8 + 6, Graphics.TOP | Graphics.LEFT);
			}

			// The mask rows cover the field during the round banner and during pause.
			if (roundCleared || paused)
				for (int row = 2; row < 10; row++)
					for (int col = 0; col < 8; col++)
						g.drawImage(this.images.maskImage, boardLeft
								+ cellSize * col, topMargin + row * rowHeight
								- 12, Graphics.TOP | Graphics.LEFT);

			if (roundCleared)
				drawRoundBonus(g);

			if (paused) {
				g.setColor(200, 200, 200);
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
						Font.SIZE_LARGE));

				g.drawString("PAUSE", 58, 65, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawRoundBonus(Graphics g) {
		int ballCount = 0;
		g.setColor(200, 200, 200);
		// Computed once per clear from the ticks since the last shot: 400 ticks on level 3 give
		// (100 - 20)² + 30000 = 36400.
		if (bonusPoints == -1) {
			if (idleTicks < 2000) {
				bonusPoints = (100 - (idleTicks / 20)) * (100 - (idleTicks / 20));

			} else
				bonusPoints = 10;

			bonusPoints += (level * 10000);
			aiming = false;
		}

		// "EPISODE" counts 12 rounds per episode, and the round shown is level + 1.
		if (bonusPoints != -1 && bannerTimer > 20) {
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
					Font.SIZE_LARGE));

			g.drawString("EPISODE " + ((level / 12) + 1), 48, 30, Graphics.TOP
					| Graphics.LEFT);

			g.drawString("ROUND " + (level + 1), 50, 50, Graphics.TOP
					| Graphics.LEFT);

			g.drawString("CLEAR", 60, 70, Graphics.TOP | Graphics.LEFT);
			g.drawString("BONUS", 60, 90, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + bonusPoints, 60, 110, Graphics.TOP | Graphics.LEFT);
		} else {
			// At frame 8 the start sound plays and all sprites are discarded before "GO" shows.
			if (bannerTimer == 8) {
				GameSound.playStartSound();
				for (int i = 0; i <= spriteCount; i++)
					sprites[i] = null;

				spriteCount = 0;
			}

			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
					Font.SIZE_LARGE));

			if (bannerTimer > 8) {
				g.drawString("ROUND " + (level + 1), 46, 50, Graphics.TOP
						| Graphics.LEFT);
			} else
				g.drawString("GO", 75, 80, Graphics.TOP | Graphics.LEFT);

		}

		// bannerTimer holds at 20 for only one frame, so the level advances once. At level 48,
		// drawGame switches to the win screen.
		if (bannerTimer == 20) {
			level++;

			if (level < 48) {
				renderBoard();
				grid = Rounds.loadRounds(level);
				lastRowIndex = grid.length - 1;
				scrollY = 12;

				for (int index = 0; index < 8; index++)
					colorUsed[index] = false;

				for (int row = 0; row < grid.length; row++)
					for (int col = 0; col < grid[row].length; col++)
						if (grid[row][col] > 0) {
							colorUsed[grid[row][col] - 1] = true;
							ballCount++;
						}

				while (true) {
					int color = Math.abs(random.nextInt()) % 8;
					if (ballCount == 0) {
						ballQueue[1] = color + 1;
						break;
					}

					if (colorUsed[color]) {
						ballQueue[1] = color + 1;
						break;
					}
				}

				// Fills the queue twice, so both the next shot and the preview come from colours
				// on the new board.
				ballQueue[0] = ballQueue[1];

				while (true) {
					int color = Math.abs(random.nextInt()) % 8;
					if (ballCount == 0) {
						ballQueue[1] = color + 1;
						break;
					}

					if (colorUsed[color]) {
						ballQueue[1] = color + 1;
						break;
					}
				}

				shotColor = ballQueue[0];
			}

		}

		// Pays at most 10000 per frame. 36400 takes three frames of 10000, then the last 6400,
		// after which the banner timer starts.
		if (bonusPoints > 10000) {
			score.add(10000);
			bonusPoints -= 10000;
		}

		if (bonusPoints > 0 && bonusPoints <= 10000) {
			score.add(bonusPoints);
			bonusPoints = 0;
			turnCounter = 0;
		}

		if (bonusPoints == 0)
			bannerTimer--;

		// Ends the banner: aiming resumes and the idle clock restarts.
		if (bonusPoints <= 0 && bannerTimer < 0) {
			bonusPoints = -1;
			roundCleared = false;
			idleTicks = 0;
			bannerTimer = 40;
			aiming = true;
		}
	}

	protected final void keyPressed(int keyPressed) {

		// Keys are ignored until load stage 6 sets ready.
		if (!ready)
			return;

		try {
			int gameAction = getGameAction(keyPressed);

			switch (screenState) {
			case 0:
				int count = 0;

				// The press turns the aim by 4 degrees at once and sets aimDelay to 1, so
				// continuous rotation in update starts a tick later.
				if (keyPressed == keyLeft) {
					if (angle <= 171) {
						angleStep = 4;
						aimDelay = 1;
						angle += 4;

						dog.shiftFrame(-1);
					}
				} else if (keyPressed == keyRight) {
					if (angle >= 9) {
						angleStep = -4;
						angle -= 4;
						aimDelay = 1;

						dog.shiftFrame(1);
					}
				} else if (keyPressed == keyFire) {
					// After the win screen, fire sets gameOver so this same press goes on to the
					// end-of-game score check.
					if (level > 47) {
						level = 0;
						gameOver = true;
						aiming = true;
					}

					if (!aiming) {

						return;
					}

					// Fires the queued ball from the launcher with the velocity for the current
					// angle; update moves it from the next tick.
					if (!shooting && !gameOver) {
						shooting = true;
						aimX = boardLeft + (cellSize * 7) / 2;
						dog.startBlink();

						aimY = topMargin + 12 * rowHeight + cellSize / 4;
						aimDx = (8192 + 18 * orion.mid.Math.cos(angle)) >> 14;
						aimDy = (8192 + 18 * orion.mid.Math.sin(angle)) >> 14;
						int i, j;
						for (j = 0; j < 8; j++)
							colorUsed[j] = false;

						for (i = 0; i < grid.length; i++)
							for (j = 0; j < grid[i].length; j++)
								if (grid[i][j] > 0) {
									colorUsed[(grid[i][j] - 1) % 10000] = true;
									count++;
								}

						shotColor = ballQueue[0];
						ballQueue[0] = ballQueue[1];

						while (true) {
							int color = Math.abs(random.nextInt()) % 8;
							if (count == 0) {
								ballQueue[1] = color + 1;
								break;
							}

							if (colorUsed[color]) {
								ballQueue[1] = color + 1;
								break;
							}
						}

						shotCount++;
						// Only counted here; the row drop is checked after the ball is placed, in
						// update or placeAt.
						turnCounter++;

						idleTicks = 0;

						pendingSound = 2;
					}

					// Each record holds an int score followed by 4 chars. Beating any stored
					// score, or finding the store empty, leads to name entry; otherwise the
					// game-over screen follows.
					if (gameOver) {
						int scoreValue = score.getValue();
						RecordEnumeration enumeration;
						RecordStore store = null;

						boolean isHighScore = false;
						// Clearing gameOver and stopping updates keeps loseGame from being called
						// again.
						gameOver = false;
						stopUpdating();

						try {
							if (challengeMode)
								store = RecordStore
										.openRecordStore("chellenage", true);
							else
								store = RecordStore.openRecordStore("score",
										true);

							if (store.getNumRecords() != 0) {
								enumeration = store.enumerateRecords(null,
										null, false);

								while (enumeration.hasNextElement()) {
									byte bytes[] = enumeration.nextRecord();
									DataInputStream input = new DataInputStream(
											new ByteArrayInputStream(bytes));

									if (scoreValue > input.readInt())
										isHighScore = true;

									for (int i = 0; i < 4; i++)
										input.readChar();
								}
								enumeration.destroy();
							} else
								isHighScore = true;

							store.closeRecordStore();
						} catch (Exception e) {
							e.printStackTrace();
							try {
								store.closeRecordStore();
							} catch (Exception closeError) {
							}
						}

						if (isHighScore) {
							screenState = 4;
							hiScoreScreen = new HiScore(new GMoverCommand(this),
									images, score.getValue(), challengeMode);

							gameOverScreen.reset();

							repaint();
						} else {
							screenState = 3;

							gameOverScreen.reset();

							repaint();
						}
					}
				} else if (keyPressed == keyPause) {
					// The same key toggles pause; pause also stops update, so the shot and aim
					// freeze.
					if (!paused) {

						pause();
						repaint();
					} else
						resume();
				}

				break;

			// Other screens receive the key and repaint.
			case 1:
				welcomeScreen.handleKey(keyPressed);
				repaint();
				break;

			case 2:
				optionScreen.handleKey(gameAction, keyPressed);

				repaint();

				break;

			case 3:
				gameOverScreen.handleKey(keyPressed);

				repaint();
				break;

			case 4:
				hiScoreScreen.handleKey(keyPressed);

				repaint();

				break;
			}

		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	private void shiftRows() {
		// In challenge mode the former bottom row array becomes row 0 and is refilled with random
		// colours. The parity flips because that row's width is opposite to row 0's.
		if (challengeMode) {
			int[] first = grid[grid.length - 1];
			for (int row = grid.length - 1; row > 0; row--)
				grid[row] = grid[row - 1];

			grid[0] = first;

			if (shifted) {

				shifted = false;
				rowParity = 0;
			} else {

				shifted = true;
				rowParity = 1;
			}

			for (int row = 0; row < 1; row++)
				for (int col = 0; col < grid[row].length; col++)
					grid[row][col] = Math.abs(random.nextInt()) % 8 + 1;

		} else {
			// Normal mode lowers the whole field one row, and the losing row moves one row up to
			// match.
			scrollY += rowHeight;
			lastRowIndex--;
		}
	}

	protected final void setChallengeMode() {
		challengeMode = true;
		// With 15, rows shift every 18 shots and the shake starts at 16.
		dropInterval = 15;
	}

	protected final void setNormalMode() {
		challengeMode = false;
		dropInterval = 10;
		rowParity = 0;
		shifted = false;
	}

	/**
	 * Starts a new game at the level chosen in Option. Challenge mode builds 12 rows of
	 * alternating 8 and 7 cells, filling only rows 0 to 4.
	 */
	protected final void resetLevel() {
		for (int i = 0; i <= spriteCount; i++)
			sprites[i] = null;

		spriteCount = 0;

		int count = 0;
		int index, color;
		level = Option.value;

		missCount = 0;

		paused = false;
		needsInit = true;

		bad.reset();

		gameOver = false;

		if (challengeMode) {
			grid = new int[12][];
			int row;
			int col;
			for (row = 0; row < grid.length; row++) {
				if (row % 2 == (0) ^ shifted)
					grid[row] = new int[8];
				else
					grid[row] = new int[7];

				for (col = 0; col < grid[row].length; col++)
					if (row <= 4)
						grid[row][col] = Math.abs(random.nextInt()) % 8 + 1;
					else
						grid[row][col] = -1;

			}

		} else
			grid = Rounds.loadRounds(level);

		score.setValue(0);

		for (index = 0; index < 8; index++)
			colorUsed[index] = false;

		for (int row = 0; row < grid.length; row++)
			for (int col = 0; col < grid[row].length; col++)
				if (grid[row][col] > 0) {
					colorUsed[grid[row][col] - 1] = true;
					count++;
				}

		// Fills the queue twice, like the round change in drawRoundBonus.
		while (true) {
			color = Math.abs(random.nextInt()) % 8;
			if (count == 0) {
				ballQueue[1] = color + 1;
				break;
			}

			if (colorUsed[color]) {
				ballQueue[1] = color + 1;
				break;
			}
		}

		ballQueue[0] = ballQueue[1];

		while (true) {
			color = Math.abs(random.nextInt()) % 8;
			if (count == 0) {
				ballQueue[1] = color + 1;
				break;
			}

			if (colorUsed[color]) {
				ballQueue[1] = color + 1;
				break;
			}
		}

		shotColor = ballQueue[0];

		shooting = false;

		idleLimit = 100;
		turnCounter = 0;
		scrollY = 12;

		lastRowIndex = grid.length - 1;
		renderBoard();
	}

	private void renderBoard() {
		// Only levels that are multiples of 4 repaint the background. The pattern is (level / 4) %
		// 6, so level 8 uses pattern 2 tiled in 40-pixel squares under the board image.
		if (level % 4 != 0)
			return;

		Graphics g = boardBuffer.getGraphics();

		for (int j = 0; j < 5; j++)
			for (int i = 0; i < 6; i++)
				g.drawImage(patterns[(level / 4) % 6], 10 + i * 40, j * 40,
						Graphics.TOP | Graphics.LEFT);

		g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Replays the current level with the score reset. Challenge mode starts a fresh random board
	 * through resetLevel instead.
	 */
	protected final void restartLevel() {
		for (int i = 0; i <= spriteCount; i++)
			sprites[i] = null;

		spriteCount = 0;

		if (challengeMode) {
			resetLevel();
			return;
		}

		int count = 0;
		int k;
		int color;
		grid = Rounds.loadRounds(level);
		gameOver = false;
		missCount = 0;
		needsInit = true;
		paused = false;
		bad.reset();
		score.setValue(0);

		for (k = 0; k < 8; k++)
			colorUsed[k] = false;

		for (int row = 0; row < grid.length; row++)
			for (int col = 0; col < grid[row].length; col++)
				if (grid[row][col] > 0) {
					colorUsed[grid[row][col] - 1] = true;
					count++;
				}

		while (true) {
			color = Math.abs(random.nextInt()) % 8;
			if (count == 0) {
				ballQueue[1] = color + 1;
				break;
			}

			if (colorUsed[color]) {
				ballQueue[1] = color + 1;
				break;
			}
		}

		ballQueue[0] = ballQueue[1];

		while (true) {
			color = Math.abs(random.nextInt()) % 8;
			if (count == 0) {
				ballQueue[1] = color + 1;
				break;
			}

			if (colorUsed[color]) {
				ballQueue[1] = color + 1;
				break;
			}
		}

		shotColor = ballQueue[0];
		shooting = false;
		idleLimit = 100;
		turnCounter = 0;

		scrollY = 12;
		lastRowIndex = grid.length - 1;
	}

	protected final void keyReleased(int key) {
		if (key == keyLeft) {

			angleStep = 0;
			// A negative aimDelay makes update skip rotation and keep decreasing the value until
			// the next press sets it to 1.
			aimDelay = -1;
		} else if (key == keyRight) {

			aimDelay = -1;
			angleStep = 0;
		}
	}

	public final void paint(Graphics g) {
		// Plays the shoot sound requested by keyPressed, then clears the request.
		switch (pendingSound) {
		case 2:
			GameSound.selectShoot();
			pendingSound = -1;
			break;
		}

		// While loading, each paint draws progress and runs one load step, until the loader
		// reports it is done.
		if (loading) {
			loader.paint(g);
			runLoadStep(g);

			if (loader.isDone()) {
				loading = false;
			}
			return;
		}

		switch (screenState) {
		case 0:
			if (updating || paused)
				drawGame(g);
			break;

		case 1:
			// The loader is no longer needed once the welcome screen shows.
			loader = null;
			welcomeScreen.paint(g);
			break;

		case 2:
			// Option is created the first time its screen is painted.
			if (optionScreen == null)
				optionScreen = new Option(owner, this, images);

			optionScreen.paint(g);
			break;

		case 3:
			gameOverScreen.paint(g);
			break;

		case 4:
			hiScoreScreen.paint(g);
			break;
		}
	}

	// drives the game loop every 20 ms
	static class MyThread extends Thread {
		private final MyCanvas canvas;

		MyThread(MyCanvas c) {
			canvas = c;
		}

		/**
		 * Loops with no exit; an exception from update is printed and the loop continues.
		 */
		public final void run() {
			while (true) {
				try {
					Thread.sleep(20);
					canvas.update();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
