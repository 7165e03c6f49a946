import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * An animated object drawn from one sprite sheet: the banner, the dialog frame, the speech bubble, the
 * decor and goal objects, and (through Unit and Cursor) the players and the ball. Positions are in 8.8
 * fixed point world coordinates.
 */
class Actor {
    /**
     * One generator shared by all actors.
     */
    static Random rnd = new Random();

    int sheet;
    int posX;
    int posY;
    /**
     * -1 draws nothing until an animation is set.
     */
    int state = -1;
    int frame;
    int facing;
    boolean finished;
    int depth;
    int slotId;
    int[] sortRange = new int[2];
    int paletteIndex;
    int currentSpeed;
    boolean useBounds;
    int[] bounds = new int[4];
    int targetX;
    int targetY;
    // ticks the current step has been shown
    int stepTicks;

    Actor(int sheet, int anim) {
        this.sheet = sheet;
        setAnimation(anim, 0);
    }

    /** Starts animation anim with the flip facing; the same animation and flip run on untouched. */
    void setAnimation(int anim, int facing) {
        // Callers may pass the same arguments every tick; this keeps the running step and its
        // ticks.
        if (anim == state && facing == this.facing) {
            return;
        }
        state = anim;
        this.facing = facing;
        frame = 0;
        stepTicks = 0;
        finished = false;
    }

    /** Per-frame logic; the players and the ball have their own. */
    void update() {
    }

    /** Draws the current step and, when animate is set, moves the animation on. */
    void draw(Graphics g, boolean animate) {
        // Depth is set before the early returns, so sorting follows posY even when nothing is
        // drawn.
        depth = posY >> 8;
        SpriteSheet sheetData = ResourceUtil.sprites[sheet];
        if (state < 0 || sheetData == null || state >= sheetData.recordCounts.length) {
            return;
        }
        int steps = sheetData.getStepCount(state);
        if (steps <= 0) {
            return;
        }
        // A frame left over from a longer step list starts over.
        if (frame >= steps) {
            frame = 0;
        }
        sheetData.drawRecord(g, state, frame, toScreenX(posX), toScreenY(posY), facing, 0, 0, paletteIndex, 0);
        // A duration of 0 or 1 advances one step per animated draw. finished stays set after the
        // wrap until the next setAnimation.
        if (animate && ++stepTicks >= sheetData.getStepDuration(state, frame)) {
            stepTicks = 0;
            if (++frame >= steps) {
                frame = 0;
                finished = true;
            }
        }
    }

    /** Posts a match command now, or after delay ticks of the command queue. */
    void sendEvent(int command, int delay) {
        if (delay <= 0) {
            ResourceUtil.handleCommand(slotId, command);
        } else {
            ResourceUtil.queueEffect(slotId, command, delay);
        }
    }

    /** A uniform int in [lo, hi); lo when the range is empty. */
    static int random(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // >>> 1 clears the sign bit, so the remainder is never negative; random(3, 7) yields 3..6.
        return lo + (rnd.nextInt() >>> 1) % (hi - lo);
    }

    static int toScreenX(int x) {
        // >> 8 drops the fraction: posX 0x1280 is 18 px.
        return (x >> 8) - ResourceUtil.cameraX - ResourceUtil.shakeOffsetX;
    }

    static int toScreenY(int y) {
        return (y >> 8) - ResourceUtil.cameraY - ResourceUtil.shakeOffsetY + ResourceUtil.boardTop;
    }
}
