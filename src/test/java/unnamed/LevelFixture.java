package unnamed;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import com.calrator.game.GameMidlet;
import com.calrator.game.Host;

/**
 * Runs each test on the running MIDlet's own world, in a freshly started first mission, while the
 * MIDlet waits on its main menu.
 */
public abstract class LevelFixture {

    protected static GameMidlet midlet;
    protected static GameWorld world;

    @BeforeClass
    public static void host() throws Exception {
        midlet = Host.start();
        world = GameMidlet.getGame(midlet);
    }

    @Before
    public void startLevel() {
        world.startLevel((byte) 0);
    }

    @After
    public void release() {
        midlet.invulnerable = false;
        world.release();
    }

    /** A moving enemy of that type, added to the world. */
    protected static Enemy enemy(int type) {
        Enemy enemy = new Enemy();
        enemy.type = (byte) type;
        enemy.reset();
        world.sprites.addElement(enemy);
        return enemy;
    }
}
