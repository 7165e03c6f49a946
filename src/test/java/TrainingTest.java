import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J6 Training: the stage list with locked stages, a stage played with the note rounds, the unlock. */
public class TrainingTest {
    @After
    public void stop() {
        GameHarness.stop();
    }

    /** Main menu, training (command 6): the stage list. */
    private static void toStageList() {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        GameHarness.frames(10);
        // Three DOWNs then FIRE pick training; the stage list is state 27.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE);
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.gameState == 27, 100));
        GameHarness.frames(5);
    }

    /** Opens the selected stage and starts it with FIRE at its prompt. */
    private static void playStage() {
        GameHarness.press(GameHarness.FIRE);
        // Match mode 16 is set as soon as the stage opens, before loading reaches step 19.
        assertEquals(16, ResourceUtil.matchMode);
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.subStep == 19, 300));
        GameHarness.press(GameHarness.FIRE);
        // The FIRE at the prompt starts the stage in state 10, phase 0. The next FIRE starts the
        // note rounds, type 3.
        assertEquals(10, ResourceUtil.gameState);
        assertEquals(0, ResourceUtil.trainingPhase);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.noteRoundRunning, 20));
        assertEquals(3, ResourceUtil.noteRoundType);
    }

    @Test
    public void stageWonWithTheNotesUnlocksTheNext() {
        toStageList();
        // only stage 1 is open: moving on wraps back to it
        assertEquals(0, ResourceUtil.saveData[4]);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(0, ResourceUtil.cursorIndex);
        playStage();
        // Progress is read before the round so the change can be checked against the level's step.
        int progress = ResourceUtil.trainingTarget;
        SpecialMoveTest.playRound();
        // completed: the level's progress step
        assertEquals(1, ResourceUtil.roundOutcome);
        assertEquals(progress + Unit.progressSteps[0][0], ResourceUtil.trainingTarget);
        // At most 3000 frames, so a stage that never leaves phase 1 fails on the next assert
        // instead of hanging.
        for (int n = 0; n < 3000 && ResourceUtil.trainingPhase == 1; n++) {
            SpecialMoveTest.playFrame();
        }
        assertEquals(2, ResourceUtil.trainingPhase);
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.gameState == 27, 300));
        // saveData[4] goes from 0 to 1 with the unlock, so DOWN now stops at index 1.
        assertEquals(1, ResourceUtil.saveData[4]);
        GameHarness.frames(5);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, ResourceUtil.cursorIndex);
    }

    @Test
    public void missedRoundsLoseTheStage() {
        toStageList();
        playStage();
        int progress = ResourceUtil.trainingTarget;
        // no key: the round is missed and progress drops by the level's step
        assertTrue(GameHarness.runUntil(() -> !ResourceUtil.noteRoundRunning, 200));
        // The drop is checked one frame after the round stops running.
        GameHarness.frames(1);
        assertEquals(progress - Unit.progressSteps[0][1], ResourceUtil.trainingTarget);
        // Phase 3 is the lost stage: progress ends at 0 and nothing is unlocked.
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.trainingPhase == 3, 2000));
        assertEquals(0, ResourceUtil.trainingTarget);
        assertEquals(0, ResourceUtil.saveData[4]);
    }
}
