/*
 * Moves a bomb and blows it up once its height passes 0. A falling bomb moves along the ground
 * toward a target in 10-bit fixed point while its height dips negative and comes back. A rising
 * bomb steps through two tables, then keeps a fixed stride. explode removes it, adds a blast
 * Hazard and sends action 3 to active sprites nearby; a rising bomb also leaves a type 9 Turret.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Bomb extends Sprite
{
    // path constants
    private static final int[] riseOffsetX =
    {
        -1, -2, -1, 0, 1, 2, 3, 5, 7, 10, 10, 10, 10, 10
    };
    private static final int[] riseSpeeds =
    {
        -1, -2, -1, 0, 0, 1, 2, 3, 4, 5, 5, 5, 5, 5
    };

    // movement vectors
    public long targetX;
    public long targetY;
    public long fixedX;
    public long fixedY;
    public long height;
    public long velX;
    public long velY;
    public long vertSpeed;
    public long thrust;

    private boolean rising;
    private int riseStep;
    public SpriteSheet frames;
    public boolean big;
    private int puffTimer;
    public short bigFrame;

    // constructor
    public Bomb(int x, int y, int z, int tx, int ty, boolean up)
    {
        // Left inactive, so while it stays so, the damage loop in explode, which skips inactive
        // sprites, passes over the bomb itself.
        this.active = false;

        this.rising = up;

        if (!up)
        {
            // positions are fixed point with 10 fractional bits
            this.fixedX = x * 1024L;
            this.fixedY = y * 1024L;
            this.targetX = tx * 1024L;
            this.targetY = ty * 1024L;
            this.height = z;

            // The distance is divided by 20 with both operands on the 1024 scale, matching the 20
            // ticks the height arc below takes when z is 0.
            this.velX = GameMidlet.fixedDivide(this.targetX - this.fixedX, 20 * 1024);
            this.velY = GameMidlet.fixedDivide(this.targetY - this.fixedY, 20 * 1024);

            long v = 5 * 1024;
            long mag = GameMidlet.fixedMultiply(v, v);

            // vertSpeed starts at minus ten thrusts and gains one thrust per tick, so after n
            // updates height has moved by thrust times (n(n+1)/2 - 10n). With z = 0, as Enemy.fire
            // passes, and a positive thrust, height is back to 0 after 19 updates and first
            // exceeds 0 on the 20th.
            this.thrust = GameMidlet.fixedDivide(60 * 1024, mag);
            this.vertSpeed = -this.thrust * 10;

            switch (GameMidlet.randomInt(3))
            {
                case 0:
                    this.bigFrame = 103;
                    break;

                case 1:
                    this.bigFrame = 106;
                    break;

                default:
                    this.bigFrame = 90;
                    break;
            }
        }
        else
        {

            this.height = -z * 4096L;
            this.posX = x;
            this.posY = y;
        }
    }

    public synchronized void update()
    {
        if (!rising)
        {
            this.vertSpeed += this.thrust;

            this.height += this.vertSpeed;
            this.fixedX += this.velX;
            this.fixedY += this.velY;

            this.posX = (int)(this.fixedX / 1024);
            this.posY = (int)(this.fixedY / 1024);

            if (this.height > 0)
            {
                explode();
            }

            if (big && (puffTimer++) % 5 == 0)
            {

            }
        }
        else
        {
            // Example with z = 20: height starts at -20 units of 4096. The ten table steps add 11,
            // leaving -9, then +6 per tick gives -3 and then +3. The bomb explodes on its 12th
            // update, 44 px right of where it started.
            if (riseStep < 10)
            {
                this.height += riseSpeeds[riseStep] * 4096L;
                this.posX += riseOffsetX[riseStep];
                riseStep++;
            }
            else
            {
                height += 6 * 4096;
                posX += 10;
            }

            if (height > 0)
            {
                explode();

                Turret t = new Turret();
                t.init();
                t.type = 9;
                t.posX = posX - (GameWorld.instance.assets.frameWidth((short) 2) / 2);
                t.posY = posY - 2;
                GameWorld.instance.sprites.addElement(t);
            }
        }
    }

    public void paint(Graphics g)
    {
        // Height is negative while airborne, so dividing it lifts the drawing above posY, twice as
        // far for a big bomb; height -8192 lifts a small bomb 2 px.
        if (!rising)
        {
            if (big)
            {
                GameWorld.instance.assets.drawFrame(g, bigFrame, posX, posY + (int)(height / 2048), true);
            }
            else
            {
                GameWorld.instance.assets.drawFrame(g, (short) 82, posX, posY + (int)(height / 4096), true);
                GameWorld.instance.assets.drawFrame(g, (short) 58, posX, posY, true);
            }
        }
        else
        {
            // A rising bomb draws from the frames field, which its creator must set before the
            // first paint.
            frames.drawFrame(g, (short) 3, posX, posY + (int)(height / 4096), true);
            GameWorld.instance.assets.drawFrame(g, (short) 110, posX - 3, posY, true);
        }
    }

    private void explode()
    {
        removed = true;

        GameWorld.instance.addSprite(new Hazard((byte) 2, posX, posY, 0, 0));

        Vector sprites = GameWorld.instance.sprites;
        Sprite s;

        // Distance is Manhattan: a sprite 20 px across and 14 px down (34) is hit by a falling
        // bomb but not by a rising one.
        long blastRadius = 35;

        if (rising)
        {
            blastRadius = 20;
        }

        for (int i = 0; i < sprites.size(); ++i)
        {
            s = (Sprite)(sprites.elementAt(i));

            if (!s.active)
            {
                continue;
            }

            if (Math.abs(this.posX - s.posX) + Math.abs(this.posY - s.posY) < blastRadius)
            {
                s.performAction((byte) 3);
            }
        }
    }
}
