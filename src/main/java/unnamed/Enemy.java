/*
 * Runs flying enemies that hover on one side of the hero, charge up, attack according to their
 * type and leave the field once struck. reset reads type to pick range, cooldown, a side not yet
 * used by same-type enemies and a start edge, so it must run after type is set. update then calls
 * updateMovement while MOVING and updateAttack once performAction has switched the enemy to
 * DRIFTING or FLYING_OFF. A finished charge calls fire: type 2 shoots a Hazard at the sprite
 * findTarget picks, type 3 strikes a nearby hero, types 4 and 8 drop a Bomb. All of them share
 * GameWorld.instance.sprites, Sprite.hero and the static counters.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Sprite
{
    // position relative to the hero: 0 left, 1 above, 2 right, 3 below,
    // 4 up-left, 5 up-right, 6 down-left, 7 down-right
    public int direction;

    // member variables
    public int state;
    public int animTimer;
    public boolean blink;
    public boolean charging;
    public boolean attacked;
    public int range;

    public int chargeTimer;
    public int idleTicks;
    public int cooldown;
    public int stateTime;
    public boolean hit;
    public int hitTime;
    public int targetX;
    public int targetY;
    public int retargetTimer;

    /**
     * Set true by reset of any type 3 enemy and set false by destroy of any type 3 enemy.
     */
    public static boolean alertActive;
    /**
     * Goes up once per construction and down at an enemy's first destroy() call.
     */
    public static int enemyCount;
    /**
     * 1 when the last vertical step made posY grow, -1 when it shrank, 0 when posY ended where it
     * started.
     */
    private int verticalDir;
    /**
     * Counts every update and wraps as a byte. The wrap goes from 127 to -128, odd to even, so
     * frameCounter % 2 still alternates each tick for the flame overlay in paint.
     */
    private byte frameCounter;

    /**
     * Horizontal steps are lopsided: an enemy gains 1 px per tick toward a goal on its right but 2
     * px toward one on its left. Vertical steps are 2 px either way. These are mutable statics
     * shared by every enemy.
     */
    public static byte stepRight = 1;
    public static byte stepLeft = -2;
    public static byte stepVertical = 2;

    // state constants
    public static final int STATE_MOVING = 1;
    /**
     * Both states after MOVING are entered only through performAction(). An enemy in either state
     * never returns to MOVING.
     */
    public static final int STATE_DRIFTING = 2;
    public static final int STATE_FLYING_OFF = 3;

    // constructor
    public Enemy()
    {
        super();
        // Counted here and uncounted only in destroy, whose removed guard keeps repeated calls
        // from decrementing twice.
        ++enemyCount;
        this.active = true;
    }

    public void destroy()
    {
        if (this.removed)
        {
            return;
        }
        if (this.type == 3)
        {
            alertActive = false;
        }

        this.removed = true;
        --enemyCount;
    }

    public void reset()
    {
        // Hitbox relative to posX/posY: 14 px wide and 4 px tall, with its bottom on posY.
        this.boxLeft = -7;
        this.boxTop = -4;
        this.boxRight = 7;
        this.boxBottom = 0;
        this.blink = false;

        switch (this.type)
        {
            case 2:
                // range is the hover distance from the hero in updateMovement. Types 4 and 8
                // replace that goal with their own aim point, so their 127 never reaches the
                // clamp.
                this.cooldown = 15;
                this.range = 30 + GameMidlet.randomInt(20);
                break;

            case 3:
                this.cooldown = 20;
                this.range = 20;
                alertActive = true;
                break;

            case 4:
                this.cooldown = 40;
                this.range = 127;
                break;

            case 8:
                this.cooldown = 4;
                this.range = 127;
                break;

            default:
                break;
        }

        // Types without a case keep their previous cooldown and range, and this extra is added on
        // top.
        this.cooldown += (1 + GameMidlet.randomInt(2));

        boolean freeLeft = true, freeAbove = true, freeRight = true, freeBelow = true;

        Vector sprites = GameWorld.instance.sprites;

        // Each active same-type sprite marks the side of its direction as taken, pairing direction
        // n with n + 4. The cast assumes every sprite with an enemy's type is an Enemy.
        for (int i = 0; i < sprites.size(); ++i)
        {
            Sprite other = (Sprite)sprites.elementAt(i);

            if (other.active && other.type == this.type)
            {
                Enemy e = (Enemy)other;
                switch (e.direction)
                {
                    case 0:
                    case 4:
                        freeLeft = false;
                        break;
                    case 1:
                    case 5:
                        freeAbove = false;
                        break;
                    case 2:
                    case 6:
                        freeRight = false;
                        break;
                    case 3:
                    case 7:
                        freeBelow = false;
                        break;
                }
            }
        }

        // Select a direction (prefer free ones)
        if (!freeLeft && !freeAbove && !freeRight && !freeBelow)
        {
            // All occupied - pick random
            this.direction = GameMidlet.randomInt(4);
        }
        else if (!freeLeft || !freeAbove || !freeRight || !freeBelow)
        {
            // Some free - prefer free ones
            if (freeLeft) this.direction = 0;
            else if (freeAbove) this.direction = 1;
            else if (freeBelow) this.direction = 3;
            else this.direction = 2;
        }
        else
        {
            // All free - random
            this.direction = GameMidlet.randomInt(4);
        }

        // these types use the diagonal directions
        if (this.type == 4 || this.type == 3 || this.type == 8)
        {
            // Free sides are tried left, above, below, right; when none or all are taken, the side
            // is random. Example: a type 3 enemy whose left side is free gets 0, then 4 here, and
            // so starts at posX 0.
            this.direction += 4;
        }

        if (this.direction == 0 || this.direction == 1 || this.direction == 4 || this.direction == 6)
        {
            this.posX = 0;
        }
        else
        {
            this.posX = 127;
        }

        this.posY = 50 + GameMidlet.randomInt(68);
        // updateAttack only counts stateTime up from here, so this 0 sets how long a later drift
        // lasts.
        this.charging = false;
        this.stateTime = 0;
        this.state = STATE_MOVING;
    }

    public void updateDying()
    {
        // Action 7 falls through to the default scoring in performAction(), so a phase change
        // awards 450 points and starts the long fly-off.
        this.performAction((byte) 7);
        this.setState((byte) 0);
    }

    public synchronized void update()
    {
        ++frameCounter;

        switch (state)
        {
            case STATE_MOVING:
                updateMovement();
                break;

            case STATE_DRIFTING:
            case STATE_FLYING_OFF:
                updateAttack();
                break;
        }
    }

    public boolean canBeGrabbed()
    {
        // True only while drifting, from its fifth tick on.
        return (state == STATE_DRIFTING && stateTime > 4);
    }

    public void updateAttack()
    {
        switch (state)
        {
            // A drift runs from the stateTime 0 left by reset: 31 ticks of 1 px left, grabbable
            // from the fifth tick, then flight.
            case STATE_DRIFTING:
                --posX;
                ++stateTime;
                if (stateTime > 30)
                {
                    state = STATE_FLYING_OFF;
                }
                break;

            // Flight moves 6 px left per tick. It starts either from drift at stateTime 31 or from
            // performAction at 28, which only changes how long paint shows frame 9 before
            // switching to 8 at 32.
            case STATE_FLYING_OFF:
                ++stateTime;
                posX -= 6;

                // With boxRight 7 the enemy is destroyed once posX drops below -7. The collision
                // scan still runs on that tick, and destroy's guard makes a second call harmless.
                if ((posX + boxRight) < 0)
                {
                    destroy();
                }

                Sprite s;
                Vector sprites = GameWorld.instance.sprites;

                // Every active sprite it touches gets action 5; if the loop reaches this enemy,
                // its own performAction returns at once because it is flying off. Touching a type
                // 7 sprite ends the flight.
                for (int i = 0; i < sprites.size(); ++i)
                {
                    s = (Sprite)(sprites.elementAt(i));

                    if (s.active)
                    {
                        if (this.touches(s))
                        {
                            s.performAction((byte) 5);

                            if (s.type == 7)
                            {
                                destroy();
                            }
                        }
                    }
                }

                break;
        }
    }

    public void updateMovement()
    {
        // These locals shadow the targetX/targetY fields, which only types 4 and 8 use to keep
        // their aim point between ticks.
        int targetX = 0;
        int targetY = 0;

        attacked = false;

        int prevX = posX;
        int prevY = posY;

        // The goal is range px from the hero on the side named by direction. For example,
        // direction 5 with range 127 aims at (hero.posX + 127, hero.posY - 127) before clamping.
        switch (direction)
        {
            case 0:
            {
                targetX = Sprite.hero.posX - range;
                targetY = Sprite.hero.posY;
                break;
            }
            case 1:
            {
                targetX = Sprite.hero.posX;
                targetY = Sprite.hero.posY - range;
                break;
            }
            case 2:
            {
                targetX = Sprite.hero.posX + range;
                targetY = Sprite.hero.posY;
                break;
            }
            case 3:
            {
                targetX = Sprite.hero.posX;
                targetY = Sprite.hero.posY + range;
                break;
            }
            case 4:
            {
                targetX = Sprite.hero.posX - range;
                targetY = Sprite.hero.posY - range;
                break;
            }
            case 5:
            {
                targetX = Sprite.hero.posX + range;
                targetY = Sprite.hero.posY - range;
                break;
            }
            case 6:
            {
                targetX = Sprite.hero.posX - range;
                targetY = Sprite.hero.posY + range;
                break;
            }
            case 7:
            {
                targetX = Sprite.hero.posX + range;
                targetY = Sprite.hero.posY + range;
                break;
            }
        }

        if (type == 4 || type == 8)
        {
            // retargetTimer starts at 0, so the first tick picks a point and a new one follows
            // every 20 ticks. After reset, types 4 and 8 always have a direction from 4 to 7, so
            // one of these cases always applies.
            if (retargetTimer <= 0)
            {
                retargetTimer = 20;

                // reset to base snipe point
                switch (direction)
                {
                    case 4:
                        this.targetX = 39;
                        this.targetY = 77;
                        break;
                    case 5:
                        this.targetX = 88;
                        this.targetY = 77;
                        break;
                    case 6:
                        this.targetX = 39;
                        this.targetY = 91;
                        break;
                    case 7:
                        this.targetX = 88;
                        this.targetY = 91;
                        break;
                }

                // add random offset to increase zone
                this.targetX += GameMidlet.randomInt(30) - 15;
                this.targetY += GameMidlet.randomInt(30) - 15;

            }

            targetX = this.targetX;
            targetY = this.targetY;

            --retargetTimer;
        }

        // Type 3 ignores its direction and aims at the diagonal corner on the side it already
        // occupies. An enemy left of and above the hero heads for (hero.posX - 20, hero.posY -
        // 20), using its range of 20.
        if (type == 3)
        {
            if (posX < Sprite.hero.posX)
            {
                if (posY < Sprite.hero.posY)
                {
                    targetX = Sprite.hero.posX - range;
                    targetY = Sprite.hero.posY - range;
                }
                else
                {
                    targetX = Sprite.hero.posX - range;
                    targetY = Sprite.hero.posY + range;
                }
            }
            else
            {
                if (posY < Sprite.hero.posY)
                {
                    targetX = Sprite.hero.posX + range;
                    targetY = Sprite.hero.posY - range;
                }
                else
                {
                    targetX = Sprite.hero.posX + range;
                    targetY = Sprite.hero.posY + range;
                }
            }
        }

        // The goal is clamped to x 24..103 and y 62..106. An out-of-reach corner such as hero.posX -
        // 127 becomes x = 24.
        if (targetX < 24)
        {
            targetX = 24;
        }
        else
            if (targetX > 103)
            {
                targetX = 103;
            }

        if (targetY < (12 + 50))
        {
            targetY = 12 + 50;
        }
        else
            if (targetY > 106)
            {
                targetY = 106;
            }

        verticalDir = 0;

        // Both checks on an axis run in turn within one tick. With 2 px vertical steps, posY =
        // goal - 1 moves to goal + 1 and back to goal - 1 in the same tick, leaving verticalDir -1
        // until the posY == prevY test at the end resets it to 0. Horizontally, goal + 1 steps to
        // goal - 1, then reaches the goal on the next tick.
        if (!touches(Sprite.hero))
        {
            if (posX < targetX)
            {
                posX += stepRight;
            }
            if (posX > targetX)
            {
                posX += stepLeft;
            }

            if (posY < targetY)
            {
                posY += stepVertical;
                verticalDir = 1;
            }
            if (posY > targetY)
            {
                posY -= stepVertical;
                verticalDir = -1;
            }
        }
        else
        {
            // pushed away from the hero on contact
            if (Sprite.hero.posX < posX)
            {
                posX += 2;
            }
            else
                if (Sprite.hero.posX > posX)
                {
                    posX -= 2;
                }

            if (Sprite.hero.posY < posY)
            {
                posY += 2;
            }
            else
                if (Sprite.hero.posY > posY)
                {
                    posY -= 2;
                }

            if (posY < 50 + 2 || posY >= 106 + 12)
            {
                this.performAction((byte) 12);
            }
        }

        // Clamping to x 2..125 and y 52..118 comes after the contact test, so an enemy at y 116
        // pushed to 118 triggers action 12 and is then held at 118.
        if (posX < 2)
        {
            posX = 2;
        }
        else
            if (posX > 125)
            {
                posX = 125;
            }

        if (posY < (50 + 2))
        {
            posY = (50 + 2);
        }
        else
            if (posY > (106 + 12))
            {
                posY = (106 + 12);
            }

        // A charge lasts 16 ticks: chargeTimer passes 15 on the 16th, then fire runs and the
        // charge fields reset. blink flips every 6 ticks, and paint shows the alert frames once
        // chargeTimer passes 13, for the last two ticks.
        if (charging)
        {
            ++chargeTimer;
            ++animTimer;

            if (animTimer > 5)
            {
                animTimer = 0;
                blink = !blink;
            }

            if (chargeTimer > 15)
            {
                fire();

                charging = false;
                chargeTimer = 0;
                blink = false;
            }
        }
        else
        {
            boolean canFire = false;

            // idleTicks counts ticks spent within Manhattan distance 30 of the clamped goal. A
            // type 2 enemy adds one more every tick below, so near its goal it counts twice as
            // fast.
            if (Math.abs(this.posX - targetX) + Math.abs(this.posY - targetY) < 30)
            {
                ++idleTicks;
            }

            // Type 2 starts a charge only when lined up with the hero within 5 px on its side's
            // axis, facing it: direction 0 needs the hero to its right on nearly the same row.
            // Other types charge as soon as idleTicks passes cooldown, wherever the hero is.
            if (type == 2)
            {
                switch (direction)
                {
                    case 0:
                        if (this.posX < Sprite.hero.posX && Math.abs(this.posY - Sprite.hero.posY) < 5)
                        {
                            canFire = true;
                        }
                        break;

                    case 1:
                        if (this.posY < Sprite.hero.posY && Math.abs(this.posX - Sprite.hero.posX) < 5)
                        {
                            canFire = true;
                        }
                        break;

                    case 2:
                        if (this.posX > Sprite.hero.posX && Math.abs(this.posY - Sprite.hero.posY) < 5)
                        {
                            canFire = true;
                        }
                        break;

                    case 3:
                        if (this.posY > Sprite.hero.posY && Math.abs(this.posX - Sprite.hero.posX) < 5)
                        {
                            canFire = true;
                        }
                        break;
                }

                ++idleTicks;
                if (canFire && idleTicks > cooldown)
                {
                    idleTicks = 0;
                    charging = true;
                }
            }
            else
            {
                if (idleTicks > cooldown)
                {
                    idleTicks = 0;
                    charging = true;
                }
            }
        }

        // hit lasts 16 ticks. While it is set, the final posY check is skipped and paint drives
        // verticalDir through the flicker cycle instead.
        if (hit)
        {
            ++hitTime;

            if (hitTime > 15)
            {
                hit = false;
                verticalDir = 0;
            }
        }
        else
        {
            if (posY == prevY)
            {
                verticalDir = 0;
            }
        }
    }

    /**
     * Draws the body, then the wing or weapon overlay. Only MOVING draws the overlay. verticalDir
     * is overwritten here for hit and drifting flicker, and the next movement tick resets it.
     */
    public void paint(Graphics g)
    {
        int frameIdx = 0;
        int wingsFrame = 0;
        int x = this.posX;
        int y = this.posY;
        int wingsX = this.posX;
        int wingsY = this.posY;
        int tdx = 0, tdy = 0;
        int tframe = 0;

        // Flicker cycle: hitTime % 4 values of 0, 1, 2 and 3 map to verticalDir 0, 1, 0 and -1,
        // one per tick.
        if (hit)
        {
            int frame = hitTime % 4;

            if (frame == 2)
            {
                frame = 0;
            }
            else
                if (frame == 3)
                {
                    frame = -1;
                }

            verticalDir = frame;
        }

        // Body frames 10, 11 and 12 follow verticalDir 1, 0 and -1 here, but the swap near the end
        // exchanges 11 and 12, so verticalDir 0 finally draws 12 and -1 draws 11.
        switch (verticalDir)
        {
            case 1:
                frameIdx = 10;
                break;

            case 0:
                frameIdx = 11;
                break;

            case -1:
                frameIdx = 12;
                break;
        }

        if (type == 2)
        {
            if (charging)
            {
                // Each tdx/tdy pair matches the dx/dy muzzle offset in fire(), so the flash is
                // drawn where the shot starts.
                switch (direction)
                {
                    case 0:
                        wingsFrame = 16;
                        tframe = 33;
                        tdx = 5;
                        tdy = -14;
                        break;

                    case 1:
                        wingsFrame = 20;
                        tframe = 35;
                        tdx = -9;
                        tdy = -6;
                        break;

                    case 2:
                        wingsFrame = 17;
                        tframe = 115;
                        tdx = -16;
                        tdy = -14;
                        break;

                    case 3:
                        wingsFrame = 21;
                        tframe = 34;
                        tdx = -2;
                        tdy = -20;
                        break;
                }
            }
            else
            {
                switch (verticalDir)
                {
                    case 1:
                        wingsFrame = 53;
                        break;

                    case 0:
                        wingsFrame = 46;
                        break;

                    case -1:
                        wingsFrame = 48;
                        break;
                }
            }
        }
        else
            if (type == 3)
            {
                // Types 3, 4 and 8 show a charge with wing frames that switch to an alert pair
                // once chargeTimer passes 13. Type 3 also forces body frame 11, which the swap
                // turns into 12.
                if (charging)
                {
                    boolean alert = false;

                    if (chargeTimer > 13)
                    {
                        alert = true;
                    }

                    switch (direction)
                    {
                        case 4:
                        case 6:
                            frameIdx = 11;

                            if (alert)
                            {
                                wingsFrame = 91;
                            }
                            else
                            {
                                wingsFrame = 93;
                            }
                            break;

                        case 5:
                        case 7:
                            frameIdx = 11;

                            if (alert)
                            {
                                wingsFrame = 86;
                            }
                            else
                            {
                                wingsFrame = 85;
                            }

                            break;
                    }
                }
                else
                {
                    switch (verticalDir)
                    {
                        case 1:
                            wingsFrame = 95;
                            break;

                        case 0:
                            wingsFrame = 96;
                            break;

                        case -1:
                            wingsFrame = 97;
                            break;
                    }
                }
            }
            else
                if (type == 4 || type == 8)
                {
                    if (charging)
                    {
                        boolean alert = false;

                        if (chargeTimer > 13)
                        {
                            alert = true;
                        }

                        switch (direction)
                        {
                            case 4:
                            case 6:
                                if (!alert)
                                {
                                    wingsFrame = 43;
                                }
                                else
                                {
                                    wingsFrame = 45;
                                }
                                break;

                            case 5:
                            case 7:
                                if (!alert)
                                {
                                    wingsFrame = 59;
                                }
                                else
                                {
                                    wingsFrame = 55;
                                }

                                break;
                        }
                    }
                    else
                    {
                        switch (verticalDir)
                        {
                            case 1:
                                wingsFrame = 65;
                                break;

                            case 0:
                                wingsFrame = 57;
                                break;

                            case -1:
                                wingsFrame = 74;
                                break;
                        }
                    }
                }

        // State overrides come after the type frames: drifting reruns the flicker cycle on
        // stateTime, and the 11/12 swap below applies to those frames too.
        switch (state)
        {
            case STATE_DRIFTING:
            {
                int frame = stateTime % 4;

                if (frame == 2)
                {
                    frame = 0;
                }
                else
                    if (frame == 3)
                    {
                        frame = -1;
                    }

                verticalDir = frame;

                switch (verticalDir)
                {
                    case 1:
                        frameIdx = 10;
                        break;

                    case 0:
                        frameIdx = 11;
                        break;

                    case -1:
                        frameIdx = 12;
                        break;
                }

                break;
            }

            case STATE_FLYING_OFF:
                if (stateTime < 32)
                {
                    frameIdx = 9;
                }
                else
                {
                    frameIdx = 8;
                }
                break;
        }

        wingsX -= 2;
        wingsY -= 7;

        // Only the level type-4/8 wing frame (57) needs the extra shift.
        if (wingsFrame == 57)
        {
            wingsX -= 2;
            wingsY -= 5;
        }

        if (frameIdx == 12)
        {
            frameIdx = 11;
        }
        else
            if (frameIdx == 11)
            {
                frameIdx = 12;
            }

        GameWorld.instance.assets.drawFrame(g, (short) frameIdx, x, y, true);

        if (state == STATE_MOVING)
        {
            GameWorld.instance.assets.drawFrame(g, (short) wingsFrame, wingsX, wingsY, true);

            // The muzzle flash appears only in the last two charge ticks, at chargeTimer 14 and
            // 15.
            if (type == 2 && charging && chargeTimer > 13)
            {
                GameWorld.instance.assets.drawFrame(g, (short) tframe, this.posX + tdx, this.posY + tdy, true);
            }

            // Frames 93 and 85 are type 3's charge frames before the alert. During them a second
            // overlay alternates between 109 and 105 on frameCounter parity, at a fixed spot above
            // the body.
            if (wingsFrame == 93 || wingsFrame == 85)
            {
                GameWorld.instance.assets.drawFrame(g, (short)(((frameCounter % 2) == 0) ? 109 : 105), this.posX - 3, this.posY - 18, false);
            }
        }
    }

    /**
     * Handles an action sent by another sprite. Once an enemy has left MOVING it ignores
     * everything, so it scores and dies only once.
     */
    public void performAction(byte action)
    {
        if (state == STATE_DRIFTING || state == STATE_FLYING_OFF)
        {
            return;
        }

        // Action 1 only counts against an enemy already flashing from a hit; otherwise it has no
        // effect.
        if (action == 1)
        {
            if (!hit)
            {
                return;
            }
        }

        // Action 4 only starts the 16-tick hit flash, restarting it if already running, and scores
        // nothing.
        if (action == 4)
        {
            this.hit = true;
            this.hitTime = 0;
            return;
        }
        else
            if (this.type == 3 && action == 1)
            {
                // A flashing type 3 enemy given action 1 gets no score, no Hazard and no state
                // change.
                ;
            }
            else
            {
                // Scoring: actions 1 and 12 give 100 and action 10 gives nothing. Every other
                // action gives 450, for example 3 from a Bomb blast, 2 from a type 2 shot or 5
                // from a flying enemy.
                switch (action)
                {
                    case 1:
                    case 12:
                        GameWorld.instance.addScore(100, this.posX, this.posY - 20);
                        break;
                    case 10:
                        break;
                    default:
                        GameWorld.instance.addScore(450, this.posX, this.posY - 20);
                        break;
                }

                // Action 11 scores 450 each time it arrives but only starts the hit flash, never a
                // death; a repeat during the flash returns after scoring.
                if (action == 11)
                {
                    if (this.hit)
                    {
                        return;
                    }

                    this.hit = true;
                    this.hitTime = 0;
                    return;
                }
                else
                    if (action == 2)
                    {
                        // Action 2, sent by a type 2 shot, adds an extra type 9 Hazard before the
                        // usual death Hazard.
                        GameWorld.instance.addSprite(new Hazard((byte) 9, posX, posY, 0, 0));
                    }

                // Every death adds a type 3 Hazard with a row picked by enemy type; other types
                // keep the Hazard's default row.
                Hazard a = new Hazard((byte) 3, posX, posY, 0, 0);

                switch (type)
                {
                    case 2:
                        a.animRow = 5;
                        break;

                    case 3:
                        a.animRow = 3;
                        break;

                    case 4:
                        a.animRow = 4;
                        break;

                    case 8:
                        a.animRow = 4;
                        break;
                }

                GameWorld.instance.addSprite(a);

                // Action 1 leads to a drift that can be grabbed; every other action that reaches
                // here goes straight to flight at stateTime 28.
                if (action == 1)
                {
                    this.state = STATE_DRIFTING;
                }
                else
                {
                    this.state = STATE_FLYING_OFF;
                    this.stateTime = 28;
                }
            }
    }

    public void fire()
    {
        Sprite s;
        Hazard h;
        int tx, ty;
        int dx = 0;
        int dy = 0;

        switch (this.type)
        {
            case 2:
                // The chosen target gets action 2 as the shot is fired, not when the Hazard
                // arrives; the Hazard is aimed at where the target stood.
                s = findTarget();
                tx = 0;
                ty = 0;

                if (s != null)
                {
                    tx = s.posX;
                    ty = s.posY;

                    s.performAction((byte) 2);
                }
                else
                {
                    // With no target, the shot aims at the far edge on the hero's side: direction
                    // 0, to the hero's left, aims at x 127 on its own row plus 1.
                    switch (direction)
                    {
                        case 0:
                            tx = 127;
                            ty = this.posY + 1;
                            break;

                        case 2:
                            tx = 0;
                            ty = this.posY + 1;
                            break;

                        case 1:
                            tx = this.posX + 1;
                            ty = 128;
                            break;

                        case 3:
                            tx = this.posX + 1;
                            ty = 0;
                            break;
                    }
                }


                // The muzzle offset is added to both ends of the Hazard path, so the shot runs
                // parallel to the line from the enemy to the target.
                switch (direction)
                {
                    case 0:
                        dy = -14;
                        dx = 5;
                        break;

                    case 1:
                        dy = -6;
                        dx = -9;
                        break;

                    case 2:
                        dy = -14;
                        dx = -16;
                        break;

                    case 3:
                        dy = -20;
                        dx = -2;
                        break;
                }

                h = new Hazard((byte) 1, this.posX + dx, this.posY + dy, tx + dx, ty + dy);
                h.baseY -= dy;
                GameWorld.instance.addSprite(h);

                // Firing starts the 16-tick hit flash on the shooter itself, which also pauses the
                // final posY check in updateMovement.
                hit = true;
                hitTime = 0;

                break;

            case 3:
                // Type 3 strikes only if the hero is within Manhattan distance 30 when the charge
                // ends, sending it action 6.
                if (Math.abs(this.posX - Sprite.hero.posX) + Math.abs(this.posY - Sprite.hero.posY) < 30)
                {
                    Sprite.hero.performAction((byte) 6);
                }

                break;

            case 4:
            case 8:
                // The Bomb starts 12 px above the enemy at height 0, and its target is fixed at
                // where the hero stands at this moment.
                Bomb b = new Bomb(posX, posY - 12, 0, Sprite.hero.posX, Sprite.hero.posY, false);
                GameWorld.instance.sprites.addElement(b);
                break;
        }

        // attacked stays true until the next updateMovement clears it at its start.
        attacked = true;
    }

    /**
     * Returns the nearest active sprite of type 1 to 8, other than this one, lying in the firing
     * line for the enemy's direction, or null. Type 1 is skipped while the hero is airborne and
     * type 5 while submerged; the cast assumes type 5 sprites are Opponents. Directions 4 to 7
     * always give null, and ties keep the earlier sprite because only a strictly smaller gap
     * replaces it.
     */
    public Sprite findTarget()
    {
        Sprite s, toReturn = null;

        Vector sprites = GameWorld.instance.sprites;

        int gap;
        int distance = 1000;

        for (int i = 0; i < sprites.size(); ++i)
        {
            s = (Sprite)(sprites.elementAt(i));

            if (!s.active)
            {
                continue;
            }

            if (s == this)
            {
                continue;
            }

            switch (s.type)
            {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    break;

                default:
                    continue;

            }

            boolean ok = true;

            if (s.type == 1 && Sprite.hero.airborne)
            {
                ok = false;
            }

            if (s.type == 5 && ((Opponent)s).submerged)
            {
                ok = false;
            }

            if (ok)
            {
                switch (direction)
                {
                    case 0:
                    {
                        // The row test uses a band of twice the box height above the sprite plus 2
                        // px below. For a sprite at posY 80 with boxTop -4 and boxBottom 0 it
                        // accepts enemy posY 73 to 81. The gap runs from the enemy to the sprite's
                        // near box edge.
                        if (s.posY + s.boxTop * 2 < this.posY && (s.posY + s.boxBottom) + 2 > this.posY)
                        {
                            if (s.posX > posX)
                            {
                                gap = (s.posX + s.boxLeft) - posX;

                                if (toReturn == null)
                                {
                                    toReturn = s;
                                    distance = gap;
                                }
                                else
                                {
                                    if (gap < distance)
                                    {
                                        distance = gap;
                                        toReturn = s;
                                    }
                                }
                            }
                        }

                        break;
                    }

                    case 2:
                    {
                        if (s.posY + s.boxTop * 2 < this.posY && (s.posY + s.boxBottom) + 2 > this.posY)
                        {
                            if (s.posX < posX)
                            {
                                gap = posX - (s.posX + s.boxRight);

                                if (toReturn == null)
                                {
                                    toReturn = s;
                                    distance = gap;
                                }
                                else
                                {
                                    if (gap < distance)
                                    {
                                        distance = gap;
                                        toReturn = s;
                                    }
                                }
                            }
                        }

                        break;
                    }

                    case 1:
                    {
                        // The vertical sides only check that the enemy's x lies strictly inside
                        // the sprite's box, with no widening.
                        if (s.posX + s.boxLeft < this.posX && s.posX + s.boxRight > this.posX && s.posY > posY)
                        {
                            gap = (s.posY + s.boxTop) - posY;

                            if (toReturn == null)
                            {
                                toReturn = s;
                                distance = gap;
                            }
                            else
                            {
                                if (gap < distance)
                                {
                                    distance = gap;
                                    toReturn = s;
                                }
                            }
                        }

                        break;
                    }

                    case 3:
                    {
                        if (s.posX + s.boxLeft < this.posX && s.posX + s.boxRight > this.posX && s.posY < posY)
                        {
                            gap = posY - (s.posY + s.boxBottom);

                            if (toReturn == null)
                            {
                                toReturn = s;
                                distance = gap;
                            }
                            else
                            {
                                if (gap < distance)
                                {
                                    distance = gap;
                                    toReturn = s;
                                }
                            }
                        }

                        break;
                    }

                    default:
                        break;
                }
            }
        }

        return toReturn;
    }
}
