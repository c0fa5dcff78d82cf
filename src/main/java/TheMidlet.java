import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's MIDlet: holds the object pool and the images, switches screens, keeps the saved state
 * and runs the frame loop.
 */
public class TheMidlet extends MIDlet implements Runnable
{
  public static int currentScreen;
  public static int pendingScreen;
  public static int nextScreen;
  public static int[] imageIds = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  public EggCatcher[] eggs = new EggCatcher[100];
  public Image[] images = new Image[10];
  public Ticker timer;
  private Timer clock;
  GameCanvas canvas;

  /** Counts ticks of 100 ms once startTimer has scheduled it. */
  public static class Ticker extends TimerTask
  {
    public int now;

    public void run()
    {
      now += 1;
    }
  }

  protected void startApp()
  {
    if (canvas == null)
    {
      build();
      new Thread(this).start();
    }
    canvas.state = 0;
  }

  /** Makes the canvas, the pool and the title; startApp then starts the frame loop. */
  void build()
  {
    canvas = new GameCanvas(this);
    SpriteSheet sprites = new SpriteSheet();
    for (int i = 0; i < 100; i++)
    {
      eggs[i] = new EggCatcher(this, canvas, sprites);
      eggs[i].deactivate();
    }
    Display.getDisplay(this).setCurrent(canvas);
    loadImage(0);
    loadImage(1);
    nextScreen = 0;
    currentScreen = 0;
    showScreen(0);
  }

  protected void pauseApp()
  {
    canvas.state = 1;
  }

  protected void destroyApp(boolean unconditional)
  {
    if (clock != null) clock.cancel();
    if (canvas != null) canvas.playTune(false);
  }

  /** One frame about every 50 ms, until the menu's exit sets nextScreen to 123. */
  public void run()
  {
    while (nextScreen != 123)
    {
      eggs[0].updateFrame();
      if (canvas.pendingFrames > 0) canvas.repaint();
      try {
        Thread.sleep(50L);
      } catch (InterruptedException e) {
        break;
      }
    }
    destroyApp(true);
    notifyDestroyed();
  }

  /** Frees every entry; the screen object of kind n lands in entry 0. */
  public void showScreen(int n)
  {
    for (int i = 0; i < 100; i++)
      eggs[i].slot = -1;
    EggCatcher.allocSlot(n, -1, 0, 0);
  }

  public void loadImage(int n)
  {
    if (images[n] != null) return;
    try {
      images[n] = Image.createImage("/" + n + ".png");
      imageIds[n] = n;
    } catch (IOException e) {
      System.out.println("no image " + n);
    }
  }

  public void startTimer()
  {
    timer = new Ticker();
    clock = new Timer();
    clock.schedule(timer, 100L, 100L);
  }

  /** Reads the best scores and the options; the defaults stay when nothing is saved. */
  public void loadState()
  {
    try {
      RecordStore store = RecordStore.openRecordStore("eggcatcher", true);
      if (store.getNumRecords() > 0)
      {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        for (int i = 0; i < 5; i++)
          EggCatcher.highScores[i] = in.readInt();
        EggCatcher.musicOpt = in.readInt();
        EggCatcher.levelOpt = in.readInt();
      }
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      System.out.println("scores not read: " + e);
    } catch (IOException e) {
      System.out.println("scores not read: " + e);
    }
  }

  public void saveState()
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (int i = 0; i < 5; i++)
        out.writeInt(EggCatcher.highScores[i]);
      out.writeInt(EggCatcher.musicOpt);
      out.writeInt(EggCatcher.levelOpt);
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore("eggcatcher", true);
      if (store.getNumRecords() > 0)
        store.setRecord(1, data, 0, data.length);
      else
        store.addRecord(data, 0, data.length);
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      System.out.println("scores not saved: " + e);
    } catch (IOException e) {
      System.out.println("scores not saved: " + e);
    }
  }
}
