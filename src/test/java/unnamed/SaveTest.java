package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Saving (系统 menu, asave), loading (title slot list, 系统 menu), settings in "config", pause. */
public class SaveTest {
    private static final int OK = Constants.keyFire, UP = Constants.keyUp, DOWN = Constants.keyDown,
            MENU = Constants.keySoftRight;

    @Test
    public void savedGameComesBackFromTheMenuAndFromTheTitleSlotList() throws Exception {
        String saved;
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("aplayer 2", "fplayer 2", "amission 1 \"除掉山洞里的狼王\"", "smission 1 1", "trigger 11",
                    "money 250", "item 5 1", "state 50 -1", "msprite 0 10 9 1").settle();
            // A text snapshot of everything a save must restore, compared whole after loading.
            saved = game(h);
            systemMenu(h, 0, 1); // 系统 > 存档 > 存档一 > 确定
            assertEquals("存档成功", h.dialogText());
            assertNotNull(SaveManager.readStoreBytes("record1"));
            assertNotNull(SaveManager.readStoreBytes("time"));
            h.settle();
            h.press(MENU).untilView(4, 5);

            // play on: money, items, party, flags, missions, scene and position all change
            h.run("money -300", "item 1 -3", "item 6 99", "jplayer 2", "trigger 12", "amission 2 \"找到铜钥匙\"",
                    "state -1 -1", "scene 2 1 8 1").settle();
            // The snapshot must differ before loading, or the equality after it would prove
            // nothing.
            assertNotEquals(saved, game(h));
            systemMenu(h, 1, 1); // 系统 > 读档 > 存档一 > 确定
            h.untilView(4, 5);
            h.settle();
            assertEquals(saved, game(h));
            // Loading must drop the 99 knives carried after the save, so the chest's 3 leave
            // exactly 3.
            h.run("item 6 3").settle(); // the chest's 3 knives: the 99 carried after the save must be gone
            assertTrue(ResourceCache.hasItem(6, 3));
            assertEquals(3, ResourceCache.getItem(6).count);
            h.run("money 1", "msprite 0 3 9 0").settle();
            assertEquals("存档成功", say(h, "asave")); // the inn's save, into the current slot
            saved = game(h);
        }
        try (GameHarness h = GameHarness.start(false)) { // the next start: 读取进度 and the last slot are preselected
            toTitleMenu(h);
            assertEquals(1, SaveManager.getTimestamp(0)); // "time": last saved slot, and its play time
            assertNotNull(SaveManager.getTimeLabel(1));
            // The first OK takes the preselected 读取进度, the second the preselected last slot.
            h.press(OK).press(OK).untilView(4, 5);
            h.settle();
            assertEquals(saved, game(h));
        }
    }

    @Test
    public void savingWhereTheSceneForbidsItShowsTheRefusalAndWritesNothing() throws Exception {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("msprite 0 17 3 0").settle(); // scene 1's blocked cell
            systemMenu(h, 0, 1);
            assertEquals("此位置不能", h.dialogText());
            h.settle();
            h.press(MENU).untilView(4, 5);
            assertEquals("此位置不能", say(h, "asave"));

            h.run("scene 2 1 8 1").settle(); // the cave forbids saving
            assertEquals("此场景不能", say(h, "asave"));
            systemMenu(h, 0, 2);
            assertEquals("此场景不能", h.dialogText());
            // A refused save writes no record store at all, not even "time".
            for (String store : new String[] {"record1", "record2", "record3", "time", "funcr1", "funcr2"})
                assertNull(store, SaveManager.readStoreBytes(store));
        }
        try (GameHarness h = GameHarness.start(false)) { // loading an empty slot from the title
            toTitleMenu(h);
            h.press(DOWN).press(OK).press(OK).frames(2); // 读取进度 > 存档三
            assertEquals("无效存档", h.dialogText());
            assertEquals(0, h.engine().currentView);
        }
    }

    @Test
    public void volumeAndNetworkSettingsAreKeptForTheNextStart() throws Exception {
        try (GameHarness h = GameHarness.start()) {
            toTitleMenu(h);
            h.press(DOWN).press(DOWN).press(OK).press(UP).press(OK); // 音量设置 > 较小
            h.press(DOWN).press(DOWN).press(DOWN).press(OK).press(OK); // 网络设置 > 直连
            assertEquals(1, GameCanvas.volumeLevel);
            assertFalse(GameCanvas.soundOn);
            h.press(DOWN).press(OK).frames(1); // 退出游戏
            assertTrue(h.exited());
        }
        try (GameHarness h = GameHarness.start(false)) {
            toTitleMenu(h); // 开启声音 keeps the stored volume
            assertEquals(1, GameCanvas.volumeLevel);
            assertFalse(GameCanvas.soundOn);
        }
    }

    @Test
    public void hiddenGamePausesWithThePauseLinesAndTheOkKeyResumesIt() throws Exception {
        try (GameHarness h = GameHarness.start()) {
            GameCanvas loaded = h.midlet.canvas;
            h.midlet.canvas = null; // as while the startup thread still builds it
            h.midlet.pauseApp();    // a call during loading: nothing to pause yet
            h.midlet.canvas = loaded;
            h.newGame();
            h.midlet.pauseApp(); // the phone hides the game
            h.run("money 5");
            h.frames(3);
            assertPauseScreen(h.screen);
            h.canvas.showNotify(); // shown again: still paused until OK
            // UP and the right soft key do not resume the game, and the queued "money 5" stays
            // unrun, so money is still 100.
            h.frames(3).press(UP).press(MENU).frames(3);
            assertPauseScreen(h.screen);
            assertEquals(100, h.engine().money);
            h.press(OK).frames(2);
            assertEquals(105, h.engine().money);
            assertEquals(4, h.engine().currentView);
            // Ink in the top 90 rows shows the map is drawn again.
            assertTrue(ink(h.screen, 0, 90) > 0); // the map again
        }
    }

    // ---- helpers

    private static void toTitleMenu(GameHarness h) {
        h.untilView(0, 50).frames(110).press(OK).frames(2).press(OK).frames(60); // intro, 开启声音, any key
    }

    /** Runs one script line and returns the message it shows. */
    private static String say(GameHarness h, String line) {
        h.run(line);
        // The message must appear within 10 frames. Its text is read before settle() lets it
        // close.
        h.until(() -> !h.engine().isDialogDone(), 10, "a message");
        String text = h.dialogText();
        h.settle();
        return text;
    }

    /** In-game menu: 系统 (row 6), 存档 (action 0) or 读档 (1), the slot, 确定. */
    private static void systemMenu(GameHarness h, int action, int slot) {
        h.press(MENU).untilView(1, 5);
        // Six downs from the first row reach 系统 on row 6.
        for (int i = 0; i < 6; i++) h.press(DOWN);
        h.press(OK);
        for (int i = 0; i < action; i++) h.press(DOWN);
        h.press(OK); // the slot list opens on the current slot
        // Counts the down presses from the current slot to the target, wrapping through three
        // slots; the +3 keeps Java's remainder non-negative. With current slot 2 and target 1 this
        // gives (1 - 2 + 3) % 3 = 2 presses.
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
        // Item ids are walked from 1 up to the first id with no item, so ids past a gap are not
        // compared.
        for (int id = 1; ResourceCache.getItem(id) != null; id++)
            if (ResourceCache.hasItem(id, 1)) s.append(' ').append(id).append('x').append(ResourceCache.getItem(id).count);
        s.append("\nflags"); // but 2 and 4, the scene setup scripts that every scene entry flips
        // Only flags 0 to 39 are part of the snapshot.
        for (int n = 0; n < 40; n++) if (n != 2 && n != 4 && ResourceCache.getFlag(n)) s.append(' ').append(n);
        s.append("\nmissions");
        for (Object m : g.missions)
            s.append(' ').append(((SaveRecord) m).id).append(':').append(((SaveRecord) m).count).append(((SaveRecord) m).text);
        return s.toString();
    }

    /** Black, with text in the two lines at the middle of the screen only. */
    private static void assertPauseScreen(Image screen) {
        // The two pause lines are centred in screenHeight and shifted down by topMargin. The rows
        // above and below them must be fully black.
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
            // The mask drops alpha, so any pixel that is not pure black counts as ink.
            for (int p : px) if ((p & 0xFFFFFF) != 0) n++;
        }
        return n;
    }
}
