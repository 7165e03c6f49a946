import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceUtil extends Canvas implements Runnable {
    public static int gameState = 0;
    public static Display display = null;
    public static boolean running;
    public static boolean paused = false;
    public static boolean active;
    public static long startTime;
    public static long frameTick;
    public static int keysHeld;
    public static SpriteSheet[] sprites;
    static Unit[] units;
    static Actor[] enemies;
    static Actor[] buildings;
    static Cursor cursor;
    static short[] flags;
    public static int roundsLeft;
    static boolean first;
    public static boolean moving = false;
    public static int lastUnit;
    public static int lastHit;
    static boolean hasBackdrop;
    static boolean hasPlayer;
    public static int lives = 0;
    /**
     * The field is static, so reading it through a null-typed expression does not throw. It takes
     * the value of lives at class initialisation, which is 0.
     */
    public static int defaultLives = ((ResourceUtil) null).lives;
    public static int fadeLevel = 0;
    public static int[] meters;
    public static int[] teamReserve;
    public static short[] counters;
    public static int hits = 0;
    public static int countdown;
    public static int combo = 0;
    public static boolean firstFrame2 = true;
    public static int resultTimer = 0;
    public static boolean gameOver;
    static boolean busy;
    static int playerScore;
    static int enemyScore;
    static int scrollOffset;
    public static int currentTeam = 0;
    public static int awayScore = 0;
    public static int maxRounds = 2;
    public static Image bgImage2;
    public static Image fgImage;
    static Image buffer2;
    public static Graphics bufferGraphics;
    /**
     * Start positions in whole pixels for units 0 to 7, indexed by slot. loadUnits shifts them by
     * 8.
     */
    public static final int[][] levelLayouts = new int[][]{{215, 100}, {160, 66}, {190, 120}, {40, 106}, {250, 90}, {275, 66}, {275, 141}, {400, 106}};
    // Formation slot positions as x, y pairs in fixed point (8 fractional bits)
    static final int[] slotOffsets = {13824, 12288, 13312, 37888, 40448, 25088, 40960, 15360, 42496, 18944, 14848, 22528, 99840,
            11776, 101376, 39936, 71168, 25088, 71168, 16384, 69632, 19968, 101376, 23040, 56320, 27136};
    static int[] effectQueue;
    public static int chapter;
    public static int variant;
    public static int moveDir;
    static String[] strings;
    static byte[] saveData;
    static int awaySelection;
    static int choiceA;
    static int choiceState;
    static int endResult;
    static boolean hasChanged;
    static int scrollDir = -1;
    static int clipX;
    static int clipY;
    public static boolean cameraLocked;
    static int skipRows;
    static short[][] gridData = new short[8][4];
    static int chosenSlot;
    public static int modeSingle = 1;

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
            // sides. With d = 0, moveDir 6 gives bestIndex 7 and moveDir 7 gives 6.
            distance = (units[teamIndex].attacksRight ? 0 : 6);
            if(moveDir == 2 + distance) {
                bestIndex = 10 - distance;
                secondIndex = 3 + distance;
            } else if(moveDir == 3 + distance) {
                bestIndex = 10 - distance;
                secondIndex = 2 + distance;
            } else if(moveDir == 6 - distance || moveDir == 7 - distance) {
                bestIndex = moveDir == 6 - distance ? moveDir + 1 : moveDir - 1;
                secondIndex = 10 - distance;
            } else if(moveDir == 8 - distance || moveDir == 9 - distance) {
                bestIndex = moveDir == 8 - distance ? moveDir + 1 : moveDir - 1;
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
                        units[actorIndex2].formationSlot = moveDir;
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
        int maxI = Actor.randomRange(maxX, maxY) << 8;
        int maxA2 = Actor.randomRange(maxTimeDiff, maxA) << 8;
        if(units[teamIndex].formationSlot != -1) {
            // formationSlot takes precedence over markIndex. The X offset is mirrored by side, so
            // a random offset always points the same way relative to attack. Slot 3, for example,
            // reads slotOffsets[6] and [7]: 40960 and 15360, which is 160, 60 px.
            units[teamIndex].targetX = maxI * flip + slotOffsets[units[teamIndex].formationSlot << 1];
            units[teamIndex].targetY = maxA2 + slotOffsets[(units[teamIndex].formationSlot << 1) + 1];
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
        if(!active || gameOver || choiceState != -1 || chosenSlot >= 0) {
            // Resetting both stamps while the clock is frozen keeps the frozen time from being
            // charged once play resumes.
            lastTick = lastBeat = startTime;
            return;
        }

        if(difficulty <= 3) {
            long diff = startTime - lastTick;
            timeLeft -= diff;
            lastTick = startTime;
            if(timeLeft < 0L) {
                timeLeft = 0L;
            }

        }

        // lastBeat jumps to the current time rather than by 1000, so any overshoot past a full
        // second is dropped.
        if(startTime - lastBeat >= 1000L) {
            lastBeat = startTime;
            Unit.tickStamina(0, true);
            Unit.tickBonus(bonusActive, 8);
        }
    }

    public static int difficulty;

    private static int getClockPart(int tick) {
        // timeLeft is in milliseconds. Part 0 gives whole minutes and any other part gives seconds
        // 0 to 59. For example, 125000 gives 2 and 5.
        return (int) (tick == 0 ? timeLeft / 60000L : timeLeft / 1000L % 60L);
    }

    public static long timeLeft;
    public static long lastTick;
    static long lastBeat;
    public static int fadeSpeed = 5;

    private static boolean checkRoundEnd() {
        // Modes up to 3 are timed and end when the clock reaches zero. Other modes end when either
        // counter reaches fadeSpeed.
        if(difficulty <= 3) {
            if(timeLeft == 0L) {
                if(counters[0] > counters[1]) {
                    currentTeam = awayScore;
                } else if(counters[0] == counters[1]) {
                    currentTeam = maxRounds;
                } else {
                    currentTeam = modeSingle;
                }

                return true;
            }
        } else if(counters[0] == fadeSpeed) {
            currentTeam = awayScore;
            // Post-decrement means the round ends only once roundsLeft was already 0 or less. With
            // roundsLeft 1, the first hit returns false and leaves 0; the next returns true.
            if(roundsLeft-- <= 0) {
                return true;
            }
        } else if(counters[1] == fadeSpeed) {
            currentTeam = modeSingle;
            if(roundsLeft-- <= 0) {
                return true;
            }
        }

        return false;
    }

    private static void releaseImages() {
        releaseSprite(0);
        releaseSprite(1);
        releaseSprite(11);
        releaseSprite(14);
        releaseSprite(21);
        releaseSprite(23);
        releaseSprite(28);
        releaseSprite(29);
        releaseSprite(30);
        releaseSprite(31);
        releaseSprite(32);
        buffer2 = null;
        bufferGraphics = null;
        fgImage = null;
        bgImage2 = null;
        cameraLocked = false;
        // Clearing active freezes updateClock.
        active = false;
    }

    /**
     * Reads four unit records from offset 18. Each read advances pos by 2 before reading. A record
     * holds the type, three look shorts (skipped outside state 4), an optional speed, kickPower
     * and stamina, then two type-0 or four type-1 shorts. Record length varies, so units must be
     * read strictly in order.
     */
    private static int loadUnits(byte[] sheet, int startSlot) {
        int pos = 16;

        for(int i = 0; i < 4; ++i) {
            int builtinIndex = readBeShort(sheet, pos += 2);
            if(gameState == 4) {
                units[i + startSlot].styleIndex = readBeShort(sheet, pos += 2);
                units[i + startSlot].faceIndex = readBeShort(sheet, pos += 2);
                units[i + startSlot].kitIndex = readBeShort(sheet, pos += 2);
            } else {
                pos += 6;
            }
            // Mirror 0 and facing 1 mark the home side, which attacks right. The away side gets 1
            // and 3.
            units[i + startSlot].mirror = startSlot == 0 ? 0 : 1;
            units[i + startSlot].lastAnimation = -1;
            units[i + startSlot].setAnimation(0, units[i + startSlot].mirror);
            units[i + startSlot].posX = levelLayouts[i + startSlot][0] << 8;
            units[i + startSlot].posY = levelLayouts[i + startSlot][1] << 8;
            // Type 0 units take speed base 512. Index 3 with any other type uses base 256.
            if(builtinIndex == 0) {
                // Speed is 8-bit fixed point. For a stored value of 50: 512 + 12800 / 25 = 1024,
                // which is 4 px per step. Units that are neither type 0 nor index 3 read no speed
                // and keep their previous value.
                units[i + startSlot].speed = 512 + (readBeShort(sheet, pos += 2) << 8) / 25;
            } else if(i == 3) {
                units[i + startSlot].speed = 256 + (readBeShort(sheet, pos += 2) << 8) / 25;
            }

            units[i + startSlot].kickPower = readBeShort(sheet, pos += 2) << 8;
            units[i + startSlot].stamina = units[i + startSlot].maxStamina = readBeShort(sheet, pos += 2);
            units[i + startSlot].setAction(-1);
            units[i + startSlot].hasBall = false;
            units[i + startSlot].slotId = i + startSlot;
            units[i + startSlot].currentSpeed = units[i + startSlot].speed;
            if(startSlot == 0) {
                units[i + startSlot].homeTeam = true;
                units[i + startSlot].attacksRight = true;
                units[i + startSlot].facing = 1;
                units[i + startSlot].paletteIndex = 0 + units[i + startSlot].kitIndex;
            } else {
                units[i + startSlot].homeTeam = false;
                units[i + startSlot].attacksRight = false;
                units[i + startSlot].facing = 3;
                units[i + startSlot].paletteIndex = 2 + units[i + startSlot].kitIndex;
            }

            if(builtinIndex == 0) {
                units[i + startSlot].control = readBeShort(sheet, pos += 2);
                units[i + startSlot].reflex = readBeShort(sheet, pos += 2);
                // Outfield roleFlags are 4 for home and 262144 (4 << 16) for away. Keepers use 1
                // and 65536. The 0xFFFF and high-half masks in the formation code depend on this
                // split.
                units[i + startSlot].roleFlags = startSlot == 0 ? 4 : 262144;
                units[i + startSlot].sortRange = new int[]{-25, 25};
            } else if(builtinIndex == 1) {
                units[i + startSlot].reflex = readBeShort(sheet, pos += 2);
                int maxJump = readBeShort(sheet, pos += 2);
                // The multiply binds before the shift, so this is (v * 12) << 8 and then / 100.
                // For v = 50 that is 153600 / 100 = 1536, which is 6 px in fixed point.
                int coolStrengh = readBeShort(sheet, pos += 2) * 12 << 8;
                coolStrengh /= 100;
                int coolRange = readBeShort(sheet, pos += 2);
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

        byte[] brainBuf = buildImage(openResource(strings[44]), choiceA);
        loadUnits(brainBuf, 0);
        applyStats(true);

        if(gameState == 4) {
            drawActorRow(true);
        }

        brainBuf = buildImage(openResource(strings[44]), awaySelection);
        loadUnits(brainBuf, 4);
        applyStats(false);

        if(gameState == 4) {
            drawActorRow(false);
            sprites[1].clearCache();
        } else if(gameState == 5 && hasChanged && (saveData[20] == 1 || saveData[20] == 2)) {
            brainBuf = buildImage(openResource(strings[44]), 50 + saveData[20]);
            loadUnits(brainBuf, 4);
        }

        // Building records start at offset 2 and are 12 bytes each. Six bytes are skipped, then
        // come the frame, mirror, x and y shorts.
        if(gameState == 4) {
            brainBuf = buildImage(openResource(strings[44]), 57);
            buildings = new Actor[4];
            int p = 2;
            for(int i = 0; i < 4; ++i) {
                p += 2;
                p += 2;
                p += 2;
                int h = readBeShort(brainBuf, p);
                buildings[i] = new Actor(21, h);
                buildings[i].mirror = readBeShort(brainBuf, p += 2);
                buildings[i].posX = readBeShort(brainBuf, p += 2) << 8;
                buildings[i].posY = readBeShort(brainBuf, p += 2) << 8;
                // Slots 8 to 11 follow units 0 to 7. The ball takes slot 12.
                buildings[i].slotId = 8 + i;
                buildings[i].sortRange = new int[]{-47, 47};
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
            if(choiceA == 0) {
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
                    units[i + startSlot].styleIndex = saveData[82 + i * 13 + 0];
                }

                units[i + startSlot].faceIndex = saveData[82 + i * 13 + 1];
                units[i + startSlot].kitIndex = saveData[82 + i * 13 + 2];
                units[i + startSlot].paletteIndex = bS + units[i + startSlot].kitIndex;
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
        cursor.owner = -1;
        et.lastOwner = -1;
        cursor.useBounds = true;
        cursor.slotId = 12;
        cursor.bounds = new int[]{-768, -768, 768, 768};
    }

    private static void resetGame() {
        initialized = false;
        cachedX = null;
        cachedFlags = null;
        cachedY = null;
        cachedDone = null;
        moving = false;
        lives = 0;
        // defaultLives copies lives only after lives is zeroed.
        defaultLives = lives;
        fadeLevel = 0;
        cameraLocked = false;
        cameraTarget = 0;
        hasBackdrop = false;
        hasPlayer = false;
        // chosenSlot must be negative, or updateClock keeps the clock frozen.
        chosenSlot = -1;
        first = true;
        endResult = 0;
        busy = false;
        countdown = -1;
        actionTimer = 0;
        counters = new short[2];
        meters = new int[2];
        teamReserve = new int[2];
        effectQueue = new int[45];
        clipX = 156;
        clipY = 0;
        bonusActive = false;
        actionCount = 0;
        resultTimer = 0;
        flags = new short[18];
        lastUnit = -1;
        lastHit = -1;
        roundsLeft = 0;
        lastSlot = 0;
        resetTransition();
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
        active = false;
        Unit.controlledIndex = -1;
        gridData = new short[8][4];
        hits = 0;
    }

    public static int lastSlot = -1;
    public static int actionCount;
    static boolean initialized = false;

    public static boolean bonusActive;
    public static int actionTimer;
    public static int cameraTarget;
    static short[] cachedX;
    static boolean[] cachedFlags;
    static short[] cachedY;
    static boolean[] cachedDone;

    private static void createStageObjects() {
        if(chapter == 0) {
            sprites[30] = new SpriteSheet(buildImage(openResource(strings[35]), 0), 0);
            sprites[30].selectFrames(1, 0, -1, -1, true);
            enemies[4] = new Actor(30, 0);
            enemies[4].sortRange = new int[]{-120, 25};
            enemies[4].paletteIndex = 1;
            // 26624 is 104 px in 8-bit fixed point. All decor actors start there.
            enemies[4].posX = 26624;
            enemies[4].posY = 26624;
        } else if(chapter == 1) {
            sprites[29] = new SpriteSheet(buildImage(openResource(strings[34]), 0), 0);
            sprites[29].selectFrames(variant, 0, -1, -1, true);
            enemies[2] = new Actor(29, 0);
            enemies[2].sortRange = new int[]{-40, 40};
            enemies[2].paletteIndex = variant;
            enemies[2].posX = 26624;
            enemies[2].posY = 26624;
            enemies[3] = new Actor(29, 0);
            enemies[3].sortRange = new int[]{-40, 40};
            enemies[3].paletteIndex = variant;
            enemies[3].posX = 26624;
            enemies[3].posY = 26624;
            enemies[3].mirror = 1;
            if(variant != 1) {
                sprites[30] = new SpriteSheet(buildImage(openResource(strings[35]), 0), 0);
                // The decor sheet uses variant >> 1 for both frames and palette.
                sprites[30].selectFrames(variant >> 1, 0, -1, -1, true);
                enemies[4] = new Actor(30, 0);
                enemies[4].sortRange = new int[]{-120, 25};
                enemies[4].paletteIndex = variant >> 1;
                enemies[4].posX = 26624;
                enemies[4].posY = 26624;
            } else {
                sprites[31] = new SpriteSheet(buildImage(openResource(strings[36]), 0), 0);
                sprites[31].loadAnimations(strings[36], 1);
                enemies[4] = new Actor(31, 0);
                enemies[4].sortRange = new int[]{0, 120};
                enemies[4].paletteIndex = 0;
                enemies[4].posX = 26624;
                enemies[4].posY = 26624;
                enemies[5] = new Actor(31, 1);
                enemies[5].sortRange = new int[]{0, 30};
                enemies[5].paletteIndex = 0;
                enemies[5].posX = 26624;
                enemies[5].posY = 26624;
                enemies[6] = new Actor(31, 1);
                enemies[6].sortRange = new int[]{0, 30};
                enemies[6].paletteIndex = 0;
                enemies[6].posX = 26624;
                enemies[6].posY = 26624;
                enemies[7] = new Actor(31, 1);
                enemies[7].sortRange = new int[]{0, 30};
                enemies[7].paletteIndex = 0;
                enemies[7].posX = 26624;
                enemies[7].posY = 26624;
                enemies[8] = new Actor(31, 1);
                enemies[8].sortRange = new int[]{0, 30};
                enemies[8].paletteIndex = 0;
                enemies[8].posX = 26624;
                enemies[8].posY = 26624;
            }
        } else {
            sprites[28] = new SpriteSheet(buildImage(openResource(strings[37]), 0), 0);
            sprites[28].selectFrames(variant, 0, -1, -1, true);
            enemies[2] = new Actor(28, 0);
            enemies[2].sortRange = new int[]{-30, 30};
            enemies[2].paletteIndex = variant;
            enemies[2].posX = 26624;
            enemies[2].posY = 26624;
            sprites[32] = new SpriteSheet(buildImage(openResource(strings[38]), 0), 0);
            sprites[32].loadAnimations(strings[38], 1);
            // Variant 1 uses animation 1 and also creates the extra actor at index 3. Other
            // variants use animation 2 and skip it.
            if(variant == 1) {
                enemies[4] = new Actor(32, 1);
            } else {
                enemies[4] = new Actor(32, 2);
            }

            enemies[4].sortRange = new int[]{-15, 65};
            enemies[4].posX = 26624;
            enemies[4].posY = 26624;
            if(variant == 1) {
                enemies[3] = new Actor(32, 0);
                enemies[3].sortRange = new int[]{-15, 65};
                enemies[3].posX = 26624;
                enemies[3].posY = 26624;
            }
        }
    }
}
