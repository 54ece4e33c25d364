/*
 * Checks ScrollMenu selection, removing and restoring items, wrapping at the ends, and how the
 * painted scroll bar follows the selection. thumbTop paints the menu onto a fresh 127 by 128 image
 * and finds the thumb by colour, so the last test reads the view's position from pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.calrator.game.Host;

public class ScrollMenuTest {

    private static final String[] ITEMS = { "Next Level", "Replay Level", "Main Menu" };

    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    @Test
    public void selectionFollowsTheListGivenAndRemovedItemsReturnWithSetHeight() {
        // The last argument turns wrapping off; the wrapping test passes true.
        ScrollMenu menu = new ScrollMenu("Game Over", ITEMS, 8, 50, 110, 60, false);
        menu.selectByOrder(2);
        assertEquals(2, menu.getSelected());
        // An order past the end leaves the selection at 2.
        menu.selectByOrder(5);
        assertEquals(2, menu.getSelected());

        menu.removeItem(0);
        // getSelected keeps indexes into ITEMS while orders count only items still shown, so after
        // item 0 goes, order 0 also gives index 1.
        assertEquals(1, menu.getSelected());
        menu.selectByOrder(0);
        assertEquals(1, menu.getSelected());
        menu.selectNext();
        // Without wrapping the second selectNext stays on the last item, 2.
        menu.selectNext();
        assertEquals(2, menu.getSelected());
        menu.removeItem(0);
        menu.selectPrevious();
        assertEquals(1, menu.getSelected());

        // setHeight brings the removed items back and selects index 0.
        menu.setHeight(60);
        assertEquals(0, menu.getSelected());
        menu.selectByOrder(0);
        assertEquals(0, menu.getSelected());

        // Painting with every item removed must still complete without an exception.
        for (int i = 0; i < ITEMS.length; i++) {
            menu.removeItem(i);
        }
        menu.paint(Image.createImage(127, 128).getGraphics());
    }

    @Test
    public void aWrappingMenuWrapsAtBothEnds() {
        ScrollMenu menu = new ScrollMenu("Pause", ITEMS, 8, 30, 110, 60, true);
        // Wrapping takes previous from 0 to 2 and next from 2 back to 0.
        menu.selectPrevious();
        assertEquals(2, menu.getSelected());
        menu.selectNext();
        assertEquals(0, menu.getSelected());
    }

    /** The top of the scroll bar's thumb, as the menu paints it. */
    private static int thumbTop(ScrollMenu menu) {
        Image image = Image.createImage(127, 128);
        menu.paint(image.getGraphics());
        int[] column = new int[128];
        // Copies column x = 100, all 128 rows, one pixel per row of the array.
        image.getRGB(column, 0, 1, 100, 0, 1, 128);
        for (int y = 0; y < column.length; y++) {
            // Masking drops the alpha byte so only the colour is compared.
            if ((column[y] & 0xFFFFFF) == 0xAA0000) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void theViewFollowsTheSelection() {
        // Three items in a 40-high menu need a scroll bar whose thumb starts below row 0 and moves
        // down with each later selection, returning to the same rows on the way back.
        ScrollMenu menu = new ScrollMenu("Quit?", ITEMS, 0, 0, 110, 40, false);
        int top = thumbTop(menu);
        assertTrue(top > 0);
        menu.selectNext();
        int second = thumbTop(menu);
        assertTrue(second > top);
        menu.selectByOrder(2);
        assertTrue(thumbTop(menu) > second);
        menu.selectPrevious();
        assertEquals(second, thumbTop(menu));
        menu.selectByOrder(0);
        assertEquals(top, thumbTop(menu));
    }
}
