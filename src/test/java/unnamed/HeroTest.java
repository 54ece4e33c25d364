/*
 * Checks how Hero answers action codes and how update moves it. The jump, hit and death tests use
 * fresh heroes built by hero(), while the movement tests use the world's shared Sprite.hero with
 * enemies placed beside it. The bike test follows a takeover across four updates: mode 2 with the
 * bike as target, then a swap of places, then mode 1 again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroTest extends LevelFixture {

    /**
     * A new hero, reset but never added to the world, so action codes act on it alone.
     */
    private static Hero hero() {
        Hero hero = new Hero();
        hero.reset();
        return hero;
    }

    @Test
    public void aJumpLiftsTheHeroOutOfHarm() {
        Hero hero = hero();
        // Action 10 is a jump: airborne with velocity -8000, and a hit (action 1) while airborne
        // costs no life.
        hero.performAction((byte) 10);
        assertTrue(hero.airborne);
        assertEquals(-8000, hero.velocity);
        hero.performAction((byte) 1);
        assertEquals(hero.maxLives, hero.lives);
    }

    @Test
    public void aHitCostsALifeAndBlinksUnlessBlinkingOrInvulnerable() {
        Hero hero = hero();
        // A hit costs one life and starts blinking; action 2 while still blinking costs nothing
        // more.
        hero.performAction((byte) 1);
        assertEquals(hero.maxLives - 1, hero.lives);
        assertTrue(hero.blinking);
        hero.performAction((byte) 2);
        assertEquals(hero.maxLives - 1, hero.lives);

        midlet.invulnerable = true;
        hero = hero();
        // When invulnerable, the hit still starts blinking but takes no life.
        hero.performAction((byte) 1);
        assertEquals(hero.maxLives, hero.lives);
        assertTrue(hero.blinking);

        midlet.invulnerable = false;
        hero = hero();
        hero.lives = 1;
        // Action 6 on the last life sets lives to 0, dead, dying and stage 4, and a later hit
        // keeps lives at 0 rather than going negative.
        hero.performAction((byte) 6);
        assertEquals(0, hero.lives);
        assertTrue(hero.dead);
        assertTrue(hero.dying);
        assertEquals(4, hero.stage);
        hero.performAction((byte) 1);
        assertEquals(0, hero.lives);
    }

    @Test
    public void aMoveTakesItsFullStepPastSpritesItDoesNotTouch() {
        Hero hero = Sprite.hero;
        hero.posX = 40;
        Enemy far = enemy(2);
        // At x 100 the enemy lies beyond one rightSpeed step from x 40, so the step is taken in
        // full and the enemy is not pushed.
        far.posX = 100;
        far.posY = hero.posY;
        world.rightState = 1;
        hero.update();
        assertEquals(40 + hero.rightSpeed, hero.posX);
        assertEquals(100, far.posX);
    }

    @Test
    public void movingIntoAWobblingBikeSwapsOntoItWithFullLives() {
        Hero hero = Sprite.hero;
        hero.lives = 1;
        Enemy bike = enemy(2);
        // Actions 4 then 1 put the bike into its wobbling state; it sits 12 pixels right of the
        // hero.
        bike.performAction((byte) 4);
        bike.performAction((byte) 1);
        bike.stateTime = 10;
        bike.posX = hero.posX + 12;
        bike.posY = hero.posY;
        world.rightState = 1;

        hero.update();
        assertEquals(2, hero.mode);
        assertSame(bike, hero.target);
        int heroX = hero.posX;
        int heroY = hero.posY;
        int bikeX = bike.posX;
        int bikeY = bike.posY;
        // The second update swaps the two positions, restores full lives and sets the bike's
        // stateTime to 30.
        hero.update();
        assertEquals(bikeX, hero.posX);
        assertEquals(bikeY, hero.posY);
        assertEquals(heroX, bike.posX);
        assertEquals(heroY, bike.posY);
        assertEquals(hero.maxLives, hero.lives);
        assertEquals(30, bike.stateTime);
        hero.update();
        hero.update();
        assertEquals(1, hero.mode);
    }
}
