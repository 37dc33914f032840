package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Issue 8: saving (系统 menu, asave), loading (title slot list, 系统 menu), settings in "config", pause. */
public class SaveTest {
    private static final int OK = Constants.keyRight, UP = Constants.keyFire, DOWN = Constants.keyUp,
            MENU = Constants.keySoftRight;

    @Test
    public void savedGameComesBackFromTheMenuAndFromTheTitleSlotList() throws Exception {
        String saved;
        try (GameHarness h = GameHarness.start()) {
            newGame(h);
            run(h, "aplayer 2", "fplayer 2", "amission 1 \"除掉山洞里的狼王\"", "smission 1 1", "trigger 11",
                    "money 250", "item 5 1", "state 50 -1", "msprite 0 10 9 1");
            saved = game(h);
            systemMenu(h, 0, 1); // 系统 > 存档 > 存档一 > 确定
            assertEquals("存档成功", dialog(h));
            assertNotNull(SaveManager.readStoreBytes("record1"));
            assertNotNull(SaveManager.readStoreBytes("time"));
            settle(h);
            h.press(MENU).untilView(4, 5);

            // play on: money, items, party, flags, missions, scene and position all change
            run(h, "money -300", "item 1 -3", "item 6 99", "jplayer 2", "trigger 12", "amission 2 \"找到铜钥匙\"",
                    "state -1 -1", "scene 2 1 8 1");
            assertNotEquals(saved, game(h));
            systemMenu(h, 1, 1); // 系统 > 读档 > 存档一 > 确定
            h.untilView(4, 5);
            settle(h);
            assertEquals(saved, game(h));
            run(h, "item 6 3"); // the chest's 3 knives: the 99 carried after the save must be gone
            assertTrue(ResourceCache.hasItem(6, 3));
            assertEquals(3, ResourceCache.getItem(6).count);
            run(h, "money 1", "msprite 0 3 9 0");
            assertEquals("存档成功", say(h, "asave")); // the inn's save, into the current slot
            saved = game(h);
        }
        try (GameHarness h = GameHarness.start(false)) { // the next start: 读取进度 and the last slot are preselected
            toTitleMenu(h);
            assertEquals(1, SaveManager.getTimestamp(0)); // "time": last saved slot, and its play time
            assertNotNull(SaveManager.getTimeLabel(1));
            h.press(OK).press(OK).untilView(4, 5);
            settle(h);
            assertEquals(saved, game(h));
        }
    }

    @Test
    public void savingWhereTheSceneForbidsItShowsTheRefusalAndWritesNothing() throws Exception {
        try (GameHarness h = GameHarness.start()) {
            newGame(h);
            run(h, "msprite 0 17 3 0"); // scene 1's blocked cell
            systemMenu(h, 0, 1);
            assertEquals("此位置不能", dialog(h));
            settle(h);
            h.press(MENU).untilView(4, 5);
            assertEquals("此位置不能", say(h, "asave"));

            run(h, "scene 2 1 8 1"); // the cave forbids saving
            assertEquals("此场景不能", say(h, "asave"));
            systemMenu(h, 0, 2);
            assertEquals("此场景不能", dialog(h));
            for (String store : new String[] {"record1", "record2", "record3", "time", "funcr1", "funcr2"})
                assertNull(store, SaveManager.readStoreBytes(store));
        }
        try (GameHarness h = GameHarness.start(false)) { // loading an empty slot from the title
            toTitleMenu(h);
            h.press(DOWN).press(OK).press(OK).frames(2); // 读取进度 > 存档三
            assertEquals("无效存档", dialog(h));
            assertEquals(0, h.engine().currentView);
        }
    }

    @Test
    public void volumeAndNetworkSettingsAreKeptForTheNextStart() throws Exception {
        try (GameHarness h = GameHarness.start()) {
            toTitleMenu(h);
            h.press(DOWN).press(DOWN).press(OK).press(UP).press(OK); // 音量设置 > 较小
            h.press(DOWN).press(DOWN).press(DOWN).press(OK).press(OK); // 网络设置 > 直连
            assertEquals(1, GameCanvas.difficulty);
            assertFalse(GameCanvas.soundOn);
            h.press(DOWN).press(OK).frames(1); // 退出游戏
            assertTrue(h.exited());
        }
        try (GameHarness h = GameHarness.start(false)) {
            toTitleMenu(h); // 开启声音 keeps the stored volume
            assertEquals(1, GameCanvas.difficulty);
            assertFalse(GameCanvas.soundOn);
        }
    }

    @Test
    public void hiddenGamePausesWithThePauseLinesAndTheOkKeyResumesIt() throws Exception {
        try (GameHarness h = GameHarness.start()) {
            newGame(h);
            h.midlet.pauseApp(); // the phone hides the game
            h.engine().queueArgs(new String[] {"money", "5"}, false);
            h.frames(3);
            assertPauseScreen(h.screen);
            h.canvas.showNotify(); // shown again: still paused until OK
            h.frames(3).press(UP).press(MENU).frames(3);
            assertPauseScreen(h.screen);
            assertEquals(100, h.engine().money);
            h.press(OK).frames(2);
            assertEquals(105, h.engine().money);
            assertEquals(4, h.engine().currentView);
            assertTrue(ink(h.screen, 0, 90) > 0); // the map again
        }
    }

