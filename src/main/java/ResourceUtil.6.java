import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * A Canvas that keeps all game and menu state in static fields. Screens are switched through
 * setScreen codes, and menus are described by rows in cellTable.
 */
public final class ResourceUtil extends Canvas implements Runnable {
    public static int gameState = 0;
    public static Graphics graphics;
    public static Display display = null;
    public static boolean active;
    public static boolean paused = false;
    public static boolean loaded = false;
    public static long frameTick;
    public static int tickCount;
    public static int keysHeld;
    public static int counter;
    public static int stepCount;
    public static SpriteSheet[] sprites;
    public static int cursorX;
    public static int cursorY;
    public static int selectedSlot;
    static int dialogStep;
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    static Unit[] units;
    static Actor[] buildings;
    static long sceneStartTime;
    static Cursor cursor;
    static int listIndex;
    static int confirmStep;
    static int menuDepth = 0;
    static int awaySelection;
    static int choiceA;
    static int selectedRow;
    static int rowGroup;
    static boolean hasChanged;
    static boolean confirmed;
    static int mode;
    static int loadIndex = 0;
    static int[] stepTable = {0, 1, 4, 5, 0};
    public static int baseHealth = 0;
    static int delay;
    public static int fadeLevel = 0;
    public static int cameraTarget;
    public static short[] mapData = new short[1560];
    static String[] strings;
    public static byte[] cellTable;
    public static int nameMode;
    public static int cursorIndex;
    public static boolean gameOver;
    public static boolean firstFrame = true;
    static int delay2;
    static int textWidth;
    static int firstVisible = 0;
    static int lastSelection = 0;
    static int pendingInput;
    public static int[] activeIndices = new int[13];
    public static int[] sortKeys = new int[13];
    static int menuRow2 = 0;
    static int cursorStep = 0;
    /**
     * Nine strip colours. The menu background uses them in order and then in reverse.
     */
    static final int[] menuColorsB = {17, 45, 73, 102, 132, 159, 186, 213, 232};
    public static long timeLeft;
    public static int difficulty;
    /**
     * The first four entries feed timeLeft and the last four fadeSpeed. startNewGame only picks
     * index 0, 1 or 4 and up.
     */
    public static final int[] timeOptions = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int fadeSpeed = 5;
    static boolean hasBackdrop;
    static int choiceState;
    public static int pendingResume = -1;
    static int[] glyphTable;
    static boolean compactMode = true;
    public static String emptyLabel;
    static char[] charBuffer2 = new char[8];
    public static String[] labels = new String[4];
    static int cursorPos;
    public static int lastSelection2;
    static byte[] saveData;
    public static int teamIndex;
    public static byte[][] mapData2;
    public static int cursorRow3;

