import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs GloftSTFO inside MicroEmulator (its headless display, the device src/main/resources/device/phone.xml,
 * the system class loader so tests and game share ResourceUtil, record stores in memory) and lets
 * the test own the frames.
 * <p>
 * The device's event dispatcher is replaced by one without a thread: display changes (setCurrent,
 * show/hide notifications) run at the start of the next frame, repaint requests are dropped, and
 * serviceRepaints parks the caller. The game thread therefore parks in its first serviceRepaints
 * and never touches game state; each {@link #frames} step does what its loop body does
 * (startTime, paint, updateMusic, frameTick++) on the test thread, with startTime on a virtual
 * clock that advances by {@code frameMillis} ms per frame and the random generators seeded. When the
 * game ends itself (running false, or exitToLink set for a link), the parked thread is released and
 * runs its own exit path (platformRequest, destroyApp, notifyDestroyed).
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20;
    public static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, STAR = 42, POUND = 35;

    /** The running MIDlet and its canvas. */
    public static GloftSTFO midlet;
    public static ResourceUtil canvas;
    /** Off-screen image the frames are painted into (canvas size). */
    public static Image screen;
    /** URLs the game handed to the phone (platformRequest), in order. */
    public static final List<String> platformRequests = new ArrayList<String>();
    /** True once the MIDlet called notifyDestroyed. */
    public static volatile boolean destroyed;
    /** The virtual clock (ms) used as startTime of the next frame. */
    public static long clock;

    private static Map<String, String> appProperties;
    private static RecordStoreManager recordStores;
    private static Dispatcher dispatcher;
    private static Graphics graphics;
    private static Method updateMusic;
    private static Method getCell;
    private static boolean launched;

    static {
        // Set before any AWT class loads, hence the static initializer; the J2SE display and fonts
        // then need no screen.
        System.setProperty("java.awt.headless", "true");
    }

    private GameHarness() {
    }

    /** Starts the MIDlet with fresh record stores and the suite's default app properties. */
    public static void start() {
        start(new String[0][]);
    }

    /** As {@link #start()}, with extra or overriding app properties as {key, value} pairs. */
    public static void start(String[][] properties) {
        stop();
        // Only reset after a launch: the reset runs the game's static initializers, which need the
        // emulator device that a launch creates.
        if (launched) {
            resetStatics();
        }
        // Fresh in-memory record stores; restart() keeps the old ones instead.
        recordStores = null;
        launch(properties);
    }

    /**
     * Ends the running MIDlet as the phone would (destroyApp), gives the game classes the static
     * state of a new VM and starts a new MIDlet instance on the same record stores and app
     * properties.
     */
    public static void restart() {
        stop();
        resetStatics();
        // Passed back as pairs because launch() rebuilds the map from the defaults plus these, so
        // overrides from the last start survive.
        Map<String, String> kept = appProperties;
        String[][] properties = new String[kept.size()][];
        int i = 0;
        for (Map.Entry<String, String> e : kept.entrySet()) {
            properties[i++] = new String[] {e.getKey(), e.getValue()};
        }
        launch(properties);
    }

    /**
     * Ends the running MIDlet as the phone's application manager does (destroyApp) unless it has
     * ended itself, and waits for its threads.
     */
    public static void stop() {
        if (midlet == null) {
            return;
        }
        // A game that ended itself gets no second destroyApp.
        if (!destroyed && ResourceUtil.running) {
            midlet.destroyApp(true);
        }
        finish();
        // The sound thread is waited for too, so none of this run outlives stop().
        if (ResourceUtil.audio != null) {
            join(ResourceUtil.audio);
        }
        // A null midlet makes a second stop() return at once and alive() false.
        midlet = null;
    }

    /** Runs n frames. Frames after the game has ended do nothing. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Runs frames until cond holds (checked before each frame); false if maxFrames ran out. */
    public static boolean runUntil(BooleanSupplier cond, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            // Checked before each frame and once after the last. A condition already true runs no
            // frame; one reached by the final frame still counts.
            if (cond.getAsBoolean()) {
                return true;
            }
            frame();
        }
        return cond.getAsBoolean();
    }

    /** A player's key press: keyPressed, a frame, keyReleased, a frame. */
    public static void press(int keyCode) {
        // The game sees the press in one frame and the release in the next, so each press costs
        // two frames.
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
        frame();
    }

    /** Presses each key in turn. */
    public static void press(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /**
     * From launch to the main menu as a player gets there: waits for "enable sound?" (state 2),
     * answers it (yes = right soft key, no = left soft key), then presses fire on the title (29)
     * and waits for the main menu (state 3, screen 24).
     */
    public static void toMainMenu(boolean sound) {
        need(runUntil(() -> ResourceUtil.gameState == 2, 2000), "enable sound? (state 2)");
        // A press right after a screen change can be dropped (see settle), hence the idle frames
        // here and below.
        frames(2);
        press(sound ? RIGHT_SOFT : LEFT_SOFT);
        need(ResourceUtil.gameState == 29, "title (state 29)");
        frames(2);
        press(FIRE);
        need(runUntil(() -> ResourceUtil.gameState == 3 && ResourceUtil.screenId == 24, 50), "main menu");
        frames(2);
    }

    /**
     * From launch to a quick match in play: no sound, main menu, quick match (command 1), no to the
     * tutorial offer, loading, kick-off, until the human side's controlled player holds the ball.
     */
    public static void toQuickMatch() {
        start();
        toMainMenu(false);
        frames(10);
        press(FIRE);
        need(runUntil(() -> ResourceUtil.gameState == 21, 100), "tutorial offer (state 21)");
        frames(10);
        press(LEFT_SOFT);
        need(runUntil(() -> ResourceUtil.subStep == 19, 300), "loaded (step 19)");
        press(FIRE);
        need(ResourceUtil.gameState == 5, "match (state 5)");
        need(runUntil(GameHarness::humanHolds, 3000), "kick-off played, the human holds the ball");
    }

    /** The human-controlled player holds the ball in open play. */
    public static boolean humanHolds() {
        Cursor ball = ResourceUtil.cursor;
        // ballFlags must be exactly 1; any further flag bit fails the check.
        return ResourceUtil.timerRunning && ball.isHolding() && ball.ballFlags == 1
                && ResourceUtil.units[ball.owner].roleFlags == 2 && ResourceUtil.units[ball.owner].action == 0;
    }

    /** A cell of the menu table (ResourceUtil.getCellUnsigned). */
    public static int cell(int row, int col) {
        try {
            if (getCell == null) {
                getCell = ResourceUtil.class.getDeclaredMethod("getCellUnsigned", int.class, int.class);
                getCell.setAccessible(true);
            }
            return (Integer) getCell.invoke(null, row, col);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The menu-table row under the cursor. */
    public static int row() {
        // Items follow the screen's own row: on screen 24 the first item (cursor 0) is row 25.
        return ResourceUtil.screenId + ResourceUtil.cursorIndex + 1;
    }

    /**
     * On a cell-table menu (state 3) moves the cursor down to the row with this action (column 4:
     * 1 submenu, 2 command, 3 option) and value (column 5: screen or command) and selects it.
     */
    public static void choose(int action, int value) {
        // The current row is tested before each DOWN. After 30 rows without a match the menu is
        // taken not to have the item.
        for (int i = 0; i < 30; i++) {
            if (cell(row(), 4) == action && cell(row(), 5) == value) {
                press(FIRE);
                // settle() lets the new screen's input-dropping frames pass before the caller's
                // next key.
                settle();
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no menu row with action " + action + " and value " + value + " on screen "
                + ResourceUtil.screenId);
    }

    /** Moves the cursor down to the given absolute menu-table row and selects it. */
    public static void chooseRow(int row) {
        // Stops on the row or after 30 DOWN presses; need() then reports a row never reached.
        for (int i = 0; i < 30 && row() != row; i++) {
            press(DOWN);
        }
        need(row() == row, "menu row " + row);
        press(FIRE);
        settle();
    }

    /**
     * Runs the frames in which the game drops input (keyClearFrames, set by a screen change), so the
     * next key press is seen.
     */
    public static void settle() {
        // At most 20 frames, so a keyClearFrames that never reaches 0 cannot hang the test.
        for (int i = 0; i < 20 && ResourceUtil.keyClearFrames > 0; i++) {
            frame();
        }
    }

    private static void need(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError("not reached: " + what + " (gameState " + ResourceUtil.gameState + ", screen "
                    + ResourceUtil.screenId + ")");
        }
    }

    /**
     * Presses a button of the phone (its name in device/phone.xml: UP, DOWN, LEFT, RIGHT, SELECT,
     * SOFT1, SOFT2, 0..9, ASTERISK, POUND) the way the emulator window does for a click or a PC
     * key (J2SEInputMethod.buttonPressed) and delivers the key event to the canvas (the next frame
     * sees it). Returns the key code it sent.
     */
    public static int pressButton(String name) {
        org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
        for (Object b : device.getButtons()) {
            org.microemu.device.j2se.J2SEButton button = (org.microemu.device.j2se.J2SEButton) b;
            if (button.getName().equals(name)) {
                ((J2SEInputMethod) device.getInputMethod()).buttonPressed(button, '\0');
                // The input method queues the key event on the dispatcher; running the queue
                // delivers it to the canvas now.
                dispatcher.runEvents();
                return button.getKeyCode();
            }
        }
        throw new IllegalArgumentException("no button " + name);
    }

    /** The phone interrupts the game (its window minimized): pauseApp, as MicroEmulator's MIDletAccess calls it. */
    public static void pause() {
        // The following frame runs any display events pauseApp queued.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        frame();
    }

    /** The phone resumes the game (its window restored): startApp, as MicroEmulator's MIDletAccess calls it. */
    public static void resume() {
        try {
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } catch (javax.microedition.midlet.MIDletStateChangeException e) {
            throw new IllegalStateException(e);
        }
        frame();
    }

    /** True while the game runs (not ended by itself or by stop()). */
    public static boolean alive() {
        // finish() sets dispatcher.open, so a finished game is not alive even before stop() clears
        // midlet.
        return midlet != null && !destroyed && dispatcher != null && !dispatcher.open;
    }

    /** The bytes of the record store's records, in record id order (null if it does not exist). */
    public static byte[][] records(String name) {
        try {
            // false: a missing store is not created but reported as null below.
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            try {
                byte[][] out = new byte[rs.getNumRecords()][];
                int n = 0;
                // RMS record ids start at 1. Ids of deleted records throw and are skipped, and the
                // loop stops once getNumRecords records are read or the ids reach getNextRecordID.
                for (int id = 1; n < out.length && id < rs.getNextRecordID(); id++) {
                    try {
                        out[n] = rs.getRecord(id);
                        n++;
                    } catch (javax.microedition.rms.InvalidRecordIDException e) {
                        // deleted record
                    }
                }
                return out;
            } finally {
                // Closed in every case, as each open must be matched by a close.
                rs.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void frame() {
        if (!alive()) {
            return;
        }
        // Display changes queued since the last frame (setCurrent, show, hide) apply first, so
        // isShown and paint see the current screen.
        dispatcher.runEvents();
        // The game reads startTime as the start of this frame. The virtual clock keeps frame
        // timing independent of real time.
        ResourceUtil.startTime = clock;
        // Nothing is painted or played while another displayable is current.
        if (canvas.isShown()) {
            canvas.paint(graphics);
            try {
                // updateMusic is private, so it is called reflectively; the Method is looked up
                // once in launch().
                updateMusic.invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Advances by the game's own frame length, so timers measured against startTime count
        // frames.
        clock += ResourceUtil.frameMillis;
        ResourceUtil.frameTick++;
        // When the game has ended itself, its parked thread is released here so it runs its own
        // exit path. After that alive() is false and further frames do nothing.
        if (!ResourceUtil.running || ResourceUtil.exitToLink) {
            finish();
        }
    }

    /** Lets the parked game thread run its own ending and waits for it. */
    private static void finish() {
        // Null before the first launch. A repeated call only reopens and rejoins, which returns at
        // once.
        Dispatcher d = dispatcher;
        if (d == null) {
            return;
        }
        // The game thread waits until startTime + frameMillis; a startTime in the past ends that at once.
        ResourceUtil.startTime = 0;
        // open is set under the dispatcher's lock and notified, so a thread in serviceRepaints
        // leaves its wait. From then on serviceRepaints never blocks.
        synchronized (d) {
            d.open = true;
            d.notifyAll();
        }
        // parked is null if the game thread never reached serviceRepaints; then there is no thread
        // to wait for.
        if (d.parked != null) {
            join(d.parked);
        }
        // Runs any display events the ending thread queued.
        d.runEvents();
    }

    private static void join(Thread t) {
        try {
            // Waits at most 10 s; a thread still alive after that fails the test instead of
            // hanging it.
            t.join(10000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (t.isAlive()) {
            throw new IllegalStateException("thread did not end: " + t);
        }
    }

    private static void launch(String[][] properties) {
        // Rebuilt from the defaults on every launch; the passed pairs come last and override them.
        appProperties = new HashMap<String, String>();
        appProperties.put("MIDlet-Name", "Football");
        appProperties.put("MIDlet-Vendor", "game");
        // CreditsTest compares the game's version with this same system property.
        appProperties.put("MIDlet-Version", System.getProperty("midlet.version", "1.0.0"));
        appProperties.put("MIDlet-1", "Football, , GloftSTFO");
        appProperties.put("MicroEdition-Profile", "MIDP-2.0");
        appProperties.put("MicroEdition-Configuration", "CLDC-1.1");
        for (String[] p : properties) {
            appProperties.put(p[0], p[1]);
        }
        if (recordStores == null) {
            recordStores = new MemoryRecordStoreManager();
        }
        platformRequests.clear();
        destroyed = false;
        // Must be null before the launch, so the check after initMIDlet sees whether this launch's
        // device made a dispatcher.
        dispatcher = null;
        midlet = null;
        canvas = null;

        final Map<String, String> props = appProperties;
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return GloftSTFO.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                // Only recorded; nothing is opened.
                return false;
            }
        };
        Common emulator = new Common(context) {
            public String getAppProperty(String key) {
                String v = props.get(key);
                return v != null ? v : super.getAppProperty(key);
            }

            public void notifyDestroyed(MIDletContext midletContext) {
                // Only records the call; the harness finishes the game thread itself (finish).
                destroyed = true;
            }
        };
        // --usesystemclassloader makes the game's classes the same ones the tests read
        // (ResourceUtil, Cursor).
        List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--quiet", "GloftSTFO"));
        emulator.setRecordStoreManager(recordStores);
        // A new phone (device, display, event dispatcher) for every launch.
        try {
            // Built with TestDevice, so the display gets the thread-less Dispatcher.
            emulator.setDevice(org.microemu.device.impl.DeviceImpl.create(context, GameHarness.class.getClassLoader(),
                    "device/phone.xml", TestDevice.class));
        } catch (IOException e) {
            throw new IllegalStateException("cannot load device/phone.xml", e);
        }
        emulator.initParams(args, null, TestDevice.class);
        launched = true;
        emulator.initMIDlet(true);
        midlet = (GloftSTFO) ResourceUtil.host;
        // A null host or no dispatcher from this launch's device means the start failed.
        if (midlet == null || dispatcher == null) {
            throw new IllegalStateException("GloftSTFO did not start");
        }
        canvas = midlet.canvas;
        dispatcher.runEvents();
        // Wait until the game thread parks in its first serviceRepaints (it only spins until the
        // canvas is shown, which the events above did).
        long until = System.currentTimeMillis() + 10000;
        // serviceRepaints notifies the dispatcher after setting parked; the wait is bounded by a
        // 10 s deadline.
        synchronized (dispatcher) {
            while (dispatcher.parked == null) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("game thread did not start");
                }
                try {
                    dispatcher.wait(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Set after the game thread is parked, so nothing of the game changes them before the
        // first frame. Fixed seeds make every run play the same match.
        ResourceUtil.frameTick = 0;
        // Starts far above 0, the startTime that finish() uses to end the game thread's wait.
        clock = 1000000L;
        ResourceUtil.random.setSeed(1);
        Actor.rnd.setSeed(2);
        // Frames are painted into this off-screen image, since the headless display shows nothing.
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        graphics = screen.getGraphics();
        try {
            updateMusic = ResourceUtil.class.getDeclaredMethod("updateMusic");
            updateMusic.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device of the suite's descriptor, with the thread-less event dispatcher. */
    public static final class TestDevice extends J2SEDevice {
        /**
         * Field initializer: base is the J2SEDevice factory, and every UI except the dispatcher
         * comes from it.
         */
        private final UIFactory base = super.getUIFactory();
        private final UIFactory factory = new UIFactory() {
            public EventDispatcher createEventDispatcher(javax.microedition.lcdui.Display display) {
                // Kept in the static field so frames and finish() use the dispatcher of the
                // current launch.
                dispatcher = new Dispatcher();
                return dispatcher;
            }

            public AlertUI createAlertUI(javax.microedition.lcdui.Alert alert) {
                return base.createAlertUI(alert);
            }

            public CanvasUI createCanvasUI(Canvas canvas) {
                return base.createCanvasUI(canvas);
            }

            public CommandUI createCommandUI(javax.microedition.lcdui.Command command) {
                return base.createCommandUI(command);
            }

            public FormUI createFormUI(javax.microedition.lcdui.Form form) {
                return base.createFormUI(form);
            }

            public ListUI createListUI(javax.microedition.lcdui.List list) {
                return base.createListUI(list);
            }

            public TextBoxUI createTextBoxUI(javax.microedition.lcdui.TextBox textBox) {
                return base.createTextBoxUI(textBox);
            }
        };

        public UIFactory getUIFactory() {
            return factory;
        }
    }

    /** Queues display events for the test thread, drops paint requests, parks serviceRepaints. */
    static final class Dispatcher extends EventDispatcher {
        private final LinkedList<Event> queue = new LinkedList<Event>();
        volatile boolean open;
        volatile Thread parked;

        public void put(Event event) {
            // Paint requests are dropped, since frames paint the canvas themselves; everything
            // else waits for runEvents.
            if (!(event instanceof PaintEvent)) {
                // Locked because the game thread and the test thread both queue events.
                synchronized (queue) {
                    queue.add(event);
                }
            }
        }

        public void serviceRepaints() {
            synchronized (this) {
                // parked is set and announced before waiting; launch() waits for exactly this.
                parked = Thread.currentThread();
                notifyAll();
                while (!open) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt also lets the game thread go on.
                        return;
                    }
                }
            }
        }

        void runEvents() {
            while (true) {
                Event event;
                // Each event is taken under the lock but run outside it, so an event that queues
                // another cannot deadlock. The new one runs in this same call.
                synchronized (queue) {
                    event = queue.poll();
                }
                if (event == null) {
                    return;
                }
                event.run();
            }
        }
    }

    // ---- restart: the static state of a new VM -------------------------------------------------

    /**
     * Sets every static field of the game's classes (the default package in target/classes) to the
     * value its static initializer gives, by running the initializers in a throw-away class loader
     * and copying the results; final arrays are refilled in place.
     */
    static void resetStatics() {
        File dir;
        try {
            // The directory the game classes come from (target/classes).
            dir = new File(GloftSTFO.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        final ClassLoader parent = GameHarness.class.getClassLoader();
        final File classes = dir;
        ClassLoader fresh = new ClassLoader(parent) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    File f = new File(classes, name + ".class");
                    // Dotted names (library and JDK classes) and classes not in that directory
                    // come from the parent. Nested classes, whose names use $, are redefined too.
                    if (name.indexOf('.') >= 0 || !f.isFile()) {
                        return super.loadClass(name, resolve);
                    }
                    // Each class is defined once in this loader; defining the same name twice
                    // throws.
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        try {
                            byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
                            c = defineClass(name, b, 0, b.length);
                        } catch (IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return c;
                }
            }
        };
        String[] names = classes.list();
        for (String file : names) {
            if (!file.endsWith(".class")) {
                continue;
            }
            // Drops ".class", so Actor.class gives Actor.
            String name = file.substring(0, file.length() - 6);
            try {
                // The real class is fetched without initializing it. The fresh copy is
                // initialized, which runs its static initializer apart from the running game.
                Class<?> real = Class.forName(name, false, parent);
                Class<?> init = Class.forName(name, true, fresh);
                for (Field f : init.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Synthetic statics are not the game's own fields and are left as they are.
                    if (!Modifier.isStatic(m) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    Field target = real.getDeclaredField(f.getName());
                    target.setAccessible(true);
                    Object value = f.get(null);
                    // A static final field cannot be reassigned. Arrays are refilled in place,
                    // since other code may hold them; other final values are left as they are.
                    if (Modifier.isFinal(m)) {
                        if (value != null && value.getClass().isArray()) {
                            refill(target.get(null), value);
                        }
                    } else {
                        // Non-final values go through convert(), so arrays get the real loader's
                        // classes.
                        target.set(null, convert(value, parent));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot reset " + name, e);
            }
        }
    }

    private static void refill(Object to, Object from) {
        for (int i = 0, n = Array.getLength(from); i < n; i++) {
            Object v = Array.get(from, i);
            // A nested array is refilled in place when the target already has one there, keeping
            // each inner array's identity. Otherwise the element is replaced.
            if (v != null && v.getClass().isArray() && Array.get(to, i) != null) {
                refill(Array.get(to, i), v);
            } else {
                Array.set(to, i, v);
            }
        }
    }

    private static Object convert(Object v, ClassLoader loader) throws ClassNotFoundException {
        if (v == null) {
            return null;
        }
        Class<?> c = v.getClass();
        if (c.isArray()) {
            // The array class is looked up by name in the real loader, so its component type is
            // the real class, not the throw-away one.
            Class<?> type = Class.forName(c.getName(), false, loader).getComponentType();
            int n = Array.getLength(v);
            Object copy = Array.newInstance(type, n);
            for (int i = 0; i < n; i++) {
                Array.set(copy, i, convert(Array.get(v, i), loader));
            }
            return copy;
        }
        // Classes of the bootstrap loader (strings, boxed numbers) pass unchanged. An instance of
        // a game class from the throw-away loader cannot be carried over, so the reset fails.
        if (c.getClassLoader() != null && Class.forName(c.getName(), false, loader) != c) {
            throw new IllegalStateException("static initializer makes a game object: " + c.getName());
        }
        return v;
    }
}
