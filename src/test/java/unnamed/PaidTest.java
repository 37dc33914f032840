package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.Assume;
import org.junit.Test;

/** The paid features (SMS billing stand-in Loader, unpaid unless a test pays) and the music. */
public class PaidTest {
    /**
     * The expected dialog texts are compared whole, so any change to the game's wording has to be
     * made here too.
     */
    private static final String STEALTH_INTRO = "隐身功能：开通后按9键隐身，隐身时不会遇敌。";
    private static final String ASK_FEATURE = "是否花费2元开通此功能？";
    private static final String FAILED = "购买失败";

    @Test
    public void unpaidStealthOfferShowsFailureAndUnlocksNothing() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            Actor hero = h.engine().scene.getActor(0);
            int look = hero.spawnIndex;
            h.press('9');
            assertEquals(STEALTH_INTRO, shown(h));
            ok(h);
            assertEquals(ASK_FEATURE, shown(h));
            ok(h); // "是" is selected first
            assertEquals(FAILED, shown(h));
            h.until(() -> h.engine().isFlowIdle() && h.engine().isDialogDone(), 200, "the offer to end");

            // FlagStore type 4 is stealth. Unpaid, it stays unused, nothing is written to "func",
            // and the hero keeps his look.
            assertFalse(FlagStore.isUsed((byte) 4, 0));
            assertNull(SaveManager.readStoreBytes("func"));
            assertFalse(h.engine().restorePlayer);
            assertEquals(look, hero.spawnIndex);
            h.press('9'); // still not bought: the offer comes again instead of stealth
            assertEquals(STEALTH_INTRO, shown(h));
        }
    }

    @Test
    public void paidStealthOfferUnlocksStealthAndRecordsIt() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            // This comes after newGame, so every charge from here on in this game succeeds.
            Loader.setPaid(true);
            Actor hero = h.engine().scene.getActor(0);
            int look = hero.spawnIndex;
            h.press('9');
            assertEquals(STEALTH_INTRO, shown(h));
            ok(h);
            assertEquals(ASK_FEATURE, shown(h));
            ok(h);
            assertEquals("成功支付2元。", shown(h));
            assertEquals("隐身功能已开通，按9键切换隐身。", next(h));
            ok(h);
            h.until(() -> h.engine().isFlowIdle(), 50, "the offer to end");

            assertTrue(FlagStore.isUsed((byte) 4, 0));
            // "func" holds one byte per FlagStore type, and only index 4, the stealth just bought,
            // is set.
            assertArrayEquals(new boolean[] {false, false, false, false, true, false, false, false}, funcStore());
            // One charge of 2 leaves 2 here.
            assertEquals(2, SaveManager.readStoreInt("limit")); // the trial counter adds what was charged

            h.press('9'); // now 9 switches stealth on and off, with no offer
            assertTrue(h.engine().isDialogDone());
            // While stealthed, the hero's spawnIndex is 1099 and restorePlayer is set. A second 9
            // restores the look read before the purchase.
            assertEquals(1099, hero.spawnIndex);
            assertTrue(h.engine().restorePlayer);
            h.press('9');
            assertEquals(look, hero.spawnIndex);
            assertFalse(h.engine().restorePlayer);
        }
        // bought once for good: the "func" store carries it into the next game (which pays nothing)
        try (GameHarness h = GameHarness.start(false)) {
            h.newGame();
            assertTrue(FlagStore.isUsed((byte) 4, 0));
            h.press('9');
            assertTrue(h.engine().isDialogDone());
            assertTrue(h.engine().restorePlayer);
        }
    }

    @Test
    public void titleBattleAndScriptMusic() throws Exception {
        try (GameHarness h = GameHarness.start()) {
            h.untilView(0, 50);
            // The sound prompt may take several OKs. The loop stops as soon as a tune is named,
            // after at most 100 presses.
            for (int i = 0; i < 100 && MusicPlayer.getMusicName() == null; i++) h.press(Constants.keyFire);
            assertEquals(0, h.engine().currentView); // the sound prompt answered "开启声音": the title tune
            assertEquals("0.mid", MusicPlayer.getMusicName());
            assertEquals(Player.STARTED, player().getState()); // also where no audio line makes it silent
            h.newGame();
            assertEquals("4.mid", MusicPlayer.getMusicName()); // the village's psound

            h.run("psound 7.mid -1").frames(2);
            assertEquals("7.mid", MusicPlayer.getMusicName());
            assertEquals(Player.STARTED, player().getState());
            h.run("csound 30").frames(2);
            assertEquals(30, volume());
            assertEquals("7.mid", MusicPlayer.getMusicName());
            h.run("ssound").frames(2);
            assertNull(player());
            h.run("csound 66", "psound 4.mid -1").frames(2);
            assertEquals(66, volume());
            assertEquals("4.mid", MusicPlayer.getMusicName());
            assertEquals(Player.STARTED, player().getState());
            h.run("csound 0").frames(2); // volume 0: silent, and psound starts nothing
            assertNull(player());
            h.run("psound 5.mid -1").frames(2);
            assertNull(player());
            h.run("csound 66").frames(2); // sound back on: the last requested tune plays
            assertEquals("5.mid", MusicPlayer.getMusicName());
            assertEquals(Player.STARTED, player().getState());

            h.run("fight 1 0 4 1 3").frames(2); // an ordinary fight: 2.mid
            h.untilView(3, 100);
            assertEquals("2.mid", MusicPlayer.getMusicName());
        }
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("fight 2 0 4 1 4").frames(2); // chapter 2: 1.mid
            h.untilView(3, 100);
            assertEquals("1.mid", MusicPlayer.getMusicName());
        }
    }

    @Test
    public void everyOfferAsksAndFailsWhileUnpaid() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            // level cap (the mystic's "突破": paycall 0 0): it asks twice before it charges
            talk(h, "trigger 20", 0);
            assertEquals("当前等级上限为3级，到达后将无法继续升级。", shown(h));
            ok(h);
            assertEquals("是否花费2元解除等级上限？", shown(h));
            ok(h);
            assertEquals("解除上限后，角色可以继续升级直到满级。", shown(h));
            ok(h);
            assertEquals("是否花费2元解除等级上限？", shown(h));
            ok(h);
            assertEquals(FAILED, shown(h));
            idle(h);
            assertFalse(FlagStore.isUsed((byte) 0, 0));

            // money cap: a won fight that takes the purse past 2000 is cut to 2000 and offers the cap
            h.run("money 1890", "fight 2 0 2 1 5").frames(2); // a wolf (12 money) that cannot run away
            // The 100 starting money plus 1890 makes 1990, and the 12 won make 2002. That is over
            // the 2000 cap, so the purse is cut to 2000 and the offer shows.
            assertEquals("随身金钱有上限，超出上限的部分将会丢失。", fightUntilDialog(h));
            ok(h);
            assertEquals(ASK_FEATURE, shown(h));
            ok(h);
            assertEquals("开通后金钱上限将提升，多出的金钱不再丢失。", shown(h));
            ok(h);
            assertEquals(ASK_FEATURE, shown(h));
            ok(h);
            assertEquals(FAILED, shown(h));
            leaveFight(h);
            assertEquals(2000, h.engine().money);
            assertFalse(FlagStore.isUsed((byte) 1, 0));

            // "否" ends an offer without charging
            talk(h, "trigger 20", 0);
            ok(h);
            // Option 1 is "否".
            choose(h, 1);
            idle(h);
            assertNull(h.dialogText());

            // the offering ("供奉": payment 1 2 5): fails, no member points, no "if pay=1" branch
            talk(h, "trigger 20", 2);
            assertEquals(FAILED, shown(h));
            idle(h);
            assertFalse(h.engine().paid);
            assertEquals(0, h.engine().memberPoints);
            // With nothing charged, "verify" still reads 9999.
            assertEquals(9999, SaveManager.readStoreInt("verify"));
            assertFalse(FlagStore.isUsed((byte) 2, 0));
            assertNull(SaveManager.readStoreBytes("func"));

            // revive after a lost fight (the wolf king, a stage-1 fight): offered, fails, the game is lost
            h.run("state 1 -2", "fight 2 1 2 1 6").frames(2);
            assertEquals("队伍全灭了！开通复活功能可让全队原地复活，并获赠凤凰羽两枚。", fightUntilDialog(h));
            ok(h);
            assertEquals("是否花费2元复活全体队员？", shown(h));
            ok(h);
            assertEquals(FAILED, shown(h));
            // Presses OK through the lost fight's messages while the fight view (3) is up, at most
            // 300 presses.
            for (int i = 0; i < 300 && h.engine().currentView == 3; i++) h.press(Constants.keyFire);
            assertEquals(0, h.engine().currentView); // lost: back to the title
            assertEquals(0, h.engine().battleResult);
            assertFalse(ResourceCache.hasItem(29, 1));
        }
    }

    @Test
    public void paidOffersUnlockTheirFeatures() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            Loader.setPaid(true);
            talk(h, "trigger 20", 0); // level cap: the four dialogs seen unpaid, "是" to both questions
            for (int i = 0; i < 4; i++) ok(h);
            assertEquals("成功支付2元。", shown(h));
            assertEquals("已解除3级的等级上限！", next(h));
            ok(h);
            idle(h);
            assertTrue(FlagStore.isUsed((byte) 0, 0));

            h.run("money 1890", "fight 2 0 2 1 5").frames(2); // money cap, offered after the fight (a wolf: 12 money)
            fightUntilDialog(h); // the four dialogs seen unpaid
            for (int i = 0; i < 4; i++) ok(h);
            assertEquals("成功支付2元。", shown(h));
            assertEquals("金钱上限已提升！", next(h));
            leaveFight(h);
            assertTrue(FlagStore.isUsed((byte) 1, 0));
            assertEquals(2002, h.engine().money); // 1990 + 12 won: what the cap cut off is given back

            talk(h, "trigger 20", 2); // the offering: member points, then the script's "if pay=1" branch
            assertEquals("成功支付2元。", shown(h));
            assertEquals("(仙人：)你的供奉已记在功德簿上。", next(h));
            ok(h);
            assertEquals("(仙人：)心诚则灵，今后战斗收获加倍。", shown(h));
            ok(h);
            assertEquals("开启成功", shown(h)); // cost 2: double battle gains
            idle(h);
            assertTrue(h.engine().paid);
            assertEquals(2, h.engine().memberPoints);
            assertEquals(2, SaveManager.readStoreInt("verify"));
            assertTrue(FlagStore.isUsed((byte) 2, 0));
            // Types 0, 1 and 2 are set: the level cap, the money cap and the offering.
            assertArrayEquals(new boolean[] {true, true, true, false, false, false, false, false}, funcStore());
            // Three charges of 2 make 2 + 2 + 2 = 6.
            assertEquals(6, SaveManager.readStoreInt("limit"));

            h.run("state 1 -2", "fight 2 1 2 1 6").frames(2); // revive after a lost fight
            fightUntilDialog(h); // the offer and its question
            ok(h);
            ok(h);
            assertEquals("成功支付2元。", shown(h));
            h.until(() -> h.engine().isFlowIdle(), 300, "the offer to end");
            Hero hero = (Hero) h.engine().players.elementAt(0);
            // HP above 0 shows the revive has run, which may take many frames after the offer
            // ends.
            h.until(() -> hero.getStat(3, 0) > 0, 300, "the party revived");
            assertEquals(3, h.engine().currentView); // the fight goes on
            assertEquals(2, ResourceCache.getItem(29).count); // and two 凤凰羽 come with it
            // The fourth charge makes 6 + 2 = 8.
            assertEquals(8, SaveManager.readStoreInt("limit"));
        }
    }

    @Test
    public void freeSwitchesNeedNoPurchase() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            // the left soft key (KeyState 0) where FlagStore type 6 is on: event 1, the hint
            h.press(Constants.keySoftLeft);
            assertEquals("（提示）右软键打开菜单，菜单里可以存档。|按9键可开通隐身功能。", shown(h));
            ok(h);
            idle(h);

            // the page's seal (cost 3): given once, free, and remembered in "func"
            talk(h, "trigger 21", 0);
            assertEquals("(童子：)这枚印章送你留作纪念。", shown(h));
            ok(h);
            assertEquals("开启成功", shown(h));
            idle(h);
            assertTrue(FlagStore.isUsed((byte) 3, 0));
            assertArrayEquals(new boolean[] {false, false, false, true, false, false, false, false}, funcStore());
            talk(h, "trigger 21", 0);
            assertEquals("(童子：)印章已经送给你啦。", shown(h));
            ok(h);
            idle(h);

            // the stealth charm (ftrigger 4): sealed, key 9 offers nothing; enabled again, it offers again
            talk(h, "trigger 21", 1);
            assertEquals("隐身符已封存", shown(h));
            idle(h);
            // Sealing turns FlagStore type 4 off, and key 9 then starts neither an offer nor a
            // dialog.
            assertFalse(FlagStore.isEnabled((byte) 4, 0));
            h.press('9');
            assertTrue(h.engine().isFlowIdle());
            assertTrue(h.engine().isDialogDone());
            talk(h, "trigger 21", 1);
            assertEquals("隐身符已启用", shown(h));
            idle(h);
            h.press('9');
            assertEquals(STEALTH_INTRO, shown(h));
            assertEquals(9999, SaveManager.readStoreInt("limit")); // nothing was charged
        }
    }

    /**
     * Where javax.sound has an output line (a sound card, or ALSA's null device: "pcm.!default { type null }" in
     * $XDG_CONFIG_HOME/alsa/asoundrc), MicroEmulator's MIDI player really plays: its media time runs.
     */
    @Test
    public void musicIsHeardWhereThereIsAnAudioLine() throws Exception {
        // On a machine with no output line, Assume skips the test instead of failing it.
        Assume.assumeTrue("no javax.sound output line here: MIDI cannot sound", audioLine());
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("psound 7.mid -1").frames(2);
            Player p = player();
            // Gives the player time to move its media time past 0.
            Thread.sleep(200);
            assertTrue(p.getMediaTime() > 0);
            h.run("ssound").frames(2);
            // ssound closes this very player object, so checking a null field alone would not be
            // enough.
            assertEquals(Player.CLOSED, p.getState());
        }
    }

    // ---- helpers

    /** Queues the script line an NPC runs when talked to, then picks option n of its first choice. */
    private static void talk(GameHarness h, String line, int n) {
        h.run(line).frames(2);
        shown(h);
        choose(h, n);
    }

    /** Moves the choice cursor to option n (right key) and takes it. */
    private static void choose(GameHarness h, int n) {
        MessageBox b = h.engine().dialogBox;
        // Only the right key is pressed, so an n below the current selection takes the option
        // already selected. "selected" is read by reflection from the message box.
        for (int i = 0; i < 300 && (Integer) GameHarness.read(b, "selected") < n; i++) h.press(Constants.keyRight);
        ok(h);
    }

    /** Runs frames until no offer, dialog or script step is pending. */
    private static void idle(GameHarness h) {
        // All three must hold in the same frame. The three extra frames follow before the next key
        // is pressed.
        h.until(() -> h.engine().isFlowIdle() && h.engine().isDialogDone() && h.engine().busyCount == 0, 300, "idle");
        h.frames(3);
    }

    /** In a fight: attacks (OK) until a dialog shows; returns its text. */
    private static String fightUntilDialog(GameHarness h) {
        h.untilView(3, 100);
        // Each OK is an attack. The loop ends on the first frame a dialog is up, after at most 400
        // presses.
        for (int i = 0; i < 400 && h.engine().isDialogDone(); i++) h.press(Constants.keyFire);
        return shown(h);
    }

    /** Lets an ended fight go back to the map (OK through its messages). */
    private static void leaveFight(GameHarness h) {
        for (int i = 0; i < 300 && h.engine().currentView == 3; i++) h.press(Constants.keyFire);
        assertEquals(4, h.engine().currentView);
        idle(h);
    }

    /** Runs frames until a dialog is shown; returns its text. */
    private static String shown(GameHarness h) {
        h.until(() -> !h.engine().dialogBox.isHidden(), 300, "a dialog");
        return h.dialogText();
    }

    /** Waits for the message shown now to close by itself (a centred one times out), then for the next one. */
    private static String next(GameHarness h) {
        // Waiting for the box to hide first keeps shown() from returning the message still on
        // screen.
        h.until(() -> h.engine().dialogBox.isHidden(), 300, "the message to close");
        return shown(h);
    }

    /** Presses OK until the dialog shown now has closed (a choice takes the selected option). */
    private static void ok(GameHarness h) {
        // The key is held for one frame and released for one, so each round is a full press.
        // "closed" is read while the key is held, in the frame that handled it.
        for (int i = 0; i < 300; i++) {
            KeyState.setKeyState(true, Constants.keyFire);
            h.frames(1);
            boolean closed = h.engine().dialogBox.isHidden();
            KeyState.setKeyState(false, Constants.keyFire);
            h.frames(1);
            if (closed) return;
        }
        // Reached only if the dialog is still up after 300 rounds.
        fail("dialog did not close: " + h.dialogText());
    }

    private static boolean[] funcStore() {
        byte[] b = SaveManager.readStoreBytes("func");
        assertNotNull("no \"func\" record store", b);
        boolean[] r = new boolean[b.length];
        // Any nonzero byte counts as set.
        for (int i = 0; i < b.length; i++) r[i] = b[i] != 0;
        return r;
    }

    private static boolean audioLine() {
        try {
            // Opening the default synthesizer is the probe. Any exception, such as
            // MidiUnavailableException, counts as no output line.
            javax.sound.midi.Synthesizer s = javax.sound.midi.MidiSystem.getSynthesizer();
            s.open();
            s.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * MusicPlayer's private static fields are read by reflection. "player" is null after ssound
     * and while the volume is 0.
     */
    private static Player player() { return (Player) GameHarness.read(MusicPlayer.class, "player"); }
    private static int volume() { return (Integer) GameHarness.read(MusicPlayer.class, "volume"); }

}
