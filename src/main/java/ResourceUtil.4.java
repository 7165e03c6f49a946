import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ResourceUtil extends Canvas implements Runnable {
    public static int state = 0;
    public static Graphics graphics;
    public static Display display = null;
    public static boolean running;
    public static boolean paused = false;
    public static boolean suspended = false;
    public static long frameCount;
    public static int lastKeyState;
    public static int lastKeyCode;
    public static int keyHoldFrames;
    public static Sprite[] sprites;
    public static String appName;
    public static String appVersion;
    static String statusText = null;
    static int substate;
    static int scrollX;
    static int scrollY;
    static byte[] levelData;
    static int selection;
    static int menuTop;
    static int menuCount;
    static long stateStartTime;
    static short[] matchStats;
    static int awayTeam;
    static int homeTeam;
    static int selectingSide;
    static int teamGroup;
    static byte[] teamData = null;
    static byte[] savedAttributes;
    static int bufferSize = 38144;
    static String[] texts;
    public static int menuId;
    public static int menuIndex;
    static int backgroundId;
    public static String customTeamName;
    public static String[] pageTitles = new String[4];
    static byte[] settings;
    static boolean modified;
    public static int editPage;
    public static byte[][] teamAttributes;
    public static int editRow;
    public static final int[][] attributeIndices;
    public static final int[][] attributeLabels;

    private static void updateMatchStats() {
        backgroundId = 166;
        drawBackground(false);
        drawText(texts[329], 10, 20, 8192);
        drawText(texts[178], 118, 20, 8224);
        int index = 0;
        // Away row 8 is derived so that both row-8 values always sum to 100.
        matchStats[17] = (short) (100 - matchStats[8]);
        for (int row = 0; row < 9; row++) {
            drawText(texts[167 + row], 64, 35 + row * 10, 8208);
            int homeHighlight = 0;
            // Only the strictly larger value is highlighted; equal values get neither.
            if (matchStats[0 + row] > matchStats[9 + row]) {
                homeHighlight = 1;
            }
            drawText(new StringBuffer().append("").append(matchStats[0 + row]).toString(), 10, 35 + row * 10, 8192 + homeHighlight);
            int awayHighlight = 0;
            if (matchStats[9 + row] > matchStats[0 + row]) {
                awayHighlight = 1;
            }
            drawText(new StringBuffer().append("").append(matchStats[9 + row]).toString(), 118, 35 + row * 10, 8224 + awayHighlight);
        }
        // Confirm leads to state 22 with a fresh timer and substate 1.
        if (isKeyPressed(2105360)) {
            state = 22;
            stateStartTime = 0L;
            substate = 1;
        }
        drawSoftKeys(true, 74, -1);
    }

    private static void updateTeamSelect() {
        if (teamData == null) {
            byte[] resource = unpackResource(loadResource(texts[44]), 73);
            teamData = new byte[412];
            // 412 bytes = 4 header bytes + 51 teams * 8. Each team holds four 2-byte stats; see
            // the offset 4 + team*8 + stat*2 below.
            System.arraycopy(resource, 0, teamData, 0, teamData.length);
        }
        int index = 0;
        int selected;
        if (selectingSide == 0) {
            selected = homeTeam;
        } else {
            selected = awayTeam;
        }
        // 51 once the custom club (index 50) is unlocked
        int teamLimit = settings[17] == 0 ? 50 : 51;
        backgroundId = 82;
        drawBackground(false);
        drawRect(0, -1, 33, 41, 13, 10);
        drawRect(0, -1, 86, 41, 13, 10);
        if (selectingSide == 0) {
            drawRect(5945869, -1, 31, 39, 13, 10);
            drawRect(6048337, -1, 84, 39, 13, 10);
        } else {
            drawRect(6048337, -1, 31, 39, 13, 10);
            drawRect(5945869, -1, 84, 39, 13, 10);
        }
        for (int row = 0; row < 4; row++) {
            drawRect(0, -1, 32, 55 + 6 * row + 1, 20, 3);
        }
        for (int row = 0; row < 4; row++) {
            drawRect(0, -1, 85, 55 + 6 * row + 1, 20, 3);
        }
        String[] statLetters = {"A", "D", "S", "C"};
        for (int row = 0; row < 4; row++) {
            drawText(statLetters[row], 27, 55 + 6 * row, 8192);
        }
        for (int row = 0; row < 4; row++) {
            drawText(statLetters[row], 80, 55 + 6 * row, 8192);
        }
        for (int row = 0; row < 4; row++) {
            // A stat of 30 fills the 20-pixel bar; 15 draws 10 pixels.
            drawRect(65280, -1, 32, 55 + 6 * row + 1, readValue(teamData, 4 + homeTeam * 8 + row * 2) * 20 / 30, 3);
        }
        for (int row = 0; row < 4; row++) {
            drawRect(65280, -1, 85, 55 + 6 * row + 1, readValue(teamData, 4 + awayTeam * 8 + row * 2) * 20 / 30, 3);
        }
        // The custom club (50) uses the badge frame chosen in the kit editor (settings[74],
        // 52..59) and its own name instead of a text entry.
        int homeIcon = homeTeam == 50 ? (int) settings[74] : homeTeam;
        sprites[25].drawFrame(graphics, homeIcon, 32, 40, 0, 0, -1);
        drawText(homeTeam == 50 ? customTeamName : texts[237 + homeIcon], 47, 32, 8224);
        drawText(texts[179], 64, 42, 16);
        int awayIcon = awayTeam == 50 ? (int) settings[74] : awayTeam;
        sprites[25].drawFrame(graphics, awayIcon, 85, 40, 0, 0, -1);
        drawText(awayTeam == 50 ? customTeamName : texts[237 + awayIcon], 85, 32, 8192);
        drawRect(5183488, -1, 17, 100, 94, 27);
        sprites[25].paintFrame(graphics, teamGroup, 64, 104, 0, 0, 0, 0, -1);
        sprites[13].paintFrame(graphics, 1, 10, 106, 0, 0, 0, 0, -1);
        sprites[13].paintFrame(graphics, 2, 118, 106, 0, 0, 0, 0, -1);
        if (settings[17] != 0 && teamGroup == 3) {
            sprites[25].drawFrame(graphics, settings[74], 81, 104, 0, 0, -1);
        }
        if (selected == 50) {
            drawText("Club", 17, 92, 0);
            drawRect(-1, frameCount % 10L < 5L ? 65280 : 16777215, 80, 104, 12, 8);
        } else if (selected >= 40) {
            drawText("Nation", 17, 92, 0);
            drawRect(-1, frameCount % 10L < 5L ? 65280 : 16777215, 20 + (selected - 40) % 6 * 15, 104 + (selected - 40) / 6 * 11, 12, 8);
        } else if (selected >= 36 && selected < 40) {
            drawText("Club", 17, 92, 0);
            // Clubs 36-39 and the custom club 50 share one row. 50 sits in the fifth slot, x = 20
            // + 4*15 = 80.
            drawRect(-1, frameCount % 10L < 5L ? 65280 : 16777215, 20 + (selected - 36) % 6 * 15, 104 + (selected - 37) % 12 / 6 * 11, 12, 8);
        } else {
            drawText("Club", 17, 92, 0);
            drawRect(-1, frameCount % 10L < 5L ? 65280 : 16777215, 20 + selected % 6 * 15, 104 + selected % 12 / 6 * 11, 12, 8);
        }
        // 2097152 and 8208 are the two confirm keys; 2105360 elsewhere is their union. Confirming
        // on the home side moves on to the away side.
        if (!isKeyPressed(2097152) && !isKeyPressed(8208)) {
            if (isKeyPressed(1048576)) {
                if (selectingSide == 1) {
                    selectingSide = 0;
                    if (homeTeam == 50) {
                        teamGroup = 3;
                        return;
                    }
                    if (homeTeam >= 40) {
                        teamGroup = 4;
                        return;
                    }
                    teamGroup = homeTeam / 12;
                    return;
                }
                // teamData is dropped here and on leaving, so the next visit reloads it.
                setMenu(24, 0);
                freeSprite(26);
                teamData = null;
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
            if (selectingSide == 0) {
                homeTeam = selected;
            } else {
                awayTeam = selected;
            }
            drawSoftKeys(true, 74, 75);
            return;
        }
        if (selectingSide == 0) {
            selectingSide = 1;
            if (awayTeam == 50) {
                teamGroup = 3;
                return;
            }
            if (awayTeam >= 40) {
                teamGroup = 4;
                return;
            }
            teamGroup = awayTeam / 12;
            return;
        }
        if (homeTeam == 50) {
            homeTeam = 0;
        } else {
            homeTeam++;
        }
        if (awayTeam == 50) {
            awayTeam = 0;
        } else {
            awayTeam++;
        }
        state = 14;
        teamData = null;
    }

    private static void updateAttributeEditor() {
        drawBackground(false);
        // Rows 0-3 are attributes and row 4 is reset. Row 5, the page switcher, exists only when
        // settings[20] is nonzero.
        int rowCount = settings[20] == 0 ? 5 : 6;
        int points = readValue(teamAttributes[editPage], 11);
        drawRect(0, -1, 0, 88, 128, 12);
        if (editRow == 4) {
            drawAnimation(22, 0, frameCount, 3, 90, 0, -1);
        }
        drawText(texts[120], 118, 90, 32 + (editRow == 4 ? frameCount % 6L < 3L ? 0 : 1 : 0));
        if (editRow == 5) {
            drawRect(0, -1, 0, 25, 128, 10);
            sprites[13].paintFrame(graphics, 1, 20, 22, 0, 0, 0, 0, -1);
            sprites[13].paintFrame(graphics, 2, 108, 22, 0, 0, 0, 0, -1);
        }
        drawText(pageTitles[editPage], 64, 27, 16);
        drawRect(0, -1, 0, 40, 128, 43);
        drawSoftKeys(true, 74, 75);
        drawText(new StringBuffer().append(texts[121]).append(" ").append(points).toString(), 64, 103, 16);
        if (settings[20] == 0) {
            if (editPage == 0) {
                drawTitle(new StringBuffer().append(texts[236]).append(" 3/3").toString());
            } else {
                drawTitle(new StringBuffer().append(texts[208]).append("-").append(editPage).append("   3/3").toString());
            }
        } else {
            drawTitle(texts[123]);
        }
        for (int row = 0; row < 4; row++) {
            if (editRow == row) {
                drawRect(10062471, -1, 0, 43 + row * 10 - 1 + 0, 128, 9);
                drawAnimation(22, 0, frameCount, 3, 43 + row * 10 - 0, 0, -1);
            }
            drawText(texts[attributeLabels[editPage][row]], 55, 43 + row * 10 + 1, 8224);
            drawText(new StringBuffer().append("").append(teamAttributes[editPage][attributeIndices[editPage][row]]).append("%").toString(), 165, 43 + row * 10 + 1,
                    8224);
            drawRect(6776679, -1, 65, 43 + row * 10 + 1, 50, 5);
            // Bars are 50 pixels at 100%. The baseline floor is drawn over the current value in a
            // darker colour.
            drawRect(13303627, -1, 65, 43 + row * 10 + 1, teamAttributes[editPage][attributeIndices[editPage][row]] * 50 / 100, 5);
            drawRect(3003136, -1, 65, 43 + row * 10 + 1, settings[82 + editPage * 13 + attributeIndices[editPage][row]] * 50 / 100, 5);
        }
        if (editRow < 5) {
            drawRect(0, -1, 0, 111, 128, 15);
            // Hint text for attribute label L is 210 + L - 114, so label 114 maps to hint 210.
            drawHint(texts[editRow == 4 ? 216 : 210 + attributeLabels[editPage][editRow] - 114], 115, 220, -16768768);
        }
        if (isKeyPressed(8208) && editRow == 4) {
            resetAttributes();
            return;
        }
        if (isKeyPressed(2097152)) {
            // With settings[20] == 0 the editor runs as a step-by-step setup. Confirm stores the
            // page, saves and moves to the next screen.
            if (settings[20] == 0) {
                if (editPage == 0) {
                    storeAttributes(0);
                    // Snapshot of page-0 attributes 3, 5, 6, 7 and 12. The back key in the
                    // custom-team menu restores them, so that menu relies on this running first.
                    savedAttributes = new byte[5];
                    savedAttributes[0] = teamAttributes[0][3];
                    savedAttributes[1] = teamAttributes[0][5];
                    savedAttributes[2] = teamAttributes[0][6];
                    savedAttributes[3] = teamAttributes[0][7];
                    savedAttributes[4] = teamAttributes[0][12];
                    saveData(true);
                    setMenu(81, 0);
                    return;
                }
                if (editPage < 3) {
                    storeAttributes(editPage);
                    saveData(true);
                    editPage++;
                    setMenu(61, 0);
                    return;
                }
                // The last setup page frees the kit sprites 6-9 loaded by the kit editor.
                if (editPage == 3) {
                    storeAttributes(3);
                    freeSprite(6);
                    freeSprite(7);
                    freeSprite(8);
                    freeSprite(9);
                    setMenu(79, 0);
                    // The flag is set before saveData so the unlock is stored. It raises the team
                    // limit to 51 in team select.
                    settings[17] = 1;
                    saveData(true);
                    return;
                }
                editPage++;
                setMenu(62, 0);
                return;
            }
            if (modified) {
                setMenu(94, 0);
                return;
            }
            setMenu(76, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            if (settings[20] == 0) {
                storeAttributes(-1);
                setMenu(62, 0);
                return;
            }
            setMenu(76, 0);
            return;
        }
        if (isKeyPressed(1025)) {
            editRow = (editRow + rowCount - 1) % rowCount;
            return;
        }
        if (isKeyPressed(65538)) {
            editRow = (editRow + 1) % rowCount;
            return;
        }
        // Holding the key repeats the change every second frame
        if ((isKeyHeld(4100) && keyHoldFrames > 6 && keyHoldFrames % 2 == 0 || isKeyPressed(4100)) && editRow < 4) {
            // An attribute can only drop to its floor in settings (82 + page*13 + index). Each
            // step refunds one point into byte 11 of the page.
            if (teamAttributes[editPage][attributeIndices[editPage][editRow]] > settings[82 + editPage * 13 + attributeIndices[editPage][editRow]]) {
                teamAttributes[editPage][attributeIndices[editPage][editRow]]--;
                points++;
                writeValue(teamAttributes[editPage], 11, points);
                modified = true;
                return;
            }
        } else if ((isKeyHeld(16392) && keyHoldFrames > 6 && keyHoldFrames % 2 == 0 || isKeyPressed(16392)) && editRow < 4 && points > 0) {
            if (teamAttributes[editPage][attributeIndices[editPage][editRow]] < 100) {
                teamAttributes[editPage][attributeIndices[editPage][editRow]] = (byte) (teamAttributes[editPage][attributeIndices[editPage][editRow]] + 1);
                points--;
                writeValue(teamAttributes[editPage], 11, points);
                modified = true;
                return;
            }
        } else if (editRow == 5) {
            if (isKeyPressed(4100)) {
                editPage = (editPage + 4 - 1) % 4;
                refreshEditor();
                return;
            }
            if (isKeyPressed(16392)) {
                editPage = (editPage + 1) % 4;
                refreshEditor();
            }
        }
    }

    private static void updateEditorExit() {
        drawBackground(false);
        drawMessage(132);
        drawSoftKeys(false, -1, -1);
        if (isKeyPressed(2105360)) {
            // Confirming here stores page 3 and saves. Backing out returns to the page switcher
            // row on page 0.
            storeAttributes(3);
            // Before state 14 the indices shift up by one: clubs 0..49 become 1..50, and the
            // custom club 50 becomes 0.
            saveData(true);
            setMenu(76, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            setMenu(67, 0);
            editPage = 0;
            editRow = 5;
        }
    }

    private static void randomizeKit() {
        settings[76] = (byte) MathUtil.randomInt(0, 3);
        settings[77] = (byte) MathUtil.randomInt(0, 6);
        settings[79] = (byte) MathUtil.randomInt(0, 2);
        settings[80] = (byte) MathUtil.randomInt(0, 6);
        saveData(true);
        applyShirt();
        applyShorts();
    }

    private static void updateKitEditor() {
        drawBackground(false);
        // The first frame only loads and colours the kit sprites and returns; drawing starts on
        // the next frame.
        if (sprites[6] == null) {
            loadKitSprites();
            applyShirt();
            applyShorts();
            return;
        }
        int itemCount = getItemCount(menuId, 5);
        drawTitle(new StringBuffer().append(texts[207]).append(" 2/2").toString());
        int leftArrowX;
        int rightArrowX;
        int arrowY;
        if (menuIndex <= 1) {
            leftArrowX = 84;
            rightArrowX = 109;
            arrowY = menuIndex == 0 ? 28 : 43;
        } else {
            leftArrowX = 70;
            rightArrowX = 120;
            arrowY = 73;
        }
        drawRect(0, -1, 91, 34, 11, 8);
        drawRect(0, -1, 91, 49, 11, 8);
        sprites[25].drawFrame(graphics, settings[73] + 40, 89, 32, 0, 0, -1);
        sprites[25].drawFrame(graphics, settings[74], 89, 47, 0, 0, -1);
        drawRect(0, -1, 0, 108, 128, 11);
        drawMenu(0);
        if (menuIndex < 6) {
            sprites[13].paintFrame(graphics, 1, leftArrowX, arrowY, 0, 0, 0, 0, -1);
            sprites[13].paintFrame(graphics, 2, rightArrowX, arrowY, 0, 0, 0, 0, -1);
        }
        drawRect(0, -1, 76, 62, 37, 36);
        sprites[13].paintFrame(graphics, 5, 94, 85, 0, 0, 0, 0, -1);
        drawAnimation(6, 0, frameCount, 94, 85, 0, -1);
        if (isKeyPressed(2097152)) {
            // settings[78] always follows settings[77] as (shirt colour + 2) mod 6. randomizeKit
            // does not update it, so it is recomputed here on confirm.
            settings[78] = (byte) ((settings[77] + 2) % 6);
            setMenu(61, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            setMenu(52, 0);
            freeSprite(6);
            freeSprite(7);
            freeSprite(8);
            freeSprite(9);
            return;
        }
        if (isKeyPressed(8208) && menuIndex == 6) {
            randomizeKit();
            return;
        }
        // 20492 is left (4100) or right (16392). Adding the range size before the modulo keeps the
        // result non-negative when stepping down.
        if (isKeyPressed(20492)) {
            int step = isKeyPressed(16392) ? 1 : -1;
            if (menuIndex == 0) {
                settings[73] = (byte) ((settings[73] + 10 + step) % 10);
                return;
            }
            if (menuIndex == 1) {
                // The badge cycles through 52..59. Example: 52 stepped left gives 52 + 7 = 59.
                settings[74] = (byte) (52 + (settings[74] - 52 + 8 + step) % 8);
                return;
            }
            if (menuIndex == 2) {
                settings[76] = (byte) ((settings[76] + 3 + step) % 3);
                applyShirt();
                return;
            }
            if (menuIndex == 3) {
                settings[77] = (byte) ((settings[77] + 6 + step) % 6);
                applyShirt();
                settings[78] = (byte) ((settings[77] + 2) % 6);
                return;
            }
            if (menuIndex == 4) {
                settings[79] = (byte) ((settings[79] + 2 + step) % 2);
                applyShorts();
                return;
            }
            if (menuIndex == 5) {
                settings[80] = (byte) ((settings[80] + 6 + step) % 6);
                applyShorts();
                return;
            }
        } else {
            if (isKeyPressed(1025)) {
                menuIndex = (menuIndex + itemCount - 1) % itemCount;
                return;
            }
            if (isKeyPressed(65538)) {
                menuIndex = (menuIndex + itemCount + 1) % itemCount;
            }
        }
    }

    private static void applyShirt() {
        if (settings[76] == 0) {
            sprites[6].recolor(0, settings[77], 0, 4, -1, false);
            return;
        }
        // Style 0 recolours the base sprite directly. Other styles recolour overlay sprite 7 or 8
        // and copy its palette entries 0..4 into sprite 6, then drop the overlay palette.
        int spriteIndex = 6 + settings[76];
        sprites[spriteIndex].recolor(0, settings[77], 0, -1, -1, false);
        sprites[6].copyPalette(spriteIndex, 0, 4, 0);
        sprites[spriteIndex].paletteData = null;
    }

    private static void applyShorts() {
        if (settings[79] == 0) {
            sprites[6].recolor(0, settings[80], 5, 17, -1, false);
            return;
        }
        // Shorts use palette entries 5..17. Style 1 takes its colours from sprite 9.
        int spriteIndex = 9 + settings[79] - 1;
        sprites[spriteIndex].recolor(0, settings[80], 0, -1, -1, false);
        sprites[6].copyPalette(spriteIndex, 5, 17, 0);
        sprites[spriteIndex].paletteData = null;
    }

    private static void loadKitSprites() {
        drawMessage(141);
        sprites[6] = new Sprite(unpackResource(loadResource(texts[12]), 0), 0);
        // All four kit sprites use palette mode 1 so they can be recoloured. Only the base sprite
        // gets its 0..18 palette set up here.
        sprites[6].paletteMode = 1;
        sprites[6].initPalette(0, 18, -1, -1, false);
        sprites[7] = new Sprite(unpackResource(loadResource(texts[13]), 0), 0);
        sprites[8] = new Sprite(unpackResource(loadResource(texts[14]), 0), 0);
        sprites[7].paletteMode = 1;
        sprites[8].paletteMode = 1;
        sprites[9] = new Sprite(unpackResource(loadResource(texts[15]), 0), 0);
        sprites[9].paletteMode = 1;
    }

    private static void updateCustomTeamMenu() {
        drawBackground(false);
        int itemCount = getItemCount(menuId, 5);
        drawSoftKeys(false, -1, -1);
        drawMenu(0);
        if (isKeyPressed(2105360)) {
            // Item 1 keeps the current custom team and edits from page 1. Any other item reloads
            // the attributes from the resource.
            if (menuIndex == 1) {
                editPage = 1;
                setMenu(61, 0);
                return;
            }
            teamAttributes = new byte[10][13];
            byte[] resource = unpackResource(loadResource(texts[44]), 0);
            // Each team skips a 2-byte field, then reads 2-byte values. The offset is advanced
            // before reading, so the first value is at 38. Teams 2-4 read 10 attributes, the
            // others 8.
            int offset = 34;
            for (int team = 0; team < 10; team++) {
                offset += 2;
                for (int attribute = 0; attribute < 10; attribute++) {
                    if (team >= 2 && team <= 4 || attribute < 8) {
                        byte[] attributes = teamAttributes[team];
                        offset += 2;
                        attributes[attribute] = (byte) readShort(resource, offset);
                    }
                }
            }
            setMenu(84, 0);
            return;
        }
        if (isKeyPressed(1048576)) {
            setMenu(67, 0);
            storeAttributes(-1);
            teamAttributes[0][3] = savedAttributes[0];
            teamAttributes[0][5] = savedAttributes[1];
            teamAttributes[0][6] = savedAttributes[2];
            teamAttributes[0][7] = savedAttributes[3];
            teamAttributes[0][12] = savedAttributes[4];
            // These are the page-0 floors of the same five attributes: 82 + 0*13 + 3 = 85, 5 gives
            // 87, 6 gives 88, 7 gives 89, 12 gives 94.
            settings[85] = 35;
            settings[87] = 35;
            settings[88] = 35;
            settings[89] = 35;
            settings[94] = 10;
            editPage = 0;
            return;
        }
        if (isKeyPressed(1025)) {
            menuIndex = (menuIndex + itemCount - 1) % itemCount;
            return;
        }
        if (isKeyPressed(65538)) {
            menuIndex = (menuIndex + itemCount + 1) % itemCount;
        }
    }
}
