import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J5 tournament: the new-tournament wizard, the tournament screen, its matches and results, continue and reset. */
public class TournamentTest {
    @After
    public void stop() {
        GameHarness.stop();
    }

    /** Presses the keys, then lets the input-free frames of the next screen pass. */
    static void keys(int... codes) {
        // Every batch is followed by 3 frames, so keys aimed at the next screen are not sent
        // during its input-free frames.
        GameHarness.press(codes);
        GameHarness.frames(3);
    }

    static int state() {
        return ResourceUtil.gameState;
    }

    static void playAndWin() {
        // The home-win code; the same keys in reverse order give the away win.
        play(new int[] {GameHarness.STAR, GameHarness.POUND, 53, 54, GameHarness.POUND});
    }

    /** From the tournament screen: play, the match (ended by the given code), stats, man of the match. */
    static void play(int[] code) {
        keys(GameHarness.FIRE);
        keys(GameHarness.FIRE);
        assertEquals(4, state());
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.subStep == 19, 100));
        keys(GameHarness.FIRE);
        assertEquals(5, state());
        // The code is typed only once cheatsAllowed is true.
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.cheatsAllowed, 300));
        GameHarness.press(code);
        assertTrue(GameHarness.runUntil(() -> state() == 9, 800));
        GameHarness.frames(2);
        keys(GameHarness.FIRE);
        assertEquals(22, state());
        keys(GameHarness.FIRE);
    }

    /** From the start of the program through the new-tournament wizard to the tutorial offer (21). */
    static void createSquad() {
        createSquad(false);
    }

    /** As {@link #createSquad()}; own = the players' names and looks made on their pages instead of the stock ones. */
    static void createSquad(boolean own) {
        ExhibitionTest.toMainMenu();
        // main menu item 2 runs command 5; no squad yet, so a new tournament starts at the difficulty
        keys(GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(16, state());
        keys(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(2, ResourceUtil.saveData[18]);
        // club name "AD": key 2, on to the next letter, key 3, OK
        assertEquals(11, state());
        assertEquals(52, ResourceUtil.screenId);
        // Codes 50 and 51 are the characters '2' and '3'; the first letter of each key gives "AD".
        keys(50, GameHarness.RIGHT, 51, GameHarness.RIGHT, GameHarness.RIGHT_SOFT);
        assertEquals("AD", ResourceUtil.clubName);
        assertEquals('A', ResourceUtil.saveData[21]);
        // kit editor: nation one to the right, OK
        assertEquals(12, state());
        GameHarness.frames(3);
        keys(GameHarness.RIGHT, GameHarness.RIGHT_SOFT);
        assertEquals(1, ResourceUtil.saveData[73]);
        // captain's name, look, attributes
        assertEquals(11, state());
        assertEquals(61, ResourceUtil.screenId);
        keys(50, GameHarness.RIGHT, GameHarness.RIGHT_SOFT);
        assertEquals('A', ResourceUtil.saveData[28]);
        assertEquals(19, state());
        keys(GameHarness.RIGHT_SOFT);
        assertEquals(13, state());
        keys(GameHarness.RIGHT_SOFT);
        // custom-team menu: the stock players, then the picker confirms them
        assertEquals(23, state());
        if (own) {
            // item 1: name (keys 3, 4, 5), look and attributes of players 1, 2 and the keeper (3), page by page
            keys(GameHarness.DOWN, GameHarness.FIRE);
            for (int player = 1; player <= 3; player++) {
                assertEquals(61, ResourceUtil.screenId);
                assertEquals(player, ResourceUtil.editedBlock);
                keys(50 + player, GameHarness.RIGHT, GameHarness.RIGHT_SOFT);
                assertEquals(19, state());
                keys(GameHarness.RIGHT_SOFT);
                assertEquals(13, state());
                keys(GameHarness.RIGHT_SOFT);
            }
            // Names lie 9 bytes apart: captain at 28, then 37, 46 and 55. Keys '3', '4' and '5'
            // give D, G and J.
            assertEquals("DGJ", "" + (char) ResourceUtil.saveData[37] + (char) ResourceUtil.saveData[46] + (char) ResourceUtil.saveData[55]);
        } else {
            keys(GameHarness.FIRE);
            assertEquals(24, state());
            keys(GameHarness.FIRE);
        }
        // 1 once a squad exists; reset sets it back to 0.
        assertEquals(1, ResourceUtil.saveData[17]);
        assertEquals(21, state());
    }

    @Test
    public void ownPlayersAreNamedPageByPage() {
        createSquad(true);
        assertEquals("J", ResourceUtil.squadNames[3]);
        // The first record of the "SFB" store holds the same byte as saveData[17].
        assertEquals(1, GameHarness.records("SFB")[0][17]);
    }

    @Test
    public void aLostGroupMatchEndsTheTournamentAndItRestartsAtStageOne() {
        createSquad();
        keys(GameHarness.LEFT_SOFT);
        GameHarness.frames(3);
        // the away-win code
        play(new int[] {GameHarness.POUND, 54, 53, GameHarness.POUND, GameHarness.STAR});
        assertEquals(13, ResourceUtil.saveData[20]);
        assertEquals(32, state());
        keys(GameHarness.FIRE);
        assertEquals(20, state());
        keys(GameHarness.FIRE);
        keys(GameHarness.FIRE);
        assertEquals(6, state());
        // The stage byte is back at 1.
        assertEquals(1, ResourceUtil.saveData[20]);
    }

    @Test
    public void tournamentFromTheWizardThroughTwoMatchesToContinueAndReset() {
        createSquad();
        // the tutorial offer: no goes to the tournament at stage 1
        keys(GameHarness.LEFT_SOFT);
        assertEquals(6, state());
        assertEquals(1, ResourceUtil.saveData[20]);
        GameHarness.frames(3);
        playAndWin();
        // A win moves the stage byte up by one.
        assertEquals(2, ResourceUtil.saveData[20]);
        // the first match played unlocks a field, then back to the tournament
        assertEquals(32, state());
        keys(GameHarness.FIRE);
        assertEquals(6, state());
        playAndWin();
        // stage 2 won: the group result (20) takes two confirms, then the opponents of stage 3
        assertEquals(3, ResourceUtil.saveData[20]);
        assertEquals(1, ResourceUtil.saveData[19]);
        // The stored record carries the new stage too.
        assertEquals(3, GameHarness.records("SFB")[0][20]);
        assertEquals(20, state());
        keys(GameHarness.FIRE);
        assertEquals(20, state());
        keys(GameHarness.FIRE);
        assertEquals(6, state());
        // A range only: which opponent is drawn is not fixed.
        assertTrue(ResourceUtil.saveData[66] >= 33 && ResourceUtil.saveData[66] <= 40);
        // squad: raise the captain's first attribute; OK asks to save (28), yes goes back
        keys(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(13, state());
        int before = ResourceUtil.playerBlocks[0][3];
        keys(GameHarness.DOWN, GameHarness.RIGHT);
        assertEquals(before + 1, ResourceUtil.playerBlocks[0][3]);
        // the player-page row (up from the first row) turns the pages without the kit sprites
        keys(GameHarness.UP, GameHarness.RIGHT);
        assertEquals(1, ResourceUtil.editedBlock);
        keys(GameHarness.LEFT);
        assertEquals(0, ResourceUtil.editedBlock);
        keys(GameHarness.RIGHT_SOFT);
        assertEquals(28, state());
        keys(GameHarness.FIRE);
        assertEquals(6, state());
        // The captain's attribute j is saved at 82 + j.
        assertEquals(before + 1, ResourceUtil.saveData[82 + 3]);
        // leave, then continue (15) back to the tournament
        keys(GameHarness.LEFT_SOFT, GameHarness.FIRE);
        assertEquals(3, state());
        keys(GameHarness.FIRE);
        assertEquals(15, state());
        keys(GameHarness.FIRE);
        assertEquals(6, state());
        assertEquals(3, ResourceUtil.saveData[20]);
        // reset (18): yes clears the tournament and starts a new one
        keys(GameHarness.LEFT_SOFT, GameHarness.FIRE);
        // FIRE on the main menu item opens continue (15); DOWN and FIRE there pick reset.
        keys(GameHarness.FIRE);
        assertEquals(15, state());
        keys(GameHarness.DOWN, GameHarness.FIRE);
        assertEquals(18, state());
        keys(GameHarness.FIRE);
        assertEquals(16, state());
        assertEquals(0, ResourceUtil.saveData[17]);
        assertEquals(0, ResourceUtil.saveData[20]);
    }
}
