import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances share one game state.
 */
public final class ResourceUtil extends Canvas implements Runnable {
    public static Graphics graphics;
    public static boolean running;
    public static boolean loaded = false;
    public static long startTime;
    public static long frameTick;
    public static int counter;
    public static SpriteSheet[] sprites;

    static Unit[] units;
    static Actor[] enemies;

    static short[] flags;
    static Cursor cursor;
    static int mode;

    public static int countdown;
    public static int bonus = 0;

    public static int prevHealth = 0;
    public static int baseHealth = 0;

    /**
     * One row per unit index, 0 to 7.
     */
    static short[][] gridData = new short[8][4];
    public static boolean moving = false;
    public static int lives = 0;
    /**
     * Initialised from lives at class load, so it starts at 0; later changes to lives do not carry
     * over.
     */
    public static int defaultLives = lives;

    public static int fadeLevel = 0;
    public static boolean cameraLocked;
    public static int cameraTarget;
    static String[] strings;

    static int textWidth;

    public static int lastHit;
    public static int[] meters;
    public static short[] counters;

    static Image bgImage = null;
    static int menuRow2 = 0;
    static int cursorRow = 0;
    static int emptyRowCount = 0;
    static int altRowWidth = 0;

    public static int iconBase = 4;
    public static int iconAlt = 10;
    public static int iconMax = 7;
    static int[] effectQueue;
    static int effectIndex = 0;

    public static int moveDir;
    public static boolean active;
    public static int currentTeam = 0;

    public static int awayScore = 0;
    public static int modeSingle = 1;
    public static int maxRounds = 2;
    public static int lastUnit;

    static int choiceState;
    static int endResult;
    static boolean cleared;

    public static int lastSlot = -1;
    public static int actionCount;
    public static int energy = 100;
    public static boolean bonusPending = false;
    public static boolean bonusActive;

    public static int actionTimer;

    static boolean busy;

    /**
     * The array reference is final but its elements are not; row height, text offsets and box
     * height are derived from them.
     */
    public static final int[] optionGlyphs = {10, 11, 9};

    public static boolean drawLabel = true;
    public static boolean showCursorHint = false;
    static boolean initialized = false;

    private static boolean showSplash() {
        // On the first call the image is only loaded and the method returns true without drawing;
        // later calls draw and return false.
        if (bgImage == null) {
            try {
                markLoad(141);
                bgImage = Image.createImage("/s" +
                        String.valueOf(menuRow2) + ".png");
                return true;
            } catch (Exception ex) {
            }
        }
        // The image is centred on a width of 128; the text and box are centred on x 64.
        drawImage(bgImage, (128 - bgImage.getWidth()) / 2, 10);
        drawString(strings[597 + menuRow2], 64, 10 + bgImage.getHeight() + 10,
                   1744838928);
        if (isSlotUsed(menuRow2, 0) &&
            frameTick % 10L < 5L) {
            drawLabel = false;
            drawString(strings[614], 64, 74, 8208);
            drawLabel = true;
            // The box spans textWidth plus 5 on each side, centred on 64; with optionGlyphs[2] at
            // 9 it is 26 high.
            drawBox(16711680, -1, 64 - (textWidth >> 1) - 5, 61, textWidth + 10,
                    7 + optionGlyphs[2] +
                    10);
            drawString(strings[614], 64, 66, 8208);
        }
        return false;
    }

