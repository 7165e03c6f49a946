/** The two on-screen hint flags: the hint for key 0 and the hint for FIRE/5. */
class Overlay {
    static boolean fireHintVisible;
    static boolean selectHintVisible;
}
