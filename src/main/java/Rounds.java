/*
 * Builds one round's bubble grid from rounds.dat. It skips 83 bytes per earlier round and reads 11
 * rows that alternate 8 and 7 cells (6×8 + 5×7 = 83), turning byte 255 into -1 for an empty cell.
 * It then adds a twelfth row of 7 empty cells. On any exception it prints the trace and returns
 * the partly filled array.
 */
import java.io.InputStream;

/**
 * Class Rounds通过rounds.dat读取各关气泡数据。
 */
class Rounds {

    static final int[][] loadRounds(final int round) {
        final int[][] result = new int[12][];
        try {
            final InputStream is = result.getClass().getResourceAsStream("rounds.dat");
            is.skip(83 * round);
            for (int i = 0; i < 11; i++) {
                if (i % 2 == 0) result[i] = new int[8];
                else result[i ] = new int[7];
                for (int j = 0; j < result[i].length; j++) {
                    int value = is.read();
                    if (value == 255) value = -1; //-1代表空位置
                    result[i][j] = value;
                }
            }
            result[11] = new int[7];
            for (int i = 0 ; i < 7; i++) {
                result[11][i] = -1; //用空气泡填充
            }
            is.close();
        } catch (final Exception e) {
			e.printStackTrace();
        }
        return result;
    }
}
