import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** J16 interruption: the phone pauses the game (pauseApp, hideNotify) and resumes it (startApp, showNotify). */
public class InterruptionTest {
    @After
    public void stop() {
        GameHarness.stop();
    }

    /** Frames with a little real time between them, for the sound thread. */
    static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
        // At most 300 rounds of one frame and 10 ms each, about three seconds, before the
        // condition is read a last time.
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) {
            GameHarness.frames(1);
            Thread.sleep(10);
        }
        return cond.getAsBoolean();
    }

    @Test
    public void musicStopsWhenPausedAndResumesWhenStarted() throws Exception {
        GameHarness.start();
        // sound on: the main menu plays track 0 and asks for it again every frame
        GameHarness.toMainMenu(true);
        assertTrue(waitFor(() -> ResourceUtil.currentSound == 0 && SoundPlayer.player != null));
        GameHarness.pause();
        assertTrue(waitFor(() -> ResourceUtil.currentSound == -1 && SoundPlayer.player == null));
        // Pausing keeps the track that was playing so that resuming can start it again.
        assertEquals(0, ResourceUtil.resumeTrack);
        // paused, the menu does not start it again
        assertFalse(waitFor(() -> SoundPlayer.player != null));
        GameHarness.resume();
        assertTrue(waitFor(() -> ResourceUtil.currentSound == 0 && SoundPlayer.player != null));
        // Resuming uses the kept track and clears it back to -1.
        assertEquals(-1, ResourceUtil.resumeTrack);
        assertEquals(24, ResourceUtil.screenId);
    }

    @Test
    public void aStopAndAPlayQueuedBeforeTheSoundThreadWakesKeepTheirOrder() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(true);
        assertTrue(waitFor(() -> ResourceUtil.currentSound == 0 && SoundPlayer.player != null));
        // paused, the menu asks for no track; the stop and the play are both pending when it wakes
        GameHarness.pause();
        assertTrue(waitFor(() -> SoundPlayer.player == null));
        // Both requests are queued under the audio lock, so the sound thread finds them together
        // and in the order queued.
        synchronized (ResourceUtil.audio) {
            ResourceUtil.audio.queueStop();
            ResourceUtil.audio.queuePlay(0);
        }
        assertTrue(waitFor(() -> ResourceUtil.currentSound == 0 && SoundPlayer.player != null));
        // a play queued before a stop does not start after it
        synchronized (ResourceUtil.audio) {
            ResourceUtil.audio.queuePlay(0);
            ResourceUtil.audio.queueStop();
        }
        assertTrue(waitFor(() -> SoundPlayer.player == null));
        // This wait runs its full three seconds, so a play that started late would still be
        // caught.
        assertFalse(waitFor(() -> SoundPlayer.player != null));
    }

    @Test
    public void inAMatchThePauseMenuOpensAndBackResumes() {
        ExhibitionTest.toMainMenu();
        // quick match, no tutorial
        TournamentTest.keys(GameHarness.FIRE);
        TournamentTest.keys(GameHarness.LEFT_SOFT);
        // Sub-step 19 of the loading state 4 is the "press 5" prompt that FIRE answers.
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.gameState == 4 && ResourceUtil.subStep == 19, 100));
        TournamentTest.keys(GameHarness.FIRE);
        assertEquals(5, ResourceUtil.gameState);
        GameHarness.pause();
        GameHarness.resume();
        // A match paused and resumed opens the in-match menu (state 3, screen 40) instead of going
        // straight back to play.
        assertEquals(3, ResourceUtil.gameState);
        assertEquals(40, ResourceUtil.screenId);
        assertTrue(ResourceUtil.matchMenuOpen);
        TournamentTest.keys(GameHarness.LEFT_SOFT);
        assertEquals(5, ResourceUtil.gameState);
    }

    @Test
    public void inTheTournamentTutorialTheConfirmOpensAndYesGoesToTheTournament() {
        TournamentTest.createSquad();
        // yes to the tutorial offer: the tutorial match (page 0) with the tournament waiting
        TournamentTest.keys(GameHarness.FIRE);
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.gameState == 4 && ResourceUtil.subStep == 19, 100));
        TournamentTest.keys(GameHarness.FIRE);
        assertEquals(5, ResourceUtil.gameState);
        assertEquals(0, ResourceUtil.tutorialPage);
        GameHarness.pause();
        GameHarness.resume();
        // In the tutorial match, resuming opens confirm type 2 instead of the in-match menu.
        assertEquals(8, ResourceUtil.gameState);
        assertEquals(2, ResourceUtil.confirmType);
        TournamentTest.keys(GameHarness.FIRE);
        assertEquals(6, ResourceUtil.gameState);
        assertEquals(1, ResourceUtil.saveData[20]);
    }
}
