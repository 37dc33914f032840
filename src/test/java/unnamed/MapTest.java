package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/** Walking the map (SceneMap, view 4) and running its scripts. */
public class MapTest {
    private static final int UP = Constants.keyUp, DOWN = Constants.keyDown, LEFT = Constants.keyLeft,
            RIGHT = Constants.keyRight, OK = Constants.keyFire;

    // ---------------------------------------------------------------- jobs

    @Test
    public void heroWalksOneTileAStepWithArrowsAndDigitsAndStopsAtWalls() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            SceneMap map = h.engine().scene;
            Actor hero = map.getActor(0);
            assertCell(hero, 7, 7);
            step(h, RIGHT);
            assertCell(hero, 8, 7);
            assertEquals(8 * 16, hero.pixelX);
            // The camera keeps the hero's pixel x plus 11 at the middle of the 176-pixel-wide
            // screen. At column 8 that is -(128 + 11 - 88) = -51.
            assertEquals(-(8 * 16 + 11 - 88), map.cameraX); // the camera follows the hero
            step(h, '6');
            assertCell(hero, 9, 7);
            step(h, UP);
            assertCell(hero, 9, 6);
            step(h, '8');
            assertCell(hero, 9, 7);
            step(h, LEFT);
            assertCell(hero, 8, 7);
            step(h, '4');
            assertCell(hero, 7, 7);
            step(h, '2');
            assertCell(hero, 7, 6);
            step(h, DOWN);
            assertCell(hero, 7, 7);
            for (int i = 0; i < 7; i++) step(h, RIGHT);
            assertCell(hero, 14, 7);
            step(h, RIGHT); // the closed gate (15,7)
            assertCell(hero, 14, 7);
            // When blocked by the gate, the hero stays exactly on column 14's pixel rather than
            // part way into the step.
            assertEquals(14 * 16, hero.pixelX);
            assertEquals(1, hero.baseState);
            // tiles that scrolled into view are drawn: hedge, gate, exit path, village wall
            assertEquals(0x2F6A20, tileColour(h, 15, 6));
            assertEquals(0x9A5A20, tileColour(h, 15, 7));
            assertEquals(0xD8C078, tileColour(h, 19, 7));
            assertEquals(0x777066, tileColour(h, 19, 9));
        }
    }

    @Test
    public void talkingToTheElderRunsHisScriptAndTheChosenBranch() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            Actor hero = h.engine().scene.getActor(0);
            for (int i = 0; i < 3; i++) step(h, UP);
            for (int i = 0; i < 3; i++) step(h, LEFT);
            assertCell(hero, 4, 4);
            step(h, UP); // bump into the elder at (4,3)
            assertCell(hero, 4, 4);
            readUntil(h, "你可愿为村子除掉它");
            h.frames(40); // let the question finish typing before choosing
            h.press('6').press(OK); // second option: 再想想
            readUntil(h, "想好了再来找我");
            // Choices count from 0, so the second option is 1.
            assertEquals(1, h.engine().selectedChoice);
            h.settle();
            assertFalse(ResourceCache.getFlag(7));                  // the "yes" branch did not run:
            // The map layer is row-major with 20 columns, so (15,7) is index 155. Attribute 8
            // there keeps the gate shut.
            assertEquals(8, h.engine().scene.mapLayer[7 * 20 + 15]); // the gate stays shut
            assertFalse(ResourceCache.hasItem(18, 1));
            assertEquals(1, h.engine().missions.size());             // amission before the question ran
        }
    }

    @Test
    public void steppingOnTheExitTileLoadsTheCaveAtItsEntry() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            // "mark 22" is held in the image cache as picture 3022, which the next assertion
            // checks.
            h.run("map 1 15 7 0", "mark 22 5 2 0"); // what the elder's event 7 does: open the gate; a mark at (5,2)
            h.settle();
            assertTrue(cached(3022));
            // Twelve steps from (7,7) reach the exit path at (19,7), passing through the opened
            // gate at (15,7).
            for (int i = 0; i < 12; i++) step(h, '6');
            SceneMap map = h.engine().scene;
            assertEquals(2, map.sceneId);
            assertFalse(cached(3022)); // the new scene let go of the old scene's mark pictures
            Actor hero = map.getActor(0);
            // This is the same entry that "scene 2 1 8 1" gives in the encounter test.
            assertCell(hero, 1, 8);
            assertEquals(1, hero.baseState);
            assertEquals("隐士", map.getActor(1).label); // the cave's entry script placed its actors
            h.settle();
            assertEquals(4, h.engine().currentView);
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void conditionsReadGameStateAndEvaluateAsWritten() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame(); // money 100, item 1 x3, event 3 (intro) fired, hero at (7,7)
            GameScreen g = h.engine();
            g.selectedChoice = 2;
            g.battleResult = 1;
            g.randomResult = 0;
            ConditionParser c = new ConditionParser(g);
            // terms
            assertTrue(c.parse("event[3]"));
            assertFalse(c.parse("event[7]"));
            assertTrue(c.parse("item[1,3]"));
            assertFalse(c.parse("item[1,4]"));
            assertFalse(c.parse("item[27,1]"));
            assertTrue(c.parse("money=100"));
            assertTrue(c.parse("choice=2"));
            assertTrue(c.parse("result=1"));
            assertTrue(c.parse("random=0"));
            assertTrue(c.parse("x[0]=7"));
            assertTrue(c.parse("y[0]<y[5]"));
            assertTrue(c.parse("ml=1"));
            assertTrue(c.parse("part=1"));
            assertFalse(c.parse("pay"));
            assertFalse(c.parse("0"));
            // Any non-zero number counts as true.
            assertTrue(c.parse("12"));
            // operators and parentheses
            assertTrue(c.parse("money>99"));
            assertFalse(c.parse("money<20"));
            assertTrue(c.parse("!event[7]"));
            assertFalse(c.parse("1&0"));
            assertTrue(c.parse("1|0"));
            assertTrue(c.parse("(event[3])&(!event[7])"));
            assertFalse(c.parse("(event[7])&(!event[34])"));
            // precedence: '=' binds more tightly than '&'/'|', which go left to right
            assertTrue(c.parse("choice=2&money>99"));  // (choice=2) & (money>99)
            assertFalse(c.parse("0&1=0"));  // 0 & (1=0)
            // '&' and '|' share one level and go left to right, so '&' does not bind first here.
            assertFalse(c.parse("1|0&0"));  // (1|0) & 0
            assertFalse(c.parse("!0&0"));   // (!0) & 0
            assertTrue(c.parse("(0=1)|1"));
            // errors: unbalanced parenthesis is false, an unknown term throws
            assertFalse(c.parse("1)"));
            try {
                c.parse("gold>1");
                fail("unknown term accepted");
            } catch (RuntimeException expected) {
            }
            // if skips a false block up to its matching end, nested ifs included
            h.run("if money<20", "if 1", "money 5", "end", "money 7", "end", "if money=100", "money 1", "end");
            h.frames(2);
            assertEquals(101, g.money);
        }
    }

    @Test
    public void splitTableSplitsTerminatedLinesAndQuotedFields() {
        // The quoted field loses its quotes and keeps its space. assertTable puts "/" between
        // lines.
        assertTable(SaveManager.splitTable("say 1 0 \"a b\";trigger 3;", ';', ' '),
                "say", "1", "0", "a b", "/", "trigger", "3");
        // an unterminated last line is dropped; an empty text gives no lines
        assertTable(SaveManager.splitTable("money 5;money 6", ';', ' '), "money", "5");
        assertEquals(0, SaveManager.splitTable("", ';', ' ').length);
        // empty fields and empty lines are kept
        assertTable(SaveManager.splitTable("a  b;;", ';', ' '), "a", "", "b", "/", "");
        assertTable(SaveManager.splitTable("say 0 0 \"\";", ';', ' '), "say", "0", "0", "");
        // NPC paths and actions ('/' and ','), fight texts ('&' and '@'): quotes only group at spaces
        assertTable(SaveManager.splitTable("1,3/2,2/", '/', ','), "1", "3", "/", "2", "2");
        // With ',' as the field separator the quotes do not group, so "b,c" is split and the quote
        // marks are dropped.
        assertTable(SaveManager.splitTable("a,\"b,c\"/", '/', ','), "a", "b", "c");
        assertTable(SaveManager.splitTable("狼王挡住了去路！@小心它的毒牙！&", '&', '@'), "狼王挡住了去路！", "小心它的毒牙！");
    }

    @Test
    public void walkabilityChecksBoundsWallsAndActors() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            SceneMap map = h.engine().scene;
            Actor hero = map.getActor(0);
            assertTrue(SaveManager.isWalkable(hero, 7, 8));     // path
            assertTrue(SaveManager.isWalkable(hero, 1, 1));     // grass
            assertFalse(SaveManager.isWalkable(hero, -1, 7));   // outside the map
            assertFalse(SaveManager.isWalkable(hero, 20, 7));
            assertFalse(SaveManager.isWalkable(hero, 7, -1));
            assertFalse(SaveManager.isWalkable(hero, 7, 16));
            assertFalse(SaveManager.isWalkable(hero, 0, 7));    // village wall
            assertFalse(SaveManager.isWalkable(hero, 3, 11));   // pond
            assertFalse(SaveManager.isWalkable(hero, 7, 7));    // the hero's own cell
            assertFalse(SaveManager.isWalkable(hero, 4, 3));    // the elder
            // This sets attribute 6 on (1,1) and attribute 7 on (1,2).
            h.run("map 1 1 1 6", "map 1 1 2 7");               // attributes below 7 are walkable
            h.frames(1);
            assertTrue(SaveManager.isWalkable(hero, 1, 1));
            assertFalse(SaveManager.isWalkable(hero, 1, 2));
            // an attribute set under an actor takes effect when it leaves; leaving frees its cell
            h.run("map 1 4 3 9", "dsprite 1", "dsprite 2");
            h.frames(1);
            assertFalse(SaveManager.isWalkable(hero, 4, 3));
            assertTrue(SaveManager.isWalkable(hero, 9, 3));
        }
    }

    @Test
    public void npcsBlockTheHeroAndOnlyThoseWithActionsTalk() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            SceneMap map = h.engine().scene;
            Actor hero = map.getActor(0);
            h.run("msprite 0 14 7 2");
            h.frames(1);
            step(h, DOWN); // the signpost (14,8) has no actions
            assertCell(hero, 14, 7);
            h.frames(20);
            // No dialog opened, because the signpost has no actions.
            assertTrue(h.engine().isDialogDone());
            assertCell(map.getActor(8), 14, 8);
            h.run("msprite 0 4 5 2");
            h.frames(1);
            Actor master = map.getActor(9);
            assertEquals(2, master.kind);
            step(h, LEFT); // the sparring master (3,5) turns to the hero and talks
            assertCell(hero, 4, 5);
            assertCell(master, 3, 5);
            readUntil(h, "敢和老夫过几招");
            // The master's kind changes from 2 to 1 once he has talked.
            assertEquals(1, master.kind);
        }
    }

    @Test
    public void serialNpcLoopsItsPathWaitsWhenBlockedAndStopsWhenStill() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            SceneMap map = h.engine().scene;
            Actor guard = map.getActor(5);
            // Removing the child keeps the guard's path clear.
            h.run("dsprite 6"); // the wandering child would share the guard's cells
            // path "1,3/2,2/3,3/0,2/": 3 right, 2 down, 3 left, 2 up, from (6,9), again and again
            h.until(() -> guard.tileColumn == 6 && guard.tileRow == 9, 200, "guard at (6,9)");
            List<String> cells = track(h, guard, 21, 400);
            assertEquals(Arrays.asList("6,9", "7,9", "8,9", "9,9", "9,10", "9,11", "8,11", "7,11", "6,11", "6,10",
                    "6,9", "7,9", "8,9", "9,9", "9,10", "9,11", "8,11", "7,11", "6,11", "6,10", "6,9"), cells);
            // the hero stands in its way: it waits, then walks the same step
            h.until(() -> guard.tileColumn == 7 && guard.tileRow == 9 && guard.pixelX == 7 * 16, 100, "guard at (7,9)");
            h.run("msprite 0 8 9 2");
            // After sixty frames of waiting the guard is still on (7,9).
            h.frames(60);
            assertCell(guard, 7, 9);
            // Moving the hero away lets the guard walk on from where it waited.
            h.run("msprite 0 7 7 2");
            assertEquals(Arrays.asList("7,9", "8,9", "9,9"), track(h, guard, 3, 100));
            h.run("control 5 still");
            // Two frames let the order take effect before the guard's cell is read.
            h.frames(2);
            int col = guard.tileColumn, row = guard.tileRow;
            h.frames(60);
            assertCell(guard, col, row);
        }
    }

    @Test
    public void afterTheQuestTheGuardPatrolsTowardTheVillageEntrance() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame().run("dsprite 6", "trigger 7").settle(); // the elder's quest taken
            Actor guard = h.engine().scene.getActor(5);
            h.until(() -> guard.pixelX == 6 * 16 && guard.pixelY == 9 * 16, 200, "guard at (6,9)");
            h.run("trigger 13"); // what walking into him queues: "那我改去守村口"
            // From (6,9) the path goes north to row 7, then west to column 1. The start cell is
            // included.
            assertEquals(Arrays.asList("6,9", "6,8", "6,7", "5,7", "4,7", "3,7", "2,7", "1,7"), track(h, guard, 8, 400));
        }
    }

    @Test
    public void everyQuestionLeavesItsOptionsRoomInTheTwoLineBox() {
        // MessageBox draws the options on the line below the question's last line; speakers are the village's
        try (GameHarness h = GameHarness.start()) {
            MessageBox box = h.newGame().engine().dialogBox;
            for (FlagSlot slot : (FlagSlot[]) GameHarness.read(ResourceCache.class, "flagSlots"))
                for (Object line : slot == null || slot.values == null ? new Object[0] : slot.values) {
                    String[] args = (String[]) line;
                    if (!args[0].equals("choose")) continue;
                    h.engine().queueArgs(new Object[] {args}, false);
                    // The box must be up and done typing before its line position is read.
                    h.until(() -> !box.isHidden() && !(Boolean) GameHarness.read(box, "typing"), 200, args[3]);
                    // lineY 0 means the question ends on the first line, which leaves the second
                    // line for the options.
                    assertEquals(args[3], 0, GameHarness.read(box, "lineY"));
                    h.settle();
                }
        }
    }

    @Test
    public void withHintsOnAQuestionShowsTheWholeHintAndTheLeftSoftKeyChooses() {
        try (GameHarness h = GameHarness.start()) {
            MessageBox box = h.newGame().engine().dialogBox;
            GameConfig.hintsEnabled = true; // cfg.bin's simple-text setting
            h.run("choose 1 11 \"你可愿为村子除掉它？\" \"愿意|再想想\"");
            h.until(() -> !box.isHidden() && !(Boolean) GameHarness.read(box, "typing"), 200, "hint typed");
            assertEquals("按左软键确认", h.dialogText());
            // The hint has six characters, so index 5 is its last.
            assertEquals(5, GameHarness.read(box, "charIndex")); // typed to its last character
            h.press('6').press(Constants.keySoftLeft);
            assertTrue(h.engine().isDialogDone());
            assertEquals(1, h.engine().selectedChoice);
        }
    }

    @Test
    public void aPoemColumnTallerThanTheScreenLeavesTheNextColumnShown() {
        try (GameHarness h = GameHarness.start()) {
            // Twenty characters, more than one column shows, come before 终 in the next column.
            h.newGame().run("poem 0 一二三四五六七八九十一二三四五六七八九十 终"); // delay 0: drawn whole at once
            h.frames(1);
            h.engine().poemView.reset(); // as skipToEnd does: the next paint draws every character again
            String drawn = h.drawnText();
            assertTrue(drawn, drawn.startsWith("一二三"));
            assertTrue(drawn, drawn.endsWith("终")); // past the clipped rest of column one
        }
    }

    @Test
    public void wandererStaysNearHomeAndTheMapHoldsStillDuringADialog() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            SceneMap map = h.engine().scene;
            Actor child = map.getActor(6); // "auto", placed at (11,10)
            List<String> cells = new ArrayList<>();
            // Over 600 frames the child must stay within two cells of (11,10) in each direction.
            for (int i = 0; i < 600; i++, h.frames(1)) {
                assertTrue(Math.abs(child.tileColumn - 11) <= 2 && Math.abs(child.tileRow - 10) <= 2);
                String c = child.tileColumn + "," + child.tileRow;
                if (!cells.contains(c)) cells.add(c);
            }
            assertTrue("never wandered: " + cells, cells.size() > 1);
            h.run("say 6 0 \"来捉迷藏呀！\"");
            h.frames(20);
            int col = child.tileColumn, row = child.tileRow;
            // With the dialog open, neither the child nor the hero leaves its cell.
            for (int i = 0; i < 30; i++) step(h, '4'); // the hero does not walk either
            assertCell(child, col, row);
            assertCell(map.getActor(0), 7, 7);
            assertFalse(h.engine().isDialogDone());
        }
    }

    @Test
    public void cameraFollowsTheHeroButStopsAtTheMapEdge() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            SceneMap map = h.engine().scene;
            assertEquals(-35, map.cameraX);
            // From column 7 the camera is -(112 + 11 - 88) = -35. Each step left adds 16 until the
            // value would turn positive, so column 4 gives 13, which is clamped to 0.
            int[] expected = {-19, -3, 0, 0, 0}; // left: the camera follows until the map's left edge reaches the screen
            for (int x : expected) {
                step(h, LEFT);
                assertEquals(x, map.cameraX);
            }
            assertCell(map.getActor(0), 2, 7);
            // Vertically the rule is the same, with 16 and half of 220: row 7 gives -(112 + 16 -
            // 110) = -18, row 6 gives -2, and row 5 clamps to 0.
            assertEquals(-18, map.cameraY);
            step(h, UP);
            assertEquals(-2, map.cameraY);
            step(h, UP);
            assertEquals(0, map.cameraY);
            h.run("msprite 0 18 14 2"); // bottom right: the camera shows the last 176x220 pixels of the 320x256 map
            h.frames(2);
            // The map is 20 x 16 cells of 16 pixels, so the camera goes no further than -144
            // across and -36 down.
            assertEquals(-(320 - 176), map.cameraX);
            assertEquals(-(256 - 220), map.cameraY);
        }
    }

    @Test
    public void caveStepsRollEncountersUnlessNofight() {
        try (GameHarness h = GameHarness.start()) {
            h.newGame();
            h.run("scene 2 1 8 1");
            h.settle();
            h.run("nofight"); // the hermit's incense
            h.settle();
            // From (1,8), 51 steps right and 50 steps left end one cell on, at (2,8). No encounter
            // changes the view while nofight holds.
            for (int i = 0; i < 101; i++) step(h, i % 2 == 0 ? '6' : '4');
            assertEquals(4, h.engine().currentView);
            assertCell(h.engine().scene.getActor(0), 2, 8);
            h.run("scene 2 1 8 1"); // leaving and coming back lifts it
            h.settle();
            assertFalse(h.engine().noFight);
            // The loop takes up to 300 steps, until an encounter changes the view from 4 to 3.
            for (int i = 0; i < 300 && h.engine().currentView == 4; i++) step(h, i % 2 == 0 ? '6' : '4');
            assertEquals(3, h.engine().currentView);
            assertEquals(1, h.engine().chapter); // "fight 1 0 2 ..." from the cave's encounter list
        }
    }

    // ---------------------------------------------------------------- helpers

    /** One key press, then frames enough for a 16-pixel step at the hero's 4 px a tick and its arrival. */
    private static void step(GameHarness h, int key) {
        h.press(key).frames(4);
    }

    /** Confirms dialog pages until the dialog box shows text containing part. */
    private static void readUntil(GameHarness h, String part) {
        for (int i = 0; i < 100; i++) {
            String t = h.dialogText();
            if (t != null && t.contains(part)) return;
            // A null text means no box is up yet, so only one frame passes. A page that is up gets
            // 30 frames to finish typing before it is confirmed. The loop gives up after 100
            // rounds.
            if (t == null) h.frames(1);
            else h.frames(30).press(OK);
        }
        fail("no dialog with " + part + ", last: " + h.dialogText());
    }

    /** The first n cells the actor stands in (its start cell included), within max frames; dialogs confirmed. */
    private static List<String> track(GameHarness h, Actor a, int n, int max) {
        List<String> cells = new ArrayList<>();
        // Only a change of cell is recorded, so a step counts once however many frames it takes. A
        // cell revisited later in the path is listed again.
        for (int i = 0; cells.size() < n; i++, h.frames(1)) {
            assertTrue("stuck at " + cells, i < max);
            // Dialogs are confirmed at once, because the map holds still while one is open and
            // that would stop the tracked actor.
            if (!h.engine().isDialogDone()) h.press(OK);
            String c = a.tileColumn + "," + a.tileRow;
            if (cells.isEmpty() || !cells.get(cells.size() - 1).equals(c)) cells.add(c);
        }
        return cells;
    }

    /** RGB of the screen pixel at the centre of a map cell. */
    private static int tileColour(GameHarness h, int col, int row) {
        SceneMap map = h.engine().scene;
        // The camera offsets are zero or negative, so adding them turns a map pixel into a screen
        // pixel. The +8 picks the cell's centre.
        return h.pixel(col * 16 + 8 + map.cameraX, row * 16 + 8 + map.cameraY);
    }

    /**
     * Cache keys are IdKey objects, so the lookup wraps the picture id the same way.
     */
    private static boolean cached(int picture) {
        return ((Hashtable<?, ?>) GameHarness.read(ResourceCache.class, "imageCache")).containsKey(new IdKey(picture));
    }

    private static void assertCell(Actor a, int col, int row) {
        assertEquals("column", col, a.tileColumn);
        assertEquals("row", row, a.tileRow);
    }

    /** Lines as fields joined, "/" between lines. */
    private static void assertTable(Object[] lines, String... expected) {
        List<String> got = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) got.add("/");
            got.addAll(Arrays.asList((String[]) lines[i]));
        }
        assertEquals(Arrays.asList(expected), got);
    }
}
