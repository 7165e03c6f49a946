import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J3 quick match: from the main menu through kick-off, play, a goal, full time and the end screens. */
public class QuickMatchTest {
    /**
     * The key held on each axis (0 for none), kept across frames so steer only sends a press or
     * release when the wanted key changes.
     */
    static int heldX;
    static int heldY;

    @After
    public void stop() {
        GameHarness.stop();
    }

    static Unit unit(int i) {
        return ResourceUtil.units[i];
    }

    /**
     * First of units 0 to 3 whose roleFlags has either of the two values; -1 when none, and play
     * then holds no direction.
     */
    static int controlled() {
        for (int i = 0; i < 4; i++) {
            if (unit(i).roleFlags == 2 || unit(i).roleFlags == 131072) {
                return i;
            }
        }
        return -1;
    }

    /** Keeps key held (0 none) in place of the one held now. */
    static int steer(int held, int key) {
        // An unchanged key sends nothing, so a direction stays down over many frames. The old key
        // is released before the new one is pressed so two keys of one axis are never down
        // together.
        if (held != key) {
            if (held != 0) {
                GameHarness.canvas.keyReleased(held);
            }
            if (key != 0) {
                GameHarness.canvas.keyPressed(key);
            }
        }
        return key;
    }

    /**
     * One frame of a player: close a message with the left soft key; with the ball run at the goal on
     * the right and shoot from close in; without it chase the other side's holder and tackle it.
     */
    static void play() {
        // An open tip takes the whole frame: no steering and no shot until it is closed.
        if (ResourceUtil.openTip >= 0) {
            GameHarness.press(GameHarness.LEFT_SOFT);
            return;
        }
        int c = controlled();
        Cursor ball = ResourceUtil.cursor;
        int tx = ball.posX;
        int ty = ball.posY;
        boolean fire = false;
        if (c >= 0 && unit(c).hasBall) {
            // Positions carry 8 fractional bits (posX >> 8 is the pixel, as the screen check below
            // shows), so this aims at pixel (410, 106).
            tx = 410 << 8;
            ty = 106 << 8;
            // Shoots only past x 290, facing 0 and less than 16 pixels above or below y 106.
            fire = unit(c).posX > 290 << 8 && unit(c).facing == 0 && Math.abs(unit(c).posY - ty) < 16 << 8;
        } else if (c >= 0 && ball.owner == 7) {
            // the keeper has it: back off
            tx = 300 << 8;
        } else if (c >= 0 && ball.isHolding() && ball.owner >= 4) {
            // Owners 4 and up are the other side; tackles once the summed x and y distance to the
            // ball is under 12 pixels.
            fire = Math.abs(unit(c).posX - tx) + Math.abs(unit(c).posY - ty) < 12 << 8;
        }
        // Without a controlled unit both deltas are 0, which releases both axes.
        int dx = c < 0 ? 0 : tx - unit(c).posX;
        int dy = c < 0 ? 0 : ty - unit(c).posY;
        // Dead zone of 768 (3 pixels) either side of the target; inside it the axis holds no key.
        heldX = steer(heldX, dx > 768 ? GameHarness.RIGHT : dx < -768 ? GameHarness.LEFT : 0);
        heldY = steer(heldY, dy > 768 ? GameHarness.DOWN : dy < -768 ? GameHarness.UP : 0);
        if (fire) {
            heldX = steer(heldX, 0);
            heldY = steer(heldY, 0);
            GameHarness.press(GameHarness.FIRE);
        } else {
            GameHarness.frames(1);
        }
    }

    static boolean playUntil(java.util.function.BooleanSupplier cond, int maxFrames) {
        // The condition is tested before each frame, so one already true plays no frame.
        for (int i = 0; i < maxFrames && !cond.getAsBoolean(); i++) {
            play();
        }
        // Both axes are released even on a timeout, so no key stays held into the next step.
        heldX = steer(heldX, 0);
        heldY = steer(heldY, 0);
        return cond.getAsBoolean();
    }

    @Test
    public void quickMatchFromTheMainMenuBackToIt() {
        ExhibitionTest.toMainMenu();
        GameHarness.frames(3);
        // main menu item 0 runs command 1; the first time the tutorial is offered: no (left soft key)
        GameHarness.press(GameHarness.FIRE);
        assertEquals(21, ResourceUtil.gameState);
        GameHarness.frames(3);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(4, ResourceUtil.gameState);
        assertEquals(32, ResourceUtil.matchMode);
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.subStep == 19, 200));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(5, ResourceUtil.gameState);

        // kick-off: unit 0 plays the ball, the clock runs and the player controls unit 0
        assertTrue(GameHarness.runUntil(() -> unit(0).roleFlags == 2 && ResourceUtil.timerRunning, 200));
        assertEquals(0, ResourceUtil.cursor.owner);
        // still in its own half, FIRE passes to the partner
        int partner = unit(0).partner;
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, ResourceUtil.unitStats[0][2]);
        assertTrue(unit(partner).action == 11 || unit(partner).hasBall);
        // the direction keys move the controlled player
        GameHarness.frames(10);
        int c = controlled();
        int y = unit(c).posY;
        // heldX and heldY stay 0 here, so this press and release are made by hand and play starts
        // later with nothing held.
        steer(0, GameHarness.DOWN);
        GameHarness.frames(5);
        steer(GameHarness.DOWN, 0);
        assertTrue(unit(c).posY > y);
        // a player is drawn where drawBackground draws the point of the pitch under it
        int viewX = ResourceUtil.cameraX + ResourceUtil.shakeOffsetX;
        int viewY = ResourceUtil.cameraY + ResourceUtil.shakeOffsetY;
        assertTrue(viewX >= 8);
        assertEquals((unit(c).posX >> 8) - viewX, Actor.toScreenX(unit(c).posX));
        // Y also moves down by boardTop.
        assertEquals((unit(c).posY >> 8) - viewY + ResourceUtil.boardTop, Actor.toScreenY(unit(c).posY));

        // play on: the player tackles and shoots; a goal raises the score
        assertTrue(playUntil(() -> ResourceUtil.matchStats[3] > 0 && ResourceUtil.matchStats[1] > 0, 3000));
        // Sum of both sides, so a goal by either side ends the wait.
        int goals = ResourceUtil.score[0] + ResourceUtil.score[1];
        assertTrue(playUntil(() -> ResourceUtil.score[0] + ResourceUtil.score[1] > goals, 3000));
        // the goal is replayed, then play restarts
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.replayPlaying, 200));
        assertTrue(playUntil(() -> ResourceUtil.timerRunning, 400));

        // full time (clock or goal limit): the statistics
        assertTrue(playUntil(() -> ResourceUtil.gameState == 9, 8000));
        // Each side's stats start 9 apart: scores at 0 and 9, and the values at 8 and 17 always
        // add to 100.
        assertEquals(ResourceUtil.score[0], ResourceUtil.matchStats[0]);
        assertEquals(ResourceUtil.score[1], ResourceUtil.matchStats[9]);
        assertEquals(100, ResourceUtil.matchStats[8] + ResourceUtil.matchStats[17]);
        assertEquals(1, ResourceUtil.saveData[64]);
        GameHarness.frames(3);
        GameHarness.press(GameHarness.FIRE);
        // man of the match, then the field unlocked by the first match, then the main menu
        assertEquals(22, ResourceUtil.gameState);
        GameHarness.frames(3);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(32, ResourceUtil.gameState);
        GameHarness.frames(3);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.runUntil(() -> ResourceUtil.gameState == 3, 50));
    }
}
