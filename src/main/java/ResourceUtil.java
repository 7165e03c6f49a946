import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ResourceUtil extends Canvas implements Runnable {
    public static final int[][] anchorPoints = {{215, 100}, {160, 66}, {190, 120}, {40, 106}, {250, 90}, {275, 66},
            {275, 141}, {400, 106}};
    public static final short[] spacingTable = {48, 42, 53, 45, 20, 65, 52, 39, 19, 71, 46, 44, 46, 37, 55, 62, 119, 46,
            7, 42};
    public static GloftSTFO host;
    public static int gameState = 0;
    public static Graphics graphics;
    public static Display display = null;
    public static boolean running;
    public static boolean paused = false;
    public static boolean loaded = false;
    public static long startTime;
    public static long frameTick;
    public static int keysHeld;
    public static int counter;
    public static int cursorIndex2;
    public static int keysState;
    public static int charIndex;
    public static int cursorX;
    public static int cursorY;
    public static int energy2;
    public static int softKeys;
    public static int holdCount;
    public static Random random = new Random();
    public static SpriteSheet[] sprites;
    public static final int[] pairTable = {47, 5427, 48, 5826, 49, 4908, 50, 11882, 51, 6264, 52, 12625};
    public static int chapter;
    public static int variant;
    public static int selectedSlot;
    public static boolean firstRun = true;
    public static String aboutTitle;
    public static String aboutText;
    static String exitUrl = null;
    static int dialogStep;
    static int loadCounter;
    static int loadTotal;
    static byte[] resourceData;
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    static Unit[] units;
    static Entity[] entities;
    static Entity popup;
    static Entity[] effects;
    static long screenStartTick;
    static short[] tileMap;
    static Cursor cursor;
    static int tileCount;
    static Image imageA;
    static Image imageB;
    static Image imageC;
    static int confirmStep;
    static int listIndex;
    static int scrollX = 0;
    static int scrollY = 0;
    static int selectionMode;
    static int selectionOffset;
    static int menuX;
    static int menuY;
    static boolean hasChanged;
    static boolean confirmed;
    static int combo;
    static byte[] soundData = null;
    static int soundLength = 0;
    static int[] layerOrder = {0, 1, 4, 5, 0};
    static final byte[] iconIndices = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
    static int iconCount = 0;
    public static int dangerTicks;
    public static int commandPhase;
    public static int homeScore = 0;
    public static int awayScore = 0;
    public static int startStage = 0;
    public static int currentStage = 0;
    public static int extraScore = 0;
    public static boolean musicOn = true;
    static int animFrame;
    static int animTarget = -1;
    static int animX;
    static int animY;
    static int animW;
    static int animH;
    static short[][] unitStats = new short[8][4];
    static byte[] mapData = null;
    static byte[] mapLayer;
    /**
     * Negative values are ARGB colours whose alpha byte is 0xFF.
     */
    static final int[][] fieldColors = {{-12309727, -13624056}, {-7242240, -9940736}, {-7322074, -10670080},
            {-6780110, -9352929}, {-14188455, -15708876}};
    static final int[][] paletteColors = {{-1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251,
            -6596044}, {-2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165}};
    static int chosenSlot;
    public static short[] replayFrames = new short[3120];
    public static short[] replayEvents = new short[650];
    public static short[] replayMarks = new short[130];
    public static boolean moving = false;
    public static int fadeLevel = 0;
    /**
     * Initialised from fadeLevel so the ring buffer starts empty, with write position equal to
     * oldest entry; fadeLevel must stay declared above this line.
     */
    public static int defaultLives = fadeLevel;
    public static int replayCount = 0;
    public static boolean transferActive;
    public static int cameraTarget;
    public static short[] replayPositions = new short[1560];
    static int stringOffset = 38144;
    static int stringCount;
    static String[] strings;
    public static byte[] textData;
    public static int screenId;
    public static int cursorIndex;
    public static boolean gameOver;
    public static boolean firstFrame = true;
    static int titleStringId;
    static int subtitleStringId;
    static int textScroll = 0;
    static int textLine = 0;
    static int textLines;
    public static int[] homeStats = new int[13];
    public static int[] awayStats = new int[13];
    public static int statCount;
    public static int[] meters;
    public static int[] meterMax;
    public static boolean showGrid = false;
    public static boolean showNames = false;
    public static short[] animData;
    static int animLength;
    public static int[][] formation;
    public static int formationIndex = 0;
    public static int selectedPlayer = -1;
    public static boolean playerSelected = false;
    public static int ballOwner;
    public static boolean ballHeld = false;
    public static int lives = 3;
    public static int bonusCount = 0;
    public static int bonusTimer;
    /**
     * 65280 is 0x00FF00, pure green in RGB.
     */
    public static int highlightColor = 65280;
    public static boolean highlightOn = false;
    public static long lastKeyTime = 0L;
    public static boolean keyRepeat = false;
    public static int repeatCount = 0;
    public static final int[][] keyBindings = {{11, 1025}, {12, 4100}, {13, 16392}, {14, 65538}, {15, 1025},
            {16, 4100}, {17, 16392}, {18, 65538}, {19, 8208}, {20, 256}};
    public static int pendingKey = -1;
    public static boolean keyLocked = false;
    public static int lastKeyCode = -1;
    public static int keyTimer = 0;
    public static int keyDelay = 74;
    public static int heldKeyCode = -1;
    public static boolean anyKeyPressed = false;
    static boolean logoShown = false;
    static Image logoImage = null;
    static boolean logoLoaded;
    static int fadeStep = 0;
    static int fadeColor = 0;
    static int fadeTimer = 0;
    static int flashTimer = 0;
    static int flashCount = 0;
    static boolean flashOn = false;
    static final int[] segmentOffsets = {4886, 10284, 15426, 20566, 23906, 28021, 31875, 34707, 37792};
    static final int[] segmentLengths = {17, 45, 73, 102, 132, 159, 186, 213, 232};
    public static int rowCount = 4;
    public static int colCount = 10;
    public static int visibleRows = 7;
    static int gridWidth;
    static int[] gridCells;
    static int gridIndex = 0;
    public static int gridHeight;
    static final int[] soundOffsets = {13824, 12288, 13312, 37888, 40448, 25088, 40960, 15360, 42496, 18944, 14848,
            22528, 99840, 11776, 101376, 39936, 71168, 25088, 71168, 16384, 69632, 19968, 101376, 23040, 56320, 27136};
    public static boolean timerRunning;
    public static long timerStart;
    public static long timerElapsed;
    static long timerPause;
    public static int timeLimitIndex;
    /**
     * Read as milliseconds, the first four entries are 3, 5, 7 and 10 minutes.
     */
    public static final int[] matchLimits = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int maxGoals = 5;
    public static int timeOption = 0;
    public static int goalOption = 0;
    public static int speedOption = 1;
    public static int levelOption = 2;
    public static int resultTimer = 0;
    public static boolean cameraLocked;
    public static int kickPower;
    public static int kickAngle;
    static byte[] playerOrder = new byte[14];
    static boolean hasPlayer;
    static boolean hasBackdrop;
    static boolean cleared;
    static int scrollPos;
    static int scrollMax;
    static short[] messageIds;
    static boolean[] messageShown;
    static boolean messageActive;
    static short[] hintIds;
    static boolean[] hintShown;
    static int messageIndex;
    static int messageTimer;
    static int hintIndex;
    static int cachedDone;
    static int cachedX;
    static boolean cachedFlags;
    static boolean dialogBusy;
    static boolean markedDone = false;
    public static int lastSlot = -1;
    public static int actionCount;
    public static int energy = 100;
    public static boolean fastMode = false;
    public static int actionTimer;
    public static int targetIndex = -1;
    public static boolean targetLocked;
    public static int targetTimer;
    static boolean busy;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static int shakePower;
    public static short tileSize = 16;
    public static short viewHeight = 133;
    /**
     * Rows of 8 pixels rounded up: (133 + 7) / 8 = 17.
     */
    static short tileRows = (short) ((viewHeight + 8 - 1) / 8);
    public static boolean bufferReady;
    public static Image bufferImage;
    public static Image backBufferImage;
    public static int bufferX;
    public static int bufferY;
    /**
     * One extra row beyond the visible ones: (17 + 1) * 8 = 144 pixels; tileRows must be
     * initialised above this line.
     */
    static int bufferHeight = (tileRows + 1) * 8;
    static Image screenBuffer;
    public static Graphics bufferGraphics;
    private static final byte[] charMap = {118, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 0, 108, 109, 0, 0,
            0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117, 100, 101, 122, 102, 103, 0, 0, 104,
            105, 106, 107, 0, 108, 109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117};
    public static final int[] menuStringIds = {10, 11, 9};
    public static final int[] menuTargets = {12, 22, 24};
    public static final short[] helpStringIds = {237, 289, 290, 240, 291, 242, 243, 244, 245, 246, 247, 292, 293, 294,
            251, 295, 296, 254, 297, 298, 257, 299, 300, 260, 301, 302, 263, 303, 265, 266, 267, 268, 269, 270, 304, 272,
            273, 305, 275, 306, 311, 312, 313, 314, 307, 315, 316, 308, 309, 310, 287, 288};
    public static boolean soundOn = true;
    public static boolean vibrationOn = false;
    static boolean dialogOpen;
    static int dialogTimerA;
    static int dialogTimerB;
    static int dialogTimerC;
    static int dialogTimerD;
    static boolean hasPending;
    static int dialogLine;
    static final int[] keySequenceA = {262144, 524288, 8192, 16384, 524288};
    static final int[] keySequenceB = {524288, 16384, 8192, 524288, 262144};
    static final int[] keySequenceC = {16384, 524288, 8192, 262144, 16384};
    static int sequenceIndex = 0;
    static boolean sequenceDone = false;
    static int sequenceId = -1;
    public static boolean wasHidden;
    public static int resumeState = -1;
    static int[] savedKeys;
    static boolean firstPaint = true;
    public static byte[][] fontData;
    protected static int fontHeight;
    protected static byte[] fontWidths;
    static char[] nameChars = new char[6];
    public static String playerName;
    static char[] codeChars = new char[8];
    public static String[] highScoreNames = new String[4];
    static char[] inputChars = new char[8];
    static int inputIndex;
    static long inputTime = 0L;
    public static int inputKey = 0;
    static boolean inputActive = false;
    static final char[] keypadLetters = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
    public static int queuedSound;
    public static SoundPlayer audio;
    public static int pendingSound;
    public static int playingSound;
    public static final int[] soundIds;
    static RecordStore recordStore;
    static RecordEnumeration recordEnum;
    public static int lastSelection2;
    static byte[] saveData;
    static boolean saveLoaded;
    public static int saveVersion;
    public static byte[][] saveSlots;
    public static int saveSlotIndex;
    public static final int[][] rewardScreens;
    public static final int[][] rewardStrings;

    static {
        // IMA ADPCM index and step tables
        byte[] adpcmIndexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        // 89 step sizes, so the step index must stay within 0 to 88; the index table above adjusts
        // it by the low 3 bits of each 4-bit code.
        short[] adpcmStepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55,
                60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449,
                494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499,
                2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
                12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        // WAV header fields
        byte[] riffTag = {82, 73, 70, 70};
        byte[] waveTag = {87, 65, 86, 69};
        byte[] fmtTag = {102, 109, 116, 32};
        byte[] dataTag = {100, 97, 116, 97};
        byte[] fmtSize = {16, 0, 0, 0};
        byte[] audioFormat = {1, 0};
        byte[] channelCount = {1, 0};
        // Little-endian 64 + 31 * 256 = 8000 samples per second; with 8 bits per sample, one
        // channel and blockAlign 1, the byte rate is the same 8000.
        byte[] sampleRate = {64, 31, 0, 0};
        byte[] byteRate = {64, 31, 0, 0};
        byte[] blockAlign = {1, 0};
        byte[] bitsPerSample = {8, 0};
        queuedSound = -1;
        pendingSound = -1;
        playingSound = -1;
        soundIds = new int[]{4, 5, 6, 7, 8, 9, 10, 11};
        recordStore = null;
        recordEnum = null;
        // saveData is a fixed 134-byte record; the code here uses index 0 for the last selection,
        // 4 for the highest unlocked stage, and 20, 65, 71 and 72 for counters and flags.
        saveData = new byte[134];
        saveLoaded = false;
        saveSlotIndex = 0;
        // rewardScreens and rewardStrings are parallel: row and column indices must match between
        // the two tables.
        rewardScreens = new int[][]{{3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 8}};
        rewardStrings = new int[][]{{114, 115, 116, 117}, {114, 115, 116, 117}, {114, 115, 116, 117},
                {114, 115, 118, 119}};
    }

    public ResourceUtil(GloftSTFO midlet) {
        // Full-screen mode is set before the canvas becomes current so the first paint already
        // uses the full size.
        setFullScreenMode(true);
        host = midlet;// static reference to main midlet
        running = true;
        display = Display.getDisplay(host);// static access to the display
        display.setCurrent(this);
        // The sound player is started before the game thread so playPendingSound has a running
        // player from the first frame.
        audio = new SoundPlayer();
        audio.start();
        paused = true;
        new Thread(this).start();
    }

    /**
     * The loop paces frames to at least "energy" milliseconds each, measured from startTime; with
     * the default of 100 that is about 10 frames per second, and pending sounds are serviced while
     * waiting out the rest of the frame.
     */
    public final void run() {
        while (running) {
            startTime = System.currentTimeMillis();
            if (isShown()) {
                repaint();
                serviceRepaints();
                do {
                    playPendingSound();
                    Thread.yield();
                } while (System.currentTimeMillis() < startTime + energy);
            } else Thread.yield();
            // frameTick advances even while the canvas is hidden, so blink phases and "frames
            // since screen start" checks keep counting.
            frameTick++;
            // Setting loaded ends the loop after the current frame and releases the display before
            // the exit request below.
            if (loaded) {
                Thread.yield();
                running = false;
                Display.getDisplay(host).setCurrent(null);
            }
        }
        // An exception from platformRequest is ignored so that destroyApp and notifyDestroyed
        // still run.
        if (loaded) {
            try {
                host.platformRequest(exitUrl);
            } catch (Exception e) {
            }
        } else Display.getDisplay(host).setCurrent(null);
        host.destroyApp(true);
        host.notifyDestroyed();
        host = null;
    }

    public final void paint(Graphics g) {
        // Nothing is drawn or updated unless paused is true; the constructor sets it before the
        // thread starts so the first repaint already dispatches.
        if (!paused) return;
        graphics = g;
        // Keys held across a hide and show are dropped so they do not fire on the first visible
        // frame.
        if (wasHidden) {
            clearKeys();
            wasHidden = false;
        }
        // While dialogStep is positive, input is cleared once per frame and the count drops by
        // one, giving that many input-free frames.
        if (dialogStep > 0) {
            clearKeys();
            dialogStep--;
        }
        // Order matters: the clock is updated before the state handler reads it, and finishFrame
        // runs after all drawing.
        updateClock();
        dispatchState();
        finishFrame();
    }

    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    /**
     * Runs the handler of the current game state.
     */
    private static void dispatchState() {
        switch (gameState) {
        case 0:
            loadTitleImages();
            return;
        case 1:
            updateStageTimeline();
            return;
        case 2:
            updateSplashDelay();
            return;
        case 3:
            updateIntro();
            return;
        case 4:
            updatePreload();
            return;
        case 5:
            updateBattle();
            return;
        case 6:
            drawBackground(false);
            updateResultScreen();
            return;
        case 8:
            updateConfirmScreen();
            return;
        case 9:
            updateStatsScreen();
            return;
        case 10:
            updateGameplay();
            return;
        case 11:
            updateNameEntry();
            return;
        case 12:
            updateLineupMenu();
            return;
        case 13:
            updateSquadMenu();
            return;
        case 14:
            updateSetupMenu();
            return;
        case 15:
            updateOptionsMenu();
            return;
        case 16:
            updateCameraMode();
            return;
        case 17:
            updateVolumeAdjust();
            return;
        case 18:
            updateHelpScreen();
            return;
        case 19:
            updateTeamEditor();
            return;
        case 20:
            titleStringId = 83;
            drawBackground(false);
            updateDialog();
            return;
        case 21:
            updateWaitScreen();
            return;
        case 22:
            updatePlayerSelect();
            return;
        case 23:
            updateRecords();
            return;
        case 24:
            updateMainMenu();
            return;
        case 25:
            updateLogoFade();
            return;
        case 26:
            updateSlotPicker();
            return;
        case 27:
            handleStageSelect();
            return;
        case 28:
            updateSplashScreen();
            return;
        case 29:
            requestSound(0);
            titleStringId = -1;
            // The image is centred horizontally on a 128-pixel-wide screen.
            drawImage(imageC, (128 - imageC.getWidth()) / 2, 0);
            // Icon 134 blinks: shown for 5 of every 10 frames.
            if (frameTick % 10L < 5L)
                drawIcon(134);
            if (counter != 0) {
                setScreen(24, 0);
                // imageC is dropped before collecting garbage; this case draws it, so it must not
                // be reached again without reloading it.
                imageC = null;
                listIndex = 0;
                collectGarbage();
                return;
            }
            break;
        case 31:
            updateTransition();
            break;
        case 32:
            updateShop();
            return;
        default:
            break;
        }
    }

    private static void handleStageSelect() {
        drawBackground(false);
        drawHeader(3);
        // Input is ignored for the first 5 frames after the screen opens so a key still held from
        // the previous screen does not confirm at once.
        if (frameTick - screenStartTick < 5L)
            clearKeys();
        if (keyPressed(2105360)) {
            startStage = currentStage = cursorIndex;
            selectionOffset = 0;
            selectionMode = 1;
            chapter = 2;
            variant = 0;
            combo = 16;
            lastSelection2 = saveData[0];
            setScreen(91, 0);
            hasChanged = false;
            cachedDone = -1;
            return;
        }
        if (keyPressed(1048576)) {
            setScreen(24, 0);
            return;
        }
        if (keyPressed(1025)) {
            // Moving back from stage 0 wraps to 4 and is then clamped to the highest unlocked
            // stage in saveData[4]; for example with saveData[4] = 2, stage 0 goes to 2.
            cursorIndex = (cursorIndex - 1 + 5) % 5;
            // wrapping past the first stage stops at the last unlocked one
            if (cursorIndex > saveData[4]) {
                cursorIndex = saveData[4];
                return;
            }
        } else if (keyPressed(65538)) {
            // Moving forward from the highest unlocked stage wraps to stage 0 instead of entering
            // a locked stage.
            if (cursorIndex == saveData[4]) {
                cursorIndex = 0;
                return;
            }
            cursorIndex = (cursorIndex + 1) % 5;
        }
    }

    private static void updateGameplay() {
        // resultTimer phases: below 20 the match simulates, 20 decides the outcome, 21 shows the
        // message for one frame, and 22 leaves the screen.
        if (resultTimer < 21)
            requestSound(2);
        if (resultTimer < 20) {
            tickEffects();
            Unit.ticking = true;
            units[0].update();
            units[4].update();
            tickEffects();
            cursor.update();
        }
        updateCamera(clipX, clipY);
        if (!keyPressed(2097152) && resultTimer < 20) {
            renderGame(true);
        } else
            renderGame(false);
        if (commandPhase == 0) {
            // commandPhase 0 shows a prompt whose icon blinks for 4 of every 8 frames until key
            // 8208 moves to phase 1.
            drawBackdrop(0, -1, 0, 0, 128, 22);
            if (frameTick % 8L < 4L)
                drawIcon(161);
            if (keyPressed(8208))
                commandPhase = 1;
        } else if (commandPhase > 1) {
            drawBackdrop(0, -1, 0, 0, 128, 22);
            drawBackdrop(0, -1, 0, 127, 128, 22);
            if (cameraLocked && resultTimer < 20 && drawDialogFrame(true)) {
                resultTimer++;
                chooseAnimState();
            }
            // On the first frame of the result phases only cameraLocked is set, so drawDialogFrame
            // starts on the next frame.
            if (!cameraLocked)
                cameraLocked = true;
            if (resultTimer == 20) {
                dangerTicks = -1;
                if (!hasChanged && commandPhase == 3) {
                    drawBackdrop(0, -1, 0, 64, 128, 32);
                    drawIcon(162);
                    drawTimerRow(true, 73, 76);
                    if (!keyPressed(2097152) && !keyPressed(8208)) {
                        if (keyPressed(1048576)) {
                            resultTimer = 21;
                            resetPending();
                        }
                    } else {
                        // Retrying rebuilds the match in this order: reset, assets, ball, then
                        // stage state, and drops any key still held.
                        commandPhase = 0;
                        resultTimer = 0;
                        resetGame();
                        loadAssets();
                        createBall();
                        loadStageState();
                        clearKeys();
                    }
                } else {
                    if (commandPhase == 2 && !hasChanged) {
                        // The next stage unlocks only when the finished stage is the current
                        // frontier, so replaying an earlier stage does not skip ahead.
                        if (currentStage == saveData[4])
                            saveData[4]++;
                        loadSave(true);
                    }
                    // Both branches go to phase 21, so the message below is drawn for exactly one
                    // frame before leaving.
                    resetPending();
                    resultTimer = 21;
                }
            } else if (resultTimer >= 21) {
                drawBackdrop(0, -1, 0, 64, 128, 32);
                drawTextAt(strings[141], 64, 77, 17);
                if (resultTimer == 21) {
                    resultTimer = 22;
                } else {
                    cameraLocked = false;
                    if (!hasChanged)
                        setScreen(85, 0);
                    else {
                        if (commandPhase == 2) {
                            applyTeamBonus(6, -1);
                            // saveData[65] is capped at 4.
                            if (saveData[65] < 4)
                                saveData[65]++;
                            setScreen(76, 0);
                        } else
                            setScreen(76, 0);
                        hasChanged = false;
                        // saveData changes are made before loadSave(true) is called.
                        if (saveData[20] == 5)
                            saveData[71] = 1;
                        else if (saveData[20] == 10)
                            saveData[72] = 1;
                        loadSave(true);
                    }
                    resultTimer = 0;
                    initSprites();
                }
            }
        }
        // Key 2097152 leaves to screen 40 only while the match is still simulating.
        if (resultTimer < 20 && keyPressed(2097152))
            setScreen(40, 0);
    }

    private static void updateBattle() {
        if (hasPlayer) {
            if (updateTimelines()) {
                resetGame();
                loadAssets();
                createBall();
                units[0].phase = 2;
                units[0].alive = true;
                units[0].setState(1, units[0].frame);
                cursor.setMode(1);
                cursor.timer = cursor.step = 0;
                return;
            }
            // While hasBackdrop holds, actionTimer is forced back to 2 every frame, so the
            // simulation below stays frozen; cleared forces 1 with the same effect.
            if (hasBackdrop)
                actionTimer = 2;
        } else if (cleared)
            actionTimer = 1;
        if (busy)
            resetRound();

        if (actionTimer == 0) {
            // Unit.waitTimer holds the whole simulation for that many frames before units update
            // again.
            if (Unit.waitTimer == 0) {
                tickEffects();
                Unit.ticking = true;
                for (int cell = 0; cell < 8; cell++)
                    units[cell].update();
                tickEffects();
                cursor.update();
                // A full first meter (100 or more) triggers slot 0 unless units are locked.
                if (meters[0] >= 100 && !Unit.locked)
                    selectSlot(0);
            } else
                Unit.waitTimer--;
        } else
            actionTimer--;

        if (actionCount > 0)
            runActions();
        else {
            updateShake();
            updateCamera(clipX + clipW, clipY + clipH);
        }
        if (keyPressed(2097152))
            renderGame(false);
        else
            renderGame(actionTimer == 0);
        // The active slot's meter drains by one per frame; when it is empty and nothing is locked
        // or targeted, the transition resets.
        if (lastSlot == 0 || lastSlot == 1) {
            if (meters[lastSlot] > 0)
                meters[lastSlot]--;
            else if (!Unit.locked && targetIndex == -1)
                resetTransition();
        }
        // advance the 130-entry ring buffer
        if (moving && actionTimer == 0) {
            defaultLives = (defaultLives + 130 + 1) % 130;
            if (defaultLives == fadeLevel)
                fadeLevel = (fadeLevel + 130 + 1) % 130;
        }
        if (transferActive) {
            if (keyPressed(1048576))
                cameraTarget = (defaultLives - 1 - 1 + 130) % 130;
            drawTransferScreen();
        } else if (hasPlayer) {
            drawBackdrop(0, -1, 0, 0, 128, 15);
            drawBackdrop(0, -1, 0, 134, 128, 15);
            drawTimerRow(true, -1, 80);
            if (hasBackdrop)
                flashBanner();
            sprites[11].drawFrame(graphics, 2, 117, 142, 0, 0, 0, 0, -1);
        } else if (cachedDone >= 0)
            drawStageIntro();
        else if (cleared)
            drawResultPanel();
        else if (chosenSlot >= 0)
            handleResultDialog();
        if (checkRoundEnd() && !transferActive) {
            drawMatchResult();
            sequenceDone = false;
        }
        if (keyPressed(2097152)) {
            // Leaving while the stage intro is active with unsaved changes goes to the confirm
            // screen with step 2 instead of screen 40.
            if (cachedDone >= 0 && hasChanged) {
                gameState = 8;
                listIndex = 0;
                confirmStep = 2;
                firstFrame = true;
                gameOver = true;
                return;
            }
            setScreen(40, 0);
            return;
        }
        if (keyPressed(1048576)) {
            if (hasPlayer) {
                resetGame();
                loadAssets();
                createBall();
                units[0].phase = 2;
                units[0].alive = true;
                units[0].setState(1, units[0].frame);
                cursor.setMode(1);
                cursor.timer = cursor.step = 0;
                clearKeys();
                return;
            }
            if (cachedDone >= 0 && !dialogBusy) {
                cachedDone++;
                markedDone = false;
                // Pages run from 0 to 10; going past 10 wraps to 0, and with pending changes or a
                // confirmation the confirm screen is opened with step 3.
                if (cachedDone > 10) {
                    if (hasChanged || confirmed) {
                        gameState = 8;
                        listIndex = 0;
                        confirmStep = 3;
                        firstFrame = true;
                        gameOver = true;
                    }
                    cachedDone = 0;
                }
                if (cachedDone != -1) {
                    loadStageLayout();
                    return;
                }
            }
        } else {
            if (keyPressed(8208) && hasBackdrop) {
                // The first press copies the B and D timers into A and C; a second press, once
                // hasPending is set, clears all four and advances the popup from state 6 to 7 or
                // from 7 to 2.
                if (!hasPending) {
                    dialogTimerA = dialogTimerB;
                    dialogTimerC = dialogTimerD;
                } else {
                    dialogTimerD = 0;
                    dialogTimerC = 0;
                    dialogTimerB = 0;
                    dialogTimerA = 0;
                    hasBackdrop = false;
                    hasPending = false;
                    if (popup.state == 6)
                        popup.setState(7, popup.frame);
                    else if (popup.state == 7)
                        popup.setState(2, popup.frame);
                }
                cachedX = 0;
                return;
            }
            // On page 10 the layout also advances by itself once cachedX reaches 30 and
            // cachedFlags is set.
            if (cachedDone == 10 && cachedFlags && cachedX >= 30)
                loadStageLayout();
        }
    }
}
