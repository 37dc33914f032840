package unnamed;

import static org.junit.Assert.*;

import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.Test;

/** The battle: BattleScreen (view 3) with Hero and EffectAnimator, started by `fight` or an encounter. */
public class BattleTest {
    /**
     * Key codes fed to KeyState as if pressed.
     */
    private static final int OK = Constants.keyFire, DOWN = Constants.keyDown, UP = Constants.keyUp,
            RIGHT = Constants.keyRight;

    @Test
    public void wonFightLevelsUpPaysDropsAndReturnsResultOne() {
        try (GameHarness h = GameHarness.start()) {
            Hero lin = newGame(h);
            lin.stats[6][3] = 400; // one hit fells the sword master (260 HP)
            lin.stats[8][3] = 200; // and his blows only scratch
            h.run("trigger 18"); // what talking to 武师 queues
            // Each play call is bounded; on a timeout it fails listing every text seen so far.
            Set<String> seen = play(h, () -> dialog(h).startsWith("(武师：)年轻人"), 200);
            choose(h, 1); // 请赐教 -> fight 2 0 4 1 4 "武师：点到为止！&武师收起了架势。&"
            seen.addAll(play(h, () -> h.engine().currentView == 3, 100));
            // The battle is over once view 3 is left; the OK presses in play choose 攻击 and its
            // target.
            seen.addAll(play(h, () -> h.engine().currentView != 3, 2000)); // OK on 攻击, OK on the target...
            seen.addAll(play(h, () -> dialog(h).equals("(武师：)好身手！这是老夫的心得。"), 100));
            assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList("武师：点到为止！", "武师收起了架势。",
                    "战斗胜利", "获得经验80", "获得金钱100", "获得(回气丹", "林风(等级提升", "领悟(烈焰掌")));
            assertEquals(4, h.engine().currentView);
            assertEquals(1, h.engine().battleResult);
            // The new game starts with 100, so 200 means the 100 reward was paid once.
            assertEquals(200, h.engine().money);
            assertEquals(3, ResourceCache.getItem(2).count); // drop: 回气丹 100 %
            assertEquals(2, lin.getStat(0, 0));
            assertTrue(lin.indexOfItem(14) >= 0);
            // 140 = base 120 + 20 for level 2, and the level-up refills HP.
            assertEquals(140, lin.getStat(3, 0)); // full HP after the level-up: 120 + 20
        }
    }

    @Test
    public void lostFightInDefeatModeZeroReturnsResultZeroToTheScript() {
        try (GameHarness h = GameHarness.start()) {
            Hero lin = newGame(h);
            lin.setStat(3, 0, 1, true); // one blow from the sword master ends it
            h.run("trigger 18");
            play(h, () -> dialog(h).startsWith("(武师：)年轻人"), 200);
            choose(h, 1);
            // Defeat mode 0 goes back to the map and the script, so waiting for view 4 is enough.
            Set<String> seen = play(h, () -> h.engine().currentView == 4, 2000);
            seen.addAll(play(h, () -> dialog(h).startsWith("(武师：)回去多练练吧"), 100));
            assertTrue(seen.toString(), seen.contains("战斗失败"));
            assertFalse(seen.toString(), seen.contains("战斗胜利"));
            assertEquals(0, h.engine().battleResult);
            // A defeat pays nothing and gives no level.
            assertEquals(100, h.engine().money);
            assertEquals(1, lin.getStat(0, 0));
            assertFalse(lin.dead); // the script's `state -1 -1` healed him
            assertEquals(120, lin.getStat(3, 0));
        }
    }

    @Test
    public void escapeFromTheBanditReturnsResultZero() {
        try (GameHarness h = GameHarness.start()) {
            Hero lin = newGame(h);
            lin.stats[13][3] = 100; // flee chance 100 %
            h.run("trigger 10"); // what talking to 山贼 queues
            play(h, () -> dialog(h).startsWith("(山贼：)此路是我开"), 200);
            choose(h, 0); // 动手 -> fight 1 0 4 1 3 "山贼拦住了去路！&"
            play(h, () -> h.engine().currentView == 3, 100);
            // UP from the first entry wraps to the last, 逃跑.
            awaitCommand(h).press(UP).press(OK); // 逃跑 (the list wraps from 攻击)
            Set<String> seen = play(h, () -> h.engine().currentView == 4, 300);
            seen.addAll(play(h, () -> dialog(h).startsWith("(山贼：)哼，就这点本事"), 100));
            assertTrue(seen.toString(), seen.contains("逃离战斗"));
            assertEquals(0, h.engine().battleResult);
            assertEquals(100, h.engine().money);
            assertEquals(120, lin.getStat(3, 0));
            assertEquals(0, lin.getStat(1, 4));
        }
    }

    @Test
    public void lostFightInGameOverModeGoesToTheTitleWhenTheReviveIsNotBought() {
        try (GameHarness h = GameHarness.start()) {
            Hero lin = newGame(h);
            lin.setStat(3, 0, 1, true);
            // Flag 34 is set only on a win, so it staying false proves the defeat path.
            h.run("fight 2 1 2 1 6 \"狼王挡住了去路！@小心它的毒牙！&\";if result=1;trigger 34;end"); // event 33
            // Neither battle nor map: a game-over defeat ends on the title, view 0.
            Set<String> seen = play(h, () -> h.engine().currentView != 3 && h.engine().currentView != 4, 3000);
            assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList("狼王挡住了去路！", "小心它的毒牙！",
                    "队伍全灭了！开通复活功能可让全队原地复活，并获赠凤凰羽两枚。", "战斗失败")));
            assertEquals(0, h.engine().currentView);
            assertEquals(2, ((Screen[]) GameHarness.read(h.engine(), "views"))[0].stateCode);
            assertEquals(0, h.engine().battleResult);
            assertFalse(ResourceCache.getFlag(34));
        }
    }

    @Test
    public void boughtReviveRaisesThePartyAndTheFightGoesOn() {
        try (GameHarness h = GameHarness.start()) {
            Hero lin = newGame(h);
            // Marks the revive as bought, so the game-over prompt can be accepted.
            Loader.setPaid(true);
            lin.setStat(3, 0, 1, true);
            h.run("fight 2 1 2 1 6 \"狼王挡住了去路！@小心它的毒牙！&\"");
            // Wait for the defeat first; the OK presses in the second play answer the revive
            // prompt.
            play(h, () -> lin.dead, 2000);
            Set<String> seen = play(h, () -> !lin.dead, 2000); // 是: pay for the revive
            assertTrue(seen.toString(), seen.contains("是否花费2元复活全体队员？"));
            BattleScreen b = battle(h);
            h.until(() -> GameHarness.read(b, "activeUnit") != null, 300, "the next turn");
            assertEquals(3, h.engine().currentView);
            // 60 = 50 % of max HP 120.
            assertEquals(60, lin.getStat(3, 0)); // item 5 九转还魂丹: revive all with 50 % HP
            assertEquals(2, ResourceCache.getItem(29).count); // and the two phoenix feathers given
            assertEquals(0, lin.display.stage); // back in his place, not left in the item-use pose
        }
    }

    @Test
    public void randomEncounterInTheCaveStartsAnOrdinaryFight() {
        try (GameHarness h = GameHarness.start()) {
            Hero lin = newGame(h);
            lin.stats[13][3] = 100;
            h.run("trigger 29"); // the village's east exit
            // Walking starts only after the new scene has loaded and its entry script has
            // finished.
            play(h, () -> h.engine().scene.sceneId == 2 && h.engine().isDialogDone() && h.engine().busyCount == 0, 300);
            Actor me = h.engine().scene.getActor(0);
            int key = RIGHT;
            // Walks back and forth between columns 3 and 9 until a fight starts; 400 walks bound
            // the wait.
            for (int step = 0; h.engine().currentView == 4 && step < 400; step++) { // to and fro along row 8
                key = me.tileColumn >= 9 ? Constants.keyLeft : me.tileColumn <= 3 ? RIGHT : key;
                walk(h, key, 8);
            }
            assertEquals(3, h.engine().currentView);
            RingBuffer units = (RingBuffer) GameHarness.read(battle(h), "units");
            // Only the hero's escape may end the fight.
            for (int k = 0; k < units.size; k++) if (units.peekAt(k) != lin) ((Hero) units.peekAt(k)).stats[13][3] = 0; // no wolf flees
            assertEquals(1, h.engine().chapter); // fight 1 0 2 n ...: escapable, the script goes on after a defeat
            assertEquals(0, h.engine().stageIndex);
            Set<String> seen = new LinkedHashSet<>();
            RingBuffer log = (RingBuffer) GameHarness.read(battle(h), "messageLog");
            for (int k = 0; k < log.size; k++) seen.add((String) log.peekAt(k));
            assertTrue(seen.toString(), seen.contains("野狼出现"));
            // The hero must come back to this cell after the escape.
            int col = me.tileColumn, row = me.tileRow;
            awaitCommand(h).press(UP).press(OK);
            play(h, () -> h.engine().currentView == 4, 300);
            assertEquals(2, h.engine().scene.sceneId);
            assertEquals(col, me.tileColumn);
            assertEquals(row, me.tileRow);
        }
    }

    @Test
    public void victoryWithAMemberAtThePaidLevelCapOffersTheUnlockInsteadOfExp() {
        try (GameHarness h = GameHarness.start()) {
            Hero lin = newGame(h);
            h.run("aplayer 2;levelup 1 3 1 0"); // 林风 to level 3 = FlagStore's level cap; 苏月 joins at level 1
            // Two frames let the queued commands run.
            h.frames(2);
            Hero su = (Hero) h.engine().players.elementAt(1);
            assertEquals(3, lin.getStat(0, 0));
            lin.stats[6][3] = 400;
            lin.stats[8][3] = su.stats[8][3] = 200;
            h.run("trigger 18");
            play(h, () -> dialog(h).startsWith("(武师：)年轻人"), 200);
            choose(h, 1);
            Set<String> seen = play(h, () -> h.engine().currentView == 4, 3000);
            assertTrue(seen.toString(), seen.contains("当前等级上限为3级，到达后将无法继续升级。"));
            assertEquals(1, h.engine().battleResult);
            // Still level 3: the cap holds when nothing is bought.
            assertEquals(3, lin.getStat(0, 0)); // no exp past the cap unless it is bought
            assertEquals(0, lin.getStat(1, 4));
        }
    }

    @Test
    public void skillsCostMpAreRefusedWithoutEnoughMpAndItemsLeaveTheBag() {
        try (GameHarness h = GameHarness.start()) {
            Hero lin = newGame(h);
            h.run("item 2 -2"); // only 金创药 left among the battle items
            lin.stats[10][3] = 20; // faster than the sword master (14)
            lin.stats[8][3] = 200;
            lin.setStat(3, 0, 50, true);
            h.run("trigger 18");
            play(h, () -> dialog(h).startsWith("(武师：)年轻人"), 200);
            choose(h, 1);
            play(h, () -> h.engine().currentView == 3, 100);
            awaitCommand(h).press(DOWN).press(OK).press(OK).press(OK); // 招式, 疗伤术, 林风
            h.until(() -> lin.getStat(5, 0) != 30, 300, "the skill");
            // Healing the caster needs a turn before an enemy acts, hence speed 20 against 14.
            assertEquals(24, lin.getStat(5, 0)); // 30 - 6 MP
            assertEquals(110, lin.getStat(3, 0)); // 50 + 60
            awaitCommand(h);
            lin.setStat(5, 0, 5, true);
            // Both OKs land on 疗伤术, which is refused with only 5 MP.
            h.press(OK).press(OK); // the cursor remembers 招式; 疗伤术 is greyed out
            assertEquals("真气不足", dialog(h));
            play(h, () -> h.engine().isDialogDone(), 100);
            assertEquals(5, lin.getStat(5, 0));
            // A refused skill does not use up the turn.
            assertSame(lin, GameHarness.read(battle(h), "activeUnit")); // still his turn
            int hp = lin.getStat(3, 0);
            awaitCommand(h).press(Constants.keySoftRight).press(DOWN).press(OK).press(OK).press(OK); // back, 物品, 金创药, 林风
            h.until(() -> ResourceCache.getItem(1).count != 3, 300, "the item");
            assertEquals(2, ResourceCache.getItem(1).count);
            // Healing stops at max HP 120.
            assertEquals(Math.min(120, hp + 80), lin.getStat(3, 0));
        }
    }

    @Test
    public void fastestActsFirstEveryoneOncePerRoundTiesToTheEarlierSlot() {
        try (GameHarness h = GameHarness.start()) {
            Hero lin = newGame(h);
            h.run("aplayer 2");
            h.frames(2);
            Hero su = (Hero) h.engine().players.elementAt(1);
            su.stats[10][3] = 20; // 苏月 20, 林风 14 = 武师 14
            lin.stats[10][3] = 14;
            // All of 武师's blows miss, so party HP shows only what the test expects.
            lin.stats[12][3] = su.stats[12][3] = 100; // evasion 100 %: every blow of his misses
            h.run("trigger 18");
            play(h, () -> dialog(h).startsWith("(武师：)年轻人"), 200);
            choose(h, 1);
            java.util.List<String> turns = new java.util.ArrayList<>();
            BattleScreen b = battle(h);
            Object[] last = {null};
            // Records each change of activeUnit until two rounds are seen; bounded to 3000 steps.
            for (int i = 0; turns.size() < 6; i++) {
                assertTrue("turns " + turns, i < 3000);
                Object a = GameHarness.read(b, "activeUnit");
                if (a != null && a != last[0]) turns.add(((Hero) a).name);
                last[0] = a;
                if (i % 4 == 3) h.press(OK); else h.frames(1); // party members attack
            }
            // 林风 and 武师 tie at 14; 林风 acts first from the earlier slot.
            assertEquals(java.util.Arrays.asList("苏月", "林风", "武师", "苏月", "林风", "武师"), turns);
            h.until(() -> GameHarness.read(b, "activeUnit") == null, 300, "his second blow").until(() -> GameHarness.read(b, "activeUnit") != null, 300, "the next turn");
            assertEquals(120, lin.getStat(3, 0));
            assertEquals(95, su.getStat(3, 0));
        }
    }

    @Test
    public void skillEffectFromEffectBinFlashesTheScreen() {
        try (GameHarness h = GameHarness.start()) {
            Hero lin = newGame(h);
            h.run("magic 1 1 15"); // 雷霆诀: effect 7 = white flash, hit, white flash
            lin.stats[10][3] = 20;
            h.run("trigger 18");
            play(h, () -> dialog(h).startsWith("(武师：)年轻人"), 200);
            choose(h, 1);
            play(h, () -> h.engine().currentView == 3, 100);
            int sky = h.pixel(2, 100);
            assertNotEquals(0xFFFFFF, sky);
            awaitCommand(h).press(DOWN).press(OK).press(DOWN).press(OK).press(OK); // 招式, 雷霆诀, all foes
            int white = 0;
            // Samples one pixel each frame until the MP is spent, at most 60 frames.
            for (int i = 0; i < 60 && lin.getStat(5, 0) == 30; i++) {
                if (h.frames(1).pixel(2, 100) == 0xFFFFFF) white++;
            }
            assertEquals(18, lin.getStat(5, 0)); // 30 - 12 MP
            assertTrue("white frames " + white, white > 0);
            // Five frames later the pixel is back to the sky colour.
            assertEquals(sky, h.frames(5).pixel(2, 100)); // and back
        }
    }

    @Test
    public void escapeIsRolledInOrdinaryFightsOnlyAndAFailedOneLosesTheTurn() {
        try (GameHarness h = GameHarness.start()) {
            Hero lin = newGame(h);
            lin.stats[13][3] = 0; // flee chance 0 %
            h.run("trigger 10");
            play(h, () -> dialog(h).startsWith("(山贼：)此路是我开"), 200);
            choose(h, 0);
            play(h, () -> h.engine().currentView == 3, 100);
            awaitCommand(h).press(UP).press(OK); // 逃跑
            BattleScreen b = battle(h);
            // The next unit to act is the bandit, so the failed escape used the party's turn.
            h.until(() -> "逃跑失败".equals(GameHarness.read(b, "topBanner")), 50, "逃跑失败");
            h.until(() -> GameHarness.read(b, "activeUnit") != null, 300, "the next turn");
            assertEquals("山贼", ((Hero) GameHarness.read(b, "activeUnit")).name);
        }
        try (GameHarness h = GameHarness.start()) {
            Hero lin = newGame(h);
            lin.stats[13][3] = 100;
            lin.stats[10][3] = 20;
            h.run("trigger 18"); // fight 2 ...: the sword master's bout
            play(h, () -> dialog(h).startsWith("(武师：)年轻人"), 200);
            choose(h, 1);
            play(h, () -> h.engine().currentView == 3, 100);
            // Twenty frames after choosing 逃跑 in the bout, the battle is still on and it is still
            // 林风's choice.
            awaitCommand(h).press(UP).press(OK).frames(20);
            assertEquals(3, h.engine().currentView);
            assertSame(lin, GameHarness.read(battle(h), "activeUnit")); // nothing happened: still his choice
        }
    }

    @Test
    public void victoryDropsStopAtNinetyNineAndBoughtMoneyCapKeepsAllTheMoney() {
        try (GameHarness h = GameHarness.start()) {
            Hero lin = newGame(h);
            Loader.setPaid(true);
            // 100 at start + 1890 = 1990; 2 + 97 = 99 回气丹.
            h.run("money 1890;item 2 97"); // 1990 of a 2000 cap; 99 回气丹
            lin.stats[6][3] = 400;
            lin.stats[8][3] = 200;
            h.run("trigger 18");
            play(h, () -> dialog(h).startsWith("(武师：)年轻人"), 200);
            choose(h, 1);
            Set<String> seen = play(h, () -> h.engine().currentView == 4, 3000);
            assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList("获得金钱100",
                    "随身金钱有上限，超出上限的部分将会丢失。", "金钱上限已提升！", "获得(回气丹", "已达该物品上限")));
            assertEquals(99, ResourceCache.getItem(2).count);
            // 1990 + 100 = 2090, above the 2000 cap, since the bought cap rise keeps it all.
            assertEquals(2090, h.engine().money);
        }
    }

    // ---------------------------------------------------------------- the rules a fight rests on

    @Test
    public void attacksHurtByAttackMinusDefenceCritsHurtMoreAndHpStopsAtZero() {
        try (GameHarness h = GameHarness.start()) {
            // Reaching the title (view 0) means the game data is loaded.
            h.untilView(0, 100); // game data loaded
            // Twenty rounds cover the random top-up range.
            for (int i = 0; i < 20; i++) {
                Hero lin = new Hero(1, false), bandit = new Hero(3, true);
                bandit.attack(lin, 1); // (20 atk - 4 def) * 1.2 = 19, + 10..14 against an enemy
                assertBetween(-33, -29, bandit.lastDelta);
                // The receiver takes the blow: bandit.attack(lin, ...) lowers bandit's HP by lin's
                // hit.
                assertEquals(70 + bandit.lastDelta, bandit.getStat(3, 0));
                // HP is reset before each hit so the zero floor can't cut the damage short.
                bandit.setStat(3, 0, 70, true);
                bandit.attack(lin, 3); // party critical: (2 * 20 - 4) * 1.2 = 43, + 10..14
                assertBetween(-57, -53, bandit.lastDelta);
                lin.attack(bandit, 1); // (16 - 8) * 1.2 = 9, + 5..9 against the party
                assertBetween(-18, -14, lin.lastDelta);
                lin.setStat(3, 0, 120, true);
                lin.attack(bandit, 2); // enemy critical: (16 * 1.2 - 8) * 1.2 = 13, + 5..9
                assertBetween(-22, -18, lin.lastDelta);
                lin.setStat(3, 0, 120, true);
                lin.stats[8][3] = 100; // armour above the blow: only the top-up
                lin.attack(bandit, 1);
                assertBetween(-9, -5, lin.lastDelta);
                lin.stats[14][4] = 1; // an attack of element 14 against a target 50 % weak to it
                bandit.stats[14][3] = 50;
                bandit.setStat(3, 0, 70, true);
                bandit.attack(lin, 1);
                assertBetween(-49, -43, bandit.lastDelta);
                bandit.setStat(3, 0, 10, true);
                bandit.attack(lin, 3);
                assertEquals(0, bandit.getStat(3, 0));
                // HP stops at 0, and lastDelta reports only the 10 HP actually lost.
                assertEquals(-10, bandit.lastDelta);
            }
        }
    }

    @Test
    public void skillsAndItemsHealOrHurtByTheirParamsWithinMaxHp() {
        try (GameHarness h = GameHarness.start()) {
            h.untilView(0, 100);
            Hero lin = new Hero(1, false), su = new Hero(2, false), bandit = new Hero(3, true), wolf = new Hero(6, true);
            lin.setStat(3, 0, 30, true);
            lin.applyItemEffects(lin, ResourceCache.getItem(13)); // 疗伤术: +60 flat
            assertEquals(90, lin.getStat(3, 0));
            lin.applyItemEffects(lin, ResourceCache.getItem(13));
            assertEquals(120, lin.getStat(3, 0));
            assertEquals(30, lin.lastDelta); // the number shown is what was really healed
            lin.setStat(3, 0, 10, true);
            lin.applyItemEffects(su, ResourceCache.getItem(19)); // 回春术: 40 % of max HP
            // 10 + 48 (40 % of 120) = 58.
            assertEquals(58, lin.getStat(3, 0));
            lin.dead = true;
            lin.setStat(3, 0, 0, true);
            lin.applyItemEffects(su, ResourceCache.getItem(20)); // 复苏术: revive with 50 %
            assertFalse(lin.dead);
            assertEquals(60, lin.getStat(3, 0));
            for (int i = 0; i < 20; i++) {
                bandit.setStat(3, 0, 70, true);
                bandit.applyItemEffects(lin, ResourceCache.getItem(14)); // 烈焰掌: (14 mag * 250 % - 2) * 1.2 + 10..14
                assertBetween(-53, -49, bandit.lastDelta);
                lin.setStat(3, 0, 120, true);
                lin.applyItemEffects(wolf, ResourceCache.getItem(21)); // 毒牙: (36 atk * 130 % - 8) * 1.2 + 5..9
                assertBetween(-54, -50, lin.lastDelta);
            }
            lin.setStat(3, 0, 50, true);
            lin.useItem(ResourceCache.getItem(1)); // 金创药: +80 flat, up to max
            assertEquals(120, lin.getStat(3, 0));
            assertEquals(70, lin.lastDelta);
            lin.setStat(5, 0, 0, true);
            lin.useItem(ResourceCache.getItem(2)); // 回气丹: +30 MP
            assertEquals(30, lin.getStat(5, 0));
            lin.setStat(3, 0, 20, true);
            lin.useItem(ResourceCache.getItem(3)); // 大还丹: 50 % of max HP
            // 20 + 60 (50 % of 120) = 80.
            assertEquals(80, lin.getStat(3, 0));
            lin.dead = true;
            lin.setStat(3, 0, 0, true);
            lin.useItem(ResourceCache.getItem(4)); // 还魂香: revive with 30 %
            assertFalse(lin.dead);
            // 36 = 30 % of 120.
            assertEquals(36, lin.getStat(3, 0));
            bandit.setStat(3, 0, 70, true);
            bandit.useItem(ResourceCache.getItem(6)); // 飞刀: -60 flat
            assertEquals(10, bandit.getStat(3, 0));
        }
    }

    @Test
    public void statusEffectsLastTheirTurnsPoisonBitesEachTurnAndAntidoteCures() {
        try (GameHarness h = GameHarness.start()) {
            h.untilView(0, 100);
            Hero lin = new Hero(1, false), bandit = new Hero(3, true), wolf = new Hero(6, true);
            lin.applyItemEffects(wolf, ResourceCache.getItem(21)); // 毒牙: poison, 8 HP a turn for 3 turns
            assertTrue(lin.hasEffect(14));
            lin.setStat(3, 0, 100, true);
            lin.applyRecovery(14);
            // 100 - 8 = 92.
            assertEquals(92, lin.getStat(3, 0));
            assertEquals(-8, lin.lastDelta);
            lin.tickEffects(false);
            lin.tickEffects(false);
            // Still poisoned after two of the three turns.
            assertTrue(lin.hasEffect(14));
            lin.tickEffects(false);
            assertFalse(lin.hasEffect(14));
            lin.applyItemEffects(wolf, ResourceCache.getItem(21));
            lin.useItem(ResourceCache.getItem(24)); // 雄黄酒: cures the poison
            assertFalse(lin.hasEffect(14));
            bandit.useItem(ResourceCache.getItem(23)); // 迷魂散: -10 HP and confusion for 2 turns
            assertEquals(60, bandit.getStat(3, 0));
            assertTrue(bandit.hasEffect(15));
            bandit.tickEffects(false);
            bandit.tickEffects(false);
            assertFalse(bandit.hasEffect(15));
            // a skill's confusion (15) lands whole or not at all: one roll of its chance (here 50%)
            Item daze = new Item(30, (byte) 25, "", "", (short) 0, new short[8], new short[] {15, 1, 7, 2, 50});
            for (int i = 0; i < 30; i++) {
                Hero foe = new Hero(3, true);
                foe.applyItemEffects(lin, daze);
                String got = java.util.Arrays.toString(foe.effects[15]);
                // Either nothing landed or the params 1, 7, 2 landed whole.
                assertTrue(got, got.equals("[0, 0, 0]") || got.equals("[1, 7, 2]"));
            }
            lin.applyItemEffects(wolf, ResourceCache.getItem(21));
            lin.tickEffects(true); // a new fight starts clean
            assertFalse(lin.hasEffect(14));
        }
    }

    @Test
    public void levelsFollowTheClassLevelTable() {
        try (GameHarness h = GameHarness.start()) {
            h.untilView(0, 100);
            int[] t = GameConfig.intTables[0]; // 林风: [first level, then per level: exp, +HP, +MP, +atk, +mag, +def, +eva, +spd]
            Hero lin = new Hero(1, false);
            assertEquals(t[1], lin.getStat(1, 0)); // exp needed for level 2
            java.util.Vector<Object> learned = new java.util.Vector<>();
            // Level 0 is no gain, so nothing is learned.
            assertFalse(lin.learnSkills(0, learned));
            // HP set low to show the level-up refill.
            lin.setStat(3, 0, 1, true);
            assertTrue(lin.learnSkills(2, learned));
            // Eight values per level after t[0]; if t[0] is 1, level 2 reads t[9] to t[16].
            int row = (2 - t[0]) * 8 + 1;
            assertEquals(2, lin.getStat(0, 0));
            assertEquals(t[row], lin.getStat(1, 0));
            assertEquals(120 + t[row + 1], lin.getStat(2, 3));
            assertEquals(30 + t[row + 2], lin.getStat(4, 3));
            assertEquals(20 + t[row + 3], lin.getStat(6, 3));
            assertEquals(14 + t[row + 4], lin.getStat(7, 3));
            assertEquals(8 + t[row + 5], lin.getStat(8, 3));
            assertEquals(5 + t[row + 6], lin.getStat(12, 3));
            assertEquals(10 + t[row + 7], lin.getStat(10, 3));
            assertEquals(lin.getStat(2, 3), lin.getStat(3, 0)); // HP and MP refilled
            assertEquals(lin.getStat(4, 3), lin.getStat(5, 0));
            assertEquals(java.util.Arrays.asList(14), learned); // 烈焰掌 at level 2 (GameConfig.shortTables[1])
            learned.clear();
            // Marks the skill as known so the level 3 list holds only the new one.
            lin.itemIds[1] = 14; // known now (GameScreen.equipToPlayer)
            assertTrue(lin.learnSkills(3, learned));
            assertEquals(java.util.Arrays.asList(16), learned); // 吐纳心法
        }
    }

    // ---------------------------------------------------------------- helpers

    private static void assertBetween(int lo, int hi, int value) {
        assertTrue(value + " not in " + lo + ".." + hi, value >= lo && value <= hi);
    }

    private static void walk(GameHarness h, int key, int frames) {
        // Holds the key for the given frames, then releases it.
        KeyState.setKeyState(true, key);
        h.frames(frames);
        KeyState.setKeyState(false, key);
    }

    /** Walks the title to the village as a new game and returns the hero 林风. */
    private static Hero newGame(GameHarness h) {
        return (Hero) h.newGame().engine().players.elementAt(0);
    }

    private static BattleScreen battle(GameHarness h) {
        return (BattleScreen) ((Screen[]) GameHarness.read(h.engine(), "views"))[3];
    }

    /** The text in the dialog box (shown or last shown). */
    private static String dialog(GameHarness h) {
        return String.valueOf(GameHarness.read(h.engine().dialogBox, "text"));
    }

    /** Runs frames pressing OK now and then (dialogs, log pages, 攻击 and its target) until cond holds; returns
     *  every dialog text and battle log line seen meanwhile. */
    private static Set<String> play(GameHarness h, java.util.function.BooleanSupplier cond, int max) {
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; !cond.getAsBoolean(); i++) {
            if (i == max) throw new AssertionError("not reached in " + max + " steps; seen " + seen);
            if (!h.engine().isDialogDone()) seen.add(dialog(h));
            RingBuffer log = (RingBuffer) GameHarness.read(battle(h), "messageLog");
            for (int k = 0; k < log.size; k++) seen.add((String) log.peekAt(k));
            // OK on every fourth step, plain frames in between.
            if (i % 4 == 3) h.press(OK); else h.frames(1);
        }
        return seen;
    }

    /** Picks option {@code index} of the choice dialog on screen once its text is out. */
    private static void choose(GameHarness h, int index) {
        // Keys are only sent once the choice text has stopped typing.
        h.until(() -> !(Boolean) GameHarness.read(h.engine().dialogBox, "typing"), 200, "the choice dialog typed out");
        // Each RIGHT moves one option along.
        for (int i = 0; i < index; i++) h.press(RIGHT);
        h.press(OK);
    }

    /** Pages dialogs and the battle log with OK until a party member's command menu (攻击/招式/物品/逃跑) takes keys. */
    private static GameHarness awaitCommand(GameHarness h) {
        BattleScreen b = battle(h);
        for (int i = 0; i < 1000; i++) {
            Hero a = (Hero) GameHarness.read(b, "activeUnit");
            // Ready: a party member's turn, command menu state 0, no dialog, and the wait past
            // labelCodesWidth.
            if (a != null && !a.isEnemy && (Integer) GameHarness.read(b, "actionState") == 0 && h.engine().isDialogDone()
                    && (Integer) GameHarness.read(b, "waitTicks") >= ScreenRenderer.labelCodesWidth()) return h;
            // OK only when a dialog or the battle log still has something to page.
            if (i % 4 == 3 && (!h.engine().isDialogDone() || ((RingBuffer) GameHarness.read(b, "messageLog")).size > 0)) h.press(OK);
            else h.frames(1);
        }
        throw new AssertionError("no command menu; view " + h.engine().currentView);
    }

}
