import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * All game state lives in static fields shared by the update methods. Each update method draws one
 * frame, reads input once and switches screens through setState.
 */
public final class ResourceUtil extends Canvas implements Runnable {
    // x/y pairs of the team markers on the tournament map
    public static final short[] levelData2 = {48, 42, 53, 45, 20, 65, 52, 39, 19, 71, 46, 44, 46, 37, 55, 62, 119, 46, 7, 42};
    public static int gameState = 0;
    public static Graphics graphics;
    public static Display display = null;
    public static boolean running;
    public static boolean resumeRequest = false;
    public static boolean paused = false;
    public static long currentTime;
    public static long frameTick;
    public static int keyStates;
    public static int keysPressed;
    public static int keysReleased;
    public static int keyRepeat;
    public static int lastKeyCode;
    public static int keyHoldTime;
    public static int screenWidth;
    public static int screenHeight;
    public static SpriteSheet[] sprites;
    public static int fieldType;
    public static int weatherType;
    public static int fieldOption;
    static int loadStep;
    static int cameraX;
    static int cameraY;
    static int shakeX;
    static int shakeY;
    static Unit[] units;
    static Actor[] enemies;
    static Actor activePopup;
    static Actor[] buildings;
    static Cursor cursor;
    static int pauseMenuType;
    static int confirmStep;
    static int activeUnit = 0;
    static int awayTeam;
    static int homeTeam;
    static int teamSelectStep;
    static int homeGroup;
    static boolean fromTournament;
    static boolean canResume;
    static int matchMode;
    static byte[] teamInfo = null;
    static int tournamentStep = 0;
    static int[] teamCodesFlip = {0, 1, 4, 5, 0};
    static final byte[] groupOpponents = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
    static int resultStep = 0;
    public static int effectAnim;
    public static int trainingStep;
    public static int trainingTeam = 0;
    public static boolean hintsDisabled;
    public static short[] tileData = new short[1560];
    static String[] texts;
    public static int menuSelection;
    public static boolean inMatch;
    public static boolean redrawPending = true;
    static int menuWidth;
    static int textWidth;
    public static int[] drawOrder = new int[13];
    public static int[] powerMeters;
    static int stateParam;
    public static long timeLimit;
    public static int limitOption;
    // first four: time limits in ms, last four: goal limits
    public static final int[] limitValues = {180000, 300000, 420000, 600000, 3, 5, 10, 15};
    public static int goalLimit = 5;
    public static int homeScore = 0;
    public static int awayScore = 0;
    static boolean showPopup;
    static int setPieceState;
    static boolean resumeMatch;
    public static int celebrationUnit = -1;
    public static int resumeCountdown;
    public static int letterboxTimer;
    public static final int[] textOffsets = {10, 11, 9};
    public static int pendingAction = -1;
    public static String playerName;
    public static int difficulty;
    static byte[] gameData;
    static boolean recordsLoaded;
    public static int recordIndex;
    public static byte[][] records;
    public static int optionRow;

