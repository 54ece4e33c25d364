/*
 * Checks how Opponent health falls under action codes for the three boss types, which depend on
 * variant and difficulty, and the score paid when a boss is beaten. Each boss comes from boss(),
 * which adds it to the fixture's world.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpponentTest extends LevelFixture {

    private static Opponent boss(int type, int variant, int difficulty) {
        Opponent boss = new Opponent();
        boss.setup((byte) type, (byte) variant, (byte) difficulty);
        world.sprites.addElement(boss);
        return boss;
    }

    @Test
    public void theFirstBossLosesAHitPerShotAndIsBeatenAtNone() {
        Opponent boss = boss(5, 2, 0);
        world.currentType = 7;
        assertEquals(100, boss.getHealth());
        // Type 5 at difficulty 0 loses 50 per action 2, ignores action 12, and at 0 scores 1000
        // and starts dying; another shot leaves health at 0.
        boss.performAction((byte) 2);
        assertEquals(50, boss.getHealth());
        boss.performAction((byte) 12);
        assertEquals(50, boss.getHealth());
        boss.performAction((byte) 2);
        assertEquals(0, boss.getHealth());
        assertEquals(1000, world.score);
        assertTrue(boss.dying);
        boss.performAction((byte) 2);
        assertEquals(0, boss.getHealth());

        Opponent hard = boss(5, 2, 1);
        // At difficulty 1, action 10 first makes the next shot do no harm, while action 12 on a
        // fresh boss takes off 34, leaving 66.
        hard.performAction((byte) 10);
        hard.performAction((byte) 2);
        assertEquals(100, hard.getHealth());
        hard = boss(5, 2, 1);
        hard.performAction((byte) 12);
        assertEquals(66, hard.getHealth());

        Opponent helicopter = boss(6, 2, 0);
        // Type 6 ignores action 2.
        helicopter.performAction((byte) 2);
        assertEquals(100, helicopter.getHealth());
    }

    @Test
    public void enemyBikesWearTheTruckDownOrTurnAnotherVariantBack() {
        Opponent truck = boss(7, 2, 0);
        // Action 5 takes 17 off variant 2, leaving 83; a second one straight after takes nothing.
        truck.performAction((byte) 5);
        assertEquals(83, truck.getHealth());
        truck.performAction((byte) 5);
        assertEquals(83, truck.getHealth());

        Opponent other = boss(7, 1, 0);
        // Variant 1 loses no health and moves one pixel left on its next update.
        other.performAction((byte) 5);
        assertEquals(100, other.getHealth());
        int x = other.posX;
        other.update();
        assertEquals(x - 1, other.posX);
    }
}
