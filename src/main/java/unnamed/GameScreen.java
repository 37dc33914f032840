/*
 * Runs a tile-based RPG from a queue of string-array script commands, and separately shows a timed
 * splash before the MIDlet starts. runScript drains the queue: each command either changes party,
 * scene, overlay, sound, inventory or money state and moves on, or starts something that must
 * finish first (a dialog, fade, delay, battle, shop, actor script or pan) and returns, leaving the
 * rest queued. tick resumes the queue only while busyCount and delayFrames are zero, steps the
 * multi-dialog purchase flow, and updates the five Screen views, the message box and the poem
 * text; renderScene draws them in the same order with overlays on top. The splash constructor
 * decrypts an embedded blob with an RC4 keystream keyed by a SHA-1 digest and checks a trailing
 * SHA-1. It then reads a string table and splash image, paints for a fixed span on its own thread,
 * and raises the verified counter that gates currentTime, openResource and currentDisplayable.
 */
package unnamed;

import engine.GameMIDlet;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends Canvas so the splash phase can paint itself, and implements Runnable so run can time
 * that phase on a separate thread; in game mode the host canvas does the drawing.
 */
public final class GameScreen extends Canvas implements Runnable {

    // callback to the GameCanvas instance
    public GameCanvas host;

    // paused
    public int busyCount;

    // fading
    public int fadeCount;

    // 消息框
    public MessageBox dialogBox;

    // 文学诗词
    public TypewriterText poemView;

    // screens
    private WorldView worldView;
    private MenuPanel menuView;
    private ShopScene shopView;
    private BattleScreen battleView;
    public SceneMap scene;
    /**
     * Indexed by the id passed to switchView: 0 world, 1 menu, 2 shop, 3 battle, 4 scene map; tick
     * and renderScene walk all five and touch only those whose active flag is set.
     */
    private Screen[] views;
    /**
     * Stays -1 until the first switchView, which therefore has no previous view to deactivate.
     */
    public int currentView = -1;

    // 判条件
    private ConditionParser conditions;

    // 图片id
    public int imageId = -1;

    // 随机生成的数
    public int randomResult;

    // 脚本等待帧数
    public int delayFrames;

    // variables
    public Vector players = new Vector();
    /**
     * Stored as 1000 plus the script's hero number; nfopen subtracts 1000 again when it requeues
     * splayer.
     */
    public int leaderId;
    /**
     * Heroes moved out of the party by fplayer; jplayer moves them back, and aplayer refuses any
     * id found here.
     */
    public Vector benchedPlayers = new Vector();
    /**
     * Name of the leader's current sprite table, updated by sanimation only when the table exists.
     */
    public String animName = "4*2*3";
    // 主角是否禁止战斗
    public boolean noFight = false;
    // 开启禁止战斗标志
    public boolean nfOpen = false;
    // 恢复
    public boolean restorePlayer = false;
    // 脚本动作表槽位
    private Object[] slots = new Object[10];
    // 主角移动速度等级
    public byte speedLevel = 2;
    public int chapter;
    public int stageIndex;
    public int savedSceneId;
    public int savedColumn;
    public int savedRow;
    public int savedFacing;
    public int savedMode;
    // 对话选项结果
    public int selectedChoice;
    public int battleResult;

    // 任务信息
    public Vector missions = new Vector();

    /**
     * Flat list in groups of four Integers (id, x, y, behind); setMark adds or removes whole
     * groups and releaseSprites unloads sprite 3000 plus each id.
     */
    public Vector effects = new Vector();

    /**
     * Loaded from the "last" store entry by loadMemberData; a stored 9999 becomes 0.
     */
    public int lastSave;
    // 是否付款
    public boolean paid = false;
    // 音乐名
    public String soundName;
    /**
     * Remembered with soundName when psound starts a track.
     */
    public int soundVolume;
    // 隐藏场景绘制
    public boolean hideScene;
    /**
     * The purse, changed by money, spendMoney and the flow-1 result step; the money command clamps
     * it at zero.
     */
    public int money;
    /**
     * Grown by successful payments with addPoints set and persisted under "verify".
     */
    public int memberPoints;
    /**
     * Pending commands, each a String[], with capacity 256; runScript consumes from the front and
     * queueArgs can insert ahead of what is pending.
     */
    private RingBuffer script = new RingBuffer(256);
    /**
     * Cleared by runEvent and set by runScript once a command other than if or end is reached, so
     * runEvent can tell whether anything ran.
     */
    private boolean commandRan;
    /**
     * Recomputed at the start of each tick from busyCount; showMessage sets it so a dialog raised
     * during the tick blocks the script for the rest of that tick.
     */
    private boolean busy;
    /**
     * Reused one-element array that lets queueArgs treat a single String[] command as a list of
     * one command.
     */
    private Object[] wrapper = new Object[1];

    // flags
    private boolean talkRequested;
    /**
     * Records whether tick has already disabled scene input, so setInputEnabled is called only
     * when fadeCount crosses zero.
     */
    private boolean dimmed;
    /**
     * Forces one full redraw in renderScene even while hideScene is set; skipToEnd raises it and
     * renderScene clears it.
     */
    public boolean refreshPending = false;
    
    // 启动画面持续时间
    private long maxTicks;
    // 每帧间隔
    private int frameDelay;

    /**
     * Built from the decrypted blob from offset 80 onward; paint centres it on black.
     */
    private Image splash;

    /**
     * Game-mode constructor: stores the host before setBusy can use it, reads the stored member
     * and trial counters, then builds the five views in the order views uses, with the canvas held
     * busy throughout.
     */
    public GameScreen(GameCanvas host) {
        conditions = new ConditionParser(this);
        poemView = new TypewriterText(this);
        this.host = host;
        setBusy(true);
        ScreenRenderer.createScreenBuffer();
        loadMemberData();
        loadLimit();
        SaveManager.setGame(this);
        OverlayRenderer.setGame(this);
        dialogBox = new MessageBox(this);
        worldView = new WorldView(this);
        menuView = new MenuPanel(this);
        shopView = new ShopScene(this);
        battleView = new BattleScreen(this);
        scene = new SceneMap(this);
        views = new Screen[5];
        views[0] = worldView;
        views[1] = menuView;
        views[2] = shopView;
        views[3] = battleView;
        views[4] = scene;
        // Empty the queue so the init command below is the only pending entry.
        script.clear();
        // Queued instead of called, so loadGameData runs when tick first drains the script.
        queueArgs(new String[]{"init"}, false);
        SaveManager.loadTimes(0);
        setBusy(false);
    }
    
