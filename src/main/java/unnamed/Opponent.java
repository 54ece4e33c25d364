/*
 * Runs one of three boss enemies, chosen by type 5, 6 or 7. setup fixes each type's hit box, start
 * position, hit count and sprite sheet. Each tick, update runs that type's movement step and then
 * its attack or collision step, and paint draws the matching layers from the chosen sheet and from
 * GameWorld.instance.assets. performAction turns numeric keys from other sprites into hurt flashes
 * and lost hits; reaching zero hits adds 1000 to the score and calls
 * GameWorld.instance.beginPhase. Fields such as timer, counter, attacking, charging, animTick and
 * frameTick are shared by the code of more than one type.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Boss sprite for types 5, 6 and 7. setup() picks the type, and update() and paint() dispatch on
 * it. updateDying() runs scripted sequences keyed on stage instead.
 */
public class Opponent extends Sprite {
   // Type 7 boss mode and animation state
   private byte mode;
   /**
    * Type 7 ticks spent in mode 3; reaching 10 returns it to mode 1.
    */
   private int subTimer;
   /**
    * Type 7 idle ticks between shots: 20 on difficulty 0, otherwise 12.
    */
   private int cycle;
   /**
    * Counts up to 7 in renderType7 and is reset to 0 after each shot. Below 7 the turret is drawn
    * with frame 45, and from 7 on with frame 43.
    */
   private int frameIndex;
   /**
    * Cleared when key 5 hits a type 7 that is not variant 2. This stops both its shots and the
    * drawing of its turret.
    */
   private boolean gunActive;

   // Type 6 boss phase state
   private byte state;
   /**
    * Type 6 ticks in state 2; at 120, variants 1 and 2 move to state 3.
    */
   private int stateTimer;
   /**
    * Variant 2 type 6 ticks since setup, compared with timeout (500 or 700).
    */
   private int elapsed;
   private int timeout;
   /**
    * Toggled once per tick. Frame 4 is drawn only while it is set, and in state 4 frame 6 only
    * while it is clear.
    */
   private boolean flip;
   /**
    * Counts the sparks spawned while sinking in stage 2. renderType6 shifts the ground frame left
    * and down by this many pixels.
    */
   private int spawned;
   /**
    * Lift above posY. The body frames are drawn at posY - height.
    */
   private int height;

   // Type 5 boss movement and dive attack state
   private int timer;
   /**
    * True during a dive. While set, keys are ignored, collisions are skipped and the dive frames
    * are drawn.
    */
   public boolean submerged;
   /**
    * Vertical displacement in 1/1024 pixel units; renderType5 divides it by 1024 to get pixels.
    */
   private long offset;
   /**
    * Grows by 256 each tick of a dive. From -4096, offset = 128k(k-31) after k ticks: it sinks to
    * -30 pixels near tick 16 and turns positive on tick 32.
    */
   private long velocity;
   /**
    * For type 5, set by key 10 and cleared by checkHit. For types 6 and 7, set by the idle timer
    * and cleared when the bomb is thrown.
    */
   private boolean attacking;
   /**
    * Type 5 sets it from tick 5 of a dive attack. Types 6 and 7 toggle it every 4 ticks while
    * winding up.
    */
   private boolean charging;
   /**
    * Ticks counter; frameTick / 2 alternates the damage marks every two ticks, and state 4 uses it
    * for every-other-tick sparks.
    */
   private short frameTick;
   /**
    * Windup ticks for types 6 and 7. The bomb is thrown on the 9th tick, when it exceeds 8.
    */
   private int counter;
   private int animTick;
   /**
    * Chase point set from a type 10 sprite. targetX moves 6 left on every chase tick.
    */
   private int targetX;
   private int targetY;
   /**
    * Movement waits while this is below 30. Both setup values start at or above 30, so patrol
    * begins at once; only surfacing resets it to 0, which gives a 30-tick pause.
    */
   private byte cooldown;
   /**
    * Patrol step: 2 sweeps right to x 80, 3 goes down-left to (10,108), 4 sweeps right again, 5
    * goes up-left to (10,60), 6 chases, and 7 returns to (10,60).
    */
   private byte movePhase;
   /**
    * -1 while posY is shrinking, 1 while it grows, 0 when level. It selects the type 5 body and
    * shadow frames.
    */
   private int dir;

   // Hurt flash state
   private boolean hurt;
   /**
    * Ticks of the current hurt flash; the flash clears when this reaches 5.
    */
   private int hurtTicks;

