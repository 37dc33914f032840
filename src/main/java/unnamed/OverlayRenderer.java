/*
 * Draws per-frame screen overlays from public static state that other code sets: a full-screen
 * color flash, fading and fixed black bars, a spotlight around the hero, a framed menu, a timed
 * splash message and column wipes. paintOverlay and paintFront are the two entry points. Each
 * resets the clip to the full screen and calls its draw steps in a fixed order, so later steps
 * paint over earlier ones. Each step advances its own counter once per call, so an effect moves
 * forward one step per painted frame. setGame must be called before painting, because most steps
 * read the game's view, scene or busy counters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OverlayRenderer {

    /**
     * Game screen shared with the draw steps: they read currentView and the scene's hero and
     * camera, and finished effects decrement its busyCount and fadeCount.
     */
    private static GameScreen game;

    
    // -- message display --
    public static String[] messageLines;
    /**
     * messageLines are shown from index 2 on, so the first two entries never appear; messageTimer
     * counts the frames left, and drawSplashMessage lowers it by one per call and clears the lines
     * when it runs out.
     */
    public static int messageTimer;

    // -- menu list --
    public static String[] menuLines;
    /**
     * Pixel width of the menu text, used to center every menu line inside the frame.
     */
    public static int menuWidth;

    // -- wipe transition --
    public static int wipeProgress;      // non-zero while a wipe runs, the sign picks the direction

    // -- fade (top/bottom black bars) --
    public static boolean fadingIn;
    /**
     * fadingIn picks whether fadeLevel rises or falls by one per frame; drawFadeBars keeps it in
     * 0..7, and each bar is fadeLevel * 3 pixels tall, so at most 21.
     */
    public static int fadeLevel;

    // -- letterbox bars --
    public static boolean barsActive;

    
    // -- screen flash --
    public static int flashTimer;
    /**
     * Frames left for the flash and its RGB fill; it is drawn first in paintOverlay, so the bars
     * and spotlight appear over it.
     */
    public static int flashR, flashG, flashB;

    // -- highlight box --
    public static boolean highlightActive = false;
    /**
     * Half-size of the spotlight square in 16-pixel tiles; the default 6 gives 96 pixels each side
     * of the hero's center, a 192-pixel square.
     */
    public static int highlightRadius = 6;

    // -- splash screen --
    public static int splashSprite = -1;
    /**
     * Each frame an axis whose offset differs from its target moves by its step, so the target is
     * only reached when the distance is a whole multiple of the step.
     */
    public static int splashOffsetX, splashTargetX;
    public static int splashOffsetY, splashTargetY;
    public static int splashStepX, splashStepY;
    public static int menuStyle = 2;

    private OverlayRenderer() {
    }

    public static void setGame(GameScreen game) {
        OverlayRenderer.game = game;
    }

    /**
     * Except for the flash, these steps draw only when the game's currentView is 4.
     */
    public static void paintOverlay(Graphics g) {
        g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
        flashScreen(g);
        drawFadeBars(g);
        drawLetterBars(g);
        drawHighlightBox(g);
    }

    /**
     * Only one wipe draws in a frame, since wipeProgress cannot be both positive and negative.
     */
    public static void paintFront(Graphics g) {
        g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
        drawMenuList(g);
        drawSplashMessage(g);
        drawWipeRight(g);
        drawWipeLeft(g);
    }

    private static void flashScreen(Graphics g) {
        if (flashTimer > 0) {
            flashTimer--;
            g.setColor(flashR, flashG, flashB);
            g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
        }
    }

    /**
     * fadeLevel moves even when the bars are not drawn, so a fade keeps progressing while another
     * view is shown.
     */
    private static void drawFadeBars(Graphics g) {
        if (fadingIn) {
            fadeLevel++;
        } else {
            fadeLevel--;
        }
        fadeLevel = SaveManager.clamp(fadeLevel, 7);

        if (fadeLevel > 0 && game.currentView == 4) {
            // Example: level 4 gives a 12-pixel black bar at the top and another at the bottom.
            int h = fadeLevel * 3;
            g.setColor(0);
            g.fillRect(0, 0, Constants.SCREEN_WIDTH, h);
            g.fillRect(0, Constants.SCREEN_HEIGHT - h, Constants.SCREEN_WIDTH, h);
        }
    }

    private static void drawLetterBars(Graphics g) {
        if (barsActive && game.currentView == 4) {
            // The bars leave a 96-pixel band in the middle; a screen height H gives two bars of (H
            // - 96) / 2 pixels each.
            int h = (Constants.SCREEN_HEIGHT - 96) / 2;
            g.setColor(0);
            g.fillRect(0, 0, Constants.SCREEN_WIDTH, h);
            g.fillRect(0, Constants.SCREEN_HEIGHT - h, Constants.SCREEN_WIDTH, h);
        }
    }

    private static void drawHighlightBox(Graphics g) {
        if (highlightActive && game.currentView == 4) {
            g.setColor(0);

            Actor hero = game.scene.getActor(0);
            // Hero's center on screen: map pixel position plus camera offset plus 8, half of a
            // 16-pixel tile.
            int cx = hero.pixelX + game.scene.cameraX + 8;
            int cy = hero.pixelY + game.scene.cameraY + 8;
            int hw = highlightRadius * 16;
            // Top and left are pulled to 0 or beyond, right and bottom to the screen edge or
            // beyond, so the dark fill still reaches every edge when the square sticks out past
            // it.
            int top = Math.min(0, cy - hw);
            int left = Math.min(0, cx - hw);
            int right = Math.max(Constants.SCREEN_WIDTH, cx + hw);
            int bottom = Math.max(Constants.SCREEN_HEIGHT, cy + hw);

            // Strips left and right of the square, then bands above and below it, leave only the
            // square around the hero uncovered.
            g.fillRect(left, top, cx - hw - left, 320);
            g.fillRect(cx + hw, top, right - (cx + hw), 320);
            g.fillRect(0, top, 240, cy - hw);
            g.fillRect(0, cy + hw, 240, bottom);

            // Frames 0 to 3 of the corner sprite go into the square's top-left, top-right,
            // bottom-left and bottom-right 16-pixel corners.
            Sprite spr = ResourceCache.loadSprite(ResourceCache.SPOTLIGHT_CORNERS);
            spr.draw(g, 0, cx - hw, cy - hw);
            spr.draw(g, 1, cx + hw - 16, cy - hw);
            spr.draw(g, 2, cx - hw, cy + hw - 16);
            spr.draw(g, 3, cx + hw - 16, cy + hw - 16);
        }
    }

    /**
     * While messageTimer is positive, blanks the whole screen, draws the optional sprite sliding
     * toward its target, then the message lines.
     */
    private static void drawSplashMessage(Graphics g) {
        if (messageTimer > 0) {
            g.setColor(0);
            g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);

            // A value of 0 or the default -1 means no sprite is drawn.
            if (splashSprite > 0) {
                Sprite spr = ResourceCache.loadSprite(splashSprite);

                if (splashTargetX != splashOffsetX) {
                    splashOffsetX += splashStepX;
                }
                if (splashTargetY != splashOffsetY) {
                    splashOffsetY += splashStepY;
                }

                int x = (Constants.SCREEN_WIDTH - spr.width) / 2;
                int y = (Constants.SCREEN_HEIGHT - spr.height) / 2;
                spr.draw(g, x + splashOffsetX, y + splashOffsetY);
            }

            g.setColor(ScreenRenderer.textColor);
            // The block height from the lines after index 1 centers the text vertically, and each
            // line is centered horizontally by its own text width.
            int blockH = (messageLines.length - 2) * Constants.LINE_HEIGHT;
            for (int i = 2; i < messageLines.length; i++) {
                ScreenRenderer.drawWrappedText(messageLines[i], 999, 0, 0, g,
                        (Constants.SCREEN_WIDTH - ScreenRenderer.textWidth(messageLines[i])) / 2,
                        (Constants.SCREEN_HEIGHT - blockH) / 2 + (i - 2) * (Constants.ROW_HEIGHT + 5) - 3,
                        Constants.SHADOW_TEXT);
            }

            // The pre-decrement means a timer of N shows N frames; on the last one the busy and
            // fade counts held for the message are released.
            if (--messageTimer <= 0) {
                game.busyCount--;
                game.fadeCount--;
                messageLines = null;
            }
        }
    }

    /**
     * While wipeProgress is negative, the right part of each 16-pixel column stays black and
     * shrinks by 4 pixels per frame, each column starting one frame after the one on its left, so
     * the view opens from left to right.
     */
    private static void drawWipeLeft(Graphics g) {
        if (wipeProgress < 0) {
            g.setColor(0);
            g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            int cols = Constants.SCREEN_WIDTH / 16;
            for (int i = 0; i < cols; i++) {
                int right = (i + 1) * 16;
                // Example: at wipeProgress -2, column 0 has 8 pixels cleared and 8 black, column 1
                // has 4 cleared, column 2 is still fully black.
                int bar = (-wipeProgress - i) * 4;
                if (bar > 16) {
                    bar = 16;
                }
                if (bar < 0) {
                    bar = 0;
                }
                int gap = 16 - bar;
                if (gap > 0) {
                    g.fillRect(right - gap, 0, gap, Constants.SCREEN_HEIGHT);
                }
            }
            // Ends when the counter reaches -(cols + 5), e.g. -20 for 15 columns; it is then reset
            // to 0 and the busy and fade counts are released.
            if (--wipeProgress == -cols - 5) {
                wipeProgress = 0;
                game.busyCount--;
                game.fadeCount--;
            }
        }
    }

    /**
     * While wipeProgress is positive, a black bar grows from each column's left edge by 4 pixels
     * per frame, each column one frame behind its left neighbour, so the view closes from left to
     * right.
     */
    private static void drawWipeRight(Graphics g) {
        if (wipeProgress > 0) {
            g.setColor(0);
            g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            int cols = Constants.SCREEN_WIDTH / 16;
            for (int i = 0; i < cols; i++) {
                int x = i * 16;
                int bar = (wipeProgress - i) * 4;
                if (bar > 16) {
                    bar = 16;
                }
                if (bar > 0) {
                    g.fillRect(x, 0, bar, Constants.SCREEN_HEIGHT);
                }
            }
            // At cols + 5 the busy and fade counts are released, but wipeProgress stays positive
            // and keeps counting, so the full black cover goes on drawing until other code changes
            // it.
            if (++wipeProgress == cols + 5) {
                game.busyCount--;
                game.fadeCount--;
            }
        }
    }

    /**
     * Draws menuLines from index 1 in a full-width frame placed just above the message box.
     */
    private static void drawMenuList(Graphics g) {
        if (menuLines != null) {
            g.setColor(ScreenRenderer.textColor);
            int w = Constants.SCREEN_WIDTH - 16;
            // One LINE_HEIGHT per shown line plus 16 pixels of padding: 4 entries show 3 lines and
            // make the box 3 * LINE_HEIGHT + 16 tall.
            int h = (menuLines.length - 1) * Constants.LINE_HEIGHT + 16;
            int y = Constants.SCREEN_HEIGHT - h - MessageBox.getHeight();
            int textY = y + 8;
            ScreenRenderer.drawFrame(g, 0, y, Constants.SCREEN_WIDTH, h);
            for (int i = 1; i < menuLines.length; i++) {
                ScreenRenderer.drawStringShadowed(g, menuLines[i],
                        8 + (w - menuWidth) / 2,
                        textY + (i - 1) * Constants.LINE_HEIGHT,
                        Constants.SHADOW_TEXT);
            }
            ScreenRenderer.drawFrameStyled(g, 0, y, Constants.SCREEN_WIDTH, h, 0);
        }
    }
}
