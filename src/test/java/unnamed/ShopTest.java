package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The shop: the merchant (商人, scene 1 at 9,3, event 9) opens ShopScene (view 2) to buy or sell. */
public class ShopTest {
    private static final int UP = Constants.keyUp, DOWN = Constants.keyDown, RIGHT = Constants.keyRight,
            OK = Constants.keyFire, BACK = Constants.keySoftRight;

    @Test
    public void buyingFromTheMerchantTakesThePriceAndAddsTheItemButRefusesWhatMoneyCannotPay() {
        try (GameHarness h = GameHarness.start()) {
            openMerchantShop(h, 0); // 买: goods 金创药 20, 回气丹 30, ..., 玄铁重剑 800 (row 9)
            assertEquals(100, h.engine().money);
            h.press(DOWN).press(OK).press(OK); // 回气丹, 购买
            assertEquals(70, h.engine().money);
            assertEquals(3, ResourceCache.getItem(2).count);

            // Eight presses from row 1 (回气丹) reach row 9, 玄铁重剑, whose 800 is more than the 70
            // left.
            for (int i = 1; i < 9; i++) h.press(DOWN);
            h.press(OK); // 玄铁重剑 costs 800, 70 is left
            assertEquals("余额不足", h.dialogText());
            // The refusal closes by itself; money and the item count must be unchanged afterwards.
            h.until(() -> h.engine().isDialogDone(), 100, "refusal closes").frames(2);
            assertEquals(70, h.engine().money);
            assertEquals(0, ResourceCache.getItem(12).count);

            h.press(BACK);
            assertEquals(4, h.engine().currentView);
        }
    }

    @Test
    public void sellingToTheMerchantPaysSixtyPercentAndTakesOneItem() {
        try (GameHarness h = GameHarness.start()) {
            openMerchantShop(h, 1); // 卖: the party's 布衣, 铁剑, 回气丹, 金创药
            int row = rowOf(h, "金创药");
            for (int i = 0; i < row; i++) h.press(DOWN);
            h.press(OK).press(OK); // 卖出
            // The merchant pays 60% with integer division: 20 * 60 / 100 = 12, so 100 becomes 112.
            assertEquals(100 + 20 * 60 / 100, h.engine().money);
            assertEquals(2, ResourceCache.getItem(1).count);

            h.press(BACK);
            assertEquals(4, h.engine().currentView);
        }
    }

    /** New game, walk to the merchant, talk, answer his question with option {@code choice} (0 买, 1 卖). */
    private static void openMerchantShop(GameHarness h, int choice) {
        h.newGame();
        Actor me = h.engine().scene.getActor(0);
        // Column and row are packed as column * 100 + row so one assert checks both: 7,7 gives
        // 707.
        assertEquals(7 * 100 + 7, me.tileColumn * 100 + me.tileRow);
        for (int key : new int[] {UP, UP, UP, RIGHT, RIGHT}) {
            // Waits until the pixel position equals tile * 16, so each step is finished before the
            // next key.
            h.press(key).until(() -> me.pixelX == me.tileColumn * 16 && me.pixelY == me.tileRow * 16, 40, "step");
        }
        // Three ups and two rights from 7,7 leave the hero at 9,4, just below the merchant at 9,3;
        // UP then talks to him.
        assertEquals(9 * 100 + 4, me.tileColumn * 100 + me.tileRow);
        // The 40 frames let the question finish typing before the answer keys.
        h.press(UP).until(() -> !h.engine().isDialogDone(), 20, "merchant speaks").frames(40); // typed out
        for (int i = 0; i < choice; i++) h.press(RIGHT);
        h.press(OK).untilView(2, 20);
    }

    /** The row of the named item in the shop's list (read from the private view: the screen shows it only as pixels). */
    private static int rowOf(GameHarness h, String name) {
        ShopScene shop = (ShopScene) GameHarness.read(h.engine(), "shopView");
        for (int i = 0; i < shop.listItems.size(); i++)
            if (((ItemEntry) shop.listItems.elementAt(i)).name.equals(name)) return i;
        throw new AssertionError(name + " not in the shop list");
    }

}
