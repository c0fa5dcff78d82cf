/*
 * Runs a game built from a pool of 100 entities in midlet.eggs, each an instance of this class
 * whose kind picks its per-frame update and whose mode picks how render draws it. Static fields
 * hold the state every entity shares: key edges, score and life counters, the active special
 * effect, and the frame-rate calibration read by getSpeed. updateFrame is the per-frame driver. It
 * turns key bits into edges, dispatches every live slot in index order, repaints until the scene
 * stops changing, and applies a requested screen switch. The title screen loads images and hands
 * over to the menu screen, which hands over to the play screen that drives hens, falling eggs and
 * the basket.
 */
import javax.microedition.lcdui.Graphics;

public class EggCatcher
{
  /**
   * Shared by every entity; set by each constructor call, so the last instance built decides them.
   */
  private static GameCanvas canvas;
  private static TheMidlet midlet;
  private static SpriteSheet sprites;
  /**
   * 0 while playing, 1 while the leave-game prompt is up, 2 once leaving; only updateGame changes
   * it.
   */
  public static int gameState;
  /**
   * Cycled by the menu key: 0 goes to 1, which is bumped to 2, and 2 wraps to 0, so only 0 and 2
   * occur after a key press.
   */
  public static int musicOpt = 0;
  public static int spareCount = 0;
  /**
   * Difficulty 0 to 2; selects the formulas in livesFor and eggGoalFor and is stored in the upper
   * half of each high-score entry.
   */
  public static int levelOpt = 0;
  public static int spareFlag = 0;
  public static int hint = 0;
  /**
   * Indexed by char value in charToFrame: a non-negative entry b gives glyph frame b + 10, -1
   * gives 0 (a space), and any other negative b gives frame -b.
   */
  public static byte[] charCodes = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -13, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 37, -1, 38, 41, 42, 43, -1, 39, 40, 44, 45, -1, 46, 36, -1, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, -1, -1, 47, 48, 49, -1, -2, -5, -6, -7, -8, -9, -10, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -1, -1, -1, -1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -14, -1, -1, -1, -1 };
  /**
   * Active special effect: 0 for none, 1 to 8 for the kinds named in updateGame's banner switch.
   */
  public static int specialKind;
  /**
   * Ticks left for the special; a caught special egg sets -1, which updateGame reads as a signal
   * to load the duration and show the banner.
   */
  public static int specialTimer;
  public static int defaultSpeed = 30;
  /**
   * Five entries. Low 16 bits hold an egg count and bits from 16 up hold levelOpt; recordScore
   * writes only entries 0 to 3 directly.
   */
  public static int[] highScores = { 0, 0, 0, 0, 0 };
  /**
   * One mask per hen row. Bit n enables the hen in column n, so 31 shows all five and 10 shows
   * columns 1 and 3.
   */
  public static int[] laneMasks = { 0, 0, 0 };
  /**
   * Read in triples by placeAtFrame and checkDrop, with step * 3 as the index for steps 0 to 23.
   * The first two bytes become offsets from slot 0 and the third is compared with an entity's
   * posX.
   */
  public static byte[] positions = { -45, -51, 0, -40, -51, 0, -34, -49, 0, -29, -46, 0, -22, -43, 1, -16, -39, 1, -10, -35, 1, -3, -30, 2, 4, -25, 2, 9, -18, 2, 13, -11, 3, 19, -16, 3, 26, -21, 3, 33, -24, 4, 41, -27, 4, 50, -29, 4, 57, -30, 5, 63, -28, 5, 69, -25, 5, 73, -22, 5, 78, -18, 6, 83, -14, 6, 88, -8, 6, 93, 1, 7, -1 };
  public static long lastStep;
  /**
   * Idle animation offsets added to hen frame 60; -1 ends the sequence.
   */
  public static int[] frameSeq = { 1, 1, 2, 3, 4, 5, 5, 5, 4, 3, 2, 1, -1 };
  /**
   * Laying sequence. Reaching 13 spawns one egg, and -1 returns the hen to idle.
   */
  public static int[] wobbleSeq = { 0, 1, 2, 3, 4, 5, 4, 5, 4, 5, 4, 6, 7, 8, 9, 10, 11, 12, 13, 13, 13, 8, 7, 6, 2, -1, -1 };
  /**
   * Three row masks per level for levels 0 to 7; applyLevel copies one triple into laneMasks.
   */
  public static int[] levelLanes = { 10, 21, 10, 21, 21, 10, 31, 21, 10, 31, 31, 10, 31, 21, 21, 31, 31, 21, 21, 31, 31, 31, 31, 31 };
  /**
   * Ticks each special lasts, indexed by specialKind; index 0 is unused because kind 0 never
   * starts a timer.
   */
  public static int[] specialTimes = { 0, 50, 50, 40, 50, 50, 50, 50, 50 };
  /**
   * The instance fields below act as registers whose meaning depends on kind. For example,
   * scrollY, targetY and velocity are 16.16 bounce state for drop-in text, but a lane bit and a
   * row index for hens.
   */
  public int posX;
  public int posY;
  public int depth;
  /**
   * True from reset until the first dispatch, so each update method's init block runs once per
   * allocation.
   */
  public boolean init;
  /**
   * When set, render and paintText skip the 220-to-204 vertical scaling.
   */
  public boolean fixed;
  /**
   * When set, paint subtracts the canvas camera offset.
   */
  public boolean relative;
  /**
   * Own index in midlet.eggs, or -1 when the slot is free; updateFrame and allocSlot both test it.
   */
  public int slot;
  public int kind;
  public int phase;
  public int counter;
  public int subCounter;
  public int scrollY;
  public int targetY;
  public int velocity;
  public int roll;
  public int fixedPos;
  public int frame;
  /**
   * Selects the drawing path in render: -6 background fill, -3 ground fill, -2 text, -7 nothing,
   * any other value a sprite.
   */
  public int mode;
  public int extra;
  public String text;
  /**
   * Right and bottom edges used by the fill painters. paintGround also writes clipBottom, so the
   * value is shared across entities.
   */
  public static int clipRight;
  public static int clipBottom;
  public static int exitTick;
  public static int lastFrame;
  /**
   * True when the midlet timer advanced since the previous frame, or always when there is no
   * timer; tick-based counters step only then.
   */
  public static boolean tick;
  /**
   * Logical play height. The constructor leaves it at 220, while drawing targets a 204-pixel area.
   */
  public static int screenHeight;
  public static int screenWidth;
  /**
   * First slot allocSlot scans from; reset to 0 after every allocation.
   */
  public static int scanStart = 0;
  public static int roundNo;
  public static int eggGoal;
  public static int lives;
  public static EggCatcher basket;
  /**
   * Checksum of live entities from the previous frame, compared in updateFrame to detect a still
   * scene.
   */
  public static int lastSum;
  public static int stableCount;
  public static int colorG;
  public static int colorR;
  public static int colorB;
  /**
   * keysNow holds the bits currently held, and keysPressed holds the bits that became set this
   * frame.
   */
  public static int keysNow;
  public static int keysPressed;
  public static int keysRaw;
  public static int lastKeys;
  public static int keysReleased;
  public static int frameCount;
  public static int level;
  /**
   * Bit 0 is set by any drop-in text still bouncing during a dispatch pass; cleared after the
   * pass.
   */
  public static int elementHit;
  /**
   * Horizontal centre used for catch tests, offset by 14 while the big-basket special is active.
   */
  public static int basketX;
  public static int markerFlag;
  public static int spaceWidth;
  public static int scaleFlag;
  public static int eggsCaught = 0;
  /**
   * Eggs caught over the whole game, used for round totals and high scores; eggsCaught counts only
   * the current round.
   */
  public static int eggCount = 0;
  /**
   * Misses still allowed in the round; a normal egg breaking while in play takes one.
   */
  public static int lifeCount = 0;
  public static int paused = 0;
  /**
   * Non-zero outside the play phase; catches and lost lives are counted only while it is 0.
   */
  public static int outOfPlay;

  /**
   * Requires midlet.eggs to be filled already, since slot 0 becomes the shared basket reference.
   */
  public EggCatcher(TheMidlet theMidlet, GameCanvas gameCanvas, SpriteSheet spriteSheet)
  {
    midlet = theMidlet;
    canvas = gameCanvas;
    sprites = spriteSheet;
    basket = midlet.eggs[0];
    screenHeight = 204;
    screenWidth = 176;
    screenHeight = 220;
    screenWidth = 176;
  }

  /**
   * Returns the entity to a blank state before reuse. kind is left alone because allocSlot sets it
   * next, and init is set so the next dispatch runs the kind's init block.
   */
  public void reset()
  {
    velocity = 0;
    targetY = 0;
    scrollY = 0;
    depth = 0;
    posY = 0;
    posX = 0;
    extra = 0;
    frame = 0;
    subCounter = 0;
    counter = 0;
    phase = 0;
    mode = -1;
    slot = -1;
    text = null;
    init = true;
    fixed = false;
    relative = false;
  }

  /**
   * Called once per frame. The order of steps matters: key edges are computed before dispatch so
   * entities see this frame's presses, and the screen switch runs after painting.
   */
  public void updateFrame()
  {
    frameCount += 1;

    tick = true;
    if (midlet.timer != null)
      if (lastFrame != midlet.timer.now)
      {
        tick = true;
        lastFrame = midlet.timer.now;
      }
      else {
        tick = false;
      }
    // Bits 0x80 and 0x40 are reported once and then dropped from keysNow and from canvas key slots
    // 17 and 16, so a held key does not read as pressed again.
    if ((keysPressed & 0x80) > 0)
    {
      keysNow &= 127;
      GameCanvas.keyState[17] = 0;
    }
    if ((keysPressed & 0x40) > 0)
    {
      keysNow &= 191;
      GameCanvas.keyState[16] = 0;
    }
    // Bits set now and not in the previous frame's keys; for example, previous 0x04 and now 0x05
    // give 0x05 & 0x01 = 0x01.
    keysPressed = (keysNow & (keysNow ^ canvas.keys));
    canvas.keys = keysNow;

    // Keeps raw bits that are set now and were clear in lastKeys.
    keysReleased = (keysRaw & (keysRaw ^ lastKeys));
    lastKeys = keysRaw;

    int sum = 0;
    // Slots are dispatched in index order, so an entity allocated during the pass at a higher
    // index is updated in the same frame.
    for (int j = 0; j < 100; j++)
      if (midlet.eggs[j].slot >= 0)
      {
        midlet.eggs[j].dispatch();
        // Position and frame are weighted so most moves change the sum. A scene counts as still
        // when the sum repeats.
        sum += midlet.eggs[j].posX + midlet.eggs[j].posY * 3 + midlet.eggs[j].frame * 7;
      }
    elementHit = 0;
    // skip repainting once nothing on screen has moved for a few frames
    if (sum == lastSum)
      stableCount += 1;
    else {
      stableCount = 0;
    }
    lastSum = sum;

    // After three frames with an unchanged sum, stableCount reaches 3 and painting stops until
    // something changes.
    if (stableCount <= 2)
      if (canvas != null)
        if (canvas.isShown())
          if (midlet != null)
          {
            if (stableCount <= 2)
            {
              canvas.repaint();
              canvas.serviceRepaints();
              if (canvas.pendingFrames > 0) {
                canvas.pendingFrames -= 1;
              }
            }
          }

    // nextScreen -1 is the switch request written by the update methods; pendingScreen names the
    // target.
    if (TheMidlet.nextScreen == -1)
    {
      canvas.pendingFrames = 2;

      TheMidlet.currentScreen = TheMidlet.pendingScreen;

      midlet.showScreen(TheMidlet.currentScreen);
      canvas.repaint();
      TheMidlet.nextScreen = 0;
      canvas.pendingFrames = 2;
    }
  }

  /**
   * Same as allocSlot but marks the entity fixed, so render draws it without scaling.
   */
  public static int spawn(int kind, int frame, int x, int y)
  {
    int i = allocSlot(kind, frame, x, y);
    if (i >= 0) {
      midlet.eggs[i].fixed = true;
    }
    return i;
  }

  /**
   * Returns the first free index, or -1 when all 100 are taken. mode and frame both receive the
   * frame argument.
   */
  public static int allocSlot(int kind, int frame, int x, int y)
  {
    // A full scan from 0 means a freed low slot is reused first.
    for (int i = scanStart; i < 100; i++)
    {
      if (midlet.eggs[i].slot < 0)
      {
        midlet.eggs[i].reset();
        midlet.eggs[i].slot = i;
        midlet.eggs[i].posX = x;
        midlet.eggs[i].posY = y;
        midlet.eggs[i].kind = kind;
        midlet.eggs[i].mode = frame;
        midlet.eggs[i].frame = frame;
        midlet.eggs[i].text = null;

        scanStart = 0;
        return i;
      }

    }

    scanStart = 0;
    return -1;
  }

  /**
   * Frees the slot for allocSlot and sets frame -1, so paint draws nothing if the entity is still
   * rendered.
   */
  public void deactivate()
  {
    slot = -1;
    kind = -1;
    frame = -1;
  }

  public int readData(int index)
  {
    return sprites.data[index];
  }

  /**
   * Frames are numbered from 1 with two ints each, and width is the top byte of the second int;
   * for example, frame 3 reads data[5].
   */
  public int readFrameWidth(int frameNo)
  {
    return sprites.data[(1 + (frameNo - 1) * 2)] >> 24 & 0xFF;
  }

  /**
   * The first int of a frame packs the mirror flag in bit 31, the image index in bits 24-30, and
   * source x and y in two 12-bit fields. The second packs width, height and the anchor x and y
   * offsets from high byte to low.
   */
  public void paint(Graphics g)
  {
    if (frame <= 0)
      return;
    int offset = (frame - 1) * 2;
    int x = posX;
    int y = posY;

    if (relative)
    {
      x -= canvas.camX;
      y -= canvas.camY;
    }

    int source = sprites.data[0 + offset];
    int size = sprites.data[1 + offset];
    int left = source >> 12 & 0xFFF;
    int right = left + (size >> 24 & 0xFF);
    int top = source & 0xFFF;
    int bottom = top + (size >> 16 & 0xFF);
    int image = source >> 24 & 0x7F;

    // the top bit marks a horizontally mirrored frame
    if ((source & 0x80000000) != 0) {
      left += (size >> 24 & 0xFF);
      right += (size >> 24 & 0xFF);
      x = x + (size >> 8 & 0xFF) - (size >> 24 & 0xFF);
    }
    else {
      // Unmirrored frames are anchored by subtracting the anchor x; for example, posX 50 with
      // anchor 8 draws at x 42.
      x -= (size >> 8 & 0xFF);
    }
    y -= (size & 0xFF);

    // Clips against the left and top edges by moving the source rectangle. For example, x = -5
    // moves left in by 5 and draws at 0, one width step narrower per pixel.
    if (x < 0) {
      left -= x;
      x = 0;
    }
    if (y < 0) {
      top -= y;
      y = 0;
    }

    // Off-screen or empty rectangles are dropped before setClip; the drawing area is 176 by 204.
    if ((x >= 176) || (left >= right)) {
      return;
    }

    if ((y >= 204) || (top >= bottom)) {
      return;
    }

    // The clip is set before the image check, so a missing image leaves this clip on g.
    g.setClip(x, y, right - left, bottom - top);

    if (midlet.images[image] == null) {
      return;
    }

    // The whole image is drawn offset so that only the source rectangle falls inside the clip.
    g.drawImage(midlet.images[image], x - left, y - top, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Sprite modes scale y from 220 to 204 and then restore both coordinates, so the scaling never
   * builds up. For example, posY 110 gives (22440 + 203) / 220 = 102. The x formula returns the
   * same value for any non-negative x.
   */
  public void render(Graphics g)
  {
    switch (mode)
    {
    case -5:
    case -4:
    default:
      int savedY = posY;
      if (!fixed) {
        posY = ((posY * 204 + 203) / 220);
      }
      int savedX = posX;
      if (!fixed) {
        posX = ((posX * 176 + 175) / 176);
      }
      paint(g);
      posY = savedY;
      posX = savedX;
      break;
    case -6:
      paintBackground(g);
      break;
    case -3:
      paintGround(g);
      break;
    case -2:
      paintText(g);
    case -7:
    }
  }

  /**
   * Fills from (posX, posY) to clipRight and clipBottom with the shared colour; used by pause
   * entities in mode -6.
   */
  public void paintBackground(Graphics g)
  {
    g.setColor(colorR, colorG, colorB);
    g.setClip(0, 0, 176, 204);
    g.fillRect(posX, posY, clipRight - posX, clipBottom - posY);
  }

  /**
   * Scales y with a 15-pixel offset and places clipBottom 18 below it. For example, posY 200 gives
   * 215 * 204 / 220 = 199, then 184, so clipBottom becomes 202.
   */
  public void paintGround(Graphics g)
  {
    g.setColor(colorR, colorG, colorB);
    g.setClip(0, 0, 176, 204);
    int i = posY;
    if (posY < 220) {
      i += 15;
      i = i * 204 / 220; i -= 15;
      clipBottom = (i + 18);
    }
    g.fillRect(posX, i, clipRight - posX, clipBottom - i);
  }

  /**
   * Like spawnTextAt but fixed, so the text is drawn without the vertical scaling.
   */
  public int spawnText(int group, String words, int x, int y)
  {
    int i = spawnTextAt(group, words, x, y);
    if (i >= 0) {
      midlet.eggs[i].fixed = true;
    }
    return i;
  }

  /**
   * Text entities have kind 99 and carry their group in phase, which killTexts matches. Group 10
   * expands codes once here; other groups are expanded on every paint, so their numbers stay
   * current.
   */
  public int spawnTextAt(int group, String words, int x, int y)
  {
    int i = allocSlot(99, -1, x, y);
    if (i > 0)
    {
      if (group == 10) {
        midlet.eggs[i].text = expandCodes(words);
      } else {
        midlet.eggs[i].text = words;
      }
      midlet.eggs[i].mode = -2;
      midlet.eggs[i].phase = group;
    }
    return i;
  }

  /**
   * c must be below charCodes.length. For example, an entry of 5 gives frame 15, -1 gives 0, which
   * callers treat as a space, and -13 gives frame 13.
   */
  private int charToFrame(char c)
  {
    byte b = charCodes[c];
    if (b >= 0) {
      return b + 10;
    }
    if (b == -1) {
      return 0;
    }
    return -b;
  }

  private String intToString(int value)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(value);
    return new String(buffer);
  }

  /**
   * Always prints five zero-padded digits of the low 16 bits. For example, 65536 + 42 gives "00042
   * medium"; an empty entry prints "00000" with no label.
   */
  private String scoreToString(int entry)
  {
    StringBuffer buffer = new StringBuffer();
    int difficulty = entry >> 16;
    int rest = entry & 0xFFFF;
    int count = rest;
    int divisor = 10000;
    for (int n = 0; n < 5; n++)
    {
      buffer.append(rest / divisor);
      rest %= divisor;
      divisor /= 10;
    }
    String str = new String(buffer);
    if (count > 0)
    {
      switch (difficulty)
      {
      case 0:
        str = str + " easy";
        break;
      case 1:
        str = str + " medium";
        break;
      default:
        str = str + " hard";
      }
    }

    return str;
  }

  /**
   * Upper-case letters act as codes. W and Z add no text but set scaleFlag or markerFlag for
   * paintText, and the other listed letters insert live values. For example, "Zround G" with
   * roundNo 3 becomes "round 3" and sets markerFlag. Any other character is copied.
   */
  private String expandCodes(String source)
  {
    if (source == null) {
      return source;
    }
    int i = source.length();
    String str = "";
    for (int j = 0; j < i; j++)
    {
      switch (source.charAt(j))
      {
      case 'W':
        scaleFlag = 1;
        break;
      case 'Y':
        str = str + intToString(eggGoal);
        break;
      case 'A':
        str = str + intToString(eggsCaught);
        break;
      case 'X':
        str = str + intToString(lives);
        break;
      case 'Z':
        markerFlag = 1;
        break;
      case 'C':
        str = str + scoreToString(highScores[0]);
        break;
      case 'D':
        str = str + scoreToString(highScores[1]);
        break;
      case 'E':
        str = str + scoreToString(highScores[2]);
        break;
      case 'F':
        str = str + scoreToString(highScores[3]);
        break;
      case 'G':
        str = str + intToString(roundNo);
        break;
      case 'B':
        str = str + intToString(lifeCount);
        break;
      default:
        str = str + source.charAt(j);
      }

    }

    return str;
  }

  /**
   * The flags are reset before expandCodes runs, so only the codes in this text set them; a fixed
   * text forces scaleFlag so its glyphs are not scaled.
   */
  private void paintText(Graphics g)
  {
    int startX = posX;
    int areaWidth = 176;

    spaceWidth = 6;
    markerFlag = 0;
    scaleFlag = 0;
    if (!fixed) {
      areaWidth = 176; } else {
      scaleFlag = 1;
    }

    if (text == null) {
      return;
    }

    String str = expandCodes(text);
    int length = str.length();

    int textWidth;
    // negative x means centred (-1) or right-aligned text
    if (posX < 0)
    {
      // Spaces add spaceWidth, glyph frames below 10 and '^' add nothing, and other glyphs add
      // their width minus one, because glyphs overlap by one pixel.
      for (int m = (textWidth = 0); m < length; m++)
      {
        char c = str.charAt(m);
        int glyph = charToFrame(c);
        if (glyph == 0)
        {
          textWidth += spaceWidth;
        }
        else {
          if ((glyph < 10) || (c == '^')) {
            continue;
          }

          textWidth += (readData(1 + (glyph - 1) * 2) >> 24) - 1;
        }
      }

      // With a measured width of 60, centring gives (176 - 60) >> 1 = 58, and posX -2 gives 176 -
      // 2 - 60 = 114, a right margin of 2.
      if (posX == -1) {
        posX = (areaWidth - textWidth >> 1);
      }
      else {
        posX = (areaWidth + posX - textWidth);
      }

    }

    // text marked with 'Z' drops in from above and bounces into place
    if (markerFlag > 0)
    {
      // scrollY 0 marks the first frame. The text starts 100 pixels above its target in 16.16, and
      // the initial velocity is 128 pixels scaled by getSpeed; at speed 20, 8388608 / 20 = 419430,
      // about 6.4 pixels per frame.
      if (scrollY == 0)
      {
        targetY = (posY << 16);
        scrollY = (posY - 88 - 12 << 16);
        velocity = (8388608 / getSpeed());
        fixedPos = 0;
      }
      if (velocity != 0) {
        velocity += 524320 / getSpeed();
      }
      scrollY += velocity;
      // On each landing the position is clamped and the velocity is reversed and scaled by
      // fallSpeed / 70, which halves it at speed 20. On the seventh landing fixedPos exceeds 5,
      // velocity becomes 0, and gravity stops too because it adds only while velocity is non-zero.
      if (scrollY > targetY)
      {
        scrollY = targetY;
        if (fixedPos++ > 5) {
          velocity = 0;
        }
        velocity = (-(velocity * fallSpeed()) / 70);
      }
      posY = (scrollY >> 16);
      if (velocity != 0) {
        elementHit |= 1;
      }
    }
    // Each glyph is drawn through paint by writing its frame into this entity's frame field. '^'
    // does not advance, so it overlays the next glyph.
    for (int m = 0; m < length; m++)
    {
      char c = str.charAt(m);
      frame = charToFrame(c);
      switch (frame)
      {
      case 0:
        posX += spaceWidth;
        break;
      default:
        int size = readData(1 + (frame - 1) * 2);

        int savedY = posY;
        int savedX = posX;

        // Only unfixed text below the logical bottom is scaled; the x expression returns its
        // input.
        if ((scaleFlag == 0) && (posY < 220))
        {
          posY = (posY * 204 / 220);
          posX = (posX * 176 / 176);
        }

        paint(g);

        posY = savedY;

        posX = savedX;
        if (c != '^') {
          posX += (size >> 24) - 1;
        }
      }
    }
    // posX is restored to the stored value, which may be a negative alignment code, so the
    // alignment is computed again on every paint.
    posX = startX;
  }

  /**
   * Clearing both the image and its id lets the midlet reload it later; System.gc requests
   * collection of the freed image.
   */
  private void releaseImage(int index)
  {
    midlet.images[index] = null;
    TheMidlet.imageIds[index] = -1;
    System.gc();
  }

  /**
   * The scan starts at 1, so slot 0 is never freed; matching slots are freed without a reset.
   */
  public void killTexts(int group)
  {
    for (int i = 1; i < 100; i++)
      if ((midlet.eggs[i].kind == 99) && (midlet.eggs[i].phase == group)) {
        midlet.eggs[i].slot = -1;
      }
  }

  /**
   * Bytes are divided by 4 after subtracting 1, with Java truncating toward zero. For example, 9
   * gives 2 and -3 gives -1. The result is an offset from slot 0's position.
   */
  private void placeAtFrame(int index)
  {
    byte b1 = positions[index];
    byte b2 = positions[(index + 1)];

    int i = (b1 - 1) / 4;
    int j = (b2 - 1) / 4;

    posX = (midlet.eggs[0].posX + i);
    posY = (midlet.eggs[0].posY + j);
  }

  /**
   * Runs only while posY is still negative. posX holds an index, and once it equals the third byte
   * of slot 0's current triple, the entity moves to that triple's position.
   */
  private void checkDrop()
  {
    if (posY < 0) {
      int step = midlet.eggs[0].counter;
      if (step < 24) {
        int i = step * 3;
        if (positions[(i + 2)] == posX) {
          placeAtFrame(i);
        }
      }
    }
  }

  /**
   * Moves to slot 0's current triple on every frame, for steps 0 to 23.
   */
  private void placeNextFrame()
  {
    int step = midlet.eggs[0].counter;
    if (step < 24) {
      placeAtFrame(step * 3);
    }
  }

  /**
   * When counter reaches step, waits by undoing the step while image waitFor is not loaded;
   * otherwise requests image load. A value of -1 turns either part off.
   */
  private void loadAtStep(int step, int load, int waitFor)
  {
    if (counter == step)
    {
      if ((waitFor >= 0) && (midlet.images[waitFor] == null))
      {
        counter -= 1;
        return;
      }
      if (load >= 0)
        midlet.loadImage(load);
    }
  }

  /**
   * Slot 0's title update. The first call spawns seven index-tagged entities for checkDrop and one
   * that follows each step, then centres the title; for example, width 100 gives x 38.
   */
  private void updateTitle()
  {
    if (init)
    {
      spawn(5000, 0 + 2, 0, -100);
      spawn(5000, 1 + 2, 1, -100);
      spawn(5000, 2 + 2, 2, -100);
      spawn(5000, 3 + 2, 3, -100);
      spawn(5000, 4 + 2, 4, -100);
      spawn(5000, 5 + 2, 5, -100);
      spawn(5000, 6 + 2, 6, -100);
      spawn(5001, 7 + 2, 0, -100);

      counter = 0;
      lastStep = -1000L;
    }

    fixed = true;
    frame = 1;
    posX = (176 - readFrameWidth(frame) >> 1);
    posY = 51;

    // Nothing advances until image 1 is present; pendingFrames keeps the canvas repainting
    // meanwhile.
    if (midlet.images[1] == null) {
      canvas.pendingFrames = 2;
      return;
    }

    // Steps at most once every 50 ms. lastStep -1000 makes the first step immediate.
    if (System.currentTimeMillis() - lastStep > 50L)
    {
      lastStep = System.currentTimeMillis();
      // Each step from 37 to 40 waits for the image requested at the step before, so images 2, 3,
      // 4 and 9 load in order.
      loadAtStep(36, 2, -1);
      loadAtStep(37, 3, 2);
      loadAtStep(38, 4, 3);
      loadAtStep(39, 9, 4);
      loadAtStep(40, -1, 9);
      counter += 1;
    }
    // Reached after 48 steps of at least 50 ms, plus any steps undone while waiting. The next
    // screen is requested, and pace starts at 20 until the menu measures it.
    if (counter > 47)
    {
      // Scores are cleared before loadState, so anything loadState puts in highScores is kept.
      for (subCounter = 0; subCounter < 5; subCounter += 1) {
        highScores[subCounter] = 0;
      }
      midlet.loadState();

      TheMidlet.nextScreen = -1;
      TheMidlet.pendingScreen = TheMidlet.currentScreen + 1;

      midlet.startTimer();

      pace = 20;
    }
  }

  /**
   * Frames counted over 10 ticks on the menu screen. Speeds are divided by it, so motion per tick
   * stays similar at any frame rate.
   */
  public static int pace;

  /**
   * Clamps pace to 10..30; for example, 45 frames per 10 ticks reads as 30.
   */
  public int getSpeed()
  {
    int i = pace;
    if (i < 10) i = 10;
    if (i > 30) i = 30;
    return i;
  }

  /**
   * Bounce restitution numerator over 70: speed 30 gives 40 and speed 10 gives 30.
   */
  private int fallSpeed() {
    return 40 - (30 - getSpeed()) / 2;
  }

  /**
   * Menu droppers are spawned with their index in posY. Index 0 sits at x (0 + 1) * 176 / 6 = 29
   * and index 4 at 146, and each is delayed 3 ticks per index.
   */
  private void updateDropper()
  {
    if (init)
    {
      roll = posY;
      frame = (109 + roll);
      posX = ((roll + 1) * 176 / 6);
      posY = -20;
      phase = 0;
      counter = (roll * 3);
      fixedPos = 0;
      scrollY = 41;
      // targetY is the 16.16 height, starting at -20 pixels, and scrollY is the floor in pixels.
      targetY = -1310720;
      velocity = (8388608 / getSpeed());
      depth = 9000;
    }

    switch (phase)
    {
    case 0:
      if ((tick) && (--counter <= 0)) {
        phase += 1;
      }

      break;
    case 1:
      if (velocity != 0) velocity += 524320 / getSpeed();
      targetY += velocity;
      if (targetY > scrollY * 65536)
      {
        targetY = (scrollY * 65536);
        if (fixedPos++ > 5) velocity = 0;
        velocity = (-(velocity * fallSpeed()) / 70);

        // The floor steps 41 to 88 to 134, one step per landing. Checking 88 before 41 keeps a
        // single landing from jumping straight to 134.
        if (scrollY == 88) scrollY = 134;
        if (scrollY == 41) scrollY = 88;
      }
      posY = (targetY >> 16);
    }
  }

  /**
   * Clears and rebuilds group 46, so the labels show the current options.
   */
  private void showMenu()
  {
    killTexts(46);
    spawnText(46, "1. music " + pickByLevel("loud", "quiet", "off", musicOpt), -1, 170);
    spawnText(46, "2. level " + pickByLevel("easy", "meduim", "hard", levelOpt), -1, 184);
  }

  /**
   * Any option other than 1 or 2, including out-of-range values, returns first.
   */
  private String pickByLevel(String first, String second, String third, int option) {
    if (option == 1) {
      return second;
    }
    if (option == 2) {
      return third;
    }
    return first;
  }

  /**
   * Menu screen. Init spawns five droppers and fifteen hens and shows credits; later ticks run the
   * pages, calibrate pace, and then read menu keys.
   */
  private void updateGameScreen()
  {
    if (init)
    {
      phase = 0;
      outOfPlay = 1;
      paused = 0;
      specialKind = 0;
      frame = -1;
      posX = 88;
      posY = 34;
      counter = 0;
      mode = -1;
      laneMasks[0] = (laneMasks[1] = laneMasks[2] = 31);
      for (int i = 0; i < 5; i++)
        allocSlot(1000, 0, 0, i);
      for (int i = 0; i < 3; i++)
        for (int j = 0; j < 5; j++)
          velocity = allocSlot(1001, 0, 22 + 32 * j, 41 + 47 * i);
      spawnText(88, "#2002 and #2006 ", -1, 188);
      spawnText(88, "maple leaf software", -1, 202);
      fixed = true;
    }
    // forces a repaint on every frame of this screen
    lastSum = -1;
    if (tick) {
      counter += 1;
    }
    if (tick) {
      switch (phase)
      {
      // Waits until every dropper has stopped, which the summed velocity shows as 0.
      case 0:
        subCounter = 0;
        int i = 0;
        for (int j = 1; j < 100; j++)
          if ((midlet.eggs[j].kind == 1000) && (midlet.eggs[j].slot > 0)) {
            i += midlet.eggs[j].velocity;
          }
        if (i == 0)
          phase += 1;
        break;
      case 1:
        subCounter += 1;
        int top = 36;
        int bottom = 79;
        int textDepth = 10000;
        // Each page spawns at 30 + 70n, holds at 60 + 70n until the bounce ends, and is cleared at
        // 70 + 70n. Step 630 resets to 0, so the pages repeat.
        switch (subCounter)
        {
        case 30:
          setDepth(spawnText(66, "Zcatch those eggs", -1, top), textDepth);
          setDepth(spawnText(66, "Zin your basket.", -1, bottom), textDepth);
          break;
        case 100:
          setDepth(spawnText(66, "Zwatch out those", -1, top), textDepth);
          setDepth(spawnText(66, "Zchickens are crazy!", -1, bottom), textDepth);
          break;
        case 170:
          setDepth(spawnText(66, "Zbest scores", -1, top), textDepth);
          setDepth(spawnText(66, "ZC", -1, top + 14), textDepth);
          setDepth(spawnText(66, "ZD", -1, top + 28), textDepth);
          setDepth(spawnText(66, "ZE", -1, top + 42), textDepth);
          setDepth(spawnText(66, "ZF", -1, top + 56), textDepth);
          break;
        case 240:
          setDepth(spawnText(66, "Zsave these", -1, top), textDepth);
          setDepth(spawnText(66, "Z$ $  eggs", -1, bottom), textDepth);
          break;
        case 310:
          setDepth(spawnText(66, "Zspecial eggs!", -1, top), textDepth);
          setDepth(spawnText(66, "Z% %  bounce", -1, bottom), textDepth);
          break;
        case 380:
          setDepth(spawnText(66, "Z& &  big basket", -1, top), textDepth);
          setDepth(spawnText(66, "Z* *  reverse", -1, bottom), textDepth);
          break;
        case 450:
          setDepth(spawnText(66, "Z+ +  egg saver", -1, top), textDepth);
          setDepth(spawnText(66, "Z- -  turbulence!", -1, bottom), textDepth);
          break;
        case 520:
          setDepth(spawnText(66, "Z< <  hellfire!", -1, top), textDepth);
          setDepth(spawnText(66, "Z= =  slow motion", -1, bottom), textDepth);
          break;
        case 590:
          setDepth(spawnText(66, "Z> >  invunerability", -1, top), textDepth);
          setDepth(spawnText(66, "Zgood luck!", -1, bottom), textDepth);
          break;
        case 60:
        case 130:
        case 200:
        case 270:
        case 340:
        case 410:
        case 480:
        case 550:
        case 620:
          // hold the page until the texts stop bouncing
          if (elementHit != 0)
            subCounter -= 1;
          break;
        case 70:
        case 140:
        case 210:
        case 280:
        case 350:
        case 420:
        case 490:
        case 560:
          killTexts(66);
          break;
        case 630:
          subCounter = 0;
          killTexts(66);
          break;
        }

        break;
      case 2:
      }

      // At tick 4 frameCount is zeroed and at tick 14 it is stored in pace, so pace is the number
      // of frames over 10 ticks.
      if (counter == 2)
        hint = 1;
      if (counter == 15) {
        killTexts(88);
        spawnText(55, "start game", 2, 202);
        spawnText(55, "exit", -2, 202);
        showMenu();
      }
      if (counter == 4) {
        frameCount = 0;
      }
      if (counter == 14) {
        pace = frameCount;
      }
    }

    if (counter > 15)
    {
      if ((GameCanvas.keyState[1] == 1) && (keysPressed != 0))
      {
        musicOpt += 1;
        if (musicOpt > 2) musicOpt = 0;
        if (musicOpt == 1) musicOpt += 1;
        showMenu();
        hint = -1;
        canvas.redraw();
        hint = 1;
      }

      if ((GameCanvas.keyState[2] == 2) && (keysPressed != 0))
      {
        levelOpt += 1;
        if (levelOpt > 2) levelOpt = 0;
        showMenu();
      }

      // Requires exactly 0x40 with no other new bit; the next screen is requested and image 1
      // released.
      if (keysPressed == 64)
      {
        TheMidlet.nextScreen = -1;
        TheMidlet.pendingScreen = TheMidlet.currentScreen + 1;
        releaseImage(1);
      }

      if (keysPressed == 128)
      {
        midlet.saveState();
        // 123 is not -1, so updateFrame's switch block does not run for it.
        TheMidlet.nextScreen = 123;
        return;
      }
    }
  }

  /**
   * Ignores the -1 a failed allocation returns.
   */
  private void setDepth(int index, int value)
  {
    if (index >= 0) midlet.eggs[index].depth = value;
  }

  /**
   * Falling egg, spawned by a hen at frame 75. When no special is running or one has under 10
   * ticks left, some eggs move to later frames, three per kind, which become special eggs.
   * Velocity is 16.16: 1966080 / 20 = 98304, or 1.5 pixels per frame at speed 20.
   */
  public void updateChicken()
  {
    if (init)
    {
      phase = 0;
      if (specialTimer < 10) if (canvas.random(12) == 2) {
          frame += 3 * canvas.random(9);
        }
      depth = 100;
      fixedPos = (posY << 16);
      scrollY = 0;
      targetY = 0;
      velocity = (1966080 / getSpeed());
      depth = 10000;
    }
    if (paused > 0) {
      return;
    }
    switch (phase)
    {
    case 0:
      // Gravity is stronger after a bounce; targetY then holds the drift direction, 1 for right
      // and 2 for left.
      if (scrollY == 0) velocity += 53760 / getSpeed();
      if (scrollY > 0) velocity += 168960 / getSpeed();
      if (targetY == 1) posX += canvas.random(2);

      if (targetY == 2) {
        posX -= canvas.random(2);
      }
      if (specialKind == 4) {
        if (posX < basket.posX) posX += canvas.random(2);
        if (posX > basket.posX) posX -= canvas.random(2);
      }
      if (posX < 8) posX = 8;
      if (posX > 168) posX = 168;

      if (specialKind != 7)
        fixedPos += velocity;
      else
        fixedPos += (velocity >> 1);
      posY = (fixedPos >> 16);

      if (posY < 196)
        if (specialKind == 5) {
          if ((specialTimer & 0x8) == 0)
            posX += canvas.random(2);
          else {
            posX -= canvas.random(2);
          }

          if (posX < 8) posX = 8;
          if (posX > 168) posX = 168;
        }

      // The catch window is rows 193 to 197 while falling. The squared distance must be under 196,
      // a 14-pixel reach, or 784 with the big basket. For example, posX 100 and basketX 110 give
      // 100, a catch.
      if ((posY > 192) && (posY < 198) && 
        (velocity > 0))
      {
        counter = (posX - basketX);
        subCounter = 196;
        if (specialKind == 2) subCounter = 784;
        if (counter * counter < subCounter) {
          // special eggs use the frames after 75, three per kind
          counter = frame - 75;
          counter /= 3;
          if (counter > 0) {
            specialKind = counter;
            specialTimer = -1;
          }

          // Catches count only while outOfPlay is 0, which is the play phase of updateGame.
          if (outOfPlay == 0) {
            eggCount += 1;

            eggsCaught += 1;
          }

          deactivate();
          return;
        }
      }

      // A bounce special lets each egg bounce once by reversing velocity at y 200. Otherwise the
      // egg breaks and a normal egg, frame 76 after the increment, costs a life unless
      // invulnerability is on.
      if (posY > 200) {
        if ((specialKind == 1) && (scrollY < 1))
        {
          fixedPos = 200 * 65536;
          posY = 200;
          scrollY += 1;
          velocity = (-velocity);
          targetY = (1 + canvas.random(2));
          return;
        }

        phase = 1;
        counter = 0;

        frame += 1;

        if ((lifeCount > 0) && (specialKind != 8)) {
          if ((frame < 75 + 3) && 
            (outOfPlay == 0)) {
            lifeCount -= 1;
          }
        }
      }

      break;
    case 1:
      // counter advances only on ticks. The next frame is shown on the fifth tick, and the egg
      // frees itself at tick 30.
      if ((tick) && (counter++ == 4)) {
        frame += 1;
        depth = -1000;
      }
      if (counter < 30)
        break;
      deactivate();
    }
  }

  /**
   * Hens are spawned with row << 8 | column in frame. Unpacked, scrollY is the column bit and
   * targetY is the row, and the lane mask is tested every frame, so level changes show or hide
   * hens at once.
   */
  private void updateHen()
  {
    if (init)
    {
      counter = 0;
      phase = 0;
      scrollY = (frame & 0xFF);
      scrollY = (1 << scrollY);
      targetY = (frame >> 8);
      frame = 60;
    }
    if (paused > 0) {
      return;
    }
    if ((laneMasks[targetY] & scrollY) == 0)
    {
      phase = 0;
      frame = -1;
      return;
    }

    if (tick)
    {
      switch (phase) {
      case 0:
        counter = 0;
        frame = 60;
        if (specialKind == 6)
          roll = canvas.random(200);
        else
          roll = canvas.random(1024);
        // Laying starts only in play; a roll of 24 starts nothing.
        if ((roll < 24) && 
          (outOfPlay == 0)) phase = 2;

        if ((roll > 24) && (roll < 64)) {
          phase = 1;
        }
        break;

      case 1:
      case 2:
        if (phase == 1) {
          subCounter = frameSeq[counter];
        }
        if (phase == 2) {
          subCounter = wobbleSeq[counter];
        }
        if (subCounter == -1)
          phase = 0;
        else {
          frame = (60 + subCounter);
        }
        // lay an egg when the laying pose is first reached
        if (subCounter == 13) {
          // The sequence holds 13 for three steps, and testing the previous step spawns a single
          // egg.
          if (wobbleSeq[(counter - 1)] != 13) {
            allocSlot(1002, 75, posX, posY);
          }
        }

        counter += 1;
        break;
      }
    }
  }

  /**
   * Levels above 7 reuse level 7's lanes. For example, level 2 reads entries 6 to 8: 31, 21 and
   * 10.
   */
  private void applyLevel()
  {
    int i = level;
    if (i > 7) i = 7;
    laneMasks[0] = levelLanes[(0 + i * 3)];
    laneMasks[1] = levelLanes[(1 + i * 3)];
    laneMasks[2] = levelLanes[(2 + i * 3)];
  }

  /**
   * For example, levelOpt 2 at level 5 gives 24 - 10 = 14, and at level 7 gives 10, raised to 12.
   */
  private int livesFor() {
    int i = 0;
    switch (levelOpt) {
    case 0:
      i = 30 - level;
      break;
    case 1:
      i = 24 - level;
      break;
    default:
      i = 24 - level * 2;
    }
    if (i < 12) i = 12;
    return i;
  }

  /**
   * For example, levelOpt 0 at level 3 gives 19; goals never exceed 40.
   */
  private int eggGoalFor() {
    int i = 0;
    switch (levelOpt) {
    case 0:
      i = 16 + level;
      break;
    case 1:
      i = 24 + level;
      break;
    default:
      i = 24 + level * 2;
    }
    if (i > 40) i = 40;
    return i;
  }

  /**
   * Inserts before the first of entries 0 to 3 with a smaller count and shifts the rest down, so
   * entry 4 is dropped. Ties do not displace; for example, counts 50, 30, 20, 10 and a score of 25
   * insert at index 2.
   */
  private void recordScore()
  {
    // the difficulty is stored in the upper 16 bits of each entry
    for (int i = 0; i < 4; i += 1) {
      if (eggCount > (highScores[i] & 0xFFFF)) {
        for (int j = 4; j > i; j -= 1) {
          highScores[j] = highScores[(j - 1)];
        }
        highScores[i] = (eggCount + levelOpt * 65536);
        return;
      }
    }
  }

  /**
   * Round controller. Init spawns the big-basket follower, score texts and hens with packed row
   * and column. Phase 0 shows the round intro, phase 1 is play, phase 2 is round complete, and
   * phase 3 is game over.
   */
  private void updateGame()
  {
    int j;
    int k;
    int m;
    if (init)
    {
      hint = -1;
      allocSlot(1003, -1, 0, 0);

      setDepth(spawnText(0, "A )", -2, 16), 10000);
      setDepth(spawnText(0, "( B", 2, 16), 10000);

      for (int i = 0; i < 3; i++) {
        for (j = 0; j < 5; j++) {
          k = j + i * 256;
          m = 22 + 32 * j;
          int n = 41 + 47 * i;
          allocSlot(1001, k, m, n);
        }
      }
      level = 0;
      gameState = 0;
      frame = 102;

      posX = 88;
      posY = 200;
      mode = -1;
      phase = 0;
      paused = 0;
      eggCount = 0;
      eggsCaught = 0;
      // lifeCount is the round's life budget, and livesFor makes it at least 12.
      lifeCount = livesFor();
      counter = 0;
      outOfPlay = 1;
      specialTimer = 0;
      specialKind = 0;
      fixedPos = posX << 16;
      applyLevel();
    }
    if (paused == 0)
    {
      if (specialTimer < 0)
      {
        killTexts(188);
        specialTimer = specialTimes[specialKind];
        switch (specialKind)
        {
        case 1:
          setDepth(spawnText(188, "bounce", -1, 16), 10000);
          break;
        case 2:
          setDepth(spawnText(188, "big basket", -1, 16), 10000);
          break;
        case 3:
          setDepth(spawnText(188, "reverse", -1, 16), 10000);
          break;
        case 4:
          setDepth(spawnText(188, "egg saver", -1, 16), 10000);
          break;
        case 5:
          setDepth(spawnText(188, "turbulence!", -1, 16), 10000);
          break;
        case 6:
          setDepth(spawnText(188, "hellfire!", -1, 16), 10000);
          break;
        case 7:
          setDepth(spawnText(188, "slow motion", -1, 16), 10000);
          break;
        case 8:
          setDepth(spawnText(188, "invunerability", -1, 16), 10000);
        }

      }

      if ((tick) && (specialTimer > 0))
      {
        specialTimer -= 1;
        // During its last seven ticks the banner rises 2 pixels per tick before it is removed.
        if (specialTimer < 8) {
          for (j = 0; j < 100; j++) {
            if ((midlet.eggs[j].slot >= 0) && (midlet.eggs[j].phase == 188) && (midlet.eggs[j].kind == 99))
            {
              midlet.eggs[j].posY -= 2;
            }
          }
        }
        if (specialTimer == 0) {
          killTexts(188);
          specialKind = 0;
          specialTimer = 0;
        }

      }

      j = 36;
      k = 79;

      switch (phase)
      {
      case 0:
        applyLevel();
        // Lives are refilled on every frame of the intro, so misses before play never count.
        lifeCount = livesFor();
        outOfPlay = 1;
        if (tick)
        {
          counter += 1;
          if (counter == 10)
          {
            roundNo = (level + 1);
            setDepth(spawnText(66, "Zround G", -1, j), 10000);

            lives = lifeCount;
            setDepth(spawnText(66, "Z( X lives (", -1, j + (k - j) / 2), 10000);

            eggGoal = eggGoalFor();
            setDepth(spawnText(66, "Z)collect Y eggs )", -1, k), 10000);
          }

          if (counter == 50) killTexts(66);
          if (counter == 55) {
            phase += 1;
          }
        }
        break;
      case 1:
        outOfPlay = 0;
        if (eggsCaught >= eggGoalFor()) phase += 1;

        // Tested after the goal check, so running out of lives wins over reaching the goal in the
        // same frame.
        if (lifeCount == 0) phase = 3;
        // Phase 2 then starts counting from 3, so its texts appear after 7 ticks.
        counter = 3;
        break;
      case 2:
        outOfPlay = 1;
        if (tick)
        {
          counter += 1;
          if (counter == 10)
          {
            setDepth(spawnText(66, "Zround complete", -1, j), 10000);
            roundNo = eggCount;
            setDepth(spawnText(66, "Z) egg total G )", -1, k), 10000);
          }
          if (counter == 50) {
            killTexts(66);
            killTexts(188);

            specialTimer = 0;
            specialKind = 0;
          }
          if (counter == 55) {
            phase = 0;
            counter = 0;
            level += 1;
            eggsCaught = 0;
          }
        }
        break;
      case 3:
        outOfPlay = 1;
        killTexts(188);
        if (tick)
        {
          counter += 1;
          if (counter == 10)
          {
            setDepth(spawnText(66, "Zgame over", -1, j), 10000);
            roundNo = eggCount;
            setDepth(spawnText(66, "Z))) G eggs )))", -1, k), 10000);
          }
          if (counter == 50) killTexts(66);
          if (counter == 55) {
            gameState = 2;
            exitTick = 0;
          }
        }
      }
    }

    if (gameState > 1)
    {
      // Waits while timer.now - exitTick is in 0..39, then records the score and requests screen
      // 1.
      m = midlet.timer.now - exitTick;
      if ((m >= 0) && (m < 40)) return;
      recordScore();
      TheMidlet.nextScreen = -1;
      TheMidlet.pendingScreen = 1;
    }

    // 0x40 is the pause key; updateFrame consumes it, so it is seen once per press.
    if (((keysPressed & 0x40) > 0) && (gameState == 0))
    {
      paused = 1;
      gameState = 1;
      j = allocSlot(3010, 0, 0, 204);
      setDepth(j, 20000);
      setDepth(spawnText(55, "no    leave game     yes", -1, 202), 21000);
      return;
    }

    if (gameState == 1)
    {
      if ((keysPressed & 0x40) > 0) {
        paused = 0;
        gameState = 0;
        killTexts(55);
      }
      if ((keysPressed & 0x80) > 0) {
        gameState = 2;
        exitTick = 0;
        killTexts(55);
      }
      return;
    }

    m = 0;
    // Right wins when both keys are held, and reverse flips the direction. At speed 20 a step is 4
    // * 32 / 20, or 6.4 pixels in 16.16.
    if ((keysNow & 0x4) > 0) m = -4;
    if ((keysNow & 0x1) > 0) m = 4;
    if (specialKind == 3) m = -m;

    fixedPos += (m << 16) * 32 / getSpeed();
    posX = (fixedPos >> 16);
    k = 168;
    // With the big basket the right limit is 14 pixels tighter and basketX moves 14 right, so
    // catches are centred across the widened basket.
    if (specialKind == 2) k -= 14;
    if (posX < 8) {
      posX = 8;
      fixedPos = (posX << 16);
    }
    if (posX > k) {
      posX = k;
      fixedPos = (posX << 16);
    }

    basketX = posX;
    if (specialKind == 2) basketX += 14;
    int i1 = eggsCaught;
    if (i1 > 6) i1 = 6;
    // Basket frames 102 to 108 follow the catches, holding at 108 from six eggs.
    frame = (102 + i1);
  }

  /**
   * Spawned at y 204: the band is filled in black from 186 down to 204 across the screen. It frees
   * itself once play resumes, unless the current screen is 1.
   */
  public void updatePause()
  {
    if (init)
    {
      clipBottom = posY;
      mode = -6;
      posY -= 18;
    }
    posX = 0;
    clipRight = 176;

    colorG = (colorR = 0);
    colorB = 0;

    if ((gameState == 0) && 
      (TheMidlet.currentScreen != 1)) slot = -1;
  }

  /**
   * paintText leaves frame at the last glyph drawn; resetting it keeps it at -1 between paints.
   */
  private void updateText()
  {
    mode = -2;
    frame = -1;
  }

  private void noop()
  {
  }

  /**
   * Drawn 28 pixels right of the basket with the same frame only during the big-basket special, so
   * the basket looks wider.
   */
  private void followBasket()
  {
    posX = (basket.posX + 28);
    frame = basket.frame;
    posY = basket.posY;
    if (specialKind != 2) frame = -1;
  }

  /**
   * Updates run only while canvas.state is 0, and init is cleared after every call whether or not
   * an update ran. Kinds not listed do nothing.
   */
  private void dispatch()
  {
    if (canvas.state == 0)
      switch (kind)
      {
      case 0:
        updateTitle();
        break;
      case 1:
        updateGameScreen();
        break;
      case 2:
        updateGame();
        break;
      case 3010:
        updatePause();
        break;
      case 1000:
        updateDropper();
        break;
      case 1001:
        updateHen();
        break;
      case 1002:
        updateChicken();
        break;
      case 99:
        updateText();
        break;
      case 100:
        noop();
        break;
      case 1003:
        followBasket();
        break;
      case 5000:
        checkDrop();
        break;
      case 5001:
        placeNextFrame();
        break;
      }
    init = false;
  }
}
