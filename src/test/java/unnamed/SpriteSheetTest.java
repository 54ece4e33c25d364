/*
 * Checks where SpriteSheet draws a frame for each anchor mode and the shape of a sheet's animation
 * table. Pixels are read back from mutable images, which MIDP creates filled with white, so any
 * non-white pixel counts as drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.calrator.game.Host;

public class SpriteSheetTest {

    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    /**
     * Masking drops alpha; anything but pure white means the frame painted there.
     */
    private static boolean drawn(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return (pixel[0] & 0xFFFFFF) != 0xFFFFFF;
    }

    @Test
    public void aFrameStandsOnItsBottomCentreOrHangsFromItsTopLeft() {
        SpriteSheet faces = new SpriteSheet("faces101x80");
        // Frames wider and taller than 2 pixels let the checks below tell the inside of each edge
        // from the outside.
        int width = faces.frameWidth((short) 1);
        int height = faces.frameHeight((short) 1);
        assertTrue(width > 2 && height > 2);

        // Within a pixel: the host rounds anchored regions one pixel down and right.
        Image image = Image.createImage(127, 128);
        // Anchored mode stands the frame on its bottom centre (63, 100): just inside each edge is
        // drawn, one pixel past is not.
        faces.drawFrame(image.getGraphics(), (short) 1, 63, 100, true);
        assertTrue(drawn(image, 63 - width / 2 + 1, 100 - height + 1));
        assertTrue(drawn(image, 63 + width / 2 - 1, 99));
        assertFalse(drawn(image, 63 - width / 2 - 1, 99));
        assertFalse(drawn(image, 63 + width / 2 + 1, 99));
        assertFalse(drawn(image, 63, 100 - height - 1));
        assertFalse(drawn(image, 63, 101));

        // Unanchored mode hangs frame 2 from its top-left at (10, 10), using frame 1's size for
        // its far corner.
        faces.drawFrame(image.getGraphics(), (short) 2, 10, 10, false);
        assertTrue(drawn(image, 10, 10));
        assertTrue(drawn(image, 10 + width - 1, 10 + height - 1));
        assertFalse(drawn(image, 9, 10));
        assertFalse(drawn(image, 10, 9));
    }

    @Test
    public void theAssetsSheetHasSixAnimationRowsOfSixFrames() {
        // The animation table of assets610 must hold 6 rows of 6 frames each.
        short[][] rows = new SpriteSheet("assets610").animTable;
        assertEquals(6, rows.length);
        for (int row = 0; row < rows.length; row++) {
            assertEquals(6, rows[row].length);
        }
    }
}