   // Boss life and sprite sheet
   private int hitsLeft;
   private int hitsMax;
   /**
    * Assigned only by setup for types 5, 6 and 7.
    */
   private SpriteSheet frames;
   /**
    * Set at the end of the stage 3 sequence; after that, paint draws nothing.
    */
   private boolean dead;

   // Scripted sequence state
   private int tick;
   /**
    * Set by updateDying. renderType5 reads it in stage 3 to choose its drawing.
    */
   public int phase;
   /**
    * Counts ticks in progress 1 of stage 3. Once it passes 16, the dive values are loaded.
    */
   public int subStage;
   /**
    * Horizontal shift for the type 5 shadow and the surface frame. It grows 3 pixels per rising
    * tick in stage 3.
    */
   public int offsetX;

   /**
    * Type 6 variant decides whether it leaves state 2 and whether its timeout applies. Type 7
    * variant 2 makes key 5 cost hits instead of disabling the gun.
    */
   private byte variant;

   /**
    * hitsLeft and hitsMax default to 10 here. Type 6 never overrides them, so getHealth() always
    * has a non-zero divisor.
    */
   public Opponent() {
      boxLeft = 0;
      boxRight = 0;
      boxTop = 0;
      boxBottom = 0;
      hurt = false;
      tick = 0;
      hitsLeft = 10;
      hitsMax = 10;
      // setup sets this to 0 for type 7, so that type first drives in before tracking.
      mode = 1;
      subTimer = 0;
      // Keeps the boss in collision scans that skip inactive sprites.
      super.active = true;
   }

   /**
    * Any difficulty other than 0 takes the harder values. Types outside 5 to 7 keep the
    * constructor defaults and have no sprite sheet.
    */
   public void setup(byte theKind, byte theVariant, byte theDifficulty) {
      type = theKind;
      variant = theVariant;

      switch (type) {
      case 5: {
         // Starting at x -10 and moving 6 pixels per tick, the first sweep reaches x 80 on tick
         // 15.
         movePhase = 2;

         boxLeft = -10;
         boxTop = -5;
         boxRight = 10;
         boxBottom = 0;

         posX = -10;
         posY = 60;

         dir = 0;

         if (theDifficulty == 0) {
            hitsLeft = 2;
            hitsMax = 2;
            cooldown = 45;
         } else {
            hitsLeft = 3;
            hitsMax = 3;
            cooldown = 30;
         }

         frames = GameWorld.instance.uziBoss;

         break;
      }
      case 6: {
         boxLeft = 0;
         boxRight = 0;
         boxTop = 0;
         boxBottom = 0;

         // State 1 brings this to 30 one step per tick before tracking starts.
         height = 40;

         // State 1 moves it 2 pixels per tick to x 15, which takes 53 ticks.
         posX = -90;
         posY = 55;

         flip = true;

         state = 1;

         if (theDifficulty == 0) {
            // Only read when variant is 2.
            timeout = 500;
         } else {
            timeout = 700;
         }

         frames = GameWorld.instance.helicopter;

         elapsed = 0;
         break;
      }
      case 7: {
         // Mode 0 moves it 1 pixel per tick from -50 to -17, which takes 33 ticks.
         mode = 0;

         boxLeft = 0;
         boxRight = 37;
         boxTop = -25;
         boxBottom = 0;

         posX = -50;
         posY = 60;

         if (theDifficulty == 0) {
            hitsLeft = 6;
            hitsMax = 6;
            cycle = 20;
         } else {
            hitsLeft = 10;
            hitsMax = 10;
            cycle = 12;
         }

         frames = GameWorld.instance.vanBoss;

         gunActive = true;
         // 7 makes renderType7 draw the idle turret frame 43 from the first paint.
         frameIndex = 7;
         break;
      }
      default:
      }
   }

   /**
    * Movement runs before the attack step. This way checkHit and the animate methods see this
    * tick's position and dive state; types outside 5 to 7 do nothing.
    */
   public void update() {
      switch (type) {
      case 5:
         updateSwim();
         checkHit();
         break;
      case 6:
         updateType6();
         animateType6();
         break;
      case 7:
         updateType7();
         animateType7();
         break;
      }
   }

   public int getSortY() {
      if (type == 6) {
         // Type 6 ranks 500 above its own posY. It outranks plain-posY values as long as positions
         // differ by less than that.
         return posY + 500;
      }
      return posY;
   }

