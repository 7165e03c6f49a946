import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J10 more games: the link pages from the app properties; a chosen link goes to platformRequest. */
public class MoreGamesTest {
    /**
     * Set as URL-P3-2, the second link of page 3, which is page 3 entry 1.
     */
    static final String LINK = "http://127.0.0.1/games/2";

    @After
    public void stop() {
        GameHarness.stop();
    }

    @Test
    public void linkPagesOpenAndAChosenLinkGoesToThePhone() {
        // Only page 0 and page 3 entry 1 get a link; every other link property is left unset.
        GameHarness.start(new String[][] {{"URL-P0", "http://127.0.0.1/promo/0"}, {"URL-P3-2", LINK}});
        GameHarness.toMainMenu(false);
        // item 4 = more games: page 0 (its picture /s0.png) first
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(31, ResourceUtil.gameState);
        GameHarness.frames(3);
        assertNotNull(ResourceUtil.sprites[33]);
        assertEquals(0, ResourceUtil.currentPage);
        assertNotNull(ResourceUtil.pageImage);
        // pages 1 and 2 (no link of their own), then page 3 with its one link in entry 1
        // (properties URL-P3-1..4 = strings[589..592], page 3 entries 0..3)
        for (int page = 1; page <= 3; page++) {
            GameHarness.press(GameHarness.RIGHT);
            GameHarness.frames(2);
            assertEquals(page, ResourceUtil.currentPage);
            // Pages 1 and 2 must have a picture; page 3 need not.
            assertTrue(page == 3 || ResourceUtil.pageImage != null);
        }
        // On page 3 the selection sits on entry 1, the one entry with a link.
        assertEquals(1, ResourceUtil.pageEntry);
        // the first select asks, the second hands the link over and the game ends
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.alive());
        GameHarness.press(GameHarness.FIRE);
        assertFalse(GameHarness.alive());
        // Exactly one request: the first select, which asks, hands nothing over.
        assertEquals(1, GameHarness.platformRequests.size());
        assertEquals(LINK, GameHarness.platformRequests.get(0));
        assertTrue(GameHarness.destroyed);
    }
}
