/*
 * Checks GameWorld's key flags, how its spawn setup sets band widths and which enemy types appear,
 * and what beginPhase does to the world and its sprites. Every test runs on the world that
 * LevelFixture restarts at level 0 before each test and releases after it, so a test can change
 * world fields freely.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.calrator.game.GameMidlet;

public class GameWorldTest extends LevelFixture {

    /** Runs the intro's 16 frames, after which the world plays. */
    private static void skipIntro() {
        for (int i = 0; i < 16; i++) {
            world.update();
        }
    }

    @Test
    public void keyFlagsFollowPressesAndReleases() {
        // The intro is still running, so this press leaves key4State at 0.
        world.handleEvent('4', (byte) 2);
        assertEquals(0, world.key4State);
        skipIntro();

        world.handleEvent('4', (byte) 2);
        assertEquals(2, world.key4State);
        // Pressing the opposite key takes over: '6' goes to 2 while the held '4' drops from 2 to
        // 1.
        world.handleEvent('6', (byte) 2);
        assertEquals(1, world.key4State);
        assertEquals(2, world.key6State);
        // onInput on the held '6' lowers its flag from 2 to 1, while from 3, as with '8' below, it
        // falls to 0.
        world.onInput('6');
        assertEquals(1, world.key6State);

        world.key8State = 3;
        world.onInput('8');
        assertEquals(0, world.key8State);
        // The numeric code 1 drives upState the same way, ending at 1 after a press and an
        // onInput.
        world.handleEvent(1, (byte) 2);
        world.onInput(1);
        assertEquals(1, world.upState);
    }

    @Test
    public void aTypeFourStepSpawnsTypeEightBesideTwoThreeAndFour() throws Exception {
        // Type 8 gives band 2 a width of 10 and band 3 none; type 4 below gives band 3 a width of
        // 25.
        world.currentType = 8;
        world.configureSpawns();
        assertEquals(10, world.band2Width);
        assertEquals(0, world.band3Width);

        // Invulnerability keeps enemy hits from costing lives across the 200 frames.
        midlet.invulnerable = true;
        skipIntro();
        world.currentType = 4;
        world.configureSpawns();
        assertEquals(25, world.band3Width);
        world.spawnChance = 2;
        world.stepTimer = 100000;
        // Fixing the shared random seed makes the 200-frame spawn run the same on every pass.
        GameMidlet.random.setSeed(4);
        boolean[] spawned = new boolean[9];
        for (int i = 0; i < 200; i++) {
            world.update();
            // Walks backwards so removing an element does not shift those still to visit; each
            // enemy's type is recorded, then it is destroyed and removed so the next frame sees
            // only new spawns.
            for (int s = world.sprites.size() - 1; s >= 0; s--) {
                if (world.sprites.elementAt(s) instanceof Enemy) {
                    Enemy enemy = (Enemy) world.sprites.elementAt(s);
                    spawned[enemy.type] = true;
                    enemy.destroy();
                    world.sprites.removeElementAt(s);
                }
            }
        }
        assertTrue(spawned[2] && spawned[3] && spawned[4] && spawned[8]);
    }

    @Test
    public void beginPhaseSetsEverySpriteToTheBossEnding() {
        Opponent boss = new Opponent();
        boss.setup((byte) 5, (byte) 2, (byte) 0);
        world.sprites.addElement(boss);
        Enemy enemy = enemy(2);
        world.waiting = true;
        world.currentType = 7;

        // With waiting set and type 7, beginPhase picks phase 3, makes the boss the target, clears
        // waiting and progress, and puts every sprite in stage 3 and dying.
        world.beginPhase();

        assertEquals(3, world.phaseType);
        assertSame(boss, world.targetVehicle);
        assertTrue(world.stageActive);
        assertFalse(world.waiting);
        assertEquals(0, world.progress);
        for (int i = 0; i < world.sprites.size(); i++) {
            Sprite sprite = (Sprite) world.sprites.elementAt(i);
            assertEquals(3, sprite.stage);
            assertTrue(sprite.dying);
        }

        // Type 1 gives phase 0 and clears dying on the enemy that the previous call had marked.
        world.currentType = 1;
        world.beginPhase();
        assertEquals(0, world.phaseType);
        assertFalse(enemy.dying);

        // With the hero out of lives, type 5 also ends in phase 0.
        Sprite.hero.lives = 0;
        world.currentType = 5;
        world.beginPhase();
        assertEquals(0, world.phaseType);
    }
}
