/*
 * Reveals lines of text one character at a time, centred on screen, for a GameScreen that it marks
 * busy while shown. Callers run start, then appendLine for each line, then layout; each frame then
 * calls update to advance the cursor and paint to draw. With a non-zero delay, paint draws only
 * the newly revealed character and never redraws earlier ones. With zero delay it draws the whole
 * text in one pass. After the last character a hold period runs, then finish releases the owner's
 * counters and drops the text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Vertical text: characters run top to bottom, lines advance from right to left.
public final class TypewriterText {

   public GameScreen owner;
   public StringBuffer text;
   public int textX;
   public int textY;
   public int lineIndex;
   public int lineCount;
   public int[] lineLengths;
   public int lineCharIndex;
   public int charTotal;
   public int delay;
   public int frameTimer;
   public boolean finished;
   public boolean active;
   private int curX;
   private int curY;
   private boolean dirty = false;
   /**
    * Static, so the values from the most recently constructed instance apply to every instance.
    */
   private static int charWidth;
   private static int lineHeight;

   /**
    * Picks the widest column step (columnSize plus 10, 5 or 3) that fits seven columns across, and
    * lineSize plus 4 if eight rows fit down, else plus 3. Example: columnSize 12 on a 176-wide
    * screen: 22 * 7 = 154 fits, so charWidth is 22.
    */
   public TypewriterText(GameScreen owner) {
      this.owner = owner;
      this.active = false;
      if(Constants.screenWidth >= (Constants.columnSize + 10) * 7) {
         charWidth = Constants.columnSize + 10;
      } else if(Constants.screenWidth >= (Constants.columnSize + 5) * 7) {
         charWidth = Constants.columnSize + 5;
      } else {
         charWidth = Constants.columnSize + 3;
      }

      if(Constants.screenHeight >= (Constants.lineSize + 4) * 8) {
         lineHeight = Constants.lineSize + 4;
      } else {
         lineHeight = Constants.lineSize + 3;
      }

   }

   /**
    * maxLines bounds how many appendLine calls fit; one more throws from the lineLengths array.
    */
   public final void start(int maxLines, int delay) {
      this.lineCount = 0;
      this.lineLengths = new int[maxLines];
      this.delay = delay;
      this.text = new StringBuffer();
      this.lineIndex = 0;
      this.charTotal = 0;
      this.lineCharIndex = 0;
      this.finished = false;
   }

   /**
    * Centres the block: width is lines times charWidth, height is longest line times lineHeight.
    * Example: a 176-wide screen with 3 columns of 22 (66 wide) gives right = 176 - 55 = 121. Each
    * call raises the owner's counters once and only finish lowers them.
    */
   public final void layout() {
      int longest = 0;

      for(int n = 0; n < this.lineCount; ++n) {
         longest = Math.max(longest, this.lineLengths[n]);
      }

      int blockWidth = this.lineCount * charWidth;
      int blockHeight = longest * lineHeight;
      int right;
      if((right = Constants.screenWidth - (Constants.screenWidth - blockWidth) / 2) > Constants.screenWidth) {
         right = Constants.screenWidth;
      }

      int top;
      if((top = (Constants.screenHeight - blockHeight) / 2) < 0) {
         top = 0;
      }

      this.textX = right - (charWidth + Constants.columnSize) / 2;
      this.textY = top;
      if(this.delay == 0) {
         this.charTotal = this.text.length();
         this.finished = true;
      }

      this.lineIndex = 0;
      this.lineCharIndex = 0;
      this.frameTimer = 0;
      this.active = true;
      ++this.owner.busyCount;
      ++this.owner.fadeCount;
      this.owner.hideScene = true;
      this.curX = this.textX;
      this.curY = this.textY;
      this.dirty = true;
   }

   /**
    * Replays the reveal from the first character without touching the owner's counters.
    */
   public final void reset() {
      this.lineIndex = 0;
      this.lineCharIndex = 0;
      this.frameTimer = 0;
      this.active = true;
      this.curX = this.textX;
      this.curY = this.textY;
      this.dirty = true;
      if(this.delay == 0) {
         this.charTotal = this.text.length();
         this.finished = true;
      } else {
         this.charTotal = 0;
      }

   }

   public final void appendLine(String line) {
      this.lineLengths[this.lineCount] = line.length();
      ++this.lineCount;
      this.text.append(line);
   }

   /**
    * Once frameTimer reaches delay, one character is revealed. The cursor moves down a row, or,
    * after a line's last character, to the top of the next column leftward. Example: a 3-character
    * line takes two down steps, then a column step.
    */
   public final void update() {
      if(!this.active) {
         ;
      } else {
         ++this.frameTimer;
         if(this.finished) {
            if(this.delay == 0 && this.frameTimer > Constants.speed * 30 || this.delay != 0 && this.frameTimer > Constants.speed * 2) {
               this.finish();
            }

         } else if(this.frameTimer >= this.delay) {
            if(this.lineCharIndex >= this.lineLengths[this.lineIndex] - 1) {
               this.lineCharIndex = 0;
               this.curX -= charWidth;
               this.curY = this.textY;
               ++this.lineIndex;
            } else {
               ++this.lineCharIndex;
               this.curY += lineHeight;
            }

            ++this.charTotal;
            // On the last character frameTimer is not reset, so the hold period counts on from its
            // current value.
            if(this.charTotal >= this.text.length()) {
               this.finished = true;
            } else {
               this.frameTimer = 0;
               this.dirty = true;
            }
         }
      }
   }

   public final void paint(Graphics graphics) {
      if(!this.active) {
         return;
      } else if(this.dirty && !this.finished) {
         // Draws only the newest character.
         char ch = this.text.charAt(this.charTotal);
         // Characters past the bottom or left edge are skipped, not wrapped.
         if(this.curY + Constants.lineSize >= Constants.screenHeight) {
            return;
         } else if(this.curX + Constants.charSize <= 0) {
            return;
         } else {
            graphics.setColor(ScreenRenderer.textColor);
            ScreenRenderer.drawCharShadowed(graphics, ch, this.curX, this.curY, true);
         }
      } else if(!this.dirty || this.delay != 0) {
         return;
      } else {
         int line = 0;
         int x = this.textX;
         int y = this.textY;
         int inLine = 0;

         for(int n = 0; n < this.charTotal; ++n) {
            if(y + Constants.lineSize < Constants.screenHeight) {
               if(x + Constants.charSize > 0) {
                  char ch = this.text.charAt(n);
                  graphics.setColor(ScreenRenderer.textColor);
                  ScreenRenderer.drawCharShadowed(graphics, ch, x, y, true);
               }
            }
            ++inLine;
            if(inLine >= this.lineLengths[line]) {
               ++line;
               y = this.textY;
               x -= charWidth;
               inLine = 0;
            } else {
               y += lineHeight;
            }
         }
      }

      this.dirty = false;
   }

   /**
    * Undoes the owner changes made by layout and drops the buffers; start must run again before
    * the object is reused.
    */
   private void finish() {
      this.active = false;
      this.text = null;
      this.lineLengths = null;
      --this.owner.busyCount;
      --this.owner.fadeCount;
      this.owner.hideScene = false;
   }
}