   /**
    * Steps each axis by speed toward (lx, ly), then snaps any axis that is closer than speed. For
    * example, posX 64, lx 66 and speed 3 overshoot to 67, then snap to 66. Returns true on
    * arrival.
    */
   public boolean moveTowards(int lx, int ly, int speed) {
      if (posX < lx) {
         posX += speed;
      }
      if (posX > lx) {
         posX -= speed;
      }
      if (posY < ly) {
         posY += speed;
      }
      if (posY > ly) {
         posY -= speed;
      }

      if (Math.abs(posX - lx) < speed) {
         posX = lx;
      }
      if (Math.abs(posY - ly) < speed) {
         posY = ly;
      }

      // Stage 2 also has to settle its height at 18 before it counts as arrived.
      if (super.stage == 2) {
         if (height < 18) {
            height++;
         }
         if (height > 18) {
            height--;
         }
         return (posX == lx && posY == ly && height == 18);
      }

      return posX == lx && posY == ly;
   }

   public void updateDying() {
      // The inherited stage picks the sequence. Stages 2 and 3 then advance on
      // GameWorld.instance.progress.
      switch (super.stage) {
      case 1:
         // A spark every 4th tick at the same point where type 7 places its hit spark.
         if (tick % 4 == 0) {
            Hazard lSpark = new Hazard((byte) 2, posX + 37, posY, 0, 0);
            lSpark.safe = true;
            GameWorld.instance.addSprite(lSpark);
         }
         tick++;

         // Drop a bomb one time in six
         if (GameMidlet.randomInt(6) == 0) {
            int landingX = GameMidlet.randomInt(127);
            int landingY = 50 + GameMidlet.randomInt(68);

            // Bomb from the current position and height toward the random landing spot; big is set
            // before it is added.
            Bomb lDrop = new Bomb(posX, posY, height, landingX, landingY, false);
            lDrop.big = true;
            GameWorld.instance.sprites.addElement(lDrop);
         }
         // Drifts 1 pixel left per tick.
         posX--;

         // Once tick passes 65, both this sprite and the hero are marked finished.
         if (tick > 65) {
            finished = true;
            ((Sprite) hero).finished = true;
         }
         break;
      case 2:
         switch (GameWorld.instance.progress) {
         case 0:
            // State 2 keeps renderType6 from drawing the frame used only in state 4.
            state = 2;

            // In stage 2, moveTowards also walks height to 18 before reporting arrival.
            if (moveTowards(66, 60, 3)) {
               phase = 3;
            }
            // Held at 0 until progress moves on, so the sparks of case 3 start on its first tick.
            tick = 0;
            break;
         case 1:
         case 2:
            phase = 3;
            break;
         case 3:
            // Every 4th tick, a spark up to 15 pixels off the body and 2 less height. Starting
            // from 18, the 9th spark at tick 32 brings height to 0.
            if (tick % 4 == 0) {
               int startX = posX + GameMidlet.randomInt(30) - 15;
               int startY = posY + GameMidlet.randomInt(30) - 15;

               Hazard lSpark = new Hazard((byte) 5, startX, startY - height + 20, 0, 0);
               GameWorld.instance.addSprite(lSpark);
               lSpark.baseY += 1000;

               height -= 2;

               // Each spark shifts the ground frame one more pixel in renderType6.
               spawned++;
            }
            if (height <= 0) {
               phase = 4;
            }
            tick++;
            break;
         case 4:
            phase = 5;
            break;
         case 5:
            finished = true;
            break;
         }
         // Toggled on every call in stage 2, whatever the progress value.
         flip = !flip;
         break;
      case 3:
         switch (GameWorld.instance.progress) {
         case 0: {
            // Outside stage 2, moveTowards checks position only.
            if (moveTowards(31, 74, 4)) {
               phase = 1;
            }
            tick = 0;
            subStage = 0;
            break;
         }
         case 1: {
            subStage++;
            if (subStage > 16) {
               phase = 2;

               // With +256 per tick, velocity turns positive on the 11th tick from -2560. offset =
               // 128k(k-19) turns positive on tick 20.
               offset = 0;
               velocity = -2560;
            }
            break;
         }
         case 2: {
            // Dive
            velocity += 256;
            offset += velocity;

            // Makes renderType5 draw the dive frames and the surface frame 104.
            submerged = true;

            if (velocity > 0) {
               phase = 3;
            }
            break;
         }
         case 3: {
            // Surface
            velocity += 256;
            offset += velocity;
            offsetX += 3;

            // On surfacing, the dive ends and a spark appears at the shifted x.
            if (offset > 0) {
               subStage = 0;
               phase = 4;
               submerged = false;
               offset = 0;

               Hazard lSpark = new Hazard((byte) 5, posX + offsetX, posY, 0, 0);
               lSpark.extended = true;
               GameWorld.instance.addSprite(lSpark);
            }
            break;
         }
         case 4: {
            phase = 5;
            break;
         }
         case 5:
            finished = true;
            dead = true;
            break;
         }
         break;
      default:
         break;
      }
   }

