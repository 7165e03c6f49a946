import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The ball in a quick match: passes arrive, goals count and start the replay, a ball out of play restarts play. */
public class BallTest {
    static Cursor ball() {
        return ResourceUtil.cursor;
    }

    static Unit unit(int i) {
        return ResourceUtil.units[i];
    }

    /** Quick match from the start of the program: no sound, main menu, quick match, no tutorial, kick-off. */
    @Before
    public void quickMatch() {
        // a fresh program for each test (the emulator's device must exist before the statics are reset)
        if (GameHarness.canvas != null) {
            // canvas stays set after a launch, so null means no launch has happened yet in this VM
            // and there is nothing to reset.
            GameHarness.resetStatics();
        }
        GameHarness.toQuickMatch();
    }

    @After
    public void stop() {
        GameHarness.stop();
    }

    /** Puts the human's holder at (x, y) px facing the goal it attacks; the CPU side far away and its keeper beaten. */
    static int placeHolder(int x, int y) {
        int holder = ball().owner;
        // Positions are in 1/256 px: 330 px is 330 << 8 = 84480.
        unit(holder).posX = x << 8;
        unit(holder).posY = y << 8;
        unit(holder).facing = 0;
        // Units 4 to 6 go to x = 60 px, far from the goal being attacked.
        for (int i = 4; i < 7; i++) {
            unit(i).posX = 60 << 8;
        }
        unit(7).reflex = -200;
        // Runs one frame with the new positions before the caller's key press.
        GameHarness.frames(1);
        return holder;
    }

    @Test
    public void passFromTheHumanReachesItsPartner() {
        int passer = ball().owner;
        GameHarness.press(GameHarness.FIRE);
        // The partner is read after the pass has left.
        int partner = unit(passer).partner;
        assertFalse(ball().isHolding());
        assertTrue(ball().hasFlag(2));
        // Waits up to 100 frames for the ball to arrive.
        assertTrue(GameHarness.runUntil(() -> ball().isHolding(), 100));
        assertEquals(partner, ball().owner);
        assertTrue(unit(partner).hasBall);
        assertEquals(partner, Cursor.selectedUnit);
    }

    @Test
    public void shotIntoTheGoalCountsForTheShooterAndStartsTheReplay() {
        int shooter = placeHolder(330, 106);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(ball().hasFlag(1024));
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.score[0] > 0, 60));
        assertEquals(1, ResourceUtil.score[0]);
        assertEquals(0, ResourceUtil.score[1]);
        // command 128: the goal is in the stats, the conceding keeper restarts, the ball is dead
        assertEquals(1, ResourceUtil.matchStats[0]);
        assertEquals(shooter, Cursor.selectedUnit);
        assertEquals(7, Cursor.activeUnit);
        assertTrue(ball().hasFlag(2048));
        assertTrue(ball().isLocked());
        // the replay (command 65536) starts before the shot and shows the ball where it was recorded
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.replayPlaying, 60));
        int slot = ResourceUtil.replaySlot;
        // One frame so the ball is placed from the slot read above.
        GameHarness.frames(1);
        // Five entries per replay slot, the first being the ball's x in px: slot 3 starts at index
        // 15. posX >> 8 turns 1/256 px into px.
        assertEquals(ResourceUtil.replayEvents[slot * 5], ball().posX >> 8);
        assertTrue(GameHarness.runUntil(() -> !ResourceUtil.replayPlaying, 200));
        GameHarness.frames(1);
        // One frame after the replay hands the restart to unit 7, the conceding keeper.
        assertEquals(7, ball().owner);
        assertFalse(ball().isLocked());
    }

    @Test
    public void shotWideOfTheGoalIsAGoalKickForTheKeeper() {
        placeHolder(330, 30);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.runUntil(() -> Cursor.ballState == -2, 60));
        // out over the goal line: 256, then 512 names the defending keeper, the ball waits on its spot
        assertEquals(0, ResourceUtil.score[0]);
        assertTrue(ball().hasFlag(64));
        assertEquals(7, Cursor.activeUnit);
        assertEquals(9, unit(7).action);
        assertEquals(398, ball().posX >> 8);
        assertEquals(106, ball().posY >> 8);
        assertTrue(ball().isLocked());
        // command 32 restarts play with the keeper on the ball
        assertTrue(GameHarness.runUntil(() -> ball().isHolding(), 40));
        assertEquals(7, ball().owner);
        assertTrue(unit(7).hasBall);
        assertTrue(ResourceUtil.timerRunning);
        assertFalse(ball().isLocked());
    }

    @Test
    public void ballOverItsOwnGoalLineGivesTheAttackersACorner() {
        placeHolder(330, 106);
        ResourceUtil.handleCommand(7, 1);
        unit(7).posX = 420 << 8;
        unit(7).posY = 150 << 8;
        GameHarness.frames(1);
        // the CPU keeper lets the ball go and it runs over its own goal line
        ResourceUtil.handleCommand(7, 8);
        // moveToPoint also takes 1/256 px, here (440, 170) px.
        ball().moveToPoint(440 << 8, 170 << 8);
        assertTrue(GameHarness.runUntil(() -> Cursor.ballState == -2, 60));
        int taker = Cursor.activeUnit;
        // The corner goes to one of units 0 to 2, the attacking side, never to units 4 to 7.
        assertTrue(taker < 3);
        assertEquals(424, ball().posX >> 8);
        assertEquals(192, ball().posY >> 8);
        assertTrue(GameHarness.runUntil(() -> ball().isHolding(), 40));
        assertEquals(taker, ball().owner);
    }
}
