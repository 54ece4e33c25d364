/*
 * Scrolls a type 9 or type 10 obstacle from the right edge at a random height and applies an
 * action to each active sprite it touches. init sets the collision box by type, then the position
 * that update and paint use. update moves left 6 pixels per tick unless
 * GameWorld.instance.turretsFrozen is set, removes the turret once off screen, and scans the
 * shared sprite list with touches. paint draws the frame offset by the box.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// turret / cannon. behavior depends on type
public class Turret extends Sprite {
    /**
     * Sets active, the box offsets read by touches and paint, and the start position; other types
     * keep whatever box they already had.
     */
    public void init() {
        this.active = true;
        switch (this.type) {
            case 9: {
                this.boxLeft = -9;
                this.boxTop = -7;
                this.boxRight = 11;
                this.boxBottom = -3;
                break;
            }
            case 10: {
                this.boxLeft = -8;
                this.boxTop = -8;
                this.boxRight = 0;
                this.boxBottom = -6;
                break;
            }
        }
        this.posY = 68 + this.boxTop;
        // For type 9, boxTop is -7, so r = randomInt(61) and posY = 57 + r, putting the drawn top
        // at 50 + r; for type 10 the drawn top is 50 + r + 8 - 20 = 38 + r.
        this.posY = 50 + (GameMidlet.randomInt(this.posY) - this.boxTop);
        // Offsets cancel in paint, so the first draw lands at x 127.
        this.posX = 127 - this.boxLeft;
    }

    public int getSortY() {
        if (this.type == 9) {
            // Type 9's key sits 1000 below its Y, so it orders apart from every other sprite.
            return this.posY - 1000;
        }
        if (this.type == 10) {
            return this.posY - 8;
        }
        return this.posY;
    }

    public synchronized void update() {
        // Frozen in place while the world sets turretsFrozen.
        if (GameWorld.instance.turretsFrozen) {
            return;
        }
        this.posX -= 6;
        // Removed after posX + 25 falls below 0.
        if (this.posX + 25 < 0) {
            this.removed = true;
        }
        final Vector sprites = GameWorld.instance.sprites;
        // Type 9 sends action 4 and type 10 action 10 to every active sprite it touches.
        for (int i = 0; i < sprites.size(); ++i) {
            final Sprite s = (Sprite)sprites.elementAt(i);
            if (s.active) {
                if (this.touches(s)) {
                    switch (this.type) {
                        case 9: {
                            s.performAction((byte) 4);
                            break;
                        }
                        case 10: {
                            s.performAction((byte) 10);
                            break;
                        }
                    }
                }
            }
        }
    }

    public void paint(final Graphics g) {
        int frame = 2;
        int drawY = this.posY + this.boxTop;
        if (this.type == 10) {
            frame = 1;
            // Type 10 is drawn 20px above posY, ignoring boxTop.
            drawY = this.posY - 20;
        }
        GameWorld.instance.assets.drawFrame(g, (short)frame, this.posX + this.boxLeft, drawY, false);
    }
}