    private static void drawOptionsMenu() {
        int rowCount = emptyRowCount;
        int iconStart = iconBase;
        int textA = 600;
        int textB = 608;
        int textC = 610;
        // With optionGlyphs[0] at 10 a row is 26 high; the highlight box starts 4 above the row's
        // y and is as tall as the row.
        int rowH = optionGlyphs[0] * 2 +
                   6;
        // menuRow2 of 4 selects the alternate row count, icons and string indices.
        if (menuRow2 == 4) {
            rowCount = altRowWidth;
            iconStart = iconMax;
            textA = 603;
            textB = 609;
            textC = 611;
        }
        sprites[33].drawAnimation(graphics, 2, 64, -2, 0, 0, 0, 0, -1);
        drawString(strings[textC], 64,
                   sprites[33].getCellY(2) + 8 -
                   2, 18);
        // Rows are centred between the header bottom and y 149. Example: getCellY(2) of 20 and
        // three rows of 26 give (149 + 25) / 2 - 39 + 2 = 50.
        int y = (149 + sprites[33].getCellY(2) + 5) / 2 -
                (rowCount * rowH >> 1) +
                2;
        for (int r = 0; r < 3; r++) {
            int dy = 0;
            if (isSlotUsed(menuRow2, r)) {
                sprites[33].drawAnimation(graphics, iconStart + r, 33, y, 0, 0,
                                          0, 0, -1);
                drawLabel = false;
                drawString(strings[textA + r], 33,
                           y + 0,
                           1 + (80 << 24) + 256);
                drawLabel = true;
                // Without the cursor hint the second draw is offset by half the glyph height, 5
                // for optionGlyphs[0] of 10.
                if (!showCursorHint) {
                    dy = optionGlyphs[0] >> 1;
                }
                drawString(strings[textA + r], 33,
                           y + dy, 1 + (80 << 24) + 256);
                if (cursorRow == r) {
                    drawBox(-1, 16711680, 15, y - 3 -
                            1, 98, rowH - 0);
                }
                // y advances only for used slots, so unused rows leave no gap.
                y += rowH;
            }
        }
        if (isSlotUsed(menuRow2, 3)) {
            int dy = 0;
            sprites[33].drawAnimation(graphics, iconAlt, 33, y, 0, 0, 0, 0,
                                      -1);
            drawLabel = false;
            drawString(strings[textB], 33,
                       y, 2 + (80 << 24) + 256);
            drawLabel = true;
            if (!showCursorHint) {
                dy = optionGlyphs[0] >> 1;
            }
            drawString(strings[textB], 33, y + dy,
                       2 + (80 << 24) + 256);
            if (cursorRow == 3) {
                drawBox(-1, 16711680, 15, y - 3 -
                        1, 98, rowH - 0);
            }
        }
    }

    // Each queue entry is three ints: unit, command and ticks left.
    public static void queueEffect(int effectType, int effectArg,
                                   int effectTicks) {
        // A slot counts as taken only while its tick count is above 0, so an entry queued with 0
        // or fewer ticks never fires and can be overwritten by the next call. The scan starts at
        // effectIndex, which tickEffects resets to 0.
        while (effectQueue[effectIndex * 3 + 2] > 0) {
            effectIndex++;
        }
        effectQueue[effectIndex * 3 + 0] = effectType;
        effectQueue[effectIndex * 3 + 1] = effectArg;
        effectQueue[effectIndex * 3 + 2] = effectTicks;
    }

