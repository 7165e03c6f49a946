import javax.microedition.lcdui.Graphics;

/**
 * The ball. Held, it sits at units[owner]'s feet; kicked (moveTo / moveToPoint) it flies toward
 * (targetX, targetY), lands and rolls out. It hands itself to the unit that reaches it, counts
 * goals, stops play when it leaves the pitch, records itself for the replay and counts possession.
 * Positions and speeds are 8.8 fixed point.
 */
class Cursor extends Actor {
    static int activeUnit = -1;
    static int selectedUnit = -1;
    static int ballState;

    // pitch: touchlines at y 16 and 196 px; the goal lines and mouths come from the goal objects
    static final int TOP = 16 << 8;
    static final int BOTTOM = 196 << 8;
    // ground speed of a kick at moveSpeed 100, and gravity per frame
    static final int KICK = 6 << 8;
    static final int GRAVITY = 64;
    // offset of the ball in front of its holder
    static final int FEET = 5 << 8;

    int ballFlags;
    int owner = -1;
    int focus = -1;
    // kick parameter of the last kick (the kicker's kickParams[2])
    int kickParam;
    // loft of the current kick: time in the air in tenths of a frame, -1 = land on the target
    int moveTime;
    // ground speed of the current kick in percent of KICK
    int moveSpeed;
    int stage;
    // frames the kicker cannot touch its own kick
    int kickerLockFrames;
    // frames since the current kick
    int flightFrames;
    // height speed; height is the height above the ground
    int verticalSpeed;
    int height;

    // aiming at targetX/targetY; aimUnit is the unit the target follows, -1 a fixed point
    private boolean flying;
    private int aimUnit = -1;
    private int aimX;
    private int aimY;
    private int kicker = -1;
    // the last unit that held, kicked or took the ball
    private int lastTouch = -1;
    private int rollX;
    private int rollY;
    // play is stopped (goal or out of play) until a unit holds the ball again
    private boolean dead;
    private boolean restarting;
    private boolean loosePosted;
    private int flashTimer;

    Cursor(int sheet, int anim) {
        super(sheet, anim);
    }

    void update() {
        if (ResourceUtil.replayPlaying) {
            // replay playback shows the recorded slot
            int p = ResourceUtil.replaySlot * 5;
            short[] buf = ResourceUtil.replayEvents;
            posX = buf[p] << 8;
            posY = buf[p + 1] << 8;
            height = buf[p + 2] << 8;
            state = buf[p + 3] & 0xFF;
            frame = (buf[p + 3] >> 8) & 0xFF;
            facing = buf[p + 4];
            return;
        }
        // in a match, until full time (flags 2048 without a goal of ours, or the result sequence)
        boolean match = ResourceUtil.gameState == 5 && !hasFlag(2048) && !ResourceUtil.resultStarted;
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (kickerLockFrames > 0) {
            kickerLockFrames--;
        }
        // the kick-off leaves flag 1 with nobody named: the unit given the ball holds it
        if (owner < 0 && !flying && hasFlag(1)) {
            // If several units have hasBall, the highest index wins.
            for (int i = 0; i < 8; i++) {
                if (ResourceUtil.units[i].hasBall) {
                    owner = focus = i;
                }
            }
        }
        if (isHolding()) {
            Unit u = ResourceUtil.units[owner];
            if (restarting) {
                // the restart is taken from where the ball went out
                u.posX = posX - ((u.facing & 1) == 0 ? FEET : -FEET);
                u.posY = posY - 256;
            }
            // The ball sits FEET (5 px) in front, on the +x side when bit 0 of facing is clear,
            // and 1 px below the holder.
            posX = u.posX + ((u.facing & 1) == 0 ? FEET : -FEET);
            posY = u.posY + 256;
            // Clearing all motion here makes a later kick or cancel start from rest.
            height = verticalSpeed = rollX = rollY = currentSpeed = 0;
            flying = dead = restarting = loosePosted = false;
            lastTouch = owner;
        } else if (!dead) {
            move();
        }
        if (match && !dead) {
            if (!isHolding()) {
                touch();
            }
            // loosePosted limits the free-ball command to once per loose spell; a hold, kick or
            // cancel clears it.
            if (!isHolding() && !flying && !loosePosted) {
                // a free ball is up for grabs
                loosePosted = true;
                ResourceUtil.handleCommand(lastTouch >= 0 ? lastTouch : 0, 131072);
            }
            checkPitch();
            countPossession();
        }
        if (ResourceUtil.recording) {
            int p = ResourceUtil.replayWrite * 5;
            short[] buf = ResourceUtil.replayEvents;
            buf[p] = (short) (posX >> 8);
            buf[p + 1] = (short) (posY >> 8);
            buf[p + 2] = (short) (height >> 8);
            buf[p + 3] = (short) (state & 0xFF | (frame & 0xFF) << 8);
            buf[p + 4] = (short) facing;
        }
    }

