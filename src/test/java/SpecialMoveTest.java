import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J15 Special moves: power meters, the note round and the special shot, and their rules. */
public class SpecialMoveTest {
    @After
    public void stop() {
        GameHarness.stop();
    }

    /**
     * One frame of a note round as a player plays it: when the next note is in the hit zone, its
     * key (the held note: key 0 held for 7 frames); otherwise a frame without keys.
     */
    static void playFrame() {
        // A note row: [0] its code (negative is skipped, 11 upward indexes noteKeys), [1] its
        // position, hit only from 28 to 50 inclusive, [2] 1 for a held note.
        int[][] notes = ResourceUtil.notes;
        int i = ResourceUtil.nextNote;
        if (!ResourceUtil.noteRoundRunning || ResourceUtil.holdingNote || i >= notes.length || notes[i][0] < 0
                || notes[i][1] > 50 || notes[i][1] < 28) {
            GameHarness.frames(1);
            return;
        }
        // Turns the note's key mask back into the key that produces it; any other mask presses
        // '0'.
        int mask = ResourceUtil.noteKeys[notes[i][0] - 11][1];
        int key = mask == 1025 ? GameHarness.UP : mask == 4100 ? GameHarness.LEFT : mask == 16392 ? GameHarness.RIGHT
                : mask == 65538 ? GameHarness.DOWN : mask == 8208 ? GameHarness.FIRE : '0';
        if (notes[i][2] == 1) {
            GameHarness.canvas.keyPressed(key);
            // A held note: key down for 7 frames, then released and one more frame.
            GameHarness.frames(7);
            GameHarness.canvas.keyReleased(key);
            GameHarness.frames(1);
        } else {
            GameHarness.press(key);
        }
    }

    /** Plays the running round to its end; true if it was completed. */
    static boolean playRound() {
        // At most 400 frames; the assertion below fails if the round was still running.
        for (int n = 0; n < 400 && ResourceUtil.noteRoundRunning; n++) {
            playFrame();
        }
        assertFalse(ResourceUtil.noteRoundRunning);
        return ResourceUtil.roundWon;
    }

    /** Fills the human meter to full and starts the special with key 0. */
    private static int startSpecial() {
        assertTrue(GameHarness.runUntil(GameHarness::humanHolds, 300));
        int shooter = ResourceUtil.cursor.owner;
        // The meter is set directly. One frame lets the game see it before key '0'.
        ResourceUtil.meters[0] = 100;
        GameHarness.frames(1);
        if (ResourceUtil.openTip >= 0) {
            // the first full meter of the mode opens its achievement note: closed with the soft key
            GameHarness.press(GameHarness.LEFT_SOFT);
        }
        // Index 0 of meters and specialSide is the human side and 1 the computer's, as the CPU
        // special below shows.
        GameHarness.press('0');
        assertEquals(0, ResourceUtil.specialSide);
        assertEquals(1, ResourceUtil.specialMode);
        assertEquals(0, ResourceUtil.noteRoundType);
        assertTrue(ResourceUtil.noteRoundRunning);
        return shooter;
    }

