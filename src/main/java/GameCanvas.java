import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The full screen: turns keys into EggCatcher.keysNow, paints the pool in order of depth and keeps
 * the tune in line with EggCatcher.hint.
 */
public class GameCanvas extends Canvas
{
  public static int[] keyState = new int[18];
  public int keys;
  public int pendingFrames;
  public int camX;
  public int camY;
  public int state;
  private TheMidlet midlet;
  private Random rnd = new Random();
  private int[] order = new int[100];
  Player tune;

  public GameCanvas(TheMidlet theMidlet)
  {
    midlet = theMidlet;
    setFullScreenMode(true);
  }

  public int random(int n)
  {
    return rnd.nextInt(n);
  }

  public void redraw()
  {
    repaint();
    serviceRepaints();
  }

  protected void keyPressed(int keyCode)
  {
    setKey(keyCode, true);
  }

  protected void keyReleased(int keyCode)
  {
    setKey(keyCode, false);
  }

  /**
   * The soft keys stay set on release: updateFrame clears them once it has reported them.
   */
  private void setKey(int keyCode, boolean down)
  {
    int bit = 0;
    if (keyCode == -6 || keyCode == -7)
    {
      if (down)
      {
        keyState[keyCode == -6 ? 16 : 17] = 1;
        EggCatcher.keysNow |= (keyCode == -6 ? 0x40 : 0x80);
      }
      return;
    }
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
    {
      int d = keyCode - KEY_NUM0;
      keyState[d] = down ? d : 0;
      bit = 0x100 << d;
    }
    else if (getGameAction(keyCode) == RIGHT)
      bit = 0x01;
    else if (getGameAction(keyCode) == LEFT)
      bit = 0x04;
    if (down)
      EggCatcher.keysNow |= bit;
    else
      EggCatcher.keysNow &= ~bit;
  }

  /** Clears the screen and renders every taken entry, lowest depth first. */
  protected void paint(Graphics g)
  {
    g.setClip(0, 0, getWidth(), getHeight());
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, getWidth(), getHeight());
    int n = 0;
    for (int i = 0; i < 100; i++)
    {
      EggCatcher e = midlet.eggs[i];
      if (e.slot < 0) continue;
      int j = n++;
      for (; j > 0 && midlet.eggs[order[j - 1]].depth > e.depth; j--)
        order[j] = order[j - 1];
      order[j] = i;
    }
    for (int i = 0; i < n; i++)
      midlet.eggs[order[i]].render(g);
    playTune(EggCatcher.hint == 1 && EggCatcher.musicOpt != 2);
  }

  /** Starts or stops the looped tune; with no sound the game goes on silent. */
  public void playTune(boolean on)
  {
    try {
      if (on && tune == null)
      {
        tune = Manager.createPlayer(getClass().getResourceAsStream("/tune.mid"), "audio/midi");
        tune.setLoopCount(-1);
        tune.start();
      }
      else if (!on && tune != null)
      {
        tune.close();
        tune = null;
      }
    } catch (MediaException e) {
      System.out.println("no tune: " + e);
    } catch (IOException e) {
      System.out.println("no tune: " + e);
    }
  }
}
