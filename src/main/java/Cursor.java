/** The ball. */
class Cursor extends Actor {
    static int activeUnit = -1;
    static int selectedUnit = -1;
    static int ballState;

    int ballFlags;
    int owner = -1;
    int focus = -1;
    int anchorX;
    int moveTime;
    int moveSpeed;
    int stage;
    int timer;
    int step;
    int verticalSpeed;

    Cursor(int sheet, int anim) {
        super(sheet, anim);
    }

    void update() {
    }

    void setFlag(int bits) {
        ballFlags = bits == 0 ? 0 : ballFlags | bits;
    }

    boolean hasFlag(int mask) {
        return (ballFlags & mask) != 0;
    }

    boolean isHolding() {
        return owner >= 0 && owner < 8;
    }

    boolean isLocked() {
        return false;
    }

    boolean isSelecting() {
        return false;
    }

    void moveTo(int unit, int mode, int param) {
    }

    void moveToPoint(int x, int y) {
    }

    void cancel() {
    }

    void reset() {
    }

    void flash(int length) {
    }

    int pickUnit(boolean home, boolean skipKeeper, boolean skipSelf) {
        return home ? 0 : 4;
    }

    static void prepareMessage(int unit, boolean b) {
    }
}