    /** One frame of a free ball: the flight toward the target, then rolling out, and the height. */
    private void move() {
        if (flying) {
            // The receiver is followed only while nobody else has written the target since last
            // frame; any outside change ends following.
            if (aimUnit >= 0 && targetX == aimX && targetY == aimY) {
                // follow the receiver until someone else sets the target
                targetX = ResourceUtil.units[aimUnit].posX;
                targetY = ResourceUtil.units[aimUnit].posY;
            } else {
                aimUnit = -1;
            }
            aimX = targetX;
            aimY = targetY;
            int dx = targetX - posX;
            int dy = targetY - posY;
            int dist = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
            if (flightFrames == 0) {
                // launch: the caller may have set moveTime/moveSpeed after the kick
                currentSpeed = Math.max(256, KICK * moveSpeed / 100);
                // air is in frames: 60 px (15360) at 1536 gives 10.
                int air = moveTime < 0 ? dist / currentSpeed : moveTime / 10;
                // Rising at GRAVITY * air / 2 brings the ball down about air frames later: 64 * 10
                // / 2 = 320. moveTime 0 gives a ground kick.
                verticalSpeed = GRAVITY * air / 2;
            }
            flightFrames++;
            // The last step snaps to the target and the remaining speed becomes the roll.
            if (dist <= currentSpeed) {
                posX = targetX;
                posY = targetY;
                flying = false;
                // it rolls on in the same direction
                rollX = dist == 0 ? 0 : dx * currentSpeed / dist;
                rollY = dist == 0 ? 0 : dy * currentSpeed / dist;
            } else {
                // Here dist exceeds currentSpeed, so it is never 0.
                posX += dx * currentSpeed / dist;
                posY += dy * currentSpeed / dist;
            }
        } else {
            posX += rollX;
            posY += rollY;
            // Friction of 1/8 per frame: 1536, 1344, 1176, and so on; once both axes are under 32
            // (1/8 px) the ball stops.
            rollX = rollX * 7 / 8;
            rollY = rollY * 7 / 8;
            if (rollX > -32 && rollX < 32 && rollY > -32 && rollY < 32) {
                rollX = rollY = 0;
            }
            currentSpeed = Math.max(Math.abs(rollX), Math.abs(rollY));
        }
        if (height > 0 || verticalSpeed > 0) {
            height += verticalSpeed;
            verticalSpeed -= GRAVITY;
            if (height <= 0) {
                height = 0;
                // bounce at half speed, or stay down
                verticalSpeed = verticalSpeed < -256 ? -verticalSpeed / 2 : 0;
            }
        }
    }

