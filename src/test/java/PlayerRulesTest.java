/*
 * Tests the match rules on a pitch built by hand: pitch() fills ResourceUtil's shared static
 * fields with eight units, a ball Cursor and zeroed counters before each test. frames() advances
 * the match by updating every unit and then the ball, reading keys from keysPressed and keysHeld.
 * Each test sets possession through handleCommand, moves units, runs frames and checks possession,
 * roleFlags, actions, ball flags, stats and score. Positions are fixed point with eight fraction
 * bits, so 220 << 8 is pixel 220.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules a match rests on: tackles, control switches, passes and shots, keeper saves. */
public class PlayerRulesTest {
    /**
     * Key mask handed to keysPressed for one frame; the tests use it as the fire key.
     */
    static final int FIRE = 0x2010;

    /** Eight players on their kick-off spots (as the team pack loads them) and a ball, clock running. */
    @Before
    public void pitch() {
        ResourceUtil.units = new Unit[8];
        for (int i = 0; i < 8; i++) {
            Unit u = new Unit(1, 0);
            // Slots 0 to 3 are the home side, which attacks right and faces 0; slots 4 to 7 are
            // the away side, facing 1.
            boolean home = i < 4;
            u.slotId = i;
            u.homeTeam = u.attacksRight = home;
            u.facing = home ? 0 : 1;
            u.posX = ResourceUtil.anchorPoints[i][0] << 8;
            u.posY = ResourceUtil.anchorPoints[i][1] << 8;
            u.speed = u.currentSpeed = 1024;
            u.stamina = u.maxStamina = 50;
            u.reflex = 50;
            // Slots 3 and 7 (i & 3 == 3) are the keepers, with flag 1 or 65536 and bounds of ±30
            // by ±6 pixels; the outfielders get 4 or 262144.
            u.roleFlags = (i & 3) == 3 ? (home ? 1 : 65536) : (home ? 4 : 262144);
            if ((i & 3) == 3) {
                u.useBounds = true;
                u.bounds = new int[] {-30 << 8, -6 << 8, 30 << 8, 6 << 8};
            }
            u.setAction(0);
            ResourceUtil.units[i] = u;
        }
        Cursor ball = new Cursor(0, 0);
        ball.slotId = 12;
        ball.posX = 220 << 8;
        ball.posY = 106 << 8;
        ball.useBounds = true;
        // ±768 is ±3 pixels in fixed point.
        ball.bounds = new int[] {-768, -768, 768, 768};
        ResourceUtil.cursor = ball;
        // Fresh arrays each time, so counters and scores start at zero and a test can call pitch()
        // again to reset.
        ResourceUtil.saveData = new byte[134];
        ResourceUtil.matchStats = new short[18];
        ResourceUtil.unitStats = new short[8][4];
        ResourceUtil.score = new short[2];
        ResourceUtil.meters = new int[2];
        ResourceUtil.delayedCommands = new int[45];
        ResourceUtil.gameState = 5;
        ResourceUtil.tutorialPage = -1;
        ResourceUtil.timerRunning = true;
        ResourceUtil.resultStarted = ResourceUtil.replayPlaying = ResourceUtil.recording = false;
        ResourceUtil.keysPressed = ResourceUtil.keysHeld = 0;
        Cursor.activeUnit = -1;
    }

    /** One match frame as the canvas runs it, with keys pressed on the first one. */
    static void frames(int n, int keys) {
        for (int f = 0; f < n; f++) {
            // Keys count as pressed on the first frame only, so one press is not repeated over n
            // frames.
            ResourceUtil.keysPressed = f == 0 ? keys : 0;
            Unit.ticking = true;
            for (int i = 0; i < 8; i++) {
                ResourceUtil.units[i].update();
            }
            ResourceUtil.cursor.update();
        }
        ResourceUtil.keysPressed = 0;
    }

    static Unit unit(int i) {
        return ResourceUtil.units[i];
    }

    @Test
    public void fireNextToTheHolderTacklesAndWinsPossession() {
        ResourceUtil.handleCommand(4, 1);
        unit(0).roleFlags = 131072;
        // Ten pixels to the holder's left, on the same row.
        unit(0).posX = unit(4).posX - (10 << 8);
        unit(0).posY = unit(4).posY;
        frames(1, FIRE);
        assertTrue(unit(0).hasBall);
        assertEquals(0, ResourceUtil.cursor.owner);
        assertEquals(2, unit(4).action);
        assertEquals(1, ResourceUtil.matchStats[3]);
        frames(10, 0);
        // the tackler's side now has the ball and the human controls the tackler
        assertEquals(2, unit(0).roleFlags);
        assertEquals(262144, unit(4).roleFlags);
        assertEquals(0, unit(0).action);
    }

    @Test
    public void fireFarFromTheHolderHandsControlToTheTeammateNearestTheBall() {
        ResourceUtil.handleCommand(4, 1);
        unit(1).roleFlags = 131072;
        unit(1).posX = 20 << 8;
        frames(1, 0);
        frames(1, FIRE);
        assertTrue(unit(4).hasBall);
        assertEquals(262144, unit(1).roleFlags);
        // pickUnit(true, true, true) must name the unit that now holds the control flag 131072.
        assertEquals(131072, unit(ResourceUtil.cursor.pickUnit(true, true, true)).roleFlags);
    }

