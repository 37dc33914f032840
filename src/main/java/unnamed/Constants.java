package unnamed;

import javax.microedition.lcdui.Font;

// Screen, font, key, timing and cache settings. Several names are one value
// (one spelling per caller); each alias is defined from its first name.
public final class Constants {

   // ---- screen (the layout code is written for 176 x 220) ----
   public static final int screenWidth = 176;
   public static final int screenHeight = 220;
   public static final int SCREEN_WIDTH = screenWidth;
   public static final int SCREEN_HEIGHT = screenHeight;

   // Layout area drawn inside beginTranslated; here the view is the screen.
   public static final int viewWidth = screenWidth;
   public static final int viewHeight = screenHeight;
   public static final boolean USE_OFFSET = false;
   /**
    * With the view equal to the screen, both offsets are 0.
    */
   public static final int OFFSET_X = (screenWidth - viewWidth) / 2;
   public static final int OFFSET_Y = (screenHeight - viewHeight) / 2;

   // Letterbox of the whole game in a bigger canvas: off, canvas = screen.
   public static final boolean USE_CAMERA = false;
   public static final int PLAY_WIDTH = screenWidth;
   public static final int PLAY_HEIGHT = screenHeight;
   /**
    * Canvas equal to the screen, so the camera offsets are 0 and the clip is the screen.
    */
   public static final int CAMERA_X = (PLAY_WIDTH - SCREEN_WIDTH) / 2;
   public static final int CAMERA_Y = (PLAY_HEIGHT - SCREEN_HEIGHT) / 2;
   public static final int CLIP_RIGHT = CAMERA_X + SCREEN_WIDTH;
   public static final int CLIP_BOTTOM = CAMERA_Y + SCREEN_HEIGHT;

   // Swaps the two soft-key icons between the bottom corners.
   public static final boolean FLIP_SIDES = false;

   // ---- font and text metrics (set by init) ----
   public static Font FONT;
   public static Font gameFont;
   public static int fontHeight;      // font height
   public static int FONT_HEIGHT;
   public static int lineSize;
   public static int lineHeight;      // line / row pitch = fontHeight + 2
   public static int LINE_HEIGHT;
   public static int GLYPH_HEIGHT;
   public static int topMargin;       // text y offset inside a line
   public static int LINE_ASCENT;
   public static int ROW_HEIGHT;      // caption pitch - 5 on the black screen
   public static int WIDE_CHAR_WIDTH; // advance of one CJK character
   public static int charWidth;
   public static int charSpacing;
   public static int fontSize;
   public static int columnSize;
   public static int charSize;
   /**
    * Fixed advance, not measured from the font like WIDE_CHAR_WIDTH.
    */
   public static final int CHAR_WIDTH = 9; // half-width character advance

   // Text outline flag (the last boolean of the text drawing calls).
   public static final boolean SHADOW_TEXT = true;
   public static final boolean shadowText = SHADOW_TEXT;
   public static final boolean textAnchor = SHADOW_TEXT;
   public static final boolean textStyle = SHADOW_TEXT;
   public static final boolean TEXT_COLOR = SHADOW_TEXT;
   public static final boolean spacing = SHADOW_TEXT;
   public static final boolean useEnglish = false;

   // ---- keys (KeyState) ----
   // KeyState gives keyUp, keyDown, keyLeft, keyRight and keyFire the indices 2 to 6.
   public static final int keyUp = -1;
   public static final int keyDown = -2;
   public static final int keyLeft = -3;
   public static final int keyRight = -4;
   public static final int keyFire = -5;
   public static final int keySoftLeft = -6;
   public static final int keySoftRight = -7;
   // Group g (0..9) holds KEY_NUM<g>; groups 10/11 hold other soft-key codes.
   public static final int keysPerGroup = 2;
   public static final int groupLeft = 10;
   public static final int groupRight = 11;
   /**
    * 48 to 57 are the MIDP KEY_NUM0 to KEY_NUM9 codes, each listed twice to fill its group.
    */
   public static final int[] groupKeys = {
      48, 48, 49, 49, 50, 50, 51, 51, 52, 52,
      53, 53, 54, 54, 55, 55, 56, 56, 57, 57,
      -21, -21, // left soft (Motorola)
      -22, -22  // right soft (Motorola)
   };

   // ---- timing (frames) ----
   public static final int defaultFps = 12;
   /**
    * At 12 frames per second, 12 frames last one second.
    */
   public static final int frameDelay = defaultFps; // one second
   public static final int speed = defaultFps;
   public static final int SCROLL_HOLD = defaultFps;
   public static final int gcInterval = 8;          // seconds between gc
   public static final int BATTLE_DELAY = 3;
   public static final int SCROLL_STEP = 9;         // pixels

   // ---- image cache (batchSize is read in ResourceCache's static init) ----
   public static final int batchSize = 4;
   public static final int cacheHigh = 24;
   public static final int cacheLow = 16;

   // Picks the game font and computes the text metrics; call before any drawing.
   public static void init() {
      // Until init runs, every metric field below is 0.
      FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      gameFont = FONT;

      fontHeight = FONT.getHeight();
      FONT_HEIGHT = fontHeight;
      lineSize = fontHeight;
      ROW_HEIGHT = fontHeight;

      // Two pixels of leading per line, e.g. font height 12 gives a 14-px line.
      lineHeight = fontHeight + 2;
      LINE_HEIGHT = lineHeight;
      GLYPH_HEIGHT = lineHeight;

      // Always 1: (fontHeight + 2 - fontHeight) / 2.
      topMargin = (lineHeight - fontHeight) / 2;
      LINE_ASCENT = topMargin;

      // The advance of one CJK ideograph is used as the width of every wide character.
      WIDE_CHAR_WIDTH = FONT.charWidth('\u4e00');
      charWidth = WIDE_CHAR_WIDTH;
      charSpacing = WIDE_CHAR_WIDTH;
      fontSize = WIDE_CHAR_WIDTH;
      columnSize = WIDE_CHAR_WIDTH;
      charSize = WIDE_CHAR_WIDTH;
   }
}
