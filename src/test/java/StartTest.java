/*
 * Drives the game from launch through loading, the sound prompt and the title screen to the main
 * menu, checking the state number after each step. A second test checks that the right soft key on
 * the sound prompt sets the music flag in saveData. A third presses each phone button and checks
 * both the code it sends and the press mask the game records. Each test calls GameHarness.start
 * itself, and the @After method stops the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J1 Start: launch, loading (states 0, 1), "enable sound?" (2), title (29), any key: main menu. */
public class StartTest {
    @After
    public void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void launchLoadsAsksForSoundAndAnyKeyOnTheTitleOpensTheMainMenu() {
        GameHarness.start();
        // The running build must report the same version as the midlet.version system property.
        assertEquals(System.getProperty("midlet.version"), GloftSTFO.version);
        assertEquals(0, ResourceUtil.gameState);
        assertTrue("loading", GameHarness.runUntil(() -> ResourceUtil.gameState == 1, 10));
        assertTrue("enable sound?", GameHarness.runUntil(() -> ResourceUtil.gameState == 2, 2000));
        GameHarness.frames(2);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(29, ResourceUtil.gameState);
        assertEquals("no turns music off", 0, ResourceUtil.saveData[1]);
        GameHarness.frames(3);
        // Any key leaves the title; '7' is simply one of them.
        GameHarness.press('7');
        assertEquals(3, ResourceUtil.gameState);
        assertEquals(24, ResourceUtil.screenId);
    }

    @Test
    public void yesTurnsMusicOn() {
        GameHarness.start();
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.gameState == 2, 2000));
        ResourceUtil.saveData[1] = 0; // as loaded for a player who had turned music off
        GameHarness.frames(2);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(29, ResourceUtil.gameState);
        assertEquals(1, ResourceUtil.saveData[1]);
    }

    /** The suite's device (device/phone.xml): each button sends a code keyToMask turns into a key bit. */
    @Test
    public void everyKeyOfThePhoneSendsACodeTheGameReads() {
        GameHarness.start();
        String[] buttons = {"UP", "DOWN", "LEFT", "RIGHT", "SELECT", "SOFT1", "SOFT2", "ASTERISK", "POUND"};
        int[] codes = {-1, -6, -2, -5, -20, -21, -22, 42, 35};
        for (int i = 0; i < buttons.length; i++) {
            // The button name is the failure message, so a failing key is named in the report.
            assertEquals(buttons[i], codes[i], GameHarness.pressButton(buttons[i]));
            assertTrue(buttons[i], ResourceUtil.lastPressMask != 0);
        }
        for (char digit = '0'; digit <= '9'; digit++) {
            assertEquals(digit, GameHarness.pressButton(String.valueOf(digit)));
            // The subtraction binds before the shift, so digit keys take bits 8 upward: '0' gives
            // 256 and '3' gives 256 << 3 = 2048.
            assertEquals(256 << digit - '0', ResourceUtil.lastPressMask);
        }
    }
}
