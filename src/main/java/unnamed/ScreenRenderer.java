/*
 * Static drawing helpers for a MIDP lcdui interface. They cover bitmap-font or system-font text
 * with inline colour markup, wrapping and line counting; digit strings; scrollbars and stat bars;
 * boxes built from colour-inset tables and corner sprites; and a sliding label panel rendered
 * through an offscreen strip. Tile maps are drawn into a wrap-around screen buffer whose split
 * point moves with scrollBy, and drawScrolledImage reassembles it in four quadrants. Scratch
 * arrays and the single graphics-state slot are shared statics, so calls must not overlap.
 * createScreenBuffer, ensureLabelBuffer and ensureCacheBuffer must run before the methods that
 * draw into or from their images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {
    /**
     * Size of the wrap-around buffer, copied from the screen size in createScreenBuffer; the wrap
     * arithmetic of the tile helpers, drawScrolledImage and scrollBy uses these as the modulus on
     * each axis.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    /**
     * Split point of the buffer on each axis. Logical coordinates below it are stored at the
     * buffer's far end, and those at or past it start at buffer zero. clearScreenBuffer resets
     * both to zero and scrollBy keeps them within the buffer size.
     */
    private static int scrollX;
    private static int scrollY;

    /**
     * Null until createScreenBuffer runs and again after releaseScreenBuffer, so drawTileMap,
     * drawTileMapAxis and the wrapped fill need the buffer created first.
     */
    public static Image screenImage;
    public static Graphics screenGraphics;

    // Clipping rectangle: { x, y, x2, y2 }
    private static int[] clipBounds = new int[4];

    /**
     * One save slot only, so saves cannot nest: a second saveGraphicsState before the matching
     * restore overwrites the first.
     */
    private static int savedColor = 0;
    private static int[] savedClip = new int[4];

    /**
     * Three column colours for the scrollbar track (1, 2 and 1 px wide); barBottomColors paints
     * the thumb the same way over it.
     */
    private static int[] barTopColors = { 6447165, 9604962, 15986885 };
    private static int[] barBottomColors = { 15986885, 13881487, 7960396 };

    /**
     * Digits stored least significant first, shared by drawNumber and drawNumberWithTile, with
     * drawNumber appending a sign code after the digits.
     */
    private static byte[] digitBuffer = new byte[9];
    /**
     * Extra pixels added to every line advance in drawWrappedTextLimited on top of
     * Constants.LINE_HEIGHT.
     */
    public static int frameCounter = 0;
    /**
     * Four per-edge line tables whose index is also the edge id in drawLineEdge (0 left, 1 right,
     * 2 top, 3 bottom); drawFrameStyled and drawFrameStyledAlt refill it before calling
     * drawFrameTiles.
     */
    private static final int[][] borderSets = new int[4][];
    public static byte[] labelCodes = { 10, 25, 89, 84, 89, 87, 89 };
    /**
     * Strip height shown at each opening step of the label panel, indexed by value / columnWidth;
     * length times columnWidth gives 3 * 2 = 6 values before the panel is fully open.
     */
    private static byte[] openHeights = { 10, 25, 89 };
    /**
     * Pairs of {normal frame, selected frame} per panel item; eight bytes give four items, each
     * with its selected frame four above its normal one.
     */
    private static byte[] tileOrder = { 0, 4, 1, 5, 2, 6, 3, 7 };
    /**
     * Size of labelImage, also used to estimate the memory needed before it is created.
     */
    private static byte stripWidth = 70;
    private static byte stripHeight = 90;
    private static int barBackColor = 15984308;
    private static int textAscent = 16;
    /**
     * Vertical distance from the panel origin to the top of the strip, also counted into the rail
     * length while opening.
     */
    private static int panelOffset = 11;
    private static int columnWidth = 2;
    /**
     * Created by ensureLabelBuffer and cleared by releaseLabelBuffer; drawLabelStrip draws into
     * labelGraphics and needs both set.
     */
    private static Image labelImage = null;
    private static Graphics labelGraphics = null;

    public static final boolean drawCharOrGlyph(char ch, Graphics g, int x, int y, boolean shadow) {
        if (ch < '!' || ch > '\u00ff') {
            return false;
        }
        Sprite sprite = ResourceCache.loadSprite(ResourceCache.SPRITE_FONT);
        if (sprite != null) {
            int frame = ch - 33;
            int offset = (Constants.GLYPH_HEIGHT - 16) / 2;
            sprite.drawFrameAt(g, frame, x, y + offset);
            return true;
        } else {
            drawCharShadowed(g, ch, x, y, shadow);
            return true;
        }
    }

    /**
     * Draws a width-wide region of the bar sprite, then places cap frames 0 and 1 so each sits one
     * pixel outside its end of the bar.
     */
    public static void drawTitleBar(Graphics g, int x, int y, int width) {
        Sprite sprite = ResourceCache.loadSprite(ResourceCache.SPRITE_TITLE_BAR);
        sprite.drawRegion(g, x, y, 0, 0, width, sprite.height);
        Sprite tag = ResourceCache.loadSprite(ResourceCache.SPRITE_TITLE_CAPS);
        tag.drawFrameAt(g, 0, x - 1, y);
        tag.drawFrameAt(g, 1, x + width - tag.width + 1, y);
    }

    /**
     * Draws a vertical scrollbar four pixels wide. The track spans the full height h, and the
     * thumb starts at val*h/max and is span*h/max tall. For example, h=100, val=7, span=3 and
     * max=10 give a thumb from 70 to 100.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int h, int val, int span, int max) {
        g.setColor(barTopColors[0]);
        g.fillRect(x, y, 1, h);
        g.setColor(barTopColors[1]);
        g.fillRect(x + 1, y, 2, h);
        g.setColor(barTopColors[2]);
        g.fillRect(x + 3, y, 1, h);
        int fillY = val * h / max;
        int fillH = span * h / max;
        // Integer division can leave the thumb a pixel short of the bottom. With h=50, max=3,
        // val=2 and span=1, fillY=33 and fillH=16 end at 49, so fillH is stretched to 17.
        if (Math.abs(fillY + fillH - h) < 2) {
            fillH = h - fillY;
        }
        g.setColor(barBottomColors[0]);
        g.fillRect(x, y + fillY, 1, fillH);
        g.setColor(barBottomColors[1]);
        g.fillRect(x + 1, y + fillY, 2, fillH);
        g.setColor(barBottomColors[2]);
        g.fillRect(x + 3, y + fillY, 1, fillH);
    }

    /**
     * Lays out text with markup and draws only lines startLine..startLine+maxLines-1. '(' switches
     * to highlightColor, ')' back to textColor, '[' to accentColor and '|' forces a break; none of
     * these is drawn or takes width. Earlier lines are still laid out and counted, and later lines
     * are counted, but neither kind is drawn. Characters before index skipChars are laid out but
     * neither drawn nor advanced.
     */
    public static int drawWrappedTextLimited(String text, int width, int skipChars, int startLine, int maxLines, Graphics g, int x, int y, boolean shadow) {
        int lineIndex = 0;
        int curX = x;

        // Zero for width or maxLines means no limit, replaced by 999.
        if (width == 0) {
            width = 999;
        }

        if (maxLines == 0) {
            maxLines = 999;
        }

        // Starting colour is reset so a highlight or accent left open by a previous string does
        // not carry over.
        g.setColor(textColor);

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            switch (ch) {
                case '(':
                    g.setColor(highlightColor);
                    break;
                case ')':
                    g.setColor(textColor);
                    break;
                case '[':
                    g.setColor(accentColor);
                    break;
                // y advances only once the visible window has begun, so hidden leading lines take
                // no vertical space and line startLine lands at the caller's y. The check runs
                // before the increment, which means the break into startLine itself does not move
                // y.
                case '|':
                    curX = x;
                    if (lineIndex >= startLine) {
                        y += Constants.LINE_HEIGHT + frameCounter;
                    }
                    lineIndex++;
                    break;
                default:
                    if (curX + charWidth(ch, true) > x + width) {
                        curX = x;
                        if (lineIndex >= startLine) {
                            y += Constants.LINE_HEIGHT + frameCounter;
                        }
                        lineIndex++;
                    }

                    // Spaces pass the layout but are never drawn; they still advance by the
                    // system-font width below.
                    if (lineIndex >= startLine && lineIndex <= startLine + maxLines - 1 && ch != ' ' && i >= skipChars) {
                        // After a glyph is drawn the advance is 9, and the break leaves the switch
                        // so the system-font advance below is skipped.
                        if (drawCharOrGlyph(ch, g, curX, y, shadow)) {
                            curX += 9;
                            break;
                        }
                        drawCharShadowed(g, ch, curX, y, shadow);
                    }

                    // Skipped characters add no width, so a hidden prefix occupies no horizontal
                    // space, though a '|' inside it still starts a new line.
                    if (i >= skipChars) {
                        curX += charWidth(ch, false);
                    }
                    break;
            }
        }

        // Returns the total number of lines in the whole text, not just the visible ones;
        // drawTextBox uses it as the scroll range.
        return lineIndex + 1;
    }

    /**
     * Fills and frames a box, then draws text inset 8 px on each side starting at firstLine. A
     * scrollbar sits in the right 8 px column. It returns the total line count, and the graphics
     * clip is left set to the box.
     */
    public static int drawTextBox(Graphics g, int x, int y, int w, int h, String text, int firstLine) {
        int innerW = w - (2 * 8);
        int innerH = h - (2 * 8);
        g.setClip(x, y, w, h);
        g.setColor(0);
        g.fillRect(x, y, w, h);
        // Visible line count: h=80 gives innerH=64, which holds 4 lines when LINE_HEIGHT is 16.
        int lines = innerH / Constants.LINE_HEIGHT;
        drawPillFrame(g, x, y, w, h, 0);
        int linesDrawn = drawWrappedText(text, innerW, firstLine, lines, g, x + 8, y + 8, Constants.SHADOW_TEXT);
        // Scrollbar range is the total line count, the thumb position is firstLine and its size is
        // the visible line count; the total is at least 1, so max is never zero here.
        drawProgressBar(g, x + w - 8, y, h, firstLine, lines, linesDrawn);
        // Border is drawn last so it covers any text touching the box edge.
        drawFrameStyledAlt(g, x, y, w, h, 0);
        return linesDrawn;
    }

    /**
     * With flag 6 set, both corners get a frame, and FLIP_SIDES decides which frame goes left.
     * Without it, only one corner is drawn using the sprite's default frame: bottom-right when
     * FLIP_SIDES is set, bottom-left otherwise.
     */
    public static void drawCornerDecor(Graphics g) {
        Sprite sprite = ResourceCache.loadSprite(ResourceCache.SPRITE_BOTTOM_ICONS);
        int leftX = 0;
        int leftY = Constants.SCREEN_HEIGHT - sprite.height;
        int rightX = Constants.SCREEN_WIDTH - sprite.width;
        int rightY = Constants.SCREEN_HEIGHT - sprite.height;
        if (FlagStore.isFlagSet((byte) 6)) {
            int leftFrame = 0;
            int rightFrame = 1;
            if (!Constants.FLIP_SIDES) {
                leftFrame = 1;
                rightFrame = 0;
            }
            sprite.drawFrameAt(g, leftFrame, leftX, leftY);
            sprite.drawFrameAt(g, rightFrame, rightX, rightY);
        } else if (Constants.FLIP_SIDES) {
            sprite.drawFrameAt(g, rightX, rightY);
        } else {
            sprite.drawFrameAt(g, leftX, leftY);
        }
    }

    /**
     * Draws the block of 16-px tiles from (startX,startY) up to but not including (endX,endY),
     * read row-major with row length len, into the wrapped buffer. For example, startX=2,
     * startY=1, offsetX=-5, offsetY=3 and len=20 put tile index 22 at (27,19).
     */
    public static void drawTileMap(Sprite sprite, byte[] tiles, int offsetX, int offsetY, int len, int startX, int startY, int endX, int endY) {
        int x = startX * 16;
        int y = offsetY + startY * 16;

        for (int ty = startY; ty < endY; ty++) {
            int px = offsetX + x;
            int row = ty * len;

            for (int tx = startX; tx < endX; tx++) {
                byte id = tiles[row + tx];
                // Byte ids are signed, so values above 127 read as negative and are skipped along
                // with zero.
                if (id > 0) {
                    drawWrappedTile(sprite, id, px, y);
                }

                px += 16;
            }

            y += 16;
        }
    }

    /**
     * Draws one line of tiles from start up to end. When vertical is true, index walks the columns
     * of row other; otherwise it walks the rows of column other.
     */
    public static void drawTileMapAxis(Sprite sprite, boolean vertical, byte[] tiles, int offsetX, int offsetY, int len, int start, int end, int other) {
        int otherOffset = other * 16;
        int index = start;

        while (index < end) {
            int tileIndex;
            int absX;
            int absY;

            if (vertical) {
                tileIndex = other * len + index;
                absX = offsetX + index * 16;
                absY = offsetY + otherOffset;
            } else {
                tileIndex = index * len + other;
                absX = offsetX + otherOffset;
                absY = offsetY + index * 16;
            }

            byte tile = tiles[tileIndex];

            // Empty cells are filled black rather than skipped, so old buffer pixels at that cell
            // are overwritten.
            if (tile > 0) {
                drawWrappedTile(sprite, tile, absX, absY);
            } else {
                fillWrappedRect(absX, absY, 16, 16);
            }

            index++;
        }
    }

    /**
     * Must be paired with endTranslated. The stripes are painted before the translate so they use
     * screen coordinates, and the clip is left at the striped area.
     */
    public static void beginTranslated(Graphics g, int offset, boolean stripe) {
        if (Constants.USE_OFFSET) {
            if (stripe) {
                drawStripedBackground(g, offset, Constants.SCREEN_HEIGHT);
            }

            g.translate(Constants.OFFSET_X, Constants.OFFSET_Y);
        }
    }

    public static void endTranslated(Graphics g) {
        if (Constants.USE_OFFSET) {
            g.translate(-Constants.OFFSET_X, -Constants.OFFSET_Y);
        }
    }

    /**
     * Scrolling stripes with a period of two bands of 26 px. For example, step 60 gives offset 60
     * % 52 = 8 and start -44, and each unit of step moves the pattern down one pixel. Fifteen
     * bands cover 390 px from start.
     */
    private static void drawStripedBackground(Graphics g, int step, int amount) {
        int tileSize = 26;
        int stripe = 2;
        int color1 = 2759680;
        int color2 = 4469006;
        int cycle = tileSize * stripe;
        int offset = step % cycle;
        int start = offset - cycle;
        g.setClip(0, 0, Constants.SCREEN_WIDTH, amount);

        for (int i = 0; i < 15; i++) {
            int color = i % stripe == 0 ? color1 : color2;
            g.setColor(color);
            g.fillRect(0, start + i * tileSize, Constants.SCREEN_WIDTH, tileSize);
        }

    }

    /**
     * Must be paired with endCameraTranslate, which undoes the same translation.
     */
    public static void beginCameraTranslate(Graphics g) {
        if (Constants.USE_CAMERA) {
            g.translate(Constants.CAMERA_X, Constants.CAMERA_Y);
        }
    }

    public static void endCameraTranslate(Graphics g) {
        if (Constants.USE_CAMERA) {
            g.translate(-Constants.CAMERA_X, -Constants.CAMERA_Y);
            // After the translation is undone, the margins outside the camera window are painted
            // black: left of CAMERA_X, right of CLIP_RIGHT, above CAMERA_Y and below CLIP_BOTTOM.
            // The clip to the play area trims the oversized rectangles.
            g.setClip(0, 0, Constants.PLAY_WIDTH, Constants.PLAY_HEIGHT);
            g.setColor(0);
            g.fillRect(0, 0, Constants.CAMERA_X, Constants.PLAY_HEIGHT);
            g.fillRect(Constants.CLIP_RIGHT, 0, Constants.PLAY_WIDTH, Constants.PLAY_HEIGHT);
            g.fillRect(0, 0, Constants.PLAY_WIDTH, Constants.CAMERA_Y);
            g.fillRect(0, Constants.CLIP_BOTTOM, Constants.PLAY_WIDTH, Constants.PLAY_HEIGHT);
        }
    }

    /**
     * Null text draws nothing. amount is the line limit, where 0 means unlimited, and markup
     * behaves as in drawWrappedTextLimited.
     */
    public static void drawColoredText(Graphics g, String text, int x, int y, int width, int amount) {
        if (text != null) {
            g.setColor(textColor);
            drawWrappedText(text, width, 0, amount, g, x, y, Constants.SHADOW_TEXT);
        }
    }

    public static void drawTileAt(int id, int x, int y, int frame) {
        Sprite sprite = ResourceCache.loadSprite(id);
        drawWrappedTile(sprite, frame, x, y);
    }

    public static int charWidth(char ch, boolean glyph) {
        if (ch >= '\u0100') {
            return Constants.WIDE_CHAR_WIDTH;
        }

        if (glyph) {
            return 9;
        }

        return Constants.CHAR_WIDTH;
    }

    /**
     * Sums glyph widths on one line, skipping '|', '(' and ')'. Because '|' does not reset the
     * sum, multi-line text gives the width of all lines together; for example, "(Hi)" gives 18.
     */
    public static int textWidth(String str) {
        if (str == null) {
            return 0;
        }

        int width = 0;

        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);

            switch (ch) {
                case '|':
                case '(':
                case ')':
                    break;
                default:
                    width += charWidth(ch, true);
                    break;
            }
        }

        return width;
    }

    /**
     * Counts wrapped lines using glyph widths. Null gives 0 and an empty string gives 1.
     */
    public static int countLines(String text, int width) {
        if (text == null) {
            return 0;
        }

        int lines = 1;
        int lineWidth = 0;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (ch == '|') {
                lines++;
                lineWidth = 0;
            } else {
                switch (ch) {
                    case '(':
                    case ')':
                        break;
                    default:
                        lineWidth += charWidth(ch, true);
                        // When a character pushes the line past width and something is already on
                        // the line, i is stepped back so that character starts the next line. With
                        // width 20, "abc" reaches 27 at 'c' and yields 2 lines. A single character
                        // wider than width stays put, so the loop always advances.
                        if (lineWidth > width && lineWidth > charWidth(ch, true)) {
                            i--;
                            lines++;
                            lineWidth = 0;
                        }
                        break;
                }
            }
        }

        return lines;
    }

    /**
     * Draws value through drawCharOrGlyph, so digits use the bitmap font when present. A zero
     * value still yields one digit. align 0 starts at x, 1 centres on x and 2 ends at x, all using
     * CHAR_WIDTH per character.
     */
    public static void drawNumber(int value, boolean sign, int align, Graphics g, int x, int y) {
        boolean positive = value > 0;
        value = Math.abs(value);
        int count = 0;

        if (value == 0) {
            count++;
            digitBuffer[0] = 0;
        } else {
            while (value > 0) {
                digitBuffer[count++] = (byte) (value % 10);
                value /= 10;
            }
        }

        // Sign codes 10 and 11 go through the same +48 character shift as digits. positive is
        // false for zero, so zero gets code 11 like a negative value.
        if (sign) {
            count++;
            digitBuffer[count - 1] = (byte) (positive ? 10 : 11);
        }

        int startX = x;

        // Example: -42 with sign and align 2 fills the buffer with 2, 4, 11 (count 3) and starts
        // at x - 3*CHAR_WIDTH, drawing code 11 first, then 4, then 2.
        if (align == 1) {
            startX = x - count * Constants.CHAR_WIDTH / 2;
        } else if (align == 2) {
            startX = x - count * Constants.CHAR_WIDTH;
        }

        for (int i = count - 1; i >= 0; i--) {
            drawCharOrGlyph((char) (digitBuffer[i] + 48), g, startX, y, Constants.SHADOW_TEXT);
            startX += Constants.CHAR_WIDTH;
        }
    }

    /**
     * Draws the absolute value using sprite frames 0-9 as digits, without a sign. Digits step by
     * sprite.width - 1, so neighbours overlap by one pixel; align works as in drawNumber.
     */
    public static void drawNumberWithTile(int value, int align, Sprite sprite, Graphics g, int x, int y) {
        value = Math.abs(value);
        int count = 0;

        if (value == 0) {
            count++;
            digitBuffer[0] = 0;
        } else {
            while (value > 0) {
                digitBuffer[count++] = (byte) (value % 10);
                value /= 10;
            }
        }

        int spacing = sprite.width - 1;
        int startX = x;

        if (align == 1) {
            startX = x - count * spacing / 2;
        } else if (align == 2) {
            startX = x - count * spacing;
        }

        for (int i = count - 1; i >= 0; i--) {
            sprite.drawFrameAt(g, digitBuffer[i], startX, y);
            startX += spacing;
        }
    }

    /**
     * Same as drawWrappedTextLimited with skipChars 0, so every character can be drawn.
     */
    public static int drawWrappedText(String text, int maxWidth, int startLine, int maxLines, Graphics g, int startX, int startY, boolean shadow) {
        return drawWrappedTextLimited(text, maxWidth, 0, startLine, maxLines, g, startX, startY, shadow);
    }

    /**
     * Returns without drawing if the sprite is missing. Otherwise it puts both frames on the line
     * ending at y, and FLIP_SIDES decides which frame goes left.
     */
    public static void drawBottomBar(Graphics g, int y) {
        Sprite sprite = ResourceCache.loadSprite(ResourceCache.SPRITE_BOTTOM_ICONS);

        if (sprite == null) {
            return;
        }

        if (Constants.FLIP_SIDES) {
            sprite.drawFrameAt(g, 0, 0, y - sprite.height);
            sprite.drawFrameAt(g, 1, Constants.SCREEN_WIDTH - sprite.width, y - sprite.height);
        } else {
            sprite.drawFrameAt(g, 1, 0, y - sprite.height);
            sprite.drawFrameAt(g, 0, Constants.SCREEN_WIDTH - sprite.width, y - sprite.height);
        }
    }

    /**
     * Draws the current value left-aligned, and unless currentOnly is set, frame 10 of the same
     * sprite and then the maximum. The current value therefore has four digit slots before the
     * separator.
     */
    public static void drawStatNumbers(Hero hero, boolean hp, boolean currentOnly, Graphics g, Sprite sprite, int x, int y) {
        int val;
        int max;

        if (hp) {
            val = hero.getStat(3, 0);
            max = hero.getStat(2, 3);
        } else {
            val = hero.getStat(5, 0);
            max = hero.getStat(4, 3);
        }

        drawNumberWithTile(val, 0, sprite, g, x, y);

        if (!currentOnly) {
            int spacing = sprite.width - 1;
            // Separator goes at four digit spacings minus a pixel and the maximum at five, so both
            // fields keep a fixed place whatever the current value's length.
            sprite.drawFrameAt(g, 10, x + 4 * spacing - 1, y);
            drawNumberWithTile(max, 0, sprite, g, x + 5 * spacing, y);
        }
    }

    /**
     * Draws up to h one-pixel rows of a filled bar whose length is val*w/max, using one colour per
     * row and at most four rows. A null hero draws an empty bar.
     */
    public static void drawBarGradient(Hero hero, boolean hp, Graphics g, int x, int y, int w, int h) {
        int[] colors = null;
        int val;
        int max;
        int fill;

        if (hp) {
            val = hero == null ? 0 : hero.getStat(3, 0);
            max = hero == null ? 0 : hero.getStat(2, 3);
            colors = new int[] { 16761260, 16739679, 15810099, 6425864 };
        } else {
            val = hero == null ? 0 : hero.getStat(5, 0);
            max = hero == null ? 0 : hero.getStat(4, 3);
            colors = new int[] { 9957096, 5563341, 3658171, 1070148 };
        }

        if (hero != null) {
            fill = val * w / max;

            // Nonzero values never round down to an invisible bar. For example, val 1, max 200 and
            // w 50 give 0, which is raised to 1.
            if (fill < 1 && val != 0) {
                fill = 1;
            }
        } else {
            fill = 0;
        }

        for (int i = 0; i < h && i < colors.length; i++) {
            g.setColor(colors[i]);
            g.fillRect(x, y + i, fill, 1);
        }

    }

    /**
     * Same as drawBarGradient for the hp pair of stats only, using its own four row colours.
     */
    public static void drawBarGradientAlt(Hero hero, Graphics g, int x, int y, int w, int h) {
        int[] colors = null;
        int val = hero == null ? 0 : hero.getStat(3, 0);
        int max = hero == null ? 0 : hero.getStat(2, 3);
        int fill;
        colors = new int[] { 15460584, 13224393, 12040118, 8026488 };

        if (hero != null) {
            fill = val * w / max;

            if (fill < 1 && val != 0) {
                fill = 1;
            }
        } else {
            fill = 0;
        }

        for (int i = 0; i < h && i < colors.length; i++) {
            g.setColor(colors[i]);
            g.fillRect(x, y + i, fill, 1);
        }

    }

    /**
     * frameColors has one triple with zero insets, so this fills the whole rectangle with one
     * colour.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        drawBarSegments(g, x, y, w, h, frameColors);
    }

    /**
     * Style 0 and style 1 both load the frame corner sprite and the bevel tables. Any other style
     * draws no corners.
     */
    public static void drawFrameStyled(Graphics g, int x, int y, int w, int h, int style) {
        Sprite sprite;

        switch (style) {
            case 0:
                borderSets[0] = bevelTilesB;
                borderSets[1] = bevelTilesB;
                borderSets[2] = bevelTilesA;
                borderSets[3] = bevelTilesA;
                sprite = ResourceCache.loadSprite(ResourceCache.SPRITE_FRAME_CORNERS);
                break;
            case 1:
                borderSets[0] = bevelTilesD;
                borderSets[1] = bevelTilesD;
                borderSets[2] = bevelTilesC;
                borderSets[3] = bevelTilesC;
                sprite = ResourceCache.loadSprite(ResourceCache.SPRITE_FRAME_CORNERS);
                break;
            default:
                sprite = null;
                break;
        }

        drawFrameTiles(g, x, y, w, h, borderSets, sprite, style);
    }

    /**
     * Fills the rectangle inset by one pixel, using pillFillTilesB for style 3 and pillFillTilesA
     * otherwise.
     */
    public static void drawPillFrame(Graphics g, int x, int y, int w, int h, int style) {
        int[] fillSet;

        switch (style) {
            case 3:
                fillSet = pillFillTilesB;
                break;
            default:
                fillSet = pillFillTilesA;
                break;
        }

        drawBarSegments(g, x + 1, y + 1, w - 2, h - 2, fillSet);
    }

    /**
     * Style 0 uses the pill tables and pill corners; styles 1 and 2 use the bevel tables. Corners
     * are always laid out with style 0.
     */
    public static void drawFrameStyledAlt(Graphics g, int x, int y, int w, int h, int style) {
        Sprite sprite = null;

        switch (style) {
            case 2:
                borderSets[0] = bevelTilesB;
                borderSets[1] = bevelTilesB;
                borderSets[2] = bevelTilesA;
                borderSets[3] = bevelTilesA;
                sprite = ResourceCache.loadSprite(ResourceCache.SPRITE_FRAME_CORNERS);
                break;
            case 1:
                borderSets[0] = bevelTilesD;
                borderSets[1] = bevelTilesD;
                borderSets[2] = bevelTilesC;
                borderSets[3] = bevelTilesC;
                sprite = ResourceCache.loadSprite(ResourceCache.SPRITE_FRAME_CORNERS);
                break;
            case 0:
                borderSets[0] = pillTilesB;
                borderSets[1] = pillTilesB;
                borderSets[2] = pillTilesA;
                borderSets[3] = pillTilesA;
                sprite = ResourceCache.loadSprite(ResourceCache.SPRITE_PILL_CORNERS);
                break;
            default:
                sprite = null;
                break;
        }

        drawFrameTiles(g, x, y, w, h, borderSets, sprite, 0);
    }

    /**
     * Creates the label strip once; later calls return at once until releaseLabelBuffer clears it.
     * The new strip is filled with the panel background colour.
     */
    public static void ensureLabelBuffer() {
        if (labelImage != null) {
            return;
        }

        // Estimates two bytes per pixel. If free memory looks short, it trims the resource cache,
        // requests a collection and waits a second before allocating.
        if (Runtime.getRuntime().freeMemory() < stripWidth * stripHeight * 2) {
            ResourceCache.trimCache(true);
            System.gc();

            try {
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }
        }

        labelImage = Image.createImage(stripWidth, stripHeight);
        labelGraphics = labelImage.getGraphics();
        labelGraphics.setFont(Constants.FONT);
        labelGraphics.setColor(barBackColor);
        labelGraphics.fillRect(0, 0, stripWidth, stripHeight);
    }

    /**
     * Equals columnWidth times the number of opening steps, 2 * 3 = 6; drawLabelStrip treats any
     * value below it as still opening.
     */
    public static int labelCodesWidth() {
        return codesWidth(openHeights);
    }

    public static int codesWidth(byte[] codes) {
        return columnWidth * codes.length;
    }

    /**
     * Redraws every item from firstIndex into the strip, stepping by (stepX,stepY) from
     * (startX,startY) and using the second frame of the pair for the selected item. It then draws
     * the strip and the panel sprites to g. value selects an opening step or the fully open panel,
     * and ensureLabelBuffer must have run first.
     */
    public static void drawLabelStrip(Graphics g, int value, int selected, int x, int y, byte[] codes, int spriteId, int stepX, int stepY, int startX, int startY, int firstIndex) {
        labelGraphics.setColor(barBackColor);
        labelGraphics.fillRect(0, 0, stripWidth, stripHeight);
        Sprite label = ResourceCache.loadSprite(spriteId);
        int count = codes.length / 2;
        int curX = startX;
        int curY = startY;

        for (int i = firstIndex; i < count; i++) {
            if (i == selected) {
                label.drawFrameAt(labelGraphics, codes[i * 2 + 1], curX, curY);
            } else {
                label.drawFrameAt(labelGraphics, codes[i * 2], curX, curY);
            }

            curX += stepX;
            curY += stepY;
        }

        // While opening, only openHeight rows of the strip show and the rails and bottom piece
        // follow that height. Values 0-1 show 10 rows, 2-3 show 25 and 4-5 show 89. The clip is
        // reset to the full screen afterwards.
        if (value < labelCodesWidth()) {
            byte openHeight = openHeights[value / columnWidth];
            g.setClip(0, y + panelOffset, Constants.SCREEN_WIDTH, openHeight);
            g.drawImage(labelImage, x + textAscent, y + panelOffset, 0);
            g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            Sprite header = ResourceCache.loadSprite(ResourceCache.SPRITE_PANEL_TOP);
            header.drawFrameAt(g, x, y);
            Sprite rail = ResourceCache.loadSprite(ResourceCache.SPRITE_PANEL_LEFT);
            rail.drawRegion(g, x + 12, y + 15, 0, 0, 100, panelOffset + openHeight - 15);
            Sprite rail2 = ResourceCache.loadSprite(ResourceCache.SPRITE_PANEL_RIGHT);
            rail2.drawRegion(g, x + 84, y + 15, 0, 0, 100, panelOffset + openHeight - 15);
            Sprite tick = ResourceCache.loadSprite(ResourceCache.SPRITE_PANEL_BOTTOM);
            tick.drawFrameAt(g, x + 1, y + panelOffset + openHeight);
        } else {
            g.drawImage(labelImage, x + textAscent, y + panelOffset, 0);
            Sprite header = ResourceCache.loadSprite(ResourceCache.SPRITE_PANEL_TOP);
            header.drawFrameAt(g, x, y);
            Sprite rail = ResourceCache.loadSprite(ResourceCache.SPRITE_PANEL_LEFT);
            rail.drawFrameAt(g, x + 12, y + 15);
            Sprite rail2 = ResourceCache.loadSprite(ResourceCache.SPRITE_PANEL_RIGHT);
            rail2.drawFrameAt(g, x + 84, y + 15);
            Sprite tick = ResourceCache.loadSprite(ResourceCache.SPRITE_PANEL_BOTTOM);
            tick.drawFrameAt(g, x + 1, y + 100);
        }

    }

    /**
     * Stacks the four tileOrder items 23 px apart, starting 16 px in and 4 px down within the
     * strip.
     */
    public static void drawPanel(Graphics g, int value, int selected, int x, int y) {
        drawLabelStrip(g, value, selected, x, y, tileOrder, ResourceCache.SPRITE_PANEL_ICONS, 0, 23, 16, 4, 0);
    }

    /**
     * Dropping both references lets the next ensureLabelBuffer build a fresh strip; requires a new
     * ensure before drawLabelStrip is used again.
     */
    public static void releaseLabelBuffer() {
        labelImage = null;
        labelGraphics = null;
        System.gc();
    }

    /**
     * Nested fill bands inset 5 px horizontally and 3 px vertically, then cap frames 0 and 1 flush
     * with the left and right ends.
     */
    public static void drawBanner(Graphics g, int x, int y, int w, int h) {
        drawBarSegments(g, x + 5, y + 3, w - 10, h - 6, bannerFillTiles);
        Sprite caps = ResourceCache.loadSprite(ResourceCache.SPRITE_BANNER_CAPS);
        caps.drawFrameAt(g, 0, x, y);
        caps.drawFrameAt(g, 1, x + w - caps.width, y);
    }

    /**
     * Records colour and clip into the single static slot read by restoreGraphicsState.
     */
    private static void saveGraphicsState(Graphics g) {
        savedColor = g.getColor();
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();
    }

    private static void restoreGraphicsState(Graphics g) {
        g.setColor(savedColor);
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    /**
     * Draws a tile given in logical coordinates into the wrapped buffer. It splits the tile at
     * scrollX and scrollY into up to four clipped pieces and draws each one where that quadrant is
     * stored. Pieces with no width or height are skipped, so a tile that does not straddle a split
     * is drawn once.
     */
    private static void drawWrappedTile(Sprite sprite, int frame, int x, int y) {
        int w = sprite.width;
        int h = sprite.height;
        int ox;
        int oy;
        int sx;
        int sy;
        int cw;
        int ch;
        // unwrapped
        clipBounds[0] = Math.max(x, 0);
        clipBounds[1] = Math.max(y, 0);
        clipBounds[2] = Math.min(x + w, scrollX);
        clipBounds[3] = Math.min(y + h, scrollY);

        cw = clipBounds[2] - clipBounds[0];
        ch = clipBounds[3] - clipBounds[1];

        // Logical x below scrollX sits at x + bufferWidth - scrollX. For example, with width 176
        // and scrollX 40, logical 30..40 of a tile lands at 166..176.
        if (cw > 0 && ch > 0) {
            ox = clipBounds[0] - x;
            oy = clipBounds[1] - y;
            sx = clipBounds[0] + bufferWidth - scrollX;
            sy = clipBounds[1] + bufferHeight - scrollY;
            sprite.drawRegion(screenGraphics, frame, sx - ox, sy - oy, ox, oy, cw, ch);
        }

        // x wrap
        clipBounds[0] = Math.max(x, scrollX);
        clipBounds[1] = Math.max(y, 0);
        clipBounds[2] = Math.min(x + w, bufferWidth);
        clipBounds[3] = Math.min(y + h, scrollY);

        cw = clipBounds[2] - clipBounds[0];
        ch = clipBounds[3] - clipBounds[1];

        // Logical x at or past scrollX sits at x - scrollX, so the same tile's 40..46 part lands
        // at buffer 0..6.
        if (cw > 0 && ch > 0) {
            ox = clipBounds[0] - x;
            oy = clipBounds[1] - y;
            sx = clipBounds[0] - scrollX;
            sy = clipBounds[1] + bufferHeight - scrollY;
            sprite.drawRegion(screenGraphics, frame, sx - ox, sy - oy, ox, oy, cw, ch);
        }

        // y wrap
        clipBounds[0] = Math.max(x, 0);
        clipBounds[1] = Math.max(y, scrollY);
        clipBounds[2] = Math.min(x + w, scrollX);
        clipBounds[3] = Math.min(y + h, bufferHeight);

        cw = clipBounds[2] - clipBounds[0];
        ch = clipBounds[3] - clipBounds[1];

        if (cw > 0 && ch > 0) {
            ox = clipBounds[0] - x;
            oy = clipBounds[1] - y;
            sx = clipBounds[0] + bufferWidth - scrollX;
            sy = clipBounds[1] - scrollY;
            sprite.drawRegion(screenGraphics, frame, sx - ox, sy - oy, ox, oy, cw, ch);
        }

        // x y wrap
        clipBounds[0] = Math.max(x, scrollX);
        clipBounds[1] = Math.max(y, scrollY);
        clipBounds[2] = Math.min(x + w, bufferWidth);
        clipBounds[3] = Math.min(y + h, bufferHeight);

        cw = clipBounds[2] - clipBounds[0];
        ch = clipBounds[3] - clipBounds[1];

        if (cw > 0 && ch > 0) {
            ox = clipBounds[0] - x;
            oy = clipBounds[1] - y;
            sx = clipBounds[0] - scrollX;
            sy = clipBounds[1] - scrollY;
            sprite.drawRegion(screenGraphics, frame, sx - ox, sy - oy, ox, oy, cw, ch);
        }
    }

    /**
     * Draws the wrapped buffer to g in logical order, one quadrant per clip. Each image offset
     * undoes the storage shift; for example, the first quadrant draws at -(bufferWidth - scrollX),
     * so buffer column bufferWidth - scrollX appears at x 0. Each clip is limited to
     * left..left+width, top..top+height and the existing clip size, and the clip is left at the
     * last quadrant drawn.
     */
    public static void drawScrolledImage(Graphics g, int left, int top, int width, int height) {
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();

        if (scrollX - left > 0 && scrollY - top > 0) {
            g.setClip(Math.max(x, left), Math.max(y, top), Math.min(scrollX - left, w), Math.min(scrollY - top, h));
            g.drawImage(screenImage, -(bufferWidth - scrollX), -(bufferHeight - scrollY), 0);
        }

        if (left + width - scrollX > 0 && scrollY - top > 0) {
            g.setClip(Math.max(x, scrollX), Math.max(y, top), Math.min(left + width - scrollX, w),
                    Math.min(scrollY - top, h));
            g.drawImage(screenImage, scrollX, -(bufferHeight - scrollY), 0);
        }

        if (scrollX - left > 0 && top + height - scrollY > 0) {
            g.setClip(Math.max(x, left), Math.max(y, scrollY), Math.min(scrollX - left, w),
                    Math.min(top + height - scrollY, h));
            g.drawImage(screenImage, -(bufferWidth - scrollX), scrollY, 0);
        }

        if (left + width - scrollX > 0 && top + height - scrollY > 0) {
            g.setClip(Math.max(x, scrollX), Math.max(y, scrollY), Math.min(left + width - scrollX, w),
                    Math.min(top + height - scrollY, h));
            g.drawImage(screenImage, scrollX, scrollY, 0);
        }
    }

    /**
     * With scroll at zero the storage shift is zero, so logical and buffer coordinates match after
     * this.
     */
    public static void clearScreenBuffer() {
        scrollX = 0;
        scrollY = 0;
        screenGraphics.setColor(0);
        screenGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        screenGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Blacks out a logical rectangle in the wrapped buffer using the same four-quadrant mapping as
     * drawWrappedTile; the buffer's colour is left black.
     */
    private static void fillWrappedRect(int x, int y, int w, int h) {
        screenGraphics.setColor(0);

        // unwrapped
        clipBounds[0] = Math.max(x, 0);
        clipBounds[1] = Math.max(y, 0);
        clipBounds[2] = Math.min(x + w, scrollX);
        clipBounds[3] = Math.min(y + h, scrollY);

        int cw = clipBounds[2] - clipBounds[0];
        int ch = clipBounds[3] - clipBounds[1];
        int cx;
        int cy;
        if (cw > 0 && ch > 0) {
            cx = clipBounds[0] + bufferWidth - scrollX;
            cy = clipBounds[1] + bufferHeight - scrollY;
            screenGraphics.fillRect(cx, cy, cw, ch);
        }

        // x wrap
        clipBounds[0] = Math.max(x, scrollX);
        clipBounds[1] = Math.max(y, 0);
        clipBounds[2] = Math.min(x + w, bufferWidth);
        clipBounds[3] = Math.min(y + h, scrollY);

        cw = clipBounds[2] - clipBounds[0];
        ch = clipBounds[3] - clipBounds[1];
        if (cw > 0 && ch > 0) {
            cx = clipBounds[0] - scrollX;
            cy = clipBounds[1] + bufferHeight - scrollY;
            screenGraphics.fillRect(cx, cy, cw, ch);
        }

        // y wrap
        clipBounds[0] = Math.max(x, 0);
        clipBounds[1] = Math.max(y, scrollY);
        clipBounds[2] = Math.min(x + w, scrollX);
        clipBounds[3] = Math.min(y + h, bufferHeight);

        cw = clipBounds[2] - clipBounds[0];
        ch = clipBounds[3] - clipBounds[1];
        if (cw > 0 && ch > 0) {
            cx = clipBounds[0] + bufferWidth - scrollX;
            cy = clipBounds[1] - scrollY;
            screenGraphics.fillRect(cx, cy, cw, ch);
        }

        // x y wrap
        clipBounds[0] = Math.max(x, scrollX);
        clipBounds[1] = Math.max(y, scrollY);
        clipBounds[2] = Math.min(x + w, bufferWidth);
        clipBounds[3] = Math.min(y + h, bufferHeight);

        cw = clipBounds[2] - clipBounds[0];
        ch = clipBounds[3] - clipBounds[1];
        if (cw > 0 && ch > 0) {
            cx = clipBounds[0] - scrollX;
            cy = clipBounds[1] - scrollY;
            screenGraphics.fillRect(cx, cy, cw, ch);
        }
    }

    /**
     * Draws one line along the chosen edge: 0 left, 1 right, 2 top, 3 bottom. A negative edge or
     * colour draws nothing, which is how the -1 entries in the bevel tables are skipped. drawLine
     * includes both end points.
     */
    private static void drawLineEdge(Graphics g, int x, int y, int w, int h, int color, int edge) {
        if (edge < 0 || color < 0) {
            return;
        }

        g.setColor(color);

        switch (edge) {
            case 0:
                g.drawLine(x, y, x, y + h);
                break;
            case 1:
                g.drawLine(x + w - 1, y, x + w - 1, y + h);
                break;
            case 2:
                g.drawLine(x, y, x + w, y);
                break;
            case 3:
                g.drawLine(x, y + h - 1, x + w, y + h - 1);
                break;
        }

    }

    /**
     * Creates the cache image once, recording its offset and size for drawCacheBuffer. If free
     * memory is below two bytes per pixel, it requests a collection and waits four seconds first.
     */
    public static void ensureCacheBuffer(int offsetX, int offsetY, int width, int height) {
        if (cacheImage != null) {
            return;
        }

        if (Runtime.getRuntime().freeMemory() < width * height * 2) {
            System.gc();

            try {
                Thread.sleep(4000L);
            } catch (Exception ignored) {
            }
        }

        cacheWidth = width;
        cacheHeight = height;
        cacheOffsetX = offsetX;
        cacheOffsetY = offsetY;
        cacheImage = Image.createImage(width, height);
        cacheGraphics = cacheImage.getGraphics();
        cacheGraphics.setFont(Constants.FONT);
    }

    /**
     * Draws the cache image shifted by its stored offset within the given clip, then resets the
     * clip to the full screen.
     */
    public static void drawCacheBuffer(Graphics g, int offsetX, int offsetY, int clipX, int clipY, int clipWidth, int clipHeight) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(cacheImage, offsetX + cacheOffsetX, offsetY + cacheOffsetY, 0);
        g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
    }

    public static void fillRectColor(Graphics g, int left, int top, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(left, top, width, height);
    }

    /**
     * Each triple {colour, insetX, insetY} fills the rectangle shrunk by its insets on every side,
     * with later triples painted over earlier ones to form nested bands. For example,
     * bannerFillTiles gives four rectangles inset 0 to 3. Colour and clip are restored afterwards.
     */
    private static void drawBarSegments(Graphics g, int left, int top, int width, int height, int[] tiles) {
        if (tiles == null) {
            return;
        }

        saveGraphicsState(g);
        int total = tiles.length;
        int color = 0;

        for (int i = 0; i < total; i += 3) {
            int offsetX = tiles[i + 1];
            int offsetY = tiles[i + 2];
            int segX = left + offsetX;
            int segY = top + offsetY;
            int segW = width - 2 * tiles[i + 1];
            int segH = height - 2 * tiles[i + 2];

            // A colour of zero or below is skipped, so such a triple adds nothing.
            if ((color = tiles[i + 0]) > 0) {
                fillRectColor(g, segX, segY, segW, segH, color);
            }
        }

        restoreGraphicsState(g);
    }

    /**
     * Draws edge lines from four triple tables between the corner sprites, then the four corners
     * in the order top-left, top-right, bottom-left, bottom-right. A null sprite means corners of
     * size zero, so the lines run the full length. Graphics state is restored at the end.
     */
    private static void drawFrameTiles(Graphics g, int left, int top, int width, int height, int[][] tiles, Sprite sprite, int style) {
        saveGraphicsState(g);
        int spriteWidth = 0;
        int spriteHeight = 0;

        if (sprite != null) {
            spriteWidth = sprite.width;
            spriteHeight = sprite.height;
        }

        int totalSets = tiles.length;

        for (int i = 0; i < totalSets; i++) {
            int[] set;

            if ((set = tiles[i]) != null) {
                for (int j = 0; j < set.length; j += 3) {
                    int x;
                    int y;
                    int w;
                    int h;
                    x = y = w = h = 0;

                    // Left and right lines are inset by dx and run between the corners. For
                    // example, dx 1 puts the left line at left+1 and, through edge 1's x + w - 1,
                    // the right line at left+width-2. Top and bottom lines mirror this with dy.
                    switch (i) {
                        case 1:
                        case 0:
                            x = left + set[j + 1];
                            y = top + spriteHeight + set[j + 2];
                            w = width - 2 * set[j + 1];
                            h = height - 2 * (spriteHeight + set[j + 2]);
                            break;
                        case 2:
                        case 3:
                            x = left + spriteWidth + set[j + 1];
                            y = top + set[j + 2];
                            w = width - 2 * (spriteWidth + set[j + 1]);
                            h = height - 2 * set[j + 2];
                            break;
                    }

                    drawLineEdge(g, x, y, w, h, set[j + 0], i);
                }
            }
        }

        if (sprite != null) {
            switch (style) {
                case 0:
                default:
                    sprite.drawFrameAt(g, 0, left, top);
                    sprite.drawFrameAt(g, 1, left + width - spriteWidth, top);
                    sprite.drawFrameAt(g, 2, left, top + height - spriteHeight);
                    sprite.drawFrameAt(g, 3, left + width - spriteWidth, top + height - spriteHeight);
                    break;
            }
        }

        restoreGraphicsState(g);
    }

    /**
     * Draws the character LINE_ASCENT below y. With shadow set, four shadow copies offset one
     * pixel up, down, left and right go underneath. Colour and clip are restored afterwards.
     */
    public static void drawCharShadowed(Graphics g, char ch, int x, int y, boolean shadow) {
        saveGraphicsState(g);

        if (shadow) {
            int old = g.getColor();
            g.setColor(shadowColor);
            g.drawChar(ch, x, y + Constants.LINE_ASCENT + 1, 0);
            g.drawChar(ch, x, y + Constants.LINE_ASCENT - 1, 0);
            g.drawChar(ch, x + 1, y + Constants.LINE_ASCENT, 0);
            g.drawChar(ch, x - 1, y + Constants.LINE_ASCENT, 0);
            g.setColor(old);
        }

        g.drawChar(ch, x, y + Constants.LINE_ASCENT, 0);
        restoreGraphicsState(g);
    }

    /**
     * String version of drawCharShadowed with the same shadow offsets and restore.
     */
    public static void drawStringShadowed(Graphics g, String text, int x, int y, boolean shadow) {
        saveGraphicsState(g);

        if (shadow) {
            int old = g.getColor();
            g.setColor(shadowColor);
            g.drawString(text, x, y + Constants.LINE_ASCENT + 1, 0);
            g.drawString(text, x, y + Constants.LINE_ASCENT - 1, 0);
            g.drawString(text, x + 1, y + Constants.LINE_ASCENT, 0);
            g.drawString(text, x - 1, y + Constants.LINE_ASCENT, 0);
            g.setColor(old);
        }

        g.drawString(text, x, y + Constants.LINE_ASCENT, 0);
        restoreGraphicsState(g);
    }

    /**
     * Cache image and its placement, set by ensureCacheBuffer and read by drawCacheBuffer.
     */
    public static Image cacheImage;
    public static Graphics cacheGraphics;
    public static int cacheOffsetX;
    public static int cacheOffsetY;
    public static int cacheWidth;
    public static int cacheHeight;
    public static int[] gradientColors = { 16777215, 4106233, 14570487, 16358732 };
    /**
     * Triples of {colour, insetX, insetY} for drawBarSegments, each band inset one pixel further
     * than the last.
     */
    private static int[] bannerFillTiles = { 6901532, 0, 0, 11767885, 1, 1, 13088377, 2, 2, 15984308, 3, 3 };
    public static int[] frameColors = { 4142879, 0, 0 };
    /**
     * Edge tables of {colour, dx, dy} triples for drawFrameTiles. Each leading -1 entry is
     * skipped, and each following line steps one pixel further inward on its axis.
     */
    public static final int[] bevelTilesA = { -1, 0, 0, 1516802, 0, 1, 14014546, 0, 2, 1516802, 0, 3, 11050062, 0, 4 };
    public static final int[] bevelTilesB = { -1, 0, 0, 1516802, 1, 0, 14014546, 2, 0, 9280300, 3, 0, 1516802, 4, 0,
            11050062, 5, 0 };
    public static final int[] pillFillTilesA = { 15129228, 0, 0 };
    public static final int[] pillFillTilesB = { 11969894, 0, 0 };
    /**
     * Pill border tables in the same triple format, four lines each stepping one pixel inward.
     */
    public static final int[] pillTilesA = { 1516802, 0, 0, 14014546, 0, 1, 1516802, 0, 2, 9009714, 0, 3 };
    public static final int[] pillTilesB = { 1516802, 0, 0, 14014546, 1, 0, 1516802, 2, 0, 9009714, 3, 0 };

    public static final int[] bevelTilesC = { -1, 0, 0, 1516802, 0, 1, 14014546, 0, 2, 1516802, 0, 3, 11050062, 0, 4 };

    public static final int[] bevelTilesD = { -1, 0, 0, 1516802, 1, 0, 14014546, 2, 0, 9280300, 3, 0, 1516802, 4, 0,
            11050062, 5, 0 };

    /**
     * Restored by ')' in wrapped text and set at the start of each wrapped draw.
     */
    public static int textColor = 16777215; // ffffff

    public static int highlightColor = 16773250;

    public static int accentColor = 5693665;

    public static int shadowColor = 8152333;

    /**
     * Clearing screenImage makes the next createScreenBuffer call build and clear a new buffer.
     */
    public static void releaseScreenBuffer() {
        screenImage = null;
        screenGraphics = null;
    }

    /**
     * Moves the split point and wraps it back by one buffer size when it passes either end. For
     * example, width 176, scrollX 170 and a step of 10 give 180, which wraps to 4. Steps up to one
     * buffer size in either direction come back within 0..bufferWidth.
     */
    public static void scrollBy(int x, int y) {
        scrollX += x;
        scrollY += y;
        if (scrollX > bufferWidth) {
            scrollX -= bufferWidth;
        } else if (scrollX < 0) {
            scrollX += bufferWidth;
        }

        if (scrollY > bufferHeight) {
            scrollY -= bufferHeight;
        } else if (scrollY < 0) {
            scrollY += bufferHeight;
        }

    }

    /**
     * Builds the screen-sized buffer only when none exists. If memory looks short, it requests a
     * collection and waits four seconds. The new buffer is cleared so scroll starts at zero on a
     * black image.
     */
    public static void createScreenBuffer() {
        if (screenImage == null) {
            bufferWidth = Constants.SCREEN_WIDTH;
            bufferHeight = Constants.SCREEN_HEIGHT;

            if (Runtime.getRuntime().freeMemory() < bufferWidth * bufferHeight * 2) {
                System.gc();

                try {
                    Thread.sleep(4000L);
                } catch (Exception ignored) {
                }
            }

            screenImage = Image.createImage(bufferWidth, bufferHeight);
            screenGraphics = screenImage.getGraphics();
            screenGraphics.setFont(Constants.FONT);
            clearScreenBuffer();
        }
    }
}