   public void paint(Graphics g) {
      if (dead) {
         return;
      }

      switch (type) {
      case 5:
         renderType5(g);
         break;
      case 6:
         renderType6(g);
         break;
      case 7:
         renderType7(g);
         break;
      }
   }

   /**
    * Dying bosses ignore all keys. Type 6 has no case here, so keys never damage it.
    */
   public void performAction(byte theKey) {
      // Keys are ignored while the inherited dying flag is set.
      if (dying) {
         return;
      }

      switch (type) {
      case 5:
         // While submerged, type 5 ignores every key, so it cannot be hit during a dive.
         if (submerged) {
            return;
         }
         // Key 10 starts a dive attack. It ends any flash, loads the 32-tick sink-and-rise arc,
         // and restarts the checkHit timer.
         if (theKey == 10) {
            hurt = false;
            hurtTicks = 0;
            submerged = true;
            velocity = -4096;
            timer = 0;
            attacking = true;
         } else if (theKey == 4) {
            hurt = true;
            hurtTicks = 0;
         } else if (theKey == 2) {
            hurt = true;
            hurtTicks = 0;

            hitsLeft--;
            if (hitsLeft == 0) {
               GameWorld.instance.score += 1000;
               GameWorld.instance.beginPhase();
            }
         } else if (theKey == 12 && !hurt) {
            hurt = true;
            hurtTicks = 0;

            hitsLeft--;
            if (hitsLeft == 0) {
               GameWorld.instance.score += 1000;
               GameWorld.instance.beginPhase();
            }
         }
         break;
      case 7:
         // The 5-tick flash makes type 7 ignore further keys until animateType7 clears it.
         if (hurt) {
            return;
         }
         // Any key starts a flash, including keys that cause nothing else.
         hurt = true;
         hurtTicks = 0;

         // Variant 2 loses a hit to key 5 and keeps its gun. The bonus check uses <= 0.
         if (variant == 2 && theKey == 5) {
            hitsLeft--;
            if (hitsLeft <= 0) {
               GameWorld.instance.score += 1000;

               GameWorld.instance.beginPhase();
            }

            Hazard lSpark = new Hazard((byte) 2, posX + 37, posY, 0, 0);
            GameWorld.instance.addSprite(lSpark);

            break;
         }

         // Other variants hit by key 5 switch to mode 2, which drifts left each tick. They launch
         // a missile from the turret at (posX + 32, posY + 7) and lose the gun.
         if (theKey == 5) {
            mode = 2;
            Hazard lMissile = new Hazard((byte) 3, posX + 12 + 20, posY + 12 - 35 + 30, 0, 0);
            lMissile.animRow = 4;
            GameWorld.instance.addSprite(lMissile);
            gunActive = false;

            Hazard lSpark = new Hazard((byte) 2, posX + 37, posY, 0, 0);
            GameWorld.instance.addSprite(lSpark);
         }
         break;
      }
   }

   /**
    * Remaining hits as a whole percent, rounded down by integer division. For example, 2 of 3 hits
    * gives 66.
    */
   public int getHealth() {
      return (hitsLeft * 100 / hitsMax);
   }

   // Type 5

