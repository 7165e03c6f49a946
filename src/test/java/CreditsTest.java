/*
 * Checks the credits screen against about.bin: the test reads the title and text from the resource
 * itself, opens the credits through menu command 11, compares the game's strings and version, then
 * follows the scroll to its end and leaves with the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/** J9 Credits: command 11 scrolls the credits (25) with the two about.bin lines and the version. */
public class CreditsTest {
    @After
    public void stopGame() {
        GameHarness.stop();
    }

    @Test
    public void creditsScrollWithTheAboutLinesToTheEndAndBackReturnsToTheMenu() throws IOException {
        // The reads must keep this order (a short, the title, a byte, the text) to land on both
        // strings.
        DataInputStream about = new DataInputStream(getClass().getResourceAsStream("/about.bin"));
        about.readUnsignedShort();
        String title = about.readUTF();
        about.readByte();
        String text = about.readUTF();
        about.close();

        GameHarness.start();
        GameHarness.toMainMenu(false);
        GameHarness.choose(2, 11);
        assertEquals(25, ResourceUtil.gameState);
        assertTrue(ResourceUtil.strings[555].endsWith(title));
        assertTrue(ResourceUtil.strings[556].endsWith(text));
        assertEquals(System.getProperty("midlet.version"), GloftSTFO.version);
        int offset = ResourceUtil.creditsY;
        GameHarness.frames(1);
        // 512 is 2 px in the position format shifted left by 8.
        assertEquals("scrolls 2 px a frame", offset - 512, ResourceUtil.creditsY);
        assertTrue("reaches the closing text", GameHarness.runUntil(() -> ResourceUtil.subStep == 2, 3000));
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(3, ResourceUtil.gameState);
        assertEquals(24, ResourceUtil.screenId);
    }
}
