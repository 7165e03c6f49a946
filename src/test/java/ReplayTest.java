import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J14 replay: a goal is played back; the left soft key skips it and play restarts. */
public class ReplayTest {
    @After
    public void stop() {
        GameHarness.stop();
    }

    @Test
    public void goalIsReplayedAndTheLeftSoftKeySkipsIt() {
        PauseTest.quickMatch();
        Cursor ball = ResourceUtil.cursor;
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.timerRunning && ball.isHolding(), 300));
        // the human's holder alone in front of the CPU goal, its keeper beaten
        Unit holder = ResourceUtil.units[ball.owner];
        // Matches play's shooting rule: past x 290, at y 106, facing 0; the other side's three
        // field units are sent to x 60.
        holder.posX = 330 << 8;
        holder.posY = 106 << 8;
        holder.facing = 0;
        for (int i = 4; i < 7; i++) {
            ResourceUtil.units[i].posX = 60 << 8;
        }
        ResourceUtil.units[7].reflex = -200;
        GameHarness.frames(1);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.score[0] == 1, 60));
        // the replay plays the recorded frames from before the goal
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.replayPlaying, 100));
        // The replay buffer has 130 slots. Adding 130 keeps the index non-negative: replayWrite 0
        // gives 129.
        int end = (ResourceUtil.replayWrite - 1 + 130) % 130;
        GameHarness.frames(2);
        int slot = ResourceUtil.replaySlot;
        // More than 10 slots are still ahead, so the skip lands in the middle of the replay.
        assertTrue((end - slot + 130) % 130 > 10);
        GameHarness.frames(1);
        // Playback advances one slot a frame, wrapping from 129 to 0.
        assertEquals((slot + 1) % 130, ResourceUtil.replaySlot);
        // skipped: the replay ends at once and play restarts with the keeper of the goal on the ball
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.frames(1);
        assertFalse(ResourceUtil.replayPlaying);
        // Play restarts under the unit that holds the ball.
        assertEquals(Cursor.activeUnit, ball.owner);
        assertTrue(ball.isHolding());
        assertTrue(ResourceUtil.timerRunning);
        assertTrue(ResourceUtil.recording);
        assertEquals(1, ResourceUtil.score[0]);
    }
}