   private void updateSwim() {
      // Saved to detect at the end whether this tick moved vertically.
      int lLastY = posY;

      if (submerged == false) {
         // Collisions

         int lSize = GameWorld.instance.sprites.size();

         for (int i = 0; i < lSize; i++) {
            Sprite lSprite = (Sprite) GameWorld.instance.sprites.elementAt(i);

            if (lSprite.active == false) {
               continue;
            }

            // An active type 10 sprite between 8 pixels ahead and x 127 becomes the chase target,
            // but only when no chase is already running.
            if (lSprite.type == 10 && movePhase != 6) {
               if (lSprite.posX > posX + 8 && lSprite.posX < 127) {
                  movePhase = 6;

                  targetX = lSprite.posX;
                  targetY = lSprite.posY;
               }
            } else if (lSprite.type == 1) {
               if (touches(lSprite)) {
                  lSprite.performAction((byte) 9);
               }
            } else if (lSprite.type == 2 || lSprite.type == 4 || lSprite.type == 3) {
               if (touches(lSprite)) {
                  lSprite.performAction((byte) 9);
               }
            }
         }

         // Movement

         if (cooldown < 30) {
            cooldown++;
         } else {
            // Patrol cycles through cases 2, 3, 4 and 5 back to 2. A chase (6) ends in 7, which
            // returns to 2.
            switch (movePhase) {
            case 1: {
               if (posX < 10) {
                  posX += 6;
                  dir = 0;
               } else {
                  movePhase = 2;
               }
               break;
            }
            case 2: {
               if (posX >= 80) {
                  movePhase = 3;
               } else {
                  posX += 6;
                  dir = 0;
                  if (posX > 80) {
                     posX = 80;
                  }
               }
               break;
            }
            case 3: {
               if (posX <= 10 && posY >= 108) {
                  posX = 11;
                  movePhase = 4;
               } else {
                  if (posX > 10) {
                     posX -= 3;
                  }
                  if (posY < 108) {
                     posY += 2;
                     dir = 1;
                  } else {
                     dir = 0;
                  }

                  if (posX < 10) {
                     posX = 10;
                  }
                  if (posY > 108) {
                     posY = 108;
                  }
               }
               break;
            }
            case 4: {
               if (posX >= 80) {
                  movePhase = 5;
               } else {
                  posX += 6;
                  dir = 0;
                  if (posX > 80) {
                     posX = 80;
                  }
               }
               break;
            }
            case 5: {
               if (posX <= 10 && posY <= 60) {
                  movePhase = 2;
               } else {
                  if (posX > 10) {
                     posX -= 3;
                  }
                  if (posY > 60) {
                     posY -= 2;
                     dir = -1;
                  } else {
                     dir = 0;
                  }

                  if (posX < 10) {
                     posX = 10;
                  }
                  if (posY < 60) {
                     posY = 60;
                  }

               }
               break;
            }
            case 6: {
               // Follow the target
               targetX -= 6;

               if (posX < targetX - 10) {
                  posX += 3;
                  dir = 0;

                  if (posX > targetX - 10) {
                     posX = targetX - 10;
                  }
               }

               if (posY < targetY) {
                  posY += 2;
                  dir = 1;

                  if (posY > targetY) {
                     posY = targetY;
                  }
               } else if (posY > targetY) {
                  posY -= 2;
                  dir = -1;

                  if (posY < targetY) {
                     posY = targetY;
                  }
               }

               if (posX > targetX) {
                  movePhase = 7;
               }
               break;
            }
            // Walks back to (10,60) at 3 pixels across and 2 pixels down or up per tick.
            case 7: {
               // Return to the start position

               if (posX == 10 && posY == 60) {
                  movePhase = 2;
               } else {
                  if (posX < 10) {
                     posX += 3;

                     if (posX > 10) {
                        posX = 10;
                     }
                  } else if (posX > 10) {
                     posX -= 3;

                     if (posX < 10) {
                        posX = 10;
                     }
                  }
                  if (posY < 60) {
                     posY += 2;
                     dir = 1;

                     if (posY > 60) {
                        posY = 60;
                     }
                  } else if (posY > 60) {
                     posY -= 2;
                     dir = -1;

                     if (posY < 60) {
                        posY = 60;
                     }
                  }

               }
               break;
            }
            }
         }

      } else if (submerged) {
         // Same +256 arc as the stage 3 dive, starting from the value key 10 loaded.
         velocity += 256;
         offset += velocity;

         if (offset > 0) {
            // Back at the surface
            offset = 0;
            submerged = false;
            // Surfacing starts a flash, heads back to (10,60) through case 7, and restarts the
            // 30-tick cooldown.
            hurt = true;
            movePhase = 7;
            hurtTicks = 0;
            cooldown = 0;
         }
      }

      // On flash ticks 1 to 4, dir flips between 1 and -1; on the 5th the flash clears.
      if (hurt == true) {
         hurtTicks++;

         if (hurtTicks >= 5) {
            hurt = false;
            hurtTicks = 0;
         } else {
            if (dir == 1) {
               dir = -1;
            } else {
               dir = 1;

            }
         }
      }

      frameTick++;
      // dir is set to 0 whenever posY did not change this tick, which also overrides the flip
      // above.
      if (posY == lLastY) {
         dir = 0;
      }
   }

   /**
    * Dive attack timing. Ticks 5 to 15 set charging, and tick 16 ends the attack. At that point
    * the hero takes key 2 if the sum of x and y distances is under 32: for example, the boss at
    * (40,60) and the hero at (55,70) give 25.
    */
   private void checkHit() {
      if (submerged && attacking) {
         timer++;

         if (timer > 15) {

            if ((Math.abs(posX - hero.posX) + Math.abs(posY - hero.posY)) < 32) {
               hero.performAction((byte) 2);
            }

            attacking = false;
            counter = 0;
            charging = false;

         } else if (timer > 4) {
            charging = true;
         }
      }
   }