    /** Hands a free ball to the unit whose reach holds it: the receiver first, else the nearest. */
    private void touch() {
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        // Skipped units: the kicker during its 8-frame lock, units with action 2, and any unit
        // when the ball is above reach (24 px for keepers 3 and 7, 14 px otherwise).
        for (int i = 0; i < 8; i++) {
            Unit u = ResourceUtil.units[i];
            // (a keeper lets its own side's shot pass)
            if (i == kicker && kickerLockFrames > 0 || u.action == 2 || height > ((i & 3) == 3 ? 24 << 8 : 14 << 8)
                    || (i & 3) == 3 && isOwnShot(u)) {
                continue;
            }
            // The reach box is relative to the unit: ±8 px across and ±5 px up and down unless
            // useBounds.
            int x0 = u.useBounds ? u.bounds[0] : -8 << 8;
            int y0 = u.useBounds ? u.bounds[1] : -5 << 8;
            int x1 = u.useBounds ? u.bounds[2] : 8 << 8;
            int y1 = u.useBounds ? u.bounds[3] : 5 << 8;
            int dx = posX - u.posX;
            int dy = posY - u.posY;
            // The ball's own bounds must overlap the reach box.
            if (dx + bounds[2] < x0 || dx + bounds[0] > x1 || dy + bounds[3] < y0 || dy + bounds[1] > y1) {
                continue;
            }
            // The receiver (focus) scores -1, so it wins whenever in reach; otherwise ties go to
            // the lower index.
            int d = i == focus ? -1 : Math.abs(dx) + Math.abs(dy);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        if (best < 0) {
            return;
        }
        Unit u = ResourceUtil.units[best];
        boolean high = height >= 6 << 8;
        if (high && (u.roleFlags & 0xFFFF) != 0) {
            ResourceUtil.handleCommand(best, u.action == 15 ? 524288 : 2097152);
        }
        // Command 1 is sent only if the command above left the ball without a holder.
        if (!isHolding()) {
            ResourceUtil.handleCommand(best, 1);
        }
        flying = false;
        lastTouch = best;
    }

    /** Goals and balls out of play. */
    private void checkPitch() {
        // Fallback used when any goal object is missing: goal lines at 12 and 428 px, mouths
        // 82..130 px.
        int leftX = 12 << 8;
        int rightX = 428 << 8;
        int leftTop = 82 << 8;
        int leftBottom = 130 << 8;
        int rightTop = leftTop;
        int rightBottom = leftBottom;
        Actor[] goals = ResourceUtil.goalObjects;
        if (goals != null && goals[0] != null && goals[1] != null && goals[2] != null && goals[3] != null) {
            // goal objects 0, 1 stand on the left goal line and 2, 3 on the right one
            leftX = Math.max(goals[0].posX, goals[1].posX);
            rightX = Math.min(goals[2].posX, goals[3].posX);
            leftTop = mouth(goals[0].posY, goals[1].posY, true);
            leftBottom = mouth(goals[0].posY, goals[1].posY, false);
            rightTop = mouth(goals[2].posY, goals[3].posY, true);
            rightBottom = mouth(goals[2].posY, goals[3].posY, false);
        }
        boolean right = posX > rightX;
        if (posX < leftX || right) {
            // A goal needs the ball below 20 px and inside the mouth; otherwise it is out over the
            // goal line.
            if (height < 20 << 8 && posY >= (right ? rightTop : leftTop) && posY <= (right ? rightBottom : leftBottom)) {
                goal(right);
            } else {
                out(true, right ? rightX : leftX);
            }
        } else if (posY < TOP || posY > BOTTOM) {
            out(false, 0);
        }
    }

    /** The top or bottom of the mouth between two goal objects; ±24 px when they stand together. */
    private static int mouth(int y0, int y1, boolean top) {
        // Objects closer than 16 px give a 48 px mouth around their middle: 100 and 104 px give
        // 78..126 px.
        if (Math.abs(y0 - y1) < 16 << 8) {
            return (y0 + y1) / 2 + (top ? -24 << 8 : 24 << 8);
        }
        return top ? Math.min(y0, y1) : Math.max(y0, y1);
    }

    private void goal(boolean rightGoal) {
        Unit[] units = ResourceUtil.units;
        // Side 0 scores when units[0] attacks the goal the ball entered; without a toucher, the
        // first unit of that side is credited.
        int side = units[0].attacksRight == rightGoal ? 0 : 1;
        ResourceUtil.score[side]++;
        int scorer = lastTouch >= 0 ? lastTouch : side * 4;
        selectedUnit = scorer;
        ResourceUtil.handleCommand(scorer, 128);
        owner = -1;
        stop();
        dead = true;
        // the replay starts 30 frames after the goal
        ResourceUtil.queueEffect(scorer, 65536, 60);
    }

    /**
     * Stops play: 256 from the last toucher, the ball at the restart spot, 512 for the taker of
     * the other side (the keeper for a goal kick), and 32 once the taker has had time to get there.
     */
    private void out(boolean goalLine, int lineX) {
        Unit[] units = ResourceUtil.units;
        int toucher = lastTouch >= 0 ? lastTouch : 0;
        // The side that did not touch the ball last takes the restart.
        boolean homeTakes = toucher >= 4;
        int x = posX;
        // The restart sits 4 px inside the touchline nearer the ball.
        int y = posY < Unit.MID_Y ? TOP + 1024 : BOTTOM - 1024;
        int taker = -1;
        if (!goalLine) {
            // Throw-ins are kept within 20..420 px.
            x = Math.min(Math.max(posX, 20 << 8), 420 << 8);
        } else {
            boolean leftGoal = lineX < 56320;
            int keeper = units[0].attacksRight == leftGoal ? 3 : 7;
            // If the defending side touched last it is a corner, 4 px in from the goal line;
            // otherwise the keeper takes a goal kick 30 px out on MID_Y.
            if ((toucher < 4) == (keeper < 4)) {
                // corner
                x = leftGoal ? lineX + 1024 : lineX - 1024;
            } else {
                // goal kick
                taker = keeper;
                x = leftGoal ? lineX + (30 << 8) : lineX - (30 << 8);
                y = Unit.MID_Y;
            }
        }
        // 256 reaches the toucher before the ball moves, and the taker's target is set before 512
        // so the taker heads for the spot.
        ResourceUtil.handleCommand(toucher, 256);
        posX = x;
        posY = y;
        if (taker < 0) {
            taker = pickUnit(homeTakes, true, true);
        }
        units[taker].targetX = x;
        units[taker].targetY = y;
        ResourceUtil.handleCommand(taker, 512);
        dead = restarting = true;
        ResourceUtil.queueEffect(taker, 32, 40);
    }

    private void countPossession() {
        short[] stats = ResourceUtil.matchStats;
        if (!ResourceUtil.timerRunning || stats == null || lastTouch < 0) {
            return;
        }
        int i = lastTouch < 4 ? 8 : 17;
        // Stats 8 and 17 count possession ticks per side; both halve at 30000, so the ratio holds
        // and the shorts never overflow.
        if (++stats[i] >= 30000) {
            stats[8] >>= 1;
            stats[17] >>= 1;
        }
    }

    private void stop() {
        flying = false;
        aimUnit = -1;
        height = verticalSpeed = rollX = rollY = currentSpeed = 0;
    }

    void draw(Graphics g, boolean animate) {
        // Hidden while bit 1 of flashTimer is set, so the ball blinks every two frames.
        if ((flashTimer & 2) != 0) {
            return;
        }
        int y = posY;
        // The lift by height is for drawing only; posY is restored and depth uses the ground
        // position, so a lofted ball sorts by its ground spot.
        posY -= height;
        super.draw(g, animate);
        posY = y;
        depth = y >> 8;
    }

    void setFlag(int bits) {
        // 0 clears every flag; any other value adds its bits.
        ballFlags = bits == 0 ? 0 : ballFlags | bits;
    }

    boolean hasFlag(int mask) {
        return (ballFlags & mask) != 0;
    }

    /** A shot (a long kick, flag 1024) kicked by u's own side. */
    boolean isOwnShot(Unit u) {
        return hasFlag(1024) && kicker >= 0 && ResourceUtil.units[kicker].homeTeam == u.homeTeam;
    }

    boolean isHolding() {
        return owner >= 0 && owner < 8;
    }

    /** No unit may take the ball while play is stopped or a replay runs. */
    boolean isLocked() {
        return dead || hasFlag(2048) || ResourceUtil.replayPlaying;
    }

    /** A free ball at rest or rolling is up for grabs. */
    boolean isSelecting() {
        return !isHolding() && !flying && !dead;
    }

    /** Kicks toward units[unit] (-1: into space ahead of the kicker); mode 0 ground, 3 and 4 lofted. */
    void moveTo(int unit, int mode, int param) {
        Unit[] units = ResourceUtil.units;
        int from = owner >= 0 ? owner : focus;
        int x = posX;
        int y = posY;
        if (unit >= 0 && unit < 8) {
            x = units[unit].posX;
            y = units[unit].posY;
        } else if (from >= 0) {
            // With no receiver, the target is 80 px ahead in the kicker's attack direction.
            x += units[from].attacksRight ? 80 << 8 : -80 << 8;
        }
        kickParam = param;
        kick(x, y, from);
        focus = unit;
        aimUnit = unit >= 0 && unit < 8 ? unit : -1;
        // Set after kick(); move() reads them on the flight's first frame. Mode 0 runs along the
        // ground; mode 3 is faster and every other mode slower, both lofted to land on the target.
        moveSpeed = mode == 0 ? 100 : mode == 3 ? 120 : 85;
        moveTime = mode == 0 ? 0 : -1;
    }

    /** Kicks toward a point along the ground; callers may then set moveTime/moveSpeed. */
    void moveToPoint(int x, int y) {
        kick(x, y, owner >= 0 ? owner : focus);
        moveSpeed = 100;
        moveTime = 0;
    }

    private void kick(int x, int y, int from) {
        kicker = from;
        if (kicker >= 0) {
            lastTouch = kicker;
        }
        owner = -1;
        stop();
        targetX = aimX = x;
        targetY = aimY = y;
        flying = true;
        dead = restarting = loosePosted = false;
        flightFrames = 0;
        // The kicker cannot touch its own kick for 8 frames.
        kickerLockFrames = 8;
        // the replay of a goal starts just before the kick that led to it
        ResourceUtil.replayStart = ResourceUtil.replayWrite;
    }

    /** Lets go: no holder, no target; a flight rolls on in its direction. */
    void cancel() {
        if (owner >= 0) {
            // The unit letting go is locked out like a kicker.
            kicker = owner;
            kickerLockFrames = 8;
        } else if (flying) {
            int dx = targetX - posX;
            int dy = targetY - posY;
            int dist = (int) Math.sqrt((double) dx * dx + (double) dy * dy);
            // A flight turns into a roll toward its target at the current speed.
            rollX = dist == 0 ? 0 : dx * currentSpeed / dist;
            rollY = dist == 0 ? 0 : dy * currentSpeed / dist;
        }
        owner = -1;
        flying = false;
        aimUnit = -1;
        loosePosted = false;
    }

    /** Stops all motion at a stoppage. */
    void reset() {
        stop();
        // No free-ball command follows right after a stoppage.
        loosePosted = true;
    }

    /** Blinks for n / 16 frames. */
    void flash(int length) {
        // Length 160 blinks for 10 frames.
        flashTimer = length >> 4;
    }

    /** The unit of side home (true = units 0-3) nearest to the ball, keepers skipped when skipKeeper. */
    int pickUnit(boolean home, boolean skipKeeper, boolean skipSelf) {
        // If every candidate is skipped, the side's first unit is returned.
        int best = home ? 0 : 4;
        int bestDist = Integer.MAX_VALUE;
        for (int i = home ? 0 : 4; i < (home ? 4 : 8); i++) {
            Unit u = ResourceUtil.units[i];
            if (skipKeeper && (i & 3) == 3) {
                continue;
            }
            int d = Math.abs(u.posX - posX) + Math.abs(u.posY - posY);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Points the canvas message at the name of units[unit]: the custom team's labels (0-3), or
     * for a stock team n strings[340 + 4 * (n - 1) + player] (from 429 on one higher), else the
     * team name.
     */
    static void prepareMessage(int unit, boolean b) {
        int team = unit < 4 ? ResourceUtil.homeSelection : ResourceUtil.awaySelection;
        // Team 2, player 1: 340 + 4 + 1 = 345. The custom team uses 0..3, which never fall back.
        int index = team == 0 ? unit & 3 : 340 + 4 * (team - 1) + (unit & 3);
        // strings[429] is the renamed-player label
        if (index >= 429) {
            // Team 23, player 1 gives 429, read from 430.
            index++;
        }
        String[] strings = ResourceUtil.strings;
        if (index >= 4 && (strings == null || index >= strings.length || strings[index] == null)) {
            // A missing stock name falls back to the team name at 236 + team.
            index = 236 + team;
        }
        ResourceUtil.nameIndex = index;
    }
}