    private static void tickEffects() {
        for (int idx = 0; idx < 15; idx++) {
            // An entry queued with N ticks fires on the Nth call: 3 becomes 2, then 1, then runs.
            // The slot is already free when handleCommand runs, and an entry queued into a later
            // slot during this pass is counted down in the same pass.
            if (effectQueue[idx * 3 + 2] == 1) {
                effectQueue[idx * 3 + 2] = 0;
                handleCommand(effectQueue[idx * 3 + 0],
                              effectQueue[idx * 3 + 1]);
            } else if (effectQueue[idx * 3 + 2] > 1) {
                effectQueue[idx * 3 + 2]--;
            }
        }
        // Resetting lets the next queueEffect rescan from slot 0 and find slots that have just
        // fired.
        effectIndex = 0;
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
            changeState(unit, 0);
            busy = true;
            moving = true;
            defaultLives = 0;
            lives = 0;
            active = true;
            initialized = true;
            break;
        case 1:
            for (int i = 0; i < 8; i++) {
                if (units[i].selected) {
                    if (units[i].player != units[unit].player) {
                        if (units[i].kind == 1) {
                            units[i].pendingAction = -1;
                        } else if (units[i].kind == 4) {
                            units[i].pendingAction = 4;
                        } else {
                            units[i].pendingAction = 0;
                        }
                        units[i].setAction(2);
                        resetTransition();
                    }
                    units[i].selected = false;
                }
            }
            cursor.setFlag(0);
            cursor.setFlag(1);
            cursor.anchor = cursor.focus = unit;
            Cursor.selectedUnit = unit;
            units[unit].selected = true;
            bonusActive = units[unit].facingRight;
            // No value in the low 16 bits means this unit's flags sit in the high half, so 2048
            // swaps every unit's halves before the selection continues.
            if ((units[unit].flags & 0xFFFF) == 0) {
                handleCommand(unit, 2048);
            }
            if (units[unit].player) {
                // Other player units at 2 drop to 4 before this one is raised to 2, so at most one
                // keeps 2; in splitMode this unit is not raised.
                for (int i = 0; i < 8; i++) {
                    if (units[i].player &&
                        units[i].flags == 2) {
                        units[i].flags = 4;
                    }
                }
                if (!Unit.splitMode) {
                    units[unit].flags = 2;
                }
                Unit.turnIndex = 0;
                if (units[unit].kind != -1 &&
                    units[unit].kind != 4 &&
                    units[unit].kind != 11 &&
                    units[unit].kind != 5 &&
                    units[unit].kind != 3) {
                    units[unit].setAction(0);
                }
            } else if (!units[unit].player &&
                       units[unit].kind != -1 &&
                       units[unit].kind != 4 &&
                       units[unit].kind != 11 &&
                       units[unit].kind != 5 &&
                       units[unit].kind != 3) {
                units[unit].setAction(7);
            }
            chooseMoveDirection(unit, -1, -1);
            break;
        case 2:
            if (units[unit].selected &&
                (units[unit].flags & 0xFFFF) != 0) {
                requestSound(11);
                units[unit].selected = false;
                // With mergeState 2 the partner keeps its action and the cursor moves with -1 as
                // its unit.
                if (Unit.mergeState != 2) {
                    units[units[unit].partner].setAction(11);
                }
                cursor.setFlag(0);
                cursor.setFlag(2);
                if (Unit.mergeState == 2) {
                    cursor.moveTo(-1, 0, units[unit].coords[2]);
                    break;
                }
                if (units[unit].state != 36 &&
                    units[unit].state != 100) {
                    if (units[unit].kind != 16) {
                        cursor.moveTo(units[unit].partner, 0,
                                      units[unit].coords[2]);
                    } else {
                        cursor.moveTo(units[unit].partner, 4,
                                      cursor.anchorX);
                    }
                } else {
                    cursor.moveTo(units[unit].partner, 4,
                                  units[unit].coords[2]);
                }
            }
            break;
        case 8:
            if (units[unit].selected &&
                (units[unit].flags & 0xFFFF) != 0) {
                units[unit].selected = false;
                cursor.setFlag(0);
                cursor.setFlag(4);
                cursor.cancel();
            }
            break;
        case 16: {
            if ((units[unit].flags & 0xFFFF) != 0 &&
                units[unit].kind != 19) {
                units[unit].flags = 4;
                units[unit].setAction(7);
                // The partner gets 2 for a player unit and 4 otherwise; splitMode forces 4 either
                // way.
                units[units[unit].partner].flags = units[unit].player ?
                        2 : 4;
                if (Unit.splitMode) {
                    units[units[unit].partner].flags = 4;
                }
            }
            break;
        }
        case 32:
            resetPlay();
            lastUnit = -1;
            countdown = -1;
            lastHit = -1;
            resetTransition();
            units[Cursor.activeUnit].selected = true;
            units[Cursor.activeUnit].setAction(10);
            units[Cursor.activeUnit].setSprite(146,
                                               units[Cursor.activeUnit].tick);
            cursor.setFlag(0);
            cursor.setFlag(1);
            cursor.anchor = cursor.focus = Cursor.activeUnit;
            if (units[Cursor.activeUnit].flags == 65536) {
                handleCommand(unit, 2048);
            }
            handleCommand(Cursor.activeUnit, 4096);
            moving = true;
            defaultLives = 0;
            lives = 0;
            active = true;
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
                if (units[cursor.focus].player ==
                    units[unit].player) {
                    cursor.flash(256);
                    return;
                } else {
                    units[cursor.focus].selected = false;
                    units[cursor.focus].pendingAction = 5;
                    units[cursor.focus].setAction(2);
                }
            }
            units[unit].selected = true;
            units[unit].setAction(10);
            // Column 0 of this unit's gridData row goes up by one on every selection.
            gridData[unit][0]++;
            if (Unit.splitMode) {
                Unit.selectedIdx = 0;
                Unit.lastPosX = units[unit].posX;
                Unit.lastPosY = units[unit].posY;
                Unit.lastUnitId = unit;
                Unit.lastSide = units[unit].facingRight ? 0 : 1;
            }
            cursor.setFlag(0);
            cursor.setFlag(1);
            cursor.anchor = cursor.focus = unit;
            bonusActive = units[unit].facingRight;
            if (units[unit].flags == 65536) {
                handleCommand(unit, 2048);
                return;
            }
            break;
        }
        case 128: {
            lastUnit = 0;
            // cursor.x above 56320 counts as the right half; the chosen unit gets action 20 if it
            // already faces that way and 21 if not.
            boolean rightHalf = cursor.x > 56320;
            for (int i = 0; i < 8; i++) {
                if (i == Cursor.selectedUnit) {
                    if (units[i].facingRight == rightHalf &&
                        units[i].flags != 1 &&
                        units[i].flags != 65536) {
                        units[i].setAction(20);
                    } else if (units[i].facingRight != rightHalf) {
                        units[i].setAction(21);
                    }
                } else if (units[i].flags != 65536 &&
                           units[i].flags != 1) {
                    units[i].setAction(10);
                }
                if (units[i].selected) {
                    units[i].selected = false;
                }
            }
            Cursor.activeUnit = cursor.x < 56320 ? 3 : 7;
            if (!cursor.hasFlag(33)) {
                cursor.setFlag(0);
                cursor.setFlag(2048);
            }
            actionTimer = 10;
            countdown = 0;
            // lastSlot is set by command 33554432; after such a round the countdown starts at 25
            // instead of 0.
            if (lastSlot == 0 || lastSlot == 1) {
                countdown = 25;
            }
            resetTransition();
            active = false;
            flags[0] = counters[0];
            flags[9] = counters[1];
            refreshState();
            break;
        }
        case 256:
            cursor.reset();
            cursor.setFlag(0);
            cursor.setFlag(8);
            Cursor.state = -2;
            cursor.anchor = -1;
            cursor.focus = unit;
            resetTransition();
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
                if ((units[i].flags & 0xFFFF) != 0) {
                    units[i].flags = units[i].flags << 16;
                } else {
                    units[i].flags = units[i].flags >> 16;
                }
            }
            changeState(unit, 3);
            clearHeldFlags();
            break;
        case 4096: {
            for (int i = 0; i < 8; i++) {
                if (units[i].flags != 65536 &&
                    units[i].flags != 1 &&
                    units[i].kind != -1) {
                    units[i].setAction(19);
                }
            }
            changeState(unit, 2);
            // Demotion and promotion move one bit within whichever half is in use: every 2 or
            // 131072 becomes 4 or 262144, then the target, if at 4 or 262144, drops back to 2 or
            // 131072. Demoting first means afterwards only the target can hold 2 or 131072.
            for (int i = 0; i < 8; i++) {
                if (units[i].flags == 2 ||
                    units[i].flags == 131072) {
                    units[i].flags = units[i].flags << 1;
                }
            }
            int target = units[unit].findTarget(true, true, true);
            if (units[target].flags == 4 ||
                units[target].flags ==
                262144) {
                units[target].flags = units[target].flags >> 1;
            }
            resetTransition();
            break;
        }
        case 8192:
            units[unit].selected = false;
            bonusActive = units[unit].facingRight;
            changeState(unit, 3);
            for (int i = 0; i < 8; i++) {
                if (units[i].kind != 2 &&
                    units[i].kind != -1) {
                    units[i].setAction(0);
                }
            }
            if (units[unit].player) {
                for (int i = 0; i < 8; i++) {
                    if (units[i].player &&
                        units[i].flags == 2) {
                        units[i].flags = 4;
                    }
                }
                if (!Unit.splitMode) {
                    units[units[unit].partner].flags = 2;
                } else {
                    resetTransition();
                    // meters[0] is set to 100 before dispatching 33554432, so if that call sets
                    // lastSlot 0 it takes the startRound(0) branch with actionCount 1.
                    meters[0] = 100;
                    handleCommand(units[unit].partner,
                                  (int) 33554432);
                }
            }
            units[units[unit].partner].setAction(11);
            cursor.setFlag(0);
            if (Unit.hasFlag(8388608)) {
                cursor.setFlag(18);
                cursor.moveTo(units[unit].partner, 3,
                              units[unit].coords[2]);
            } else {
                cursor.setFlag(1032);
                cursor.anchor = -1;
                cursor.focus = unit;
                cursor.startMove(cursor.x +
                                 ((units[unit].tick & 1) == 0 ? 51200 : -
                                  51200),
                                 cursor.y);
                cursor.anchorX = units[cursor.focus].coords[2];
                cursor.moveTime = 220;
                cursor.moveSpeed = 100;
            }
            break;
        case 32768:
            cursor.setFlag(0);
            cursor.setFlag(8);
            cursor.anchor = -1;
            cursor.focus = unit;
            for (int i = 0; i < 8; i++) {
                if (units[i].selected) {
                    units[i].selected = false;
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
                        cursor.startMove(cursor.x +
                                         ((units[unit].tick & 1) == 0 ? 25600 : -
                                          25600),
                                         cursor.y);
                    }
                }
            }
            if (choiceState == 10) {
                cleared = true;
                endResult = 0;
                Cursor.state = -3;
            }
            resetTransition();
            break;
        case 65536: {
            if (cursor.x < 56320) {
                requestSound(14);
            } else {
                requestSound(15);
            }
            Actor firstEnemy = enemies[0];
            countdown = -1;
            firstEnemy.state = -1;
            actionTimer = 0;
            cameraLocked = true;
            energy = 140;
            // With f = fadeLevel & 0xFFFF on a ring of 130 steps, cameraTarget stays at lives
            // unless lives trails f by more than 30 steps going forward round the ring; then it
            // becomes f - 30 mod 130. Example: f 20 and lives 50 are 100 steps apart, so the
            // target is 120; lives 125 is 25 behind and stays 125.
            if (lives > (fadeLevel & 0xFFFF)) {
                if (lives + 30 <
                    130 + (fadeLevel & 0xFFFF)) {
                    cameraTarget = ((fadeLevel & 0xFFFF) +
                                    130 -
                                    30) %
                                   130;
                } else {
                    cameraTarget = lives;
                }
            } else {
                if (lives + 30 <
                    (fadeLevel & 0xFFFF)) {
                    cameraTarget = ((fadeLevel & 0xFFFF) +
                                    130 -
                                    30) %
                                   130;
                } else {
                    cameraTarget = lives;
                }
            }
            enemies[1].setSprite(0, enemies[1].tick);
            moving = false;
            break;
        }
        case 131072:
            if (cursor.isSelecting()) {
                cursor.focus = -1;
                for (int i = 0; i < 8; i++) {
                    if (units[i].kind == 12) {
                        units[i].setAction(0);
                        if (units[i].flags == 2 ||
                            units[i].flags ==
                            131072) {
                            units[i].flags = units[i].flags <<
                                             1;
                        }
                    }
                }
                if (Unit.hasFlag(1024)) {
                    int target = cursor.pickUnit(true, true, true);
                    units[target].setAction(12);
                    if (units[target].flags != 2 &&
                        units[target].flags !=
                        131072) {
                        // Same order as command 4096: if the target is not already at 2 or 131072,
                        // every unit there is demoted first, then the target is shifted down one
                        // bit.
                        for (int i = 0; i < 8; i++) {
                            if (units[i].flags == 2 ||
                                units[i].flags ==
                                131072) {
                                units[i].flags = units[i].flags <<
                                                 1;
                            }
                        }
                        units[target].flags >>= 1;
                    }
                }
                if (Unit.hasFlag(16777216)) {
                    units[cursor.pickUnit(false, true, true)].setAction(12);
                    break;
                }
            }
            break;
        case 262144:
            if ((units[unit].flags & 0xFFFF) != 0 &&
                !cursor.isHolding()) {
                units[unit].setAction(15);
            }
            cursor.stage = 0;
            break;
        case 524288:
            units[unit].setAction(16);
            cursor.focus = cursor.anchor = unit;
            cursor.stage = 1;
            break;
        case 1048576:
            if ((units[unit].flags & 0xFFFF) != 0 &&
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
            if ((units[unit].flags & 0xFFFF) != 0 &&
                !cursor.isHolding()) {
                cursor.setFlag(0);
                cursor.setFlag(1);
                cursor.setFlag(128);
                cursor.anchor = cursor.focus = unit;
                units[unit].selected = true;
            }
            break;
        case 4194304:
            if (units[unit].selected &&
                (units[unit].flags & 0xFFFF) != 0) {
                units[unit].selected = false;
                cursor.setFlag(0);
                cursor.setFlag(2);
                cursor.setFlag(128);
                Unit.mergeState = 0;
                if (units[unit].kind == 16 ||
                    (units[unit].kind == 18 && units[unit].rank >= 1)) {
                    cursor.moveTo(Unit.pendingAttacker, 4,
                                  cursor.anchorX);
                } else {
                    cursor.moveTo(Unit.pendingAttacker, 0,
                                  units[unit].coords[2]);
                }
                // Same save and restore of savedPartner around setAction(11).
                int savedPartner = units[Unit.pendingAttacker].savedPartner;
                units[Unit.pendingAttacker].setAction(11);
                units[Unit.pendingAttacker].savedPartner = savedPartner;
            }
            break;
        case 8388608:
            moving = false;
            break;
        case 16777216: {
            cursor.setFlag(0);
            cursor.setFlag(2);
            cursor.setFlag(128);
            Unit.mergeState = 0;
            cursor.moveTo(Unit.pendingAttacker, 0,
                          cursor.anchorX);
            int savedPartner = units[Unit.pendingAttacker].savedPartner;
            units[Unit.pendingAttacker].setAction(11);
            units[Unit.pendingAttacker].savedPartner = savedPartner;
            break;
        }
        case 33554432:
            requestSound(7);
            lastSlot = units[unit].player ? 0 : 1;
            energy = 140;
            // Side 0 starts a round only with meters[0] at 50 or more: 100 gives startRound(0) and
            // one action, 50 to 99 startRound(1) and two. Below 50 nothing starts and actionCount
            // keeps its old value. Side 1 always gets startRound(2), with actionCount set the same
            // way from meters[1].
            if (lastSlot == 0) {
                if (meters[0] >= 100) {
                    startRound(0);
                    actionCount = 1;
                } else if (meters[0] >= 50) {
                    startRound(1);
                    actionCount = 2;
                }
            } else {
                startRound(2);
                if (meters[1] >= 100) {
                    actionCount = 1;
                } else if (meters[1] >= 50) {
                    actionCount = 2;
                }
            }
            bonusPending = true;
            if (units[unit].player) {
                units[unit].flags = 4;
            }
            units[unit].setAction(0);
            Unit.turnFlags = 0;
            break;
        case 67108864:
            requestSound(currentTeam == awayScore ? 12 : 13);
            lastUnit = 0;
            Cursor.selectedUnit = -1;
            if (!cursor.hasFlag(33)) {
                cursor.setFlag(0);
                cursor.setFlag(2048);
            }
            for (int i = 0; i < 8; i++) {
                if ((units[i].player &&
                     currentTeam ==
                     awayScore) ||
                    (!units[i].player &&
                     ((currentTeam ==
                       modeSingle) ||
                      (mode == 4 &&
                       currentTeam ==
                       maxRounds)))) {
                    units[i].setAction(20);
                } else {
                    units[i].setAction(21);
                }
            }
            enemies[1].setSprite(0, enemies[1].tick);
            resetTransition();
            // 45 ints are 15 entries of three, the count tickEffects walks; reallocating drops
            // every pending effect.
            effectQueue = new int[46 - 1];
            break;
        case 134217728: {
            if (Unit.pendingTarget != -1 &&
                Unit.turnFlags == 65536) {
                boolean facing = units[Unit.pendingTarget].
                                 facingRight;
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
                    if (differs(facing,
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

    private static void changeState(int unit, int state) {
        // States 0 and 3 differ only in the value passed to assignTargets; both clear moveDir
        // afterwards.
        switch (state) {
        case 0:
            arrangeFormation(unit, 1);
            assignTargets(100);
            moveDir = -1;
            break;
        case 1:
            if (moveDir != -1) {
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
            moveDir = -1;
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
        moveDir = -1;
        // A dir of -1 mirrors every x comparison, so left-facing units reuse the same tests with
        // midLine 71168 and nearLine 26112; dir * curX < dir * midLine then means curX > 71168. An
        // offA of 6 mirrors the results, turning 2, 3, 7, 6, 8, 9 into 8, 9, 1, 0, 2, 3.
        int dir = (mover.facingRight ? 1 : -1);
        int nearLine = (mover.facingRight ? 80896 : 26112);
        int midLine = (mover.facingRight ? 38912 : 71168);
        int offA = (mover.facingRight ? 0 : 6);
        // Without a target a direction is always chosen from the unit's half and column; with a
        // target, only when the target lies in the other half across y 27136.
        if (curY >= 27136 && (noMove == 1 || targetY < 27136)) {
            if (dir * curX < dir * midLine) {
                moveDir = 2 + offA;
            } else if (dir * curX < dir * nearLine) {
                moveDir = 8 - offA;
            } else {
                moveDir = 7 - offA;
            }
        } else if (curY < 27136 &&
                   (noMove == 1 || targetY >= 27136)) {
            if (dir * curX < dir * midLine) {
                moveDir = 3 + offA;
            } else if (dir * curX < dir * nearLine) {
                moveDir = 9 - offA;
            } else {
                moveDir = 6 - offA;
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
                if (curY >= 27136) {
                    moveDir = 2 + offA;
                } else {
                    moveDir = 3 + offA;
                }
            } else if (dir * curX >= dir * midLine &&
                       dir * targetX <
                       dir * midLine) {
                if (curY >= 27136) {
                    moveDir = 8 - offA;
                } else {
                    moveDir = 9 - offA;
                }
            }
            if (dir * curX < dir * nearLine &&
                dir * targetX >=
                dir * nearLine) {
                if (curY >= 27136) {
                    moveDir = 8 - offA;
                } else {
                    moveDir = 9 - offA;
                }
            } else if (dir * curX >= dir * nearLine &&
                       dir * targetX <
                       dir * nearLine) {
                if (curY >= 27136) {
                    moveDir = 7 - offA;
                } else {
                    moveDir = 6 - offA;
                }
            }
        }
        // If moveDir is still -1 here, state 1 leaves the formation unchanged.
        changeState(unit, 1);
        if (noMove == 1) {
            units[unit].moved = true;
        }
    }
}
