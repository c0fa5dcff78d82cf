/*
 * Drives the game's own classes on the headless emulator, one fresh midlet per test. Helpers build
 * the pool, step the title, and cancel the real timer so that ticks() alone moves time forward.
 * They also press keys and look up live pool entries by kind and text. Painting into an off-screen
 * image samples pixels, and because paint calls playTune it also brings the tune in line with the
 * current state.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title, menu, rounds, pause and exit, each from the start, through the game's own classes on
 * MicroEmulator's headless device. The tests call updateFrame as the loop does, two frames a tick,
 * and step the timer themselves.
 */
public class GameTest
{
  private TheMidlet midlet;
  private GameCanvas canvas;

  @BeforeClass
  public static void host()
  {
    // Runs once per class, with record stores kept in memory, so nothing reaches disk.
    org.microemu.app.Headless.main(new String[] { "--rms", "memory" });
  }

  @Before
  public void fresh() throws Exception
  {
    try {
      // With no saved record, loadState keeps the defaults; a store left by an earlier test would
      // leak its scores and options into this one.
      RecordStore.deleteRecordStore("eggcatcher");
    } catch (RecordStoreNotFoundException e) {
    }
    // Static fields outlive each test instance, so they are reset by hand.
    EggCatcher.musicOpt = 0;
    EggCatcher.levelOpt = 0;
    EggCatcher.lastFrame = 0;
    midlet = new TheMidlet();
  }

  private void build()
  {
    midlet.build();
    canvas = midlet.canvas;
  }

  private void frame()
  {
    midlet.eggs[0].updateFrame();
  }

  private void title()
  {
    while (TheMidlet.currentScreen == 0)
    {
      // lastStep is pushed back before every frame, and frames run until the title hands over to
      // another screen.
      EggCatcher.lastStep = -1000L;
      frame();
    }
  }

  private void toMenu()
  {
    build();
    title();
    // The title has scheduled a Ticker, which is cancelled so that timer.now changes only through
    // ticks().
    midlet.timer.cancel();
    frame();
  }

  private void ticks(int n)
  {
    for (int i = 0; i < n; i++)
    {
      // One tick is one timer increment followed by two frames, matching the loop's 50 ms frames
      // against the 100 ms timer.
      midlet.timer.now += 1;
      frame();
      frame();
    }
  }

  private void ticksUntil(BooleanSupplier done)
  {
    for (int i = 0; !done.getAsBoolean(); i++)
    {
      // A condition that never holds fails the test instead of hanging it.
      assertTrue("still waiting after 2000 ticks", i < 2000);
      ticks(1);
    }
  }

  private void press(int keyCode)
  {
    canvas.keyPressed(keyCode);
    // A frame runs with the key down and another after release, so the game sees both edges.
    frame();
    canvas.keyReleased(keyCode);
    frame();
  }

  private void toGame()
  {
    toMenu();
    ticks(16);
    // ticks(16) lets the menu settle, and the paint starts the tune. The soft key bit stays set
    // after release, so the single frame that follows still reports it.
    rgb(0, 0);
    canvas.keyPressed(-6);
    canvas.keyReleased(-6);
    frame();
  }

  private EggCatcher find(int kind, String text)
  {
    for (int i = 0; i < 100; i++)
    {
      EggCatcher e = midlet.eggs[i];
      if (e.slot >= 0 && e.kind == kind && (text == null || text.equals(e.text))) return e;
    }
    return null;
  }