    private static void updatePauseMenu() {
        if (!inMatch) {
            drawMenuBackground(inMatch);
            drawText(texts[136], 64, 59, 16);
            drawSoftKeys(true, 73, 76);
        } else {
            // The match frame behind the menu is redrawn only once per request, from the camera
            // position plus the shake offset.
            if (redrawPending) {
                redrawPending = false;
                updateCamera(cameraX + shakeX, cameraY + shakeY);
                drawMatch(false);
                if (matchMode != 16) {
                    drawHud();
                }
                if (confirmStep == 0) {
                    fillPanel(13186304, -1, 0, 49, 128, 44);
                    drawSoftKeys(true, 73, 76);
                }
            }
            int textIndex;
            if (pauseMenuType == 0) {
                textIndex = 135;
            } else if (pauseMenuType == 1) {
                textIndex = 136;
            } else if (pauseMenuType == 3) {
                textIndex = 221;
            } else {
                textIndex = 137;
            }
            if (confirmStep == 0) {
                drawText(texts[textIndex], 64, 62, 16);
            }
        }
        if (confirmStep != 0) {
            fillPanel(0, -1, 0, 64, 128, 32);
            drawText(texts[141], 64, 77, 17);
            // The post-increment makes the action run on the second update after the key press.
            // The press sets 1, the next pass moves it to 2, and the pass after that sees 2. So
            // the confirmation panel is drawn at least once before endMatch or the opponent setup
            // runs.
            if (confirmStep++ == 2) {
                if (pauseMenuType == 0) {
                    endMatch();
                    setState(24, 0);
                } else if (pauseMenuType == 2) {
                    inMatch = false;
                    setPieceState = -1;
                    // The tournament goes back to stage 1 before its group opponents are drawn.
                    gameData[20] = 1;
                    prepareOpponents();
                    endMatch();
                    setState(76, 0);
                }
            }
        }
        if (isKeyPressed(2105360)) {
            if (pauseMenuType == 0) {
                confirmStep = 1;
                redrawPending = true;
                fillPanel(0, -1, 0, 64, 128, 32);
                drawText(texts[141], 64, 77, 17);
                return;
            }
            if (pauseMenuType == 1) {
                running = false;
                return;
            }
            if (pauseMenuType == 2) {
                confirmStep = 1;
                redrawPending = true;
                return;
            }
            gameState = 5;
            inMatch = false;
            return;
        }
        if (isKeyPressed(1048576)) {
            if (!inMatch) {
                setState(24, 0);
                return;
            }
            if (pauseMenuType == 2) {
                gameState = 5;
                inMatch = false;
                // A pending action runs once on leaving the menu and is then cleared to -1.
                if (pendingAction >= 0) {
                    runPendingAction(pendingAction);
                    pendingAction = -1;
                    return;
                }
            } else {
                if (pauseMenuType == 3) {
                    gameState = 5;
                    inMatch = false;
                    // Backing out of this menu resets the animation of enemies[1] and resumes play
                    // after a countdown of 2.
                    enemies[1].setAnimation(0, enemies[1].baseFrame);
                    resumeCountdown = 2;
                    resumeMatch = true;
                    return;
                }
                setState(40, 0);
                redrawPending = true;
            }
        }
    }

    private static void updatePlayMenu() {
        drawMenuBackground(false);
        drawMenuOptions(0);
        if (isKeyPressed(2105360)) {
            // While gameData[17] is zero the selection cannot move, so its entry value decides.
            // Any value other than 0 that fails this test falls to the reset branch.
            if (menuSelection == 1 && gameData[17] != 0) {
                setState(49, 0);
            } else if (menuSelection == 0) {
                if (gameData[20] == 0) {
                    setState(79, 0);
                } else {
                    setState(76, 0);
                }
            } else {
                setState(51, 1);
                resetSaveData();
                saveGameData(true);
                // Records are reloaded after the cleared data is written, so later counts read the
                // fresh save.
                loadRecords(-1);
            }
        }
        if (isKeyPressed(1048576)) {
            setState(24, 0);
        }
        if (isKeyPressed(1025) && gameData[17] != 0) {
            // Adding the count before subtracting keeps the value non-negative, since Java's %
            // keeps the sign of the left operand, so 0 wraps to 1. Every backward step below uses
            // the same form.
            menuSelection = (menuSelection + 2 - 1) % 2;
        }
        if (isKeyPressed(65538) && gameData[17] != 0) {
            menuSelection = (menuSelection + 1) % 2;
        }
    }

    private static void updateResetConfirm() {
        drawMenuBackground(false);
        drawText(texts[102], 64, 66, -2147483376);
        drawSoftKeys(true, 73, 76);
        if (isKeyPressed(2105360)) {
            resetSaveData();
            saveGameData(true);
            loadRecords(-1);
            setState(51, 1);
            return;
        }
        if (isKeyPressed(1048576)) {
            setState(46, 0);
        }
    }

