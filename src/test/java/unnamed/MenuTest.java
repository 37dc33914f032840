package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The in-game menu (MenuPanel, view 1) opened on the map with the menu key. */
public class MenuTest {
    // Main menu rows: 任务 属性 装备 招式 心法 道具 系统 音量 退出
    private static final int MISSIONS = 0, ATTRIBUTES = 1, EQUIPMENT = 2, SKILLS = 3, ARTS = 4, ITEMS = 5, SYSTEM = 6,
            VOLUME = 7, QUIT = 8;
    /**
     * The right soft key both opens the menu from the map and backs out of a page or of the menu.
     */
    private static final int OK = Constants.keyFire, BACK = Constants.keySoftRight, UP = Constants.keyUp,
            DOWN = Constants.keyDown, RIGHT = Constants.keyRight;

    // ---------------------------------------------------------------- jobs

    @Test
    public void menuKeyOpensTheMenuAndBackReturnsToTheMap() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.press(BACK);
            assertEquals(1, h.engine().currentView);
            // The second press leaves the menu, and the map view is current again after two
            // frames.
            h.press(BACK).frames(2);
            assertEquals(4, h.engine().currentView);
        }
    }

    @Test
    public void missionsShowWhatAmissionAddedInItsSmissionState() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("amission 1 除掉山洞里的狼王").settle();
            h.run("amission 2 找回走失的小猫").settle();
            h.run("smission 1 1").settle();
            openEntry(h, MISSIONS);
            // state 0 shows "未接受", 1 the text highlighted "(..)", 2 the text in the accent colour "[..)"
            assertEquals("# (除掉山洞里的狼王)|# 未接受", GameHarness.read(panel(h), "breadcrumb"));
            // The first press leaves the missions page and the second leaves the menu.
            h.press(BACK).press(BACK);
            h.run("smission 1 2").settle();
            openEntry(h, MISSIONS);
            assertEquals("# [除掉山洞里的狼王)|# 未接受", GameHarness.read(panel(h), "breadcrumb"));
        }
    }

    @Test
    public void attributesShowEachMembersStats() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("aplayer 2").settle();
            openEntry(h, ATTRIBUTES);
            assertEquals(0x3060D0, h.pixel(19, 56)); // 林风's portrait
            assertEquals(1, bigNumber(h, 114, 43)); // level
            assertEquals(120, smallNumber(h, 96, 88)); // HP
            assertEquals(120, smallNumber(h, 121, 88)); // max HP
            assertEquals(20, smallNumber(h, 96, 128)); // attack
            h.press(RIGHT);
            assertEquals(0xE070A0, h.pixel(19, 56)); // 苏月's portrait
            assertEquals(95, smallNumber(h, 96, 88));
            assertEquals(42, smallNumber(h, 96, 108)); // MP
            assertEquals(13, smallNumber(h, 96, 128));
        }
    }

    @Test
    public void equipmentComparesThenEquipsAndUnequips() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            Hero lin = hero(h, 0);
            Item sword = ResourceCache.getItem(8); // 铁剑 攻击+8
            openEntry(h, EQUIPMENT);
            h.press(OK); // 武器
            pick(h, "铁剑");
            assertEquals(20, smallNumber(h, 98, 32)); // attack now
            assertTrue("better attack shown", isCompareArrow(h, 117, 27, 0x40E040));
            assertFalse("same HP shows no arrow", isCompareArrow(h, 117, 7, 0x40E040)
                    || isCompareArrow(h, 117, 7, 0xE04040));
            h.press(OK);
            // Attack in the total column is 20 plus the sword's 8, which is 28.
            assertEquals(28, lin.getStat(6, 3));
            assertEquals(8, lin.equipment[0]);
            // useCount counts the worn copies.
            assertEquals(1, sword.useCount);
            assertEquals(28, smallNumber(h, 98, 32));
            h.press(OK).press(OK); // 武器, 卸下
            assertEquals(20, lin.getStat(6, 3));
            assertEquals(0, lin.equipment[0]);
            assertEquals(0, sword.useCount);
        }
    }

    @Test
    public void healingSkillHealsAMemberAndCostsItsMp() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("spro 1 3 30 0").settle(); // 林风 HP 30
            openEntry(h, SKILLS);
            h.press(OK); // 疗伤术
            h.press(OK); // on 林风
            Hero lin = hero(h, 0);
            // HP rises from 30 to 90, and the skill's cost of 6 is taken from MP, leaving 24.
            assertEquals(90, lin.getStat(3, 0));
            assertEquals(24, lin.getStat(5, 0));
            assertEquals(1, menuDepth(h)); // back on the skill list
        }
    }

    @Test
    public void skillBookTeachesItsSkillAndIsUsedUp() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("item 17 1").settle(); // 雷霆秘籍: anyone from level 2, teaches 15 雷霆诀
            h.run("levelup 1 2 1 0").settle();
            openEntry(h, ITEMS);
            h.press(RIGHT).press(RIGHT); // tab 秘籍
            h.press(OK).press(OK).press(OK); // the book, 林风, 确定
            assertEquals("(林风)领悟(雷霆秘籍", h.dialogText());
            assertNotEquals(-1, hero(h, 0).indexOfItem(15));
            assertFalse(ResourceCache.hasItem(17, 1));
        }
    }

    @Test
    public void heartArtsListTheLearnedArtsWhichCannotBeUsed() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("magic 1 1 16").settle(); // 吐纳心法
            openEntry(h, ARTS);
            assertEquals(1, menuList(h).size());
            row(h, "吐纳心法");
            h.press(OK);
            assertEquals("无法使用", h.dialogText());
        }
    }

    @Test
    public void healingItemHealsAMemberAndItsCountGoesDown() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("spro 1 3 30 0").settle();
            Item salve = ResourceCache.getItem(1); // 金创药 +80 HP, 3 held
            openEntry(h, ITEMS);
            pick(h, "金创药");
            assertEquals(3, shownCount(h, "金创药"));
            h.press(OK).press(OK).press(OK); // 金创药, 林风, 确定
            // 30 + 80 from 金创药 = 110, which is below the maximum of 120.
            assertEquals(110, hero(h, 0).getStat(3, 0));
            assertEquals(2, salve.count);
            assertEquals(2, shownCount(h, "金创药"));
        }
    }

    @Test
    public void saveIsRefusedWhereTheSceneForbidsIt() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("scene 2 1 8 1").settle(); // the cave
            openEntry(h, SYSTEM);
            h.press(OK).press(OK).press(OK); // 存档, 存档一, 确定
            assertEquals("此场景不能", h.dialogText());
            assertNull(SaveManager.readStoreBytes("record1"));
        }
    }

    @Test
    public void saveToASlotThenLoadItBack() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            openEntry(h, SYSTEM);
            h.press(OK).press(DOWN).press(OK).press(OK); // 存档, 存档二, 确定
            assertEquals("存档成功", h.dialogText());
            assertNotNull(SaveManager.readStoreBytes("record2"));
            waitMessageGone(h);
            h.press(BACK);
            h.run("money 500").settle();
            h.run("item 1 -3").settle();
            openEntry(h, SYSTEM);
            // The slot list opens on 存档二, the slot last used, so no DOWN is needed there.
            h.press(DOWN).press(OK).press(OK).press(OK); // 读档, 存档二 (the slot last used), 确定
            assertEquals(4, h.engine().currentView);
            // The save held money 100 and three 金创药, which undoes the changes made after it.
            assertEquals(100, h.engine().money);
            assertEquals(3, ResourceCache.getItem(1).count);
        }
    }

    @Test
    public void volumeSetsTheMusicLevel() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            assertEquals(2, GameCanvas.volumeLevel);
            openEntry(h, VOLUME); // the cursor starts on the current level, 较大
            h.press(UP).press(OK); // 较小
            assertEquals(1, GameCanvas.volumeLevel);
            // Level 1 sets the player volume to 33.
            assertEquals(33, GameHarness.read(MusicPlayer.class, "volume"));
            assertEquals(0, menuDepth(h));
        }
    }

    @Test
    public void quitAsksThenGoesBackToTheTitle() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            GameScreen game = h.engine();
            openEntry(h, QUIT);
            h.press(DOWN).press(OK); // 取消
            assertEquals(0, menuDepth(h));
            assertEquals(1, game.currentView);
            h.press(OK).press(OK); // 退出, 确定
            h.untilView(0, 20);
            // A new GameScreen is built for the title, and exited false means the program keeps
            // running.
            assertNotSame(game, h.engine());
            assertFalse(h.exited());
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void onlyTheRightSoftKeyOpensTheMenu() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            for (int key : new int[] {'7', '1'}) {
                // Digit keys do not open the menu.
                h.press(key).frames(2);
                assertEquals("key " + (char) key, 4, h.engine().currentView);
            }
            h.press(Constants.keySoftLeft).frames(2); // the hint, not the menu
            assertEquals(4, h.engine().currentView);
            assertTrue(h.dialogText().startsWith("（提示）右软键打开菜单"));
            h.settle();
            h.press(-22); // the other right soft key code (Motorola)
            assertEquals(1, h.engine().currentView);
        }
    }

    @Test
    public void skillsThatCannotBeUsedNowAreRefused() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("magic 1 1 14").settle(); // 烈焰掌, an attack
            h.run("spro 1 3 30 0").settle();
            // MP 5 is below the cost of 6.
            h.run("spro 1 5 5 0").settle(); // 疗伤术 costs 6
            openEntry(h, SKILLS);
            pick(h, "疗伤术");
            h.press(OK);
            assertEquals("真气不足", h.dialogText());
            waitMessageGone(h);
            pick(h, "烈焰掌");
            h.press(OK);
            assertEquals("此时不能使用", h.dialogText());
            // Neither refusal changes HP or MP.
            assertEquals(30, hero(h, 0).getStat(3, 0));
            assertEquals(5, hero(h, 0).getStat(5, 0));
        }
    }

    @Test
    public void equipAddsAndUnequipRemovesTheStatTriples() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            Hero lin = hero(h, 0);
            Item sword = ResourceCache.getItem(8), heavy = ResourceCache.getItem(12), cloth = ResourceCache.getItem(9);
            h.run("item 12 1").settle();
            lin.applySkill(cloth, true); // 布衣: defence +5, max HP +20 in the bonus column
            // Defence is 8 + 5 = 13. Max HP takes 20 in the bonus column, for a total of 120 + 20
            // = 140. Current HP stays at 120, because equipping does not raise it.
            assertEquals(13, lin.getStat(8, 3));
            assertEquals(20, lin.getStat(2, 1));
            assertEquals(140, lin.getStat(2, 3));
            assertEquals(120, lin.getStat(3, 0));
            lin.applySkill(sword, true);
            lin.applySkill(heavy, true); // same slot: the sword comes off first
            // The heavy sword gives attack 45 = 20 + 25, with the sword's 8 gone.
            assertEquals(45, lin.getStat(6, 3));
            assertEquals(12, lin.equipment[0]);
            assertEquals(0, sword.useCount);
            assertEquals(1, heavy.useCount);
            // HP is set above the maximum that will remain, so that unequipping has to cut it.
            lin.setStat(3, 0, 140, true);
            lin.applySkill(cloth, false); // HP is cut to the lower maximum
            assertEquals(120, lin.getStat(2, 3));
            assertEquals(120, lin.getStat(3, 0));
            // 13 - 5 = 8.
            assertEquals(8, lin.getStat(8, 3));
            assertEquals(0, cloth.useCount);
        }
    }

    @Test
    public void equipmentTheMemberMayNotWearIsRefused() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("aplayer 2").settle();
            h.run("item 12 1").settle(); // 玄铁重剑, level 5
            h.run("item 11 1").settle(); // 碧玉簪, class 2 (苏月) only
            openEntry(h, EQUIPMENT);
            h.press(OK); // 林风's 武器: 卸下 铁剑 玄铁重剑
            // The rows are 卸下, 铁剑 and 玄铁重剑.
            assertEquals(3, menuList(h).size());
            pick(h, "玄铁重剑");
            h.press(OK);
            assertEquals("未达到装备等级", h.dialogText());
            assertEquals(0, hero(h, 0).equipment[0]);
            assertEquals(20, hero(h, 0).getStat(6, 3));
            waitMessageGone(h);
            h.press(BACK).press(DOWN).press(DOWN).press(OK); // 首饰
            assertEquals("only 卸下 for 林风", 1, menuList(h).size());
            h.press(BACK).press(RIGHT).press(OK); // 苏月's 首饰
            assertEquals(2, menuList(h).size());
            pick(h, "碧玉簪");
            h.press(OK);
            // Slot 2 holds the 首饰, and 苏月's stat 7 total becomes 28.
            assertEquals(11, hero(h, 1).equipment[2]);
            assertEquals(28, hero(h, 1).getStat(7, 3));
        }
    }

    @Test
    public void itemCountsTrackHeldAndEquippedCopies() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            Item sword = ResourceCache.getItem(8);
            h.run("equip 1 8").settle(); // the only 铁剑 is worn: count 1, useCount 1
            assertEquals(1, sword.count);
            assertEquals(1, sword.useCount);
            openEntry(h, ITEMS);
            h.press(RIGHT); // tab 装备: 布衣 only, the worn sword is not offered
            assertEquals(1, menuList(h).size());
            row(h, "布衣");
            h.press(OK);
            assertEquals("请在装备栏中穿戴", h.dialogText());
            // A second sword raises only count; useCount stays with the worn copy.
            ResourceCache.adjustItemStack(8, 1);
            assertEquals(2, sword.count);
            assertEquals(1, sword.useCount);
            ResourceCache.adjustItemStack(1, -3); // the last 金创药 are gone
            assertFalse(ResourceCache.hasItem(1, 1));
            ResourceCache.getItem(1).useCount = 5; // a stale value is cleared by the next gain
            ResourceCache.adjustItemStack(1, 2);
            assertEquals(2, ResourceCache.getItem(1).count);
            assertEquals(0, ResourceCache.getItem(1).useCount);
            assertTrue(ResourceCache.hasItem(1, 2));
            assertFalse(ResourceCache.hasItem(1, 3));
        }
    }

    @Test
    public void skillBookRefusesWithTheCodesText() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("item 17 1").settle();
            openEntry(h, ITEMS);
            h.press(RIGHT).press(RIGHT);
            h.press(OK); // 林风 is level 1
            assertEquals("没有达到等级要求", h.dialogText());
            waitMessageGone(h);
            h.press(BACK).press(BACK);
            h.run("levelup 1 2 1 0").settle();
            h.run("magic 1 1 15").settle(); // already knows 雷霆诀
            openEntry(h, ITEMS); // still on the 秘籍 tab
            h.press(OK);
            assertEquals("所有人均已学习", h.dialogText());
            waitMessageGone(h);
            // With class 2 and 苏月 not in this party, nobody can learn the book.
            ResourceCache.getItem(17).params[1] = 2; // as if the book were for 苏月 only
            h.press(OK);
            assertEquals("没有人能够学习", h.dialogText());
            assertTrue(ResourceCache.hasItem(17, 1));
        }
    }

    // ---------------------------------------------------------------- helpers

    /** From the map: the menu key, then the row's entry (the menu always opens on 任务). */
    private static void openEntry(GameHarness h, int row) {
        h.press(BACK);
        assertEquals(1, h.engine().currentView);
        for (int i = 0; i < row; i++) h.press(DOWN);
        h.press(OK);
        assertEquals(1, menuDepth(h));
    }

    /** Moves the cursor down to the row with that name. */
    private static void pick(GameHarness h, String name) {
        // The loop gives up after more presses than the list has rows.
        for (int i = 0; !name.equals(menu(h).getItem(menu(h).depth).name); i++, h.press(DOWN))
            if (i > menuList(h).size()) throw new AssertionError(name + " not in the list");
    }

    /** The row with that name in the list shown. */
    private static ItemEntry row(GameHarness h, String name) {
        for (Object e : menuList(h)) if (name.equals(((ItemEntry) e).name)) return (ItemEntry) e;
        throw new AssertionError(name + " not in the list");
    }

    /**
     * The count drawn at the right end of the named row of the list shown: its light (glyph) pixels matched against
     * those of the digits of 0..99 drawn in the text font on the row's background; -1 when none match.
     */
    private static int shownCount(GameHarness h, String name) {
        Menu m = menu(h);
        // The screen row counts from the first row scrolled into view.
        int row = menuList(h).indexOf(row(h, name)) - m.getScrollStart(m.depth);
        // The right edge lies inside the frame, left of the scroll mark. The compared box is three
        // characters wide plus 2 pixels.
        int right = m.originX + 3 + m.width - m.scrollMark - 6, top = m.originY + row * m.lineHeight + 1;
        int w = 3 * Constants.CHAR_WIDTH + 2, ht = m.lineHeight, x0 = right - w + 1;
        int[] shown = new int[w * ht], drawn = new int[w * ht];
        h.screen.getRGB(shown, 0, w, x0, top, w, ht);
        for (int n = 0; n < 100; n++) {
            Image ref = Image.createImage(w, ht);
            Graphics g = ref.getGraphics();
            // This is the leftmost pixel of the middle row, which the right-aligned digits of
            // 0..99 never reach.
            g.setColor(shown[ht / 2 * w]); // the background left of the digits
            g.fillRect(0, 0, w, ht);
            g.setFont(Constants.gameFont);
            g.setColor(ScreenRenderer.textColor);
            String digits = String.valueOf(n); // right-aligned, one character width each
            for (int i = 0; i < digits.length(); i++)
                ScreenRenderer.drawCharShadowed(g, digits.charAt(i), right - x0 - (digits.length() - i) * Constants.CHAR_WIDTH, 0, true);
            ref.getRGB(drawn, 0, w, 0, 0, w, ht);
            boolean same = true;
            // Only light pixels are compared, so shadow and background shades do not have to
            // match.
            for (int i = 0; i < drawn.length && same; i++) same = light(drawn[i]) == light(shown[i]);
            if (same) return n;
        }
        return -1;
    }

    private static boolean light(int rgb) {
        return (rgb >> 16 & 0xFF) > 0xC0 && (rgb >> 8 & 0xFF) > 0xC0 && (rgb & 0xFF) > 0xC0;
    }

    private static void waitMessageGone(GameHarness h) {
        h.until(() -> h.engine().isDialogDone(), 40, "message closed");
    }

    private static Hero hero(GameHarness h, int i) { return (Hero) h.engine().players.elementAt(i); }

    private static MenuPanel panel(GameHarness h) { return (MenuPanel) ((Screen[]) GameHarness.read(h.engine(), "views"))[1]; }

    private static Menu menu(GameHarness h) { return (Menu) GameHarness.read(panel(h), "menu"); }

    private static int menuDepth(GameHarness h) { return menu(h).depth; }

    /** The rows of the list shown at the current depth. */
    private static Vector<?> menuList(GameHarness h) { return menu(h).getList(menu(h).depth); }

    /** A number drawn with the small digits (/other/24.img: 6x8, digit k grey 72 + 15k). */
    private static int smallNumber(GameHarness h, int x, int y) { return number(h, x, y, 5, 72, 15); }

    /** A number drawn with the big digits (/other/33.img: 7x10, digit k grey 48 + 10k). */
    private static int bigNumber(GameHarness h, int x, int y) { return number(h, x, y, 6, 48, 10); }

    private static int number(GameHarness h, int x, int y, int spacing, int base, int step) {
        int value = -1;
        for (int i = 0; ; i++) {
            int c = h.pixel(x + i * spacing + 2, y + 3), g = c & 0xFF;
            // The pixel must be grey with equal R, G and B, and on a digit's step. For example,
            // the small 120 reads 87, 102, 72, giving 1, 2, 0. Reading stops at the first other
            // pixel, so the result is -1 when the first pixel fails.
            if (c != (g * 0x010101) || g < base || (g - base) % step != 0 || (g - base) / step > 9) break;
            // Math.max turns the starting -1 into 0 for the first digit.
            value = Math.max(value, 0) * 10 + (g - base) / step;
        }
        return value;
    }

    /** A compare arrow (8x8, bobbing one pixel) in the stat cell at (x, y) of the equipment page. */
    private static boolean isCompareArrow(GameHarness h, int x, int y, int color) {
        // A single pixel inside the arrow's cell is read. 0x40E040 is checked for a better value,
        // and both colours are checked for no arrow.
        return h.pixel(x + 3, y + 6) == color;
    }

}