    @Test
    public void fullMeterGivesTheSpecialShot() {
        GameHarness.toQuickMatch();
        // possession fills the holder's meter by 8 a clock second
        int before = ResourceUtil.meters[0];
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.meters[0] > before, 40));
        assertEquals(0, ResourceUtil.meters[1]);
        // All three chances at 100, against the {0, 0, 0} of the no-reward case, whose won round
        // gives roundResult 0 instead of 2.
        int[] a = {100, 100, 100};
        Unit.rewardChanceA = a;
        Unit.bigRewardChanceA = a;
        int shooter = startSpecial();
        // the players hold still while the notes run
        int x = ResourceUtil.units[4].posX;
        GameHarness.frames(3);
        assertEquals(x, ResourceUtil.units[4].posX);
        assertTrue(playRound());
        assertEquals(2, ResourceUtil.roundResult);
        GameHarness.frames(1);
        Cursor ball = ResourceUtil.cursor;
        assertEquals(-1, ball.owner);
        // The shot aims at pixel 436.
        assertEquals(436 << 8, ball.targetX);
        assertEquals(shooter, ball.focus);
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.score[0] == 1, 200));
        assertEquals(0, ResourceUtil.score[1]);
    }

    @Test
    public void missedRoundGivesNoShot() {
        GameHarness.toQuickMatch();
        int shooter = startSpecial();
        // no key: the first note passes the hit zone
        assertTrue(GameHarness.runUntil(() -> !ResourceUtil.noteRoundRunning, 300));
        assertFalse(ResourceUtil.roundWon);
        GameHarness.frames(2);
        assertEquals(3, ResourceUtil.specialMode);
        assertEquals(shooter, ResourceUtil.cursor.owner);
        assertEquals(2, ResourceUtil.units[shooter].roleFlags);
        assertEquals(0, ResourceUtil.score[0]);
        // the meter runs out and play goes on
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.specialSide == -1, 150));
        assertEquals(0, ResourceUtil.specialMode);
        assertEquals(0, ResourceUtil.meters[0]);
    }

    @Test
    public void rewardAndLevelRules() {
        GameHarness.toQuickMatch();
        // below 50 key 0 does nothing; 50 opens the half-meter round (type 1)
        ResourceUtil.meters[0] = 49;
        GameHarness.press('0');
        assertEquals(-1, ResourceUtil.specialSide);
        // As in startSpecial, key '0' is pressed only with a human holder.
        assertTrue(GameHarness.runUntil(GameHarness::humanHolds, 300));
        ResourceUtil.meters[0] = 50;
        GameHarness.press('0');
        assertEquals(1, ResourceUtil.noteRoundType);
        assertEquals(2, ResourceUtil.specialMode);
        // no reward: a plain special shot that the keeper may still stop
        int[] none = {0, 0, 0};
        Unit.rewardChanceB = none;
        int hits = ResourceUtil.hitCount;
        assertTrue(playRound());
        assertEquals(hits + 1, ResourceUtil.hitCount);
        assertEquals(0, ResourceUtil.roundResult);
        GameHarness.frames(1);
        assertEquals(150, ResourceUtil.cursor.moveSpeed);
        assertEquals(-1, Unit.beatenKeeper);
        // half a meter is used up
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.specialSide == -1, 300));
        // after more than 3 hits the rounds are one level harder: 4 notes instead of 3
        ResourceUtil.hitCount = 4;
        ResourceUtil.aiLevel = 0;
        startSpecial();
        assertEquals(4, ResourceUtil.notes.length);
    }

    @Test
    public void cpuSpecialIsDefendedWithTheNotes() {
        GameHarness.toQuickMatch();
        // the computer's holder with a full meter starts its special within shooting range: the
        // human plays the notes to defend
        ResourceUtil.handleCommand(5, 1);
        ResourceUtil.meters[1] = 100;
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.specialSide == 1, 100));
        int holder = ResourceUtil.cursor.owner;
        assertTrue(holder >= 4);
        assertEquals(2, ResourceUtil.noteRoundType);
        assertTrue(playRound());
        assertEquals(2, ResourceUtil.roundResult);
        GameHarness.frames(1);
        // a human player knocks the ball away from the computer's holder
        assertFalse(ResourceUtil.cursor.isHolding());
        assertTrue(ResourceUtil.cursor.focus < 4);
        assertFalse(ResourceUtil.units[holder].hasBall);
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.specialSide == -1, 150));
        assertEquals(0, ResourceUtil.meters[1]);
    }

    @Test
    public void metersFillForTheSideInPossessionOnly() {
        GameHarness.toQuickMatch();
        ResourceUtil.meters[0] = 96;
        // Capped: 96 + 8 would be 104 and ends at 100.
        Unit.tickBonus(true, 8);
        assertEquals(100, ResourceUtil.meters[0]);
        // false adds nothing, so meter 1 stays 0.
        Unit.tickBonus(false, 8);
        assertEquals(0, ResourceUtil.meters[1]);
        // a pass that reaches a teammate adds to the side's meter
        ResourceUtil.meters[0] = 0;
        int holder = ResourceUtil.cursor.owner;
        GameHarness.press(GameHarness.FIRE);
        Cursor ball = ResourceUtil.cursor;
        assertTrue(GameHarness.runUntil(() -> ball.isHolding() && ball.owner != holder, 100));
        assertTrue(ResourceUtil.units[ball.owner].homeTeam);
        GameHarness.frames(1);
        // the pass bonus, plus a clock second's possession bonus if one fell on that frame
        int m = ResourceUtil.meters[0];
        // The frame may also hold a clock second's +8, so both totals pass.
        assertTrue(m == Unit.PASS_BONUS || m == Unit.PASS_BONUS + 8);
    }
}