    private static void setScreen(int screen, int index) {
        nameMode = screen;
        cursorIndex = index;
        dialogStep = 1;
        if (screen == 24) {
            gameOver = false;
            mapData2 = (byte[][]) null;
            cursorIndex = lastSelection;
            delay2 = 328;
            gameState = 3;
        } else if (screen == 40) {
            gameOver = true;
            delay2 = -1;
            resetPending();
            gameState = 3;
            dialogStep = 0;
            // Copies the stored settings into rows 42 and 43 so screen 40 shows the same option
            // values as rows 36 and 37.
            setCell(42, 6, saveData[1]);
            setCell(43, 6, saveData[2]);
        } else if (screen == 46) {
            if (saveData[17] != 0) {
                gameState = 15;
            } else {
                // With saveData[17] zero, the nested call switches to screen 51 and sets its
                // state. The lines after it still run, so delay2 ends as 83 and sound 1 is
                // requested for that screen too.
                setScreen(51, 1);
            }
            requestSound(1);
            delay2 = 83;
        } else if (screen == 49) {
            gameState = 18;
            delay2 = 83;
        } else if (screen == 51) {
            gameState = 16;
            delay2 = 83;
            newSaveData();
            loadSave(true);
            syncTeamStats(-1);
        } else if (screen == 52) {
            gameState = 11;
            delay2 = -1;
            // The edit cursor starts after emptyLabel, but no further than index 5.
            cursorPos = emptyLabel.length();
            if (cursorPos > 5) {
                cursorPos = 5;
            }
        } else if (screen == 53) {
            gameState = 12;
            delay2 = -1;
            dialogStep = 2;
        } else if (screen == 61) {
            gameState = 11;
            delay2 = -1;
            int labelBase;
            if (teamIndex == 0) {
                labelBase = 28;
            } else if (teamIndex == 1) {
                labelBase = 37;
            } else if (teamIndex == 2) {
                labelBase = 46;
            } else {
                labelBase = 55;
            }
            charBuffer2 = new char[8];
            // Each team name has 8 bytes at 28, 37, 46 or 55. Copying stops at the first zero
            // byte, and the fresh buffer leaves the remaining chars as '\0'.
            for (int i = 0; i < 8 && saveData[labelBase + i] != 0; i++) {
                charBuffer2[i] = (char) saveData[labelBase + i];
            }
            // The edit cursor starts after the current label, capped at index 7, the last of the 8
            // characters.
            cursorPos = labels[teamIndex].length();
            if (cursorPos > 7) {
                cursorPos = 7;
            }
        } else if (screen == 62) {
            gameState = 19;
            delay2 = -1;
            if (sprites[6] != null) {
                refreshTeamStats();
            }
        } else if (screen == 67) {
            gameState = 13;
            delay2 = -1;
        } else if (screen == 76) {
            requestSound(1);
            gameState = 6;
            delay2 = 83;
            mapData2 = (byte[][]) null;
            loadIndex = 0;
            dialogStep = 2;
        } else if (screen == 79) {
            gameState = 21;
            delay2 = 83;
            mapData2 = (byte[][]) null;
            confirmed = false;
            hasChanged = true;
        } else if (screen == 81) {
            gameState = 23;
            delay2 = 208;
            mapData2 = (byte[][]) null;
        } else if (screen == 84) {
            gameState = 24;
            delay2 = 208;
            teamIndex = 1;
            if (sprites[6] != null) {
                refreshTeamStats();
            }
        } else if (screen == 91) {
            gameState = 4;
            resetPending();
            confirmStep = 0;
        } else if (screen == 85) {
            gameState = 27;
            resetPending();
            delay2 = 138;
            baseHealth = 0;
            sceneStartTime = frameTick;
        } else if (screen == 94) {
            gameState = 28;
            delay2 = 123;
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
        if (!gameOver) {
            drawScreenBody(gameOver);
            drawMenu(1);
            return;
        }
        drawScreenBody(gameOver);
        drawMenu(1);
        // The status bar is drawn only on the first gameOver frame and never in mode 16.
        // firstFrame is cleared only on this path.
        if (firstFrame) {
            if (mode != 16 && firstFrame) {
                drawStatusBar();
            }
            firstFrame = false;
        }
    }

    private static void drawText(String text) {
        drawLabel(text, 5, 5, 0);
    }

    private static void drawScreenBody(boolean showPanel) {
        // Drawing happens only on the first frame after a screen change. delay2 is the string
        // index of the caption, or -1 for none.
        if (firstFrame) {
            drawBackdrop(graphics, 0, 0, 128, 149);
            if (!showPanel) {
                drawPanelBox(0, -1, 0, 0, 128, 149);
                drawBackdrop(graphics, 0, 0, 128, 149);
                sprites[13].drawAnimation(graphics, 0, 64, 0, 0, 0, 0, 0, -1);
                if (delay2 >= 0) {
                    drawText(strings[delay2]);
                    return;
                }
            } else {
                if (hasBackdrop) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, clipY);
                }
                drawCorner(clipX + clipW, clipY + clipH);
                renderGame(false);
            }
        }
    }

    private static void drawMenu(int flags) {
        drawBackdrop(graphics, 0, 0, 128, 149);
        int count = getCellUnsigned(nameMode, 5);
        int first = 0;
        int end = count;
        int baseX = 0;
        int rowY = 0;
        int rowStep = 0;
        if (nameMode == 46) {
            // Screen 46 hides its first item while saveData[17] is zero.
            if (saveData[17] == 0) {
                first = 1;
            }
        } else if (gameOver) {
            baseX = 25;
            rowStep = 12;
            // Centres count rows of 9 px with 3 px gaps in the 149 px screen. 4 rows give
            // (149-36-9)/2 = 52, and the panel then starts 12 px higher at 40 with height 68.
            rowY = (149 - count * 9 - (count - 1) * 3) / 2;
            drawPanelBox(13186304, -1, 0, rowY - 12, 128, count * 12 + 20);
        }
        drawHeader(false, -1, -1);
        if (nameMode == 24) {
            if (cursorIndex > 0) {
                sprites[13].drawAnimation(graphics, 3, 40, 20, 0, 0, 0, 0, -1);
            }
            if (cursorIndex < 9) {
                sprites[13].drawAnimation(graphics, 4, 40, 112, 0, 0, 0, 0, -1);
            }
        }
        for (int row = first; row < end; row++) {
            if (nameMode == 24) {
                drawMenuItem(row, baseX, rowY, flags);
            } else {
                drawMenuItemValue(row, baseX, rowY, flags);
            }
            if (gameOver) {
                // rowY only advances in the gameOver layout. Otherwise each item takes its
                // position from glyphTable.
                rowY += rowStep;
            }
        }
    }

    private static void drawMenuItem(int item, int x, int y, int flags) {
        if (!compactMode && item == 4) {
            return;
        }
        // The window shows 6 items from firstVisible, or 7 without compactMode, because item 4 is
        // hidden there and takes no row.
        if (item >= firstVisible && item < (!compactMode ? firstVisible + 6 + 1 : firstVisible + 6)) {
            int slot;
            int kind = getCellUnsigned(slot = nameMode + 1 + item, 0);
            // The text index is kind + 81. glyphTable holds two ints per text: the first has x in
            // its high 16 bits and y in its low 16 bits, and the second holds the style.
            int textIndex = getCellUnsigned(slot, 0) + 28 + 53;
            int style = glyphTable[(textIndex << 1) + 1];
            int labelX = glyphTable[textIndex << 1] >> 16;
            int labelY = 30 + (item - firstVisible) * 14;
            // Items past the hidden one move up one 14 px row while it lies inside the window.
            if (!compactMode && item > 4 && firstVisible < 4) {
                labelY -= 14;
            }
            if (cursorIndex == item) {
                if ((flags & 1) != 0) {
                    style |= 512;
                }
                // A selected item changes style: a low nibble of 2 becomes 1, otherwise bit 1 is
                // set. Flags bit 1 adds 512.
                if ((style & 15) == 2) {
                    drawLabel(strings[textIndex], labelX, labelY, style - 1);
                } else {
                    drawLabel(strings[textIndex], labelX, labelY, style | 1);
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
                drawLabel(strings[textIndex], labelX, labelY, style);
                if (saveData[6] == 1) {
                    drawSpriteFrame(13, 1, frameTick, 90, labelY, 0, -1);
                    return;
                }
            } else {
                drawLabel(strings[textIndex], labelX, labelY, style);
                // With flags bit 2, items beyond saveData[4] get the extra label strings[139].
                if ((flags & 2) != 0 && item > saveData[4]) {
                    drawLabel(strings[139], 88, labelY + 1, 8192);
                }
            }
            return;
        }
    }

    private static int drawMenuItemValue(int item, int x, int y, int flags) {
        int slot;
        int kind = getCellUnsigned(slot = nameMode + 1 + item, 0);
        int valueType = getCellUnsigned(slot, 4);
        int textIndex = kind + 28 + 53;
        int style = glyphTable[(textIndex << 1) + 1];
        if (!gameOver) {
            x = glyphTable[textIndex << 1] >> 16;
            y = glyphTable[textIndex << 1] & '\uffff';
            // Kind 32 is drawn only in compactMode. Without it, kinds 33 to 37 take the y of the
            // previous text entry.
            if (kind + 28 <= 37 && kind + 28 >= 33 && !compactMode) {
                y = glyphTable[textIndex - 1 << 1] & '\uffff';
            }
        }
        if (valueType == 3) {
            // For option rows, column 5 names the group header and column 6 the chosen step. The
            // kind stored at header + 1 + step picks the text strings[53 + kind].
            int sub = getCellUnsigned(getCellUnsigned(slot, 5) + 1 + getCellUnsigned(slot, 6), 0);
            // On screen 35 item 2 is not drawn, and later items take the y of the previous text
            // entry, closing its gap.
            if (nameMode == 35) {
                if (item == 2) {
                    return y;
                }
                if (item > 2) {
                    y = glyphTable[textIndex - 1 << 1] & '\uffff';
                }
            }
            int labelX;
            // Outside gameOver the value goes on its own line, 12 px lower at x 53. In the
            // gameOver layout it follows the label 5 px to the right.
            if (!gameOver) {
                drawLabel(strings[textIndex], x, y, style);
                y += 12;
                labelX = 53;
            } else {
                if (cursorIndex == item) {
                    style |= 1;
                    drawSpriteFrame(22, 0, frameTick, x - 15, y, 0, -1);
                }
                drawLabel(strings[textIndex], x, y, style);
                labelX = x + (textWidth + 5);
            }
            if (cursorIndex == item) {
                drawLabel(strings[53 + sub], labelX, y, style | 1);
                if (!gameOver) {
                    drawSpriteFrame(22, 0, frameTick, labelX - 15, y, 0, -1);
                }
            } else {
                drawLabel(strings[53 + sub], labelX, y, style);
            }
        } else if (cursorIndex == item) {
            if ((flags & 1) != 0) {
                style |= 512;
            }
            if ((style & 15) == 2) {
                style--;
            }
            drawLabel(strings[textIndex], x, y, style | 1);
            if (saveData[6] == 1 && kind + 28 == 32 && compactMode) {
                drawSpriteFrame(13, 1, frameTick, x + textWidth + 5, y, 0, -1);
            }
            int valueX = x - 15;
            if ((style & 16) != 0) {
                valueX = x - (textWidth >> 1) - 15;
            }
            drawSpriteFrame(22, 0, frameTick, valueX, y, 0, -1);
        } else if (kind + 28 == 32) {
            if (compactMode) {
                drawLabel(strings[textIndex], x, y, style);
                if (saveData[6] == 1) {
                    drawSpriteFrame(13, 1, frameTick, x + textWidth + 5, y, 0, -1);
                }
            }
        } else {
            drawLabel(strings[textIndex], x, y, style);
            if ((flags & 2) != 0 && item > saveData[4]) {
                drawLabel(strings[139], x + textWidth + 2, y + 1, 8192);
            }
        }
        return y;
    }

    private static void initSprites() {
        // Old images are released and garbage is collected before the three sheets are built, so
        // old and new images need not be held at once.
        releaseImages();
        releaseSprite(12);
        collectGarbage();
        sprites[13] = new SpriteSheet(buildImage(openResource(strings[19]), 0), 0);
        sprites[13].buildImages(0, 0, -1, -1, true);
        sprites[25] = new SpriteSheet(buildImage(openResource(strings[31]), 0), 0);
        sprites[25].buildImages(0, 0, -1, -1, true);
        sprites[12] = new SpriteSheet(buildImage(openResource(strings[18]), 0), 0);
        sprites[12].loadImages(strings[18], 3);
        stopSound(0);
        clearKeys();
    }

    private static void resetNewGame() {
        lastSelection2 = 0;
        setScreen(91, 0);
        choiceA = 0;
        awaySelection = 40;
        cursorX = 0;
        cursorY = 2;
        mode = 2;
        choiceState = 0;
    }

    private static void startNewGame(boolean quickStart) {
        lastSelection2 = saveData[0];
        setScreen(91, 0);
        if (quickStart) {
            choiceA = Actor.randomInRange(1, 11);
            // Rerolls until the two picks differ. The range must hold at least two values, or this
            // loop never ends.
            do {
                awaySelection = Actor.randomInRange(1, 11);
            } while (awaySelection == choiceA);
            cursorX = 0;
            cursorY = 0;
            saveData[5] = 2;
            loadSave(true);
        } else {
            choiceA = Actor.randomInRange(1, 51);
            if (choiceA <= 40) {
                choiceA = Actor.randomInRange(15, 26);
                do {
                    awaySelection = Actor.randomInRange(1, 41);
                } while (awaySelection == choiceA);
            } else {
                choiceA = Actor.randomInRange(44, 48);
                do {
                    awaySelection = Actor.randomInRange(41, 51);
                } while (awaySelection == choiceA);
            }
            cursorX = Actor.randomInRange(0, 3);
            cursorY = Actor.randomInRange(0, 3);
            // Under these saveData[64] conditions, a cursorY of 1 is replaced by an even value, so
            // it is never kept.
            if (cursorY == 1 && (saveData[64] == 0 || saveData[64] < 6 && cursorX < 2 || saveData[64] < 11 && cursorX == 0)) {
                cursorY = Actor.randomInRange(0, 2) * 2;
            }
        }
        mode = 32;
        // Values 2 and 3 are rerolled, so only entries 0 and 1 set timeLeft. Higher picks set
        // fadeSpeed from the second half of timeOptions.
        do {
            difficulty = Actor.randomInRange(0, 6);
        } while (difficulty == 2 || difficulty == 3);
        if (difficulty <= 3) {
            timeLeft = timeOptions[difficulty];
        } else {
            fadeSpeed = timeOptions[difficulty];
        }
        choiceState = -1;
        hasChanged = false;
    }

    private static void handleKeys() {
        int count = getCellUnsigned(nameMode, 5);
        int slot;
        // slot and action are read before any cursor move below, so a select handled in this call
        // acts on the row that was under the cursor on entry.
        int action = getCellUnsigned(slot = nameMode + cursorIndex + 1, 4);
        if (isKeyPressed(65538)) {
            if (nameMode == 24) {
                // Screen 24 clamps at the ends instead of wrapping, and it scrolls a window of 6
                // rows through firstVisible.
                if (++cursorIndex == count) {
                    cursorIndex = count - 1;
                }
                int pad = 0;
                // Without compactMode row 4 is hidden, so the cursor steps over it and pad
                // accounts for the gap. firstVisible also never rests on 4.
                if (!compactMode) {
                    pad = cursorIndex >= 4 ? 1 : 0;
                    if (cursorIndex == 4) {
                        cursorIndex++;
                    }
                }
                if (cursorIndex - firstVisible - pad >= 6) {
                    firstVisible++;
                    if (!compactMode && firstVisible == 4) {
                        firstVisible++;
                    }
                }
            } else {
                // Adding count before the modulo keeps the operand non-negative. Count must be
                // above zero, or % throws ArithmeticException. Example: cursor 4 of 5 gives
                // (4+1+5)%5 = 0.
                cursorIndex = (cursorIndex + 1 + count) % count;
            }
            // Rows whose kind + 28 is 41 are stepped over while gameOver is set. Rows at 40 are
            // stepped over by one more move, or two while gameOver.
            if (gameOver && getCellUnsigned(nameMode + cursorIndex + 1, 0) + 28 == 41) {
                cursorIndex = (cursorIndex + 1 + count) % count;
            } else if ((compactMode || getCellUnsigned(nameMode + cursorIndex + 1, 0) + 28 != 32) && getCellUnsigned(nameMode + cursorIndex + 1, 0) + 28 == 40) {
                cursorIndex = (cursorIndex + 1 + count) % count;
                if (gameOver) {
                    cursorIndex = (cursorIndex + 1 + count) % count;
                }
            }
            clearKeys();
        }
        if (isKeyPressed(1025)) {
            if (nameMode == 24) {
                if (--cursorIndex < 0) {
                    cursorIndex = 0;
                }
                int pad = 0;
                if (!compactMode) {
                    pad = cursorIndex > 4 ? 1 : 0;
                    if (cursorIndex == 4) {
                        cursorIndex--;
                    }
                }
                if (firstVisible - pad > cursorIndex) {
                    firstVisible--;
                    if (!compactMode && firstVisible == 4) {
                        firstVisible--;
                    }
                }
            } else {
                // Java's % keeps the sign of the left operand, so count is added first. Cursor 0
                // of 5 gives (0-1+5)%5 = 4 instead of -1.
                cursorIndex = (cursorIndex - 1 + count) % count;
            }
            if (gameOver && getCellUnsigned(nameMode + cursorIndex + 1, 0) + 28 == 41) {
                cursorIndex = (cursorIndex - 1 + count) % count;
            }
            if (getCellUnsigned(nameMode + cursorIndex + 1, 0) + 28 == 40) {
                cursorIndex = (cursorIndex - 1 + count) % count;
            }
            clearKeys();
        }
        if (isKeyPressed(2105360)) {
            pendingInput = 2105360;
            if (nameMode == 24) {
                lastSelection = cursorIndex;
            }
            clearKeys();
        }
        if (isKeyPressed(1048576)) {
            pendingInput = 1048576;
            if (nameMode == 24) {
                lastSelection = cursorIndex;
            }
            clearKeys();
        }
        // Select: the row's column 4 picks the action. 1 opens the submenu named in column 5, 2
        // runs the command code in column 5, and 3 cycles an option.
        if (pendingInput == 2105360) {
            pendingInput = 0;
            switch (action) {
                case 1: {
                    delay2 = 86;
                    int target = getCellUnsigned(slot, 5);
                    int pad = 0;
                    // The target remembers this screen and cursor in its columns 3 and 4 before it
                    // opens. setScreen itself then puts the cursor at 0.
                    setCell(target, 3, nameMode);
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
                            listIndex = 0;
                            confirmStep = 0;
                            break;
                        case 1:
                            if (saveData[5] == 0) {
                                resetPending();
                                setScreen(79, 0);
                                delay2 = 81;
                                confirmed = true;
                                hasChanged = false;
                            } else {
                                startNewGame(saveData[5] == 1);
                            }
                            break;
                        case 2:
                            resetPending();
                            gameState = 8;
                            listIndex = 1;
                            firstFrame = true;
                            confirmStep = 0;
                            delay2 = 90;
                            break;
                        case 5:
                            setScreen(46, 0);
                            break;
                        case 6:
                            setScreen(85, 0);
                            break;
                        case 7:
                            resetPending();
                            gameState = 17;
                            selectedRow = 0;
                            confirmStep = 0;
                            mode = 1;
                            cursorRow3 = 0;
                            cursorX = 0;
                            cursorY = 0;
                            selectedSlot = 0;
                            choiceA = Actor.randomInRange(0, 12);
                            awaySelection = Actor.randomInRange(0, 12);
                            choiceState = -1;
                            hasChanged = false;
                            rowGroup = 0;
                            break;
                        case 8:
                            resetPending();
                            gameState = 26;
                            delay2 = -1;
                            confirmStep = 0;
                            break;
                        case 9:
                            resetNewGame();
                            hasChanged = false;
                            confirmed = false;
                            break;
                        case 10: {
                            drawBackdrop(graphics, 0, 0, 128, 149);
                            int[] colors = menuColorsB;
                            int y0 = 0;
                            int unusedInt = 0;
                            // gradient of 8-pixel strips, mirrored around the middle
                            for (int step = 0; step < 18; step++) {
                                graphics.setColor(colors[step < 9 ? step : 17 - step]);
                                // Strips cover rows 0 to 135 in 8 px steps. The last one fills the
                                // remaining 149 - 136 = 13 px.
                                if (step < 17) {
                                    fillStrip(0, y0, 128, 8);
                                } else {
                                    fillStrip(0, y0, 128, 149 - y0);
                                }
                                y0 += 8;
                            }
                            drawBanner(141);
                            saveData[6] = 0;
                            checkSaveSlots();
                            gameState = 31;
                            menuRow2 = 1;
                            cursorStep = -1;
                            moveMenuRow(menuRow2);
                            loadSave(true);
                            resetPending();
                            break;
                        }
                        case 11:
                            resetPending();
                            gameState = 25;
                            delay2 = 558;
                            confirmStep = 0;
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
        if (pendingInput == 1048576) {
            pendingInput = 0;
            applyChoice(false);
            int next;
            // Back opens the parent stored in column 3 with the cursor at 0. A value of 0 or a
            // negative signed byte leaves the screen as it is.
            if ((next = getCell(nameMode, 3)) > 0) {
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
        int cell = nameMode + 1 + cursorIndex;
        if (apply) {
            switch (cell) {
                case 36:
                case 42:
                    saveData[1] = (byte) getCellUnsigned(cell, 6);
                    loadSave(true);
                    setCell(36, 6, saveData[1]);
                    setCell(42, 6, saveData[1]);
                    if (saveData[1] == 1) {
                        requestSound(3);
                    } else if (saveData[1] == 0) {
                        resetPending();
                    }
                    break;
                case 37:
                case 43:
                    saveData[2] = (byte) getCellUnsigned(cell, 6);
                    if (saveData[2] == 1) {
                        vibrate();
                    }
                    loadSave(true);
                    setCell(37, 6, saveData[2]);
                    setCell(43, 6, saveData[2]);
                    break;
                case 39:
                    saveData[0] = (byte) getCellUnsigned(39, 6);
                    loadSave(true);
                    break;
                case 41:
                    if (mode == 16) {
                        gameState = 10;
                    } else {
                        gameState = 5;
                    }
                    gameOver = false;
                    clearKeys();
                    // A sound parked in pendingResume is requested once, then the slot is reset to
                    // -1.
                    if (pendingResume >= 0) {
                        requestSound(pendingResume);
                        pendingResume = -1;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (nameMode == 40) {
            if (mode == 16) {
                gameState = 10;
            } else {
                gameState = 5;
            }
            gameOver = false;
            if (pendingResume >= 0) {
                requestSound(pendingResume);
                pendingResume = -1;
                return;
            } else {
                return;
            }
        }
        if (nameMode == 35) {
            resetPending();
            setCell(39, 6, saveData[0]);
            setCell(36, 6, saveData[1]);
            setCell(37, 6, saveData[2]);
            return;
        }
    }

    private static void sortItemsByKey() {
        // Entries 0-7 are units, 8-11 buildings and 12 the cursor, matching the array length of
        // 13.
        for (int i = 0; i < activeIndices.length; i++) {
            activeIndices[i] = i;
            sortKeys[i] = i < 8 ? units[i].depth : i < 12 ? buildings[i - 8].depth : cursor.depth;
        }
        // Exchange sort into ascending depth. Because it also swaps on equal keys, items with the
        // same depth do not keep their index order.
        for (int i = 0; i < activeIndices.length - 1; i++) {
            int key = sortKeys[activeIndices[i]];
            for (int j = i + 1; j < activeIndices.length; j++) {
                if (key >= sortKeys[activeIndices[j]]) {
                    // swap without a temporary
                    activeIndices[i] = activeIndices[i] + activeIndices[j];
                    activeIndices[j] = activeIndices[i] - activeIndices[j];
                    activeIndices[i] = activeIndices[i] - activeIndices[j];
                    key = sortKeys[activeIndices[i]];
                }
            }
        }
    }
}