    @Test
    public void fireWithoutTheBallInPossessionSwitchesToThePartner() {
        ResourceUtil.handleCommand(0, 1);
        frames(1, 0);
        frames(1, FIRE);
        // ballFlags 2 after FIRE marks the pass, and the partner's action becomes 11.
        assertEquals(2, ResourceUtil.cursor.ballFlags);
        int partner = unit(0).partner;
        assertEquals(11, unit(partner).action);
        // the pass is on its way: FIRE now hands control to the controlled unit's partner
        frames(1, FIRE);
        // A second FIRE during the pass leaves unit 0 with action 7 and flag 4, while its partner
        // gets flag 2.
        assertEquals(7, unit(0).action);
        assertEquals(4, unit(0).roleFlags);
        assertEquals(2, unit(unit(0).partner).roleFlags);
    }

    @Test
    public void fireFacingTheGoalInRangeShootsAndOtherwisePasses() {
        ResourceUtil.handleCommand(0, 1);
        unit(0).posX = 300 << 8;
        frames(1, 0);
        // Facing 0 points toward the goal the home side attacks, so FIRE at x = 300 shoots; a
        // targetX beyond 400 pixels shows the kick heads right.
        unit(0).facing = 0;
        frames(1, FIRE);
        // the shot is a long kick toward the goal the unit attacks
        assertTrue(ResourceUtil.cursor.hasFlag(1024));
        assertEquals(1, ResourceUtil.matchStats[1]);
        assertTrue(ResourceUtil.cursor.targetX > 400 << 8);
        pitch();
        ResourceUtil.handleCommand(0, 1);
        unit(0).posX = 300 << 8;
        frames(1, 0);
        // Facing away, the same FIRE passes instead, and unitStats[0][2] counts it.
        unit(0).facing = 1;
        frames(1, FIRE);
        assertEquals(2, ResourceUtil.cursor.ballFlags);
        assertEquals(1, ResourceUtil.unitStats[0][2]);
    }

    @Test
    public void directionKeysMoveOnlyTheControlledUnit() {
        ResourceUtil.handleCommand(1, 1);
        int x = unit(1).posX;
        int y = unit(1).posY;
        // The held mask moves unit 1 toward larger x and y over three frames and leaves it facing
        // 0.
        ResourceUtil.keysHeld = 0x4008 | 0x10002;
        frames(3, 0);
        ResourceUtil.keysHeld = 0;
        assertTrue(unit(1).posX > x);
        assertTrue(unit(1).posY > y);
        assertEquals(0, unit(1).facing);
    }

    @Test
    public void keeperCatchesAShotWithinItsReach() {
        unit(3).reflex = 200;
        shootAtHomeGoal();
        frames(20, 0);
        assertTrue(unit(3).hasBall);
        assertEquals(3, ResourceUtil.cursor.owner);
        assertEquals(1, ResourceUtil.matchStats[4]);
        assertEquals(40 << 8, unit(3).posX);
        assertEquals(1, unit(3).roleFlags);
        assertEquals(0, ResourceUtil.score[1]);
    }

    @Test
    public void keeperLetsItsOwnSidesShotPass() {
        // the shooter's own keeper stands where the other side's would
        unit(7).posX = unit(3).posX;
        unit(7).posY = unit(3).posY;
        unit(7).bounds = unit(3).bounds;
        unit(3).posY = 0;
        unit(7).reflex = 200;
        shootAtHomeGoal();
        frames(60, 0);
        assertFalse(unit(7).hasBall);
        // matchStats[4 + 9] stays 0, so no save is counted for the shooter's own keeper, and the
        // goal goes to score[1].
        assertEquals(0, ResourceUtil.matchStats[4 + 9]);
        assertEquals(1, ResourceUtil.score[1]);
    }

    @Test
    public void beatenKeeperLetsTheShotIn() {
        unit(3).reflex = -200;
        shootAtHomeGoal();
        frames(60, 0);
        assertFalse(unit(3).hasBall);
        assertEquals(1, ResourceUtil.score[1]);
    }

    @Test
    public void replayPutsThePlayersWhereTheRecordingHadThem() {
        ResourceUtil.handleCommand(1, 1);
        ResourceUtil.recording = true;
        // The frame run while replayWrite is 5 is recorded in slot 5; x keeps unit 1's position
        // after it.
        ResourceUtil.replayWrite = 5;
        ResourceUtil.keysHeld = 0x4008;
        frames(1, 0);
        int x = unit(1).posX;
        ResourceUtil.replayWrite = 6;
        frames(5, 0);
        ResourceUtil.keysHeld = 0;
        assertTrue(unit(1).posX > x);
        ResourceUtil.recording = false;
        ResourceUtil.replayPlaying = true;
        ResourceUtil.replaySlot = 5;
        frames(1, 0);
        // Playing slot 5 back restores the recorded position; only whole pixels are compared,
        // through x >> 8.
        assertEquals(x >> 8, unit(1).posX >> 8);
        assertEquals(0, unit(1).facing);
    }

    /** Unit 4 alone in front of the home goal shoots; the home outfielders are far away. */
    static void shootAtHomeGoal() {
        // Home outfielders 0 to 2 and away units 5 and 6 go to x = 400 pixels, away from the shot.
        for (int i = 0; i < 3; i++) {
            unit(i).posX = 400 << 8;
        }
        unit(5).posX = unit(6).posX = 400 << 8;
        ResourceUtil.handleCommand(4, 1);
        unit(4).posX = 120 << 8;
        unit(4).posY = 106 << 8;
        frames(1, 0);
        // With actionTicks set to 5, unit 4 kicks on the next frame, and flag 1024 on the ball
        // marks the shot.
        unit(4).actionTicks = 5;
        frames(1, 0);
        assertTrue(ResourceUtil.cursor.hasFlag(1024));
    }
}