    private static void updateDifficultyMenu() {
        drawMenuBackground(false);
        drawSoftKeys(true, 74, 75);
        drawText(texts[203], 64, 40, 16);
        for (int row = 0; row < 3; row++) {
            int flags = 0;
            if (menuSelection == row) {
                flags = 513;
            }
            drawText(texts[55 + row], 50, 40 + (row + 1) * 15, flags);
            if (menuSelection == row) {
                drawAnimation(22, 0, frameTick, 35, 40 + (row + 1) * 15, 0, -1);
            }
        }
        if (isKeyPressed(2105360)) {
            // The choice is stored in gameData[18], which tournament matches read their difficulty
            // from.
            gameData[18] = (byte) menuSelection;
            setState(52, 0);
            saveGameData(true);
        }
        if (isKeyPressed(1048576)) {
            setState(24, 0);
        }
        if (isKeyPressed(1025)) {
            menuSelection = (menuSelection + 3 - 1) % 3;
        }
        if (isKeyPressed(65538)) {
            menuSelection = (menuSelection + 1) % 3;
        }
    }

    private static void updateMatchSettings() {
        int leftSoftKey = 74;
        menuWidth = 82;
        drawMenuBackground(false);
        // The first frame only loads and builds the field sheet behind a message. Keys are cleared
        // so that a press held during loading does not act on the next frame.
        if (sprites[26] == null) {
            drawMessage(141);
            sprites[26] = new SpriteSheet(unpackResource(loadResource(texts[32]), 0), 0);
            sprites[26].buildImages(0, 0, -1, -1, false);
            sprites[26].buildImages(1, 0, 0, -1, false);
            sprites[26].buildImages(2, 0, 0, -1, false);
            sprites[26].buildImages(3, 1, 1, -1, false);
            sprites[26].buildImages(4, 1, 1, -1, false);
            sprites[26].buildImages(5, 2, 2, -1, false);
            sprites[26].buildImages(6, 2, 2, -1, true);
            resetKeys();
            loadStep = 1;
            return;
        }
        if (optionRow == 2) {
            fillPanel(0, -1, 0, 81, 128, 46);
        } else {
            fillPanel(0, -1, 33, 93, 63, 31);
            drawAnimation(22, 0, frameTick, 5, 34 + optionRow * 20, 0, -1);
            sprites[13].drawFrame(graphics, 2, 122, 34 + optionRow * 20 + textOffsets[0] - 4, 0, 0, 0, 0, -1);
        }
        drawText(texts[165], 20, 34, 0);
        drawText(texts[94], 20, 54, 0);
        // texts[58 + option] labels the eight limit options; the tournament info uses the same
        // list.
        drawText(texts[58 + gameData[7]], 120, 34 + textOffsets[0] + 0, 32 + (optionRow == 0 ? 1 : 0));
        if (optionRow == 0) {
            sprites[13].drawFrame(graphics, 1, 120 - textWidth - 3, 34 + optionRow * 20 + textOffsets[0] - 4, 0, 0, 0, 0, -1);
        }
        drawText(texts[55 + gameData[0]], 120, 54 + textOffsets[0] + 0, 32 + (optionRow == 1 ? 1 : 0));
        if (optionRow == 1) {
            sprites[13].drawFrame(graphics, 1, 120 - textWidth - 3, 34 + optionRow * 20 + textOffsets[0] - 4, 0, 0, 0, 0, -1);
        }
        String colorCode = optionRow == 2 ? "|1" : "|0";
        drawText(new StringBuffer().append(texts[317]).append(colorCode).append(texts[318 + fieldOption]).toString(), 64, 84, 16);
        // Variant 0 is the plain field. In weather each field has two variants, fieldType * 2 +
        // weatherType, so field 1 in weather 2 uses variant 4. This matches the images built above
        // for variants 1 to 6.
        sprites[26].drawFrame(graphics, fieldType, 64, 96, 0, 0, 0, weatherType == 0 ? 0 : fieldType * 2 + weatherType, -1);
        if (optionRow == 2) {
            sprites[13].drawFrame(graphics, 1, 14, 101, 0, 0, 0, 0, -1);
            sprites[13].drawFrame(graphics, 2, 114, 101, 0, 0, 0, 0, -1);
        }
        // this field option is still locked at the current progress
        if (weatherType == 1 && gameData[64] < 11 && (gameData[64] == 0 || gameData[64] < 6 && fieldType < 2 || gameData[64] < 11 && fieldType == 0)) {
            drawAnimation(13, 3, 0L, 64, 96, 0, -1);
            drawText(texts[139], 64, 105, 18);
            // Weather 1 is locked on every field at progress 0, on fields 0 and 1 below 6, and on
            // field 0 below 11. From 11 on nothing is locked. Clearing the left soft key also
            // blocks the confirm branch below.
            leftSoftKey = -1;
        }
        // 2105360, used by the other menus, is 2097152 | 8208. Here 8208 confirms only on the
        // field row and moves down a row elsewhere, so the two keys are tested apart.
        if (leftSoftKey != -1 && (isKeyPressed(2097152) || isKeyPressed(8208) && optionRow == 2)) {
            limitOption = gameData[7];
            // Options 0 to 3 are time limits in ms and 4 to 7 are goal counts. Only the matching
            // limit is set and the other keeps its previous value.
            if (limitOption <= 3) {
                timeLimit = limitValues[limitOption];
            } else {
                goalLimit = limitValues[limitOption];
            }
            setState(91, 0);
            difficulty = gameData[0];
            saveGameData(true);
        } else if (isKeyPressed(8208)) {
            if (optionRow < 2) {
                optionRow++;
            }
        } else if (isKeyPressed(1048576)) {
            freeSprite(26);
            gameState = 17;
            teamSelectStep = 0;
            // Backing out steps both teams back by one, wrapping 0 round to 50, and team selection
            // restarts at step 0.
            homeTeam = homeTeam == 0 ? 50 : homeTeam - 1;
            awayTeam = awayTeam == 0 ? 50 : awayTeam - 1;
            // The group follows from the team number: 50 goes to group 3 and 40 to 49 to group 4.
            // Lower numbers go twelve to a group, so 25 goes to group 2 and 36 to 39 to group 3.
            if (homeTeam == 50) {
                homeGroup = 3;
            } else if (homeTeam >= 40) {
                homeGroup = 4;
            } else {
                homeGroup = homeTeam / 12;
            }
        } else if (isKeyPressed(1025)) {
            optionRow = (optionRow + 3 - 1) % 3;
        } else if (isKeyPressed(65538)) {
            optionRow = (optionRow + 1) % 3;
        } else if (isKeyPressed(4100)) {
            if (optionRow == 2) {
                fieldOption = (fieldOption + 10 - 1) % 10;
                fieldType = Unit.teamAttributes[fieldOption][0];
                weatherType = Unit.teamAttributes[fieldOption][1];
            } else if (optionRow == 0) {
                gameData[7] = (byte) ((gameData[7] + 8 - 1) % 8);
            } else if (optionRow == 1) {
                gameData[0] = (byte) ((gameData[0] + 3 - 1) % 3);
            }
        } else if (isKeyPressed(16392)) {
            if (optionRow == 2) {
                fieldOption = (fieldOption + 1) % 10;
                fieldType = Unit.teamAttributes[fieldOption][0];
                weatherType = Unit.teamAttributes[fieldOption][1];
            } else if (optionRow == 0) {
                gameData[7] = (byte) ((gameData[7] + 1) % 8);
            } else if (optionRow == 1) {
                gameData[0] = (byte) ((gameData[0] + 1) % 3);
            }
        }
        drawSoftKeys(true, leftSoftKey, 75);
    }

