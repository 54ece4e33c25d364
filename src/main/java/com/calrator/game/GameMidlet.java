/*
 * Runs the whole game application: one background thread loads resources, then loops on a byte
 * state code, stepping timed screens, the level and the typed intro, and repainting. Key presses
 * on the canvas, and command events from the platform, change that state through commandAction and
 * setState. setState frees or loads the images each screen needs, and changes which single soft
 * command is shown. Painting goes to an off-screen buffer and holds the midlet lock, which
 * commandAction also takes, so a screen change and a paint never interleave. Options, unlocked
 * levels and ten high scores are saved in record stores.
 */
package com.calrator.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.GameWorld;
import unnamed.ScrollMenu;
import unnamed.SpriteSheet;

public class GameMidlet extends MIDlet implements CommandListener, Runnable {
	private static int maxSessionSeconds = 2592000;
	private static Command exitCommand, selectCommand, doneCommand, backCommand, cancelCommand, pauseCommand;
	public static boolean soundEnabled;
	public static boolean backRequested;
	/**
	 * Screen code. Going by the branches and their comments: 0 loading, 1 and 2 logos, 3 main
	 * menu, 4 instructions, 5 about, 6 sound, 7 sound from pause, 8 high scores, 9 playing, 10
	 * difficulty, 11 level select, 12 pause, 15 quit prompt, 16 game over, 17 intro, 18 new high
	 * score, 19 angel select.
	 */
	private byte state;
	private Thread thread;
	private Display display;
	public Canvas canvas;
	private GameWorld game;
	private boolean repaintRequested;
	public static GameMidlet instance;
	
	/**
	 * Loaded during state 0, painted in states 1 and 2, and set to null when the main menu (state
	 * 3) is entered.
	 */
	private Image spdLogo, csLogo;
	/**
	 * Time in milliseconds at which a logo screen ends; setState sets it to now plus 2000.
	 */
	private long stateDeadline;
	/**
	 * Arrow offset from 0 to 2, taken from the clock in tenths of a second, so the menu arrows
	 * shift outward and back.
	 */
	private byte animFrame;
	/**
	 * Set by a left or right key on the main menu and cleared on the next thread tick, so the
	 * moved-to label is first shown as a white bar for about one tick.
	 */
	private boolean pulseOn;
	/**
	 * Main menu item from 0 to 6; it wraps at both ends and indexes menuItems.
	 */
	private byte menuIndex;
	public boolean invulnerable;
	/**
	 * Digits typed on the main menu, compared as a prefix against invulnerableCode and unlockCode;
	 * cheatLength counts them.
	 */
	public int cheatBuffer[];
	public int cheatLength;
	/**
	 * Each code is seven digits, the same as the length of cheatBuffer, so a full entry fills the
	 * buffer exactly.
	 */
	private static final byte invulnerableCode[] = { 2, 4, 2, 7, 5, 4, 3 };
	private static final byte unlockCode[] = {  2, 6, 7, 5, 3, 9, 0 };
	public String message;
	public int messageTimer;

	private Image backgroundImage;
	private Image titleAngels;
	private Image titleTop;
	private SpriteSheet facesSprites;
	private SpriteSheet portraitSprites;
	
	/**
	 * Zero-based row of a newly added high score, which blinks; -1 when the list is shown from the
	 * menu, so no row blinks.
	 */
	public byte scoreRank;
	/**
	 * Runs from 0 to 10 on the high-score screens; the new row is drawn only while it is below 5.
	 */
	public int animCounter;
	/**
	 * First of the five visible high-score rows, kept between 0 and 5 so the last visible row is
	 * at most 9.
	 */
	private byte firstScoreRow;
	public byte angelIndex;
	public byte levelIndex;
	/**
	 * Highest playable level index; a level is locked when levelIndex is greater than this.
	 */
	private byte unlockedLevels;
	
