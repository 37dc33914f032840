package unnamed;

import static org.mockito.Mockito.mockStatic;

import engine.GameMIDlet;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;
import org.microemu.*;
import org.microemu.app.*;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.util.MemoryRecordStoreManager;
import org.mockito.MockedStatic;

/**
 * The game, headless in MicroEmulator, started as the splash starts it when it passes (create(), resume()),
 * every frame run on the calling (test) thread. One per test: {@code try (GameHarness h = GameHarness.start())
 * { h.untilView(0, 50).press(Constants.keyFire); }}. close() restores the game's static fields to their
 * values at the first start(), so change static state (e.g. Loader.setPaid) only after start().
 */
public final class GameHarness implements AutoCloseable {
    private static final Field INSTANCE = field(GameCanvas.class, "instance"), ENGINE = field(GameCanvas.class, "engine"),
            PAUSED = field(GameCanvas.class, "paused"), RUNNING = field(GameCanvas.class, "running");
    private static final Method UPDATE = access(u(() -> GameCanvas.class.getDeclaredMethod("updateScreen")));
    private static Common common;
    private static Map<Field, Object> pristine;
    private static GameHarness open;

    public GameMIDlet midlet;
    public GameCanvas canvas;
    /** The last frame painted, 176x220. */
    public final Image screen = Image.createImage(Constants.screenWidth, Constants.screenHeight);
    private MockedStatic<GameScreen> integrity;
    private Thread canvasThread;

    private GameHarness() {}

    /** A fresh game on a fresh phone (empty record stores). */
    public static GameHarness start() { return start(true); }

    /** A fresh game; {@code clearRms = false} keeps what earlier games stored (a restart). */
    public static GameHarness start(boolean clearRms) {
        if (open != null) open.close();
        if (common == null) setUpEmulator();
        if (clearRms) MIDletBridge.getRecordStoreManager().deleteStores();
        GameHarness h = open = new GameHarness();
        try {
            h.boot();
            return h;
        } catch (RuntimeException | Error e) {
            h.close();
            throw e;
        }
    }

