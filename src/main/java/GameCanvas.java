/*
 * Runs the whole game from one canvas. Each call to onTick reads the current key, ages the
 * jitter-effect slots, advances a state machine (splash, staged loading, title reset, gameplay,
 * menus, credits, language picker), then blocks in repaintAndWait until paint has drawn the same
 * state. Nearly all values are static and shared with LevelController, MenuController,
 * TextRenderer and SpritePool. The constructor loads spriteTable before updateLayout runs, because
 * the layout reads sprite sizes; every other screen metric comes from updateLayout. Text is built
 * in one shared buffer and wrapped into lines. Progress is kept as a comma-separated string in one
 * record store and the language choice as one byte in another, while a small script interpreter
 * feeds tutorial key presses into gameplay.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas {
   public GMIDlet midlet;
   /**
    * Set by the constructor and used wherever a static method needs an object, such as resource
    * lookup, stateTimer or deleteStore.
    */
   public static GameCanvas instance;
   /**
    * Canvas that repaintAndWait repaints and writeSave writes through; the constructor sets it
    * together with instance.
    */
   public static GameCanvas activeCanvas;
   /**
    * Logical key code from keyPressed (0 means none), cleared by keyReleased and by several
    * handlers once a press is used; volatile because the key callbacks and the tick may run on
    * different threads.
    */
   public static volatile byte keyCode;
   /**
    * keyCode as it stood at the end of the last tick; updateInput treats an equal, nonzero keyCode
    * as a held key rather than a new press.
    */
   public static volatile byte prevKeyCode;
   /**
    * Set to 4 by updateLayout; setEffect clamps jitter amplitudes to it.
    */
   public static short tileStep;
   /**
    * Jitter slots: row 0 is the x amplitude, row 1 the y amplitude, row 2 the fixed-pattern flag
    * and row 3 the ticks left, with one column for each of six slots.
    */
   public static final int[][] effectTimers = new int[4][6];
   /**
    * Sprite sheets, chosen by drawSprite from sprite id ranges; slot 0 is loaded in the
    * constructor and slots 1 to 13 during loading.
    */
   public static final Image[] images = new Image[28];
   /**
    * Loading-bar geometry, set in updateLayout and read by paint in state 2.
    */
   public static int barMaxWidth;
   public static int segmentCount;
   public static int segmentWidth;
   public static int barOffsetX;
   public static int barOffsetY;
   public static int barTextOffset;
   public static int barStartY;
   public static int barY;
   /**
    * Screen metrics recomputed by updateLayout only when the canvas size changes.
    */
   public static short screenWidth;
   public static short screenHeight;
   public static short centerX;
   public static short centerY;
   public static short bottomY;
   public static short leftX;
   public static short rightX;
   public static short menuItemHeight;
   public static short menuGap;
   /**
    * Panel border inset and stripe thickness used by drawPanel and by the highlight in
    * drawLanguages.
    */
   public static int borderWidth = 5;
   public static int borderThickness = 4;
   public static int leftMargin;
   public static int rightMargin;
   /**
    * Sprite ids indexed by the key argument of drawLeftSoftKey and drawRightSoftKey, so that
    * argument must stay in 0..3 when it reaches this array.
    */
   public static final int[] softKeySprites = {236, 235, 2, 234};
   /**
    * One row per sprite: x and y of the frame inside its sheet, then width and height, as
    * drawSprite reads them.
    */
   public static short[][] spriteTable;
   /**
    * Rows of varying length, read at load step 14 with each row prefixed by its own length.
    */
   public static short[][] animTable;
   /**
    * Parse state for readSaveInt and readSaveBoolean: the save string and the index of the last
    * comma consumed.
    */
   public static String saveData;
   public static int saveCursor;
   /**
    * Font used by the text helpers; countPages, countLinePages and drawCredits force it to 1.
    */
   public static int fontId;
   /**
    * Shared scratch buffer: callers clear it, append parts, then measure or draw it, so two texts
    * cannot be built at once.
    */
   public static StringBuffer textBuffer = new StringBuffer();
   /**
    * Credit scroll state: scrollY is the y of the first drawn line, scrollOffset the first line
    * index, scrollLimit the wrapped line count.
    */
   public int scrollY;
   public int scrollOffset;
   public int scrollLimit;
   private int visibleLines;
   /**
    * 0 boot, 1 splash, 2 loading, 3 calls resetToTitle, 4 gameplay, 5 menu, 6 credits, 7 language
    * picker; onTick, updateInput and paint all switch on it.
    */
   public static int state;
   public int stateTimer;
   /**
    * Loading progress from 0 to 19; runLoadStep does one step per tick.
    */
   public int loadStep;
   public static final Random random = new Random(System.currentTimeMillis());
   /**
    * Timestamps from onTick, shown by the timer overlay in paint.
    */
   private static long frameStartTime;
   private static long frameTime;
   private static long frameEndTime;
   private static long paintTime;
   /**
    * Persisted with the progress fields in writeSave.
    */
   public static boolean soundOn = true;
   /**
    * Action code that handleSoftKeys passes to level logic, either a real key or a scripted press.
    */
   public static byte pendingAction = 0;
   /**
    * Tutorial interpreter state: ticks until the next command, read position, current script row,
    * and the running, skippable and just-pressed flags.
    */
   public static int delayCounter = 0;
   public static int scriptPos = 0;
   public static int scriptIndex = 0;
   public static boolean scriptRunning = false;
   public static boolean scriptSkippable = true;
   public static boolean scriptActive = false;
   // Tutorial scripts: 1-5 press a key, 30 wait, 31 open a menu item, 32 end,
   // 33-36 act on a board cell, 37 show two lines of text
   public static final short[][] tutorialScripts = {
         {37, 82, 5, 31, 95, 5, 5, 30, 3, 3, 3, 31, 96, 2, 31, 97, 5, 5, 2, 31, 98, 3, 2, 5, 2, 3, 2,
               5, 2, 30, 5, 31, 99, 3, 3, 2, 3, 2, 5, 2, 3, 2, 31, 100, 30, 50, 31, 101, 31, 102, 32},
         {37, 83, 5, 31, 103, 3, 3, 2, 5, 2, 5, 5, 5, 5, 2, 3, 3, 3, 2, 5, 5, 2, 3, 3, 2, 3, 3, 2, 5, 5, 2, 30,
               10, 31, 104, 30, 3, 2, 30, 20, 31, 105, 32},
         {37, 84, 5, 31, 106, 31, 107, 5, 5, 5, 2, 3, 2, 30, 20, 2, 3, 2, 30, 50, 31, 108, 30, 10, 31, 109, 3, 3,
               3, 2, 5, 2, 30, 50, 31, 110, 30, 40, 32},
         {37, 85, 5, 31, 111, 31, 112, 2, 5, 2, 3, 2, 5, 2, 30, 50, 31, 113, 3, 3, 3, 2, 5, 2, 3, 2, 5, 2, 30,
               15, 2, 30, 10, 5, 5, 5, 5, 2, 3, 3, 3, 2, 5, 5, 5, 2, 3, 3, 3, 2, 30, 15, 2, 30, 15, 32},
         {33, 0, 1, 33, 0, 3, 37, 86, 5, 31, 114, 31, 115, 31, 116, 31, 117, 5, 5, 5, 2, 3, 2, 5, 2, 3, 2, 31,
               118, 3, 30, 30, 31, 119, 3, 2, 3, 3, 2, 5, 2, 3, 2, 30, 10, 5, 30, 30, 32},
         {37, 87, 5, 31, 120, 31, 121, 3, 3, 2, 5, 2, 3, 2, 5, 2, 30, 20, 2, 30, 10, 31, 122, 5, 5, 5, 2, 5, 2,
               3, 2, 5, 2, 30, 40, 32},
         {37, 88, 5, 31, 123, 2, 30, 10, 3, 2, 5, 2, 30, 10, 31, 124, 2, 5, 2, 5, 5, 2, 3, 3, 2, 30, 45, 32},
         {37, 89, 5, 31, 125, 31, 126, 5, 5, 2, 3, 3, 2, 5, 5, 2, 3, 3, 2, 30, 50, 32},
         {37, 90, 5, 31, 127, 31, 128, 30, 10, 31, 129}, {37, 91, 5, 31, 130, 31, 131},
         {34, 3, 2, 34, 2, 4, 37, 92, 5, 31, 132, 30, 12, 31, 133, 3, 3, 2, 5, 2, 3, 2, 5, 2, 31, 134, 30, 45, 5,
               5, 2, 5, 2, 3, 2, 5, 2, 30, 10, 2, 30, 5, 31, 135, 31, 136, 1, 30, 5, 3, 1, 30, 15, 32},
         {36, 2, 3, 37, 141, 93, 31, 137, 2, 5, 2, 30, 15, 2, 30, 15, 1, 30, 20, 32},
         {35, 2, 3, 37, 141, 93, 31, 138, 2, 5, 2, 30, 15, 2, 30, 15, 1, 30, 50, 32},
         {37, 94, 5, 31, 139, 31, 140}};
   /**
    * Event id of the wanted music; Integer.MAX_VALUE means none, so playMusic plays nothing.
    */
   public static int currentMusic;
   /**
    * True when loadLanguages chose the language itself, which makes runLoadStep open the language
    * picker.
    */
   private boolean languageGuessed;
   /**
    * Both stay -1 until loadLanguages or loadOptions sets them.
    */
   public static int languageCount = -1;
   public static int languageIndex = -1;
   public static String[] languages;
   public static String[] strings;
   /**
    * Set either straight from a portalURL setting or through the application property named by
    * portalJadURL.
    */
   public static String portalUrl;
   public static boolean demoMode;
   /**
    * One entry per available language, filled from the demoMsg__ and demoURL__ settings.
    */
   public static String[] demoMessages;
   public static String[] demoUrls;
   public static boolean demoOfferShown = false;
   public static boolean portalOfferShown = false;
   /**
    * Held by loadText while the strings array is rebuilt.
    */
   private final Object textLock = new Object();
   /**
    * Index of the extra last slot of strings, which holds the demo message for the current
    * language.
    */
   public static int demoTextId;
   /**
    * Group sizes kept by loadStrings so startCredits can find where the credit strings begin.
    */
   public static int storyStringCount;
   public static int creditStringCount;
   /**
    * Tallest language image, used as the row pitch in drawLanguages.
    */
   public static int languageRowHeight = 0;
   public static Image[] languageImages = null;
   private static int tickCounter = 0;
   /**
    * Language-list layout: listScroll is the first visible row and listVisibleCount how many rows
    * fit, both kept between paint and key handling.
    */
   private static int listScroll;
   private static int listItemWidth;
   private static int listHeight;
   private static int listPadding;
   private static int listX;
   private static int listVisibleCount;
   /**
    * Digits typed after the pound key, one byte each, newest in the low byte; cheatDigits counts
    * them up to 4.
    */
   private int cheatCode;
   private int cheatDigits;
   public static boolean cheatsEnabled = false;
   public static boolean showDebugInfo = true;
   private boolean cheatEntry;
   public static boolean debugToggle = false;
   public static boolean showTimers = false;
   public static boolean showKeys = false;
   public static int lastKeyValue = 0;
   /**
    * Set by repaintAndWait and cleared at the end of paint; paint draws only while it is set, and
    * the tick thread waits until it is cleared.
    */
   private static volatile boolean repaintPending;
   /**
    * Visibility flags from showNotify and hideNotify that waitForShow polls.
    */
   private boolean shown;
   private boolean hidden;
   private static boolean resumeFlag;
   public static Image titleImage = null;

   public static final void yieldThread() {
      Thread.yield();
   }

   /**
    * The sprite table must be read before updateLayout, which takes widths and heights from
    * several of its rows; loadSave runs after the progress fields are zeroed, so stored values
    * overwrite those defaults.
    */
   public GameCanvas(GMIDlet midlet) {
      activeCanvas = this;
      this.setFullScreenMode(true);
      // Integer.MAX_VALUE marks no music, so nothing plays until playMusic is called.
      currentMusic = Integer.MAX_VALUE;
      this.midlet = midlet;
      instance = this;
      state = 0;
      fontId = 1;
      this.loadStep = 0;
      spriteTable = readShortTable("c", 4);
      LevelController.paused = false;
      LevelController.initScores();
      LevelController.endlessUnlocked = 0;
      LevelController.maxTimeTrialIndex = 0;
      LevelController.maxLevelIndex = 0;
      loadSave();
      images[0] = loadNumberedImage(0);
      this.updateLayout();
   }

   /**
    * Draws only frames requested through repaintAndWait; repaints the platform asks for on its own
    * return at once because the flag is clear.
    */
   public final synchronized void paint(Graphics graphics) {
      if (!repaintPending) {
         return;
      }
      // Text calls in this frame draw through TextRenderer.graphics, so it must point at this
      // frame's Graphics first.
      TextRenderer.graphics = graphics;
      Graphics target = TextRenderer.graphics;
      switch (state) {
      case 0:
         fillScreen(target, 255, 255, 255);
         break;
      case 1:
         fillScreen(target, 255, 255, 255);
         // The splash shows sprite 3 for the first 24 ticks, then sprite 0 until onTick leaves
         // state 1 after tick 48.
         if (this.stateTimer > 24) {
            drawSpriteCentered(target, 0);
            break;
         }
         drawSpriteCentered(target, 3);
         break;
      case 2: {
         // The bar's rows start at red 255, green 221 and lose 15 in each channel per row, giving
         // a vertical shade.
         int red = 255;
         int green = 221;
         drawGradient(target, 0, 0, screenWidth, screenHeight, 16044941, 15122803, 5, true);
         int barX = centerX - spriteTable[1][2] / 2;
         int barTop = barY;
         drawSprite(target, 2, centerX - spriteTable[2][2] / 2, barStartY);
         drawSprite(target, 1, barX, barTop);
         resetClip(target);
         for (int row = 0; row < segmentCount; row++) {
            // Width is segmentWidth*loadStep + loadStep, plus 1 on inner rows; with segmentWidth
            // 118/19 = 6, step 10 gives 70 (71 inside) and step 19 gives 133, clamped to 118.
            int width = segmentWidth * this.loadStep + (row != 0 && row != segmentCount - 1 ? 1 : 0) + this.loadStep;
            if (width > barMaxWidth) {
               width = barMaxWidth;
            }
            target.setColor(red, green, 0);
            target.fillRect(barX + barOffsetX, barTop + barOffsetY + row, width, 1);
            red -= 15;
            green -= 15;
         }
         // The percentage is drawn only while TextRenderer.fontState is nonzero; step 10 shows
         // 10*100/19 = 52%.
         if (TextRenderer.fontState != 0) {
            fontId = 1;
            clearTextBuffer();
            appendInt(this.loadStep * 100 / 19);
            appendText("%");
            resetClip(graphics);
            drawText(graphics, centerX, barTop + barOffsetY - barTextOffset, 1);
         }
         break;
      }
      case 3:
         break;
      case 4:
         LevelController.paint(target);
         break;
      case 5:
         // The first matching branch picks what is drawn behind the menu, and MenuController.paint
         // then always draws on top.
         if (LevelController.levelImageId == 127 && this.stateTimer <= 1) {
            drawGradient(target, 0, 0, screenWidth, screenHeight, 16044941, 15122803, 5, true);
         } else if (MenuController.previousGameState == 6) {
            this.drawCredits(target);
         } else if (LevelController.levelType == 14) {
            LevelController.paint(target);
         } else if (LevelController.levelType == 15) {
            LevelController.paint(target);
         } else if (LevelController.phase == 8) {
            LevelController.paint(target);
         } else if (LevelController.phase == 9) {
            LevelController.paint(target);
         } else if (MenuController.previousGameState == 6 && this.stateTimer <= 1) {
            this.drawCredits(target);
         } else if (this.stateTimer <= 1) {
            LevelController.paint(target);
         }
         MenuController.paint(target);
         break;
      case 6:
         this.drawCredits(target);
         drawLeftSoftKey(target, 1);
         break;
      case 7:
         drawLanguages(target);
         break;
      default:
         fillScreen(target, 255, 0, 255);
         break;
      }

      // Debug overlay: "C", then "#" and the typed digits during entry, read back one byte per
      // digit from the highest; with two digits the shift starts at 8, then 0.
      if (cheatsEnabled && showDebugInfo) {
         int count = 0;
         char[] chars = new char[10];
         chars[count++] = 'C';
         if (this.cheatEntry) {
            chars[count++] = '#';
            int shift = 8 * this.cheatDigits - 8;
            for (int n = 0; n < this.cheatDigits; n++) {
               int digit = this.cheatCode >> shift & 0xff;
               chars[count++] = (char) (48 + digit);
               shift -= 8;
            }
         }
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(65280);
         graphics.drawChars(chars, 0, count, 0, 0, 0);
      }

      // Timer overlay: t is the midlet's frame duration, l the logic time and p the paint wait,
      // all measured in onTick; anchor 24 is TOP|RIGHT.
      if (cheatsEnabled && showDebugInfo && showTimers) {
         short right = screenWidth;
         short top = centerY;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         graphics.fillRect(right - 30, top, 30, 50);
         graphics.setColor(16777215);
         graphics.drawString(new StringBuffer().append("t:").append(GMIDlet.instance.frameDuration).toString(), right, top, 24);
         int logicY = top + graphics.getFont().getHeight();
         graphics.drawString(new StringBuffer().append("l:").append((int) (frameTime - frameStartTime)).toString(), right, logicY, 24);
         int paintY = logicY + graphics.getFont().getHeight();
         graphics.drawString(new StringBuffer().append("p:").append((int) (paintTime - frameEndTime)).toString(), right, paintY, 24);
      }

      if (showKeys && showDebugInfo) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0);
         graphics.fillRect(0, 20, 30, 25);
         graphics.setColor(65280);
         graphics.drawString(new StringBuffer().append("k:").append(lastKeyValue).toString(), 0, 20, 20);
      }

      // Clearing the flag releases the tick thread spinning in repaintAndWait.
      repaintPending = false;
   }

   /**
    * Pound (when allowed) starts digit entry and star ends it; otherwise the hardware key is
    * turned into a logical keyCode that the tick reads later.
    */
   public final void keyPressed(int key) {
      if (showKeys) {
         lastKeyValue = key;
      }

      // During entry, star submits the digits, a digit is added while fewer than four are held,
      // and any other key cancels entry.
      if (this.cheatEntry) {
         if (key == KEY_STAR) {
            if (cheatsEnabled) {
               this.handleCommand(this.cheatCode, this.cheatDigits);
            } else if (this.cheatCode == 1286) {
               cheatsEnabled = true;
            }
            this.cheatEntry = false;
            return;
         }
         if (this.cheatDigits != 4 && key >= KEY_NUM0 && key <= KEY_NUM9) {
            // Each digit takes one byte: pressing 2 and then 7 gives (2 << 8) | 7 = 519.
            this.cheatCode = this.cheatCode << 8 | key - KEY_NUM0;
            ++this.cheatDigits;
            return;
         }
         this.cheatEntry = false;
         return;
      }

      // Pound is always consumed here; it opens entry only when cheats are on or
      // MenuController.mode is 1.
      if (key == KEY_POUND) {
         if (cheatsEnabled || MenuController.mode == 1) {
            this.cheatCode = 0;
            this.cheatDigits = 0;
            this.cheatEntry = true;
         }
         return;
      }

      // Key 0 flips debugToggle and then also maps to code 10 below.
      if (key == KEY_NUM0 && cheatsEnabled) {
         debugToggle = !debugToggle;
      }

      // Numeric 2, 8, 4, 6 and 5 give the same codes as -1, -2, -3, -4 and -5 (2, 4, 5, 3, 1), so
      // either key set drives the same actions; -6 and -7 give 13 and 14.
      switch (key) {
      case -7:
         keyCode = 14;
         return;
      case -6:
         keyCode = 13;
         return;
      case -5:
         keyCode = 1;
         return;
      case -4:
         keyCode = 3;
         return;
      case -3:
         keyCode = 5;
         return;
      case -2:
         keyCode = 4;
         return;
      case -1:
         keyCode = 2;
         return;
      case 0:
         keyCode = 0;
         return;
      case KEY_POUND:
         keyCode = 12;
         break;
      case KEY_STAR:
         keyCode = 11;
         return;
      case KEY_NUM0:
         keyCode = 10;
         return;
      case KEY_NUM1:
         keyCode = 6;
         return;
      case KEY_NUM2:
         keyCode = 2;
         return;
      case KEY_NUM3:
         keyCode = 7;
         return;
      case KEY_NUM4:
         keyCode = 5;
         return;
      case KEY_NUM5:
         keyCode = 1;
         return;
      case KEY_NUM6:
         keyCode = 3;
         return;
      case KEY_NUM7:
         keyCode = 8;
         return;
      case KEY_NUM8:
         keyCode = 4;
         return;
      case KEY_NUM9:
         keyCode = 9;
         return;
      default:
         break;
      }
   }

   /**
    * Any release clears keyCode, so with two keys held, letting go of one also drops the other.
    */
   public final void keyReleased(int key) {
      keyCode = 0;
   }

   /**
    * Runs only when the canvas size differs from the stored one, so calling it on every splash
    * tick costs a comparison; sizes are fixed constants and speeds are fractions of the screen
    * height.
    */
   public final void updateLayout() {
      if (screenWidth != this.getWidth() || screenHeight != this.getHeight()) {
         screenWidth = (short) this.getWidth();
         screenHeight = (short) this.getHeight();
         centerX = (short) (screenWidth / 2);
         centerY = (short) (screenHeight / 2);
         tileStep = 4;
         barMaxWidth = 118;
         segmentCount = 3;
         barOffsetX = 20;
         barOffsetY = 22;
         barTextOffset = 3;
         barStartY = 35;
         // The bar sits 70 px above the bottom, for example y 138 on a 208 px screen.
         barY = screenHeight - 70;
         bottomY = (short) (screenHeight - 2);
         leftX = 2;
         rightX = (short) (screenWidth - 2);
         menuItemHeight = 26;
         menuGap = 10;
         // Screens taller than 200 px get a ninth board row; the column count is 6 either way.
         if (screenHeight > 200) {
            LevelController.columnCount = 6;
            LevelController.rowCount = 9;
         } else {
            LevelController.columnCount = 6;
            LevelController.rowCount = 8;
         }

         LevelController.cellWidth = 25;
         LevelController.cellHeight = 24;
         LevelController.columnStep = 3;
         LevelController.targetX = (short) (screenWidth - 3);
         LevelController.hudIconY = (short) (screenHeight - 25);
         LevelController.dropTargetY = (short) (screenHeight - 40);
         LevelController.meterWidth = 9;
         LevelController.meterY = 7;
         LevelController.meterX = 6;
         LevelController.meterMaxHeight = 160;
         LevelController.meterUnitHeight = 2;
         LevelController.hudY = (short) (screenHeight - 13);
         LevelController.scrollSpeed = 3;
         LevelController.scrollLimit = 3;
         // Ratio in 8.8 fixed point of sprite 441's height to the 160 px meter; a 40 px sprite
         // gives (40 << 8) / 160 = 64, a quarter.
         Actor.bonusBarScale = (spriteTable[441][3] << 8) / 160;
         Actor.offsets = new byte[]{-9, -6, 18, 12};
         Player2.gravity = 0;
         Player2.minStep = -10;
         Player2.maxStep = 5;
         Player2.pushY = (short) (screenHeight - 60);
         Player2.standY = (short) (screenHeight - 23);
         Player2.jumpHeight = 45;
         Player2.jumpTable = new byte[]{-10, -14, 20, 35};
         Player2.lives = 4;
         MenuController.panelCenterY = centerY + 30;
         MenuController.screenCenterY = centerY + 30;
         MenuController.baseWidth = spriteTable[226][2];
         MenuController.iconWidth = spriteTable[226][2] - 30;
         MenuController.labelWidth = spriteTable[226][2] - 30;
         MenuController.viewWidth0 = spriteTable[226][2] - 30;
         MenuController.viewHeight0 = 70;
         MenuController.viewWidth1 = screenWidth - 10;
         MenuController.viewHeight1 = screenHeight - 50;
         MenuController.viewWidth2 = MenuController.viewWidth1;
         MenuController.viewHeight2 = MenuController.viewHeight0 + MenuController.viewHeight0 / 2;
         // 118 / 19 = 6 px of bar per loading step, plus the one pixel per step that paint adds.
         segmentWidth = barMaxWidth / 19;
         // Sized by the column count just chosen, so it has to follow that choice.
         LevelController.cellStates = new int[2][LevelController.columnCount];
         LevelController.shiftStep = (short) (LevelController.cellHeight / 5);
         // The board starts one pixel right of the menu item height (27 px), and rightMargin is
         // whatever width is left after six 25 px columns; a 240 px screen leaves 63.
         LevelController.originX = (short) (menuItemHeight + 1);
         leftMargin = LevelController.originX;
         rightMargin = screenWidth - (leftMargin + LevelController.columnCount * LevelController.cellWidth);
         // 160 / 18 = 8 px per meter segment.
         LevelController.meterSegmentHeight = LevelController.meterMaxHeight / 18;
         LevelController.dropSpacingMin = (short) (screenHeight / 3);
         LevelController.dropSpacingMax = (short) (screenHeight / 2);
         // Speeds scale with height: on a 208 px screen rowSpeed is 208/17 = 12 and popSpeed
         // 208/31 = 6.
         Actor.rowSpeed = (byte) (screenHeight / 17);
         Actor.fallOffSpeedMax = (byte) (screenHeight / 11);
         Actor.slowSpeed = (byte) (screenHeight / 11);
         Actor.fastSpeed = (byte) (screenHeight / 22);
         Actor.popSpeed = (byte) (screenHeight / 31);
         Actor.maxStep = (byte) (screenHeight / 12);
         Actor.dropSpeedMin = (byte) (screenHeight / 19);
         Actor.dropSpeedMax = (byte) (screenHeight / 17);
         Player2.throwSpeed = (byte) (screenHeight / 6);
         Player2.walkSpeed = (byte) (screenWidth / 12);
         Player2.height = (byte) (screenHeight / 3);
         Player2.speedY = (byte) (screenHeight / 16);
         // The playfield height is what the three sprites in rows 482 to 484 leave free; the
         // ground and footer are stacked up from the bottom.
         short headerHeight = spriteTable[482][3];
         short groundHeight = spriteTable[483][3];
         short footerHeight = spriteTable[484][3];
         short fieldHeight = (short) (screenHeight - headerHeight - groundHeight - footerHeight);
         short fieldTop = headerHeight;
         short groundY = (short) (screenHeight - groundHeight - footerHeight);
         short footerY = (short) (screenHeight - footerHeight);
         short[][][] backgroundLayers = {{{3, 0, 0, 0, screenWidth, screenHeight, 226, 237, 170}, {3, 0, 0, 0, 23, screenHeight, 207, 224, 183},
               {3, 0, 159, 0, 17, screenHeight, 207, 224, 183}, {3, 0, 6, 0, 1, screenHeight, 141, 156, 69},
               {3, 0, 25, 0, 1, screenHeight, 141, 156, 69}, {1, 0, 0, 0, 1, 451},
               {1, 0, 0, (short) (screenHeight - spriteTable[452][3]), 1, 452}},
               {{3, 0, 0, 0, screenWidth, screenHeight, 245, 220, 154}, {3, 1, 40, fieldTop, 18, fieldHeight, 227, 188, 113},
               {3, 1, 110, fieldTop, 19, fieldHeight, 227, 188, 113}, {3, 1, 0, fieldTop, 15, fieldHeight, 234, 206, 149},
               {3, 1, 73, fieldTop, 19, fieldHeight, 234, 206, 149}, {3, 1, 151, fieldTop, 12, fieldHeight, 234, 206, 149},
               {1, 1, 0, groundY, 1, 454}, {1, 1, 0, footerY, 1, 455},
               {1, 1, -2, (short) (screenHeight - groundHeight - footerHeight + 12), 7, 458, 459, 460, 461, 461, 460, 459},
               {1, 1, 0, 0, 1, 453}, {7, 1, menuItemHeight, (short) (fieldTop - tileStep), LevelController.cellWidth, (short) (fieldHeight + tileStep), 194, 50, 135}},
               {{4, 0, 0, 0, screenWidth, footerY, 255, 228, 159, 255, 236, 184}, {1, 1, 0, groundY, 1, 467},
               {1, 1, 0, footerY, 4, 464, 465, 466, 465}, {1, 1, 0, (short) (groundY - spriteTable[469][3]), 1, 469},
               {1, 1, 0, (short) (groundY - spriteTable[469][3] - spriteTable[468][3]), 1, 468}, {1, 1, 0, 0, 1, 463},
               {7, 1, menuItemHeight, (short) (fieldTop - tileStep), LevelController.cellWidth, (short) (fieldHeight + tileStep), 118, 95, 193}},
               {{3, 0, 0, 0, screenWidth, footerY, 196, 204, 157}, {3, 1, 16, fieldTop, 18, screenHeight, 164, 178, 128},
               {3, 1, 81, fieldTop, 21, screenHeight, 164, 178, 128}, {3, 1, 160, fieldTop, 16, screenHeight, 164, 178, 128},
               {3, 1, 115, fieldTop, 17, screenHeight, 178, 186, 140}, {3, 1, 53, fieldTop, 11, fieldHeight, 186, 194, 148},
               {3, 1, 142, fieldTop, 8, fieldHeight, 186, 194, 148}, {3, 1, 0, fieldTop, 7, fieldHeight, 114, 64, 60},
               {3, 1, 7, fieldTop, 4, fieldHeight, 127, 78, 73}, {3, 1, 11, fieldTop, 5, fieldHeight, 137, 86, 78}, {1, 1, 0, groundY, 1, 471},
               {1, 1, 0, footerY, 4, 472, 473, 474, 473}, {1, 1, 0, (short) (groundY - spriteTable[475][3]), 1, 475},
               {1, 1, 0, 0, 1, 470}, {7, 1, menuItemHeight, (short) (fieldTop - tileStep), LevelController.cellWidth, (short) (fieldHeight + tileStep), 194, 83, 149}},
               {{4, 0, 0, 0, screenWidth, screenHeight, 245, 181, 164, 255, 201, 184}, {1, 1, 0, groundY, 4, 477, 478, 479, 478},
               {1, 1, 0, footerY, 1, 480}, {1, 1, 0, (short) (groundY - spriteTable[481][3]), 1, 481}, {1, 1, 0, 0, 1, 476},
               {7, 1, menuItemHeight, (short) (fieldTop - tileStep), LevelController.cellWidth, (short) (fieldHeight + tileStep), 194, 50, 135}},
               {{3, 0, 0, 0, screenWidth, screenHeight, 255, 255, 255}},
               {{3, 0, 0, 0, screenWidth, screenHeight, 208, 200, 126}, {6, 0, 50, 0, 16, 13, 232, 220, 151, 1, 4},
               {6, 0, 70, 0, 12, -7, 232, 220, 151, 2, 2}, {3, 1, 46, fieldTop, 20, fieldHeight, 175, 183, 120},
               {3, 1, 94, fieldTop, 10, fieldHeight, 175, 183, 120}, {3, 1, 123, fieldTop, 20, fieldHeight, 175, 183, 120},
               {3, 1, 162, fieldTop, 14, fieldHeight, 187, 192, 124}, {3, 1, 0, fieldTop, 6, fieldHeight, 137, 106, 78},
               {3, 1, 6, fieldTop, 3, fieldHeight, 154, 115, 85}, {3, 1, 9, fieldTop, 4, fieldHeight, 185, 133, 94}, {1, 1, 0, groundY, 1, 483},
               {1, 1, 0, footerY, 4, 484, 485, 486, 485}, {1, 1, 0, (short) (groundY - spriteTable[487][3]), 1, 487},
               {1, 1, 0, 0, 1, 482}, {7, 1, menuItemHeight, (short) (fieldTop - tileStep), LevelController.cellWidth, (short) (fieldHeight + tileStep), 65, 112, 51}},
               {{3, 0, 0, 0, screenWidth, screenHeight, 245, 220, 154}, {6, 0, 50, 0, 16, 13, 247, 230, 184, 1, 4},
               {6, 0, 70, 0, 12, -7, 247, 230, 184, 2, 2}, {3, 1, 0, fieldTop, 47, fieldHeight, 234, 206, 149},
               {3, 1, 75, fieldTop, 7, fieldHeight, 234, 206, 149}, {3, 1, 109, fieldTop, 8, fieldHeight, 234, 206, 149},
               {3, 1, 137, fieldTop, 39, fieldHeight, 234, 206, 149}, {3, 1, 15, fieldTop, 14, fieldHeight, 227, 193, 124},
               {3, 1, 154, fieldTop, 8, fieldHeight, 227, 193, 124}, {3, 1, 0, fieldTop, 5, fieldHeight, 126, 62, 53},
               {3, 1, 5, fieldTop, 4, fieldHeight, 134, 67, 56}, {3, 1, 9, fieldTop, 3, fieldHeight, 154, 83, 63},
               {1, 1, 0, footerY, 4, 490, 491, 492, 491}, {1, 1, 0, groundY, 1, 489},
               {1, 1, 0, (short) (groundY - spriteTable[493][3]), 1, 493}, {1, 1, 0, 0, 1, 488},
               {7, 1, menuItemHeight, fieldTop, LevelController.cellWidth, fieldHeight, 152, 114, 163}},
               {{4, 0, 0, 0, screenWidth, screenHeight, 125, 204, 224, 158, 229, 249}, {9, 0, 60, 120, 4, 238},
               {9, 0, 15, 124, 3, 239}, {1, 1, 0, footerY, 4, 496, 497, 498, 497}, {1, 1, 0, groundY, 1, 495},
               {1, 1, 0, 0, 1, 494}, {7, 1, menuItemHeight, fieldTop, LevelController.cellWidth, fieldHeight, 75, 123, 61}},
               {{4, 0, 0, 0, screenWidth, screenHeight, 251, 201, 197, 248, 219, 217}, {1, 1, 0, groundY, 1, 500},
               {1, 1, 0, footerY, 4, 501, 502, 503, 502}, {1, 1, 0, (short) (groundY - spriteTable[504][3]), 1, 504},
               {1, 1, 0, 0, 1, 499}, {7, 1, menuItemHeight, (short) (fieldTop - tileStep), LevelController.cellWidth, (short) (fieldHeight + tileStep), 51, 134, 109}},
               {{3, 0, 0, 0, screenWidth, screenHeight, 221, 252, 242}, {3, 1, 16, fieldTop, 8, fieldHeight, 208, 230, 223},
               {3, 1, 94, fieldTop, 10, fieldHeight, 208, 230, 223}, {3, 1, 157, fieldTop, 6, fieldHeight, 208, 230, 223},
               {3, 1, 38, fieldTop, 12, fieldHeight, 190, 208, 202}, {3, 1, 134, fieldTop, 14, fieldHeight, 190, 208, 202},
               {1, 1, 0, groundY, 1, 506}, {1, 1, 0, footerY, 4, 507, 508, 509, 508}, {1, 1, 0, fieldTop, 1, 510},
               {1, 1, 0, 0, 1, 505}, {7, 1, menuItemHeight, (short) (fieldTop - tileStep), LevelController.cellWidth, (short) (fieldHeight + tileStep), 75, 29, 46}},
               {{3, 0, 0, 0, screenWidth, screenHeight, 217, 245, 236}, {3, 1, 23, fieldTop, 26, fieldHeight, 170, 204, 192},
               {3, 1, 170, fieldTop, 6, fieldHeight, 170, 204, 192}, {3, 1, 59, fieldTop, 9, fieldHeight, 193, 223, 213},
               {3, 1, 134, fieldTop, 14, fieldHeight, 193, 223, 213}, {3, 1, 0, fieldTop, 6, fieldHeight, 111, 51, 49},
               {3, 1, 6, fieldTop, 3, fieldHeight, 132, 73, 70}, {3, 1, 9, fieldTop, 3, fieldHeight, 161, 93, 89}, {1, 1, 0, groundY, 1, 512},
               {1, 1, 0, footerY, 4, 513, 514, 515, 514}, {1, 1, 0, (short) (0 + (groundY - 0) / 2), 1, 516},
               {1, 1, 0, 0, 1, 511}, {7, 1, menuItemHeight, (short) (fieldTop - tileStep), LevelController.cellWidth, (short) (fieldHeight + tileStep), 220, 35, 190}},
               {{4, 0, 0, 0, screenWidth, screenHeight, 251, 201, 197, 248, 219, 217}, {9, 0, 0, 120, 4, 238},
               {9, 0, 15, 124, 3, 239}, {1, 1, 0, groundY, 1, 518}, {1, 1, 0, footerY, 4, 521, 519, 520, 519},
               {1, 1, 0, 0, 1, 517}, {7, 1, menuItemHeight, (short) (fieldTop - tileStep), LevelController.cellWidth, (short) (fieldHeight + tileStep), 113, 0, 2}},
               {{4, 0, 0, 0, screenWidth, (short) (screenHeight + tileStep), 125, 204, 224, 158, 229, 249},
               {8, 0, 140, 30, screenWidth, screenHeight, 255, 255, 55, 158, 229, 249}}};
      }
   }

   /**
    * Builds a two-digit name with a leading slash, so 7 loads "/07.png" and 13 loads "/13.png";
    * any failure returns null.
    */
   public static final Image loadNumberedImage(int index) {
      try {
         return Image.createImage(new StringBuffer().append("/").append(index < 10 ? "0" : "").append(index).append(".png")
               .toString());
      } catch (Exception e) {
         return null;
      }
   }

   public static final void resetClip(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   public static final void fillScreen(Graphics graphics, int red, int green, int blue) {
      resetClip(graphics);
      graphics.setColor(red, green, blue);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Splits packed 0xRRGGBB colours into channels for the per-channel overload.
    */
   public static final void drawGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int steps, boolean vertical) {
      drawGradient(graphics, x, y, width, height, fromColor >> 16 & 0xff, fromColor >> 8 & 0xff, fromColor >> 0 & 0xff, toColor >> 16 & 0xff, toColor >> 8 & 0xff,
            toColor >> 0 & 0xff, steps, vertical);
   }

   /**
    * Steps and bands use integer division, so the last band takes the leftover: height 208 in 5
    * steps gives four 41 px bands and a final 44 px band, and the colour stops one step short of
    * toColor.
    */
   public static final void drawGradient(Graphics graphics, int x, int y, int width, int height, int fromRed, int fromGreen, int fromBlue, int toRed,
         int toGreen, int toBlue, int steps, boolean vertical) {
      int redStep = (toRed - fromRed) / steps;
      int greenStep = (toGreen - fromGreen) / steps;
      int blueStep = (toBlue - fromBlue) / steps;
      int band = (vertical ? height : width) / steps;
      for (int step = 0; step < steps; step++) {
         graphics.setColor(fromRed + redStep * step, fromGreen + greenStep * step, fromBlue + blueStep * step);
         if (vertical) {
            graphics.fillRect(x, y + band * step, width, step < steps - 1 ? band : height - band * step);
         } else {
            graphics.fillRect(x + band * step, y, step < steps - 1 ? band : width - band * step, height);
         }
      }
   }

   public static final void drawSprite(Graphics graphics, int sprite, int x, int y) {
      drawSprite(graphics, sprite, x, y, 0, 0, true);
   }

   public static final void drawSprite(Graphics graphics, int sprite, int x, int y, boolean clip) {
      drawSprite(graphics, sprite, x, y, 0, 0, clip);
   }

   public static final void drawSprite(Graphics graphics, int sprite, int x, int y, int skipX, int skipY) {
      drawSprite(graphics, sprite, x, y, skipX, skipY, true);
   }

   /**
    * The whole sheet is drawn shifted by the frame's sheet offset, with a clip leaving only the
    * frame visible; slot 0 of the jitter effect moves every sprite.
    */
   public static final void drawSprite(Graphics graphics, int sprite, int x, int y, int skipX, int skipY, boolean clip) {
      short frameX = spriteTable[sprite][0];
      short frameY = spriteTable[sprite][1];
      short width = spriteTable[sprite][2];
      short height = spriteTable[sprite][3];
      int drawX = x + getEffect(0, 0);
      int drawY = y + getEffect(0, 1);
      // With clip false the caller's clip is kept, and sprites wholly outside it are skipped
      // instead.
      if (!clip) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         if (drawX + width < clipX || drawX > clipX + clipWidth || drawY + height < clipY || drawY > clipY + clipHeight) {
            return;
         }
      }

      // Sprite ids are grouped by the sheet image that holds them
      Image image;
      // For example, sprite 226 falls in the 218..239 range and uses sheet 3, while sprite 441
      // falls in 396..450 and uses sheet 13.
      if (sprite > 521) {
         image = images[27];
      } else if (sprite > 516) {
         image = images[26];
      } else if (sprite > 510) {
         image = images[25];
      } else if (sprite > 504) {
         image = images[24];
      } else if (sprite > 498) {
         image = images[23];
      } else if (sprite > 493) {
         image = images[22];
      } else if (sprite > 487) {
         image = images[21];
      } else if (sprite > 481) {
         image = images[20];
      } else if (sprite > 475) {
         image = images[18];
      } else if (sprite > 469) {
         image = images[17];
      } else if (sprite > 462) {
         image = images[16];
      } else if (sprite > 452) {
         image = images[15];
      } else if (sprite > 450) {
         image = images[14];
      } else if (sprite > 395) {
         image = images[13];
      } else if (sprite > 377) {
         image = images[12];
      } else if (sprite > 359) {
         image = images[11];
      } else if (sprite > 344) {
         image = images[10];
      } else if (sprite > 326) {
         image = images[9];
      } else if (sprite > 315) {
         image = images[8];
      } else if (sprite > 297) {
         image = images[7];
      } else if (sprite > 279) {
         image = images[6];
      } else if (sprite > 261) {
         image = images[5];
      } else if (sprite > 239) {
         image = images[4];
      } else if (sprite > 217) {
         image = images[3];
      } else {
         image = images[0];
      }

      if (clip) {
         // skipX and skipY trim the frame's left and top edges, and the clip stays set afterwards,
         // so later drawing must set its own.
         graphics.setClip(drawX + skipX, drawY + skipY, width - skipX, height - skipY);
      }

      // Anchor 20 is TOP|LEFT.
      graphics.drawImage(image, drawX - frameX, drawY - frameY, 20);
   }

   public static final void drawSpriteCentered(Graphics graphics, int sprite) {
      // The shift binds looser than the minus, so this is (screen - sprite size) / 2 on each axis.
      drawSprite(graphics, sprite, screenWidth - spriteTable[sprite][2] >> 1, screenHeight - spriteTable[sprite][3] >> 1);
   }

   public static final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
      drawPanel(graphics, x, y, width, height, -1, -1, -1, -1);
   }

   /**
    * clipX of -1 means no outer clip: the caps clip to themselves and the body clips to the panel;
    * otherwise the caller's rectangle bounds everything.
    */
   public static final void drawPanel(Graphics graphics, int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
      if (clipX == -1) {
         drawSprite(graphics, 226, x, y);
         drawSprite(graphics, 227, x, y + height - spriteTable[227][3]);
      } else {
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         drawSprite(graphics, 226, x, y, false);
         drawSprite(graphics, 227, x, y + height - spriteTable[227][3], false);
      }

      // The body fills between the top cap (sprite 226) and the bottom cap (sprite 227), so height
      // must be at least their combined height.
      int bodyY = y + spriteTable[226][3];
      int bodyHeight = height - (spriteTable[226][3] + spriteTable[227][3]);
      // Width is reduced by one so the right-hand stripes end on the panel's last pixel column;
      // the clip adds it back.
      width--;
      if (clipX == -1) {
         graphics.setClip(x, bodyY, width + 1, bodyHeight);
      }

      graphics.setColor(16777107);
      graphics.fillRect(x + borderWidth, bodyY, width - borderWidth * 2, bodyHeight);
      graphics.setColor(6178100);
      graphics.fillRect(x + borderWidth, bodyY, borderThickness, bodyHeight);
      graphics.fillRect(x + width - borderWidth - borderThickness + 1, bodyY, borderThickness, bodyHeight);
      graphics.setColor(9005646);
      graphics.fillRect(x + borderWidth + 1, bodyY, borderThickness - 2, bodyHeight);
      graphics.fillRect(x + width - borderWidth - borderThickness + 1 + 1, bodyY, borderThickness - 2, bodyHeight);
   }

   /**
    * Fills a cross shape that leaves the four corners to sprites, draws a dark outline and a
    * lighter inner line on each edge, then places corner sprites 230, 229, 232 and 231 and edge
    * sprite 228.
    */
   public static final void drawBox(Graphics graphics, int x, int y, int width, int height) {
      resetClip(graphics);
      graphics.setColor(16119237);
      graphics.fillRect(x + spriteTable[230][2], y, width - spriteTable[230][2] - spriteTable[229][2], height);
      graphics.fillRect(x, y + spriteTable[230][3], width, height - spriteTable[230][3] - spriteTable[232][3]);
      graphics.setColor(0);
      graphics.drawLine(x + spriteTable[230][2], y, x + width - spriteTable[229][2], y);
      graphics.drawLine(x + spriteTable[230][2], y + height - 1, x + width - spriteTable[229][2], y + height - 1);
      graphics.drawLine(x, y + spriteTable[230][3], x, y + height - spriteTable[232][3]);
      graphics.drawLine(x + width - 1, y + spriteTable[230][3], x + width - 1, y + height - spriteTable[232][3]);
      graphics.setColor(13615738);
      graphics.drawLine(x + spriteTable[230][2], y + 1, x + width - spriteTable[229][2], y + 1);
      graphics.drawLine(x + spriteTable[230][2], y + height - 1 - 1, x + width - spriteTable[229][2], y + height - 1 - 1);
      graphics.drawLine(x + 1, y + spriteTable[230][3], x + 1, y + height - spriteTable[232][3]);
      graphics.drawLine(x + width - 1 - 1, y + spriteTable[230][3], x + width - 1 - 1, y + height - spriteTable[232][3]);
      drawSprite(graphics, 230, x, y);
      drawSprite(graphics, 232, x, y + height - spriteTable[230][3]);
      drawSprite(graphics, 228, x + spriteTable[232][2] * 2, y + height - 2);
      int rightEdge = x + (width - spriteTable[229][2]);
      drawSprite(graphics, 229, rightEdge, y);
      drawSprite(graphics, 231, rightEdge, y + height - spriteTable[229][3]);
   }

   /**
    * A shown portal offer replaces every key with string 22; negative means no key, 4 draws string
    * 22, 2 draws string 3 as text, and 0, 1 and 3 draw their sprite at the bottom left.
    */
   public static final void drawLeftSoftKey(Graphics graphics, int key) {
      if (portalOfferShown) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         TextRenderer.drawString(1, strings[22], 0, screenHeight, 0, 36);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         return;
      }
      if (key < 0) {
         return;
      }
      if (key == 4) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         TextRenderer.drawString(1, strings[22], 0, screenHeight, 0, 36);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         return;
      }
      int sprite = softKeySprites[key];
      if (key == 2) {
         drawWrappedText(graphics, 3, 0, screenHeight, 36);
         return;
      }
      drawSprite(graphics, sprite, leftX, bottomY - spriteTable[sprite][3]);
   }

   /**
    * Right-aligns the key's sprite at rightX; key must be in 0..3.
    */
   public static final void drawRightSoftKey(Graphics graphics, int key) {
      if (key < 0) {
         return;
      }
      int sprite = softKeySprites[key];
      drawSprite(graphics, sprite, rightX - spriteTable[sprite][2], bottomY - spriteTable[sprite][3]);
   }

   /**
    * Axis 0 sets x, 1 sets y and 2 sets both; fixed chooses the alternating pattern over random
    * jitter, and duration counts down in onTick, where 0 never expires.
    */
   public static final void setEffect(int slot, int axis, int amount, int duration, boolean fixed) {
      int clamped = amount > tileStep ? tileStep : amount;
      if (axis == 0 || axis == 2) {
         effectTimers[0][slot] = clamped;
      }
      if (axis == 1 || axis == 2) {
         effectTimers[1][slot] = clamped;
      }
      effectTimers[2][slot] = fixed ? 1 : 0;
      effectTimers[3][slot] = duration;
   }

   /**
    * Random mode gives random.nextInt() % amplitude, which keeps the sign, so values lie strictly
    * between -amplitude and amplitude.
    */
   public static final int getEffect(int slot, int axis) {
      int offset = 0;
      if (effectTimers[axis][slot] != 0) {
         if (effectTimers[2][slot] == 0) {
            offset = randomInt(effectTimers[axis][slot]);
         } else {
            offset = effectTimers[axis][slot];
            // Fixed mode negates on odd phaseTicks, so amplitude 3 alternates 3, -3, while
            // amplitude 1 alternates 1, 0 because -1 becomes 0.
            if ((LevelController.phaseTicks & 1) != 0 && (offset = -offset) == -1) {
               offset = 0;
            }
         }
      }
      return offset;
   }

   public static final void clearEffects() {
      clearEffect(6);
   }

   // Slot 6 clears every slot
   public static final void clearEffect(int slot) {
      for (int row = 0; row < 4; row++) {
         for (int column = slot == 6 ? 0 : slot; column < (slot == 6 ? 6 : slot + 1); column++) {
            effectTimers[row][column] = 0;
         }
      }
   }

   /**
    * The leading slash makes every name relative to the root of the application's resources.
    */
   public static final InputStream openResource(String name) {
      return instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
   }

   /**
    * The caller fixes the length; readFully throws on a shorter resource and the method then
    * returns null.
    */
   public static final byte[] readBytes(String name, int length) {
      try {
         DataInputStream stream = new DataInputStream(openResource(name));
         byte[] data = new byte[length];
         stream.readFully(data);
         stream.close();
         return data;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Layout: a short row count, then rows of shorts; with rowLength -1 each row starts with its
    * own short length, otherwise every row has rowLength entries, and any failure returns null.
    */
   public static final short[][] readShortTable(String name, int rowLength) {
      try {
         DataInputStream stream = new DataInputStream(openResource(name));
         short rows = stream.readShort();
         short[][] table = new short[rows][];
         for (int row = 0; row < rows; row++) {
            int length;
            if (rowLength != -1) {
               length = rowLength;
            } else {
               length = stream.readShort();
            }
            table[row] = new short[length];
            for (int column = 0; column < length; column++) {
               table[row][column] = stream.readShort();
            }
         }
         stream.close();
         return table;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Does one step per tick so the bar in paint advances between steps; step 0 does the text work,
    * 1 to 13 load sheets, 14 the animation table, 15 to 18 the level data, then it picks the next
    * screen.
    */
   public final void runLoadStep() {
      gcAndSleep();
      if (this.loadStep < 19) {
         if (this.loadStep == 0) {
            // Options go first so a stored languageIndex is in place before loadLanguages decides
            // whether to guess one, and the language must be set before font, text and title image
            // load.
            this.loadOptions();
            this.loadSounds();
            this.languageGuessed = this.loadLanguages();
            this.loadFont();
            this.loadText();
            this.loadTitleImage();
            MenuController.initMenus();
         } else if (this.loadStep < 14) {
            images[this.loadStep] = loadNumberedImage(this.loadStep);
         } else if (this.loadStep == 14) {
            animTable = readShortTable("a", -1);
         } else if (this.loadStep == 15) {
            // Each level array is replaced by one of the same length read from its resource, so
            // the existing array decides how many bytes are read.
            LevelController.storyLevelData = readBytes("le", LevelController.storyLevelData.length);
         } else if (this.loadStep == 16) {
            LevelController.puzzleLevelData = readBytes("p", LevelController.puzzleLevelData.length);
         } else if (this.loadStep == 17) {
            LevelController.timeTrialLevelData = readBytes("tt", LevelController.timeTrialLevelData.length);
         } else if (this.loadStep == 18) {
            LevelController.tutorialLevelData = readBytes("t", LevelController.tutorialLevelData.length);
         }
         ++this.loadStep;
         return;
      }
      gcAndSleep();
      // A guessed language with more than one choice sends the player to the picker (state 7);
      // otherwise the main menu opens directly.
      if (this.languageGuessed && languageCount > 1) {
         loadLanguageImages();
         state = 7;
         return;
      }
      LevelController.levelImageId = 127;
      LevelController.staleImageId = 127;
      this.showMainMenu();
   }

   /**
    * Deletes the progress store and resets the same fields loadSave fills, so memory matches the
    * now empty store; failures are ignored.
    */
   public static final void deleteSaveStore() {
      try {
         instance.deleteStore("st");
         LevelController.savedLevelType = 127;
         LevelController.endlessUnlocked = 0;
         LevelController.maxTimeTrialIndex = 0;
         LevelController.maxLevelIndex = 0;
         LevelController.lastTimeTrialIndex = 0;
         LevelController.lastLevelIndex = 0;
         LevelController.savedLevelNumber = 0;
         LevelController.endlessScore = 0;
         LevelController.timeTrialScore = 0;
         LevelController.savedScore = 0;
         LevelController.initScores();
      } catch (Exception e) {
      }
   }

   public static final boolean saveStoreExists() {
      String[] stores;
      if ((stores = RecordStore.listRecordStores()) == null) {
         return false;
      }
      for (int n = 0; n < stores.length; n++) {
         if ("st".equals(stores[n])) {
            return true;
         }
      }
      return false;
   }

   /**
    * Opening with create true means a missing store is made empty; getRecord then throws, which is
    * swallowed, and null is returned.
    */
   public static final byte[] readSaveRecord() {
      byte[] data = null;
      try {
         RecordStore store = RecordStore.openRecordStore("st", true);
         data = store.getRecord(1);
         store.closeRecordStore();
      } catch (Exception e) {
      }
      return data;
   }

   /**
    * Fields are read in exactly the order writeSave writes them: ten integers, the sound flag, 24
    * scores, then 60 unlock flags.
    */
   public static final void loadSave() {
      if (saveStoreExists()) {
         saveData = null;
         try {
            // A null record makes the String constructor throw, which is caught and leaves
            // saveData null, so parsing is skipped.
            saveData = new String(readSaveRecord());
         } catch (Exception e) {
            e.printStackTrace();
         }
         if (saveData != null) {
            saveCursor = 0;
            LevelController.savedLevelType = (byte) readSaveInt();
            LevelController.savedLevelNumber = (byte) readSaveInt();
            LevelController.savedScore = readSaveInt();
            LevelController.lastLevelIndex = (byte) readSaveInt();
            LevelController.lastTimeTrialIndex = (byte) readSaveInt();
            LevelController.timeTrialScore = readSaveInt();
            LevelController.endlessScore = readSaveInt();
            LevelController.maxLevelIndex = (byte) readSaveInt();
            LevelController.maxTimeTrialIndex = (byte) readSaveInt();
            LevelController.endlessUnlocked = (byte) readSaveInt();
            soundOn = readSaveBoolean();
            for (int n = 0; n < 24; n++) {
               LevelController.scoreTable[n] = readSaveInt();
            }
            for (int n = 0; n < 60; n++) {
               LevelController.unlockedLevels[n] = readSaveBoolean();
            }
         }
         // The string is dropped and the collector run once parsing is done.
         saveData = null;
         gcAndSleep();
      }
   }

   /**
    * A cursor of 0 means read from the start, otherwise from just past the last comma; for
    * "3,1,250," the calls return 3, 1 and 250, with the cursor at 1, 3 and then 7.
    */
   public static final int readSaveInt() {
      int start = saveCursor == 0 ? 0 : saveCursor + 1;
      saveCursor = saveData.indexOf(44, start);
      return Integer.parseInt(saveData.substring(start, saveCursor));
   }

   public static final boolean readSaveBoolean() {
      int start = saveCursor == 0 ? 0 : saveCursor + 1;
      saveCursor = saveData.indexOf(44, start);
      return saveData.substring(start, saveCursor).equals("true");
   }

   /**
    * Every value, the last included, is followed by a comma, so the readers always find a
    * terminator; booleans come out as "true" or "false", which readSaveBoolean compares against.
    */
   public static final void writeSave() {
      saveData = new StringBuffer().append(LevelController.savedLevelType).append(",").append(LevelController.savedLevelNumber).append(",").append(LevelController.savedScore).append(",")
            .append(LevelController.lastLevelIndex).append(",").append(LevelController.lastTimeTrialIndex).append(",").append(LevelController.timeTrialScore).append(",").append(LevelController.endlessScore).append(",")
            .append(LevelController.maxLevelIndex).append(",").append(LevelController.maxTimeTrialIndex).append(",").append(LevelController.endlessUnlocked).append(",").append(soundOn).append(",")
            .toString();
      for (int n = 0; n < 24; n++) {
         saveData = new StringBuffer().append(saveData).append(LevelController.scoreTable[n]).append(",").toString();
      }
      for (int n = 0; n < 60; n++) {
         saveData = new StringBuffer().append(saveData).append(LevelController.unlockedLevels[n]).append(",").toString();
      }
      activeCanvas.writeRecord("st", saveData.getBytes());
   }

   public static final int charWidth(char c) {
      return TextRenderer.charWidth(fontId, c);
   }

   /**
    * Returns the width drawn so the caller can advance x.
    */
   public static final int drawChar(Graphics graphics, char c, int x, int y) {
      resetClip(graphics);
      TextRenderer.drawString(fontId, new StringBuffer().append("").append(c).toString(), x, y, 0, 0);
      return TextRenderer.charWidth(fontId, c);
   }

   public static final void clearTextBuffer() {
      textBuffer.setLength(0);
   }

   /**
    * A negative index appends nothing, so "no text" ids such as -1 can be passed safely.
    */
   public static final void appendString(int index) {
      if (index < 0) {
         return;
      }
      textBuffer.append(strings[index]);
   }

   public static final void appendText(String text) {
      textBuffer.append(text);
   }

   public static final void appendInt(int value) {
      textBuffer.append(value);
   }

   public static final int measureText() {
      return TextRenderer.stringWidth(fontId, textBuffer.toString());
   }

   public static final void drawText(Graphics graphics, int x, int y, int anchor) {
      drawWrapped(graphics, x, y, anchor, 0, 0);
   }

   /**
    * Wraps at full screen width whatever x is, and draws each line one lineHeight lower; the style
    * argument goes to TextRenderer and the last one is not read.
    */
   public static final void drawWrapped(Graphics graphics, int x, int y, int anchor, int style, int unused) {
      String[] lines = wrapText(textBuffer.toString(), screenWidth, fontId);
      int height = lineHeight(fontId);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      for (int n = 0; n < lines.length; n++) {
         TextRenderer.drawString(fontId, lines[n], x, y, style, anchor);
         y += height;
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   public static final int wrapCount(int index, int width) {
      return wrapText(strings[index], width, fontId).length;
   }

   /**
    * Forces font 1 before wrapping, so the page count matches what font 1 drawing shows.
    */
   public static final int countPages(int index, int width, int height) {
      fontId = 1;
      return countLinePages(wrapText(strings[index], width, fontId), width, height);
   }

   // Number of pages needed to show the lines in the given height
   public static final int countLinePages(String[] lines, int width, int height) {
      // Ten lines in a 50 px area give 50/13 = 3 lines per page and 10/3 + 1 = 4 pages; height
      // must be at least one line, 13 px.
      fontId = 1;
      int perPage = height / lineHeight(fontId);
      return lines.length / perPage + (lines.length % perPage > 0 ? 1 : 0);
   }

   /**
    * Page n starts at n times the lines per page, using the current fontId, so it agrees with
    * countLinePages only when that font is 1 or 0.
    */
   public static final int firstLineOfPage(int index, int width, int height, int page) {
      if (page <= 0) {
         return 0;
      }
      return (height / lineHeight(fontId)) * page;
   }

   public static final void drawLines(Graphics graphics, int index, int x, int y, int width, int height, int anchor) {
      drawLinesRange(graphics, index, x, y, width, height, anchor, 0);
   }

   public static final void drawLinesFrom(Graphics graphics, int index, int x, int y, int width, int height, int anchor, int page) {
      drawLinesRange(graphics, index, x, y, width, height, anchor, firstLineOfPage(index, width, height, page));
   }

   public static final void drawLinesRange(Graphics graphics, int index, int x, int y, int width, int height, int anchor, int firstLine) {
      if (width > 0 && height > 0) {
         drawLinesBounded(graphics, wrapText(strings[index], width, fontId), x, y, width, height, anchor, firstLine);
      }
   }

   /**
    * Draws at most height / lineHeight lines from firstLine, fewer when the array ends first; a
    * firstLine past the end draws nothing.
    */
   public static final void drawLinesBounded(Graphics graphics, String[] lines, int x, int y, int width, int height, int anchor, int firstLine) {
      if (width > 0 && height > 0) {
         int lineHeight = lineHeight(fontId);
         int count;
         if ((count = height / lineHeight) + firstLine > lines.length) {
            count = lines.length - firstLine;
         }
         graphics.setClip(0, 0, screenWidth, screenHeight);
         for (int n = 0; n < count; n++) {
            TextRenderer.drawString(fontId, lines[n + firstLine], x, y, 0, anchor);
            y += lineHeight;
         }
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   public static final void drawLinesPage(Graphics graphics, String[] lines, int x, int y, int height, int anchor, int page) {
      if (height <= 0) {
         return;
      }
      int lineHeight = lineHeight(fontId);
      int count = height / lineHeight;
      int firstLine = count * page;
      if (firstLine + count > lines.length) {
         count = lines.length - firstLine;
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      for (int n = 0; n < count; n++) {
         TextRenderer.drawString(fontId, lines[n + firstLine], x, y, 0, anchor);
         y += lineHeight;
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   public static final void drawWrappedText(Graphics graphics, int index, int x, int y, int anchor) {
      clearTextBuffer();
      appendString(index);
      drawText(graphics, x, y, anchor);
   }

   /**
    * Frees the current level image slot, then wraps the credit strings once into
    * MenuController.wrappedLines so scrolling only moves an offset; reaching the credits also
    * unlocks every level, time trial and endless mode.
    */
   public final void startCredits() {
      if (LevelController.levelImageId + 14 >= 0 && LevelController.levelImageId + 14 < images.length) {
         images[LevelController.levelImageId + 14] = null;
      }
      gcAndSleep();
      playMusic(5);
      this.scrollY = screenHeight;
      this.scrollOffset = 0;
      // Credit strings follow the story strings, so this assumes the first three string groups in
      // loadStrings hold 143 entries together.
      int firstString = 143 + storyStringCount;
      int lastString = firstString + creditStringCount;
      this.visibleLines = screenHeight / lineHeight(1);
      MenuController.wrappedLines = null;
      MenuController.wrapStrings(firstString, lastString, MenuController.viewWidth1, MenuController.viewHeight1);
      // visibleLines + 2 is passed along with the wrapped lines, matching the margin scrollCredits
      // keeps from scrollLimit.
      MenuController.wrappedLines = MenuController.newStringArray(MenuController.wrappedLines, this.visibleLines + 2);
      this.scrollLimit = MenuController.getWrappedLineCount();
      SpritePool.clearAll();
      state = 6;
      this.stateTimer = 0;
      LevelController.maxLevelIndex = 60;
      LevelController.maxTimeTrialIndex = 20;
      LevelController.endlessUnlocked = 127;
   }

   /**
    * Moves 3 px per tick; each time scrollY goes below -10 it jumps back 12 px and the first drawn
    * line moves down one, so starting at 208 the first jump comes after 73 ticks.
    */
   public final void scrollCredits() {
      this.scrollY--;
      this.scrollY -= 2;
      if (this.scrollY < -10) {
         this.scrollY += 12;
         this.scrollOffset++;
         // At the last page the offset stops and keyCode is forced to 13, which updateInput in
         // state 6 uses to leave the credits.
         if (this.scrollOffset >= this.scrollLimit - this.visibleLines - 2) {
            this.scrollOffset = this.scrollLimit - this.visibleLines - 2;
            keyCode = 13;
         }
      }
   }

   public final void drawCredits(Graphics graphics) {
      resetClip(graphics);
      graphics.setColor(6702375);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      fontId = 1;
      resetClip(graphics);
      drawLinesBounded(graphics, MenuController.wrappedLines, centerX, this.scrollY, screenWidth, screenHeight, 1, this.scrollOffset);
   }

   // Parabolic sine approximation in 8.8 fixed point, angle in degrees
   public static final int sinTable(int angle) {
      // The empty loop makes the angle non-negative, since % keeps a negative sign.
      for (; angle < 0; angle += 360) {
      }
      int wrapped = (angle + 180) % 360 - 180;
      int magnitude = wrapped < 0 ? -wrapped : wrapped;
      // The angle is folded into -180..179; 90 gives 512 - 256 = 256 (1.0), 30 gives 170 - 28 =
      // 142, and 270 folds to -90 and gives -256.
      return (4 * wrapped << 8) / 180 - (4 * wrapped * magnitude << 8) / 32400;
   }

   public static final int cosTable(int angle) {
      return sinTable(angle - 90);
   }

   /**
    * Order matters: input is read first, effects age, the state updates, then prevKeyCode is
    * stored so the next tick can detect held keys, and the frame is painted before returning.
    */
   public final void onTick(long elapsed) {
      frameStartTime = System.currentTimeMillis();
      this.updateInput();
      // A slot with a positive duration is cleared on the tick its count reaches zero.
      for (int slot = 0; slot < 6; slot++) {
         if (effectTimers[3][slot] > 0) {
            effectTimers[3][slot]--;
            if (effectTimers[3][slot] == 0) {
               clearEffect(slot);
            }
         }
      }
      switch (state) {
      case 0:
         // State 0 lasts one tick, enough for paint to show one white frame.
         state = 1;
         break;
      case 1:
         this.updateLayout();
         this.stateTimer++;
         // The splash lasts 49 ticks before loading starts.
         if (this.stateTimer > 48) {
            this.stateTimer = 0;
            this.startLoading();
         }
         break;
      case 2:
         this.runLoadStep();
         break;
      case 3:
         resetToTitle();
         break;
      case 4:
         LevelController.update();
         this.stateTimer++;
         break;
      case 5:
         // In the menu state the level keeps updating only for phases 8 and 9 and the level type
         // that isNotTitleLevel treats as the title.
         if (LevelController.phase == 8) {
            LevelController.update();
         } else if (LevelController.phase == 9) {
            LevelController.update();
         } else if (LevelController.levelType == 14) {
            LevelController.update();
         }
         MenuController.update();
         this.stateTimer++;
         break;
      case 6:
         this.scrollCredits();
         this.stateTimer++;
         break;
      case 7:
         tickCount();
         break;
      default:
         break;
      }
      prevKeyCode = keyCode;
      frameEndTime = frameTime = System.currentTimeMillis();
      repaintAndWait();
      paintTime = System.currentTimeMillis();
      // With cheats on and frame-step mode set, every tick ends paused, so gameplay advances one
      // frame at a time.
      if (cheatsEnabled && LevelController.frameStepMode) {
         LevelController.paused = true;
      }
   }

   public final void updateInput() {
      // A key counts as held when it is nonzero and the same as at the end of the last tick.
      boolean held = keyCode == prevKeyCode && keyCode != 0;
      // On the title level a fresh key press while visible asks for the current music again;
      // playMusic does nothing if it is already playing.
      if (LevelController.levelType == 14 && !this.midlet.hiddenFlag && !held && keyCode != 0) {
         playMusic(currentMusic);
      }
      switch (state) {
      case 0:
      case 1:
      case 2:
         return;
      case 3:
      case 5:
         MenuController.handleInput(held);
         return;
      case 4:
         // While a tutorial script runs, handleSoftKeys goes first in the same tick, so its
         // pendingAction is set before level input is handled.
         if (scriptRunning) {
            this.handleSoftKeys();
            LevelController.handleInput(held);
            return;
         }
         LevelController.handleInput(held);
         return;
      case 6:
         // Code 13 leaves the credits: the level number is cleared and saved before returning to
         // the title.
         if (keyCode == 13) {
            MenuController.previousGameState = 6;
            state = 5;
            LevelController.savedLevelNumber = 0;
            writeSave();
            resetToTitle();
         }
         break;
      case 7:
         this.handleLanguageKey(keyCode);
         return;
      default:
         break;
      }
   }

   /**
    * Clears bit 0x100 on the player, sprites, menu history and any script, then starts level type
    * 14 behind menu 1; this is the common way back to the title from credits, pauses and finished
    * scripts.
    */
   public static final void resetToTitle() {
      if (LevelController.player != null) {
         LevelController.player.flags &= ~0x100L;
      }
      SpritePool.clearAll();
      MenuController.clearHistory();
      instance.stateTimer = 0;
      scriptRunning = false;
      LevelController.playMode = 127;
      LevelController.savedLevelType = 127;
      LevelController.pendingEvents = 0;
      LevelController.startLevel(14, 0, 0);
      MenuController.enterMenu(1);
      MenuController.previousGameState = 5;
      gcAndSleep();
   }

   /**
    * Edges are inclusive, so rectangles that only touch count as overlapping; each is given as
    * left, top, right, bottom.
    */
   public static final boolean rectsIntersect(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
      if (bottom1 >= top2 && top1 <= bottom2 && right1 >= left2 && left1 <= right2) {
         return true;
      }
      return false;
   }

   /**
    * Arrays hold left, top, right, bottom in that order.
    */
   public static final boolean rectsIntersect(int[] first, int[] second) {
      return rectsIntersect(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
   }

   public static final boolean rectsIntersect(int[] first, int left, int top, int right, int bottom) {
      return rectsIntersect(first[0], first[1], first[2], first[3], left, top, right, bottom);
   }

   public static final int randomBelow(int bound) {
      // The shifts clear the sign bit, so the result is in 0..bound-1; bound must be positive.
      return (random.nextInt() << 1 >>> 1) % bound;
   }

   /**
    * Returns min up to but not including max.
    */
   public static final int randomRange(int min, int max) {
      return randomBelow(max - min) + min;
   }

   public static final int randomInt(int bound) {
      // Keeps the sign of nextInt, so the result lies strictly between -bound and bound.
      return random.nextInt() % bound;
   }

   /**
    * Gives the collector a pass and a 50 ms pause; used between large loads and releases.
    */
   public static final void gcAndSleep() {
      System.gc();
      try {
         Thread.sleep(50L);
      } catch (InterruptedException e) {
      }
   }

   /**
    * Checks run in priority order: code 14, then the cheat single-step keys, then either the
    * script steps or it ends; 13 always ends the script, and 1 ends it only on a replay with no
    * scripted press this tick.
    */
   public final void handleSoftKeys() {
      if (keyCode == 14) {
         pendingAction = keyCode;
         return;
      }
      if (cheatsEnabled && keyCode == 10) {
         pendingAction = keyCode;
         return;
      }
      // With cheats on and paused, a fresh 6 is passed on as an action and a fresh 7 ends the
      // script and unpauses.
      if (cheatsEnabled && LevelController.paused && keyCode == 6 && keyCode != prevKeyCode) {
         pendingAction = keyCode;
         return;
      }
      if (cheatsEnabled && LevelController.paused && keyCode == 7 && keyCode != prevKeyCode) {
         this.advanceScript();
         LevelController.paused = false;
         return;
      }
      if (keyCode != 13 && (scriptSkippable || scriptActive || keyCode != 1)) {
         // Scripts only advance in level phase 3 and while not paused.
         if (LevelController.phase != 3) {
            return;
         }
         if (LevelController.paused) {
            return;
         }
         // Both are reset every tick, so a scripted press lasts just the tick it is issued.
         scriptActive = false;
         pendingAction = 0;
         // delayCounter counts ticks until the next command; commands run when it reaches zero.
         if (--delayCounter <= 0) {
            if (scriptPos < tutorialScripts[scriptIndex].length) {
               short command = tutorialScripts[scriptIndex][scriptPos];
               switch (command) {
               case 1:
               case 2:
               case 3:
               case 5:
                  // Scripted key presses: code 2 waits 8 ticks afterwards and the others 3, and
                  // clearing prevKeyCode makes the press read as new rather than held.
                  pendingAction = (byte) command;
                  scriptActive = true;
                  prevKeyCode = 0;
                  delayCounter = command == 2 ? 8 : 3;
                  break;
               case 30:
                  // Takes the next value as a wait, so 30, 50 holds the script for about 50 ticks.
                  delayCounter = tutorialScripts[scriptIndex][++scriptPos];
                  break;
               case 31:
                  if (!scriptSkippable) {
                     break;
                  }
                  // Opens the menu item with the next value as its text; peekScriptArg then lets a
                  // directly following 31 supply the second text id.
                  MenuController.openItem(tutorialScripts[scriptIndex][++scriptPos], 0);
                  delayCounter = 3;
                  MenuController.scriptTextId = this.peekScriptArg();
                  break;
               case 32:
                  // Marks the script as a replay, restarts the level, and sets the position to -1
                  // so the increment below resumes at command 0; replays skip all 31 and 37 text.
                  scriptSkippable = false;
                  LevelController.startLevel(LevelController.levelType, scriptIndex, LevelController.scoreBase);
                  scriptPos = -1;
                  break;
               case 33:
               case 34:
               case 35:
               case 36: {
                  short row = tutorialScripts[scriptIndex][++scriptPos];
                  short column = tutorialScripts[scriptIndex][++scriptPos];
                  // 33 flashes the cell, while 34, 35 and 36 call tryActivate with bit 28, 29 and
                  // 30 respectively.
                  if (command == 33) {
                     LevelController.board[row][column].startFlash();
                     break;
                  }
                  if (command == 34) {
                     LevelController.board[row][column].tryActivate(268435456L);
                     break;
                  }
                  if (command == 35) {
                     LevelController.board[row][column].tryActivate(536870912L);
                     break;
                  }
                  if (command == 36) {
                     LevelController.board[row][column].tryActivate(1073741824L);
                  }
                  break;
               }
               case 37: {
                  if (!scriptSkippable) {
                     break;
                  }
                  clearTextBuffer();
                  appendString(tutorialScripts[scriptIndex][++scriptPos]);
                  // Positions are in 8.8 fixed point; the first line appears 20 px above the
                  // centre and the second at the centre, and the script then waits 25 ticks.
                  SpritePool.spawnText(SpritePool.TEXT_SLIDE_LEFT, 3, centerX << 8, centerY - 20 << 8);
                  clearTextBuffer();
                  appendString(tutorialScripts[scriptIndex][++scriptPos]);
                  SpritePool.spawnText(SpritePool.TEXT_SLIDE_RIGHT, 3, centerX << 8, centerY << 8);
                  delayCounter = 25;
                  break;
               }
               default:
                  break;
               }
               // Each command, together with any arguments it read, moves the position one past
               // its last value.
               scriptPos++;
               return;
            }
            // A script without a closing 32 moves on to the next script when it runs out.
            this.advanceScript();
            return;
         }
         // While waiting, every key except 10 is thrown away so player input cannot disturb the
         // scripted play.
         if (keyCode != 10) {
            keyCode = 0;
         }
         return;
      }
      this.advanceScript();
   }

   /**
    * Only when the next command is 31 does it consume that 31 and its argument and return the
    * argument; otherwise it returns -1 and moves nothing.
    */
   public final int peekScriptArg() {
      if (scriptPos + 1 < tutorialScripts[scriptIndex].length && tutorialScripts[scriptIndex][scriptPos + 1] == 31) {
         scriptPos++;
         return tutorialScripts[scriptIndex][++scriptPos];
      }
      return -1;
   }

   /**
    * Starting again while a script runs makes it a non-skippable replay; either way it restarts
    * from the first command with no delay.
    */
   public final void startScript(int index) {
      scriptIndex = index;
      scriptSkippable = true;
      if (scriptRunning) {
         scriptSkippable = false;
      }
      scriptRunning = true;
      delayCounter = 0;
      scriptPos = 0;
      MenuController.scriptTextId = -1;
   }

   /**
    * In play mode 20 the next level starts at once; otherwise scripts cycle mod 14, passing over
    * 8, 9, 11, 12 and 13, so 7 leads to 10 and 10 wraps to 0, which returns to the title.
    */
   public final void advanceScript() {
      scriptRunning = false;
      keyCode = 0;
      MenuController.scriptTextId = -1;
      if (LevelController.playMode == 20) {
         LevelController.startLevel(LevelController.nextLevelType, LevelController.nextLevelNumber, LevelController.scoreBase);
         state = 4;
         return;
      }
      scriptIndex = (scriptIndex + 1) % 14;
      boolean wrapped = false;
      while (scriptIndex == 8 || scriptIndex == 9 || scriptIndex == 11 || scriptIndex == 12 || scriptIndex == 13) {
         scriptIndex = (scriptIndex + 1) % 14;
         wrapped = true;
      }
      if (wrapped && scriptIndex == 0) {
         state = 5;
         resetToTitle();
         return;
      }
      // The menu action id is 35 plus the new script index, so script 10 runs action 45.
      MenuController.executeAction(35 + scriptIndex);
   }

   public static final void exitApp() {
      instance.midlet.quit();
   }

   public static final void stopSound() {
      SoundManager.stopCurrent();
   }

   /**
    * The wanted music is recorded even while sound is off, and a track already playing is not
    * restarted.
    */
   public static final void playMusic(int music) {
      currentMusic = music;
      if (SoundManager.enabled && currentMusic != Integer.MAX_VALUE) {
         if (!SoundManager.isPlaying(currentMusic)) {
            SoundManager.playEvent(currentMusic);
         }
      }
   }

   /**
    * Any failure, including a missing resource, is swallowed and loading continues.
    */
   private void loadSounds() {
      InputStream in = this.getClass().getResourceAsStream("/l");
      try {
         SoundManager.load(new DataInputStream(in));
      } catch (Exception e) {
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }
      }
   }

   public final void loadFont() {
      // Skips the read entirely when TextRenderer reports no font is needed.
      if (!TextRenderer.needsFont()) {
         return;
      }
      InputStream in = this.getClass().getResourceAsStream(TextRenderer.fontPath);
      try {
         TextRenderer.loadFont(new DataInputStream(in));
      } catch (Exception e) {
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }
      }
   }

   // Reads the language list and settings; the settings loop ends at end of stream
   private boolean loadLanguages() {
      InputStream in = this.getClass().getResourceAsStream("/lang");
      if (in == null) {
         languageCount = 0;
         languages = null;
         return false;
      }
      try {
         DataInputStream stream = new DataInputStream(in);
         // Keeps only languages that have a text file, moving them to the front; languageCount
         // counts them and sizes the demo arrays.
         languages = GMIDlet.readStringArray(stream);
         languageCount = 0;
         for (int n = 0; n < languages.length; n++) {
            String path = "/text__".concat(languages[n]).concat(".txt");
            InputStream text = this.getClass().getResourceAsStream(path);
            if (text == null) {
               languages[n] = null;
            } else {
               text.close();
               languages[languageCount] = languages[n];
               languageCount++;
            }
         }
         demoUrls = new String[languageCount];
         demoMessages = new String[languageCount];
         // Settings are read until readUTF throws at the end of the stream; "demo" stands alone,
         // while every other key is followed by a value.
         while (true) {
            String key = stream.readUTF();
            if ("demo".equals(key)) {
               demoMode = true;
               continue;
            }
            String value = stream.readUTF();
            int length = key.length();
            if ("portalJadURL".equals(key)) {
               // This value names an application property whose value becomes the portal URL.
               portalUrl = GMIDlet.instance.getAppProperty(value);
            } else if ("portalURL".equals(key)) {
               portalUrl = value;
            }
            // Per-language keys are the prefix plus exactly two characters, matched against each
            // language code at the key's last two positions.
            if (key.startsWith("demoURL__") && length == "demoURL__".length() + 2) {
               for (int n = 0; n < languageCount; n++) {
                  if (key.startsWith(languages[n], length - 2)) {
                     demoUrls[n] = value;
                  }
               }
            }
            if (key.startsWith("demoMsg__") && length == "demoMsg__".length() + 2) {
               for (int n = 0; n < languageCount; n++) {
                  if (key.startsWith(languages[n], length - 2)) {
                     demoMessages[n] = value;
                  }
               }
            }
         }
      } catch (Exception e) {
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }
      }
      // A stored choice from loadOptions that is still in range wins and counts as not guessed.
      if (languageIndex >= 0 && languageIndex < languageCount) {
         return false;
      }
      String locale;
      if ((locale = System.getProperty("microedition.locale")) == null) {
         languageIndex = 0;
      } else {
         languageIndex = 0;
         // Otherwise the first language whose code starts the platform locale is chosen, falling
         // back to 0 if none matches or no locale is set.
         while (languageIndex < languageCount && !locale.startsWith(languages[languageIndex])) {
            languageIndex++;
         }
         if (languageIndex >= languageCount) {
            languageIndex = 0;
         }
      }
      return true;
   }

   /**
    * Reads five string groups in order and joins them into one array with one slot to spare; the
    * credits gain version lines labelled with base string 27, and the spare slot holds this
    * language's demo message.
    */
   public final void loadStrings(DataInputStream stream) throws Exception {
      String[] baseStrings = readStrings(null, stream);
      String[] secondStrings = readStrings(null, stream);
      String[] thirdStrings = readStrings(null, stream);
      String[] storyStrings = readStrings(null, stream);
      String[] creditStrings = this.appendVersionLines(readStrings(null, stream), baseStrings[27]);
      strings = new String[baseStrings.length + secondStrings.length + thirdStrings.length + storyStrings.length + creditStrings.length + 1];
      System.arraycopy(baseStrings, 0, strings, 0, baseStrings.length);
      int index = baseStrings.length;
      System.arraycopy(secondStrings, 0, strings, index, secondStrings.length);
      index += secondStrings.length;
      System.arraycopy(thirdStrings, 0, strings, index, thirdStrings.length);
      index += thirdStrings.length;
      System.arraycopy(storyStrings, 0, strings, index, storyStrings.length);
      storyStringCount = storyStrings.length;
      index += storyStringCount;
      System.arraycopy(creditStrings, 0, strings, index, creditStrings.length);
      creditStringCount = creditStrings.length;
      demoTextId = index + creditStringCount;
      strings[demoTextId] = demoMessages[languageIndex];
   }

   /**
    * With a null target the read array itself is returned; otherwise its values are copied into
    * target, which must be at least as long.
    */
   public static final String[] readStrings(String[] target, DataInputStream stream) throws Exception {
      String[] read = GMIDlet.readStringArray(stream);
      if (target == null) {
         target = read;
      } else {
         for (int n = 0; n < read.length; n++) {
            target[n] = read[n];
         }
      }
      return target;
   }

   /**
    * Chooses the text file for the current language, or the default when no language list exists;
    * on any failure the previous strings stay.
    */
   public final void loadText() {
      String path = "/text.txt";
      if (languages != null) {
         path = "/text__".concat(languages[languageIndex]).concat(".txt");
      }
      InputStream in = this.getClass().getResourceAsStream(path);
      try {
         synchronized (this.textLock) {
            this.loadStrings(new DataInputStream(in));
         }
      } catch (Exception e) {
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }
      }
   }

   public static final Image loadImageFile(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Row height grows to the tallest image; images that fail to load leave their slot null.
    */
   public static final void loadLanguageImages() {
      languageImages = new Image[languages.length];
      for (int n = 0; n < languages.length; n++) {
         try {
            Image image = Image.createImage(new StringBuffer().append("/lp__").append(languages[n]).toString());
            try {
               Thread.sleep(50L);
            } catch (Exception e) {
            }
            languageRowHeight = Math.max(languageRowHeight, image.getHeight());
            languageImages[n] = image;
         } catch (Exception e) {
         }
      }
      try {
         Image.createImage("/lpok");
         Thread.sleep(50L);
      } catch (Exception e) {
      }
   }

   public static final void clearLanguageImages() {
      languageImages = null;
   }

   /**
    * Loads the images on first use, lays out a centred panel, highlights the selected row, and
    * shows up and down arrows only when rows are hidden in that direction.
    */
   public static final void drawLanguages(Graphics graphics) {
      if (languageImages == null) {
         loadLanguageImages();
      }
      if (languageRowHeight <= 0) {
         languageRowHeight = languageImages[0].getHeight();
      }
      listItemWidth = spriteTable[227][2];
      listHeight = screenHeight - 32;
      listPadding = 16;
      listX = centerX - (listItemWidth >> 1);
      // Rows that fit beneath half the top cap, minus three, capped at the language count; with a
      // 176 px list, a 20 px cap and 20 px rows this gives (176 - 10) / 20 - 3 = 5.
      listVisibleCount = (listHeight - spriteTable[226][3] / 2) / languageRowHeight - 3;
      listVisibleCount = Math.min(listVisibleCount, languageCount);
      drawGradient(graphics, 0, 0, screenWidth, screenHeight, 16044941, 15122803, 5, true);
      drawPanel(graphics, listX, listPadding, listItemWidth, listHeight);
      int y = listPadding + 24;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      for (int row = 0; row < listVisibleCount; row++) {
         if (listScroll + row == languageIndex) {
            graphics.setColor(13349418);
            graphics.fillRect(listX + borderWidth + borderThickness, y, listItemWidth - (borderWidth + borderThickness) * 2, languageImages[listScroll + row].getHeight());
         }
         graphics.drawImage(languageImages[listScroll + row], centerX, y, 17);
         y += languageRowHeight;
      }
      if (listScroll > 0) {
         drawSprite(graphics, 218, centerX - spriteTable[218][2] / 2, listPadding + 9 + spriteTable[218][3] / 2);
      }
      if (listScroll < languageCount - listVisibleCount) {
         drawSprite(graphics, 220, centerX - spriteTable[218][2] / 2, listPadding + listHeight - 9 - spriteTable[218][3]);
      }
      drawSprite(graphics, 235, 0, screenHeight - spriteTable[235][3]);
   }

   public static final void tickCount() {
      tickCounter++;
   }

   /**
    * 1 or 13 confirms: the choice is saved, font, text and title image reload in that language,
    * and the main menu opens; 2 and 4 move the selection and scroll to keep it visible.
    */
   public final void handleLanguageKey(int key) {
      switch (key) {
      case 1:
      case 13:
         this.saveOptions();
         this.loadFont();
         this.loadText();
         this.loadTitleImage();
         LevelController.levelImageId = 127;
         LevelController.staleImageId = 127;
         this.showMainMenu();
         break;
      case 2:
         if (--languageIndex <= 0) {
            languageIndex = 0;
         }
         if (languageIndex < listScroll) {
            listScroll = languageIndex;
         }
         break;
      case 4:
         if (++languageIndex >= languageCount) {
            languageIndex = languageCount - 1;
         }
         listScroll = languageIndex - listVisibleCount + 1;
         if (listScroll < 0) {
            listScroll = 0;
         }
         break;
      default:
         break;
      }
      // Clearing the key makes each press move the selection once, even while held.
      keyCode = 0;
   }

   private void deleteStore(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (RecordStoreException e) {
      }
   }

   private void deleteAllStores() {
      deleteSaveStore();
      this.deleteStore("opt");
   }

   // Reads record 1; a store that cannot be read is deleted
   private byte[] readRecord(String name) {
      RecordStore store = null;
      boolean failed = false;
      byte[] data = null;
      try {
         store = RecordStore.openRecordStore(name, false);
         data = store.getRecord(1);
      } catch (Exception e) {
         failed = true;
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
         }
         if (failed) {
            try {
               RecordStore.deleteRecordStore(name);
            } catch (RecordStoreException e) {
            }
         }
      }
      return data;
   }

   // Writes record 1; a store that cannot be written is deleted
   private void writeRecord(String name, byte[] data) {
      RecordStore store = null;
      boolean failed = false;
      try {
         store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
         failed = true;
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
            if (failed) {
               RecordStore.deleteRecordStore(name);
            }
         } catch (RecordStoreException e) {
         }
      }
   }

   /**
    * The store holds a single byte, languageIndex; a record that cannot be read is removed.
    */
   public final void loadOptions() {
      byte[] data;
      if ((data = this.readRecord("opt")) != null) {
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
         try {
            languageIndex = stream.readByte();
         } catch (Exception e) {
            this.deleteStore("opt");
         }
      }
   }

   public final void saveOptions() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(150);
      DataOutputStream stream = new DataOutputStream(bytes);
      try {
         stream.writeByte(languageIndex);
         this.writeRecord("opt", bytes.toByteArray());
      } catch (Exception e) {
      }
   }

   /**
    * Only two-digit codes, packed as the first digit * 256 plus the second, are acted on; any
    * other length returns false.
    */
   public final boolean handleCommand(int code, int digits) {
      if (digits != 2) {
         return false;
      }
      switch (code) {
      case 258:
         LevelController.phase = 8;
         MenuController.buildMenu(20);
         break;
      case 259:
         // Outside the title level this jumps to a late level, unlocks everything and saves.
         if (isNotTitleLevel()) {
            LevelController.startLevel(20, 39, LevelController.scoreBase);
            LevelController.maxLevelIndex = 60;
            LevelController.maxTimeTrialIndex = 20;
            LevelController.endlessUnlocked = 127;
            writeSave();
         }
         break;
      case 1284:
         showDebugInfo = !showDebugInfo;
         break;
      case 1285:
         this.deleteAllStores();
         break;
      case 1287:
         showTimers = !showTimers;
         break;
      case 1288:
         showKeys = !showKeys;
         break;
      default:
         break;
      }
      return true;
   }

   /**
    * Text that already fits becomes a single line without any splitting.
    */
   public static final String[] wrapText(String text, int maxWidth, int font) {
      if (TextRenderer.stringWidth(font, text) > maxWidth) {
         return wrapTextInto(new Vector(), text, maxWidth, font);
      }
      return new String[]{text};
   }

   // Splits text at spaces into lines no wider than maxWidth
   public static final String[] wrapTextInto(Vector lines, String text, int maxWidth, int font) {
      int start = 0;
      int end = 1;
      int lastEnd = 1;
      // end steps from one space to the next and lastEnd keeps the previous stop; once the text
      // from start to end reaches maxWidth, a line ending at or before lastEnd is emitted.
      while (start < end) {
         if (TextRenderer.stringWidth(font, text.substring(start, end)) >= maxWidth) {
            // Moves lastEnd back one character at a time until the line fits.
            for (; TextRenderer.stringWidth(font, text.substring(start, lastEnd)) >= maxWidth; lastEnd--) {
            }
            // When no space follows, the text is searched backwards for a space to end the line
            // after, unless that space sits right after start.
            if (text.indexOf(32, lastEnd + 1) == -1) {
               int cut = lastEnd;
               while (cut > start) {
                  cut--;
                  if (text.charAt(cut) == ' ') {
                     break;
                  }
               }
               if (cut > start + 1) {
                  lastEnd = cut + 1;
               }
               lines.addElement(text.substring(start, lastEnd));
               start = lastEnd;
            } else {
               lines.addElement(text.substring(start, lastEnd));
               // Starting one past lastEnd drops the space at the break.
               start = lastEnd + 1;
            }
         } else if (end == text.length()) {
            lines.addElement(text.substring(start, end));
            break;
         }
         lastEnd = end;
         if ((end = text.indexOf(32, end + 1)) == -1) {
            lastEnd = end = text.length();
         }
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static final void resetProgress() {
      demoOfferShown = false;
      deleteSaveStore();
   }

   /**
    * Sets the flag, asks for a repaint and spins in 10 ms sleeps until paint clears it, so a tick
    * never returns before its frame is drawn.
    */
   public static final void repaintAndWait() {
      repaintPending = true;
      Canvas canvas = activeCanvas;
      canvas.repaint();
      canvas.serviceRepaints();
      try {
         while (repaintPending) {
            Thread.sleep(10L);
         }
      } catch (Exception e) {
      }
   }

   public final void clearKey() {
      keyCode = 0;
   }

   public final void showNotify() {
      this.shown = true;
      nowMillis();
   }

   /**
    * Hiding stops the sound and tells the midlet; in gameplay and credits the key is cleared so it
    * cannot stay pressed while hidden.
    */
   public final void hideNotify() {
      this.hidden = true;
      this.shown = false;
      nowMillis();
      this.midlet.hiddenFlag = true;
      SoundManager.stopCurrent();
      if (state == 4 || state == 6) {
         this.clearKey();
      }
   }

   /**
    * Acts only after a hide: it sets resumeFlag when on the title level, then blocks, polling
    * every 100 ms, until showNotify runs, and returns true.
    */
   private boolean waitForShow() {
      if (this.hidden) {
         this.hidden = false;
         if (!isNotTitleLevel()) {
            resumeFlag = true;
         }
         try {
            while (!this.shown) {
               Thread.sleep(100L);
            }
         } catch (Exception e) {
         }
         return true;
      }
      return false;
   }

   public static final int nowMillis() {
      return (int) System.currentTimeMillis();
   }

   /**
    * Gameplay outside phase 8 goes to menu 3, credits return to the title, and a menu over level
    * type 15 pushes history and opens menu 3; music is then forgotten for phases 7, 1 and 8 unless
    * coming from credits.
    */
   private void restoreAfterPause() {
      if (state == 4 && LevelController.phase != 8) {
         MenuController.enterMenu(3);
      } else if (state == 6) {
         MenuController.previousGameState = 6;
         state = 5;
         resetToTitle();
      } else if (state == 5 && LevelController.levelType == 15) {
         MenuController.historyBypass = true;
         MenuController.pushHistory();
         MenuController.openMenu(3);
         MenuController.update();
      }
      MenuController.selectedItem = 0;
      if (state >= 3) {
         this.stateTimer = 0;
      }
      SoundManager.stopCurrent();
      if ((LevelController.phase == 7 || LevelController.phase == 1 || LevelController.phase == 8) && MenuController.previousGameState != 6) {
         currentMusic = Integer.MAX_VALUE;
      }
   }

   /**
    * Returns at once unless the canvas had been hidden; outside the title level it restores
    * through restoreAfterPause, and on the title level event 0 plays only while resumeFlag is
    * clear.
    */
   public final void resumeGame() {
      if (this.waitForShow()) {
         this.midlet.hiddenFlag = false;
         if (!isNotTitleLevel()) {
            if (!resumeFlag) {
               SoundManager.playEvent(0);
               return;
            }
         } else {
            this.restoreAfterPause();
         }
      }
   }

   private static boolean isNotTitleLevel() {
      if (LevelController.levelType == 14) {
         return false;
      }
      return true;
   }

   /**
    * Adds two blank lines and then "label: version" taken from the MIDlet-Version property.
    */
   private String[] appendVersionLines(String[] lines, String label) {
      String[] versionLines = new String[3];
      versionLines[1] = "";
      versionLines[0] = "";
      versionLines[2] = new StringBuffer().append(label).append(": ")
            .append(GMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
      return MenuController.concatArrays(lines, versionLines);
   }

   /**
    * Steps forward through count entries and wraps back to 0 after the last.
    */
   public static final int nextIndex(int index, int count) {
      if (index + 1 >= count) {
         return 0;
      }
      return index + 1;
   }

   /**
    * Fonts 0 and 1 always use 13 px, whatever TextRenderer reports.
    */
   public static final int lineHeight(int font) {
      int height = TextRenderer.lineHeight(font);
      if (font == 1 || font == 0) {
         height = 13;
      }
      return height;
   }

   private void showMainMenu() {
      MenuController.enterMenu(0);
   }

   /**
    * Five languages have their own title image and all others use the default; the old image is
    * released and collected before loading, and the default is loaded if the localised file fails.
    */
   public final void loadTitleImage() {
      String path = "/t.png";
      String language = languages == null ? "" : languages[languageIndex].toLowerCase();
      titleImage = null;
      gcAndSleep();
      if (language.equals("es") || language.equals("it") || language.equals("pt") || language.equals("cz") || language.equals("ru")) {
         path = new StringBuffer().append("/t__").append(language).append(".png").toString();
      }
      titleImage = loadImageFile(path);
      if (titleImage == null) {
         titleImage = loadImageFile("/t.png");
      }
   }

   private void startLoading() {
      state = 2;
   }
}
