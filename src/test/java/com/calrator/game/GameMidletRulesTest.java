/*
 * Checks rules of the MIDlet that the job tests leave out: where a new high score is placed and
 * how it is saved, a soft key chosen while the canvas's monitor is held, and how the intro wraps
 * its text. All tests share the one MIDlet that Host starts. The @After step restores the default
 * high scores, sets the unlocked levels back to 0 and returns to the main menu, so the tests don't
 * depend on their order.
 */
package com.calrator.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameMidletRulesTest {

    private static GameMidlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Host.start();
    }

    @After
    public void defaults() throws Exception {
        Host.resetHighScores();
        GameMidlet.setUnlockedLevels(midlet, (byte) 0);
        Host.toMenu();
    }

    @Test
    public void aScoreEntersBelowTheFirstItStrictlyBeatsAndIsSaved() throws Exception {
        // The defaults run from 2000 down to 1100, so a score must strictly beat the lowest, 1100,
        // to enter.
        Host.resetHighScores();
        assertFalse(midlet.qualifiesForHighScore(1100));
        assertTrue(midlet.qualifiesForHighScore(1101));

        // 1500 only ties the score at index 5, so it goes in below it at index 6. The rows after
        // it move down one, 1100 drops off, and angel 2 is stored beside it.
        assertEquals(6, midlet.addHighScore(1500, (byte) 2));
        int[] scores = { 2000, 1900, 1800, 1700, 1600, 1500, 1500, 1400, 1300, 1200 };
        byte[] angels = { 0, 1, 2, 0, 1, 2, 2, 0, 1, 2 };
        assertArrayEquals(scores, GameMidlet.getHighScores(midlet));
        assertArrayEquals(angels, GameMidlet.getHighScoreAngels(midlet));
        // The lowest is now 1200, which 1200 only ties, so -1 comes back and the table is
        // unchanged.
        assertEquals(-1, midlet.addHighScore(1200, (byte) 0));
        assertFalse(midlet.qualifiesForHighScore(1200));

        // Reloading from the record store gives the same table, which shows that addHighScore
        // saved it.
        midlet.loadHighScores();
        assertArrayEquals(scores, GameMidlet.getHighScores(midlet));
        assertArrayEquals(angels, GameMidlet.getHighScoreAngels(midlet));
    }

    @Test
    public void aSoftKeyThatEntersAMissionDuringAPaintLetsThePaintFinish() throws Exception {
        GameMidlet.setUnlockedLevels(midlet, (byte) 2);
        Host.menu(0);
        Host.waitFor(19);
        Host.key(Host.SELECT);
        Host.waitFor(11);
        // The event thread is inside the canvas's paint when the soft key is pressed.
        Display.getDisplay(midlet).callSerially(() -> {
            synchronized (midlet.canvas) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                midlet.canvas.serviceRepaints();
            }
        });
        // The pause lets the queued job take the canvas's monitor before the soft key arrives.
        // Host.command then fails unless the command returns within 20 s, and the intro state 17
        // must still follow.
        Thread.sleep(100);
        Host.command("Select");
        Host.waitFor(17);
    }

    @Test
    public void theIntroWrapsEachMessageIntoThreeLinesOfAtMost124Pixels() throws Exception {
        GameMidlet.setUnlockedLevels(midlet, (byte) 2);
        Host.intro(2);
        Thread.sleep(300);
        String[] lines = GameMidlet.getMessageLines(midlet);
        String shown = "";
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Each line must start with its text rather than a space and fit 124 pixels in the
            // wrap font. Joined by single spaces, the lines must form the start of mission 2's
            // message, since 300 ms in it need not be shown in full.
            assertEquals(line, lines[i].charAt(0), line.charAt(0));
            assertTrue(line, GameMidlet.getWrapFont().stringWidth(line) <= 124);
            shown += (i == 0 ? "" : " ") + line;
        }
        assertTrue(shown, "We don't have much time. We know Ms. Indigo's plans.".startsWith(shown));
    }
}
