/*
 * Shows one message at a time, either as a timed box centred on screen or as a two-line box at the
 * bottom that types its text and waits for a key, optionally ending in a row of choices. show sets
 * up the text and geometry, update runs once per frame to handle timing and keys, and paint draws
 * the box. paint writes typed characters into ScreenRenderer's cache buffer so earlier characters
 * stay drawn. While visible it holds one count in both owner.busyCount and owner.fadeCount,
 * released on close, and closing with choices stores the picked index in owner.selectedChoice.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageBox
{
    public GameScreen owner;
    private boolean visible;
    public int boxX;
    public int boxY;
    private int textWidth;
    private int textHeight;
    public int dialogX;
    public int dialogY;
    public int dialogWidth;
    public int dialogHeight;
    private String text;
    private String options;
    private Vector optionList;
    /**
     * Index into optionList, kept within 0 to size-1 by update.
     */
    private int selected;
    private boolean centered;
    private int iconId;
    /**
     * True while paint is still revealing characters of the current page; false while a full or
     * finished page waits for a key.
     */
    private boolean typing;
    private int tick;
    private int timer;
    private int lineCount;
    /**
     * False until paint has redrawn the frame into the cache buffer for the current page; clearing
     * it wipes the earlier page's characters.
     */
    private boolean rendered;
    /**
     * Position in text of the next character paint handles.
     */
    private int charIndex;
    /**
     * Pen position inside the cache buffer for the next character.
     */
    private int lineX;
    private int lineY;
    private int textLength;
    /**
     * Lines wrapped so far on the current page; reaching 2 ends the page.
     */
    private int pageLine;
    /**
     * Colour of the next character, switched by '(' and ')' in the text.
     */
    private int color;

    public MessageBox(final GameScreen g)
    {
        visible = false;
        optionList = new Vector();
        rendered = false;
        charIndex = 0;
        lineX = 0;
        lineY = 0;
        textLength = 0;
        pageLine = 0;
        color = 0;
        owner = g;
        // Sizes the shared cache buffer for the bottom box: screen width less 8, and two text
        // lines plus 8 high. With lineHeight 14 that gives 36 pixels.
        final int contentH = 2 * Constants.lineHeight;
        final int h = 16 + contentH - 8;
        ScreenRenderer.ensureCacheBuffer(4, 4, Constants.screenWidth - 0 - 8, h);
    }

    public final boolean isHidden()
    {
        if (!visible)
        {
            return true;
        }
        return false;
    }

    public final void show(final String name, final int iconId, final String content, final String opts, final boolean ctr)
    {
        // A message that is already showing is kept, and the new one is dropped rather than
        // queued.
        if (visible)
        {
            return;
        }
        this.iconId = iconId;
        ++owner.busyCount;
        ++owner.fadeCount;
        final StringBuffer buf = new StringBuffer();
        if (name != null)
        {
            // The speaker name is wrapped in '(' and ')', which paint turns into the highlight
            // colour, and is followed by a full-width colon.
            buf.append('(').append(name).append('\uff1a').append(')');
        }
        if (content.length() > 0)
        {
            buf.append(content);
        }
        text = buf.toString();
        options = opts;
        centered = ctr;
        typing = true;
        visible = true;
        timer = 0;
        textLength = text.length();
        lineY = (lineX = (pageLine = 0));
        lineX = 0;
        charIndex = 0;
        rendered = false;
        // Typing starts in the plain text colour even if an earlier message ended inside a
        // highlight.
        color = ScreenRenderer.textColor;
        if (ctr)
        {
            // Centred boxes measure only the content, not the name prefix. A single line shrinks
            // the box to the text: on a 240-wide screen with content 100 wide, the box is 116 wide
            // at x 62.
            lineCount = ScreenRenderer.countLines(content, Constants.screenWidth - 16);
            if (lineCount > 1)
            {
                textWidth = Constants.screenWidth - 16;
                textHeight = lineCount * Constants.lineHeight;
            }
            else
            {
                textWidth = ScreenRenderer.textWidth(content);
                textHeight = Constants.lineHeight;
            }
            dialogWidth = textWidth + 16;
            dialogHeight = textHeight + 16;
            dialogX = (Constants.screenWidth - dialogWidth) / 2;
            dialogY = (Constants.screenHeight - dialogHeight) / 2;
            boxX = dialogX + 8;
            boxY = dialogY + 8;
        }
        else
        {
            // The bottom box is full width, two lines tall plus 8 pixels of padding on each side,
            // and sits against the bottom edge.
            final int contentH = 2 * Constants.lineHeight;
            textHeight = contentH;
            dialogHeight = textHeight + 16;
            dialogWidth = Constants.screenWidth - 0;
            textWidth = dialogWidth - 8 - 8;
            dialogX = 0;
            dialogY = Constants.screenHeight - dialogHeight - 0;
            boxX = dialogX + 8;
            boxY = dialogY + 8;
        }
        if (opts != null)
        {
            // With hints on, the name and content are replaced by the hint string, so the page
            // shows the hint above the choices.
            if (GameConfig.hintsEnabled)
            {
                if (Constants.useEnglish)
                {
                    text = ResourceCache.getString(ResourceCache.STR_CHOICE_HINT_EN);
                }
                else
                {
                    text = ResourceCache.getString(ResourceCache.STR_CHOICE_HINT);
                }
                textLength = text.length();
            }
            // options are separated by '|'
            optionList.removeAllElements();
            int start = 0;
            for (int j = 0; j < opts.length(); ++j)
            {
                if (opts.charAt(j) == '|')
                {
                    optionList.addElement(opts.substring(start, j));
                    start = j + 1;
                }
            }
            // The part after the last '|' is added too, so Yes|No gives two options and a trailing
            // '|' gives an empty last option.
            optionList.addElement(opts.substring(start, opts.length()));
            selected = 0;
        }
    }

    public final void update()
    {
        if (!visible)
        {
            return;
        }
        boolean finished = false;
        // A centred box ignores keys and closes by itself once timer passes frameDelay*16/10; with
        // frameDelay 10 it closes on the 17th update.
        if (centered)
        {
            ++timer;
            if (timer > Constants.frameDelay * 16 / 10)
            {
                finished = true;
            }
        }
        else if (!typing)
        {
            // Key 6 turns the page; when choices are shown with hints on, key 0 is used instead.
            int pressKey = 6;
            if ((options != null) && GameConfig.hintsEnabled)
            {
                pressKey = 0;
            }
            if (KeyState.isPressed(pressKey))
            {
                typing = true;
                // If the page ended at the last character the message closes. Otherwise the pen is
                // reset and typing resumes at charIndex, the character that did not fit.
                if (charIndex + 1 >= textLength)
                {
                    finished = true;
                }
                else
                {
                    lineX = 0;
                    lineY = 0;
                    pageLine = 0;
                }
                rendered = false;
                // Keys are cleared after each handled press so the same press is not acted on
                // again.
                KeyState.clearAll();
            }
            if (options != null)
            {
                if (KeyState.isPressed(4))
                {
                    // Keys 4 and 5 decrease and increase the selection, clamped at both ends.
                    if (--selected < 0)
                    {
                        selected = 0;
                    }
                    KeyState.clearAll();
                }
                if (KeyState.isPressed(5))
                {
                    if (++selected >= optionList.size())
                    {
                        selected = optionList.size() - 1;
                    }
                    KeyState.clearAll();
                }
            }
        }
        if (finished)
        {
            // Only messages with choices write selectedChoice.
            if (options != null)
            {
                owner.selectedChoice = selected;
            }
            visible = false;
            --owner.busyCount;
            --owner.fadeCount;
        }
        // tick counts visible updates and drives the pointer and arrow animations.
        ++tick;
    }

    public final void paint(final Graphics g)
    {
        if (!visible)
        {
            return;
        }
        final Graphics sg = ScreenRenderer.cacheGraphics;
        // A new page redraws the frame into the cache, erasing the previous page's characters.
        if (!rendered)
        {
            ScreenRenderer.drawFrame(sg, 0, 0, ScreenRenderer.cacheWidth, ScreenRenderer.cacheHeight);
            rendered = true;
        }
        g.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
        paintIcon(g);
        g.setColor(ScreenRenderer.textColor);
        if (centered)
        {
            ScreenRenderer.drawFrame(g, dialogX + 3, dialogY + 3, dialogWidth - 6, dialogHeight - 6);
            // Centred messages are drawn straight to the screen every frame, skipping typing and
            // the cache.
            ScreenRenderer.drawWrappedText(text, textWidth, 0, lineCount, g, boxX, boxY, Constants.shadowText);
            ScreenRenderer.drawFrameStyled(g, dialogX, dialogY, dialogWidth, dialogHeight, 1);
            return;
        }
        if (typing)
        {
        // draws one character per frame; '(' and ')' toggle the highlight colour, '|' fills the line
        typeLoop:
            for (int i = charIndex; i < textLength; ++i)
            {
                final char c = text.charAt(i);
                switch (c)
                {
                    // Quote marks are skipped and never drawn.
                    case '"':
                        continue;
                    case '(':
                        color = ScreenRenderer.highlightColor;
                        continue;
                    case ')':
                        color = ScreenRenderer.textColor;
                        continue;
                    case '|':
                        // '|' advances the pen by a full line width, so the next drawn character
                        // wraps to a new line.
                        lineX += textWidth;
                        continue;
                    default:
                        // A character that would pass the right edge wraps to a new line. Reaching
                        // the third line ends the page, leaving charIndex on this character so the
                        // next page starts with it.
                        if (lineX + Constants.charSpacing > textWidth)
                        {
                            ++pageLine;
                            if (pageLine >= 2)
                            {
                                charIndex = i;
                                typing = false;
                                break typeLoop;
                            }
                            lineX = 0;
                            lineY += Constants.lineHeight;
                        }
                        sg.setColor(color);
                        // The character is drawn into the cache 4 pixels in from the pen.
                        // drawCharShadowed is the fallback when drawCharOrGlyph reports that it
                        // did not draw.
                        if (!ScreenRenderer.drawCharOrGlyph(c, sg, lineX + 8 - 4, lineY + 8 - 4, Constants.shadowText))
                        {
                            ScreenRenderer.drawCharShadowed(sg, c, lineX + 8 - 4, lineY + 8 - 4, Constants.shadowText);
                        }
                        lineX += ScreenRenderer.charWidth(c, true);
                        charIndex = i;
                        // Only one visible character is drawn per paint; control characters before
                        // it are used up in the same pass.
                        break typeLoop;
                }
            }
        }
        if (typing)
        {
            // Steps past the drawn character, or stops typing if it was the last one, leaving
            // charIndex at textLength-1, which update reads as the end.
            if (charIndex < textLength - 1)
            {
                ++charIndex;
            }
            else
            {
                typing = false;
            }
        }
        // Copies the cached text area onto the screen each frame.
        ScreenRenderer.drawCacheBuffer(g, dialogX, dialogY, dialogX, dialogY, dialogWidth, dialogHeight);
        if (!typing && (options != null))
        {
            // Choices sit one line below the last typed line, laid out left to right with 8 pixels
            // between them.
            final int optY = boxY + lineY + Constants.lineHeight;
            int x = boxX;
            for (int j = 0; j < optionList.size(); ++j)
            {
                final String t = (String) optionList.elementAt(j);
                final int tw = ScreenRenderer.textWidth(t);
                if (j == selected)
                {
                    g.setColor(5693665);
                    ScreenRenderer.drawStringShadowed(g, t, x + 4, optY, Constants.shadowText);
                    final Sprite sp = ResourceCache.loadSprite(ResourceCache.TARGET_POINTER_RIGHT);
                    // The pointer sits left of the selected choice and shifts by tick/5%4, moving
                    // one pixel every 5 ticks over a 4-pixel cycle.
                    sp.draw(g, x + 4 - sp.width + tick / 5 % 4, optY + (Constants.fontHeight + 2 - sp.height) / 2);
                }
                else
                {
                    g.setColor(ScreenRenderer.textColor);
                    ScreenRenderer.drawStringShadowed(g, t, x + 4, optY, Constants.shadowText);
                }
                x += tw + 8;
            }
        }
        ScreenRenderer.drawFrameStyled(g, dialogX, dialogY, dialogWidth, dialogHeight, 0);
        if (!centered && !typing && (options == null))
        {
            // A bobbing arrow marks a page that waits for the page key with no choices.
            final int offset = tick % 4;
            final Sprite arrow = ResourceCache.loadSprite(ResourceCache.NEXT_ARROW);
            arrow.draw(g, (Constants.screenWidth - arrow.width) / 2, Constants.screenHeight - arrow.height + offset);
        }
    }

    private void paintIcon(final Graphics g)
    {
        // Icon ids map to sprites 3000+iconId. Ids up to 10 sit at the left edge and larger ones
        // at the right, overlapping the box top by one pixel.
        if (iconId > 0)
        {
            final Sprite sp = ResourceCache.loadSprite(3000 + iconId);
            sp.draw(g, (iconId <= 10) ? 0 : (Constants.screenWidth - sp.width), dialogY - sp.height + 1);
        }
    }

    /**
     * Height of the bottom box, matching the dialogHeight that show sets for non-centred messages.
     */
    public static int getHeight()
    {
        final int contentH = 2 * Constants.lineHeight;
        return 16 + contentH;
    }
}
