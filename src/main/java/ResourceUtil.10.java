import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every instance shares it and the methods here read and write it
 * directly.
 */
public final class ResourceUtil extends Canvas implements Runnable {
    public static Graphics graphics;
    public static Display display = null;
    public static boolean running;
    public static boolean paused = false;
    public static long lastFrameTime;
    public static long frameTick;
    public static int charIndex;
    public static SpriteSheet[] sprites;
    static int viewX;
    static int viewY;
    static int shakeX;
    static int shakeY;
    static Unit[] units;
    static Cursor cursor;
    static int awaySelection;
    static int choiceA;
    static boolean hasChanged;
    static boolean confirmed;
    static int mode;
    public static int countdown;
    public static int commandPhase;
    public static int progress = 0;
    public static int bonus = 0;
    public static int prevHealth = 0;
    public static int baseHealth = 0;
    public static int combo = 0;
    static int enemyScore;
    static int playerScore;
    static int resultDetailIndex;
    static int bestIndex;
    static short[][] gridData = new short[8][4];
    static byte[] rowBuffer = null;
    static byte[] extraBuffer;
    static final int[][] colorPairsA = {{-12309727, -13624056}, {-7242240, -9940736}, {-7322074, -10670080},
            {-6780110, -9352929}, {-14188455, -15708876}};
    static final int[][] altPalette = {{-1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251, -6596044},
            {-2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165}};
    static int pendingScreen;
    static String[] strings;
    public static int[] meters;
    public static int[] teamReserve;
    public static int firstRow = 0;
    public static boolean isPaused = false;
    public static int roundType;
    public static boolean inMenu = false;
    public static int cursorRow2 = 0;
    public static int cameraMode;
    public static boolean allowWeapons = false;
    public static int queuedLevel = -1;
    public static int closingFrames = -1;
    static int[] effectQueue;
    public static boolean active;
    public static int difficulty;
    public static int fadeSpeed = 5;
    /**
     * Two 7-byte records: the first side at 0, the second at 7.
     */
    static byte[] saveBuffer = new byte[14];
    static boolean hasBackdrop;
    static boolean first;
    static int frame;
    static int eventCount;
    static short[] cachedX;
    static boolean[] cachedFlags;
    static boolean toggleFlag;
    static short[] cachedY;
    static boolean[] cachedDone;
    static int timelineCount;
    static int dropY;
    static int panelY;
    static int choiceState;
    static int endResult;
    static boolean cleared;
    static boolean gameOverPending;
    static boolean markedDone = false;
    public static int lastSlot = -1;
    public static int actionCount;
    public static int energy = 100;
    public static boolean bonusPending = false;
    public static int dialogMode;
    public static int targetIndex = -1;
    public static boolean activeUnitFlag;
    public static int actionTimer;
    static boolean busy;
    public static short tileWidth = 16;
    public static short boardHeight = 133;
    /**
     * Rows of 8 pixels, rounded up: (133 + 7) / 8 = 17.
     */
    static short rowCount = (short) ((boardHeight + 8 - 1) / 8);
    static boolean highlightText;
    static int dialogTimerA;
    static int dialogTimerB;
    static int dialogTimerC;
    static int dialogTimerD;
    static boolean hasPending;
    static int activeTimeline;
    public static String emptyLabel;
    static byte[] saveData;

