import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The loading sequence (state 4) reads every sheet, tileset and map and opens a match or a training stage. */
public class LoadingTest {
    @After
    public void stop() {
        GameHarness.stop();
    }

    /** Runs the loading steps to the "press 5" prompt, checks the pitch data, and starts. */
    private static void loadAndStart(int state) {
        assertEquals(4, ResourceUtil.gameState);
        // Step 19 is the start prompt; 100 frames bound the whole load.
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.subStep == 19, 100));
        assertNotNull(ResourceUtil.tilesetA);
        assertNotNull(ResourceUtil.tilesetB);
        // The pitch map is 55 columns by 27 rows.
        assertEquals(55, ResourceUtil.mapColumns);
        assertEquals(27, ResourceUtil.mapRows);
        assertEquals(223, ResourceUtil.sprites[1].frameCount);
        GameHarness.press(GameHarness.FIRE);
        // A match opens state 5 and a training stage opens state 10.
        assertEquals(state, ResourceUtil.gameState);
        GameHarness.frames(20);
        // After twenty frames of play the game must still be running.
        assertTrue(GameHarness.alive());
    }

    @Test
    public void quickMatchLoadsToTheMatch() {
        ExhibitionTest.toMainMenu();
        // item 0 = quick match; the first time it offers the tutorial, "no" starts the match
        GameHarness.press(GameHarness.FIRE);
        assertEquals(21, ResourceUtil.gameState);
        GameHarness.frames(2);
        GameHarness.press(GameHarness.LEFT_SOFT);
        // Quick match is mode 32; a training stage is mode 16.
        assertEquals(32, ResourceUtil.matchMode);
        loadAndStart(5);
        // the effects 4..15 were read one after another from /s_g.bin
        assertNotNull(SoundPlayer.sounds[15]);
    }

    @Test
    public void trainingStageLoadsToTheStage() {
        ExhibitionTest.toMainMenu();
        // item 3 = training: the stage list, then stage 1
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(27, ResourceUtil.gameState);
        GameHarness.frames(5);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(16, ResourceUtil.matchMode);
        loadAndStart(10);
    }
}
