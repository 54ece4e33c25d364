/*
 * Controls the player sprite. update reads and consumes the world's key states, moves the hero
 * inside the play area of x 0 to 127 and y 50 to 118, runs the jump arc, and resolves contact with
 * other sprites by sending them actions and rebounding. paint draws the body, wing, splash and
 * damage frames picked from those same fields. performAction lowers lives unless the invulnerable
 * flag is set, and starts a blink that update counts down. Moving into some enemies can start a
 * three-tick grab (mode 2) that swaps places with the nearest drifting enemy, while updateDying
 * runs a scripted exit for each stage that ends by setting finished or removed.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Hero extends Sprite {

    /**
     * Counts update ticks and is read only to alternate the two damage-mark frames in paint; as a
     * short it wraps after 32767, and the alternation keeps going after that.
     */
    private short markTick;

    /**
     * Remaining hits. performAction returns at once while this is 0 or less; the grab and the
     * dying stages 1 to 3 refill it to maxLives.
     */
    public int lives;
    /**
     * True while the blink after a hit or a landing runs; it blocks further damage in
     * performAction, and update ends it once blinkCount passes 12.
     */
    public boolean blinking;
    /**
     * Set together with blinking on a hit so that paint shows the hit wing frames; paint clears it
     * once blinkCount exceeds 2.
     */
    public boolean hitFlag;
    /**
     * Set when a hit drops lives to 0 or below; paint then draws only frame 8, and setState clears
     * it for any state other than 4.
     */
    public boolean dead;
    /**
     * Wing x while grabbing; it starts at the target's x from findTarget, and paint moves it
     * halfway toward posX on each call.
     */
    private int grabX;
    /**
     * Ticks left in mode 2. findTarget sets it to 3, update swaps places when it is 3, and update
     * returns to mode 1 when it reaches 0.
     */
    private byte grabTimer;

    /**
     * Pixels per tick for the up and down keys; together with the speeds below, reset sets all
     * six, and the angel choice raises some of them.
     */
    public int moveStep;
    public int leftSpeed;
    public int rightSpeed;
    public int diagonalRightSpeed;
    public int diagonalLeftSpeed;
    public int diagonalStep;

    /**
     * Lives after reset and after each refill, and also the scale for the damage marks in paint.
     */
    public int maxLives;
    /**
     * Ticks since the current blink started; paint also uses it to index the hit frames and to
     * pick the blink facing.
     */
    public int blinkCount;

    /**
     * 1 is free movement with collisions and 2 is the three-tick grab; update skips both for any
     * other value.
     */
    public byte mode;
    /**
     * Enemy chosen by findTarget; update reads it only in mode 2, where it swaps positions with
     * it.
     */
    public Enemy target;

    /**
     * Vertical facing for paint: -1 up, 0 level, 1 down. update and moveTowards recompute it on
     * each call from the vertical motion.
     */
    public int direction;
    /**
     * True during a jump arc; while it is set, performAction ignores damage and update skips
     * collisions except in the stomp window.
     */
    public boolean airborne;
    public boolean finished;
    /**
     * Vertical jump offset that paint divides by 1024 to get pixels; it goes negative while
     * rising, and the arc ends when it turns positive.
     */
    public long velocityAccum;
    /**
     * Added to velocityAccum each tick; negative values rise, and update adds 500 per tick while
     * airborne.
     */
    public long velocity;
    /**
     * Step of the scripted exit, written by updateDying; paint reads it in stage 2 to pick the
     * flapping frames.
     */
    public int phase;
    public int frameCounter;

    public int getSortY() {
        if ((super.dying && super.stage == 2)
                || super.stage == 3) {
            // Adds 1000 to the reported Y while dying in stage 2 and throughout stage 3; posY
            // itself is left unchanged.
            return super.posY + 1000;
        }
        return super.posY;
    }

    /**
     * Current wander point for the stage 1 exit; 0,0 together means no point has been picked yet.
     */
    public int targetX;
    public int targetY;

    /**
     * Restores the collision box (20 wide, 5 tall, bottom at posY), the speeds and the lives, then
     * applies the angel bonus from GameMidlet. Index 0 gives 6 lives, index 1 gives right 6 and
     * left -8, index 2 gives moveStep 11 and diagonalStep 8; any other index keeps the base
     * values. mode returns to 1, and the grab target and the blink are cleared.
     */
    public void reset() {
        super.boxLeft = -10;
        super.boxTop = -5;
        boxRight = 10;
        super.boxBottom = 0;
        super.active = true;



        moveStep = 8;
        leftSpeed = -6;
        rightSpeed = 4;
        diagonalRightSpeed = 2;
        diagonalLeftSpeed = -4;
        diagonalStep = 6;
        maxLives = 4;

        switch(GameMidlet.instance.angelIndex) {
            case 0:
                maxLives += 2;
                break;
            case 1:
                rightSpeed += 2;
                leftSpeed -= 2;
                break;
            case 2:
                moveStep += 3;
                diagonalStep += 2;
                break;
        }

        // Set after the switch so that the angel bonus to maxLives is included.
        lives = maxLives;


        mode = 1;
        target = null;
        blinking = false;
        blinkCount = 0;
        direction = 0;

    }

    /**
     * Event 10 starts a jump with velocity -8000 unless one is already under way, and event 2
     * drops a type 9 hazard. After that, unless airborne or blinking, any event counts as a hit.
     * So event 10 never costs a life, because the jump has just set airborne, while event 2 on the
     * ground costs one. Nothing happens once lives are gone or while dying.
     */
    public void performAction(byte event) {
        if (lives <= 0) {
            return;
        }
        if (super.dying) {
            return;
        }
        if (event == 10) {
            if (!airborne) {
                airborne = true;
                velocity = -8000;
            }
        }
        if (event == 2) {
            // Spawns a type 9 hazard at half the top offset, which is -2 with the offset of -5.
            Hazard h = new Hazard((byte) 9, posX, super.posY + super.boxTop / 2, 0, 0);
            h.baseY = 1000000;
            GameWorld.instance.addSprite(h);
        }
        if (airborne || blinking) {
            return;
        }
        // The invulnerable flag keeps lives unchanged, but the blink below still starts.
        if (!GameMidlet.instance.invulnerable)
        {
            lives--;
        }
        // On the fatal hit a type 3 hazard is left at the hero's spot and state 4 is entered; dead
        // is set before setState, which keeps it only for state 4.
        if (lives <= 0) {
            Hazard h = new Hazard((byte) 3, posX, super.posY, 0, 0);

            // animRow uses the same index-to-row mapping as animTable in paint.
            switch(GameMidlet.instance.angelIndex) {
                case 0:
                    h.animRow = 1;
                    break;
                case 1:
                    h.animRow = 0;
                    break;
                case 2:
                    h.animRow = 2;
                    break;
            }
            GameWorld.instance.addSprite(h);
            dead = true;
            setState((byte) 4);
        }
        // These come after setState, which clears them, so the fatal hit also blinks.
        blinking = true;
        hitFlag = true;
    }

    /**
     * Moves up to 3 pixels per axis toward (tx, ty) and returns true once both coordinates match.
     * Both x checks can fire in one call: from x 30 toward 31 the hero goes to 33 and back to 30,
     * and only the snap below lands it on 31. direction reflects the vertical move alone.
     */
    public boolean moveTowards(int tx, int ty) {
        final int step = 3;
        direction = 0;
        if (posX < tx) {
            posX += step;
        }
        if (posX > tx) {
            posX -= step;
        }
        if (super.posY < ty) {
            super.posY += step;
            direction = 1;
        }
        if (super.posY > ty) {
            super.posY -= step;
            direction = -1;
        }
        if (Math.abs(posX - tx) < step) {
            posX = tx;
        }
        if (Math.abs(super.posY - ty) < step) {
            super.posY = ty;
        }
        if (posX == tx && super.posY == ty) {
            return true;
        }
        return false;
    }

    /**
     * Passes the state on, then ends any blink and hit display; dead survives only a change to
     * state 4.
     */
    public void setState(byte state) {
        super.setState(state);
        blinking = false;
        hitFlag = false;
        if (state != 4) {
            dead = false;
        }
    }

    /**
     * Overlap test using the hero's box grown by 5 pixels on every side. update uses it only for
     * stomps, so a stomp reaches farther than a plain touch. It is never true against the hero
     * itself.
     */
    private boolean collides(Sprite other) {
        if (other == this) {
            return false;
        }
        final int pad = 5;
        return Sprite.overlaps(posX + super.boxLeft - pad, super.posY +
                super.boxTop - pad, posX + boxRight + pad, super.posY +
                super.boxBottom + pad, other.posX + other.boxLeft,
                other.posY + other.boxTop, other.posX + other.boxRight,
                other.posY + other.boxBottom);
    }

    /**
     * Runs the scripted exit for the current stage. Stage 1 wanders and then flies off to the
     * right. Stages 2 and 3 walk to a spot, hop and leave, branching on the world's progress
     * counter while writing phase. Stage 4 slides left. The walking steps refill lives and cancel
     * any jump.
     */
    public void updateDying() {
        switch(super.stage) {
            case 1:
                lives = maxLives;
                velocityAccum = 0;
                airborne = false;
                frameCounter++;
                mode = 1;
                // During ticks 15 to 45 the hero wanders between random points; before and after
                // that window it settles to y 84 and drifts right 3 pixels per tick.
                if (frameCounter >= 15 && frameCounter <= 45) {
                    // Picks the first point, and a new one each time the current point is reached:
                    // x is 63 plus randomInt(63), y is 50 plus randomInt(60).
                    if (targetX == 0 && targetY == 0) {
                        targetX = GameMidlet.randomInt(63) + 63;
                        targetY = GameMidlet.randomInt(60) + 50;
                    }
                    if (moveTowards(targetX, targetY)) {
                        targetX = GameMidlet.randomInt(63) + 63;
                        targetY = GameMidlet.randomInt(60) + 50;
                    }
                } else {
                    // Eases y toward 84 by 3 per tick, clamping so it never overshoots.
                    int restY = 84;
                    if (super.posY < restY) {
                        super.posY += 3;
                        if (super.posY > restY) {
                            super.posY = restY;
                        }
                    }
                    if (super.posY > restY) {
                        super.posY -= 3;
                        if (super.posY < restY) {
                            super.posY = restY;
                        }
                    }
                    posX += 3;
                    // With the box's left offset of -10, this holds once posX is above 137.
                    if (posX + super.boxLeft > 127) {
                        finished = true;
                    }
                }
                break;
            case 2:
                switch(GameWorld.instance.progress) {
                    case 0:
                        lives = maxLives;
                        mode = 1;
                        velocityAccum = 0;
                        airborne = false;
                        // Walks to (33, 94); frameCounter stays 0 until the next step starts
                        // counting.
                        if (moveTowards(33, 94)) {
                            phase = 1;
                        }
                        frameCounter = 0;
                        break;
                    case 1:
                        frameCounter++;
                        // After 14 ticks of this step a hop starts with velocity -3072.
                        if (frameCounter > 13) {
                            phase = 2;
                            airborne = true;
                            velocityAccum = 0;
                            velocity = -3072;
                            frameCounter = 0;
                        }
                        break;
                    case 2:
                        frameCounter++;
                        // velocity rises by 256 per tick from -3072, so it first turns positive on
                        // the 13th tick. velocityAccum, summed over this step and the next, first
                        // exceeds 0 on the 24th tick, and the hero moves 2 pixels right on every
                        // tick.
                        velocity += 256;
                        velocityAccum += velocity;
                        posX += 2;
                        if (velocity > 0) {
                            phase = 3;
                        }
                        break;
                    case 3:
                        frameCounter++;
                        velocity += 256;
                        velocityAccum += velocity;
                        posX += 2;
                        // Landing ends the hop and resets the jump values before the hazards are
                        // changed.
                        if (velocityAccum > 0) {
                            phase = 4;
                            velocity = 0;
                            velocityAccum = 0;
                            airborne = false;
                            // On landing, every type 4 hazard is expired and every type 6 hazard
                            // is lifted.
                            Vector sprites = GameWorld.instance
                                    .sprites;
                            for (int i = 0; i < sprites.size(); i++) {
                                Sprite s = (Sprite) sprites.elementAt(i);
                                if (s.isHazard) {
                                    Hazard h = (Hazard) s;
                                    if (h.type == 4) {
                                        h.expired = true;
                                    }
                                    if (h.type == 6) {
                                        h.lifted = true;
                                    }
                                }
                            }
                        }
                        break;
                    // Step 4 only advances phase; step 5 marks the hero finished and removed.
                    case 4:
                        phase = 5;
                        break;
                    case 5:
                        finished = true;
                        super.removed = true;
                        break;
                }
                break;
            case 3:
                switch(GameWorld.instance.progress) {
                    case 0:
                        lives = maxLives;
                        velocityAccum = 0;
                        mode = 1;
                        airborne = false;
                        // The same walk as in stage 2, to (31, 94).
                        if (moveTowards(31, 94)) {
                            phase = 1;
                        }
                        frameCounter = 0;
                        break;
                    case 1:
                        frameCounter++;
                        // The hop here waits 17 ticks and starts at -2560. At 256 per tick it
                        // turns positive on the 11th tick and ends on the 20th, while y moves 2 up
                        // per tick in the rising step and 2 down per tick in the falling one.
                        if (frameCounter > 16) {
                            phase = 2;
                            airborne = true;
                            velocityAccum = 0;
                            velocity = -2560;
                            break;
                        }
                        break;
                    case 2:
                        velocity += 256;
                        velocityAccum += velocity;
                        super.posY -= 2;
                        if (velocity > 0) {
                            phase = 3;
                        }
                        break;
                    case 3:
                        velocity += 256;
                        velocityAccum += velocity;
                        super.posY += 2;
                        if (velocityAccum > 0) {
                            frameCounter = 0;
                            phase = 4;
                            airborne = false;
                            velocityAccum = 0;
                        }
                        break;
                    case 4:
                        posX += 12;
                        // turretsFrozen is set on every tick of the run to the right, and the hero
                        // is removed once x passes 147.
                        GameWorld.instance.turretsFrozen = true;
                        if (posX > 147) {
                            phase = 5;
                            super.removed = true;
                            finished = true;
                        }
                        break;
                }
                break;
            case 4:
                posX -= 6;
                if (posX < -20) {
                    super.removed = true;
                }
                break;
        }
    }

    /**
     * One tick of player control. It reads keys into dx and dy, advances the jump arc, then either
     * moves, clamps and resolves collisions in mode 1 or counts down the grab in mode 2; the blink
     * timer runs last. Only one value per axis survives: down overrides up and right overrides
     * left, because they are checked later.
     */
    public synchronized void update() {
        markTick++;
        // The start position is kept so that a collision can rewind the move before the rebound.
        int startX = posX;
        int startY = super.posY;
        int dx = 0, dy = 0;
        direction = 0;
        // Marks that some key was held this tick; only then can touching an enemy start a grab.
        int inputFlag = 0;
        // Each held key is consumed through consumeKey; game actions take precedence over number keys
        if (GameWorld.instance.upState != 0) {
            GameWorld.instance.upState = GameWorld.consumeKey(GameWorld.instance.upState);
            dy = -moveStep;
            direction = -1;
            inputFlag = 1;
        } else if (GameWorld.instance.key2State != 0) {
            GameWorld.instance.key2State = GameWorld.consumeKey(GameWorld.instance.key2State);
            dy = -moveStep;
            direction = -1;
            inputFlag = 1;
        }
        if (GameWorld.instance.downState != 0) {
            GameWorld.instance.downState = GameWorld.consumeKey(GameWorld.instance.downState);
            dy = moveStep;
            direction = 1;
            inputFlag = 1;
        } else if (GameWorld.instance.key8State != 0) {
            GameWorld.instance.key8State = GameWorld.consumeKey(GameWorld.instance.key8State);
            dy = moveStep;
            direction = 1;
            inputFlag = 1;
        }
        if (GameWorld.instance.leftState != 0) {
            GameWorld.instance.leftState = GameWorld.consumeKey(GameWorld.instance.leftState);
            dx = leftSpeed;
            inputFlag = 1;
        } else if (GameWorld.instance.key4State != 0) {
            GameWorld.instance.key4State = GameWorld.consumeKey(GameWorld.instance.key4State);
            dx = leftSpeed;
            inputFlag = 1;
        }
        if (GameWorld.instance.rightState != 0) {
            GameWorld.instance.rightState = GameWorld.consumeKey(GameWorld.instance.rightState);
            dx = rightSpeed;
            inputFlag = 1;
        } else if (GameWorld.instance.key6State != 0) {
            GameWorld.instance.key6State = GameWorld.consumeKey(GameWorld.instance.key6State);
            dx = rightSpeed;
            inputFlag = 1;
        }
        // The four diagonal keys come after the single directions, so each one overrides any dx
        // and dy set above.
        if (GameWorld.instance.key1State != 0) {
            GameWorld.instance.key1State = GameWorld.consumeKey(GameWorld.instance.key1State);
            dx = diagonalLeftSpeed;
            dy = -diagonalStep;
            inputFlag = 1;
            direction = -1;
        }
        if (GameWorld.instance.key3State != 0) {
            GameWorld.instance.key3State = GameWorld.consumeKey(GameWorld.instance.key3State);
            dx = diagonalRightSpeed;
            dy = -diagonalStep;
            inputFlag = 1;
            direction = -1;
        }
        if (GameWorld.instance.key7State != 0) {
            GameWorld.instance.key7State = GameWorld.consumeKey(GameWorld.instance.key7State);
            dx = diagonalLeftSpeed;
            dy = diagonalStep;
            inputFlag = 1;
            direction = 1;
        }
        if (GameWorld.instance.key9State != 0) {
            GameWorld.instance.key9State = GameWorld.consumeKey(GameWorld.instance.key9State);
            dx = diagonalRightSpeed;
            dy = diagonalStep;
            inputFlag = 1;
            direction = 1;
        }
        // Gravity is 500 per tick. From a jump at -8000 with velocityAccum at 0, velocityAccum is
        // back at 0 after 31 ticks and turns positive on the 32nd, which lands the hero and starts
        // a landing blink. The peak of -60000, at ticks 15 and 16, paints as 58 pixels up.
        if (airborne) {
            velocity += 500;
            velocityAccum += velocity;
            if (velocityAccum > 0) {
                velocityAccum = 0;
                airborne = false;
                blinking = true;
                blinkCount = 0;
            }
        }
        switch (mode) {
            case 1:
                posX += dx;
                super.posY += dy;
                // Clamps to the play area, x 0 to 127 and y 50 to 118; the rebound below uses the
                // same bounds.
                if (posX < 0) {
                    posX = 0;
                } else if (posX > 127) {
                    posX = 127;
                }
                if (super.posY < 50) {
                    super.posY = 50;
                } else if (super.posY > 118) {
                    super.posY = 118;
                }
                Vector sprites = GameWorld.instance.sprites;
                // A stomp needs the late part of the descent: velocity positive and velocityAccum
                // above -5000. From a -8000 jump that starts at velocityAccum 0, that is only the
                // tick where velocityAccum is back at 0, one tick before landing. Every other
                // airborne tick skips collisions entirely.
                int stomping = airborne
                        && velocityAccum > -5000 && velocity > 0 ? 1 : 0;
                if (airborne && stomping == 0) {
                    break;
                }
                for (int i = 0; i < sprites.size(); i++) {
                    Sprite sprite = (Sprite) sprites.elementAt(i);
                    if (sprite.active) {
                        if (touches(sprite) || stomping != 0 &&
                                collides(sprite)) {
                            // Submerged type 5 sprites and all type 6 sprites are passed over even
                            // when touching.
                            int hittable = 1;
                            if (sprite.type == 5 && ((Opponent) sprite).submerged) {
                                hittable = 0;
                            }
                            if (sprite.type == 6) {
                                hittable = 0;
                            }
                            if (hittable != 0) {
                                // Only a move into a type 2, 3, 4 or 8 enemy that can be grabbed
                                // looks for a grab target.
                                if (inputFlag != 0) {
                                    switch (sprite.type) {
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 8:
                                            if (((Enemy) sprite).canBeGrabbed()) {
                                                findTarget();
                                            }
                                    }
                                }
                                // A stomp sends action 12 and a plain touch sends action 1; the
                                // receiving sprite decides what each one does.
                                if (stomping != 0) {
                                    sprite.performAction((byte) 12);
                                } else {
                                    sprite.performAction((byte) 1);
                                }
                                // Types 9 and 10 take the action without stopping or bouncing the
                                // hero.
                                if (sprite.type != 10 && sprite.type != 9) {
                                    // Step back from the start position until just touching
                                    posX = startX;
                                    super.posY = startY;
                                    // Probes up to six one-pixel steps from the start along the
                                    // signs of dx and dy, stopping at the last spot that did not
                                    // touch. Each probe also grows dx and dy by one in their own
                                    // direction, and the push and rebound below use the grown
                                    // values.
                                    for (int test = 0; test < 6; test++) {
                                        int testX = posX;
                                        int testY = super.posY;
                                        if (dx != 0) {
                                            int sx = dx / Math.abs(dx);
                                            posX += sx;
                                            dx += sx;
                                        }
                                        if (dy != 0) {
                                            int sy = dy / Math.abs(dy);
                                            super.posY += sy;
                                            dy += sy;
                                        }
                                        if (touches(sprite)) {
                                            posX = testX;
                                            super.posY = testY;
                                            test = 6;
                                        }
                                    }
                                    // The sprite is shifted by half of dx and dy against their
                                    // direction, unless it is a submerged type 5 or a type 7.
                                    // Example: moving right at 4 and touching on the first probe,
                                    // dx has grown to 5, the sprite moves 2 left, and dx becomes
                                    // -2, so the hero rebounds 2 left.
                                    if (sprite.type != 5 || !((Opponent) sprite).submerged) {
                                        if (sprite.type != 7) {
                                            sprite.posX -= dx / 2;
                                            sprite.posY -= dy / 2;
                                        }
                                    }
                                    dx = -dx / 2;
                                    dy = -dy / 2;
                                    posX += dx;
                                    super.posY += dy;
                                    // If the rebound would leave the play area, the hero is
                                    // clamped and the sprite is moved by the full rebound in the
                                    // opposite direction.
                                    if (posX < 0) {
                                        posX = 0;
                                        sprite.posX -= dx;
                                    } else if (posX > 127) {
                                        posX = 127;
                                        sprite.posX -= dx;
                                    }
                                    if (super.posY < 50) {
                                        super.posY = 50;
                                        sprite.posY -= dy;
                                    } else if (super.posY > 118) {
                                        super.posY = 118;
                                        sprite.posY -= dy;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 2:
                if (grabTimer == 3) {
                    // Swap places with the grabbed enemy
                    int tx = posX;
                    int ty = super.posY;
                    posX = target.posX;
                    super.posY = target.posY;
                    target.posX = tx;
                    target.posY = ty;
                    // On the first grab tick only, the swapped enemy gets stateTime 30, and lives
                    // are refilled and a fresh blink starts.
                    target.stateTime = 30;
                    lives = maxLives;
                    blinking = true;
                    blinkCount = 0;
                }
                // grabTimer drops from 3 to 0 over three ticks, then free movement resumes.
                if (--grabTimer <= 0) {
                    mode = 1;
                    break;
                }
                break;
        }
        // The blink lasts 13 ticks: blinkCount counts 1 to 13 and then resets.
        if (blinking) {
            blinkCount++;
            if (blinkCount > 12) {
                blinking = false;
                blinkCount = 0;
            }
        }
    }

    /**
     * Chooses the nearest active type 2, 4 or 8 enemy in STATE_DRIFTING by Manhattan distance, and
     * starts a grab if it is under 28 pixels away. The breaks leave only the switch, so the scan
     * covers every sprite, and on a tie the earlier sprite is kept. Example: enemies at distances
     * 30 and 20 give the second one and mode 2, while a nearest enemy at 28 starts nothing.
     */
    private void findTarget() {
        Vector sprites = GameWorld.instance.sprites;
        Enemy best = null;
        int bestDistance = 0;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            if (sprite.active && sprite != this) {
                switch (sprite.type) {
                    case 2:
                    case 4:
                    case 8:
                        Enemy enemy = (Enemy) sprite;
                        if (enemy.state == Enemy.STATE_DRIFTING) {
                            int distance = Math.abs(posX - sprite.posX) + Math.abs(super.posY - sprite.posY);
                            if (best == null) {
                                best = enemy;
                                bestDistance = distance;
                                break;
                            }
                            if (distance < bestDistance) {
                                best = enemy;
                                bestDistance = distance;
                                break;
                            }
                        }
                        break;
                }
            }
        }
        if (best != null && bestDistance < 28) {
            target = best;
            mode = 2;
            // grabX starts at the target so that the wing in paint can ease from there back to the
            // hero.
            grabX = target.posX;
            grabTimer = 3;
        }
    }

    /**
     * Draws the hero and wing with frames picked from the facing, the hit, the jump, the grab and
     * the stage, in that order, with later checks overriding earlier picks. Nothing is drawn once
     * finished. It also writes direction and hitFlag and moves grabX, so each call changes state
     * that the next call reads.
     */
    public void paint(Graphics g) {
        if (finished) {
            return;
        }
        int frame = 0;
        int x = posX;
        int y = super.posY;
        short wingFrame = 0;
        int wingX = posX;
        int wingY = super.posY;
        // Dying forces the level pose unless the blink below changes it again.
        if (super.dying) {
            direction = 0;
        }
        // The blink turns the facing through 0, 1, 0, -1 as blinkCount%4 goes 0, 1, 2, 3.
        if (blinking) {
            int phase = blinkCount % 4;
            if (phase == 2) {
                direction = 0;
            } else if (phase == 3) {
                direction = -1;
            } else {
                direction = phase;
            }
        }
        // Body frames 10, 11 and 12 are for down, level and up; the wing frame also depends on the
        // angel index and stays 0 for any other index.
        switch (direction) {
            case 1:
                frame = 10;
                switch(GameMidlet.instance.angelIndex) {
                    case 0:
                        wingFrame = 14;
                        break;
                    case 1:
                        wingFrame = 70;
                        break;
                    case 2:
                        wingFrame = 60;
                        break;
                }
                break;
            case 0:
                frame = 11;
                switch(GameMidlet.instance.angelIndex) {
                    case 0:
                        wingFrame = 15;
                        break;
                    case 1:
                        wingFrame = 81;
                        break;
                    case 2:
                        wingFrame = 54;
                        break;
                }
                break;
            case -1:
                frame = 12;
                switch(GameMidlet.instance.angelIndex) {
                    case 0:
                        wingFrame = 27;
                        break;
                    case 1:
                        wingFrame = 83;
                        break;
                    case 2:
                        wingFrame = 64;
                        break;
                }
                break;
        }
        // Hit wing frames come from the angel's row (rows 1, 0, 2 for indexes 0, 1, 2) at column
        // blinkCount / 2. hitFlag clears once blinkCount passes 2, so with one paint per tick only
        // columns 0 and 1 are read.
        if (hitFlag) {
            frame = 11;
            switch(GameMidlet.instance.angelIndex) {
                case 0:
                    wingFrame = GameWorld.instance.assets.animTable[1][blinkCount / 2];
                    break;
                case 1:
                    wingFrame = GameWorld.instance.assets.animTable[0][blinkCount / 2];
                    break;
                case 2:
                    wingFrame = GameWorld.instance.assets.animTable[2][blinkCount / 2];
                    break;
            }
            if (blinkCount > 2) {
                hitFlag = false;
            }
        }
        // The wing sits 2 pixels left of and 7 above the body; a jump moves it 2 further left and
        // 1 back down.
        wingX -= 2;

        wingY -= 7;
        // Body and wing are raised by velocityAccum / 1024; stage 2 adds a further offset in the
        // same direction to both.
        if (airborne) {
            y += velocityAccum / 1024;
            wingY += velocityAccum / 1024;
            if (super.stage == 2) {
                y += velocityAccum / 700;
                wingY += velocityAccum / 2048;
            }

            wingY++;
            wingX -= 2;
            // A frame centred on posX, 4 pixels above posY, is drawn: 104 near the ground
            // (velocityAccum above -5000) and 110 otherwise.
            int splash = 110;
            if (velocityAccum > -5000) {
                splash = 104;
            }
            GameWorld.instance.assets.drawFrame(g, (short) splash, posX -
                    GameWorld.instance.assets.frameWidth((short) splash) / 2,
                    super.posY - 4, false);
            // Frame 7 while falling and 6 while rising, replacing the facing frame.
            if (velocity > 0) {
                frame = 7;
            } else {
                frame = 6;
            }
        }
        // While grabbing, the wing frame is fixed per angel and eases halfway toward posX on each
        // call: from 80 with posX 60 it goes to 70, then 65. It also rises 3 pixels for each tick
        // the grab has run.
        if (mode == 2) {
            switch (GameMidlet.instance.angelIndex) {
                case 0:
                    wingFrame = 19;
                    break;
                case 1:
                    wingFrame = 87;
                    break;
                case 2:
                    wingFrame = 56;
                    break;
            }
            grabX = (posX + grabX) / 2;
            wingX = grabX;
            wingY -= 3 * (3 - grabTimer);
        }
        // A dead hero is drawn as frame 8 only, with no wing or marks.
        if (dead) {
            GameWorld.instance.assets.drawFrame(g, (short) 8, x, y, true);
        } else {
            switch (super.stage) {
                case 2:
                    // During the stage 2 hop steps the wing flaps by frameCounter / 10, capped at
                    // 2. Counts 0 to 9 use the grab frames, 10 to 19 use column 1 of the angel's
                    // row, and 20 and up use a fixed frame.
                    if (phase >= 2 && phase <= 3) {
                        int wingToggle = frameCounter / 10;
                        if (wingToggle > 2) {
                            wingToggle = 2;
                        }
                        switch (wingToggle) {
                            case 1:
                                switch(GameMidlet.instance.angelIndex) {
                                    case 0:
                                        wingFrame = GameWorld.instance.assets.animTable[1][1];
                                        break;
                                    case 1:
                                        wingFrame = GameWorld.instance.assets.animTable[0][1];
                                        break;
                                    case 2:
                                        wingFrame = GameWorld.instance.assets.animTable[2][1];
                                        break;
                                }
                                break;
                            default:
                                switch (GameMidlet.instance.angelIndex) {
                                    case 0:
                                        wingFrame = 23;
                                        break;
                                    case 1:
                                        wingFrame = 73;
                                        break;
                                    case 2:
                                        wingFrame = 62;
                                        break;
                                }
                                break;
                            case 0:
                                switch(GameMidlet.instance.angelIndex) {
                                    case 0:
                                        wingFrame = 19;
                                        break;
                                    case 1:
                                        wingFrame = 87;
                                        break;
                                    case 2:
                                        wingFrame = 56;
                                        break;
                                }
                                break;
                        }
                        GameWorld.instance.assets.drawFrame(g, wingFrame, wingX,
                                wingY, true);
                        // The body is drawn only while velocity is 0 or negative, as frame 8 once
                        // frameCounter passes 7 and as the normal frame before that.
                        if (velocity <= 0) {
                            if (frameCounter > 7) {
                                GameWorld.instance.assets.drawFrame(g, (short) 8, x, y,
                                        true);
                            } else {
                                GameWorld.instance.assets.drawFrame(g, (short) frame, x,
                                        y, true);
                            }
                        }
                    } else {
                        GameWorld.instance.assets.drawFrame(g, (short) frame, x, y, true);
                        GameWorld.instance.assets.drawFrame(g, wingFrame, wingX,
                                wingY, true);
                    }
                    break;
                default:
                    GameWorld.instance.assets.drawFrame(g, (short) frame, x, y, true);
                    GameWorld.instance.assets.drawFrame(g, wingFrame, wingX, wingY,
                            true);
                    // Damage marks alternate between two frames as lives run low
                    int firstMark = 26;
                    int secondMark = 108;
                    // The two mark frames swap every 2 ticks of markTick.
                    if (markTick / 2 % 2 == 0) {
                        firstMark = 108;
                        secondMark = 26;
                    }
                    // The first mark appears once any life is lost, the second once lives fall
                    // below half. With 4 lives, 3 or 2 lives show one mark and 1 life shows both,
                    // since the integer half is 2.
                    if (lives < maxLives / 2) {
                        GameWorld.instance.assets.drawFrame(g, (short) secondMark,
                                wingX - 1, wingY + 5, true);
                    }
                    if (lives < maxLives) {
                        GameWorld.instance.assets.drawFrame(g, (short) firstMark,
                                wingX + 7, wingY + 3, true);
                    }
                    break;
            }
        }
    }

}
