/*
 * Sets three options on the options screen and checks them three ways: in saveData, in the first
 * record of the "SFB" record store, and after a restart, both in saveData and in column 6 of the
 * option rows on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J2 Options: music (row 36), vibration (37), difficulty (39) set saveData[1]/[2]/[0] and survive a restart. */
public class OptionsTest {
    @After
    public void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void optionsAreSavedInTheRecordStoreAndReadBackAfterARestart() {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        GameHarness.choose(1, 35);
        assertEquals(35, ResourceUtil.screenId);
        GameHarness.chooseRow(36);
        GameHarness.chooseRow(37);
        GameHarness.chooseRow(39);
        assertEquals("music on", 1, ResourceUtil.saveData[1]);
        assertEquals("vibration off", 0, ResourceUtil.saveData[2]);
        assertEquals("difficulty 1", 1, ResourceUtil.saveData[0]);
        // The record keeps each option at the same index as saveData, so byte 1 is music, byte 2
        // vibration and byte 0 difficulty.
        byte[] record = GameHarness.records("SFB")[0];
        assertEquals(1, record[1]);
        assertEquals(0, record[2]);
        assertEquals(1, record[0]);

        // Waiting for state 2 gives the restarted game time to load before saveData is checked
        // again.
        GameHarness.restart();
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.gameState == 2, 2000));
        assertEquals(1, ResourceUtil.saveData[1]);
        assertEquals(0, ResourceUtil.saveData[2]);
        assertEquals(1, ResourceUtil.saveData[0]);
        GameHarness.toMainMenu(true);
        GameHarness.choose(1, 35);
        assertEquals("options screen shows the saved values", 1, GameHarness.cell(36, 6));
        assertEquals(0, GameHarness.cell(37, 6));
        assertEquals(1, GameHarness.cell(39, 6));
    }
}
