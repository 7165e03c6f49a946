import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J4 exhibition: team select for both sides, match settings, loading, the match and its stats. */
public class ExhibitionTest {
    @After
    public void stop() {
        GameHarness.stop();
    }

    /** Start without sound to the main menu. */
    static void toMainMenu() {
        GameHarness.start();
        GameHarness.toMainMenu(false);
    }

    @Test
    public void exhibitionRunsFromTeamSelectToTheStats() {
        toMainMenu();
        // main menu item 1 runs command 7
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(17, ResourceUtil.gameState);
        // The team preselected on entry; RIGHT must move away from it.
        int drawn = ResourceUtil.homeSelection;
        // home side: one team to the right, then the away side
        GameHarness.press(GameHarness.RIGHT);
        int home = ResourceUtil.homeSelection;
        assertTrue(home != drawn);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, ResourceUtil.pickingSide);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(14, ResourceUtil.gameState);
        // the team numbers move up by one (0 is the custom club)
        assertEquals(home + 1, ResourceUtil.homeSelection);
        // Idle frames let the new screen take the next key.
        GameHarness.frames(3);
        // back returns to the team select with the same teams, and on again
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(17, ResourceUtil.gameState);
        assertEquals(home, ResourceUtil.homeSelection);
        GameHarness.press(GameHarness.FIRE, GameHarness.FIRE);
        assertEquals(14, ResourceUtil.gameState);
        GameHarness.frames(3);
        // settings: length option 2 (420000 ms) on row 0, AI difficulty on row 1, field and weather on row 2
        GameHarness.press(GameHarness.RIGHT);
        // saveData[7] holds the chosen length option; timeLimitIndex below shows the match using
        // it.
        assertEquals(2, ResourceUtil.saveData[7]);
        GameHarness.press(GameHarness.DOWN, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.RIGHT);
        assertEquals(1, ResourceUtil.saveData[0]);
        // field 0 in weather 1 is locked before the first match played: OK does nothing
        assertEquals(1, ResourceUtil.pitchVariant);
        // OK on the locked field leaves the settings screen (14) in place.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(14, ResourceUtil.gameState);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(2, ResourceUtil.pitchVariant);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(4, ResourceUtil.gameState);
        // Index 2 is a timed length (up to 3, see CheatTest). So the home-win code below gives a
        // one-goal lead rather than the goal limit.
        assertEquals(2, ResourceUtil.timeLimitIndex);
        // Waits up to 100 frames of loading, until step 19 waits for fire.
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.subStep == 19, 100));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(5, ResourceUtil.gameState);
        // The cheat keys work only from the kick-off on.
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.cheatsAllowed, 300));
        // the home-win code leaves the home side a goal up with a second to play
        GameHarness.press(GameHarness.STAR, GameHarness.POUND, 53, 54, GameHarness.POUND);
        assertEquals(1, ResourceUtil.score[0] - ResourceUtil.score[1]);
        // Waits up to 500 frames for the last second and full time (state 9).
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.gameState == 9, 500));
        assertEquals(1, ResourceUtil.saveData[64]);
        assertEquals(100, ResourceUtil.matchStats[8] + ResourceUtil.matchStats[17]);
        GameHarness.frames(2);
        // stats, man of the match, the field unlocked by the first match played, the main menu
        GameHarness.press(GameHarness.FIRE);
        assertEquals(22, ResourceUtil.gameState);
        GameHarness.frames(2);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(32, ResourceUtil.gameState);
        GameHarness.frames(3);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, ResourceUtil.gameState);
        assertEquals(24, ResourceUtil.screenId);
    }
}