  private int rgb(int x, int y)
  {
    Image image = Image.createImage(176, 220);
    // Painting runs the depth-ordered render and also calls playTune.
    canvas.paint(image.getGraphics());
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, x, y, 1, 1);
    return pixel[0] & 0xFFFFFF;
  }

  @Test
  public void startLaysTheTitleLoadsImagesAndOpensTheMenuWithTheTimer() throws Exception
  {
    build();
    frame();
    assertEquals(0, midlet.eggs[0].kind);
    assertEquals(0xF0A020, rgb(88, 70));
    // The title is stepped until its counter reaches 24. After that, entries 1 to 8 must all have
    // come onto the screen.
    while (midlet.eggs[0].counter < 24)
    {
      EggCatcher.lastStep = -1000L;
      frame();
    }
    for (int i = 1; i <= 8; i++)
      assertTrue(midlet.eggs[i].posY >= 0);
    title();
    for (int n : new int[] { 2, 3, 4, 9 })
      assertNotNull(midlet.images[n]);
    assertEquals(1, midlet.eggs[0].kind);
    // This midlet's timer was never cancelled, and its first run comes after 100 ms, so a 300 ms
    // sleep must advance now.
    Thread.sleep(300L);
    assertTrue(midlet.timer.now > 0);
  }

  @Test
  public void menuDroppersSettleCreditsGiveWayAndHelpPagesCycle()
  {
    toMenu();
    EggCatcher menu = midlet.eggs[0];
    ticks(16);
    assertNotNull(find(99, "start game"));
    assertNotNull(find(99, "exit"));
    assertNotNull(find(99, "1. music loud"));
    assertNotNull(find(99, "2. level easy"));
    assertNull(find(99, "#2002 and #2006 "));
    // Once phase 1 begins, every kind 1000 entry rests at posY 134.
    ticksUntil(() -> menu.phase == 1);
    for (int i = 0; i < 100; i++)
      if (midlet.eggs[i].kind == 1000) assertEquals(134, midlet.eggs[i].posY);
    ticksUntil(() -> find(1001, null).frame != 60 || find(1002, null) != null);
    assertNull(find(1002, null));
    // Help pages replace one another as subCounter reaches 30, 100 and 170.
    ticksUntil(() -> menu.subCounter == 30);
    assertNotNull(find(99, "Zcatch those eggs"));
    ticksUntil(() -> menu.subCounter == 100);
    assertNull(find(99, "Zcatch those eggs"));
    assertNotNull(find(99, "Zwatch out those"));
    ticksUntil(() -> menu.subCounter == 170);
    assertNotNull(find(99, "Zbest scores"));
    assertNotNull(find(99, "ZF"));
  }

  @Test
  public void keyOneSwitchesTheTuneAndKeyTwoTheLevel()
  {
    toMenu();
    ticks(16);
    // The tune only follows musicOpt when paint runs, so each check repaints first.
    rgb(0, 0);
    assertEquals(Player.STARTED, canvas.tune.getState());
    press(Canvas.KEY_NUM1);
    assertNotNull(find(99, "1. music off"));
    rgb(0, 0);
    assertNull(canvas.tune);
    press(Canvas.KEY_NUM1);
    assertNotNull(find(99, "1. music loud"));
    rgb(0, 0);
    assertEquals(Player.STARTED, canvas.tune.getState());
    press(Canvas.KEY_NUM2);
    assertEquals(1, EggCatcher.levelOpt);
    press(Canvas.KEY_NUM2);
    assertNotNull(find(99, "2. level hard"));
    press(Canvas.KEY_NUM2);
    assertNotNull(find(99, "2. level easy"));
  }

  @Test
  public void leftSoftKeyStartsARoundAndArrowsMoveTheBasketWithinBounds()
  {
    toGame();
    assertEquals(2, midlet.eggs[0].kind);
    assertNull(midlet.images[1]);
    ticks(10);
    rgb(0, 0);
    assertNull(canvas.tune);
    assertNotNull(find(99, "Zround G"));
    assertNotNull(find(99, "Z( X lives ("));
    assertNotNull(find(99, "A )"));
    assertNotNull(find(99, "( B"));
    int right = canvas.getKeyCode(Canvas.RIGHT);
    int left = canvas.getKeyCode(Canvas.LEFT);
    canvas.keyPressed(right);
    ticks(20);
    canvas.keyReleased(right);
    // On the 176-pixel-wide screen, twenty ticks are enough to hold the basket against the right
    // bound at 168 and then the left bound at 8.
    assertEquals(168, midlet.eggs[0].posX);
    canvas.keyPressed(left);
    ticks(20);
    canvas.keyReleased(left);
    assertEquals(8, midlet.eggs[0].posX);
  }

  private EggCatcher drop(int x, int frame)
  {
    // Places an egg of kind 1002 at lane 75 and y 150, runs one frame, and then forces the frame
    // that decides what sort of egg it is.
    EggCatcher egg = midlet.eggs[EggCatcher.allocSlot(1002, 75, x, 150)];
    frame();
    egg.frame = frame;
    return egg;
  }

  @Test
  public void hensLayCaughtEggsCountMissedOnesCostALifeAndSpecialsRunTheirTime()
  {
    toGame();
    ticks(55);
    ticksUntil(() -> find(1002, null) != null);
    // Lanes are zeroed and any eggs already laid are removed, so only the dropped eggs change the
    // counts.
    EggCatcher.laneMasks[0] = EggCatcher.laneMasks[1] = EggCatcher.laneMasks[2] = 0;
    for (EggCatcher egg; (egg = find(1002, null)) != null; )
      egg.deactivate();
    EggCatcher.eggsCaught = 0;
    int lives = EggCatcher.lifeCount;

    EggCatcher egg = drop(88, 75);
    ticksUntil(() -> egg.slot < 0);
    assertEquals(1, EggCatcher.eggsCaught);

    EggCatcher missed = drop(20, 75);
    ticksUntil(() -> missed.depth == -1000);
    assertEquals(lives - 1, EggCatcher.lifeCount);
    // A missed egg stays at depth -1000; moving it under x 88 lets its pixels be sampled at a
    // known spot.
    missed.posX = 88;
    assertEquals(0x60A030, rgb(88, 184));

    drop(88, 81);
    ticksUntil(() -> find(99, "big basket") != null);
    assertEquals(2, EggCatcher.specialKind);
    // Fifty ticks run the special out, and it clears both the kind and its label.
    ticks(50);
    assertEquals(0, EggCatcher.specialKind);
    assertNull(find(99, "big basket"));
  }

  @Test
  public void roundCompletesToTheNextLevelAndGameOverEntersTheBestScores()
  {
    EggCatcher.levelOpt = 1;
    toGame();
    EggCatcher.highScores = new int[] { 20, 10, 5, 3, 1 };
    ticks(55);
    // Meeting the goal ends the round, and 45 more ticks bring in level 1.
    EggCatcher.eggsCaught = EggCatcher.eggGoal;
    ticks(10);
    assertNotNull(find(99, "Zround complete"));
    ticks(45);
    assertEquals(1, EggCatcher.level);
    ticks(55);
    assertEquals(21, EggCatcher.laneMasks[0]);
    EggCatcher.lifeCount = 0;
    ticks(10);
    assertNotNull(find(99, "Zgame over"));
    EggCatcher.eggCount = 17;
    ticks(45);
    assertEquals(1, midlet.eggs[0].kind);
    // The score of 17 lands second, below 20, and the old fifth score drops out.
    assertArrayEquals(new int[] { 20, 17 + 65536, 10, 5, 3 }, EggCatcher.highScores);
  }

  @Test
  public void leftSoftKeyPausesAndResumesAndRightLeavesWithTheScore()
  {
    toGame();
    ticks(55);
    // Each press of the left soft key toggles pause. The third press pauses again, so that the
    // right soft key then leaves the game.
    press(-6);
    assertEquals(1, EggCatcher.paused);
    assertNotNull(find(99, "no    leave game     yes"));
    assertEquals(0, rgb(8, 195));
    press(-6);
    assertEquals(0, EggCatcher.paused);
    assertNull(find(3010, null));
    assertNull(find(99, "no    leave game     yes"));
    press(-6);
    EggCatcher.eggCount = 4;
    press(-7);
    assertEquals(1, midlet.eggs[0].kind);
    assertEquals(4, EggCatcher.highScores[0]);
  }

  @Test
  public void rightSoftKeyExitsSavingScoresAndOptionsForTheNextStart() throws Exception
  {
    midlet.startApp();
    canvas = midlet.canvas;
    // The real loop thread runs here, so the test waits on wall time, up to 400 sleeps of 50 ms,
    // until the menu is up.
    for (int i = 0; TheMidlet.currentScreen == 0 || midlet.eggs[0].counter <= 15; i++)
    {
      assertTrue(i < 400);
      Thread.sleep(50L);
    }
    EggCatcher.highScores[0] = 9;
    EggCatcher.levelOpt = 2;
    canvas.keyPressed(Canvas.KEY_NUM1);
    // The key is held past several 50 ms frames, so the loop sees it.
    Thread.sleep(200L);
    canvas.keyReleased(Canvas.KEY_NUM1);
    canvas.keyPressed(-7);
    for (int i = 0; TheMidlet.nextScreen != 123; i++)
    {
      assertTrue(i < 20);
      Thread.sleep(50L);
    }
    // This gives run time to leave its loop and call destroyApp.
    Thread.sleep(300L);
    // Options are zeroed before a new midlet starts, so the asserted music and level values can
    // only come back from the record store.
    EggCatcher.musicOpt = 0;
    EggCatcher.levelOpt = 0;
    midlet = new TheMidlet();
    toMenu();
    ticks(16);
    assertEquals(9, EggCatcher.highScores[0]);
    assertNotNull(find(99, "1. music off"));
    assertNotNull(find(99, "2. level hard"));
  }
}
