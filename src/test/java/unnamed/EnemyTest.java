/*
 * Checks Enemy on its own, in the level that LevelFixture sets up. The tests cover the points and
 * state each action gives, and how a knocked-out enemy moves and is removed. act measures points
 * as the change in world.score across one performAction call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest extends LevelFixture {

    /** The points one action earns, and the state it leaves the enemy in. */
    private static int[] act(Enemy enemy, int action) {
        int score = world.score;
        enemy.performAction((byte) action);
        return new int[] { world.score - score, enemy.state };
    }

    private static void assertAct(int points, int state, Enemy enemy, int action) {
        int[] result = act(enemy, action);
        assertEquals("points for action " + action, points, result[0]);
        assertEquals("state after action " + action, state, result[1]);
    }

    @Test
    public void actionsScoreAndKnockTheEnemyOutOnce() {
        Enemy enemy = enemy(2);
        // On a fresh enemy(2), actions 1 and 4 score nothing, but 4 sets hit. Action 1 after that
        // scores 100 and starts drifting, and 12 on a drifting enemy scores nothing.
        assertAct(0, Enemy.STATE_MOVING, enemy, 1);
        assertAct(0, Enemy.STATE_MOVING, enemy, 4);
        assertTrue(enemy.hit);
        assertAct(100, Enemy.STATE_DRIFTING, enemy, 1);
        assertAct(0, Enemy.STATE_DRIFTING, enemy, 12);

        // On fresh enemies, 12 gives 100, 10 gives nothing and 2 gives 450, and each leaves its
        // enemy flying off.
        assertAct(100, Enemy.STATE_FLYING_OFF, enemy(2), 12);
        assertAct(0, Enemy.STATE_FLYING_OFF, enemy(2), 10);
        assertAct(450, Enemy.STATE_FLYING_OFF, enemy(2), 2);

        Enemy flashing = enemy(4);
        // Action 11 on enemy(4) scores 450 both times and leaves it moving, with hit set.
        assertAct(450, Enemy.STATE_MOVING, flashing, 11);
        assertAct(450, Enemy.STATE_MOVING, flashing, 11);
        assertTrue(flashing.hit);

        Enemy close = enemy(3);
        // On enemy(3), action 1 after action 4 scores nothing and leaves it moving.
        close.performAction((byte) 4);
        assertAct(0, Enemy.STATE_MOVING, close, 1);
    }

    @Test
    public void aKnockedOutEnemyDriftsThenFliesOffStrikingWhatItMeets() {
        Enemy enemy = enemy(2);
        enemy.performAction((byte) 4);
        enemy.performAction((byte) 1);
        int x = enemy.posX;
        // While drifting, it moves left 1 per update, 5 in all, and can be grabbed only after
        // those 5 updates. By update 31 it is flying off.
        for (int i = 0; i < 5; i++) {
            assertFalse(enemy.canBeGrabbed());
            enemy.update();
        }
        assertTrue(enemy.canBeGrabbed());
        assertEquals(x - 5, enemy.posX);
        for (int i = 5; i < 31; i++) {
            enemy.update();
        }
        assertEquals(Enemy.STATE_FLYING_OFF, enemy.state);

        Enemy other = enemy(2);
        // An enemy 6 to its left on the same row is struck on the next update and flies off too.
        other.posX = enemy.posX - 6;
        other.posY = enemy.posY;
        int count = Enemy.enemyCount;
        enemy.update();
        assertEquals(Enemy.STATE_FLYING_OFF, other.state);
        // Within 30 more updates it is removed, and enemyCount falls by exactly one.
        for (int i = 0; i < 30 && !enemy.removed; i++) {
            enemy.update();
        }
        assertTrue(enemy.removed);
        assertEquals(count - 1, Enemy.enemyCount);
    }
}
