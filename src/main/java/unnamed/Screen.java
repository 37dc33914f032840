/*
 * Base for game screens: subclasses supply update and render, and the boolean hooks let
 * Menu.render hand parts of drawing to the screen, with false meaning Menu draws its default.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
   public boolean visible;
   public GameScreen game;
   public boolean active = false;
   public int stateCode;
   public String[] textLines = new String[0];

   public Screen(GameScreen game) {
      this.visible = true;
      this.game = game;
   }

   /**
    * onActiveChanged fires only when the flag actually changes; stateCode is set on every call,
    * and System.gc asks the VM to collect after the switch.
    */
   public final void activate(boolean active, int stateCode) {
      if (this.active != active) {
         this.active = active;
         this.onActiveChanged(active);
      }

      this.stateCode = stateCode;
      System.gc();
   }

   public void onActiveChanged(boolean active) {
   }

   public abstract void update();

   public abstract void render(Graphics graphics);

   public boolean isLevelShown(int level) {
      return true;
   }

   public boolean renderOverlay(Graphics graphics, int level) {
      return false;
   }

   public boolean beforeRenderItem(Graphics graphics, int level, ItemEntry entry, int index, int x, int y) {
      return false;
   }

   public void afterRenderItem(Graphics graphics, int level, ItemEntry entry, int x, int y) {
   }

   public boolean renderDetail(Graphics graphics, ItemEntry entry) {
      return false;
   }
}