    // 解密资源，读取字符串表和启动图片
    private void loadStrings() {
        // Any failure, including a null from decryptResource or a bad image, lands in the catch
        // and ends the MIDlet.
        try {
            data = decryptResource();
            int offset = 0;
            // Twenty entries of four bytes each occupy the first 80 bytes, which is why the image
            // below starts at offset 80.
            for (int i = 0; i < strings.length; i++) {
                // Big-endian int turned into decimal text; for example bytes 00 00 01 02 give 258,
                // stored as the string "258".
                strings[i] = new StringBuffer().append("").append(((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff)).toString();
                offset += 4;
            }
            splash = Image.createImage(data, 80, data.length - 80);
            // Drop the decrypted buffer once the table and image are taken from it.
            data = null;
            if (splash == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    // utils
    private String decodeString(String s) {
        // Each char has 1 subtracted and is XORed with its position, so position 0 is only
        // shifted; for example 'b' (98) at position 1 becomes 97 ^ 1 = 96.
        char[] cs = new char[s.length()];
        s.getChars(0, s.length(), cs, 0);
        char t = 0;
        for (int i = 0; i < cs.length; i++) {
            cs[i] = (char) ((cs[i] - 1) ^ t++);
        }
        return new String(cs);
    }

    /**
     * Hashes from the last byte to the first, multiplying by 147 and XORing each byte, with int
     * overflow simply wrapping; for the single byte 1 the result is 147 * 147 ^ 1 = 21609 ^ 1 =
     * 21608.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            for (int i = bytes.length; i > 0;) {
                i--;
                hash = hash * 147 ^ bytes[i];
            }
            return hash;
        } catch (Exception ex) {
        }
        return hash;
    }

  
    // 设置画布忙碌状态
    private void setBusy(boolean b) {
        // Maps the flag onto host screen state 1 for busy and 0 for idle.
        if (b) {
            host.setScreenState((byte) 1);
        } else {
            host.setScreenState((byte) 0);
        }
    }

    public final void updateHost() {
        host.repaint();
    }

    // 注册动画和控制器并读取游戏数据
    private void loadGameData() {
        setBusy(true);
        ResourceCache.putSpriteTable("1*1*1", new SpriteTable("1*1*1"));
        ResourceCache.putSpriteTable("1*1*2", new SpriteTable("1*1*2"));
        ResourceCache.putSpriteTable("4*1*1", new SpriteTable("4*1*1"));
        ResourceCache.putSpriteTable("4*2*2", new SpriteTable("4*2*2"));
        ResourceCache.putSpriteTable("4*2*3", new SpriteTable("4*2*3"));
        ResourceCache.putSpriteTable("1*1*3", new SpriteTable("1*1*3"));
        ResourceCache.putSpriteTable("2*2*3", new SpriteTable("2*2*3"));
        ResourceCache.putControl("still", new ActorRule(this));
        ResourceCache.putControl("manual", new PlayerRule(this));
        ResourceCache.putControl("auto", new AutoControl(this));
        ResourceCache.putControl("serial", new SerialControl(this));
        SaveManager.openResource("/", "event.bin");
        ResourceCache.loadFlagSlots(SaveManager.reader);
        SaveManager.closeResource();
        System.gc();
        SaveManager.openResource("/", "property.bin");
        ResourceCache.loadFrameSets(SaveManager.reader);
        SaveManager.closeResource();
        System.gc();
        SaveManager.openResource("/", "item.bin");
        ResourceCache.loadItems(SaveManager.reader);
        SaveManager.closeResource();
        System.gc();
        setBusy(false);
        // The static ready flag picks the world view's data value: 0 on the first load, which also
        // sets the flag, and 1 on any later load.
        if (GameCanvas.ready) {
            switchView(0, 1);
        } else {
            switchView(0, 0);
            GameCanvas.ready = true;
        }
    }

    /**
     * Adds commands to the script; returns false and changes nothing for null or empty input. With
     * append true, the pending commands are drained and re-added after the new ones, so the new
     * ones run next; with false they go to the back. For example, queue [A, B] plus [X] with
     * append true gives [X, A, B].
     */
    public final boolean queueArgs(Object[] args, boolean append) {
        if (args != null && args.length >= 1) {
            // A bare String[] is one command, while any other Object[] is taken as a list of
            // commands.
            if (args instanceof String[]) {
                wrapper[0] = args;
                args = wrapper;
            }
            Object[] todo = null;
            if (append) {
                if (script.size > 0) {
                    todo = new Object[script.size];
                    for (int i = 0; i < todo.length; i++) {
                        todo[i] = script.dequeue();
                    }
                }
            }
            for (int i = 0; i < args.length; i++) {
                script.enqueue(args[i]);
            }
            if (todo != null) {
                for (int i = 0; i < todo.length; i++) {
                    // The cast assumes every queued entry is a String[].
                    script.enqueue((String[]) todo[i]);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Linear search by templateIndex; returns the Vector index or -1 when absent.
     */
    private static int indexOfPlayer(Vector ps, int id) {
        for (int i = 0; i < ps.size(); i++) {
            if (((Hero) ps.elementAt(i)).templateIndex == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Executes commands from the front until the queue empties or a command must wait. Commands
     * that finish at once continue, while those starting a dialog, fade, delay, battle, shop,
     * actor script, pan, payment, flow or poem return. tick calls this again once busyCount and
     * delayFrames allow. An if whose condition holds falls through so its body runs inline, and
     * its matching end is skipped as a no-op.
     */
    private void runScript() {
        while (script.size >= 1) {
            String[] args = (String[]) script.dequeue();
            if (args[0].equals("if")) {
                int nestLevel = 1;
                // A false condition discards commands up to the matching end, counting nested ifs;
                // for if A, if B, end, end the counter goes 1, 2, 1, 0 and stops after the second
                // end.
                if (!conditions.parse(args[1])) {
                    String[] endArgs;
                    do {
                        endArgs = (String[]) script.dequeue();
                        if (endArgs[0].equals("if")) {
                            nestLevel++;
                        }
                        if (endArgs[0].equals("end")) {
                            nestLevel--;
                        }
                    } while (endArgs != null && nestLevel != 0);
                    continue;
                }
            }
            if (args[0].equals("end")) {
                continue;
            }
            // Reached only by real commands, so an event made solely of skipped if blocks leaves
            // commandRan false.
            commandRan = true;
            if (args[0].equals("halt")) {
                // Discard everything still pending, including commands queued by the current
                // event.
                script.clear();
                return;
            } else if (args[0].equals("say")) {
                showMessage(Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], null, false);
                return;
            } else if (args[0].equals("choose")) {
                showMessage(Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3], args[4], false);
                return;
            } else if (args[0].equals("info")) {
                showMessage(-1, 0, args[1], null, true);
                return;
            } else if (args[0].equals("fight")) {
                startBattle(args);
                return;
            } else if (args[0].equals("trigger")) {
                // The toggled flag yields more commands, queued at the back behind what is already
                // pending.
                queueArgs(ResourceCache.toggleFlag(Integer.parseInt(args[1])), false);
                continue;
            } else if (args[0].equals("item")) {
                int id = Integer.parseInt(args[1]);
                int count = Integer.parseInt(args[2]);
                Item item = ResourceCache.getItem(id);
                // Stacks cap at 99: with 95 held and 10 given, count becomes 4 and the stack-full
                // notice is shown while the loop carries on.
                if (item.count + count > 99) {
                    count = 99 - item.count;
                    showMessage(-1, 0, ResourceCache.getString(ResourceCache.STR_STACK_FULL), null, true);
                }
                ResourceCache.adjustItemStack(id, count);
                continue;
            }
            if (args[0].equals("money")) {
                // Adds the signed amount through spendMoney, then clamps the purse so a deduction
                // larger than the balance leaves 0.
                int money = Integer.parseInt(args[1]);
                if (args.length >= 2) {
                    spendMoney(money, false, false);
                } else {
                    spendMoney(money, true, false);
                }
                if (this.money < 0) {
                    this.money = 0;
                }
                continue;
            } else if (args[0].equals("backward")) {
                scene.getActor(0).markStopped();
                return;
            } else if (args[0].equals("map")) {
                scene.setTile(Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                        Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                continue;
            } else if (args[0].equals("random")) {
                randomResult = SaveManager.randomInt(Integer.parseInt(args[1]));
                continue;
            } else if (args[0].equals("caction")) {
                // Parses the table text split on '/' and ',' into the chosen slot for a later
                // saction or csprite.
                slots[Integer.parseInt(args[1])] = SaveManager.splitTable(args[2], '/', ',');
                continue;
            } else if (args[0].equals("saction")) {
                // Returns so the actor can run its new actions before the next command.
                scene.getActor(Integer.parseInt(args[1])).actions = (Object[]) slots[Integer.parseInt(args[2])];
                return;
            } else if (args[0].equals("cserial")) {
                slots[Integer.parseInt(args[1])] = new RingBuffer(SaveManager.splitTable(args[2], '/', ','));
                continue;
            } else if (args[0].equals("sserial")) {
                scene.getActor(Integer.parseInt(args[1])).setModel((RingBuffer) slots[Integer.parseInt(args[2])]);
                return;
            } else if (args[0].equals("dserial")) {
                // Clears every slot, including any serials or tables still referenced only here.
                for (int i = 0; i < slots.length; i++) {
                    slots[i] = null;
                }
                System.gc();
                continue;
            } else if (args[0].equals("scenter")) {
                scene.centerActor = scene.getActor(Integer.parseInt(args[1])); 
                continue;
            } else if (args[0].equals("pcenter")) {
                int x = Integer.parseInt(args[1]);
                int y = Integer.parseInt(args[2]);
                int speed = Integer.parseInt(args[3]);
                // Tile to pixel: 16 pixels per tile plus 11 across and 16 down, so tile (2, 3)
                // pans to (43, 64).
                scene.panTo(x * 16 + 11, y * 16 + 16, speed);
                return;
            } else if (args[0].equals("csprite")) {
                // Exactly 17 fields selects the full actor form; any other count uses the short
                // default form.
                if (args.length != 17) {
                    addDefaultSprite(args);
                    continue;
                }
                addSprite(args);
                continue;
            } else if (args[0].equals("dsprite")) {
   
                scene.removeActor(Integer.parseInt(args[1]));
                continue;
            } else if (args[0].equals("control")) {
                
                // The manual rule also marks the actor as manual; any other rule clears that flag.
                scene.getActor(Integer.parseInt(args[1])).setControl(ResourceCache.getControl(args[2]));
                if (args[2].equals("manual")) {
                 
                    scene.getActor(Integer.parseInt(args[1])).manual = true;
                    continue;
                }
                scene.getActor(Integer.parseInt(args[1])).manual = false;
                continue;
            } else if (args[0].equals("msprite")) {
                
                int id = Integer.parseInt(args[1]);
                int x = Integer.parseInt(args[2]);
                int y = Integer.parseInt(args[3]);
                byte direction = (byte) Integer.parseInt(args[4]);
                scene.getActor(id).moveTo(x, y, direction);
                continue;
            } else if (args[0].equals("aplayer")) {
                int id = Integer.parseInt(args[1]);
                // Adds a new hero only when the id is in neither the party nor the bench, so
                // repeats are ignored.
                if (indexOfPlayer(players, id) < 0 && indexOfPlayer(benchedPlayers, id) < 0) {
                    players.addElement(new Hero(id, false));
                }
                continue;
            } else if (args[0].equals("dplayer")) {
                // Removes from the party only; a benched hero with that id is left alone.
                int loc = indexOfPlayer(players, Integer.parseInt(args[1]));
                if (loc >= 0) {
                    players.removeElementAt(loc);
                }
                continue;
            } else if (args[0].equals("fplayer")) {
                int loc = indexOfPlayer(players, Integer.parseInt(args[1]));
                if (loc >= 0) {
                    // Copy to the bench before removing, so the same Hero object moves rather than
                    // a new one being made.
                    benchedPlayers.addElement(players.elementAt(loc));
                    players.removeElementAt(loc);
                }
                continue;
            } else if (args[0].equals("jplayer")) {
                int loc = indexOfPlayer(benchedPlayers, Integer.parseInt(args[1]));
                if (loc >= 0) {
                    players.addElement(benchedPlayers.elementAt(loc));
                    benchedPlayers.removeElementAt(loc);
                }
                continue;
            } else if (args[0].equals("sanimation")) {
                // An unknown table name leaves both the leader's sprite and animName unchanged.
                SpriteTable sprite = ResourceCache.getSpriteTable(args[1]);
                if (sprite != null) {
                    scene.getActor(0).setSprite(sprite);
                    animName = args[1];
                }
                continue;
            } else if (args[0].equals("splayer")) {
                leaderId = 1000 + Integer.parseInt(args[1]);
                scene.setLeader(leaderId);
                continue;
            } else if (args[0].equals("aspeed")) {
                int id = Integer.parseInt(args[1]);
                byte level = (byte) Integer.parseInt(args[2]);
                // The level indexes ClassNames tables directly; aspeed sets frameCount, cspeed
                // sets speed.
                scene.getActor(id).frameCount = ClassNames.frameCountTable[level];
                continue;
            } else if (args[0].equals("cspeed")) {
                int id = Integer.parseInt(args[1]);
                byte level = (byte) Integer.parseInt(args[2]);
                if (id == 0) {
                    speedLevel = level;
                }
                scene.getActor(id).speed = ClassNames.speedTable[level];
                continue;
            } else if (args[0].equals("state")) {
                applyPlayerState(Integer.parseInt(args[1]),
                        Integer.parseInt(args[2]));
                continue;
            } else if (args[0].equals("stage")) {
                switchView(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                continue;
            } else if (args[0].equals("scene")) {
                loadScene(Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                        Integer.parseInt(args[3]), Integer.parseInt(args[4]));
                continue;
            } else if (args[0].equals("black")) {
                // The whole args array, command name at index 0 included, becomes the overlay's
                // message lines for the given timer.
                OverlayRenderer.messageTimer = Integer.parseInt(args[1]);
                OverlayRenderer.messageLines = args;
                busyCount++;
                fadeCount++;
                return;
            } else if (args[0].equals("shop")) {
                openShop(args);
                return;
            } else if (args[0].equals("magic")) {
                // Field 1 equal to "1" equips item field 3 on hero field 2; any other value
                // removes it.
                equipToPlayer(Integer.parseInt(args[2]), args[1].equals("1"),
                        Integer.parseInt(args[3]));
                continue;
            } else if (args[0].equals("equip")) {
                // An unknown hero skips the command. With a fourth field other than "1" the item
                // is removed, but only if it occupies its equipment slot at index type minus 10;
                // otherwise it is applied.
                int playerLoc = indexOfPlayer(players, Integer.parseInt(args[1]));
                if (playerLoc == -1) {
                    continue;
                }
                Hero other = (Hero) players.elementAt(playerLoc);
                int itemId = Integer.parseInt(args[2]);
                Item item = ResourceCache.getItem(itemId);
                if (args.length >= 4 && !args[3].equals("1")) {
                    if (other.equipment[item.type - 10] == item.id) {
                        other.applySkill(item, false);
                    }
                    continue;
                }
                other.applySkill(item, true);
                continue;
            } else if (args[0].equals("psound")) {
                soundName = args[1];
                soundVolume = Integer.parseInt(args[2]);
                // Name and volume are kept in fields so the current track can be recalled later.
                MusicPlayer.play(soundName, soundVolume);
                continue;
            } else if (args[0].equals("ssound")) {
                MusicPlayer.release();
                continue;
            } else if (args[0].equals("csound")) {
                MusicPlayer.setVolume(Integer.parseInt(args[1]));
                continue;
            } else if (args[0].equals("fadeout")) {
                busyCount++;
                fadeCount++;
                // Sign selects direction: 1 here and -1 for fadein; the in command sets 0 without
                // waiting.
                OverlayRenderer.wipeProgress = 1;
                return;
            } else if (args[0].equals("fadein")) {
                busyCount++;
                fadeCount++;
                OverlayRenderer.wipeProgress = -1;
                return;
            } else if (args[0].equals("in")) {
                OverlayRenderer.wipeProgress = 0;
                continue;
            } else if (args[0].equals("mark")) {
                setMark(args);
                continue;
            } else if (args[0].equals("delay")) {
                delayFrames = Integer.parseInt(args[1]);
                return;
            } else if (args[0].equals("show")) {
                scene.getActor(Integer.parseInt(args[1])).visible = args[2]
                        .equals("1");
                continue;
            } else if (args[0].equals("flash")) {
                OverlayRenderer.flashTimer = Integer.parseInt(args[1]);
                OverlayRenderer.flashR = Integer.parseInt(args[2]);
                OverlayRenderer.flashG = Integer.parseInt(args[3]);
                OverlayRenderer.flashB = Integer.parseInt(args[4]);
                continue;
            } else if (args[0].equals("film")) {
                OverlayRenderer.fadingIn = args[1].equals("1");
                continue;
            } else if (args[0].equals("movie")) {
                OverlayRenderer.barsActive = args[1]
                        .equals("1");
                continue;
            } else if (args[0].endsWith("levelup")) {
                levelUp(Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                        Integer.parseInt(args[3]), args[4].equals("1"));
                return;
            } else if (args[0].endsWith("paycall")) {
                int index = Integer.parseInt(args[1]);
                int value = Integer.parseInt(args[2]);
                // Starts the purchase flow with a single argument, so flowArgs.length is 1 and the
                // result step skips the optional level-up or money refund.
                beginFlow(index, new int[]{value});
                return;
            } else if (args[0].endsWith("push")) {
                // Moves the target one tile away from the leader along the first differing axis,
                // columns before rows; leader at column 2 and target at column 5 sends the target
                // to column 6 if that tile is walkable.
                int xdelta = 0;
                int ydelta = 0;
                Actor a = scene.getActor(0);
                Actor targetA = scene.getActor(Integer.parseInt(args[1]));
                int targetX = targetA.tileColumn;
                int targetY = targetA.tileRow;
                if (a.tileColumn < targetX) {
                    xdelta = 1;
                } else if (a.tileColumn > targetX) {
                    xdelta = -1;
                } else if (a.tileRow < targetY) {
                    ydelta = 1;
                } else if (a.tileRow > targetY) {
                    ydelta = -1;
                }
                if (SaveManager.isWalkable(targetA, targetX + xdelta, targetY + ydelta)) {
                    targetA.moveTo(targetX + xdelta, targetY + ydelta, targetA.baseState);
                }
                continue;
            } else if (args[0].equals("mask")) {
                OverlayRenderer.highlightRadius = Integer.parseInt(args[1]);
                // A radius of 0 also turns the highlight off.
                OverlayRenderer.highlightActive = OverlayRenderer.highlightRadius != 0;
                continue;
            } else if (args[0].equals("image")) {
                showImage(args);
                continue;
            } else if (args[0].equals("imagemap")) {
                showImageMap(args);
                continue;
            } else if (args[0].equals("payment")) {
                attemptPayment(Integer.parseInt(args[1]) == 1,
                        Integer.parseInt(args[2]), Integer.parseInt(args[3]));
                return;
            } else if (args[0].equals("amission")) {
                addMission(args);
                continue;
            } else if (args[0].equals("smission")) {
                int id = Integer.parseInt(args[1]);
                int loc = Integer.parseInt(args[2]);
                // Every record with the id gets the new count, not just the first.
                for (int i = 0; i < missions.size(); i++) {
                    SaveRecord mission = (SaveRecord) missions.elementAt(i);
                    if (mission.id == id) {
                        mission.count = loc;
                    }
                }
                continue;
            } else if (args[0].equals("text")) {
                setTextLines(args);
                continue;
            } else if (args[0].equals("cost")) {
                int id = Integer.parseInt(args[1]);
                // A missing second argument is passed as 0.
                if (args.length <= 2) {
                    applyCost(id, 0);
                } else {
                    applyCost(id, Integer.parseInt(args[2]));
                }
            }
            if (args[0].equals("asave")) {
                // A null result counts as success and shows the success text; any returned string
                // is shown as the message.
                String result = SaveManager.saveSlot(SaveManager.getCurrentSlot(), (DataOutputStream) null);
                if (result == null) {
                    result = "存档成功";
                }
                showMessage(-1, 0, result, null, true);
                return;
            }
            if (args[0].equals("nofight")) {
                noFight = true;
            }
            if (args[0].equals("poem")) {
                int id = Integer.parseInt(args[1]);
                // Fields from index 2 onward are the lines, so their count is args.length - 2.
                int len = args.length - 2;
                poemView.start(len, id);
                for (int i = 2; i < args.length; i++) {
                    poemView.appendLine(args[i]);
                }
                poemView.layout();
                return;
            }
            if (args[0].equals("spro")) {
                adjustStat(Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                        Integer.parseInt(args[3]), args[4].equals("1"));
            }
            if (args[0].equals("reset")) {
                // Falls into the same host stop as exitGame.
                host.stop();
                return;
            } else if (args[0].equals("init")) {
                loadGameData();
                return;
            }
            // Turning it off also restores a pending leader by queuing splayer ahead of the
            // remaining commands.
            if (args[0].equals("nfopen")) {
                if (args[1].equals("1")) {
                    nfOpen = true;

                } else {
                    nfOpen = false;
                    if (restorePlayer) {
                        restorePlayer = false;
                        queueArgs(new String[]{"splayer", String.valueOf(leaderId - 1000)}, true);
                    }
                }
            }
            if (args[0].equals("ftrigger")) {
                FlagStore.setEnabled((byte) Integer.parseInt(args[1]), 0, args[2].equals("1"));
            }
        }
    }

    /**
     * Index 0 is the command name and is skipped; menuWidth grows to the widest line's pixel
     * width, summed per character. One element or fewer clears both lines and width.
     */
    private static void setTextLines(String[] lines) {
        if (lines.length > 1) {
            OverlayRenderer.menuLines = lines;
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                int width = 0;
                for (int j = 0; j < line.length(); j++) {
                    width += ScreenRenderer.charWidth(line.charAt(j), false);
                }
                if (width > OverlayRenderer.menuWidth) {
                    OverlayRenderer.menuWidth = width;
                }
            }
        } else {
            OverlayRenderer.menuLines = null;
            OverlayRenderer.menuWidth = 0;
        }
    }

    /**
     * Keeps missions in descending id order: an existing id is updated in place, otherwise the
     * record goes before the first smaller id or at the end. For example, ids [9, 5, 2] plus 4
     * inserts at index 2, giving [9, 5, 4, 2].
     */
    private void addMission(String[] args) {
        SaveRecord a = new SaveRecord(Integer.parseInt(args[1]), args[2]);
        int i;
        for (i = 0; i < missions.size(); i++) {
            SaveRecord mission = (SaveRecord) missions.elementAt(i);
            if (a.id == mission.id) {
                mission.count = a.count;
                mission.text = a.text;
                break;
            } else if (a.id > mission.id) {
                missions.insertElementAt(a, i);
                break;
            }
        }
        // Reached with i equal to size only when the loop found neither a match nor a smaller id,
        // including the empty list.
        if (i == missions.size()) {
            missions.addElement(a);
        }
    }

    /**
     * With an argument, records 2000 plus the id without loading anything here; without one,
     * unloads the current image map.
     */
    private void showImageMap(String[] args) {
        if (args.length > 1) {
            imageId = 2000 + Integer.parseInt(args[1]);
            return;
        }
        if (imageId > 0) {
            ResourceCache.unloadSprite(imageId);
            imageId = -1;
            System.gc();
        }
    }

    /**
     * One field unloads the current splash sprite. Otherwise any previous sprite is unloaded and
     * 1000 plus the id is shown at the offset. A six-field form sets a target with a per-axis step
     * of menuStyle toward it, for example offset x 10 and target 40 giving a positive step. Other
     * forms pin the target to the offset and zero both steps.
     */
    private static void showImage(String[] args) {
        if (args.length == 1) {
            if (OverlayRenderer.splashSprite >= 0) {
                ResourceCache.unloadSprite(OverlayRenderer.splashSprite);
                OverlayRenderer.splashSprite = -1;
            }
            return;
        }
        if (OverlayRenderer.splashSprite >= 0) {
            ResourceCache.unloadSprite(OverlayRenderer.splashSprite);
        }
        OverlayRenderer.splashSprite = 1000 + Integer.parseInt(args[1]);
        OverlayRenderer.splashOffsetX = Integer.parseInt(args[2]);
        OverlayRenderer.splashOffsetY = Integer.parseInt(args[3]);
        if (args.length == 6) {
            OverlayRenderer.splashTargetX = Integer.parseInt(args[4]);
            OverlayRenderer.splashTargetY = Integer.parseInt(args[5]);
            if (OverlayRenderer.splashTargetX != OverlayRenderer.splashOffsetX) {
                OverlayRenderer.splashStepX = OverlayRenderer.splashTargetX > OverlayRenderer.splashOffsetX ? OverlayRenderer.menuStyle : -OverlayRenderer.menuStyle;
            }
            if (OverlayRenderer.splashTargetY != OverlayRenderer.splashOffsetY) {
                OverlayRenderer.splashStepY = OverlayRenderer.splashTargetY > OverlayRenderer.splashOffsetY ? OverlayRenderer.menuStyle : -OverlayRenderer.menuStyle;
            }
        } else {
            OverlayRenderer.splashTargetX = OverlayRenderer.splashOffsetX;
            OverlayRenderer.splashTargetY = OverlayRenderer.splashOffsetY;
            OverlayRenderer.splashStepX = 0;
            OverlayRenderer.splashStepY = 0;
        }
    }

    /**
     * Five fields add a four-Integer group; any other count removes the first group whose id
     * matches.
     */
    private void setMark(String[] args) {
        int id = Integer.parseInt(args[1]);
        if (args.length == 5) {
            int x = Integer.parseInt(args[2]);
            int y = Integer.parseInt(args[3]);
            int behind = Integer.parseInt(args[4]);
            effects.addElement(new Integer(id));
            effects.addElement(new Integer(x));
            effects.addElement(new Integer(y));
            effects.addElement(new Integer(behind));
            return;
        }
        int j;
        // Steps by four so only group heads are compared; removing index i four times deletes the
        // whole group because later elements shift down.
        for (int i = 0; i < effects.size(); i += 4) {
            Integer val = (Integer) effects.elementAt(i);
            if (val.intValue() != id) {
                continue;
            }
            for (j = 0; j < 4; j++) {
                effects.removeElementAt(i);
            }
            break;
        }
    }

    private void applyCost(int id, int obj) {
        // Only a return of 1 from markUsed selects the first message; every other value shows the
        // second.
        if (FlagStore.markUsed((byte) id, obj) == 1) {
            showMessage(-1, 0, ResourceCache.getString(ResourceCache.CONST_T), null, true);
        } else {
            showMessage(-1, 0, ResourceCache.getString(ResourceCache.CONST_I), null, true);
        }
    }

    /**
     * heroId 0 changes every party member; otherwise only the first match is changed before
     * returning. Negative results clamp to 0, except stats 3 and 5 on a living hero, which clamp
     * to 1.
     */
    private void adjustStat(int heroId, int stat, int amount, boolean relative) {
        for (int k = 0; k < players.size(); k++) {
            Hero p = (Hero) players.elementAt(k);
            if (heroId != 0 && p.templateIndex != heroId) {
                continue;
            }
            int current = p.getStat(stat, 0);
            int value = relative ? current + amount : amount;
            if (value < 0) {
                if ((stat == 3 || stat == 5) && !p.dead) {
                    value = 1;
                } else {
                    value = 0;
                }
            }
            p.setStat(stat, 0, value, true);
            if (stat != 3 && stat != 5) {
                // Slot 3 is rebuilt as (slot0 + slot1) * slot2 / 100; for example 50, 10 and 120
                // give 72.
                int[] pp = p.stats[stat];
                pp[3] = (pp[0] + pp[1]) * pp[2] / 100;
            }
            if (heroId != 0) {
                return;
            }
        }
    }

    private void attemptPayment(boolean addPoints, int amount, int code) {
        int charged = 0;
        // Once the trial limit is reached, success is assumed without calling Loader and nothing
        // is counted as charged.
        if (isTrialOver()) {
            paid = true;
        } else {
            paid = Loader.purchase(amount, code);
            // Usage grows by the amount whether or not the purchase succeeded.
            addTrialUsage(amount);
            charged = 1;
        }
        if (paid) {
            if (addPoints) {
                memberPoints += amount;
                saveMemberData();
            }
            if (charged != 0) {
                // Both result messages are queued ahead of pending commands, so they show before
                // the script continues.
                queueArgs(new String[]{"info", new StringBuffer().append(ResourceCache.getString(ResourceCache.CONST_G)).append(amount).append(ResourceCache.getString(ResourceCache.CONST_H)).toString()}, true);
                return;
            }
            queueArgs(new String[]{"info", GameConfig.labels[3]}, true);
            return;
        }
        queueArgs(new String[]{"info", ResourceCache.getString(ResourceCache.CONST_I)}, true);
    }

    /**
     * fight fields: chapter, stage index, stage id, enemy count n, n enemy ids, then an optional
     * table. The party is added first, then n Heroes built with true as the second argument, where
     * aplayer passes false. For fight 1 2 s 2 7 8 x, n is 2, enemies are 7 and 8, and x sits at
     * index 7.
     */
    private void startBattle(String[] args) {
        int units = 0;
        chapter = Integer.parseInt(args[1]);
        stageIndex = Integer.parseInt(args[2]);
        battleView.stageId = args[3];
        for (int i = 0; i < players.size(); i++) {
            battleView.addUnit((Hero) players.elementAt(i));
        }
        units = Integer.parseInt(args[4]);
        for (int i = 0; i < units; i++) {
            battleView.addUnit(new Hero(Integer.parseInt(args[i + 5]), true));
        }
        if (args.length > units + 5) {
            // The optional field is split on '&' and '@'; the first row feeds alertQueue and a
            // second row, if present, noticeQueue.
            Object[] lines = SaveManager.splitTable(args[units + 5], '&', '@');
            String[] prestigeText = (String[]) lines[0];
            for (int i = 0; i < prestigeText.length; i++) {
                battleView.alertQueue.enqueue(prestigeText[i]);
            }
            if (lines.length > 1) {
                String[] recordText = (String[]) lines[1];
                for (int i = 0; i < recordText.length; i++) {
                    battleView.noticeQueue.enqueue(recordText[i]);
                }
            }
        }
        delayFrames = Constants.BATTLE_DELAY;
        switchView(3, 0);
    }

    private void openShop(String[] args) {
        int[] items;
        int i;
        // Mode 0 sets buy mode with a quantity from field 2 and item ids from field 3 onward; any
        // other mode clears buyMode, sets quantity 1 and keeps the previous item list.
        if (Integer.parseInt(args[1]) == 0) {
            shopView.buyMode = true;
            shopView.quantity = Integer.parseInt(args[2]);
            items = new int[args.length - 3];
            for (i = 3; i < args.length; i++) {
                items[i - 3] = Integer.parseInt(args[i]);
            }
            shopView.itemIds = items;
        } else {
            shopView.buyMode = false;
            shopView.quantity = 1;
        }
        switchView(2, 0);
    }

    /**
     * For each member, hp of 0 or more sets stat 3 and clears dead, and hp -1 refills stat 3 from
     * slot 3 of stat 2. mp works the same way on stats 5 and 4, and other negative values leave
     * the stat as it is.
     */
    private void applyPlayerState(int hp, int mp) {
        for (int i = 0; i < players.size(); i++) {
            Hero p = (Hero) players.elementAt(i);
            if (hp >= 0) {
                p.setStat(3, 0, hp, true);
                if (hp >= 0) {
                    p.dead = false;
                } else {
                    p.dead = true;
                }
            }
            if (hp == -1) {
                p.setStat(3, 0, p.getStat(2, 3), true);
                p.dead = false;
            }
            if (mp >= 0) {
                p.setStat(5, 0, mp, true);
            }
            if (mp == -1) {
                p.setStat(5, 0, p.getStat(4, 3), true);
            }
        }
    }

    /**
     * Tears down before loading: slot 0, effect sprites and every pending command are cleared, so
     * commands queued after a scene command are dropped. Only the new scene's entry script
     * follows, read from /scene/<id>.sce, for example /scene/12.sce.
     */
    public final void loadScene(int sceneId, int col, int row, int dir) {
        setBusy(true);
        slots[0] = null;
        releaseSprites();
        clearScript();
        scene.reset();
        System.gc();
        SaveManager.openResource("/scene/", new StringBuffer().append(sceneId).append(".sce").toString());
        scene.load(SaveManager.reader, sceneId, col, row, dir);
        dimmed = false;
        if (scene.entryScript != null) {
            // The queue is empty here, so the entry script becomes the whole script.
            queueArgs(scene.entryScript, true);
        }
        SaveManager.closeResource();
        System.gc();
        KeyState.clearAll();
        // Starts the entry wipe and resets the per-scene fight flags.
        OverlayRenderer.wipeProgress = 64;
        noFight = false;
        nfOpen = true;
        effects.removeAllElements();
        setBusy(false);
    }

    /**
     * Deactivates the current view with the same data value, stores that value as the new view's
     * stateCode, and activates it; the new view's text lines replace the overlay menu first.
     */
    public final void switchView(int id, int data) {
        Screen view = views[id];
        setTextLines(view.textLines);
        slots[0] = null;
        if (currentView != -1) {
            views[currentView].activate(false, data);
        }
        views[id].stateCode = data;
        view.activate(true, data);
        currentView = id;
        KeyState.clearAll();
        setBusy(false);
    }



    private void releaseSprites() {
        // Steps by four so only each group's id is read, unloading sprite 3000 plus that id.
        for (int i = 0; i < effects.size(); i += 4) {
            ResourceCache.unloadSprite(3000 + ((Integer) effects.elementAt(i)).intValue());
        }

        effects.removeAllElements();
    }

    /**
     * Full 17-field csprite. Fields 12 and 14 are slot indices for the serial and the action
     * table, so cserial and caction must fill those slots first. The image id is 1000 plus field
     * 10, and the actor takes the scene's map size and layer before being added.
     */
    private void addSprite(String[] args) {
        int id = Integer.parseInt(args[1]);
        String name = args[2];
        int xx = Integer.parseInt(args[3]);
        int yy = Integer.parseInt(args[4]);
        byte ox = (byte) Integer.parseInt(args[5]);
        byte oy = (byte) Integer.parseInt(args[6]);
        byte collisionW = (byte) Integer.parseInt(args[7]);
        byte collisionH = (byte) Integer.parseInt(args[8]);
        SpriteTable fa = ResourceCache.getSpriteTable(args[9]);
        int images = 1000 + Integer.parseInt(args[10]);
        ActorRule control = ResourceCache.getControl(args[11]);
        RingBuffer serial = (RingBuffer) slots[Integer.parseInt(args[12])];
        byte respawn = (byte) Integer.parseInt(args[13]);
        Object[] actions = (Object[]) slots[Integer.parseInt(args[14])];
        Actor a = new Actor(id, name, xx, yy, ox, oy, collisionW, collisionH, fa, images, control, serial, respawn, actions);
        a.setMap(scene.mapCols, scene.mapRows, scene.mapLayer);
        scene.addActor(a);
    }

    /**
     * Linear search returning the first matching index or -1.
     */
    private static int indexOfShort(short[] s, int i) {
        for (int j = 0; j < s.length; j++) {
            if (s[j] == i) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Equip adds itemId to the first zero entry of itemIds unless it is already present; with no
     * zero entry left nothing changes. Unequip zeroes the matching entry. A missing hero makes
     * both a no-op.
     */
    public final void equipToPlayer(int playerId, boolean equip, int itemId) {
        int loc = indexOfPlayer(players, playerId);
        if (loc == -1) {
            return;
        }
        Hero other = (Hero) players.elementAt(loc);
        if (equip) {
            int skillLoc = indexOfShort(other.itemIds, itemId);
            if (skillLoc >= 0) {
                return;
            }
            skillLoc = indexOfShort(other.itemIds, 0);
            if (skillLoc >= 0) {
                other.itemIds[skillLoc] = (short) itemId;

                Item item = ResourceCache.getItem(itemId);
                // Type 26 items also apply their effects as (stat, value) pairs, recomputing slot
                // 3 as adjustStat does.
                if (item.type == 26) {
                    for (int i = 0; item.effects != null && i < item.effects.length; i += 2) {
                        short s = item.effects[i];
                        other.setStat(s, 0, item.effects[i + 1], false);
                        int[] ss = other.stats[s];
                        ss[3] = (ss[0] + ss[1]) * ss[2] / 100;
                    }
                }
            }
        } else {
            int skillLoc = indexOfShort(other.itemIds, itemId);
            if (skillLoc >= 0) {
                other.itemIds[skillLoc] = 0;
            }
        }
    }

    /**
     * Short csprite form: id, x, y, image, offsetX, offsetY. It uses table 1*1*1, the still rule,
     * no serial or actions, an empty name and collision size 0 by 1.
     */
    private void addDefaultSprite(String[] args) {
        int id = Integer.parseInt(args[1]);
        String name = "";
        int xx = Integer.parseInt(args[2]);
        int yy = Integer.parseInt(args[3]);
        SpriteTable fa = ResourceCache.getSpriteTable("1*1*1");
        int images = 1000 + Integer.parseInt(args[4]);
        ActorRule control = ResourceCache.getControl("still");
        Actor a = new Actor(id, name, xx, yy, (byte) 0, (byte) 0, (byte) 0, (byte) 1, fa, images, control, null, (byte) 0, null);
        a.setMap(scene.mapCols, scene.mapRows, scene.mapLayer);
        a.offsetX = (short) Integer.parseInt(args[5]);
        a.offsetY = (short) Integer.parseInt(args[6]);
        scene.addActor(a);
    }

    /**
     * speaker 0 or more takes the name from that actor's label; -2 treats text as an index into
     * GameConfig.indexedStrings; -1 shows no name.
     */
    public final void showMessage(int speaker, int iconId, String text, String choices, boolean centered) {
        String name = null;
        if (speaker >= 0) {
            name = scene.getActor(speaker).label;
        }
        if (speaker == -2) {
            text = GameConfig.indexedStrings[Integer.parseInt(text)];
        }
        dialogBox.show(name, iconId, text, choices, centered);
        busy = true;
    }

    /**
     * Acts once per script resume because tick clears the latch; the facing is applied only to
     * actors that have actions.
     */
    public final void talkTo(int npc, int facing) {
        if (talkRequested) {
            return;
        }
        talkRequested = true;
        Actor actor = scene.getActor(npc);
        if (actor.actions != null && actor.actions.length > 0) {
            actor.setState(facing);  
        }
    }

    public final void resetScene() {
        scene.refresh();
    }


    /**
     * Queues the tile's events at the back and runs the script at once; returns true only if some
     * real command ran, so an empty or fully skipped event returns false.
     */
    public final boolean runEvent(int xx, int yy) {
        queueArgs(scene.getEvents(xx, yy), false);
        commandRan = false;
        runScript();
        if (commandRan) {
            return true;
        } else {
            return false;
        }
    }

    public final void updateSprites() {
        // While either flag is set, actors are not updated.
        if (noFight || restorePlayer) {
            return;
        }
        scene.updateActors();
    }

    /**
     * Order matters: busy comes from busyCount, then the delay counts down and the flow steps; a
     * flow dialog sets busy and so holds the script this tick. The script resumes only when not
     * busy and with no delay left, and input is toggled only when fadeCount crosses zero.
     */
    public final void tick() {
        busy = busyCount > 0;
        if (delayFrames > 0) {
            delayFrames--;
        }
        stepFlow();
        if (!busy && delayFrames == 0 && script.size > 0) {
            // Cleared before the script resumes so the next talk request is accepted again.
            talkRequested = false;
            runScript();
        }
        if (fadeCount > 0) {
            if (!dimmed) {
                scene.setInputEnabled(false);
                dimmed = true;
            }
        }
        if (fadeCount == 0) {
            if (dimmed) {
                scene.setInputEnabled(true);
                dimmed = false;
            }
        }
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                if (views[i].active) {
                    views[i].update();
                }
            }
        }
        dialogBox.update();
        poemView.update();
    }




    /**
     * With hideScene set, views and overlay are skipped unless a refresh is pending, which draws
     * once and clears the flag; dialog, poem and front overlay draw on every call, in that order,
     * so they stay on top.
     */
    public final void renderScene(Graphics g) {
        if (!hideScene || refreshPending) {
            if (refreshPending) {
                refreshPending = false;
            }
            for (int i = 0; i < views.length; i++) {
                if (views[i] != null) {
                    if (views[i].active) {
                        views[i].render(g);
                        
                    }
                }
            }
            OverlayRenderer.paintOverlay(g);
        }

        dialogBox.paint(g);

        poemView.paint(g);

        OverlayRenderer.paintFront(g);
    }

    // 等级提升事件处理
    private void levelUp(int method, int param, int targetId, boolean announce) {
        int d = 0;
        int curCh = 0;
        int maxCh = 0;
        Hero member = null;
        for (int i = 0; i < players.size(); i++) {
            Hero p = (Hero) players.elementAt(i);
            if (p.templateIndex == targetId) {
                member = p;
                break;
            }
        }
        if (member == null) {
            return;
        }
        curCh = member.getStat(0, 0);
        int[] table = GameConfig.intTables[member.templateIndex - 1];
        // The cap comes from the hero's table: first entry plus (length - 1) / 8 minus 1, so
        // table[0] of 1 with length 81 gives 1 + 10 - 1 = 10.
        maxCh = table[0] + (table.length - 1) / 8 - 1;
        int dest = 0;
        switch (method) {
            case 0:
                dest = curCh + param;
                if (dest >= maxCh) {
                    dest = maxCh;
                }
                d = dest - curCh;
                break;
            case 1:
                dest = param;
                if (dest >= maxCh) {
                    dest = maxCh;
                }
                d = dest - curCh;
                if (d <= 0) {
                    return;
                }
                break;
        }
        if (dest <= maxCh) {
            Vector learnedSkills = new Vector();
            member.learnSkills(dest, learnedSkills);
            Integer skillId;
            for (int i = 0; i < learnedSkills.size(); i++) {
                skillId = (Integer) learnedSkills.elementAt(i);
                equipToPlayer(member.templateIndex, true, skillId.intValue());
            }
            if (announce && d > 0) {
                StringBuffer sb = new StringBuffer();
                sb.append(member.name).append("(等级提升").append(d).append("级)|");
                for (int i = 0; i < learnedSkills.size(); i++) {
                    skillId = (Integer) learnedSkills.elementAt(i);
                    Item a = ResourceCache.getItem(skillId.intValue());
                    sb.append("领悟").append(a.name).append(")|");

                }
                queueArgs(new String[]{"say", "-1", "0", sb.toString()}, true);
            }
        }
        if (dest >= maxCh && announce) {
            // Each queueArgs with append true inserts ahead of the queue, so this max-level
            // message is shown before the gain message queued above.
            queueArgs(new String[]{"say", "-1", "0", "已经升级到满级"}, true);
        }
    }

    /**
     * Adds val to money. With checkLevel, a positive val and flag 1 set, a found index's value
     * replaces the new total, and needDelegate starts flow 1 carrying the index and the
     * difference. Returns that index, or -1 when none applies. For example, money 80 plus 50 gives
     * 130; a value of 100 leaves 100, and flow args [index, 30].
     */
    public final int spendMoney(int val, boolean checkLevel, boolean needDelegate) {
        int curVal = money + val;
        int bonus, result;
        result = -1;
        if (checkLevel && val > 0 && FlagStore.isFlagSet((byte) 1)
                && (result = FlagStore.findIndex(1, -1, curVal, 2)) != -1) {
            bonus = FlagStore.getValue(1, result);
            if (needDelegate) {
                // The flow's result step adds the difference back to money only after a successful
                // purchase.
                beginFlow(1, new int[] {
                    result, curVal - bonus
                });
            }
            curVal = bonus;
        }
        money = curVal;
        return result;

    }

    public final boolean isDialogDone() {
        return dialogBox.isHidden();
    }

    /**
     * Only acts while the scene is hidden: the scene is marked dirty, the poem reset, and one full
     * redraw requested.
     */
    public final void skipToEnd() {
        if (hideScene) {
            scene.dirty = true;
            poemView.reset();
            refreshPending = true;
        }
    }

    public final void clearScript() {
        script.clear();
    }

    // 退出游戏
    public final void exitGame() {
        host.stop();
    }

    // 二次对话入口
    private int flowStep = 0;
    /**
     * Callback id from beginFlow; steps handle ids 0, 1, 4 and 5 and end the flow for anything
     * else.
     */
    private int flowChoice = -1;
    private int[] flowArgs = null;
    /**
     * Set only by the result step for callback 5.
     */
    public boolean flowWaiting = false;
    public final boolean isFlowIdle() {
        if (flowStep <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts at step 1 and takes one busyCount and one fadeCount, released by stepFlow's default
     * branch, so the script and scene input stay held for the whole flow.
     */
    public final void beginFlow(int callbackId, int[] dataArgs) {
        flowStep = 1;
        flowChoice = callbackId;
        flowArgs = dataArgs;
        flowWaiting = false;
        busyCount++;
        fadeCount++;
    }

    /**
     * Advances at most one step per tick, and only after the current dialog is dismissed.
     */
    private void stepFlow() {
        if (flowStep <= 0 || !isDialogDone()) {
            return;
        }

        switch (flowStep) {
        case 1:
            stepStart();
            break;

        case 2:
            stepCount();
            break;

        case 3:
            stepWait();
            break;

        case 4:
            stepRecover();
            break;

        case 5:
            stepCheck();
            break;

        case 6:
            stepResult();
            break;

        default:
            busyCount--;
            fadeCount--;
            flowStep = 0;
            break;
        }
    }
       /**
        * Callbacks 0 and 1 go on to step 2; callbacks 4 and 5 skip to step 4; any other ends the
        * flow.
        */
       private void stepStart() {
        switch (flowChoice) {
        case 0:
            showMessage(-1, 0, new StringBuffer().append(ResourceCache.getString(ResourceCache.CONST_C)).append(FlagStore.getValue(0, flowArgs[0])).append(ResourceCache.getString(ResourceCache.CONST_D)).toString(), null, false);
            flowStep = 2;
            break;

        case 1:
            showMessage(-1, 0, GameConfig.labels[6], null, false);
            flowStep = 2;
            break;

        case 4:
            showMessage(-1, 0, GameConfig.labels[2], null, false);
            flowStep = 4;
            break;

        case 5:
            showMessage(-1, 0, GameConfig.labels[0], null, false);
            flowStep = 4;
            break;

        default:
            flowStep = 8;
            break;
        }
    }
        /**
         * Shows a question with the CONST_M choices and goes to step 3 for callbacks 0 and 1.
         */
        private void stepCount() {
        switch (flowChoice) {
        case 0:
            showMessage(-1, 0, ResourceCache.getString(ResourceCache.CONST_K), ResourceCache.getString(ResourceCache.CONST_M), false);
            flowStep = 3;
            break;

        case 1:
            showMessage(-1, 0, ResourceCache.getString(ResourceCache.CONST_J), ResourceCache.getString(ResourceCache.CONST_M), false);
            flowStep = 3;
            break;

        default:
            flowStep = 8;
            break;
        }
    }
    /**
     * Only the first choice continues, to step 4 with another message; any other choice ends the
     * flow.
     */
    private void stepWait() {
        if (selectedChoice == 0) {
            switch (flowChoice) {
            case 0:
                showMessage(-1, 0, GameConfig.labels[1], null, false);
                flowStep = 4;
                break;

            case 1:
                showMessage(-1, 0, GameConfig.labels[4], null, false);
                flowStep = 4;
                break;

            default:
                flowStep = 8;
                break;
            }
        } else {
            flowStep = 8;
        }
    }
    /**
     * Shows the confirming question with the CONST_M choices and moves to step 5, whose answer
     * decides the purchase.
     */
    private void stepRecover() {
        switch (flowChoice) {
        case 0:
            showMessage(-1, 0, ResourceCache.getString(ResourceCache.CONST_K), ResourceCache.getString(ResourceCache.CONST_M), false);
            flowStep = 5;
            return;

        case 1:
            showMessage(-1, 0, ResourceCache.getString(ResourceCache.CONST_J), ResourceCache.getString(ResourceCache.CONST_M), false);
            flowStep = 5;
            return;

        case 4:
            showMessage(-1, 0, ResourceCache.getString(ResourceCache.CONST_J), ResourceCache.getString(ResourceCache.CONST_M), false);
            flowStep = 5;
            break;

        case 5:
            showMessage(-1, 0, ResourceCache.getString(ResourceCache.CONST_L), ResourceCache.getString(ResourceCache.CONST_M), false);
            flowStep = 5;
            return;

        default:
            break;

        }

    }
    /**
     * On choice 0, a reached trial limit succeeds without Loader; otherwise the callback picks the
     * Loader.purchase code, and success adds 2 to trial usage. Failure shows a message and ends
     * the flow, while success moves to step 6.
     */
    private void stepCheck() {
        if (selectedChoice == 0) {
            boolean paySuc;
            paySuc = false;
            if(isTrialOver()) {
            paySuc = true;
            showMessage(-1, 0, GameConfig.labels[3], null, false);
            } else {
            switch (flowChoice) {

            case 0:
                paySuc = Loader.purchase(2, 11);
                break;

            case 1:
                paySuc = Loader.purchase(2, 17);
                break;

            case 4:
                paySuc = Loader.purchase(2, 3);
                break;

            case 5:
                paySuc = Loader.purchase(2, 2);
                break;

            default:
                break;
            }
            if (paySuc) {
                addTrialUsage(2);
                showMessage(-1, 0, new StringBuffer().append(ResourceCache.getString(ResourceCache.CONST_G)).append(2).append(ResourceCache.getString(ResourceCache.CONST_H)).toString(), null, true);
            }
            }

            if (!paySuc) {
                showMessage(-1, 0, ResourceCache.getString(ResourceCache.CONST_I), null, true);
                flowStep = 8;
            } else {
                flowStep = 6;
            }
        } else {
            flowStep = 8;
        }
    }

    /**
     * Applies the purchased effect: 4 marks flag 4, 5 sets flowWaiting, 0 marks flag 0 and may
     * level up, and 1 marks flag 1 and may refund money. A markUsed result of 2 or 3 shows a
     * failure message.
     */
    private void stepResult() {
        byte ret = (byte) 1;
        switch (flowChoice) {

        case 4:
            showMessage(-1, 0, GameConfig.labels[7], null, false);
            ret = FlagStore.markUsed((byte) 4, flowArgs[0]);
            break;

        case 5:
            flowWaiting = true;
            break;

        case 0:
            showMessage(-1, 0, new StringBuffer().append(ResourceCache.getString(ResourceCache.CONST_E)).append(FlagStore.getValue(0, flowArgs[0])).append(ResourceCache.getString(ResourceCache.CONST_F)).toString(), null, false);
            ret = FlagStore.markUsed((byte) 0, flowArgs[0]);

            if (flowArgs.length > 1) {
                // Needs four arguments: levels to add, hero id, and 1 to announce.
                levelUp(0, flowArgs[1], flowArgs[2], flowArgs[3] == 1);
            }

            break;

        case 1:
            ret = FlagStore.markUsed((byte) 1, flowArgs[0]);
            showMessage(-1, 0, GameConfig.labels[5], null, false);

            if (flowArgs.length > 1) {
                // Restores the difference spendMoney held back when it started this flow.
                money += flowArgs[1];
            }

            break;
        }

        if (ret == 2) {
            showMessage(-1, 0, "开启功能失败!", null, false);
        } else if (ret == 3) {
            showMessage(-1, 0, "保存失败,请手动存档.", null, false);
        }

        flowStep = 8;
    }

    // 授权
    private void loadMemberData() {
        // A stored 9999 is read as 0 for both counters.
        SaveManager.readStoreString("member");
        int tmp_1 = SaveManager.readStoreInt("verify");
        memberPoints = tmp_1 != 9999 ? tmp_1 : 0;
        tmp_1 = SaveManager.readStoreInt("last");
        lastSave = tmp_1 != 9999 ? tmp_1 : 0;
    }

    private void saveMemberData() {
        SaveManager.writeIntStore(memberPoints, "verify", true);
    }

    /**
     * Adds to the persistent trial counter and writes it straight back to the store.
     */
    private void addTrialUsage(int maxUse) {
        trialCount = trialCount + maxUse;
        saveLimit();
    }

    /**
     * Static so isTrialOver can read it; loadLimit fills it when the game-mode constructor runs.
     */
    private static int trialCount = 0;

    private static void loadLimit() {
        int tmp_1 = SaveManager.readStoreInt("limit");
        trialCount = tmp_1 != 9999 ? tmp_1 : 0;
    }

    private static void saveLimit() {
        SaveManager.writeIntStore(trialCount, "limit", true);
    }

    private static boolean isTrialOver() {
        // Outside trial mode the limit never applies.
        if (GameConfig.trialMode && trialCount >= GameConfig.limitA) {
            return true;
        }
        return false;
    }

    // RC4 初始化
    private final byte[] rc4State = new byte[256];
    private int rc4X;
    private int rc4Y;

    /**
     * RC4 key schedule: identity permutation, then 256 swaps driven by the key bytes repeated
     * cyclically; the & 0xFF keeps j in 0 to 255 despite signed bytes. The stream indices are
     * reset for rc4Crypt.
     */
    private void initRc4(byte[] paramArrayOfByte) {
        int i = 0;
        int j = 0;
        for (i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        j = 0;
        for (i = 0; i < 256; i++) {
            j = j + rc4State[i] + paramArrayOfByte[i % paramArrayOfByte.length] & 0xFF;
            byte local1 = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = local1;
        }
        rc4X = 0;
        rc4Y = 0;
    }

    // SHA-1 摘要
    private int digestH0;

    private int digestH1;

    private int digestH2;

    private int digestH3;

    private int digestH4;

    /**
     * Counts bits, not bytes: each block adds 512.
     */
    private long byteCount;

    private int bufferedBytes;

    private byte[] block;

    private int[] words;

    /**
     * Loads the SHA-1 initial chaining values and fresh block and word buffers; must run before
     * each digest because finishDigest nulls those buffers.
     */
    private final void resetDigest() {
        digestH0 = 1732584193;
        digestH1 = -271733879;
        digestH2 = -1732584194;
        digestH3 = 271733878;
        digestH4 = 0;
        byteCount = 0L;
        bufferedBytes = 0;
        digestH4 = -1009589776;
        block = new byte[64];
        words = new int[80];
    }

    /**
     * Big-endian store; 0x01020304 becomes bytes 01 02 03 04.
     */
    private static void writeInt(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        paramArrayOfByte[paramInt1] = (byte) (paramInt2 >>> 24);
        paramArrayOfByte[(paramInt1 + 1)] = (byte) (paramInt2 >>> 16);
        paramArrayOfByte[(paramInt1 + 2)] = (byte) (paramInt2 >>> 8);
        paramArrayOfByte[(paramInt1 + 3)] = (byte) paramInt2;
    }

    /**
     * Compresses one 64-byte block: 16 big-endian words are expanded to 80 with a rotate-left by
     * one, then four groups of 20 rounds use the SHA-1 functions and constants.
     */
    private void digestBlock(byte[] paramArrayOfByte, int paramInt) {
        int[] arrayOfInt = words;
        int i = 0;
        int j = paramInt;
        while (i < 16) {
            // The leading byte needs no mask because shifting it left by 24 drops its
            // sign-extended bits.
            arrayOfInt[i] = ((paramArrayOfByte[j] << 24) | ((paramArrayOfByte[(j + 1)] & 0xFF) << 16)
                    | ((paramArrayOfByte[(j + 2)] & 0xFF) << 8) | (paramArrayOfByte[(j + 3)] & 0xFF));

            i++;
            j += 4;
        }
        for (i = 16; i < 80; i++) {
            int k = arrayOfInt[(i - 3)] ^ arrayOfInt[(i - 8)] ^ arrayOfInt[(i - 14)] ^ arrayOfInt[(i - 16)];
            arrayOfInt[i] = (k << 1 | k >>> 31);
        }
        int a = digestH0;
        int b = digestH1;
        int c = digestH2;
        int d = digestH3;
        int e = digestH4;
        int t;
        for (t = 0; t < 20; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + arrayOfInt[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 40; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + arrayOfInt[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 60; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + arrayOfInt[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; t < 80; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + arrayOfInt[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        digestH0 += a;
        digestH1 += b;
        digestH2 += c;
        digestH3 += d;
        digestH4 += e;

        byteCount += 512L;
    }

    /**
     * Pads with 0x80, zeroes up to byte 56, and writes the 64-bit bit length big-endian, then
     * outputs the five words. With 56 or more bytes buffered an extra block is needed; 55 fit in
     * one, and 3 bytes give a length of 24.
     */
    private final void finishDigest(byte[] paramArrayOfByte, int paramInt) {
        byte[] arrayOfByte = block;
        if (arrayOfByte != null) {
            int i = bufferedBytes;
            long l = byteCount + (i << 3);
            arrayOfByte[(i++)] = -128;
            if (i > 56) {
                while (i < 64) {
                    arrayOfByte[(i++)] = 0;
                }
                digestBlock(arrayOfByte, 0);
                i = 0;
            }
            for (; i < 56; i++) {
                arrayOfByte[i] = 0;
            }
            writeInt(arrayOfByte, 56, (int) (l >> 32));
            writeInt(arrayOfByte, 60, (int) l);
            digestBlock(arrayOfByte, 0);
            // Dropping the buffers means a second call only rewrites the output words.
            block = null;
            words = null;
        }
        writeInt(paramArrayOfByte, paramInt, digestH0);
        writeInt(paramArrayOfByte, paramInt + 4, digestH1);
        writeInt(paramArrayOfByte, paramInt + 8, digestH2);
        writeInt(paramArrayOfByte, paramInt + 12, digestH3);
        writeInt(paramArrayOfByte, paramInt + 16, digestH4);
    }

    private final byte[] getDigest() {
        byte[] arrayOfByte = new byte[20];
        finishDigest(arrayOfByte, 0);
        

        return arrayOfByte;
    }

    /**
     * Completes a partial block first, hashes full 64-byte blocks straight from the input, and
     * buffers the rest; 10 buffered plus 100 new bytes hashes one block with 54 and keeps 46.
     */
    private final void digestUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        if (bufferedBytes > 0) {
            int i = 64 - bufferedBytes;
            if (paramInt2 >= i) {
                System.arraycopy(paramArrayOfByte, paramInt1, block, bufferedBytes, i);
                digestBlock(block, 0);
                bufferedBytes = 0;
                paramInt1 += i;
                paramInt2 -= i;
            }
        }
        while (paramInt2 >= 64) {
            digestBlock(paramArrayOfByte, paramInt1);
            paramInt1 += 64;
            paramInt2 -= 64;
        }
        System.arraycopy(paramArrayOfByte, paramInt1, block, bufferedBytes, paramInt2);
        bufferedBytes += paramInt2;
    }


    // 解密
    private byte magic = 2;

    /**
     * XORs src with the RC4 keystream into dst, continuing from the saved indices so successive
     * calls form one stream.
     */
    private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        int x = rc4X;
        int y = rc4Y;
        for (int i = 0; i < len; i++) {
            x = x + 1 & 0xFF;
            y = y + rc4State[x] & 0xFF;
            byte tmp = rc4State[x];
            rc4State[x] = rc4State[y];
            rc4State[y] = tmp;
            dst[(dstOff + i)] = (byte) (src[(srcOff + i)] ^ rc4State[(rc4State[x] + rc4State[y] & 0xFF)]);
        }
        rc4X = x;
        rc4Y = y;
    }

    /**
     * Layout: byte 0 format, bytes 1 to 7 mixed into the key, then ciphertext. After deciphering,
     * SHA-1 of the 8 header bytes plus all but the last 20 deciphered bytes must equal those 20.
     * Bytes 0 to 3 give the output length, bytes 4 to 7 must be -1, and the payload follows. Any
     * mismatch throws IllegalArgumentException.
     */
    private byte[] decryptData(byte[] key, byte[] in) {
        int i = in.length;
        // 36 is the smallest input: 8 header bytes, two 4-byte fields and a 20-byte digest.
        if ((i < 36) || (in[0] != magic)) {
            throw new IllegalArgumentException();
        }
        resetDigest();
        digestUpdate(in, 1, 7);
        digestUpdate(key, 0, key.length);
        // The RC4 key is SHA-1 of header bytes 1 to 7 followed by the caller's key.
        initRc4(getDigest());
        byte[] tmp = new byte[i - 8];
        rc4Crypt(in, 8, tmp, 0, i - 8);
        resetDigest();
        digestUpdate(in, 0, 8);
        digestUpdate(tmp, 0, i - 28);
        byte[] tmp_1 = getDigest();
        for (int j = 0; j < 20; j++) {
            if (tmp_1[j] != tmp[(i - 28 + j)]) {
                throw new IllegalArgumentException();
            }
        }
        int j = readInt(tmp, 0);
        int k = readInt(tmp, 4);
        byte[] retArray = new byte[j];
        if (k == -1) {
            System.arraycopy(tmp, 8, retArray, 0, i - 36);
        } else {
            throw new IllegalArgumentException();
        }
        return retArray;
    }

    private static int readInt(byte[] paramArrayOfByte, int paramInt) {
        return ((paramArrayOfByte[paramInt] & 0xFF) << 24 | (paramArrayOfByte[(paramInt + 1)] & 0xFF) << 16
                | (paramArrayOfByte[(paramInt + 2)] & 0xFF) << 8 | paramArrayOfByte[(paramInt + 3)] & 0xFF);
    }

    // data stuff
    private int decodedCount = 0;
    private static String[] strings = new String[20];
    private static byte[] data = new byte[4568];
    private static int verified = 0;

    static {
        // Fills data from the bundled resource at class load; any exception is swallowed, and
        // loadStrings then fails and ends the MIDlet.
        try {
            InputStream is = "".getClass().getResourceAsStream("/_bb");
            is.read(data);
            is.close();
        } catch (Exception ex) {
        }
    }

    // 校验常量
    private static int checkConst0 = -746064438;

    private static long checkConst1 = -1597112596L;

    private static int checkConst2 = 19526;

    private static long checkConst3 = 2041162680L;

    private static int checkConst4 = 163930757;

    private static long checkConst5 = -118880052L;

    private static int checkConst6 = -2125584492;

    private static long checkConst7 = 1333439271L;

    private static int checkConst8 = -126577053;

    private static long checkConst9 = -2125584492L;

    private static int checkConst10 = 2080603819;

    private static long checkConst11 = 1610905478L;

    private static int checkConst12 = 466603310;

    private static long checkConst13 = 1249314696L;

    private static int checkConst14 = 987902690;

    private static long checkConst15 = -1480140048L;

    private static int checkConst16 = -745015639;

    private static long checkConst17 = 2041371898L;

    private static int checkConst18 = -1357843586;

    private static long checkConst19 = 2041371898L;

    /**
     * Splash time accumulated by run, also subtracted in the checkIntegrity methods.
     */
    private static long ticks;

    private static MIDlet midlet;

    // 读取数据
    private byte[] decryptResource() {
        // Builds a 16-byte key from two decoded 8-character strings and decrypts data; any failure
        // returns null.
        try {
            byte[] arrayOfByte1 = new byte[16];
            byte[] arrayOfByte2 = decodeString("283fc47?").getBytes();
            System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 0, 8);
            arrayOfByte2 = decodeString("6c5ab228").getBytes();
            System.arraycopy(arrayOfByte2, 0, arrayOfByte1, 8, 8);
            arrayOfByte2 = decryptData(arrayOfByte1, data);
            
            return arrayOfByte2;
        } catch (Exception ex) {
        }
        return null;
    }

    // application stuff
    public void startGame() throws Exception {
        ((GameMIDlet) midlet).create();
        ((GameMIDlet) midlet).resume();
    }

    /**
     * Splash-mode constructor: 64 ms frames until 2048 accumulated, so 32 shown frames, before the
     * MIDlet is started.
     */
    public GameScreen(MIDlet m, int hint) {
        frameDelay = 64;
        maxTicks = 2048L;
        ticks = 0L;
        midlet = m;
        loadStrings();
        Display.getDisplay(midlet).setCurrent(this);
    }

    private void idleFrame() {
    }

    /**
     * While the canvas is hidden the loop spins without advancing ticks. Each shown frame paints
     * synchronously, sleeps out the rest of frameDelay, and adds frameDelay whatever time actually
     * passed. When the phase ends, verified is raised and the MIDlet started, with errors ignored.
     */
    public void run() {
        while (ticks < maxTicks) {
            if (!isShown()) {
                continue;
            }
            long startTime = System.currentTimeMillis();
            idleFrame();
            repaint();
            serviceRepaints();
            int actualDelay = (int) (System.currentTimeMillis() - startTime);
            if (actualDelay < frameDelay) {
                try {
                    Thread.sleep(frameDelay - actualDelay);
                } catch (Exception e) {
                }
                ticks += frameDelay;
            } else {
                ticks += frameDelay;
            }
        }
        markTrusted();
        try {
            startGame();
        } catch (Exception ex) {
        }
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * Until verified, each paint transforms one more strings entry and draws the splash centred on
     * black; afterwards it draws nothing.
     */
    public void paint(Graphics g) {
        if (verified < 1) {
            if (decodedCount < strings.length) {
                strings[decodedCount] = decodeString(strings[decodedCount]);
                decodedCount++;
            }
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x00ffffff);
            if (splash != null) {
                g.drawImage(splash, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }
    }

    public static boolean checkIntegrity0() {
        // True when the constant differs from hashString of entry 8 minus ticks; the two siblings
        // below do the same for entries 2 and 15.
        return checkConst8 != hashString(strings[8]) - ticks;
    }

    public static boolean checkIntegrity1() {
        return checkConst2 != hashString(strings[2]) - ticks;
    }

    public static boolean checkIntegrity2() {
        return checkConst15 != hashString(strings[15]) - ticks;
    }

    // utils
    private static final void DrawEffect(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2) {
        // Outlined text: black copies offset one pixel up, left, right and down, then white on
        // top; anchor 20 is Graphics.TOP | Graphics.LEFT.
        paramGraphics.setColor(0);
        paramGraphics.drawString(paramString, paramInt1, paramInt2 - 1, 20);
        paramGraphics.drawString(paramString, paramInt1 - 1, paramInt2, 20);
        paramGraphics.drawString(paramString, paramInt1 + 1, paramInt2, 20);
        paramGraphics.drawString(paramString, paramInt1, paramInt2 + 1, 20);
        paramGraphics.setColor(16777215);
        paramGraphics.drawString(paramString, paramInt1, paramInt2, 20);
    }

    // 仅在校验通过后可用
    public static long currentTime() {
        if (verified < 1) {
            return 0;
        }
        return System.currentTimeMillis();
    }

    /**
     * Null until verified; with a class the name is resolved through it, otherwise a leading slash
     * is added so "a.png" becomes "/a.png".
     */
    public static InputStream openResource(Class paramClass, String alias) {
        if (verified < 1) {
            return null;
        }
        if (paramClass != null) {
            return paramClass.getResourceAsStream(alias);
        }
        if (!alias.startsWith("/")) {
            alias = new StringBuffer().append("/").append(alias).toString();
        }
        return "".getClass().getResourceAsStream(alias);
    }

    /**
     * Null when the display has nothing current or before verified is raised.
     */
    public static Displayable currentDisplayable() {
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        }
        if (verified < 1) {
            return null;
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Raises the counter read by paint, currentTime, openResource and currentDisplayable; any
     * value of 1 or more opens them.
     */
    private void markTrusted() {
        verified++;
    }
}
