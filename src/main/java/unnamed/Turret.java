package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// turret / cannon. behavior depends on type
public class Turret extends Sprite {
    public void init() {
        this.visible = true;
        switch (this.type) {
            case 9: {
                this.offsetX = -9;
                this.levelOffset = -7;
                this.gunOffset = 11;
                this.spawnOffset = -3;
                break;
            }
            case 10: {
                this.offsetX = -8;
                this.levelOffset = -8;
                this.gunOffset = 0;
                this.spawnOffset = -6;
                break;
            }
        }
        // This value serves only as the bound for the random offset; e.g. type 9 gives 57 +
        // randomInt(61).
        this.posY = 68 + this.levelOffset;
        this.posY = 50 + (GameMidlet.randomInt(this.posY) - this.levelOffset);
        // Offsets cancel in draw, so the first draw lands at x 127.
        this.posX = 127 - this.offsetX;
    }

    public int getSortY() {
        if (this.type == 9) {
            // Type 9 sorts far ahead of every other sprite.
            return this.posY - 1000;
        }
        if (this.type == 10) {
            return this.posY - 8;
        }
        return this.posY;
    }

    public synchronized void update() {
        // Frozen in place while the world's bootFlag is set.
        if (GameWorld.instance.bootFlag) {
            return;
        }
        this.posX -= 6;
        if (this.posX + 25 < 0) {
            this.removed = true;
        }
        final Vector sprites = GameWorld.instance.sprites;
        for (int i = 0; i < sprites.size(); ++i) {
            final Sprite s = (Sprite)sprites.elementAt(i);
            if (s.visible) {
                // The effect is applied on every update while the overlap lasts, not once.
                if (this.collidesWith(s)) {
                    switch (this.type) {
                        case 9: {
                            s.applyEffect((byte) 4);
                            break;
                        }
                        case 10: {
                            s.applyEffect((byte) 10);
                            break;
                        }
                    }
                }
            }
        }
    }

    public void draw(final Graphics g) {
        int frame = 2;
        int drawY = this.posY + this.levelOffset;
        if (this.type == 10) {
            frame = 1;
            // Type 10 is drawn 20px above posY, ignoring levelOffset.
            drawY = this.posY - 20;
        }
        GameWorld.instance.assets.drawFrame(g, (short)frame, this.posX + this.offsetX, drawY, false);
    }
}