   private void renderType5(Graphics g) {
      int lFrame;

      int lExtra = 115;
      int lExtraX = 0;
      int lExtraY = 0;
      int lFrame2Off;
      int lExtraFromAssets = 0;

      if (dying) {
         dir = 0;
      }

      // Dive frames: 7 while sinking, 6 while rising.
      if (submerged) {
         lFrame = 2;
         if (velocity < 0) {
            lFrame2Off = 7;
         } else {
            lFrame2Off = 6;
         }
      } else {
         switch (dir) {
         case -1:
            lFrame = 10;
            lFrame2Off = 12;
            break;
         case 0:
            lFrame = 2;
            lFrame2Off = 11;
            break;
         case 1:
            lFrame = 1;
            lFrame2Off = 10;
            break;
         default:
            lFrame = 2;
            lFrame2Off = 11;
            break;
         }
      }

      // One of eight facing frames, plus an overlay frame and offset, chosen by the hero's
      // relative position. If both positions are equal, no branch matches and the defaults remain.
      if (charging) {
         // Face the hero

         int lEnemyX = hero.posX;
         int lEnemyY = hero.posY;

         if (posX == lEnemyX && posY > lEnemyY) {
            lFrame = 11;
            lExtra = 34;
            lExtraY = -11;
            lExtraX = 1;
            lExtraFromAssets = 1;
         } else if (posX == lEnemyX && posY < lEnemyY) {
            lFrame = 9;
            lExtra = 35;
            lExtraY = 4;
            lExtraX = -5;
            lExtraFromAssets = 1;
         } else if (posX < lEnemyX && posY < lEnemyY) {
            lFrame = 8;
            lExtra = 17;
            lExtraY = 1;
            lExtraX = 9;
         } else if (posX < lEnemyX && posY == lEnemyY) {
            lFrame = 5;
            lExtra = 33;
            lExtraY = -7;
            lExtraX = 11;
            lExtraFromAssets = 1;
         } else if (posX < lEnemyX && posY > lEnemyY) {
            lFrame = 7;
            lExtra = 18;
            lExtraY = -12;
            lExtraX = 9;
         } else if (posX > lEnemyX && posY < lEnemyY) {
            lFrame = 14;
            lExtra = 16;
            lExtraY = 1;
            lExtraX = -14;
         } else if (posX > lEnemyX && posY == lEnemyY) {
            lFrame = 13;
            lExtra = 115;
            lExtraY = -7;
            lExtraX = -14;
            lExtraFromAssets = 1;
         } else if (posX > lEnemyX && posY > lEnemyY) {
            lFrame = 6;
            lExtra = 15;
            lExtraY = -15;
            lExtraX = -10;
         }
      } else if (attacking) {
         lFrame = 4;
      }

      // The 1/1024 offset is turned into pixels. The deepest dive point, offset -30720, lowers the
      // shadow by 30.
      int lBaseY = (int) (posY + boxTop + offset / 1024L);

      int bx = posX - 2;
      int by = lBaseY - 7;

      // While submerged, the body shifts 1 pixel left, and frame 104 marks the surface point plus
      // offsetX.
      if (submerged) {
         bx--;
         GameWorld.instance.assets.drawFrame(g, (short) 104, posX + offsetX, posY + boxTop, true);
      }

      switch (super.stage) {
      case 3:
         // In stage 3, a phase above 3 draws neither layer.
         if (phase < 3) {
            GameWorld.instance.assets.drawFrame(g, (short) lFrame2Off, posX, lBaseY, true);
            frames.drawFrame(g, (short) lFrame, bx, by, true);
         } else if (phase == 3) {
            // At phase 3 the body is drawn from a fixed sheet cell and the shadow is shifted by
            // offsetX.
            short lClose = frames.animTable[0][4];

            GameWorld.instance.assets.drawFrame(g, (short) lFrame2Off, posX + offsetX, lBaseY, true);

            frames.drawFrame(g, lClose, posX - 2, lBaseY - 7, true);
         }

         break;
      default:

         GameWorld.instance.assets.drawFrame(g, (short) lFrame2Off, posX, lBaseY, true);
         frames.drawFrame(g, (short) lFrame, bx, by, true);

         // The two damage marks swap frames 26 and 108 every two ticks.
         int lFlash1 = 26;
         int lFlash2 = 108;
         if ((frameTick / 2) % 2 == 0) {
            lFlash1 = 108;
            lFlash2 = 26;
         }

         // Below half of hitsMax the second mark shows, and after any lost hit the first. For
         // example, 1 of 3 shows both, and 2 of 3 shows only the first.
         if (hitsLeft * 2 < hitsMax) {
            GameWorld.instance.assets.drawFrame(g, (short) lFlash2, bx - 1, by + 5, true);
         }
         if (hitsLeft < hitsMax) {
            GameWorld.instance.assets.drawFrame(g, (short) lFlash1, bx + 7, by + 3, true);
         }
         break;
      }

      // The overlay frame shows only while charging, with timer within 2 of 15.
      if (charging && Math.abs(timer - 15) < 3) {
         if (lExtraFromAssets != 0) {
            GameWorld.instance.assets.drawFrame(g, (short) lExtra, bx + lExtraX, by + lExtraY, false);
         } else {
            frames.drawFrame(g, (short) lExtra, bx + lExtraX, by + lExtraY, false);
         }
      }
   }

