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
    static int chainCount;
    static int specialPending;
    static int markedSource = -1;
    static int markedTarget = -1;
    static boolean roundStarted;

    // field presets of the friendly match: {field type, weather}
    static final int[][] teamAttributes = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {1, 1}, {1, 2}, {2, 0}, {2, 1},
            {2, 2}, {0, 0}};
    // objective per tutorial page 0..10
    static final int[] stageGoals = {1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1};
    static int[][][] normalPatterns;
    static int[][][] specialPatterns;
    static int[][][] firstPatterns;
    static int[][][] laterPatterns;
    static int[] speeds;
    static int[][] progressSteps;
    static int[] rewardChanceA;
    static int[] bigRewardChanceA;
    static int[] rewardChanceB;
    static int[] bigRewardChanceB;

    boolean hasBall;
    boolean homeTeam;
    boolean attacksRight;
    int roleFlags;
    int action = -1;
    int pendingAction;
    int partner;
    int savedPartner;
    int[] coords = new int[3];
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

    Unit(int sheet, int anim) {
        super(sheet, anim);
    }

    void update() {
    }

    void setAction(int code) {
        action = code;
    }

    int findNearest(boolean home, boolean skipKeeper, boolean skipSelf) {
        return home ? 0 : 4;
    }

    void startMove() {
    }

    static boolean testFlag(int mask) {
        return (turnFlags & mask) != 0;
    }

    static void triggerEvent(boolean ok, int code) {
    }

    static void tickStamina(int amount, boolean recover) {
    }

    static void tickBonus(boolean side, int amount) {
    }
}