    /**
     * saveBuffer holds one 7-byte record per side. Byte 1 picks the colour source: 0 means sheet 1
     * itself, 1 means sheet 2, anything else sheet 3. Byte 2 is the palette index, and bits 1 and
     * 2 of byte 6 enable colours 20..79 in the row pair.
     */
    private static void drawSlotPanel(int slot, boolean regType) {
        byte[] image = buildImage(openResource(strings[44]), slot);
        int offset = 2;
        int imageY = regType ? 0 : 7;
        int paletteRow = regType ? 0 : 2;
        // Reads the shorts at offsets 4, 6 … 16 and keeps only the low byte of each.
        for (int i = 0; i < 7; i++) {
            byte[] buffer = saveBuffer;
            offset += 2;
            buffer[imageY + i] = (byte) readBeShort(image, offset);
        }
        if (slot == 0) {
            // Slot 0 takes its record from saveData[75..81] instead of the resource.
            System.arraycopy(saveData, 75, saveBuffer, imageY, 7);
        }
        byte index = saveBuffer[imageY + 2];
        // When the second side's index equals the first side's, the alternate at byte imageY+3 is
        // used instead.
        if (!regType && index == saveBuffer[2]) {
            index = saveBuffer[imageY + 3];
        }
        if (saveBuffer[imageY + 1] == 0) {
            sprites[1].copyColors(paletteRow, index, 0, 19, -1, false);
            sprites[1].transferColors(1, (paletteRow + 1) * sprites[1].colorDepth, (paletteRow + 1) * sprites[1].colorDepth + 19, paletteRow * sprites[1].colorDepth);
            if ((saveBuffer[imageY + 6] & 1) != 0) {
                substituteColor(1, index, 0);
                sprites[1].copyColors(paletteRow, index, 20, 79, -1, false);
            }
            if ((saveBuffer[imageY + 6] & 2) != 0) {
                substituteColor(1, index, 1);
                sprites[1].copyColors(paletteRow + 1, index, 20, 79, -1, false);
                return;
            }
        } else {
            int sheet = saveBuffer[imageY + 1] == 1 ? 2 : 3;
            int resource = saveBuffer[imageY + 1] == 1 ? 8 : 9;
            // The sheet is built only to read its colours and is handed to unloadImage at the end,
            // so it is rebuilt on every call.
            sprites[sheet] = new SpriteSheet(buildImage(openResource(strings[resource]), 0), 0);
            sprites[sheet].copyColors(index, 0, 19, -1, false);
            sprites[1].transferColors(sheet, paletteRow * sprites[1].colorDepth, paletteRow * sprites[1].colorDepth + 19, index * sprites[sheet].colorDepth);
            sprites[1].transferColors(sheet, (paletteRow + 1) * sprites[1].colorDepth, (paletteRow + 1) * sprites[1].colorDepth + 19, index * sprites[sheet].colorDepth);
            if ((saveBuffer[imageY + 6] & 1) != 0) {
                substituteColor(sheet, index, 0);
                sprites[sheet].copyColors(index, 20, -1, -1, false);
                sprites[1].transferColors(sheet, paletteRow * sprites[1].colorDepth + 19 + 1, paletteRow * sprites[1].colorDepth + 79, index * sprites[sheet].colorDepth + 19 + 1);
            }
            if ((saveBuffer[imageY + 6] & 2) != 0) {
                substituteColor(sheet, index, 1);
                sprites[sheet].copyColors(index, 20, -1, -1, false);
                sprites[1].transferColors(sheet, (paletteRow + 1) * sprites[1].colorDepth + 19 + 1, (paletteRow + 1) * sprites[1].colorDepth + 79, index * sprites[sheet].colorDepth + 19 + 1);
            }
            unloadImage(sheet);
        }
    }

