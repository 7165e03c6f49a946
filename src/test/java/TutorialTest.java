import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J7 tutorial: its pages 0..10 in a tutorial match; leaving it asks first. */
public class TutorialTest {
    @After
    public void stop() {
        GameHarness.stop();
    }

    /** Presses each key after a frame without keys (a new screen drops the keys of its first frame). */
    static void tap(int... keys) {
        for (int k : keys) {
            GameHarness.frames(1);
            GameHarness.press(k);
        }
    }

    /** From the loading screen (state 4) into the match once loading is done. */
    static void loadMatch() {
        assertEquals(4, ResourceUtil.gameState);
        // Step 19 is the prompt at the end of loading. FIRE there enters the match, state 5.
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.subStep == 19, 300));
        tap(GameHarness.FIRE);
        assertEquals(5, ResourceUtil.gameState);
    }

    @Test
    public void tutorialPagesOnAndQuitsThroughTheConfirm() {
        ExhibitionTest.toMainMenu();
        // main menu item 6 runs command 9
        while (ResourceUtil.cursorIndex != 6) {
            tap(GameHarness.DOWN);
        }
        tap(GameHarness.FIRE);
        loadMatch();
        assertEquals(2, ResourceUtil.matchMode);
        assertEquals(0, ResourceUtil.tutorialPage);
        // Each LEFT_SOFT turns one page, from 1 up to 10.
        for (int page = 1; page <= 10; page++) {
            tap(GameHarness.LEFT_SOFT);
            assertEquals(page, ResourceUtil.tutorialPage);
        }
        // past page 10 it starts again at page 0 (not reached from the offer)
        tap(GameHarness.LEFT_SOFT);
        assertEquals(0, ResourceUtil.tutorialPage);
        assertEquals(5, ResourceUtil.gameState);
        // leaving: in-match menu, quit, the confirm (8), yes: main menu
        tap(GameHarness.RIGHT_SOFT);
        assertEquals(40, ResourceUtil.screenId);
        tap(GameHarness.UP, GameHarness.FIRE);
        assertEquals(8, ResourceUtil.gameState);
        assertEquals(0, ResourceUtil.confirmType);
        tap(GameHarness.FIRE);
        // Yes lands on the main menu, state 3, screen 24, within 10 frames.
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.gameState == 3 && ResourceUtil.screenId == 24, 10));
    }

    @Test
    public void aPassOnPageOneMarksThePageDone() {
        ExhibitionTest.toMainMenu();
        // The first FIRE opens the tutorial offer, state 21. The second takes the tutorial.
        tap(GameHarness.FIRE);
        tap(GameHarness.FIRE);
        loadMatch();
        tap(GameHarness.LEFT_SOFT);
        assertEquals(1, ResourceUtil.tutorialPage);
        // The pass needs the human side holding. Until the pass, the objective stays unmet.
        assertTrue(GameHarness.runUntil(GameHarness::humanHolds, 300));
        assertFalse(ResourceUtil.objectiveMet);
        tap(GameHarness.FIRE);
        // One FIRE while holding counts one pass and meets the page's objective.
        assertEquals(1, Unit.statPasses);
        assertTrue(ResourceUtil.objectiveMet);
    }

    @Test
    public void tutorialFromTheOfferEndsInTheQuickMatch() {
        ExhibitionTest.toMainMenu();
        tap(GameHarness.FIRE);
        assertEquals(21, ResourceUtil.gameState);
        tap(GameHarness.FIRE);
        loadMatch();
        assertEquals(2, ResourceUtil.matchMode);
        // Ten turns from page 0 reach the last page, 10.
        tap(GameHarness.LEFT_SOFT, GameHarness.LEFT_SOFT, GameHarness.LEFT_SOFT, GameHarness.LEFT_SOFT,
                GameHarness.LEFT_SOFT, GameHarness.LEFT_SOFT, GameHarness.LEFT_SOFT, GameHarness.LEFT_SOFT,
                GameHarness.LEFT_SOFT, GameHarness.LEFT_SOFT);
        assertEquals(10, ResourceUtil.tutorialPage);
        // past the last page: the end-of-tutorial confirm (8, type 3)
        tap(GameHarness.LEFT_SOFT);
        assertEquals(8, ResourceUtil.gameState);
        assertEquals(3, ResourceUtil.confirmType);
        // no: the closing dialog, then the quick match loads
        tap(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.gameState == 4, 600));
        assertEquals(32, ResourceUtil.matchMode);
        // A tutorialPage of -1 means no tutorial is running.
        assertEquals(-1, ResourceUtil.tutorialPage);
        // the offer is not made again: quick starts from now on
        assertEquals(2, ResourceUtil.saveData[5]);
    }
}
