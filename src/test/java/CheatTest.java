import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J13 cheat codes: the three key sequences typed during a match set the score (checkCheatCode). */
public class CheatTest {
    /**
     * 53 and 54 are the MIDP key codes of the 5 and 6 keys (Canvas.KEY_NUM5, KEY_NUM6). STAR and
     * POUND are 42 and 35.
     */
    static final int[] A = {GameHarness.STAR, GameHarness.POUND, 53, 54, GameHarness.POUND};
    static final int[] B = {GameHarness.POUND, 54, 53, GameHarness.POUND, GameHarness.STAR};
    static final int[] C = {54, GameHarness.POUND, 53, GameHarness.STAR, 54};

    @After
    public void stop() {
        GameHarness.stop();
    }

    /** From the main menu: another quick match (no offer now) up to its kick-off (the cheats are on from then). */
    static void kickOff() {
        TutorialTest.tap(GameHarness.FIRE);
        TutorialTest.loadMatch();
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.cheatsAllowed, 300));
    }

    /** Types the sequence and checks the score against the match's mode; then quits to the main menu. */
    static void cheat(int[] keys, int side) {
        // Read before typing. Indexes up to 3 are timed matches; the others end on a goal limit.
        int limit = ResourceUtil.matchLimits[ResourceUtil.timeLimitIndex];
        GameHarness.press(keys);
        short[] score = ResourceUtil.score;
        if (ResourceUtil.timeLimitIndex <= 3) {
            // timed: the side leads by one (side -1: level), one second is left
            assertEquals(side == 0 ? 1 : side == 1 ? -1 : 0, score[0] - score[1]);
            // timeLeft is in ms, so 1000L is one second.
            assertTrue(ResourceUtil.timeLeft <= 1000L);
        } else {
            // goals: side 0 gets the goal limit, both other sequences give it to side 1
            assertEquals(limit, score[side == 0 ? 0 : 1]);
        }
        TutorialTest.tap(GameHarness.RIGHT_SOFT, GameHarness.UP, GameHarness.FIRE, GameHarness.FIRE);
        // Screen 24 is the main menu, where kickOff() starts the next match.
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.screenId == 24, 10));
    }

    @Test
    public void sequencesSetTheScore() {
        ExhibitionTest.toMainMenu();
        // The first quick match is fire, then no to the tutorial offer. Later matches in kickOff()
        // no longer show the offer.
        TutorialTest.tap(GameHarness.FIRE, GameHarness.LEFT_SOFT);
        TutorialTest.loadMatch();
        // before the kick-off the keys do nothing
        GameHarness.press(A);
        assertEquals(0, ResourceUtil.score[0]);
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.cheatsAllowed, 300));
        cheat(A, 0);
        kickOff();
        cheat(B, 1);
        kickOff();
        cheat(C, -1);
    }
}
