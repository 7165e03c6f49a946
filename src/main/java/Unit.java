/** One player. Units 0-3 are the human side, 4-7 the CPU side; 3 and 7 are the keepers. */
class Unit extends Actor {
    static boolean ticking;
    static int waitTimer;
    static boolean locked;
    static boolean showGoalEffect;
    static boolean inSetPiece;
    static boolean splitMode;
    static int turnIndex;
    static int mergeState;
    static int selectedIdx;
    static int lastPosX;
    static int lastPosY;
    static int lastUnitId;
    static int lastSide;
    static int turnFlags;
    static int pendingAttacker;
    static int pendingTarget = -1;
    static int pendingRetreat = -1;
    static int controlledIndex = -1;
    static int passTarget = -1;
    static int shotTarget = -1;
    static int passTimer;
    static int shotTimer;
    static int kickTimer;
    static int statTackles;
    static int statPasses;
    static int statShots;
    static int statFouls;
    static int statSaves;
    static int statCorners;
    static boolean stageReady;
    static int stageGoal;
    static boolean goalReached;
    static boolean attackLocked;
    static boolean moveLocked;
    static int specialShotFrames;
    static int specialPending;
    static int specialUnit = -1;
    static int beatenKeeper = -1;
    static boolean roundStarted;

    // field presets of the friendly match: {field type, weather}
    static final int[][] teamAttributes = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1},
            {2, 2}, {0, 0}};
    // objective per tutorial page 0..10
    static final int[] stageGoals = {1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1};
    // Note rounds (canvas startRound/updateNotes). A note is a row of the canvas noteTable: 0-3 arrow
    // keys, 4-7 keypad 2/4/6/8, 8 FIRE/5, 9 key 0 (held in training).
    // the human side's special, per level (difficulty 0..2, one more after more than 3 hits)
    static int[][][] normalPatterns = {{{8, 0, 8}, {1, 8, 2}, {3, 0, 8}},
            {{0, 8, 1, 8}, {2, 3, 8, 1}, {8, 2, 0, 3}},
            {{0, 1, 8, 2, 3}, {8, 3, 2, 1, 0}, {2, 8, 0, 9, 1}}};
    // defending the CPU side's special, per difficulty
    static int[][][] specialPatterns = {{{8, 1, 0}, {2, 8, 3}},
            {{1, 8, 3, 0}, {8, 0, 2, 8}},
            {{2, 0, 8, 3, 1}, {8, 1, 2, 0, 8}}};
    // training rounds per level (a stage starts at its own level), for arrow-key players
    static int[][][] arrowPatterns = {{{8, 8}, {0, 8}, {8, 1}},
            {{0, 8, 1}, {2, 8, 3}},
            {{0, 1, 9}, {3, 2, 9}},
            {{8, 0, 2, 1}, {3, 8, 1, 9}},
            {{0, 2, 8, 3}, {1, 3, 0, 9}},
            {{2, 0, 8, 1, 3}, {8, 3, 1, 2, 9}},
            {{0, 3, 1, 8, 2}, {3, 1, 0, 2, 9}},
            {{1, 0, 3, 8, 2, 0}, {2, 3, 0, 1, 8, 9}}};
    // the same for keypad players: rows 4-7 instead of the arrows
    static int[][][] keypadPatterns = keypad(arrowPatterns);
    // note speed in px per frame, per level
    static int[] speeds = {3, 4, 5};
    // training: progress won by a completed round and lost by a missed one, per level
    static int[][] progressSteps = {{13, 10}, {12, 10}, {11, 12}, {10, 12}, {9, 14}, {8, 14}, {7, 16}, {6, 16}};
    // completed special: % chance of reward level 1 or more (and of level 2), per difficulty; A for a
    // full meter, B for half
    static int[] rewardChanceA = {60, 50, 40};
    /**
     * Per difficulty 0..2: at difficulty 0 a full meter gives 60% for level 1 or more, 30% for
     * level 2.
     */
    static int[] bigRewardChanceA = {30, 20, 10};
    static int[] rewardChanceB = {40, 30, 20};
    /**
     * Difficulty 2 with a half meter never reaches level 2.
     */
    static int[] bigRewardChanceB = {10, 5, 0};
    // meter gained when the ball reaches a teammate, and when it is won from the other side
    static final int PASS_BONUS = 4;
    /**
     * Winning the ball is worth twice a pass: unit 5 to unit 1 adds 8 to meter 0, unit 1 to unit 2
     * adds 4.
     */
    static final int WIN_BONUS = 8;
    // the last unit that held the ball (-1 since a stoppage)
    static int lastHolder = -1;

    boolean hasBall;
    boolean homeTeam;
    boolean attacksRight;
    int roleFlags;
    int action = -1;
    int pendingAction;
    int partner;
    int savedPartner;
    int[] kickParams = new int[3];
    int group;
    int rank;
    boolean moved;
    boolean arrived;
    boolean chasing;
    int formationSlot = -1;
    int markIndex = -1;
    int direction;
    int headSlot;
    int hairColor;
    int skinTone;
    int speed;
    int kickPower;
    int stamina;
    int maxStamina;
    int control;
    int reflex;
    int velX;
    int velY;
    int phase;
    int scriptTarget;
    int aiMode;
    int scriptParam;
    // frames spent in the current action
    int actionTicks;
    // frameCount of this unit's last kick
    int kickFrame = -100;
    // offset kept from the marked unit while chasing
    int chaseX;
    int chaseY;

    // animations of the player sheet
    static final int ANIM_STAND = 0;
    static final int ANIM_RUN = 2;
    static final int ANIM_KICK = 4;
    static final int ANIM_TACKLE = 5;
    static final int ANIM_FALL = 7;
    // pitch in 8.8: goal lines near x 12 and 428 px, mouth 82..130 px, touchlines at y 16 and 196 px
    static final int MID_Y = 27136;
    /**
     * 200 px from the goal line's x; the computer's holder shoots only inside 140 px.
     */
    static final int SHOT_RANGE = 200 << 8;
    /**
     * 16 px of Manhattan distance; the computer tackles only inside 12 px (3/4 of it).
     */
    static final int TACKLE_RANGE = 16 << 8;
    // units of each side going for the ball this frame (-1 none)
    static int[] chasers = {-1, -1};
    static int frameCount;
    // the unit that kicked last
    static int lastKicker = -1;

    Unit(int sheet, int anim) {
        super(sheet, anim);
    }

    /**
     * One frame of this player: replay playback, the human's keys, the keeper's line and saves, the
     * computer's holder, runs to the formation target, the marked unit or the ball, and the action
     * codes the match commands set.
     */
    void update() {
        Unit[] units = ResourceUtil.units;
        Cursor ball = ResourceUtil.cursor;
        if (ResourceUtil.replayPlaying) {
            // 390 shorts per unit are 130 frames of 3 values; e.g. unit 2, frame 5 starts at 2 *
            // 390 + 15 = 795. replaySlot must stay within 0..129.
            int slot = slotId * 390 + ResourceUtil.replaySlot * 3;
            // Whole pixels were stored, so a replay drops the 8.8 fraction.
            posX = ResourceUtil.replayFrames[slot] << 8;
            posY = ResourceUtil.replayFrames[slot + 1] << 8;
            state = ResourceUtil.replayFrames[slot + 2] & 0xFF;
            facing = ResourceUtil.replayFrames[slot + 2] >> 8;
            depth = posY >> 8;
            return;
        }
        if (holdForSpecial()) {
            return;
        }
        // Cleared before teamTick runs, so only the first unit updated after ticking is set does
        // the team work.
        if (ticking) {
            ticking = false;
            teamTick();
        }
        actionTicks++;
        moved = false;
        boolean live = ResourceUtil.timerRunning && !ResourceUtil.resultStarted && !ball.isLocked();
        // A role counts whether it sits in the low half (1, 2) or the high half (65536, 131072) of
        // roleFlags; only the low half makes inPossession true.
        boolean human = roleFlags == 2 || roleFlags == 131072;
        boolean keeper = roleFlags == 1 || roleFlags == 65536;
        boolean inPossession = (roleFlags & 0xFFFF) != 0;
        int holder = ball.isHolding() ? ball.owner : -1;
        int side = homeTeam ? 0 : 1;
        int speedNow = currentSpeed;
        int tx = posX;
        int ty = posY;
        int anim = -1;
        boolean toSlot = false;
        // A set-piece walk (9) ends only when this unit gets the ball; the other runs also end
        // when anyone holds it.
        if ((hasBall || holder >= 0 && action != 9) && (action == 9 || action == 11 || action == 12 || action == 15)) {
            // the run for the ball is over
            setAction(human || !hasBall ? 0 : 7);
        }
        switch (action) {
        case -1:
            // the kick-off taker plays the ball on its first frame in play
            if (phase == 2 && hasBall && !ResourceUtil.resetPending) {
                setAction(0);
                sendEvent(0, 0);
                phase = 0;
            }
            record();
            return;
        case 2:
            // lost the ball: down for a moment, then the pending action
            anim = ANIM_FALL;
            if (actionTicks > 12) {
                setAction(pendingAction > 0 ? pendingAction : 0);
            }
            break;
        case 9:
            // set-piece taker walks to the spot the ball gave it
            tx = targetX;
            ty = targetY;
            break;
        case 10:
        case 19:
            if (hasBall) {
                // with the ball after a restart, a tackle or a catch: take possession, then play it
                if (live && actionTicks > (keeper ? 20 : 6)) {
                    if (!inPossession) {
                        sendEvent(1, 0);
                    } else {
                        // a pressed keeper clears long
                        if (keeper && distance(units[findNearest(!homeTeam, true, true)]) < 60 << 8) {
                            clear();
                        } else {
                            pass();
                        }
                        setAction(0);
                    }
                }
                record();
                return;
            }
            if (action == 10) {
                // after a goal: walk back to the kick-off spot
                tx = ResourceUtil.anchorPoints[slotId][0] << 8;
                ty = ResourceUtil.anchorPoints[slotId][1] << 8;
                break;
            }
            // restart positions until the taker has played the ball
            if (holder != Cursor.activeUnit) {
                setAction(0);
            }
            tx = targetX;
            ty = targetY;
            break;
        case 11:
        case 12:
        case 15:
            tx = ball.posX;
            ty = ball.posY;
            break;
        case 16:
            if (live) {
                sendEvent(1, 0);
            }
            break;
        case 20:
        case 21:
            anim = action;
            break;
        default:
            if (keeper) {
                keep(ball, live);
                tx = ResourceUtil.anchorPoints[slotId][0] << 8;
                // The keeper stays on its anchor x and follows the ball's y only within 20 px of
                // MID_Y, 86..126 px.
                ty = Math.max(MID_Y - (20 << 8), Math.min(MID_Y + (20 << 8), ball.posY));
                if (hasBall) {
                    // a ball the keeper got from a touch is held and played like a catch
                    setAction(10);
                }
                if (action == 2 || hasBall) {
                    record();
                    return;
                }
            } else if (human) {
                steerByKeys(ball, holder, live, inPossession);
                if (action == 2 || action == 10) {
                    record();
                    return;
                }
                // velX/velY are -1..1 here; << 14 puts the target 64 px ahead (16384 = 64 << 8) so
                // runTo moves at full speed, then rewrites velX/velY.
                tx = posX + (velX << 14);
                ty = posY + (velY << 14);
                if (hasBall) {
                    speedNow = currentSpeed * 7 / 8;
                }
            } else if (hasBall) {
                // the computer's holder runs at the goal and shoots from range, or passes when
                // pressed or after a while
                tx = attacksRight ? 428 << 8 : 12 << 8;
                // The aim moves in 8 px steps (1 << 11) between -16 and +16 px of MID_Y, changing
                // every 20 frames; slotId * 37 spreads units apart.
                ty = MID_Y + (((slotId * 37 + actionTicks / 20) % 5 - 2) << 11);
                speedNow = currentSpeed * 7 / 8;
                if (live && actionTicks > 4) {
                    if (Math.abs(tx - posX) < SHOT_RANGE - (60 << 8)) {
                        shoot();
                        // a keeper in reach of the kick reacts at once
                        units[homeTeam ? 7 : 3].keep(ball, true);
                        break;
                    }
                    int near = findNearest(!homeTeam, false, true);
                    // && binds first: a pass after 60 frames, or a 6% chance per frame while an
                    // opponent is within 20 px.
                    if (actionTicks > 60 || distance(units[near]) < 20 << 8 && random(0, 100) < 6) {
                        pass();
                        break;
                    }
                }
            } else if (chasers[side] == slotId) {
                // nearest to a free ball or to the other side's holder
                tx = ball.posX;
                ty = ball.posY;
                // (holder & 3) == 3 is a keeper, whose ball is never tackled.
                if (live && holder >= 0 && (holder & 3) != 3 && units[holder].homeTeam != homeTeam
                        && distance(units[holder]) < TACKLE_RANGE * 3 / 4 && random(0, 100) < 6) {
                    tackle();
                    break;
                }
            } else if (chasing && markIndex >= 0) {
                tx = units[markIndex].posX + chaseX;
                ty = units[markIndex].posY + chaseY;
            } else if (!arrived) {
                tx = targetX;
                ty = targetY;
                toSlot = true;
            }
            break;
        }
        // Only a run to the formation slot marks arrival.
        if (runTo(tx, ty, speedNow) && toSlot) {
            arrived = true;
        }
        if (keeper) {
            // keepers face the pitch
            facing = attacksRight ? 0 : 1;
        }
        if (anim < 0) {
            anim = velX != 0 || velY != 0 ? ANIM_RUN : ANIM_STAND;
            // Standing still keeps the kick or tackle shown until finished is set; moving switches
            // to running at once.
            if (state == ANIM_KICK || state == ANIM_TACKLE || state == 146) {
                // a kick or tackle plays out before running on
                anim = finished || anim == ANIM_RUN ? anim : state;
            }
        }
        setAnimation(anim, facing);
        record();
    }

    /** The keeper's save: a free ball within its reach is caught, parried, or beats it. */
    private void keep(Cursor ball, boolean live) {
        // (not the ball it has just played itself)
        if (!live || hasBall || action == 2 || ball.isHolding() || ball.height > 24 << 8
                || lastKicker == slotId && frameCount - kickFrame < 9) {
            return;
        }
        // reach grown by one frame of the ball's and the keeper's travel, so it acts before the ball
        // reaches it
        int r = ball.currentSpeed + currentSpeed;
        int dx = ball.posX - posX;
        int dy = ball.posY - posY;
        // bounds are read as left, top, right, bottom offsets from each position; the boxes,
        // widened by r, must overlap.
        if (dx + ball.bounds[2] + r < bounds[0] || dx + ball.bounds[0] - r > bounds[2]
                || dy + ball.bounds[3] + r < bounds[1] || dy + ball.bounds[1] - r > bounds[3]) {
            return;
        }
        // a slow ball is gathered; a shot (a long kick, flag 1024) of the other side is caught,
        // parried or gets past, and one of its own side passes
        if (ball.isOwnShot(this)) {
            return;
        }
        boolean shot = ball.hasFlag(1024);
        // A ball that isn't a shot rolls 0 and is gathered. A shot against reflex 40: caught below
        // 50 (50%), parried 50..74 (25%), beaten from 75.
        int roll = shot ? random(0, 100) : 0;
        if (roll < 30 + reflex / 2) {
            sendEvent(64, 0);
        } else {
            if (roll < 55 + reflex / 2) {
                ResourceUtil.handleCommand(slotId, 32768);
                ball.moveToPoint(posX + (attacksRight ? 80 << 8 : -80 << 8), ball.posY + (random(-40, 41) << 8));
            } else {
                shot = false;
            }
            // down after the dive, briefly after a parry
            pendingAction = 0;
            setAction(2);
            // Case 2 waits until actionTicks passes 12: a beaten keeper stays down 13 frames, a
            // parrying one 7.
            actionTicks = shot ? 6 : 0;
        }
        // A save is counted for a caught or parried shot, not for one that got past.
        if (shot) {
            count(4, -1);
            statSaves++;
        }
    }

    /** The human-controlled unit: direction keys move it, FIRE passes, shoots, tackles or switches. */
    private void steerByKeys(Cursor ball, int holder, boolean live, boolean inPossession) {
        int dx = 0;
        int dy = 0;
        // Each diagonal mask appears in one x and one y test, so one key moves on both axes.
        if (key(0x1004 | 512 | 32768)) {
            dx--;
        }
        if (key(0x4008 | 2048 | 131072)) {
            dx++;
        }
        if (key(0x401 | 512 | 2048)) {
            dy--;
        }
        if (key(0x10002 | 32768 | 131072)) {
            dy++;
        }
        velX = dx;
        velY = dy;
        if (!live || !ResourceUtil.isKeyPressed(0x2010)) {
            return;
        }
        Unit[] units = ResourceUtil.units;
        if (hasBall) {
            int goalX = attacksRight ? 428 << 8 : 12 << 8;
            // facing bit 0 is 0 for right and 1 for left, so a shot needs the unit facing the goal
            // it attacks.
            if ((facing & 1) == (attacksRight ? 0 : 1) && Math.abs(goalX - posX) < SHOT_RANGE) {
                shoot();
                units[homeTeam ? 7 : 3].keep(ball, true);
            } else {
                pass();
            }
        } else if (holder >= 0 && (holder & 3) != 3 && units[holder].homeTeam != homeTeam
                && distance(units[holder]) < TACKLE_RANGE) {
            tackle();
        } else if (inPossession) {
            sendEvent(16, 0);
        } else {
            // defending: control goes to the teammate nearest the ball
            int next = ball.pickUnit(homeTeam, true, true);
            // A unit still at action -1, waiting for kick-off, never takes control.
            if (next != slotId && units[next].action != -1) {
                units[next].roleFlags = roleFlags;
                // Shifting left turns 2 into 4 and 131072 into 262144, neither a human role, so
                // this unit loses control.
                roleFlags <<= 1;
            }
        }
    }

    private static boolean key(int mask) {
        return ResourceUtil.isKeyHeld(mask) || ResourceUtil.isKeyPressed(mask);
    }

    private void pass() {
        partner = findNearest(homeTeam, true, true);
        kickParams[2] = kickPower;
        kickFrame = frameCount;
        lastKicker = slotId;
        facing = units()[partner].posX < posX ? 1 : 0;
        setAnimation(ANIM_KICK, facing);
        count(-1, 2);
        statPasses++;
        reachGoal(statPasses);
        sendEvent(2, 0);
    }

    private void shoot() {
        count(1, 1);
        // On target is judged at the kick: within 24 px of MID_Y, the mouth 82..130 px.
        if (Math.abs(posY - MID_Y) < 24 << 8) {
            count(2, -1);
        }
        statShots++;
        reachGoal(statShots);
        clear();
    }

    /** The long kick toward the goal this unit attacks (match command 8192). */
    private void clear() {
        facing = attacksRight ? 0 : 1;
        kickParams[2] = kickPower;
        kickFrame = frameCount;
        lastKicker = slotId;
        setAnimation(ANIM_KICK, facing);
        sendEvent(8192, 0);
    }

    private void tackle() {
        setAnimation(ANIM_TACKLE, facing);
        count(3, 3);
        statTackles++;
        reachGoal(statTackles);
        sendEvent(64, 0);
    }

    /**
     * On a tutorial page (matchMode 2) other than 0 and 9 the page is done once the human-controlled
     * unit's pass, shot or tackle brings its counter to the page's goal.
     */
    private void reachGoal(int counter) {
        // Only the controlled unit counts; page 9 is marked through goalReached in tickSpecial.
        if ((roleFlags == 2 || roleFlags == 131072) && ResourceUtil.matchMode == 2 && ResourceUtil.tutorialPage > 0
                && ResourceUtil.tutorialPage != 9 && counter >= stageGoal) {
            ResourceUtil.objectiveMet = true;
        }
    }

    /**
     * Adds one to this side's match statistic row (1 shots, 2 on target, 3 tackles, 4 saves) and to
     * this unit's column perUnit (1 shots, 2 passes, 3 tackles); -1 skips either.
     */
    private void count(int row, int perUnit) {
        if (row >= 0 && ResourceUtil.matchStats != null) {
            // matchStats holds 9 entries per side; the CPU side's start at 9.
            ResourceUtil.matchStats[row + (homeTeam ? 0 : 9)]++;
        }
        if (perUnit >= 0) {
            ResourceUtil.unitStats[slotId][perUnit]++;
        }
    }

    /** Steps toward (x, y) at speed; keeps velX/velY, facing, direction and depth; true on arrival. */
    private boolean runTo(int x, int y, int speed) {
        x = Math.max(0, Math.min(440 << 8, x));
        y = Math.max(Cursor.TOP, Math.min(Cursor.BOTTOM, y));
        int dx = x - posX;
        int dy = y - posY;
        // Squared in double: 440 px is 112640 in 8.8, and its square overflows an int.
        int dist = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
        // Within one step the unit lands exactly on the target and runTo reports arrival.
        velX = dist <= speed ? dx : dx * speed / dist;
        velY = dist <= speed ? dy : dy * speed / dist;
        posX += velX;
        posY += velY;
        if (velX != 0) {
            facing = velX > 0 ? 0 : 1;
        }
        if (velX != 0 || velY != 0) {
            // 1 right, 3 left, 2 toward larger y, 0 toward smaller y; horizontal wins a tie.
            direction = Math.abs(velX) >= Math.abs(velY) ? (velX > 0 ? 1 : 3) : (velY > 0 ? 2 : 0);
        }
        depth = posY >> 8;
        return dist <= speed;
    }

    /** Stores position and animation in the replay ring while the match is recorded. */
    private void record() {
        depth = posY >> 8;
        if (ResourceUtil.recording) {
            int slot = slotId * 390 + ResourceUtil.replayWrite * 3;
            ResourceUtil.replayFrames[slot] = (short) (posX >> 8);
            ResourceUtil.replayFrames[slot + 1] = (short) (posY >> 8);
            // Same layout playback reads: x and y in whole px, state in the low byte, facing from
            // bit 8.
            ResourceUtil.replayFrames[slot + 2] = (short) (state & 0xFF | facing << 8);
        }
    }

    /** Work done once per frame for the whole team: partners, the controlled unit and the chasers. */
    private static void teamTick() {
        frameCount++;
        Unit[] units = ResourceUtil.units;
        Cursor ball = ResourceUtil.cursor;
        int holder = ball.isHolding() ? ball.owner : -1;
        for (int i = 0; i < 8; i++) {
            Unit u = units[i];
            u.partner = u.findNearest(u.homeTeam, true, true);
            // Shifting right turns 2 into 1 and 131072 into 65536, the keeper roles.
            if ((i & 3) == 3 && (u.roleFlags == 2 || u.roleFlags == 131072)) {
                // a keeper that took the ball through command 1 stays a keeper; its partner gets the control
                units[u.partner].roleFlags = u.roleFlags;
                u.roleFlags >>= 1;
            }
            if (u.roleFlags == 2 || u.roleFlags == 131072) {
                controlledIndex = i;
            }
            // Speed scales from 60% at no stamina to 100% when full: 1000 at half stamina gives
            // 800. Never below 256, 1 px per frame.
            int speed = u.maxStamina > 0 ? u.speed * (60 + 40 * u.stamina / u.maxStamina) / 100 : u.speed;
            u.currentSpeed = Math.max(256, speed);
        }
        for (int side = 0; side < 2; side++) {
            chasers[side] = -1;
            // Side 0 (units 0-3) chases a free ball or a CPU holder, side 1 a human one; nobody
            // chases a keeper's ball.
            if (!ball.isLocked() && (holder < 0 || (holder & 3) != 3 && units[holder].homeTeam == (side == 1))) {
                int best = Integer.MAX_VALUE;
                // Only units 0-2 or 4-6; the controlled unit and kick-off waiters are skipped;
                // Manhattan distance picks.
                for (int i = side * 4; i < side * 4 + 3; i++) {
                    int d = Math.abs(units[i].posX - ball.posX) + Math.abs(units[i].posY - ball.posY);
                    if (units[i].action >= 0 && i != controlledIndex && d < best) {
                        best = d;
                        chasers[side] = i;
                    }
                }
            }
        }
        // the side in possession keeps moving up with the ball
        if (holder >= 0 && frameCount % 40 == 0 && ResourceUtil.timerRunning) {
            ResourceUtil.chooseMoveDirection(holder, -1, -1);
        }
    }

    private static Unit[] units() {
        return ResourceUtil.units;
    }

    private int distance(Actor other) {
        return Math.abs(other.posX - posX) + Math.abs(other.posY - posY);
    }

    void setAction(int code) {
        action = code;
        actionTicks = 0;
        velX = velY = 0;
    }

    /** The unit of side home (true = units 0-3) nearest to this one, keepers and itself skipped when asked. */
    int findNearest(boolean home, boolean skipKeeper, boolean skipSelf) {
        // With every unit skipped the side's first index is returned; a tie keeps the lower index.
        int best = home ? 0 : 4;
        int bestDist = Integer.MAX_VALUE;
        for (int i = home ? 0 : 4; i < (home ? 4 : 8); i++) {
            if (skipKeeper && (i & 3) == 3 || skipSelf && i == slotId) {
                continue;
            }
            int d = distance(ResourceUtil.units[i]);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /** Starts the run to (targetX, targetY); a marking run keeps its offset from the marked unit. */
    void startMove() {
        arrived = false;
        chasing = false;
        if (markIndex >= 0) {
            // The offset is kept so chasing follows the marked unit at the same distance.
            chaseX = targetX - ResourceUtil.units[markIndex].posX;
            chaseY = targetY - ResourceUtil.units[markIndex].posY;
        }
    }

    static boolean testFlag(int mask) {
        return (turnFlags & mask) != 0;
    }

    /** A completed special round (code 6 = the special shot): the special's unit carries it out. */
    static void triggerEvent(boolean ok, int code) {
        // A failed round changes neither specialPending nor hitCount.
        if (ok) {
            specialPending = code;
            // more than 3 hits make the next specials' rounds one level harder
            ResourceUtil.hitCount++;
        }
    }

    /** Once per clock second: runners tire by one, the others recover (amount more when recover). */
    static void tickStamina(int amount, boolean recover) {
        Unit[] units = ResourceUtil.units;
        for (int i = 0; i < 8; i++) {
            Unit u = units[i];
            if (u.velX != 0 || u.velY != 0) {
                // Moving costs 1 even when recover is set; resting units gain 2 + amount only when
                // recover.
                u.stamina = Math.max(0, u.stamina - 1);
            } else if (recover) {
                u.stamina = Math.min(u.maxStamina, u.stamina + 2 + amount);
            }
        }
    }

    /** Once per clock second: the side in possession (side = it attacks right) gains amount. */
    static void tickBonus(boolean side, int amount) {
        Cursor ball = ResourceUtil.cursor;
        if (ball.isHolding() && ResourceUtil.units[ball.owner].attacksRight == side) {
            fillMeter(ResourceUtil.units[ball.owner].homeTeam ? 0 : 1, amount);
        }
    }

    /** Adds amount to power meter side (0 human, 1 CPU) up to 100 and flashes it; not during a special. */
    static void fillMeter(int side, int amount) {
        int[] meters = ResourceUtil.meters;
        // No meter fills while a special runs, and a full meter doesn't flash.
        if (ResourceUtil.specialSide < 0 && meters[side] < 100) {
            meters[side] = Math.min(100, meters[side] + amount);
            if (side == 0) {
                ResourceUtil.leftMeterFlash = true;
            } else {
                ResourceUtil.rightMeterFlash = true;
            }
        }
    }

    /**
     * Run first in update(): unit 0 does the frame's special-move work (tickSpecial). True while a
     * special's note round runs: then every player holds still.
     */
    boolean holdForSpecial() {
        // Only unit 0 runs tickSpecial, so the special work happens once per frame, before unit
        // 0's own hold check.
        if (this == ResourceUtil.units[0]) {
            tickSpecial();
        }
        // Training (mode 16) never holds the players.
        if (ResourceUtil.specialSide >= 0 && ResourceUtil.noteRoundRunning && ResourceUtil.matchMode != 16) {
            velX = velY = 0;
            record();
            return true;
        }
        return false;
    }

    /**
     * Once a frame: the meters fill as the ball changes feet; the human's holder starts a special with
     * key 0 and a meter of 50 or more, the CPU's holder with a full meter within shooting range (match
     * command 33554432 opens the note round); when the round is over its result is carried out: the
     * special shot, or for a defended CPU special the nearest human player knocks the ball away. Mode
     * 16 plays training rounds.
     */
    static void tickSpecial() {
        Unit[] units = ResourceUtil.units;
        Cursor ball = ResourceUtil.cursor;
        int[] meters = ResourceUtil.meters;
        if (ResourceUtil.matchMode == 16) {
            trainingTick();
            return;
        }
        int holder = ball.isHolding() ? ball.owner : -1;
        if (roundStarted) {
            // a special the canvas starts itself is carried out by the ball's unit
            roundStarted = false;
            if (specialUnit < 0) {
                // With no holder the ball's focus unit is taken; if that is -1 too, nothing is
                // locked.
                specialUnit = holder >= 0 ? holder : ball.focus;
            }
            locked = specialUnit >= 0;
        }
        if (ResourceUtil.specialSide < 0) {
            locked = false;
            // While ball flag 8 or 2048 is set, no change of holder adds to a meter.
            if (ball.hasFlag(8 | 2048)) {
                lastHolder = -1;
            }
            if (holder >= 0 && lastHolder >= 0 && holder != lastHolder) {
                boolean pass = units[holder].homeTeam == units[lastHolder].homeTeam;
                fillMeter(units[holder].homeTeam ? 0 : 1, pass ? PASS_BONUS : WIN_BONUS);
            }
            if (holder >= 0) {
                lastHolder = holder;
            }
            Unit u = holder >= 0 ? units[holder] : null;
            // The human's holder needs roleFlags exactly 2 and key 256 this frame; the CPU's a
            // full meter within 200 px of the goal line.
            if (u != null && ball.ballFlags == 1 && !inSetPiece && !ball.isLocked() && !ResourceUtil.resultStarted
                    && (u.action == 0 || u.action == 7) && (u.homeTeam ? u.roleFlags == 2 && meters[0] >= 50
                    && ResourceUtil.isKeyPressed(256) : meters[1] >= 100
                    && Math.abs((u.attacksRight ? 428 << 8 : 12 << 8) - u.posX) < SHOT_RANGE)) {
                specialUnit = holder;
                locked = true;
                // tutorial page 9: the human's special has been started
                goalReached = u.homeTeam;
                u.sendEvent(33554432, 0);
            }
        } else {
            if (specialUnit >= 0 && specialShotFrames == 0 && !ResourceUtil.noteRoundRunning) {
                // the note round is over
                Unit u = units[specialUnit];
                locked = false;
                // A human special succeeds on code 6, a CPU one when roundResult is below 2.
                if (ResourceUtil.specialSide == 0 ? specialPending == 6 : ResourceUtil.roundResult < 2) {
                    specialPending = 0;
                    // The shot is taken only while the special's unit still holds the ball;
                    // otherwise specialUnit is cleared below.
                    if (holder == u.slotId) {
                        // the human's reward level, or the CPU's shot is the stronger the sooner
                        // the defending player failed
                        int pk = ResourceUtil.roundResult;
                        // E.g. a CPU roundResult of 0 gives reward 2 and beats the keeper; 1 gives
                        // 1.
                        specialShot(u, ResourceUtil.specialSide == 0 ? pk : 2 - pk);
                        locked = true;
                        specialShotFrames = 1;
                    }
                } else if (ResourceUtil.specialSide == 1) {
                    units[ball.pickUnit(true, true, true)].sendEvent(32768, 0);
                } else if (holder == u.slotId && u.homeTeam) {
                    // a missed special: the player keeps the ball and the human its control
                    u.roleFlags = 2;
                }
                if (specialShotFrames == 0) {
                    specialUnit = -1;
                }
            }
            if (specialShotFrames > 0) {
                // the special shot is on its way (specialShotFrames frames): it keeps down the players it
                // meets and, at reward level 2, the keeper, until someone has the ball or it is dead
                specialShotFrames++;
                for (int i = 0; i < 8; i++) {
                    Unit k = units[i];
                    if (i != specialUnit && ((i & 3) == 3 ? i == beatenKeeper
                            : Math.abs(k.posX - ball.posX) < 28 << 8 && Math.abs(k.posY - ball.posY) < 14 << 8)) {
                        k.pendingAction = 0;
                        k.setAction(2);
                    }
                }
                if (ball.isHolding() || ball.isSelecting() || ball.isLocked()) {
                    locked = false;
                    specialShotFrames = 0;
                    specialUnit = beatenKeeper = -1;
                }
            }
        }
    }

    /**
     * The special shot: the code's shot (shoot, match command 8192) aimed at the middle of the goal
     * this unit attacks, lofted to land there, faster with the reward level (0..2); at level 2 the
     * keeper is beaten (tickSpecial).
     */
    static void specialShot(Unit u, int reward) {
        Cursor ball = ResourceUtil.cursor;
        u.shoot();
        // Aimed past the goal lines (436 and 4 px against 428 and 12) at MID_Y, written after
        // shoot() so this aim comes last.
        ball.moveToPoint(u.attacksRight ? 436 << 8 : 4 << 8, MID_Y);
        ball.moveTime = -1;
        // 150, 175 or 200 for reward 0, 1, 2.
        ball.moveSpeed = 150 + 25 * reward;
        beatenKeeper = reward >= 2 ? (u.homeTeam ? 7 : 3) : -1;
    }

    /**
     * Mode 16, the training stage: while it runs (trainingPhase 1) a note round follows another; a
     * completed one has added its progress (canvas), a missed one loses progressSteps[level][1].
     * Progress 100 wins the stage (trainingPhase 2), 0 loses it (3).
     */
    static void trainingTick() {
        roundStarted = false;
        int result = ResourceUtil.roundOutcome;
        // Only result 2, a miss, costs progress here; level 0 loses 10, level 7 loses 16.
        if (result != 0) {
            ResourceUtil.roundOutcome = 0;
            if (result == 2) {
                ResourceUtil.trainingTarget -= progressSteps[ResourceUtil.patternLevel][1];
            }
            if (ResourceUtil.trainingTarget >= 100) {
                ResourceUtil.trainingPhase = 2;
            } else if (ResourceUtil.trainingTarget <= 0) {
                ResourceUtil.trainingTarget = 0;
                ResourceUtil.trainingPhase = 3;
            }
        } else if (ResourceUtil.trainingPhase == 1 && !ResourceUtil.noteRoundRunning && ResourceUtil.flashFramesLeft <= 0) {
            ResourceUtil.startRound(3);
        }
    }

    /** The patterns with the arrow rows 0-3 turned into the keypad rows 4-7. */
    static int[][][] keypad(int[][][] patterns) {
        // Called from a static initializer, so arrowPatterns must stay declared above
        // keypadPatterns or it is still null here; new arrays are built and arrowPatterns is left
        // as is.
        int[][][] out = new int[patterns.length][][];
        for (int l = 0; l < patterns.length; l++) {
            out[l] = new int[patterns[l].length][];
            for (int p = 0; p < patterns[l].length; p++) {
                out[l][p] = new int[patterns[l][p].length];
                for (int n = 0; n < out[l][p].length; n++) {
                    // Rows 0-3 move to 4-7, 8 and 9 stay: {0, 8, 1} becomes {4, 8, 5}.
                    out[l][p][n] = patterns[l][p][n] < 4 ? patterns[l][p][n] + 4 : patterns[l][p][n];
                }
            }
        }
        return out;
    }
}