    private static int countRecordEntries() {
        // Reloads the records, then sums the word at offset 11 of each of the four slots.
        loadRecords(-1);
        int total = 0;
        for (int slot = 0; slot < 4; slot++) {
            total += readWord(records[slot], 11);
        }
        return total;
    }

    private static void updateTournamentScreen() {
        if (sprites[27] == null) {
            sprites[27] = new SpriteSheet(unpackResource(loadResource(texts[33]), 0), 0);
            sprites[27].buildImages(0, 0, -1, -1, true);
            // A finished tournament (stage 13) restarts at stage 3, or at stage 1 when
            // gameData[19] is zero, with gameData[71] and [72] cleared.
            if (gameData[20] == 13) {
                gameData[20] = 3;
                if (gameData[19] == 0) {
                    gameData[20] = 1;
                }
                gameData[71] = 0;
                gameData[72] = 0;
                prepareOpponents();
            }
            return;
        }
        if (teamInfo == null) {
            byte[] data = unpackResource(loadResource(texts[44]), 74);
            teamInfo = new byte[104];
            // Only the first 104 bytes are kept. Team words are read from offset 4, two bytes per
            // team.
            System.arraycopy(data, 0, teamInfo, 0, teamInfo.length);
        }
        int stageKind = -1;
        int round = 0;
        if (tournamentStep != 2) {
            sprites[27].drawFrame(graphics, 0, 64, 15, 0, 0, 0, 0, -1);
            fillPanel(0, -1, 0, 90, 128, 60);
            // Stages 5 and 10 show the special screen while gameData[71] or [72] is still zero.
            // Its round is 2 in both cases.
            if (gameData[20] == 5 && gameData[71] == 0 || gameData[20] == 10 && gameData[72] == 0) {
                stageKind = 2;
                drawText(texts[84], 64, 15, 16);
                if (gameData[20] == 5) {
                    round = gameData[20] - 3;
                } else {
                    round = gameData[20] - 8;
                }
            } else if (gameData[20] < 3) {
                stageKind = 0;
                drawText(texts[191], 64, 15, 16);
                round = gameData[20] - 1;
            } else if (gameData[20] < 8) {
                stageKind = 0;
                drawText(texts[193], 64, 15, 16);
                round = gameData[20] - 3;
            } else if (gameData[20] < 13) {
                stageKind = 3;
                drawText(texts[194], 64, 15, 16);
                round = gameData[20] - 8;
            }
            awayTeam = gameData[66 + round];
            // 237 + 41 - 1 names the team numbered gameData[73] + 41, which is the numbering
            // homeTeam gets from stage 8 on. Other names sit at texts[237 + team - 1].
            String homeName = stageKind != 3 ? playerName : texts[gameData[73] + 237 + 41 - 1];
            if (stageKind != 2) {
                drawWrappedText(new StringBuffer().append(texts[202]).append(" ").append(" |1").append(homeName).append(" |0").append(texts[179])
                        .append(" |1").append(texts[237 + awayTeam - 1]).toString(), 81, 300, -1610604288);
            } else {
                drawWrappedText(new StringBuffer().append(texts[202]).append(" ").append(texts[140]).toString(), 81, 300, -1610604288);
            }
            int teamSlot = awayTeam - 1;
            int marker;
            if (gameData[20] < 3) {
                marker = gameData[73] + 40;
            } else {
                marker = readWord(teamInfo, 4 + teamSlot * 2);
            }
            // marker - 40 indexes the ten x/y pairs of levelData2, so a marker must lie between 40
            // and 49.
            drawAnimation(27, marker - 40, frameTick, 64, 15, 0, -1);
            graphics.setColor(65280);
            // the label goes to the left of this marker, to the right of all others
            if (marker - 40 == 8) {
                // Marker index 8 sits at x 119, so a label on the right would end at 119 + 5 + 13
                // = 137, past the 128 px width.
                drawLine(levelData2[(marker - 40) * 2], levelData2[(marker - 40) * 2 + 1], levelData2[(marker - 40) * 2] - 5, levelData2[(marker - 40) * 2 + 1] - 5);
                fillPanel(65280, -1, levelData2[(marker - 40) * 2] - 17, levelData2[(marker - 40) * 2 + 1] - 14, 13, 10);
                sprites[25].drawImage(graphics, awayTeam - 1, levelData2[(marker - 40) * 2] - 16, levelData2[(marker - 40) * 2 + 1] - 13, 0, 0, -1);
            } else {
                drawLine(levelData2[(marker - 40) * 2], levelData2[(marker - 40) * 2 + 1], levelData2[(marker - 40) * 2] + 5, levelData2[(marker - 40) * 2 + 1] - 5);
                fillPanel(65280, -1, levelData2[(marker - 40) * 2] + 5, levelData2[(marker - 40) * 2 + 1] - 14, 13, 10);
                sprites[25].drawImage(graphics, awayTeam - 1, levelData2[(marker - 40) * 2] + 6, levelData2[(marker - 40) * 2 + 1] - 13, 0, 0, -1);
            }
        } else {
            drawText(texts[135], 64, 62, 16);
            drawSoftKeys(true, 79, 75);
        }
        if (tournamentStep == 0) {
            drawMenuOptions(0);
            int pendingCount;
            // The count blinks, shown for 4 frames out of every 8.
            if ((pendingCount = countRecordEntries()) > 0 && frameTick % 8L < 4L) {
                drawText(new StringBuffer().append("(").append(pendingCount).append(")").toString(), 25 + textWidth + 5, 116, 8192);
            }
            drawSoftKeys(true, 79, 75);
        } else if (tournamentStep == 1) {
            if (stageKind == 2) {
                drawText(texts[140], 64, 97, 16);
            } else {
                int titleIndex = -1;
                if (gameData[20] < 3) {
                    titleIndex = 191;
                }
                if (gameData[20] < 8 && gameData[20] >= 3) {
                    titleIndex = 197 + gameData[20] - 3;
                } else if (gameData[20] >= 8) {
                    titleIndex = 197 + gameData[20] - 8;
                }
                if (titleIndex > 0) {
                    if (titleIndex == 191) {
                        drawText(new StringBuffer().append(texts[titleIndex]).append(" ").append(round + 1).toString(), 64, 97, 16);
                    } else {
                        drawText(texts[titleIndex], 64, 97, 16);
                    }
                }
                drawText(texts[180], 20, 112, 8192);
                drawText(texts[181], 20, 122, 8192);
                if (limitOption <= 3) {
                    drawText(texts[182], 108, 112, 8224);
                } else {
                    drawText(texts[183], 108, 112, 8224);
                }
                drawText(texts[58 + limitOption], 108, 122, 8224);
            }
            drawSoftKeys(true, 79, -1);
        }
        if (isKeyPressed(1048576)) {
            if (tournamentStep == 0) {
                tournamentStep = 2;
                resetKeys();
                return;
            }
            if (tournamentStep == 2) {
                tournamentStep = 0;
                return;
            }
        } else {
            if (isKeyPressed(2105360)) {
                if (tournamentStep == 2) {
                    setState(24, 0);
                    freeSprite(27);
                    resetKeys();
                    return;
                }
                if (menuSelection == 1) {
                    setState(67, 0);
                    loadRecords(-1);
                    recordIndex = 0;
                    optionRow = 5;
                    recordsLoaded = false;
                    return;
                }
                if (tournamentStep == 0) {
                    tournamentStep = 1;
                    // The round picks the limit. Rounds 0 and 4 use option 0 (180000 ms) and round
                    // 1 uses option 1. Round 2 uses option 4 (3 goals) and round 3 uses option 5
                    // (5 goals).
                    limitOption = teamCodesFlip[round];
                    if (limitOption <= 3) {
                        timeLimit = limitValues[limitOption];
                        return;
                    }
                    goalLimit = limitValues[limitOption];
                    return;
                }
                if (stageKind == 2) {
                    matchMode = 16;
                    awayTeam = gameData[66];
                    fieldType = 0;
                    weatherType = 0;
                    setPieceState = -1;
                    trainingTeam = gameData[65];
                } else if (stageKind == 0 || stageKind == 3) {
                    matchMode = 4;
                    fieldType = Actor.random(0, 3);
                    weatherType = Actor.random(0, 3);
                    if (weatherType == 1 && (gameData[64] == 0 || gameData[64] < 6 && fieldType < 2 || gameData[64] < 11 && fieldType == 0)) {
                        // Doubling the draw gives an even weather value, so a locked weather 1 is
                        // never kept. The test is the same lock rule as in the match settings.
                        weatherType = Actor.random(0, 2) * 2;
                    }
                    goalLimit = limitValues[limitOption];
                    setPieceState = -1;
                }
                if (stageKind != -1) {
                    // The player's side is team 0 before stage 8 and gameData[73] + 41 from then
                    // on.
                    homeTeam = gameData[20] < 8 ? 0 : gameData[73] + 41;
                    difficulty = gameData[18];
                    setState(91, 0);
                    fromTournament = true;
                }
                freeSprite(27);
                return;
            }
            if (isKeyPressed(1025) && tournamentStep == 0) {
                menuSelection = (menuSelection + 2 - 1) % 2;
                return;
            }
            if (isKeyPressed(65538) && tournamentStep == 0) {
                menuSelection = (menuSelection + 1) % 2;
            }
        }
    }

