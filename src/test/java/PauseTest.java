import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J11 pause: the right soft key in a match opens the in-match menu (screen 40). */
public class PauseTest {
    @After
    public void stop() {
        GameHarness.stop();
    }

    /** A quick match (no tutorial) from the start of the program, up to its first frame. */
    static void quickMatch() {
        ExhibitionTest.toMainMenu();
        // FIRE picks quick match, and the left soft key says no to the tutorial.
        TutorialTest.tap(GameHarness.FIRE, GameHarness.LEFT_SOFT);
        TutorialTest.loadMatch();
        assertEquals(32, ResourceUtil.matchMode);
    }

    static void pause() {
        TutorialTest.tap(GameHarness.RIGHT_SOFT);
        assertEquals(3, ResourceUtil.gameState);
        assertEquals(40, ResourceUtil.screenId);
        assertTrue(ResourceUtil.matchMenuOpen);
    }

    @Test
    public void pauseMenuResumesSetsOptionsAndQuits() {
        quickMatch();
        pause();
        // resume (row 41)
        TutorialTest.tap(GameHarness.FIRE);
        assertEquals(5, ResourceUtil.gameState);
        assertFalse(ResourceUtil.matchMenuOpen);
        // music (row 42; off: no sound at the start) and vibration (row 43; on) each switch over
        pause();
        // One down from resume is music; off at the start, it becomes 1.
        TutorialTest.tap(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(1, ResourceUtil.saveData[1]);
        TutorialTest.tap(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(0, ResourceUtil.saveData[2]);
        // back resumes too
        TutorialTest.tap(GameHarness.LEFT_SOFT);
        assertEquals(5, ResourceUtil.gameState);
        // quit (row 44) asks (8, type 0): no returns to the menu, yes to the main menu
        pause();
        // The menu opens on resume (row 41), so UP wraps round to quit (row 44).
        TutorialTest.tap(GameHarness.UP, GameHarness.FIRE);
        assertEquals(8, ResourceUtil.gameState);
        assertEquals(0, ResourceUtil.confirmType);
        // Back on the confirm answers no.
        TutorialTest.tap(GameHarness.LEFT_SOFT);
        assertEquals(40, ResourceUtil.screenId);
        assertEquals(3, ResourceUtil.gameState);
        // The menu opens on resume again, so UP reaches quit; the second FIRE answers yes, with 10
        // frames to reach the main menu (screen 24).
        TutorialTest.tap(GameHarness.UP, GameHarness.FIRE, GameHarness.FIRE);
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.gameState == 3 && ResourceUtil.screenId == 24, 10));
        assertFalse(ResourceUtil.matchMenuOpen);
    }
}
