/*
 * Covers both answers to the exit question reached by menu command 2: fire ends the MIDlet through
 * its own exit path without sending any link, while the left soft key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J12 Exit: command 2 asks (8); yes ends the MIDlet (destroyApp, notifyDestroyed), back keeps it. */
public class ExitTest {
    @After
    public void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void yesEndsTheMidlet() {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        GameHarness.choose(2, 2);
        assertEquals(8, ResourceUtil.gameState);
        GameHarness.frames(2);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("notifyDestroyed", GameHarness.destroyed);
        assertFalse(ResourceUtil.running);
        assertFalse("destroyApp stops the sound thread", SoundPlayer.running);
        // An empty list means the exit handed no URL to platformRequest.
        assertTrue(GameHarness.platformRequests.isEmpty());
    }

    @Test
    public void backReturnsToTheMenu() {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        GameHarness.choose(2, 2);
        GameHarness.frames(2);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(3, ResourceUtil.gameState);
        assertEquals(24, ResourceUtil.screenId);
        assertTrue(GameHarness.alive());
    }
}