   // Type 6

   private void updateType6() {
      // Variant 2 ends once elapsed reaches timeout, whatever state it is in.
      if (variant == 2) {
         elapsed++;
         if (elapsed >= timeout) {
            GameWorld.instance.score += 1000;

            GameWorld.instance.beginPhase();
         }
      }

      // State 1 enters and settles height at 30. State 2 follows the hero. State 3 flies right
      // while climbing. State 4 is a fast low pass from the left at the hero's row, then state 1
      // again. Variant 1 never leaves state 3, and variants other than 1 and 2 never leave state
      // 2.
      switch (state) {
      case 1:
         if (posX < 15) {
            posX += 2;
         }

         if (height < 30) {
            height++;
         } else if (height > 30) {
            height--;
         }

         if (height == 30 && posX >= 15) {
            state = 2;
         }

         break;
      case 2:
         // Follow the hero

         if (posY + 10 > hero.posY) {
            posY--;
         } else if (posY + 10 < hero.posY) {
            posY++;
         }

         if (posX + 30 > hero.posX) {
            posX--;
         } else if (posX + 30 < hero.posX) {
            posX++;
         }

         if (variant == 1) {
            stateTimer++;
            if (stateTimer >= 120) {
               state = 3;
               stateTimer = 0;
            }
         } else if (variant == 2) {
            stateTimer++;
            if (stateTimer >= 120) {
               state = 3;
               stateTimer = 0;
            }
         }

         break;
      case 3:
         posX += 2;
         height++;

         // From x -90 at 6 pixels per tick, the pass reaches 147 after 40 ticks.
         if (posX >= 147 && variant != 1) {
            state = 4;
            posX = -90;
            posY = hero.posY;
            height = 40;
         }
         break;
      case 4:
         posX += 6;

         if (posX >= 147) {
            state = 1;
            posX = -90;
            posY = 55;
            height = 40;
         }
         break;
      default:
         break;
      }
   }

   private void animateType6() {
      // Toggled every tick in every state.
      flip = !flip;

      if (state == 2) {
         // After the idle timer passes 20, the windup runs and the bomb is thrown on its 9th tick,
         // aimed 30 pixels right of the hero.
         if (attacking) {
            counter++;

            animTick++;
            if (animTick > 3) {
               animTick = 0;
               charging = !charging;
            }

            if (counter > 8) {

               // Attack!
               Bomb lBomb = new Bomb(posX - 10, posY + 15, height, hero.posX + 30, hero.posY, true);

               // The bomb is drawn from this boss's sheet.
               lBomb.frames = frames;
               GameWorld.instance.sprites.addElement(lBomb);

               attacking = false;
               counter = 0;
               charging = false;
            }
         } else {
            timer++;
            if (timer > 20) {
               timer = 0;
               attacking = true;
            }
         }
      } else if (state == 4) {
         // A spark every other tick during the pass.
         frameTick++;
         if (frameTick % 2 == 0) {
            Hazard lSpark = new Hazard((byte) 7, posX + 40, posY + 10, 0, 0);
            GameWorld.instance.addSprite(lSpark);
         }

         // Damage
         Vector lList = GameWorld.instance.sprites;

         int lSize = lList.size();
         // A 30 by 10 damage box starting at (posX + 10, posY).
         int lX = posX + 40 - 30;
         int lY = posY + 10 - 10;

         for (int i = 0; i < lSize; i++) {

            Sprite lSpr = (Sprite) lList.elementAt(i);

            if (lSpr.active == false) {
               continue;
            }

            // Every active sprite overlapping the box takes key 2 on each tick of the run.
            if (Sprite.overlaps(lX, lY, lX + 30, lY + 10, lSpr.posX + lSpr.boxLeft, lSpr.posY + lSpr.boxTop,
                  lSpr.posX + lSpr.boxRight, lSpr.posY + lSpr.boxBottom)) {
               lSpr.performAction((byte) 2);
            }

         }
      }
   }

