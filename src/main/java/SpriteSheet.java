/*
 * Parses the frame table text into packed ints: digits build numbers, '#' mutes the rest of its
 * line, and a line holding exactly ten numbers fills every frame from its first number through its
 * second.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * The frame table from /frames.txt, packed two ints a frame from frame 1 at data[0], as
 * EggCatcher.paint reads them.
 */
public class SpriteSheet
{
  public int[] data = new int[2 * 113];

  public SpriteSheet()
  {
    int[] row = new int[10];
    int n = 0;
    boolean comment = false;
    boolean inNumber = false;
    try {
      InputStream in = getClass().getResourceAsStream("/frames.txt");
      for (int c = in.read(); ; c = in.read())
      {
        if (c >= '0' && c <= '9' && !comment)
        {
          if (!inNumber) row[n++] = 0;
          row[n - 1] = row[n - 1] * 10 + c - '0';
          inNumber = true;
          continue;
        }
        inNumber = false;
        if (c == '#') comment = true;
        // End of stream also closes a line, so a last line without a newline still counts.
        if (c == '\n' || c < 0)
        {
          if (n == 10)
            for (int f = row[0]; f <= row[1]; f++)
            {
              // The tenth number takes the sign bit, and the third, fourth and fifth start at bits
              // 24, 12 and 0.
              data[2 * (f - 1)] = row[9] << 31 | row[2] << 24 | row[3] << 12 | row[4];
              data[2 * (f - 1) + 1] = row[5] << 24 | row[6] << 16 | row[7] << 8 | row[8];
            }
          n = 0;
          comment = false;
        }
        if (c < 0) break;
      }
      in.close();
    } catch (IOException e) {
      System.out.println("no frame table: " + e);
    }
  }
}
