/*
 * Seven-row high score table kept in an RMS record store, with one store for challenge mode and
 * another otherwise. The constructor loads the table, seeding defaults into an empty store, then
 * inserts the given score and marks that row for name entry. handleKey then edits the four-letter
 * name and, on code -5, rewrites the store and runs the supplied command. When the score earns no
 * row and is not negative, the constructor runs the command at once instead.
 */
import com.aldazo.mid.MyCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class HiScore {
  private Img img;
  // row whose name is being entered, -1 if none
  int editRow;
  int score;
  int cursor;
  int[] scores = new int[7];
  StringBuffer[] names = new StringBuffer[7];
  boolean challengeMode;
  private MyCommand command;

  HiScore(MyCommand command, Img img, int score, boolean challengeMode) {
    this.img = img;
    this.command = command;
    this.editRow = -1;
    this.challengeMode = challengeMode;

    int row;
    for (row = 0; row < 7; ++row) {
      // Four spaces, so setCharAt on columns 0..3 works even for rows that no stored record fills.
      this.names[row] = new StringBuffer("    ");
    }

    RecordStore store = null;
    try {
      if (challengeMode) {
        store = RecordStore.openRecordStore("chellenage", true);
      } else {
        store = RecordStore.openRecordStore("score", true);
      }

      int index;
      byte[] data;
      if (store.getNumRecords() == 0) {
        int[] defaultScores = new int[]{1000000, 10000, 1000, 100, 50, 20, 10};
        String[] defaultNames = new String[]{"ACE ", "PRO ", "STAR", "Fun ", "JOY ", "PLAY", "NEW "};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        // Each record holds the row index, the score, then the four name characters as two-byte
        // chars, which is the layout the read loop below expects.
        for (index = 0; index < 7; ++index) {
          bytes.reset();
          out.writeInt(index);
          out.writeInt(defaultScores[index]);
          out.writeChars(defaultNames[index]);
          this.scores[index] = defaultScores[index];
          this.names[index] = new StringBuffer(defaultNames[index]);
          data = bytes.toByteArray();
          store.addRecord(data, 0, data.length);
        }
      } else {
        // With a null filter and comparator the enumeration visits every record.
        RecordEnumeration records = store.enumerateRecords(null, null, false);

        while (records.hasNextElement()) {
          data = records.nextRecord();
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
          // The stored index, not the enumeration order, chooses the row, so records can come back
          // in any order.
          index = in.readInt();
          this.scores[index] = in.readInt();

          for (int column = 0; column < 4; ++column) {
            char letter = in.readChar();
            this.names[index].setCharAt(column, letter);
          }
        }
      }

      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        store.closeRecordStore();
      } catch (Exception closeError) {
      }
    }

    // insert the new score, shifting lower entries down
    for (row = 0; row < 7; ++row) {
      // A score equal to an entry goes below it. Score 75 against the defaults first beats 50 at
      // row 4, so rows 4 and 5 move to 5 and 6, the old 10 drops out, and row 4 becomes the edit
      // row.
      if (score > this.scores[row]) {
        for (int below = 6; below > row; --below) {
          for (int column = 0; column < 4; ++column) {
            this.names[below].setCharAt(column, this.names[below - 1].charAt(column));
          }

          this.scores[below] = this.scores[below - 1];
        }

        this.editRow = row;

        for (int column = 0; column < 4; ++column) {
          this.names[this.editRow].setCharAt(column, ' ');
        }

        this.scores[this.editRow] = score;
        break;
      }
    }

    this.score = score;
    // A negative score that places nowhere leaves the table on screen without running the command.
    if (this.editRow == -1 && score >= 0) {
      command.execute();
    }

  }

  protected final void handleKey(int keyCode) {
    switch (keyCode) {
    case -5:
      try {
        if (this.challengeMode) {
          // Deleting first leaves the reopened store with only the seven records written below.
          RecordStore.deleteRecordStore("chellenage");
        } else {
          RecordStore.deleteRecordStore("score");
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        RecordStore store;
        if (this.challengeMode) {
          store = RecordStore.openRecordStore("chellenage", true);
        } else {
          store = RecordStore.openRecordStore("score", true);
        }

        for (int index = 0; index < 7; ++index) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(bytes);
          out.writeInt(index);
          out.writeInt(this.scores[index]);
          out.writeChars(this.names[index].toString());
          byte[] data = bytes.toByteArray();
          store.addRecord(data, 0, data.length);
        }

        store.closeRecordStore();
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Runs on -5 whether or not a name was edited.
      this.command.execute();
      break;
    case -4:
      if (this.editRow >= 0) {
        // The cursor stays within name columns 0..3.
        if (this.cursor < 3) {
          ++this.cursor;
        }
      }
      break;
    case -3:
      if (this.editRow >= 0) {
        if (this.cursor > 0) {
          --this.cursor;
        }
      }
      break;
    case -2:
      if (this.editRow >= 0) {
    	  char letter = this.names[this.editRow].charAt(this.cursor);
        // Cycles backwards through space, Z, Y down to A, then space again.
        if (letter == ' ') {
          this.names[this.editRow].setCharAt(this.cursor, 'Z');
        } else if (this.names[this.editRow].charAt(this.cursor) == 'A') {
          this.names[this.editRow].setCharAt(this.cursor, ' ');
        } else {
          this.names[this.editRow].setCharAt(this.cursor, (char) (letter - 1));
        }
      }
      break;
    case -1:
      if (this.editRow >= 0) {
    	  char letter = this.names[this.editRow].charAt(this.cursor);
        // Cycles forwards through space, A, B up to Z, then space again.
        if (letter == ' ') {
          this.names[this.editRow].setCharAt(this.cursor, 'A');
        } else if (this.names[this.editRow].charAt(this.cursor) == 'Z') {
          this.names[this.editRow].setCharAt(this.cursor, ' ');
        } else {
          this.names[this.editRow].setCharAt(this.cursor, (char) (letter + 1));
        }
      }
    }

  }

  public final void paint(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.setColor(100, 200, 100);
    graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
    graphics.drawString("hiscore", 56, 16, Graphics.TOP | Graphics.LEFT);
    graphics.drawLine(20, 40, 156, 40);
    graphics.setColor(190, 190, 190);

    for (int rank = 1; rank <= 7; ++rank) {
      graphics.drawString(rank + " " + this.names[rank - 1].toString() + " " + this.scores[rank - 1], 8, 30 + 22 * rank, Graphics.TOP | Graphics.LEFT);
      // Rows sit 22 pixels apart starting at y 52; the bar under the edited row starts at x 24 for
      // cursor 0 and moves 11 pixels right per column.
      if (this.editRow + 1 == rank) {
    	  graphics.fillRect(2 + 11 * (this.cursor + 2), 30 + 22 * rank + SmallString.getHeight(), SmallString.getWidth(), 2);
      }
    }

  }
}
