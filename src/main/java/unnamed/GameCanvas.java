/*
 * Runs the MIDlet's single canvas: the constructor loads strings, game config and saved settings,
 * then starts a thread whose loop updates and repaints at targetFps until stop clears running.
 * screenState picks what is updated and painted: 0 ticks and draws a lazily created GameScreen, 1
 * shows a loading message, 2 a pause screen that waits for a key. hideNotify and showNotify pause
 * and resume the loop, clearing keys and pausing or restarting music; key events reach KeyState
 * only while not paused. Volume and sound flag persist as two bytes in the "config" store.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean ready;
	public static int volumeLevel = 2;
	public static boolean soundOn = true;
	private static GameCanvas instance = null;
	private GameScreen engine; // 游戏主画面实例
	public GameMIDlet midlet;
	private boolean running;
	private boolean paused = false;           // 是否处于暂停状态
	private byte screenState;                    // 当前显示的画面
	private int frameCounter; // 帧数计数器
	private int targetFps; // 目标帧率

	/**
	 * A second instance throws. loadConfig runs before setVolume so a stored volume applies; level
	 * 2 gives 80.
	 */
	public GameCanvas(GameMIDlet midlet) throws Exception {
		this.screenState = -1;
		this.targetFps = 1;
		if (instance != null)
			throw new RuntimeException();
		instance = this;
		this.midlet = midlet;
		setFullScreenMode(true);
		this.running = true;
		ResourceCache.loadStrings();
		GameConfig.load();
		Loader.initialize(midlet);
		GameCanvas.loadConfig();
		MusicPlayer.setVolume(volumeLevel * 40);
		SaveManager.verifyHooks();
		// State 0 and the real frame rate are set only after loading, and the thread starts last
		// so run sees them.
		this.screenState = 0;
		this.targetFps = Constants.defaultFps;
		new Thread(this).start();
	}

	public final void keyPressed(int key) {
		if (!this.paused) {
			KeyState.setKeyState(true, key);
		}
	}

	public final void keyReleased(int key) {
		if (!this.paused) {
			KeyState.setKeyState(false, key);
		}
	}

	public final void hideNotify() {
		this.paused = true;
		KeyState.clearAll();
		MusicPlayer.pause();
		this.setScreenState((byte) 2);
	}

	public final void showNotify() {
		this.paused = false;
		KeyState.clearAll();
		if (Loader.isInitialized()) {
			KeyState.clearAll();
			MusicPlayer.restart();
			if (this.engine != null) {
				this.engine.skipToEnd();
			}
			this.setScreenState((byte) 0);
			repaint();
			serviceRepaints();
		}
	}

	public final void run() {
		try {
			while (this.running) {
				if (!this.paused) {
					long startTime = GameScreen.currentTime();
					this.updateScreen();
					GameScreen.currentTime();
					this.repaint();
					this.serviceRepaints();
					GameScreen.currentTime();
					// Garbage collection is forced once every targetFps * gcInterval frames.
					if (++this.frameCounter == this.targetFps * Constants.gcInterval) {
						this.frameCounter = 0;
						System.gc();
					}
					// With targetFps 20 a frame is 50 ms; if update and paint took 30 ms,
					// sleepTime is 20 and the thread sleeps 13 ms.
					long frameTime = 1000 / this.targetFps;
					long sleepTime;
					// sleep out the rest of the frame, keeping a 7 ms margin
					if ((sleepTime = frameTime - GameScreen.currentTime() + startTime) - 7L > 0L) {
						try {
							Thread.sleep(sleepTime - 7L);
						} catch (Exception exception1) {
						}
					}
				} else {
					try {
						Thread.sleep(100L);
					} catch (Exception exception2) {
					}
				}
			}
		} catch (Exception _ex) {
		}
		// Reached when running is cleared or the loop throws; the MIDlet is then shut down.
		this.midlet.notifyDestroyed();
		this.midlet.destroyApp(true);
	}

	private void updateScreen() {
		switch (this.screenState) {
			case 0:
				if (this.engine == null)
					this.engine = new GameScreen(this);
				this.engine.tick();
				break;
			case 1:
				return;
			case 2:
				// State 2 only polls for the resume key.
				this.resumeGame();
				return;
		}
	}

	public final void paint(Graphics graphics) {
		graphics.setFont(Constants.gameFont);
		// The camera translate brackets the drawing of every state.
		ScreenRenderer.beginCameraTranslate(graphics);
		switch (this.screenState) {
			case 0:
				if (this.engine != null)
					this.engine.renderScene(graphics);
				break;
			case 1:
				drawLoading(graphics);
				break;
			case 2:
				this.drawPaused(graphics);
				break;
		}
		ScreenRenderer.endCameraTranslate(graphics);
		return;
	}

	public final void setScreenState(byte state) {
		this.screenState = state;
		repaint();
		serviceRepaints();
	}

	/**
	 * The next state-0 update builds a fresh GameScreen.
	 */
	public final void releaseEngine() {
		ResourceCache.clearAll();
		this.engine = null;
		System.gc();
	}

	private static void saveConfig() {
		SaveManager.writeStore(new byte[] { (byte) GameCanvas.volumeLevel,
				(byte) (GameCanvas.soundOn ? 1 : 0) },
				"config", true);
	}

	private static void loadConfig() {
		byte[] data;
		// Reads the two bytes in the order saveConfig writes them; a missing store keeps the
		// defaults.
		if ((data = SaveManager.readStoreBytes("config")) != null) {
			GameCanvas.volumeLevel = data[0];
			GameCanvas.soundOn = data[1] != 0;
		}
	}

	public final void stop() {
		this.running = false;
		GameCanvas.saveConfig();
	}

	private void resumeGame() {
		// Index 6 is the KeyState slot set by the left soft key, fire and their groups.
		if (KeyState.isPressed(6)) {
			KeyState.clearAll();
			MusicPlayer.restart();
			if (this.engine != null) {
				this.engine.skipToEnd();
			}
			this.setScreenState((byte) 0);
		}
	}

	private void drawPaused(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
		graphics.setColor(ScreenRenderer.textColor);
		// The two lines are centred vertically; the first is centred on four character widths, the
		// second on its measured width.
		int top = (Constants.screenHeight - 2 * Constants.lineHeight) / 2 + Constants.topMargin;
		int textW = ScreenRenderer.textWidth(ResourceCache
				.getString(ResourceCache.PAUSE_LINE_2));
		if (this.engine != null) {
			ScreenRenderer.drawWrappedText(
					ResourceCache.getString(ResourceCache.PAUSE_LINE_1), 0, 0, 1,
					graphics, (Constants.screenWidth - Constants.charWidth * 4) / 2, top, Constants.spacing);
			ScreenRenderer.drawWrappedText(ResourceCache
					.getString(ResourceCache.PAUSE_LINE_2), 0, 0, 1, graphics,
							(Constants.screenWidth - textW) / 2, top + Constants.lineHeight, Constants.spacing);
		}
	}

	private static void drawLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, Constants.screenWidth,  Constants.screenHeight);
		graphics.setColor(16777215);
		// Drawn near the bottom-right corner, three character widths plus 10 pixels in from the
		// right edge.
		graphics.drawString("\u8bfb\u53d6\u4e2d",
				Constants.screenWidth - Constants.charWidth * 3 - 10,
				Constants.screenHeight - Constants.lineHeight + Constants.topMargin - 3, 0);
	}
}