    /**
     * Uses bytes 4 (colour source), 5 (palette index) and 6 (flags) of the record, covering
     * colours 80..119 and, per flag, 120..171.
     */
    private static void drawLowerPanel(boolean regType) {
        int imageY = regType ? 0 : 7;
        int regDex = regType ? 0 : 2;
        byte saveIndex = saveBuffer[imageY + 5];
        if (saveBuffer[imageY + 4] == 0) {
            sprites[1].copyColors(regDex, saveIndex, 80, 119, -1, false);
            sprites[1].transferColors(1, (regDex + 1) * sprites[1].colorDepth + 80, (regDex + 1) * sprites[1].colorDepth + 120 - 1, regDex * sprites[1].colorDepth + 80);
            substituteColor(1, saveIndex, 0);
            sprites[1].copyColors(regDex, saveIndex, 120, 171, -1, false);
            sprites[1].transferColors(1, (regDex + 1) * sprites[1].colorDepth + 120, (regDex + 1) * sprites[1].colorDepth + 172 - 1, regDex * sprites[1].colorDepth + 120);
            return;
        }
        int sheet = saveBuffer[imageY + 4] == 1 ? 4 : 5;
        int resource = saveBuffer[imageY + 4] == 1 ? 10 : 11;
        sprites[sheet] = new SpriteSheet(buildImage(openResource(strings[resource]), 0), 0);
        sprites[sheet].copyColors(saveIndex, 0, 39, -1, false);
        sprites[1].transferColors(sheet, regDex * sprites[1].colorDepth + 80, regDex * sprites[1].colorDepth + 120 - 1, saveIndex * sprites[sheet].colorDepth);
        sprites[1].transferColors(sheet, (regDex + 1) * sprites[1].colorDepth + 80, (regDex + 1) * sprites[1].colorDepth + 120 - 1, saveIndex * sprites[sheet].colorDepth);
        // When both sides use the same variant, the second side reuses the first side's colours
        int a = 1;
        if (saveBuffer[4] != 0 && !regType && (saveBuffer[6] & 1) != 0 && (saveBuffer[imageY + 6] & 1) != 0) {
            a = 0;
        }
        if (a != 0) {
            if ((saveBuffer[imageY + 6] & 1) != 0) {
                substituteColor(sheet, saveIndex, 0);
                sprites[sheet].copyColors(saveIndex, 40, -1, -1, false);
                // The loaded sheet holds these colours 80 places lower than sheet 1, so its colour
                // 40 lands on sheet 1 colour 120.
                sprites[1].transferColors(sheet, regDex * sprites[1].colorDepth + 120, regDex * sprites[1].colorDepth + 172 - 1, saveIndex * sprites[sheet].colorDepth + 120 - 80);
            }
        } else {
            // This branch runs only for the second side (rows 2 and 3) when both sides have the
            // same flag and a loaded variant. Row 0's colours 120..171 are reused here, and row
            // 1's at the second flag.
            sprites[1].transferColors(1, regDex * sprites[1].colorDepth + 120, regDex * sprites[1].colorDepth + 172 - 1, 0 * sprites[1].colorDepth + 120);
        }
        a = 1;
        if (saveBuffer[4] != 0 && !regType && (saveBuffer[6] & 2) != 0 && (saveBuffer[imageY + 6] & 2) != 0) {
            a = 0;
        }
        if (a != 0) {
            if ((saveBuffer[imageY + 6] & 2) != 0) {
                substituteColor(sheet, saveIndex, 1);
                sprites[sheet].copyColors(saveIndex, 40, -1, -1, false);
                sprites[1].transferColors(sheet, (regDex + 1) * sprites[1].colorDepth + 120, (regDex + 1) * sprites[1].colorDepth + 172 - 1, saveIndex * sprites[sheet].colorDepth + 120 - 80);
            }
        } else {
            sprites[1].transferColors(1, (regDex + 1) * sprites[1].colorDepth + 120, (regDex + 1) * sprites[1].colorDepth + 172 - 1, 1 * sprites[1].colorDepth + 120);
        }
        unloadImage(sheet);
    }

    /**
     * Rebuilds the four 8-colour unit blocks, which start at colour 187, for one side. Units 0–3
     * use rows 0 and 1, and units 4–7 use rows 2 and 3. Each block is read from the unit's old
     * slot and written into the next row at its loop position. This way a unit moving into a slot
     * that another unit still has to read does not overwrite it.
     */
    private static void drawActorRow(boolean regType) {
        int ofs = regType ? 0 : 4;
        int imageY = regType ? 0 : 2;
        for (int index = 0; index < 4; index++) {
            setSpriteColors(1, units[ofs + index].paletteIndex);
            substituteColor(1, 0, units[ofs + index].colorVariant);
            sprites[1].copyColors(imageY, 0, 187 + units[ofs + index].slot * 8, 187 + units[ofs + index].slot * 8 + 8 - 1, -1, false);
            sprites[1].transferColors(1, (imageY + 1) * sprites[1].colorDepth + 187 + index * 8, (imageY + 1) * sprites[1].colorDepth + 187 + index * 8 + 8 - 1,
                    imageY * sprites[1].colorDepth + 187 + units[ofs + index].slot * 8);
            // The slot now follows loop order, so the unit at index 2 owns colours 203..210.
            units[ofs + index].slot = index;
        }
        // Copies the 32 reordered colours (4 units × 8) back from the scratch row. Only after this
        // does the row match the new slot values.
        sprites[1].transferColors(1, imageY * sprites[1].colorDepth + 187, imageY * sprites[1].colorDepth + 187 + 32 - 1, (imageY + 1) * sprites[1].colorDepth + 187);
    }