    private static void prepareOpponents() {
        if (gameData[20] == 1) {
            // There are two opponents per value of gameData[73], each stored one higher, because
            // the name table counts teams from 1.
            gameData[66] = (byte) (groupOpponents[gameData[73] * 2] + 1);
            gameData[67] = (byte) (groupOpponents[gameData[73] * 2 + 1] + 1);
        } else if (gameData[20] == 3) {
            for (int slot = 0; slot <= 4; slot++) {
                // Stage 3 fills five slots from bands of eight team numbers. Slot 0 draws from the
                // band starting at 33 and slot 4 from the band starting at 1.
                gameData[66 + slot] = (byte) ((4 - slot) * 8 + Actor.random(0, 8) + 1);
            }
        } else if (gameData[20] == 8) {
            for (int slot = 0; slot <= 4; slot++) {
                byte team;
                // draw again until the team differs from the player's own
                while ((team = (byte) Actor.random((4 - slot) * 2, (4 - slot) * 2 + 2)) == gameData[73]) {}
                // Adding 41 puts the draw in the same numbering as homeTeam in later stages.
                gameData[66 + slot] = (byte) (team + 40 + 1);
            }
        }
        saveGameData(true);
    }

    private static void updateTournamentResult() {
        if (gameData[20] == 13) {
            if (homeScore == awayScore) {
                if (resultStep == 0) {
                    drawText(texts[185], 64, 62, 16);
                    drawText(texts[186], 64, 47, 16);
                } else {
                    drawText(new StringBuffer().append(texts[188]).append(" ").append(texts[190]).toString(), 64, 47, 1979711760);
                }
            } else if (resultStep == 0) {
                drawText(texts[187], 64, 47, 16);
            } else {
                drawText(new StringBuffer().append(texts[189]).append(" ").append(texts[190]).toString(), 64, 47, 1979711760);
            }
        } else if (gameData[20] == 8) {
            if (resultStep == 0) {
                if (homeScore == awayScore) {
                    drawText(texts[185], 64, 62, 16);
                }
                drawText(texts[186], 64, 47, 16);
            } else {
                drawTextById(196, 64, 45, 1979711760);
            }
        } else if (gameData[20] == 3) {
            if (resultStep == 0) {
                drawText(texts[186], 64, 47, 16);
            } else {
                drawText(texts[195], 64, 45, 1979711760);
            }
        }
        drawSoftKeys(true, 74, -1);
        // Each result needs two confirms. The first moves to step 1 and the second sets up the
        // next opponents and returns to the tournament.
        if (isKeyPressed(2105360)) {
            if (resultStep == 1) {
                if (gameData[20] == 13) {
                    gameData[20] = 3;
                    if (gameData[19] == 0) {
                        gameData[20] = 1;
                    }
                    gameData[71] = 0;
                    gameData[72] = 0;
                }
                prepareOpponents();
                setState(76, 0);
                return;
            }
            resultStep = 1;
        }
    }

