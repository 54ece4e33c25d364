package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The base of everything GameWorld moves and draws. The hit box's edges are offsets from the
 * position. A sprite that setState puts in a non-zero state is dying: GameWorld then calls
 * updateDying instead of update until the sprite is finished.
 */
public abstract class Sprite {

    public static Hero hero;

    public byte type;
    public int posX;
    public int posY;
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;

    public boolean active;
    public boolean removed;
    public boolean isHazard;

    // The ending phase: 1, 2, 3 the three bosses' endings, 4 the hero's death
    public byte stage;
    public boolean dying;
    public boolean finished;

    public abstract void update();

    public abstract void paint(Graphics g);

    public void setState(byte state) {
        stage = state;
        dying = state != 0;
    }

    /**
     * Sprites with no ending of their own finish at once, so that GameWorld sets them back to
     * state 0 and the level can end.
     */
    public void updateDying() {
        finished = true;
    }

    public void performAction(byte action) {
    }

    public int getSortY() {
        return posY;
    }

    public boolean touches(Sprite other) {
        if (other == this) {
            return false;
        }
        return overlaps(posX + boxLeft, posY + boxTop, posX + boxRight, posY + boxBottom,
                other.posX + other.boxLeft, other.posY + other.boxTop, other.posX + other.boxRight,
                other.posY + other.boxBottom);
    }

    public static boolean overlaps(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    /**
     * Returns a new Vector of the same sprites, lowest getSortY first; equal values keep their
     * order.
     */
    public static Vector sortByDepth(Vector sprites) {
        Vector sorted = new Vector(sprites.size());
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            int at = sorted.size();
            while (at > 0 && ((Sprite) sorted.elementAt(at - 1)).getSortY() > sprite.getSortY()) {
                at--;
            }
            sorted.insertElementAt(sprite, at);
        }
        return sorted;
    }
}
