/** The two on-screen hint flags: the hint for key 0 (the special move) and the hint for FIRE/5. */
class Overlay {
    /**
     * Static, so one pair of hint flags is shared by every screen.
     */
    static boolean specialKeyHintVisible;
    static boolean fireHintVisible;
}
