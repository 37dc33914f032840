package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GameCanvas;
import unnamed.Constants;

public class GameMIDlet extends MIDlet {
	private static GameMIDlet instance;
	public GameCanvas canvas;

	public static int startCount = 0;

	/**
	 * Returns false when platformRequest throws, including the NullPointerException raised if
	 * registerInstance has not yet run.
	 */
	public static boolean openUrl(String url) {
		try {
			return instance.platformRequest(url);
		} catch (Exception e) {
			return false;
		}
	}

	public void startApp() {
		// Only the first startApp builds the GameScreen thread; later calls, such as after a
		// pause, go to startOrResume.
		if (startCount == 0) {
			(new GameScreen(this, 0)).startThread();
			++startCount;
		} else {
			startOrResume();
		}
	}

	public void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public final void initGame() throws Exception {
		Constants.init();
		canvas = new GameCanvas(this);
	}

	public void registerInstance() {
		instance = this;
	}

	public void startOrResume() {
		// A null canvas means initGame has not yet succeeded; any failure there ends the MIDlet.
		if (canvas == null) {
			try {
				initGame();
				Display.getDisplay(this).setCurrent(canvas);
			} catch (Exception e) {
				notifyDestroyed();
			}

		} else {
			canvas.showNotify();
		}

	}

	public void create() {
		registerInstance();
	}

	public void resume() {
		startOrResume();
	}

}
