import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    // line height of each font
    public static final int[] optionGlyphs = {10, 11, 9};

    // sprite sheet index of each font
    public static final int[] fontSprites = {12, 22, 24};

    public static boolean drawLabel = true;
    public static boolean showCursorHint = false;
    public static Graphics graphics;

    static byte[] scratch;
    static int clipX;
    static int clipY;
    public static Display display = null;
    public static boolean running;
    public static long frameTick;
    public static int keysHeld;
    public static int counter;
    public static int cursorIndex2;
    public static int keysState;
    public static int charIndex;
    public static int cursorY;
    public static int softKeys;
    public static int holdCount;
    public static SpriteSheet[] sprites;
    public static boolean firstRun = true;
    // map size in tiles
    static int mapWidth;
    static int mapHeight;
    static Unit[] units;
    static Actor activePopup;
    static Actor[] buildings;
    static Cursor cursor;
    static int awaySelection;
    static int choiceA;
    public static short[] pathData = new short[3120];
    public static short[] spriteData = new short[650];
    public static short[] tileBuffer = new short[130];
    public static boolean moving = false;
    public static int defaultLives = lives;
    public static boolean cameraLocked;
    public static int cameraTarget;
    public static short[] mapData = new short[1560];
    static String[] strings;
    public static int nameMode;
    public static int cursorIndex;
    static int textWidth;
    static int messageIndex;
    public static int lastUnit;
    static boolean hasPlayer;
    static boolean hasBackdrop;
    static short[] cachedY;
    static int choiceState;
    static int endResult;
    static boolean gameOverPending;
    public static int actionCount;
    public static boolean bonusActive;
    // tile range currently held in the background buffer
    static int tileLeft;
    static int tileTop;
    static int tileRight;
    static int tileBottom;
    public static short boardTop = 16;
    public static short boardHeight = 133;
    /**
     * This is ceil(133 / 8) = 17 rows.
     */
    static short rowCount = (short) ((boardHeight + 8 - 1) / 8);
    public static boolean introDone;
    public static Image bgImage2;
    public static Image fgImage;
    public static int colsA;
    public static int colsB;
    /**
     * There is one spare row, (17 + 1) * 8 = 144 px. Both the rows and the 136 px of columns wrap.
     */
    static int bufferHeight = (rowCount + 1) * 8;
    static Image buffer2;
    public static Graphics bufferGraphics;
    static boolean highlightText;
    static int dialogTimerA;
    static int dialogTimerB;
    static int dialogTimerC;
    static int dialogTimerD;
    static boolean hasPending;
    static int activeTimeline;
    static int[] glyphTable;
    public static String emptyLabel;
    public static String[] labels = new String[4];
    static byte[] saveData;

    private static void updateCamera() {
        if (!cameraLocked) {

            int scrolling = 0;
            int focusX = (cursor.posX >> 8);
            int focusY = (cursor.posY >> 8);
            int focusH = (cursor.speed >> 8);
            int focusDy = 0;
            if (cursor.hasUnit()) {
                focusX = (units[cursor.unitIndex].posX >> 8);
                focusY = (units[cursor.unitIndex].posY >> 8);
                focusH = (units[cursor.unitIndex].velX >> 8);
                focusDy = (units[cursor.unitIndex].velY >> 8);
                // Units 3 and 7 are tracked at a fixed speed of 10, whatever their velocity.
                if (((cursor.unitIndex == 3)) || ((cursor.unitIndex == 7))) {
                    focusH = (10);
                } else if (bonusActive) {
                    if ((focusX < (220))) {
                        scrolling = (1);
                    }
                }
            }
            // Once lastUnit is 0 or more it counts frames. From frame 15 the camera follows
            // Cursor.focusUnit, or the fixed point (220, 106) when that is not a unit from 0 to 7,
            // and scrolling stays forced on.
            if (lastUnit >= (0)) {
                lastUnit++;
                if (lastUnit >= (15)) {
                    if (((Cursor.focusUnit) >= (0)) && ((Cursor.focusUnit) <= (7))) {
                        focusX = (units[Cursor.focusUnit].posX >> 8);
                        focusY = (units[Cursor.focusUnit].posY >> 8);
                        focusH = (units[Cursor.focusUnit].velX >> 8);
                        focusDy = (units[Cursor.focusUnit].velY >> 8);
                    } else {
                        focusX = (220);
                        focusY = (106);
                        focusH = (2);
                    }
                    // This happens only on the frame the count reaches 15; 64 is half of the 128
                    // px view.
                    if (lastUnit == (15)) {
                        // jump the camera close to the focus point first
                        clipX = (focusX - (64));
                        clipY = (focusY - (74));
                    }
                }
                scrolling = (1);
            }
            // The tracking speed is the magnitude of the focus speed, or 2 when the focus is
            // still. The camera then moves step + 2 pixels per frame.
            int step = (focusH < 0) ? -focusH : ((focusH == (0)) ? (2) : (focusH));
            // The margin is 43 normally. In bonus mode it is 24 while scrolling and 0 otherwise.
            int margin = (bonusActive) ? ((scrolling != (0)) ? (24) : (0)) : (43);
            // clipX is kept within focusX - 33 - margin to focusX - 28 - margin. With margin 43
            // and focusX 200 that range is 124 to 129, and a camera at 100 with step 2 closes in 4
            // px per frame.
            if (clipX > focusX - (28) - margin) {
                if (clipX - (focusX - (28) - margin) > step + (2)) {
                    clipX -= (step) + (2);
                } else {
                    clipX = (focusX - (28) - margin);
                }
            } else if (clipX < focusX - (33) - margin) {
                if ((focusX - (33) - margin) - clipX > step + (2)) {
                    clipX += (step) + (2);
                } else {
                    clipX = (focusX - (33) - margin);
                }
            }
            // A focus with no vertical speed snaps clipY into focusY - 109 to focusY - 80. A
            // moving focus instead shifts clipY by its own vertical speed, but only while the
            // camera has not yet passed the band edge it is heading for.
            if (focusDy == (0)) {
                if (clipY > focusY - (80)) {
                    clipY = (focusY - (80));
                } else if (clipY < focusY - (109)) {
                    clipY = (focusY - (109));
                }
            } else {
                if (((clipY > focusY - (109)) && (focusDy < (0))) ||
                    ((clipY < focusY - (80)) && (focusDy > (0))))
                {
                    clipY += (focusDy);
                }
            }
            // This keeps the 128 x 133 view inside the map; 149 - 16 is the board height below the
            // top bar.
            if (clipX < (0)) {
                clipX = (0);
            } else {
                if (clipX > (mapWidth * 8 - 128)) {
                    clipX = (mapWidth * 8 - 128);
                }
            }
            if (clipY < (0)) {
                clipY = (0);
            } else {
                if (clipY > (mapHeight * 8 - 149 + 16)) {
                    clipY = (mapHeight * 8 - 149 + 16);
                }
            }

            // record the camera and the actor animations of this frame
            if (moving) {
                // Each frame is one packed short: clipX / 2 in bits 0-8 and clipY / 2 from bit 9
                // up. defaultLives is the frame slot and must stay below 130, the length of
                // tileBuffer.
                tileBuffer[defaultLives] = ((short) ((clipX) >> 1));
                tileBuffer[defaultLives] |= ((clipY) >> 1) << 9;
                // mapData holds four blocks of 390 shorts, one per building, with frame n at
                // offset n * 3; building 2 on frame 5 lands at 780 + 15 = 795. The state is in the
                // low byte and the animation frame in the high byte.
                mapData[defaultLives * 3] = ((short) ((buildings[0].state) | ((buildings[0].frame) << 8)));
                mapData[390 + defaultLives * 3] = ((short) ((buildings[1].state) | ((buildings[1].frame) << 8)));
                mapData[780 + defaultLives * 3] = ((short) ((buildings[2].state) | ((buildings[2].frame) << 8)));
                mapData[1170 + defaultLives * 3] = ((short) ((buildings[3].state) | ((buildings[3].frame) << 8)));
            }
        } else {
            // play back a recorded frame
            clipX = ((tileBuffer[cameraTarget] & 0x1ff) << 1);
            clipY = (((((int) tileBuffer[cameraTarget]) << 1) >> 9)); // arithmetic (sign-preserving) shift
            buildings[0].state = (mapData[cameraTarget * 3] & 0xFF);
            buildings[1].state = (mapData[390 + cameraTarget * 3] & 0xFF);
            buildings[2].state = (mapData[780 + cameraTarget * 3] & 0xFF);
            buildings[3].state = (mapData[1170 + cameraTarget * 3] & 0xFF);
            buildings[0].frame = ((mapData[cameraTarget * 3] >> 8) & 0xFF);
            buildings[1].frame = ((mapData[390 + cameraTarget * 3] >> 8) & 0xFF);
            buildings[2].frame = ((mapData[780 + cameraTarget * 3] >> 8) & 0xFF);
            buildings[3].frame = ((mapData[1170 + cameraTarget * 3] >> 8) & 0xFF);
        }
    }

    private static void drawBackground(int x, int y) {
        // camera position in tiles
        int cellX;
        // The view is 128 px (16 tiles), but 17 columns, cellX to cellX + 16 inclusive, are kept
        // so a part-tile scroll still has its right column drawn.
        int cellXEnd = (cellX = ((x) >> 3)) + 16;
        int cellY;
        int cellYEnd = (cellY = ((y) >> 3)) + rowCount;

        // redraw the whole buffer when forced or when the camera jumped too far
        if (introDone || (tileLeft > cellX ? tileLeft - cellX : cellX - tileLeft) > 17 || (tileTop > cellY ? tileTop - cellY : cellY - tileTop) > boardHeight / 8 + 1) {
            introDone = (false);
            tileLeft = (cellX);
            tileTop = (cellY);
            tileRight = (cellXEnd);
            tileBottom = (cellYEnd);
            redrawTiles(cellX, cellY, cellXEnd, cellYEnd);
        }
        // draw only the newly uncovered columns
        if (tileLeft != (cellX)) {
            int from;
            int to;
            if (tileLeft < (cellX)) {
                from = tileRight + (1);
                to = cellXEnd;
            } else {
                from = (cellX);
                to = tileLeft - (1);
            }
            redrawTiles(from, cellY, to, cellYEnd);
            tileLeft = (cellX);
            tileRight = (cellXEnd);
        }
        // draw only the newly uncovered rows
        if (tileTop != (cellY)) {
            int from;
            int to;
            if (tileTop < (cellY)) {
                from = tileBottom + (1);
                to = cellYEnd;
            } else {
                from = (cellY);
                to = tileTop - (1);
            }
            redrawTiles(cellX, from, cellXEnd, to);
            tileTop = (cellY);
            tileBottom = (cellYEnd);
        }
        // the buffer wraps around, so the visible area may be split into up to 4 parts
        int sx = (x) % 136;
        // With bufferHeight 144, y = 20 gives sy = 20 and ey = 153 % 144 = 9, so the view wraps
        // after 124 rows and its last 9 rows come from the top of the buffer.
        int sy = (y) % bufferHeight;
        int ex = ((x + 128) % 136);
        int ey = (y + boardHeight) % bufferHeight;
        if (ex > (sx)) {
            if (ey > (sy)) {
                drawTileClip(sx, sy, 128, boardHeight, 0, boardTop);
            } else {
                drawTileClip(sx, sy, 128, boardHeight - ey, 0, boardTop);
                drawTileClip(sx, 0, 128, ey, 0, boardTop + boardHeight - ey);
            }
        } else {
            if (ey > (sy)) {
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
        int py = ((top) << 3) % bufferHeight;
        for (int row = top; row <= bottom; row++) {
            int px = ((left) << 3) % 136;
            for (int col = left; col <= right; col++) {
                int idx;
                // skip tiles outside the map
                if (col >= 0 && col < mapWidth && row >= (0) && row < (mapHeight)) {
                    idx = ((row * mapWidth + col) << 1);
                } else {
                    idx = (-1);
                }
                // Cells outside the map are not drawn, so that part of the buffer keeps whatever
                // it held before.
                if (idx >= (0)) {
                    // 12-bit tile index plus flip and sheet flags
                    int cellValue = (((scratch[idx + 1] & 0xFF) | ((scratch[idx] & 0xF) << 8)));
                    int flipH = (scratch[idx] & 0x80);
                    int flipV = (scratch[idx] & 0x40);
                    int useA = (((scratch[idx] & 0x20) == (0)) ? (1) : (0));
                    // The division binds before the shift: with 16 columns, tile 37 comes from
                    // srcX = 5 * 8 = 40 and srcY = 2 * 8 = 16.
                    int srcY = (cellValue / (useA != 0 ? colsA : colsB) << 3);
                    int srcX = (cellValue % (useA != 0 ? colsA : colsB) << 3);
                    int drawFlags = 0;
                    // These are Sprite transforms: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180 (a
                    // vertical flip), and both together make 3, TRANS_ROT180.
                    if (flipH != (0)) {
                        drawFlags = (2);
                    }
                    if (flipV != (0)) {
                        drawFlags |= (1);
                    }
                    bufferGraphics.setClip(px, py, 8, 8);
                    Image image = (useA != 0 ? bgImage2 : fgImage);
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
        drawImageAt(buffer2, destX - srcX, destY - srcY);
    }

    private static void fillBackdrop(int bgColor, int borderColor, int x, int y, int w, int h) {
        // Earlier draws leave the clip narrowed, so the whole 128 x 149 screen is opened first. A
        // colour of -1 skips that part.
        setClipRect(graphics, 0, 0, 128, 149);
        if (bgColor != (-1)) {
            graphics.setColor(bgColor);
            graphics.fillRect(x, y, w, h);
        }
        if (borderColor != (-1)) {
            graphics.setColor(borderColor);
            // The border runs along the row above y and the row at y + h.
            drawLine(x, y - (1), x + w, y - (1));
            drawLine(x, y + h, x + w, y + h);
            drawLine(x, y - (1), x, y + h);
            drawLine(x + w, y - (1), x + w, y + h);
        }
    }

    private static void setClipRect(final Graphics g, final int p1, final int p2, final int p3, final int p4) {
        g.setClip(p1, p2, p3, p4);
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

    private static void drawNameHint(boolean simple, int first, int second) {
        if (simple) {
            if (first > (0)) {
                // Soft-key labels sit one font-0 line above the bottom, at y = 149 - 10 + 2 = 141;
                // the right label is right-aligned at x 127. Ids of 0 or less draw nothing.
                layoutText(strings[first], 127, 149 - optionGlyphs[(0)] + 2, 0x20);
            }
            if (second > (0)) {
                layoutText(strings[second], 1, 149 - optionGlyphs[(0)] + 2, 0);
            }
        } else {
            // Here the ids come from table columns 2 and 3 and are offset into strings by 73. A
            // negative id means no label.
            int id1 = getCell(nameMode + (1) + cursorIndex, 2);
            int id2 = getCell(nameMode + (1) + cursorIndex, 3);
            if (id1 >= (0)) {
                layoutText(strings[73 + (id1)], 127, 149 - optionGlyphs[(0)] + 2, 0x20);
            }
            if (id2 >= (0)) {
                layoutText(strings[73 + (id2)], 1, 149 - optionGlyphs[(0)] + 2, 0);
            }
        }

    }

    private static void drawScrollingText(String s, int y, int period, int flags) {
        // the text is drawn twice, one period apart, so it scrolls seamlessly
        int offset = (int) (-frameTick % (period / (2))) * (2);
        layoutText(s, offset, y, flags);
        layoutText(s, offset + period, y, flags);
    }

    // position and flags of the string come from glyphTable
    private static void drawStringById(int index) {
        // Each glyphTable entry is two ints. The first holds x in its signed high half and y in
        // its unsigned low half; the second holds the layout flags.
        layoutText(strings[index], glyphTable[index << (1)] >> (16), glyphTable[index << (1)] & (65535), glyphTable[(index << (1)) + (1)]);
    }

    private static void drawStringByIdAt(int index, int slot) {
        // This draws string index with the position and flags stored for slot.
        layoutText(strings[index], glyphTable[slot << (1)] >> (16), glyphTable[slot << (1)] & (65535), glyphTable[(slot << (1)) + (1)]);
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
        int space = ((flags) & ~0xFFFFFF) >> 24 & 0xFF;
        int h = 0;
        if ((flags & 256) == (0)) {
            space = (128);
        } else {
            if ((flags & 512) != (0)) {
                h = 1;
            }
        }
        // a width of 255 turns line breaking off
        int phase = (0x1);
        if (space == (255)) {
            // Without measuring, lineW stays 0, so right and centre alignment anchor the text at
            // x.
            phase = (0);
            end = (strLen);
        }
        boolean elastic = false;
        if ((flags & 2048) != (0)) {
            elastic = true;
        }
        // In dialog paging mode the layout resumes at offset dialogTimerA with colour
        // dialogTimerC.
        if (highlightText) {
            start = end = dialogTimerA;
            colorIndex = dialogTimerC;
        }
        showCursorHint = false;
        int alignMask = flags & ((255) & ~(15));

        int lineHeight = optionGlyphs[align >> 12];
        int fontIndex = fontSprites[align >> 12];
        int lines = 0;
        while (start < strLen) {
            int lineW = 0;
            int r = end + (1);
            int breakW = 0;
            // measure the next line
            while (end < strLen && phase != (0)) {
                char ch = s.charAt(end);
                // '^' ends the line. '|d' (colour) and '$d' (font, or colour in colour-only mode)
                // take two characters each and add no width.
                if (ch == '^') {
                    ++end;
                    break;
                } else if (ch == '|') {
                    end += (2);
                    continue;
                }
                if (ch == '$') {
                    if (!elastic) {
                        fontIndex = fontSprites[s.charAt(end + (1)) - '0'];
                        lineHeight = optionGlyphs[s.charAt(end + (1)) - '0'];
                        if (actionCount != (0) && (24) == fontIndex) {
                            colorIndex = (2);
                        }
                    } else {
                        colorIndex = (s.charAt(end + (1)) - '0' == 0 ? (1) : (0));
                    }
                    end += (2);
                    continue;
                }
                int charW;
                if (ch >= '!' && ch <= 'z') {
                    charW = sprites[fontIndex].getCellX(ch - '!') + (0);
                } else if (ch == 0xa9) {
                    charW = sprites[fontIndex].getCellX(92) + (0);
                } else if (ch == 0xa1) {
                    charW = sprites[fontIndex].getCellX(119) + (0);
                } else if (ch >= 0xbf && ch <= 0xff) {
                    charW = sprites[fontIndex].getCellX(encodedTable[(ch) - (191)]) + (0);
                } else if (ch == '{') {
                    charW = sprites[fontIndex].getCellX(97) + (0);
                } else {
                    // Characters with no glyph count as 3 px, matching the 3 px advance the
                    // drawing loop gives them.
                    charW = 3;
                }
                lineW += charW;
                // Font sprite 24 adds one pixel after every glyph. Measuring and drawing must both
                // add it, or the alignment drifts.
                if ((24) == fontIndex) {
                    lineW++;
                }
                if (lineW <= space) {
                    if (ch == ' ') {
                        char next = 0;
                        if ((end + 1) < strLen) {
                            next = s.charAt(end + (1));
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
                    if (end > (0)) {
                        ++end;
                    }
                    // the line is too long: break it at the last break point
                    if (breakW > (0)) {
                        lineW = breakW;
                        end = r + (1);
                    }
                    showCursorHint = true;
                    break;
                }
                ++end;
            }
            if (maxWidth < lineW) {
                maxWidth = lineW;
            }
            if (h != (0)) {
                // The backdrop width uses textWidth, which is written only when a layout finishes,
                // so it holds the width of the previous completed call.
                fillBackdrop(0, -1, 0, y - (2), textWidth + (x) + 8, 10);
            }
            int startX;
            if (alignMask == (0x20)) {
                // right alignment
                startX = (x - lineW);
            } else if (alignMask == (0x10)) {
                // center alignment
                startX = (x - lineW / 2);
            } else {
                startX = (x);
            }
            int k;
            for (k = start; k < end; ++k) {
                int code = s.charAt(k);
                if (code == ('^')) {
                    break;
                } else if (code == ('|')) {
                    colorIndex = s.charAt(k + (1)) - '0';
                    ++k;
                    continue;
                } else if (code == ('$')) {
                    ++k;
                    continue;
                }


                if (code < 0x80) {
                    if ((code >= '!') && (code <= 'z')) {
                        code -= '!';
                    } else if (code == (123)) {
                        code = (97);
                    } else {
                        startX += 3;
                        if ((24) == fontIndex) {
                            startX++;
                        }
                        continue;
                    }
                } else if (code == 0xa9) {
                    code = (92);
                } else if (code == 0xa1) {
                    code = (119);
                } else if (code >= 0xbf && code <= 0xff) {
                    code = encodedTable[(code) - (191)];
                }
                // lines outside the screen are neither drawn nor advanced
                if (y < -lineHeight || y > (149) + lineHeight) {
                    continue;
                }
                // Glyphs left of the screen are skipped but still advance, which lets scrolling
                // text start at a negative x.
                if (startX >= (0)) {
                    if (drawLabel) {
                        sprites[fontIndex].drawAnimation(graphics, code, startX, y, 0, 0, 0, colorIndex, -1);
                    }
                }
                startX += sprites[fontIndex].getCellX(code) + (0);
                if ((24) == fontIndex) {
                    startX++;
                }
            }
            start = end;
            y += lineHeight;
            lines++;
            if (highlightText) {
                // A page holds 5 lines while a choice is open and no game over is pending.
                // Otherwise it holds 3 lines with a player and 2 without.
                int maxLines = choiceState != -1 && !gameOverPending ? (5) : (hasPlayer ? (3) : (2));
                if (start >= strLen) {
                    dialogTimerB = end;
                    hasPending = true;
                }
                if (lines == maxLines) {
                    dialogTimerB = end;
                    dialogTimerD = (colorIndex);
                    // Returning here leaves textWidth unchanged.
                    return lines;
                }
            }
        }
        textWidth = (maxWidth);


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
                    replacement = messageIndex < (4) ? labels[messageIndex] : strings[messageIndex];
                } else if (code <= 9) {
                    int idx = code == (8) ? choiceA : awaySelection;
                    // A selection of 0 shows emptyLabel, and selection n maps to strings[236 + n].
                    if (idx == (0)) {
                        replacement = emptyLabel;
                    } else {
                        replacement = strings[237 + idx - (1)];
                    }
                } else if (code == (17)) {
                    replacement = strings[237 + saveData[73] + (40)];
                } else {
                    replacement = strings[318 + (saveData[64] == (1) ? (5) : ((saveData[64] == (6) ? (4) : (3))))];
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
        highlightText = false;
    }

    private static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    private static void drawDialogBox() {
        if (activePopup.state == 2) {
            activePopup.setState(3, activePopup.facing);
        }
        // cachedY holds six shorts per timeline entry: 1 is the text id, and 3 and 4 are the
        // speaker position.
        short x = cachedY[activeTimeline * 6 + 3];
        short y = cachedY[activeTimeline * 6 + 4];

        int posX;
        int iconFlip = 0;
        // A speaker in the left half of the 128 px screen gets the box on the left. Otherwise the
        // box starts at 46, so its 80 px end at 126, and the icon is mirrored.
        if (x < (64)) {
            posX = (0);
        } else {
            posX = 46;
            iconFlip = (1);
        }

        int posY = y - 30 + 3;
        graphics.setColor(0);
        drawRoundRect(posX, posY, 80, 30, 3, 3);
        graphics.setColor(0x776777);
        drawRoundRect(posX + (1), posY + (1), 78, 28, 3, 3);

        sprites[11].drawAnimation(graphics, 38, x, y, iconFlip, 0, 0, 0, -1);
        highlightText = true;
        // 0x48002000 means a 72 px line width and font 2, without the wrap bit, which
        // drawLocalizedText adds. The stored text id is 3 above its strings index.
        drawLocalizedText(cachedY[activeTimeline * 6 + 1] - (3), posX + 3, posY + 6, 0x48002000);
        // advance to the next page of the text after a delay
        if (endResult++ > 40) {
            if (!hasPending) {
                dialogTimerA = dialogTimerB;
                dialogTimerC = dialogTimerD;
            } else {
                // On the last page the paging state is cleared and the popup steps from state 6 to
                // 7, or from 7 back to 2.
                dialogTimerD = dialogTimerC = dialogTimerB = dialogTimerA = (0);
                hasBackdrop = false;
                hasPending = false;
                if (activePopup.state == (6)) {
                    activePopup.setState(7, activePopup.facing);
                } else if (activePopup.state == (7)) {
                    activePopup.setState(2, activePopup.facing);
                }
            }
            endResult = (0);
        }
    }

    public static boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int mask) {
        if ((counter & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyReleased(int mask) {
        if ((cursorIndex2 & mask) != 0) {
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
        softKeys = keyToMask(keyCode);
        cursorY |= softKeys;
        holdCount = (0);
        // remember whether the arrow keys or the number-pad directions are in use
        if ((softKeys & 0xF) != (0)) {
            firstRun = (true);
        } else if ((softKeys & 0x15400) != (0)) {
            firstRun = (false);
        }
        checkCheatCode();

    }


}