   private void renderType6(Graphics g) {
      int brx = posX;
      int bry = posY;

      // The ground frame moves left and down by the spark count from the sinking sequence.
      brx -= spawned;
      bry += spawned;

      frames.drawFrame(g, (short) 5, brx, bry, true);

      frames.drawFrame(g, (short) 1, posX, posY - height, true);

      if (flip) {
         frames.drawFrame(g, (short) 4, posX, posY - height, true);
      }

      if (state == 4 && !flip) {
         frames.drawFrame(g, (short) 6, posX + 2, posY - height + 23, true);
      }
   }

   // Type 7

   private void updateType7() {
      // Mode 0 drives in to -17. Mode 1 tracks the hero and lunges when it is in range. Mode 3
      // backs off for 10 ticks. Mode 2 drifts left after losing the gun.
      if (mode == 0) {
         if (posX < -17) {
            posX++;
         }

         if (posX == -17) {
            mode = 1;
         }
      } else if (mode == 1) {
         // In range means the hero is no more than 25 above posY, not below it, and at x 50 or
         // less. The lunge is 3 pixels per tick until posX reaches -2.
         if (hero.posY <= posY && hero.posY >= posY - 25 && hero.posX <= 50) {
            // In range
            if (posX < -2) {
               posX += 3;
            } else {
               mode = 3;
            }
         } else {
            // Vertical tracking stays within 76 to 117, and retreat eases it back toward -17 while
            // it moves.
            if (posY - 25 > hero.posY) {
               posY--;

               if (posY <= 75) {
                  posY = 76;
               }

               retreat();
            } else if (posY < hero.posY) {
               posY++;

               if (posY >= 118) {
                  posY = 117;
               }

               retreat();
            }
         }

         // A grounded hero with lives left takes key 8 and is pushed out: below the boss (capped
         // at 118) when lower and above 103, otherwise to its right.
         if (hero.airborne == false && touches(hero)) {
            if (hero.lives > 0) {
               hero.performAction((byte) 8);

               // Push the hero away
               if (hero.posY > posY && hero.posY < 103) {
                  hero.posY = Math.min(posY + 15, 118);
               } else {
                  hero.posX = posX - hero.boxLeft + boxRight + 15;
               }
            }
         }
      } else if (mode == 3) {
         retreat();

         subTimer++;

         if (subTimer >= 10) {
            mode = 1;
            subTimer = 0;
         }
      } else if (mode == 2) {
         posX--;
      }

      // Clamps posX at 0 or less.
      if (posX > 0) {
         posX = 0;
      }
   }

   private void animateType7() {
      // A flash pauses all shot timing until it clears on the 5th tick.
      if (hurt) {
         hurtTicks++;
         if (hurtTicks >= 5) {
            hurt = false;
            hurtTicks = 0;
         }

         return;
      }

      // Idle for cycle + 1 ticks, then a 9-tick windup. Resetting frameIndex makes the turret show
      // frame 45 for the next 7 paints.
      if (gunActive) {
         if (attacking) {
            counter++;

            animTick++;
            if (animTick > 3) {
               animTick = 0;
               charging = !charging;
            }

            if (counter > 8) {

               // Attack!
               Bomb lBomb = new Bomb(posX + 12, posY + 12 - 35, 0, hero.posX, hero.posY, false);
               GameWorld.instance.sprites.addElement(lBomb);

               attacking = false;
               counter = 0;
               charging = false;
               frameIndex = 0;
            }
         } else {
            timer++;
            if (timer > cycle) {
               timer = 0;
               attacking = true;
            }
         }
      }
   }

   private void renderType7(Graphics g) {
      frames.drawFrame(g, (short) 1, posX, posY - 35, false);

      if (gunActive) {
         // frameIndex advances in paint, so the shot frame lasts 7 paints, not 7 updates.
         if (frameIndex < 7) {
            frameIndex++;
            GameWorld.instance.assets.drawFrame(g, (short) 45, posX + 12, posY + 12 - 35, false);
         } else {
            GameWorld.instance.assets.drawFrame(g, (short) 43, posX + 12, posY + 12 - 35, false);
         }
      }
   }

   /**
    * Backs off 1 pixel per call, never past -17. For example, -16 becomes -17, and -17 stays.
    */
   private void retreat() {
      if (posX > -17) {
         posX--;
      }
   }

}
