package unnamed;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.mockito.MockedStatic;

/** Behind the copy protection, the intro, the sound prompt, the title and every main-menu action. */
public class StartupTest {
    private static final int UP = Constants.keyUp, DOWN = Constants.keyDown, LEFT = Constants.keyLeft,
            OK = Constants.keyFire, BACK = Constants.keySoftRight;
    // Main-menu rows (cfg.bin): 开始游戏, 读取进度, 音量设置, 游戏帮助, 更多游戏, 网络设置, 退出游戏
    private static final int NEW = 0, LOAD = 1, VOLUME = 2, HELP = 3, LINK = 4, PROXY = 5, EXIT = 6;

    @Test
    public void startShowsIntroPicturesSoundPromptTitleAndMainMenu() {
        try (GameHarness h = GameHarness.start()) {
            h.frames(1); // the first frame builds the GameScreen, whose `init` loads the data and opens view 0
            assertEquals(0, h.engine().currentView);
            // StageScene: its three pictures in turn, centred on white
            int[] pictures = {0x4070C0, 0x40A060, 0xC06040};
            for (int i = 0; i < pictures.length; i++) {
                int p = pictures[i];
                // Each picture must reach the centre pixel within 60 frames, and the corner must
                // still be the white background.
                h.until(() -> h.pixel(88, 110) == p, 60, "intro picture " + i);
                assertEquals(0xFFFFFF, h.pixel(2, 2));
            }
            // ArchiveScreen: the sound prompt (its question from tek.bin blinks)
            h.until(() -> h.drawnText().contains("开启声音关闭声音"), 60, "sound prompt");
            assertEquals(0, h.engine().currentView);
            h.until(() -> h.drawnText().contains("是否开启声音?"), 10, "sound question");
            h.press(OK);
            // the title, with the "press a key" strip blinking (hidden one frame in 20) and no menu yet
            int strip = 0;
            // Samples 40 frames. With the strip hidden one frame in 20, it shows in 38 of them.
            for (int i = 0; i < 40; i++, h.frames(1))
                if (h.pixel(88, 199) == 0x604830) strip++;
            assertEquals(38, strip);
            assertFalse(mainMenuShown(h));
            assertFalse(h.drawnText().contains("开启声音"));
            // any key: the strip goes, the main menu (built from cfg.bin) comes
            h.press('5');
            // Twenty frames cover the menu's 14-frame opening.
            h.frames(20);
            assertTrue(mainMenuShown(h));
            assertNotEquals(0x604830, h.pixel(88, 199));
            assertEquals(0, h.engine().currentView);
        }
    }

    @Test
    public void newGameMakesThePartyAndOpensTheFirstSceneWithTheHeroOnIt() {
        try (GameHarness h = GameHarness.start()) {
            toMainMenu(h);
            choose(h, NEW);
            h.untilView(4, 30);
            assertEquals(1, h.engine().scene.sceneId);
            assertEquals(1, h.engine().players.size());
            assertEquals("林风", ((Hero) h.engine().players.elementAt(0)).name);
            assertEquals(100, h.engine().money);
            assertEquals(3, ResourceCache.getItem(1).count); // 金创药 x3 from item.bin
            Actor hero = h.engine().scene.getActor(0);
            assertEquals(7, hero.tileColumn);
            assertEquals(7, hero.tileRow);
            // the village's first-visit dialogue starts
            h.until(() -> !h.engine().isDialogDone(), 60, "first dialogue");
        }
    }

    @Test
    public void loadListsTheSlotsWithPlayTimesAndOpensTheSavedGame() {
        // Declared outside the first run so the reloaded game can be compared with it.
        int col;
        try (GameHarness h = GameHarness.start()) {
            toMainMenu(h);
            choose(h, NEW);
            h.untilView(4, 30);
            h.until(() -> !h.engine().isDialogDone(), 100, "first dialogue");
            // Counts consecutive presses after which no dialogue is open, and resets to 0 when one
            // reopens. Five quiet presses in a row mean every chained line has been read.
            for (int quiet = 0; quiet < 5; quiet = h.engine().isDialogDone() ? quiet + 1 : 0)
                h.press(OK); // read it through
            // The column must move off 7, or the reload check could not tell a loaded game from a
            // new one.
            hold(h, LEFT, 12); // walk west a little
            col = h.engine().scene.getActor(0).tileColumn;
            assertNotEquals(7, col);
            h.run("asave"); // as the innkeeper saves
            h.until(() -> h.drawnText().contains("存档成功"), 5, "saved");
        }
        // This second start must see the save the first one wrote.
        try (GameHarness h = GameHarness.start(false)) { // the game is started again
            toMainMenu(h);
            h.press(OK); // with a save, the menu opens on 读取进度
            h.frames(2);
            assertEquals("存档一0:1存档二存档三", h.drawnText()); // slot 1 with its play time, 2 and 3 empty
            h.press(OK);
            h.untilView(4, 30);
            assertEquals(1, h.engine().scene.sceneId);
            assertEquals(col, h.engine().scene.getActor(0).tileColumn);
            assertEquals(7, h.engine().scene.getActor(0).tileRow);
            assertEquals(100, h.engine().money);
            assertEquals("林风", ((Hero) h.engine().players.elementAt(0)).name);
        }
    }