	public static final Font defaultFont   = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font smallFont     = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_SMALL);
	public static final Font boldFont      = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_MEDIUM);

	public static final String missionInfo[][] = new String[][] {
		{ "Mission 1", "Road Cyclone", "", "Tip: Jump on the boss",	"to finish him." },
		{ "Mission 2", "Death From Above", "", "Tip: Outlast the",	"helicopter's", "attacks." },
		{ "Mission 3", "Truck Stop", "", "Tip: Damage the truck", "with enemy", "bikes." },
		{ "",          "To unlock this", "mission, pass the", " previous mission." }
	};

	public static final String[] difficultyNames = {	"Easy", "Normal", "Hard" };
	
	public static final String[][] angelInfo = new String[][] {
		{ "Hope",   "Sexy, streetwise and", "always ready for fun,", "Hope is the toughest", "of the angels." },
		{ "Sandra", "An astute young woman", "with a need for speed,", "Sandra is the fastest", "of the angels." },
		{ "Mira",   "A jack of all trades", "and master of several,", "Mira is the most agile", "of the angels." }
	};

	private static final String menuItems[] =
		{ "Play", "Instructions", "Difficulty", "Sound", "High Scores", "About", "Exit" };
	
	private ScrollMenu soundMenu;
	private ScrollMenu pauseMenu;
	private ScrollMenu difficultyMenu;
	private ScrollMenu quitMenu;
	private ScrollMenu gameOverMenu;
	
	/**
	 * Parallel arrays of ten entries, best first: the angel index and the score for each rank.
	 */
	private byte[] highScoreAngels;
	private int[] highScores;
	
	/**
	 * Only these three entries are loaded as players; playTrack maps track numbers onto indices 0
	 * to 2.
	 */
	private String musicFiles[] = {	"/ca_full.midi", "/game_theme.midi", "/tense.midi" };
	
	private static Player musicPlayers[];
	private static Player currentPlayer;
	/**
	 * Logical track last asked for, before playTrack maps it to a player, so resumeMusic can
	 * restart the same one.
	 */
	private static byte currentTrack;
	
	public static Random random = new Random();
	/**
	 * Vertical offsets of the three intro text lines; paint adds 15, which puts them at y 70, 80
	 * and 90.
	 */
	private static final int messageOffsets[] = new int[] { 55, 65, 75 };
	private static final Font wrapFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL );
	private Image introImage;
	/**
	 * Up to three wrapped lines of the current intro message, and how many characters of each are
	 * shown so far.
	 */
	private String messageLines[] = new String[3];
	private int messageCharCounts[] = new int[3];
	/**
	 * Index into introMessages; it starts at -1 so that the first advance lays out message 0.
	 */
	private byte messageIndex;
	/**
	 * While above zero, the intro waits one tick per unit before typing; layoutMessage resets it
	 * to 0.
	 */
	private byte typeDelay;
	/**
	 * Ticks spent idle after a message is fully typed; after 10 the next message is requested.
	 */
	private int idleTicks;
	private boolean advanceMessage;
	private boolean introFinished;
	private String introMessages[];
	private byte lineIndex;

	public GameMidlet() {
		// The static sound methods use instance to show their error alerts.
		instance = this;
		random.setSeed(System.currentTimeMillis());
		cheatBuffer = new int[ 7 ];
		display = Display.getDisplay( this );
		initCommands();
	}

	/**
	 * The thread is created only once, so when the platform resumes the application the existing
	 * loop carries on and only the music restarts.
	 */
	public void startApp() {
		if( thread == null ) {
			thread = new Thread( this );
			thread.start();
		}
		resumeMusic();
	}

	/**
	 * When paused mid-level, the game's finish is called if its finished flag is clear, and the
	 * pause menu is shown with its first item selected, so the player comes back to the pause
	 * screen rather than to live play.
	 */
	public void pauseApp() {
		if( state == 9) {
			if( !game.finished ) {
				game.finish();
			}
			pauseMenu.selectByOrder( 0 );
			setState( (byte) 12 );
		}
		stopMusic();
	}

	public void destroyApp( boolean b ) throws MIDletStateChangeException {
		stopMusic();
	}
	
	private void initCommands() {
		exitCommand   = new Command("Exit",   Command.SCREEN, 1);
		selectCommand = new Command("Select", Command.SCREEN, 1);
		doneCommand   = new Command("Done",   Command.SCREEN, 1);
		backCommand   = new Command("Back",   Command.SCREEN, 1);
		cancelCommand = new Command("Cancel", Command.SCREEN, 1);
		pauseCommand  = new Command("Pause",  Command.SCREEN, 1);
	}
	
	/**
	 * Every screen shows at most one soft command. All six are removed first, then the given one
	 * is added. Switching to the canvas here is how the instruction and about forms return to the
	 * game screen.
	 */
	private void setCommands( Command command ) {
		canvas.removeCommand( exitCommand );
		canvas.removeCommand( selectCommand );
		canvas.removeCommand( doneCommand );
		canvas.removeCommand( backCommand );
		canvas.removeCommand( cancelCommand );
		canvas.removeCommand( pauseCommand );
		if( command != null ) {
			canvas.addCommand( command );
		}
		if( display.getCurrent() != canvas ) {
			display.setCurrent( canvas );
		}
	}
	
	/**
	 * A new level frees menu art under the midlet lock that commandAction holds and paintScreen
	 * takes, so a paint in progress never sees it half cleared, then runs the intro. A replay
	 * skips the intro and starts the current level directly.
	 */
	private void enterLevel( byte level, boolean replay ) {
		// A new level records the level and frees all menu art before the intro. A replay keeps
		// levelIndex, and the title images stay loaded.
		if( !replay ) {
			levelIndex = level;
			portraitSprites = null;
			titleAngels = null;
			titleTop = null;
			backgroundImage = null;
			facesSprites = null;
			setIntroScript( level );
			setState( (byte) 17 );
		} else {
			portraitSprites = null;
			facesSprites = null;
			backgroundImage = null;
			game.startLevel( levelIndex );
			setState( (byte) 9 );
		}
	}

	/**
	 * Dispatches the select, done, back or pause command by the current state, not by which
	 * command arrived. keyPressed also calls this for the select key and for FIRE in menus.
	 */
	public synchronized void commandAction( Command command, Displayable displayable ) {
		switch( state ) {
			case 3:
				switch( menuIndex ) {
					case 0:
						setState( (byte) 19 );
					break;

					case 1:
						setState( (byte) 4 );
					break;

					case 2:
						setState( (byte) 10 );
					break;

					case 3:
						setState( (byte) 6 );
					break;

					case 4:
						setState( (byte) 8 );
					break;

					case 5:
						setState( (byte) 5 );
					break;

					case 6:
						quit();
					break;
				}
			break;

			case 4: // show instructions
			case 5: // show about
				backRequested = true;
				setState( (byte) 3 );
			break;

			case 6: // choose sound
			case 7: // choose sound (in pause menu)
				// Parsed as (selected == 0) != soundEnabled: item 0 means On, so the setting flips
				// only when the choice differs from it. soundEnabled is changed before playTrack
				// is called, because playTrack returns at once while sound is off.
				if( soundMenu.getSelected() == 0 != soundEnabled ) {
					soundEnabled = !soundEnabled;
					if( soundEnabled ) { playTrack( currentTrack ); } else { stopMusic(); }
					saveOptions();
				}
				// The same sound screen is used from the main menu and from pause; the state
				// decides where it returns.
				if( state == 7 ) {
					setState( (byte) 12 );
				} else {
					setState( (byte) 3 );
				}
			break;

			case 8: // show high scores
				setState( (byte) 3 );
			break;
			
			case 9: // playing: pause
				setState( (byte) 12 );
			break;

			case 10: // choose difficulty
				// The difficulty is written to storage only when it actually changed.
				if( game.difficulty != difficultyMenu.getSelected() ) {
					game.difficulty = (byte) difficultyMenu.getSelected();
					saveOptions();
				}
				setState( (byte) 3 );
			break;

			case 11: // choose level
				// A locked level is still shown but cannot be started; the select press is
				// ignored.
				if( levelIndex <= unlockedLevels ) {
					enterLevel( levelIndex, false );
				}
			break;
			
			case 12: // pause
				switch( pauseMenu.getSelected() ) {
					case 0:
						setState( (byte) 9 );
					break;

					case 1:
						setState( (byte) 7 );
					break;

					case 2:
						setState( (byte) 15 );
					break;
				}
			break;

			case 15: // quit?
				switch( quitMenu.getSelected() ) {
					case 0:
						// Quitting a level releases the game world before going back to the main
						// menu.
						game.release();
						setState( (byte) 3 );
					break;

					case 1:
						setState( (byte) 12 );
					break;
				}
			break;

			case 16: // game over
				// The world is released before any choice. Next Level wraps around, so from level
				// 2 it goes to (2 + 1) % 3 = 0.
				game.release();
				switch( gameOverMenu.getSelected() ) {
					case 0:
						enterLevel( (byte) (( levelIndex + 1 ) % 3), false );
					break;

					case 1:
						enterLevel( levelIndex, true );
					break;

					case 2:
						setState( (byte) 3 );
					break;
				}
			break;

			case 17: // show cutscene
				// Skipping the intro only sets the flag; the thread loop sees it and starts the
				// level.
				introFinished = true;
			break;
			
			case 18: // new high score
				setState( (byte) 16 );
			break;
			
			case 19: // select angel
				setState( (byte) 11 );
			break;
		}
	}

	/**
	 * Called when a level ends. Winning the highest unlocked level unlocks the next one and saves
	 * it. Losing removes the menu's first item and shrinks the menu. A score that beats the tenth
	 * entry is inserted and shown on the blinking high-score screen, which leads on to game over.
	 * Otherwise game over is shown at once.
	 */
	public void handleLevelResult( boolean victory ) {
		if( victory ) {
			// Only a win on the newest unlocked level raises the limit; replaying an earlier level
			// does not. A win on level 2 raises it to 3.
			if( levelIndex == unlockedLevels ) {
				unlockedLevels++;
				saveOptions();
			}
			gameOverMenu.setHeight( 60 );
		} else {
			gameOverMenu.setHeight( 40 );
			gameOverMenu.removeItem( 0 );
		}
		
		// A score equal to the tenth entry does not qualify, because the test is strictly greater.
		if( qualifiesForHighScore( game.score ) ) {
			scoreRank = addHighScore( game.score, angelIndex );
			// The high-score list opens at firstScoreRow, five rows from a start clamped to 0..5.
			// For example, rank 7 gives start 5, showing ranks 6..10 with the new entry visible.
			firstScoreRow = (byte) Math.min( 5, scoreRank );
			setState( (byte) 18 );
		} else {
			setState( (byte) 16 );
		}
	}

	/**
	 * Game thread. Every exception is caught outside the endless loop, so any error in a step ends
	 * the loop and the thread, and the screen stops updating.
	 */
	public void run() {
		setState( (byte) 0 );
		try {
			for( ;; ) {
				// Repaints asked for by setState are done at the start of the next pass, not
				// inside setState.
				if( repaintRequested ) {
					repaintRequested = false;
					repaintScreen();
				}

				switch( state ) {
					case 0: // loading
						// The gauge runs from 0 to 10, and is set at each loading step while a
						// form is on screen.
						Gauge gauge = new Gauge( "", false, 10, 0 );
						Form form = new Form( "" );
						form.addCommand( exitCommand );
						form.setCommandListener( this );
						form.append( "Loading\nCharlie's Angels: Road Cyclone\n" );
						form.append( gauge );
						display.setCurrent( form );

						gauge.setValue( 2 ); // Canvas
						// Anonymous canvas that draws every screen and turns keys into state
						// changes. It reads midlet state through the static accessors.
						canvas = new Canvas() {
							private final GameMidlet midlet = GameMidlet.this;
							// Off-screen buffer of the fixed 127 by 128 layout. paint draws into
							// it and then copies it to the screen.
							public Image buffer = Image.createImage(127,128);

							private void drawLogos(Graphics g) {
								// The screen is laid out for 127x128, with x 63 as the centre.
								g.drawImage(getBackgroundImage(midlet), 0, 0, Graphics.TOP|Graphics.LEFT);
								g.drawImage(getTitleTop(midlet), 63, 3, Graphics.TOP|Graphics.HCENTER);
								g.drawImage(getTitleAngels(midlet), 63, 128 - getTitleAngels(midlet).getHeight(), Graphics.TOP|Graphics.HCENTER);
							}

							// The face frame for each row is the angel index plus one, from
							// faceFrames.
							private void drawHighScores(Graphics g) {
								int[] highScores = getHighScores(midlet);
								byte[] highScoreAngels = getHighScoreAngels(midlet);

								g.setFont(defaultFont);
								g.drawImage(getBackgroundImage(midlet), 0, 0, 0);
								g.setColor(0x00ffffff);
								g.drawString("High Scores", 63, 2, Graphics.TOP|Graphics.HCENTER);

								// Shows five rows starting at row firstScoreRow. For example, firstScoreRow 0
								// and i 2 give y = 61.
								for (int i = getFirstScoreRow(midlet); i < getFirstScoreRow(midlet) + 5; i++) {
									// The loop bound i < 10 stops at the last rank when the window
									// starts at row 5. The row equal to scoreRank is skipped on
									// ticks 5 to 10, which makes it blink.
									if (i < 10 && ((i != midlet.scoreRank) || (midlet.animCounter < 5))) {
										int y = (((i - getFirstScoreRow(midlet)) + 1) * 20) + 1;
										g.drawString((i + 1) + ":", 15, y, Graphics.TOP|Graphics.HCENTER);

										short faceFrames[] = new short[] { 1, 2, 3 };
										getFacesSprites(midlet).drawFrame(g, faceFrames[highScoreAngels[i]], 30, y - 4, false);

										g.drawString("" + highScores[i], 115, y, Graphics.TOP|Graphics.RIGHT);
									}
								}
							}

							// The canvas lock keeps the shared buffer from being drawn by two
							// paints at once.
							public synchronized void paint(Graphics g) {
								paintScreen(buffer.getGraphics());
								g.drawImage(buffer, 0, 0, 0);
							}

							// Any exception while drawing is swallowed, and the buffer keeps
							// whatever was drawn before it. Drawing a null image, such as art
							// freed by a state change, ends the frame this way.
							public void paintScreen(Graphics g) {
								synchronized (midlet) {
									try {
										switch (getState(midlet)) {
											case 3:
												drawLogos(g);
												g.setColor(0x00ffffff);
												// The label is drawn twice, first in black one pixel
												// down and right as a shadow, then in white.
												if (isPulseOn(midlet)) {
													g.fillRect(23, 114, 80, 3);
												} else {
													g.setColor(0);
													g.setFont(boldFont);
													g.drawString(getMenuItems()[getMenuIndex(midlet)], 64, 109, Graphics.TOP|Graphics.HCENTER);
													g.setColor(0x00ffffff);
													g.drawString(getMenuItems()[getMenuIndex(midlet)], 63, 108, Graphics.TOP|Graphics.HCENTER);
												}
												// The arrows move outward by animFrame pixels: the
												// left one to x 2, 1 and 0, the right one to x 114,
												// 115 and 116.
												drawArrow(g, 2 - getAnimFrame(midlet), 110, false);
												drawArrow(g, 114 + getAnimFrame(midlet), 110, true);
												if (midlet.messageTimer > 0) {
													g.drawString(midlet.message, 63, 64, Graphics.TOP|Graphics.HCENTER);
												}
											break;

											case 19:
												{
												short lineHeight = (short) (smallFont.getHeight() + 2);
												g.drawImage(getBackgroundImage(midlet), 0, 0, 0);
												g.setColor(0x00ffffff);
												g.setFont(boldSmallFont);
												g.drawString("Select an Angel", 63, 2, Graphics.TOP|Graphics.HCENTER);
												// Portrait frames are numbered from 1, so angel 0
												// uses frame 1.
												getPortraitSprites(midlet).drawFrame(g, (short) (1 + midlet.angelIndex), 63, 127, true);
												g.setFont(smallFont);
												for (int i = 0; i < angelInfo[midlet.angelIndex].length; i++) {
													g.drawString(angelInfo[midlet.angelIndex][i], 63, 20 + (i * lineHeight), Graphics.TOP|Graphics.HCENTER);
												}
												// 53 - 35 gives x 18, minus animFrame, for the left
												// arrow.
												drawArrow(g, 53 - getAnimFrame(midlet) - 35, 110, false);
												drawArrow(g, 98 + getAnimFrame(midlet), 110, true);
												}
											break;

											case 6:
												drawLogos(g);
												getSoundMenu(midlet).paint(g);
											break;

											case 8: // high scores
											case 18:
												drawHighScores(g);
											break;

											case 12: // pause
												getGame(midlet).paint(g);
												getPauseMenu(midlet).paint(g);
											break;

											case 15: // quit?
												getGame(midlet).paint(g);
												getQuitMenu(midlet).paint(g);
											break;

											case 9: // paint level
												getGame(midlet).paint(g);
											break;

											case 7: // sound menu in pause
												getGame(midlet).paint(g);
												getSoundMenu(midlet).paint(g);
											break;

											case 17: // intro
												g.setColor(0);
												g.fillRect(0, 0, 127, 128);
												if (getIntroImage(midlet) != null) {
													g.drawImage(getIntroImage(midlet), 63, 20, Graphics.TOP|Graphics.HCENTER);
												}
												g.setColor(0x00ffffff);
												g.setFont(getWrapFont());
												for (int i = 0; i < 3; i++) {
													if ((getMessageLines(midlet)[i] != null) && (getMessageCharCounts(midlet)[i] > 0)) {
														g.drawSubstring(getMessageLines(midlet)[i], 0, getMessageCharCounts(midlet)[i], 3, 15 + getMessageOffsets()[i], 0);
													}
												}
											break;

											case 10:
												drawLogos(g);
												getDifficultyMenu(midlet).paint(g);
											break;

											case 11: { // choose level
												g.drawImage(getBackgroundImage(midlet), 0, 0, 0);
												g.setFont(boldSmallFont);
												// A locked level shows its mission title in grey,
												// then the lines of row 3. Row 3's first entry is
												// empty, so the real title drawn at y 15 stays
												// visible.
												boolean locked = midlet.levelIndex > getUnlockedLevels(midlet);
												g.setColor(0x00ffffff);
												g.drawString("Select Level", 63, 2, Graphics.TOP|Graphics.HCENTER);
												g.setFont(smallFont);
												byte infoIndex = midlet.levelIndex;
												if (locked) {
													infoIndex = 3;
													g.setColor(0x00CCCCCC);
													g.drawString(missionInfo[midlet.levelIndex][0], 63, 15, Graphics.TOP|Graphics.HCENTER);
												}
												// Lines are 11 pixels apart, starting at y 15.
												for (int i = 0; i < missionInfo[infoIndex].length; i++) {
													g.drawString(missionInfo[infoIndex][i], 63, 15 + (i * 11), Graphics.TOP|Graphics.HCENTER);
												}
												drawArrow(g, 53 - getAnimFrame(midlet) - 35, 15, false);
												drawArrow(g, 98 + getAnimFrame(midlet), 15, true);
											}
											break;
											case 16:
												getGame(midlet).paint(g);
												getGameOverMenu(midlet).paint(g);
											break;
											
											case 1:
											case 2:
												g.setColor(0x00ffffff);
												g.fillRect( 0, 0, 127, 128 );
												// Both logos must be loaded; state 1 shows the first
												// and state 2 the second, centred.
												if( getSpdLogo(midlet) != null && getCsLogo(midlet) != null ) {
													g.drawImage( ( getState(midlet) == 1 ? getSpdLogo(midlet) : getCsLogo(midlet) ), 63, 64, Graphics.HCENTER | Graphics.VCENTER );
												}
											break;
										}
									} catch (Exception e) {
									}
								}
							}

							// The select key (-5) and the digit, # and * keys bypass the platform
							// mapping and come back as raw codes. Digits therefore never match UP,
							// DOWN, LEFT or RIGHT, which leaves them free for the cheat entry and
							// the level input.
							public int getGameAction(int keyCode) {
								switch (keyCode) {
									// select key and keypad keys are passed on as raw key codes
									case -5:
									case '0':	case '1':	case '2':	case '3':
									case '4':	case '5':	case '6':	case '7':
									case '8':	case '9':	case '#':	case '*':
										return keyCode;
								}
								return super.getGameAction(keyCode);
							}

							// Draws a 7-row triangle whose row widths are 1, 4, 7, 10, 7, 4, 1.
							// With right set, the flat side is at x and the point at x + 10;
							// otherwise the flat side is at x + 10 and the point faces left.
							private void drawArrow(Graphics g, int x, int y, boolean right) {
								g.setColor(0x00ffffff);
								for (int i = 0; i < 7; i++) {
									int w = 1 + (i * 3);
									if (i > 3) {
										w = 10 + ((3 - i) * 3);
									}
									if (right) {
										g.drawLine(x, y + i, x + w, y + i);
									} else {
										g.drawLine(x + 10, y + i, x + 10 - w, y + i);
									}
								}
							}

							// State-specific handling runs first. Then the select key issues the
							// select command in every state except play. Then a menu chosen by the
							// state, if any, moves with UP and DOWN and confirms with FIRE.
							public void keyPressed(int key) {
								int keyCode = getGameAction(key);
								ScrollMenu menu = null;
								switch (getState(midlet)) {
									case 3:
										switch(keyCode) {
											case Canvas.LEFT:
												decrementMenuIndex(midlet);
												// Wraps: left from item 0 goes to 6, right from item
												// 6 goes to 0.
												if (getMenuIndex(midlet) < 0) {
													setMenuIndex(midlet, (byte)6);
												}
												// The bar flash and the immediate repaint show the
												// move before the next thread tick clears the flag.
												setPulseOn(midlet, true);
												repaintGame(midlet);
											break;
											case Canvas.RIGHT:
												incrementMenuIndex(midlet);
												if (getMenuIndex(midlet) >= 7) {
													setMenuIndex(midlet, (byte)0);
												}
												setPulseOn(midlet, true);
												repaintGame(midlet);
											break;
										}
										// Each digit is appended and the whole buffer is checked
										// as a prefix of both codes. A digit that fits neither
										// clears the buffer, and that digit does not begin a new
										// attempt.
										if ((keyCode <= '9') && (keyCode >= '0')) {
											midlet.cheatBuffer[midlet.cheatLength] = keyCode - '0';
											midlet.cheatLength++;
											boolean invulnerable = true;
											boolean unlock = true;
											// The two codes differ at their second digit, so after
											// two digits at most one of them can still match.
											for (int i = 0; i < midlet.cheatLength; i++) {
												if (midlet.cheatBuffer[i] != invulnerableCode[i]) {
													invulnerable = false;
												}
												if (midlet.cheatBuffer[i] != unlockCode[i]) {
													unlock = false;
												}
											}
											// A completed code applies its effect, shows a message
											// for 30 ticks and clears the buffer.
											if (invulnerable || unlock) {
												if (invulnerable && (midlet.cheatLength == (invulnerableCode.length))) {
													midlet.invulnerable = true;
													midlet.message = "Invulnerable!";
													midlet.messageTimer = 30;
													midlet.cheatLength = 0;
												}
												if (unlock && (midlet.cheatLength == unlockCode.length)) {
													setUnlockedLevels(midlet, (byte) 2);
													midlet.message = "Levels Unlocked";
													midlet.messageTimer = 30;
													midlet.cheatLength = 0;
												}
											} else {
												midlet.cheatLength = 0;
											}
										} else {
											// Any key other than a digit clears a partial code.
											midlet.cheatLength = 0;
										}
									break;
									
									case 6: // sound menu
									case 7: // sound menu in pause
										menu = getSoundMenu(midlet);
									break;

									case 10: // difficulty menu
										menu = getDifficultyMenu(midlet);
									break;

									case 12:
										menu = getPauseMenu(midlet);
									break;

									case 15:
										menu = getQuitMenu(midlet);
									break;

									case 16: // game over menu
										menu = getGameOverMenu(midlet);
									break;

									case 8: // high scores
									case 18:
										// Moves the five-row window one row at a time, kept
										// between 0 and 5.
										switch(keyCode) {
											case Canvas.UP:
												decrementFirstScoreRow(midlet);
												if (getFirstScoreRow(midlet) < 0) {
													setFirstScoreRow(midlet, (byte)0);
												}
												repaint();
											break;
											case Canvas.DOWN:
												incrementFirstScoreRow(midlet);
												if (getFirstScoreRow(midlet) > 5) {
													setFirstScoreRow(midlet, (byte)5);
												}
												repaint();
											break;
										}
									break;

									case 11: // level menu
										switch(keyCode) {
											case Canvas.UP:
											case Canvas.RIGHT:
												// Adding 2 modulo 3 steps back one; for example,
												// level 0 goes to 2.
												midlet.levelIndex = (byte) ((midlet.levelIndex + 1) % 3);
												repaint();
											break;

											case Canvas.LEFT:
											case Canvas.DOWN:
												midlet.levelIndex = (byte) ((midlet.levelIndex + 2) % 3);
												repaint();
											break;
										}
									break;

									case 19: // angel selection
										switch(keyCode) {
											case Canvas.UP:
											case Canvas.RIGHT:
												midlet.angelIndex = (byte) ((midlet.angelIndex + 1) % 3);
												repaint();
											break;

											case Canvas.LEFT:
											case Canvas.DOWN:
												midlet.angelIndex = (byte) ((midlet.angelIndex + 2) % 3);
												repaint();
											break;
										}
									break;

									case 9: // game paint level
										// During play, key presses go to the world with the mapped
										// action; releases go through keyReleased.
										getGame(midlet).handleEvent(getGameAction(key), (byte) 2);
									break;

									case 17: // intro
										setIntroFinished(midlet, true);
									break;
								}

								// The select key confirms on every non-play screen, including ones
								// without a menu, such as the logos of the high-score list.
								if (keyCode == -5) {
									if (getState(midlet) != 9) {
										midlet.commandAction(getSelectCommand(), this);
									}
								}

								// Menu states issue the select command for FIRE as well.
								if( menu != null ) {
									switch( keyCode ) {
										case Canvas.UP:
											menu.selectPrevious();
											repaint();
										break;

										case Canvas.DOWN:
											menu.selectNext();
											repaint();
										break;

										case Canvas.FIRE:
											midlet.commandAction( getSelectCommand(), this );
										break;
									}
								}
							}

							public void keyReleased(int keyCode) {
								if (getState(midlet) == 9) {
									getGame(midlet).onInput(getGameAction(keyCode));
								}
							}
						};
						
						// The world must exist before loadOptions, which writes the saved
						// difficulty into it.
						game = new GameWorld();
						
						loadOptions();
						loadHighScores();
						gauge.setValue( 3 ); // initSounds
						initSounds();
						
						canvas.setCommandListener(this);
						gauge.setValue( 8 ); // menus
						soundMenu = new ScrollMenu("Sound", new String[]{"On", "Off"}, 18, 40, 90, 40, false);
						
						difficultyMenu = new ScrollMenu("Difficulty", difficultyNames, 8, 30, 110, 60, false);
						
						pauseMenu = new ScrollMenu("Pause", new String[]{"Resume", "Sound", "Quit"}, 8, 30, 110, 60, false);
						quitMenu = new ScrollMenu("Quit?", new String[]{"Yes", "No"}, 8, 50, 110, 40, false);
						gameOverMenu = new ScrollMenu("Game Over", new String[] { "Next Level", "Replay Level", "Main Menu" }, 8, 50, 110, 60, false);
						gauge.setValue( 9 ); // logos
						spdLogo = Image.createImage("/spd_logo128x128.png");
						csLogo = Image.createImage("/cs_logo101x80.png");
						
						// Setting state 1 starts the two-second logo timer; the thread moves
						// through 1, 2 and then the menu.
						setState((byte)1);
						gauge.setValue( 10 );
					break;

					case 1: // logo one
					case 2: // logo two
						// Each logo state ends when its deadline has passed and moves to the next
						// state, so state 2 leads to the menu.
						if (stateDeadline < System.currentTimeMillis()) {
							setState((byte)(state + 1));
						}
						break;

					case 8:
					case 18:
						// Counts 1 to 10 and then back to 0, for 11 ticks per blink cycle.
						if (++animCounter > 10) {
							animCounter = 0;
						}
						repaintScreen();
					break;
					case 3: // menu
					case 11:
					case 19:
						// The clock gives 0, 1 or 2 in turn, each held for 100 ms.
						animFrame = (byte) ((System.currentTimeMillis() / 100) % 3);
						pulseOn = false;
						messageTimer--;
						if( messageTimer < 0 ) { messageTimer = 0; }
						repaintScreen();
					break;
					case 9: // paint level
						game.update();
						repaintScreen();
					break;
					case 17: // intro text typing
						// Moving to the next message and typing happen on one tick: the layout
						// first, then either a delay step or one character.
						if (advanceMessage) {
							messageIndex++;
							layoutMessage( messageIndex );
							advanceMessage = false;
						}
						if( typeDelay > 0 ) {
							typeDelay--;
						} else {
							advanceTyping( messageIndex );
						}
					try {
						Thread.sleep( 0 );
					} catch( InterruptedException e ) {}
					repaintScreen();
					// The level is started only after the last message, or after a skip, and the
					// intro image is freed first.
					if( introFinished ) {
						introImage = null;
						setState( (byte) 9 );
						game.startLevel( levelIndex );
					}
					break;
					case 16:
						repaintScreen();
					break;
				}

				// Every state except play sleeps 100 ms per pass. Play runs update and repaint as
				// fast as the paint allows.
				if( state != 9 ) {
					try {
						Thread.sleep(100);
					} catch( InterruptedException e ) {}
				}
			}
		} catch( Exception e ) {
		}
	}

	/**
	 * serviceRepaints waits until paint has finished, so the thread never starts the next update
	 * while a frame is being drawn.
	 */
	private void repaintScreen() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Does the setup for the new state, then records it. Setup errors are swallowed, so the state
	 * always changes. A requested repaint is done on the thread's next pass.
	 */
	public void setState(byte nextState) {
		boolean repaint = false;
		try {
			switch (nextState) {
				case 0: // do nothing
				break;

				case 1:
				case 2: // logo
					stateDeadline = System.currentTimeMillis() + 2000;
					repaint = true;
					if( display.getCurrent() != canvas ) {
						display.setCurrent( canvas );
					}
				break;

				case 3: // menu
					// The menu and the intro use track 0, and level and angel select use track 1;
					// both map to player 0, so moving between them does not restart the music.
					playTrack( (byte)0 );
					spdLogo = null;
					csLogo = null;
					// Menu art freed by play or the intro is loaded again only when it is null.
					if( backgroundImage == null ) { buildBackground(); }
					if( titleTop == null ) { titleTop = Image.createImage( "/title_top101x80.png" ); }
					if( titleAngels == null ) { titleAngels = Image.createImage( "/title_angels101x80.png" ); }
					if( portraitSprites == null ) { portraitSprites = new SpriteSheet( "portraits101x80" ); }
					pulseOn = true;
					setCommands( selectCommand );
					repaint = true;
				break;

				case 4: // instructions
					Form form = new Form("Instructions");
					form.append(
						"Use the keypad to maneuver your angel's bike around the screen.\n" +
						"Run into abandoned bikes to switch bikes and regain full health.\n" +
						"1 - Up and left\n" +
						"2 - Up\n" +
						"3 - Up and right\n" +
						"4 - Left\n" +
						"6 - Right\n" +
						"7 - Down and left\n" +
						"8 - Down\n" +
						"9 - Down and Right\n" +
						"Tips:\n" +
						" - Wobbling bikers are sometimes vulnerable to attacks.\n" +
						" - Try to get enemies to shoot each other."
					);
					form.addCommand( doneCommand );
					form.setCommandListener( this );
					display.setCurrent( form );
				break;

				case 5: // about
					form = new Form( "About" );
					String version = getAppProperty( "MIDlet-Version" );
					if( version == null ) { version = "0"; }
					form.append(
						"Charlie's Angels (c)2003 Example Film Studio Ltd. All rights reserved.\n\n" +
						"Published by Example Publishing.\n\n" +
						"Developed by Example Games Ltd.\n\n" +
						"Version " + version + " Released Apr 15, 2003"
					);
					form.addCommand(doneCommand);
					form.setCommandListener(this);
					display.setCurrent(form);
				break;

				case 8: //show high scores
					// Falls through into the new-score case, which keeps the rank and start row
					// set by handleLevelResult.
					scoreRank = -1;
					firstScoreRow = 0;
					// falls through

				case 18:
					// The world is released and memory collected before the background and faces
					// are loaded.
					game.release();
					System.gc();
					buildBackground();
					if (facesSprites == null) facesSprites = new SpriteSheet("faces101x80");
					setCommands(doneCommand);
				break;

				case 11: // choose level
				case 19: // choose angel
					playTrack((byte)1);
					repaint = true;
				break;

				case 6: // choose sound
				case 7: // choose sound (in pause menu)
					// The menu opens on the current setting: item 0 for On, item 1 for Off.
					soundMenu.selectByOrder(soundEnabled ? 0 : 1);
					repaint = true;
				break;

				case 10: // choose difficulty
					difficultyMenu.selectByOrder(game.difficulty);
					repaint = true;
				break;

				case 12: // pause
					repaint = true;
					setCommands(selectCommand);
				break;

				case 15: // quit?
					quitMenu.selectByOrder(1);
					repaint = true;
				break;

				case 16: // game over
					gameOverMenu.selectByOrder(0);
					repaint = true;
					setCommands(selectCommand);
				break;

				// Play frees the menu art and shows only the pause command.
				case 9: // level paint
					portraitSprites = null;
					facesSprites = null;
					backgroundImage = null;
					System.gc();
					setCommands(pauseCommand);
				break;

				case 17: // intro
					portraitSprites = null;
					titleAngels = null;
					titleTop    = null;
					backgroundImage   = null;
					facesSprites = null;
					playTrack( (byte) 0 );
					setCommands(doneCommand);
				break;
			}
		} catch (Exception e) {
		}
		// Assigned after the setup, so the paint and key code see the old state until the setup
		// ends.
		state = nextState;
		if (repaint) {
			repaintRequested = true;
		}
	}

	/**
	 * Builds the menu background once: black, with dark red lines every 3 pixels along the edges
	 * of a square, each line going through the square's centre.
	 */
	private void buildBackground() {
		if( backgroundImage != null ) {
			return;
		}
		backgroundImage = Image.createImage(127, 128);
		Graphics g = backgroundImage.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 127, 128);
		g.setColor( 0x009e0b0e );
		// The side is the larger screen dimension rounded up to the next multiple of 3: 128 gives
		// (42 + 1) * 3 = 129.
		int size = 127;
		if( 128 > size ) { size = 128; }
		size = ( size / 3 + 1 ) * 3;
		// The 129-pixel square is centred on the 127 by 128 screen: x moves by -(2 / 2) = -1 and y
		// by -(1 / 2) = 0.
		g.translate( -( size - 127 ) / 2, -( size - 128 ) / 2 );
		for( int i = 0; i <= size; i += 3 ) {
			g.drawLine( i, 0, size - i, size );
			g.drawLine( 0, i, size, size - i );
		}
	}

	/**
	 * Defaults are set first, so they stay in force when the store does not exist. Opening it
	 * without create then throws, and that is swallowed.
	 */
	private void loadOptions() {
		soundEnabled = true;
		game.difficulty = 0;
		unlockedLevels = 0;
		
		try {
			RecordStore store = RecordStore.openRecordStore("opt", false);
			if(store.getNumRecords() > 0) {
				// The record holds three values: a boolean for sound, a byte for difficulty and a
				// byte for unlocked levels, in the same order saveOptions writes them.
				byte[] b = store.getRecord(1);
				if (b != null) {
					DataInputStream io = new DataInputStream(new ByteArrayInputStream(b));
					soundEnabled = io.readBoolean();
					game.difficulty = io.readByte();
					unlockedLevels = io.readByte();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	private void saveOptions() {
		try {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			DataOutputStream io = new DataOutputStream(o);
			io.writeBoolean(soundEnabled);
			io.writeByte(game.difficulty);
			io.writeByte(unlockedLevels);
			byte[] buf = o.toByteArray();
			RecordStore store = RecordStore.openRecordStore("opt", true);
			// An RMS store's first record gets ID 1, so later saves overwrite that one record.
			if(store.getNumRecords() > 0) {
				store.setRecord(1, buf, 0, buf.length);
			} else {
				store.addRecord(buf, 0, buf.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// A save failure shows an alert that stays until it is dismissed, replacing the
			// current screen.
			Alert a = new Alert("Save Error", e.toString(), null, null);
			a.setTimeout( Alert.FOREVER );
			display.setCurrent(a);
		}
	}

	public void quit() {
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException e) {}
	}
	
	/**
	 * Each entry is read as a byte angel and then an int score, 5 bytes a rank. With no record,
	 * ranks 0 to 9 get angels 0, 1, 2, 0 and so on, and scores from 2000 down to 1100. If a read
	 * fails partway, the entries not yet read stay at 0.
	 */
	public void loadHighScores() {
		highScores = new int[10];
		highScoreAngels = new byte[10];
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("ca_sc", true);
			DataInputStream io = null;
			if(store.getNumRecords() > 0) {
				io = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			}
			for (int i = 0; i < 10; i++) {
				if (io != null) {
					highScoreAngels[i] = io.readByte();
					highScores[i] = io.readInt();
				} else {
					highScoreAngels[i] = (byte)(i % 3);
					highScores[i] = (10 - i) * 100 + 1000;
				}
			}
		} catch (Exception e) {}
		finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {}
			}
		}
	}

	public void saveHighScores() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("ca_sc", true);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			DataOutputStream io = new DataOutputStream(o);
			// Writes the same 50-byte layout that loadHighScores reads.
			for (int i = 0; i < 10; i++) {
				io.writeByte(highScoreAngels[i]);	
				io.writeInt(highScores[i]);
			}
			byte[] buf = o.toByteArray();
			if(store.getNumRecords() > 0) {
				store.setRecord(1, buf, 0, buf.length);
			} else {
				store.addRecord(buf, 0, buf.length);
			}
		} catch (Exception e) {}
		finally {
			if(store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {}
			}
		}
	}

	public boolean qualifiesForHighScore(int points) {
		return points > highScores[9];
	}

	/**
	 * Inserts above the first entry the score beats and shifts the lower ones down, dropping rank
	 * 10; then saves. For example, 1950 against the default list beats rank 1 (1900), so it lands
	 * at index 1 and 1900 moves to index 2. Returns -1 when nothing is beaten.
	 */
	public byte addHighScore(int points, byte angelIndex) {
		for( int i = 0; i < 10; i++ ) {
			if( points > highScores[i] ) {
				for( int h = 9; h > i; h-- ) {
					highScores[h] = highScores[h - 1];
					highScoreAngels[h] = highScoreAngels[h - 1];
				}
				highScoreAngels[i] = angelIndex;
				highScores[i] = points;
				saveHighScores();
				return (byte)i;
			}
		}
		return -1;
	}

	/**
	 * Players are realized, prefetched and set to loop forever (-1), so starting one later is
	 * quick. The first failure shows an alert and skips the remaining tracks, whose slots stay
	 * null. Slots past the number of files are never filled.
	 */
	private void initSounds() {
		musicPlayers = new Player[ 6 ];

		try {
			for( int i = 0; i < musicFiles.length; i++ ) {
				musicPlayers[i] = Manager.createPlayer( getClass().getResourceAsStream( musicFiles[i] ), "audio/midi" );
				musicPlayers[i].realize();
				musicPlayers[i].prefetch();
				musicPlayers[i].setLoopCount(-1);
			}
		} catch(Exception ex) {
			Alert a = new Alert("sound init error", ex.toString(), null, null);
			a.setTimeout( Alert.FOREVER );
			instance.display.setCurrent(a);
		}
	}

	public static final void stopMusic() {
		try {
			if (currentPlayer != null)
				{ currentPlayer.stop(); }
			// Clearing the current player lets the next playTrack start a player even if it is the
			// one just stopped.
			currentPlayer = null;
		} catch (Exception e) {}
	}

	private static final void resumeMusic() {
		if( !soundEnabled ) { return; }
		playTrack( currentTrack );
	}

	/**
	 * Maps track numbers to players: 0 and other values go to 0, 2 to 1, 3 and 4 to 2. For
	 * example, playTrack(3) records 3 and starts the player for "/tense.midi". The request is
	 * recorded before the mapping, so resumeMusic restarts the logical track.
	 */
	public static final void playTrack( byte idx ) {
		if( !soundEnabled ) { return; }
		currentTrack = idx;
		switch( idx ) {
			case 0:
				idx = 0;
				break;
			case 2:
				idx = 1;
				break;
			case 3:
			case 4:
				idx = 2;
				break;
			default:
				idx = 0;
		}
		// A request for the player already running does nothing, so the music is not restarted.
		if( currentPlayer == musicPlayers[idx] ) { return; }
		try {
			if( currentPlayer != null ) { currentPlayer.stop(); }
			currentPlayer = musicPlayers[idx];
			currentPlayer.start();
		} catch( Exception e ) {
			Alert a = new Alert( "sound error", "idx:" + idx + e.toString(), null, null );
			a.setTimeout( Alert.FOREVER );
			instance.display.setCurrent(a);
		}
	}

	/**
	 * Gives 0 to n - 1 for a positive n: the remainder can be negative, and abs flips it, so n 3
	 * and a draw of -7 give abs(-1) = 1. An n of 0 throws an ArithmeticException.
	 */
	public static int randomInt( int n ) {
		return Math.abs( random.nextInt() % n );
	}

	/**
	 * Fixed point with 10 fractional bits (1.0 is 1024): fixedDivide(1536, 1024) = (1536 << 10) /
	 * 1024 = 1536, that is 1.5. A zero divisor returns 0.
	 */
	public static long fixedDivide( long a, long b ) {
		if( b == 0 ) return 0;
		return ( a << 10 ) / b;
	}

	/**
	 * fixedMultiply(1536, 2048) = 3145728 >> 10 = 3072, that is 1.5 * 2.0 = 3.0. A large product
	 * can overflow the long before the shift.
	 */
	public static long fixedMultiply( long a, long b ) {
		return ( a * b ) >> 10;
	}
  
	/**
	 * Sets up the intro for a level. The script includes the chosen angel's name and the other two
	 * names. A failed image load leaves introImage null, and the intro is then drawn without it.
	 */
	private void setIntroScript( byte level ) {
		messageIndex = -1;
		introFinished = false;
		advanceMessage = true;
		
		try {
			introImage = Image.createImage( "/intro101x80.png" );
		} catch( Exception e ) {}
		
		// A level outside 0 to 2 keeps the previous script.
		switch( level ) {
			case 0: // level one
				introMessages = new String[] {
					"Good morning, Angels...",
					"We've been hired to find a dangerous woman",
					"named Diva Indigo.",
					"Diva Indigo is recruiting an army of highly",
					"mobile soldiers.",
					"We need you, " + angelInfo[ angelIndex ][ 0 ] + ", to go undercover and find out her plans.",
					getOtherAngelNames() + " will be in position waiting to act.",
					"Your leathers and your bike are waiting, good luck."
				};
			break;
			case 1: // level two
				introMessages = new String[] {
					"Good morning, Angels...",
					"Good work capturing Davrem. Diva Indigo is still a threat.",
					"Diva has been hired by a foreign power to",
					"destroy a national landmark.",
					"We need you, " + angelInfo[ angelIndex ][ 0 ] + " to learn Diva's plans.",
					getOtherAngelNames() + " have extracted",
					"the location from Davrem.",
					"Getting the plans back from Diva's camp",
					"will be the tough part.",
					"Your leathers and your bike are waiting, good luck."
				};
			break;
			case 2: // level three
				introMessages = new String[] {
					"We don't have much time. We know Ms. Indigo's plans.",
					"Three trucks carrying explosives are on",
					"their way to targets.",
					getOtherAngelNames() + " have already been sent to handle trucks.",
					"We need you, " + angelInfo[ angelIndex ][ 0 ] + ", to stop the third truck.",
					"Your leathers and your bike are waiting, good luck."
			};
			break;
		}

		// clear out message buffers
		for( int i = 0; i < messageLines.length; i++ ) {
			messageCharCounts[ i ] = 0;
		}
	}

	private void layoutMessage( byte index ) {
		if( index >= introMessages.length ) {
			introFinished = true;
			return;
		}
		typeDelay = 0;
		lineIndex = 0;
		idleTicks = 0;
		// A trailing space makes the last word end at a break like every other word.
		String message = introMessages[ index ] + ' ';      
		int wordBreakBefore = 0;
		int messageIndex = 0;
		int subMessageCount = 0;
		for( int i = 0; i < messageLines.length; i++ ) {
			messageLines[ i ] = null;
			messageCharCounts[ i ] = 0;
		}
		// wrap the message into at most messageLines.length lines
		for( ;; ) {
			// Each pass measures the line from its start to the next space. If it fits, the word
			// is kept; if not, the line ends before that word, and the word starts the next line.
			int wordBreakAfter = message.indexOf( ' ', wordBreakBefore );
			// No space is left, so the rest of the text, with its trailing space, becomes the last
			// line.
			if( wordBreakAfter == -1 ) {
				messageLines[ subMessageCount++ ] = message.substring( messageIndex, message.length() );
				break;
			}
			int messageWidth = wrapFont.substringWidth( message, messageIndex, wordBreakAfter - messageIndex );
			if( messageWidth > 124 ) {
				messageLines[ subMessageCount++ ] = message.substring( messageIndex, wordBreakBefore - 1 );
				messageIndex = wordBreakBefore;
				// Text that would need a fourth line is dropped.
				if( subMessageCount == messageLines.length ) {
					break;
				}
			} else {
				wordBreakBefore = wordBreakAfter + 1;
			}
		}
	}
  
	/**
	 * Each tick reveals one character of the current line. Moving to the next line takes one tick.
	 * After all lines, or at a null line, 10 idle ticks pass before the next message is requested;
	 * at 100 ms per tick that is about one second.
	 */
	private void advanceTyping( byte index ) {
		if( index >= introMessages.length ) {
			introFinished = true;
			return;
		}
		if( lineIndex < 3 && messageLines[ lineIndex ] != null ) {
			if( messageCharCounts[ lineIndex ] != messageLines[ lineIndex ].length() ) {
				messageCharCounts[ lineIndex ]++;
			} else {
				lineIndex++;
			}
		} else if( idleTicks < 10 ) {
			idleTicks++;
		} else {
			advanceMessage = true;
		}
	}

	/**
	 * Returns the two angels not chosen, in index order: for 0 it is 1 and 2, for 1 it is 0 and 2,
	 * and for 2 the defaults 0 and 1.
	 */
	private String getOtherAngelNames() {
		int o1 = 0;
		int o2 = 1;
		switch( angelIndex ) {
			case 0:
				o1 = 1;
				o2 = 2;
			break;
			case 1:
				o1 = 0;
				o2 = 2;
			break;
		}
		return angelInfo[ o1 ][ 0 ] + " and " + angelInfo[ o2 ][ 0 ];
	}

	/**
	 * The canvas in run reads and changes the midlet's private state through these static
	 * accessors.
	 */
	public static Image getBackgroundImage(GameMidlet midlet) {
		return midlet.backgroundImage;
	}

	public static Image getTitleTop(GameMidlet midlet) {
		return midlet.titleTop;
	}

	public static Image getTitleAngels(GameMidlet midlet) {
		return midlet.titleAngels;
	}

	public static int[] getHighScores(GameMidlet midlet) {
		return midlet.highScores;
	}

	public static byte[] getHighScoreAngels(GameMidlet midlet) {
		return midlet.highScoreAngels;
	}

	public static byte getFirstScoreRow(GameMidlet midlet) {
		return midlet.firstScoreRow;
	}

	public static SpriteSheet getFacesSprites(GameMidlet midlet) {
		return midlet.facesSprites;
	}

	public static byte getState(GameMidlet midlet) {
		return midlet.state;
	}

	public static Image getSpdLogo(GameMidlet midlet) {
		return midlet.spdLogo;
	}

	public static Image getCsLogo(GameMidlet midlet) {
		return midlet.csLogo;
	}

	public static boolean isPulseOn(GameMidlet midlet) {
		return midlet.pulseOn;
	}

	public static String[] getMenuItems() {
		return menuItems;
	}

	public static byte getMenuIndex(GameMidlet midlet) {
		return midlet.menuIndex;
	}

	public static byte getAnimFrame(GameMidlet midlet) {
		return midlet.animFrame;
	}

	public static GameWorld getGame(GameMidlet midlet) {
		return midlet.game;
	}

	public static ScrollMenu getGameOverMenu(GameMidlet midlet) {
		return midlet.gameOverMenu;
	}

	public static Image getIntroImage(GameMidlet midlet) {
		return midlet.introImage;
	}

	public static Font getWrapFont() {
		return wrapFont;
	}

	public static String[] getMessageLines(GameMidlet midlet) {
		return midlet.messageLines;
	}

	public static int[] getMessageCharCounts(GameMidlet midlet) {
		return midlet.messageCharCounts;
	}

	public static int[] getMessageOffsets() {
		return messageOffsets;
	}

	public static ScrollMenu getSoundMenu(GameMidlet midlet) {
		return midlet.soundMenu;
	}

	public static ScrollMenu getDifficultyMenu(GameMidlet midlet) {
		return midlet.difficultyMenu;
	}

	public static ScrollMenu getPauseMenu(GameMidlet midlet) {
		return midlet.pauseMenu;
	}

	public static ScrollMenu getQuitMenu(GameMidlet midlet) {
		return midlet.quitMenu;
	}

	public static byte getUnlockedLevels(GameMidlet midlet) {
		return midlet.unlockedLevels;
	}

	public static SpriteSheet getPortraitSprites(GameMidlet midlet) {
		return midlet.portraitSprites;
	}

	public static boolean setIntroFinished(GameMidlet midlet, boolean introFinished) {
		return midlet.introFinished = introFinished;
	}

	/**
	 * The increment and decrement helpers return the old value; the callers ignore it and read the
	 * field again to clamp or wrap.
	 */
	public static byte decrementFirstScoreRow(GameMidlet midlet) {
		return midlet.firstScoreRow--;
	}

	public static byte setFirstScoreRow(GameMidlet midlet, byte firstScoreRow) {
		return midlet.firstScoreRow = firstScoreRow;
	}

	public static byte incrementFirstScoreRow(GameMidlet midlet) {
		return midlet.firstScoreRow++;
	}

	public static byte decrementMenuIndex(GameMidlet midlet) {
		return midlet.menuIndex--;
	}

	public static byte setMenuIndex(GameMidlet midlet, byte menuIndex) {
		return midlet.menuIndex = menuIndex;
	}

	public static boolean setPulseOn(GameMidlet midlet, boolean pulseOn) {
		return midlet.pulseOn = pulseOn;
	}

	public static void repaintGame(GameMidlet midlet) {
		midlet.repaintScreen();
	}

	public static byte incrementMenuIndex(GameMidlet midlet) {
		return midlet.menuIndex++;
	}

	public static byte[] getInvulnerableCode() {
		return invulnerableCode;
	}

	public static byte[] getUnlockCode() {
		return unlockCode;
	}

	public static byte setUnlockedLevels(GameMidlet midlet, byte unlockedLevels) {
		return midlet.unlockedLevels = unlockedLevels;
	}

	public static Command getSelectCommand() {
		return selectCommand;
	}
}