    /**
     * From offset 4, image 58 holds three shorts per unit (animation, x, y) for all 8 units. Next
     * comes a short at 52 that is skipped, then the cursor target at 54, then the view position at
     * 56 and 58.
     */
    private static void loadStageState() {
        byte[] img = buildImage(openResource(strings[44]), 58);
        int offset = 2;
        for (int i = 0; i < 8; i++) {
            offset += 2;
            int a;
            if ((a = readBeShort(img, offset)) == 171) {
                // Animation 171 becomes 171 plus twice Actor.randomInt(0, 2), giving a random even
                // offset.
                a += Actor.randomInt(0, 2) << 1;
            }
            units[i].setAnimation(a, units[i].facing);
            Actor unit = units[i];
            offset += 2;
            // Positions carry 8 fractional bits, so a stored 10 becomes 2560.
            unit.posX = readBeShort(img, offset) << 8;
            Actor unit2 = units[i];
            offset += 2;
            unit2.posY = readBeShort(img, offset) << 8;
        }
        units[0].teamMask = 8;
        units[0].setState(-1);
        // 524288 is 8 << 16. Second-team masks use the upper 16 bits and first-team masks the
        // lower 16.
        units[4].teamMask = 524288;
        units[4].setState(-1);
        offset += 2;
        offset += 2;
        int target;
        if ((target = readBeShort(img, offset)) != -1) {
            cursor.setState(1);
            cursor.targetUnit = target;
        }
        offset += 2;
        viewX = readBeShort(img, offset);
        offset += 2;
        viewY = readBeShort(img, offset);
        commandPhase = 0;
        progress = 50;
        cursorRow2 = 0;
        bonus = progress;
        Unit.stageReady = true;
        prevHealth = baseHealth;
        combo = 0;
        tileWidth = 0;
        boardHeight = 149;
        // Must be recomputed whenever boardHeight changes: (149 + 7) / 8 = 19 rows.
        rowCount = (short) ((boardHeight + 8 - 1) / 8);
        allowWeapons = false;
        effectQueue = null;
        // A fresh zeroed queue of 45 entries drops any pending effects.
        effectQueue = new int[45];
        Unit.goalReached = false;
        cameraMode = 0;
    }

