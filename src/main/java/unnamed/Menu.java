/*
 * Drives a stack of nested selectable lists drawn as boxes. lists holds Vectors of ItemEntry, and
 * each layout row gives a list's width, visible rows, description lines, selection memory flag,
 * name centring, x, y and draw flags. Each depth keeps its list index, cursor and scroll window in
 * cursorState, while the top depth also lives in currentList, cursor, scrollStart and scrollEnd.
 * handleInput runs each frame: it turns keys into cursor moves or a push or pop deferred to the
 * next call. render walks every depth from 0 up, and a Screen can take over parts of the drawing
 * through its hooks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu {
   public int width;
   public int height;
   public int originX;
   public int originY;
   public int paddingY = 3;
   public int paddingX = 3;
   public int boxWidth;
   public int boxHeight;
   public int textX;
   public int textY;
   public int bottomY;
   public int descLines;
   public int scrollMark;
   public int padding = 5;
   /**
    * Line count of the last description drawn by render, used by handleInput to wrap paging.
    */
   private int descLineCount = 0;
   /**
    * First description line shown; reset to 0 whenever the cursor moves or the depth changes.
    */
   public int scrollOffset = 0;
   private Vector[] lists;
   private int[][] layout;
   /**
    * Last cursor per list, restored on entry only for lists whose layout column 3 is nonzero.
    */
   private int[] savedSelection;
   // Four entries per depth: list index, cursor, scroll start, scroll end
   private int[] cursorState = new int[20];
   /**
    * Per depth: a marked depth highlights every visible row, and a pop clears the flag of the
    * depth being left.
    */
   private boolean[] marked = new boolean[20];
   public int depth;
   private int currentList;
   private int cursor;
   /**
    * Extra levels for handleInput to pop before it reads keys.
    */
   public int pendingSteps;
   /**
    * 1 for a push to pendingTarget, -1 for a pop, 0 for none; applied at the start of the next
    * handleInput.
    */
   private int pendingAction;
   private int pendingTarget;
   private int scrollStart;
   private int scrollEnd;
   /**
    * Repeat phase (0 to 2) and hold counter for up, with downRepeat and downTicks doing the same
    * for down; see handleInput.
    */
   private int upRepeat;
   private int upTicks;
   private int downRepeat;
   private int downTicks;
   public boolean repeatEnabled;
   public int highlightColor;
   public int lineHeight;

   public Menu(Vector[] lists, int[][] layout) {
      this.lineHeight = Constants.lineHeight;
      this.lists = lists;
      this.layout = layout;
      this.savedSelection = new int[lists.length];
      this.reset();
   }

   /**
    * A layout column 3 of 0 makes the list always open at its first entry.
    */
   private int resolveSaved(int list) {
      return this.layout[list][3] == 0 ? 0 : this.savedSelection[list];
   }

   /**
    * scrollStart and scrollEnd are not zeroed here; clampScroll fits them around the restored
    * cursor.
    */
   public final void reset() {
      this.currentList = 0;
      this.depth = 0;
      this.cursorState[0] = this.cursorState[1] = 0;
      this.pendingAction = 0;
      this.pendingSteps = 0;
      this.cursor = this.resolveSaved(this.currentList);
      this.clampScroll();
   }

   /**
    * Slot 0 of a depth is set on push; after reset, depth 0 always holds list 0.
    */
   public final Vector getList(int level) {
      return this.lists[this.cursorState[level * 4]];
   }

   public final int getState(int level, byte slot) {
      return this.cursorState[level * 4 + slot];
   }

   /**
    * Returns the entry under the stored cursor, entry 0 when that cursor is out of range, or null
    * for an empty list. The top depth's slot 1 is synced only in handleInput, setSavedIndex and
    * processPending, so after a move it holds the old cursor until the next handleInput.
    */
   public final ItemEntry getItem(int level) {
      Vector list;
      if ((list = this.lists[this.cursorState[level * 4 + 0]]).size() > 0) {
         int index;
         if ((index = this.getState(level, (byte)1)) < 0 || index >= list.size()) {
            index = 0;
         }

         return (ItemEntry)list.elementAt(index);
      }

      return null;
   }

   /**
    * Points every open depth showing this list at index, along with its saved selection and, for
    * the top list, the live cursor and scroll window.
    */
   public final void setSavedIndex(int list, int index) {
      for(int level = 0; level <= this.depth; ++level) {
         if (list == this.getState(level, (byte)0)) {
            this.cursorState[level * 4 + 1] = index;
         }
      }

      this.savedSelection[list] = index;
      if (this.currentList == list) {
         this.cursor = index;
         this.clampScroll();
      }

   }

   /**
    * The top depth's start lives in a field and is copied into slot 2 only when a deeper list is
    * pushed.
    */
   public final int getScrollStart(int level) {
      return level == this.depth ? this.scrollStart : this.getState(level, (byte)2);
   }

   public final void setMarked(int level, boolean value) {
      this.marked[level] = value;
   }

   public final boolean isMarked(int level) {
      return this.marked[level];
   }

   /**
    * A push saves the current window into this depth's slots 2 and 3 before moving up, and a
    * negative pendingTarget cancels it. A pop restores all four values of the depth below. Depth
    * must stay under 5, since cursorState holds 20 ints. Nothing happens when
    * GameScreen.checkIntegrity0() returns true.
    */
   private void processPending() {
      if (GameScreen.checkIntegrity0()) {
         return;
      }

      if (this.pendingAction > 0 && this.pendingTarget >= 0) {
         this.cursorState[this.depth * 4 + 2] = this.scrollStart;
         this.cursorState[this.depth * 4 + 3] = this.scrollEnd;
         ++this.depth;
         this.currentList = this.pendingTarget;
         this.cursor = this.resolveSaved(this.currentList);
         this.cursorState[this.depth * 4 + 0] = this.currentList;
         this.cursorState[this.depth * 4 + 1] = this.cursor;
         // A zero start makes clampScroll rebuild scrollEnd from the new list's row count.
         this.scrollStart = 0;
         this.clampScroll();
      }

      // A pop does not call clampScroll; handleInput does that right after draining.
      if (this.pendingAction < 0) {
         this.setMarked(this.depth, false);
         --this.depth;
         this.currentList = this.cursorState[this.depth * 4 + 0];
         this.cursor = this.cursorState[this.depth * 4 + 1];
         this.scrollStart = this.cursorState[this.depth * 4 + 2];
         this.scrollEnd = this.cursorState[this.depth * 4 + 3];
      }

      this.pendingAction = 0;
      this.scrollOffset = 0;
   }

   /**
    * Wraps around: with 5 entries, -1 from 0 gives (0 - 1 + 5) % 5 = 4. handleInput calls it only
    * for non-empty lists, which keeps the modulus nonzero.
    */
   private void moveCursor(int step) {
      if (GameScreen.checkIntegrity1()) {
         return;
      }

      this.cursor = (this.cursor + step + this.lists[this.currentList].size()) % this.lists[this.currentList].size();
      this.clampScroll();
      this.scrollOffset = 0;
   }

   /**
    * Keeps the cursor inside the list and inside the window [scrollStart, scrollEnd) of layout
    * column 1 rows. With 4 rows, cursor 7 and a window from 0 to 4, scrollEnd becomes 8 and
    * scrollStart 4.
    */
   private void clampScroll() {
      int size = this.lists[this.currentList].size();
      if (this.cursor < 0) {
         this.cursor = size - 1;
      }

      if (this.cursor >= size) {
         this.cursor = 0;
      }

      if (this.scrollStart <= 0) {
         this.scrollStart = 0;
         this.scrollEnd = this.layout[this.currentList][1];
      }

      // Slides the window back while it runs past a list that has shrunk: size 3 with window 2 to
      // 6 steps to 1 to 5, then 0 to 4.
      while(this.scrollStart > 0 && size < this.scrollEnd) {
         --this.scrollStart;
         this.scrollEnd = this.scrollStart + this.layout[this.currentList][1];
      }

      if (this.cursor < this.scrollStart) {
         this.scrollStart = this.cursor;
         this.scrollEnd = this.scrollStart + this.layout[this.currentList][1];
      }

      if (this.cursor >= this.scrollEnd) {
         this.scrollEnd = this.cursor + 1;
         this.scrollStart = this.scrollEnd - this.layout[this.currentList][1];
      }

   }

   /**
    * Returns 0 for nothing, 1 when the cursor moved or the description paged, 2 when an entry was
    * chosen and 3 on back. A choice only records the push, so the caller still sees the old list
    * when it gets 2.
    */
   public final int handleInput() {
      // Each pass runs one pending action, then turns one pending step into a pop, so pendingSteps
      // of 2 pops two levels before keys are read.
      while(this.pendingAction != 0 || this.pendingSteps > 0) {
         this.processPending();
         if (this.pendingSteps > 0) {
            this.pendingAction = -1;
            --this.pendingSteps;
         }
      }

      this.clampScroll();
      // Syncs the stored cursor for this depth before keys move the live one.
      this.cursorState[this.depth * 4 + 1] = this.cursor;
      if (this.lists[this.currentList].size() > 0) {
         if (KeyState.isPressed(2) || this.repeatEnabled && KeyState.isPressed(4)) {
            // A held key moves on the first frame, then the phase waits at 2 until upTicks passes
            // 3. upTicks is not reset while the key is held, so moves land on frames 1, 7, 10, 13
            // and so on.
            if (this.upRepeat < 2 || ++this.upTicks > 3) {
               this.upRepeat = ++this.upRepeat % 3;
            }

            if (this.upRepeat == 1) {
               this.moveCursor(-1);
               return 1;
            }
         } else {
            this.upRepeat = 0;
            this.upTicks = 0;
         }

         if (KeyState.isPressed(3) || this.repeatEnabled && KeyState.isPressed(5)) {
            if (this.downRepeat < 2 || ++this.downTicks > 3) {
               this.downRepeat = ++this.downRepeat % 3;
            }

            if (this.downRepeat == 1) {
               this.moveCursor(1);
               return 1;
            }
         } else {
            this.downRepeat = 0;
            this.downTicks = 0;
         }

         if (KeyState.isPressed(6)) {
            KeyState.clearAll();
            this.pendingAction = 1;
            // The chosen entry's nextList becomes the push target, and the cursor is remembered
            // for when this list is reopened.
            this.pendingTarget = ((ItemEntry)this.lists[this.currentList].elementAt(this.cursor)).nextList;
            this.savedSelection[this.currentList] = this.cursor;
            return 2;
         }
      }

      if (KeyState.isPressed(7)) {
         KeyState.clearAll();
         // Back at depth 0 still returns 3 but schedules no pop.
         if (this.depth > 0) {
            this.pendingAction = -1;
         }

         this.savedSelection[this.currentList] = this.cursor;
         return 3;
      } else if (KeyState.isPressed(9)) {
         KeyState.clearAll();
         // Pages by descLines and wraps: with 3 lines per page and 7 in all, the offset goes 0, 3,
         // 6, then back to 0.
         if (this.scrollOffset + this.layout[this.currentList][2] < this.descLineCount) {
            this.scrollOffset += this.layout[this.currentList][2];
         } else {
            this.scrollOffset = 0;
         }

         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Draws each shown depth from 0 up, so later depths draw on top. The geometry fields are
    * overwritten per level and afterwards hold the last drawn level's values, which setTextOffset
    * uses.
    */
   public final void render(Screen screen, Graphics graphics) {
      for(int level = 0; level <= this.depth; ++level) {
         if (screen.isLevelShown(level)) {
            int listIndex = this.cursorState[level * 4];
            int selected = level == this.depth ? this.cursor : this.cursorState[level * 4 + 1];
            int firstVisible = level == this.depth ? this.scrollStart : this.cursorState[level * 4 + 2];
            int lastVisible = level == this.depth ? this.scrollEnd : this.cursorState[level * 4 + 3];
            Vector items = this.lists[listIndex];
            this.width = this.layout[listIndex][0];
            this.height = this.layout[listIndex][1] * this.lineHeight;
            this.descLines = this.layout[listIndex][2];
            // The description area adds descLines lines plus padding above and below.
            if (this.descLines != 0) {
               this.height += this.descLines * this.lineHeight + this.padding * 2;
            }

            // A -1 in layout columns 5 and 6 centres the box, so a 160-wide list on a 240-wide
            // screen gets originX 40.
            if (this.layout[listIndex][6] == -1) {
               this.originY = (Constants.screenHeight - this.height) / 2;
            } else {
               this.originY = this.layout[listIndex][6];
            }

            if (this.layout[listIndex][5] == -1) {
               this.originX = (Constants.screenWidth - this.width) / 2;
            } else {
               this.originX = this.layout[listIndex][5];
            }

            // With default paddings of 3 and 5, the frame is 16 pixels wider and taller than the
            // content and starts 8 pixels left of and above the origin.
            this.boxWidth = this.width + 2 * this.paddingX + 2 * this.padding;
            this.boxHeight = this.height + 2 * this.paddingY + 2 * this.padding;
            this.textX = this.originX - this.paddingX - this.padding;
            this.textY = this.originY - this.paddingY - this.padding;
            this.bottomY = this.originY + this.layout[listIndex][1] * this.lineHeight;
            Sprite titleSprite = ResourceCache.loadSprite(ResourceCache.SPRITE_TITLE_BAR);
            // Centres the title-bar sprite within a line of fontHeight + 2 pixels.
            int barOffset = (Constants.fontHeight + 2 - titleSprite.height) / 2;
            // Flags: 1 name, 2 value, 4 highlight, 8 icon, 0x10 frame, 0x20 description
            int flags = this.layout[listIndex][7];
            // A true renderOverlay replaces all default drawing for this level.
            if (!screen.renderOverlay(graphics, level)) {
               if ((flags & 0x10) != 0) {
                  ScreenRenderer.drawPillFrame(graphics, this.textX, this.textY, this.boxWidth, this.boxHeight, this.highlightColor);
               }

               // scrollMark reserves 5 pixels on the right for the progress bar when there are
               // more entries than rows.
               this.scrollMark = items.size() > this.layout[listIndex][1] ? 5 : 0;
               if (this.scrollMark > 0) {
                  int barX = this.originX + this.width;
                  if ((flags & 0x10) == 0) {
                     barX -= 3;
                  }

                  int barHeight = this.layout[listIndex][1] * this.lineHeight;
                  ScreenRenderer.drawProgressBar(graphics, barX, this.originY, barHeight, firstVisible, this.layout[listIndex][1], items.size());
               }

               ItemEntry highlighted = null;
               int index = firstVisible;
               int row = 0;

               while(index < items.size() && index < lastVisible) {
                  int rowOffset = row * this.lineHeight + 1;
                  int itemX = this.originX + 3;
                  int itemY = this.originY + rowOffset;
                  ItemEntry entry = (ItemEntry)items.elementAt(index);
                  graphics.setColor(ScreenRenderer.textColor);
                  // On a marked depth every visible row is highlighted, so highlighted ends as the
                  // last visible entry, whose description is drawn below.
                  if ((flags & 4) != 0 && (selected == index || this.marked[level])) {
                     ScreenRenderer.drawTitleBar(graphics, this.originX + 1, this.originY + rowOffset + barOffset, this.layout[listIndex][0] - this.scrollMark - 2);
                     highlighted = entry;
                  }

                  // A true beforeRenderItem skips icon, name, value and inline description, but
                  // the highlight bar and afterRenderItem still run.
                  if (!screen.beforeRenderItem(graphics, level, entry, index, itemX, itemY)) {
                     int textOffset = 0;
                     if ((flags & 8) != 0) {
                        int spriteId = entry.getValue((byte)0);
                        int frame = entry.getValue((byte)1);
                        Sprite icon = ResourceCache.loadSprite(spriteId);
                        icon.drawFrame(graphics, frame, itemX - 1, itemY + 1);
                        textOffset = icon.width + 2;
                     }

                     if ((flags & 1) != 0) {
                        // A layout column 4 of 0 draws the name left-aligned after the icon;
                        // otherwise it is centred in the width left by scrollMark, and textOffset
                        // is converted back to be relative to itemX.
                        if (this.layout[listIndex][4] == 0) {
                           graphics.setColor(entry.getValue((byte)4));
                           ScreenRenderer.drawStringShadowed(graphics, entry.name, itemX + textOffset, itemY, Constants.textAnchor);
                           textOffset += ScreenRenderer.textWidth(entry.name);
                        } else {
                           int centerOffset = (this.width - this.scrollMark - ScreenRenderer.textWidth(entry.name)) / 2;
                           graphics.setColor(entry.getValue((byte)4));
                           ScreenRenderer.drawStringShadowed(graphics, entry.name, this.originX + centerOffset + 1, itemY, Constants.textAnchor);
                           textOffset = this.originX + centerOffset + 1 - itemX + ScreenRenderer.textWidth(entry.name);
                        }
                     }

                     int value;
                     // A value of 9999 draws no number.
                     if ((flags & 2) != 0 && (value = entry.getValue((byte)2)) != 9999) {
                        ScreenRenderer.drawNumber(value, false, 2, graphics, itemX + (this.width - this.scrollMark - 6), itemY);
                     }

                     String description;
                     if ((flags & 0x20) != 0 && (description = entry.description) != null) {
                        ScreenRenderer.drawWrappedText(description, 999, 0, 99, graphics, itemX + textOffset + entry.getValue((byte)3), itemY, Constants.textAnchor);
                     }
                  }

                  screen.afterRenderItem(graphics, level, entry, itemX, itemY);
                  ++index;
                  ++row;
               }

               if ((flags & 0x10) != 0) {
                  ScreenRenderer.drawFrameStyledAlt(graphics, this.textX, this.textY, this.boxWidth, this.boxHeight, this.highlightColor);
               }

               // The detail description is drawn only if renderDetail returns false and the list
               // reserves description lines; its line count feeds paging in handleInput.
               if (highlighted != null && !screen.renderDetail(graphics, highlighted) && this.descLines > 0) {
                  int descY = this.textY + this.layout[listIndex][1] * this.lineHeight + 4;
                  String description;
                  if ((description = highlighted.description) != null) {
                     graphics.setColor(ScreenRenderer.textColor);
                     this.descLineCount = ScreenRenderer.drawWrappedText(description, this.width - 4, this.scrollOffset, this.descLines, graphics, this.originX + 3, descY + 8 - 1, Constants.textAnchor);
                  }
               }
            }
         }
      }

   }

   /**
    * Moves the last drawn box so its frame top is at textY, keeping bottomY the same distance
    * below originY: originY 50, bottomY 110 and textY 20 give originY 28 and bottomY 88.
    */
   public final void setTextOffset(int textY) {
      this.bottomY -= this.originY;
      this.textY = textY;
      this.originY = this.textY + this.paddingY + this.padding;
      this.bottomY += this.originY;
   }
}
