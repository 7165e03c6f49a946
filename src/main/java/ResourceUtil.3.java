import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceUtil extends Canvas implements Runnable {
    public static int gameState = 0;
    public static Graphics graphics;
    public static Display display = null;
    public static boolean running;
    public static boolean loaded = false;
    public static long frameTick;
    public static int counter;
    public static int keysState;
    public static int charIndex;
    public static int cursorX;
    public static int energy2;
    public static int softKeys;
    public static int holdCount;
    public static Random random = new Random();
    public static SpriteSheet[] sprites;

    // Per chapter two entries of {string table index of the tile image, its length in bytes}.
    public static final int[] pairTable = {
            47, 5427, 48, 5826, 49, 4908, 50, 11882, 51, 6264, 52, 12625
    };
    public static int chapter;
    public static int variant;
    public static int selectedSlot;
    public static boolean firstRun = true;
    static int dialogStep;
    static int menuRow;
    static int menuColumn;
    static byte[] scratch;
    static int clipY;
    static Unit[] units;
    static Actor[] enemies;
    static long slideTicks;
    static Cursor cursor;
    static int choice;
    static Image imageA;
    static Image imageB;
    static Image imageC;
    static int confirmStep;
    static int awaySelection;
    static int choiceA;
    static boolean confirmed;
    static int mode;
    static int confirmChoice = 0;
    public static int progress = 0;
    public static int bonus = 0;
    public static boolean firstFrame2 = true;
    static int delay;
    static int scrollDir = -1;
    static int skipRows;
    static int playerScore;
    static int enemyScore;
    static int bestIndex;
    static short[][] gridData = new short[8][4];
    static byte[] tempBuffer;
    public static int menuSelection = 0;
    static String[] strings;
    public static boolean firstFrame = true;
    static int delay2;
    static int textWidth;
    public static short[] counters;
    static int noteCount;
    public static int[][] notes;
    public static int firstRow = 0;
    public static int effectFrame = -1;
    public static int rowSpan = 3;
    public static int fadeColor = 0x00FF00;
    public static int closingFrames = -1;
    static int messageIndex;
    public static int difficulty;
    public static int currentTeam = 0;
    public static int teamHome = 1;
    public static int teamAway = 2;
    static int choiceState;
    static int anchorX;
    static int anchorY;
    static int prevX;
    static int prevY;
    public static short tileWidth = 16;
    public static short boardHeight = 133;
    /**
     * Rows of 8 pixels, rounded up: (133 + 7) / 8 = 17. The buffer gets one extra row, (17 + 1) *
     * 8 = 144 pixels.
     */
    static short rowCount = (short) ((boardHeight + 8 - 1) / 8);
    public static Image bgImage2;
    public static Image fgImage;
    public static int colsA;
    public static int colsB;
    static int bufferHeight = (rowCount + 1) * 8;
    static Image buffer2;
    public static Graphics bufferGraphics;
    public static final int[] optionGlyphs = {10, 11, 9};
    public static boolean drawLabel = true;
    public static byte[][] portraits;
    public static String emptyLabel;
    public static String[] labels = new String[4];
    static byte[] saveData;

    private static void drawStatsPanel() {
        fillRect(0x5A1900, -1, 0, 105, 128, 24);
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
            if (effectFrame >= 0) {
                drawSpriteFrame(11, 22, effectFrame, 64, 179, 0, -1);
                effectFrame++;
                // The effect plays once through animation 22 of sheet 11, and -1 stops it.
                if (effectFrame >= sprites[11].getKind(22)) {
                    effectFrame = -1;
                }
            }
            for (int row = firstRow; row < notes.length; row++) {
                // A note with flag 1 gets a highlight box rowSpan * 8 pixels wide. A negative
                // frame index marks a note with no sprite.
                if (notes[row][2] == 1) {
                    if (notes[row][0] >= 0) {
                        graphics.setColor(0xCC6644);
                        drawBlock(notes[row][1] + 9, 111, rowSpan * 8, 12, 9, 9);
                        graphics.setColor(0xFE9966);
                        drawBlock(notes[row][1] + 12, 114, rowSpan * 8 - 6, 6, 9, 9);
                    } else if (holdCount > 0 && holdCount <= 6) {
                        fillBand(graphics, 48, 105, 100, 60);
                        // The two rectangles swap colours each frame, so the bar flashes while
                        // holdCount is between 1 and 6.
                        graphics.setColor((frameTick % 2) == 1L ? 0xCC6644 : 0xFE9966);
                        drawBlock(44, 111, rowSpan * 8 + notes[row][1] + 9 - 44, 12, 9, 9);
                        graphics.setColor((frameTick % 2) == 0L ? 0xCC6644 : 0xFE9966);
                        drawBlock(47, 114, rowSpan * 8 - 6 + notes[row][1] + 12 - 47, 6, 9, 9);
                        fillBand(graphics, 0, 0, 128, 149);
                    }
                }
                if (notes[row][0] >= 0) {
                    drawSpriteFrame(11, notes[row][0], frameTick, notes[row][1], 110, 0, -1);
                }
            }
            drawSpriteFrame(11, 21, frameTick, 64, 179, 0, -1);
        } else if (closingFrames > 0) {
            // The panel is repainted in fadeColor on every other frame until closingFrames runs
            // out.
            if (closingFrames % 2 == 0) {
                fillRect(fadeColor, -1, 0, 105, 128, 24);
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
            closingFrames--;
        }
        int bandOffset = 0;
        // While the bar is still catching up, every even frame shifts both palette lookups by 5 to
        // pick the flashing colours. Palette arrays must hold entries up to index 9 for
        // emptyColors and 7 for filledColors.
        if (bonus != progress && frameTick % 2 == 0) {
            bandOffset = 5;
        }
        // Bonus eases toward progress by a fifth of the gap per frame and snaps once within 5.
        // Going from 0 to 100 it reads 20, 36, 48 and so on.
        if (progress - bonus > -5 && progress - bonus < 5) {
            bonus = progress;
        } else {
            bonus += (progress - bonus) / 5;
        }
        fillRect(0x000000, 0xFFFFFF, 32, 9, 63, 5);
        fillRect(Palette.emptyColors[4 + bandOffset], -1, 34, 10, 60, 3);
        // The bar is 60 pixels for 0 to 100, split into three coloured segments. With bonus 50,
        // each of the first two is (50 / 3) * 60 / 100 = 9, and the last takes 30 - 18 = 12, which
        // absorbs the rounding so the segments always sum to bonus * 60 / 100.
        int leftSegment = (bonus / 3) * 60 / 100;
        for (int seg = 0; seg < 3; seg++) {
            if (seg == 2) {
                fillRect(Palette.filledColors[seg + bandOffset], -1, 34 + seg * leftSegment, 10, bonus * 60 / 100 - 2 * leftSegment, 3);
            } else {
                fillRect(Palette.filledColors[seg + bandOffset], -1, 34 + seg * leftSegment, 10, leftSegment, 3);
            }
        }
        // The empty part starts where the filled part ends and uses the same three-segment split
        // of the remaining 100 - bonus.
        int rightSegment = ((100 - bonus) / 3) * 60 / 100;
        for (int seg = 0; seg < 3; seg++) {
            if (seg == 2) {
                fillRect(Palette.emptyColors[seg + bandOffset], -1, 34 + (bonus * 60 / 100 + seg * rightSegment), 10, (100 - bonus) * 60 / 100 - 2 * rightSegment, 3);
            } else {
                fillRect(Palette.emptyColors[seg + bandOffset], -1, 34 + (bonus * 60 / 100 + seg * rightSegment), 10, rightSegment, 3);
            }
        }
        drawSpriteFrame(11, 26, frameTick, 34 + bonus * 60 / 100, 12, 0, -1);
    }

    private static void loadTitleImages() {
        // The first call only blanks the screen and returns, so one black frame is shown before
        // the blocking load on the next call.
        if (firstFrame2) {
            firstFrame2 = false;
            fillRect(0x000000, -1, 0, 0, 128, 149);
            return;
        }
        try {
            loadSave(false);
            loadSave(true);
            loadStrings();
            imageA = Image.createImage(strings[45]);
            imageB = Image.createImage(strings[46]);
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
            if (confirmStep != 0) {
                if (confirmStep == 1) {
                    stopSound(3);
                    sprites = new SpriteSheet[34];
                    sprites[12] = new SpriteSheet(readChunk(openResource(strings[18]), 0), 0);
                    sprites[12].loadImages(strings[18], 3);
                    sprites[22] = new SpriteSheet(readChunk(openResource(strings[28]), 0), 0);
                    sprites[22].loadImages(strings[28], 1);
                    sprites[24] = new SpriteSheet(readChunk(openResource(strings[30]), 0), 0);
                    sprites[24].loadImages(strings[30], 3);
                } else if (confirmStep == 2) {
                    initSprites();
                    loadPackedData();
                    imageC = Image.createImage("/splash.png");
                }
            }
            // An exception skips this increment, so a failing step is retried on the next call
            // rather than skipped.
            confirmStep++;
        } catch (Exception ex) {
        }
    }

    private static void showMainMenu() {
        fillRect(0x000000, -1, 0, 0, 128, 149);
        showItem(133);
        drawHeader(true, 73, 76);
        if (isKeyHeld(2105360)) {
            gameState = 29;
            frameTick = 0;
            // The first key set stores 1 and asks for sound 0, and the second stores 0. Both
            // restart frameTick in state 29.
            saveData[1] = 1;
            requestSound(0);
        } else if (isKeyHeld(1048576)) {
            gameState = 29;
            saveData[1] = 0;
            frameTick = 0;
        }
        collectGarbage();
    }

    private static void runSplashAnimation() {
        int originX = (128 - imageB.getWidth()) >> 1;
        int originY = (149 - imageB.getHeight()) >> 1;
        fillRect(0x000000, -1, 0, 0, 128, 149);
        // Frames 0 to 15 flicker the first image, 16 to 19 stay black, and 20 to 39 show the
        // second image while loading steps 0 to 2 run. Frames 40 to 51 wave it out, and frame 52
        // hands over to state 2.
        if (delay < 16) {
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
            for (int row = 0; row < imageB.getHeight(); row += 2) {
                fillBand(graphics, originX + shakeX, originY + row + shakeY, 140, 1);
                drawImage(imageB, originX + shakeX, originY + shakeY);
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
                fillBand(graphics, 0, 0, 128, 149);
                drawLine(sparkX, sparkY, sparkX + sparkDx, sparkY + sparkDy);
                if (shakeFlag == 1) {
                    drawLine(sparkX + sparkDx, sparkY + sparkDy,
                            sparkX + sparkDx + sparkW, sparkY + sparkDy + sparkH);
                }
            }
        } else if (delay >= 20) {
            if (delay < 40) {
                drawImage(imageA, originX, originY);
                if (confirmStep < 3) {
                    advanceLoading();
                }
            } else if (delay < 48) {
                int slide = 0;
                scrollDir = -1;
                for (int row = 0; row < imageA.getHeight(); row++) {
                    fillBand(graphics, originX + slide * (delay - 40) / 5, originY + row, 140, 1);
                    drawImage(imageA, originX + slide * (delay - 40) / 5, originY);
                    // slide swings between -9 and 9 down the rows. The offset grows with (delay -
                    // 40) / 5, so the wave strengthens over the phase.
                    if ((slide += scrollDir) <= -9) {
                        scrollDir = 1;
                    }
                    if (slide >= 9) {
                        scrollDir = -1;
                    }
                }
            } else if (delay < 52) {
                int slide = 0;
                scrollDir = -1;
                for (int row = 0; row < imageA.getHeight(); row++) {
                    if ((slide += scrollDir) <= -9) {
                        scrollDir = 1;
                    }
                    if (slide >= 9) {
                        scrollDir = -1;
                    }
                    if ((row < skipRows) || (row > 36 - skipRows)) {
                        // skipRows is static and never reset here, so the hidden band keeps
                        // widening across frames 48 to 51.
                        skipRows += 3;
                    } else {
                        fillBand(graphics, originX + slide * (delay - 48) * 20, originY + row, 140, 1);
                        drawImage(imageA, originX + slide * (delay - 48) * 20, originY);
                    }
                }
            } else if (delay == 52) {
                imageA = null;
                imageB = null;
                // Releases the splash images and resets confirmStep so the next loading sequence
                // starts from step 0.
                confirmStep = 0;
                gameState = 2;
            }
        }
        delay++;
    }

    private static int waitKey(int skipKey) {
        int key = 0;
        do {
            key = Actor.randomBetween(225, 232);
        } while ((key == 226) || (key == 230) || (key == skipKey));
        return key;
    }

    private static void drawStatusText() {
        // Nothing is drawn unless choiceState is -1.
        if (choiceState != -1) {
            return;
        }
        if (mode == 32) {
            drawString(strings[165], 5, 20, 8192);
            showItem(180);
            showItem(181);
            if (difficulty <= 3) {
                showItem(182);
            } else {
                showItemPair(183, 182);
            }
            showItemPair(58 + difficulty, 58);
            drawString(strings[94], 5, 50, 8192);
            showItemPair(55 + saveData[0], 55);
            return;
        }
        if (mode <= 4) {
            fillRect(0x000000, -1, 0, 0, 128, optionGlyphs[0] + 7);
            drawString(strings[217], 64, 5, 16);
            drawString("" + ". " + strings[playerScore], 10, 35, 1677732096);
        } else if (mode == 16) {
            fillRect(0x000000, -1, 0, 0, 128, optionGlyphs[0] + 7);
            drawString(strings[217], 64, 5, 16);
            drawString(strings[184], 10, 35, 1677732096);
        }
    }

    private static void runLoadingSequence() {
        if (confirmStep == 0) {
            // Both picks index the string table and are shown in the status text for modes up to
            // 4.
            playerScore = waitKey(-1);
            enemyScore = waitKey(playerScore);
            releaseSprite(13);
            releaseSprite(25);
            releaseSprite(26);
            sprites[12].images[2] = null;
        }
        fillRect(0x5B2109, -1, 0, 0, 128, 149);
        drawStatusText();
        fillRect(0x000000, -1, 0, 120, 128, 24);
        // Steps 0 to 15 each run on their own frame and advance at the bottom. Step 16 advances
        // itself, and steps 17 and 18 only advance and clear keys, so a key held during loading
        // cannot pass the prompt at once. The method waits at 19 for input.
        if (confirmStep < 16) {
            showItem(141);
            fillRect(-1, 0xFFFFFF, 10, 134, 108, 5);
            // The bar shows the step about to run, up to 15 * 7 = 105 pixels inside the 108-pixel
            // frame at x 10.
            fillRect(0xFF7F00, -1, 12, 135, confirmStep * 7, 3);
            drawSpriteFrame(22, 0, frameTick, 12 + confirmStep * 7 - 6, 133, 0, -1);
        }
        collectGarbage();
        if (confirmStep != 0) {
            if (confirmStep == 1) {
                collectGarbage();
                tileWidth = 16;
                boardHeight = 133;
                rowCount = (short) ((boardHeight + 8 - 1) / 8);
                if (mode == 16) {
                    tileWidth = 0;
                    // In mode 16 the board uses the full 149-pixel height with no tile offset,
                    // giving 19 rows and a 160-pixel buffer.
                    boardHeight = 149;
                    rowCount = (short) ((boardHeight + 8 - 1) / 8);
                }
                bufferHeight = (rowCount + 1) * 8;
                buffer2 = Image.createImage(136, bufferHeight);
                bufferGraphics = buffer2.getGraphics();
            } else if (confirmStep == 2) {
                try {
                    collectGarbage();
                    // Chapter c reads its background from pair 2c of pairTable and its foreground
                    // from pair 2c+1. For chapter 0 that is pairTable[0]/[1] = string 47 with 5427
                    // bytes, and for chapter 2 it is pairTable[8]/[9] = string 51 with 6264 bytes.
                    // Only chapters 0 to 2 fit the table.
                    DataInputStream stream = openResource(strings[pairTable[chapter * 2 * 2]]);
                    byte[] data = new byte[pairTable[chapter * 2 * 2 + 1]];
                    stream.read(data, 0, data.length);
                    closeQuietly(stream);
                    bgImage2 = buildImage(data, variant);
                    colsA = bgImage2.getWidth() / 8;
                } catch (Exception ex) {
                }
            } else if (confirmStep == 3) {
                try {
                    collectGarbage();
                    DataInputStream stream = openResource(strings[pairTable[(chapter * 2 + 1) * 2]]);
                    byte[] data = new byte[pairTable[(chapter * 2 + 1) * 2 + 1]];
                    stream.read(data, 0, data.length);
                    closeQuietly(stream);
                    fgImage = buildImage(data, variant);
                    colsB = fgImage.getWidth() / 8;
                    prevX = -1;
                    anchorX = -1;
                    prevY = -1;
                    anchorY = -1;
                } catch (Exception ex) {
                }
            } else if (confirmStep == 4) {
                collectGarbage();
                enemies = new Actor[9];
                enemies[0] = new Actor(14, 0);
                byte[] data = readChunk(openResource(strings[40 + chapter]), 0);
                int pos = 0;
                menuRow = readBeUShort(data, pos);
                pos += 2;
                menuColumn = readBeUShort(data, pos);
                pos += 2;
                // The chunk begins with two big-endian unsigned shorts, then menuRow * menuColumn
                // two-byte cells from offset 4. A 10 by 20 grid copies 400 bytes.
                scratch = new byte[menuRow * menuColumn * 2];
                System.arraycopy(data, 4, scratch, 0, scratch.length);
            } else if (confirmStep == 5) {
                collectGarbage();
                sprites[1] = new SpriteSheet(readChunk(openResource(strings[7]), 0), 3);
            } else if (confirmStep == 6) {
                collectGarbage();
                sprites[1].columns = 4;
                sprites[1].buildImages(0, 172, 186, -1, false);
            } else if (confirmStep == 7) {
                collectGarbage();
                sprites[1].applyRemap(1, portraits[0], false);
                sprites[1].applyRemap(2, portraits[1], false);
                sprites[1].applyRemap(3, portraits[2], false);
                // The portrait tables are consumed by the three remaps above and dropped here, so
                // this step cannot run a second time.
                portraits = (byte[][]) null;
                choice = Actor.randomBetween(-1, 1);
                sprites[0] = new SpriteSheet(readChunk(openResource(strings[6]), 0), 1);
                // With choice -1, frames 0 to 7 are built unmodified. Otherwise frames 8 to 15 are
                // built and remapped with chunk choice + 1.
                if (choice == -1) {
                    sprites[0].buildImages(0, 0, 7, -1, false);
                } else {
                    sprites[0].buildImages(0, 8, 15, -1, false);
                    sprites[0].applyRemap(1,
                            readChunk(openResource(strings[6]), choice + 1), true);
                }
                sprites[0].buildImages(0, 16, -1, -1, true);
                sprites[1].copyImages(0, sprites[1].frameCount - 4,
                        sprites[1].frameCount - 1, 0);
                sprites[1].buildImages(1, 0, -2, 0, false);
                sprites[1].buildImages(2, 0, -2, 0, false);
                sprites[1].buildImages(3, 0, -2, 0, false);
            } else if (confirmStep == 8) {
                collectGarbage();
                drawSlotPanel(choiceA, true);
            } else if (confirmStep == 9) {
                collectGarbage();
                drawLowerPanel(true);
            } else if (confirmStep == 10) {
                collectGarbage();
                drawSlotPanel(awaySelection, false);
            } else if (confirmStep == 11) {
                collectGarbage();
                drawLowerPanel(false);
            } else if (confirmStep == 12) {
                collectGarbage();
                sprites[11] = new SpriteSheet(readChunk(openResource(strings[17]), 0), 0);
                sprites[11].loadImages(strings[17], 1);
                createStageObjects();
            } else if (confirmStep == 13) {
                collectGarbage();
                sprites[14] = new SpriteSheet(readChunk(openResource(strings[20]), 0), 0);
                sprites[14].loadImages(strings[20], 1);
                if (mode != 16) {
                    sprites[21] = new SpriteSheet(readChunk(openResource(strings[27]), 0), 0);
                    sprites[21].loadImages(strings[27], 1);
                }
                sprites[25] = new SpriteSheet(readChunk(openResource(strings[31]), 0), 0);
                // Slot 0 takes its index from saveData[74]. Any other slot n uses index n - 1. The
                // same mapping is used when drawing on the result screen.
                int firstIndex = (choiceA == 0) ? saveData[74] : (choiceA - 1);
                sprites[25].buildImages(0, firstIndex, firstIndex, -1, false);
                int secondIndex = (awaySelection == 0) ? saveData[74] : (awaySelection - 1);
                sprites[25].buildImages(0, secondIndex, secondIndex, -1, true);
                collectGarbage();
            } else if (confirmStep == 14) {
                collectGarbage();
                enemies[1] = new Actor(23, 0);
                sprites[23] = new SpriteSheet(readChunk(openResource(strings[29]), 0), 0);
                sprites[23].buildImages(0, 0, -1, -1, true);
                collectGarbage();
                units = new Unit[8];
                for (int i = 0; i < 8; i++) {
                    units[i] = new Unit(1, 0);
                }
                // Runs after all eight units exist.
                resetGame();
            } else if (confirmStep == 15) {
                collectGarbage();
                loadAssets();
            } else if (confirmStep == 16) {
                collectGarbage();
                createBall();
                if (mode == 16) {
                    loadStageState();
                } else if (choiceState == -1) {
                    units[0].state = 2;
                    units[0].active = true;
                    units[0].setAction(1, units[0].facing);
                    cursor.setMode(1);
                    Cursor current = cursor;
                    cursor.scrollX = 0;
                    current.scrollY = 0;
                } else if (choiceState == 0) {
                    loadStageLayout();
                }
                if (mode == 16) {
                    stopSound(2);
                }
                collectGarbage();
                firstFrame = true;
                clearKeys();
                // Steps from 16 up are not advanced by the shared increment at the bottom, so this
                // step moves itself to 17.
                confirmStep++;
            } else if (confirmStep < 19) {
                confirmStep++;
                clearKeys();
            }
        }
        collectGarbage();
        if (confirmStep < 16) {
            playSfx(confirmStep);
            confirmStep++;
        } else {
            if (frameTick % 6 < 3) {
                drawString(strings[161], 64, 129, 16);
            }
            if (confirmStep == 19 && isKeyHeld(8208)) {
                if (mode == 16) {
                    gameState = 10;
                } else {
                    gameState = 5;
                }
            }
        }
    }

    private static void chooseBestSlot() {
        int start = 0;
        int end = 3;
        if (currentTeam == teamHome) {
            start = 4;
            end = 7;
        } else if (currentTeam == teamAway) {
            if (counters[0] == 0) {
                if (gridData[3][0] > 0 || gridData[7][0] > 0) {
                    // If either team's fourth-slot value is positive, that slot wins outright,
                    // with slot 3 taking a tie. end = 0 then skips the scan.
                    start = gridData[3][0] >= gridData[7][0] ? 3 : 7;
                    end = 0;
                } else {
                    end = 7;
                }
            } else {
                gridData[3][0] = 0;
                end = 7;
            }
        }
        bestIndex = start;
        // Slots are compared on column 0, then 1, 2 and 3 in turn. On a full tie the earlier slot
        // keeps the place.
        for (int slot = start + 1; slot < end; slot++) {
            if (gridData[slot][0] > gridData[bestIndex][0]) {
                bestIndex = slot;
            } else if (gridData[slot][0] == gridData[bestIndex][0]) {
                if (gridData[slot][1] > gridData[bestIndex][1]) {
                    bestIndex = slot;
                } else if (gridData[slot][1] == gridData[bestIndex][1]) {
                    if (gridData[slot][2] > gridData[bestIndex][2]) {
                        bestIndex = slot;
                    } else if (gridData[slot][2] == gridData[bestIndex][2]
                            && gridData[slot][3] > gridData[bestIndex][3]) {
                        bestIndex = slot;
                    }
                }
            }
        }
        Cursor.highlight(bestIndex, false);
    }

    private static void drawResultScreen() {
        delay2 = 176;
        drawScreenBody(false);
        drawLabel = false;
        if (bestIndex < 4) {
            drawString(choiceA == 0 ? emptyLabel : strings[237 + choiceA - 1],
                    54, 29, 8192);
            drawLabel = true;
            drawString(choiceA == 0 ? emptyLabel : strings[237 + choiceA - 1],
                    64 - (textWidth + 4 + 11) / 2 + 4 + 11, 29, 8192);
            fillRect(0x000000, -1,
                    64 - (textWidth + 4 + 11) / 2 + 2, 27, 11, 8);
            sprites[25].drawFrame(graphics,
                    (choiceA == 0) ? saveData[74] : (choiceA - 1),
                    64 - (textWidth + 4 + 11) / 2, 25, 0, 0, -1);
        } else {
            drawString(awaySelection == 0 ? emptyLabel : strings[237 + awaySelection - 1],
                    54, 29, 8192);
            drawLabel = true;
            drawString(awaySelection == 0 ? emptyLabel : strings[237 + awaySelection - 1],
                    64 - (textWidth + 4 + 11) / 2 + 4 + 11, 29, 8192);
            fillRect(0x000000, -1,
                    64 - (textWidth + 4 + 11) / 2 + 2, 27, 11, 8);
            sprites[25].drawFrame(graphics,
                    (awaySelection == 0) ? saveData[74] : (awaySelection - 1),
                    64 - (textWidth + 4 + 11) / 2, 25, 0, 0, -1);
        }
        // Indices below 4 come from labels, and the rest from the string table.
        drawString((messageIndex < 4) ? labels[messageIndex] : strings[messageIndex], 64, 37, 16);
        drawSpriteFrame(13, 2, slideTicks, 64, 49, 0, -1);
        // The fourth slot of each side shows a single figure under a different heading.
        if (bestIndex % 4 == 3) {
            drawString(strings[177], 25, 73, 8192);
        } else {
            drawString(strings[167], 25, 73, 8192);
        }
        drawString("" + gridData[bestIndex][0], 103, 73, 8225);
        if (bestIndex % 4 != 3) {
            drawString(strings[168], 25, 85, 8192);
            drawString("" + gridData[bestIndex][1], 103, 85, 8225);
            drawString(strings[171], 25, 97, 8192);
            drawString("" + gridData[bestIndex][2], 103, 97, 8225);
            drawString(strings[170], 25, 109, 8192);
            drawString("" + gridData[bestIndex][3], 103, 109, 8225);
        }
        if (isKeyHeld(2105360)) {
            if ((saveData[64] == 1) || (saveData[64] == 6)
                    || (saveData[64] == 11)) {
                gameState = 32;
            } else if ((mode & 0x21) != 0) {
                setScreen(24, 0);
            } else if (mode == 4) {
                if ((saveData[20] == 3) || (saveData[20] == 8)
                        || (saveData[20] == 13)) {
                    gameState = 20;
                    confirmChoice = 0;
                } else {
                    setScreen(76, 0);
                }
            }
            clearKeys();
        }
        // The animation stops on its last frame instead of looping.
        if (slideTicks < sprites[13].getKind(2) - 1) {
            slideTicks++;
        }
        drawHeader(true, 74, -1);
    }

    private static void drawShopScreen() {
        int imageIndex = 0;
        if (saveData[64] == 1) {
            imageIndex = 2;
        } else if (saveData[64] == 6) {
            imageIndex = 1;
        }
        delay2 = (mode == 32) ? 81 : ((mode == 1) ? 82 : 83);
        drawScreenBody(false);
        // The sheet is built on the first frame only, which returns early behind the loading item.
        // Leaving releases it, so each visit reloads it.
        if (sprites[26] == null) {
            showItem(141);
            sprites[26] = new SpriteSheet(readChunk(openResource(strings[32]), 0), 0);
            // Only frame imageIndex is built, into image imageIndex * 2 + 1, and that same pair is
            // drawn below.
            sprites[26].buildImages(imageIndex * 2 + 1, imageIndex, imageIndex, -1, true);
            clearKeys();
            dialogStep = 1;
            return;
        }
        drawPanel(615, 64, 45, 1979711760);
        fillRect(0x000000, -1, 33, 93, 63, 31);
        sprites[26].drawAnimation(graphics, imageIndex, 64, 96, 0, 0, 0, imageIndex * 2 + 1, -1);
        if (isKeyHeld(2105360)) {
            if ((mode & 0x21) != 0) {
                setScreen(24, 0);
            } else if (mode == 4) {
                if ((saveData[20] == 3) || (saveData[20] == 8)
                        || (saveData[20] == 13)) {
                    gameState = 20;
                    confirmChoice = 0;
                } else {
                    setScreen(76, 0);
                }
            }
            releaseSprite(26);
            clearKeys();
        }
        drawHeader(true, 74, -1);
    }

}
