/*
 * Plays the game through its jobs as a player would, on the one MIDlet that Host starts. Keys and
 * soft-key commands go in through Host, and each step waits for the game's state number, such as 3
 * for the main menu, 9 for play and 16 for the game-over menu. JUnit runs the jobs in name order,
 * so the job10 test for the beaten boss runs before the helicopter one. Each job starts at the
 * main menu, and the @After step turns invulnerability off and goes back there. Results are read
 * through GameMidlet's static getters, through the world, and from the saved options in the record
 * store "opt".
 */
package com.calrator.game;

import static com.calrator.game.Host.SELECT;
import static com.calrator.game.Host.command;
import static com.calrator.game.Host.key;
import static com.calrator.game.Host.menu;
import static com.calrator.game.Host.music;
import static com.calrator.game.Host.press;
import static com.calrator.game.Host.record;
import static com.calrator.game.Host.state;
import static com.calrator.game.Host.until;
import static com.calrator.game.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.Enemy;
import unnamed.GameWorld;
import unnamed.Opponent;
import unnamed.Sprite;

/** One test a job, each run as a player runs it: keys and commands into the MIDlet in its host. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMidletTest {

    private static GameMidlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Host.start();
    }

    @After
    public void backToMenu() throws Exception {
        // Several jobs turn invulnerability on; clearing it here keeps it out of the next job.
        midlet.invulnerable = false;
        Host.toMenu();
    }

    /**
     * Polls for up to 2 s (100 × 20 ms) until a Form is current, since the display can switch
     * after the state changes, then checks the Form's title.
     */
    private static Form form(String title) throws InterruptedException {
        Displayable shown = null;
        for (int i = 0; i < 100 && !(shown instanceof Form); i++) {
            Thread.sleep(20);
            shown = Display.getDisplay(midlet).getCurrent();
        }
        assertEquals(title, shown.getTitle());
        return (Form) shown;
    }

    @Test
    public void job01StartShowsLogosThenTheMenuWithMusic() throws Exception {
        // Host.start records each distinct state in the order seen; the last three must be 1, 2
        // and 3.
        assertTrue(Host.startStates.toString(), Host.startStates.toString().endsWith(" 1 2 3"));
        assertSame(midlet.canvas, Display.getDisplay(midlet).getCurrent());
        assertNotNull(music());
    }

    @Test
    public void job02MainMenuCyclesSevenItemsAndOpensTheChosenOne() throws Exception {
        Host.item(0);
        // The seven items wrap both ways: LEFT from 0 gives 6, and RIGHT from 6 gives 0.
        press(Canvas.LEFT);
        assertEquals(6, GameMidlet.getMenuIndex(midlet));
        press(Canvas.RIGHT);
        assertEquals(0, GameMidlet.getMenuIndex(midlet));
        menu(4);
        // Item 4 opens the high scores, state 8.
        waitFor(8);
    }

    @Test
    public void job03InstructionsOpenAFormThatDoneCloses() throws Exception {
        menu(1);
        waitFor(4);
        assertTrue(form("Instructions").size() > 0);
        command("Done");
        // State 3 can be set before the canvas is current again, so the check waits 100 ms first.
        waitFor(3);
        Thread.sleep(100);
        assertSame(midlet.canvas, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void job04AboutShowsTheVersion() throws Exception {
        menu(5);
        waitFor(5);
        String text = ((StringItem) form("About").get(0)).getText();
        assertTrue(text, text.indexOf("Version 1.0.0 ") >= 0);
        command("Done");
        waitFor(3);
    }

    @Test
    public void job05HardIsChosenAndSaved() throws Exception {
        menu(2);
        waitFor(10);
        // From the current choice, two DOWN steps reach 2. Both the world's difficulty and byte 1
        // of the "opt" record must hold that value.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        key(SELECT);
        waitFor(3);
        assertEquals(2, GameMidlet.getGame(midlet).difficulty);
        assertEquals(2, record("opt")[1]);
        menu(2);
        // Two UP steps bring it back to 0, so the later jobs play at difficulty 0 again.
        press(Canvas.UP);
        press(Canvas.UP);
        key(SELECT);
        waitFor(3);
        assertEquals(0, record("opt")[1]);
    }

    @Test
    public void job06SoundOffStopsTheMusicAndOnStartsIt() throws Exception {
        menu(3);
        waitFor(6);
        // One DOWN turns the sound off: the player stops and byte 0 of "opt" becomes 0. UP turns
        // it back on, restarts the music and writes 1.
        press(Canvas.DOWN);
        key(SELECT);
        waitFor(3);
        assertFalse(GameMidlet.soundEnabled);
        assertNull(music());
        assertEquals(0, record("opt")[0]);
        menu(3);
        press(Canvas.UP);
        key(SELECT);
        waitFor(3);
        assertTrue(GameMidlet.soundEnabled);
        assertNotNull(music());
        assertEquals(1, record("opt")[0]);
    }

    @Test
    public void job07HighScoresShowTenRowsScrollingWithinRange() throws Exception {
        // Resetting gives the ten default scores, 2000 down to 1100, whatever earlier jobs saved.
        Host.resetHighScores();
        menu(4);
        waitFor(8);
        assertArrayEquals(new int[] { 2000, 1900, 1800, 1700, 1600, 1500, 1400, 1300, 1200, 1100 },
                GameMidlet.getHighScores(midlet));
        // The first row can't go below 0, and seven DOWN presses leave it at 5 rather than 7.
        press(Canvas.UP);
        assertEquals(0, GameMidlet.getFirstScoreRow(midlet));
        for (int i = 0; i < 7; i++) {
            press(Canvas.DOWN);
        }
        assertEquals(5, GameMidlet.getFirstScoreRow(midlet));
        command("Done");
        waitFor(3);
    }

    @Test
    public void job08PlayChoosesAngelAndUnlockedMissionThenSkipsTheIntro() throws Exception {
        GameMidlet.setUnlockedLevels(midlet, (byte) 0);
        menu(0);
        waitFor(19);
        // The three angels wrap: LEFT from 0 gives 2, and RIGHT from 2 gives 0.
        press(Canvas.LEFT);
        assertEquals(2, midlet.angelIndex);
        press(Canvas.RIGHT);
        assertEquals(0, midlet.angelIndex);
        key(SELECT);
        waitFor(11);
        // LEFT wraps the mission to 2. With no levels unlocked, selecting it leaves the game in
        // state 11.
        press(Canvas.LEFT);
        assertEquals(2, midlet.levelIndex);
        key(SELECT);
        assertEquals(11, state());
        // RIGHT wraps back to mission 0, whose selection starts its intro, state 17.
        press(Canvas.RIGHT);
        key(SELECT);
        waitFor(17);
        // The skip is sent only once the first message shows a character, after waiting up to 2 s.
        for (int i = 0; i < 100 && GameMidlet.getMessageCharCounts(midlet)[0] == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(GameMidlet.getMessageCharCounts(midlet)[0] > 0);
        // Key 5 skips the intro and starts play, state 9.
        key('5');
        waitFor(9);
        Thread.sleep(100);
        GameWorld world = GameMidlet.getGame(midlet);
        synchronized (world) {
            assertEquals(0, world.level);
            assertTrue(world.sprites.contains(Sprite.hero));
        }
    }

    @Test
    public void job09KeysMoveTheHeroWavesComeAndHitsCostLives() throws Exception {
        // Invulnerability keeps hits from costing lives until the one measured hit below.
        midlet.invulnerable = true;
        GameWorld world = Host.play(0);
        // Keys are sent only after world.stageActive turns false.
        until(() -> !world.stageActive);
        int x = Sprite.hero.posX;
        key('6');
        Thread.sleep(100);
        assertTrue(Sprite.hero.posX > x);
        // Thirty presses of 1, 20 ms apart, must leave the hero within x 0..10 and y 50..60, so
        // its movement stops there.
        for (int i = 0; i < 30; i++) {
            key('1');
            Thread.sleep(20);
        }
        assertTrue(Sprite.hero.posX >= 0 && Sprite.hero.posX <= 10);
        assertTrue(Sprite.hero.posY >= 50 && Sprite.hero.posY <= 60);
        // Waits until at least one Enemy is among the sprites.
        until(() -> {
            synchronized (world) {
                for (int s = 0; s < world.sprites.size(); s++) {
                    if (world.sprites.elementAt(s) instanceof Enemy) {
                        return true;
                    }
                }
                return false;
            }
        });
        final int[] lives = new int[2];
        // Under the world's lock, waits until the hero is neither blinking nor airborne. It then
        // turns invulnerability off and calls action 1 twice in a row; lives must drop by exactly
        // one, not two.
        until(() -> {
            synchronized (world) {
                if (Sprite.hero.blinking || Sprite.hero.airborne) {
                    return false;
                }
                midlet.invulnerable = false;
                lives[0] = Sprite.hero.lives;
                Sprite.hero.performAction((byte) 1);
                Sprite.hero.performAction((byte) 1);
                lives[1] = Sprite.hero.lives;
                return true;
            }
        });
        assertEquals(lives[0] - 1, lives[1]);
    }

    /** Hits the boss until it is beaten, as its enemies' shots or bikes do. */
    private static void beat(GameWorld world, int type, int action) throws InterruptedException {
        // Each poll, under the world's lock, finds the active sprite of the type. While that
        // sprite is not submerged, the poll raises the score to at least 5000, above the default
        // top score of 2000, and applies the action. Polling ends when the boss is dying.
        until(() -> {
            synchronized (world) {
                Opponent boss = (Opponent) world.findActive((byte) type);
                if (boss != null && !boss.submerged) {
                    world.score = Math.max(world.score, 5000);
                    boss.performAction((byte) action);
                }
                return boss != null && boss.dying;
            }
        });
    }

    @Test
    public void job10BeatenBossPassesTheLevelAndLostLivesEndTheGame() throws Exception {
        GameMidlet.setUnlockedLevels(midlet, (byte) 0);
        midlet.invulnerable = true;
        GameWorld world = Host.play(0);
        // Boss type 5 takes action 2 until it is dying. State 18 follows, and a score of at least
        // 5000 ranks first, which gives scoreRank 0.
        beat(world, 5, 2);
        waitFor(18);
        assertEquals(5, world.progress);
        assertTrue(Sprite.hero.lives > 0);
        assertEquals(0, midlet.scoreRank);
        assertEquals(world.score, GameMidlet.getHighScores(midlet)[0]);
        // Done leads to the game-over menu, state 16, with its first item selected. Passing the
        // level sets the unlocked levels to 1, saved as byte 2 of "opt".
        command("Done");
        waitFor(16);
        assertEquals(0, GameMidlet.getGameOverMenu(midlet).getSelected());
        assertEquals(1, GameMidlet.getUnlockedLevels(midlet));
        assertEquals(1, record("opt")[2]);

        // The second item starts play again, state 9.
        press(Canvas.DOWN);
        key(SELECT);
        waitFor(9);
        midlet.invulnerable = false;
        until(() -> {
            synchronized (world) {
                // Zeroing the score on each poll keeps it out of the high scores, so the loss goes
                // straight to 16 without state 18. The hero is hit only while neither blinking nor
                // airborne, and hits continue until play ends.
                world.score = 0;
                if (Sprite.hero.lives > 0 && !Sprite.hero.blinking && !Sprite.hero.airborne) {
                    Sprite.hero.performAction((byte) 1);
                }
            }
            return state() != 9;
        });
        waitFor(16);
        assertEquals(0, Sprite.hero.lives);
        // A loss selects the second item and leaves the unlocked levels at 1.
        assertEquals(1, GameMidlet.getGameOverMenu(midlet).getSelected());
        assertEquals(1, GameMidlet.getUnlockedLevels(midlet));
    }

    /** Waits out the ending and the result; true when the game-over menu offers Next Level. */
    private static boolean passed() throws Exception {
        // State 18 comes only when the score entered the high scores; its Done must be chosen
        // before the game-over menu, 16, appears.
        until(() -> state() != 9);
        if (state() == 18) {
            command("Done");
        }
        waitFor(16);
        return GameMidlet.getGameOverMenu(midlet).getSelected() == 0;
    }

    @Test
    public void job10TheHelicopterIsOutlastedAndTheTruckWornDownByBikes() throws Exception {
        // Unlocking 2 lets missions 1 and 2 be chosen.
        GameMidlet.setUnlockedLevels(midlet, (byte) 2);
        midlet.invulnerable = true;
        // Mission 1 passes with no action from the test while the hero can't lose lives, and
        // progress ends at 5.
        Host.play(1);
        assertTrue(passed());
        assertEquals(5, GameMidlet.getGame(midlet).progress);
        Host.toMenu();

        // Invulnerability is set again for mission 2, whose boss of type 7 takes action 5 until it
        // is dying.
        midlet.invulnerable = true;
        beat(Host.play(2), 7, 5);
        assertTrue(passed());
        // Sets the unlocked levels back to 0 for the later jobs.
        GameMidlet.setUnlockedLevels(midlet, (byte) 0);
    }

    @Test
    public void job11PauseQuitsToTheMenuWhenConfirmed() throws Exception {
        GameWorld world = Host.play(0);
        // Pause opens the pause menu, state 12, whose selection stops at 0 instead of wrapping.
        command("Pause");
        waitFor(12);
        press(Canvas.UP);
        press(Canvas.UP);
        assertEquals(0, GameMidlet.getPauseMenu(midlet).getSelected());
        // Two DOWN steps reach the third item, which opens the quit question, state 15, with its
        // second item selected.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        key(SELECT);
        waitFor(15);
        assertEquals(1, GameMidlet.getQuitMenu(midlet).getSelected());
        // UP to the first item confirms. The game returns to the menu and the world's sprites
        // become null.
        press(Canvas.UP);
        key(SELECT);
        waitFor(3);
        assertNull(world.sprites);
    }

    @Test
    public void job12CheatCodesTakeEffectAndAWrongDigitEmptiesTheBuffer() throws Exception {
        GameMidlet.setUnlockedLevels(midlet, (byte) 0);
        // Digits typed on the main menu build the cheat buffer. This code turns invulnerability on
        // and sets its message.
        String invulnerable = "2427543";
        for (int i = 0; i < invulnerable.length(); i++) {
            key(invulnerable.charAt(i));
        }
        assertTrue(midlet.invulnerable);
        assertEquals("Invulnerable!", midlet.message);
        // This code unlocks level 2 and sets its own message.
        String unlock = "2675390";
        for (int i = 0; i < unlock.length(); i++) {
            key(unlock.charAt(i));
        }
        assertEquals(2, GameMidlet.getUnlockedLevels(midlet));
        assertEquals("Levels Unlocked", midlet.message);
        // 2 then 4 match the start of the first code, so the buffer holds 2. A 9 doesn't continue
        // either code, and the buffer empties.
        key('2');
        key('4');
        assertEquals(2, midlet.cheatLength);
        key('9');
        assertEquals(0, midlet.cheatLength);
        GameMidlet.setUnlockedLevels(midlet, (byte) 0);
    }

    @Test
    public void job13HostSuspendPausesTheGameAndResumeRestartsTheMusic() throws Exception {
        GameWorld world = Host.play(0);
        // The theme must be the started player before the host suspends the MIDlet.
        Player theme = music();
        assertNotNull(theme);
        // pauseApp runs on the event thread, as the host calls it. It must move to the pause menu,
        // finish the world and stop the music.
        Host.onEventThread(() -> MIDletBridge.getMIDletAccess(midlet).pauseApp());
        assertEquals(12, state());
        assertTrue(world.finished);
        assertNull(music());
        // startApp must start that same player again rather than a new one.
        Host.onEventThread(() -> {
            try {
                MIDletBridge.getMIDletAccess(midlet).startApp();
            } catch (MIDletStateChangeException e) {
                throw new AssertionError(e);
            }
        });
        assertSame(theme, music());
    }
}