    // What Headless.main does, minus initMIDlet (boot() creates the MIDlet).
    private static void setUpEmulator() {
        System.setProperty("java.awt.headless", "true");
        common = (Common) get(field(Headless.class, "emulator"), new Headless());
        common.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "176", "220", "--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.setRecordStoreManager(new MemoryRecordStoreManager() {
            @Override // GameCanvas reads RMS in its constructor, before it starts its thread: paused, it never runs a frame
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
                if (get(INSTANCE, null) != null) set(PAUSED, get(INSTANCE, null), true);
                return super.openRecordStore(name, create);
            }
        });
        pristine = snapshot();
    }

    private void boot() {
        MIDletBridge.setThreadMIDletContext(new MIDletContext()); // as Common.startMidlet does
        midlet = new GameMIDlet(); // MIDlet() registers itself in that context
        MIDletBridge.setCurrentMIDlet(midlet); // as MIDletAccess.startApp does
        GameMIDlet.startCount = 1; // as GameMIDlet.startApp does when it shows the splash (skipped here)
        // Stop the display's event thread: no showNotify (which unpauses the canvas), no paint elsewhere.
        ((EventDispatcher) get(field(Display.class, "eventDispatcher"), Display.getDisplay(midlet))).cancel();
        integrity = mockStatic(GameScreen.class, inv -> inv.getMethod().getName().matches("checkIntegrity[01]")
                ? Boolean.FALSE : inv.callRealMethod());
        midlet.create(); // what the splash calls when it passes
        midlet.resume();
        canvas = midlet.canvas;
        if (canvas == null) throw new IllegalStateException("startOrResume failed (the game swallows why)");
        hold();
    }

    /** Pauses the canvas's own thread and waits until it sleeps between frames (or has ended). */
    private void hold() {
        set(PAUSED, canvas, true);
        for (long end = System.currentTimeMillis() + 5000; !idle(); sleep())
            if (System.currentTimeMillis() > end) throw new IllegalStateException("GameCanvas thread not idle");
    }

    private boolean idle() { // the thread has ended or sleeps right in GameCanvas.run
        if (canvasThread == null) Thread.getAllStackTraces().forEach((t, st) -> {
            if (Arrays.stream(st).anyMatch(GameHarness::inRun)) canvasThread = t;
        });
        Thread t = canvasThread;
        return t != null && (!t.isAlive() || t.getState() == Thread.State.TIMED_WAITING && Arrays.stream(t.getStackTrace())
                .filter(s -> !s.getClassName().matches("(java|jdk)\\..*")).findFirst().map(GameHarness::inRun).orElse(false));
    }

    private static boolean inRun(StackTraceElement s) {
        return s.getClassName().equals(GameCanvas.class.getName()) && s.getMethodName().equals("run");
    }

    /** Runs n frames as GameCanvas.run does (updateScreen, then paint) on this thread; game exceptions propagate. */
    public GameHarness frames(int n) {
        for (int i = 0; i < n; i++) {
            if (!(Boolean) get(PAUSED, canvas)) hold(); // e.g. after canvas.showNotify()
            u(() -> UPDATE.invoke(canvas));
            canvas.paint(screen.getGraphics());
        }
        return this;
    }

    /** Press, one frame, release, one frame (Constants.keyUp.. or '0'..'9'). */
    public GameHarness press(int keyCode) {
        KeyState.setKeyState(true, keyCode); // as GameCanvas.keyPressed does (it ignores keys while paused)
        frames(1);
        KeyState.setKeyState(false, keyCode);
        return frames(1);
    }

    public GameHarness untilView(int view, int maxFrames) {
        return until(() -> engine() != null && engine().currentView == view, maxFrames, "currentView " + view);
    }

    /** Runs frames until cond holds; fails after maxFrames frames. */
    public GameHarness until(BooleanSupplier cond, int maxFrames, String what) {
        for (int i = 0; !cond.getAsBoolean(); i++, frames(1))
            if (i == maxFrames) throw new AssertionError(what + " not reached in " + maxFrames + " frames"
                    + (engine() == null ? "" : ", currentView is " + engine().currentView));
        return this;
    }

    /** The engine (GameCanvas.engine); null before the first frame. */
    public GameScreen engine() { return (GameScreen) get(ENGINE, canvas); }

    /** From the title, OK (and every dialog confirmed) until the hero walks freely in scene 1. */
    public GameHarness newGame() {
        untilView(0, 100);
        for (int i = 0; engine().currentView != 4; i++, press(Constants.keyFire).frames(3))
            if (i == 80) throw new AssertionError("no new game, currentView is " + engine().currentView);
        if (engine().scene.sceneId != 1) throw new AssertionError("new game in scene " + engine().scene.sceneId);
        return settle();
    }

    /** Confirms dialogs until no dialog, script wait or delay has held the game for 10 frames. */
    public GameHarness settle() {
        GameScreen g = engine();
        for (int quiet = 0, i = 0; quiet < 10; i++) {
            if (i == 600) throw new AssertionError("the game never settles");
            quiet = g.isDialogDone() && g.busyCount == 0 && g.delayFrames == 0 ? quiet + 1 : 0;
            if (g.isDialogDone()) frames(1);
            else press(Constants.keyFire).frames(2);
        }
        return this;
    }

    /** Queues script lines the way the game queues an event script. */
    public GameHarness run(String... lines) {
        engine().queueArgs(SaveManager.splitTable(String.join(";", lines) + ";", ';', ' '), false);
        return this;
    }

    /** RGB of a pixel of the last frame painted. */
    public int pixel(int x, int y) {
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    /** The text in the dialog box, null when none shows. */
    public String dialogText() { return engine().isDialogDone() ? null : (String) read(engine().dialogBox, "text"); }

    /** The text one more paint of the current frame draws (into a scratch image), shadows left out. */
    public String drawnText() {
        StringBuilder text = new StringBuilder();
        J2SEMutableImage scratch = new J2SEMutableImage(Constants.screenWidth, Constants.screenHeight);
        Graphics2D awt = ((BufferedImage) scratch.getImage()).createGraphics();
        awt.setClip(0, 0, Constants.screenWidth, Constants.screenHeight); // as J2SEMutableImage.getGraphics does
        canvas.paint(new J2SEDisplayGraphics(awt, scratch) {
            @Override // drawChar goes through here too
            public void drawString(String s, int x, int y, int anchor) {
                if (getColor() != ScreenRenderer.shadowColor) text.append(s);
                super.drawString(s, x, y, anchor);
            }
        });
        return text.toString();
    }

    /** A field the game keeps private: of the object, or static when target is a Class. */
    public static Object read(Object target, String name) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        return get(field(c, name), target instanceof Class ? null : target);
    }

    /** True once the game has quit (GameCanvas.stop()) and its thread has called midlet.notifyDestroyed(). */
    public boolean exited() {
        if ((Boolean) get(RUNNING, canvas)) return false;
        join();
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Ends the game as on exit (its thread calls notifyDestroyed) and restores the game's static fields. */
    @Override
    public void close() {
        if (open != this) return;
        open = null;
        try {
            if (canvas != null) set(RUNNING, canvas, false);
            if (canvasThread != null) canvasThread.interrupt(); // cut its sleep short
            join();
            // notifyDestroyed started MicroEmulator's launcher MIDlet: end it, with its display threads.
            MIDletContext launcher = MIDletBridge.getMIDletContext(common.getLauncher());
            if (launcher != null) u(() -> { launcher.getMIDletAccess().destroyApp(true); return null; });
        } finally {
            if (integrity != null) integrity.close();
            MIDletBridge.setThreadMIDletContext(null);
            pristine.forEach((f, v) -> set(f, null, copy(v)));
        }
    }

    // The static non-final fields of every class in target/classes (unnamed.*, engine.*, the stubs).
    private static Map<Field, Object> snapshot() {
        Map<Field, Object> m = new HashMap<>();
        File root = new File(u(() -> GameCanvas.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        for (String pkg : new String[] {"unnamed", "engine"})
            for (String name : new File(root, pkg).list())
                if (name.endsWith(".class"))
                    for (Field f : u(() -> Class.forName(pkg + "." + name.replace(".class", ""))).getDeclaredFields())
                        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                            m.put(access(f), copy(get(f, null)));
        return m;
    }

    private static Object copy(Object v) { // arrays deep, Vector/Hashtable shallow
        if (v instanceof Vector) return ((Vector<?>) v).clone();
        if (v instanceof Hashtable) return ((Hashtable<?, ?>) v).clone();
        if (v == null || !v.getClass().isArray()) return v;
        Object a = Array.newInstance(v.getClass().getComponentType(), Array.getLength(v));
        for (int i = 0; i < Array.getLength(v); i++) Array.set(a, i, copy(Array.get(v, i)));
        return a;
    }

    private void join() { if (canvasThread != null) u(() -> { canvasThread.join(5000); return null; }); }
    private static Field field(Class<?> c, String name) { return access(u(() -> c.getDeclaredField(name))); }
    private static <T extends AccessibleObject> T access(T m) { m.setAccessible(true); return m; }
    private static Object get(Field f, Object target) { return u(() -> f.get(target)); }
    private static void set(Field f, Object target, Object value) { u(() -> { f.set(target, value); return null; }); }
    private static void sleep() { u(() -> { Thread.sleep(1); return null; }); }

    /** Runs reflective code; rethrows what it throws (what an invoked method threw) unchecked and unwrapped. */
    private static <T> T u(Callable<T> c) {
        try { return c.call(); } catch (Exception e) {
            throw GameHarness.<RuntimeException>sneaky(e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E sneaky(Throwable t) throws E { throw (E) t; }
}
