/*
 * Runs a turn-based battle between enemy units and the player's party. Units registered with
 * addUnit are placed on two sides when the screen becomes active. After that, update is called
 * each tick: it drains the banner, alert and message queues, then advances a turn machine held in
 * actionState. That machine picks the unit with the most remaining stat 10 slot 4, takes a menu
 * choice or an enemy script entry, and lets beginAction pick targets and roll hits; stepEffect
 * then plays the effect frames and applies the result. When one side is empty, tryRecruit and
 * handleBattleResult queue rewards, script arguments and closing lines, while render and
 * renderOverlay draw the same shared state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen {
    /**
     * Screen effect requested by effect frames: 2 shakes the background, 3 to 6 fill the screen
     * with one colour for a single frame, 7 to 10 toggle a colour fill, and 11 and 12 toggle
     * drawSide. render puts most of these back to 0 once handled.
     */
    private int mode;
    /**
     * Frames spent in the current mode; render increments it and setMode resets it, so mode 2 uses
     * it to index shakeOffsets.
     */
    private int phase;
    /**
     * Id list handed to ResourceCache.listActiveItems and SaveManager.collectUnitEntries, which
     * build itemList and the item menu from it.
     */
    private static final short[] cardOrder = new short[]{0, 1, 2, 3, 4, 5};
    public String stageId;
    /**
     * Set on every activation change so the next drawBackground repaints the stage background into
     * the screen buffer once.
     */
    private boolean needsReload = true;
    /**
     * Strings shown one at a time as dialogs by update, only while messageLog is empty. Outside
     * chapter 1, the tune restart in update waits until this queue is empty.
     */
    public RingBuffer alertQueue = new RingBuffer(20);
    /**
     * Strings shown one per call by handleBattleResult once a side has no units left, before any
     * result is worked out.
     */
    public RingBuffer noticeQueue = new RingBuffer(20);
    /**
     * All combatants in insertion order, created with room for 10; each Hero's unitIndex is its
     * position here. The experience loop in handleBattleResult stops at the first enemy, so party
     * members are expected ahead of enemies.
     */
    private RingBuffer units = new RingBuffer(10);
    /**
     * Count of party units still taking part, kept in step with alive flags by addUnit and
     * advanceTurn. A successful flee sets it to 0 so the next turn check ends the battle.
     */
    private int rightUnits;
    /**
     * Count of enemy units still taking part; enemies are the ones placed with leftPositions.
     */
    private int leftUnits;
    private Vector itemsPrimary = new Vector();
    private Vector itemsSecondary = new Vector();
    private Vector itemsTertiary = new Vector();
    /**
     * Entries of the target list (menu list 3), rebuilt by fillTargetList; each entry.index is a
     * position in units.
     */
    private Vector targetChoices = new Vector();
    /**
     * Items gathered on activation from cardOrder and from every player's itemIds; menu entries
     * and Item lookups index into it.
     */
    private Vector itemList;
    /**
     * Top of the three-line text area at the bottom of the screen; the menu layout rows are drawn
     * from it.
     */
    private final short bottomY;
    /**
     * The menu's four lists, in order: root choices, skills, items, targets. The menuType values 0
     * to 3 read in handleManualInput and renderOverlay refer to these positions.
     */
    private Menu battleMenu = null;
    private int panelHeight = 60;
    private int panelOffset = 0;
    /**
     * y of the status panel, the screen height minus panelHeight.
     */
    private int panelTop;
    /**
     * Horizontal step between party members' columns in drawBattle.
     */
    private int rowHeight;
    /**
     * Six x,y pairs: one slot for a lone enemy, two for a pair and three for a trio. The pair
     * number is count*(count-1)/2 plus the slot, so the array offset is count*count-count+2*slot.
     */
    private int[] leftPositions;
    private int[] rightPositions = null;
    /**
     * Unit about to choose an action. setPhase clears it, so while an action plays it is null and
     * currentUnit names the actor. update reads null together with actionState 0 as the signal to
     * advance the turn.
     */
    private Hero activeUnit;
    /**
     * Actor of the action being played, set by pickNextActor and tryRecruit. stepEffect, the
     * damage helpers and drawUnits all read it.
     */
    private Hero currentUnit;
    /**
     * Set by a successful flee roll; handleBattleResult then reports escape rather than victory or
     * defeat.
     */
    private boolean fled;
    /**
     * Once set, update runs no more turns and decrements the game busy count on every tick with an
     * empty message log.
     */
    private boolean battleEnded;
    /**
     * 0 waits for a choice, 1 to 3 play an attack, skill or item effect, 4 waits for target
     * animations and then marks downed units, and 5 plays a recovery animation before the actor
     * chooses.
     */
    private int actionState;
    /**
     * Holds the item or skill id of the running action, 0 for a plain attack. The setPhase(4, 0)
     * call at the end of an effect clears it.
     */
    private int targetId;
    /**
     * Short lines shown one at a time in the top banner for 10 ticks each.
     */
    private RingBuffer eventLog;
    /**
     * Lines shown three at a time in the bottom box; key 6 dismisses one page of three.
     */
    private RingBuffer messageLog;
    private String topBanner;
    /**
     * Units affected by the current action, filled by beginAction. Element 0 anchors effect
     * positions and takes plain attacks.
     */
    private Vector targets;
    /**
     * Per-target outcome, parallel to targets: 0 miss, 1 hit, 2 critical by a party member, 3
     * critical by an enemy. Four slots limit how many targets one action can record.
     */
    private int[] hitTypes;
    private String previousMusic;
    /**
     * Remembered menu cursor per party member (row, from indexOfUnit) and per menu list (column),
     * so each member reopens menus where it left off; recreated empty on each activation.
     */
    private int[][] savedSelections;
    /**
     * Five x,y offset pairs for the mode 2 shake, one pair per rendered frame.
     */
    private static byte[] shakeOffsets = new byte[]{-2, -2, 2, -2, -2, 2, 2, -2, 0, 0};
    /**
     * Current effect frame as 5-byte records: sprite id, sprite frame, x, y and draw layer.
     */
    private byte[] effectData;
    /**
     * Value from getTileWidth for the running effect. When it is 0, record positions are relative
     * to the target and layers are shifted by the target's dropY.
     */
    private int effectWidth;
    /**
     * Value from getTileHeight for the running effect. When it is 0, records are placed from the
     * target's origin; otherwise from its movement spot or from a fixed anchor per side.
     */
    private int effectSide;
    /**
     * Ticks left for the current top banner; while it is above zero, update does nothing else.
     */
    private int bannerTimer;
    /**
     * Ticks since the last setPhase; blink and marker animations take their phase from it.
     */
    private int frameCounter;
    /**
     * Next frame of the running effect. It is reset to 0 on ticks without an effect, so the next
     * effect starts from its first frame.
     */
    private int effectFrame;
    /**
     * Ticks since the current party member's turn began. Input is ignored until it reaches
     * ScreenRenderer.labelCodesWidth(), and drawPageFrame passes it to drawPanel.
     */
    private int waitTicks;
    /**
     * True when activation started "1.mid" outside chapter 1; update plays "1.mid" again once the
     * alert queue is empty and clears the flag.
     */
    private boolean playingBgm;
    /**
     * Flipped by each mode 7 to 10 request; while true, render skips the background and leaves the
     * screen filled with the flash colour.
     */
    private boolean flashToggle;
    private int flashColor;
    /**
     * FlagStore index of a level gate found after a victory, or -1. The experience pass reads it,
     * and beginFlow(0, ...) receives it.
     */
    private int lastTargetIndex;
    /**
     * Enemy count at activation, kept so positions can be recomputed from a slot after leftUnits
     * shrinks.
     */
    private int leftGrid;
    private int rightGrid;
    /**
     * 0 before the recruit flow starts, 1 while waiting for it to go idle.
     */
    private int recruitStep;
    /**
     * 0 draws every unit, 1 hides currentUnit, 2 draws only units on the side opposite
     * currentUnit. Modes 11 and 12 toggle it, and beginAction resets it.
     */
    private int drawSide;
    /**
     * 0 manual; 1 makes party turns attack the first live enemy; 2 makes them roll to flee in
     * chapter 1. Keys 8 and 9 toggle it, and render shows it in the top banner.
     */
    private int autoMode;
    /**
     * First character of the scrolling item description drawn by renderOverlay.
     */
    private int textScrollIndex;
    /**
     * x at which that description is drawn; 10 is its resting position.
     */
    private int textScrollX;
    private static String[] menuLabels = null;
    /**
     * Sprite ids (4000 plus an effect sprite id) loaded by loadResources, so releaseLoaded unloads
     * only what this screen loaded.
     */
    private RingBuffer loadedResourceIds;
    /**
     * Passed with each player's item ids to ResourceCache.collectItems when itemList is built.
     */
    private short[] defaultTarget;
    /**
     * Cleared while an action runs and set when a party member may choose; battleMenu is drawn
     * only while it is true.
     */
    private boolean menuVisible;
    /**
     * Experience earned in the victory pass and granted on the next handleBattleResult call;
     * nonzero means that experience pass is still due.
     */
    private int pendingExp;
    /**
     * Ticks since the description display was restarted; it times both the full-text hold and the
     * scroll steps.
     */
    private int textTimer;
    /**
     * While true, the whole description is shown before scrolling begins.
     */
    private boolean showTitle;
    /**
     * Top of the message box, the higher of bottomY-4 and panelTop on screen.
     */
    private int logTop;
    /**
     * Stops loadResources from running again while an effect's first frame is still pending.
     */
    private boolean waitingForEffect;
    /**
     * Tick count within an attack. 0 means the attack animation has not begun; stepEffect compares
     * it with the enemy delay.
     */
    public int actionStep;

    /**
     * Sets up the logs, the four-list battle menu and the slot positions. bottomY leaves room for
     * three text lines plus 9 pixels, so a 320-pixel-high screen with 20-pixel lines gets 251.
     */
    public BattleScreen(GameScreen game) {
        super(game);
        this.eventLog = new RingBuffer(30);
        this.messageLog = new RingBuffer(20);
        this.targets = new Vector(4);
        this.hitTypes = new int[4];
        this.lastTargetIndex = -1;
        this.loadedResourceIds = new RingBuffer(20);
        this.defaultTarget = new short[]{26};
        this.menuVisible = true;
        this.pendingExp = 0;
        this.textTimer = 0;
        this.showTitle = false;
        this.waitingForEffect = false;
        this.rowHeight = 52;
        this.panelTop = Constants.SCREEN_HEIGHT - this.panelHeight;
        menuLabels = new String[]{"\u653b\u51fb", "\u62db\u5f0f", "\u7269\u54c1", "\u9003\u8dd1"};
        this.bottomY = (short)(Constants.SCREEN_HEIGHT - 3 * Constants.LINE_HEIGHT - 8 - 1);
        // Takes whichever is higher on screen; for example, bottomY 251 and panelTop 260 give 247.
        this.logTop = this.bottomY - 4 <= this.panelTop ? this.bottomY - 4 : this.panelTop;
        int[][] layout = new int[][]{{34, 4, 0, 1, 1, 8, this.bottomY, 0}, {Constants.SCREEN_WIDTH - 18, 3, 0, 1, 0, 9, this.bottomY, 31}, {Constants.SCREEN_WIDTH - 18, 3, 0, 1, 0, 9, this.bottomY, 31}, {127, 3, 0, 1, 0, 45, this.bottomY, 0}};
        this.battleMenu = new Menu(new Vector[]{this.itemsPrimary, this.itemsSecondary, this.itemsTertiary, this.targetChoices}, layout);
        // The last array gives each root label the list it opens: the first label opens targets
        // (3), the second skills (1), the third items (2), and the fourth opens none (-1). The
        // fourth is the flee choice in handleMenuChoice.
        SaveManager.fillMenuItems(this.itemsPrimary, menuLabels, null, new int[]{3, 1, 2, -1});
        this.initPositions();
    }

    /**
     * Scales steps from a 240 by 220 reference to the screen width and to the height above the
     * panel. With width 240, leftStepX is 32, so a two-enemy group sits at x 30+32-23 = 39 and x
     * 30+64 = 94.
     */
    private void initPositions() {
        int leftStepX = 32 * Constants.SCREEN_WIDTH / 240;
        int leftStepY = 46 * (Constants.SCREEN_HEIGHT - this.panelHeight) / 220;
        int rightStepX = 28 * Constants.SCREEN_WIDTH / 240;
        int rightStepY = 46 * (Constants.SCREEN_HEIGHT - this.panelHeight) / 220;
        // Pairs in order: lone unit, then two units, then three units, spread up and to the right
        // from x 30, y 131.
        this.leftPositions = new int[]{30 + 1 * leftStepX - 23, 131 - 1 * leftStepY - 11, 30 + 2 * leftStepX, 131 - 2 * leftStepY, 30, 131, 30 + 2 * leftStepX, 131 - 2 * leftStepY, 30 + 1 * leftStepX - 23, 131 - 1 * leftStepY - 11, 30, 131};
        // Party slots mirror this from the right edge, spreading downward from y 70.
        this.rightPositions = new int[]{Constants.SCREEN_WIDTH - 26 - rightStepX + 23, 70 + rightStepY + 10, Constants.SCREEN_WIDTH - 26, 70, Constants.SCREEN_WIDTH - 26 - 2 * rightStepX, 70 + rightStepY * 2, Constants.SCREEN_WIDTH - 26, 70, Constants.SCREEN_WIDTH - 26 - rightStepX + 23, 70 + rightStepY + 10, Constants.SCREEN_WIDTH - 26 - 2 * rightStepX, 70 + rightStepY * 2};
    }

    /**
     * On activation, saves the playing tune, loads the stage background and effect data, and
     * increments game.busyCount. It then places every unit, fills initiative and rebuilds
     * itemList. On deactivation it frees resources and clears units, queues and counters. Either
     * way needsReload is set and the music is switched. stageId must parse as an integer, since
     * 2000 plus it is the background sprite id.
     */
    public final void onActiveChanged(boolean active) {
        Hero unit;
        if (active) {
            this.previousMusic = MusicPlayer.getMusicName();
            MusicPlayer.release();
        }

        if (active) {
            ResourceCache.loadSprite(2000 + Integer.parseInt(this.stageId));
            ScreenRenderer.ensureLabelBuffer();
            loadEffects();
            ++this.game.busyCount;
            // Fresh cursor memory: 4 party rows by 5 list columns.
            this.savedSelections = new int[4][5];
            this.setPhase(0, 0);
            this.eventLog.clear();
            this.messageLog.clear();
            this.recruitStep = 0;
            int leftSlot = 0;
            int rightSlot = 0;

            int offset;
            // Slot numbering: in a pair the second unit skips to slot 2, so pairs use draw layers
            // 0 and 2, and a lone unit is forced to layer 1. jumpCount keeps the unskipped slot so
            // beginAction can recompute the same position later.
            for(int i = 0; i < this.units.size; ++i) {
                unit = (Hero)this.units.peekAt(i);
                if (unit.isEnemy) {
                    // Example: with three enemies the third (leftSlot 2) gets offset 9-3+4 = 10,
                    // the last pair.
                    offset = this.leftUnits * this.leftUnits - this.leftUnits + 2 * leftSlot;
                    unit.display.jumpCount = leftSlot;
                    if (this.leftUnits == 2 && leftSlot == 1) {
                        ++leftSlot;
                    }

                    unit.display.dropY = leftSlot++;
                    if (this.leftUnits == 1) {
                        unit.display.dropY = 1;
                    }

                    unit.display.setOrigin(this.leftPositions[offset], this.leftPositions[offset + 1]);
                    // Each enemy adds an appearance line to messageLog, so the battle opens with
                    // lines to page through before any turn runs.
                    this.messageLog.enqueue(unit.name + "\u51fa\u73b0");
                } else {
                    // Same slot formula on the party side, using rightPositions.
                    offset = this.rightUnits * this.rightUnits - this.rightUnits + 2 * rightSlot;
                    unit.display.jumpCount = rightSlot;
                    if (this.rightUnits == 2 && rightSlot == 1) {
                        ++rightSlot;
                    }

                    unit.display.dropY = rightSlot++;
                    if (this.rightUnits == 1) {
                        unit.display.dropY = 1;
                    }

                    unit.display.setOrigin(this.rightPositions[offset], this.rightPositions[offset + 1]);
                }

                unit.tickEffects(true);
                // Fills stat 10 slot 4 from its effective value, so every unit starts the first
                // round with full initiative.
                unit.setStat(10, 4, unit.getEffectiveStat(10), true);
            }

            this.flashToggle = false;
            this.leftGrid = this.leftUnits;
            this.rightGrid = this.rightUnits;
            this.autoMode = 0;
            this.topBanner = null;
            this.itemList = new Vector();
            // itemList starts from the cardOrder entries and then takes every player's own item
            // ids.
            ResourceCache.listActiveItems(cardOrder, this.itemList);

            for(int i = 0; i < this.game.players.size(); ++i) {
                Hero player = (Hero)this.game.players.elementAt(i);
                ResourceCache.collectItems(player.itemIds, this.itemList, this.defaultTarget);
            }
        } else {
            // Release runs before the fields are cleared, while stageId still names the background
            // to unload.
            this.releaseBattle();
            this.itemList.removeAllElements();
            this.alertQueue.clear();
            this.noticeQueue.clear();
            this.units.clear();
            this.leftUnits = 0;
            this.rightUnits = 0;
            this.fled = false;
            this.battleEnded = false;
            this.topBanner = null;
        }

        this.needsReload = true;

        for(int i = 0; i < this.units.size; ++i) {
            unit = (Hero)this.units.peekAt(i);
            if (active) {
                // Portraits are loaded for every unit before the first frame is drawn.
                ResourceCache.loadSprite(unit.portraitId);
            } else {
                ResourceCache.unloadSprite(unit.portraitId);
                ResourceCache.unloadSprite(3000 + unit.portraitId + 20);
            }

            System.gc();
        }

        if (active) {
            // Chapter 1 starts "2.mid". Other chapters start "1.mid" with playingBgm set, so
            // update plays it again once the alerts are shown.
            if (this.game.chapter == 1) {
                MusicPlayer.play("2.mid", -1);
                this.playingBgm = false;
            } else {
                MusicPlayer.play("1.mid", -1);
                this.playingBgm = true;
            }
        } else if (this.previousMusic != null) {
            MusicPlayer.play(this.previousMusic, -1);
        } else {
            MusicPlayer.release();
        }

    }

    /**
     * Switches actionState and stores the id. Clearing activeUnit hands control to currentUnit,
     * and frameCounter restarts so animations begin at phase 0.
     */
    private void setPhase(int state, int id) {
        this.actionState = state;
        this.targetId = id;
        this.activeUnit = null;
        this.frameCounter = 0;
    }

    /**
     * Sets the screen effect and restarts its frame count.
     */
    private void setMode(int newMode) {
        this.mode = newMode;
        this.phase = 0;
    }

    /**
     * Must run before activation, because placement and initiative fill happen there. unitIndex is
     * the unit's position in units, and beginAction matches it as a target id.
     */
    public final void addUnit(Hero unit) {
        unit.unitIndex = this.units.size;
        if (unit.isEnemy) {
            ++this.leftUnits;
        } else {
            ++this.rightUnits;
        }

        unit.alive = true;
        unit.ranAway = false;
        this.units.enqueue(unit);
    }

    /**
     * Lists units of one side (enemySide true means enemies) whose dead flag equals down and who
     * have not fled. Each entry's index is the unit's position in units.
     */
    private void fillTargetList(Vector list, boolean enemySide, boolean down) {
        list.removeAllElements();

        for(int i = 0; i < this.units.size; ++i) {
            Hero unit = (Hero)this.units.peekAt(i);
            if (unit.isEnemy == enemySide && unit.dead == down && !unit.ranAway) {
                ItemEntry entry = new ItemEntry(unit.name, "", 0);
                entry.index = i;
                list.addElement(entry);
            }
        }

    }

    /**
     * Chooses among all present, undead units other than the attacker; used for units under effect
     * 15. The randomInt(count) draw counts down over eligible units in list order: with a draw of
     * 1 and eligible units at positions 0, 2 and 4, it returns position 2. If the draw is never
     * reached, it throws.
     */
    private Hero pickTarget(Hero attacker) {
        int count = this.leftUnits + this.rightUnits - 1;
        int remaining = SaveManager.randomInt(count);

        for(int i = 0; i < this.units.size; ++i) {
            Hero unit = (Hero)this.units.peekAt(i);
            if (unit.unitIndex != attacker.unitIndex && !unit.ranAway && !unit.dead) {
                if (remaining == 0) {
                    return unit;
                }

                --remaining;
            }
        }

        throw new RuntimeException();
    }

    /**
     * Same countdown as pickTarget, limited to one side and returning the chosen unitIndex; it
     * throws if no unit matches.
     */
    private int pickUnitIndex(boolean enemySide) {
        int count = enemySide ? this.leftUnits : this.rightUnits;
        int remaining = SaveManager.randomInt(count);

        for(int i = 0; i < this.units.size; ++i) {
            Hero unit = (Hero)this.units.peekAt(i);
            if (unit.isEnemy == enemySide && !unit.ranAway && !unit.dead) {
                if (remaining == 0) {
                    return unit.unitIndex;
                }

                --remaining;
            }
        }

        throw new RuntimeException();
    }

    /**
     * Returns the unitIndex of the first present, undead unit on one side; autoMode 1 attacks it.
     * It throws if the side has none.
     */
    private int firstUnitIndex(boolean enemySide) {
        for(int i = 0; i < this.units.size; ++i) {
            Hero unit = (Hero)this.units.peekAt(i);
            if (unit.isEnemy == enemySide && !unit.ranAway && !unit.dead) {
                return unit.unitIndex;
            }
        }

        throw new RuntimeException();
    }

    /**
     * Finds the unit's position in game.players by identity, or -1. Callers use the result as a
     * savedSelections row, so the unit must be a party member.
     */
    private int indexOfUnit(Hero unit) {
        for(int i = 0; i < this.game.players.size(); ++i) {
            if (this.game.players.elementAt(i) == unit) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The target may be on either side; sameSide tells beginAction whether it shares the
     * attacker's side.
     */
    private void startAttack() {
        Hero target = this.pickTarget(this.activeUnit);
        this.beginAction(1, target.unitIndex, false, 0, target.isEnemy == this.activeUnit.isEnemy);
    }

    /**
     * Acts only after the game's dialog has finished. In manual mode it passes input to
     * battleMenu, dispatches on the list now open, and then records cursor positions. autoMode 1
     * attacks the first live enemy, and autoMode 2 makes the flee roll in chapter 1.
     */
    private void handleManualInput() {
        if (this.game.isDialogDone()) {
            if (this.autoMode == 0) {
                // Key repeat is allowed only on the root list.
                if (this.battleMenu.depth == 0) {
                    this.battleMenu.repeatEnabled = true;
                } else {
                    this.battleMenu.repeatEnabled = false;
                }

                // Every handler below acts on result 2 (confirm). openTargetMenu restarts the
                // description on result 1, and result 3 only stores the cursor.
                int result = this.battleMenu.handleInput();
                int depth = this.battleMenu.depth;
                int menuType = this.battleMenu.getState(depth, (byte)0);
                int selection = this.battleMenu.getState(depth, (byte)1);
                ItemEntry entry = this.battleMenu.getItem(depth);
                Hero actor = this.activeUnit;
                switch(menuType) {
                    case 0:
                        this.handleMenuChoice(result, selection);
                        break;
                    case 1:
                    case 2:
                        this.openTargetMenu(result, menuType, entry);
                        break;
                    case 3:
                        this.selectItemTarget(result, depth, entry);
                        break;
                    default:
                        break;
                }

                if (result != 0) {
                    // On confirm, entry.nextList names the list about to open, with negatives
                    // treated as 0. A changed selection is stored and the next list opens at 0; an
                    // unchanged one reopens the next list at its saved cursor.
                    int slot = this.indexOfUnit(actor);
                    if (result == 2) {
                        int savedIndex = entry.nextList;
                        if (savedIndex < 0) {
                            savedIndex = 0;
                        }

                        if (this.savedSelections[slot][menuType] != selection) {
                            this.savedSelections[slot][menuType] = selection;
                            this.battleMenu.setSavedIndex(savedIndex, 0);
                        } else {
                            this.battleMenu.setSavedIndex(savedIndex, this.savedSelections[slot][savedIndex]);
                        }
                    }

                    if (result == 3) {
                        this.savedSelections[slot][menuType] = selection;
                    }
                }
            } else if (this.autoMode == 1) {
                this.beginAction(1, this.firstUnitIndex(true), false, 0, false);
            } else if (this.game.chapter == 1) {
                if (SaveManager.randomInt(100) < this.activeUnit.getEffectiveStat(13)) {
                    this.fled = true;
                    this.rightUnits = 0;
                } else {
                    this.eventLog.enqueue("\u9003\u8dd1\u5931\u8d25");
                }

                this.activeUnit = null;
            }
        }

    }

    /**
     * Acts on confirm in the target list; the root cursor gives the category (0 attack, 1 skill, 2
     * item). Skill types are offset by 20 to share kinds with item types. An odd kind covers a
     * whole side: -1 the actor's own, -2 the other side when kind exceeds 3. Kinds 2 and 3 target
     * downed units. Example: a skill of type 25 gives kind 5, odd and above 3, so target -2.
     */
    private void selectItemTarget(int result, int depth, ItemEntry entry) {
        if (result == 2) {
            int category = this.battleMenu.getState(0, (byte)1);
            if (category == 0) {
                this.beginAction(1, ((Hero)this.units.peekAt(entry.index)).unitIndex, false, 0, false);
            } else {
                if (category <= 0) {
                    return;
                }

                // Entry chosen one level up in the skill or item list.
                ItemEntry itemEntry = this.battleMenu.getItem(depth - 1);
                if (itemEntry == null) {
                    return;
                }

                Item item = (Item)this.itemList.elementAt(itemEntry.index);
                int kind = category == 1 ? item.type - 20 : item.type;
                int target = ((Hero)this.units.peekAt(entry.index)).unitIndex;
                if (kind % 2 == 1) {
                    target = kind > 3 ? -2 : -1;
                }

                // Items run as action 3, skills as action 2.
                int actionType = category == 2 ? 3 : 2;
                this.beginAction(actionType, target, kind == 2 || kind == 3, item.id, false);
            }
        }

    }

    /**
     * On confirm in the skill or item list, builds the target list from the same kind rules:
     * enemies when kind exceeds 3, downed units for kinds 2 and 3. An odd type marks the next
     * level as whole-group, so renderOverlay points at every choice. nextList -1 marks a skill the
     * actor cannot afford, which shows the stat-too-low text. Result 1 restarts the description
     * display.
     */
    private void openTargetMenu(int result, int category, ItemEntry entry) {
        if (result == 2) {
            if (entry == null) {
                return;
            }

            if (entry.nextList == -1) {
                this.game.showMessage(-1, 0, ResourceCache.getString(ResourceCache.TEXT_STAT_TOO_LOW), null, true);
                return;
            }

            Item item = (Item)this.itemList.elementAt(entry.index);
            int kind = category == 1 ? item.type - 20 : item.type;
            boolean wholeGroup = item.type % 2 > 0;
            boolean enemySide = kind > 3;
            boolean down = kind == 2 || kind == 3;
            this.fillTargetList(this.targetChoices, enemySide, down);
            this.battleMenu.setMarked(this.battleMenu.depth + 1, wholeGroup);
            // With nobody to target, pendingSteps is set as it is when the actor has no skills.
            if (this.targetChoices.size() < 1) {
                this.battleMenu.pendingSteps = 1;
            }
        } else if (result == 1) {
            this.textScrollX = 10;
            this.textScrollIndex = 0;
            this.showTitle = true;
            this.textTimer = 0;
        }

    }

    /**
     * Handles a confirm on the root list. Choice 0 lists live enemies, choice 1 lists the actor's
     * skills, and choice 2 lists items from cardOrder. Choice 3 is the flee roll, which only runs
     * in chapter 1.
     */
    private void handleMenuChoice(int result, int choice) {
        Object unused = null;
        if (GameScreen.checkIntegrity0()) {
            return;
        }

        if (result == 2) {
            switch(choice) {
                case 0:
                    this.fillTargetList(this.targetChoices, true, false);
                    return;
                case 1:
                    if (this.activeUnit.itemIds.length < 1) {
                        this.battleMenu.pendingSteps = 1;
                        return;
                    }

                    SaveManager.collectItemEntries(this.activeUnit.itemIds, this.itemList, this.itemsSecondary, 3);

                    for(int i = 0; i < this.itemsSecondary.size(); ++i) {
                        ItemEntry entry = (ItemEntry)this.itemsSecondary.elementAt(i);
                        Item item = (Item)this.itemList.elementAt(entry.index);
                        // A skill whose cost params[2] exceeds current stat 5 is greyed with a
                        // colour value and marked nextList -1, so confirming it shows the
                        // stat-too-low text.
                        if (item.params[2] > this.activeUnit.getStat(5, 0)) {
                            entry.nextList = -1;
                            entry.setValue((byte)4, 5693665);
                        }
                    }
                    return;
                case 2:
                    SaveManager.collectUnitEntries(cardOrder, this.itemList, this.itemsTertiary, 3);
                    return;
                case 3:
                    if (this.game.chapter == 1) {
                        if (SaveManager.randomInt(100) < this.activeUnit.getEffectiveStat(13)) {
                            this.fled = true;
                            this.rightUnits = 0;
                        } else {
                            this.eventLog.enqueue("\u9003\u8dd1\u5931\u8d25");
                        }

                        this.activeUnit = null;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Enemies follow a script in itemIds, read at actionCursor: 0 is a plain attack, a positive
     * value a skill id, -1 running away, and -n a random pick among the next n entries. Example:
     * itemIds {0, -2, 7, 9} with cursor 1 picks index 2 or 3 and moves the cursor to 3; the final
     * step wraps it to 0.
     */
    private void runEnemyTurn(Hero unit) {
        // In chapter 1, every enemy turn first rolls stat 13 as a percentage chance to run away.
        if (this.game.chapter == 1 && SaveManager.randomInt(100) < unit.getEffectiveStat(13)) {
            unit.ranAway = true;
            this.eventLog.enqueue(unit.name + "\u9003\u8d70\u4e86");
            this.activeUnit = null;
            return;
        }

        int action = unit.itemIds[unit.actionCursor];
        if (action < 0) {
            if (action == -1) {
                unit.ranAway = true;
                this.eventLog.enqueue(unit.name + "\u9003\u8d70\u4e86");
                this.activeUnit = null;
                return;
            }

            int span = -action;
            int pick = unit.actionCursor + SaveManager.randomInt(span) + 1;
            unit.actionCursor += span;
            action = unit.itemIds[pick];
        }

        // Skill types below 22 aim at the enemy's own side and 22 and above at the party. An even
        // type hits one random unit, an odd type the whole side. A skill that costs more than the
        // current stat 5 falls back to an attack on a random party member.
        int actionType = action == 0 ? 1 : 2;
        int target = this.pickUnitIndex(false);
        if (actionType == 2) {
            Item skill = ResourceCache.getItem(action);
            if (skill.params[2] <= unit.getStat(5, 0)) {
                if (skill.type < 22) {
                    target = skill.type % 2 == 0 ? this.pickUnitIndex(true) : -1;
                } else {
                    target = skill.type % 2 == 0 ? this.pickUnitIndex(false) : -2;
                }
            } else {
                actionType = 1;
            }
        }

        // Step past the entry just used, wrapping to the start of the script.
        unit.actionCursor = ++unit.actionCursor % unit.itemIds.length;
        // beginAction reads activeUnit as the actor, so it must be set first.
        this.activeUnit = unit;
        this.beginAction(actionType, target, false, action, false);
    }

    /**
     * Collects targets, rolls hits, moves the actor, then enters actionState actionType with
     * itemId as targetId. target is a unitIndex, -1 for the actor's side or -2 for the other side.
     * Only units whose dead flag equals targetDown and who have not fled qualify. An attack hits
     * when randomInt(100) exceeds the target's stat 12, and is critical when a second draw is
     * below the attacker's stat 11.
     */
    private void beginAction(int actionType, int target, boolean targetDown, int itemId, boolean sameSide) {
        this.drawSide = 0;
        this.targets.removeAllElements();
        // itemId 0 is looked up for attacks too; only skills and items log their name to the
        // banner.
        Item item = ResourceCache.getItem(itemId);
        switch(actionType) {
            case 2:
                this.eventLog.enqueue(item.name);
                break;
            case 3:
                this.eventLog.enqueue(item.name);
                break;
            default:
                break;
        }

        for(int i = 0; i < this.units.size; ++i) {
            Hero unit = (Hero)this.units.peekAt(i);
            if ((target == -1 && this.activeUnit.isEnemy == unit.isEnemy || target == -2 && this.activeUnit.isEnemy != unit.isEnemy || target == unit.unitIndex || target == unit.unitIndex && sameSide && this.activeUnit.isEnemy == unit.isEnemy) && unit.dead == targetDown && !unit.ranAway) {
                this.targets.addElement(unit);
                int slot = this.targets.size() - 1;
                if (actionType == 1) {
                    int evade = unit.getEffectiveStat(12);
                    if (actionType == 1) {
                        if (SaveManager.randomInt(100) > evade) {
                            if (actionType == 1 && SaveManager.randomInt(100) < this.activeUnit.getEffectiveStat(11)) {
                                this.hitTypes[slot] = this.activeUnit.isEnemy ? 3 : 2;
                            } else {
                                this.hitTypes[slot] = 1;
                            }
                        } else {
                            this.hitTypes[slot] = 0;
                            // A missed target plays display mode 3.
                            unit.display.setMode(3);
                        }
                    } else if (item.type >= 24 && SaveManager.randomInt(100) <= evade) {
                        this.hitTypes[slot] = 0;
                    } else {
                        this.hitTypes[slot] = 1;
                    }
                } else {
                    this.hitTypes[slot] = 1;
                }
            }
        }

        this.activeUnit.display.stage = actionType;
        // Enemy attacks move the actor beside its first target: 20 pixels left of and 22 below an
        // enemy-side slot, or 50 left of and 22 above a party slot. Party attackers stay at their
        // origin. baseY and groundY receive the x and y of that spot.
        if (actionType == 1) {
            int enemyShift = this.activeUnit.isEnemy ? -22 : 22;
            int allyShift = this.activeUnit.isEnemy ? 22 : -22;
            Hero first = (Hero)this.targets.elementAt(0);
            if (this.activeUnit.isEnemy) {
                if (sameSide) {
                    int offset = this.leftGrid * this.leftGrid - this.leftGrid + 2 * first.display.jumpCount;
                    this.activeUnit.display.baseY = this.leftPositions[offset] - 20;
                    this.activeUnit.display.groundY = this.leftPositions[offset + 1] + allyShift;
                } else {
                    int offset = this.rightGrid * this.rightGrid - this.rightGrid + 2 * first.display.jumpCount;
                    this.activeUnit.display.baseY = this.rightPositions[offset] - 50;
                    this.activeUnit.display.groundY = this.rightPositions[offset + 1] + enemyShift;
                }
            } else {
                this.activeUnit.display.baseY = this.activeUnit.display.originX;
                this.activeUnit.display.groundY = this.activeUnit.display.originY;
            }
        } else {
            int shiftX = this.activeUnit.isEnemy ? 12 : 8;
            int shiftY = this.activeUnit.isEnemy ? 12 : 8;
            if (this.activeUnit.isEnemy) {
                int offset = this.leftGrid * this.leftGrid - this.leftGrid + 2 * this.activeUnit.display.jumpCount;
                this.activeUnit.display.baseY = this.leftPositions[offset] + shiftX;
                this.activeUnit.display.groundY = this.leftPositions[offset + 1] + shiftY;
            } else {
                int offset = this.rightGrid * this.rightGrid - this.rightGrid + 2 * this.activeUnit.display.jumpCount;
                this.activeUnit.display.baseY = this.rightPositions[offset] - shiftX;
                this.activeUnit.display.groundY = this.rightPositions[offset + 1] - shiftY;
            }
        }

        // setPhase clears activeUnit, so from here update follows currentUnit.
        this.setPhase(actionType, itemId);
    }

    /**
     * Per-tick driver, and the order matters. Auto toggles work only with no pending lines, and a
     * banner blocks everything for its 10 ticks. An open dialog blocks the rest; alerts come
     * before the tune restart, and message pages come before turns. Only then does it either
     * advance the turn or step the action state machine.
     */
    public final void update() {
        ++this.frameCounter;
        ++this.textTimer;
        if (this.messageLog.size == 0 && this.alertQueue.size == 0) {
            if (KeyState.isPressed(8)) {
                KeyState.clearAll();
                this.autoMode = this.autoMode == 0 ? 1 : 0;
                this.topBanner = null;
            }

            if (KeyState.isPressed(9)) {
                KeyState.clearAll();
                this.autoMode = this.autoMode == 0 ? 2 : 0;
                this.topBanner = null;
            }
        }

        // A new banner line is taken only when the previous one has expired.
        if (this.eventLog.size > 0 && this.bannerTimer == 0) {
            this.bannerTimer = 10;
            this.topBanner = (String)this.eventLog.dequeue();
        }

        if (this.bannerTimer > 0) {
            if (--this.bannerTimer == 0) {
                this.topBanner = null;
            }

        } else if (this.game.isDialogDone()) {
            if (this.messageLog.size == 0 && this.alertQueue.size > 0) {
                this.game.showMessage(-1, 0, (String)this.alertQueue.dequeue(), null, false);
            } else {
                if (this.playingBgm && this.alertQueue.size == 0) {
                    this.playingBgm = false;
                    MusicPlayer.play("1.mid", -1);
                }

                if (this.messageLog.size > 0) {
                    // Key 6 drops up to three lines, one page as drawn by render.
                    if (KeyState.isPressed(6)) {
                        KeyState.clearAll();

                        for(int i = 0; i < 3 && this.messageLog.size > 0; ++i) {
                            this.messageLog.dequeue();
                        }
                    }

                } else if (this.battleEnded && this.messageLog.size == 0) {
                    // The message log is empty after the battle has ended, so the busy count taken
                    // on activation is given back.
                    --this.game.busyCount;
                } else {
                    // No actor and state 0: pick the next actor or finish the battle.
                    if (this.activeUnit == null && this.actionState == 0) {
                        if (this.advanceTurn()) {
                            return;
                        }
                    } else {
                        boolean finished = true;
                        int effectId = 0;
                        // Hidden while an action runs; a party member's state 0 turn shows it
                        // again.
                        this.menuVisible = false;
                        switch(this.actionState) {
                            case 0:
                                // A unit under effect 15 attacks a random unit instead of
                                // choosing.
                                if (this.activeUnit != null && this.activeUnit.hasEffect(15)) {
                                    this.startAttack();
                                } else if (this.activeUnit != null && this.activeUnit.isEnemy) {
                                    this.runEnemyTurn(this.activeUnit);
                                } else if (this.activeUnit != null && !this.activeUnit.isEnemy) {
                                    this.menuVisible = true;
                                    // Input waits for the opening panel count to finish.
                                    if (this.waitTicks >= ScreenRenderer.labelCodesWidth()) {
                                        this.handleManualInput();
                                    } else {
                                        ++this.waitTicks;
                                    }
                                }
                                break;
                            case 1:
                                // The first tick of an attack resets the actor's frame; actionStep
                                // then counts ticks for the enemy delay in stepEffect.
                                if (this.actionStep == 0) {
                                    this.actionStep = 1;
                                    this.currentUnit.display.frameIndex = 0;
                                }

                                // A party member with templateIndex 3 landing a critical (hitTypes
                                // 2) plays effect 7, while enemies share effects 10 and 11.
                                boolean normalHit = this.hitTypes[0] < 2;
                                if (this.currentUnit.isEnemy) {
                                    effectId = normalHit ? 10 : 11;
                                } else {
                                    effectId = normalHit ? this.currentUnit.templateIndex * 2 : this.currentUnit.templateIndex * 2 + 1;
                                }
                                break;
                            case 2:
                                // Skills and items play the effect named by params[1] of their
                                // item.
                                effectId = ResourceCache.getItem(this.targetId).params[1];
                                break;
                            case 3:
                                effectId = ResourceCache.getItem(this.targetId).params[1];
                                break;
                            // After the recovery animation, an actor with no stat 3 left goes to
                            // state 4 to be marked down. Otherwise it returns to state 0 and keeps
                            // its turn, since activeUnit stays set.
                            case 5:
                                this.activeUnit.display.advanceStep();
                                if (!this.activeUnit.display.isActive()) {
                                    if (this.activeUnit.getStat(3, 0) <= 0) {
                                        this.actionState = 4;
                                    } else {
                                        this.actionState = 0;
                                        this.waitTicks = 0;
                                        this.menuVisible = true;
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        // Effect id 0 (states 4 and 5) means no effect frames this tick.
                        if (effectId != 0) {
                            finished = this.stepEffect(true, effectId);
                        } else {
                            this.effectFrame = 0;
                        }

                        // Every target animation must report done before state 4 can resolve.
                        for(int i = 0; i < this.targets.size(); ++i) {
                            Hero target = (Hero)this.targets.elementAt(i);
                            if (!target.display.advanceStep()) {
                                finished = false;
                            }
                        }

                        if (this.actionState == 4 && finished) {
                            for(int i = 0; i < this.units.size; ++i) {
                                Hero unit = (Hero)this.units.peekAt(i);
                                unit.lastDeltaAux = 0;
                                unit.lastDelta = 0;
                                // A unit at or below zero stat 3 is marked dead once. Enemies are
                                // hidden, and party members switch to display stage 6; each gets a
                                // banner line.
                                if (unit.getStat(3, 0) <= 0 && !unit.dead) {
                                    unit.dead = true;
                                    unit.display.visible = false;
                                    if (unit.isEnemy) {
                                        this.eventLog.enqueue(unit.name + "\u88ab\u6d88\u706d");
                                    } else {
                                        unit.display.frameIndex = 0;
                                        unit.display.stage = 6;
                                        this.eventLog.enqueue(unit.name + "\u65e0\u6cd5\u6218\u6597");
                                    }
                                }
                            }

                            // Clears the screen effect and returns to state 0 with no actor, so
                            // the next tick picks a new actor.
                            this.setMode(0);
                            this.setPhase(0, 0);
                            this.actionStep = 0;
                        }
                    }

                }
            }
        }
    }

    /**
     * Plays one effect frame per call, preloading its sprites on the first. An attack waits until
     * actionStep reaches the delay: a party attacker (delay 1) starts at once, and an enemy (delay
     * 7) only after six calls raise actionStep from 1 to 7. After the last frame it applies the
     * result and enters state 4. It returns the passed value only while waiting, and false
     * otherwise.
     */
    private boolean stepEffect(boolean finished, int effectId) {
        Object unused = null;
        if (GameScreen.checkIntegrity1()) {
            return false;
        }

        if (this.effectFrame == 0 && !this.waitingForEffect) {
            this.loadResources(effectId);
            this.waitingForEffect = true;
        }

        int delay = this.currentUnit.isEnemy ? 7 : 1;
        if (this.actionState != 1 || ++this.actionStep >= delay) {
            // All frames shown: apply the outcome for the action type.
            if (this.effectFrame >= ResourceCache.getTileFrameCount(effectId)) {
                switch(this.actionState) {
                    case 1:
                        // A plain attack strikes only the first target, and only if it was not a
                        // miss.
                        if (this.hitTypes[0] > 0) {
                            this.strikeTarget();
                        }

                        this.currentUnit.display.stage = 0;
                        break;
                    case 2:
                        this.applySkillHit();
                        this.currentUnit.display.stage = 7;
                        break;
                    case 3:
                        this.applyItemEffect();
                        this.currentUnit.display.stage = 7;
                        break;
                    default:
                        break;
                }

                // setPhase(4, 0) also clears targetId and activeUnit; update then waits for target
                // animations.
                this.setPhase(4, 0);
                this.waitingForEffect = false;
            } else {
                // Frame attribute: a positive value starts that screen mode. A negative value sets
                // each target's display mode to its negation, but targets that were missed play
                // mode 4 instead.
                this.effectWidth = ResourceCache.getTileWidth(effectId);
                this.effectSide = ResourceCache.getTileHeight(effectId);
                this.effectData = ResourceCache.getTileData(effectId, this.effectFrame);
                int attr = ResourceCache.getTileAttr(effectId, this.effectFrame);
                if (attr > 0) {
                    this.setMode(attr);
                }

                if (attr < 0) {
                    for(int i = 0; i < this.targets.size(); ++i) {
                        Hero target = (Hero)this.targets.elementAt(i);
                        if (this.hitTypes[i] > 0) {
                            target.display.setMode(-attr);
                        } else {
                            target.display.setMode(4);
                        }
                    }
                }
            }

            finished = false;
            ++this.effectFrame;
        }

        return finished;
    }

    /**
     * Reconciles alive flags with dead and ranAway and adjusts the side counts. A unit that fell
     * or fled is uncounted, and an enemy is also hidden; a unit that is neither but not alive is
     * counted again. With both sides present it picks the next actor; otherwise it tries
     * recruiting and then the battle result. It returns true when update should stop this tick.
     */
    private boolean advanceTurn() {
        for(int i = 0; i < this.units.size; ++i) {
            Hero unit = (Hero)this.units.peekAt(i);
            if (unit.alive && (unit.dead || unit.ranAway)) {
                unit.alive = false;
                if (unit.isEnemy) {
                    unit.display.visible = false;
                    --this.leftUnits;
                } else {
                    --this.rightUnits;
                }
            }

            if (!unit.dead && !unit.alive && !unit.ranAway) {
                unit.alive = true;
                if (unit.isEnemy) {
                    unit.display.visible = true;
                    ++this.leftUnits;
                } else {
                    ++this.rightUnits;
                }
            }
        }

        if (this.rightUnits > 0 && this.leftUnits > 0) {
            this.pickNextActor();
        } else {
            if (this.tryRecruit()) {
                return true;
            }

            if (this.handleBattleResult()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on each turn check after a side empties, until battleEnded. It first shows notices one
     * per call. Then, if pendingExp is set, it runs the experience pass; otherwise it runs the
     * result pass. The result pass queues script arguments, sets battleResult and closing lines,
     * and on victory totals experience, money and drops. Returning true keeps update from doing
     * anything else this tick.
     */
    private boolean handleBattleResult() {
        if (!this.battleEnded) {
            if (this.noticeQueue.size > 0) {
                this.game.showMessage(-1, 0, (String)this.noticeQueue.dequeue(), null, false);
                return true;
            }
            if (this.pendingExp > 0) {
                // When a level gate index was recorded and that flag is not yet used, the battle
                // ends without granting the experience.
                if (this.lastTargetIndex >= 0 && !FlagStore.isUsed((byte)0, this.lastTargetIndex)) {
                    this.battleEnded = true;
                    this.pendingExp = 0;
                    if (!this.battleEnded) {
                        return true;
                    } else {
                        return false;
                    }
                }

                // Experience pass over party members, stopping at the first enemy in units.
                Vector rewards = new Vector();
                for(int i = 0; i < this.units.size; ++i) {
                    rewards.removeAllElements();
                    Hero unit = (Hero)this.units.peekAt(i);
                    if (unit.isEnemy) {
                        break;
                    }
                    // Level cap derived from the class table row.
                    int[] cls = GameConfig.intTables[unit.templateIndex - 1];
                    int maxLevel = cls[0] + (cls.length - 1) / 8 - 1;
                    int level = unit.getStat(0, 0);
                    // With cls[0] of 1 and a row of 81 values the cap is 1 + 10 - 1 = 10; units at
                    // the cap gain nothing.
                    if (level < maxLevel) {
                        // Adds pendingExp to stat 1 slot 4. A level-up happens when that reaches
                        // stat 1 slot 0 and learnSkills accepts the next level; each new skill
                        // goes into rewards and is equipped.
                        unit.setStat(1, 4, this.pendingExp, false);

                        if (unit.getStat(1, 4) >= unit.getStat(1, 0) && unit.learnSkills(level + 1, rewards)) {
                            this.messageLog.enqueue(unit.name + "(\u7b49\u7ea7\u63d0\u5347");
                            for(int j = 0; j < rewards.size(); ++j) {
                                int skillId = (Integer)rewards.elementAt(j);
                                Item skill = ResourceCache.getItem(skillId);
                                this.game.equipToPlayer(unit.templateIndex, true, skillId);
                                this.messageLog.enqueue("\u9886\u609f(" + skill.name);
                            }
                        }
                    }
                }
                this.battleEnded = true;
                this.pendingExp = 0;
                return true;
            }

            // If the party lost without fleeing outside stage 0, the script is cleared and "stage
            // 0 2" queued; every other outcome queues "stage 4 0".
            if (!this.fled && this.rightUnits <= 0 && this.game.stageIndex != 0) {
                if (!this.fled && this.rightUnits == 0) {
                    this.game.clearScript();
                    this.game.queueArgs(new String[]{"stage", String.valueOf(0), String.valueOf(2)}, true);
                    this.battleEnded = true;
                }
            } else {
                this.game.queueArgs(new String[]{"stage", String.valueOf(4), "0"}, true);
            }

            if (this.fled) {
                this.game.battleResult = 0;
                this.messageLog.enqueue("\u9003\u79bb\u6218\u6597");
                this.battleEnded = true;
            } else if (this.rightUnits > 0) {
                this.game.battleResult = 1;
                this.messageLog.enqueue(ResourceCache.getString(ResourceCache.VICTORY_TEXT));
                MusicPlayer.play("3.mid", 1);
                int expTotal = 0;
                int moneyTotal = 0;
                IntStack drops = new IntStack(20);
                this.lastTargetIndex = 0;

                for(int i = 0; i < this.units.size; ++i) {
                    Hero unit = (Hero)this.units.peekAt(i);
                    if (unit.isEnemy && !unit.ranAway) {
                        // Experience from each enemy still present is scaled by a percentage from
                        // flag 2, or else flag 7; a value of 150 turns 40 into 60.
                        int exp = unit.getStat(1, 0);
                        if (FlagStore.isUsed((byte)2, 0)) {
                            expTotal += exp * FlagStore.getValue(2, 0) / 100;
                        } else if (FlagStore.isUsed((byte)7, 0)) {
                            expTotal += exp * FlagStore.getValue(7, 0) / 100;
                        } else {
                            expTotal += exp;
                        }

                        // Money comes from stat 18. Drop tables hold pairs of item id and percent
                        // chance.
                        moneyTotal += unit.getStat(18, 0);

                        for(int j = 0; unit.dropTable != null && j < unit.dropTable.length; j += 2) {
                            if (SaveManager.randomInt(100) < unit.dropTable[j + 1]) {
                                drops.push(unit.dropTable[j]);
                            }
                        }
                    }
                }

                this.messageLog.enqueue("\u83b7\u5f97\u7ecf\u9a8c" + expTotal);
                this.pendingExp = expTotal;
                // Flag 2 also doubles the money.
                if (FlagStore.isUsed((byte)2, 0)) {
                    moneyTotal *= 2;
                }

                boolean unlockReady = false;
                Vector scratch = new Vector();

                // Level gate scan: a FlagStore index found for a member's level caps it and is
                // recorded. A member below its cap, checked before any gated member at its cap,
                // resets lastTargetIndex to -1. A gated member at or above its cap sets
                // unlockReady, and later members no longer reset the index.
                for(int i = 0; i < this.units.size; ++i) {
                    scratch.removeAllElements();
                    Hero unit = (Hero)this.units.peekAt(i);
                    if (!unit.isEnemy) {
                        int level = unit.getStat(0, 0);
                        int[] cls = GameConfig.intTables[unit.templateIndex - 1];
                        int maxLevel = cls[0] + (cls.length - 1) / 8 - 1;
                        boolean gated = false;
                        int flagIndex = FlagStore.findIndex(0, -1, level, 2);
                        if (flagIndex != -1) {
                            maxLevel = FlagStore.getValue(0, flagIndex);
                            gated = true;
                            this.lastTargetIndex = flagIndex;
                        }

                        if (level < maxLevel && !unlockReady) {
                            this.lastTargetIndex = -1;
                        } else if (gated) {
                            unlockReady = true;
                        }
                    }
                }

                this.messageLog.enqueue("\u83b7\u5f97\u91d1\u94b1" + moneyTotal);
                // The total is taken before spendMoney; flow 1 receives its difference from
                // game.money after the call.
                int uncapped = this.game.money + moneyTotal;
                int moneyResult = this.game.spendMoney(moneyTotal, true, false);

                for(int i = 0; i < drops.count; ++i) {
                    Item item = ResourceCache.getItem(drops.itemAt(i));
                    this.messageLog.enqueue("\u83b7\u5f97(" + item.name);
                    // Items already at 99 are reported and not added.
                    if (item.count >= 99) {
                        this.messageLog.enqueue("\u5df2\u8fbe\u8be5\u7269\u54c1\u4e0a\u9650");
                    } else {
                        ResourceCache.adjustItemStack(item.id, 1);
                    }
                }

                if (unlockReady) {
                    this.game.beginFlow(0, new int[]{this.lastTargetIndex});
                } else if (moneyResult != -1) {
                    this.game.beginFlow(1, new int[]{0, uncapped - this.game.money});
                }

                // With no experience to grant the battle ends now; otherwise the next call runs
                // the experience pass.
                if (this.pendingExp == 0) {
                    this.battleEnded = true;
                }
            } else {
                this.game.battleResult = 0;
                this.messageLog.enqueue(ResourceCache.getString(ResourceCache.DEFEAT_TEXT));
                this.battleEnded = true;
            }

            this.currentUnit = null;
            if (!this.battleEnded) {
                return true;
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Only for a wiped party in stage 1 with flag 5 set and enabled. The first call starts flow 5
     * unless its flag is used, and stalls; later calls stall until the flow is idle. Then, if
     * game.flowWaiting is set or the flag is used, the first player uses item 5 on every downed
     * unit of its side, after gaining two of item 29. Otherwise it returns false, and
     * handleBattleResult reports the loss.
     */
    private boolean tryRecruit() {
        if (this.rightUnits == 0 && !this.fled && this.game.stageIndex == 1 && FlagStore.isFlagSet((byte)5) && FlagStore.isEnabled((byte)5, 0)) {
            if (this.recruitStep == 0) {
                this.recruitStep = 1;
                if (!FlagStore.isUsed((byte)5, 0)) {
                    this.game.beginFlow(5, new int[]{0});
                }

                return true;
            } else if (this.recruitStep == 1) {
                if (this.game.isFlowIdle()) {
                    this.recruitStep = 0;
                    if (this.game.flowWaiting || FlagStore.isUsed((byte)5, 0)) {
                        this.activeUnit = (Hero)this.game.players.elementAt(0);
                        this.currentUnit = this.activeUnit;
                        this.autoMode = 0;
                        this.topBanner = null;
                        ResourceCache.adjustItemStack(29, 2);
                        // itemList is refreshed so the added stock is visible before the item is
                        // used.
                        ResourceCache.listActiveItems(cardOrder, this.itemList);

                        for(int i = 0; i < this.game.players.size(); ++i) {
                            Hero player = (Hero)this.game.players.elementAt(i);
                            ResourceCache.collectItems(player.itemIds, this.itemList, this.defaultTarget);
                        }

                        this.beginAction(3, -1, true, 5, false);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Picks the present, undead unit with the most stat 10 slot 4, with ties going to the earlier
     * position. Example: A 5, B 8 and a dead C 9 picks B, whose value drops to 0. Enemies pause
     * 300 ms on the calling thread. A unit under effect 14 whose display is not done recovers
     * first in state 5. Party members get a reset menu opened at their saved root cursor.
     */
    private void pickNextActor() {
        Hero next;
        while (true) {
            next = (Hero)this.units.peekAt(0);

            for(int i = 1; i < this.units.size; ++i) {
                Hero other = (Hero)this.units.peekAt(i);
                // Unit 0 is only a starting guess and is replaced when it is dead or has fled.
                if (!other.dead && !other.ranAway && (other.getStat(10, 4) > next.getStat(10, 4) || next.dead || next.ranAway)) {
                    next = other;
                }
            }

            // A nonzero best means someone can still act this round.
            if (next.getStat(10, 4) != 0) {
                break;
            }

            // Nobody has initiative left: refill everyone and start a new round.
            for(int i = 0; i < this.units.size; ++i) {
                Hero unit = (Hero)this.units.peekAt(i);
                unit.setStat(10, 4, unit.getEffectiveStat(10), true);
                unit.tickEffects(false);
            }
        }

        // Zeroing the chosen unit's value keeps it from acting again until the next refill.
        next.setStat(10, 4, 0, true);
        if (next.isEnemy) {
            try {
                Thread.sleep(300L);
            } catch (Exception e) {
            }

            this.activeUnit = next;
            if (this.activeUnit.hasEffect(14) && !this.activeUnit.display.done) {
                this.activeUnit.applyRecovery(14);
                this.actionState = 5;
            }
        } else {
            this.activeUnit = next;
            this.battleMenu.reset();
            this.battleMenu.setSavedIndex(0, this.savedSelections[this.indexOfUnit(this.activeUnit)][0]);
            if (this.activeUnit.hasEffect(14) && !this.activeUnit.display.done) {
                this.activeUnit.applyRecovery(14);
                this.actionState = 5;
            }
        }

        this.waitTicks = 0;
        this.currentUnit = next;
    }

    /**
     * Only the first target takes a plain attack, using the rolled hit type, then plays display
     * mode 5.
     */
    private void strikeTarget() {
        Hero target = (Hero)this.targets.elementAt(0);
        target.attack(this.currentUnit, this.hitTypes[0]);
        target.display.setMode(5);
    }

    /**
     * Applies the skill to each target that was not missed, then charges the cost params[2] once
     * by passing its negation to the actor's stat 5.
     */
    private void applySkillHit() {
        Item skill = ResourceCache.getItem(this.targetId);

        for(int i = 0; i < this.targets.size(); ++i) {
            Hero target = (Hero)this.targets.elementAt(i);
            if (this.hitTypes[i] > 0) {
                target.applyItemEffects(this.currentUnit, skill);
                target.display.setMode(5);
            }
        }

        this.currentUnit.setStat(5, 0, -skill.params[2], false);
    }

    /**
     * Every target receives the item whatever its hit type, and one unit of stock is used per
     * action, not per target.
     */
    private void applyItemEffect() {
        Item item = ResourceCache.getItem(this.targetId);

        for(int i = 0; i < this.targets.size(); ++i) {
            Hero target = (Hero)this.targets.elementAt(i);
            target.useItem(item);
            target.display.setMode(5);
        }

        ResourceCache.adjustItemStack(item.id, -1);
    }

    /**
     * Draws the status panel: each player's face, two frame rows, and HP and MP bars with
     * right-aligned numbers. The HP bar switches to the alternate gradient every four frames while
     * HP is under 30 percent of stat 2 slot 3.
     */
    private void drawBattle(Graphics g) {
        g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
        ScreenRenderer.drawPillFrame(g, -2, this.panelTop, Constants.SCREEN_WIDTH + 2, this.panelHeight + 2, 0);
        int x = 0;
        Sprite digits = ResourceCache.loadSprite(ResourceCache.SPRITE_SMALL_DIGITS);
        Sprite frame = ResourceCache.loadSprite(ResourceCache.STATUS_FRAME_SPRITE);

        for(int i = 0; i < this.game.players.size(); ++i) {
            Hero player = (Hero)this.game.players.elementAt(i);
            int hp = player.getStat(3, 0);
            int maxHp = player.getStat(2, 3);
            Sprite face = ResourceCache.loadSprite(3000 + player.typeId + 20);
            face.draw(g, x + 10 + (frame.width - face.width) / 2, Constants.SCREEN_HEIGHT - 7 - face.height);
            frame.draw(g, 0, x + 10, Constants.SCREEN_HEIGHT - 7 - frame.height * 2);
            frame.draw(g, 1, x + 10, Constants.SCREEN_HEIGHT - 7 - frame.height);
            if (hp > 0) {
                // Example: 25 of 100 HP gives 25, under 30, so the bar blinks.
                if (hp * 100 / maxHp < 30 && this.frameCounter / 4 % 2 == 1) {
                    ScreenRenderer.drawBarGradientAlt(player, g, x + 18, Constants.SCREEN_HEIGHT - 7 - frame.height * 2 + 2, 40, 4);
                } else {
                    ScreenRenderer.drawBarGradient(player, true, g, x + 18, Constants.SCREEN_HEIGHT - 7 - frame.height * 2 + 2, 40, 4);
                }
            }

            // Digit count for right alignment: 250 HP has 3 digits, so the number starts three
            // digit widths left of x+58, the bar's right end.
            int hpDigits = hp / 1000 > 0 ? 4 : (hp / 100 > 0 ? 3 : (hp / 10 > 0 ? 2 : 1));
            ScreenRenderer.drawStatNumbers(player, true, true, g, digits, x + 18 + 40 - digits.width * hpDigits, Constants.SCREEN_HEIGHT - 7 - frame.height * 2 - 5);
            int mp = player.getStat(5, 0);
            ScreenRenderer.drawBarGradient(player, false, g, x + 18, Constants.SCREEN_HEIGHT - 7 - frame.height + 2, 40, 4);
            int mpDigits = mp / 1000 > 0 ? 4 : (mp / 100 > 0 ? 3 : (mp / 10 > 0 ? 2 : 1));
            ScreenRenderer.drawStatNumbers(player, false, true, g, digits, x + 18 + 40 - digits.width * mpDigits, Constants.SCREEN_HEIGHT - 7 - frame.height - 3);
            x += this.rowHeight;
        }

        ScreenRenderer.drawFrameStyledAlt(g, this.panelOffset, this.panelTop, Constants.SCREEN_WIDTH, this.panelHeight, 2);
    }

    /**
     * Walks the frame's records last to first and draws those whose layer matches. The first
     * target anchors each record: from its origin, from its movement spot when one is set, or from
     * a fixed point chosen by its side when effectWidth is nonzero.
     */
    private void drawEffects(Graphics g, int layer) {
        if (this.effectData != null) {
            for(int i = this.effectData.length / 5 - 1; i >= 0; --i) {
                if (this.effectData[i * 5 + 4] == layer) {
                    Hero target = (Hero)this.targets.elementAt(0);
                    int base = i * 5;
                    int x = this.effectData[base + 2];
                    int y = this.effectData[base + 3] + 6;
                    if (this.effectSide == 0) {
                        Sprite portrait = ResourceCache.loadSprite(target.portraitId);
                        if (this.effectWidth == 0) {
                            x += target.display.originX + target.display.baseY;
                            y += target.display.originY + target.display.baseY - portrait.height / 2;
                        } else {
                            x += 0;
                            y += 0;
                        }
                    } else if (this.effectWidth == 0) {
                        if (target.display.baseY != 0 || target.display.groundY != 0) {
                            x += target.display.baseY;
                            y += target.display.groundY;
                        } else {
                            x += target.display.originX;
                            y += target.display.originY;
                        }
                    } else if (target.isEnemy) {
                        x += 108;
                        y += 63;
                    } else {
                        x += Constants.SCREEN_WIDTH - 120 + 12;
                        y += 42;
                    }

                    Sprite effect;
                    // A record whose sprite cannot be loaded is skipped.
                    if ((effect = ResourceCache.loadEffect(this.effectData[base])) != null) {
                        effect.draw(g, this.effectData[base + 1], x, y);
                    }
                }
            }

        }
    }

    /**
     * Sprites are drawn last to first, and only when front is true. A party member taking its
     * state 0 turn gets a four-frame marker above its head. The overlay pass runs for every
     * drawable unit whatever the layer.
     */
    private void drawUnits(Graphics g, int layer, boolean front) {
        for(int i = this.units.size - 1; i >= 0; --i) {
            Hero unit = (Hero)this.units.peekAt(i);
            if (unit.display.dropY == layer && (this.drawSide < 2 || this.currentUnit.isEnemy != unit.isEnemy) && (this.drawSide != 1 || unit != this.currentUnit)) {
                if (unit.isEnemy && front) {
                    unit.display.render(g);
                } else if (!unit.isEnemy && front) {
                    unit.display.render(g);
                    if (unit == this.activeUnit && this.actionState == 0) {
                        Sprite marker = ResourceCache.loadSprite(ResourceCache.TURN_MARKER_SPRITE);
                        int halfWidth = marker.width / 2;
                        marker.draw(g, this.frameCounter / 4 % 4, unit.display.originX + unit.display.velX - halfWidth, unit.display.originY - unit.display.boxHeight - marker.height + 2);
                    }
                }
            }
        }

        for(int i = this.units.size - 1; i >= 0; --i) {
            Hero unit = (Hero)this.units.peekAt(i);
            if ((this.drawSide < 2 || this.currentUnit.isEnemy != unit.isEnemy) && (this.drawSide != 1 || unit != this.currentUnit)) {
                unit.display.renderOverlay(g);
            }
        }

    }

    /**
     * Draw order: mode changes, background or flash fill, then units and effects by layer, the
     * status panel, banner, message box and menu. Last come the single-frame colour fill and the
     * phase step.
     */
    public final void render(Graphics g) {
        // Modes 7 to 10 flip the flash toggle and keep their number as the fill colour.
        if (this.mode == 7 || this.mode == 10 || this.mode == 8 || this.mode == 9) {
            this.flashToggle = !this.flashToggle;
            this.flashColor = this.mode;
            this.setMode(0);
        }

        // Modes 11 and 12 switch drawSide on, or switch it off if already on.
        if (this.mode == 11 || this.mode == 12) {
            this.drawSide = this.drawSide > 0 ? 0 : (this.mode == 11 ? 1 : 2);
            this.setMode(0);
        }

        g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
        // Modes 7 to 10 fill with black, white, red and blue as RGB values; with any other value
        // the fill keeps the current colour.
        switch(this.flashColor) {
            case 7:
                g.setColor(0);
                break;
            case 8:
                g.setColor(16777215);
                break;
            case 9:
                g.setColor(16711680);
                break;
            case 10:
                g.setColor(255);
                break;
            default:
                break;
        }

        g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
        if (!this.flashToggle) {
            // Shake phases 0 to 4 take successive offset pairs; at phase 5 the mode returns to 0.
            if (this.mode == 2) {
                if (this.phase * 2 >= shakeOffsets.length) {
                    this.setMode(0);
                } else {
                    this.drawBackground(g, shakeOffsets[this.phase * 2], shakeOffsets[this.phase * 2 + 1]);
                }
            }

            if (this.mode != 2) {
                this.drawBackground(g, 0, 0);
            }
        }

        // Passes 0 to 3 cover unit layers -1 to 2; effects with effectWidth 0 shift their layer by
        // the first target's dropY.
        for(int layer = 0; layer < 4; ++layer) {
            this.drawUnits(g, layer - 1, true);
            this.drawUnits(g, layer - 1, false);
            if (this.actionState != 0) {
                Hero target = (Hero)this.targets.elementAt(0);
                if (this.effectWidth == 0) {
                    this.drawEffects(g, layer - target.display.dropY);
                } else {
                    this.drawEffects(g, layer);
                }
            }
        }

        this.drawBattle(g);
        g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
        // The auto-mode text replaces the banner on every frame while that mode is on.
        if (this.autoMode == 1) {
            this.topBanner = "\u81ea\u52a8\u6218\u6597";
        } else if (this.autoMode == 2) {
            this.topBanner = "\u81ea\u52a8\u64a4\u9000";
        }

        if (this.topBanner != null) {
            ScreenRenderer.drawBanner(g, 0, 0, Constants.SCREEN_WIDTH, 32);
            ScreenRenderer.drawWrappedText(this.topBanner, Constants.SCREEN_WIDTH - 8, 0, 1, g, (Constants.SCREEN_WIDTH - ScreenRenderer.textWidth(this.topBanner)) / 2, 3 + (26 - Constants.FONT_HEIGHT - 2) / 2, Constants.TEXT_COLOR);
        }

        if (this.messageLog.size > 0) {
            ScreenRenderer.drawPillFrame(g, -1, this.logTop, Constants.SCREEN_WIDTH + 2, Constants.SCREEN_HEIGHT, 0);
            g.setColor(ScreenRenderer.textColor);

            for(int i = 0; i < 3 && i < this.messageLog.size; ++i) {
                String line = (String)this.messageLog.peekAt(i);
                ScreenRenderer.drawWrappedText(line, Constants.SCREEN_WIDTH - 16, 0, 1, g, 8, this.logTop + 8 + i * Constants.LINE_HEIGHT, Constants.TEXT_COLOR);
            }

            ScreenRenderer.drawFrameStyledAlt(g, 0, this.logTop, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT - this.logTop, 2);
            // The next-page arrow bobs by frameCounter modulo 4.
            ResourceCache.loadSprite(ResourceCache.NEXT_ARROW).draw(g, Constants.SCREEN_WIDTH / 2 - 5, Constants.SCREEN_HEIGHT - 12 + this.frameCounter % 4);
        }

        if (this.activeUnit != null && !this.activeUnit.isEnemy && this.autoMode == 0 && this.menuVisible) {
            this.battleMenu.render(this, g);
        }

        int flash = 0;
        int color = 0;
        // Modes 3 to 6 cover the whole screen in one colour for one frame, then reset.
        switch(this.mode) {
            case 3:
                flash = 1;
                color = 0;
                break;
            case 4:
                flash = 1;
                color = 16777215;
                break;
            case 5:
                flash = 1;
                color = 16711680;
                break;
            case 6:
                flash = 1;
                color = 255;
                break;
            default:
                break;
        }

        if (flash != 0) {
            g.setColor(color);
            g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            g.fillRect(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            this.setMode(0);
        }

        ++this.phase;
        ScreenRenderer.drawBottomBar(g, Constants.SCREEN_HEIGHT);
    }

    /**
     * Menu callback for level depthIndex. Level 0 draws the page frame, and the skill and item
     * lists draw the selected item's description. The target list draws pointers and, for enemy
     * targets, a title bar with HP bars. It returns true for level 0 and for the target list when
     * its unit exists.
     */
    public final boolean renderOverlay(Graphics g, int depthIndex) {
        int depth = this.battleMenu.depth;
        int menuType = this.battleMenu.getState(depth, (byte)0);
        this.battleMenu.highlightColor = 2;
        this.battleMenu.paddingY = 4;
        this.battleMenu.paddingX = 4;
        if (depthIndex == 0) {
            this.drawPageFrame(g);
            return true;
        }

        if (menuType != 2 && menuType != 1) {
            if (menuType == 3) {
                ItemEntry entry = this.battleMenu.getItem(depth);
                Hero user;
                // user is the unit behind the highlighted target entry.
                if ((user = (Hero)this.units.peekAt(entry.index)) != null) {
                    int selection = this.battleMenu.getState(depth, (byte)1);

                    for(int i = 0; i < this.targetChoices.size(); ++i) {
                        Sprite pointer;
                        if (user.isEnemy) {
                            pointer = ResourceCache.loadSprite(ResourceCache.TARGET_POINTER_RIGHT);
                        } else {
                            pointer = ResourceCache.loadSprite(ResourceCache.TARGET_POINTER_LEFT);
                        }

                        ItemEntry targetEntry = (ItemEntry)this.targetChoices.elementAt(i);
                        Hero target = (Hero)this.units.peekAt(targetEntry.index);
                        // A whole-group level points at every choice, otherwise only at the
                        // selected one.
                        if (this.battleMenu.isMarked(depth) || i == selection) {
                            Sprite targetSprite = ResourceCache.loadSprite(target.portraitId);
                            int bob = user.isEnemy ? 0 : this.frameCounter / 2 % 4;
                            pointer.draw(g, user.isEnemy ? this.frameCounter / 3 % 4 : 0, user.isEnemy ? target.display.originX + bob : target.display.originX - 10 - pointer.width - bob, target.display.originY - targetSprite.height / 2);
                        }
                    }

                    g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    if (user.isEnemy) {
                        boolean wholeGroup;
                        String title = (wholeGroup = this.battleMenu.isMarked(depthIndex)) ? "\u5168\u4f53\u6cd5\u672f" : user.name;
                        Vector list = this.battleMenu.getList(depthIndex);
                        int barWidth = ScreenRenderer.textWidth("\u4e00\u4e8c\u4e09\u56db\u4e94") + 6;
                        int barTop = Constants.LINE_HEIGHT + 4;
                        ScreenRenderer.drawTitleBar(g, 2, 1, barWidth - 3);
                        ScreenRenderer.drawWrappedText(title, 0, 0, 0, g, 5, 2, Constants.TEXT_COLOR);
                        if (wholeGroup) {
                            for(int i = 0; i < list.size(); ++i) {
                                ItemEntry member = (ItemEntry)list.elementAt(i);
                                Hero hero = (Hero)this.units.peekAt(member.index);
                                int maxValue = hero.getStat(2, 3);
                                int value = hero.getStat(3, 0);
                                // Example: barWidth 66 and 50 of 100 HP fill 50*65/100 = 32
                                // pixels.
                                drawBar(g, value * (barWidth - 1) / maxValue, barWidth - 1, 2, barTop + 1 + i * 5);
                            }
                        } else {
                            int maxValue = user.getStat(2, 3);
                            int value = user.getStat(3, 0);
                            drawBar(g, value * (barWidth - 1) / maxValue, barWidth - 1, 2, barTop + 1);
                        }

                        g.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                    }

                    return true;
                }
            }

            return false;
        }

        ScreenRenderer.drawPillFrame(g, -1, this.bottomY - 2, Constants.SCREEN_WIDTH + 2, Constants.SCREEN_HEIGHT, 0);
        ItemEntry entry = this.battleMenu.getItem(depthIndex);
        if (entry == null) {
            return false;
        }

        Item item;
        if ((item = (Item)this.itemList.elementAt(entry.index)) != null) {
            ScreenRenderer.drawBanner(g, 0, 0, Constants.SCREEN_WIDTH - 2, 32);
            // The full description stays until textTimer reaches twice SCROLL_HOLD.
            if (this.showTitle) {
                ScreenRenderer.drawWrappedText(item.description, Constants.SCREEN_WIDTH - 16, 0, 1, g, 10, 3 + (26 - Constants.FONT_HEIGHT - 2) / 2, Constants.TEXT_COLOR);
                if (this.textTimer >= Constants.SCROLL_HOLD * 2) {
                    this.showTitle = false;
                }
            } else {
                // Scroll the description through the banner, then slide it back in from the right.
                if (this.textTimer % 5 == 0) {
                    // Every fifth tick at rest, one leading character is dropped; after the last,
                    // the text restarts at the right edge minus a step and slides left by
                    // SCROLL_STEP+3 until it clamps at 10.
                    if (this.textScrollX == 10) {
                        if (++this.textScrollIndex >= item.description.length()) {
                            this.textScrollIndex = 0;
                            this.textScrollX = Constants.SCREEN_WIDTH - 16 - Constants.SCROLL_STEP - 3;
                        }
                    } else {
                        this.textScrollX -= Constants.SCROLL_STEP + 3;
                        if (this.textScrollX <= 10) {
                            this.textScrollX = 10;
                        }
                    }
                }

                // Width shrinks as x grows, so the text stays inside the banner.
                ScreenRenderer.drawWrappedTextLimited(item.description, Constants.SCREEN_WIDTH - 6 - this.textScrollX, this.textScrollIndex, 0, 1, g, this.textScrollX, 3 + (26 - Constants.FONT_HEIGHT - 2) / 2, Constants.TEXT_COLOR);
            }
        }

        return false;
    }

    /**
     * Draws an outline, a track of width pixels and a filled part of filled pixels, all 2 pixels
     * high.
     */
    private static void drawBar(Graphics g, int filled, int width, int x, int y) {
        g.setColor(3606022);
        g.drawRect(x - 1, y - 1, width + 1, 3);
        g.setColor(10032652);
        g.fillRect(x, y, width, 2);
        g.setColor(15255650);
        g.fillRect(x, y, filled, 2);
    }

    /**
     * True only for the level the menu currently has open.
     */
    public final boolean isLevelShown(int depth) {
        if (this.battleMenu.depth != depth) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Centres a 104 by 111 panel above the status panel, passing the root cursor and waitTicks to
     * drawPanel.
     */
    private void drawPageFrame(Graphics g) {
        int page = this.battleMenu.getState(0, (byte)1);
        ScreenRenderer.drawPanel(g, this.waitTicks, page, (Constants.SCREEN_WIDTH - 104) / 2, (Constants.SCREEN_HEIGHT - this.panelHeight - 111) / 2);
    }

    /**
     * Paints the stage background into the screen buffer only when needsReload is set, then
     * unloads the sprite. x and y matter only on that repaint; every call then copies the buffer
     * to target.
     */
    private void drawBackground(Graphics target, int x, int y) {
        if (this.needsReload) {
            Sprite background;
            if ((background = ResourceCache.loadSprite(2000 + Integer.parseInt(this.stageId))) != null) {
                ScreenRenderer.clearScreenBuffer();
                background.draw(ScreenRenderer.screenGraphics, x, y);
                ResourceCache.unloadSprite(2000 + Integer.parseInt(this.stageId));
                System.gc();
            }

            this.needsReload = false;
        }

        target.setClip(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
        ScreenRenderer.drawScrolledImage(target, 0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
    }

    /**
     * Reads effect.bin once, only while no tile data is loaded.
     */
    private static void loadEffects() {
        if (ResourceCache.tileData == null) {
            SaveManager.openResource("/", "effect.bin");
            ResourceCache.loadTileData(SaveManager.reader);
            SaveManager.closeResource();
        }

        System.gc();
    }

    /**
     * Frees effect sprites, the background, the label buffer, tile data and fixed battle sprites;
     * stageId is null afterwards.
     */
    private void releaseBattle() {
        Object unused = null;
        if (GameScreen.checkIntegrity1()) {
            return;
        }
        this.releaseLoaded();
        ResourceCache.unloadSprite(2000 + Integer.parseInt(this.stageId));
        this.stageId = null;
        ScreenRenderer.releaseLabelBuffer();
        ResourceCache.clearTileData();
        ResourceCache.unloadSprite(ResourceCache.TURN_MARKER_SPRITE);
        ResourceCache.unloadSprite(ResourceCache.AUX_GAIN_DIGITS);
        ResourceCache.unloadSprite(ResourceCache.EFFECT_ICON_RIGHT);
        ResourceCache.unloadSprite(ResourceCache.EFFECT_ICON_LEFT);
        ResourceCache.unloadSprite(ResourceCache.POPUP_ICON);
        ResourceCache.unloadSprite(ResourceCache.LOSS_DIGITS);
        ResourceCache.unloadSprite(ResourceCache.GAIN_DIGITS);
        ResourceCache.unloadSprite(ResourceCache.AUX_LOSS_DIGITS);
        System.gc();
    }

    /**
     * Unloads every sprite that loadResources recorded and empties the list.
     */
    private void releaseLoaded() {
        while(this.loadedResourceIds.size > 0) {
            ResourceCache.unloadSprite((Integer)this.loadedResourceIds.dequeue());
        }

        System.gc();
        this.loadedResourceIds.clear();
    }

    /**
     * Frees the previous effect's sprites, then loads each sprite id used by any frame of this
     * effect. Only ids not already loaded are recorded for later release.
     */
    private void loadResources(int effectId) {
        this.releaseLoaded();
        int frameCount = ResourceCache.getTileFrameCount(effectId);

        for(int frame = 0; frame < frameCount; ++frame) {
            byte[] data = ResourceCache.getTileData(effectId, frame);
            if (data != null) {
                for(int i = 0; i < data.length; i += 5) {
                    byte spriteId = data[i];
                    if (!ResourceCache.isLoaded(4000 + spriteId)) {
                        ResourceCache.loadEffect(spriteId);
                        this.loadedResourceIds.enqueue(new Integer(4000 + spriteId));
                    }
                }
            }
        }

    }
}
