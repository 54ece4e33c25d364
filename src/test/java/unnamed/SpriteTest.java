/*
 * Checks that Sprite.sortByDepth orders sprites by their sort key without disturbing equal ones or
 * the input vector, and that touches compares hit boxes. box() builds 10-wide hazards whose edge
 * distance the touch test sets exactly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class SpriteTest {

    @Test
    public void sortByDepthOrdersByGetSortYAndKeepsTiesInOrder() {
        // The turret at posY 100 is expected before the hazard at 60, so its sort key is not
        // simply its posY.
        Hazard ground = new Hazard((byte) 13, 0, 120, 0, 0);
        Turret behind = new Turret();
        behind.type = 9;
        behind.posY = 100;
        Hazard first = new Hazard((byte) 4, 0, 80, 0, 0);
        Hazard second = new Hazard((byte) 4, 0, 80, 0, 0);
        Hazard high = new Hazard((byte) 4, 0, 60, 0, 0);
        Vector sprites = new Vector();
        sprites.addElement(ground);
        sprites.addElement(first);
        sprites.addElement(behind);
        sprites.addElement(second);
        sprites.addElement(high);

        // The sorted result is a new vector: the input keeps ground first.
        Vector sorted = Sprite.sortByDepth(sprites);

        Object[] expected = { behind, high, first, second, ground };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], sorted.elementAt(i));
        }
        assertEquals(ground, sprites.elementAt(0));
    }

    private static Hazard box(int x) {
        // The box spans x - 5 to x + 5 horizontally, with its top 5 above y 10.
        Hazard box = new Hazard((byte) 4, x, 10, 0, 0);
        box.boxLeft = -5;
        box.boxRight = 5;
        box.boxTop = -5;
        return box;
    }

    @Test
    public void touchesOnlyWhenTheHitBoxesOverlap() {
        Hazard box = box(10);
        // Centres 9 apart overlap by a pixel, 10 apart only meet and do not count, and a sprite
        // never touches itself.
        assertTrue(box.touches(box(19)));
        assertFalse(box.touches(box(20)));
        assertFalse(box.touches(box));
    }
}
