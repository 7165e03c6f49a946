import java.io.DataInputStream;
import java.io.InputStream;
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
    public static final short[] mapMarkers = {48, 42, 53, 45, 20, 65, 52, 39, 19, 71, 46, 44, 46, 37, 55, 62, 119, 46,
            7, 42};
    public static GloftSTFO host;
    public static int gameState = 0;
    public static Graphics graphics;
    public static Display display = null;
    public static boolean running;
    public static boolean started = false;
    public static boolean exitToLink = false;
    public static long startTime;
    public static long frameTick;
    public static int keysHeld;
    public static int keysPressed;
    public static int notePresses;
    public static int keysState;
    public static int charIndex;
    public static int keysReleased;
    public static int pressesPending;
    public static int releasesPending;
    public static int lastPressMask;
    public static int holdCount;
    public static Random random = new Random();
    public static SpriteSheet[] sprites;
    public static final int[] tilesetEntries = {47, 5427, 48, 5826, 49, 4908, 50, 11882, 51, 6264, 52, 12625};
    public static int pitchType;
    public static int pitchVariant;
    public static int fieldPreset;
    public static boolean arrowControls = true;
    public static String aboutTitle;
    public static String aboutText;
    static String exitUrl = null;
    static int keyClearFrames;
    static int mapColumns;
    static int mapRows;
    static byte[] mapCells;
    static int cameraX;
    static int cameraY;
    static int shakeOffsetX;
    static int shakeOffsetY;
    static Unit[] units;
    static Actor[] entities;
    static Actor popup;
    static Actor[] goalObjects;
    static long screenStartTick;
    static short[] matchStats;
    static Cursor cursor;
    static int ballVariant;
    static Image gameLogo;
    static Image splashLogo;
    static Image titleImage;
    static int confirmType;
    static int subStep;
    static int noiseShade = 0;
    static int goalEffectUnit = 0;
    static int awaySelection;
    static int homeSelection;
    static int pickingSide;
    static int teamGroup;
    static boolean hasChanged;
    static boolean confirmed;
    static int matchMode;
    static byte[] teamMarkers = null;
    static int tournamentStep = 0;
    static int[] roundLengths = {0, 1, 4, 5, 0};
    static final byte[] stageOpponents = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
    static int resultStep = 0;
    public static int bannerAnim;
    public static int trainingPhase;
    public static int trainingTarget = 0;
    public static int trainingProgress = 0;
    public static int patternLevel = 0;
    public static int trainingStage = 0;
    public static int trainingMisses = 0;
    public static boolean titleFirstCall = true;
    static int splashFrame;
    static int waveDirection = -1;
    static int waveRows;
    static int hintStringId;
    static int secondHintStringId;
    static int bestPlayer;
    static short[][] unitStats = new short[8][4];
    static byte[] teamRatings = null;
    static byte[] savedAttributes;
    /**
     * Negative values are ARGB colours whose alpha byte is 0xFF.
     */
    static final int[][] hairColors = {{-12309727, -13624056}, {-7242240, -9940736}, {-7322074, -10670080},
            {-6780110, -9352929}, {-14188455, -15708876}};
    static final int[][] skinColors = {{-1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251,
            -6596044}, {-2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165}};
    static int openTip;
    public static short[] replayFrames = new short[3120];
    public static short[] replayEvents = new short[650];
    public static short[] replayMarks = new short[130];
    public static boolean recording = false;
    public static int replayOldest = 0;
    /**
     * Initialised from replayOldest so the ring buffer starts empty, with write position equal to
     * oldest entry; replayOldest must stay declared above this line.
     */
    public static int replayWrite = replayOldest;
    public static int replayStart = 0;
    public static boolean replayPlaying;
    public static int replaySlot;
    public static short[] replayGoalStates = new short[1560];
    static int creditsY = 38144;
    static int creditsRest;
    static String[] strings;
    public static byte[] cellTable;
    public static int screenId;
    public static int cursorIndex;
    public static boolean matchMenuOpen;
    public static boolean firstFrame = true;
    static int titleStringId;
    static int textWidth;
    static int menuTop = 0;
    static int lastMenuRow = 0;
    static int latchedKeys;
    public static int[] drawOrder = new int[13];
    public static int[] depthKeys = new int[13];
    public static int statCount;
    public static int[] meters;
    public static int[] meterMax;
    public static boolean leftMeterFlash = false;
    public static boolean rightMeterFlash = false;
    public static short[] score;
    static int hudTick;
    public static int[][] notes;
    public static int nextNote = 0;
    public static int hitEffectFrame = -1;
    public static boolean noteRoundRunning = false;
    public static int noteRoundType;
    public static boolean roundAlive = false;
    public static int noteSpeed = 3;
    public static int trainingRounds = 0;
    public static int roundOutcome;
    /**
     * 65280 is 0x00FF00, pure green in RGB.
     */
    public static int flashColor = 65280;
    public static boolean levelUpAllowed = false;
    public static long roundStartTick = 0L;
    public static boolean roundWon = false;
    public static int hitCount = 0;
    public static final int[][] noteKeys = {{11, 1025}, {12, 4100}, {13, 16392}, {14, 65538}, {15, 1025},
            {16, 4100}, {17, 16392}, {18, 65538}, {19, 8208}, {20, 256}};
    public static int roundResult = -1;
    public static boolean heldLongEnough = false;
    public static int flashFramesLeft = -1;
    public static int barHalfWidth = 0;
    public static int noiseHalfHeight = 74;
    public static int hitBlinkFrames = -1;
    public static boolean holdingNote = false;
    static boolean operatorPage = false;
    static Image pageImage = null;
    static boolean pagingArrows;
    static int pageStep = 0;
    static int currentPage = 0;
    static int pageEntry = 0;
    static int page3EntryCount = 0;
    static int page4EntryCount = 0;
    static boolean exitConfirmOpen = false;
    static final int[] page5Gradient = {4886, 10284, 15426, 20566, 23906, 28021, 31875, 34707, 37792};
    static final int[] menuGradient = {17, 45, 73, 102, 132, 159, 186, 213, 232};
    public static int page3FirstIcon = 4;
    public static int moreEntryIcon = 10;
    public static int page4FirstIcon = 7;
    static int nameIndex;
    static int[] delayedCommands;
    static int delayedScanStart = 0;
    public static int carrierRun;
    static final int[] formationSlots = {13824, 12288, 13312, 37888, 40448, 25088, 40960, 15360, 42496, 18944, 14848,
            22528, 99840, 11776, 101376, 39936, 71168, 25088, 71168, 16384, 69632, 19968, 101376, 23040, 56320, 27136};
    public static boolean timerRunning;
    public static long timeLeft;
    public static long lastClockUpdate;
    static long lastBeat;
    public static int timeLimitIndex;
    /**
     * Read as milliseconds, the first four entries are 3, 5, 7 and 10 minutes.
     */
    public static final int[] matchLimits = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int maxGoals = 5;
    public static int matchResult = 0;
    public static int homeWon = 0;
    public static int awayWon = 1;
    public static int drawn = 2;
    public static int resultTimer = 0;
    public static boolean resultStarted;
    public static int refocusFrames;
    public static int endDelay;
    static byte[] kitRecords = new byte[14];
    static boolean cutsceneRunning;
    static boolean speechOpen;
    static boolean introShowing;
    static int timelineFrame;
    static int unitEventCount;
    static short[] unitEvents;
    static boolean[] unitEventDone;
    static boolean timelineCondition;
    static short[] dialogTriggers;
    static boolean[] dialogTriggerDone;
    static int dialogTriggerCount;
    static int bannerX;
    static int bannerY;
    static int tutorialPage;
    static int pageTicks;
    static boolean lastPageDone;
    static boolean tutorialEndPending;
    static boolean objectiveMet = false;
    public static int specialSide = -1;
    public static int specialMode;
    public static int frameMillis = 100;
    public static boolean specialShot = false;
    public static int freezeFrames;
    public static int specialTarget = -1;
    public static boolean possessionAttacksRight;
    public static int shakeTimer;
    static boolean resetPending;
    static int heldTileLeft;
    static int heldTileTop;
    static int heldTileRight;
    static int heldTileBottom;
    public static short boardTop = 16;
    public static short boardHeight = 133;
    /**
     * Rows of 8 pixels rounded up: (133 + 7) / 8 = 17.
     */
    static short tileRows = (short) ((boardHeight + 8 - 1) / 8);
    public static boolean bufferStale;
    public static Image tilesetA;
    public static Image tilesetB;
    public static int tilesetAColumns;
    public static int tilesetBColumns;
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
    public static final int[] fontLineHeights = {10, 11, 9};
    public static final int[] fontSheets = {12, 22, 24};
    public static final short[] teamNameIds = {237, 289, 290, 240, 291, 242, 243, 244, 245, 246, 247, 292, 293, 294,
            251, 295, 296, 254, 297, 298, 257, 299, 300, 260, 301, 302, 263, 303, 265, 266, 267, 268, 269, 270, 304, 272,
            273, 305, 275, 306, 311, 312, 313, 314, 307, 315, 316, 308, 309, 310, 287, 288};
    public static boolean drawGlyphs = true;
    public static boolean textWrapped = false;
    static boolean dialogOpen;
    static int pageStart;
    static int nextPageStart;
    static int pageStartColor;
    static int nextPageColor;
    static boolean lastPage;
    static int dialogLine;
    static final int[] keySequenceA = {262144, 524288, 8192, 16384, 524288};
    static final int[] keySequenceB = {524288, 16384, 8192, 524288, 262144};
    static final int[] keySequenceC = {16384, 524288, 8192, 262144, 16384};
    static int sequenceIndex = 0;
    static boolean cheatsAllowed = false;
    static int sequenceId = -1;
    public static boolean wasHidden;
    public static int resumeTrack = -1;
    static int[] stringLayouts;
    static boolean hasMoreGames = true;
    public static byte[][] frameRemaps;
    protected static int entrySize;
    protected static byte[] entryEnds;
    static char[] nameChars = new char[6];
    public static String clubName;
    static char[] squadNameChars = new char[8];
    public static String[] squadNames = new String[4];
    static char[] editChars = new char[8];
    static int inputIndex;
    static long inputTime = 0L;
    public static int inputKey = 0;
    static boolean inputActive = false;
    static final char[] keypadLetters = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};
    public static int currentSound;
    public static SoundPlayer audio;
    public static int pendingSound;
    public static int stopRequest;
    public static final int[] soundIds;
    static RecordStore recordStore;
    static RecordEnumeration recordEnum;
    public static int aiLevel;
    static byte[] saveData;
    static boolean squadEdited;
    public static int editedBlock;
    public static byte[][] playerBlocks;
    public static int editorRow;
    public static final int[][] statOffsets;
    public static final int[][] statLabels;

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
        currentSound = -1;
        pendingSound = -1;
        stopRequest = -1;
        soundIds = new int[]{4, 5, 6, 7, 8, 9, 10, 11};
        recordStore = null;
        recordEnum = null;
        // saveData is a fixed 134-byte record; the code here uses index 0 for the last selection,
        // 4 for the highest unlocked stage, and 20, 65, 71 and 72 for counters and flags.
        saveData = new byte[134];
        squadEdited = false;
        editorRow = 0;
        // statOffsets and statLabels are parallel: row and column indices must match between
        // the two tables.
        statOffsets = new int[][]{{3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 7}, {3, 5, 6, 8}};
        statLabels = new int[][]{{114, 115, 116, 117}, {114, 115, 116, 117}, {114, 115, 116, 117},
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
        // The sound player is started before the game thread so updateMusic has a running
        // player from the first frame.
        audio = new SoundPlayer();
        audio.start();
        started = true;
        new Thread(this).start();
    }

    /**
     * The loop paces frames to at least "frameMillis" milliseconds each, measured from startTime; with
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
                    updateMusic();
                    Thread.yield();
                } while (System.currentTimeMillis() < startTime + frameMillis);
            } else Thread.yield();
            // frameTick advances even while the canvas is hidden, so blink phases and "frames
            // since screen start" checks keep counting.
            frameTick++;
            // Setting exitToLink ends the loop after the current frame and releases the display before
            // the exit request below.
            if (exitToLink) {
                Thread.yield();
                running = false;
                Display.getDisplay(host).setCurrent(null);
            }
        }
        // An exception from platformRequest is ignored so that destroyApp and notifyDestroyed
        // still run.
        if (exitToLink) {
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
        // Nothing is drawn or updated unless started is true; the constructor sets it before the
        // thread starts so the first repaint already dispatches, and the MIDlet clears it while
        // the phone has paused the game.
        if (!started) return;
        graphics = g;
        // Keys held across a hide and show are dropped so they do not fire on the first visible
        // frame.
        if (wasHidden) {
            clearKeys();
            wasHidden = false;
        }
        // While keyClearFrames is positive, input is cleared once per frame and the count drops by
        // one, giving that many input-free frames.
        if (keyClearFrames > 0) {
            clearKeys();
            keyClearFrames--;
        }
        // Order matters: the clock is updated before the state handler reads it, and updateKeys
        // runs after all drawing.
        updateClock();
        dispatchState();
        updateKeys();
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
            runSplashAnimation();
            return;
        case 2:
            askForSound();
            return;
        case 3:
            updateMenu();
            return;
        case 4:
            runLoadingSequence();
            return;
        case 5:
            updateBattle();
            return;
        case 6:
            drawScreenBody(false);
            updateTournamentScreen();
            return;
        case 8:
            updateConfirm();
            return;
        case 9:
            updateMatchStats();
            return;
        case 10:
            updateTraining();
            return;
        case 11:
            updateNameEntry();
            return;
        case 12:
            updateKitEditor();
            return;
        case 13:
            updateAttributeEditor();
            return;
        case 14:
            updateMatchSettings();
            return;
        case 15:
            updatePlayMenu();
            return;
        case 16:
            updateDifficultyMenu();
            return;
        case 17:
            updateTeamSelect();
            return;
        case 18:
            updateResetConfirm();
            return;
        case 19:
            updateTeamEditor();
            return;
        case 20:
            titleStringId = 83;
            drawScreenBody(false);
            updateTournamentResult();
            return;
        case 21:
            updateTutorialOffer();
            return;
        case 22:
            drawResultScreen();
            return;
        case 23:
            updateCustomTeamMenu();
            return;
        case 24:
            updateStockPlayers();
            return;
        case 25:
            updateCredits();
            return;
        case 26:
            drawPageSelect();
            return;
        case 27:
            handleStageSelect();
            return;
        case 28:
            updateEditorExit();
            return;
        case 29:
            playMusic(0);
            titleStringId = -1;
            // The image is centred horizontally on a 128-pixel-wide screen.
            drawImageAt(titleImage, (128 - titleImage.getWidth()) / 2, 0);
            // Icon 134 blinks: shown for 5 of every 10 frames.
            if (frameTick % 10L < 5L)
                drawStringById(134);
            if (keysPressed != 0) {
                setScreen(24, 0);
                // titleImage is dropped before collecting garbage; this case draws it, so it must not
                // be reached again without reloading it.
                titleImage = null;
                subStep = 0;
                collectGarbage();
                return;
            }
            break;
        case 31:
            drawMenu();
            break;
        case 32:
            showFieldUnlocked();
            return;
        default:
            break;
        }
    }

    private static void handleStageSelect() {
        drawScreenBody(false);
        drawMenu(3);
        // Input is ignored for the first 5 frames after the screen opens so a key still held from
        // the previous screen does not confirm at once.
        if (frameTick - screenStartTick < 5L)
            clearKeys();
        if (isKeyPressed(2105360)) {
            patternLevel = trainingStage = cursorIndex;
            homeSelection = 0;
            awaySelection = 1;
            pitchType = 2;
            pitchVariant = 0;
            matchMode = 16;
            aiLevel = saveData[0];
            setScreen(91, 0);
            hasChanged = false;
            tutorialPage = -1;
            return;
        }
        if (isKeyPressed(1048576)) {
            setScreen(24, 0);
            return;
        }
        if (isKeyPressed(1025)) {
            // Moving back from stage 0 wraps to 4 and is then clamped to the highest unlocked
            // stage in saveData[4]; for example with saveData[4] = 2, stage 0 goes to 2.
            cursorIndex = (cursorIndex - 1 + 5) % 5;
            // wrapping past the first stage stops at the last unlocked one
            if (cursorIndex > saveData[4]) {
                cursorIndex = saveData[4];
                return;
            }
        } else if (isKeyPressed(65538)) {
            // Moving forward from the highest unlocked stage wraps to stage 0 instead of entering
            // a locked stage.
            if (cursorIndex == saveData[4]) {
                cursorIndex = 0;
                return;
            }
            cursorIndex = (cursorIndex + 1) % 5;
        }
    }

    private static void updateTraining() {
        // resultTimer phases: below 20 the match simulates, 20 decides the outcome, 21 shows the
        // message for one frame, and 22 leaves the screen.
        if (resultTimer < 21)
            playMusic(2);
        if (resultTimer < 20) {
            tickEffects();
            Unit.ticking = true;
            units[0].update();
            units[4].update();
            tickEffects();
            cursor.update();
        }
        drawBackground(cameraX, cameraY);
        if (!isKeyPressed(2097152) && resultTimer < 20) {
            drawMatch(true);
        } else
            drawMatch(false);
        if (trainingPhase == 0) {
            // trainingPhase 0 shows a prompt whose icon blinks for 4 of every 8 frames until key
            // 8208 moves to phase 1.
            fillBackdrop(0, -1, 0, 0, 128, 22);
            if (frameTick % 8L < 4L)
                drawStringById(161);
            if (isKeyPressed(8208))
                trainingPhase = 1;
        } else if (trainingPhase > 1) {
            fillBackdrop(0, -1, 0, 0, 128, 22);
            fillBackdrop(0, -1, 0, 127, 128, 22);
            if (resultStarted && resultTimer < 20 && drawDialogFrame(true)) {
                resultTimer++;
                chooseReaction();
            }
            // On the first frame of the result phases only resultStarted is set, so drawDialogFrame
            // starts on the next frame.
            if (!resultStarted)
                resultStarted = true;
            if (resultTimer == 20) {
                bannerAnim = -1;
                if (!hasChanged && trainingPhase == 3) {
                    fillBackdrop(0, -1, 0, 64, 128, 32);
                    drawStringById(162);
                    drawSoftKeys(true, 73, 76);
                    if (!isKeyPressed(2097152) && !isKeyPressed(8208)) {
                        if (isKeyPressed(1048576)) {
                            resultTimer = 21;
                            stopMusic();
                        }
                    } else {
                        // Retrying rebuilds the match in this order: reset, assets, ball, then
                        // stage state, and drops any key still held.
                        trainingPhase = 0;
                        resultTimer = 0;
                        resetGame();
                        loadAssets();
                        createBall();
                        loadTrainingStage();
                        clearKeys();
                    }
                } else {
                    if (trainingPhase == 2 && !hasChanged) {
                        // The next stage unlocks only when the finished stage is the current
                        // frontier, so replaying an earlier stage does not skip ahead.
                        if (trainingStage == saveData[4])
                            saveData[4]++;
                        syncSaveData(true);
                    }
                    // Both branches go to phase 21, so the message below is drawn for exactly one
                    // frame before leaving.
                    stopMusic();
                    resultTimer = 21;
                }
            } else if (resultTimer >= 21) {
                fillBackdrop(0, -1, 0, 64, 128, 32);
                layoutText(strings[141], 64, 77, 17);
                if (resultTimer == 21) {
                    resultTimer = 22;
                } else {
                    resultStarted = false;
                    if (!hasChanged)
                        setScreen(85, 0);
                    else {
                        if (trainingPhase == 2) {
                            addTeamPoints(6, -1);
                            // saveData[65] is capped at 4.
                            if (saveData[65] < 4)
                                saveData[65]++;
                            setScreen(76, 0);
                        } else
                            setScreen(76, 0);
                        hasChanged = false;
                        // saveData changes are made before syncSaveData(true) is called.
                        if (saveData[20] == 5)
                            saveData[71] = 1;
                        else if (saveData[20] == 10)
                            saveData[72] = 1;
                        syncSaveData(true);
                    }
                    resultTimer = 0;
                    loadMenuSprites();
                }
            }
        }
        // Key 2097152 leaves to screen 40 only while the match is still simulating.
        if (resultTimer < 20 && isKeyPressed(2097152))
            setScreen(40, 0);
    }

    private static void updateBattle() {
        if (cutsceneRunning) {
            if (updateTimelines()) {
                resetGame();
                loadAssets();
                createBall();
                units[0].phase = 2;
                units[0].hasBall = true;
                units[0].setAnimation(1, units[0].facing);
                cursor.setFlag(1);
                cursor.kickerLockFrames = cursor.flightFrames = 0;
                return;
            }
            // While speechOpen holds, freezeFrames is forced back to 2 every frame, so the
            // simulation below stays frozen; introShowing forces 1 with the same effect.
            if (speechOpen)
                freezeFrames = 2;
        } else if (introShowing)
            freezeFrames = 1;
        if (resetPending)
            resetRound();

        if (freezeFrames == 0) {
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
                    openTipDialog(0);
            } else
                Unit.waitTimer--;
        } else
            freezeFrames--;

        if (specialMode > 0)
            runActions();
        else {
            updateCamera(); updateShake();
            drawBackground(cameraX + shakeOffsetX, cameraY + shakeOffsetY);
        }
        if (isKeyPressed(2097152))
            drawMatch(false);
        else
            drawMatch(freezeFrames == 0);
        // The active slot's meter drains by one per frame; when it is empty and nothing is locked
        // or targeted, the transition resets.
        if (specialSide == 0 || specialSide == 1) {
            if (meters[specialSide] > 0)
                meters[specialSide]--;
            else if (!Unit.locked && specialTarget == -1)
                endSpecialShot();
        }
        // advance the 130-entry ring buffer
        if (recording && freezeFrames == 0) {
            replayWrite = (replayWrite + 130 + 1) % 130;
            if (replayWrite == replayOldest)
                replayOldest = (replayOldest + 130 + 1) % 130;
        }
        if (replayPlaying) {
            if (isKeyPressed(1048576))
                replaySlot = (replayWrite - 1 - 1 + 130) % 130;
            drawReplay();
        } else if (cutsceneRunning) {
            fillBackdrop(0, -1, 0, 0, 128, 15);
            fillBackdrop(0, -1, 0, 134, 128, 15);
            drawSoftKeys(true, -1, 80);
            if (speechOpen)
                drawDialogBox();
            sprites[11].drawAnimation(graphics, 2, 117, 142, 0, 0, 0, 0, -1);
        } else if (tutorialPage >= 0)
            drawTutorialOverlay();
        else if (introShowing)
            drawIntroBanner();
        else if (openTip >= 0)
            updateTipDialog();
        if (checkMatchEnd() && !replayPlaying) {
            runFullTime();
            cheatsAllowed = false;
        }
        if (isKeyPressed(2097152)) {
            // Leaving while the stage intro is active with unsaved changes goes to the confirm
            // screen with step 2 instead of screen 40.
            if (tutorialPage >= 0 && hasChanged) {
                gameState = 8;
                subStep = 0;
                confirmType = 2;
                firstFrame = true;
                matchMenuOpen = true;
                return;
            }
            setScreen(40, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            if (cutsceneRunning) {
                resetGame();
                loadAssets();
                createBall();
                units[0].phase = 2;
                units[0].hasBall = true;
                units[0].setAnimation(1, units[0].facing);
                cursor.setFlag(1);
                cursor.kickerLockFrames = cursor.flightFrames = 0;
                clearKeys();
                return;
            }
            if (tutorialPage >= 0 && !tutorialEndPending) {
                tutorialPage++;
                objectiveMet = false;
                // Pages run from 0 to 10; going past 10 wraps to 0, and with pending changes or a
                // confirmation the confirm screen is opened with step 3.
                if (tutorialPage > 10) {
                    if (hasChanged || confirmed) {
                        gameState = 8;
                        subStep = 0;
                        confirmType = 3;
                        firstFrame = true;
                        matchMenuOpen = true;
                    }
                    tutorialPage = 0;
                }
                if (tutorialPage != -1) {
                    loadTutorialPage();
                    return;
                }
            }
        } else {
            if (isKeyPressed(8208) && speechOpen) {
                // The first press copies the B and D timers into A and C; a second press, once
                // lastPage is set, clears all four and advances the popup from state 6 to 7 or
                // from 7 to 2.
                if (!lastPage) {
                    pageStart = nextPageStart;
                    pageStartColor = nextPageColor;
                } else {
                    nextPageColor = 0;
                    pageStartColor = 0;
                    nextPageStart = 0;
                    pageStart = 0;
                    speechOpen = false;
                    lastPage = false;
                    if (popup.state == 6)
                        popup.setAnimation(7, popup.facing);
                    else if (popup.state == 7)
                        popup.setAnimation(2, popup.facing);
                }
                pageTicks = 0;
                return;
            }
            // On page 10 the layout also advances by itself once pageTicks reaches 30 and
            // lastPageDone is set.
            if (tutorialPage == 10 && lastPageDone && pageTicks >= 30)
                loadTutorialPage();
        }
    }

    private static void updateConfirm() {
        if (!matchMenuOpen) {
            drawScreenBody(matchMenuOpen);
            layoutText(strings[136], 64, 59, 16);
            drawSoftKeys(true, 73, 76);
        } else {
            // The match frame behind the menu is redrawn only once per request, from the camera
            // position plus the shake offset.
            if (firstFrame) {
                firstFrame = false;
                drawBackground(cameraX + shakeOffsetX, cameraY + shakeOffsetY);
                drawMatch(false);
                if (matchMode != 16) {
                    drawStatusBar();
                }
                if (subStep == 0) {
                    fillBackdrop(13186304, -1, 0, 49, 128, 44);
                    drawSoftKeys(true, 73, 76);
                }
            }
            int textIndex;
            if (confirmType == 0) {
                textIndex = 135;
            } else if (confirmType == 1) {
                textIndex = 136;
            } else if (confirmType == 3) {
                textIndex = 221;
            } else {
                textIndex = 137;
            }
            if (subStep == 0) {
                layoutText(strings[textIndex], 64, 62, 16);
            }
        }
        if (subStep != 0) {
            fillBackdrop(0, -1, 0, 64, 128, 32);
            layoutText(strings[141], 64, 77, 17);
            // The post-increment makes the action run on the second update after the key press.
            // The press sets 1, the next pass moves it to 2, and the pass after that sees 2. So
            // the confirmation panel is drawn at least once before loadMenuSprites or the opponent setup
            // runs.
            if (subStep++ == 2) {
                if (confirmType == 0) {
                    loadMenuSprites();
                    setScreen(24, 0);
                } else if (confirmType == 2) {
                    matchMenuOpen = false;
                    tutorialPage = -1;
                    // The tournament goes back to stage 1 before its group opponents are drawn.
                    saveData[20] = 1;
                    prepareOpponents();
                    loadMenuSprites();
                    setScreen(76, 0);
                }
            }
        }
        if (isKeyPressed(2105360)) {
            if (confirmType == 0) {
                subStep = 1;
                firstFrame = true;
                fillBackdrop(0, -1, 0, 64, 128, 32);
                layoutText(strings[141], 64, 77, 17);
                return;
            }
            if (confirmType == 1) {
                running = false;
                return;
            }
            if (confirmType == 2) {
                subStep = 1;
                firstFrame = true;
                return;
            }
            gameState = 5;
            matchMenuOpen = false;
            return;
        }
        if (isKeyPressed(1048576)) {
            if (!matchMenuOpen) {
                setScreen(24, 0);
                return;
            }
            if (confirmType == 2) {
                gameState = 5;
                matchMenuOpen = false;
                // A pending action runs once on leaving the menu and is then cleared to -1.
                if (resumeTrack >= 0) {
                    playMusic(resumeTrack);
                    resumeTrack = -1;
                    return;
                }
            } else {
                if (confirmType == 3) {
                    gameState = 5;
                    matchMenuOpen = false;
                    // Backing out of this menu resets the animation of enemies[1] and resumes play
                    // after a countdown of 2.
                    entities[1].setAnimation(0, entities[1].facing);
                    freezeFrames = 2;
                    tutorialEndPending = true;
                    return;
                }
                setScreen(40, 0);
                firstFrame = true;
            }
        }
    }

    private static void updatePlayMenu() {
        drawScreenBody(false);
        drawMenu(0);
        if (isKeyPressed(2105360)) {
            // While saveData[17] is zero the selection cannot move, so its entry value decides.
            // Any value other than 0 that fails this test falls to the reset branch.
            if (cursorIndex == 1 && saveData[17] != 0) {
                setScreen(49, 0);
            } else if (cursorIndex == 0) {
                if (saveData[20] == 0) {
                    setScreen(79, 0);
                } else {
                    setScreen(76, 0);
                }
            } else {
                setScreen(51, 1);
                resetSaveData();
                syncSaveData(true);
                // Records are reloaded after the cleared data is written, so later counts read the
                // fresh save.
                copyTeamStats(-1);
            }
        }
        if (isKeyPressed(1048576)) {
            setScreen(24, 0);
        }
        if (isKeyPressed(1025) && saveData[17] != 0) {
            // Adding the count before subtracting keeps the value non-negative, since Java's %
            // keeps the sign of the left operand, so 0 wraps to 1. Every backward step below uses
            // the same form.
            cursorIndex = (cursorIndex + 2 - 1) % 2;
        }
        if (isKeyPressed(65538) && saveData[17] != 0) {
            cursorIndex = (cursorIndex + 1) % 2;
        }
    }

    private static void updateResetConfirm() {
        drawScreenBody(false);
        layoutText(strings[102], 64, 66, -2147483376);
        drawSoftKeys(true, 73, 76);
        if (isKeyPressed(2105360)) {
            resetSaveData();
            syncSaveData(true);
            copyTeamStats(-1);
            setScreen(51, 1);
            return;
        }
        if (isKeyPressed(1048576)) {
            setScreen(46, 0);
        }
    }

    private static void updateDifficultyMenu() {
        drawScreenBody(false);
        drawSoftKeys(true, 74, 75);
        layoutText(strings[203], 64, 40, 16);
        for (int row = 0; row < 3; row++) {
            int flags = 0;
            if (cursorIndex == row) {
                flags = 513;
            }
            layoutText(strings[55 + row], 50, 40 + (row + 1) * 15, flags);
            if (cursorIndex == row) {
                drawSpriteFrame(22, 0, frameTick, 35, 40 + (row + 1) * 15, 0, -1);
            }
        }
        if (isKeyPressed(2105360)) {
            // The choice is stored in saveData[18], which tournament matches read their difficulty
            // from.
            saveData[18] = (byte) cursorIndex;
            setScreen(52, 0);
            syncSaveData(true);
        }
        if (isKeyPressed(1048576)) {
            setScreen(24, 0);
        }
        if (isKeyPressed(1025)) {
            cursorIndex = (cursorIndex + 3 - 1) % 3;
        }
        if (isKeyPressed(65538)) {
            cursorIndex = (cursorIndex + 1) % 3;
        }
    }

    private static void updateMatchSettings() {
        int leftSoftKey = 74;
        titleStringId = 82;
        drawScreenBody(false);
        // The first frame only loads and builds the field sheet behind a message. Keys are cleared
        // so that a press held during loading does not act on the next frame.
        if (sprites[26] == null) {
            drawStringById(141);
            sprites[26] = new SpriteSheet(readEntry(openResource(strings[32]), 0), 0);
            sprites[26].buildImages(0, 0, -1, -1, false);
            sprites[26].buildImages(1, 0, 0, -1, false);
            sprites[26].buildImages(2, 0, 0, -1, false);
            sprites[26].buildImages(3, 1, 1, -1, false);
            sprites[26].buildImages(4, 1, 1, -1, false);
            sprites[26].buildImages(5, 2, 2, -1, false);
            sprites[26].buildImages(6, 2, 2, -1, true);
            clearKeys();
            keyClearFrames = 1;
            return;
        }
        if (editorRow == 2) {
            fillBackdrop(0, -1, 0, 81, 128, 46);
        } else {
            fillBackdrop(0, -1, 33, 93, 63, 31);
            drawSpriteFrame(22, 0, frameTick, 5, 34 + editorRow * 20, 0, -1);
            sprites[13].drawAnimation(graphics, 2, 122, 34 + editorRow * 20 + fontLineHeights[0] - 4, 0, 0, 0, 0, -1);
        }
        layoutText(strings[165], 20, 34, 0);
        layoutText(strings[94], 20, 54, 0);
        // texts[58 + option] labels the eight limit options; the tournament info uses the same
        // list.
        layoutText(strings[58 + saveData[7]], 120, 34 + fontLineHeights[0], 32 + (editorRow == 0 ? 1 : 0));
        if (editorRow == 0) {
            sprites[13].drawAnimation(graphics, 1, 120 - textWidth - 3, 34 + editorRow * 20 + fontLineHeights[0] - 4, 0, 0, 0, 0, -1);
        }
        layoutText(strings[55 + saveData[0]], 120, 54 + fontLineHeights[0], 32 + (editorRow == 1 ? 1 : 0));
        if (editorRow == 1) {
            sprites[13].drawAnimation(graphics, 1, 120 - textWidth - 3, 34 + editorRow * 20 + fontLineHeights[0] - 4, 0, 0, 0, 0, -1);
        }
        String colorCode = editorRow == 2 ? "|1" : "|0";
        layoutText(new StringBuffer().append(strings[317]).append(colorCode).append(strings[318 + fieldPreset]).toString(), 64, 84, 16);
        // Variant 0 is the plain field. In weather each field has two variants, pitchType * 2 +
        // pitchVariant, so field 1 in weather 2 uses variant 4. This matches the images built above
        // for variants 1 to 6.
        sprites[26].drawAnimation(graphics, pitchType, 64, 96, 0, 0, 0, pitchVariant == 0 ? 0 : pitchType * 2 + pitchVariant, -1);
        if (editorRow == 2) {
            sprites[13].drawAnimation(graphics, 1, 14, 101, 0, 0, 0, 0, -1);
            sprites[13].drawAnimation(graphics, 2, 114, 101, 0, 0, 0, 0, -1);
        }
        // this field option is still locked at the current progress
        if (pitchVariant == 1 && saveData[64] < 11 && (saveData[64] == 0 || saveData[64] < 6 && pitchType < 2 || saveData[64] < 11 && pitchType == 0)) {
            drawSpriteFrame(13, 3, 0L, 64, 96, 0, -1);
            layoutText(strings[139], 64, 105, 18);
            // Weather 1 is locked on every field at progress 0, on fields 0 and 1 below 6, and on
            // field 0 below 11. From 11 on nothing is locked. Clearing the left soft key also
            // blocks the confirm branch below.
            leftSoftKey = -1;
        }
        // 2105360, used by the other menus, is 2097152 | 8208. Here 8208 confirms only on the
        // field row and moves down a row elsewhere, so the two keys are tested apart.
        if (leftSoftKey != -1 && (isKeyPressed(2097152) || isKeyPressed(8208) && editorRow == 2)) {
            timeLimitIndex = saveData[7];
            // Options 0 to 3 are time limits in ms and 4 to 7 are goal counts. Only the matching
            // limit is set and the other keeps its previous value.
            if (timeLimitIndex <= 3) {
                timeLeft = matchLimits[timeLimitIndex];
            } else {
                maxGoals = matchLimits[timeLimitIndex];
            }
            setScreen(91, 0);
            aiLevel = saveData[0];
            syncSaveData(true);
        } else if (isKeyPressed(8208)) {
            if (editorRow < 2) {
                editorRow++;
            }
        } else if (isKeyPressed(1048576)) {
            freeSprite(26);
            gameState = 17;
            pickingSide = 0;
            // Backing out steps both teams back by one, wrapping 0 round to 50, and team selection
            // restarts at step 0.
            homeSelection = homeSelection == 0 ? 50 : homeSelection - 1;
            awaySelection = awaySelection == 0 ? 50 : awaySelection - 1;
            // The group follows from the team number: 50 goes to group 3 and 40 to 49 to group 4.
            // Lower numbers go twelve to a group, so 25 goes to group 2 and 36 to 39 to group 3.
            if (homeSelection == 50) {
                teamGroup = 3;
            } else if (homeSelection >= 40) {
                teamGroup = 4;
            } else {
                teamGroup = homeSelection / 12;
            }
        } else if (isKeyPressed(1025)) {
            editorRow = (editorRow + 3 - 1) % 3;
        } else if (isKeyPressed(65538)) {
            editorRow = (editorRow + 1) % 3;
        } else if (isKeyPressed(4100)) {
            if (editorRow == 2) {
                fieldPreset = (fieldPreset + 10 - 1) % 10;
                pitchType = Unit.teamAttributes[fieldPreset][0];
                pitchVariant = Unit.teamAttributes[fieldPreset][1];
            } else if (editorRow == 0) {
                saveData[7] = (byte) ((saveData[7] + 8 - 1) % 8);
            } else if (editorRow == 1) {
                saveData[0] = (byte) ((saveData[0] + 3 - 1) % 3);
            }
        } else if (isKeyPressed(16392)) {
            if (editorRow == 2) {
                fieldPreset = (fieldPreset + 1) % 10;
                pitchType = Unit.teamAttributes[fieldPreset][0];
                pitchVariant = Unit.teamAttributes[fieldPreset][1];
            } else if (editorRow == 0) {
                saveData[7] = (byte) ((saveData[7] + 1) % 8);
            } else if (editorRow == 1) {
                saveData[0] = (byte) ((saveData[0] + 1) % 3);
            }
        }
        drawSoftKeys(true, leftSoftKey, 75);
    }

    private static int countFreePoints() {
        // Reloads the records, then sums the word at offset 11 of each of the four slots.
        copyTeamStats(-1);
        int total = 0;
        for (int slot = 0; slot < 4; slot++) {
            total += readShortBE(playerBlocks[slot], 11);
        }
        return total;
    }

    private static void updateTournamentScreen() {
        if (sprites[27] == null) {
            sprites[27] = new SpriteSheet(readEntry(openResource(strings[33]), 0), 0);
            sprites[27].buildImages(0, 0, -1, -1, true);
            // A finished tournament (stage 13) restarts at stage 3, or at stage 1 when
            // saveData[19] is zero, with saveData[71] and [72] cleared.
            if (saveData[20] == 13) {
                saveData[20] = 3;
                if (saveData[19] == 0) {
                    saveData[20] = 1;
                }
                saveData[71] = 0;
                saveData[72] = 0;
                prepareOpponents();
            }
            return;
        }
        if (teamMarkers == null) {
            byte[] data = readEntry(openResource(strings[44]), 74);
            teamMarkers = new byte[104];
            // Only the first 104 bytes are kept. Team words are read from offset 4, two bytes per
            // team.
            System.arraycopy(data, 0, teamMarkers, 0, teamMarkers.length);
        }
        int stageKind = -1;
        int round = 0;
        if (tournamentStep != 2) {
            sprites[27].drawAnimation(graphics, 0, 64, 15, 0, 0, 0, 0, -1);
            fillBackdrop(0, -1, 0, 90, 128, 60);
            // Stages 5 and 10 show the special screen while saveData[71] or [72] is still zero.
            // Its round is 2 in both cases.
            if (saveData[20] == 5 && saveData[71] == 0 || saveData[20] == 10 && saveData[72] == 0) {
                stageKind = 2;
                layoutText(strings[84], 64, 15, 16);
                if (saveData[20] == 5) {
                    round = saveData[20] - 3;
                } else {
                    round = saveData[20] - 8;
                }
            } else if (saveData[20] < 3) {
                stageKind = 0;
                layoutText(strings[191], 64, 15, 16);
                round = saveData[20] - 1;
            } else if (saveData[20] < 8) {
                stageKind = 0;
                layoutText(strings[193], 64, 15, 16);
                round = saveData[20] - 3;
            } else if (saveData[20] < 13) {
                stageKind = 3;
                layoutText(strings[194], 64, 15, 16);
                round = saveData[20] - 8;
            }
            awaySelection = saveData[66 + round];
            // 237 + 41 - 1 names the team numbered saveData[73] + 41, which is the numbering
            // homeSelection gets from stage 8 on. Other names sit at texts[237 + team - 1].
            String homeName = stageKind != 3 ? clubName : strings[saveData[73] + 237 + 41 - 1];
            if (stageKind != 2) {
                drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(" |1").append(homeName).append(" |0").append(strings[179])
                        .append(" |1").append(strings[237 + awaySelection - 1]).toString(), 81, 300, -1610604288);
            } else {
                drawScrollingText(new StringBuffer().append(strings[202]).append(" ").append(strings[140]).toString(), 81, 300, -1610604288);
            }
            int teamSlot = awaySelection - 1;
            int marker;
            if (saveData[20] < 3) {
                marker = saveData[73] + 40;
            } else {
                marker = readShortBE(teamMarkers, 4 + teamSlot * 2);
            }
            // marker - 40 indexes the ten x/y pairs of mapMarkers, so a marker must lie between 40
            // and 49.
            drawSpriteFrame(27, marker - 40, frameTick, 64, 15, 0, -1);
            graphics.setColor(65280);
            // the label goes to the left of this marker, to the right of all others
            if (marker - 40 == 8) {
                // Marker index 8 sits at x 119, so a label on the right would end at 119 + 5 + 13
                // = 137, past the 128 px width.
                drawLine(mapMarkers[(marker - 40) * 2], mapMarkers[(marker - 40) * 2 + 1], mapMarkers[(marker - 40) * 2] - 5, mapMarkers[(marker - 40) * 2 + 1] - 5);
                fillBackdrop(65280, -1, mapMarkers[(marker - 40) * 2] - 17, mapMarkers[(marker - 40) * 2 + 1] - 14, 13, 10);
                sprites[25].drawFrame(graphics, awaySelection - 1, mapMarkers[(marker - 40) * 2] - 16, mapMarkers[(marker - 40) * 2 + 1] - 13, 0, 0, -1);
            } else {
                drawLine(mapMarkers[(marker - 40) * 2], mapMarkers[(marker - 40) * 2 + 1], mapMarkers[(marker - 40) * 2] + 5, mapMarkers[(marker - 40) * 2 + 1] - 5);
                fillBackdrop(65280, -1, mapMarkers[(marker - 40) * 2] + 5, mapMarkers[(marker - 40) * 2 + 1] - 14, 13, 10);
                sprites[25].drawFrame(graphics, awaySelection - 1, mapMarkers[(marker - 40) * 2] + 6, mapMarkers[(marker - 40) * 2 + 1] - 13, 0, 0, -1);
            }
        } else {
            layoutText(strings[135], 64, 62, 16);
            drawSoftKeys(true, 79, 75);
        }
        if (tournamentStep == 0) {
            drawMenu(0);
            int pendingCount;
            // The count blinks, shown for 4 frames out of every 8.
            if ((pendingCount = countFreePoints()) > 0 && frameTick % 8L < 4L) {
                layoutText(new StringBuffer().append("(").append(pendingCount).append(")").toString(), 25 + textWidth + 5, 116, 8192);
            }
            drawSoftKeys(true, 79, 75);
        } else if (tournamentStep == 1) {
            if (stageKind == 2) {
                layoutText(strings[140], 64, 97, 16);
            } else {
                int titleIndex = -1;
                if (saveData[20] < 3) {
                    titleIndex = 191;
                }
                if (saveData[20] < 8 && saveData[20] >= 3) {
                    titleIndex = 197 + saveData[20] - 3;
                } else if (saveData[20] >= 8) {
                    titleIndex = 197 + saveData[20] - 8;
                }
                if (titleIndex > 0) {
                    if (titleIndex == 191) {
                        layoutText(new StringBuffer().append(strings[titleIndex]).append(" ").append(round + 1).toString(), 64, 97, 16);
                    } else {
                        layoutText(strings[titleIndex], 64, 97, 16);
                    }
                }
                layoutText(strings[180], 20, 112, 8192);
                layoutText(strings[181], 20, 122, 8192);
                if (timeLimitIndex <= 3) {
                    layoutText(strings[182], 108, 112, 8224);
                } else {
                    layoutText(strings[183], 108, 112, 8224);
                }
                layoutText(strings[58 + timeLimitIndex], 108, 122, 8224);
            }
            drawSoftKeys(true, 79, -1);
        }
        if (isKeyPressed(1048576)) {
            if (tournamentStep == 0) {
                tournamentStep = 2;
                clearKeys();
                return;
            }
            if (tournamentStep == 2) {
                tournamentStep = 0;
                return;
            }
        } else {
            if (isKeyPressed(2105360)) {
                if (tournamentStep == 2) {
                    setScreen(24, 0);
                    freeSprite(27);
                    clearKeys();
                    return;
                }
                if (cursorIndex == 1) {
                    setScreen(67, 0);
                    copyTeamStats(-1);
                    editedBlock = 0;
                    editorRow = 5;
                    squadEdited = false;
                    return;
                }
                if (tournamentStep == 0) {
                    tournamentStep = 1;
                    // The round picks the limit. Rounds 0 and 4 use option 0 (180000 ms) and round
                    // 1 uses option 1. Round 2 uses option 4 (3 goals) and round 3 uses option 5
                    // (5 goals).
                    timeLimitIndex = roundLengths[round];
                    if (timeLimitIndex <= 3) {
                        timeLeft = matchLimits[timeLimitIndex];
                        return;
                    }
                    maxGoals = matchLimits[timeLimitIndex];
                    return;
                }
                if (stageKind == 2) {
                    matchMode = 16;
                    awaySelection = saveData[66];
                    pitchType = 0;
                    pitchVariant = 0;
                    tutorialPage = -1;
                    trainingStage = saveData[65];
                } else if (stageKind == 0 || stageKind == 3) {
                    matchMode = 4;
                    pitchType = Actor.random(0, 3);
                    pitchVariant = Actor.random(0, 3);
                    if (pitchVariant == 1 && (saveData[64] == 0 || saveData[64] < 6 && pitchType < 2 || saveData[64] < 11 && pitchType == 0)) {
                        // Doubling the draw gives an even weather value, so a locked weather 1 is
                        // never kept. The test is the same lock rule as in the match settings.
                        pitchVariant = Actor.random(0, 2) * 2;
                    }
                    maxGoals = matchLimits[timeLimitIndex];
                    tutorialPage = -1;
                }
                if (stageKind != -1) {
                    // The player's side is team 0 before stage 8 and saveData[73] + 41 from then
                    // on.
                    homeSelection = saveData[20] < 8 ? 0 : saveData[73] + 41;
                    aiLevel = saveData[18];
                    setScreen(91, 0);
                    hasChanged = true;
                }
                freeSprite(27);
                return;
            }
            if (isKeyPressed(1025) && tournamentStep == 0) {
                cursorIndex = (cursorIndex + 2 - 1) % 2;
                return;
            }
            if (isKeyPressed(65538) && tournamentStep == 0) {
                cursorIndex = (cursorIndex + 1) % 2;
            }
        }
    }

    private static void prepareOpponents() {
        if (saveData[20] == 1) {
            // There are two opponents per value of saveData[73], each stored one higher, because
            // the name table counts teams from 1.
            saveData[66] = (byte) (stageOpponents[saveData[73] * 2] + 1);
            saveData[67] = (byte) (stageOpponents[saveData[73] * 2 + 1] + 1);
        } else if (saveData[20] == 3) {
            for (int slot = 0; slot <= 4; slot++) {
                // Stage 3 fills five slots from bands of eight team numbers. Slot 0 draws from the
                // band starting at 33 and slot 4 from the band starting at 1.
                saveData[66 + slot] = (byte) ((4 - slot) * 8 + Actor.random(0, 8) + 1);
            }
        } else if (saveData[20] == 8) {
            for (int slot = 0; slot <= 4; slot++) {
                byte team;
                // draw again until the team differs from the player's own
                while ((team = (byte) Actor.random((4 - slot) * 2, (4 - slot) * 2 + 2)) == saveData[73]) {}
                // Adding 41 puts the draw in the same numbering as homeSelection in later stages.
                saveData[66 + slot] = (byte) (team + 40 + 1);
            }
        }
        syncSaveData(true);
    }

    private static void updateTournamentResult() {
        if (saveData[20] == 13) {
            if (matchResult == homeWon) {
                if (resultStep == 0) {
                    layoutText(strings[185], 64, 62, 16);
                    layoutText(strings[186], 64, 47, 16);
                } else {
                    layoutText(new StringBuffer().append(strings[188]).append(" ").append(strings[190]).toString(), 64, 47, 1979711760);
                }
            } else if (resultStep == 0) {
                layoutText(strings[187], 64, 47, 16);
            } else {
                layoutText(new StringBuffer().append(strings[189]).append(" ").append(strings[190]).toString(), 64, 47, 1979711760);
            }
        } else if (saveData[20] == 8) {
            if (resultStep == 0) {
                if (matchResult == homeWon) {
                    layoutText(strings[185], 64, 62, 16);
                }
                layoutText(strings[186], 64, 47, 16);
            } else {
                drawLocalizedText(196, 64, 45, 1979711760);
            }
        } else if (saveData[20] == 3) {
            if (resultStep == 0) {
                layoutText(strings[186], 64, 47, 16);
            } else {
                layoutText(strings[195], 64, 45, 1979711760);
            }
        }
        drawSoftKeys(true, 74, -1);
        // Each result needs two confirms. The first moves to step 1 and the second sets up the
        // next opponents and returns to the tournament.
        if (isKeyPressed(2105360)) {
            if (resultStep == 1) {
                if (saveData[20] == 13) {
                    saveData[20] = 3;
                    if (saveData[19] == 0) {
                        saveData[20] = 1;
                    }
                    saveData[71] = 0;
                    saveData[72] = 0;
                }
                prepareOpponents();
                setScreen(76, 0);
                return;
            }
            resultStep = 1;
        }
    }

    private static void updateTutorialOffer() {
        drawScreenBody(false);
        drawStringById(124);
        drawSoftKeys(false, -1, -1);
        if (isKeyPressed(1048576)) {
            if (confirmed) {
                startNewGame(true);
                return;
            }
            if (hasChanged) {
                saveData[20] = 1;
                prepareOpponents();
                setScreen(76, 0);
                return;
            }
        } else if (isKeyPressed(2105360)) {
            startTutorial();
            if (confirmed) {
                // After continuing, a resumable match sets saveData[5] and saves it.
                saveData[5] = 1;
                syncSaveData(true);
            }
        }
    }

    private static void freeSprite(int index) {
        // An empty slot is allowed, and the slot is always left null.
        if (sprites[index] != null) {
            sprites[index].release();
        }
        sprites[index] = null;
    }

    private static void drawMatch(boolean active) {
        setClipRect(graphics, 0, 0, 128, 149);
        if (Unit.showGoalEffect) {
            if (units[goalEffectUnit].state == 1) {
                drawSpriteFrame(11, 2, frameTick, Actor.toScreenX(units[goalEffectUnit].posX), Actor.toScreenY(units[goalEffectUnit].posY), 0, -1);
            } else if (units[goalEffectUnit].state == 3) {
                drawSpriteFrame(11, 3, frameTick, Actor.toScreenX(units[goalEffectUnit].posX), Actor.toScreenY(units[goalEffectUnit].posY), 0, -1);
            }
            // The goal effect is drawn once per request and the flag is cleared here.
            Unit.showGoalEffect = false;
        }
        sortItemsByKey();
        // entries below 8 are units, 8 to 11 buildings, the rest the cursor
        for (int index = 0; index < drawOrder.length; index++) {
            if (drawOrder[index] < 8) {
                units[drawOrder[index]].draw(graphics, active && Unit.waitTimer == 0);
            } else if (drawOrder[index] < 12) {
                goalObjects[drawOrder[index] - 8].draw(graphics, active);
            } else {
                cursor.draw(graphics, active && Unit.waitTimer == 0);
            }
        }
        if (active) {
            if (meters[0] >= 100 && !Unit.inSetPiece && !replayPlaying && cursor.owner >= 0 && cursor.owner <= 7 && units[cursor.owner].roleFlags == 2 && units[cursor.owner].action != 20
                    && units[cursor.owner].action != 21 && cursor.ballFlags == 1) {
                drawSpriteFrame(11, 31, frameTick, 128, 149, 0, -1);
            }
            if (matchMode != 16) {
                drawStatusBar();
            } else if (matchMode == 16 && trainingPhase <= 1) {
                drawTrainingHud();
            }
            if (bannerAnim >= 0) {
                if (tutorialPage >= 0 && bannerAnim >= 1 && bannerAnim <= 24 && bannerAnim % 3 != 0) {
                    // During a set piece, an effect between 1 and 24 is rounded up to the next
                    // multiple of 3. For example 4 becomes 6 and 7 becomes 9, while multiples of 3
                    // stay as they are.
                    bannerAnim = (bannerAnim / 3 + 1) * 3;
                }
                // While a unit celebrates, effects 1, 2 and 13 to 21 are dropped instead of drawn.
                if (specialSide >= 0 && (bannerAnim == 1 || bannerAnim == 2 || bannerAnim >= 13 && bannerAnim <= 21)) {
                    bannerAnim = -1;
                } else {
                    entities[0].setAnimation(bannerAnim, 0);
                    if (!entities[0].finished) {
                        // The shift binds after the additions, so the whole sum goes into 8.8
                        // fixed point. 64 and 74 are the centre of the 128 by 149 view.
                        entities[0].posX = cameraX + 64 + sprites[14].rawRecordX(entities[0].state, entities[0].frame) << 8;
                        entities[0].posY = cameraY + 74 + sprites[14].rawRecordY(entities[0].state, entities[0].frame) << 8;
                        entities[0].draw(graphics, true);
                    } else {
                        bannerAnim = -1;
                        entities[0].finished = false;
                    }
                }
            }
            // The clip is reset to the whole view before the last icon, since the drawing above
            // may leave a smaller clip.
            graphics.setClip(0, 0, 128, 149);
            sprites[11].drawAnimation(graphics, 2, 117, 142, 0, 0, 0, 0, -1);
        }
        if (cutsceneRunning) {
            popup.draw(graphics, active);
        }
        if (shakeTimer >= 0) {
            // The bars cover the edge strip opened by the shake offset. A negative shakeOffsetX covers
            // the left -shakeOffsetX px and a positive one the right, so 3 gives a bar at x 125, 3 wide.
            fillBackdrop(0, -1, shakeOffsetX < 0 ? 0 : 128 - shakeOffsetX, 0, shakeOffsetX < 0 ? -shakeOffsetX : shakeOffsetX, 149);
            fillBackdrop(0, -1, 0, shakeOffsetY < 0 ? 0 : 149 - shakeOffsetY, 128, shakeOffsetY < 0 ? -shakeOffsetY : shakeOffsetY);
        }
    }

    private static void drawTrainingHud() {
        fillBackdrop(0x5A1900, -1, 0, 105, 128, 24);
        graphics.setColor(0x0F2755);
        drawLine(0, 105, 128, 105);
        drawLine(0, 128, 128, 128);
        graphics.setColor(0x7789AD);
        drawLine(0, 106, 128, 106);
        drawLine(0, 127, 128, 127);
        graphics.setColor(0x3F517A);
        drawLine(0, 107, 128, 107);
        drawLine(0, 126, 128, 126);
        graphics.setColor(0x263B69);
        drawLine(0, 108, 128, 108);
        drawLine(0, 125, 128, 125);
        graphics.setColor(0x152E5D);
        drawLine(0, 109, 128, 109);
        drawLine(0, 124, 128, 124);
        drawSpriteFrame(11, 21, frameTick, 64, 179, 0, -1);
        if (updateNotes()) {
            if (hitEffectFrame >= 0) {
                drawSpriteFrame(11, 22, hitEffectFrame, 64, 179, 0, -1);
                hitEffectFrame++;
                // The effect plays once through animation 22 of sheet 11, and -1 stops it.
                if (hitEffectFrame >= sprites[11].getStepCount(22)) {
                    hitEffectFrame = -1;
                }
            }
            for (int row = nextNote; row < notes.length; row++) {
                // A note with flag 1 gets a highlight box noteSpeed * 8 pixels wide. A negative
                // frame index marks a note with no sprite.
                if (notes[row][2] == 1) {
                    if (notes[row][0] >= 0) {
                        graphics.setColor(0xCC6644);
                        drawRoundRect(notes[row][1] + 9, 111, noteSpeed * 8, 12, 9, 9);
                        graphics.setColor(0xFE9966);
                        drawRoundRect(notes[row][1] + 12, 114, noteSpeed * 8 - 6, 6, 9, 9);
                    } else if (holdCount > 0 && holdCount <= 6) {
                        setClipRect(graphics, 48, 105, 100, 60);
                        // The two rectangles swap colours each frame, so the bar flashes while
                        // holdCount is between 1 and 6.
                        graphics.setColor((frameTick % 2) == 1L ? 0xCC6644 : 0xFE9966);
                        drawRoundRect(44, 111, noteSpeed * 8 + notes[row][1] + 9 - 44, 12, 9, 9);
                        graphics.setColor((frameTick % 2) == 0L ? 0xCC6644 : 0xFE9966);
                        drawRoundRect(47, 114, noteSpeed * 8 - 6 + notes[row][1] + 12 - 47, 6, 9, 9);
                        setClipRect(graphics, 0, 0, 128, 149);
                    }
                }
                if (notes[row][0] >= 0) {
                    drawSpriteFrame(11, notes[row][0], frameTick, notes[row][1], 110, 0, -1);
                }
            }
            drawSpriteFrame(11, 21, frameTick, 64, 179, 0, -1);
        } else if (flashFramesLeft > 0) {
            // The panel is repainted in flashColor on every other frame until flashFramesLeft runs
            // out.
            if (flashFramesLeft % 2 == 0) {
                fillBackdrop(flashColor, -1, 0, 105, 128, 24);
                graphics.setColor(0x0F2755);
                drawLine(0, 105, 128, 105);
                drawLine(0, 128, 128, 128);
                graphics.setColor(0x7789AD);
                drawLine(0, 106, 128, 106);
                drawLine(0, 127, 128, 127);
                graphics.setColor(0x3F517A);
                drawLine(0, 107, 128, 107);
                drawLine(0, 126, 128, 126);
                graphics.setColor(0x263B69);
                drawLine(0, 108, 128, 108);
                drawLine(0, 125, 128, 125);
                graphics.setColor(0x152E5D);
                drawLine(0, 109, 128, 109);
                drawLine(0, 124, 128, 124);
            }
            flashFramesLeft--;
        }
        int bandOffset = 0;
        // While the bar is still catching up, every even frame shifts both palette lookups by 5 to
        // pick the flashing colours. Palette arrays must hold entries up to index 9 for
        // emptyColors and 7 for filledColors.
        if (trainingProgress != trainingTarget && frameTick % 2 == 0) {
            bandOffset = 5;
        }
        // Bonus eases toward progress by a fifth of the gap per frame and snaps once within 5.
        // Going from 0 to 100 it reads 20, 36, 48 and so on.
        if (trainingTarget - trainingProgress > -5 && trainingTarget - trainingProgress < 5) {
            trainingProgress = trainingTarget;
        } else {
            trainingProgress += (trainingTarget - trainingProgress) / 5;
        }
        fillBackdrop(0x000000, 0xFFFFFF, 32, 9, 63, 5);
        fillBackdrop(Palette.emptyColors[4 + bandOffset], -1, 34, 10, 60, 3);
        // The bar is 60 pixels for 0 to 100, split into three coloured segments. With bonus 50,
        // each of the first two is (50 / 3) * 60 / 100 = 9, and the last takes 30 - 18 = 12, which
        // absorbs the rounding so the segments always sum to bonus * 60 / 100.
        int leftSegment = (trainingProgress / 3) * 60 / 100;
        for (int seg = 0; seg < 3; seg++) {
            if (seg == 2) {
                fillBackdrop(Palette.filledColors[seg + bandOffset], -1, 34 + seg * leftSegment, 10, trainingProgress * 60 / 100 - 2 * leftSegment, 3);
            } else {
                fillBackdrop(Palette.filledColors[seg + bandOffset], -1, 34 + seg * leftSegment, 10, leftSegment, 3);
            }
        }
        // The empty part starts where the filled part ends and uses the same three-segment split
        // of the remaining 100 - bonus.
        int rightSegment = ((100 - trainingProgress) / 3) * 60 / 100;
        for (int seg = 0; seg < 3; seg++) {
            if (seg == 2) {
                fillBackdrop(Palette.emptyColors[seg + bandOffset], -1, 34 + (trainingProgress * 60 / 100 + seg * rightSegment), 10, (100 - trainingProgress) * 60 / 100 - 2 * rightSegment, 3);
            } else {
                fillBackdrop(Palette.emptyColors[seg + bandOffset], -1, 34 + (trainingProgress * 60 / 100 + seg * rightSegment), 10, rightSegment, 3);
            }
        }
        drawSpriteFrame(11, 26, frameTick, 34 + trainingProgress * 60 / 100, 12, 0, -1);
    }

    private static void loadTitleImages() {
        // The first call only blanks the screen and returns, so one black frame is shown before
        // the blocking load on the next call.
        if (titleFirstCall) {
            titleFirstCall = false;
            fillBackdrop(0x000000, -1, 0, 0, 128, 149);
            return;
        }
        try {
            syncSaveData(false);
            syncSaveData(true);
            loadStrings();
            gameLogo = Image.createImage(strings[45]);
            splashLogo = Image.createImage(strings[46]);
        } catch (Exception ex) {
            return;
        } finally {
            // Runs even after a failed load or the early return in the catch, so the state always
            // moves on.
            gameState = 1;
        }
    }

    private static void advanceLoading() {
        try {
            // Step 0 does no work and only advances. Step 1 loads three sheets and step 2 loads
            // the rest, each on a separate call.
            if (subStep != 0) {
                if (subStep == 1) {
                    loadSoundBank(3);
                    sprites = new SpriteSheet[34];
                    sprites[12] = new SpriteSheet(readEntry(openResource(strings[18]), 0), 0);
                    sprites[12].loadImages(strings[18], 3);
                    sprites[22] = new SpriteSheet(readEntry(openResource(strings[28]), 0), 0);
                    sprites[22].loadImages(strings[28], 1);
                    sprites[24] = new SpriteSheet(readEntry(openResource(strings[30]), 0), 0);
                    sprites[24].loadImages(strings[30], 3);
                } else if (subStep == 2) {
                    loadMenuSprites();
                    loadCellTable();
                    titleImage = Image.createImage("/splash.png");
                }
            }
            // An exception skips this increment, so a failing step is retried on the next call
            // rather than skipped.
            subStep++;
        } catch (Exception ex) {
        }
    }

    private static void askForSound() {
        fillBackdrop(0x000000, -1, 0, 0, 128, 149);
        drawStringById(133);
        drawSoftKeys(true, 73, 76);
        if (isKeyPressed(2105360)) {
            gameState = 29;
            frameTick = 0;
            // The first key set stores 1 and asks for sound 0, and the second stores 0. Both
            // restart frameTick in state 29.
            saveData[1] = 1;
            playMusic(0);
        } else if (isKeyPressed(1048576)) {
            gameState = 29;
            saveData[1] = 0;
            frameTick = 0;
        }
        collectGarbage();
    }

    private static void runSplashAnimation() {
        int originX = (128 - splashLogo.getWidth()) >> 1;
        int originY = (149 - splashLogo.getHeight()) >> 1;
        fillBackdrop(0x000000, -1, 0, 0, 128, 149);
        // Frames 0 to 15 flicker the first image, 16 to 19 stay black, and 20 to 39 show the
        // second image while loading steps 0 to 2 run. Frames 40 to 51 wave it out, and frame 52
        // hands over to state 2.
        if (splashFrame < 16) {
            // nextInt may be negative, but the remainder is zero for about one call in twenty,
            // leaving that frame black.
            if (random.nextInt() % 20 == 0) {
                return;
            }
            int shakeFlag = (random.nextInt() % 3 == 0) ? 1 : 0;
            // The remainder of a signed value by 2 is -1, 0 or 1, so the image jiggles by at most
            // one pixel when shaking.
            int shakeX = (random.nextInt() % 2) * shakeFlag;
            int shakeY = (random.nextInt() % 2) * shakeFlag;
            for (int row = 0; row < splashLogo.getHeight(); row += 2) {
                setClipRect(graphics, originX + shakeX, originY + row + shakeY, 140, 1);
                drawImageAt(splashLogo, originX + shakeX, originY + shakeY);
            }
            // Masking to 0..255 first keeps the count at 0 to 2 and the spark position on screen.
            int sparkCount = ((random.nextInt() & 0xff) % 3);
            for (int sparkIndex = 0; sparkIndex < sparkCount; sparkIndex++) {
                graphics.setColor(0x545252);
                int sparkX = (random.nextInt() & 0xff) % 128;
                int sparkY = (random.nextInt() & 0xff) % 149;
                int sparkDx = random.nextInt() % 12;
                int sparkDy = random.nextInt() % 12;
                int sparkW = random.nextInt() % 12;
                int sparkH = random.nextInt() % 12;
                setClipRect(graphics, 0, 0, 128, 149);
                drawLine(sparkX, sparkY, sparkX + sparkDx, sparkY + sparkDy);
                if (shakeFlag == 1) {
                    drawLine(sparkX + sparkDx, sparkY + sparkDy,
                            sparkX + sparkDx + sparkW, sparkY + sparkDy + sparkH);
                }
            }
        } else if (splashFrame >= 20) {
            if (splashFrame < 40) {
                drawImageAt(gameLogo, originX, originY);
                if (subStep < 3) {
                    advanceLoading();
                }
            } else if (splashFrame < 48) {
                int slide = 0;
                waveDirection = -1;
                for (int row = 0; row < gameLogo.getHeight(); row++) {
                    setClipRect(graphics, originX + slide * (splashFrame - 40) / 5, originY + row, 140, 1);
                    drawImageAt(gameLogo, originX + slide * (splashFrame - 40) / 5, originY);
                    // slide swings between -9 and 9 down the rows. The offset grows with (delay -
                    // 40) / 5, so the wave strengthens over the phase.
                    if ((slide += waveDirection) <= -9) {
                        waveDirection = 1;
                    }
                    if (slide >= 9) {
                        waveDirection = -1;
                    }
                }
            } else if (splashFrame < 52) {
                int slide = 0;
                waveDirection = -1;
                for (int row = 0; row < gameLogo.getHeight(); row++) {
                    if ((slide += waveDirection) <= -9) {
                        waveDirection = 1;
                    }
                    if (slide >= 9) {
                        waveDirection = -1;
                    }
                    if ((row < waveRows) || (row > 36 - waveRows)) {
                        // waveRows is static and never reset here, so the hidden band keeps
                        // widening across frames 48 to 51.
                        waveRows += 3;
                    } else {
                        setClipRect(graphics, originX + slide * (splashFrame - 48) * 20, originY + row, 140, 1);
                        drawImageAt(gameLogo, originX + slide * (splashFrame - 48) * 20, originY);
                    }
                }
            } else if (splashFrame == 52) {
                gameLogo = null;
                splashLogo = null;
                // Releases the splash images and resets subStep so the next loading sequence
                // starts from step 0.
                subStep = 0;
                gameState = 2;
            }
        }
        splashFrame++;
    }

    private static int randomHintId(int skipKey) {
        int key = 0;
        do {
            key = Actor.random(225, 232);
        } while ((key == 226) || (key == 230) || (key == skipKey));
        return key;
    }

    private static void drawStatusText() {
        // Nothing is drawn unless tutorialPage is -1.
        if (tutorialPage != -1) {
            return;
        }
        if (matchMode == 32) {
            layoutText(strings[165], 5, 20, 8192);
            drawStringById(180);
            drawStringById(181);
            if (timeLimitIndex <= 3) {
                drawStringById(182);
            } else {
                drawStringByIdAt(183, 182);
            }
            drawStringByIdAt(58 + timeLimitIndex, 58);
            layoutText(strings[94], 5, 50, 8192);
            drawStringByIdAt(55 + saveData[0], 55);
            return;
        }
        if (matchMode <= 4) {
            fillBackdrop(0x000000, -1, 0, 0, 128, fontLineHeights[0] + 7);
            layoutText(strings[217], 64, 5, 16);
            layoutText("" + ". " + strings[hintStringId], 10, 35, 1677732096);
        } else if (matchMode == 16) {
            fillBackdrop(0x000000, -1, 0, 0, 128, fontLineHeights[0] + 7);
            layoutText(strings[217], 64, 5, 16);
            layoutText(strings[184], 10, 35, 1677732096);
        }
    }

    private static void runLoadingSequence() {
        if (subStep == 0) {
            // Both picks index the string table and are shown in the status text for modes up to
            // 4.
            hintStringId = randomHintId(-1);
            secondHintStringId = randomHintId(hintStringId);
            freeSprite(13);
            freeSprite(25);
            freeSprite(26);
            sprites[12].images[2] = null;
        }
        fillBackdrop(0x5B2109, -1, 0, 0, 128, 149);
        drawStatusText();
        fillBackdrop(0x000000, -1, 0, 120, 128, 24);
        // Steps 0 to 15 each run on their own frame and advance at the bottom. Step 16 advances
        // itself, and steps 17 and 18 only advance and clear keys, so a key held during loading
        // cannot pass the prompt at once. The method waits at 19 for input.
        if (subStep < 16) {
            drawStringById(141);
            fillBackdrop(-1, 0xFFFFFF, 10, 134, 108, 5);
            // The bar shows the step about to run, up to 15 * 7 = 105 pixels inside the 108-pixel
            // frame at x 10.
            fillBackdrop(0xFF7F00, -1, 12, 135, subStep * 7, 3);
            drawSpriteFrame(22, 0, frameTick, 12 + subStep * 7 - 6, 133, 0, -1);
        }
        collectGarbage();
        if (subStep != 0) {
            if (subStep == 1) {
                collectGarbage();
                boardTop = 16;
                boardHeight = 133;
                tileRows = (short) ((boardHeight + 8 - 1) / 8);
                if (matchMode == 16) {
                    boardTop = 0;
                    // In mode 16 the board uses the full 149-pixel height with no tile offset,
                    // giving 19 rows and a 160-pixel buffer.
                    boardHeight = 149;
                    tileRows = (short) ((boardHeight + 8 - 1) / 8);
                }
                bufferHeight = (tileRows + 1) * 8;
                screenBuffer = Image.createImage(136, bufferHeight);
                bufferGraphics = screenBuffer.getGraphics();
            } else if (subStep == 2) {
                try {
                    collectGarbage();
                    // Pitch type c reads its background from pair 2c of tilesetEntries and its foreground
                    // from pair 2c+1. For pitch type 0 that is tilesetEntries[0]/[1] = string 47 with 5427
                    // bytes, and for pitch type 2 it is tilesetEntries[8]/[9] = string 51 with 6264 bytes.
                    // Only pitch types 0 to 2 fit the table.
                    DataInputStream stream = openResource(strings[tilesetEntries[pitchType * 2 * 2]]);
                    byte[] data = new byte[tilesetEntries[pitchType * 2 * 2 + 1]];
                    stream.readFully(data);
                    closeStream(stream);
                    tilesetA = createImage(data, pitchVariant);
                    tilesetAColumns = tilesetA.getWidth() / 8;
                } catch (Exception ex) {
                }
            } else if (subStep == 3) {
                try {
                    collectGarbage();
                    DataInputStream stream = openResource(strings[tilesetEntries[(pitchType * 2 + 1) * 2]]);
                    byte[] data = new byte[tilesetEntries[(pitchType * 2 + 1) * 2 + 1]];
                    stream.readFully(data);
                    closeStream(stream);
                    tilesetB = createImage(data, pitchVariant);
                    tilesetBColumns = tilesetB.getWidth() / 8;
                    heldTileRight = -1;
                    heldTileLeft = -1;
                    heldTileBottom = -1;
                    heldTileTop = -1;
                } catch (Exception ex) {
                }
            } else if (subStep == 4) {
                collectGarbage();
                entities = new Actor[9];
                entities[0] = new Actor(14, 0);
                byte[] data = readEntry(openResource(strings[40 + pitchType]), 0);
                int pos = 0;
                mapColumns = readShortBE(data, pos);
                pos += 2;
                mapRows = readShortBE(data, pos);
                pos += 2;
                // The chunk begins with two big-endian unsigned shorts, then mapColumns * mapRows
                // two-byte cells from offset 4. A 10 by 20 grid copies 400 bytes.
                mapCells = new byte[mapColumns * mapRows * 2];
                System.arraycopy(data, 4, mapCells, 0, mapCells.length);
            } else if (subStep == 5) {
                collectGarbage();
                sprites[1] = new SpriteSheet(readEntry(openResource(strings[7]), 0), 3);
            } else if (subStep == 6) {
                collectGarbage();
                sprites[1].columns = 4;
                sprites[1].buildImages(0, 172, 186, -1, false);
            } else if (subStep == 7) {
                collectGarbage();
                sprites[1].applyRemap(1, frameRemaps[0], false);
                sprites[1].applyRemap(2, frameRemaps[1], false);
                sprites[1].applyRemap(3, frameRemaps[2], false);
                // The portrait tables are consumed by the three remaps above and dropped here, so
                // this step cannot run a second time.
                frameRemaps = null;
                ballVariant = Actor.random(-1, 1);
                sprites[0] = new SpriteSheet(readEntry(openResource(strings[6]), 0), 1);
                // With choice -1, frames 0 to 7 are built unmodified. Otherwise frames 8 to 15 are
                // built and remapped with chunk choice + 1.
                if (ballVariant == -1) {
                    sprites[0].buildImages(0, 0, 7, -1, false);
                } else {
                    sprites[0].buildImages(0, 8, 15, -1, false);
                    sprites[0].applyRemap(1,
                            readEntry(openResource(strings[6]), ballVariant + 1), true);
                }
                sprites[0].buildImages(0, 16, -1, -1, true);
                sprites[1].copyImages(0, sprites[1].frameCount - 4,
                        sprites[1].frameCount - 1, 0);
                sprites[1].buildImages(1, 0, -2, 0, false);
                sprites[1].buildImages(2, 0, -2, 0, false);
                sprites[1].buildImages(3, 0, -2, 0, false);
            } else if (subStep == 8) {
                collectGarbage();
                buildKitTops(homeSelection, true);
            } else if (subStep == 9) {
                collectGarbage();
                buildKitBottoms(true);
            } else if (subStep == 10) {
                collectGarbage();
                buildKitTops(awaySelection, false);
            } else if (subStep == 11) {
                collectGarbage();
                buildKitBottoms(false);
            } else if (subStep == 12) {
                collectGarbage();
                sprites[11] = new SpriteSheet(readEntry(openResource(strings[17]), 0), 0);
                sprites[11].loadImages(strings[17], 1);
                createStageObjects();
            } else if (subStep == 13) {
                collectGarbage();
                sprites[14] = new SpriteSheet(readEntry(openResource(strings[20]), 0), 0);
                sprites[14].loadImages(strings[20], 1);
                if (matchMode != 16) {
                    sprites[21] = new SpriteSheet(readEntry(openResource(strings[27]), 0), 0);
                    sprites[21].loadImages(strings[27], 1);
                }
                sprites[25] = new SpriteSheet(readEntry(openResource(strings[31]), 0), 0);
                // Slot 0 takes its index from saveData[74]. Any other slot n uses index n - 1. The
                // same mapping is used when drawing on the result screen.
                int firstIndex = (homeSelection == 0) ? saveData[74] : (homeSelection - 1);
                sprites[25].buildImages(0, firstIndex, firstIndex, -1, false);
                int secondIndex = (awaySelection == 0) ? saveData[74] : (awaySelection - 1);
                sprites[25].buildImages(0, secondIndex, secondIndex, -1, true);
                collectGarbage();
            } else if (subStep == 14) {
                collectGarbage();
                entities[1] = new Actor(23, 0);
                sprites[23] = new SpriteSheet(readEntry(openResource(strings[29]), 0), 0);
                sprites[23].buildImages(0, 0, -1, -1, true);
                collectGarbage();
                units = new Unit[8];
                for (int i = 0; i < 8; i++) {
                    units[i] = new Unit(1, 0);
                }
                // Runs after all eight units exist.
                resetGame();
            } else if (subStep == 15) {
                collectGarbage();
                loadAssets();
            } else if (subStep == 16) {
                collectGarbage();
                createBall();
                if (matchMode == 16) {
                    loadTrainingStage();
                } else if (tutorialPage == -1) {
                    units[0].phase = 2;
                    units[0].hasBall = true;
                    units[0].setAnimation(1, units[0].facing);
                    cursor.setFlag(1);
                    cursor.flightFrames = 0;
                    cursor.kickerLockFrames = 0;
                } else if (tutorialPage == 0) {
                    loadTutorialPage();
                }
                if (matchMode == 16) {
                    loadSoundBank(2);
                }
                collectGarbage();
                firstFrame = true;
                clearKeys();
                // Steps from 16 up are not advanced by the shared increment at the bottom, so this
                // step moves itself to 17.
                subStep++;
            } else if (subStep < 19) {
                subStep++;
                clearKeys();
            }
        }
        collectGarbage();
        if (subStep < 16) {
            preloadSound(subStep);
            subStep++;
        } else {
            if (frameTick % 6 < 3) {
                layoutText(strings[161], 64, 129, 16);
            }
            if (subStep == 19 && isKeyPressed(8208)) {
                if (matchMode == 16) {
                    gameState = 10;
                } else {
                    gameState = 5;
                }
            }
        }
    }

    private static void chooseBestPlayer() {
        int start = 0;
        int end = 3;
        if (matchResult == awayWon) {
            start = 4;
            end = 7;
        } else if (matchResult == drawn) {
            if (score[0] == 0) {
                if (unitStats[3][0] > 0 || unitStats[7][0] > 0) {
                    // If either team's fourth-slot value is positive, that slot wins outright,
                    // with slot 3 taking a tie. end = 0 then skips the scan.
                    start = unitStats[3][0] >= unitStats[7][0] ? 3 : 7;
                    end = 0;
                } else {
                    end = 7;
                }
            } else {
                unitStats[3][0] = 0;
                end = 7;
            }
        }
        bestPlayer = start;
        // Slots are compared on column 0, then 1, 2 and 3 in turn. On a full tie the earlier slot
        // keeps the place.
        for (int slot = start + 1; slot < end; slot++) {
            if (unitStats[slot][0] > unitStats[bestPlayer][0]) {
                bestPlayer = slot;
            } else if (unitStats[slot][0] == unitStats[bestPlayer][0]) {
                if (unitStats[slot][1] > unitStats[bestPlayer][1]) {
                    bestPlayer = slot;
                } else if (unitStats[slot][1] == unitStats[bestPlayer][1]) {
                    if (unitStats[slot][2] > unitStats[bestPlayer][2]) {
                        bestPlayer = slot;
                    } else if (unitStats[slot][2] == unitStats[bestPlayer][2]
                            && unitStats[slot][3] > unitStats[bestPlayer][3]) {
                        bestPlayer = slot;
                    }
                }
            }
        }
        Cursor.prepareMessage(bestPlayer, false);
    }

    private static void drawResultScreen() {
        titleStringId = 176;
        drawScreenBody(false);
        drawGlyphs = false;
        if (bestPlayer < 4) {
            layoutText(homeSelection == 0 ? clubName : strings[237 + homeSelection - 1],
                    54, 29, 8192);
            drawGlyphs = true;
            layoutText(homeSelection == 0 ? clubName : strings[237 + homeSelection - 1],
                    64 - (textWidth + 4 + 11) / 2 + 4 + 11, 29, 8192);
            fillBackdrop(0x000000, -1,
                    64 - (textWidth + 4 + 11) / 2 + 2, 27, 11, 8);
            sprites[25].drawFrame(graphics,
                    (homeSelection == 0) ? saveData[74] : (homeSelection - 1),
                    64 - (textWidth + 4 + 11) / 2, 25, 0, 0, -1);
        } else {
            layoutText(awaySelection == 0 ? clubName : strings[237 + awaySelection - 1],
                    54, 29, 8192);
            drawGlyphs = true;
            layoutText(awaySelection == 0 ? clubName : strings[237 + awaySelection - 1],
                    64 - (textWidth + 4 + 11) / 2 + 4 + 11, 29, 8192);
            fillBackdrop(0x000000, -1,
                    64 - (textWidth + 4 + 11) / 2 + 2, 27, 11, 8);
            sprites[25].drawFrame(graphics,
                    (awaySelection == 0) ? saveData[74] : (awaySelection - 1),
                    64 - (textWidth + 4 + 11) / 2, 25, 0, 0, -1);
        }
        // Indices below 4 come from labels, and the rest from the string table.
        layoutText((nameIndex < 4) ? squadNames[nameIndex] : strings[nameIndex], 64, 37, 16);
        drawSpriteFrame(13, 2, screenStartTick, 64, 49, 0, -1);
        // The fourth slot of each side shows a single figure under a different heading.
        if (bestPlayer % 4 == 3) {
            layoutText(strings[177], 25, 73, 8192);
        } else {
            layoutText(strings[167], 25, 73, 8192);
        }
        layoutText("" + unitStats[bestPlayer][0], 103, 73, 8225);
        if (bestPlayer % 4 != 3) {
            layoutText(strings[168], 25, 85, 8192);
            layoutText("" + unitStats[bestPlayer][1], 103, 85, 8225);
            layoutText(strings[171], 25, 97, 8192);
            layoutText("" + unitStats[bestPlayer][2], 103, 97, 8225);
            layoutText(strings[170], 25, 109, 8192);
            layoutText("" + unitStats[bestPlayer][3], 103, 109, 8225);
        }
        if (isKeyPressed(2105360)) {
            if ((saveData[64] == 1) || (saveData[64] == 6)
                    || (saveData[64] == 11)) {
                gameState = 32;
            } else if ((matchMode & 0x21) != 0) {
                setScreen(24, 0);
            } else if (matchMode == 4) {
                if ((saveData[20] == 3) || (saveData[20] == 8)
                        || (saveData[20] == 13)) {
                    gameState = 20;
                    resultStep = 0;
                } else {
                    setScreen(76, 0);
                }
            }
            clearKeys();
        }
        // The animation stops on its last frame instead of looping.
        if (screenStartTick < sprites[13].getStepCount(2) - 1) {
            screenStartTick++;
        }
        drawSoftKeys(true, 74, -1);
    }

    private static void showFieldUnlocked() {
        int imageIndex = 0;
        if (saveData[64] == 1) {
            imageIndex = 2;
        } else if (saveData[64] == 6) {
            imageIndex = 1;
        }
        titleStringId = (matchMode == 32) ? 81 : ((matchMode == 1) ? 82 : 83);
        drawScreenBody(false);
        // The sheet is built on the first frame only, which returns early behind the loading item.
        // Leaving releases it, so each visit reloads it.
        if (sprites[26] == null) {
            drawStringById(141);
            sprites[26] = new SpriteSheet(readEntry(openResource(strings[32]), 0), 0);
            // Only frame imageIndex is built, into image imageIndex * 2 + 1, and that same pair is
            // drawn below.
            sprites[26].buildImages(imageIndex * 2 + 1, imageIndex, imageIndex, -1, true);
            clearKeys();
            keyClearFrames = 1;
            return;
        }
        drawLocalizedText(615, 64, 45, 1979711760);
        fillBackdrop(0x000000, -1, 33, 93, 63, 31);
        sprites[26].drawAnimation(graphics, imageIndex, 64, 96, 0, 0, 0, imageIndex * 2 + 1, -1);
        if (isKeyPressed(2105360)) {
            if ((matchMode & 0x21) != 0) {
                setScreen(24, 0);
            } else if (matchMode == 4) {
                if ((saveData[20] == 3) || (saveData[20] == 8)
                        || (saveData[20] == 13)) {
                    gameState = 20;
                    resultStep = 0;
                } else {
                    setScreen(76, 0);
                }
            }
            freeSprite(26);
            clearKeys();
        }
        drawSoftKeys(true, 74, -1);
    }

    private static void updateMatchStats() {
        titleStringId = 166;
        drawScreenBody(false);
        layoutText(strings[329], 10, 20, 8192);
        layoutText(strings[178], 118, 20, 8224);
        int index = 0;
        // Away row 8 is derived so that both row-8 values always sum to 100.
        matchStats[17] = (short) (100 - matchStats[8]);
        for (int row = 0; row < 9; row++) {
            layoutText(strings[167 + row], 64, 35 + row * 10, 8208);
            int homeHighlight = 0;
            // Only the strictly larger value is highlighted; equal values get neither.
            if (matchStats[0 + row] > matchStats[9 + row]) {
                homeHighlight = 1;
            }
            layoutText(new StringBuffer().append("").append(matchStats[0 + row]).toString(), 10, 35 + row * 10, 8192 + homeHighlight);
            int awayHighlight = 0;
            if (matchStats[9 + row] > matchStats[0 + row]) {
                awayHighlight = 1;
            }
            layoutText(new StringBuffer().append("").append(matchStats[9 + row]).toString(), 118, 35 + row * 10, 8224 + awayHighlight);
        }
        // Confirm leads to state 22 with a fresh timer and substate 1.
        if (isKeyPressed(2105360)) {
            gameState = 22;
            screenStartTick = 0L;
            keyClearFrames = 1;
        }
        drawSoftKeys(true, 74, -1);
    }

    private static void updateTeamSelect() {
        if (teamRatings == null) {
            byte[] resource = readEntry(openResource(strings[44]), 73);
            teamRatings = new byte[412];
            // 412 bytes = 4 header bytes + 51 teams * 8. Each team holds four 2-byte stats; see
            // the offset 4 + team*8 + stat*2 below.
            System.arraycopy(resource, 0, teamRatings, 0, teamRatings.length);
        }
        int index = 0;
        int selected;
        if (pickingSide == 0) {
            selected = homeSelection;
        } else {
            selected = awaySelection;
        }
        // 51 once the custom club (index 50) is unlocked
        int teamLimit = saveData[17] == 0 ? 50 : 51;
        titleStringId = 82;
        drawScreenBody(false);
        fillBackdrop(0, -1, 33, 41, 13, 10);
        fillBackdrop(0, -1, 86, 41, 13, 10);
        if (pickingSide == 0) {
            fillBackdrop(5945869, -1, 31, 39, 13, 10);
            fillBackdrop(6048337, -1, 84, 39, 13, 10);
        } else {
            fillBackdrop(6048337, -1, 31, 39, 13, 10);
            fillBackdrop(5945869, -1, 84, 39, 13, 10);
        }
        for (int row = 0; row < 4; row++) {
            fillBackdrop(0, -1, 32, 55 + 6 * row + 1, 20, 3);
        }
        for (int row = 0; row < 4; row++) {
            fillBackdrop(0, -1, 85, 55 + 6 * row + 1, 20, 3);
        }
        String[] statLetters = {"A", "D", "S", "C"};
        for (int row = 0; row < 4; row++) {
            layoutText(statLetters[row], 27, 55 + 6 * row, 8192);
        }
        for (int row = 0; row < 4; row++) {
            layoutText(statLetters[row], 80, 55 + 6 * row, 8192);
        }
        for (int row = 0; row < 4; row++) {
            // A stat of 30 fills the 20-pixel bar; 15 draws 10 pixels.
            fillBackdrop(65280, -1, 32, 55 + 6 * row + 1, readShortBE(teamRatings, 4 + homeSelection * 8 + row * 2) * 20 / 30, 3);
        }
        for (int row = 0; row < 4; row++) {
            fillBackdrop(65280, -1, 85, 55 + 6 * row + 1, readShortBE(teamRatings, 4 + awaySelection * 8 + row * 2) * 20 / 30, 3);
        }
        // The custom club (50) uses the badge frame chosen in the kit editor (settings[74],
        // 52..59) and its own name instead of a text entry.
        int homeIcon = homeSelection == 50 ? (int) saveData[74] : homeSelection;
        sprites[25].drawFrame(graphics, homeIcon, 32, 40, 0, 0, -1);
        layoutText(homeSelection == 50 ? clubName : strings[237 + homeIcon], 47, 32, 8224);
        layoutText(strings[179], 64, 42, 16);
        int awayIcon = awaySelection == 50 ? (int) saveData[74] : awaySelection;
        sprites[25].drawFrame(graphics, awayIcon, 85, 40, 0, 0, -1);
        layoutText(awaySelection == 50 ? clubName : strings[237 + awayIcon], 85, 32, 8192);
        fillBackdrop(5183488, -1, 17, 100, 94, 27);
        sprites[25].drawAnimation(graphics, teamGroup, 64, 104, 0, 0, 0, 0, -1);
        sprites[13].drawAnimation(graphics, 1, 10, 106, 0, 0, 0, 0, -1);
        sprites[13].drawAnimation(graphics, 2, 118, 106, 0, 0, 0, 0, -1);
        if (saveData[17] != 0 && teamGroup == 3) {
            sprites[25].drawFrame(graphics, saveData[74], 81, 104, 0, 0, -1);
        }
        if (selected == 50) {
            layoutText("Club", 17, 92, 0);
            fillBackdrop(-1, frameTick % 10L < 5L ? 65280 : 16777215, 80, 104, 12, 8);
        } else if (selected >= 40) {
            layoutText("Nation", 17, 92, 0);
            fillBackdrop(-1, frameTick % 10L < 5L ? 65280 : 16777215, 20 + (selected - 40) % 6 * 15, 104 + (selected - 40) / 6 * 11, 12, 8);
        } else if (selected >= 36 && selected < 40) {
            layoutText("Club", 17, 92, 0);
            // Clubs 36-39 and the custom club 50 share one row. 50 sits in the fifth slot, x = 20
            // + 4*15 = 80.
            fillBackdrop(-1, frameTick % 10L < 5L ? 65280 : 16777215, 20 + (selected - 36) % 6 * 15, 104 + (selected - 37) % 12 / 6 * 11, 12, 8);
        } else {
            layoutText("Club", 17, 92, 0);
            fillBackdrop(-1, frameTick % 10L < 5L ? 65280 : 16777215, 20 + selected % 6 * 15, 104 + selected % 12 / 6 * 11, 12, 8);
        }
        // 2097152 and 8208 are the two confirm keys; 2105360 elsewhere is their union. Confirming
        // on the home side moves on to the away side.
        if (!isKeyPressed(2097152) && !isKeyPressed(8208)) {
            if (isKeyPressed(1048576)) {
                if (pickingSide == 1) {
                    pickingSide = 0;
                    if (homeSelection == 50) {
                        teamGroup = 3;
                        return;
                    }
                    if (homeSelection >= 40) {
                        teamGroup = 4;
                        return;
                    }
                    teamGroup = homeSelection / 12;
                    return;
                }
                // teamRatings is dropped here and on leaving, so the next visit reloads it.
                setScreen(24, 0);
                freeSprite(26);
                teamRatings = null;
                return;
            }
            if (isKeyPressed(4100)) {
                // Nations start at 40, so subtracting 4 puts 40 and 46 on the left edge, the same
                // as column 0 for clubs.
                int offset = teamGroup == 4 ? 4 : 0;
                if (teamLimit == 51 && selected == 50) {
                    selected = 39;
                } else if ((selected - offset) % 6 == 0) {
                    if (--teamGroup < 0) {
                        teamGroup = 4;
                    }
                    if (teamGroup == 4) {
                        selected = 40;
                    } else {
                        selected = teamGroup * 12;
                    }
                } else {
                    selected--;
                }
            }
            if (isKeyPressed(16392)) {
                int offset;
                // Leaving the group to the right happens at the right column of groups 0-2, at 39
                // while the custom club is locked, at 50, or at the end of either nation row (45
                // or 49).
                if ((offset = teamGroup < 3 ? 1 : 0) != 0 && selected % 6 == 5 || teamGroup == 3 && teamLimit == 50 && selected == 39
                        || teamLimit == 51 && selected == 50 || teamGroup == 4 && (selected == 45 || selected == 49)) {
                    if (++teamGroup > 4) {
                        teamGroup = 0;
                    }
                    if (teamGroup == 4) {
                        selected = 40;
                    } else {
                        selected = teamGroup * 12;
                    }
                } else if (teamLimit == 51 && selected == 39) {
                    selected = 50;
                } else {
                    selected++;
                }
            }
            // Group 3 is a single row. 44 and 45 have no slot below them, because the second
            // nation row holds only 46..49.
            if (isKeyPressed(1025) && teamGroup != 3 && selected != 44 && selected != 45) {
                int offset = teamGroup == 4 ? 4 : 0;
                if ((selected - offset) % 12 / 6 > 0) {
                    selected -= 6;
                } else {
                    // Wraps to the bottom row of the same group. For nations the bottom row starts
                    // at 46. Example: up from 43 gives 48+3+6-8 = 49.
                    selected = (teamGroup + 1) * 12 - 6 + (selected - offset) % 6;
                    if (teamGroup == 4) {
                        selected -= 12 - offset;
                    }
                }
            }
            if (isKeyPressed(65538) && teamGroup != 3 && selected != 44 && selected != 45) {
                int offset = teamGroup == 4 ? 4 : 0;
                if ((selected - offset) % 12 / 6 < 1) {
                    selected += 6;
                } else {
                    // Wraps to the top row. For nations, down from 47 gives 48+1-8 = 41.
                    selected = teamGroup * 12 + (selected - offset) % 6;
                    if (teamGroup == 4) {
                        selected -= 12 - offset;
                    }
                }
            }
            // Clamped to 0..50, the valid team indices.
            if (selected < 0) {
                selected = 0;
            }
            if (selected > 50) {
                selected = 50;
            }
            if (pickingSide == 0) {
                homeSelection = selected;
            } else {
                awaySelection = selected;
            }
            drawSoftKeys(true, 74, 75);
            return;
        }
        if (pickingSide == 0) {
            pickingSide = 1;
            if (awaySelection == 50) {
                teamGroup = 3;
                return;
            }
            if (awaySelection >= 40) {
                teamGroup = 4;
                return;
            }
            teamGroup = awaySelection / 12;
            return;
        }
        if (homeSelection == 50) {
            homeSelection = 0;
        } else {
            homeSelection++;
        }
        if (awaySelection == 50) {
            awaySelection = 0;
        } else {
            awaySelection++;
        }
        gameState = 14;
        teamRatings = null;
    }

    private static void updateAttributeEditor() {
        drawScreenBody(false);
        // Rows 0-3 are attributes and row 4 is reset. Row 5, the page switcher, exists only when
        // settings[20] is nonzero.
        int rowCount = saveData[20] == 0 ? 5 : 6;
        int points = readShortBE(playerBlocks[editedBlock], 11);
        fillBackdrop(0, -1, 0, 88, 128, 12);
        if (editorRow == 4) {
            drawSpriteFrame(22, 0, frameTick, 3, 90, 0, -1);
        }
        layoutText(strings[120], 118, 90, 32 + (editorRow == 4 ? frameTick % 6L < 3L ? 0 : 1 : 0));
        if (editorRow == 5) {
            fillBackdrop(0, -1, 0, 25, 128, 10);
            sprites[13].drawAnimation(graphics, 1, 20, 22, 0, 0, 0, 0, -1);
            sprites[13].drawAnimation(graphics, 2, 108, 22, 0, 0, 0, 0, -1);
        }
        layoutText(squadNames[editedBlock], 64, 27, 16);
        fillBackdrop(0, -1, 0, 40, 128, 43);
        drawSoftKeys(true, 74, 75);
        layoutText(new StringBuffer().append(strings[121]).append(" ").append(points).toString(), 64, 103, 16);
        if (saveData[20] == 0) {
            if (editedBlock == 0) {
                drawText(new StringBuffer().append(strings[236]).append(" 3/3").toString());
            } else {
                drawText(new StringBuffer().append(strings[208]).append("-").append(editedBlock).append("   3/3").toString());
            }
        } else {
            drawText(strings[123]);
        }
        for (int row = 0; row < 4; row++) {
            if (editorRow == row) {
                fillBackdrop(10062471, -1, 0, 43 + row * 10 - 1, 128, 9);
                drawSpriteFrame(22, 0, frameTick, 3, 43 + row * 10, 0, -1);
            }
            layoutText(strings[statLabels[editedBlock][row]], 55, 43 + row * 10 + 1, 8224);
            layoutText(new StringBuffer().append("").append(playerBlocks[editedBlock][statOffsets[editedBlock][row]]).append("%").toString(), 165, 43 + row * 10 + 1,
                    8224);
            fillBackdrop(6776679, -1, 65, 43 + row * 10 + 1, 50, 5);
            // Bars are 50 pixels at 100%. The baseline floor is drawn over the current value in a
            // darker colour.
            fillBackdrop(13303627, -1, 65, 43 + row * 10 + 1, playerBlocks[editedBlock][statOffsets[editedBlock][row]] * 50 / 100, 5);
            fillBackdrop(3003136, -1, 65, 43 + row * 10 + 1, saveData[82 + editedBlock * 13 + statOffsets[editedBlock][row]] * 50 / 100, 5);
        }
        if (editorRow < 5) {
            fillBackdrop(0, -1, 0, 111, 128, 15);
            // Hint text for attribute label L is 210 + L - 114, so label 114 maps to hint 210.
            drawScrollingText(strings[editorRow == 4 ? 216 : 210 + statLabels[editedBlock][editorRow] - 114], 115, 220, -16768768);
        }
        if (isKeyPressed(8208) && editorRow == 4) {
            distributeTeamPoints();
            return;
        }
        if (isKeyPressed(2097152)) {
            // With settings[20] == 0 the editor runs as a step-by-step setup. Confirm stores the
            // page, saves and moves to the next screen.
            if (saveData[20] == 0) {
                if (editedBlock == 0) {
                    copyTeamStats(0);
                    // Snapshot of page-0 attributes 3, 5, 6, 7 and 12. The back key in the
                    // custom-team menu restores them, so that menu relies on this running first.
                    savedAttributes = new byte[5];
                    savedAttributes[0] = playerBlocks[0][3];
                    savedAttributes[1] = playerBlocks[0][5];
                    savedAttributes[2] = playerBlocks[0][6];
                    savedAttributes[3] = playerBlocks[0][7];
                    savedAttributes[4] = playerBlocks[0][12];
                    syncSaveData(true);
                    setScreen(81, 0);
                    return;
                }
                if (editedBlock < 3) {
                    copyTeamStats(editedBlock);
                    syncSaveData(true);
                    editedBlock++;
                    setScreen(61, 0);
                    return;
                }
                // The last setup page frees the kit sprites 6-9 loaded by the kit editor.
                if (editedBlock == 3) {
                    copyTeamStats(3);
                    freeSprite(6);
                    freeSprite(7);
                    freeSprite(8);
                    freeSprite(9);
                    setScreen(79, 0);
                    // The flag is set before syncSaveData so the unlock is stored. It raises the team
                    // limit to 51 in team select.
                    saveData[17] = 1;
                    syncSaveData(true);
                    return;
                }
                editedBlock++;
                setScreen(62, 0);
                return;
            }
            if (squadEdited) {
                setScreen(94, 0);
                return;
            }
            setScreen(76, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            if (saveData[20] == 0) {
                copyTeamStats(-1);
                setScreen(62, 0);
                return;
            }
            setScreen(76, 0);
            return;
        }
        if (isKeyPressed(1025)) {
            editorRow = (editorRow + rowCount - 1) % rowCount;
            return;
        }
        if (isKeyPressed(65538)) {
            editorRow = (editorRow + 1) % rowCount;
            return;
        }
        // Holding the key repeats the change every second frame
        if ((isKeyHeld(4100) && holdCount > 6 && holdCount % 2 == 0 || isKeyPressed(4100)) && editorRow < 4) {
            // An attribute can only drop to its floor in settings (82 + page*13 + index). Each
            // step refunds one point into byte 11 of the page.
            if (playerBlocks[editedBlock][statOffsets[editedBlock][editorRow]] > saveData[82 + editedBlock * 13 + statOffsets[editedBlock][editorRow]]) {
                playerBlocks[editedBlock][statOffsets[editedBlock][editorRow]]--;
                points++;
                writeShortBE(playerBlocks[editedBlock], 11, points);
                squadEdited = true;
                return;
            }
        } else if ((isKeyHeld(16392) && holdCount > 6 && holdCount % 2 == 0 || isKeyPressed(16392)) && editorRow < 4 && points > 0) {
            if (playerBlocks[editedBlock][statOffsets[editedBlock][editorRow]] < 100) {
                playerBlocks[editedBlock][statOffsets[editedBlock][editorRow]] = (byte) (playerBlocks[editedBlock][statOffsets[editedBlock][editorRow]] + 1);
                points--;
                writeShortBE(playerBlocks[editedBlock], 11, points);
                squadEdited = true;
                return;
            }
        } else if (editorRow == 5) {
            if (isKeyPressed(4100)) {
                editedBlock = (editedBlock + 4 - 1) % 4;
                if (sprites[6] != null) {
                    applySkinTone();
                }
                return;
            }
            if (isKeyPressed(16392)) {
                editedBlock = (editedBlock + 1) % 4;
                if (sprites[6] != null) {
                    applySkinTone();
                }
            }
        }
    }

    private static void updateEditorExit() {
        drawScreenBody(false);
        drawStringById(132);
        drawSoftKeys(false, -1, -1);
        if (isKeyPressed(2105360)) {
            // Confirming here stores page 3 and saves. Backing out returns to the page switcher
            // row on page 0.
            copyTeamStats(3);
            // Before state 14 the indices shift up by one: clubs 0..49 become 1..50, and the
            // custom club 50 becomes 0.
            syncSaveData(true);
            setScreen(76, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            setScreen(67, 0);
            editedBlock = 0;
            editorRow = 5;
        }
    }

    private static void randomizeKit() {
        saveData[76] = (byte) Actor.random(0, 3);
        saveData[77] = (byte) Actor.random(0, 6);
        saveData[79] = (byte) Actor.random(0, 2);
        saveData[80] = (byte) Actor.random(0, 6);
        syncSaveData(true);
        applyShirt();
        applyShorts();
    }

    private static void updateKitEditor() {
        drawScreenBody(false);
        // The first frame only loads and colours the kit sprites and returns; drawing starts on
        // the next frame.
        if (sprites[6] == null) {
            loadKitSprites();
            applyShirt();
            applyShorts();
            return;
        }
        int itemCount = getCellUnsigned(screenId, 5);
        drawText(new StringBuffer().append(strings[207]).append(" 2/2").toString());
        int leftArrowX;
        int rightArrowX;
        int arrowY;
        if (cursorIndex <= 1) {
            leftArrowX = 84;
            rightArrowX = 109;
            arrowY = cursorIndex == 0 ? 28 : 43;
        } else {
            leftArrowX = 70;
            rightArrowX = 120;
            arrowY = 73;
        }
        fillBackdrop(0, -1, 91, 34, 11, 8);
        fillBackdrop(0, -1, 91, 49, 11, 8);
        sprites[25].drawFrame(graphics, saveData[73] + 40, 89, 32, 0, 0, -1);
        sprites[25].drawFrame(graphics, saveData[74], 89, 47, 0, 0, -1);
        fillBackdrop(0, -1, 0, 108, 128, 11);
        drawMenu(0);
        if (cursorIndex < 6) {
            sprites[13].drawAnimation(graphics, 1, leftArrowX, arrowY, 0, 0, 0, 0, -1);
            sprites[13].drawAnimation(graphics, 2, rightArrowX, arrowY, 0, 0, 0, 0, -1);
        }
        fillBackdrop(0, -1, 76, 62, 37, 36);
        sprites[13].drawAnimation(graphics, 5, 94, 85, 0, 0, 0, 0, -1);
        drawSpriteFrame(6, 0, frameTick, 94, 85, 0, -1);
        if (isKeyPressed(2097152)) {
            // settings[78] always follows settings[77] as (shirt colour + 2) mod 6. randomizeKit
            // does not update it, so it is recomputed here on confirm.
            saveData[78] = (byte) ((saveData[77] + 2) % 6);
            setScreen(61, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            setScreen(52, 0);
            freeSprite(6);
            freeSprite(7);
            freeSprite(8);
            freeSprite(9);
            return;
        }
        if (isKeyPressed(8208) && cursorIndex == 6) {
            randomizeKit();
            return;
        }
        // 20492 is left (4100) or right (16392). Adding the range size before the modulo keeps the
        // result non-negative when stepping down.
        if (isKeyPressed(20492)) {
            int step = isKeyPressed(16392) ? 1 : -1;
            if (cursorIndex == 0) {
                saveData[73] = (byte) ((saveData[73] + 10 + step) % 10);
                return;
            }
            if (cursorIndex == 1) {
                // The badge cycles through 52..59. Example: 52 stepped left gives 52 + 7 = 59.
                saveData[74] = (byte) (52 + (saveData[74] - 52 + 8 + step) % 8);
                return;
            }
            if (cursorIndex == 2) {
                saveData[76] = (byte) ((saveData[76] + 3 + step) % 3);
                applyShirt();
                return;
            }
            if (cursorIndex == 3) {
                saveData[77] = (byte) ((saveData[77] + 6 + step) % 6);
                applyShirt();
                saveData[78] = (byte) ((saveData[77] + 2) % 6);
                return;
            }
            if (cursorIndex == 4) {
                saveData[79] = (byte) ((saveData[79] + 2 + step) % 2);
                applyShorts();
                return;
            }
            if (cursorIndex == 5) {
                saveData[80] = (byte) ((saveData[80] + 6 + step) % 6);
                applyShorts();
                return;
            }
        } else {
            if (isKeyPressed(1025)) {
                cursorIndex = (cursorIndex + itemCount - 1) % itemCount;
                return;
            }
            if (isKeyPressed(65538)) {
                cursorIndex = (cursorIndex + itemCount + 1) % itemCount;
            }
        }
    }

    private static void applyShirt() {
        if (saveData[76] == 0) {
            sprites[6].buildImagesWithPalette(0, saveData[77], 0, 4, -1, false);
            return;
        }
        // Style 0 recolours the base sprite directly. Other styles recolour overlay sprite 7 or 8
        // and copy its palette entries 0..4 into sprite 6, then drop the overlay palette.
        int spriteIndex = 6 + saveData[76];
        sprites[spriteIndex].buildImagesWithPalette(0, saveData[77], 0, -1, -1, false);
        sprites[6].copyImages(spriteIndex, 0, 4, 0);
        sprites[spriteIndex].images = null;
    }

    private static void applyShorts() {
        if (saveData[79] == 0) {
            sprites[6].buildImagesWithPalette(0, saveData[80], 5, 17, -1, false);
            return;
        }
        // Shorts use palette entries 5..17. Style 1 takes its colours from sprite 9.
        int spriteIndex = 9 + saveData[79] - 1;
        sprites[spriteIndex].buildImagesWithPalette(0, saveData[80], 0, -1, -1, false);
        sprites[6].copyImages(spriteIndex, 5, 17, 0);
        sprites[spriteIndex].images = null;
    }

    private static void loadKitSprites() {
        drawStringById(141);
        sprites[6] = new SpriteSheet(readEntry(openResource(strings[12]), 0), 0);
        // All four kit sprites use palette mode 1 so they can be recoloured. Only the base sprite
        // gets its 0..18 palette set up here.
        sprites[6].columns = 1;
        sprites[6].buildImages(0, 18, -1, -1, false);
        sprites[7] = new SpriteSheet(readEntry(openResource(strings[13]), 0), 0);
        sprites[8] = new SpriteSheet(readEntry(openResource(strings[14]), 0), 0);
        sprites[7].columns = 1;
        sprites[8].columns = 1;
        sprites[9] = new SpriteSheet(readEntry(openResource(strings[15]), 0), 0);
        sprites[9].columns = 1;
    }

    private static void updateCustomTeamMenu() {
        drawScreenBody(false);
        int itemCount = getCellUnsigned(screenId, 5);
        drawSoftKeys(false, -1, -1);
        drawMenu(0);
        if (isKeyPressed(2105360)) {
            // Item 1 keeps the current custom team and edits from page 1. Any other item reloads
            // the attributes from the resource.
            if (cursorIndex == 1) {
                editedBlock = 1;
                setScreen(61, 0);
                return;
            }
            playerBlocks = new byte[10][13];
            byte[] resource = readEntry(openResource(strings[44]), 0);
            // Each team skips a 2-byte field, then reads 2-byte values. The offset is advanced
            // before reading, so the first value is at 38. Teams 2-4 read 10 attributes, the
            // others 8.
            int offset = 34;
            for (int team = 0; team < 10; team++) {
                offset += 2;
                for (int attribute = 0; attribute < 10; attribute++) {
                    if (team >= 2 && team <= 4 || attribute < 8) {
                        byte[] attributes = playerBlocks[team];
                        offset += 2;
                        attributes[attribute] = (byte) readSignedShortBE(resource, offset);
                    }
                }
            }
            setScreen(84, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            setScreen(67, 0);
            copyTeamStats(-1);
            playerBlocks[0][3] = savedAttributes[0];
            playerBlocks[0][5] = savedAttributes[1];
            playerBlocks[0][6] = savedAttributes[2];
            playerBlocks[0][7] = savedAttributes[3];
            playerBlocks[0][12] = savedAttributes[4];
            // These are the page-0 floors of the same five attributes: 82 + 0*13 + 3 = 85, 5 gives
            // 87, 6 gives 88, 7 gives 89, 12 gives 94.
            saveData[85] = 35;
            saveData[87] = 35;
            saveData[88] = 35;
            saveData[89] = 35;
            saveData[94] = 10;
            editedBlock = 0;
            return;
        }
        if (isKeyPressed(1025)) {
            cursorIndex = (cursorIndex + itemCount - 1) % itemCount;
            return;
        }
        if (isKeyPressed(65538)) {
            cursorIndex = (cursorIndex + itemCount + 1) % itemCount;
        }
    }

	private static void updateStockPlayers() {
		drawScreenBody(false);
		fillBackdrop(0, -1, 0, 20, 128, 40);
		sprites[13].drawAnimation(graphics, 5, 18, 46, 0, 0, 0, 0, -1);
		drawSpriteFrame(6, 0, frameTick, 18, 46, 0, -1);
		for (int i = 0; i < 4; i++) {
			layoutText(strings[statLabels[editedBlock][i]], 74, 23 + i * 10, 8224);
			fillBackdrop(0x676767, -1, 75, 23 + i * 10, 50, 5);
			// Stats are percentages of the 50 px bar: 80 draws 40 px.
			fillBackdrop(0x2dd300, -1, 75, 23 + i * 10, saveData[82 + editedBlock * 13 + statOffsets[editedBlock][i]] * 50 / 100, 5);
		}
		fillBackdrop(0, -1, 0, 65, 128, 52);
		layoutText(strings[208], 64, 68, 16);
		layoutText(strings[329 + saveData[105]], 64, 76, 17);
		layoutText(strings[329 + saveData[118]], 64, 86, 17);
		layoutText(strings[209], 64, 96, 16);
		layoutText(strings[329 + saveData[131]], 64, 106, 17);
		// The marker rows line up with the three preset names drawn above.
		int value = editedBlock == 1 ? 76 : editedBlock == 2 ? 86 : 106;
		sprites[13].drawAnimation(graphics, 1, 17, value - 4, 0, 0, 0, 0, -1);
		sprites[13].drawAnimation(graphics, 2, 111, value - 4, 0, 0, 0, 0, -1);
		if (isKeyPressed(0x100000)) {
			setScreen(81, 0);
		} else if (isKeyPressed(2105360)) {
			// Each name goes into a 9-byte field at 37, 46 or 55, cleared first. Only the low
			// byte of each char is stored.
			for (int i = 0; i < 8; i++) {
				saveData[37 + i] = 0;
				saveData[46 + i] = 0;
				saveData[55 + i] = 0;
			}
			squadNames[1] = strings[329 + saveData[105]];
			for (int i = 0; i < squadNames[1].length(); i++) {
				saveData[37 + i] = (byte) squadNames[1].charAt(i);
			}
			squadNames[2] = strings[329 + saveData[118]];
			for (int i = 0; i < squadNames[2].length(); i++) {
				saveData[46 + i] = (byte) squadNames[2].charAt(i);
			}
			squadNames[3] = strings[329 + saveData[131]];
			for (int i = 0; i < squadNames[3].length(); i++) {
				saveData[55 + i] = (byte) squadNames[3].charAt(i);
			}
			freeSprite(6);
			freeSprite(7);
			freeSprite(8);
			freeSprite(9);
			setScreen(79, 0);
			saveData[17] = 1;
			syncSaveData(true);
		} else if (isKeyPressed(1025)) {
			// Cycles teams 1..3; team 0 is never reached from this screen.
			editedBlock--;
			if (editedBlock == 0) {
				editedBlock = 3;
			}
			applySkinTone();
		} else if (isKeyPressed(65538)) {
			editedBlock++;
			if (editedBlock == 4) {
				editedBlock = 1;
			}
			applySkinTone();
		} else if (isKeyPressed(20492)) {
			int delta = isKeyPressed(16392) ? 1 : -1;
			byte b = saveData[82 + editedBlock * 13 + 10];
			int newPreset;
			if (editedBlock < 3) {
				// Teams 1 and 2 never share a preset. At most four of the ten values are skipped,
				// so the search below always ends.
				byte b2 = saveData[82 + (editedBlock == 1 ? 2 : 1) * 13 + 10];
				// skip the other team's preset and the reserved presets 3..5
				for (newPreset = ((b - 1 + delta + 10) % 10 + 1);
					 newPreset == b2 || (newPreset >= 3 && newPreset <= 5);
					 newPreset = ((newPreset - 1 + delta + 10) % 10 + 1)) {}
			} else {
				// Team 3 only cycles presets 3..5: preset 5 stepped up gives 6 % 3 + 3 = 3, and
				// preset 3 stepped down gives 2 % 3 + 3 = 5.
				newPreset = (b + delta) % 3 + 3;
			}
			for (int i = 0; i < 13; i++) {
				// Presets are numbered from 1, so preset p copies row p-1 over the whole 13-byte
				// record at 82 + team*13.
				saveData[82 + editedBlock * 13 + i] = playerBlocks[newPreset - 1][i];
			}
			// Byte 10 of a record holds its preset number, so 105, 118 and 131 are the preset
			// bytes of teams 1, 2 and 3.
			saveData[82 + editedBlock * 13 + 10] = (byte) newPreset;
			// Bit 1 of byte 81 means some team in 0..3 has skin byte 0, and bit 2 means some team
			// has 1. Every path that changes a skin byte rebuilds it.
			saveData[81] = 0;
			for (int i = 0; i < 4; i++) {
				if (saveData[82 + i * 13 + 2] == 0) {
					saveData[81] |= 1;
				} else if (saveData[82 + i * 13 + 2] == 1) {
					saveData[81] |= 2;
				}
			}
			applySkinTone();
		}
		drawSoftKeys(true, 74, 75);
	}

	private static void randomizeLook() {
		saveData[82 + editedBlock * 13 + 0] = (byte) Actor.random(0, 4);
		saveData[82 + editedBlock * 13 + 1] = (byte) Actor.random(0, 5);
		saveData[82 + editedBlock * 13 + 2] = (byte) Actor.random(0, 2);
		syncSaveData(true);
		applyHair();
		applySkinTone();
		saveData[81] = 0;
		for (int i = 0; i < 4; i++) {
			if (saveData[82 + i * 13 + 2] == 0) {
				saveData[81] |= 1;
			} else if (saveData[82 + i * 13 + 2] == 1) {
				saveData[81] |= 2;
			}
		}
	}

	private static void updateTeamEditor() {
		drawScreenBody(false);
		// The first frame only loads and recolours the sprites; drawing starts on the next frame.
		if (sprites[6] == null) {
			loadKitSprites();
			applySkinTone();
			return;
		}
		int i = getCellUnsigned(screenId, 5);
		layoutText(squadNames[editedBlock], 64, 20, 16);
		fillBackdrop(0, -1, 0, 70, 128, 79);
		if (editedBlock == 0) {
			drawText(strings[236] + " 2/3");
		} else {
			drawText(strings[208] + "-" + editedBlock + "   2/3");
		}
		if (cursorIndex <= 2) {
			sprites[13].drawAnimation(graphics, 1, 24, 42, 0, 0, 0, 0, -1);
			sprites[13].drawAnimation(graphics, 2, 104, 42, 0, 0, 0, 0, -1);
		}
		fillBackdrop(0, -1, 46, 30, 37, 36);
		sprites[13].drawAnimation(graphics, 5, 64, 53, 0, 0, 0, 0, -1);
		drawSpriteFrame(6, 0, frameTick, 64, 53, 0, -1);
		drawMenu(0);
		if (isKeyPressed(0x200000)) {
			setScreen(67, 0);
			return;
		}
		if (isKeyPressed(0x100000)) {
			if (editedBlock == 0) {
				setScreen(61, 0);
				return;
			}
			setScreen(61, 0);
			return;
		}
		// Menu row 3 rerolls the record instead of stepping a value.
		if (isKeyPressed(0x2010) && cursorIndex == 3) {
			randomizeLook();
			return;
		}
		if (isKeyPressed(20492)) {
			int delta = isKeyPressed(8 | 16384) ? 1 : -1;
			int record = 82 + editedBlock * 13;
			if (cursorIndex == 0) {
				// Steps the style byte through 0..3 in either direction. The added 12 is a
				// multiple of 4, so the operand stays non-negative: 0 with a step of -1 gives
				// 11 % 4 = 3.
				saveData[record + 0] = (byte) ((saveData[record + 0] + 12 + delta) % 4);
				applyHair();
			} else if (cursorIndex == 1 && saveData[record + 0] != 0) {
				// The added 10 is a multiple of 5, so the colour index wraps through 0..4,
				// matching the five hairColors rows: 0 minus one gives 9 % 5 = 4.
				saveData[record + 1] = (byte) ((saveData[record + 1] + 10 + delta) % 5);
				applyHair();
			} else if (cursorIndex == 2) {
				// Adding 2 before % 2 flips the skin byte between 0 and 1 in either direction,
				// matching the two skinColors rows.
				saveData[record + 2] = (byte) ((saveData[record + 2] + 2 + delta) % 2);
				applySkinTone();
				saveData[81] = 0;
				for (int i4 = 0; i4 < 4; i4++) {
					if (saveData[82 + i4 * 13 + 2] == 0) {
						saveData[81] |= 1;
					} else if (saveData[82 + i4 * 13 + 2] == 1) {
						saveData[81] |= 2;
					}
				}
			}
		} else if (isKeyPressed(1025)) {
			// Adding the menu size keeps the operand positive, so selection wraps within
			// 0..size-1.
			cursorIndex = (cursorIndex + i - 1) % i;
		} else if (isKeyPressed(65538)) {
			cursorIndex = (cursorIndex + i + 1) % i;
		}
	}

	private static void setSpriteColors(int sheet, int hairColor) {
		for (int i3 = 0; i3 < 2; i3++) {
			// Palette entries 8 and 9 take the two shades of the chosen hair colour.
			sprites[sheet].palette[8 + i3] = hairColors[hairColor][i3];
		}
	}

	private static void applyHair() {
		int hairFrame = 19 + saveData[82 + editedBlock * 13 + 0];
		setSpriteColors(6, saveData[82 + editedBlock * 13 + 1]);
		sprites[6].buildImages(0, hairFrame, hairFrame, -1, false);
		sprites[6].copyImages(6, 19, 19, hairFrame);
	}

	private static void applySkinTone() {
		byte b = saveData[82 + editedBlock * 13 + 2];
		applyPalette(6, 0, b);
		applyHair();
		applyPalette(6 + saveData[22 + 54], saveData[22 + 55], b);
		applyShirt();
		// A byte 79 value of 0 selects sprite 6; any other value n selects sprite 9 + n - 1, so 1
		// gives 9.
		applyPalette(saveData[22 + 57] == 0 ? 6 : 9 + saveData[22 + 57] - 1, saveData[22 + 58], b);
		applyShorts();
	}

	private static void applyPalette(int sheet, int column, int skinTone) {
		for (int i4 = 0; i4 < 8; i4++) {
			// Writes eight skin shades into the given palette column, which starts at column * rows.
			sprites[sheet].palette[column * sprites[sheet].rows + i4] = skinColors[skinTone][i4];
		}
	}

	private static void drawStaticNoise() {
		bufferStale = true;
		// noiseHalfHeight starts at 74 and drops by 28 per frame (74, 46, 18, -10), then is pinned at 0.
		if (noiseHalfHeight > 0) {
			fillBackdrop(0, -1, 0, 0, 128, 149);
			noiseHalfHeight -= 28;
		} else {
			noiseHalfHeight = 0;
		}
		// The clip is a band centred on row 74 that widens as noiseHalfHeight shrinks: 46 gives rows
		// 46..101.
		setClipRect(graphics, 0, noiseHalfHeight, 128, (74 - noiseHalfHeight) * 2);
		int stripHeight;
		for (int i = 0; i < 149; i += stripHeight) {
			int i2;
			// A step of 0 becomes 1 so the shade always moves; the offset is kept within 0..14.
			if ((i2 = Actor.random(-3, 3)) == 0) {
				i2 = 1;
			}
			noiseShade += i2;
			if (noiseShade < 0) {
				noiseShade = 0;
			} else if (noiseShade > 14) {
				noiseShade = 14;
			}
			stripHeight = Actor.random(3, 12);
			int[] ramp = (specialMode == 1) ? Palette.greyRamp : (specialMode == 2) ? Palette.blueRamp : Palette.redRamp;
			graphics.setColor(ramp[noiseShade < 0 ? 0 : noiseShade]);
			// The last strip is cut so it ends at the screen height of 149.
			if (i + stripHeight > 149) {
				stripHeight = 149 - i;
			}
			fillRectAt(0, i, 128, stripHeight);
		}
	}

	// Marks a slot of the current mode once and opens its dialog
	static void openTipDialog(int tip) {
		// Only modes 32, 1 and 4 have slots, based at bytes 8, 11 and 14. A slot already set, or
		// an open dialog, leaves everything unchanged.
		if ((matchMode == 32 || matchMode == 1 || matchMode == 4) && openTip == -1) {
			int slotBase = matchMode == 32 ? 8 : matchMode == 1 ? 11 : 14;
			if (saveData[slotBase + tip] == 0) {
				saveData[slotBase + tip] = (byte) 1;
				syncSaveData(true);
				freezeFrames = 2;
				openTip = tip;
				entities[1].setAnimation(0, entities[1].facing);
				timerRunning = false;
			}
		}
	}

	private static boolean drawDialogFrame(boolean icon) {
		// While the opening animation plays, all dialog timers are zeroed. The method returns true
		// only once state 1 is reached.
		if (entities[1].state == 0) {
			if (entities[1].finished) {
				entities[1].setAnimation(1, entities[1].facing);
			}
			pageTicks = 0;
			nextPageColor = 0;
			pageStartColor = 0;
			nextPageStart = 0;
			pageStart = 0;
			lastPage = false;
		}
		// In 8.8 fixed point, the actor stands 117/256 px right of the clip centre and 74 px down.
		entities[1].posX = ((cameraX + 64) << 8) + 117;
		entities[1].posY = (cameraY + 74) << 8;
		entities[1].draw(graphics, true);
		if (icon) {
			sprites[11].drawAnimation(graphics, 2, 117, 142, 0, 0, 0, 0, -1);
		}
		if (entities[1].state == 1) {
			return true;
		}
		return false;
	}

	private static void updateTipDialog() {
		freezeFrames = 2;
		fillBackdrop(0, -1, 0, 0, 128, 22);
		fillBackdrop(0, -1, 0, 127, 128, 22);
		if (drawDialogFrame(true)) {
			dialogOpen = true;
			layoutText(strings[218 + openTip], 31, 132, 1107304704);
			dialogOpen = false;
		}
		drawSoftKeys(true, -1, 80);
		// Closing needs 0x100000, or 0x2010 once lastPage is set. Pressing 0x2010 earlier only
		// sets pageStart to nextPageStart.
		if (isKeyPressed(0x100000) || (isKeyPressed(0x2010) && lastPage)) {
			pageTicks = 0;
			freezeFrames = 0;
			openTip = -1;
			if (specialSide < 0) {
				timerRunning = true;
				return;
			}
		} else if (isKeyPressed(0x2010) && !lastPage) {
			pageStart = nextPageStart;
		}
	}

	private static void chooseReaction() {
		if (matchMode == 16) {
			if (trainingPhase == 2) {
				bannerAnim = 29;
			} else {
				bannerAnim = 28;
			}
		} else if (matchResult == homeWon) {
			bannerAnim = 29;
		} else if (matchResult == drawn) {
			bannerAnim = 30;
		} else {
			bannerAnim = 28;
		}
	}

	private static void runFullTime() {
		fillBackdrop(0, -1, 0, 127, 128, 22);
		fillBackdrop(0x5b2109, -1, 0, 0, 128, 20);
		layoutText("" + score[0], 59, 5, 4128);
		layoutText("" + score[1], 67, 5, 4096);
		sprites[11].drawAnimation(graphics, 32, 64, 8, 0, 0, 0, 0, -1);
		layoutText(homeSelection == 0 ? clubName : strings[237 + homeSelection - 1], 32, 14, 8208);
		layoutText(awaySelection == 0 ? clubName : strings[237 + awaySelection - 1], 96, 14, 8208);
		fillBackdrop(0, -1, 26, 3, 11, 8);
		fillBackdrop(0, -1, 92, 3, 11, 8);
		sprites[25].drawFrame(graphics, homeSelection == 0 ? (int) saveData[74] : homeSelection - 1, 24, 1, 0, 0, -1);
		sprites[25].drawFrame(graphics, awaySelection == 0 ? (int) saveData[74] : awaySelection - 1, 90, 1, 0, 0, -1);
		if (resultStarted) {
			// The extra sprite frame is drawn only before tick 60.
			drawDialogFrame(resultTimer < 60);
		}
		if (!resultStarted) {
			cursor.sendEvent(67108864, 1);
			resultStarted = true;
		} else {
			resultTimer++;
			// resultTimer 1..5 and 61 onward land here, but only 61 and 62 act; 62 resets the
			// count to 0.
			if (resultTimer < 6 || resultTimer >= 61) {
				if (resultTimer == 61) {
					fillBackdrop(0, -1, 0, 64, 128, 32);
					layoutText(strings[141], 64, 77, 17);
					chooseBestPlayer();
					// The counter is capped at 20.
					if (saveData[64] < 20) {
						saveData[64]++;
					}
					syncSaveData(true);
				} else if (resultTimer == 62) {
					// Shares become percentages, or 0 when the base is 0: 5 of 20 gives 25.
					matchStats[2] = matchStats[1] == 0 ? 0 : (short) (matchStats[2] * 100 / matchStats[1]);
					matchStats[11] = matchStats[10] == 0 ? 0 : (short) (matchStats[11] * 100 / matchStats[10]);
					int possession = matchStats[8] + matchStats[17];
					matchStats[8] = (short) (possession == 0 ? 50 : matchStats[8] * 100 / possession);
					// Byte 17 becomes the complement, so 30 and 10 give 75 and 25.
					matchStats[17] = (short) (100 - matchStats[8]);
					resultStarted = false;
					firstFrame = true;
					gameState = 9;
					keyClearFrames = 1;
					loadMenuSprites();
					resultTimer = 0;
					if (matchMode == 4) {
						// Byte 20 holds the stage. On a win it always advances, with an extra 30
						// at stages 7 and 12, and byte 19 is set at stage 2.
						if (matchResult == homeWon) {
							if (saveData[20] != 7 && saveData[20] != 12) {
								if (saveData[20] == 2) {
									saveData[19] = 1;
								}
							} else {
								addTeamPoints(30, -1);
							}
							saveData[20]++;
							addTeamPoints(10, -1);
							if (bestPlayer < 4) {
								addTeamPoints(5, bestPlayer);
							}
						} else if (saveData[20] < 3) {
							saveData[20] = 13;
						} else if (saveData[20] < 8) {
							if (saveData[20] == 7) {
								addTeamPoints(10, -1);
							} else if (saveData[20] == 6) {
								addTeamPoints(5, -1);
							}
							if (saveData[18] == 1 && saveData[20] >= 7
									|| saveData[18] == 0 && saveData[20] >= 6) {
								saveData[20] = 8;
							} else {
								saveData[20] = 13;
							}
						} else {
							if (saveData[20] == 12) {
								addTeamPoints(10, -1);
							} else if (saveData[20] == 11) {
								addTeamPoints(5, -1);
							}
							saveData[20] = 13;
						}
						prepareOpponents();
					}
				}
			} else {
				if (resultTimer > 20 || bannerAnim != 0 && bannerAnim != 25) {
					chooseReaction();
				}
				if (timeLimitIndex < 4) {
					layoutText(strings[154], 64, 137, 16);
				}
				if (resultTimer == 60) {
					bannerAnim = -1;
				}
			}
		}
	}

	private static void drawReplay() {
		fillBackdrop(0, -1, 0, 0, 128, 22);
		fillBackdrop(0, -1, 0, 127, 128, 22);
		int i = Actor.random(0, 100);
		for (int i2 = 2; i2 < 7; i2++) {
			// Each divisor of the random value among 4, 6, 8, 10 and 12 adds a line pair: 24 gives
			// four pairs, and 0 gives all five.
			if (i % (i2 * 2) == 0) {
				drawLine(0, 22 + i2 - 1, 128, 22 + i2 - 1);
				drawLine(0, 127 - i2 + 1, 128, 127 - i2 + 1);
			}
		}
		drawStringById(142);
		layoutText(nameIndex < 4 ? squadNames[nameIndex] : strings[nameIndex], 123, 10, 8224);
		if (drawDialogFrame(true)) {
			dialogOpen = true;
			layoutText(strings[dialogLine],
					31, 132, 1107304704);
			dialogOpen = false;
			// The counter cycles every 20 frames when nothing is pending and every 21 otherwise.
			// At 20 it sets pageStart to nextPageStart.
			pageTicks++;
			if (pageTicks == 20 && !lastPage) {
				pageStart = nextPageStart;
				pageTicks = 0;
			} else if (pageTicks == 21) {
				pageTicks = 0;
			}
		} else if (Cursor.activeUnit != -1 && units[Cursor.activeUnit].state == 21) {
			dialogLine = 153;
		} else {
			dialogLine = 143 + Actor.random(0, 5);
			if (homeSelection == 5 || homeSelection == 48) {
				if (Cursor.activeUnit >= 4) {
					dialogLine = 152;
				} else if (Cursor.activeUnit == 1) {
					dialogLine = 149;
				}
			} else if (awaySelection == 5 || awaySelection == 48) {
				if (Cursor.activeUnit < 4) {
					dialogLine = 151;
				} else if (Cursor.activeUnit == 5) {
					dialogLine = 150;
				}
			}
		}
		drawSoftKeys(true, -1, 80);
		// replaySlot steps by 1 per frame mod 130 until it is one behind replayWrite: with replayWrite 0
		// it stops at 129.
		if (replaySlot != (replayWrite - 1 + 130) % 130) {
			replaySlot = (replaySlot + 130 + 1) % 130;
		} else {
			if (!checkMatchEnd()) {
				cursor.sendEvent(1 << 5, 0);
			}
			replayPlaying = false;
			frameMillis = 100;
		}
	}

	public static void drawSpriteFrame(int sheet, int anim, long tick, int x, int y, int palette, int remapIndex) {
		if (sprites[sheet] != null) {
			// The frame shown is tick modulo the animation's frame count; a null sprite draws
			// nothing.
			sprites[sheet].drawRecord(graphics, anim, (int) (tick % sprites[sheet].getStepCount(anim)), x, y, 0, 0, 0, palette,
					remapIndex);
		}
	}

	// positions are 8.8 fixed point
	private static void drawScrollingCredits() {
		setClipRect(graphics, 0, 26, 128, 109);
		// Moves up 2 px per frame. 38144 is 149 << 8, the bottom edge.
		creditsY -= 512;
		int offset = creditsY;
		int offset2 = 0;
		for (int i = 0; i < 9; i++) {
			if (i == 0) {
				offset2 = 3;
			} else if (i != 8) {
				drawGlyphs = false;
				offset2 = layoutText(strings[549 + i], 64, offset >> 8, 2113929488);
				drawGlyphs = true;
			}
			// Block height is (lines + 1) * 10 px in 8.8 units. The first entry reserves 3 lines,
			// which is 40 px.
			offset2 = (offset2 + 1) * fontLineHeights[0] << 8;
			// A block is drawn only while part of it overlaps 0..149 px.
			if (i == 0 && offset < 38144 && offset + offset2 > 0) {
				layoutText(strings[549], 64, offset >> 8, 2113929488);
				layoutText(strings[548] + " " + GloftSTFO.version, 64, (offset >> 8) + (fontLineHeights[0] << 1), 2113929489);
			} else if (i != 8 && offset < 38144 && offset + offset2 > 0) {
				layoutText(strings[549 + i], 64, offset >> 8, 2113929488);
			} else if (i == 8 && offset < 38144) {
				// The closing text sits 100 px below the last block and stops at 74 px (18944 >>
				// 8). Every frame held there counts toward the 50 that advance subStep.
				offset += 25600;
				if (offset < 18944) {
					offset = 18944;
					creditsRest++;
				}
				if (creditsRest < 50) {
					layoutText(strings[557], 64, offset >> 8, 2113929488);
				} else {
					subStep++;
				}
			}
			offset += offset2;
		}
		setClipRect(graphics, 0, 0, 128, 149);
	}

	private static void updateCredits() {
		drawScreenBody(false);
		// subStep 0 resets the scroll, 1 runs it, and 2 shows only the closing text.
		if (subStep == 0) {
			creditsY = 38144;
			creditsRest = 0;
			subStep = 1;
		}
		if (subStep == 1) {
			drawScrollingCredits();
		}
		if (subStep == 2) {
			layoutText(strings[557], 64, 74, 16);
		}
		if (isKeyPressed(0x100000)) {
			setScreen(24, 0);
		}
		drawSoftKeys(true, -1, 75);
	}

	private static void drawPageSelect() {
		drawScreenBody(false);
		drawText(strings[559] + " - " + strings[564 + subStep]);
		layoutText(strings[560 + subStep], 10, 29, 1979719936);
		drawSoftKeys(true, -1, 75);
		layoutText((subStep + 1) + "/4", 64, 123, 17);
		sprites[13].drawAnimation(graphics, 1, 49, 119, 0, 0, 0, 0, -1);
		sprites[13].drawAnimation(graphics, 2, 79, 119, 0, 0, 0, 0, -1);
		if (isKeyPressed(16392)) {
			// Four pages, wrapping both ways.
			subStep = (subStep + 1) % 4;
		} else if (isKeyPressed(4100)) {
			subStep = (subStep - 1 + 4) % 4;
		} else if (isKeyPressed(0x100000)) {
			setScreen(24, 0);
		}
	}

	private static void loadCellTable() {
		try {
			int count;
			DataInputStream in;
			// 7 bytes per entry, preceded by the entry count
			cellTable = new byte[(count = (in = openResource(strings[43])).readUnsignedShort()) * 7];
			// If opening the resource or reading the count fails, cellTable keeps its earlier
			// value. If this read fails, the new, partly filled array stays.
			in.readFully(cellTable);
			closeStream(in);
		} catch (Exception e) {
			// read errors are ignored
		}
	}

	private static void updateMenu() {
		// Sound 0 is requested only on screen 24.
		if (screenId == 24) {
			playMusic(0);
		}
		updateFrame();
		handleKeys();
	}

    private static void setScreen(int screen, int index) {
        screenId = screen;
        cursorIndex = index;
        keyClearFrames = 1;
        if (screen == 24) {
            matchMenuOpen = false;
            playerBlocks = (byte[][]) null;
            cursorIndex = lastMenuRow;
            titleStringId = 328;
            gameState = 3;
        } else if (screen == 40) {
            matchMenuOpen = true;
            titleStringId = -1;
            stopMusic();
            gameState = 3;
            keyClearFrames = 0;
            // Copies the stored settings into rows 42 and 43 so screen 40 shows the same option
            // values as rows 36 and 37.
            setCell(42, 6, saveData[1]);
            setCell(43, 6, saveData[2]);
        } else if (screen == 46) {
            if (saveData[17] != 0) {
                gameState = 15;
            } else {
                // With saveData[17] zero, the nested call switches to screen 51 and sets its
                // state. The lines after it still run, so titleStringId ends as 83 and sound 1 is
                // requested for that screen too.
                setScreen(51, 1);
            }
            playMusic(1);
            titleStringId = 83;
        } else if (screen == 49) {
            gameState = 18;
            titleStringId = 83;
        } else if (screen == 51) {
            gameState = 16;
            titleStringId = 83;
            resetSaveData();
            syncSaveData(true);
            copyTeamStats(-1);
        } else if (screen == 52) {
            gameState = 11;
            titleStringId = -1;
            // The edit cursor starts after clubName, but no further than index 5.
            inputIndex = clubName.length();
            if (inputIndex > 5) {
                inputIndex = 5;
            }
        } else if (screen == 53) {
            gameState = 12;
            titleStringId = -1;
            keyClearFrames = 2;
        } else if (screen == 61) {
            gameState = 11;
            titleStringId = -1;
            int labelBase;
            if (editedBlock == 0) {
                labelBase = 28;
            } else if (editedBlock == 1) {
                labelBase = 37;
            } else if (editedBlock == 2) {
                labelBase = 46;
            } else {
                labelBase = 55;
            }
            squadNameChars = new char[8];
            // Each team name has 8 bytes at 28, 37, 46 or 55. Copying stops at the first zero
            // byte, and the fresh buffer leaves the remaining chars as '\0'.
            for (int i = 0; i < 8 && saveData[labelBase + i] != 0; i++) {
                squadNameChars[i] = (char) saveData[labelBase + i];
            }
            // The edit cursor starts after the current label, capped at index 7, the last of the 8
            // characters.
            inputIndex = squadNames[editedBlock].length();
            if (inputIndex > 7) {
                inputIndex = 7;
            }
        } else if (screen == 62) {
            gameState = 19;
            titleStringId = -1;
            if (sprites[6] != null) {
                applySkinTone();
            }
        } else if (screen == 67) {
            gameState = 13;
            titleStringId = -1;
        } else if (screen == 76) {
            playMusic(1);
            gameState = 6;
            titleStringId = 83;
            playerBlocks = (byte[][]) null;
            tournamentStep = 0;
            keyClearFrames = 2;
        } else if (screen == 79) {
            gameState = 21;
            titleStringId = 83;
            playerBlocks = (byte[][]) null;
            confirmed = false;
            hasChanged = true;
        } else if (screen == 81) {
            gameState = 23;
            titleStringId = 208;
            playerBlocks = (byte[][]) null;
        } else if (screen == 84) {
            gameState = 24;
            titleStringId = 208;
            editedBlock = 1;
            if (sprites[6] != null) {
                applySkinTone();
            }
        } else if (screen == 91) {
            gameState = 4;
            stopMusic();
            subStep = 0;
        } else if (screen == 85) {
            gameState = 27;
            stopMusic();
            titleStringId = 138;
            trainingStage = 0;
            screenStartTick = frameTick;
        } else if (screen == 94) {
            gameState = 28;
            titleStringId = 123;
        }
        // Keys are cleared so the press that changed screens is not seen again on the new one.
        // firstFrame forces a full redraw.
        clearKeys();
        firstFrame = true;
    }

    /**
     * The cell table holds 7 bytes per menu row. A screen's header row keeps its item count in
     * column 5, its parent screen in column 3 and the cursor to return to in column 4. Its item
     * rows follow at header + 1 + item.
     */
    private static void setCell(int row, int col, int value) {
        cellTable[row * 7 + col] = (byte) value;
    }

    /**
     * Unsigned read, range 0 to 255, used for counts, kinds and targets.
     */
    private static int getCellUnsigned(int row, int col) {
        return cellTable[row * 7 + col] & 255;
    }

    /**
     * Signed read: a stored byte above 127 comes back negative, so the back key's > 0 test rejects
     * it as well as 0.
     */
    private static int getCell(int row, int col) {
        return cellTable[row * 7 + col];
    }

    private static void updateFrame() {
        if (!matchMenuOpen) {
            drawScreenBody(matchMenuOpen);
            drawMenu(1);
            return;
        }
        drawScreenBody(matchMenuOpen);
        drawMenu(1);
        // The status bar is drawn only on the first matchMenuOpen frame and never in mode 16.
        // firstFrame is cleared only on this path.
        if (firstFrame) {
            if (matchMode != 16 && firstFrame) {
                drawStatusBar();
            }
            firstFrame = false;
        }
    }

    private static void drawText(String text) {
        layoutText(text, 5, 5, 0);
    }

    private static void drawScreenBody(boolean showPanel) {
        // Drawing happens only on the first frame after a screen change. titleStringId is the string
        // index of the caption, or -1 for none.
        if (firstFrame) {
            setClipRect(graphics, 0, 0, 128, 149);
            if (!showPanel) {
                fillBackdrop(0, -1, 0, 0, 128, 149);
                setClipRect(graphics, 0, 0, 128, 149);
                sprites[13].drawAnimation(graphics, 0, 64, 0, 0, 0, 0, 0, -1);
                if (titleStringId >= 0) {
                    drawText(strings[titleStringId]);
                    return;
                }
            } else {
                if (speechOpen) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, cameraY);
                }
                drawBackground(cameraX + shakeOffsetX, cameraY + shakeOffsetY);
                drawMatch(false);
            }
        }
    }

    private static void drawMenu(int flags) {
        setClipRect(graphics, 0, 0, 128, 149);
        int count = getCellUnsigned(screenId, 5);
        int first = 0;
        int end = count;
        int baseX = 0;
        int rowY = 0;
        int rowStep = 0;
        if (screenId == 46) {
            // Screen 46 hides its first item while saveData[17] is zero.
            if (saveData[17] == 0) {
                first = 1;
            }
        } else if (matchMenuOpen) {
            baseX = 25;
            rowStep = 12;
            // Centres count rows of 9 px with 3 px gaps in the 149 px screen. 4 rows give
            // (149-36-9)/2 = 52, and the panel then starts 12 px higher at 40 with height 68.
            rowY = (149 - count * 9 - (count - 1) * 3) / 2;
            fillBackdrop(13186304, -1, 0, rowY - 12, 128, count * 12 + 20);
        }
        drawSoftKeys(false, -1, -1);
        if (screenId == 24) {
            if (cursorIndex > 0) {
                sprites[13].drawAnimation(graphics, 3, 40, 20, 0, 0, 0, 0, -1);
            }
            if (cursorIndex < 9) {
                sprites[13].drawAnimation(graphics, 4, 40, 112, 0, 0, 0, 0, -1);
            }
        }
        for (int row = first; row < end; row++) {
            if (screenId == 24) {
                drawMenuItem(row, baseX, rowY, flags);
            } else {
                drawMenuItemValue(row, baseX, rowY, flags);
            }
            if (matchMenuOpen) {
                // rowY only advances in the matchMenuOpen layout. Otherwise each item takes its
                // position from stringLayouts.
                rowY += rowStep;
            }
        }
    }

    private static void drawMenuItem(int item, int x, int y, int flags) {
        if (!hasMoreGames && item == 4) {
            return;
        }
        // The window shows 6 items from menuTop, or 7 without hasMoreGames, because item 4 is
        // hidden there and takes no row.
        if (item >= menuTop && item < (!hasMoreGames ? menuTop + 6 + 1 : menuTop + 6)) {
            int slot;
            int kind = getCellUnsigned(slot = screenId + 1 + item, 0);
            // The text index is kind + 81. stringLayouts holds two ints per text: the first has x in
            // its high 16 bits and y in its low 16 bits, and the second holds the style.
            int textIndex = getCellUnsigned(slot, 0) + 28 + 53;
            int style = stringLayouts[(textIndex << 1) + 1];
            int labelX = stringLayouts[textIndex << 1] >> 16;
            int labelY = 30 + (item - menuTop) * 14;
            // Items past the hidden one move up one 14 px row while it lies inside the window.
            if (!hasMoreGames && item > 4 && menuTop < 4) {
                labelY -= 14;
            }
            if (cursorIndex == item) {
                if ((flags & 1) != 0) {
                    style |= 512;
                }
                // A selected item changes style: a low nibble of 2 becomes 1, otherwise bit 1 is
                // set. Flags bit 1 adds 512.
                if ((style & 15) == 2) {
                    layoutText(strings[textIndex], labelX, labelY, style - 1);
                } else {
                    layoutText(strings[textIndex], labelX, labelY, style | 1);
                }
                if (saveData[6] == 1 && kind + 28 == 32) {
                    drawSpriteFrame(13, 1, frameTick, 90, labelY, 0, -1);
                }
                int valueX = labelX - 15;
                // Style bit 16 centres the label, so the cursor sprite moves half of textWidth
                // further left.
                if ((style & 16) != 0) {
                    valueX = labelX - (textWidth >> 1) - 15;
                }
                drawSpriteFrame(22, 0, frameTick, valueX, labelY, 0, -1);
                return;
            }
            if (kind + 28 == 32) {
                layoutText(strings[textIndex], labelX, labelY, style);
                if (saveData[6] == 1) {
                    drawSpriteFrame(13, 1, frameTick, 90, labelY, 0, -1);
                    return;
                }
            } else {
                layoutText(strings[textIndex], labelX, labelY, style);
                // With flags bit 2, items beyond saveData[4] get the extra label strings[139].
                if ((flags & 2) != 0 && item > saveData[4]) {
                    layoutText(strings[139], 88, labelY + 1, 8192);
                }
            }
            return;
        }
    }

    private static int drawMenuItemValue(int item, int x, int y, int flags) {
        int slot;
        int kind = getCellUnsigned(slot = screenId + 1 + item, 0);
        int valueType = getCellUnsigned(slot, 4);
        int textIndex = kind + 28 + 53;
        int style = stringLayouts[(textIndex << 1) + 1];
        if (!matchMenuOpen) {
            x = stringLayouts[textIndex << 1] >> 16;
            y = stringLayouts[textIndex << 1] & '\uffff';
            // Kind 32 is drawn only in hasMoreGames. Without it, kinds 33 to 37 take the y of the
            // previous text entry.
            if (kind + 28 <= 37 && kind + 28 >= 33 && !hasMoreGames) {
                y = stringLayouts[textIndex - 1 << 1] & '\uffff';
            }
        }
        if (valueType == 3) {
            // For option rows, column 5 names the group header and column 6 the chosen step. The
            // kind stored at header + 1 + step picks the text strings[53 + kind].
            int sub = getCellUnsigned(getCellUnsigned(slot, 5) + 1 + getCellUnsigned(slot, 6), 0);
            // On screen 35 item 2 is not drawn, and later items take the y of the previous text
            // entry, closing its gap.
            if (screenId == 35) {
                if (item == 2) {
                    return y;
                }
                if (item > 2) {
                    y = stringLayouts[textIndex - 1 << 1] & '\uffff';
                }
            }
            int labelX;
            // Outside matchMenuOpen the value goes on its own line, 12 px lower at x 53. In the
            // matchMenuOpen layout it follows the label 5 px to the right.
            if (!matchMenuOpen) {
                layoutText(strings[textIndex], x, y, style);
                y += 12;
                labelX = 53;
            } else {
                if (cursorIndex == item) {
                    style |= 1;
                    drawSpriteFrame(22, 0, frameTick, x - 15, y, 0, -1);
                }
                layoutText(strings[textIndex], x, y, style);
                labelX = x + (textWidth + 5);
            }
            if (cursorIndex == item) {
                layoutText(strings[53 + sub], labelX, y, style | 1);
                if (!matchMenuOpen) {
                    drawSpriteFrame(22, 0, frameTick, labelX - 15, y, 0, -1);
                }
            } else {
                layoutText(strings[53 + sub], labelX, y, style);
            }
        } else if (cursorIndex == item) {
            if ((flags & 1) != 0) {
                style |= 512;
            }
            if ((style & 15) == 2) {
                style--;
            }
            layoutText(strings[textIndex], x, y, style | 1);
            if (saveData[6] == 1 && kind + 28 == 32 && hasMoreGames) {
                drawSpriteFrame(13, 1, frameTick, x + textWidth + 5, y, 0, -1);
            }
            int valueX = x - 15;
            if ((style & 16) != 0) {
                valueX = x - (textWidth >> 1) - 15;
            }
            drawSpriteFrame(22, 0, frameTick, valueX, y, 0, -1);
        } else if (kind + 28 == 32) {
            if (hasMoreGames) {
                layoutText(strings[textIndex], x, y, style);
                if (saveData[6] == 1) {
                    drawSpriteFrame(13, 1, frameTick, x + textWidth + 5, y, 0, -1);
                }
            }
        } else {
            layoutText(strings[textIndex], x, y, style);
            if ((flags & 2) != 0 && item > saveData[4]) {
                layoutText(strings[139], x + textWidth + 2, y + 1, 8192);
            }
        }
        return y;
    }

    private static void loadMenuSprites() {
        // Old images are released and garbage is collected before the three sheets are built, so
        // old and new images need not be held at once.
        releaseImages();
        freeSprite(12);
        collectGarbage();
        sprites[13] = new SpriteSheet(readEntry(openResource(strings[19]), 0), 0);
        sprites[13].buildImages(0, 0, -1, -1, true);
        sprites[25] = new SpriteSheet(readEntry(openResource(strings[31]), 0), 0);
        sprites[25].buildImages(0, 0, -1, -1, true);
        sprites[12] = new SpriteSheet(readEntry(openResource(strings[18]), 0), 0);
        sprites[12].loadImages(strings[18], 3);
        loadSoundBank(0);
        clearKeys();
    }

    private static void startTutorial() {
        aiLevel = 0;
        setScreen(91, 0);
        homeSelection = 0;
        awaySelection = 40;
        pitchType = 0;
        pitchVariant = 2;
        matchMode = 2;
        tutorialPage = 0;
    }

    private static void startNewGame(boolean quickStart) {
        aiLevel = saveData[0];
        setScreen(91, 0);
        if (quickStart) {
            homeSelection = Actor.random(1, 11);
            // Rerolls until the two picks differ. The range must hold at least two values, or this
            // loop never ends.
            do {
                awaySelection = Actor.random(1, 11);
            } while (awaySelection == homeSelection);
            pitchType = 0;
            pitchVariant = 0;
            saveData[5] = 2;
            syncSaveData(true);
        } else {
            homeSelection = Actor.random(1, 51);
            if (homeSelection <= 40) {
                homeSelection = Actor.random(15, 26);
                do {
                    awaySelection = Actor.random(1, 41);
                } while (awaySelection == homeSelection);
            } else {
                homeSelection = Actor.random(44, 48);
                do {
                    awaySelection = Actor.random(41, 51);
                } while (awaySelection == homeSelection);
            }
            pitchType = Actor.random(0, 3);
            pitchVariant = Actor.random(0, 3);
            // Under these saveData[64] conditions, a variant of 1 is replaced by an even value, so
            // it is never kept.
            if (pitchVariant == 1 && (saveData[64] == 0 || saveData[64] < 6 && pitchType < 2 || saveData[64] < 11 && pitchType == 0)) {
                pitchVariant = Actor.random(0, 2) * 2;
            }
        }
        matchMode = 32;
        // Values 2 and 3 are rerolled, so only entries 0 and 1 set timeLeft. Higher picks set
        // maxGoals from the second half of matchLimits.
        do {
            timeLimitIndex = Actor.random(0, 6);
        } while (timeLimitIndex == 2 || timeLimitIndex == 3);
        if (timeLimitIndex <= 3) {
            timeLeft = matchLimits[timeLimitIndex];
        } else {
            maxGoals = matchLimits[timeLimitIndex];
        }
        tutorialPage = -1;
        hasChanged = false;
    }

    private static void handleKeys() {
        int count = getCellUnsigned(screenId, 5);
        int slot;
        // slot and action are read before any cursor move below, so a select handled in this call
        // acts on the row that was under the cursor on entry.
        int action = getCellUnsigned(slot = screenId + cursorIndex + 1, 4);
        if (isKeyPressed(65538)) {
            if (screenId == 24) {
                // Screen 24 clamps at the ends instead of wrapping, and it scrolls a window of 6
                // rows through menuTop.
                if (++cursorIndex == count) {
                    cursorIndex = count - 1;
                }
                int pad = 0;
                // Without hasMoreGames row 4 is hidden, so the cursor steps over it and pad
                // accounts for the gap. menuTop also never rests on 4.
                if (!hasMoreGames) {
                    pad = cursorIndex >= 4 ? 1 : 0;
                    if (cursorIndex == 4) {
                        cursorIndex++;
                    }
                }
                if (cursorIndex - menuTop - pad >= 6) {
                    menuTop++;
                    if (!hasMoreGames && menuTop == 4) {
                        menuTop++;
                    }
                }
            } else {
                // Adding count before the modulo keeps the operand non-negative. Count must be
                // above zero, or % throws ArithmeticException. Example: cursor 4 of 5 gives
                // (4+1+5)%5 = 0.
                cursorIndex = (cursorIndex + 1 + count) % count;
            }
            // Rows whose kind + 28 is 41 are stepped over while matchMenuOpen is set. Rows at 40 are
            // stepped over by one more move, or two while matchMenuOpen.
            if (matchMenuOpen && getCellUnsigned(screenId + cursorIndex + 1, 0) + 28 == 41) {
                cursorIndex = (cursorIndex + 1 + count) % count;
            } else if ((hasMoreGames || getCellUnsigned(screenId + cursorIndex + 1, 0) + 28 != 32) && getCellUnsigned(screenId + cursorIndex + 1, 0) + 28 == 40) {
                cursorIndex = (cursorIndex + 1 + count) % count;
                if (matchMenuOpen) {
                    cursorIndex = (cursorIndex + 1 + count) % count;
                }
            }
            clearKeys();
        }
        if (isKeyPressed(1025)) {
            if (screenId == 24) {
                if (--cursorIndex < 0) {
                    cursorIndex = 0;
                }
                int pad = 0;
                if (!hasMoreGames) {
                    pad = cursorIndex > 4 ? 1 : 0;
                    if (cursorIndex == 4) {
                        cursorIndex--;
                    }
                }
                if (menuTop - pad > cursorIndex) {
                    menuTop--;
                    if (!hasMoreGames && menuTop == 4) {
                        menuTop--;
                    }
                }
            } else {
                // Java's % keeps the sign of the left operand, so count is added first. Cursor 0
                // of 5 gives (0-1+5)%5 = 4 instead of -1.
                cursorIndex = (cursorIndex - 1 + count) % count;
            }
            if (matchMenuOpen && getCellUnsigned(screenId + cursorIndex + 1, 0) + 28 == 41) {
                cursorIndex = (cursorIndex - 1 + count) % count;
            }
            if (getCellUnsigned(screenId + cursorIndex + 1, 0) + 28 == 40) {
                cursorIndex = (cursorIndex - 1 + count) % count;
            }
            clearKeys();
        }
        if (isKeyPressed(2105360)) {
            latchedKeys = 2105360;
            if (screenId == 24) {
                lastMenuRow = cursorIndex;
            }
            clearKeys();
        }
        if (isKeyPressed(1048576)) {
            latchedKeys = 1048576;
            if (screenId == 24) {
                lastMenuRow = cursorIndex;
            }
            clearKeys();
        }
        // Select: the row's column 4 picks the action. 1 opens the submenu named in column 5, 2
        // runs the command code in column 5, and 3 cycles an option.
        if (latchedKeys == 2105360) {
            latchedKeys = 0;
            switch (action) {
                case 1: {
                    titleStringId = 86;
                    int target = getCellUnsigned(slot, 5);
                    int pad = 0;
                    // The target remembers this screen and cursor in its columns 3 and 4 before it
                    // opens. setScreen itself then puts the cursor at 0.
                    setCell(target, 3, screenId);
                    setCell(target, 4, cursorIndex);
                    setScreen(target, 0);
                    applyChoice(false);
                    break;
                }
                case 2: {
                    int target;
                    switch (target = getCellUnsigned(slot, 5)) {
                        case 0:
                            gameState = 8;
                            firstFrame = true;
                            confirmType = 0;
                            subStep = 0;
                            break;
                        case 1:
                            if (saveData[5] == 0) {
                                stopMusic();
                                setScreen(79, 0);
                                titleStringId = 81;
                                confirmed = true;
                                hasChanged = false;
                            } else {
                                startNewGame(saveData[5] == 1);
                            }
                            break;
                        case 2:
                            stopMusic();
                            gameState = 8;
                            confirmType = 1;
                            firstFrame = true;
                            subStep = 0;
                            titleStringId = 90;
                            break;
                        case 5:
                            setScreen(46, 0);
                            break;
                        case 6:
                            setScreen(85, 0);
                            break;
                        case 7:
                            stopMusic();
                            gameState = 17;
                            pickingSide = 0;
                            subStep = 0;
                            matchMode = 1;
                            editorRow = 0;
                            pitchType = 0;
                            pitchVariant = 0;
                            fieldPreset = 0;
                            homeSelection = Actor.random(0, 12);
                            awaySelection = Actor.random(0, 12);
                            tutorialPage = -1;
                            hasChanged = false;
                            teamGroup = 0;
                            break;
                        case 8:
                            stopMusic();
                            gameState = 26;
                            titleStringId = -1;
                            subStep = 0;
                            break;
                        case 9:
                            startTutorial();
                            hasChanged = false;
                            confirmed = false;
                            break;
                        case 10: {
                            setClipRect(graphics, 0, 0, 128, 149);
                            int[] colors = menuGradient;
                            int y0 = 0;
                            int unusedInt = 0;
                            // gradient of 8-pixel strips, mirrored around the middle
                            for (int step = 0; step < 18; step++) {
                                graphics.setColor(colors[step < 9 ? step : 17 - step]);
                                // Strips cover rows 0 to 135 in 8 px steps. The last one fills the
                                // remaining 149 - 136 = 13 px.
                                if (step < 17) {
                                    fillRectAt(0, y0, 128, 8);
                                } else {
                                    fillRectAt(0, y0, 128, 149 - y0);
                                }
                                y0 += 8;
                            }
                            drawStringById(141);
                            saveData[6] = 0;
                            hasMoreGamesLinks();
                            gameState = 31;
                            pageStep = 1;
                            currentPage = -1;
                            movePage(pageStep);
                            syncSaveData(true);
                            stopMusic();
                            break;
                        }
                        case 11:
                            stopMusic();
                            gameState = 25;
                            titleStringId = 558;
                            subStep = 0;
                            break;
                        default:
                            break;
                    }
                    applyChoice(true);
                    break;
                }
                case 3: {
                    int stepValue = getCellUnsigned(slot, 6);
                    int group;
                    int groupSize = getCellUnsigned(group = getCellUnsigned(slot, 5), 5);
                    // Cycles the step in column 6 through the group size read from column 5 of the
                    // group's header row. Step 2 of 3 gives (2+1+3)%3 = 0. A group size of 0 would
                    // throw.
                    setCell(slot, 6, (stepValue + 1 + groupSize) % groupSize);
                    applyChoice(true);
                    break;
                }
                default:
                    break;
            }
        }
        if (latchedKeys == 1048576) {
            latchedKeys = 0;
            applyChoice(false);
            int next;
            // Back opens the parent stored in column 3 with the cursor at 0. A value of 0 or a
            // negative signed byte leaves the screen as it is.
            if ((next = getCell(screenId, 3)) > 0) {
                setScreen(next, 0);
            }
        }
    }

    /**
     * With apply set, commits the row under the cursor. Rows 36/42 and 37/43 are two copies of the
     * same setting, so both are rewritten from saveData[1] or saveData[2] to keep them equal.
     * Without apply, screen 40 resumes play and screen 35 resets its rows from saveData, dropping
     * edits not yet applied.
     */
    private static void applyChoice(boolean apply) {
        int cell = screenId + 1 + cursorIndex;
        if (apply) {
            switch (cell) {
                case 36:
                case 42:
                    saveData[1] = (byte) getCellUnsigned(cell, 6);
                    syncSaveData(true);
                    setCell(36, 6, saveData[1]);
                    setCell(42, 6, saveData[1]);
                    if (saveData[1] == 1) {
                        playMusic(3);
                    } else if (saveData[1] == 0) {
                        stopMusic();
                    }
                    break;
                case 37:
                case 43:
                    saveData[2] = (byte) getCellUnsigned(cell, 6);
                    if (saveData[2] == 1) {
                        vibrate();
                    }
                    syncSaveData(true);
                    setCell(37, 6, saveData[2]);
                    setCell(43, 6, saveData[2]);
                    break;
                case 39:
                    saveData[0] = (byte) getCellUnsigned(39, 6);
                    syncSaveData(true);
                    break;
                case 41:
                    if (matchMode == 16) {
                        gameState = 10;
                    } else {
                        gameState = 5;
                    }
                    matchMenuOpen = false;
                    clearKeys();
                    // A sound parked in resumeTrack is requested once, then the slot is reset to
                    // -1.
                    if (resumeTrack >= 0) {
                        playMusic(resumeTrack);
                        resumeTrack = -1;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (screenId == 40) {
            if (matchMode == 16) {
                gameState = 10;
            } else {
                gameState = 5;
            }
            matchMenuOpen = false;
            if (resumeTrack >= 0) {
                playMusic(resumeTrack);
                resumeTrack = -1;
                return;
            } else {
                return;
            }
        }
        if (screenId == 35) {
            stopMusic();
            setCell(39, 6, saveData[0]);
            setCell(36, 6, saveData[1]);
            setCell(37, 6, saveData[2]);
            return;
        }
    }

    private static void sortItemsByKey() {
        // Entries 0-7 are units, 8-11 buildings and 12 the cursor, matching the array length of
        // 13.
        for (int i = 0; i < drawOrder.length; i++) {
            drawOrder[i] = i;
            depthKeys[i] = i < 8 ? units[i].depth : i < 12 ? goalObjects[i - 8].depth : cursor.depth;
        }
        // Exchange sort into ascending depth. Because it also swaps on equal keys, items with the
        // same depth do not keep their index order.
        for (int i = 0; i < drawOrder.length - 1; i++) {
            int key = depthKeys[drawOrder[i]];
            for (int j = i + 1; j < drawOrder.length; j++) {
                if (key >= depthKeys[drawOrder[j]]) {
                    // swap without a temporary
                    drawOrder[i] = drawOrder[i] + drawOrder[j];
                    drawOrder[j] = drawOrder[i] - drawOrder[j];
                    drawOrder[i] = drawOrder[i] - drawOrder[j];
                    key = depthKeys[drawOrder[i]];
                }
            }
        }
    }
  
  private static void drawStatusBar()
  {
    // draw the game status bar
    boolean drawingInGame = true;
    // Game over and state 8 suppress the in-game bar and its animation tick.
    if (matchMenuOpen || gameState == 8)
      drawingInGame = false;
    else if (specialSide >= 0)
    {
      fillBackdrop( 0, -1, 0, 0, 128, 20 );
      fillBackdrop( 0, -1, 0, 129, 128, 20 );
    }
    
    // draw appropriate state
    if (drawingInGame && updateNotes())
      drawSlideIn();
    else if (flashFramesLeft > 0 && drawingInGame)
      drawSlideOut();
    else if (specialSide >= 0 && drawingInGame)
    {
      hitEffectFrame = -1;
      drawSlideIn();
    }
    else
    {
      setClipRect(graphics, 0, 0, 128, 16);
      sprites[11].drawAnimation(graphics, 1, 64, 74, 0, 0, 0, 0, -1);
      layoutText(homeSelection == 0 ? clubName : strings[teamNameIds[homeSelection - 1]], 14, 4, 8192);
      layoutText(awaySelection == 0 ? clubName : strings[teamNameIds[awaySelection - 1]], 114, 4, 8224);

      // Selections are 1-based and 0 means none, which draws the frame stored in saveData[74].
      sprites[25].drawFrame(graphics, homeSelection == 0 ? saveData[74] : homeSelection - 1, 1, 1, 0, 0, -1);
      sprites[25].drawFrame(graphics, awaySelection == 0 ? saveData[74] : awaySelection - 1, 116, 1, 0, 0, -1);
      
      String rightIcon = null;
      int givenTime = 0;
      
      // see if we have to draw a time
      String leftIcon;
      // Difficulties above 3 show dashes in place of the clock.
      if (timeLimitIndex <= 3)
      {
        // Values under 10 are prefixed with strings[163].
        if ((givenTime = getClockPart(0)) >= 10)
          leftIcon = "" + givenTime;
        else
          leftIcon = strings[163] + givenTime;
        layoutText(leftIcon, 63, 10, 8225);
        
        if ((givenTime = getClockPart(1)) < 10)
          rightIcon = strings[163] + givenTime;
        else
          rightIcon = "" + givenTime;
      }
      else
      {
        rightIcon = "--";
        layoutText("--", 63, 10, 8225);
      }
       
      layoutText(rightIcon, 66, 10, 8193);
      
      if (drawingInGame)
        ++hudTick;
      
      drawMeter( 0, 2, true );
      drawMeter( 1, 77, true );
      
      layoutText(""+score[0], 60, 0, 4128);
      layoutText(""+score[1], 66, 0, 4096);
    }
  }
  
  private static void drawMeter(int index, int width, boolean drawing)
  {
    if (leftMeterFlash)
    {
      // The flash is cleared only on a drawing call, so it shows for exactly one drawn frame.
      if (drawing == true)
        leftMeterFlash = false;
      fillBackdrop(-1, 0xffffff, 1, 11, 50, 3);
    }
    
    if (rightMeterFlash)
    {
      if (drawing == true)
        rightMeterFlash = false;
      fillBackdrop(-1, 0xffffff, 76, 11, 50, 3);
    }
    
    // A full meter shows animation 10 - index instead of a bar.
    if (meters[index] >= 100)
      drawSpriteFrame(11, 10 - index, hudTick, 64, 74, 0, -1);
    else if (meters[index] >= 50) {
      // Bar width is (meter / 2) * 49 / 50 in integer steps, so 100 gives 49 and 60 gives 29.
      // Negative values draw as 0 in the last branch.
      fillBackdrop(0xffee00, -1, width, 11, ((meters[index] / 2) * 49) / 50, 3);
      if (hudTick % 2 == 0)
        fillBackdrop(0xff7f29, -1, width, 11, 24, 3);
      else
        fillBackdrop(0xff0000, -1, width, 11, 24, 3);
    }
    else
      fillBackdrop(0xff7f29, -1, width, 11, meters[index] < 0 ? 0 : ((meters[index] / 2) * 49) / 50, 3);
  }
  
  public static void startRound(int roundType)
  {
    noteRoundRunning = true;
    ResourceUtil.noteRoundType = roundType;
    
    int[][] patterns;
    if (roundType == 0 || roundType == 1)
    {
      int difficulty = aiLevel;
      // Raises the level one step after more than 3 hits, but only from levels below 2, so the
      // index stays within 0..2.
      if (aiLevel < 2 && hitCount > 3)
        ++difficulty;
      
      patterns = Unit.normalPatterns[difficulty];
      noteSpeed = Unit.speeds[difficulty];
      roundStartTick = frameTick;
    }
    else if (roundType == 2)
    {
      patterns = Unit.specialPatterns[aiLevel];
      noteSpeed = Unit.speeds[aiLevel];
      roundStartTick = frameTick;
    }
    else
    {
      if (trainingMisses > 0)
      {
        trainingMisses = 0;
        // A miss drops the level by two, not below trainingStage, and then steps it back up by one.
        // With patternLevel 5 and trainingStage 2 this uses pattern 3 and leaves patternLevel at 4.
        patternLevel -= 2;
        if (patternLevel < trainingStage)
          patternLevel = trainingStage;
        
        patterns = arrowControls ? Unit.arrowPatterns[patternLevel] : Unit.keypadPatterns[patternLevel];
        ++patternLevel;
      }
      else
      {
        patterns = arrowControls ? Unit.arrowPatterns[patternLevel] : Unit.keypadPatterns[patternLevel];
        // The first round after a reset keeps its level, because advanced is still false. Later
        // rounds step up until the last pattern index.
        if (levelUpAllowed && patternLevel < (arrowControls ? Unit.arrowPatterns.length - 1 : Unit.keypadPatterns.length - 1))
          ++patternLevel;
        levelUpAllowed = true;
      }
    }
    
    // pick random pattern
    int index = Actor.random(0, patterns.length);
    // Each note holds [0] its animation (or -1 once hit), [1] its x position and [2] a 1 for a
    // held note, which only round type 3 sets.
    notes = new int[patterns[index].length][3];
    
    if (matchMode == 0x10) // this mode speeds up with every round
    {
      if (trainingRounds <= 8)
        noteSpeed = 4 + (trainingRounds / 4) + patternLevel / 2;
      
      ++trainingRounds;
      heldLongEnough = false;
    }
        
    // build the note layout
    for (int i = 0; i < patterns[index].length; ++i)
    {
      notes[i][0] = noteKeys[patterns[index][i]][0];
      
      if (i == 0) {
        // The first note always starts at x 135, just right of the 128-pixel-wide screen.
        if (roundType == 0 || roundType == 1)
          notes[i][1] = 135;
        else if (roundType == 2)
          notes[i][1] = 135;
        else
          notes[i][1] = 135;
      }
      
      if (roundType == 3)
      {
        if (notes[i][0] == 20)
          notes[i][2] = 1;
        else
          notes[i][2] = 0;
      }

      // space the notes out
      if (i > 0)
      {
        if (notes[i - 1][2] == 1)
          notes[i][1] = notes[i - 1][1] + 24 + ((noteSpeed * 6) + 9);
        else
          notes[i][1] = notes[i - 1][1] + Actor.random(24, 52);
        
        // In round type 3 there is a 20% chance the second note gets an extra gap of 48.
        if (i == 1 && Actor.random(0, 100) < 20 && roundType == 3)
          notes[i][1] += 48;
      }
    }
    
    nextNote = 0;
    timerRunning = false;
    // Drops keys pressed before the round, so they can't score the first note.
    clearKeys();
    
    Unit.roundStarted = true;
    roundAlive = true;
    hitEffectFrame = -1;
    roundResult = 0;
    flashFramesLeft = 8;
    flashColor = 0xff00;
    hitBlinkFrames = -1;
    holdingNote = false;
    
    barHalfWidth = 0;
    noiseHalfHeight = 74;
    
    resetRoundState();
    roundWon = false;
  }
  
  private static boolean updateNotes()
  {
    // while the game is paused only report whether a round is running
    if (gameState == 3 || notePresses == 0x200000)
    {
      if (noteRoundRunning)
        return true;
      
      return false;
    }

    if (!noteRoundRunning)
      return false;

    boolean keyCheck = true;
    // While the first note is still right of x 80, notePresses is cleared, so no hit is tested
    // this frame.
    if (notes[0][1] > 80)
      notePresses = 0;
    
    if (notePresses != 0 && !holdingNote) // playing rhythm game?
    {
      // Maps the note's animation back to its noteKeys row; this works only because the table's
      // animations run 11 to 20 in order, and erased notes (-1) are never looked up here.
      if (nextNote <= notes.length - 1 && isNotePressed(noteKeys[notes[nextNote][0] - 11][1]))
      {
        if (notes[nextNote][1] <= 50) // hit note?
        {
          if (tutorialPage >= 0)
            bannerAnim = 26;
          
          notes[nextNote][0] = -1; // erase the note
          hitEffectFrame = 0;
          hitBlinkFrames = 4; // for fade out
          
          if (notes[nextNote][2] == 1)
          {
            holdingNote = true;
            return true;
          }
          
          // is player at last note of pattern?
          if (nextNote == notes.length - 1 && (gameState != 10 || notes[nextNote][2] == 0))
          { 
            if (noteRoundType == 0 || noteRoundType == 1)
            { 
              roundWon = true;
              roundAlive = true;
              noteRoundRunning = false;
              Unit.triggerEvent(true, 0x06);
              int gaugeRand = Actor.random(0, 100);
              if (noteRoundType == 0)
              {
                // Rolls under the reward chance give level 1, and rolls also under the big-reward
                // chance give level 2.
                if (gaugeRand < Unit.rewardChanceA[aiLevel])
                  roundResult = gaugeRand < Unit.bigRewardChanceA[aiLevel] ? 2 : 1;
              }
              else if (noteRoundType == 1)
              {
                if (gaugeRand < Unit.rewardChanceB[aiLevel])
                  roundResult = gaugeRand < Unit.bigRewardChanceB[aiLevel] ? 2 : 1;
              }
                              
              bannerAnim = 4;
              if (tutorialPage == 9)
                objectiveMet = true;
              return false;
            }
            else if (noteRoundType == 2)
            {
              roundWon = true;
              noteRoundRunning = false;
              roundResult = 2;
              return false;
            }

            noteRoundRunning = false;
            roundOutcome = 1;
            bannerAnim = 3;
            trainingTarget += Unit.progressSteps[patternLevel][0];
            if (trainingTarget > 100)
              trainingTarget = 100;
            return true;
          }
          
          // Only reached below the last note, because the last note always returns above, so
          // nextNote never passes notes.length - 1.
          ++nextNote; // proceed to next note
        }
        else
          keyCheck = false;
      }
      else
        keyCheck = false;
    }
    else if (holdingNote) // a held note is in progress
    {
      // released after being held long enough?
      if (holdCount == 0 && heldLongEnough)
      {
        if (nextNote < notes.length - 1)
        {
          ++nextNote;
          holdingNote = false;
        }
        else
        {
          noteRoundRunning = false;
          roundOutcome = 1;
          bannerAnim = 3;
          trainingTarget += Unit.progressSteps[patternLevel][0];
          if (trainingTarget > 100)
            trainingTarget = 100;
        }
        return true;
      }

      // held long enough
      if (holdCount >= 6)
        heldLongEnough = true;
      
      // still holding
      if (holdCount > 0 && holdCount <= 10)
      {
        if (hitEffectFrame >= 2)
          hitEffectFrame = 0;
        keyCheck = true;
      }
      else
        keyCheck = false;
    }

    // The hit window is x 28 to 50. A live note that has moved below 28 counts as a miss, while
    // erased notes (-1) are skipped.
    if (notes[nextNote][1] < 28 && notes[nextNote][0] >= 0) // did a note slip past our scoring area?
      keyCheck = false;
    
    // move each note along
    for (int i = 0; i < notes.length; ++i)
      notes[i][1] -= noteSpeed;
      
    if (!keyCheck)
    {
      roundWon = false;
      flashFramesLeft = 8;
      
      if (gameState == 10)
      {
        roundOutcome = 2;
        ++trainingMisses;
        flashColor = 0xff0000;
      }
        
      if (noteRoundType != 0 && noteRoundType != 1)
      {
        playMusic(8);
        
        // did player stumble at the start of the sequence?
        if (nextNote == 0)
          roundResult = 0;
        else 
          roundResult = 1;
        noteRoundRunning = false;
      }
      else
      {
        noteRoundRunning = false;
        roundAlive = false;
        playMusic(8);
      }
        
      if (noteRoundType != 2)
        roundAlive = false;

      if (gameState == 10)
        bannerAnim = 9;
      else
        bannerAnim = tutorialPage >= 0 ? 27 : 7;
    }
    
    return keyCheck;
  }
  
  private static void drawSlideIn()
  {
    // clear the topmost portion of the screen
    fillBackdrop( 0, -1, 0, 0, 128, 24 );

    // widen the bar toward the screen edges
    if (barHalfWidth < 64)
      barHalfWidth += 22;
    
    // draw the moving rectangle
    if (hitBlinkFrames > 0 && hitBlinkFrames % 2 == 0)
    {
      fillBackdrop( 0xff00, -1, 64 - barHalfWidth, 0, barHalfWidth * 2, 24 );
      --hitBlinkFrames;
    }
    else
    {
      if (noteRoundType == 0)
        fillBackdrop( 0x3275, -1, 64 - barHalfWidth, 0, barHalfWidth * 2, 24 );
      else if (noteRoundType == 1)
        fillBackdrop( 0x0000, -1, 64 - barHalfWidth, 0, barHalfWidth * 2, 24 );
      else
        fillBackdrop( 0x5a1900, -1, 64 - barHalfWidth, 0, barHalfWidth * 2, 24 );
    }

    // Limits the gloss lines to the current bar width.
    setClipRect(graphics, 64 - barHalfWidth, 0, barHalfWidth * 2, 149);

    // draw gloss on rectangle edges
    graphics.setColor( 0x0f2755 );
    drawLine( 0, 0, 128, 0 );
    drawLine( 0, 23, 128, 23 );

    graphics.setColor( 0x7789ad );
    drawLine( 0, 1, 128, 1 );
    drawLine( 0, 22, 128, 22 );

    graphics.setColor( 0x3f517a );
    drawLine( 0, 2, 128, 2 );
    drawLine( 0, 21, 128, 21 );

    graphics.setColor( 0x263b69 );
    drawLine( 0, 3, 128, 3 );
    drawLine( 0, 20, 128, 20 );

    graphics.setColor( 0x152e5d );
    drawLine( 0, 4, 128, 4 );
    drawLine( 0, 19, 128, 19 );
    setClipRect(graphics, 0, 0, 128, 149);
    
    // play the hit animation?
    if (hitEffectFrame >= 0)
    {
      drawSpriteFrame(11, 22, hitEffectFrame, 64, 74, 0, -1);
      // The hit animation advances only in state 5 and stops after its last frame.
      if (gameState == 5)
        ++hitEffectFrame;
      if (hitEffectFrame >= sprites[11].getStepCount(22))
        hitEffectFrame = -1;
    }
    
    if (noteRoundRunning)
    {
      for (int i = 0; i < notes.length; ++i) // draw notes
      {
        if (notes[i][0] >= 0)
          drawSpriteFrame(11, notes[i][0], frameTick, notes[i][1], 5, 0, -1);
      }
    
      // draw the center icon
      drawSpriteFrame(11, 21, frameTick, 64, 74, 0, -1);
      drawSpriteFrame(11, 24, frameTick, 4, 21, 0, -1);
      
      if (frameTick - roundStartTick <= 13 && tutorialPage == -1)
        drawSpriteFrame(11, 32, frameTick, 64, 74, 0, -1);
    }
  }
  
  private static void drawSlideOut()
  {
    // flash the bar
    if (flashFramesLeft % 2 == 0)
    {
      if (roundWon)
        fillBackdrop( 0xff00, -1, 64 - barHalfWidth, 0, barHalfWidth * 2, 24 );
      else
        fillBackdrop( 0xff0000, -1, 64 - barHalfWidth, 0, barHalfWidth * 2, 24 );
    }
    else
    {
      if (noteRoundType == 0)
        fillBackdrop( 0x3275, -1, 0, 0, 128, 24 );
      else if (noteRoundType == 1)
        fillBackdrop( 0x0000, -1, 0, 0, 128, 24 );
      else
        fillBackdrop( 0x5a1900, -1, 0, 0, 128, 24 );
    }

    // draw gloss on rectangle edges
    graphics.setColor( 0x0f2755 );
    drawLine( 0, 0, 128, 0 );
    drawLine( 0, 23, 128, 23 );

    graphics.setColor( 0x7789ad );
    drawLine( 0, 1, 128, 1 );
    drawLine( 0, 22, 128, 22 );

    graphics.setColor( 0x3f517a );
    drawLine( 0, 2, 128, 2 );
    drawLine( 0, 21, 128, 21 );

    graphics.setColor( 0x263b69 );
    drawLine( 0, 3, 128, 3 );
    drawLine( 0, 20, 128, 20 );

    graphics.setColor( 0x152e5d );
    drawLine( 0, 4, 128, 4 );
    drawLine( 0, 19, 128, 19 );
    
    --flashFramesLeft;
    if ((noteRoundType == 0 || noteRoundType == 1) && !roundAlive)
      specialMode = 3;
  }
  
  private static void loadAppProperties()
  {
    operatorPage = false;
    // Each entry holds the property name before this loop and its value after it, so a second call
    // would look up values as names.
    for (int i = 0x247; i <= 0x254; ++i)
      strings[i] = host.getAppProperty(strings[i]);
  }
  
  private static boolean hasMoreGamesLinks()
  {
    int slots = 0;
    if (strings[0x24b] != null && strings[0x24b].compareTo("1") == 0)
      operatorPage = true;
    
    // reset emptyRow checks
    page3EntryCount = 0;
    page4EntryCount = 0;
    
    for (int i = 0; i <= 3; ++i)
    {
      if (!isLinkEmpty(3, i))
        ++page3EntryCount;
      if (!isLinkEmpty(4, i))
        ++page4EntryCount;
    }
    
    if (page3EntryCount > 0)
      ++slots;
    if (page4EntryCount > 0)
      ++slots;
    
    // count the filled single entries
    int row1 = 0;
    for (int i = 0; i < 3; ++i)
    {
      if (!isLinkEmpty(i, 0))
        ++row1;
    }
    
    slots = (row1 + slots);
    
    if (!isLinkEmpty(5, 0))
      ++slots;
    
    if (!isLinkEmpty(6, 0))
      ++slots;
    
    // Paging, and with it the nav arrows, is enabled only when more than one menu row has content.
    if (slots > 1)
      pagingArrows = true;
    else
      pagingArrows = false;
    
    if (slots == 0)
      return false;
    
    return true;
  }
  
  private static void closeMoreGames()
  {
    freeSprite(33); // release the menu sprite
    currentPage = 0;
    pageImage = null;
  }
  
  private static String getLinkUrl(int row, int column)
  {
    int labelIndex = 0;
    
    // Slot rows map to string entries: rows 0 to 2 use 0x247 to 0x249, row 3 columns 0 to 3 use
    // 0x24d to 0x250, row 4 uses 0x251 to 0x254, row 5 uses 0x24c and row 6 uses 0x24a.
    if (row == 3)
      labelIndex = 0x24d + column;
    else if (row == 4)
      labelIndex = 0x251 + column;
    else if (row < 3)
      labelIndex = 0x247 + row;
    else if (row == 5)
      labelIndex = 0x24c;
    else if (row == 6)
      labelIndex = 0x24a;
    else
      labelIndex = row;
    
    // values too short to be usable are dropped, except the DEL marker
    if (strings[labelIndex] != null && strings[labelIndex].length() < 6
        && strings[labelIndex].compareTo("DEL") != 0)
      strings[labelIndex] = null;
    
    // The nulling above writes back into strings, so a short value is dropped for good on first
    // lookup.
    return strings[labelIndex];
  }
  
  private static boolean isLinkEmpty(int row, int column)
  {
    String label = getLinkUrl(row, column);
    boolean empty = false;
    
    // DEL marks a removed entry
    if (label != null)
      empty = label.compareTo("DEL") == 0;
    
    // these rows also count as empty when unset
    if (row >= 3 && row != 6)
    {
      if (label == null || empty)
        return true;
      
      return false;
    }

    return empty;
  }
  
  private static boolean isLinkSelectable(int row, int column)
  {
    String label;
    
    // get label for this entry & see if it is valid/exists
    if ((label = getLinkUrl(row, column)) != null && label.compareTo("DEL") != 0
        && label.compareTo("no") != 0)
      return true;
    
    return false;
  }
  
  private static void handleMoreGamesKeys()
  {
    // Paging is blocked while a confirmation is open.
    if (isKeyPressed(4100) && pagingArrows && !exitConfirmOpen) // previous page
    {
      pageStep = -1;
      movePage(pageStep);
      return;
    }
    else if (isKeyPressed(16392) && pagingArrows && !exitConfirmOpen) // next page
    {
      pageStep = 1;
      movePage(pageStep);
      return;
    }
    else if (isKeyPressed(2105360)) // select
    {
      boolean triggeredAction = false;
      if (currentPage >= 3 && currentPage != 5 && currentPage != 6)
        triggeredAction = isLinkSelectable(currentPage, pageEntry);
      else
        triggeredAction = isLinkSelectable(currentPage, 0);
      
      if (triggeredAction)
      {
        // Selecting takes two presses: the first asks for confirmation and the second acts.
        if (!exitConfirmOpen)
          exitConfirmOpen = true;
        else
          openLink();
      }
      clearKeys();
      return;
    }
    else if (isKeyPressed(1025) && (currentPage == 3 || currentPage == 4)) // previous entry
    {
      moveEntry(-1);
      return;
    }
    else if (isKeyPressed(65538) && (currentPage == 3 || currentPage == 4)) // next entry
    {
      moveEntry(1);
      return;
    }
    else if (isKeyPressed(1048576)) // back
    {
      // While confirming, back only cancels the confirmation.
      if (!exitConfirmOpen)
      {
        closeMoreGames();
        setScreen(24, 0);
        playMusic(0);
      }
      else
        exitConfirmOpen = false;
      clearKeys();
    }
  }
  
  private static void openLink()
  {
    try
    {
      // Keeps the chosen link's URL and asks the loop to exit through it.
      exitUrl = getLinkUrl(currentPage, pageEntry);
      exitToLink = true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  private static void movePage(int rowStep)
  {
    do 
    {
      // Adding 7 keeps the result non-negative when stepping back, so row 0 with step -1 becomes
      // 6.
      currentPage = (7 + currentPage + rowStep) % 7;
      pageImage = null;
    } while (currentPage < 0 || currentPage >= 7 || (currentPage < 3 && isLinkEmpty(currentPage, 0))
        || (currentPage == 3 && page3EntryCount == 0) || (currentPage == 4 && page4EntryCount == 0)
        || (currentPage == 5 && isLinkEmpty(currentPage, 0)) || (currentPage == 6 && isLinkEmpty(currentPage, 0)));
    
    pageStep = 0;
    if (currentPage == 3 || currentPage == 4)
    {
      // Starting at -1 makes the step below land on the first filled column. The row test above
      // guarantees one exists.
      pageEntry = -1;
      moveEntry(1);
    }
    else if (currentPage == 5)
    {}
    else
    {
      drawMenuBackground();
      drawStringById(141);
    }
  }
  
  private static void moveEntry(int colStep)
  {
    do 
    {
      // Wraps over 4 columns the same way, so the row must have a filled column.
      pageEntry = (4 + pageEntry + colStep) % 4;
    } while (pageEntry < 0 || pageEntry > 3 || isLinkEmpty(currentPage, pageEntry));
  }
  
  private static void drawMenuBackground()
  {
    // reset the clip to the full screen
    setClipRect(graphics, 0, 0, 128, 149);
    
    // draw the gradient
    int[] gradient;
    if (currentPage == 5)
      gradient = page5Gradient;
    else
      gradient = menuGradient;
    int finger = 0;
    // Eighteen 8-pixel bands ramp up through the 9 colours and back down. The last band is
    // stretched to the screen bottom, so 149 - 136 gives 13 pixels.
    for (int i = 0; i < 18; ++i)
    {
      graphics.setColor( gradient[i < 9 ? i : 17 - i] );
      if (i < 17)
        fillRectAt( 0, finger, 128, 8 );
      else
        fillRectAt( 0, finger, 128, 149 - finger );
      finger += 8;
    }
  }
  
  private static void drawMenu()
  {
    drawMenuBackground();
    if (sprites[33] == null)
    {
      drawStringById(141);
      sprites[33] = new SpriteSheet( readEntry(openResource("/IGP.bin"), 0), 0 );
      sprites[33].buildImages(0, 0, -1, -1, true);
      clearKeys();
    }
    
    if (exitConfirmOpen)
    {
      sprites[33].drawAnimation(graphics, 2, 64, 0, 0, 0, 0, 0, -1);
      layoutText(strings[136], 64, 74 - fontLineHeights[0], -1677721327);
      drawSoftKeys(true, 73, 76);
    }
    else
    {
      if (currentPage < 3)
      {
        if (drawPromoPage())
        {
          clearKeys();
          return;
        }
      }
      else if (currentPage == 3 || currentPage == 4)
      {
        drawLinkPages();
      }
      else if (currentPage == 5)
      {
        sprites[33].drawAnimation(graphics, 3, 64, 0, 0, 0, 0, 0, -1);
        int startY = ((149 - (fontLineHeights[0] * 2)) >> 1);
        layoutText(strings[606], 64, startY, -2013265647);
        drawGlyphs = false;
        layoutText(strings[612], 64, 110, 8208);
        drawGlyphs = true;
        
        // Blinks the highlight for 5 of every 10 ticks.
        if (isLinkSelectable(currentPage, 0) && frameTick % 10 < 5)
        {
          fillBackdrop(0xff0000, -1, (128 - textWidth) / 2 - 5, 105, textWidth + 10, 17);
          layoutText(strings[612], 64, 110, 8208);
        }
      }
      else if (currentPage == 6)
      {
        if (operatorPage) // draw the bundled image instead
        {
          if (pageImage == null)
          {
            try
            {
              drawStringById(141);
              pageImage = Image.createImage("/orange.png");
              // Ends this frame right after loading, so nothing is drawn or handled until the next
              // one.
              return;
            }
            catch (Exception e)
            {}
          }
          
          fillBackdrop(0, -1, 0, 0, 128, 149);
          drawImageAt(pageImage, (128 - pageImage.getWidth()) / 2, (149 - pageImage.getHeight()) / 2);
          
          drawGlyphs = false;
          layoutText(strings[612], 64, 110, 8208);
          drawGlyphs = true;
          
          if (isLinkSelectable(currentPage, 0) && frameTick % 10 < 5)
          {
            fillBackdrop(0xff0000, -1, (128 - textWidth) / 2 - 5, 60, textWidth + 10, 17);
            layoutText(strings[612], 64, 65, 8208);
          }
        }
        else
        {
          sprites[33].drawAnimation(graphics, 2, 64, 0, 0, 0, 0, 0, -1);
          layoutText(strings[613], 64, sprites[33].getCellHeight(2) + 8, 18);
          int startY = ((149 - (fontLineHeights[0] * 4)) >> 1);
          layoutText(strings[607], 64, startY, -2013265647);
          drawGlyphs = false;
          layoutText(strings[612], 64, 110, 8208);
          drawGlyphs = true;
          
          if (isLinkSelectable(currentPage, 0) && frameTick % 10 < 5)
          {
            fillBackdrop(0xff0000, -1, (128 - textWidth) / 2 - 5, 105, textWidth + 10, 17);
            layoutText(strings[612], 64, 110, 8208);
          }
        }
      }
      
      // draw nav arrows
      if (pagingArrows)
      {
        sprites[33].drawAnimation(graphics, 0, 0, 74, 0, 0, 0, 0, -1);
        sprites[33].drawAnimation(graphics, 1, 128, 74, 0, 0, 0, 0, -1);
      }
      
      // draw select icon if string is filled in
      boolean triggerAction = false;
      if (currentPage >= 3 && currentPage != 5 && currentPage != 6)
        triggerAction = isLinkSelectable(currentPage, pageEntry);
      else
        triggerAction = isLinkSelectable(currentPage, 0);
      
      if (triggerAction)
        drawSoftKeys( true, 79, 75 );
      else
        drawSoftKeys( true, -1, 75 );
    }
    
    handleMoreGamesKeys();
  }

    private static boolean drawPromoPage() {
        // On the first call the image is only loaded and the method returns true without drawing;
        // later calls draw and return false.
        if (pageImage == null) {
            try {
                drawStringById(141);
                pageImage = Image.createImage("/s" +
                        String.valueOf(currentPage) + ".png");
                return true;
            } catch (Exception ex) {
            }
        }
        // The image is centred on a width of 128; the text and box are centred on x 64.
        drawImageAt(pageImage, (128 - pageImage.getWidth()) / 2, 10);
        layoutText(strings[597 + currentPage], 64, 10 + pageImage.getHeight() + 10,
                   1744838928);
        if (isLinkSelectable(currentPage, 0) &&
            frameTick % 10L < 5L) {
            drawGlyphs = false;
            layoutText(strings[614], 64, 74, 8208);
            drawGlyphs = true;
            // The box spans textWidth plus 5 on each side, centred on 64; with fontLineHeights[2] at
            // 9 it is 26 high.
            fillBackdrop(16711680, -1, 64 - (textWidth >> 1) - 5, 61, textWidth + 10,
                    7 + fontLineHeights[2] +
                    10);
            layoutText(strings[614], 64, 66, 8208);
        }
        return false;
    }

    private static void drawLinkPages() {
        int rowCount = page3EntryCount;
        int iconStart = page3FirstIcon;
        int textA = 600;
        int textB = 608;
        int textC = 610;
        // With fontLineHeights[0] at 10 a row is 26 high; the highlight box starts 4 above the row's
        // y and is as tall as the row.
        int rowH = fontLineHeights[0] * 2 +
                   6;
        // currentPage of 4 selects the alternate row count, icons and string indices.
        if (currentPage == 4) {
            rowCount = page4EntryCount;
            iconStart = page4FirstIcon;
            textA = 603;
            textB = 609;
            textC = 611;
        }
        sprites[33].drawAnimation(graphics, 2, 64, -2, 0, 0, 0, 0, -1);
        layoutText(strings[textC], 64,
                   sprites[33].getCellHeight(2) + 8 -
                   2, 18);
        // Rows are centred between the header bottom and y 149. Example: getCellHeight(2) of 20 and
        // three rows of 26 give (149 + 25) / 2 - 39 + 2 = 50.
        int y = (149 + sprites[33].getCellHeight(2) + 5) / 2 -
                (rowCount * rowH >> 1) +
                2;
        for (int r = 0; r < 3; r++) {
            int dy = 0;
            if (isLinkSelectable(currentPage, r)) {
                sprites[33].drawAnimation(graphics, iconStart + r, 33, y, 0, 0,
                                          0, 0, -1);
                drawGlyphs = false;
                layoutText(strings[textA + r], 33,
                           y,
                           1 + (80 << 24) + 256);
                drawGlyphs = true;
                // Without the cursor hint the second draw is offset by half the glyph height, 5
                // for fontLineHeights[0] of 10.
                if (!textWrapped) {
                    dy = fontLineHeights[0] >> 1;
                }
                layoutText(strings[textA + r], 33,
                           y + dy, 1 + (80 << 24) + 256);
                if (pageEntry == r) {
                    fillBackdrop(-1, 16711680, 15, y - 3 -
                            1, 98, rowH);
                }
                // y advances only for used slots, so unused rows leave no gap.
                y += rowH;
            }
        }
        if (isLinkSelectable(currentPage, 3)) {
            int dy = 0;
            sprites[33].drawAnimation(graphics, moreEntryIcon, 33, y, 0, 0, 0, 0,
                                      -1);
            drawGlyphs = false;
            layoutText(strings[textB], 33,
                       y, 2 + (80 << 24) + 256);
            drawGlyphs = true;
            if (!textWrapped) {
                dy = fontLineHeights[0] >> 1;
            }
            layoutText(strings[textB], 33, y + dy,
                       2 + (80 << 24) + 256);
            if (pageEntry == 3) {
                fillBackdrop(-1, 16711680, 15, y - 3 -
                        1, 98, rowH);
            }
        }
    }

    // Each queue entry is three ints: unit, command and ticks left.
    public static void queueEffect(int effectType, int effectArg,
                                   int effectTicks) {
        // A slot counts as taken only while its tick count is above 0, so an entry queued with 0
        // or fewer ticks never fires and can be overwritten by the next call. The scan starts at
        // delayedScanStart, which tickEffects resets to 0.
        while (delayedCommands[delayedScanStart * 3 + 2] > 0) {
            delayedScanStart++;
        }
        delayedCommands[delayedScanStart * 3 + 0] = effectType;
        delayedCommands[delayedScanStart * 3 + 1] = effectArg;
        delayedCommands[delayedScanStart * 3 + 2] = effectTicks;
    }

    private static void tickEffects() {
        for (int idx = 0; idx < 15; idx++) {
            // An entry queued with N ticks fires on the Nth call: 3 becomes 2, then 1, then runs.
            // The slot is already free when handleCommand runs, and an entry queued into a later
            // slot during this pass is counted down in the same pass.
            if (delayedCommands[idx * 3 + 2] == 1) {
                delayedCommands[idx * 3 + 2] = 0;
                handleCommand(delayedCommands[idx * 3 + 0],
                              delayedCommands[idx * 3 + 1]);
            } else if (delayedCommands[idx * 3 + 2] > 1) {
                delayedCommands[idx * 3 + 2]--;
            }
        }
        // Resetting lets the next queueEffect rescan from slot 0 and find slots that have just
        // fired.
        delayedScanStart = 0;
    }

    public static void handleCommand(int unit, int command) {
        switch (command) {
        case 0:
            resetPlay();
            for (int i = 0; i < 8; i++) {
                if (i != unit) {
                    units[i].setAction(0);
                }
            }
            switchFormation(unit, 0);
            resetPending = true;
            recording = true;
            replayWrite = 0;
            replayOldest = 0;
            timerRunning = true;
            cheatsAllowed = true;
            break;
        case 1:
            for (int i = 0; i < 8; i++) {
                if (units[i].hasBall) {
                    if (units[i].homeTeam != units[unit].homeTeam) {
                        if (units[i].action == 1) {
                            units[i].pendingAction = -1;
                        } else if (units[i].action == 4) {
                            units[i].pendingAction = 4;
                        } else {
                            units[i].pendingAction = 0;
                        }
                        units[i].setAction(2);
                        endSpecialShot();
                    }
                    units[i].hasBall = false;
                }
            }
            cursor.setFlag(0);
            cursor.setFlag(1);
            cursor.owner = cursor.focus = unit;
            Cursor.selectedUnit = unit;
            units[unit].hasBall = true;
            possessionAttacksRight = units[unit].attacksRight;
            // No value in the low 16 bits means this unit's flags sit in the high half, so 2048
            // swaps every unit's halves before the selection continues.
            if ((units[unit].roleFlags & 0xFFFF) == 0) {
                handleCommand(unit, 2048);
            }
            if (units[unit].homeTeam) {
                // Other player units at 2 drop to 4 before this one is raised to 2, so at most one
                // keeps 2; in splitMode this unit is not raised.
                for (int i = 0; i < 8; i++) {
                    if (units[i].homeTeam &&
                        units[i].roleFlags == 2) {
                        units[i].roleFlags = 4;
                    }
                }
                if (!Unit.splitMode) {
                    units[unit].roleFlags = 2;
                }
                Unit.turnIndex = 0;
                if (units[unit].action != -1 &&
                    units[unit].action != 4 &&
                    units[unit].action != 11 &&
                    units[unit].action != 5 &&
                    units[unit].action != 3) {
                    units[unit].setAction(0);
                }
            } else if (!units[unit].homeTeam &&
                       units[unit].action != -1 &&
                       units[unit].action != 4 &&
                       units[unit].action != 11 &&
                       units[unit].action != 5 &&
                       units[unit].action != 3) {
                units[unit].setAction(7);
            }
            chooseMoveDirection(unit, -1, -1);
            break;
        case 2:
            if (units[unit].hasBall &&
                (units[unit].roleFlags & 0xFFFF) != 0) {
                playMusic(11);
                units[unit].hasBall = false;
                // With mergeState 2 the partner keeps its action and the cursor moves with -1 as
                // its unit.
                if (Unit.mergeState != 2) {
                    units[units[unit].partner].setAction(11);
                }
                cursor.setFlag(0);
                cursor.setFlag(2);
                if (Unit.mergeState == 2) {
                    cursor.moveTo(-1, 0, units[unit].kickParams[2]);
                    break;
                }
                if (units[unit].state != 36 &&
                    units[unit].state != 100) {
                    if (units[unit].action != 16) {
                        cursor.moveTo(units[unit].partner, 0,
                                      units[unit].kickParams[2]);
                    } else {
                        cursor.moveTo(units[unit].partner, 4,
                                      cursor.kickParam);
                    }
                } else {
                    cursor.moveTo(units[unit].partner, 4,
                                  units[unit].kickParams[2]);
                }
            }
            break;
        case 8:
            if (units[unit].hasBall &&
                (units[unit].roleFlags & 0xFFFF) != 0) {
                units[unit].hasBall = false;
                cursor.setFlag(0);
                cursor.setFlag(4);
                cursor.cancel();
            }
            break;
        case 16: {
            if ((units[unit].roleFlags & 0xFFFF) != 0 &&
                units[unit].action != 19) {
                units[unit].roleFlags = 4;
                units[unit].setAction(7);
                // The partner gets 2 for a player unit and 4 otherwise; splitMode forces 4 either
                // way.
                units[units[unit].partner].roleFlags = units[unit].homeTeam ?
                        2 : 4;
                if (Unit.splitMode) {
                    units[units[unit].partner].roleFlags = 4;
                }
            }
            break;
        }
        case 32:
            resetPlay();
            refocusFrames = -1;
            bannerAnim = -1;
            statCount = -1;
            endSpecialShot();
            units[Cursor.activeUnit].hasBall = true;
            units[Cursor.activeUnit].setAction(10);
            units[Cursor.activeUnit].setAnimation(146,
                                               units[Cursor.activeUnit].facing);
            cursor.setFlag(0);
            cursor.setFlag(1);
            cursor.owner = cursor.focus = Cursor.activeUnit;
            if (units[Cursor.activeUnit].roleFlags == 65536) {
                handleCommand(unit, 2048);
            }
            handleCommand(Cursor.activeUnit, 4096);
            recording = true;
            replayWrite = 0;
            replayOldest = 0;
            timerRunning = true;
            break;
        case 64: {
            if (cursor.isLocked()) {
                return;
            }
            // Holding a different unit of the same player only flashes the cursor and leaves the
            // selection as it is; a held unit of the other player is released with pendingAction 5
            // first.
            if (cursor.isHolding() &&
                cursor.focus != unit) {
                if (units[cursor.focus].homeTeam ==
                    units[unit].homeTeam) {
                    cursor.flash(256);
                    return;
                } else {
                    units[cursor.focus].hasBall = false;
                    units[cursor.focus].pendingAction = 5;
                    units[cursor.focus].setAction(2);
                }
            }
            units[unit].hasBall = true;
            units[unit].setAction(10);
            // Column 0 of this unit's unitStats row goes up by one on every selection.
            unitStats[unit][0]++;
            if (Unit.splitMode) {
                Unit.selectedIdx = 0;
                Unit.lastPosX = units[unit].posX;
                Unit.lastPosY = units[unit].posY;
                Unit.lastUnitId = unit;
                Unit.lastSide = units[unit].attacksRight ? 0 : 1;
            }
            cursor.setFlag(0);
            cursor.setFlag(1);
            cursor.owner = cursor.focus = unit;
            possessionAttacksRight = units[unit].attacksRight;
            if (units[unit].roleFlags == 65536) {
                handleCommand(unit, 2048);
                return;
            }
            break;
        }
        case 128: {
            refocusFrames = 0;
            // cursor.x above 56320 counts as the right half; the chosen unit gets action 20 if it
            // already faces that way and 21 if not.
            boolean rightHalf = cursor.posX > 56320;
            for (int i = 0; i < 8; i++) {
                if (i == Cursor.selectedUnit) {
                    if (units[i].attacksRight == rightHalf &&
                        units[i].roleFlags != 1 &&
                        units[i].roleFlags != 65536) {
                        units[i].setAction(20);
                    } else if (units[i].attacksRight != rightHalf) {
                        units[i].setAction(21);
                    }
                } else if (units[i].roleFlags != 65536 &&
                           units[i].roleFlags != 1) {
                    units[i].setAction(10);
                }
                if (units[i].hasBall) {
                    units[i].hasBall = false;
                }
            }
            Cursor.activeUnit = cursor.posX < 56320 ? 3 : 7;
            if (!cursor.hasFlag(33)) {
                cursor.setFlag(0);
                cursor.setFlag(2048);
            }
            shakeTimer = 10;
            bannerAnim = 0;
            // specialSide is set by command 33554432; after such a round the countdown starts at 25
            // instead of 0.
            if (specialSide == 0 || specialSide == 1) {
                bannerAnim = 25;
            }
            endSpecialShot();
            timerRunning = false;
            matchStats[0] = score[0];
            matchStats[9] = score[1];
            refreshState();
            break;
        }
        case 256:
            cursor.reset();
            cursor.setFlag(0);
            cursor.setFlag(8);
            Cursor.ballState = -2;
            cursor.owner = -1;
            cursor.focus = unit;
            endSpecialShot();
            break;
        case 512:
            units[unit].setAction(9);
            cursor.setFlag(64);
            Cursor.activeUnit = unit;
            break;
        // A unit's flags value sits either in the low or the high 16 bits, and this swaps halves
        // for all eight units, so 1, 2 and 4 become 65536, 131072 and 262144 and back. That is why
        // later checks test both forms together.
        case 2048:
            for (int i = 0; i < 8; i++) {
                if ((units[i].roleFlags & 0xFFFF) != 0) {
                    units[i].roleFlags = units[i].roleFlags << 16;
                } else {
                    units[i].roleFlags = units[i].roleFlags >> 16;
                }
            }
            switchFormation(unit, 3);
            releaseActionKeys();
            break;
        case 4096: {
            for (int i = 0; i < 8; i++) {
                if (units[i].roleFlags != 65536 &&
                    units[i].roleFlags != 1 &&
                    units[i].action != -1) {
                    units[i].setAction(19);
                }
            }
            switchFormation(unit, 2);
            // Demotion and promotion move one bit within whichever half is in use: every 2 or
            // 131072 becomes 4 or 262144, then the target, if at 4 or 262144, drops back to 2 or
            // 131072. Demoting first means afterwards only the target can hold 2 or 131072.
            for (int i = 0; i < 8; i++) {
                if (units[i].roleFlags == 2 ||
                    units[i].roleFlags == 131072) {
                    units[i].roleFlags = units[i].roleFlags << 1;
                }
            }
            int target = units[unit].findNearest(true, true, true);
            if (units[target].roleFlags == 4 ||
                units[target].roleFlags ==
                262144) {
                units[target].roleFlags = units[target].roleFlags >> 1;
            }
            endSpecialShot();
            break;
        }
        case 8192:
            units[unit].hasBall = false;
            possessionAttacksRight = units[unit].attacksRight;
            switchFormation(unit, 3);
            for (int i = 0; i < 8; i++) {
                if (units[i].action != 2 &&
                    units[i].action != -1) {
                    units[i].setAction(0);
                }
            }
            if (units[unit].homeTeam) {
                for (int i = 0; i < 8; i++) {
                    if (units[i].homeTeam &&
                        units[i].roleFlags == 2) {
                        units[i].roleFlags = 4;
                    }
                }
                if (!Unit.splitMode) {
                    units[units[unit].partner].roleFlags = 2;
                } else {
                    endSpecialShot();
                    // meters[0] is set to 100 before dispatching 33554432, so if that call sets
                    // specialSide 0 it takes the startRound(0) branch with specialMode 1.
                    meters[0] = 100;
                    handleCommand(units[unit].partner,
                                  33554432);
                }
            }
            units[units[unit].partner].setAction(11);
            cursor.setFlag(0);
            if (Unit.testFlag(8388608)) {
                cursor.setFlag(18);
                cursor.moveTo(units[unit].partner, 3,
                              units[unit].kickParams[2]);
            } else {
                cursor.setFlag(1032);
                cursor.owner = -1;
                cursor.focus = unit;
                cursor.moveToPoint(cursor.posX +
                                 ((units[unit].facing & 1) == 0 ? 51200 : -
                                  51200),
                                 cursor.posY);
                cursor.kickParam = units[cursor.focus].kickParams[2];
                cursor.moveTime = 220;
                cursor.moveSpeed = 100;
            }
            break;
        case 32768:
            cursor.setFlag(0);
            cursor.setFlag(8);
            cursor.owner = -1;
            cursor.focus = unit;
            for (int i = 0; i < 8; i++) {
                if (units[i].hasBall) {
                    units[i].hasBall = false;
                    // Groups 1 and 3 paired in either order give pendingAction 3; every other
                    // pairing gives 1.
                    if ((units[i].group == 1 &&
                         units[unit].group == 3) ||
                        (units[i].group == 3 &&
                         units[unit].group == 1)) {
                        units[i].pendingAction = 3;
                    } else {
                        units[i].pendingAction = 1;
                    }
                    units[i].setAction(2);
                    if (unit >= 0 && unit <= 7) {
                        cursor.moveToPoint(cursor.posX +
                                         ((units[unit].facing & 1) == 0 ? 25600 : -
                                          25600),
                                         cursor.posY);
                    }
                }
            }
            if (tutorialPage == 10) {
                lastPageDone = true;
                pageTicks = 0;
                Cursor.ballState = -3;
            }
            endSpecialShot();
            break;
        case 65536: {
            if (cursor.posX < 56320) {
                playMusic(14);
            } else {
                playMusic(15);
            }
            Actor firstEnemy = entities[0];
            bannerAnim = -1;
            firstEnemy.state = -1;
            shakeTimer = 0;
            replayPlaying = true;
            frameMillis = 140;
            // With f = replayStart & 0xFFFF on a ring of 130 steps, replaySlot stays at replayOldest
            // unless replayOldest trails f by more than 30 steps going forward round the ring; then it
            // becomes f - 30 mod 130. Example: f 20 and replayOldest 50 are 100 steps apart, so the
            // target is 120; replayOldest 125 is 25 behind and stays 125.
            if (replayOldest > (replayStart & 0xFFFF)) {
                if (replayOldest + 30 <
                    130 + (replayStart & 0xFFFF)) {
                    replaySlot = ((replayStart & 0xFFFF) +
                                    130 -
                                    30) %
                                   130;
                } else {
                    replaySlot = replayOldest;
                }
            } else {
                if (replayOldest + 30 <
                    (replayStart & 0xFFFF)) {
                    replaySlot = ((replayStart & 0xFFFF) +
                                    130 -
                                    30) %
                                   130;
                } else {
                    replaySlot = replayOldest;
                }
            }
            entities[1].setAnimation(0, entities[1].facing);
            recording = false;
            break;
        }
        case 131072:
            if (cursor.isSelecting()) {
                cursor.focus = -1;
                for (int i = 0; i < 8; i++) {
                    if (units[i].action == 12) {
                        units[i].setAction(0);
                        if (units[i].roleFlags == 2 ||
                            units[i].roleFlags ==
                            131072) {
                            units[i].roleFlags = units[i].roleFlags <<
                                             1;
                        }
                    }
                }
                if (Unit.testFlag(1024)) {
                    int target = cursor.pickUnit(true, true, true);
                    units[target].setAction(12);
                    if (units[target].roleFlags != 2 &&
                        units[target].roleFlags !=
                        131072) {
                        // Same order as command 4096: if the target is not already at 2 or 131072,
                        // every unit there is demoted first, then the target is shifted down one
                        // bit.
                        for (int i = 0; i < 8; i++) {
                            if (units[i].roleFlags == 2 ||
                                units[i].roleFlags ==
                                131072) {
                                units[i].roleFlags = units[i].roleFlags <<
                                                 1;
                            }
                        }
                        units[target].roleFlags >>= 1;
                    }
                }
                if (Unit.testFlag(16777216)) {
                    units[cursor.pickUnit(false, true, true)].setAction(12);
                    break;
                }
            }
            break;
        case 262144:
            if ((units[unit].roleFlags & 0xFFFF) != 0 &&
                !cursor.isHolding()) {
                units[unit].setAction(15);
            }
            cursor.stage = 0;
            break;
        case 524288:
            units[unit].setAction(16);
            cursor.focus = cursor.owner = unit;
            cursor.stage = 1;
            break;
        case 1048576:
            if ((units[unit].roleFlags & 0xFFFF) != 0 &&
                !cursor.isHolding()) {
                units[unit].setAction(17);
                if (Unit.mergeState == 1) {
                    // savedPartner is read before setAction(18) and written back after it, so its
                    // value survives the action change.
                    int savedPartner = units[units[unit].partner].savedPartner;
                    units[units[unit].partner].setAction(18);
                    units[units[unit].partner].savedPartner = savedPartner;
                }
                Unit.pendingAttacker = unit;
            }
            cursor.setFlag(128);
            break;
        case 2097152:
            if ((units[unit].roleFlags & 0xFFFF) != 0 &&
                !cursor.isHolding()) {
                cursor.setFlag(0);
                cursor.setFlag(1);
                cursor.setFlag(128);
                cursor.owner = cursor.focus = unit;
                units[unit].hasBall = true;
            }
            break;
        case 4194304:
            if (units[unit].hasBall &&
                (units[unit].roleFlags & 0xFFFF) != 0) {
                units[unit].hasBall = false;
                cursor.setFlag(0);
                cursor.setFlag(2);
                cursor.setFlag(128);
                Unit.mergeState = 0;
                if (units[unit].action == 16 ||
                    (units[unit].action == 18 && units[unit].rank >= 1)) {
                    cursor.moveTo(Unit.pendingAttacker, 4,
                                  cursor.kickParam);
                } else {
                    cursor.moveTo(Unit.pendingAttacker, 0,
                                  units[unit].kickParams[2]);
                }
                // Same save and restore of savedPartner around setAction(11).
                int savedPartner = units[Unit.pendingAttacker].savedPartner;
                units[Unit.pendingAttacker].setAction(11);
                units[Unit.pendingAttacker].savedPartner = savedPartner;
            }
            break;
        case 8388608:
            recording = false;
            break;
        case 16777216: {
            cursor.setFlag(0);
            cursor.setFlag(2);
            cursor.setFlag(128);
            Unit.mergeState = 0;
            cursor.moveTo(Unit.pendingAttacker, 0,
                          cursor.kickParam);
            int savedPartner = units[Unit.pendingAttacker].savedPartner;
            units[Unit.pendingAttacker].setAction(11);
            units[Unit.pendingAttacker].savedPartner = savedPartner;
            break;
        }
        case 33554432:
            playMusic(7);
            specialSide = units[unit].homeTeam ? 0 : 1;
            frameMillis = 140;
            // Side 0 starts a round only with meters[0] at 50 or more: 100 gives startRound(0) and
            // one action, 50 to 99 startRound(1) and two. Below 50 nothing starts and specialMode
            // keeps its old value. Side 1 always gets startRound(2), with specialMode set the same
            // way from meters[1].
            if (specialSide == 0) {
                if (meters[0] >= 100) {
                    startRound(0);
                    specialMode = 1;
                } else if (meters[0] >= 50) {
                    startRound(1);
                    specialMode = 2;
                }
            } else {
                startRound(2);
                if (meters[1] >= 100) {
                    specialMode = 1;
                } else if (meters[1] >= 50) {
                    specialMode = 2;
                }
            }
            specialShot = true;
            if (units[unit].homeTeam) {
                units[unit].roleFlags = 4;
            }
            units[unit].setAction(0);
            Unit.turnFlags = 0;
            break;
        case 67108864:
            playMusic(matchResult == homeWon ? 12 : 13);
            refocusFrames = 0;
            Cursor.selectedUnit = -1;
            if (!cursor.hasFlag(33)) {
                cursor.setFlag(0);
                cursor.setFlag(2048);
            }
            for (int i = 0; i < 8; i++) {
                if ((units[i].homeTeam &&
                     matchResult ==
                     homeWon) ||
                    (!units[i].homeTeam &&
                     ((matchResult ==
                       awayWon) ||
                      (matchMode == 4 &&
                       matchResult ==
                       drawn)))) {
                    units[i].setAction(20);
                } else {
                    units[i].setAction(21);
                }
            }
            entities[1].setAnimation(0, entities[1].facing);
            endSpecialShot();
            // 45 ints are 15 entries of three, the count tickEffects walks; reallocating drops
            // every pending effect.
            delayedCommands = new int[46 - 1];
            break;
        case 134217728: {
            if (Unit.pendingTarget != -1 &&
                Unit.turnFlags == 65536) {
                boolean facing = units[Unit.pendingTarget].
                                 attacksRight;
                int from = facing ? 0 : 4;
                int to = facing ? 3 : 7;
                int origin = Unit.pendingTarget;
                Unit.pendingTarget = -1;
                // The upper bound is exclusive, so the search covers indices 0 to 2 or 4 to 6,
                // skipping the origin; the first unit in state 23 that passes differs becomes the
                // new pendingTarget.
                for (int i = from; i < to; i++) {
                    if (i == origin) {
                        continue;
                    }
                    if (xor(facing,
                                units[i].posX >
                                units[origin].posX) &&
                        units[i].state == 23) {
                        Unit.pendingTarget = i;
                        break;
                    }
                }
                if (Unit.pendingTarget != -1) {
                    cursor.targetX = units[Unit.pendingTarget].posX;
                    cursor.targetY = units[Unit.pendingTarget].posY;
                } else {
                    cursor.cancel();
                }
                // stage becomes -1 whether a new target was found or the cursor was cancelled.
                cursor.stage = -1;
            }
            break;
        }
        case 268435456:
            if (Unit.pendingRetreat != -1) {
                units[Unit.pendingRetreat].pendingAction = 6;
                units[Unit.pendingRetreat].setAction(2);
            }
            break;
        default:
            break;
        }
    }

    private static void switchFormation(int unit, int state) {
        // States 0 and 3 differ only in the value passed to assignTargets; both clear carrierRun
        // afterwards.
        switch (state) {
        case 0:
            arrangeFormation(unit, 1);
            assignTargets(100);
            carrierRun = -1;
            break;
        case 1:
            if (carrierRun != -1) {
                arrangeFormation(unit, 3);
            }
            break;
        case 2:
            arrangeFormation(unit, 4);
            assignTargets(99);
            break;
        case 3:
            arrangeFormation(unit, 1);
            assignTargets(101);
            carrierRun = -1;
            break;
        default:
            break;
        }
    }

    // Picks a movement direction from the unit's position relative to two
    // vertical lines and the horizontal middle; both targets -1 means no target.
    public static void chooseMoveDirection(int unit, int targetX, int targetY) {
        Unit mover = units[unit];
        int curX = mover.posX;
        int curY = mover.posY;
        // Only both coordinates at -1 mean no target; a single -1 is compared as a real position.
        int noMove = (targetX == -1 && targetY == -1) ? 1 : 0;
        carrierRun = -1;
        // A dir of -1 mirrors every x comparison, so left-facing units reuse the same tests with
        // midLine 71168 and nearLine 26112; dir * curX < dir * midLine then means curX > 71168. An
        // offA of 6 mirrors the results, turning 2, 3, 7, 6, 8, 9 into 8, 9, 1, 0, 2, 3.
        int dir = (mover.attacksRight ? 1 : -1);
        int nearLine = (mover.attacksRight ? 80896 : 26112);
        int midLine = (mover.attacksRight ? 38912 : 71168);
        int offA = (mover.attacksRight ? 0 : 6);
        // Without a target a direction is always chosen from the unit's half and column; with a
        // target, only when the target lies in the other half across the middle line Unit.MID_Y (y 27136).
        if (curY >= Unit.MID_Y && (noMove == 1 || targetY < Unit.MID_Y)) {
            if (dir * curX < dir * midLine) {
                carrierRun = 2 + offA;
            } else if (dir * curX < dir * nearLine) {
                carrierRun = 8 - offA;
            } else {
                carrierRun = 7 - offA;
            }
        } else if (curY < Unit.MID_Y &&
                   (noMove == 1 || targetY >= Unit.MID_Y)) {
            if (dir * curX < dir * midLine) {
                carrierRun = 3 + offA;
            } else if (dir * curX < dir * nearLine) {
                carrierRun = 9 - offA;
            } else {
                carrierRun = 6 - offA;
            }
        }
        // The line-crossing tests run after the half tests and override them; the nearLine test
        // runs last, so it wins when the target is past both lines. Example facing right: curX
        // 30000, curY 30000 and targetX 90000 give 2 from the midLine test, then 8 from the
        // nearLine test.
        if (noMove == 0) {
            if (dir * curX < dir * midLine &&
                dir * targetX >=
                dir * midLine) {
                if (curY >= Unit.MID_Y) {
                    carrierRun = 2 + offA;
                } else {
                    carrierRun = 3 + offA;
                }
            } else if (dir * curX >= dir * midLine &&
                       dir * targetX <
                       dir * midLine) {
                if (curY >= Unit.MID_Y) {
                    carrierRun = 8 - offA;
                } else {
                    carrierRun = 9 - offA;
                }
            }
            if (dir * curX < dir * nearLine &&
                dir * targetX >=
                dir * nearLine) {
                if (curY >= Unit.MID_Y) {
                    carrierRun = 8 - offA;
                } else {
                    carrierRun = 9 - offA;
                }
            } else if (dir * curX >= dir * nearLine &&
                       dir * targetX <
                       dir * nearLine) {
                if (curY >= Unit.MID_Y) {
                    carrierRun = 7 - offA;
                } else {
                    carrierRun = 6 - offA;
                }
            }
        }
        // If carrierRun is still -1 here, state 1 leaves the formation unchanged.
        switchFormation(unit, 1);
        if (noMove == 1) {
            units[unit].moved = true;
        }
    }

    /**
     * slotIndex selects a layout mode (1, 4 or 3). Only home outfield units get a slot; everyone
     * else is set to -1.
     */
    private static void arrangeFormation(int teamIndex, int slotIndex) {
        int positionCounter = 0;
        int actorIndex;
        int distance;
        int bestIndex;

        // Low 16 bits of roleFlags belong to the home side; a value of 1 marks its keeper
        if(slotIndex == 1) {
            for(actorIndex = 0; actorIndex < 8; ++actorIndex) {
                if((units[actorIndex].roleFlags & '\uffff') != 0 && units[actorIndex].roleFlags != 1) {
                    distance = (units[actorIndex].attacksRight ? 0 : 6);
                    if(positionCounter == 0) {
                        units[actorIndex].formationSlot = 9 - distance;
                    } else if(positionCounter == 1) {
                        units[actorIndex].formationSlot = 3 + distance;
                    } else {
                        units[actorIndex].formationSlot = 2 + distance;
                    }

                    ++positionCounter;
                    moveUnit(actorIndex, -20, 20, -10, 10);
                } else {
                    units[actorIndex].formationSlot = -1;
                }
            }

        } else if(slotIndex == 4) {
            bestIndex = -1;
            int bestDistance = Integer.MAX_VALUE;

            for(actorIndex = 0; actorIndex < 8; ++actorIndex) {
                if((units[actorIndex].roleFlags & '\uffff') != 0 && units[actorIndex].roleFlags != 1) {
                    // Distance is measured to units[3] for slotId below 3, otherwise to units[7].
                    // Only home outfield units are candidates. bestIndex stays -1 when none
                    // qualify.
                    int sideDistance = (units[actorIndex].slotId < 3 ? 3 : 7);
                    distance = units[actorIndex].posX - units[sideDistance].posX;
                    if(distance < 0) {
                        distance = -distance;
                    }

                    if(distance < bestDistance) {
                        bestDistance = distance;
                        bestIndex = actorIndex;
                    }
                }
            }

            for(actorIndex = 0; actorIndex < 8; ++actorIndex) {
                if((units[actorIndex].roleFlags & '\uffff') != 0 && units[actorIndex].roleFlags != 1) {
                    distance = (units[actorIndex].attacksRight ? 6 : 0);
                    if(actorIndex == bestIndex) {
                        units[actorIndex].formationSlot = 6 - distance;
                    } else {
                        if(positionCounter == 0) {
                            units[actorIndex].formationSlot = 10 - distance;
                        } else if(positionCounter == 1) {
                            units[actorIndex].formationSlot = 2 + distance;
                        } else {
                            units[actorIndex].formationSlot = 6 - distance;
                        }

                        ++positionCounter;
                    }

                    moveUnit(actorIndex, -20, 20, -10, 10);
                } else {
                    units[actorIndex].formationSlot = -1;
                }
            }

        } else if(slotIndex == 3) {
            bestIndex = -1;
            int secondIndex = -1;
            // d offsets slot numbers by 6 for a side attacking left, so slot pairs mirror between
            // sides. With d = 0, carrierRun 6 gives bestIndex 7 and carrierRun 7 gives 6.
            distance = (units[teamIndex].attacksRight ? 0 : 6);
            if(carrierRun == 2 + distance) {
                bestIndex = 10 - distance;
                secondIndex = 3 + distance;
            } else if(carrierRun == 3 + distance) {
                bestIndex = 10 - distance;
                secondIndex = 2 + distance;
            } else if(carrierRun == 6 - distance || carrierRun == 7 - distance) {
                bestIndex = carrierRun == 6 - distance ? carrierRun + 1 : carrierRun - 1;
                secondIndex = 10 - distance;
            } else if(carrierRun == 8 - distance || carrierRun == 9 - distance) {
                bestIndex = carrierRun == 8 - distance ? carrierRun + 1 : carrierRun - 1;
                secondIndex = 12;
            }

            int mostIndex = -1;
            // Starts below any reachable distance so the first candidate always wins. mostIndex is
            // the unit furthest ahead of teamIndex in its attack direction.
            int mostDistance = -2147483647;

            int actorIndex2;
            for(actorIndex2 = 0; actorIndex2 < 8; ++actorIndex2) {
                if((units[actorIndex2].roleFlags & '\uffff') != 0 && units[actorIndex2].roleFlags != 1 && actorIndex2 != teamIndex) {
                    if(units[actorIndex2].attacksRight) {
                        distance = units[actorIndex2].posX - units[teamIndex].posX;
                    } else {
                        distance = units[teamIndex].posX - units[actorIndex2].posX;
                    }

                    if(distance > mostDistance) {
                        mostDistance = distance;
                        mostIndex = actorIndex2;
                    }
                }
            }

            for(actorIndex2 = 0; actorIndex2 < 8; ++actorIndex2) {
                if((units[actorIndex2].roleFlags & '\uffff') != 0 && units[actorIndex2].roleFlags != 1) {
                    if(actorIndex2 == teamIndex) {
                        units[actorIndex2].formationSlot = carrierRun;
                    } else if(actorIndex2 == mostIndex) {
                        units[actorIndex2].formationSlot = bestIndex;
                    } else if(positionCounter == 0) {
                        units[actorIndex2].formationSlot = secondIndex;
                        positionCounter = 1;
                    } else {
                        // Every unit after the first extra one shares bestIndex with mostIndex.
                        units[actorIndex2].formationSlot = bestIndex;
                    }

                    moveUnit(actorIndex2, 0, 0, 0, 0);
                } else {
                    units[actorIndex2].formationSlot = -1;
                }
            }

        }
    }

    private static void assignTargets(int teamIndex) {
        int positionCounter = 0;
        int defenderIndex;
        int chosenIndex;
        // High 16 bits of roleFlags belong to the away side; 65536 marks its keeper
        if(teamIndex == 100) {
            for(defenderIndex = 0; defenderIndex < 8; ++defenderIndex) {
                if((units[defenderIndex].roleFlags & 2147418112) != 0 && units[defenderIndex].roleFlags != 65536) {
                    if(defenderIndex >= 4) {
                        // Each away outfielder marks the home unit with the mirrored index, 4
                        // below its own.
                        units[defenderIndex].markIndex = defenderIndex - 4;
                    } else {
                        units[defenderIndex].markIndex = defenderIndex + 4;
                    }

                    moveUnit(defenderIndex, 12, 20, 0, 20);
                } else {
                    units[defenderIndex].markIndex = -1;
                }
            }

        } else if(teamIndex == 101) {
            defenderIndex = -1;
            chosenIndex = -1;

            for(int attackerIndex = 0; attackerIndex < 8; ++attackerIndex) {
                if((units[attackerIndex].roleFlags & '\uffff') != 0 && units[attackerIndex].roleFlags != 1 && units[attackerIndex].hasBall) {
                    // The nearest opposing unit is chosen to mark the home ball holder. If nobody
                    // holds the ball, both indices stay -1 and plain mirroring follows.
                    chosenIndex = units[attackerIndex].findNearest(!units[attackerIndex].homeTeam, true, true);
                    units[chosenIndex].markIndex = attackerIndex;
                    defenderIndex = attackerIndex;
                    break;
                }
            }

            for(int attackerIndex = 0; attackerIndex < 8; ++attackerIndex) {
                if((units[attackerIndex].roleFlags & 2147418112) != 0 && units[attackerIndex].roleFlags != 65536) {
                    // The chosen marker keeps the mark set above but is still sent toward it
                    // below.
                    if(attackerIndex != chosenIndex) {
                        if(attackerIndex >= 4) {
                            units[attackerIndex].markIndex = attackerIndex - 4;
                        } else {
                            units[attackerIndex].markIndex = attackerIndex + 4;
                        }

                        // If the mirrored mark is the ball holder, this unit takes the chosen
                        // marker's mirror instead, so the two swap marks.
                        if(units[attackerIndex].markIndex == defenderIndex) {
                            if(chosenIndex >= 4) {
                                units[attackerIndex].markIndex = chosenIndex - 4;
                            } else {
                                units[attackerIndex].markIndex = chosenIndex + 4;
                            }
                        }
                    }

                    moveUnit(attackerIndex, 12, 20, 0, 20);
                } else {
                    units[attackerIndex].markIndex = -1;
                }
            }

        } else if(teamIndex == 99) {
            // Only away outfield units are touched. Every other unit keeps its previous
            // formationSlot.
            for(defenderIndex = 0; defenderIndex < 8; ++defenderIndex) {
                if((units[defenderIndex].roleFlags & 2147418112) != 0 && units[defenderIndex].roleFlags != 65536) {
                    chosenIndex = (units[defenderIndex].attacksRight ? 0 : 6);
                    if(positionCounter == 0) {
                        units[defenderIndex].formationSlot = 3 + chosenIndex;
                    } else if(positionCounter == 1) {
                        units[defenderIndex].formationSlot = 4 + chosenIndex;
                    } else {
                        units[defenderIndex].formationSlot = 2 + chosenIndex;
                    }

                    ++positionCounter;
                    moveUnit(defenderIndex, -20, 20, -10, 10);
                }
            }

        }
    }

    public static void moveUnit(int teamIndex, int maxX, int maxY, int maxTimeDiff, int maxA) {
        int flip = 1;
        if(units[teamIndex].attacksRight) {
            flip = 1;
        } else {
            flip = -1;
        }

        units[teamIndex].arrived = false;
        // Random offsets within the given ranges, converted to fixed point
        int maxI = Actor.random(maxX, maxY) << 8;
        int maxA2 = Actor.random(maxTimeDiff, maxA) << 8;
        if(units[teamIndex].formationSlot != -1) {
            // formationSlot takes precedence over markIndex. The X offset is mirrored by side, so
            // a random offset always points the same way relative to attack. Slot 3, for example,
            // reads formationSlots[6] and [7]: 40960 and 15360, which is 160, 60 px.
            units[teamIndex].targetX = maxI * flip + formationSlots[units[teamIndex].formationSlot << 1];
            units[teamIndex].targetY = maxA2 + formationSlots[(units[teamIndex].formationSlot << 1) + 1];
            units[teamIndex].startMove();
        } else if(units[teamIndex].markIndex != -1) {
            // A marking unit stands off its mark by the offset, on the side opposite its attack
            // direction. If neither slot nor mark is set, no target is given and only arrived is
            // cleared.
            units[teamIndex].targetX = units[units[teamIndex].markIndex].posX - flip * maxI;
            units[teamIndex].targetY = units[units[teamIndex].markIndex].posY + maxA2;
            units[teamIndex].startMove();
            units[teamIndex].chasing = true;
        }

    }

    private static void updateClock() {
        if(!timerRunning || matchMenuOpen || tutorialPage != -1 || openTip >= 0) {
            // Resetting both stamps while the clock is frozen keeps the frozen time from being
            // charged once play resumes.
            lastClockUpdate = lastBeat = startTime;
            return;
        }

        if(timeLimitIndex <= 3) {
            long diff = startTime - lastClockUpdate;
            timeLeft -= diff;
            lastClockUpdate = startTime;
            if(timeLeft < 0L) {
                timeLeft = 0L;
            }

        }

        // lastBeat jumps to the current time rather than by 1000, so any overshoot past a full
        // second is dropped.
        if(startTime - lastBeat >= 1000L) {
            lastBeat = startTime;
            Unit.tickStamina(0, true);
            Unit.tickBonus(possessionAttacksRight, 8);
        }
    }

    private static int getClockPart(int tick) {
        // timeLeft is in milliseconds. Part 0 gives whole minutes and any other part gives seconds
        // 0 to 59. For example, 125000 gives 2 and 5.
        return (int) (tick == 0 ? timeLeft / 60000L : timeLeft / 1000L % 60L);
    }

    private static boolean checkMatchEnd() {
        // Modes up to 3 are timed and end when the clock reaches zero. Other modes end when either
        // counter reaches maxGoals.
        if(timeLimitIndex <= 3) {
            if(timeLeft == 0L) {
                if(score[0] > score[1]) {
                    matchResult = homeWon;
                } else if(score[0] == score[1]) {
                    matchResult = drawn;
                } else {
                    matchResult = awayWon;
                }

                return true;
            }
        } else if(score[0] == maxGoals) {
            matchResult = homeWon;
            // Post-decrement means the round ends only once endDelay was already 0 or less. With
            // endDelay 1, the first hit returns false and leaves 0; the next returns true.
            if(endDelay-- <= 0) {
                return true;
            }
        } else if(score[1] == maxGoals) {
            matchResult = awayWon;
            if(endDelay-- <= 0) {
                return true;
            }
        }

        return false;
    }

    private static void releaseImages() {
        freeSprite(0);
        freeSprite(1);
        freeSprite(11);
        freeSprite(14);
        freeSprite(21);
        freeSprite(23);
        freeSprite(28);
        freeSprite(29);
        freeSprite(30);
        freeSprite(31);
        freeSprite(32);
        screenBuffer = null;
        bufferGraphics = null;
        tilesetB = null;
        tilesetA = null;
        replayPlaying = false;
        // Clearing active freezes updateClock.
        timerRunning = false;
    }

    /**
     * Reads four unit records from offset 18. Each read advances pos by 2 before reading. A record
     * holds the type, three look shorts (skipped outside state 4), an optional speed, refocusFrames
     * and stamina, then two type-0 or four type-1 shorts. Record length varies, so units must be
     * read strictly in order.
     */
    private static int loadUnits(byte[] sheet, int startSlot) {
        int pos = 16;

        for(int i = 0; i < 4; ++i) {
            int builtinIndex = readSignedShortBE(sheet, pos += 2);
            if(gameState == 4) {
                units[i + startSlot].headSlot = readSignedShortBE(sheet, pos += 2);
                units[i + startSlot].hairColor = readSignedShortBE(sheet, pos += 2);
                units[i + startSlot].skinTone = readSignedShortBE(sheet, pos += 2);
            } else {
                pos += 6;
            }
            // Mirror 0 and facing 1 mark the home side, which attacks right. The away side gets 1
            // and 3.
            units[i + startSlot].facing = startSlot == 0 ? 0 : 1;
            units[i + startSlot].state = -1;
            units[i + startSlot].setAnimation(0, units[i + startSlot].facing);
            units[i + startSlot].posX = anchorPoints[i + startSlot][0] << 8;
            units[i + startSlot].posY = anchorPoints[i + startSlot][1] << 8;
            // Type 0 units take speed base 512. Index 3 with any other type uses base 256.
            if(builtinIndex == 0) {
                // Speed is 8-bit fixed point. For a stored value of 50: 512 + 12800 / 25 = 1024,
                // which is 4 px per step. Units that are neither type 0 nor index 3 read no speed
                // and keep their previous value.
                units[i + startSlot].speed = 512 + (readSignedShortBE(sheet, pos += 2) << 8) / 25;
            } else if(i == 3) {
                units[i + startSlot].speed = 256 + (readSignedShortBE(sheet, pos += 2) << 8) / 25;
            }

            units[i + startSlot].kickPower = readSignedShortBE(sheet, pos += 2) << 8;
            units[i + startSlot].stamina = units[i + startSlot].maxStamina = readSignedShortBE(sheet, pos += 2);
            units[i + startSlot].setAction(-1);
            units[i + startSlot].hasBall = false;
            units[i + startSlot].slotId = i + startSlot;
            units[i + startSlot].currentSpeed = units[i + startSlot].speed;
            if(startSlot == 0) {
                units[i + startSlot].homeTeam = true;
                units[i + startSlot].attacksRight = true;
                units[i + startSlot].direction = 1;
                units[i + startSlot].paletteIndex = 0 + units[i + startSlot].skinTone;
            } else {
                units[i + startSlot].homeTeam = false;
                units[i + startSlot].attacksRight = false;
                units[i + startSlot].direction = 3;
                units[i + startSlot].paletteIndex = 2 + units[i + startSlot].skinTone;
            }

            if(builtinIndex == 0) {
                units[i + startSlot].control = readSignedShortBE(sheet, pos += 2);
                units[i + startSlot].reflex = readSignedShortBE(sheet, pos += 2);
                // Outfield roleFlags are 4 for home and 262144 (4 << 16) for away. Keepers use 1
                // and 65536. The 0xFFFF and high-half masks in the formation code depend on this
                // split.
                units[i + startSlot].roleFlags = startSlot == 0 ? 4 : 262144;
                units[i + startSlot].sortRange = new int[]{-25, 25};
            } else if(builtinIndex == 1) {
                units[i + startSlot].reflex = readSignedShortBE(sheet, pos += 2);
                int maxJump = readSignedShortBE(sheet, pos += 2);
                // The multiply binds before the shift, so this is (v * 12) << 8 and then / 100.
                // For v = 50 that is 153600 / 100 = 1536, which is 6 px in fixed point.
                int coolStrengh = readSignedShortBE(sheet, pos += 2) * 12 << 8;
                coolStrengh /= 100;
                int coolRange = readSignedShortBE(sheet, pos += 2);
                if(startSlot == 0) {
                    units[i + startSlot].roleFlags = 1;
                } else {
                    units[i + startSlot].roleFlags = 65536;
                }

                units[i + startSlot].useBounds = true;
                units[i + startSlot].bounds = new int[]{-maxJump << 8, -coolStrengh, coolRange << 8, coolStrengh};
                units[i + startSlot].sortRange = new int[]{-25, 25};
            }
        }

        return pos;
    }

    private static void loadAssets() {

        byte[] brainBuf = readEntry(openResource(strings[44]), homeSelection);
        loadUnits(brainBuf, 0);
        applyStats(true);

        if(gameState == 4) {
            buildHeads(true);
        }

        brainBuf = readEntry(openResource(strings[44]), awaySelection);
        loadUnits(brainBuf, 4);
        applyStats(false);

        if(gameState == 4) {
            buildHeads(false);
            sprites[1].releasePixels();
        } else if(gameState == 5 && hasChanged && (saveData[20] == 1 || saveData[20] == 2)) {
            brainBuf = readEntry(openResource(strings[44]), 50 + saveData[20]);
            loadUnits(brainBuf, 4);
        }

        // Building records start at offset 2 and are 12 bytes each. Six bytes are skipped, then
        // come the frame, mirror, x and y shorts.
        if(gameState == 4) {
            brainBuf = readEntry(openResource(strings[44]), 57);
            goalObjects = new Actor[4];
            int p = 2;
            for(int i = 0; i < 4; ++i) {
                p += 2;
                p += 2;
                p += 2;
                int h = readSignedShortBE(brainBuf, p);
                goalObjects[i] = new Actor(21, h);
                goalObjects[i].facing = readSignedShortBE(brainBuf, p += 2);
                goalObjects[i].posX = readSignedShortBE(brainBuf, p += 2) << 8;
                goalObjects[i].posY = readSignedShortBE(brainBuf, p += 2) << 8;
                // Slots 8 to 11 follow units 0 to 7. The ball takes slot 12.
                goalObjects[i].slotId = 8 + i;
                goalObjects[i].sortRange = new int[]{-47, 47};
            }
        }

    }

    /**
     * Saved stats apply only to a side whose selection index is 0. The home side also uses them
     * when hasChanged is set and saveData[20] is at least 8, but then only for its first player.
     */
    private static void applyStats(boolean selfSet) {
        int startSlot = -1;
        int num = selfSet ? 4 : 4;
        // The palette base is 0 for home and 2 for away, matching loadUnits.
        int bS = selfSet ? 0 : 2;
        if(selfSet) {
            if(homeSelection == 0) {
                startSlot = 0;
            } else if(hasChanged && saveData[20] >= 8) {
                startSlot = 0;
                num = 1;
            }
        } else if(awaySelection == 0) {
            startSlot = 4;
        }

        // Saved team stats are 13 bytes per player starting at offset 82
        if(startSlot >= 0) {
            for(int i = 0; i < num; ++i) {
                if(gameState == 4) {
                    // Java bytes are signed, so saved values above 127 read as negative here.
                    units[i + startSlot].headSlot = saveData[82 + i * 13 + 0];
                }

                units[i + startSlot].hairColor = saveData[82 + i * 13 + 1];
                units[i + startSlot].skinTone = saveData[82 + i * 13 + 2];
                units[i + startSlot].paletteIndex = bS + units[i + startSlot].skinTone;
                if(i < 3) {
                    // The outfield speed base here is 768, against 512 in loadUnits.
                    units[i + startSlot].speed = 768 + (saveData[82 + i * 13 + 3] << 8) / 25;
                } else if(i == 3) {
                    units[i + startSlot].speed = 256 + (saveData[82 + i * 13 + 3] << 8) / 25;
                }

                units[i + startSlot].stamina = units[i + startSlot].maxStamina = saveData[82 + i * 13 + 5];
                if(i < 3) {
                    units[i + startSlot].control = saveData[82 + i * 13 + 6];
                    units[i + startSlot].reflex = saveData[82 + i * 13 + 7];
                } else {
                    units[i + startSlot].reflex = saveData[82 + i * 13 + 6];
                    // This writes into the bounds array created by loadUnits for a type-1 unit, so
                    // unit 3 must have been loaded as that type first.
                    units[i + startSlot].bounds[1] = -((saveData[82 + i * 13 + 8] << 8) * 12 / 100);
                    units[i + startSlot].bounds[3] = (saveData[82 + i * 13 + 8] << 8) * 12 / 100;
                }
            }

        }
    }

    private static void createBall() {
        cursor = new Cursor(0, 0);
        // The ball starts on unit 0. An owner of -1 means nobody holds it. Its bounds are ±3 px.
        cursor.posX = units[0].posX;
        cursor.posY = units[0].posY;
        cursor.verticalSpeed = 0;
        cursor.currentSpeed = 0;
        Cursor et = cursor;
        cursor.focus = -1;
        et.owner = -1;
        cursor.useBounds = true;
        cursor.slotId = 12;
        cursor.bounds = new int[]{-768, -768, 768, 768};
    }

    private static void resetGame() {
        cheatsAllowed = false;
        unitEvents = null;
        unitEventDone = null;
        dialogTriggers = null;
        dialogTriggerDone = null;
        recording = false;
        replayOldest = 0;
        // replayWrite copies replayOldest only after replayOldest is zeroed.
        replayWrite = replayOldest;
        replayStart = 0;
        replayPlaying = false;
        replaySlot = 0;
        speechOpen = false;
        cutsceneRunning = false;
        // openTip must be negative, or updateClock keeps the clock frozen.
        openTip = -1;
        introShowing = true;
        pageTicks = 0;
        resetPending = false;
        bannerAnim = -1;
        shakeTimer = 0;
        score = new short[2];
        meters = new int[2];
        meterMax = new int[2];
        delayedCommands = new int[45];
        cameraX = 156;
        cameraY = 0;
        possessionAttacksRight = false;
        specialMode = 0;
        resultTimer = 0;
        matchStats = new short[18];
        refocusFrames = -1;
        statCount = -1;
        endDelay = 0;
        specialSide = 0;
        endSpecialShot();
        Unit.passTarget = -1;
        Unit.shotTarget = -1;
        Unit.passTimer = 0;
        Unit.shotTimer = 0;
        Unit.kickTimer = 0;
        Unit.statTackles = 0;
        Unit.statPasses = 0;
        Unit.statShots = 0;
        Unit.statFouls = 0;
        Unit.statSaves = 0;
        Unit.statCorners = 0;
        timerRunning = false;
        Unit.controlledIndex = -1;
        unitStats = new short[8][4];
        hitCount = 0;
    }

    private static void createStageObjects() {
        if(pitchType == 0) {
            sprites[30] = new SpriteSheet(readEntry(openResource(strings[35]), 0), 0);
            sprites[30].buildImages(1, 0, -1, -1, true);
            entities[4] = new Actor(30, 0);
            entities[4].sortRange = new int[]{-120, 25};
            entities[4].paletteIndex = 1;
            // 26624 is 104 px in 8-bit fixed point. All decor actors start there.
            entities[4].posX = 26624;
            entities[4].posY = 26624;
        } else if(pitchType == 1) {
            sprites[29] = new SpriteSheet(readEntry(openResource(strings[34]), 0), 0);
            sprites[29].buildImages(pitchVariant, 0, -1, -1, true);
            entities[2] = new Actor(29, 0);
            entities[2].sortRange = new int[]{-40, 40};
            entities[2].paletteIndex = pitchVariant;
            entities[2].posX = 26624;
            entities[2].posY = 26624;
            entities[3] = new Actor(29, 0);
            entities[3].sortRange = new int[]{-40, 40};
            entities[3].paletteIndex = pitchVariant;
            entities[3].posX = 26624;
            entities[3].posY = 26624;
            entities[3].facing = 1;
            if(pitchVariant != 1) {
                sprites[30] = new SpriteSheet(readEntry(openResource(strings[35]), 0), 0);
                // The decor sheet uses pitchVariant >> 1 for both frames and palette.
                sprites[30].buildImages(pitchVariant >> 1, 0, -1, -1, true);
                entities[4] = new Actor(30, 0);
                entities[4].sortRange = new int[]{-120, 25};
                entities[4].paletteIndex = pitchVariant >> 1;
                entities[4].posX = 26624;
                entities[4].posY = 26624;
            } else {
                sprites[31] = new SpriteSheet(readEntry(openResource(strings[36]), 0), 0);
                sprites[31].loadImages(strings[36], 1);
                entities[4] = new Actor(31, 0);
                entities[4].sortRange = new int[]{0, 120};
                entities[4].paletteIndex = 0;
                entities[4].posX = 26624;
                entities[4].posY = 26624;
                entities[5] = new Actor(31, 1);
                entities[5].sortRange = new int[]{0, 30};
                entities[5].paletteIndex = 0;
                entities[5].posX = 26624;
                entities[5].posY = 26624;
                entities[6] = new Actor(31, 1);
                entities[6].sortRange = new int[]{0, 30};
                entities[6].paletteIndex = 0;
                entities[6].posX = 26624;
                entities[6].posY = 26624;
                entities[7] = new Actor(31, 1);
                entities[7].sortRange = new int[]{0, 30};
                entities[7].paletteIndex = 0;
                entities[7].posX = 26624;
                entities[7].posY = 26624;
                entities[8] = new Actor(31, 1);
                entities[8].sortRange = new int[]{0, 30};
                entities[8].paletteIndex = 0;
                entities[8].posX = 26624;
                entities[8].posY = 26624;
            }
        } else {
            sprites[28] = new SpriteSheet(readEntry(openResource(strings[37]), 0), 0);
            sprites[28].buildImages(pitchVariant, 0, -1, -1, true);
            entities[2] = new Actor(28, 0);
            entities[2].sortRange = new int[]{-30, 30};
            entities[2].paletteIndex = pitchVariant;
            entities[2].posX = 26624;
            entities[2].posY = 26624;
            sprites[32] = new SpriteSheet(readEntry(openResource(strings[38]), 0), 0);
            sprites[32].loadImages(strings[38], 1);
            // Variant 1 uses animation 1 and also creates the extra actor at index 3. Other
            // variants use animation 2 and skip it.
            if(pitchVariant == 1) {
                entities[4] = new Actor(32, 1);
            } else {
                entities[4] = new Actor(32, 2);
            }

            entities[4].sortRange = new int[]{-15, 65};
            entities[4].posX = 26624;
            entities[4].posY = 26624;
            if(pitchVariant == 1) {
                entities[3] = new Actor(32, 0);
                entities[3].sortRange = new int[]{-15, 65};
                entities[3].posX = 26624;
                entities[3].posY = 26624;
            }
        }
    }

    /**
     * kitRecords holds one 7-byte record per side. Byte 1 picks the colour source: 0 means sheet 1
     * itself, 1 means sheet 2, anything else sheet 3. Byte 2 is the palette index, and bits 1 and
     * 2 of byte 6 enable colours 20..79 in the row pair.
     */
    private static void buildKitTops(int slot, boolean home) {
        byte[] image = readEntry(openResource(strings[44]), slot);
        int offset = 2;
        int imageY = home ? 0 : 7;
        int paletteRow = home ? 0 : 2;
        // Reads the shorts at offsets 4, 6 … 16 and keeps only the low byte of each.
        for (int i = 0; i < 7; i++) {
            byte[] buffer = kitRecords;
            offset += 2;
            buffer[imageY + i] = (byte) readSignedShortBE(image, offset);
        }
        if (slot == 0) {
            // Slot 0 takes its record from saveData[75..81] instead of the resource.
            System.arraycopy(saveData, 75, kitRecords, imageY, 7);
        }
        byte index = kitRecords[imageY + 2];
        // When the second side's index equals the first side's, the alternate at byte imageY+3 is
        // used instead.
        if (!home && index == kitRecords[2]) {
            index = kitRecords[imageY + 3];
        }
        if (kitRecords[imageY + 1] == 0) {
            sprites[1].buildImagesWithPalette(paletteRow, index, 0, 19, -1, false);
            sprites[1].copyImages(1, (paletteRow + 1) * sprites[1].frameCount, (paletteRow + 1) * sprites[1].frameCount + 19, paletteRow * sprites[1].frameCount);
            if ((kitRecords[imageY + 6] & 1) != 0) {
                applyPalette(1, index, 0);
                sprites[1].buildImagesWithPalette(paletteRow, index, 20, 79, -1, false);
            }
            if ((kitRecords[imageY + 6] & 2) != 0) {
                applyPalette(1, index, 1);
                sprites[1].buildImagesWithPalette(paletteRow + 1, index, 20, 79, -1, false);
                return;
            }
        } else {
            int sheet = kitRecords[imageY + 1] == 1 ? 2 : 3;
            int resource = kitRecords[imageY + 1] == 1 ? 8 : 9;
            // The sheet is built only to read its colours and is handed to freeSprite at the end,
            // so it is rebuilt on every call.
            sprites[sheet] = new SpriteSheet(readEntry(openResource(strings[resource]), 0), 0);
            sprites[sheet].buildImages(index, 0, 19, -1, false);
            sprites[1].copyImages(sheet, paletteRow * sprites[1].frameCount, paletteRow * sprites[1].frameCount + 19, index * sprites[sheet].frameCount);
            sprites[1].copyImages(sheet, (paletteRow + 1) * sprites[1].frameCount, (paletteRow + 1) * sprites[1].frameCount + 19, index * sprites[sheet].frameCount);
            if ((kitRecords[imageY + 6] & 1) != 0) {
                applyPalette(sheet, index, 0);
                sprites[sheet].buildImages(index, 20, -1, -1, false);
                sprites[1].copyImages(sheet, paletteRow * sprites[1].frameCount + 19 + 1, paletteRow * sprites[1].frameCount + 79, index * sprites[sheet].frameCount + 19 + 1);
            }
            if ((kitRecords[imageY + 6] & 2) != 0) {
                applyPalette(sheet, index, 1);
                sprites[sheet].buildImages(index, 20, -1, -1, false);
                sprites[1].copyImages(sheet, (paletteRow + 1) * sprites[1].frameCount + 19 + 1, (paletteRow + 1) * sprites[1].frameCount + 79, index * sprites[sheet].frameCount + 19 + 1);
            }
            freeSprite(sheet);
        }
    }

    /**
     * Uses bytes 4 (colour source), 5 (palette index) and 6 (flags) of the record, covering
     * colours 80..119 and, per flag, 120..171.
     */
    private static void buildKitBottoms(boolean home) {
        int imageY = home ? 0 : 7;
        int paletteRow = home ? 0 : 2;
        byte saveIndex = kitRecords[imageY + 5];
        if (kitRecords[imageY + 4] == 0) {
            sprites[1].buildImagesWithPalette(paletteRow, saveIndex, 80, 119, -1, false);
            sprites[1].copyImages(1, (paletteRow + 1) * sprites[1].frameCount + 80, (paletteRow + 1) * sprites[1].frameCount + 120 - 1, paletteRow * sprites[1].frameCount + 80);
            applyPalette(1, saveIndex, 0);
            sprites[1].buildImagesWithPalette(paletteRow, saveIndex, 120, 171, -1, false);
            sprites[1].copyImages(1, (paletteRow + 1) * sprites[1].frameCount + 120, (paletteRow + 1) * sprites[1].frameCount + 172 - 1, paletteRow * sprites[1].frameCount + 120);
            return;
        }
        int sheet = kitRecords[imageY + 4] == 1 ? 4 : 5;
        int resource = kitRecords[imageY + 4] == 1 ? 10 : 11;
        sprites[sheet] = new SpriteSheet(readEntry(openResource(strings[resource]), 0), 0);
        sprites[sheet].buildImages(saveIndex, 0, 39, -1, false);
        sprites[1].copyImages(sheet, paletteRow * sprites[1].frameCount + 80, paletteRow * sprites[1].frameCount + 120 - 1, saveIndex * sprites[sheet].frameCount);
        sprites[1].copyImages(sheet, (paletteRow + 1) * sprites[1].frameCount + 80, (paletteRow + 1) * sprites[1].frameCount + 120 - 1, saveIndex * sprites[sheet].frameCount);
        // When both sides use the same variant, the second side reuses the first side's colours
        int a = 1;
        if (kitRecords[4] != 0 && !home && (kitRecords[6] & 1) != 0 && (kitRecords[imageY + 6] & 1) != 0) {
            a = 0;
        }
        if (a != 0) {
            if ((kitRecords[imageY + 6] & 1) != 0) {
                applyPalette(sheet, saveIndex, 0);
                sprites[sheet].buildImages(saveIndex, 40, -1, -1, false);
                // The loaded sheet holds these colours 80 places lower than sheet 1, so its colour
                // 40 lands on sheet 1 colour 120.
                sprites[1].copyImages(sheet, paletteRow * sprites[1].frameCount + 120, paletteRow * sprites[1].frameCount + 172 - 1, saveIndex * sprites[sheet].frameCount + 120 - 80);
            }
        } else {
            // This branch runs only for the second side (rows 2 and 3) when both sides have the
            // same flag and a loaded variant. Row 0's colours 120..171 are reused here, and row
            // 1's at the second flag.
            sprites[1].copyImages(1, paletteRow * sprites[1].frameCount + 120, paletteRow * sprites[1].frameCount + 172 - 1, 0 * sprites[1].frameCount + 120);
        }
        a = 1;
        if (kitRecords[4] != 0 && !home && (kitRecords[6] & 2) != 0 && (kitRecords[imageY + 6] & 2) != 0) {
            a = 0;
        }
        if (a != 0) {
            if ((kitRecords[imageY + 6] & 2) != 0) {
                applyPalette(sheet, saveIndex, 1);
                sprites[sheet].buildImages(saveIndex, 40, -1, -1, false);
                sprites[1].copyImages(sheet, (paletteRow + 1) * sprites[1].frameCount + 120, (paletteRow + 1) * sprites[1].frameCount + 172 - 1, saveIndex * sprites[sheet].frameCount + 120 - 80);
            }
        } else {
            sprites[1].copyImages(1, (paletteRow + 1) * sprites[1].frameCount + 120, (paletteRow + 1) * sprites[1].frameCount + 172 - 1, 1 * sprites[1].frameCount + 120);
        }
        freeSprite(sheet);
    }

    /**
     * Rebuilds the four 8-colour unit blocks, which start at colour 187, for one side. Units 0–3
     * use rows 0 and 1, and units 4–7 use rows 2 and 3. Each block is read from the unit's old
     * slot and written into the next row at its loop position. This way a unit moving into a slot
     * that another unit still has to read does not overwrite it.
     */
    private static void buildHeads(boolean home) {
        int ofs = home ? 0 : 4;
        int imageY = home ? 0 : 2;
        for (int index = 0; index < 4; index++) {
            setSpriteColors(1, units[ofs + index].hairColor);
            applyPalette(1, 0, units[ofs + index].skinTone);
            sprites[1].buildImagesWithPalette(imageY, 0, 187 + units[ofs + index].headSlot * 8, 187 + units[ofs + index].headSlot * 8 + 8 - 1, -1, false);
            sprites[1].copyImages(1, (imageY + 1) * sprites[1].frameCount + 187 + index * 8, (imageY + 1) * sprites[1].frameCount + 187 + index * 8 + 8 - 1,
                    imageY * sprites[1].frameCount + 187 + units[ofs + index].headSlot * 8);
            // The slot now follows loop order, so the unit at index 2 owns colours 203..210.
            units[ofs + index].headSlot = index;
        }
        // Copies the 32 reordered colours (4 units × 8) back from the scratch row. Only after this
        // does the row match the new slot values.
        sprites[1].copyImages(1, imageY * sprites[1].frameCount + 187, imageY * sprites[1].frameCount + 187 + 32 - 1, (imageY + 1) * sprites[1].frameCount + 187);
    }

    /**
     * From offset 4, image 58 holds three shorts per unit (animation, x, y) for all 8 units. Next
     * comes a short at 52 that is skipped, then the cursor target at 54, then the view position at
     * 56 and 58.
     */
    private static void loadTrainingStage() {
        byte[] img = readEntry(openResource(strings[44]), 58);
        int offset = 2;
        for (int i = 0; i < 8; i++) {
            offset += 2;
            int a;
            if ((a = readSignedShortBE(img, offset)) == 171) {
                // Animation 171 becomes 171 plus twice Actor.randomInt(0, 2), giving a random even
                // offset.
                a += Actor.random(0, 2) << 1;
            }
            units[i].setAnimation(a, units[i].facing);
            Actor unit = units[i];
            offset += 2;
            // Positions carry 8 fractional bits, so a stored 10 becomes 2560.
            unit.posX = readSignedShortBE(img, offset) << 8;
            Actor unit2 = units[i];
            offset += 2;
            unit2.posY = readSignedShortBE(img, offset) << 8;
        }
        units[0].roleFlags = 8;
        units[0].setAction(-1);
        // 524288 is 8 << 16. Second-team masks use the upper 16 bits and first-team masks the
        // lower 16.
        units[4].roleFlags = 524288;
        units[4].setAction(-1);
        offset += 2;
        offset += 2;
        int target;
        if ((target = readSignedShortBE(img, offset)) != -1) {
            cursor.setFlag(1);
            cursor.focus = target;
        }
        offset += 2;
        cameraX = readSignedShortBE(img, offset);
        offset += 2;
        cameraY = readSignedShortBE(img, offset);
        trainingPhase = 0;
        trainingTarget = 50;
        trainingRounds = 0;
        trainingProgress = trainingTarget;
        Unit.stageReady = true;
        patternLevel = trainingStage;
        trainingMisses = 0;
        boardTop = 0;
        boardHeight = 149;
        // Must be recomputed whenever boardHeight changes: (149 + 7) / 8 = 19 rows.
        tileRows = (short) ((boardHeight + 8 - 1) / 8);
        levelUpAllowed = false;
        delayedCommands = null;
        // A fresh zeroed queue of 45 entries drops any pending effects.
        delayedCommands = new int[45];
        Unit.goalReached = false;
        roundOutcome = 0;
    }

    /**
     * Returns true only when no dialog is open and every scripted event is finished; dialog
     * triggers never make it false. frame advances only while no dialog is open, so both timelines
     * pause during a dialog.
     */
    private static boolean updateTimelines() {
        boolean flag = true;
        if (!speechOpen) {
            timelineFrame++;
            // Scripted unit events: 8 values per entry
            for (int i = 0; i < unitEventCount; i++) {
                // Entry i uses unitEvents[i*8..i*8+7]: target, start frame, end frame, unit,
                // animation, start param, end param and condition.
                if (!unitEventDone[i]) {
                    flag = false;
                    short s = unitEvents[i * 8 + 3];
                    if (timelineFrame == unitEvents[i * 8 + 1]) {
                        // A condition of -1 matches either timelineCondition state; otherwise it must
                        // equal timelineCondition as 0 or 1. An entry whose condition fails is still
                        // retired at its end frame.
                        if (unitEvents[i * 8 + 7] == -1 || unitEvents[i * 8 + 7] == (timelineCondition ? 1 : 0)) {
                            units[s].scriptTarget = unitEvents[i * 8 + 0];
                            units[s].aiMode = 3;
                            units[s].setAnimation(unitEvents[i * 8 + 4], units[s].facing);
                            units[s].scriptParam = unitEvents[i * 8 + 5];
                        }
                    } else if (timelineFrame == unitEvents[i * 8 + 2]) {
                        unitEventDone[i] = true;
                        units[s].aiMode = 4;
                        units[s].scriptParam = unitEvents[i * 8 + 6];
                    }
                }
            }
            // Dialog triggers: 6 values per entry
            for (int i = 0; i < dialogTriggerCount; i++) {
                // Entry i uses dialogTriggers[i*6..i*6+5]; only the trigger frame [0] and the condition
                // [5] are read here.
                if (!dialogTriggerDone[i]) {
                    if (timelineFrame == dialogTriggers[i * 6 + 0]) {
                        if (dialogTriggers[i * 6 + 5] == -1 || dialogTriggers[i * 6 + 5] == (timelineCondition ? 1 : 0)) {
                            dialogTriggerDone[i] = true;
                            speechOpen = true;
                            dialogLine = i;
                            nextPageColor = 0;
                            pageStartColor = 0;
                            nextPageStart = 0;
                            pageStart = 0;
                            lastPage = false;
                            // Only one dialog starts per frame. Later entries due on the same
                            // frame are past their frame when counting resumes, so they are
                            // retired without showing.
                            return flag;
                        }
                    } else if (timelineFrame > dialogTriggers[i * 6 + 0]) {
                        // A trigger whose frame passed without firing is retired so it can never
                        // fire late.
                        dialogTriggerDone[i] = true;
                    }
                }
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * pageTicks drives the animation. At 0 the panel is set up. The strip then drops 46 per frame
     * from 128, taking six steps to -148. Next the panel rises 16 per frame from 72 until it
     * passes 49, then settles at 49 and the text appears. introShowing is cleared once the count passes
     * 42.
     */
    private static void drawIntroBanner() {
        if (pageTicks == 0) {
            bannerY = 72;
            bannerX = 128;
            secondHintStringId = -1;
            if (matchMode == 32) {
                hintStringId = 81;
            } else if (matchMode == 1) {
                hintStringId = 82;
            } else if (matchMode == 4) {
                // saveData[20] picks the result line. Below 3 gives 191 with no detail. 3–7 gives
                // 193 with details 197..201, so 5 gives 199. 8 and above gives 194 with details
                // counting from 197.
                if (saveData[20] < 3) {
                    hintStringId = 191;
                } else if (saveData[20] < 8) {
                    hintStringId = 193;
                    secondHintStringId = 197 + saveData[20] - 3;
                } else {
                    hintStringId = 194;
                    secondHintStringId = 197 + saveData[20] - 8;
                }
            }
        }
        pageTicks++;
        int isDashed = 0;
        if (pageTicks < 20) {
            if (bannerX > -138) {
                bannerX -= 46;
            } else {
                bannerY -= 16;
                if (bannerY < 49) {
                    isDashed = 1;
                    pageTicks = 20;
                }
            }
        } else if (pageTicks < 22) {
            isDashed = 1;
            bannerY += 16;
            if (bannerY > 49) {
                bannerY = 49;
            }
        } else {
            isDashed = 1;
        }
        if (pageTicks > 42) {
            introShowing = false;
        }
        int shX = 0;
        // A 6-pixel white strip leads the panel edge and is clipped at x = 0, so at bannerX -2 it is
        // 4 wide.
        if (bannerX > -6) {
            shX = bannerX + 6;
            int x = bannerX;
            int shW = 6;
            if (x < 0) {
                shW = x + 6;
                x = 0;
            }
            fillBackdrop(0x00FFFFFF, -1, x, bannerY, shW, (74 - bannerY) << 1);
        }
        // A height of (74 - bannerY) * 2 keeps the panel centred on y = 74; at bannerY 49 it spans
        // 49..99.
        fillBackdrop(5972233, -1, shX, bannerY, 128, (74 - bannerY) << 1);
        if (isDashed != 0) {
            layoutText(strings[179], 64, 58, 16);
            fillBackdrop(6048337, -1, 14, 75, 100, 10);
            layoutText(strings[hintStringId], 64, 79, 0x2010);
            if (secondHintStringId != -1) {
                fillBackdrop(6048337, -1, 14, 85, 100, 10);
                layoutText(strings[secondHintStringId], 64, 89, 0x2010);
            }
            // A selection of 0 shows clubName and sprite frame saveData[74]; a selection n shows
            // strings[236 + n] and frame n - 1.
            layoutText(homeSelection == 0 ? clubName : strings[237 + homeSelection - 1], 32, 68, 0x2010);
            layoutText(awaySelection == 0 ? clubName : strings[237 + awaySelection - 1], 96, 68, 0x2010);
            fillBackdrop(0, -1, 26, 55, 11, 8);
            fillBackdrop(0, -1, 92, 55, 11, 8);
            sprites[25].drawFrame(graphics, homeSelection == 0 ? (int) saveData[74] : homeSelection - 1, 24, 53, 0, 0, -1);
            sprites[25].drawFrame(graphics, awaySelection == 0 ? (int) saveData[74] : awaySelection - 1, 90, 53, 0, 0, -1);
        }
    }

    /**
     * Image 62 + tutorialPage begins with a header short; that value minus 2 is the number of
     * 4-short unit records (unit, x, y, animation). These are followed by the cursor's animation,
     * x, y, its owner (-1 for none) and the view position.
     */
    private static void loadTutorialPage() {
        byte[] img = readEntry(openResource(strings[44]), 62 + tutorialPage);
        int r = readSignedShortBE(img, 0) - 2;
        int offset = 2;
        for (int i = 0; i < 8; i++) {
            // Every unit is first parked off-board at x -1000 and left stateless, so units missing
            // from the data stay out of play.
            units[i].posX = -256000;
            units[i].setAction(-1);
            units[i].hasBall = false;
            // Units 0–3 get mask 4 and units 4–7 get 4 << 16; units 0, 3 and 7 are overridden
            // below.
            units[i].roleFlags = i < 4 ? 4 : 262144;
        }
        for (int i = 0; i < r; i++) {
            offset += 2;
            int z = readSignedShortBE(img, offset);
            Actor unit = units[z];
            offset += 2;
            unit.posX = readSignedShortBE(img, offset) << 8;
            Actor unit2 = units[z];
            offset += 2;
            unit2.posY = readSignedShortBE(img, offset) << 8;
            Actor unit3 = units[z];
            offset += 2;
            unit3.setAnimation(readSignedShortBE(img, offset), units[z].facing);
            units[z].setAction(0);
        }
        if (tutorialPage != 10) {
            units[0].roleFlags = 2;
        }
        meters[1] = 0;
        meters[0] = 0;
        meterMax[1] = 0;
        meterMax[0] = 0;
        if (tutorialPage == 9) {
            meters[0] = 40;
        }
        units[3].roleFlags = 1;
        units[7].roleFlags = 65536;
        Actor actor = cursor;
        offset += 2;
        actor.setAnimation(readSignedShortBE(img, offset), cursor.facing);
        Actor actor2 = cursor;
        offset += 2;
        actor2.posX = readSignedShortBE(img, offset) << 8;
        Actor actor3 = cursor;
        offset += 2;
        actor3.posY = readSignedShortBE(img, offset) << 8;
        cursor.setFlag(0);
        offset += 2;
        int owner;
        if ((owner = readSignedShortBE(img, offset)) != -1) {
            cursor.setFlag(1);
            cursor.owner = owner;
            cursor.focus = owner;
            units[owner].hasBall = true;
            possessionAttacksRight = units[owner].attacksRight;
            // Second team controlled: swap the team masks
            if (owner >= 4) {
                for (int i = 0; i < 8; i++) {
                    // Moves each mask into the other half, so the controlled team always sits in
                    // the low 16 bits. For example, 65536 becomes 1 and 2 becomes 131072.
                    if ((units[i].roleFlags & 0xffff) != 0) {
                        units[i].roleFlags = units[i].roleFlags << 16;
                    } else {
                        units[i].roleFlags = units[i].roleFlags >> 16;
                    }
                }
            }
        } else {
            cursor.setFlag(8);
            cursor.owner = -1;
            cursor.focus = -1;
        }
        offset += 2;
        cameraX = readSignedShortBE(img, offset);
        offset += 2;
        cameraY = readSignedShortBE(img, offset);
        delayedCommands = null;
        delayedCommands = new int[45];
        resetPending = true;
        pageTicks = 0;
        lastPageDone = false;
        introShowing = false;
        timeLimitIndex = 4;
        maxGoals = 100;
        tutorialEndPending = false;
        Unit.attackLocked = false;
        Unit.moveLocked = false;
        bannerAnim = -1;
        Unit.statTackles = 0;
        Unit.statPasses = 0;
        Unit.statShots = 0;
        Unit.statFouls = 0;
        Unit.statSaves = 0;
        Unit.statCorners = 0;
        switchFormation(0, 0);
        Unit.stageGoal = Unit.stageGoals[tutorialPage];
        if (tutorialPage < 9) {
            objectiveMet = false;
        }
        // endSpecialShot does nothing unless specialSide is 0 or 1.
        clearKeys();
        endSpecialShot();
    }

    private static void drawTutorialOverlay() {
        if (tutorialEndPending) {
            freezeFrames = 2;
            fillBackdrop(0, -1, 0, 0, 128, 22);
            fillBackdrop(0, -1, 0, 127, 128, 22);
            // pageTicks counts dialog frames. At 20 with nothing pending, pageStart is restored
            // and the count restarts. At 22, hasChanged resets the run, otherwise confirmed starts
            // a new game.
            if (drawDialogFrame(pageTicks < 20)) {
                dialogOpen = true;
                layoutText(strings[222], 31, 132, 1107304704);
                dialogOpen = false;
                pageTicks++;
                if (pageTicks == 20 && !lastPage) {
                    pageStart = nextPageStart;
                    pageTicks = 0;
                    return;
                }
                if (pageTicks >= 21) {
                    fillBackdrop(0, -1, 0, 64, 128, 32);
                    layoutText(strings[141], 64, 77, 0x11);
                    if (pageTicks == 22) {
                        pageTicks = 0;
                        freezeFrames = 0;
                        if (hasChanged) {
                            tutorialPage = -1;
                            saveData[20] = 1;
                            prepareOpponents();
                            loadMenuSprites();
                            setScreen(76, 0);
                            return;
                        }
                        if (confirmed) {
                            releaseImages();
                            startNewGame(true);
                        }
                    }
                }
            }
            return;
        }
        int blink = 0;
        int textIndex = 223 + tutorialPage;
        int textOffset = 0;
        meters[1] = 0;
        if (tutorialPage < 9) {
            meters[0] = 0;
        } else if (tutorialPage == 10) {
            meters[0] = 0;
            meters[1] = 100;
            textIndex += 2;
            pageTicks++;
        } else if (tutorialPage == 9) {
            if (!Unit.goalReached) {
                // Below 50 the marker blinks, five frames on and five off.
                if (meters[0] < 50 && pageTicks % 10 < 5) {
                    blink = 1;
                } else if (meters[0] >= 50) {
                    textIndex++;
                }
            } else {
                textIndex += 2;
                textOffset = 3;
            }
            pageTicks++;
        }
        if (Unit.goalReached && tutorialPage == 9) {
            layoutText(strings[textIndex], 64, 28, 1979719954);
        } else {
            layoutText(strings[textIndex], 64, 28 + textOffset, 1979719952);
        }
        if (blink != 0) {
            fillBackdrop(-1, 16777215, 1, 11, 50, 3);
        }
        // There are 11 stages, tutorialPage 0 to 10.
        layoutText((tutorialPage + 1) + "/" + 11, 64, 129, 0x2010);
        checkMoveObjective();
        // Once objectiveMet is set, the HUD blinks on for 3 frames of every 6.
        if (frameTick % 6L < 3L || !objectiveMet) {
            drawSoftKeys(true, -1, 74);
        }
    }

    /**
     * Acts only on stage 0 and only before objectiveMet is set. A reload from stage 9 on keeps the
     * flag.
     */
    private static void checkMoveObjective() {
        if (!objectiveMet && tutorialPage == 0 && (isKeyHeld(4100) || isKeyHeld(16392) || isKeyHeld(1025) || isKeyHeld(65538) || isKeyHeld(512) || isKeyHeld(2048) || isKeyHeld(32768) || isKeyHeld(131072))) {
            objectiveMet = true;
        }
    }

    /**
     * Runs only when specialSide is 0 or 1, then sets it to -1, so a repeated call does nothing.
     */
    public static void endSpecialShot() {
        if (specialSide == 0 || specialSide == 1) {
            if (noteRoundType == 0) {
                meters[0] = 0;
            } else if (noteRoundType == 1) {
                // Subtracts 50, floored at 0: 80 becomes 30 and 30 becomes 0.
                meters[0] = meters[0] - 50 < 0 ? 0 : meters[0] - 50;
            } else {
                meters[1] = 0;
            }
            specialSide = -1;
            specialMode = 0;
            frameMillis = 100;
            specialTarget = -1;
            specialShot = false;
            nextNote = 0;
            noteRoundRunning = false;
            freezeFrames = 0;
            Unit.specialShotFrames = 0;
            timerRunning = true;
            clearKeys();
            roundAlive = false;
            roundResult = -1;
            Unit.specialPending = 0;
            Unit.goalReached = false;
            Unit.specialUnit = -1;
            Unit.beatenKeeper = -1;
            flashFramesLeft = -1;
        }
    }

    // Screen shake: alternates the offsets while the timer runs
    private static void updateShake() {
        // Post-decrement: a timer of 3 gives three shake frames and ends at -1.
        if (shakeTimer-- > 0) {
            // Flips each offset between -2 and 2; starting from 0, the first frame gives -2.
            shakeOffsetX = shakeOffsetX >= 0 ? -2 : 2;
            shakeOffsetY = shakeOffsetY >= 0 ? -2 : 2;
            return;
        }
        shakeOffsetY = 0;
        shakeOffsetX = 0;
    }

    private static void checkCheatCode() {
        if (sequenceIndex < 5) {
            if (gameState == 5 && cheatsAllowed) {
                if (sequenceId == -1) {
                    // The three sequences start with different keys, so the first key decides the
                    // variant. An exact match is required, so two keys pressed in the same frame
                    // never match.
                    if (pressesPending == keySequenceA[sequenceIndex]) {
                        sequenceIndex++;
                        sequenceId = 0;
                    } else if (pressesPending == keySequenceB[sequenceIndex]) {
                        sequenceIndex++;
                        sequenceId = 1;
                    } else if (pressesPending == keySequenceC[sequenceIndex]) {
                        sequenceIndex++;
                        sequenceId = 2;
                    } else {
                        sequenceIndex = 0;
                        sequenceId = -1;
                    }
                } else if (pressesPending == keySequenceA[sequenceIndex] && sequenceId == 0) {
                    sequenceIndex++;
                } else if (pressesPending == keySequenceB[sequenceIndex] && sequenceId == 1) {
                    sequenceIndex++;
                } else if (pressesPending == keySequenceC[sequenceIndex] && sequenceId == 2) {
                    sequenceIndex++;
                } else {
                    sequenceIndex = 0;
                    sequenceId = -1;
                }
            } else {
                sequenceIndex = 0;
                sequenceId = -1;
            }
        }
        if (sequenceIndex == 5) {
            // In timed matches, variant 0 gives side 0 a one-point lead, variant 1 gives side 1 a
            // one-point lead, and variant 2 levels the scores; only one second is then left.
            if (timeLimitIndex <= 3) {
                if (sequenceId == 0) {
                    if (score[0] <= score[1]) {
                        score[0] = (short) (score[1] + 1);
                    }
                } else if (sequenceId == 1) {
                    if (score[1] <= score[0]) {
                        score[1] = (short) (score[0] + 1);
                    }
                } else {
                    score[0] = score[1];
                }
                timeLeft = 1000L;
            } else if (sequenceId == 0) {
                // In round modes the chosen side's score is set to the mode's round count, for
                // example 5 for index 5.
                score[0] = (short) matchLimits[timeLimitIndex];
            } else {
                score[1] = (short) matchLimits[timeLimitIndex];
            }
            sequenceIndex = 0;
            sequenceId = -1;
        }
    }

    protected final void keyReleased(int keyCode) {
        // Bits are ORed so that several releases between two frames are all seen by the next
        // update.
        releasesPending |= keyToMask(keyCode);
        holdCount = 0;
        lastPressMask = 0;
    }

    public static void clearKeys() {
        releasesPending = 0;
        pressesPending = 0;
        keysHeld = 0;
        lastPressMask = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysState = 0;
    }

    public static void releaseActionKeys() {
        keysHeld &= ~0x2010;
        keysHeld &= ~0x100;
    }

    private static void updateKeys() {
        keysPressed = pressesPending;
        notePresses = pressesPending;
        keysReleased = releasesPending;
        keysHeld |= keysPressed;
        // Presses are added before releases are removed, so a key pressed and released within one
        // frame ends up not held.
        keysHeld &= ~keysReleased;
        pressesPending = 0;
        releasesPending = 0;
        if (gameState == 13 && (isKeyHeld(4100) || isKeyHeld(16392)) || matchMode == 16 && isKeyHeld(256)) {
            holdCount++;
        }
        if (Overlay.specialKeyHintVisible && keysPressed != 0 && !isKeyPressed(256)) {
            Overlay.specialKeyHintVisible = false;
        }
        if (Overlay.fireHintVisible && keysPressed != 0 && !isKeyPressed(8208)) {
            Overlay.fireHintVisible = false;
        }
        keysState = 0;
        keysState |= keysHeld;
        // Pressed bits are included so that a tap lasting less than a frame still counts as active
        // for this frame.
        keysState |= keysPressed;
    }

    protected final void hideNotify() {
        wasHidden = true;
        // Only a playing track is remembered, so a second hide without music keeps the earlier
        // remembered track.
        if (currentSound != -1) {
            resumeTrack = currentSound;
        }
        audio.queueStop();
        Thread.yield();
    }

    protected final void showNotify() {
        keysPressed = 0;
        keysReleased = 0;
        keysHeld = 0;
        pressesPending = 0;
        releasesPending = 0;
        // Timers restart so that the time spent hidden is not counted as one long frame or as a
        // multi-tap pause.
        startTime = System.currentTimeMillis();
        inputTime = System.currentTimeMillis();
        clearKeys();
        firstFrame = true;
        // State 5, and state 10 while resultTimer is below 20, take the else branch below.
        if (gameState != 5 && (gameState != 10 || resultTimer >= 20)) {
            if (gameState == 3 && matchMenuOpen) {
                cursorIndex = 0;
            } else if (gameState != 8 && resumeTrack >= 0 && gameState != 4) {
                playMusic(resumeTrack);
                resumeTrack = -1;
            }
        } else if (tutorialPage >= 0 && hasChanged && gameState == 5) {
            // Coming back during a match opens the pause menu.
            gameState = 8;
            subStep = 0;
            confirmType = 2;
            firstFrame = true;
            matchMenuOpen = true;
        } else {
            setScreen(40, 0);
        }
        wasHidden = true;
    }

    private static void loadStrings() {
        try {
            DataInputStream stream = openResource("/str.bin");
            int count = stream.readUnsignedShort();
            strings = new String[count];
            stringLayouts = new int[count << 1];
            for (int index = 0; index < count; index++) {
                strings[index] = stream.readUTF();
                // A flag byte of 1 is followed by two ints stored at 2 * index and 2 * index + 1;
                // other strings keep zeros there.
                if (stream.readByte() == 1) {
                    stringLayouts[index << 1] = stream.readInt();
                    stringLayouts[(index << 1) + 1] = stream.readInt();
                }
            }
            closeStream(stream);
            DataInputStream aboutStream = openResource("/about.bin");
            // The leading count and the byte between the two lines are read and dropped.
            aboutStream.readUnsignedShort();
            aboutTitle = aboutStream.readUTF();
            aboutStream.readByte();
            aboutText = aboutStream.readUTF();
            closeStream(aboutStream);
            // Strings 555 and 556 end with the two about lines.
            strings[555] = new StringBuffer().append(strings[555]).append(aboutTitle).toString();
            strings[556] = new StringBuffer().append(strings[556]).append(aboutText).toString();
            loadAppProperties();
            hasMoreGames = hasMoreGamesLinks();
            return;
        } catch (Exception e) {
            // Any failure returns quietly and keeps whatever was loaded up to that point.
            return;
        }
    }

    // Builds a PNG from the shared header, the shared tail and the chosen palette chunk.
    public static Image createImage(byte[] data, int palette) {
        int headerLength = readShortLE(data, 0);
        int tailLength = readShortLE(data, 2);
        int paletteLength = readShortLE(data, 4);
        byte[] png = new byte[headerLength + tailLength + paletteLength];
        System.arraycopy(data, 6, png, 0, headerLength);
        // The tail goes after the gap left for the palette, so the output order is header,
        // palette, tail, although the source stores the tail before the palettes.
        System.arraycopy(data, 6 + headerLength, png, headerLength + paletteLength, tailLength);
        // The palette chunk comes after the six length bytes, the header, the tail and two more
        // bytes, and palettes sit paletteLength apart. For example, header 33, tail 12, palette
        // length 40 and palette 2 read from 6 + 33 + 12 + 2 + 80 = 133 and land at output offset
        // 33.
        System.arraycopy(data, 6 + headerLength + tailLength + 2 + palette * paletteLength, png, headerLength, paletteLength);
        return Image.createImage(png, 0, headerLength + paletteLength + tailLength);
    }

    private static int readShortLE(byte[] data, int offset) {
        // Low byte first: bytes 0x10, 0x02 give 0x0210 = 528.
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    public static DataInputStream openResource(String path) {
        // The leading slash makes the path absolute from the root of the application's resources.
        return new DataInputStream(ResourceUtil.class.getResourceAsStream(path));
    }

    public static byte[] readEntry(DataInputStream stream, int entry) {
        try {
            seekEntry(stream, entry);
            byte[] data = new byte[entrySize];
            stream.readFully(data);
            // Only in state 4, step 5, do three 32-byte palettes follow the entry.
            if (subStep == 5 && gameState == 4) {
                frameRemaps = new byte[3][32];
                stream.readFully(frameRemaps[0]);
                stream.readFully(frameRemaps[1]);
                stream.readFully(frameRemaps[2]);
            }
            // The stream is closed here, so each call needs a freshly opened stream. Any failure
            // yields null.
            stream.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Reads the table of entry end offsets and skips to the start of the given entry.
    private static void seekEntry(DataInputStream stream, int entry) throws Exception {
        // The first unsigned short is the entry count; entrySize holds it only until the entry's
        // own size replaces it below.
        entrySize = stream.readUnsignedShort();
        entryEnds = new byte[entrySize * 2];
        stream.readFully(entryEnds);
        int start = 0;
        if (entry > 0) {
            start = readShortBE(entryEnds, (entry - 1) * 2);
        }
        // The table holds each entry's end offset, and an entry starts where the previous one
        // ends. With ends 10, 25, 40, entry 1 starts at 10 and is 15 bytes long.
        entrySize = readShortBE(entryEnds, entry * 2) - start;
        // The start offset counts from the first byte after the table.
        stream.skipBytes(start);
    }

    static int readShortBE(byte[] data, int offset) {
        // Unsigned: bytes 0xFF, 0xFE give 65534.
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    private static int readSignedShortBE(byte[] data, int offset) {
        // The high byte keeps its sign: 0xFF, 0xFE give -2.
        return data[offset] << 8 | data[offset + 1] & 0xff;
    }

    private static void writeShortBE(byte[] data, int offset, int value) {
        // Only the low 16 bits are kept: 300 becomes 0x01, 0x2C.
        data[offset + 1] = (byte) (value & 0xff);
        data[offset] = (byte) (value >> 8 & 0xff);
    }

    private static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception e) {}
        // Memory is freed even when closing fails.
        collectGarbage();
    }

    // Text entry for the player name (screen 52) or a team name.
    private static void updateNameEntry() {
        drawScreenBody(false);
        int offset;
        char[] chars;
        int maxLength;
        int boxX;
        int boxWidth;
        int textX;
        // Player name bytes start at save offset 21 (six bytes). Team names start at 28 + 9 *
        // team, eight bytes each.
        if (screenId == 52) {
            drawStringById(204);
            drawText(new StringBuffer().append(strings[207]).append(" 1/2").toString());
            offset = 21;
            chars = nameChars;
            maxLength = 6;
            boxX = 32;
            boxWidth = 64;
            textX = 34;
        } else {
            if (editedBlock == 0) {
                drawText(new StringBuffer().append(strings[236]).append(" 1/3").toString());
            } else {
                drawText(new StringBuffer().append(strings[208]).append("-").append(editedBlock).append("   1/3").toString());
            }
            if (editedBlock == 0) {
                drawStringByIdAt(205, 204);
                offset = 28;
            } else if (editedBlock == 1) {
                drawStringByIdAt(206, 204);
                offset = 37;
            } else if (editedBlock == 2) {
                drawStringByIdAt(206, 204);
                offset = 46;
            } else {
                drawStringByIdAt(206, 204);
                offset = 55;
            }
            chars = squadNameChars;
            maxLength = 8;
            boxX = 22;
            boxWidth = 84;
            textX = 24;
        }
        if (chars[0] != '\0' && inputIndex > 0) {
            drawSoftKeys(true, 79, 78);
        } else {
            inputIndex = 0;
            drawSoftKeys(true, -1, 75);
        }
        fillBackdrop(5325117, -1, boxX, 60, boxWidth, 13);
        for (int index = 0; index < maxLength; index++) {
            editChars[index] = chars[index];
            layoutText(String.valueOf(editChars[index]), textX + index * 10, 64, 8192);
            // The cursor mark shows during six of every twelve frames.
            if (index == inputIndex && frameTick % 12L >= 6L) {
                layoutText("-", textX + index * 10, 68, 8192);
            }
        }
        if (lastPressMask != 0) {
            if ((lastPressMask & 8) != 0) {
                if (chars[inputIndex] != '\0') {
                    inputIndex++;
                    if (inputIndex > maxLength - 1) {
                        inputIndex = maxLength - 1;
                    } else {
                        inputKey = 0;
                    }
                    inputActive = false;
                }
            } else if ((lastPressMask & 0x100000) != 0) {
                inputKey = 0;
                if (inputIndex > 0) {
                    // On an empty slot the cursor first steps back, so the delete removes the last
                    // letter typed.
                    if (chars[inputIndex] == '\0') {
                        inputIndex--;
                    }
                    chars[inputIndex] = '\0';
                    inputActive = true;
                } else {
                    char[] empty = new char[maxLength];
                    inputIndex = 0;
                    if (screenId == 52) {
                        setScreen(51, saveData[18]);
                    } else {
                        int length = 0;
                        for (int index = 0; index < maxLength; index++) {
                            saveData[offset + index] = (byte) empty[index];
                            if (empty[index] != '\0') {
                                length++;
                            }
                        }
                        squadNames[editedBlock] = new String(empty, 0, length);
                        if (editedBlock == 0) {
                            setScreen(53, 0);
                        } else if (editedBlock == 1) {
                            setScreen(81, 0);
                        } else {
                            editedBlock--;
                            setScreen(67, 0);
                        }
                    }
                    clearKeys();
                }
            } else if ((lastPressMask & 0x200000) == 0 && (lastPressMask & 0x10) == 0 || inputIndex <= 0) {
                if ((lastPressMask & 0x3fc00) != 0) {
                    typeCharacter(maxLength, chars);
                    inputTime = System.currentTimeMillis();
                }
            } else {
                // Confirming an empty name is ignored.
                if (chars[0] == '\0') {
                    return;
                }
                inputKey = 0;
                int length = 0;
                for (int index = 0; index < maxLength; index++) {
                    saveData[offset + index] = (byte) chars[index];
                    if (chars[index] != '\0') {
                        length++;
                    }
                }
                if (screenId == 52) {
                    clubName = new String(chars, 0, length);
                    setScreen(53, 0);
                } else {
                    // This must come before the write at index 10, because copying with -1
                    // allocates fresh arrays and would drop that value.
                    copyTeamStats(-1);
                    squadNames[editedBlock] = new String(chars, 0, length);
                    setScreen(62, 0);
                    playerBlocks[editedBlock][10] = 100;
                }
                clearKeys();
            }
            lastPressMask = 0;
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - inputTime > 1000L) {
            // After a pause the typed letter is accepted and the cursor moves on.
            if (inputIndex < maxLength - 1 && chars[inputIndex] != '\0' && inputActive) {
                inputActive = false;
                inputIndex++;
                inputKey = 0;
            }
            inputTime = currentTimeMillis;
        }
    }

    // Multi-tap input: repeated presses of a key cycle through its letters.
    private static void typeCharacter(int maxLength, char[] chars) {
        inputActive = true;
        // A different key from the last one commits the current letter and starts the next slot
        // with the new key's first letter. In the last slot such a press changes no character.
        if ((lastPressMask & inputKey) == 0 && inputKey != 0) {
            if (inputIndex < maxLength - 1) {
                inputIndex++;
                chars[inputIndex] = keypadLetters[charIndex];
                inputKey = lastPressMask;
            }
        } else {
            // On a first press the slot is set one below the key's first letter, so the increment
            // yields that letter. If the slot already holds that letter, the press moves it on to
            // the second one.
            if (inputKey == 0 && keypadLetters[charIndex] != chars[inputIndex]) {
                chars[inputIndex] = (char) (keypadLetters[charIndex] - 1);
            }
            chars[inputIndex]++;
            // Letters cycle within [first letter of this key, first letter of the next key). Key
            // index 7 gives W, X, Y, Z, and the next step reaches the '[' marker and wraps back to
            // W.
            if (chars[inputIndex] >= keypadLetters[charIndex + 1] || chars[inputIndex] <= keypadLetters[charIndex] - 1) {
                chars[inputIndex] = keypadLetters[charIndex];
            }
            inputKey = lastPressMask;
        }
        lastPressMask = 0;
    }

    private static void vibrate() {
        try {
            // The phone vibrates only when save byte 2 is 1, and any error from the display is
            // ignored.
            if (saveData[2] == 1) {
                display.vibrate(1000);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void updateMusic() {
        // A stop request wins over a queued track, and stopMusic also drops any queued track.
        if (stopRequest != -1) {
            audio.queueStop();
            stopRequest = -1;
            return;
        }
        if (pendingSound != -1) {
            audio.queuePlay(pendingSound);
            pendingSound = -1;
        }
    }

    private static void preloadSound(int soundIndex) {
        if (audio != null) {
            SoundPlayer.loadSound(soundIndex);
        }
    }

    private static void loadSoundBank(int bank) {
        if (audio != null) {
            audio.queueLoad(bank);
        }
    }

    public static void playMusic(int track) {
        // In screen mode 16, tracks above 3 are ignored.
        if (matchMode == 16 && track > 3) {
            return;
        }
        // This only queues the track, and only when music is on (save byte 1) and the track
        // differs from the current one; updateMusic makes the actual player call.
        if (saveData[1] != 0 && track != currentSound) {
            pendingSound = track;
            return;
        }
    }

    private static void stopMusic() {
        stopRequest = 0;
        pendingSound = -1;
    }

    private static void resetSaveData() {
        // Byte 64 survives the reset, and bytes 0..16 are never cleared here.
        byte kept = saveData[64];
        for (int index = 17; index < saveData.length; index++) {
            saveData[index] = 0;
        }
        saveData[64] = kept;
        saveData[66] = 1;
        saveData[74] = 52;
        byte[] teamData = readEntry(openResource("/Team.bin"), 0);
        int position = 2;
        // This reads seven signed shorts at offsets 4, 6, ... 16 of entry 0 into save bytes
        // 75..81.
        for (int index = 0; index < 7; index++) {
            byte[] data = saveData;
            position += 2;
            data[75 + index] = (byte) readSignedShortBE(teamData, position);
        }
        // Team blocks are 13 bytes from save offset 82. The short before each team's values is
        // skipped, teams 0-2 read stats 0..7, team 3 reads 0..9, and byte 10 holds the team
        // number.
        int statPosition = 16;
        for (int team = 0; team < 4; team++) {
            statPosition += 2;
            for (int stat = 0; stat < 10; stat++) {
                if (team >= 3 || stat < 8) {
                    byte[] data = saveData;
                    statPosition += 2;
                    data[82 + team * 13 + stat] = (byte) readSignedShortBE(teamData, statPosition);
                }
            }
            saveData[82 + team * 13 + 10] = (byte) team;
        }
        saveData[94] = 10;
        nameChars = new char[6];
        clubName = new String(nameChars);
        squadNameChars = new char[8];
        squadNames[0] = new String(squadNameChars);
        squadNames[1] = new String(squadNameChars);
        squadNames[2] = new String(squadNameChars);
        squadNames[3] = new String(squadNameChars);
        editedBlock = 0;
    }

    // Adds points to one team (or all teams for -1), capped so points plus stats stay within 400.
    private static void addTeamPoints(int points, int team) {
        int first = team;
        int last;
        if (team == -1) {
            first = 0;
            last = saveData[20] <= 8 ? 3 : 0;
        } else {
            // When save byte 20 is above 8, only team 0 can gain points; a call for any other team
            // runs the loop zero times.
            last = saveData[20] <= 8 ? team : 0;
        }
        for (int current = first; current <= last; current++) {
            // 82 + (current + 1) * 13 - 2 is bytes 11-12 of the team's 13-byte block, the
            // big-endian free-point count.
            int total = readShortBE(saveData, 82 + (current + 1) * 13 - 2) + points;
            int statSum = 0;
            for (int slot = 0; slot < 4; slot++) {
                statSum += saveData[82 + current * 13 + statOffsets[current][slot]];
            }
            // With 50 points plus 30 added and the four stat slots summing to 330, the total of
            // 410 is cut to 70.
            if (total + statSum > 400) {
                total = 400 - statSum;
            }
            writeShortBE(saveData, 82 + (current + 1) * 13 - 2, total);
        }
    }

    // With -1 copies all teams' stats out of the save data, otherwise writes teams 0..last back.
    private static void copyTeamStats(int last) {
        int end = last;
        if (last == -1) {
            // Mode -1 allocates new arrays. In both modes bytes 0..2 of each block are left alone.
            playerBlocks = new byte[4][13];
            end = 3;
        }
        for (int team = 0; team <= end; team++) {
            for (int stat = 3; stat < 13; stat++) {
                if (last == -1) {
                    playerBlocks[team][stat] = saveData[82 + team * 13 + stat];
                } else {
                    saveData[82 + team * 13 + stat] = playerBlocks[team][stat];
                }
            }
        }
        editorRow = 0;
    }

    // Spends the current team's free points on random stats below 100.
    private static void distributeTeamPoints() {
        // This reloads the current team's block from the save data, dropping any unsaved edits to
        // it.
        for (int stat = 3; stat < 13; stat++) {
            playerBlocks[editedBlock][stat] = saveData[82 + editedBlock * 13 + stat];
        }
        int points;
        if ((points = readShortBE(playerBlocks[editedBlock], 11)) > 0) {
            while (points > 0) {
                int start = Actor.random(0, 4);
                int full = 1;
                // The scan wraps round the four slots from a random start and gives one point to
                // the first slot below 100. When all four are at 100, the leftover points are
                // written back.
                for (int step = 0; step < 4; step++) {
                    int slot = (start + step) % 4;
                    if (playerBlocks[editedBlock][statOffsets[editedBlock][slot]] < 100) {
                        playerBlocks[editedBlock][statOffsets[editedBlock][slot]] = (byte) (playerBlocks[editedBlock][statOffsets[editedBlock][slot]] + 1);
                        points--;
                        full = 0;
                        break;
                    }
                }
                if (full != 0) {
                    break;
                }
            }
            writeShortBE(playerBlocks[editedBlock], 11, points);
            squadEdited = true;
            return;
        }
    }

    // Saves the data when save is true, otherwise loads it and rebuilds the names.
    private static void syncSaveData(boolean save) {
        try {
            recordStore = RecordStore.openRecordStore("SFB", true);
            // The enumeration is not kept updated, so a record added below on first run stays
            // invisible to it. That run then neither saves nor reloads, and saveData keeps the
            // defaults just written.
            recordEnum = recordStore.enumerateRecords(null, null, false);
            int unused = 0;
            if (!recordEnum.hasNextElement()) {
                resetSaveData();
                // First-run defaults are set on top of the reset before the record is created.
                saveData[6] = 1;
                saveData[3] = -1;
                saveData[0] = 0;
                saveData[7] = 1;
                saveData[1] = 1;
                saveData[2] = 1;
                recordStore.addRecord(saveData, 0, saveData.length);
            }
            if (save) {
                if (recordEnum.hasNextElement()) {
                    int nextRecordId = recordEnum.nextRecordId();
                    recordStore.setRecord(nextRecordId, saveData, 0, saveData.length);
                }
            } else {
                if (recordEnum.hasNextElement()) {
                    int nextRecordId = recordEnum.nextRecordId();
                    recordStore.getRecord(nextRecordId, saveData, 0);
                }
                int playerLength = 0;
                // A name ends at its first zero byte or at its maximum length.
                for (int index = 0; index < 6 && saveData[21 + index] != 0; index++) {
                    nameChars[index] = (char) saveData[21 + index];
                    playerLength++;
                }
                clubName = new String(nameChars, 0, playerLength);
                int length0 = 0;
                for (int index = 0; index < 8 && saveData[28 + index] != 0; index++) {
                    squadNameChars[index] = (char) saveData[28 + index];
                    length0++;
                }
                squadNames[0] = new String(squadNameChars, 0, length0);
                int length1 = 0;
                for (int index = 0; index < 8 && saveData[37 + index] != 0; index++) {
                    squadNameChars[index] = (char) saveData[37 + index];
                    length1++;
                }
                squadNames[1] = new String(squadNameChars, 0, length1);
                int length2 = 0;
                for (int index = 0; index < 8 && saveData[46 + index] != 0; index++) {
                    squadNameChars[index] = (char) saveData[46 + index];
                    length2++;
                }
                squadNames[2] = new String(squadNameChars, 0, length2);
                int length3 = 0;
                for (int index = 0; index < 8 && saveData[55 + index] != 0; index++) {
                    squadNameChars[index] = (char) saveData[55 + index];
                    length3++;
                }
                squadNames[3] = new String(squadNameChars, 0, length3);
            }
            recordStore.closeRecordStore();
            recordEnum.destroy();
            recordStore = null;
            recordEnum = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * True when exactly one of the two is true.
     */
    public static boolean xor(boolean first, boolean second) {
        if (!first && second || first & !second) {
            return true;
        }
        return false;
    }

    private static void updateCamera() {
        if (!replayPlaying) {

            int scrolling = 0;
            int focusX = (cursor.posX >> 8);
            int focusY = (cursor.posY >> 8);
            int focusH = (cursor.currentSpeed >> 8);
            int focusDy = 0;
            if (cursor.isHolding()) {
                focusX = (units[cursor.owner].posX >> 8);
                focusY = (units[cursor.owner].posY >> 8);
                focusH = (units[cursor.owner].velX >> 8);
                focusDy = (units[cursor.owner].velY >> 8);
                // Units 3 and 7 are tracked at a fixed speed of 10, whatever their velocity.
                if (((cursor.owner == 3)) || ((cursor.owner == 7))) {
                    focusH = 10;
                } else if (possessionAttacksRight) {
                    if ((focusX < 220)) {
                        scrolling = 1;
                    }
                }
            }
            // Once refocusFrames is 0 or more it counts frames. From frame 15 the camera follows
            // Cursor.activeUnit, or the fixed point (220, 106) when that is not a unit from 0 to 7,
            // and scrolling stays forced on.
            if (refocusFrames >= 0) {
                refocusFrames++;
                if (refocusFrames >= 15) {
                    if (((Cursor.activeUnit) >= 0) && ((Cursor.activeUnit) <= 7)) {
                        focusX = (units[Cursor.activeUnit].posX >> 8);
                        focusY = (units[Cursor.activeUnit].posY >> 8);
                        focusH = (units[Cursor.activeUnit].velX >> 8);
                        focusDy = (units[Cursor.activeUnit].velY >> 8);
                    } else {
                        focusX = 220;
                        focusY = 106;
                        focusH = 2;
                    }
                    // This happens only on the frame the count reaches 15; 64 is half of the 128
                    // px view.
                    if (refocusFrames == 15) {
                        // jump the camera close to the focus point first
                        cameraX = (focusX - 64);
                        cameraY = (focusY - 74);
                    }
                }
                scrolling = 1;
            }
            // The tracking speed is the magnitude of the focus speed, or 2 when the focus is
            // still. The camera then moves step + 2 pixels per frame.
            int step = (focusH < 0) ? -focusH : ((focusH == 0) ? 2 : focusH);
            // The margin is 43 normally. In bonus mode it is 24 while scrolling and 0 otherwise.
            int margin = possessionAttacksRight ? ((scrolling != 0) ? 24 : 0) : 43;
            // cameraX is kept within focusX - 33 - margin to focusX - 28 - margin. With margin 43
            // and focusX 200 that range is 124 to 129, and a camera at 100 with step 2 closes in 4
            // px per frame.
            if (cameraX > focusX - 28 - margin) {
                if (cameraX - (focusX - 28 - margin) > step + 2) {
                    cameraX -= step + 2;
                } else {
                    cameraX = (focusX - 28 - margin);
                }
            } else if (cameraX < focusX - 33 - margin) {
                if ((focusX - 33 - margin) - cameraX > step + 2) {
                    cameraX += step + 2;
                } else {
                    cameraX = (focusX - 33 - margin);
                }
            }
            // A focus with no vertical speed snaps cameraY into focusY - 109 to focusY - 80. A
            // moving focus instead shifts cameraY by its own vertical speed, but only while the
            // camera has not yet passed the band edge it is heading for.
            if (focusDy == 0) {
                if (cameraY > focusY - 80) {
                    cameraY = (focusY - 80);
                } else if (cameraY < focusY - 109) {
                    cameraY = (focusY - 109);
                }
            } else {
                if (((cameraY > focusY - 109) && (focusDy < 0)) ||
                    ((cameraY < focusY - 80) && (focusDy > 0)))
                {
                    cameraY += focusDy;
                }
            }
            // This keeps the 128 x 133 view inside the map; 149 - 16 is the board height below the
            // top bar.
            if (cameraX < 0) {
                cameraX = 0;
            } else {
                if (cameraX > (mapColumns * 8 - 128)) {
                    cameraX = (mapColumns * 8 - 128);
                }
            }
            if (cameraY < 0) {
                cameraY = 0;
            } else {
                if (cameraY > (mapRows * 8 - 149 + 16)) {
                    cameraY = (mapRows * 8 - 149 + 16);
                }
            }

            // record the camera and the actor animations of this frame
            if (recording) {
                // Each frame is one packed short: cameraX / 2 in bits 0-8 and cameraY / 2 from bit 9
                // up. replayWrite is the frame slot and must stay below 130, the length of
                // replayMarks.
                replayMarks[replayWrite] = ((short) (cameraX >> 1));
                replayMarks[replayWrite] |= (cameraY >> 1) << 9;
                // replayGoalStates holds four blocks of 390 shorts, one per building, with frame n at
                // offset n * 3; building 2 on frame 5 lands at 780 + 15 = 795. The state is in the
                // low byte and the animation frame in the high byte.
                replayGoalStates[replayWrite * 3] = ((short) ((goalObjects[0].state) | ((goalObjects[0].frame) << 8)));
                replayGoalStates[390 + replayWrite * 3] = ((short) ((goalObjects[1].state) | ((goalObjects[1].frame) << 8)));
                replayGoalStates[780 + replayWrite * 3] = ((short) ((goalObjects[2].state) | ((goalObjects[2].frame) << 8)));
                replayGoalStates[1170 + replayWrite * 3] = ((short) ((goalObjects[3].state) | ((goalObjects[3].frame) << 8)));
            }
        } else {
            // play back a recorded frame
            cameraX = ((replayMarks[replaySlot] & 0x1ff) << 1);
            cameraY = (((((int) replayMarks[replaySlot]) >> 9) << 1)); // arithmetic (sign-preserving) shift
            goalObjects[0].state = (replayGoalStates[replaySlot * 3] & 0xFF);
            goalObjects[1].state = (replayGoalStates[390 + replaySlot * 3] & 0xFF);
            goalObjects[2].state = (replayGoalStates[780 + replaySlot * 3] & 0xFF);
            goalObjects[3].state = (replayGoalStates[1170 + replaySlot * 3] & 0xFF);
            goalObjects[0].frame = ((replayGoalStates[replaySlot * 3] >> 8) & 0xFF);
            goalObjects[1].frame = ((replayGoalStates[390 + replaySlot * 3] >> 8) & 0xFF);
            goalObjects[2].frame = ((replayGoalStates[780 + replaySlot * 3] >> 8) & 0xFF);
            goalObjects[3].frame = ((replayGoalStates[1170 + replaySlot * 3] >> 8) & 0xFF);
        }
    }

    private static void drawBackground(int x, int y) {
        // camera position in tiles
        int cellX;
        // The view is 128 px (16 tiles), but 17 columns, cellX to cellX + 16 inclusive, are kept
        // so a part-tile scroll still has its right column drawn.
        int cellXEnd = (cellX = (x >> 3)) + 16;
        int cellY;
        int cellYEnd = (cellY = (y >> 3)) + tileRows;

        // redraw the whole buffer when forced or when the camera jumped too far
        if (bufferStale || (heldTileLeft > cellX ? heldTileLeft - cellX : cellX - heldTileLeft) > 17 || (heldTileTop > cellY ? heldTileTop - cellY : cellY - heldTileTop) > boardHeight / 8 + 1) {
            bufferStale = false;
            heldTileLeft = cellX;
            heldTileTop = cellY;
            heldTileRight = cellXEnd;
            heldTileBottom = cellYEnd;
            redrawTiles(cellX, cellY, cellXEnd, cellYEnd);
        }
        // draw only the newly uncovered columns
        if (heldTileLeft != cellX) {
            int from;
            int to;
            if (heldTileLeft < cellX) {
                from = heldTileRight + 1;
                to = cellXEnd;
            } else {
                from = cellX;
                to = heldTileLeft - 1;
            }
            redrawTiles(from, cellY, to, cellYEnd);
            heldTileLeft = cellX;
            heldTileRight = cellXEnd;
        }
        // draw only the newly uncovered rows
        if (heldTileTop != cellY) {
            int from;
            int to;
            if (heldTileTop < cellY) {
                from = heldTileBottom + 1;
                to = cellYEnd;
            } else {
                from = cellY;
                to = heldTileTop - 1;
            }
            redrawTiles(cellX, from, cellXEnd, to);
            heldTileTop = cellY;
            heldTileBottom = cellYEnd;
        }
        // the buffer wraps around, so the visible area may be split into up to 4 parts
        int sx = x % 136;
        // With bufferHeight 144, y = 20 gives sy = 20 and ey = 153 % 144 = 9, so the view wraps
        // after 124 rows and its last 9 rows come from the top of the buffer.
        int sy = y % bufferHeight;
        int ex = ((x + 128) % 136);
        int ey = (y + boardHeight) % bufferHeight;
        if (ex > sx) {
            if (ey > sy) {
                drawTileClip(sx, sy, 128, boardHeight, 0, boardTop);
            } else {
                drawTileClip(sx, sy, 128, boardHeight - ey, 0, boardTop);
                drawTileClip(sx, 0, 128, ey, 0, boardTop + boardHeight - ey);
            }
        } else {
            if (ey > sy) {
                drawTileClip(sx, sy, 128 - ex, boardHeight, 0, boardTop);
                drawTileClip(0, sy, ex, boardHeight, 128 - ex, boardTop);
            } else {
                drawTileClip(sx, sy, 128 - ex, boardHeight - ey, 0, boardTop);
                drawTileClip(sx, 0, 128 - ex, ey, 0, boardTop + boardHeight - ey);
                drawTileClip(0, sy, ex, boardHeight - ey, 128 - ex, boardTop);
                drawTileClip(0, 0, ex, ey, 128 - ex, boardTop + boardHeight - ey);
            }
        }
    }

    private static void redrawTiles(int left, int top, int right, int bottom) {
        // position in the wrapping buffer image
        int py = (top << 3) % bufferHeight;
        for (int row = top; row <= bottom; row++) {
            int px = (left << 3) % 136;
            for (int col = left; col <= right; col++) {
                int idx;
                // skip tiles outside the map
                if (col >= 0 && col < mapColumns && row >= 0 && row < mapRows) {
                    idx = ((row * mapColumns + col) << 1);
                } else {
                    idx = -1;
                }
                // Cells outside the map are not drawn, so that part of the buffer keeps whatever
                // it held before.
                if (idx >= 0) {
                    // 12-bit tile index plus flip and sheet flags
                    int cellValue = (((mapCells[idx + 1] & 0xFF) | ((mapCells[idx] & 0xF) << 8)));
                    int flipH = (mapCells[idx] & 0x80);
                    int flipV = (mapCells[idx] & 0x40);
                    int useA = (((mapCells[idx] & 0x20) == 0) ? 1 : 0);
                    // The division binds before the shift: with 16 columns, tile 37 comes from
                    // srcX = 5 * 8 = 40 and srcY = 2 * 8 = 16.
                    int srcY = (cellValue / (useA != 0 ? tilesetAColumns : tilesetBColumns) << 3);
                    int srcX = (cellValue % (useA != 0 ? tilesetAColumns : tilesetBColumns) << 3);
                    int drawFlags = 0;
                    // These are Sprite transforms: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180 (a
                    // vertical flip), and both together make 3, TRANS_ROT180.
                    if (flipH != 0) {
                        drawFlags = 2;
                    }
                    if (flipV != 0) {
                        drawFlags |= 1;
                    }
                    bufferGraphics.setClip(px, py, 8, 8);
                    Image image = (useA != 0 ? tilesetA : tilesetB);
                    // Tiles whose row lies past the end of the sheet image are skipped.
                    if (srcY + 8 <= image.getHeight()) {
                        bufferGraphics.drawRegion(image, srcX, srcY, 8, 8, drawFlags, px, py, Graphics.TOP | Graphics.LEFT);
                    }
                }
                px += 8;
                if (px >= 136) {
                    px -= 136;
                }
            }
            py += 8;
            if (py >= bufferHeight) {
                py -= bufferHeight;
            }
        }
    }

    private static void drawTileClip(int srcX, int srcY, int width, int height, int destX, int destY) {
        // The whole buffer is drawn offset so that (srcX, srcY) lands on (destX, destY). The clip
        // cuts it to the part, and it stays set afterwards.
        setClipRect(graphics, destX, destY, width, height);
        drawImageAt(screenBuffer, destX - srcX, destY - srcY);
    }

    private static void fillBackdrop(int bgColor, int borderColor, int x, int y, int w, int h) {
        // Earlier draws leave the clip narrowed, so the whole 128 x 149 screen is opened first. A
        // colour of -1 skips that part.
        setClipRect(graphics, 0, 0, 128, 149);
        if (bgColor != -1) {
            graphics.setColor(bgColor);
            graphics.fillRect(x, y, w, h);
        }
        if (borderColor != -1) {
            graphics.setColor(borderColor);
            // The border runs along the row above y and the row at y + h.
            drawLine(x, y - 1, x + w, y - 1);
            drawLine(x, y + h, x + w, y + h);
            drawLine(x, y - 1, x, y + h);
            drawLine(x + w, y - 1, x + w, y + h);
        }
    }

    private static void setClipRect(final Graphics g, final int x, final int y, final int w, final int h) {
        g.setClip(x, y, w, h);
    }


    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void drawImageAt(final Image img, final int x, final int y) {
        graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void fillRectAt(final int x, final int y, final int w, final int h) {
        graphics.fillRect(x, y, w, h);
    }

    private static void drawSoftKeys(boolean simple, int first, int second) {
        if (simple) {
            if (first > 0) {
                // Soft-key labels sit one font-0 line above the bottom, at y = 149 - 10 + 2 = 141;
                // the right label is right-aligned at x 127. Ids of 0 or less draw nothing.
                layoutText(strings[first], 127, 149 - fontLineHeights[(0)] + 2, 0x20);
            }
            if (second > 0) {
                layoutText(strings[second], 1, 149 - fontLineHeights[(0)] + 2, 0);
            }
        } else {
            // Here the ids come from table columns 2 and 3 and are offset into strings by 73. A
            // negative id means no label.
            int id1 = getCell(screenId + 1 + cursorIndex, 2);
            int id2 = getCell(screenId + 1 + cursorIndex, 3);
            if (id1 >= 0) {
                layoutText(strings[73 + id1], 127, 149 - fontLineHeights[(0)] + 2, 0x20);
            }
            if (id2 >= 0) {
                layoutText(strings[73 + id2], 1, 149 - fontLineHeights[(0)] + 2, 0);
            }
        }

    }

    private static void drawScrollingText(String s, int y, int period, int flags) {
        // the text is drawn twice, one period apart, so it scrolls seamlessly
        int offset = (int) (-frameTick % (period / 2)) * 2;
        layoutText(s, offset, y, flags);
        layoutText(s, offset + period, y, flags);
    }

    // position and flags of the string come from stringLayouts
    private static void drawStringById(int index) {
        // Each stringLayouts entry is two ints. The first holds x in its signed high half and y in
        // its unsigned low half; the second holds the layout flags.
        layoutText(strings[index], stringLayouts[index << 1] >> 16, stringLayouts[index << 1] & 65535, stringLayouts[(index << 1) + 1]);
    }

    private static void drawStringByIdAt(int index, int slot) {
        // This draws string index with the position and flags stored for slot.
        layoutText(strings[index], stringLayouts[slot << 1] >> 16, stringLayouts[slot << 1] & 65535, stringLayouts[(slot << 1) + 1]);
    }

    // flags: bits 0-3 colour, 4-7 alignment, 8 wrap, 9 backdrop, 11 colour-only '$' tags,
    // 12-15 font, 24-31 maximum line width
    private static int layoutText(String s, int x, int y, int flags) {
        if (s == null) {
            return 0;
        }
        final int strLen = s.length();
        int start = 0;
        int end = 0;
        int maxWidth = 0;
        int align = flags & 0xF000;
        int colorIndex = flags & 0xF;
        // Bits 24-31 give the line width. Without the wrap bit the width is forced to 128, the
        // screen width, and the backdrop bit is ignored.
        int space = (flags & ~0xFFFFFF) >> 24 & 0xFF;
        int h = 0;
        if ((flags & 256) == 0) {
            space = 128;
        } else {
            if ((flags & 512) != 0) {
                h = 1;
            }
        }
        // a width of 255 turns line breaking off
        int phase = 0x1;
        if (space == 255) {
            // Without measuring, lineW stays 0, so right and centre alignment anchor the text at
            // x.
            phase = 0;
            end = strLen;
        }
        boolean elastic = false;
        if ((flags & 2048) != 0) {
            elastic = true;
        }
        // In dialog paging mode the layout resumes at offset pageStart with colour
        // pageStartColor.
        if (dialogOpen) {
            start = end = pageStart;
            colorIndex = pageStartColor;
        }
        textWrapped = false;
        int alignMask = flags & (255 & ~(15));

        int lineHeight = fontLineHeights[align >> 12];
        int fontIndex = fontSheets[align >> 12];
        int lines = 0;
        while (start < strLen) {
            int lineW = 0;
            int r = end + 1;
            int breakW = 0;
            // measure the next line
            while (end < strLen && phase != 0) {
                char ch = s.charAt(end);
                // '^' ends the line. '|d' (colour) and '$d' (font, or colour in colour-only mode)
                // take two characters each and add no width.
                if (ch == '^') {
                    ++end;
                    break;
                } else if (ch == '|') {
                    end += 2;
                    continue;
                }
                if (ch == '$') {
                    if (!elastic) {
                        fontIndex = fontSheets[s.charAt(end + 1) - '0'];
                        lineHeight = fontLineHeights[s.charAt(end + 1) - '0'];
                        if (specialMode != 0 && 24 == fontIndex) {
                            colorIndex = 2;
                        }
                    } else {
                        colorIndex = (s.charAt(end + 1) - '0' == 0 ? 1 : 0);
                    }
                    end += 2;
                    continue;
                }
                int charW;
                if (ch >= '!' && ch <= 'z') {
                    charW = sprites[fontIndex].getCellWidth(ch - '!');
                } else if (ch == 0xa9) {
                    charW = sprites[fontIndex].getCellWidth(92);
                } else if (ch == 0xa1) {
                    charW = sprites[fontIndex].getCellWidth(119);
                } else if (ch >= 0xbf && ch <= 0xff) {
                    charW = sprites[fontIndex].getCellWidth(charMap[ch - 191]);
                } else if (ch == '{') {
                    charW = sprites[fontIndex].getCellWidth(97);
                } else {
                    // Characters with no glyph count as 3 px, matching the 3 px advance the
                    // drawing loop gives them.
                    charW = 3;
                }
                lineW += charW;
                // Font sprite 24 adds one pixel after every glyph. Measuring and drawing must both
                // add it, or the alignment drifts.
                if (24 == fontIndex) {
                    lineW++;
                }
                if (lineW <= space) {
                    if (ch == ' ') {
                        char next = 0;
                        if ((end + 1) < strLen) {
                            next = s.charAt(end + 1);
                        }
                        // no break before '!' or ':'
                        if (!(next == '!') && !(next == ':')) {
                            r = end;
                            // A space break leaves the space's 3 px out of the line width.
                            breakW = lineW - 3;
                        }
                    } else if (ch == '.') {
                        r = end;
                        breakW = lineW;
                    } else if (ch == '!') {
                        r = end;
                        breakW = lineW;
                    } else if (ch == ':') {
                        r = end;
                        breakW = lineW;
                    }
                } else {
                    if (end > 0) {
                        ++end;
                    }
                    // the line is too long: break it at the last break point
                    if (breakW > 0) {
                        lineW = breakW;
                        end = r + 1;
                    }
                    textWrapped = true;
                    break;
                }
                ++end;
            }
            if (maxWidth < lineW) {
                maxWidth = lineW;
            }
            if (h != 0) {
                // The backdrop width uses textWidth, which is written only when a layout finishes,
                // so it holds the width of the previous completed call.
                fillBackdrop(0, -1, 0, y - 2, textWidth + x + 8, 10);
            }
            int startX;
            if (alignMask == 0x20) {
                // right alignment
                startX = (x - lineW);
            } else if (alignMask == 0x10) {
                // center alignment
                startX = (x - lineW / 2);
            } else {
                startX = x;
            }
            int k;
            for (k = start; k < end; ++k) {
                int code = s.charAt(k);
                if (code == ('^')) {
                    break;
                } else if (code == ('|')) {
                    colorIndex = s.charAt(k + 1) - '0';
                    ++k;
                    continue;
                } else if (code == ('$')) {
                    ++k;
                    continue;
                }


                if (code < 0x80) {
                    if ((code >= '!') && (code <= 'z')) {
                        code -= '!';
                    } else if (code == 123) {
                        code = 97;
                    } else {
                        startX += 3;
                        if (24 == fontIndex) {
                            startX++;
                        }
                        continue;
                    }
                } else if (code == 0xa9) {
                    code = 92;
                } else if (code == 0xa1) {
                    code = 119;
                } else if (code >= 0xbf && code <= 0xff) {
                    code = charMap[(code) - 191];
                } else {
                    startX += 3;
                    if (24 == fontIndex) {
                        startX++;
                    }
                    continue;
                }
                // lines outside the screen are neither drawn nor advanced
                if (y < -lineHeight || y > 149 + lineHeight) {
                    continue;
                }
                // Glyphs left of the screen are skipped but still advance, which lets scrolling
                // text start at a negative x.
                if (startX >= 0) {
                    if (drawGlyphs) {
                        sprites[fontIndex].drawAnimation(graphics, code, startX, y, 0, 0, 0, colorIndex, -1);
                    }
                }
                startX += sprites[fontIndex].getCellWidth(code);
                if (24 == fontIndex) {
                    startX++;
                }
            }
            start = end;
            y += lineHeight;
            lines++;
            if (dialogOpen) {
                // A page holds 5 lines while a choice is open and no game over is pending.
                // Otherwise it holds 3 lines with a player and 2 without.
                int maxLines = tutorialPage != -1 && !tutorialEndPending ? 5 : (cutsceneRunning ? 3 : 2);
                if (start >= strLen) {
                    nextPageStart = end;
                    lastPage = true;
                }
                if (lines == maxLines) {
                    nextPageStart = end;
                    nextPageColor = colorIndex;
                    // Returning here leaves textWidth unchanged.
                    return lines;
                }
            }
        }
        textWidth = maxWidth;


        return lines;
    }

    private static void drawLocalizedText(int id, int x, int y, int flags) {
        String text = strings[id];

        // replace "~n" placeholders
        int i = 0;
        int n = text.length();
        while (i < n) {
            char ch = text.charAt(i);
            if (ch == '~') {
                // The code is the character after '~' minus '0'. Digits 0-7 name a message, 8 and
                // 9 a selection, and 'A' gives 17; any other character picks one of strings
                // 321-323 by saveData[64]. '~' must not be the last character.
                int code = text.charAt(i + 1) - '0';
                String replacement;
                if (code <= 7) {
                    Cursor.prepareMessage(code, false);
                    replacement = nameIndex < 4 ? squadNames[nameIndex] : strings[nameIndex];
                } else if (code <= 9) {
                    int idx = code == 8 ? homeSelection : awaySelection;
                    // A selection of 0 shows clubName, and selection n maps to strings[236 + n].
                    if (idx == 0) {
                        replacement = clubName;
                    } else {
                        replacement = strings[237 + idx - 1];
                    }
                } else if (code == 17) {
                    replacement = strings[237 + saveData[73] + 40];
                } else {
                    replacement = strings[318 + (saveData[64] == 1 ? 5 : ((saveData[64] == 6 ? 4 : 3)))];
                }
                StringBuffer buffer = new StringBuffer();
                buffer.append(text.substring(0, i)).append(replacement);
                buffer.append(text.substring(i + 2));
                text = buffer.toString();
                // scan again from the previous character
                i--;
                n += replacement.length() - 2;
                if (i < 0) {
                    i = 0;
                }
                continue;
            }
            i++;
        }
        layoutText(text, x, y, 256 + flags);
        // Paging mode applies to a single call only.
        dialogOpen = false;
    }

    private static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    private static void drawDialogBox() {
        if (popup.state == 2) {
            popup.setAnimation(3, popup.facing);
        }
        // dialogTriggers holds six shorts per timeline entry: 1 is the text id, and 3 and 4 are the
        // speaker position.
        short x = dialogTriggers[dialogLine * 6 + 3];
        short y = dialogTriggers[dialogLine * 6 + 4];

        int posX;
        int iconFlip = 0;
        // A speaker in the left half of the 128 px screen gets the box on the left. Otherwise the
        // box starts at 46, so its 80 px end at 126, and the icon is mirrored.
        if (x < 64) {
            posX = 0;
        } else {
            posX = 46;
            iconFlip = 1;
        }

        int posY = y - 30 + 3;
        graphics.setColor(0);
        drawRoundRect(posX, posY, 80, 30, 3, 3);
        graphics.setColor(0x776777);
        drawRoundRect(posX + 1, posY + 1, 78, 28, 3, 3);

        sprites[11].drawAnimation(graphics, 38, x, y, iconFlip, 0, 0, 0, -1);
        dialogOpen = true;
        // 0x48002000 means a 72 px line width and font 2, without the wrap bit, which
        // drawLocalizedText adds. The stored text id is 3 above its strings index.
        drawLocalizedText(dialogTriggers[dialogLine * 6 + 1] - 3, posX + 3, posY + 6, 0x48002000);
        // advance to the next page of the text after a delay
        if (pageTicks++ > 40) {
            if (!lastPage) {
                pageStart = nextPageStart;
                pageStartColor = nextPageColor;
            } else {
                // On the last page the paging state is cleared and the popup steps from state 6 to
                // 7, or from 7 back to 2.
                nextPageColor = pageStartColor = nextPageStart = pageStart = 0;
                speechOpen = false;
                lastPage = false;
                if (popup.state == 6) {
                    popup.setAnimation(7, popup.facing);
                } else if (popup.state == 7) {
                    popup.setAnimation(2, popup.facing);
                }
            }
            pageTicks = 0;
        }
    }

    public static boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isNotePressed(int mask) {
        if ((notePresses & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasFlag(int flags, int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -22:
                return 0x200000;
            case -21:
                return 0x100000;
            case -20:
                return 16;
            case -6:
                return 2;
            case -5:
                return 8;
            case -2:
                return 4;
            case -1:
                return 1;
            case KEY_POUND:
                return 0x80000;
            case KEY_STAR:
                return 0x40000;
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                // Number keys map to bits 8-17, so KEY_NUM5 gives 256 << 5 = 0x2000. Unknown codes
                // give 0 and set no bit.
                return 256 << keyCode - KEY_NUM0;
            default:
                return 0;
        }
    }

    protected final void keyPressed(final int keyCode) {
        // charIndex is 0 for KEY_NUM2 and is offset from it for other keys.
        charIndex = keyCode - KEY_NUM2;
        lastPressMask = keyToMask(keyCode);
        pressesPending |= lastPressMask;
        holdCount = 0;
        // remember whether the arrow keys or the number-pad directions are in use
        if ((lastPressMask & 0xF) != 0) {
            arrowControls = true;
        } else if ((lastPressMask & 0x15400) != 0) {
            arrowControls = false;
        }
        checkCheatCode();

    }

    /** Finishes the deferred kick-off or page set-up begun while resetPending was set. */
    static void resetRound() {
        resetPending = false;
        // A tutorial page is played from its own layout as soon as it is set up.
        if (tutorialPage >= 0) {
            timerRunning = true;
        }
        // At a match kick-off the taker now takes possession, which gives the human side control.
        for (int i = 0; tutorialPage < 0 && i < 8; i++) {
            if (units[i].hasBall) {
                handleCommand(i, 1);
                break;
            }
        }
    }

    /** Draws the special-move frame while specialMode is above 0, keeping the camera running. */
    static void runActions() {
        updateCamera();
        drawStaticNoise();
    }

    /** Resets the per-round state of a note round. */
    static void resetRoundState() {
        // a held key 0 counts from this round's held note on; the noise starts from its first shade
        holdCount = 0;
        noiseShade = 0;
    }

    /** Resets the per-play state before a kick-off or a restart. */
    static void resetPlay() {
        Unit.mergeState = 0;
        Unit.pendingTarget = Unit.pendingRetreat = -1;
        Unit.passTimer = Unit.shotTimer = Unit.kickTimer = Unit.turnFlags = Unit.waitTimer = 0;
        Unit.inSetPiece = false;
        for (int i = 0; i < 8; i++) {
            units[i].velX = units[i].velY = 0;
            units[i].chasing = false;
        }
    }

    /** A goal's side effect. */
    static void refreshState() {
        vibrate();
    }
}
