/*
 * Runs one short-lived obstacle or effect whose type code picks both how it moves and expires in
 * update and how paint draws it. The constructor precomputes per-type state, update counts ticks
 * and sets expired, and it copies expired into removed at the end of each call. Most types scroll
 * left 6 pixels per tick. Some types use shared GameWorld.instance state: types 4, 10, 11 and 12
 * hold still during a certain stage phase, type 10 clears GameWorld.bonusSpawned and type 13
 * clears showGround when they expire. getSortY gives the draw-order key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// hazard entity. behavior depends on type field.
public class Hazard extends Sprite {
    /**
     * Chooses the tip frame a type 6 hazard draws over its base; values other than 0, 1 and 2 draw
     * no tip.
     */
    public int variant;
    public byte type;
    /**
     * Row of assets.animTable that a type 3 hazard steps through; the constructor leaves it at 0,
     * so it is set from outside.
     */
    public int animRow;
    /**
     * Ticks counted by update for types 2, 3, 5, 7, 8 and 9; it sets their lifetimes and the frame
     * that paint picks.
     */
    public int frameCount;
    public boolean expired;
    /**
     * Starts true; a type 2 hazard expires after six ticks only once this has been set false.
     */
    public boolean safe;
    private int endX;
    private int endY;
    /**
     * Y given at construction, kept as the sort key even though types 3 and 12 later move posY.
     */
    public int baseY;
    /**
     * Stretches a type 5 lifetime from 6 ticks to 30.
     */
    public boolean extended;
    /**
     * When set, types 4, 10, 11 and 12 stop scrolling, and type 6 drifts right instead of left.
     */
    public boolean lifted;
    /**
     * Tick counter for type 1, landing Y for type 3.
     */
    private int phase;
    private String text;
    /**
     * Vertical step for type 3; it starts negative so the first moves go up.
     */
    private int climbSpeed;

    public Hazard(byte type, int x, int y, int endX, int endY) {
        this.type = type;
        this.posX = x;
        this.posY = y;
        this.endX = endX;
        this.endY = endY;
        this.expired = false;
        this.frameCount = 0;
        this.phase = 0;
        this.isHazard = true;
        this.safe = true;
        this.baseY = this.posY;
        this.climbSpeed = -10;
        // Type 3 starts 2 pixels above y and will fall back until posY passes y + 1.
        if (type == 3) {
            this.posY -= 2;
            this.phase = y + 1;
        }
        else if (type == 12) {
            this.text = Integer.toString(endX);
        }
    }

    public int getSortY() {
        if (this.type == 13) {
            // Type 13 sorts at the fixed 128 that its paint fills down to, not at its own Y.
            return 128;
        }
        return this.baseY;
    }

    public void update() {
        switch (this.type) {
            case 1: {
                // Counts 1, 2, 3, 4, so the hazard expires on its fourth update.
                this.phase++;
                if (this.phase > 3) {
                    this.expired = true;
                }
                break;
            }
            case 2: {
                this.posX -= 6;
                this.frameCount++;
                if (this.posX < 0) {
                    this.expired = true;
                }
                // With safe false, expiry comes on the seventh tick, when frameCount reaches 7.
                if (this.frameCount > 6 && !this.safe) {
                    this.expired = true;
                }
                break;
            }
            case 3: {
                this.posX -= 6;
                if (this.posX < -10) {
                    this.expired = true;
                }
                ++this.frameCount;
                // Step goes -8, -6, -4, -2, 0, 2, 4, 6 and then stays 6; from y - 2 posY runs y -
                // 10, -16, -20, -22, -22, -20, -16, -10, -4, y + 2, so the arc lasts ten ticks,
                // moving 2 extra pixels left on each.
                this.climbSpeed = Math.min(6, this.climbSpeed + 2);
                if (this.posY < this.phase) {
                    this.posY += this.climbSpeed;
                    this.posX -= 2;
                    break;
                }
                break;
            }
            case 12: {
                // Rises one pixel per tick, then falls through into the shared scroll; the lifted
                // check comes after, so a lifted type 12 still rises.
                --this.posY;
            }
            // type 12 keeps scrolling like types 4, 10 and 11
            case 4:
            case 10:
            case 11: {
                if (this.lifted) {
                    break;
                }
                final GameWorld gw = GameWorld.instance;
                // Scrolling stops only while the stage is active, progress is at least 4 and
                // phaseType is 3 together.
                if (!gw.stageActive || gw.progress < 4 || gw.phaseType != 3) {
                    this.posX -= 6;
                    if (this.type == 10) {
                        // Type 10 waits until its whole frame-101 width has left the screen, then
                        // clears GameWorld.bonusSpawned.
                        if (this.posX < -GameWorld.instance.assets.frameWidth((short)101)) {
                            GameWorld.bonusSpawned = false;
                            this.expired = true;
                        }
                    }
                    else if (this.posX < -10) {
                        this.expired = true;
                    }
                }
                break;
            }
            case 5: {
                ++this.frameCount;
                if (this.posX < 0) {
                    this.expired = true;
                }
                // Lives while frameCount is at most 6, or 30 when extended; it also expires at
                // posX below 0, though this type never moves itself.
                int limit = 6;
                if (this.extended) {
                    limit *= 5;
                }
                if (this.frameCount > limit) {
                    this.expired = true;
                    break;
                }
                break;
            }
            case 6: {
                if (!this.lifted) {
                    this.posX -= 6;
                }
                else {
                    // A lifted type 6 drifts right by 2 per tick and so only expires if posX is
                    // already below -10.
                    this.posX += 2;
                }
                if (this.posX < -10) {
                    this.expired = true;
                    break;
                }
                break;
            }
            case 7: {
                this.posX -= 6;
                ++this.frameCount;
                if (this.frameCount > 4) {
                    this.expired = true;
                    break;
                }
                break;
            }
            case 8: {
                this.posX -= 6;
                ++this.frameCount;
                if (this.frameCount > 9) {
                    this.expired = true;
                    break;
                }
                break;
            }
            case 9: {
                ++this.frameCount;
                if (this.frameCount > 4) {
                    this.expired = true;
                    break;
                }
                break;
            }
            case 13: {
                this.posX -= 6;
                // Expires once the right edge of its 64-pixel-wide block is off the left side.
                if (this.posX + 64 < 0) {
                    this.expired = true;
                    GameWorld.instance.showGround = false;
                    break;
                }
                break;
            }
        }
        // Types with no case here leave removed unchanged.
        this.removed = this.expired;
    }

    public void paint(final Graphics g) {
        switch (this.type) {
            case 1: {
                // Phase 2 and above use the second colour, so the line changes colour halfway
                // through its life.
                if (this.phase >= 2) {
                    g.setColor(7829248);
                }
                else {
                    g.setColor(16776960);
                }
                g.drawLine(this.posX, this.posY, this.endX, this.endY);
                break;
            }
            case 2:
            case 5: {
                int frame = 3;
                // frameCount 0, 1, 2 map to frames 3, 4, 5 and then repeat.
                switch (this.frameCount % 3) {
                    case 1: {
                        frame = 4;
                        break;
                    }
                    case 2: {
                        frame = 5;
                        break;
                    }
                }
                GameWorld.instance.assets.drawFrame(g, (short)frame, this.posX, this.posY, true);
                break;
            }
            case 3: {
                // Advances one frame every two ticks and holds the last one, so frameCount 10 and
                // beyond show index 5.
                int frame = Math.min(5, this.frameCount / 2);
                GameWorld.instance.assets.drawFrame(g, GameWorld.instance.assets.animTable[this.animRow][frame], this.posX, this.posY, true);
                break;
            }
            case 4: {
                GameWorld.instance.assets.drawFrame(g, (short)11, this.posX, this.posY, true);
                break;
            }
            case 6: {
                GameWorld.instance.assets.drawFrame(g, (short)11, this.posX, this.posY, true);
                // Tip frame sits 2 pixels left and 7 up from the base frame.
                final int tipX = this.posX - 2;
                final int tipY = this.posY - 7;
                switch (this.variant) {
                    case 0: {
                        GameWorld.instance.assets.drawFrame(g, (short)15, tipX, tipY, true);
                        break;
                    }
                    case 1: {
                        GameWorld.instance.assets.drawFrame(g, (short)81, tipX, tipY, true);
                        break;
                    }
                    case 2: {
                        GameWorld.instance.assets.drawFrame(g, (short)54, tipX, tipY, true);
                        break;
                    }
                }
                break;
            }
            case 7: {
                // Only frameCount 0 to 4 draw; update expires the hazard when it reaches 5.
                switch (this.frameCount) {
                    case 0: {
                        GameWorld.instance.assets.drawFrame(g, (short)26, this.posX - 2, this.posY + 2, true);
                        break;
                    }
                    case 1: {
                        GameWorld.instance.assets.drawFrame(g, (short)108, this.posX - 2, this.posY + 2, true);
                        GameWorld.instance.assets.drawFrame(g, (short)29, this.posX + 2, this.posY - 2, true);
                        break;
                    }
                    case 2: {
                        GameWorld.instance.assets.drawFrame(g, (short)22, this.posX - 2, this.posY + 2, true);
                        GameWorld.instance.assets.drawFrame(g, (short)44, this.posX + 2, this.posY - 2, true);
                        break;
                    }
                    case 3: {
                        GameWorld.instance.assets.drawFrame(g, (short)32, this.posX - 2, this.posY + 2, true);
                        GameWorld.instance.assets.drawFrame(g, (short)66, this.posX + 2, this.posY - 2, true);
                        break;
                    }
                    case 4: {
                        GameWorld.instance.assets.drawFrame(g, (short)42, this.posX + 2, this.posY - 2, true);
                        break;
                    }
                }
                break;
            }
            case 8: {
                // Frame 102 for ticks 0 to 2, 72 for 3 to 5, 77 from 6 on.
                if (this.frameCount < 3) {
                    GameWorld.instance.assets.drawFrame(g, (short)102, this.posX, this.posY, true);
                    break;
                }
                if (this.frameCount < 6) {
                    GameWorld.instance.assets.drawFrame(g, (short)72, this.posX, this.posY, true);
                    break;
                }
                GameWorld.instance.assets.drawFrame(g, (short)77, this.posX, this.posY, true);
                break;
            }
            case 9: {
                for (int i = 0; i < 4; ++i) {
                    // Four copies spread diagonally 2 pixels per tick, one to each corner; at
                    // frameCount 4 they sit 8 pixels out on each axis.
                    GameWorld.instance.assets.drawFrame(g, (short)26, this.posX + ((i % 2 == 0) ? 2 : -2) * this.frameCount, this.posY + ((i / 2 > 0) ? 2 : -2) * this.frameCount, true);
                }
                break;
            }
            case 10: {
                // Frame 101 is shifted by the height difference between frames 111 and 101.
                final int yOff = GameWorld.instance.assets.frameHeight((short)111) - GameWorld.instance.assets.frameHeight((short)101);
                GameWorld.instance.assets.drawFrame(g, (short)101, this.posX, this.posY + yOff, false);
                break;
            }
            case 11: {
                GameWorld.instance.assets.drawFrame(g, (short)111, this.posX, this.posY, true);
                break;
            }
            case 12: {
                g.setColor(0);
                g.drawString(this.text, this.posX, this.posY, 0);
                // Black text first, then a copy one pixel down and right whose colour swaps on
                // each change of posY parity, so rising text alternates colours tick by tick.
                g.setColor((this.posY % 2 == 0) ? 65280 : 16777215);
                g.drawString(this.text, this.posX + 1, this.posY + 1, 0);
                break;
            }
            case 13: {
                g.setColor(13016173);
                // Fills from posY down to y 128 in a 64-pixel-wide column.
                g.fillRect(this.posX, this.posY, 64, 128 - this.posY);
                break;
            }
        }
    }
}