    /**
     * Returns true only when no dialog is open and every scripted event is finished; dialog
     * triggers never make it false. frame advances only while no dialog is open, so both timelines
     * pause during a dialog.
     */
    private static boolean updateTimelines() {
        boolean flag = true;
        if (!hasBackdrop) {
            frame++;
            // Scripted unit events: 8 values per entry
            for (int i = 0; i < eventCount; i++) {
                // Entry i uses cachedX[i*8..i*8+7]: target, start frame, end frame, unit,
                // animation, start param, end param and condition.
                if (!cachedFlags[i]) {
                    flag = false;
                    short s = cachedX[i * 8 + 3];
                    if (frame == cachedX[i * 8 + 1]) {
                        // A condition of -1 matches either toggleFlag state; otherwise it must
                        // equal toggleFlag as 0 or 1. An entry whose condition fails is still
                        // retired at its end frame.
                        if (cachedX[i * 8 + 7] == -1 || cachedX[i * 8 + 7] == (toggleFlag ? 1 : 0)) {
                            units[s].scriptTarget = cachedX[i * 8 + 0];
                            units[s].aiMode = 3;
                            units[s].setAnimation(cachedX[i * 8 + 4], units[s].facing);
                            units[s].scriptParam = cachedX[i * 8 + 5];
                        }
                    } else if (frame == cachedX[i * 8 + 2]) {
                        cachedFlags[i] = true;
                        units[s].aiMode = 4;
                        units[s].scriptParam = cachedX[i * 8 + 6];
                    }
                }
            }
            // Dialog triggers: 6 values per entry
            for (int i = 0; i < timelineCount; i++) {
                // Entry i uses cachedY[i*6..i*6+5]; only the trigger frame [0] and the condition
                // [5] are read here.
                if (!cachedDone[i]) {
                    if (frame == cachedY[i * 6 + 0]) {
                        if (cachedY[i * 6 + 5] == -1 || cachedY[i * 6 + 5] == (toggleFlag ? 1 : 0)) {
                            cachedDone[i] = true;
                            hasBackdrop = true;
                            activeTimeline = i;
                            dialogTimerD = 0;
                            dialogTimerC = 0;
                            dialogTimerB = 0;
                            dialogTimerA = 0;
                            hasPending = false;
                            // Only one dialog starts per frame. Later entries due on the same
                            // frame are past their frame when counting resumes, so they are
                            // retired without showing.
                            return flag;
                        }
                    } else if (frame > cachedY[i * 6 + 0]) {
                        // A trigger whose frame passed without firing is retired so it can never
                        // fire late.
                        cachedDone[i] = true;
                    }
                }
            }
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * endResult drives the animation. At 0 the panel is set up. The strip then drops 46 per frame
     * from 128, taking six steps to -148. Next the panel rises 16 per frame from 72 until it
     * passes 49, then settles at 49 and the text appears. first is cleared once the count passes
     * 42.
     */
    private static void drawResultPanel() {
        if (endResult == 0) {
            panelY = 72;
            dropY = 128;
            resultDetailIndex = -1;
            if (mode == 32) {
                playerScore = 81;
            } else if (mode == 1) {
                playerScore = 82;
            } else if (mode == 4) {
                // saveData[20] picks the result line. Below 3 gives 191 with no detail. 3–7 gives
                // 193 with details 197..201, so 5 gives 199. 8 and above gives 194 with details
                // counting from 197.
                if (saveData[20] < 3) {
                    playerScore = 191;
                } else if (saveData[20] < 8) {
                    playerScore = 193;
                    resultDetailIndex = 197 + saveData[20] - 3;
                } else {
                    playerScore = 194;
                    resultDetailIndex = 197 + saveData[20] - 8;
                }
            }
        }
        endResult++;
        int isDashed = 0;
        if (endResult < 20) {
            if (dropY > -138) {
                dropY -= 46;
            } else {
                panelY -= 16;
                if (panelY < 49) {
                    isDashed = 1;
                    endResult = 20;
                }
            }
        } else if (endResult < 22) {
            isDashed = 1;
            panelY += 16;
            if (panelY > 49) {
                panelY = 49;
            }
        } else {
            isDashed = 1;
        }
        if (endResult > 42) {
            first = false;
        }
        int shX = 0;
        // A 6-pixel white strip leads the panel edge and is clipped at x = 0, so at dropY -2 it is
        // 4 wide.
        if (dropY > -6) {
            shX = dropY + 6;
            int x = dropY;
            int shW = 6;
            if (x < 0) {
                shW = x + 6;
                x = 0;
            }
            drawBox(0x00FFFFFF, -1, x, panelY, shW, (74 - panelY) << 1);
        }
        // A height of (74 - panelY) * 2 keeps the panel centred on y = 74; at panelY 49 it spans
        // 49..99.
        drawBox(5972233, -1, shX, panelY, 128, (74 - panelY) << 1);
        if (isDashed != 0) {
            drawStringAt(strings[179], 64, 58, 16);
            drawBox(6048337, -1, 14, 75, 100, 10);
            drawStringAt(strings[playerScore], 64, 79, 0x2010);
            if (resultDetailIndex != -1) {
                drawBox(6048337, -1, 14, 85, 100, 10);
                drawStringAt(strings[resultDetailIndex], 64, 89, 0x2010);
            }
            // A selection of 0 shows emptyLabel and sprite frame saveData[74]; a selection n shows
            // strings[236 + n] and frame n - 1.
            drawStringAt(choiceA == 0 ? emptyLabel : strings[237 + choiceA - 1], 32, 68, 0x2010);
            drawStringAt(awaySelection == 0 ? emptyLabel : strings[237 + awaySelection - 1], 96, 68, 0x2010);
            drawBox(0, -1, 26, 55, 11, 8);
            drawBox(0, -1, 92, 55, 11, 8);
            sprites[25].drawFrame(graphics, choiceA == 0 ? (int) saveData[74] : choiceA - 1, 24, 53, 0, 0, -1);
            sprites[25].drawFrame(graphics, awaySelection == 0 ? (int) saveData[74] : awaySelection - 1, 90, 53, 0, 0, -1);
        }
    }

    /**
     * Image 62 + choiceState begins with a header short; that value minus 2 is the number of
     * 4-short unit records (unit, x, y, animation). These are followed by the cursor's animation,
     * x, y, its owner (-1 for none) and the view position.
     */
    private static void loadStageLayout() {
        byte[] img = buildImage(openResource(strings[44]), 62 + choiceState);
        int r = readBeShort(img, 0) - 2;
        int offset = 2;
        for (int i = 0; i < 8; i++) {
            // Every unit is first parked off-board at x -1000 and left stateless, so units missing
            // from the data stay out of play.
            units[i].posX = -256000;
            units[i].setState(-1);
            units[i].controlled = false;
            // Units 0–3 get mask 4 and units 4–7 get 4 << 16; units 0, 3 and 7 are overridden
            // below.
            units[i].teamMask = i < 4 ? 4 : 262144;
        }
        for (int i = 0; i < r; i++) {
            offset += 2;
            int z = readBeShort(img, offset);
            Actor unit = units[z];
            offset += 2;
            unit.posX = readBeShort(img, offset) << 8;
            Actor unit2 = units[z];
            offset += 2;
            unit2.posY = readBeShort(img, offset) << 8;
            Actor unit3 = units[z];
            offset += 2;
            unit3.setAnimation(readBeShort(img, offset), units[z].facing);
            units[z].setState(0);
        }
        if (choiceState != 10) {
            units[0].teamMask = 2;
        }
        meters[1] = 0;
        meters[0] = 0;
        teamReserve[1] = 0;
        teamReserve[0] = 0;
        if (choiceState == 9) {
            meters[0] = 40;
        }
        units[3].teamMask = 1;
        units[7].teamMask = 65536;
        Actor actor = cursor;
        offset += 2;
        actor.setAnimation(readBeShort(img, offset), cursor.facing);
        Actor actor2 = cursor;
        offset += 2;
        actor2.posX = readBeShort(img, offset) << 8;
        Actor actor3 = cursor;
        offset += 2;
        actor3.posY = readBeShort(img, offset) << 8;
        cursor.setState(0);
        offset += 2;
        int owner;
        if ((owner = readBeShort(img, offset)) != -1) {
            cursor.setState(1);
            cursor.currentUnit = owner;
            cursor.targetUnit = owner;
            units[owner].controlled = true;
            activeUnitFlag = units[owner].selectable;
            // Second team controlled: swap the team masks
            if (owner >= 4) {
                for (int i = 0; i < 8; i++) {
                    // Moves each mask into the other half, so the controlled team always sits in
                    // the low 16 bits. For example, 65536 becomes 1 and 2 becomes 131072.
                    if ((units[i].teamMask & 0xffff) != 0) {
                        units[i].teamMask = units[i].teamMask << 16;
                    } else {
                        units[i].teamMask = units[i].teamMask >> 16;
                    }
                }
            }
        } else {
            cursor.setState(8);
            cursor.currentUnit = -1;
            cursor.targetUnit = -1;
        }
        offset += 2;
        viewX = readBeShort(img, offset);
        offset += 2;
        viewY = readBeShort(img, offset);
        effectQueue = null;
        effectQueue = new int[45];
        busy = true;
        endResult = 0;
        cleared = false;
        first = false;
        difficulty = 4;
        fadeSpeed = 100;
        gameOverPending = false;
        Unit.attackLocked = false;
        Unit.moveLocked = false;
        countdown = -1;
        Unit.hitCount = 0;
        Unit.missCount = 0;
        Unit.passCount = 0;
        Unit.shotCount = 0;
        Unit.stealCount = 0;
        Unit.foulCount = 0;
        changeState(0, 0);
        Unit.stageGoal = Unit.stageGoals[choiceState];
        if (choiceState < 9) {
            markedDone = false;
        }
        // resetTransition does nothing unless lastSlot is 0 or 1.
        clearKeys();
        resetTransition();
    }

    private static void drawStageIntro() {
        if (gameOverPending) {
            dialogMode = 2;
            drawBox(0, -1, 0, 0, 128, 22);
            drawBox(0, -1, 0, 127, 128, 22);
            // endResult counts dialog frames. At 20 with nothing pending, dialogTimerA is restored
            // and the count restarts. At 22, hasChanged resets the run, otherwise confirmed starts
            // a new game.
            if (drawDialogFrame(endResult < 20)) {
                highlightText = true;
                drawStringAt(strings[222], 31, 132, 1107304704);
                highlightText = false;
                endResult++;
                if (endResult == 20 && !hasPending) {
                    dialogTimerA = dialogTimerB;
                    endResult = 0;
                    return;
                }
                if (endResult >= 21) {
                    drawBox(0, -1, 0, 64, 128, 32);
                    drawStringAt(strings[141], 64, 77, 0x11);
                    if (endResult == 22) {
                        endResult = 0;
                        dialogMode = 0;
                        if (hasChanged) {
                            choiceState = -1;
                            saveData[20] = 1;
                            randomizeStats();
                            initSprites();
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
        int textIndex = 223 + choiceState;
        int textOffset = 0;
        meters[1] = 0;
        if (choiceState < 9) {
            meters[0] = 0;
        } else if (choiceState == 10) {
            meters[0] = 0;
            meters[1] = 100;
            textIndex += 2;
            endResult++;
        } else if (choiceState == 9) {
            if (!Unit.goalReached) {
                // Below 50 the marker blinks, five frames on and five off.
                if (meters[0] < 50 && endResult % 10 < 5) {
                    blink = 1;
                } else if (meters[0] >= 50) {
                    textIndex++;
                }
            } else {
                textIndex += 2;
                textOffset = 3;
            }
            endResult++;
        }
        if (Unit.goalReached && choiceState == 9) {
            drawStringAt(strings[textIndex], 64, 28, 1979719954);
        } else {
            drawStringAt(strings[textIndex], 64, 28 + textOffset, 1979719952);
        }
        if (blink != 0) {
            drawBox(-1, 16777215, 1, 11, 50, 3);
        }
        // There are 11 stages, choiceState 0 to 10.
        drawStringAt((choiceState + 1) + "/" + 11, 64, 129, 0x2010);
        checkSecretKeys();
        // Once markedDone is set, the HUD blinks on for 3 frames of every 6.
        if (frameTick % 6L < 3L || !markedDone) {
            drawHud(true, -1, 74);
        }
    }

    /**
     * Acts only on stage 0 and only before markedDone is set. A reload from stage 9 on keeps the
     * flag.
     */
    private static void checkSecretKeys() {
        if (!markedDone && choiceState == 0 && (isKeyDown(4100) || isKeyDown(16392) || isKeyDown(1025) || isKeyDown(65538) || isKeyDown(512) || isKeyDown(2048) || isKeyDown(32768) || isKeyDown(131072))) {
            markedDone = true;
        }
    }

    /**
     * Runs only when lastSlot is 0 or 1, then sets it to -1, so a repeated call does nothing.
     */
    public static void resetTransition() {
        if (lastSlot == 0 || lastSlot == 1) {
            if (roundType == 0) {
                meters[0] = 0;
            } else if (roundType == 1) {
                // Subtracts 50, floored at 0: 80 becomes 30 and 30 becomes 0.
                meters[0] = meters[0] - 50 < 0 ? 0 : meters[0] - 50;
            } else {
                meters[1] = 0;
            }
            lastSlot = -1;
            actionCount = 0;
            energy = 100;
            targetIndex = -1;
            bonusPending = false;
            firstRow = 0;
            isPaused = false;
            dialogMode = 0;
            Unit.chainCount = 0;
            active = true;
            clearKeys();
            inMenu = false;
            queuedLevel = -1;
            Unit.pendingAction = 0;
            Unit.goalReached = false;
            Unit.markedSource = -1;
            Unit.markedTarget = -1;
            closingFrames = -1;
        }
    }

    // Screen shake: alternates the offsets while the timer runs
    private static void releaseStageBars() {
        // Post-decrement: a timer of 3 gives three shake frames and ends at -1.
        if (actionTimer-- > 0) {
            // Flips each offset between -2 and 2; starting from 0, the first frame gives -2.
            shakeX = shakeX >= 0 ? -2 : 2;
            shakeY = shakeY >= 0 ? -2 : 2;
            return;
        }
        shakeY = 0;
        shakeX = 0;
    }
}