    private static void updateMatchEnd() {
        drawMenuBackground(false);
        drawMessage(124);
        drawSoftKeys(false, -1, -1);
        if (isKeyPressed(1048576)) {
            if (canResume) {
                leaveMatch(true);
                return;
            }
            if (fromTournament) {
                gameData[20] = 1;
                prepareOpponents();
                setState(76, 0);
                return;
            }
        } else if (isKeyPressed(2105360)) {
            continueAfterMatch();
            if (canResume) {
                // After continuing, a resumable match sets gameData[5] and saves it.
                gameData[5] = 1;
                saveGameData(true);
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
        drawBackground(graphics, 0, 0, 128, 149);
        if (Unit.showGoalEffect) {
            if (units[activeUnit].state == 1) {
                drawAnimation(11, 2, frameTick, Actor.toScreenX(units[activeUnit].posX), Actor.toScreenY(units[activeUnit].posY), 0, -1);
            } else if (units[activeUnit].state == 3) {
                drawAnimation(11, 3, frameTick, Actor.toScreenX(units[activeUnit].posX), Actor.toScreenY(units[activeUnit].posY), 0, -1);
            }
            // The goal effect is drawn once per request and the flag is cleared here.
            Unit.showGoalEffect = false;
        }
        sortDrawOrder();
        // entries below 8 are units, 8 to 11 buildings, the rest the cursor
        for (int index = 0; index < drawOrder.length; index++) {
            if (drawOrder[index] < 8) {
                units[drawOrder[index]].draw(graphics, active && Unit.stopTimer == 0);
            } else if (drawOrder[index] < 12) {
                buildings[drawOrder[index] - 8].draw(graphics, active);
            } else {
                cursor.draw(graphics, active && Unit.stopTimer == 0);
            }
        }
        if (active) {
            if (powerMeters[0] >= 100 && !Unit.inSetPiece && !hintsDisabled && cursor.ownerIndex >= 0 && cursor.ownerIndex <= 7 && units[cursor.ownerIndex].role == 2 && units[cursor.ownerIndex].action != 20
                    && units[cursor.ownerIndex].action != 21 && cursor.mode == 1) {
                drawAnimation(11, 31, frameTick, 128, 149, 0, -1);
            }
            if (matchMode != 16) {
                drawHud();
            } else if (matchMode == 16 && trainingStep <= 1) {
                drawTrainingHud();
            }
            if (effectAnim >= 0) {
                if (setPieceState >= 0 && effectAnim >= 1 && effectAnim <= 24 && effectAnim % 3 != 0) {
                    // During a set piece, an effect between 1 and 24 is rounded up to the next
                    // multiple of 3. For example 4 becomes 6 and 7 becomes 9, while multiples of 3
                    // stay as they are.
                    effectAnim = (effectAnim / 3 + 1) * 3;
                }
                // While a unit celebrates, effects 1, 2 and 13 to 21 are dropped instead of drawn.
                if (celebrationUnit >= 0 && (effectAnim == 1 || effectAnim == 2 || effectAnim >= 13 && effectAnim <= 21)) {
                    effectAnim = -1;
                } else {
                    enemies[0].setAnimation(effectAnim, 0);
                    if (!enemies[0].finished) {
                        // The shift binds after the additions, so the whole sum goes into 8.8
                        // fixed point. 64 and 74 are the centre of the 128 by 149 view.
                        enemies[0].posX = cameraX + 64 + sprites[14].getOffsetX(enemies[0].currentAnimation, enemies[0].currentFrame) << 8;
                        enemies[0].posY = cameraY + 74 + sprites[14].getOffsetY(enemies[0].currentAnimation, enemies[0].currentFrame) << 8;
                        enemies[0].draw(graphics, true);
                    } else {
                        effectAnim = -1;
                        enemies[0].finished = false;
                    }
                }
            }
            // The clip is reset to the whole view before the last icon, since the drawing above
            // may leave a smaller clip.
            graphics.setClip(0, 0, 128, 149);
            sprites[11].drawFrame(graphics, 2, 117, 142, 0, 0, 0, 0, -1);
        }
        if (showPopup) {
            activePopup.draw(graphics, active);
        }
        if (letterboxTimer >= 0) {
            // The bars cover the edge strip opened by the shake offset. A negative shakeX covers
            // the left -shakeX px and a positive one the right, so 3 gives a bar at x 125, 3 wide.
            fillPanel(0, -1, shakeX < 0 ? 0 : 128 - shakeX, 0, shakeX < 0 ? -shakeX : shakeX, 149);
            fillPanel(0, -1, 0, shakeY < 0 ? 0 : 149 - shakeY, 128, shakeY < 0 ? -shakeY : shakeY);
        }
    }
}
