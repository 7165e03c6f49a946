/*
 * Runs the game through the harness into the help pages and checks, through ResourceUtil's shared
 * fields, that page turns move subStep and wrap, and that back returns to state 3, screen 24.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** J8 Help: command 8 opens the help pages (26), left/right turn the page, back returns to the menu. */
public class HelpTest {
    @After
    public void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void helpPagesTurnBothWaysAndBackReturnsToTheMenu() {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        GameHarness.choose(2, 8);
        assertEquals(26, ResourceUtil.gameState);
        assertEquals(0, ResourceUtil.subStep);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, ResourceUtil.subStep);
        // Page 1 turned left twice passes page 0 and wraps to page 3.
        GameHarness.press(GameHarness.LEFT, GameHarness.LEFT);
        assertEquals("pages wrap", 3, ResourceUtil.subStep);
        // '6' then wraps forward from page 3 to page 0.
        GameHarness.press('6');
        assertEquals(0, ResourceUtil.subStep);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(3, ResourceUtil.gameState);
        assertEquals(24, ResourceUtil.screenId);
    }
}