    @Test
    public void loadingAnEmptySlotSaysInvalidAndStaysOnTheTitle() {
        try (GameHarness h = GameHarness.start()) {
            toMainMenu(h);
            choose(h, LOAD);
            assertEquals("存档一存档二存档三", h.drawnText());
            h.press(OK);
            assertTrue(h.drawnText().endsWith("无效存档"));
            h.until(() -> h.engine().isDialogDone(), 40, "message closed");
            assertEquals(0, h.engine().currentView);
            assertTrue(h.engine().players.isEmpty());
            assertEquals("存档一存档二存档三", h.drawnText()); // still on the slot list
            h.press(BACK);
            h.frames(1);
            assertTrue(mainMenuShown(h));
        }
    }

    @Test
    public void volumeChoicesSetTheMusicVolumeAndAreKeptInConfig() {
        try (GameHarness h = GameHarness.start()) {
            toMainMenu(h); // sound on: 较大 (level 2)
            // Volume is 33 per level: level 2 is 66, level 1 is 33, off is 0.
            assertEquals(66, volume());
            choose(h, VOLUME);
            assertEquals("关闭较小较大", h.drawnText());
            h.press(UP).press(OK); // opens on the current level: one up is 较小
            assertEquals(33, volume());
            h.frames(1);
            assertTrue(mainMenuShown(h));
            // The cursor stays on 音量设置, so OK reopens the list on the current level. One up from
            // 较小 is 关闭.
            h.press(OK).frames(1).press(UP).press(OK); // 关闭
            assertEquals(0, volume());
            // Two downs from 关闭 reach 较大.
            h.press(OK).frames(1).press(DOWN).press(DOWN).press(OK); // 较大
            assertEquals(66, volume());
            h.frames(1).press(OK).frames(1).press(UP).press(OK); // 较小 again
            assertEquals(33, volume());
            h.frames(1);
            // The cursor is still on 音量设置, so EXIT - VOLUME = 4 downs reach 退出游戏.
            choose(h, EXIT - VOLUME);
            assertTrue(h.exited());
            // The first config byte is the volume level (1 here). The second follows soundOn: 1 by
            // default, 0 after 直连 in the proxy test.
            assertArrayEquals(new byte[] {1, 1}, SaveManager.readStoreBytes("config"));
        }
        try (GameHarness h = GameHarness.start(false)) {
            assertEquals(1, GameCanvas.volumeLevel);
        }
    }

    @Test
    public void soundPromptSetsTheVolumeAndPreselectsTheLastChoice() {
        try (GameHarness h = GameHarness.start()) {
            h.until(() -> h.drawnText().contains("开启声音"), 200, "sound prompt");
            h.press(DOWN).press(OK); // 关闭声音
            assertEquals(0, volume());
            // OK here is the title's key, and the 20 frames let the menu open.
            h.press(OK).frames(20);
            choose(h, EXIT);
            assertTrue(h.exited());
        }
        try (GameHarness h = GameHarness.start(false)) {
            h.until(() -> h.drawnText().contains("开启声音"), 200, "sound prompt");
            h.press(UP).press(OK); // from 关闭声音 (preselected), one up is 开启声音
            // Turning sound back on gives level 1 (33), not the default level 2.
            assertEquals(33, volume()); // sound on again at the lowest level
            assertEquals(1, GameCanvas.volumeLevel);
        }
    }

