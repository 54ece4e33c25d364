/*
 * Runs one level of a scrolling game through a world object that owns the sprite list, the wave
 * schedule state, per-key input states and cached HUD images. startLevel must run before update or
 * paint, because it loads sprite sheets, builds the hero and sprite list, and reads the first
 * schedule step. Each update call advances a phase machine (intro, play, result, optional high
 * score), and paint draws the same state; both synchronize on the instance, as do startLevel and
 * release. During play the current LEVEL_SCHEDULE step sets spawn odds through configureSpawns,
 * and a zero-duration step spawns an Opponent and holds the schedule until beginPhase runs.
 */
package unnamed;

import com.calrator.game.GameMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld {

	/**
	 * Set by the constructor, so it refers to the most recently built world.
	 */
	public static GameWorld instance;

	private byte phase; // 0 = intro, 1 = playing, 2 = result, 3 = high score
	public boolean finished;
	/**
	 * First index into LEVEL_SCHEDULE, so it must be 0 to 2 before startLevel.
	 */
	public byte difficulty;
	/**
	 * Frame countdown for the intro, result and high-score phases; onInput zeroes it once it drops
	 * below 13.
	 */
	private int timer;
	/**
	 * Result title x, starting off-screen at 177 and halved toward 63 by slideToCenter.
	 */
	private int messageX;
	/**
	 * High-score text x, starting at -50 and sliding to 63.
	 */
	private int resultX;
	public int score;
	/**
	 * Grows by 6 per playing frame until it passes 20; then each frame may spawn a turret, which
	 * resets it to 0.
	 */
	public int spawnTimer;
	/**
	 * Boss health shown in the bar, where 100 fills the 50-pixel inner width.
	 */
	private int barValue;
	/**
	 * Left edge of the red trail; it falls by 3 per redraw until it reaches barValue.
	 */
	private int trailValue;
	private int extraCounter;
	private int extraTally;
	/**
	 * Sprites in insertion order; set to null by release and rebuilt by startLevel.
	 */
	public Vector sprites;

	// Key state flags
	public byte key1State;
	public byte key2State;
	public byte key3State;
	public byte key4State;

	public byte key6State;
	public byte key7State;
	public byte key8State;
	public byte key9State;

	public byte upState;
	public byte downState;
	public byte leftState;
	public byte rightState;

	/**
	 * Key id of the latest handleEvent call in phase 1, used to mark the previous key when a
	 * different key is pressed.
	 */
	private int lastEvent;

	// ===== Wave schedule =====
	// Indexed by [difficulty][level][step]: {spawn type, duration}

	public static final int[][][][] LEVEL_SCHEDULE = {
			{ { { 1, 200 }, { 2, 100 }, { 8, 1 }, { 7, 0 } },
					{ { 1, 100 }, { 1, 100 }, { 2, 100 }, { 2, 100 }, { 1, 1 }, { 6, 0 } },
					{ { 1, 100 }, { 2, 100 }, { 2, 100 }, { 3, 100 }, { 5, 0 } } },
			{ { { 1, 200 }, { 2, 400 }, { 8, 1 }, { 7, 0 } },
					{ { 1, 200 }, { 2, 200 }, { 3, 200 }, { 1, 1 }, { 6, 0 } },
					{ { 2, 200 }, { 3, 100 }, { 4, 100 }, { 3, 100 }, { 5, 0 } } },
			{ { { 2, 200 }, { 3, 400 }, { 8, 1 }, { 7, 0 } },
					{ { 2, 200 }, { 3, 200 }, { 3, 200 }, { 4, 100 }, { 1, 1 }, { 6, 0 } },
					{ { 3, 200 }, { 4, 100 }, { 4, 100 }, { 4, 100 }, { 5, 0 } } } };

	// ===== Spawn control state =====
	public int level;
	/**
	 * Step within LEVEL_SCHEDULE[difficulty][level]. Example for difficulty 0, level 0: type 1
	 * runs 200 frames, type 2 runs 100, type 8 runs one, then the duration-0 type 7 step spawns
	 * the Opponent.
	 */
	public int stepIndex;
	public int currentType;
	public int stepTimer;
	/**
	 * True from an opponent spawn until beginPhase; while set, the schedule does not advance.
	 */
	public boolean waiting;

	public SpriteSheet assets;
	public SpriteSheet faces;
	public SpriteSheet uziBoss;
	public SpriteSheet helicopter;
	public SpriteSheet vanBoss;

	/**
	 * True during the intro and result overlays and during opponent phases; it blocks random
	 * spawns and schedule advance, and makes paint draw the black bars.
	 */
	public boolean stageActive;
	/**
	 * 0 for no phase, or 1 to 3 as chosen by beginPhase from current types 5 to 7; it is passed to
	 * each sprite's setState.
	 */
	public byte phaseType;
	/**
	 * The lower of targetVehicle.phase and hero.phase in phase types 2 and 3; at 4 or more in type
	 * 3 the background stops scrolling.
	 */
	public int progress;
	public Opponent targetVehicle;
	/**
	 * Cached values of what the HUD images show; startLevel sets them to -1 so the first drawHud
	 * redraws each image.
	 */
	public int lastLives;
	public int lastScore;
	public int lastBarValue;
	public Image lifeBarImage;
	public Image scoreImage;
	public Image barImage;
	/**
	 * Static flag that allows at most one type-10 Hazard per level from scrollBackground.
	 */
	public static boolean bonusSpawned;
	private int bgTimer;
	private Image bgCache;
	private int skyScroll;
	private int scrollX;
	private int scrollTileIndex;
	private int scroll2Offset;
	private int scroll2TileIndex;
	private int cloudTimer;
	private int cloudY;
	public boolean showGround;

	public GameWorld() {

		instance = this;
	}

	public void addSprite(Hazard hazard) {

		sprites.addElement(hazard);
	}

	/**
	 * The gauge is set only after the first sheet loads. assets and faces are loaded once and
	 * kept, while the boss sheet for the current level is loaded on every call, so level must be
	 * set first.
	 */
	public void loadAssets(Gauge loadIndicator) {

		if (assets == null) {
			assets = new SpriteSheet("assets610");
		}

		if (loadIndicator != null) {
			loadIndicator.setValue(4);
		}

		if (faces == null) {
			faces = new SpriteSheet("faces101x80");
		}

		// Load level bosses
		switch (level) {
		case 0:
			uziBoss = new SpriteSheet("uziboss101x80");
			break;
		case 1:
			helicopter = new SpriteSheet("heli101x80");
			break;
		case 2:
			vanBoss = new SpriteSheet("truck101x80");
			break;
		}

		// Must come after the assets sheet loads, since it reads frame widths from it.
		buildBackground();
	}

	/**
	 * The order matters: level is set before loadAssets picks the boss sheet, and before the
	 * schedule lookup; sprites must exist before the hero is added.
	 */
	public synchronized void startLevel(byte levelType) {

		level = levelType;
		loadAssets(null);

		sprites = new Vector();
		this.phase = 0;
		this.timer = 15;

		this.stageActive = true;

		Hero hero = new Hero();

		// Stored statically so that other sprites and this class can reach the hero.
		Sprite.hero = hero;
		sprites.addElement(hero);

		Sprite.hero.type = 1;
		Sprite.hero.posX = 63;
		Sprite.hero.posY = 84;
		Sprite.hero.reset();

		stepIndex = 0;
		// difficulty must already be set, and level must be 0 to 2, to index the schedule and
		// missionInfo.
		currentType = LEVEL_SCHEDULE[difficulty][level][stepIndex][0];
		stepTimer = LEVEL_SCHEDULE[difficulty][level][stepIndex][1];

		// Loads the spawn odds for the first step, which is always type 1 or 2.
		configureSpawns();

		// Clears key states left over from an earlier level.
		clearEvents();

		score = 0;
		waiting = false;
		turretsFrozen = false;
		GameWorld.bonusSpawned = false;
		lastEvent = -1000;
		extraCounter = 0;
		extraTally = 0;

		GameMidlet.playTrack((byte) 2);

		lifeBarImage = Image.createImage(36, 7);
		lastLives = -1;

		scoreImage = Image.createImage(40, 12);
		lastScore = -1;

		barImage = Image.createImage(52, 5);
		lastBarValue = -1;

		// Starts the cloud height in the middle of its -5 to 0 range.
		cloudY = -3;

		showGround = true;

		cloudTimer = 0;
	}

	/**
	 * Sets spawn odds for the current step type. update rolls one number and compares it against
	 * cumulative bands. For type 3, rolls below 33 give enemy type 3, rolls from 33 to 52 give
	 * type 4, and the rest give type 2. Types 5 to 7 leave the previous values in place.
	 */
	public void configureSpawns() {

		switch (currentType) {
		case 1:
			maxEnemies = 2;
			spawnChance = 20;
			threshold2 = 90;
			band2Width = 10;
			band3Width = 0;
			band1Limit = 0;
			bonusChance = 30;
			bonusRatio = 20;
			break;
		case 2:
			maxEnemies = 3;
			spawnChance = 20;
			threshold2 = 75;
			band2Width = 25;
			band3Width = 0;
			band1Limit = 0;
			bonusChance = 30;
			bonusRatio = 20;
			break;
		case 3:
			maxEnemies = 4;
			spawnChance = 20;
			threshold2 = 47;
			band2Width = 20;
			band3Width = 0;
			band1Limit = 33;
			bonusChance = 30;
			bonusRatio = 20;
			break;
		case 4:
			maxEnemies = 5;
			spawnChance = 20;
			threshold2 = 25;
			band2Width = 25;
			band3Width = 25;
			band1Limit = 25;
			bonusChance = 20;
			bonusRatio = 20;
			break;
		case 8:
			maxEnemies = 1;
			spawnChance = 30;
			threshold2 = 90;
			band2Width = 10;
			band3Width = 0;
			band1Limit = 0;
			bonusChance = 20;
			bonusRatio = 90;
			break;
		}

		// Caps live enemies at 3, so types 3 and 4 both end up with 3.
		if (maxEnemies > 3) {
			maxEnemies = 3;
		}
	}

	/**
	 * Drops sprite and image references and resets the Enemy statics so the next level starts with
	 * a count of zero; paint handles the null sprites by drawing black.
	 */
	public synchronized void release() {
		sprites = null;
		assets = null;
		faces = null;
		bgCache = null;
		lifeBarImage = null;
		scoreImage = null;
		barImage = null;
		Enemy.alertActive = false;
		Enemy.enemyCount = 0;
	}

	public void finish() {
		finished = true;
	}

	/**
	 * Halves the distance to x 63 on each call and snaps once it is within 3. From 177 the
	 * sequence is 120, 91, 77, 70, 66, 63; from -50 it is 6, 34, 48, 55, 59, 63.
	 */
	private int slideToCenter(int position) {

		int center = 63;
		int next = (center + position) / 2;

		if (Math.abs(next - center) < 3) {
			next = center;
		}

		return next;
	}

	/**
	 * An enemy may spawn on frames where randomInt(spawnChance) returns 1.
	 */
	public int spawnChance;
	public int threshold2;
	public int band2Width;
	public int band3Width;
	public int band1Limit;
	/**
	 * 0 turns off random turret spawns; bonusRatio is the percentage chance of turret type 10
	 * rather than 9.
	 */
	public int bonusChance;
	public int bonusRatio;
	public int maxEnemies;
	public boolean turretsFrozen;

	/**
	 * Advances one frame of the current phase.
	 */
	public synchronized void update() {

		Sprite sprite;
		Turret turret;
		Hazard hazard;

		switch (this.phase) {
		case 0:
			scrollBackground();

			// In the intro all sprites except the hero move.
			for (int i = 0; i < sprites.size(); i++) {
				sprite = (Sprite) sprites.elementAt(i);

				if (sprite != Sprite.hero) {
					sprite.update();
				}
			}

			// Removing an element shifts the later ones left, so the scan restarts from index 0 to
			// avoid skipping any.
			for (int i = 0; i < sprites.size(); i++) {
				if (((Sprite) sprites.elementAt(i)).removed) {
					sprites.removeElementAt(i);
					i = -1;
				}
			}

			// The test uses the value before the decrement, so a timer of 15 gives 16 intro frames
			// unless input zeroes it.
			if (this.timer-- <= 0) {
				this.stageActive = false;
				this.phase = 1;
			}
			break;

		case 1:
			// Stops scrolling only in phase type 3 after progress reaches 4 while the stage is
			// active.
			if (!this.stageActive || progress < 4 || phaseType != 3) {
				scrollBackground();
			}

			boolean isExploding = false;
			for (int i = 0; i < sprites.size(); i++) {
				sprite = (Sprite) sprites.elementAt(i);

				if (sprite.dying) {
					// Dying sprites play their death instead of updating, and return to state 0
					// once finished or removed.
					sprite.updateDying();
					if (sprite.finished || sprite.removed) {
						sprite.setState((byte) 0);
					}
					isExploding = true;

				} else {
					sprite.update();
				}
			}

			// if we are exploding check if we have finished
			if (isExploding) {
				// Reuses the flag: it stays true only if no sprite is still dying after this
				// frame, which ends play.
				isExploding = true;

				for (int i = 0; i < sprites.size(); i++) {
					if (((Sprite) sprites.elementAt(i)).dying) {
						isExploding = false;
						break;
					}
				}

				if (isExploding) {
					phase = 2;

					stageActive = true;
					timer = 15;
					messageX = 177;
					resultX = -50;

					if (Sprite.hero.lives > 0) {
						GameMidlet.playTrack((byte) 0);
					} else {
						GameMidlet.playTrack((byte) 5);
					}

					// Skips spawning and scheduling on the frame that enters the result phase.
					return;
				}
			}

			if (stageActive) {
				switch (phaseType) {
				case 2:
					// Progress is the lower of the opponent's phase and the hero's phase. Extras
					// spawn only on the step from 0 to 1, so once per stage.
					int oldProgress = progress;
					progress = Math.min(targetVehicle.phase, Sprite.hero.phase);
					if (oldProgress == 0 && progress == 1) {

						hazard = new Hazard((byte) 4, 297, 94, 0, 0);
						sprites.addElement(hazard);

						turret = new Turret();
						turret.type = (byte) 10;
						turret.init();
						turret.posX = 127;
						turret.posY = 102;
						sprites.addElement(turret);

						hazard = new Hazard((byte) 6, 272, 84, 0, 0);
						sprites.addElement(hazard);

						// The two type-6 hazards take the two variants from 0 to 2 other than
						// angelIndex; with any other index the first one keeps its default and no
						// second is added.
						switch (GameMidlet.instance.angelIndex) {
						case 0:
							hazard.variant = 1;
							hazard = new Hazard((byte) 6, 272, 104, 0, 0);
							hazard.variant = 2;
							sprites.addElement(hazard);
							break;
						case 1:
							hazard.variant = 0;
							hazard = new Hazard((byte) 6, 272, 104, 0, 0);
							hazard.variant = 2;
							sprites.addElement(hazard);
							break;
						case 2:
							hazard.variant = 0;
							hazard = new Hazard((byte) 6, 272, 104, 0, 0);
							hazard.variant = 1;
							sprites.addElement(hazard);
							break;
						}
					}
					break;
				case 3:
					// Same transition from 0 to 1 as type 2, but it adds three turrets.
					oldProgress = progress;
					progress = Math.min(targetVehicle.phase, Sprite.hero.phase);

					if (oldProgress == 0 && progress == 1) {

						turret = new Turret();
						turret.type = (byte) 10;
						turret.init();
						turret.posX = 137;
						turret.posY = 77;
						sprites.addElement(turret);

						turret = new Turret();
						turret.type = (byte) 10;
						turret.init();
						turret.posX = 137;
						turret.posY = 102;
						sprites.addElement(turret);

						turret = new Turret();
						turret.type = (byte) 9;
						turret.init();
						turret.posX = 252;
						turret.posY = 67;
						sprites.addElement(turret);
					}
					break;
				}
			}

			for (int i = 0; i < sprites.size(); i++) {
				if (((Sprite) sprites.elementAt(i)).removed) {
					sprites.removeElementAt(i);
					i = -1;
				}
			}

			// Decrements every frame, even while the schedule is held, so it can go negative.
			stepTimer--;
			if (!this.stageActive && !waiting && stepTimer <= 0) {
				stepIndex++;

				// The midpoint track starts at step 1 for the four-step schedules, or step 2 for
				// six steps.
				if (stepIndex == (LEVEL_SCHEDULE[difficulty][level].length - 1) / 2) {

					GameMidlet.playTrack((byte) 3);
				}

				// Past the last step, play restarts at level 0, step 0.
				if (stepIndex >= LEVEL_SCHEDULE[difficulty][level].length) {
					level = 0;
					stepIndex = 0;
					currentType = LEVEL_SCHEDULE[difficulty][level][stepIndex][0];
					stepTimer = LEVEL_SCHEDULE[difficulty][level][stepIndex][1];
					configureSpawns();
				} else {
					currentType = LEVEL_SCHEDULE[difficulty][level][stepIndex][0];
					stepTimer = LEVEL_SCHEDULE[difficulty][level][stepIndex][1];
					configureSpawns();

					// A duration of 0 marks an opponent step; opponent type 5 + level is 5, 6 or
					// 7, which matches what beginPhase and drawHud look up.
					if (stepTimer == 0) {
						// spawn opponent

						GameMidlet.playTrack((byte) 4);

						waiting = true;
						// Both values at 100 start the boss bar full with no trail.
						barValue = 100;
						trailValue = 100;

						Opponent opponent = new Opponent();

						opponent.setup((byte) (5 + level), (byte) 2, difficulty);

						sprites.addElement(opponent);
					}
				}
			}

			if (Enemy.enemyCount < maxEnemies && !this.stageActive && GameMidlet.randomInt(spawnChance) == 1) {
				int rnd = GameMidlet.randomInt(100) + 1;
				int type = 0;
				if (rnd < band1Limit) {
					// While an alert is active, the lowest band yields type 2 instead of 3.
					if (!Enemy.alertActive) {
						type = 3;
					} else {
						type = 2;
					}
				} else if (rnd < band1Limit + band2Width) {
					type = 4;
				} else {
					if (rnd < band1Limit + band2Width + band3Width) {
						type = 8;
					} else {
						type = 2;
					}
				}

				if (type != 0) {
					Enemy enemy = new Enemy();
					enemy.type = (byte) type;
					enemy.reset();
					sprites.addElement(enemy);
				}
			}

			// Starting from 0 it takes four frames (6, 12, 18, 24) to pass 20.
			if (spawnTimer > 20) {
				if (!this.stageActive && bonusChance != 0 && GameMidlet.randomInt(bonusChance) == 1) {
					// select bonus

					turret = new Turret();

					if (GameMidlet.randomInt(100) < bonusRatio) {
						turret.type = (byte) 10;
					} else {
						turret.type = (byte) 9;
					}

					turret.init();

					sprites.addElement(turret);

					spawnTimer = 0;
				}
			} else {
				spawnTimer += 6;
			}

			// Paces the playing loop; an interruption just cuts the pause short.
			try {
				Thread.sleep(10L);
			} catch (InterruptedException ex) {
			}
			break;

		case 2:
			messageX = slideToCenter(messageX);

			// Once the title is centred, a qualifying score moves to phase 3 without using the
			// timer, so phase 3 counts down the full 15.
			if (messageX == 63) {
				if (GameMidlet.instance.qualifiesForHighScore(score)) {
					this.phase = 3;
				} else if (this.timer-- <= 0) {
					GameMidlet.instance.handleLevelResult(Sprite.hero.lives > 0);
				}
			}
			break;

		case 3:
			resultX = slideToCenter(resultX);

			if (resultX == 63 && this.timer-- <= 0) {
				GameMidlet.instance.handleLevelResult(Sprite.hero.lives > 0);
			}
			break;
		}
	}

	/**
	 * Does nothing if the hero has no lives. It clears waiting so the schedule resumes. Current
	 * types 6 and 7 need the Opponent of type 6 or 5 spawned by the schedule to be active, since
	 * the result is cast and used directly. Resetting progress lets the extras trigger again.
	 */
	public void beginPhase() {
		if (Sprite.hero.lives <= 0) {
			return;
		}

		waiting = false;
		phaseType = 0;

		switch (currentType) {
		case 5:
			stageActive = true;
			phaseType = 1;
			break;
		case 6:
			stageActive = true;
			phaseType = 2;
			targetVehicle = (Opponent) findActive((byte) 6);
			targetVehicle.phase = 0;
			Sprite.hero.phase = 0;
			break;
		case 7:
			stageActive = true;
			phaseType = 3;
			targetVehicle = (Opponent) findActive((byte) 5);
			targetVehicle.phase = 0;
			Sprite.hero.phase = 0;
			break;
		}

		for (int i = 0; i < sprites.size(); i++) {
			((Sprite) sprites.elementAt(i)).setState(phaseType);
		}

		progress = 0;
	}

	/**
	 * Adds the points and a type-12 Hazard that shows them at x, y.
	 */
	public void addScore(int points, int x, int y) {
		score += points;
		addSprite(new Hazard((byte) 12, x, y, points, 0));
	}

	/**
	 * Returns the first active match in list order, or null.
	 */
	public Sprite findActive(byte type) {

		for (int i = 0; i < this.sprites.size(); i++) {

			Sprite sprite = (Sprite) this.sprites.elementAt(i);

			if (sprite.active && sprite.type == type) {
				return sprite;
			}
		}

		return null;
	}

	public synchronized void paint(Graphics g) {

		if (this.assets != null && this.sprites != null) {
			// Fills the background colour bands, then draws sprites in sortByDepth order, then the
			// ground strip, the HUD and the overlays, each over the last.
			g.setClip(0, 0, 127, 128);

			// Background colour bands
			g.setColor(8421504);
			g.fillRect(0, 50, 127, 68);

			g.setColor(13016170);
			g.fillRect(0, 42, 127, 8);
			g.setColor(16110746);
			g.fillRect(0, 35, 127, 7);
			g.setColor(16115145);
			g.fillRect(0, 30, 127, 5);
			g.setColor(16777215);
			g.fillRect(0, 27, 127, 3);

			g.setColor(13036277);
			g.fillRect(0, 22, 127, 5);

			g.setColor(7788533);
			g.fillRect(0, 10, 127, 12);
			g.setColor(48630);
			g.fillRect(0, 0, 127, 10);

			Vector ordered = Sprite.sortByDepth(this.sprites);

			for (int i = 0; i < ordered.size(); i++) {
				Sprite sprite = (Sprite) ordered.elementAt(i);
				// In the result phase the hero (type 1) is hidden; after a win, types 5 and 7, the
				// ones drawHud reads as bosses, are hidden too.
				if (phase == 2) {

					if (Sprite.hero.lives <= 0) {

						if (sprite.type != 1) {

							sprite.paint(g);
						}
					}

					else if (sprite.type != 1) {
						if (sprite.type != 5 && sprite.type != 7) {
							sprite.paint(g);
						}
					}

				} else {
					sprite.paint(g);
				}
			}

			if (showGround) {
				g.setColor(13016173);
				g.fillRect(0, 118, 127, 10);
			}

			drawHud(g);

			// Black bars at the top and bottom frame the overlay text.
			if (this.stageActive) {
				g.setColor(0);
				g.fillRect(0, 0, 127, 18);
				g.fillRect(0, 110, 127, 25);

				// Phase 0 draws the mission text and returns, phase 1 draws nothing more, and
				// phase 3 adds the high-score lines above the title shown in phase 2.
				switch (this.phase) {
				case 0:
					// Equals 120 minus the font height, so the two mission lines sit one above the
					// other near the bottom.
					int textY = 110 - GameMidlet.smallFont.getHeight() + 10;
					g.setFont(GameMidlet.smallFont);
					drawOutlinedText(g, GameMidlet.missionInfo[this.level][0], 2,
							textY - GameMidlet.smallFont.getHeight(), 0);
					drawOutlinedText(g, GameMidlet.missionInfo[this.level][1], 2, textY, 0);
					return;
				case 1:
				default:
					return;
				case 2:
					break;
				case 3:
					g.setFont(GameMidlet.boldSmallFont);
					drawOutlinedText(g, "You got a", this.resultX, 56 + 2 * GameMidlet.boldSmallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
					drawOutlinedText(g, "High Score", this.resultX, 58 + 3 * GameMidlet.boldSmallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
				}

				g.setFont(GameMidlet.boldSmallFont);
				String title;
				String subtitle;
				if (Sprite.hero.lives > 0) {
					title = "Level Passed";
					subtitle = "";
				} else {
					title = "Game Over";
					subtitle = "";
				}

				drawOutlinedText(g, title, this.messageX, 54, Graphics.TOP | Graphics.HCENTER);
				drawOutlinedText(g, subtitle, this.messageX, 54 + GameMidlet.boldSmallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 127, 128);
		}
	}

	/**
	 * Draws a black copy one pixel down and right, then the white text over it.
	 */
	private void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
		g.setColor(0);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(16777215);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Redraws the boss bar only when the health changes or the trail is still shrinking, since
	 * setting lastBarValue to -1 forces a redraw on the next frame. Example: health drops from 100
	 * to 70, so the yellow bar is 35 px and the red trail is 15 px; the trail loses 3 per frame
	 * and stops after 10 redraws, at 70.
	 */
	private void drawHud(Graphics g) {

		Opponent boss = (Opponent) this.findActive((byte) 5);

		if (boss == null) {
			boss = (Opponent) this.findActive((byte) 7);
		}

		if (boss != null) {
			int barWidth;
			Graphics barGraphics;

			if (this.lastBarValue != boss.getHealth()) {

				barGraphics = this.barImage.getGraphics();
				barGraphics.setColor(11141120);
				barGraphics.fillRect(0, 0, 52, 5);
				barGraphics.setColor(0);
				barGraphics.fillRect(1, 1, 50, 3);

				this.barValue = boss.getHealth();
				barGraphics.setColor(16776960);
				barWidth = this.barValue * 50 / 100;
				barGraphics.fillRect(1, 1, barWidth, 3);

				this.lastBarValue = boss.getHealth();

				if (this.trailValue > this.barValue) {
					int trailWidth = (this.trailValue - this.barValue) * 50 / 100;
					barGraphics.setColor(16711680);
					barGraphics.fillRect(1 + barWidth, 1, trailWidth, 3);
					this.trailValue -= 3;
					this.lastBarValue = -1;
				}
			}

			g.drawImage(this.barImage, 24, 122, Graphics.TOP | Graphics.LEFT);
			assets.drawFrame(g, (short) 114, 25, 117, false);
		}

		// Lives turn red at half of maxLives or below, using integer division (maxLives 5 turns
		// red at 2). Pips sit 6 px apart: filled for lives left, outlined for lives lost.
		if (this.lastLives != Sprite.hero.lives) {
			Graphics livesGraphics = this.lifeBarImage.getGraphics();
			livesGraphics.setColor(49139);
			livesGraphics.fillRect(0, 0, 36, 7);

			if (Sprite.hero.lives <= Sprite.hero.maxLives / 2) {
				livesGraphics.setColor(16711680);
			} else {
				livesGraphics.setColor(65280);
			}

			for (int life = 0; life < Sprite.hero.maxLives; life++) {
				int lifeX = life * 6;

				if (life < Sprite.hero.lives) {
					livesGraphics.fillRect(lifeX, 0, 4, 7);
				} else {
					livesGraphics.drawRect(lifeX, 0, 4, 6);
				}
			}

			this.lastLives = Sprite.hero.lives;
		}

		g.drawImage(this.lifeBarImage, 2, 2, Graphics.TOP | Graphics.LEFT);

		// The score shows only outside overlays and opponent phases.
		if (!this.stageActive) {
			if (this.lastScore != this.score) {
				Graphics scoreGraphics = this.scoreImage.getGraphics();
				scoreGraphics.setColor(7788533);
				scoreGraphics.fillRect(0, 0, 40, 9);
				scoreGraphics.setColor(13036277);
				scoreGraphics.fillRect(0, 9, 40, 4);
				scoreGraphics.setFont(GameMidlet.boldFont);
				scoreGraphics.setColor(0);
				scoreGraphics.drawString(Integer.toString(this.score), 0, 0, Graphics.TOP | Graphics.LEFT);
				this.lastScore = this.score;
			}

			g.drawImage(this.scoreImage, 94, 13, Graphics.TOP | Graphics.LEFT);
		}

	}

	// Button Process
	public void onInput(int event) {

		// In the intro and result phases, a press once timer is below 13 ends the wait; in play it
		// counts as keyState 1.
		switch (this.phase) {
		case 0:
		case 2:
			if (this.timer < 13) {
				this.timer = 0;
			}
			break;
		case 1:
			handleEvent(event, (byte) 1);
			break;
		}

		// -1000 matches no key id, so the next press has no previous key to mark.
		this.lastEvent = -1000;
	}

	/**
	 * Acts only in phase 1. It stores the event as the latest key, then runs the key's state
	 * through filterEvent.
	 */
	public void handleEvent(int eventId, byte keyState) {
		if (this.phase == 1) {
			// A press (keyState 2) of a different key first sets the previous key's state to 1.
			if (keyState == 2 && this.lastEvent != eventId) {
				switch (this.lastEvent) {
				case Canvas.UP:
					this.upState = 1;
					break;
				case Canvas.LEFT:
					this.leftState = 1;
					break;
				case Canvas.RIGHT:
					this.rightState = 1;
					break;
				case Canvas.DOWN:
					this.downState = 1;
					break;
				case '1':
					this.key1State = 1;
					break;
				case '2':
					this.key2State = 1;
					break;
				case '3':
					this.key3State = 1;
					break;
				case '4':
					this.key4State = 1;
					break;
				case '6':
					this.key6State = 1;
					break;
				case '7':
					this.key7State = 1;
					break;
				case '8':
					this.key8State = 1;
					break;
				case '9':
					this.key9State = 1;
					break;
				}
			}

			this.lastEvent = eventId;

			switch (eventId) {
			case Canvas.UP:
				this.upState = filterEvent(this.upState, keyState);
				break;
			case Canvas.LEFT:
				this.leftState = filterEvent(this.leftState, keyState);
				break;
			case Canvas.RIGHT:
				this.rightState = filterEvent(this.rightState, keyState);
				break;
			case Canvas.DOWN:
				this.downState = filterEvent(this.downState, keyState);
				break;
			case '1':
				this.key1State = filterEvent(this.key1State, keyState);
				break;
			case '2':
				this.key2State = filterEvent(this.key2State, keyState);
				break;
			case '3':
				this.key3State = filterEvent(this.key3State, keyState);
				break;
			case '4':
				this.key4State = filterEvent(this.key4State, keyState);
				break;
			case '6':
				this.key6State = filterEvent(this.key6State, keyState);
				break;
			case '7':
				this.key7State = filterEvent(this.key7State, keyState);
				break;
			case '8':
				this.key8State = filterEvent(this.key8State, keyState);
				break;
			case '9':
				this.key9State = filterEvent(this.key9State, keyState);
				break;
			}
		}
	}

	/**
	 * Maps 1 to 0 and any other value to 3.
	 */
	public static byte consumeKey(byte keyState) {
		return keyState == 1 ? (byte) 0 : (byte) 3;
	}

	/**
	 * A 1 that arrives while the state is 3 gives 0; in every other case the new state replaces
	 * the old one.
	 */
	private static byte filterEvent(int currentState, byte newState) {
		if (currentState == 3 && newState == 1) {
			return 0;
		}
		return newState;
	}

	public void clearEvents() {
		this.upState = 0;
		this.downState = 0;
		this.leftState = 0;
		this.rightState = 0;

		this.key1State = 0;
		this.key2State = 0;
		this.key3State = 0;
		this.key4State = 0;

		this.key6State = 0;
		this.key7State = 0;
		this.key8State = 0;
		this.key9State = 0;
	}

	/**
	 * Resets the scroll positions, creates the cache once, and tiles frames 71 and 18 from x 0 to
	 * 127, stepping by each frame's width.
	 */
	private void buildBackground() {
		this.scrollX = 0;
		this.scrollTileIndex = 0;
		this.scroll2Offset = 0;
		this.scroll2TileIndex = 0;

		if (this.bgCache == null) {
			this.bgCache = Image.createImage(64, 51);
		}

		Graphics g = this.bgCache.getGraphics();

		for (int x = 0; x <= 127; x += assets.frameWidth((short) 71)) {
			assets.drawFrame(g, (short) 71, x, 39, false);
		}

		for (int x = 0; x <= 127; x += assets.frameWidth((short) 18)) {
			assets.drawFrame(g, (short) 18, x, 7, false);
		}

		assets.drawFrame(g, (short) 107, 80, 27, false);
		assets.drawFrame(g, (short) 113, 0, 30, false);
	}

	/**
	 * Row 0 lists the frames for scrollX and row 1 the frames for scroll2Offset; each index
	 * alternates between its row's two ids.
	 */
	private final short[][] scrollTileIds = { { 94, 89 }, { 116, 36 } };

	private void scrollBackground() {
		this.scrollX -= 2;

		// Once the offset passes the current tile's negative width, the width is added back and
		// the next id is used. With a width of 40, moving 2 per frame, frame 21 gives -42, which
		// becomes -2 with index 1.
		if (this.scrollX < -assets.frameWidth(this.scrollTileIds[0][this.scrollTileIndex])) {
			this.scrollX += assets.frameWidth(this.scrollTileIds[0][this.scrollTileIndex]);
			this.scrollTileIndex = (this.scrollTileIndex + 1) % this.scrollTileIds[0].length;
		}

		this.scroll2Offset -= 3;

		if (this.scroll2Offset < -assets.frameWidth(this.scrollTileIds[1][this.scroll2TileIndex])) {
			this.scroll2Offset += assets.frameWidth(this.scrollTileIds[1][this.scroll2TileIndex]);
			this.scroll2TileIndex = (this.scroll2TileIndex + 1) % this.scrollTileIds[1].length;
		}

		this.skyScroll -= 8;

		if (this.skyScroll < -assets.frameWidth((short) 24)) {
			this.skyScroll += assets.frameWidth((short) 24);
		}

		// Starting from 0, bgTimer passes 25 after five frames; after that each frame may add a
		// Hazard, which is the single type-10 bonus if a randomInt(3) roll hits, and otherwise
		// type 11.
		if (bgTimer > 25) {
			if (GameMidlet.randomInt(10) == 1) {
				bgTimer = 0;

				int bonusAdded = 0;

				if (!GameWorld.bonusSpawned && GameMidlet.randomInt(3) == 1) {
					GameWorld.bonusSpawned = true;
					bonusAdded = 1;

					Hazard bonus = new Hazard((byte) 10, 127, 40, 0, 0);
					bonus.baseY = -1000;
					addSprite(bonus);
				}

				if (bonusAdded == 0) {
					Hazard bird = new Hazard((byte) 11, 127, 40, 0, 0);
					addSprite(bird);
					bird.baseY = -10000;
				}
			}
		} else {
			bgTimer += 6;
		}

		// Each time cloudTimer passes 64, the remainder shifts the new cloud. At 66 it drops to 2
		// and the cloud starts at x 189. cloudY moves by -1, 0 or 1 and is clamped to -5 through
		// 0, so y lands between 113 and 118.
		this.cloudTimer += 6;

		if (this.cloudTimer > 64) {
			this.cloudTimer -= 64;

			int nextCloudY = this.cloudY + GameMidlet.randomInt(3) - 1;

			if (nextCloudY > 0) {
				nextCloudY = 0;
			}

			if (nextCloudY < -5) {
				nextCloudY = -5;
			}

			this.cloudY = nextCloudY;

			nextCloudY += 118;

			addSprite(new Hazard((byte) 13, 127 - this.cloudTimer + 64, nextCloudY, 0, 0));
		}
	}
}