    // ---- helpers

    private static void toTitleMenu(GameHarness h) {
        h.untilView(0, 50).frames(110).press(OK).frames(2).press(OK).frames(60); // intro, 开启声音, any key
    }

    private static void newGame(GameHarness h) throws Exception {
        toTitleMenu(h);
        h.press(OK).untilView(4, 20);
        settle(h);
    }

    /** Runs frames, answering dialogs with OK, until the scripts are done. */
    private static void settle(GameHarness h) throws Exception {
        for (int idle = 0, n = 0; idle < 10; n++) {
            assertTrue("script not settled", n < 500);
            h.frames(1);
            if (!h.engine().isDialogDone()) {
                h.press(OK);
                idle = 0;
            } else if (h.engine().busyCount > 0) idle = 0;
            else idle++;
        }
    }

    /** Queues script lines as scenes do and runs them to the end. */
    private static void run(GameHarness h, String... lines) throws Exception {
        for (String l : lines) h.engine().queueArgs((String[]) SaveManager.splitTable(l + ";", ';', ' ')[0], false);
        settle(h);
    }

    /** Runs one script line and returns the message it shows. */
    private static String say(GameHarness h, String line) throws Exception {
        h.engine().queueArgs((String[]) SaveManager.splitTable(line + ";", ';', ' ')[0], false);
        h.until(() -> !h.engine().isDialogDone(), 10, "a message");
        String text = dialog(h);
        settle(h);
        return text;
    }

    private static String dialog(GameHarness h) throws Exception {
        if (h.engine().isDialogDone()) return null;
        Field f = MessageBox.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(h.engine().dialogBox);
    }

    /** In-game menu: 系统 (row 6), 存档 (action 0) or 读档 (1), the slot, 确定. */
    private static void systemMenu(GameHarness h, int action, int slot) {
        h.press(MENU).untilView(1, 5);
        for (int i = 0; i < 6; i++) h.press(DOWN);
        h.press(OK);
        for (int i = 0; i < action; i++) h.press(DOWN);
        h.press(OK); // the slot list opens on the current slot
        for (int i = 0; i < (slot - SaveManager.getCurrentSlot() + 3) % 3; i++) h.press(DOWN);
        h.press(OK).press(OK).frames(2);
    }

    /** What a save holds: scene, position, party and bench, money, items, flags, missions. */
    private static String game(GameHarness h) {
        GameScreen g = h.engine();
        Actor hero = g.scene.getActor(0);
        StringBuilder s = new StringBuilder().append("scene ").append(g.scene.sceneId).append(" at ")
                .append(hero.tileColumn).append(',').append(hero.tileRow).append(" facing ").append(hero.baseState)
                .append("\nmoney ").append(g.money).append("\nparty");
        for (Object p : g.players) s.append(' ').append(((Hero) p).name).append(" HP ").append(((Hero) p).getStat(3, 0));
        s.append("\nbench");
        for (Object p : g.benchedPlayers) s.append(' ').append(((Hero) p).name);
        s.append("\nitems");
        for (int id = 1; ResourceCache.getItem(id) != null; id++)
            if (ResourceCache.hasItem(id, 1)) s.append(' ').append(id).append('x').append(ResourceCache.getItem(id).count);
        s.append("\nflags"); // but 2 and 4, the scene setup scripts that every scene entry flips
        for (int n = 0; n < 40; n++) if (n != 2 && n != 4 && ResourceCache.getFlag(n)) s.append(' ').append(n);
        s.append("\nmissions");
        for (Object m : g.missions)
            s.append(' ').append(((SaveRecord) m).id).append(':').append(((SaveRecord) m).count).append(((SaveRecord) m).text);
        return s.toString();
    }

    /** Black, with text in the two lines at the middle of the screen only. */
    private static void assertPauseScreen(Image screen) {
        int top = (Constants.screenHeight - 2 * Constants.lineHeight) / 2 + Constants.topMargin;
        assertEquals(0, ink(screen, 0, top));
        assertTrue("first pause line", ink(screen, top, top + Constants.lineHeight) > 0);
        assertTrue("second pause line", ink(screen, top + Constants.lineHeight, top + 2 * Constants.lineHeight) > 0);
        assertEquals(0, ink(screen, top + 2 * Constants.lineHeight, Constants.screenHeight));
    }

    private static int ink(Image img, int y0, int y1) {
        int[] px = new int[Constants.screenWidth];
        int n = 0;
        for (int y = y0; y < y1; y++) {
            img.getRGB(px, 0, px.length, 0, y, px.length, 1);
            for (int p : px) if ((p & 0xFFFFFF) != 0) n++;
        }
        return n;
    }
}