    @Test
    public void helpShowsTheTextScrolledWithUpAndDown() {
        try (GameHarness h = GameHarness.start()) {
            toMainMenu(h);
            choose(h, HELP);
            String top = h.drawnText();
            assertTrue(top, top.startsWith("【操作说明】方向键：行走、选择"));
            assertFalse(top.contains("请做好准备再去挑战。"));
            h.press(UP);
            assertEquals(top, h.drawnText()); // already at the top
            h.press(DOWN);
            assertTrue(h.drawnText().startsWith("方向键：行走、选择"));
            h.press(UP);
            assertEquals(top, h.drawnText());
            // Capped at 30 presses, so a missing last line fails the assert instead of looping
            // forever.
            for (int i = 0; i < 30 && !h.drawnText().endsWith("请做好准备再去挑战。"); i++)
                h.press(DOWN);
            String bottom = h.drawnText();
            assertTrue(bottom.endsWith("请做好准备再去挑战。"));
            h.press(DOWN);
            assertEquals(bottom, h.drawnText()); // no further than the last line
            h.press(BACK);
            h.frames(1);
            assertTrue(mainMenuShown(h));
        }
    }

    @Test
    public void linkEntryOpensTheUrlAndExitsOnlyWhenThePlatformMustCloseTheGame() {
        try (GameHarness h = GameHarness.start();
                MockedStatic<MIDletBridge> bridge = mockStatic(MIDletBridge.class, CALLS_REAL_METHODS)) {
            toMainMenu(h);
            choose(h, LINK); // MIDlet.platformRequest -> MIDletBridge: headless MicroEmulator answers false
            bridge.verify(() -> MIDletBridge.platformRequest("http://localhost/")); // cfg.bin's URL
            h.frames(2);
            assertFalse(h.exited()); // false: the platform handles the URL while the game goes on
            assertEquals(0, h.engine().currentView);
            assertTrue(mainMenuShown(h));
            // a platform that must close the game first answers true: the game exits (after a second)
            bridge.when(() -> MIDletBridge.platformRequest(anyString())).thenReturn(true);
            h.press(OK).frames(1); // the cursor stayed on 更多游戏
            assertTrue(h.exited());
        }
    }

    @Test
    public void exitEndsTheGameAndKeepsTheSettings() {
        try (GameHarness h = GameHarness.start()) {
            toMainMenu(h);
            choose(h, EXIT);
            assertTrue(h.exited());
            assertArrayEquals(new byte[] {2, 1}, SaveManager.readStoreBytes("config"));
        }
    }

    @Test
    public void proxyOptionSetsSoundOnAndIsKeptInConfig() {
        try (GameHarness h = GameHarness.start()) {
            toMainMenu(h);
            choose(h, PROXY);
            assertEquals("直连代理", h.drawnText());
            h.press(DOWN).press(OK); // 代理
            assertTrue(GameCanvas.soundOn);
            h.frames(1).press(OK).frames(1).press(UP).press(OK); // 直连
            assertFalse(GameCanvas.soundOn);
            h.frames(1);
            assertTrue(mainMenuShown(h));
            // From 网络设置 one down reaches 退出游戏.
            choose(h, EXIT - PROXY);
            assertTrue(h.exited());
            assertArrayEquals(new byte[] {2, 0}, SaveManager.readStoreBytes("config"));
        }
        try (GameHarness h = GameHarness.start(false)) {
            assertFalse(GameCanvas.soundOn);
        }
    }

    /** Fresh start to the main menu: intro, sound prompt answered 开启声音, a key on the title, then the menu's
     *  opening (it takes keys after ScreenRenderer.codesWidth(labelCodes) = 14 frames). */
    private static void toMainMenu(GameHarness h) {
        h.until(() -> h.drawnText().contains("开启声音"), 200, "sound prompt");
        // The first OK takes the preselected 开启声音 and the second is the title's key. The 15 frames
        // exceed the menu's 14-frame opening.
        h.press(OK).frames(1).press(OK).frames(15);
        assertTrue(mainMenuShown(h));
    }

    /** Moves the menu cursor `downs` rows down and presses OK; returns when the next list shows. */
    private static void choose(GameHarness h, int downs) {
        for (int i = 0; i < downs; i++)
            h.press(DOWN);
        h.press(OK).frames(1);
    }

    /** Holds a key down for n frames, then releases it (as the canvas's keyPressed / keyReleased do). */
    private static void hold(GameHarness h, int key, int n) {
        // Sets the key state directly so the key stays down across all n frames. The extra frame
        // after release lets the game see it go up.
        KeyState.setKeyState(true, key);
        h.frames(n);
        KeyState.setKeyState(false, key);
        h.frames(1);
    }

    /** The title's main menu panel (its top roller, drawn at 36,62) is on screen. */
    private static boolean mainMenuShown(GameHarness h) {
        // This point lies inside the top roller, which is drawn from 36,62.
        return h.pixel(86, 66) == 0x8A5A2A;
    }

    /** MusicPlayer's volume level (private; headless there is no MIDI device, so no player shows it). */
    private static int volume() { return (Integer) GameHarness.read(MusicPlayer.class, "volume"); }
}
