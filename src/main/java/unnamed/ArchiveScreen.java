/*
 * Runs the title screen in three stages. Once per run, while the static gameStarted flag is false,
 * it shows a two-choice sound prompt. It then shows a scrolling backdrop with a blinking hint
 * until any key is pressed, and after that a menu with several levels. update() advances
 * frameCounter and sends input either to soundMenu or to handleSelection. render() draws the layer
 * that matches the stage, and the Menu calls renderOverlay and isLevelShown back while it draws.
 * Cases 0 to 4 in handleSelection treat entries of the five lists given to mainMenu, in the same
 * order the lists are passed.
 */
package unnamed;

import engine.GameMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ArchiveScreen extends Screen {

    // ===================== 菜单数据 =====================

    /** 主菜单条目 */
    private Vector mainEntries = new Vector();

    /** 存档档位选项（存档1/2/3） */
    private Vector archiveItems = new Vector();

    /** 主菜单顶栏标签 */
    private Vector menuItems = new Vector();

    /** 音量选项（关闭/较小/较大） */
    private Vector volumeOptions = new Vector();

    /** 代理选项（直连/代理） */
    private Vector proxyOptions = new Vector();

    /** 顶栏标签条目 */
    private final ItemEntry headerItem = new ItemEntry(
            ResourceCache.getString(ResourceCache.HEADER_TEXT),
            ResourceCache.getString(ResourceCache.HEADER_TEXT),
            -1);

    // ===================== 菜单实例 =====================

    /** 主菜单：主菜单条目、存档档位、顶栏标签、音量选项、代理选项 */
    private Menu mainMenu = new Menu(
            new Vector[]{mainEntries, archiveItems, menuItems, volumeOptions, proxyOptions},
            new int[][]{
                // 主菜单条目
                {104, 3, 0, 1, 0, -1, -1, 0},
                // 存档档位
                {0x38 + 0x3 * Constants.fontSize, 3, 0, 1, 0, -1, -1, 0x35},
                // 顶栏标签
                {0x78, 1, 0, 1, 1, -1, -1, 0},
                // 音量选项
                {Constants.fontSize * 3, 3, 0, 1, 1, -1, -1, 0x15},
                // 代理选项
                {Constants.fontSize * 3, 2, 0, 1, 1, -1, -1, 0x15},
            });

    // ===================== 滚动文本状态 =====================

    /** 滚动移动计数器 */
    private int moveCounter = 0;

    /** 当前文本滚动 Y 偏移 */
    private int scrollY;

    /** 文本滚动方向（1 / -1，0 表示不滚动） */
    private int scrollDirection;

    /** 文本绘制计数 */
    private int pendingState;

    /** 滚动文本内容 */
    private String title = GameConfig.helpText;

    // ===================== 音频设置菜单 =====================

    /** 音频设置菜单的选项列表 */
    private Vector soundOptions = new Vector();

    /** 音频设置菜单：进入游戏前的声音开关界面 */
    private Menu soundMenu = new Menu(new Vector[]{soundOptions},
            new int[][]{{Constants.fontSize * 4 + 8, 2, 0, 1, 1, -1, -1, 0x15}});

    /** 全局帧计数器 */
    private int frameCounter;

    /** 声音设置是否已完成 */
    private static boolean gameStarted = false;

    /** 是否已按键进入主菜单 */
    private boolean menuShown = false;

    // ===================== 场景背景 =====================

    /** 滚动背景 X 偏移 */
    private int bgOffset = 0;
    /** 滚动背景绘制 Y 坐标 */
    private int bgY = 60;
    /** 背景移动速度 */
    private int scrollSpeed = 1;
    /** 背景每移动一次间隔的帧数 */
    private int scrollPeriod = 2;
    /** 当前帧计数 */
    private int scrollTick = 0;

    /** 主菜单条目图标索引（每项两个，奇偶位置互换） */
    private byte[] iconIndexes;

    /**
     * Field initializers run before this body, so mainMenu already holds these same Vector objects
     * while they are still empty. Each fill below therefore shows up in the menu without being
     * passed again.
     */
    public ArchiveScreen(GameScreen game) {
        super(game);

        // 初始化主菜单条目
        SaveManager.fillMenuItems(mainEntries, GameConfig.entryNames, null, GameConfig.entryFirst);

        // 初始化主菜单条目图标索引
        iconIndexes = new byte[mainEntries.size() * 2];
        // Swaps each pair of icon indexes. With three entries the array becomes {1,0,3,2,5,4}.
        for (int i = 0; i < mainEntries.size(); i++) {
            iconIndexes[i * 2 + 1] = (byte)(i * 2);
            iconIndexes[i * 2]     = (byte)(i * 2 + 1);
        }

        // 初始化存档档位选项（存档一/二/三）
        SaveManager.fillMenuItems(archiveItems, new String[]{"存档一", "存档二", "存档三"}, null, null);

        // 有存档记录的档位显示存档时间
        for (int i = 0; i < 3; i++) {
            // Loop index 0 to 2 maps to SaveManager slot numbers 1 to 3. This relies on
            // archiveItems holding the three entries filled just above.
            ItemEntry slot = (ItemEntry) archiveItems.elementAt(i);
            // A timestamp above zero marks a slot that has a save, and only those slots get a time
            // label in place of the plain name.
            if (SaveManager.getTimestamp(i + 1) > 0L) {
                slot.description = SaveManager.getTimeLabel(i + 1);
                slot.setValue((byte)3, 10);
            }
        }

        // 初始化顶栏标签
        headerItem.nextList = -1;
        menuItems.addElement(headerItem);

        // 初始化音量选项（关闭/较小/较大）
        SaveManager.fillMenuItems(volumeOptions, new String[]{"关闭", "较小", "较大"}, null, null);

        // 初始化代理选项（直连/代理）
        SaveManager.fillMenuItems(proxyOptions, new String[]{"直连", "代理"}, null, null);

        // 音频设置菜单选项（开启/关闭声音）
        SaveManager.fillMenuItems(soundOptions, new String[]{"开启声音", "关闭声音"}, null, null);
        // Preselects "关闭声音" (index 1) when the stored volume is zero, and "开启声音" (index 0)
        // otherwise.
        int soundDefault = (GameCanvas.volumeLevel == 0) ? 1 : 0;
        soundMenu.setSavedIndex(0, soundDefault);
    }

    /**
     * 界面激活/停用回调。
     *
     * @param active true=切入此界面，false=切出
     */
    public final void onActiveChanged(boolean active) {
        if (active) {
            // 若存在存档记录，主菜单默认选中第二项
            if (SaveManager.readStoreBytes("record1") != null
                    || SaveManager.readStoreBytes("record2") != null
                    || SaveManager.readStoreBytes("record3") != null) {
                // Any one of the three record stores existing is enough to move the default
                // selection from the first main entry to the second.
                mainMenu.setSavedIndex(0, 1);
            }
            KeyState.clearAll();
            frameCounter = 0;
            // On the very first entry no music starts here, because update() starts it only once
            // the sound prompt is answered.
            if (ArchiveScreen.gameStarted) {
                MusicPlayer.play("0.mid", -1);
            }
            // The screen buffer is freed and a collection is requested before the label buffer is
            // ensured, so both buffers need not be held at the same time. Leaving the screen does
            // the reverse.
            ScreenRenderer.releaseScreenBuffer();
            System.gc();
            ScreenRenderer.ensureLabelBuffer();
            menuShown = false;
            return;
        }
        // 切出：停止音乐，释放本界面使用的图片
        MusicPlayer.release();
        // Leaving the screen marks the prompt as done even if it was never answered, so it is not
        // shown again during this run.
        ArchiveScreen.gameStarted = true;
        KeyState.clearAll();
        ScreenRenderer.releaseLabelBuffer();
        ResourceCache.unloadSprite(ResourceCache.TITLE_BACKGROUND);
        ResourceCache.unloadSprite(ResourceCache.TITLE_BACKGROUND);
        ResourceCache.unloadSprite(ResourceCache.TITLE_ANIMATION_LEFT);
        ResourceCache.unloadSprite(ResourceCache.TITLE_ANIMATION_RIGHT);
        ResourceCache.unloadSprite(ResourceCache.TITLE_PRESS_HINT);
        ResourceCache.unloadSprite(ResourceCache.TITLE_SUBTITLE);
        ResourceCache.unloadSprite(ResourceCache.TITLE_LOGO);
        ResourceCache.unloadSprite(ResourceCache.TITLE_MENU_LABELS);
        System.gc();
        ScreenRenderer.createScreenBuffer();
    }

    /**
     * 每帧逻辑更新。
     * 声音设置未完成时处理音频设置菜单；完成后处理主菜单输入。
     */
    public final void update() {
        // frameCounter drives the blink timing in render and the input delay in handleSelection.
        frameCounter++;

        if (!ArchiveScreen.gameStarted) {
            // 音频设置阶段
            if (game.isDialogDone()) {
                int selected = soundMenu.handleInput();
                int state = soundMenu.getState(0, (byte)1);

                // The code goes on only when the result is 2 or higher. Lower values mean no
                // decision has been made yet.
                if (selected < 2) return;

                // Only a confirm on option 0 turns sound on; any other confirmed choice takes the
                // off branch. Example: with volumeLevel 0, the level is raised to 1 and setVolume
                // receives 33.
                if (selected == 2 && state == 0) {
                    // 选择"开启声音"：若原音量为零，恢复为最低音量
                    if (GameCanvas.volumeLevel == 0) GameCanvas.volumeLevel = 1;
                    MusicPlayer.setVolume(GameCanvas.volumeLevel * 33);
                } else {
                    // 选择"关闭声音"
                    MusicPlayer.setVolume(0);
                    GameCanvas.volumeLevel = 0;
                }

                ArchiveScreen.gameStarted = true;
                MusicPlayer.play("0.mid", -1);
                // Clears keys so the press that answered the prompt is not read again by the
                // firstPressed check on the next pass.
                KeyState.clearAll();
            }
            return;
        }

        // 等待用户按键确认后才进入主菜单
        if (!menuShown) {
            // -1 means no key. Resetting frameCounter restarts the delay that handleSelection
            // waits out.
            if (KeyState.firstPressed() != -1) {
                menuShown = true;
                frameCounter = 0;
            }
            return;
        }

        handleSelection();
    }

    /**
     * 处理主菜单输入。
     * 深度为 0 时开启 repeatEnabled，否则关闭；
     * 再按当前深度的动作类型分派处理。
     */
    private void handleSelection() {
        // Input is ignored until frameCounter, counted from the key press that opened the menu,
        // exceeds the width of labelCodes. This gives the label strip time to play.
        if (!game.isDialogDone() || frameCounter <= ScreenRenderer.codesWidth(ScreenRenderer.labelCodes)) return;

        // Key repeat is allowed only on the top level.
        if (mainMenu.depth == 0) mainMenu.repeatEnabled = true;
        else mainMenu.repeatEnabled = false;

        int selected   = mainMenu.handleInput();
        int level      = mainMenu.depth;
        // Type and argument of the entry selected at the current depth decide the action.
        int actionType = mainMenu.getState(level, (byte)0);
        int actionArg  = mainMenu.getState(level, (byte)1);

        switch (actionType) {

            case 0 : // 主菜单条目
                if (selected == 2) {
                    // entrySecond turns the entry's argument into a command number.
                    switch (GameConfig.entrySecond[actionArg]) {
                        case 1 :  // 清零时间基准并触发脚本 0
                            SaveManager.setElapsedBase(0L);
                            game.queueArgs(new String[]{"trigger", "0"}, false);
                            return;
                        case 2 :  // 跳至存档档位列表
                            // Preselects a slot from getTimestamp(0) minus one. For example, 2
                            // selects index 1, the second slot. The long is narrowed to int before
                            // the subtraction.
                            mainMenu.setSavedIndex(1, (int) SaveManager.getTimestamp(0) - 1);
                            return;
                        case 3 :  // 音量设置：选中当前音量
                            mainMenu.setSavedIndex(3, GameCanvas.volumeLevel);
                            return;
                        case 9 :
                            pendingState = 1;
                            return;
                        case 10:  // 打开外部链接，成功后等待 1 秒并退出游戏
                            // Exit happens only when openUrl returns true. The one-second sleep
                            // blocks this update pass before exiting.
                            if (GameMIDlet.openUrl(GameConfig.helpUrl)) {
                                try { Thread.sleep(1000L); } catch (Exception e) {}
                                game.exitGame();
                            }
                            return;
                        case 11: // 退出游戏
                            game.exitGame();
                            return;
                        default:
                            return;
                    }
                }
                break;

            case 1 : // 存档档位：读取存档并显示结果
                if (selected == 2) {
                    // Slot numbers start at 1, so argument 0 loads slot 1. A message is shown only
                    // when a non-null name comes back.
                    String profileName = SaveManager.loadSlot(actionArg + 1, (DataInputStream) null);
                    if (profileName != null) {
                        game.showMessage(-1, 0, profileName, null, true);
                    }
                    return;
                }
                break;

            case 2 : // 滚动文本：按键 2/3 决定滚动方向
                // A new press sets moveCounter to 3, and the increment below makes it 4, so
                // drawScrollList scrolls at once and sets it back to 1. If the key is still
                // pressed on the next pass, moveCounter is non-zero, so the direction is cleared
                // and the counter reset to 0. A held key therefore scrolls on every other pass.
                if (KeyState.isPressed(2) && moveCounter == 0) {
                    scrollDirection = 1;
                    moveCounter = 3;
                } else if (KeyState.isPressed(3) && moveCounter == 0) {
                    scrollDirection = -1;
                    moveCounter = 3;
                } else {
                    scrollDirection = 0;
                }
                if (scrollDirection != 0) {
                    moveCounter++;
                    pendingState = 2;
                } else {
                    moveCounter = 0;
                }
                if (selected == 2) {
                    mainMenu.pendingSteps = 1;
                    return;
                }
                break;

            case 3 : // 音量选项确认
                if (selected == 2) {
                    // Argument 0 to 2 gives a volume of 0, 33 or 66. The music is played again
                    // after the change, and the level is stored for later sessions of this screen.
                    MusicPlayer.setVolume(actionArg * 33);
                    MusicPlayer.play("0.mid", -1);
                    GameCanvas.volumeLevel = actionArg;
                    mainMenu.pendingSteps = 1;
                    return;
                }
                break;

            case 4 : // 代理选项
                if (selected == 2) {
                    GameCanvas.soundOn = (actionArg != 0);
                    mainMenu.pendingSteps = 1;
                }
                break;
        }
    }

    /**
     * 每帧渲染入口：
     *   1. 黑色全屏背景
     *   2. 声音设置未完成：绘制音频设置菜单和闪烁提示文字
     *   3. 否则绘制背景，进入主菜单后再绘制主菜单
     * @param g 绘图上下文
     */
    public final void render(Graphics g) {
        // The clip is reset to the full screen before filling, so a clip left by earlier drawing
        // cannot shrink the black clear.
        g.setColor(0);
        g.setClip(0, 0, Constants.screenWidth, Constants.screenHeight);
        g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);

        // ---- 声音设置未完成：绘制音频设置菜单 ----
        if (!ArchiveScreen.gameStarted) {
            ScreenRenderer.beginTranslated(g, 0, false);
            soundMenu.render(this, g);
            ScreenRenderer.endTranslated(g);
            g.setColor(0xffffff);
            String promptText = ResourceCache.getString(ResourceCache.CONST_AD);
            // 每隔 10 帧闪烁提示文字
            if (frameCounter % 10 != 0) {
                // Centred horizontally, and placed 10 pixels below the bottom of the sound menu's
                // box.
                ScreenRenderer.drawWrappedText(promptText, 0, 0, 0, g,
                        (Constants.screenWidth - ScreenRenderer.textWidth(promptText)) / 2,
                        soundMenu.textY + soundMenu.boxHeight + 10,
                        Constants.textStyle);
            }
            return;
        }

        drawBackground(g);

        // Before the first key press only the backdrop and its hint are drawn.
        if (menuShown) {
            ScreenRenderer.beginTranslated(g, 0, false);
            mainMenu.render(this, g);
            ScreenRenderer.endTranslated(g);
        }

    }

    /**
     * 绘制背景：上下两块纯色、水平循环滚动的背景图、两张固定图片，
     * 未进入主菜单时再绘制闪烁提示条。
     */
    private void drawBackground(Graphics g) {
        // With an odd height, the two halves cover one row less than the screen. For example, 321
        // gives 160 + 160 rows, so the last row keeps the black fill from render.
        int screenHalf = Constants.screenHeight / 2;
        // 上半纯色
        g.setColor(0xf9f8f0);
        g.fillRect(0, 0, Constants.screenWidth, screenHalf);
        // 下半纯色
        g.setColor(0xd6dfc3);
        g.fillRect(0, screenHalf, Constants.screenWidth, screenHalf);

        // 循环滚动的背景图
        Sprite background;
        background = ResourceCache.loadSprite(ResourceCache.TITLE_BACKGROUND);
        background.draw(g, bgOffset, bgY);
        int bgWidth = background.width;
        // A second copy is drawn once the first one's right edge moves inside the screen. For
        // example, with an image 400 wide and a screen 240 wide, an offset below -160 leaves a gap
        // that the copy at 400 + offset fills.
        if (bgOffset < -(bgWidth - Constants.screenWidth)) {
            background.draw(g, bgWidth + bgOffset, bgY);
        }
        // The scroll state advances here in drawing, not in update. The image moves scrollSpeed
        // pixels every scrollPeriod frames, 1 pixel every 2 frames by default. It jumps back to 0
        // after moving a full width, which is where the second copy stood, so the loop shows no
        // seam.
        if (++scrollTick >= scrollPeriod) {
            bgOffset -= scrollSpeed;  // 向左滚动
            if (bgOffset <= -bgWidth) bgOffset = 0;  // 滚过一整张图后循环
            scrollTick = 0;
        }

        Sprite sprite2;
        sprite2 = ResourceCache.loadSprite(ResourceCache.TITLE_LOGO);
        sprite2.draw(g, 24, 6);

        Sprite sprite3;
        sprite3 = ResourceCache.loadSprite(ResourceCache.TITLE_SUBTITLE);
        sprite3.draw(g, 37, 34);

        // 未进入主菜单时：每隔 20 帧闪烁的提示条
        if (!menuShown && frameCounter % 20 != 0) {
            Sprite sprite4;
            sprite4 = ResourceCache.loadSprite(ResourceCache.TITLE_PRESS_HINT);
            sprite4.draw(g, (Constants.screenWidth - sprite4.width) / 2, Constants.screenHeight - 27);
        }
    }

    /**
     * 菜单绘制钩子：
     *   动作0 → drawPreview()     存档预览
     *   动作2 → drawScrollList()  滚动文字
     *   其他  → false（使用默认渲染）
     *
     * @param g     绘图上下文
     * @param level 菜单深度
     * @return true = 已自行绘制；false = 未处理
     */
    public final boolean renderOverlay(Graphics g, int level) {
        // Returns false at any level while the sound prompt is still open, so soundMenu is drawn
        // without these overlays.
        if (!ArchiveScreen.gameStarted) return false;
        int actionType = mainMenu.getState(level, (byte)0);
        switch (actionType) {
            case 0:
                drawPreview(g);
                return true;
            case 2:
                drawScrollList(g);
                return true;
            default:
                return false;
        }
    }

    /**
     * 绘制滚动文字（动作2）。
     * 文字内容来自 title 字段；moveCounter 超过 3 时按 scrollDirection 滚动，
     * 滚动范围限制在文字总高度内。
     */
    private void drawScrollList(Graphics g) {
        // Drawing happens outside the menu's translated state, and that state is restored at the
        // end so the Menu's own drawing can carry on.
        ScreenRenderer.endTranslated(g);
        int visibleBottom = Constants.screenHeight - 16;
        // visibleRows counts the full lines that fit above a 16-pixel bottom margin.
        int visibleRows = visibleBottom / Constants.lineHeight;
        pendingState = 1;

        // scrollY is counted in lines, since it is compared with row counts. It is passed negated,
        // and the call returns the total number of lines in the text.
        int totalLines = ScreenRenderer.drawTextBox(
                g, 0, 0, Constants.screenWidth, Constants.screenHeight, title, -scrollY);

        // 按键持续超过 3 帧后才滚动
        if (moveCounter > 3) {
            scrollY += scrollDirection;
            // Keeps scrollY between visibleRows - totalLines and 0. For example, 18 visible rows
            // and 30 lines give -12 to 0. When the text fits on the screen, the lower bound is
            // positive, and the second check then forces scrollY to 0.
            if (scrollY < visibleRows - totalLines) scrollY = visibleRows - totalLines;
            if (scrollY > 0) scrollY = 0;
            moveCounter = 1;
        }
        if (pendingState > 0) pendingState--;

        ScreenRenderer.beginTranslated(g, 0, false);
    }

    /**
     * 当前菜单深度是否为指定深度。
     */
    public final boolean isLevelShown(int level) {
        // True only for the depth the menu currently shows.
        if (level == mainMenu.depth) {
            return true;
        }
        return false;
    }

    /**
     * 绘制主菜单条目预览（动作0）：条目图标条，
     * 帧数足够后再绘制两组每 8 帧切换一次的动画帧。
     */
    private void drawPreview(Graphics g) {
        ScreenRenderer.endTranslated(g);
        // Uses the level-0 argument and scroll start, so the strip follows the top-level selection
        // even when a deeper level is open.
        int index = mainMenu.getState(0, (byte)1);
        int scrollStart = mainMenu.getScrollStart(0);

        ScreenRenderer.drawLabelStrip(g, frameCounter, index, 36, 62, iconIndexes,
                ResourceCache.TITLE_MENU_LABELS, 0x14, 0, 0x08, 0x08, scrollStart);

        // The animation sprites appear only after the label strip has had labelCodesWidth frames.
        // The phase cycles 0 to 3: for example, frame 45 gives 45 / 8 = 5, and 5 % 4 = 1. Both
        // sprites share this phase.
        if (frameCounter > ScreenRenderer.labelCodesWidth()) {
            int phase = frameCounter / 8 % 4;  // 每 8 帧一个 phase，共 4 phase

            Sprite sprite2;
            sprite2 = ResourceCache.loadSprite(ResourceCache.TITLE_ANIMATION_LEFT);
            sprite2.drawFrame(g, phase, 45, 115);

            Sprite sprite3;
            sprite3 = ResourceCache.loadSprite(ResourceCache.TITLE_ANIMATION_RIGHT);
            sprite3.drawFrame(g, phase, 120, 115);
        }

        ScreenRenderer.beginTranslated(g, 0, false);
    }

}
