/*
 * Runs a pseudo-3D racing game on one canvas as a small state machine: 0 loads resources, 1 shows
 * help, 2 races, 3 shows the track list, 4 shows results and 5 plays a fireworks ending. setState
 * always goes through state 0 and stores the target in nextState; onTick then advances the load
 * until loadProgress passes 100 and switches state, while render paints according to the same
 * state. A track is a ring of 600 or 800 segments whose curve, elevation, laneLayout and
 * roadObjects arrays are filled by buildTrack through the addCurve, addHill and addLanes builders,
 * which share the buildIndex cursor. During a race updateRace moves and collides three cars (0 the
 * player, 1 the opponent, 2 a traffic car kept near the player). paintRace draws the road that
 * drawRoad projects into at most 14 stored rows, far to near, then the sprites and the HUD.
 * Positions, speeds and angles are fixed point, mostly with 7 fraction bits.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * All game, text and resource state lives in fields shared by the tick and paint callbacks; onTick
 * and render are both synchronized on this object, so an update and a paint never interleave.
 */
public class RaceScreen extends ScoreFormatter {
	/**
	 * Loaded by drawBattleBackground on each call and set back to null right after drawing, so the
	 * image is not held between frames.
	 */
	private Image battleBackground;
	private Image arrowImage;
	/**
	 * Static, so every instance shares the command created by the latest init; createTrackList
	 * adds it to the list and commandAction compares against it.
	 */
	static Command backCommand;
	private int spareIndex;
	/**
	 * Cycles through 0..999 ms in onTick; drawMessages shows its text only while the value is
	 * below 500, which makes messages blink once a second.
	 */
	private int blinkTimer;
	/**
	 * True while a boost runs; set on pickup or whenever boostTime is positive in moveCar, and
	 * cleared by updateBoost once boostTime runs out.
	 */
	private boolean boostActive;
	/**
	 * Boost time left in ms, 5000 on pickup; drawBoostBar fills the bar in proportion to it.
	 */
	private int boostTime;
	/**
	 * Set to 6000 on pickup and counted down; above 3000 the boost bar blinks, and above 5000
	 * drawMessages may show a hint.
	 */
	private int boostFlashTime;
	/**
	 * +1 or -1, the direction animateBob moves bobOffset in.
	 */
	private int bobDirection;
	private Image boostImage;
	/**
	 * Screen positions of the four quarters of a collected boost sprite, in pixels shifted left by
	 * 5 bits; the matching velocity arrays drive them in moveFragments.
	 */
	private int[] fragmentX;
	private int[] fragmentVelX;
	private int[] fragmentY;
	private int[] fragmentVelY;
	/**
	 * Set at the start of a race load and cleared by the back command or when handleKey finds no
	 * track left; isActive reports it.
	 */
	private boolean active;
	/**
	 * Lateral speed each car's lateralSpeed eases toward, derived in moveCar from half the
	 * steering angle and the speed.
	 */
	private int[] targetSteer;
	/**
	 * Steering angle per car, clamped to -700..700 in moveCar; drawPlayer chooses one of seven
	 * sprite frames from it in steps of 150.
	 */
	private int[] steering;
	/**
	 * Filled by drawRoad for cars 1 and 2 only: whether the car lies in a drawn row, its screen
	 * anchor at the bottom centre, its sprite frame and the row index.
	 */
	private boolean[] carVisible;
	private int[] carScreenX;
	private int[] carScreenY;
	private int[] carFrame;
	private Image playerCarImage;
	private Image opponentCarImage;
	/**
	 * Height above the road per car; zero height together with zero jumpVelocity means the car is
	 * on the ground.
	 */
	private int[] jumpHeight;
	private int[] jumpVelocity;
	/**
	 * Set to 1 when car 0 or 1 crosses the end of the track; car 2 wraps around without ever
	 * finishing.
	 */
	private int[] lapFinished;
	private int[] carFlags;
	/**
	 * Base speed per car; moveCar lets a car reach 150% of it, or 210% for the player during a
	 * boost.
	 */
	private int[] topSpeed;
	/**
	 * Map column where each car's marker was last drawn; drawMap repaints the map line between the
	 * old and the new column.
	 */
	private int[] mapMarker;
	/**
	 * Next segment moveCar scans for pickups and signs (itemScanIndex) and for ramps and pits
	 * (terrainScanIndex); scanning resumes here so segments passed during a long tick are still
	 * visited, at most 8 per tick.
	 */
	private int[] itemScanIndex;
	private int[] terrainScanIndex;
	/**
	 * Lane type under the car the last time it touched the ground; entering lane type 2 or 3 from
	 * type 1 or 4 costs 20% of the speed once.
	 */
	private int[] surfaceType;
	/**
	 * Lateral and track position before the latest moveCar; collideCars compares them to tell
	 * whether contact came from the side, the front or behind.
	 */
	private int[] previousX;
	private int[] previousZ;
	/**
	 * Distance at which carFrame was last recomputed; the frame only changes after the car has
	 * moved more than 200 units from it, so the sprite does not flicker between two sizes.
	 */
	private int[] frameDistance;
	private Image carShadowImage;
	private int[] carRow;
	/**
	 * Speed per car in fixed point; most formulas use speed >> 7.
	 */
	private int[] speed;
	private Image speedBarImage;
	/**
	 * Vertical shake of the player sprite from the change of road slope, computed by drawRoad.
	 */
	private int bumpOffset;
	/**
	 * Sideways position per car from -16384 to 16384 (±128 after >> 7); the values at the ends are
	 * the road edges and lanes split at ±42 after the shift.
	 */
	private int[] lateralPos;
	private int[] lateralSpeed;
	/**
	 * Distance along the lap: segment index above 7 fraction bits, so a segment is 128 units and a
	 * lap is trackLength << 7.
	 */
	private int[] trackPos;
	/**
	 * Triangle wave between 0 and 500 from animateBob; it lifts boost items and start labels.
	 */
	private int bobOffset;
	private RaceConfig context;
	private Image countdownImage;
	/**
	 * Ring index 0..2 of the smoke puff to reuse next.
	 */
	private int smokeIndex;
	/**
	 * Write cursor shared by addCurve, addHill and addLanes and reset to 0 by buildCurves,
	 * buildHills and buildLanes; it counts segments for the first two and lane sections for
	 * addLanes.
	 */
	private int buildIndex;
	/**
	 * Ring index 0..2 of the debris slot a hit sign uses next.
	 */
	private int debrisIndex;
	private boolean[] fragmentActive;
	/**
	 * Track 3 turns hills off; the others keep the default set at load.
	 */
	private boolean hillsEnabled;
	private boolean starsEnabled;
	private boolean[] debrisActive;
	private boolean introReady;
	/**
	 * Face positions and targets during race loading in 1/128 of the screen width with 7 fraction
	 * bits: 16384 puts a face one full screen width right of centre, 0 centres it, ±4096 moves it
	 * a quarter width.
	 */
	private int leftFaceTarget;
	private int leftFaceX;
	private int rightFaceTarget;
	private int rightFaceX;
	private Image faceIcons;
	private Image flamesImage;
	private int fontHeight;
	/**
	 * 0 loading, 1 help, 2 race, 3 track list, 4 results, 5 ending; render and onTick both switch
	 * on it.
	 */
	private int state;
	/**
	 * Milliseconds spent in the current state; onTick stops adding once it reaches 20000.
	 */
	private int stateTime;
	private boolean exitRequested = false;
	private Image grassImage;
	private boolean returnToMenu;
	private boolean newRecord;
	/**
	 * Horizontal midpoint of the farthest road row, set by drawRoad; drawHills splits the hills
	 * around it.
	 */
	private int hillsCenter;
	private Image backgroundImage;
	private Image[] backgrounds;
	/**
	 * Left offset of the wrapped sky strip; in the ending it counts 0..29999 ms instead.
	 */
	private int backgroundScroll;
	/**
	 * Top of the drawn road including lift, set by drawRoad; hills and the sky gradient are
	 * clipped to stay above it.
	 */
	private int roadTop;
	/**
	 * Per-row copies of the near edges, screen y, lift and road object for rows 1 to 13; paintRace
	 * draws each row's object from them.
	 */
	private int[] rowLift;
	private int[] rowObject;
	private int[] rowLeft;
	private int[] rowRight;
	private int[] rowY;
	/**
	 * A positive value counts down the ms a message stays up and 0 is idle; -1 asks drawMessages
	 * for the time gap, while -2 (checkpoint) and -3 (finish) are turned into a gap or a result by
	 * moveCar for car 1.
	 */
	private int messageTimer;
	private boolean raining;
	private boolean brakePressed;
	private boolean leftPressed;
	private boolean rightPressed;
	private boolean upPressed;
	private int lostTrack;
	/**
	 * Two hills per side: height, and position running from 19200 down to 0 (150 to 0 after >> 7);
	 * scrollHills moves them and rotates the front hill to the back.
	 */
	private int[] leftHillHeight;
	private int[] leftHillPos;
	private boolean lightningLeft;
	private boolean streetLights;
	/**
	 * Segments drawn for the current bolt; drawLightningBranch stops branching as this nears 9.
	 */
	private int lightningSegments;
	/**
	 * Lightning sequence advanced once per frame by paintRace: 1 flashes the sky white, 3 draws
	 * the bolt and skips the HUD, 4 and 5 repaint the bolt's side of the HUD strip, and past 5 it
	 * returns to 0.
	 */
	private int lightningPhase;
	/**
	 * Load percentage 0..100; the race load calls loadStep on every multiple of 10.
	 */
	private int loadProgress;
	/**
	 * Top y of the track map, placed by buildMap; mapWidth is 70% of the screen width.
	 */
	private int mapY;
	private int mapWidth;
	/**
	 * Screen y of the horizon, two thirds down the screen, where projectY puts the farthest depth.
	 */
	private int horizonY;
	private int depthConstant;
	private List trackList;
	private int minutes;
	private boolean trackUnlocked = false;
	private int nextState;
	private Image numbersImage;
	private int boostBarLevel;
	private int previousMinutes;
	private int previousSeconds;
	/**
	 * Length of the speed bar drawn last frame.
	 */
	private int speedBarLength;
	/**
	 * Clock time in hundredths of a second at which the opponent finished, or until which it is
	 * held back in round 2.
	 */
	private int opponentFinishTime;
	private boolean helpDrawn;
	private Image mapMarkers;
	/**
	 * Result flags set when the player finishes; lost still holds during round 2 loading, where it
	 * gives the opponent its head start.
	 */
	private boolean lost;
	/**
	 * 0 waiting for the first key, 1 countdown of 4000 ms, 2 racing with the clock running, 3
	 * finished.
	 */
	private int racePhase;
	/**
	 * Milliseconds since racePhase last changed, no longer counted past 16000.
	 */
	private int phaseTime;
	private boolean won;
	/**
	 * 24 rain drops: position with 7 fraction bits and speed 3..5, which sets streak length and
	 * brightness.
	 */
	private int[] rainX;
	private int[] rainY;
	private int[] rainSpeed;
	/**
	 * Shared generator seeded from the clock in init; randomInt draws from it.
	 */
	private static Random random;
	/**
	 * Milliseconds waited after text finished scrolling, up to 200; the race load needs the full
	 * 200 before its next step.
	 */
	private int textWaitTime;
	private boolean forceRedraw = false;
	private int[] rightHillHeight;
	private int[] rightHillPos;
	/**
	 * Segments per lap: 600 on track 1, 800 on the others.
	 */
	private int trackLength;
	/**
	 * Firework particles: entries 0..3 are rockets and 4..383 their sparks, 95 per rocket; life in
	 * ms, positions with 7 fraction bits, colour index 0..3.
	 */
	private int[] sparkColor;
	private int[] sparkLife;
	private int[] sparkX;
	private int[] sparkVelX;
	private int[] sparkY;
	private int[] sparkVelY;
	/**
	 * Runs 0..5999 ms; drawTicker slides its text across the screen once per cycle.
	 */
	private int tickerTime;
	private int seconds;
	/**
	 * Lane sections of four ints: the segment where the section ends (exclusive), then the types
	 * of the left, middle and right lane. Types 2 and 3 halve grip, and 3 and 4 are sunken pits
	 * that launch the car.
	 */
	private int[] laneLayout;
	private int spareCount;
	static Command selectCommand;
	/**
	 * Sine of 0..90 whole degrees scaled to about 256; sin and cos fold all other angles onto it.
	 */
	private int[] sineTable;
	/**
	 * Index of the farthest row drawRoad produced this frame; paintRace draws rows from it down to
	 * 0.
	 */
	private int rowCount;
	/**
	 * 14 rows of 14 ints each, written by storeRow and read back by drawStoredRow.
	 */
	private int[] rowGeometry;
	private Image smokeImage;
	/**
	 * Smoke puff life starts at 1024 and falls by 3 per ms; above 512 the larger frame is drawn.
	 */
	private int[] smokeLife;
	private int[] smokeX;
	private int[] smokeY;
	/**
	 * 1 or 2; the two rounds on a track share one running clock.
	 */
	private int round;
	/**
	 * Number of sky stars, width times height divided by 768.
	 */
	private int starCount;
	private Image starImage;
	private int[] starX;
	private int[] starY;
	private int spareOffset;
	private Font textFont;
	private int textBoxHeight;
	private int lineCount;
	/**
	 * Colour code per wrapped line, parallel to lines; both hold at most 80 lines, so callers must
	 * keep each text box under that.
	 */
	private int[] lineColors = new int[80];
	private String[] lines;
	/**
	 * Full scroll time in ms, 1000 plus 1000 per line, or 0 when every line fits.
	 */
	private int scrollDuration;
	private int scrollTime;
	/**
	 * Lines that fit in the box, textBoxHeight divided by fontHeight.
	 */
	private int visibleLines;
	private int textWidth;
	private boolean textReady;
	private int millis;
	/**
	 * Signed gap in hundredths of a second between player and opponent; positive means the player
	 * is ahead.
	 */
	private int timeGap;
	/**
	 * Height of the HUD strip: clipSky covers 0..skyTop and clipGame everything below it.
	 */
	private int skyTop;
	private int track;
	/**
	 * Road heading per segment in 1/128 degree, built by addCurve; the change between segments is
	 * the bend.
	 */
	private int[] curve;
	/**
	 * Road height per segment in the same scale, built by addHill and then smoothed.
	 */
	private int[] elevation;
	private Image[] trackIcons;
	/**
	 * Object code per segment: 0 none, 1 gantry, 2 to 4 lamp posts on the right, left or both, 5
	 * and 6 bend markers, 7 to 9 boosts in the left, middle and right lane, 10 to 12 bushes, 13
	 * start gate, 14 to 16 grass, 100 to 228 a sign whose lateral place is the code minus 100 out
	 * of 128.
	 */
	private int[] roadObjects;
	/**
	 * Vertical offset of the map line per column, filled by buildMap.
	 */
	private int[] mapProfile;
	/**
	 * Tracks open, 1 to 4, or -1 until loadUnlocks runs.
	 */
	private int unlockedTracks;
	private Image signsImage;
	private int[] debrisX;
	private int[] debrisVelX;
	private int[] debrisY;
	private int[] debrisVelY;
	/**
	 * Set by prepareResults after losing round 2; resultText then picks a different dialog for the
	 * next round 1.
	 */
	private boolean retryHint;
	/**
	 * Forces every HUD part to redraw on the next frame.
	 */
	private boolean hudDirty;
	private boolean facesMoving;
	private int mapTimer;
	/**
	 * Asks drawSky to repaint the HUD strip background.
	 */
	private boolean skyDirty;
	/**
	 * Set by scrollText while text is still scrolling and cleared by paintLoading; the race load
	 * waits while it is true.
	 */
	private boolean textScrolling;
	/**
	 * Read once when the object is built; later size changes are not picked up.
	 */
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();

	/**
	 * Only resets scalar state; arrays, the sine table and the commands are created in init, so no
	 * building or drawing may run before init.
	 */
	public RaceScreen() {
		lineCount = 0;
		lines = new String[80];
		spareOffset = 0;
		visibleLines = 2;
		textReady = false;
		unlockedTracks = -1;
		blinkTimer = 0;
		tickerTime = 0;
		lightningLeft = false;
		stateTime = 0;
		loadProgress = 0;
		grassImage = null;
		numbersImage = null;
		backgroundImage = null;
		backgrounds = null;
		playerCarImage = null;
		carShadowImage = null;
		signsImage = null;
		boostImage = null;
		speedBarImage = null;
		starImage = null;
		smokeImage = null;
		flamesImage = null;
		opponentCarImage = null;
		countdownImage = null;
		mapMarkers = null;
		faceIcons = null;
		arrowImage = null;
		trackIcons = null;
		battleBackground = null;
		backgroundScroll = 0;
		hillsEnabled = false;
		streetLights = false;
		rowCount = 0;
		spareCount = 0;
		depthConstant = 16896;
		// Starts at the same two-thirds height that loadStep later gives horizonY.
		roadTop = 2 * screenHeight / 3;
		trackList = null;
		returnToMenu = false;
	}

	/**
	 * Splits the message on newlines and wraps each piece with wrapText at the width set by
	 * setTextBox, so setTextBox must run first. An empty piece becomes a blank line, so "A\n\nB"
	 * yields A, a blank line and B, and a leading "\n" starts with a blank line.
	 */
	public void addText(String message, int color) {
		int end = 0;
		int start = 0;
		String separator = "\n";
		while (end < message.length()) {
			end = message.indexOf(separator, start);
			if (end == -1) {
				end = message.length();
			}
			String line = message.substring(start, end);
			// A piece with no characters between two separators, or after a trailing one, is
			// stored as an empty line with the same colour.
			if (start == end) {
				lines[lineCount] = "";
				lineColors[lineCount] = color;
				lineCount++;
			} else {
				wrapText(line, color);
			}
			// Skipping the separator length moves start past the newline; once indexOf returns -1,
			// end equals the length and the loop ends.
			start = end + separator.length();
		}
		// Marks the text as built so the paint methods draw it instead of building it again.
		textReady = true;
	}

	/**
	 * Writes type into every step-th segment from start for count segments, overwriting whatever
	 * was there; adding trackLength once lets start be negative down to -trackLength.
	 */
	public void fillObjects(int start, int count, int step, int type) {
		for (int offset = 0; offset < count; offset += step) {
			int index = (offset + start + trackLength) % trackLength;
			roadObjects[index] = type;
		}
	}

	/**
	 * Same walk as fillObjects but only fills empty segments, so calls made later never replace
	 * earlier objects. For example placeObjects(10, trackLength - 10, 20, 2) puts type 2 on
	 * segments 10, 30, 50 and so on where nothing is set.
	 */
	public void placeObjects(int start, int count, int step, int type) {
		for (int offset = 0; offset < count; offset += step) {
			int index = (offset + start + trackLength) % trackLength;
			if (roadObjects[index] == 0) {
				roadObjects[index] = type;
			}
		}
	}

	/**
	 * Fills count consecutive empty segments with sign codes whose lateral place steps by slope
	 * each segment. With base 0 and slope 15 the codes are 100, 115, 130; with slope -15 they are
	 * 100, 213, 198, so the row runs toward the other edge.
	 */
	public void placeRow(int start, int base, int count, int slope) {
		for (int offset = 0; offset < count; offset++) {
			int index = (offset + start + trackLength) % trackLength;
			if (roadObjects[index] == 0) {
				roadObjects[index] = base + 100 + (128 + base + offset * slope) % 128;
			}
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Sets the steering of car 1 or 2 toward staying on the road and around the nearest car ahead;
	 * for car 2 it first moves the car back near the player when it strays too far.
	 */
	private void steerOpponent(int dt, int car) {
		int lateral = lateralPos[car] >> 7;
		int nearestGap = 1024;
		int nearestOffset = 0;
		int segment = trackPos[car] >> 7;
		int turnRight = 0;
		int turnLeft = 0;
		if (car == 2) {
			// Gap between car 2 and the player in whole segments, wrapped into ±trackLength/2 so a
			// car just behind the finish line counts as close.
			int gap = trackPos[car] - trackPos[0] >> 7;
			if (gap < -trackLength / 2) {
				gap += trackLength;
			}
			if (gap > trackLength / 2) {
				gap -= trackLength;
			}
			int tooClose = 1;
			// the third car is placed again near the player once it falls too far away
			if (gap > 32 || gap < -16) {
				// Draws new positions until car 2 lands at least 3 segments from car 1; only car 1
				// is checked because the loop skips car 2 itself and the player.
				while (tooClose != 0) {
					int maxGap = 32;
					tooClose = 0;
					if (gap > 32) {
						// More than 32 segments ahead puts the car 4 to 11 segments behind the
						// player; more than 16 behind puts it 13 to 18 segments ahead on track 2,
						// or 16 to 25 on the others.
						trackPos[car] = trackPos[0] - (4 + randomInt(8) << 7);
					} else if (gap < -8) {
						if (track == 2) {
							trackPos[car] = trackPos[0] + (13 + randomInt(6) << 7);
						} else {
							trackPos[car] = trackPos[0] + (16 + randomInt(10) << 7);
						}
					}
					trackPos[car] = (trackPos[car] + (trackLength << 7)) % (trackLength << 7);
					// Random lateral place from -128 to 127, shifted into the 7-bit fraction
					// format.
					lateralPos[car] = randomInt(256) - 128 << 7;
					for (int other = 0; other < 3 && tooClose == 0; other++) {
						if (other != car && other != 0) {
							int distance = trackPos[car] - trackPos[other] >> 7;
							if (distance < 0) {
								distance = -distance;
							}
							if (distance < 3) {
								tooClose = 1;
							}
						}
					}
				}
			}
		}
		// Finds the closest car ahead within 8 segments (1024 units), counting one up to a segment
		// behind as ahead, and keeps its lateral offset.
		for (int other = 0; other < 3; other++) {
			int distance = trackPos[other] - trackPos[car];
			if (other != car && distance < nearestGap && distance >= -128) {
				nearestGap = distance;
				nearestOffset = lateralPos[other] - lateralPos[car];
			}
		}
		// Edge avoidance wins first (beyond ±96), then moving inward on a bend beyond ±64, then
		// dodging the nearest car.
		if (lateral < -96) {
			turnRight = 1;
		} else if (lateral > 96) {
			turnLeft = 1;
		} else if (lateral < -64 && curve[segment] > 0) {
			turnRight = 1;
		} else if (lateral > 64 && curve[segment] < 0) {
			turnLeft = 1;
		} else if (nearestGap < 1024) {
			// A car on the left within 9216 units (72 after the shift) makes this car turn right,
			// and the mirror case turns left; cars farther aside are ignored.
			if (nearestOffset < 0) {
				if (nearestOffset >= -9216) {
					turnRight = 1;
				}
			} else if (nearestOffset <= 9216) {
				turnLeft = 1;
			}
		}
		// Steering moves 1.5 units per ms, 30 per 20 ms tick; with no reason to turn it eases back
		// to 0 without overshooting.
		int step = 150 * dt / 100;
		if (turnRight != 0) {
			steering[car] += step;
		} else if (turnLeft != 0) {
			steering[car] -= step;
		} else if (steering[car] < 0) {
			steering[car] += step;
			if (steering[car] > 0) {
				steering[car] = 0;
			}
		} else if (steering[car] > 0) {
			steering[car] -= step;
			if (steering[car] < 0) {
				steering[car] = 0;
			}
		}
	}

	/**
	 * Leaves the current screen and enters loading state 0 with nextState as the goal; onTick
	 * switches to the goal once loadProgress passes 100.
	 */
	public void setState(int nextState) {
		// Leaving the track list makes this canvas the current display again; leaving the results
		// stops the music.
		switch (state) {
			case 3:
				Display.getDisplay(midlet).setCurrent(this);
				break;
			case 4:
				stopSound();
				break;
			default:
				break;
		}
		// Text and counters are cleared so the next screen builds its own text from scratch.
		textScrolling = false;
		facesMoving = true;
		state = 0;
		textReady = false;
		lineCount = 0;
		this.nextState = nextState;
		loadProgress = 0;
		stateTime = 0;
		textWaitTime = 0;
	}

	/**
	 * Checks car against every higher-numbered car, so each pair is tested once per call; a pair
	 * touches when it is within 64 lateral units, one segment along the track and 20 height units.
	 */
	private void collideCars(int dt, int car) {
		int position = trackPos[car];
		int lateral = lateralPos[car] >> 7;
		int height = jumpHeight[car] >> 7;
		int finished = lapFinished[car];
		for (int other = car + 1; other < 3; other++) {
			if (car != other) {
				int otherPosition = trackPos[other];
				int otherLateral = lateralPos[other] >> 7;
				int otherHeight = jumpHeight[other] >> 7;
				int otherFinished = lapFinished[other];
				int dx = lateral - otherLateral;
				int dz = position - otherPosition;
				int dy = height - otherHeight;
				if (dx < 0) {
					dx = -dx;
				}
				if (dz < 0) {
					dz = -dz;
				}
				if (dy < 0) {
					dy = -dy;
				}
				// Previous positions decide the kind of hit: pairs already side by side along the
				// track get a side push, pairs already level sideways get a front or rear hit.
				if (dx < 64 && dz < 128 && dy < 20) {
					int previousDx = previousX[car] - previousX[other] >> 7;
					int previousDz = previousZ[car] - previousZ[other];
					if (previousDx < 0) {
						previousDx = -previousDx;
					}
					if (previousDz < 0) {
						previousDz = -previousDz;
					}
					int hitBehind;
					int hitFront;
					// Within one segment before the move means no front or rear hit; otherwise
					// whichever car was farther along was in front.
					if (previousDz < 128) {
						hitBehind = 0;
						hitFront = 0;
					} else if (previousZ[car] > previousZ[other]) {
						hitFront = 1;
						hitBehind = 0;
					} else {
						hitFront = 0;
						hitBehind = 1;
					}
					int pushLeft;
					int pushRight;
					// Within 64 lateral units before the move means no side push; otherwise the
					// car that was more to the left is pushed left.
					if (previousDx < 64) {
						pushLeft = 0;
						pushRight = 0;
					} else if (previousX[car] < previousX[other]) {
						pushLeft = 1;
						pushRight = 0;
					} else {
						pushLeft = 0;
						pushRight = 1;
					}
					if (pushRight != 0 || pushLeft != 0) {
						int gap = lateralPos[car] - lateralPos[other];
						if (gap < 0) {
							gap = -gap;
						}
						// Each car moves by the full overlap below 8192 (64 units), so a gap of
						// 6000 becomes 6000 + 2 × 2192 = 10384.
						int overlap = 8192 - gap;
						if (pushLeft != 0) {
							lateralPos[car] -= overlap;
							lateralPos[other] += overlap;
						} else {
							lateralPos[car] += overlap;
							lateralPos[other] -= overlap;
						}
						// Swapping lateral speeds lets a sideways hit pass motion from one car to
						// the other.
						int swap = lateralSpeed[car];
						lateralSpeed[car] = lateralSpeed[other];
						lateralSpeed[other] = swap;
						// If either car now lies outside ±16384, both shift by the same correction
						// so the edge holds while their gap stays.
						for (int pass = 0; pass < 2; pass++) {
							int checked;
							if (pass == 0) {
								checked = car;
							} else {
								checked = other;
							}
							if (lateralPos[checked] > 16384) {
								int correction = 16384 - lateralPos[checked];
								lateralPos[other] += correction;
								lateralPos[car] += correction;
							}
							if (lateralPos[checked] < -16384) {
								int correction = -16384 - lateralPos[checked];
								lateralPos[other] += correction;
								lateralPos[car] += correction;
							}
						}
					}
					if (hitFront != 0 || hitBehind != 0) {
						int gap = trackPos[car] - trackPos[other];
						if (gap < 0) {
							gap = -gap;
						}
						// The overlap is how far the pair is inside one segment; it is added to
						// the car that was behind in the previous positions.
						int overlap = 128 - gap;
						if (hitFront != 0) {
							trackPos[other] += overlap;
							int carSpeed = speed[car];
							// The car in front keeps the average of both speeds and the other
							// drops to half the front car's speed: 1000 and 600 become 800 and
							// 500.
							speed[car] = speed[other] + carSpeed >> 1;
							speed[other] = carSpeed / 2;
						} else {
							trackPos[car] += overlap;
							int carSpeed = speed[car];
							speed[car] = speed[other] / 2;
							speed[other] = speed[other] + carSpeed >> 1;
						}
					}
					// A push past the lap end is treated like crossing the line in moveCar: cars 0
					// and 1 finish and every car wraps to the start.
					if (trackPos[car] >= trackLength << 7 && finished == 0) {
						if (car != 2) {
							lapFinished[car] = 1;
						}
						trackPos[car] -= trackLength << 7;
					}
					if (trackPos[other] >= trackLength << 7 && otherFinished == 0) {
						if (other != 2) {
							lapFinished[other] = 1;
						}
						trackPos[other] -= trackLength << 7;
					}
				}
			}
		}
	}

	/**
	 * Handles the track list only while state 3 is shown: back ends the screen, and selecting an
	 * open track starts round 1 of it. The first track goes through help state 1, the others
	 * straight to loading the race.
	 */
	public synchronized void commandAction(Command command, Displayable displayable) {
		super.commandAction(command, displayable);
		Display display = Display.getDisplay(midlet);
		if (displayable == trackList && state == 3) {
			List current = (List) display.getCurrent();
			retryHint = false;
			if (command == backCommand) {
				exitRequested = true;
				active = false;
			} else {
				// Entries 1 to 3 need unlockedTracks of at least their index plus one; a locked
				// entry does nothing.
				switch (current.getSelectedIndex()) {
					case 0:
						round = 1;
						track = 1;
						setState(1);
						// Loads only the backgrounds the chosen track needs, indexed from 0.
						loadBackgrounds(0);
						break;
					case 1:
						if (unlockedTracks >= 2) {
							round = 1;
							track = 2;
							setState(2);
							loadBackgrounds(1);
						}
						break;
					case 2:
						if (unlockedTracks >= 3) {
							round = 1;
							track = 3;
							setState(2);
							loadBackgrounds(2);
						}
						break;
					case 3:
						if (unlockedTracks >= 4) {
							round = 1;
							track = 4;
							setState(2);
							loadBackgrounds(3);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Cosine of whole degrees, scaled like sineTable, by folding the angle into one of four
	 * quadrants; angles below -720 would give a negative index. cos(120) is -sineTable[30].
	 */
	public int cos(int angle) {
		int normalized = (angle + 720) % 360;
		int value;
		if (normalized < 90) {
			value = sineTable[90 - normalized];
		} else if (normalized < 180) {
			value = -sineTable[normalized - 90];
		} else if (normalized < 270) {
			value = -sineTable[270 - normalized];
		} else {
			value = sineTable[normalized - 270];
		}
		return value;
	}

	/**
	 * Cosine of an angle in 1/128 degree (46080 is 360 degrees), blending the two nearest whole
	 * degrees; the result is 64 times the table scale, so cosFine(0) is about 16384.
	 */
	public int cosFine(int angle) {
		if (angle < 0) {
			angle += 46080;
		}
		// fraction is the 1/128 part and weights the next whole degree: an angle of 11584 is 90.5
		// degrees, halfway between cos(90) and cos(91).
		int fraction = angle % 128;
		int degree = angle >> 7;
		int nextDegree = (degree + 1) % 360;
		return (128 - fraction) * cos(degree) + fraction * cos(nextDegree) >> 1;
	}

	/**
	 * Starts a bolt from the top of the screen at a random x in the left or right third with a
	 * small random tilt; lightningLeft records the side so later HUD repaints cover it.
	 */
	public void drawLightning(Graphics graphics) {
		lightningSegments = 0;
		if (randomInt(2) == 0) {
			drawLightningBranch(graphics, randomInt(screenWidth / 3), 0, randomInt(20) - 10, 0);
			lightningLeft = true;
		} else {
			drawLightningBranch(graphics, screenWidth - randomInt(screenWidth / 3), 0, randomInt(20) - 10, 0);
			lightningLeft = false;
		}
	}

	/**
	 * Draws one bolt segment one tenth of the screen long in the direction of angle, then recurses
	 * from its end while the bolt is still above the sky strip image, no deeper than 3 levels and
	 * under 9 segments in total.
	 */
	public void drawLightningBranch(Graphics graphics, int x, int y, int angle, int depth) {
		int branches = 0;
		int endX = x + (screenWidth * sin(angle) >> 8) / 10;
		int endY = y + (screenHeight * cos(angle) >> 8) / 10;
		lightningSegments++;
		// randomInt(depth + 1) <= 2 always holds up to depth 2 and fails one time in four at depth
		// 3.
		if (endY <= horizonY - backgroundImage.getHeight() && depth <= 3 && randomInt(depth + 1) <= 2
				&& lightningSegments < 9) {
			// The first segment always forks in two, 20 to 29 degrees either side; deeper ones
			// mostly continue with a small random bend and only sometimes fork.
			if (randomInt(depth + 2) != 0 && depth != 0) {
				branches = 1;
				if (lightningSegments < 11) {
					drawLightningBranch(graphics, endX, endY, angle - 10 + randomInt(20), depth + 1);
					branches++;
				}
			} else {
				if (lightningSegments < 11) {
					drawLightningBranch(graphics, endX, endY, angle + 20 + randomInt(10), depth + 1);
					branches++;
				}
				if (lightningSegments < 11) {
					drawLightningBranch(graphics, endX, endY, angle - 20 - randomInt(10), depth + 1);
					branches++;
				}
			}
		}
		// Segments get thinner with depth, and those with no children are drawn tapering to a
		// point.
		drawBolt(graphics, x, y, endX, endY, screenWidth * (5 - depth) / screenHeight, branches);
	}

	/**
	 * Clears the text buffer and fixes font, width and height for the next addText calls; the font
	 * must already be set, because visibleLines is derived from fontHeight.
	 */
	public void setTextBox(Graphics graphics, int textWidth, int textBoxHeight) {
		textReady = false;
		scrollTime = 0;
		textFont = graphics.getFont();
		this.textWidth = textWidth;
		this.textBoxHeight = textBoxHeight;
		visibleLines = this.textBoxHeight / fontHeight;
		lineCount = 0;
		for (int line = 0; line < 80; line++) {
			lines[line] = null;
		}
	}

	/**
	 * Builds the small track map as a line whose height follows the sine of the accumulated road
	 * heading across mapWidth columns, then tilts it so both ends sit level and scales it into a
	 * strip of screenHeight/12 minus the marker height.
	 */
	public void buildMap() {
		int firstCurve = curve[0];
		int previous = 0;
		int highest = 0;
		int lowest = 0;
		int heading = 0;
		for (int column = 0; column < mapWidth; column++) {
			// Each column first stores the height reached so far, so column 0 is always 0.
			mapProfile[column] = heading >> 8;
			int segment = trackLength * column / mapWidth;
			int sum = 0;
			for (int index = previous; index <= segment; index++) {
				sum += curve[index];
			}
			// The average heading of the segments since the previous column is turned into a slope
			// and added up.
			heading += sinFine(sum / (segment - previous + 1)) << 9;
			previous = segment;
		}
		// Subtracting a straight line through the first and last column removes the overall climb,
		// so the finished map ends near the height it started at.
		int drift = mapProfile[mapWidth - 1] - mapProfile[0];
		for (int column = 0; column < mapWidth; column++) {
			mapProfile[column] -= column * drift / mapWidth;
			if (mapProfile[column] > highest) {
				highest = mapProfile[column];
			}
			if (mapProfile[column] < lowest) {
				lowest = mapProfile[column];
			}
		}
		int range = highest - lowest;
		int mapHeight = screenHeight / 12 - markerHeight();
		// A flat profile would give a range of 0 and a division by zero below, so it is treated as
		// 1.
		if (range == 0) {
			range = 1;
		}
		for (int column = 0; column < mapWidth; column++) {
			mapProfile[column] = mapProfile[column] * mapHeight / range;
		}
		// Places the map so its highest point sits just under skyTop, leaving half a marker of
		// room.
		mapY = skyTop - mapHeight * highest / range - 1 - markerHeight() / 2;
	}

	/**
	 * Ramps the heading linearly over length segments, starting from the value the previous piece
	 * ended on. After a start at 0, addCurve(20, 25) gives 160, 320 and so on up to 3200 (25
	 * degrees); amount 0 keeps the heading, so the road runs straight.
	 */
	public void addCurve(int length, int amount) {
		int base = 0;
		int total = amount << 7;
		if (buildIndex > 0) {
			base = curve[buildIndex - 1];
		}
		for (int step = 0; step < length; step++) {
			// step + 1 makes the last segment land exactly on base + total.
			curve[buildIndex + step] = base + total * (step + 1) / length;
		}
		buildIndex += length;
	}

	/**
	 * Ramps the elevation the same way addCurve ramps the heading; once the cursor reaches
	 * trackLength the whole ring is smoothed, so every hill plan must add up to exactly
	 * trackLength segments.
	 */
	public void addHill(int length, int amount) {
		int base = 0;
		int total = amount << 7;
		if (buildIndex > 0) {
			base = elevation[buildIndex - 1];
		}
		for (int step = 0; step < length; step++) {
			elevation[buildIndex + step] = base + total * (step + 1) / length;
		}
		buildIndex += length;
		if (buildIndex == trackLength) {
			smoothHills();
		}
	}

	/**
	 * Appends one lane section of length segments; its end is stored cumulatively, so sections of
	 * 100 and then 1 segment end at 100 and 101.
	 */
	public void addLanes(int length, int left, int middle, int right) {
		int end;
		if (buildIndex == 0) {
			end = length;
		} else {
			end = laneLayout[(buildIndex - 1) * 4] + length;
		}
		laneLayout[buildIndex * 4] = end;
		laneLayout[buildIndex * 4 + 1] = left;
		laneLayout[buildIndex * 4 + 2] = middle;
		laneLayout[buildIndex * 4 + 3] = right;
		buildIndex++;
	}

	private void freeImages() {
		boostImage = null;
		starImage = null;
		flamesImage = null;
	}

	private void stopSound() {
		MusicPlayer.stopMusic();
	}

	private void freeFireworks() {
		sparkLife = null;
		sparkColor = null;
		sparkX = null;
		sparkY = null;
		sparkVelX = null;
		sparkVelY = null;
	}

	public void saveScores() {
		try {
			midlet.hallOfFame.save();
		} catch (Exception e) {}
	}

	/**
	 * Always draws at the origin whatever the arguments are; the caller's clip decides which part
	 * shows.
	 */
	public void drawBattleBackground(Graphics graphics, int x, int y, int width, int height) {
		if (battleBackground == null) {
			try {
				battleBackground = Image.createImage("/battleBG.png");
			} catch (IOException e) {}
		}
		graphics.drawImage(battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Releasing the image after every draw keeps it out of memory at the cost of loading it
		// again on the next call.
		battleBackground = null;
	}

	/**
	 * boost.png holds the frames side by side; clipping to one frame's width and shifting the
	 * image left by the widths of earlier frames shows just that frame.
	 */
	public void drawBoost(Graphics graphics, int x, int y, int frame) {
		int offset = boostOffset(frame);
		int width = boostWidth(frame);
		int height = boostHeight(frame);
		clipGame(graphics);
		graphics.clipRect(x, y, width, height);
		graphics.drawImage(boostImage, x - offset, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws each live fragment as one quarter of boost frame 2, clipped to its own quarter, offset
	 * by the player's view position so the pieces move with the camera.
	 */
	public void drawFragments(Graphics graphics) {
		for (int piece = 0; piece < 4; piece++) {
			if (fragmentActive[piece]) {
				int frame = 2;
				int offset = boostOffset(frame);
				int halfWidth = boostWidth(frame) / 2;
				int halfHeight = boostHeight(frame) / 2;
				// The player's lateral is projected at depth 0 and subtracted, so fragments shift
				// across the screen as the player steers.
				int x = (screenWidth >> 1) + (fragmentX[piece] >> 5) - projectX(lateralPos[0] >> 4, 0);
				int y = fragmentY[piece] >> 5;
				clipGame(graphics);
				if (piece == 0) {
					graphics.clipRect(x, y, halfWidth, halfHeight);
				} else if (piece == 1) {
					graphics.clipRect(x + halfWidth, y, halfWidth, halfHeight);
				} else if (piece == 2) {
					graphics.clipRect(x, y + halfHeight, halfWidth, halfHeight);
				} else {
					graphics.clipRect(x + halfWidth, y + halfHeight, halfWidth, halfHeight);
				}
				graphics.drawImage(boostImage, x - offset, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws the vertical boost meter in the HUD strip: the top part from the empty bar frame and
	 * the bottom part from the full one. It redraws only when the HUD is dirty, while flashing,
	 * during a boost, or once more after a boost to clear the last level.
	 */
	public void drawBoostBar(Graphics graphics) {
		int blinkOn = boostFlashTime % 500 < 250 ? 1 : 0;
		// boostBarLevel > 0 with boostTime 0 catches the frame right after a boost ends, so the
		// meter is drawn empty once.
		if (hudDirty || boostFlashTime > 3000 || boostActive || boostBarLevel > 0 && boostTime == 0) {
			int x = (screenWidth - boostWidth(2)) / 2;
			int y = 1;
			int width = boostWidth(boostFrames());
			int height = boostHeight(boostFrames());
			clipSky(graphics);
			// In the off half of each 500 ms blink while the flash lasts, the meter area is
			// painted with the sky colour instead.
			if (blinkOn == 0 && boostFlashTime > 3000) {
				setSkyColor(graphics);
				graphics.fillRect(x, y, width, height);
			} else {
				// Filled height is proportional to the boost time left: 2500 of 5000 ms on a 23
				// pixel meter gives 11 filled and 12 empty rows.
				int filled = height * boostTime / 5000;
				int empty = height - filled;
				boostBarLevel = filled;
				// The empty bar starts after all five road frames (offset 90) and the full bar
				// after the first four (offset 68).
				int emptyOffset = boostOffset(boostFrames());
				graphics.clipRect(x, y, width, empty);
				graphics.drawImage(boostImage, x - emptyOffset, y, Graphics.TOP | Graphics.LEFT);
				int fullOffset = boostOffset(boostFrames() - 1);
				clipSky(graphics);
				graphics.clipRect(x, y + empty, width, filled);
				graphics.drawImage(boostImage, x - fullOffset, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Opponent sprite frames sit side by side in one sheet: car 1 uses the lower half, by shifting
	 * the image up half its height, car 2 the upper half. Only car 1 gets a name label.
	 */
	public void drawOpponent(Graphics graphics, int car) {
		if (car == 1) {
			int width = opponentWidth(carFrame[car]);
			int height = opponentHeight(carFrame[car]);
			int halfImage = opponentCarImage.getHeight() >> 1;
			int x = carScreenX[car] - (width >> 1);
			int y = carScreenY[car] - height;
			clipGame(graphics);
			graphics.clipRect(x, y, width, height);
			graphics.drawImage(opponentCarImage, x - opponentOffset(carFrame[car]), y - halfImage, Graphics.TOP | Graphics.LEFT);
			drawLabel(graphics, car, x, y, width, height);
		} else {
			int width = opponentWidth(carFrame[car]);
			int height = opponentHeight(carFrame[car]);
			int x = carScreenX[car] - (width >> 1);
			int y = carScreenY[car] - height;
			clipGame(graphics);
			graphics.clipRect(x, y, width, height);
			graphics.drawImage(opponentCarImage, x - opponentOffset(carFrame[car]), y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawCountdown(Graphics graphics) {
		// Shows during the countdown from its second second on and during the first second of
		// racing.
		if (racePhase == 1 && phaseTime >= 1000 || racePhase == 2 && phaseTime < 1000) {
			int digit = 0;
			// Phase 1 times 1000..3999 map to the digits 3, 2, 1; the first second of phase 2
			// leaves digit 0, the start frame.
			if (phaseTime >= 1000 && phaseTime < 2000) {
				digit = 3;
			} else if (phaseTime >= 2000 && phaseTime < 3000) {
				digit = 2;
			} else if (phaseTime >= 3000 && phaseTime < 4000) {
				digit = 1;
			}
			int frameWidth = countdownWidth(digit);
			// The digit widens over each second, passing its natural width at 300 ms and reaching
			// three times it at 900 ms: digit 3 (8 pixels) is 4 wide at 150 ms and 24 wide at 900
			// ms.
			int width = frameWidth * (phaseTime % 1000) / 300;
			if (width <= 0) {
				width = 1;
			}
			int height = countdownHeight(digit);
			int offset = countdownOffset(digit);
			// Subtracting before the shift centres the stretched digit.
			int x = screenWidth - width >> 1;
			int y = screenHeight - height >> 1;
			// the digit is stretched column by column
			for (int column = 0; column < width; column++) {
				clipGame(graphics);
				graphics.clipRect(x + column, y, 1, height);
				graphics.drawImage(countdownImage, x + column - offset - column * frameWidth / width, y,
						Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
	}

	public void drawDebris(Graphics graphics) {
		for (int piece = 0; piece < 3; piece++) {
			if (debrisActive[piece]) {
				int frame;
				// A piece flying left uses sign frame 0, one flying right frame 1.
				if (debrisVelX[piece] < 0) {
					frame = 0;
				} else {
					frame = 1;
				}
				drawSign(graphics, screenWidth / 2 + (debrisX[piece] >> 5) - projectX(lateralPos[0] >> 4, 0),
						debrisY[piece] >> 5, frame);
			}
		}
	}

	/**
	 * Paints the screen of the current state; the track list is a separate list, so state 3 only
	 * makes that list current.
	 */
	public synchronized void render(Graphics graphics) {
		switch (state) {
			case 0:
				paintLoading(graphics);
				break;
			case 1:
				paintHelp(graphics);
				break;
			case 2:
				paintRace(graphics);
				break;
			case 3:
				showTrackList(graphics);
				break;
			case 4:
				paintResults(graphics);
				break;
			case 5:
				paintEnding(graphics);
				break;
			default:
				break;
		}
	}

	/**
	 * Paints one race frame: ground, sky and hills first, then the rows from far to near so nearer
	 * road, objects and cars cover farther ones, then flying pieces, the player, rain, start info
	 * and HUD.
	 */
	public synchronized void paintRace(Graphics graphics) {
		drawRoad(graphics);
		drawSky(graphics);
		if (hillsEnabled) {
			drawHills(graphics, hillsCenter);
		}
		// Each row's road is drawn before its object and the opponents in it; row 0 has no stored
		// object.
		for (int row = this.rowCount; row >= 0; row--) {
			drawStoredRow(graphics, row);
			if (row > 0) {
				drawRowObject(graphics, rowLeft[row], rowRight[row], rowY[row], rowObject[row], rowLift[row]);
			}
			for (int car = 1; car < 3; car++) {
				if (carVisible[car] && carRow[car] == row) {
					drawOpponent(graphics, car);
				}
			}
		}
		// Advancing the phase once per frame spaces the steps of the lightning sequence across
		// frames; the bolt itself is drawn at phase 3 only.
		if (lightningPhase != 0) {
			if (lightningPhase == 3) {
				drawLightning(graphics);
			}
			lightningPhase++;
		}
		drawDebris(graphics);
		drawFragments(graphics);
		drawPlayer(graphics);
		for (int car = 1; car < 3; car++) {
			if (carVisible[car] && carRow[car] == -1) {
				drawOpponent(graphics, car);
			}
		}
		if (raining) {
			drawRain(graphics);
		}
		drawStartInfo(graphics);
		// At phase 3 the HUD is skipped so the bolt over the sky strip stays visible for that
		// frame.
		if (lightningPhase != 3) {
			drawHud(graphics);
		}
		clipSky(graphics);
		// Through phase 4 the sky and HUD are forced to repaint so the flash is cleared; after
		// that the sequence ends.
		if (lightningPhase != 0) {
			if (lightningPhase <= 4) {
				skyDirty = true;
				hudDirty = true;
			} else {
				lightningPhase = 0;
			}
		}
	}

	/**
	 * Fills a box with a purple gradient one row at a time, then draws a light top and left edge
	 * and a dark right edge and two-pixel bottom edge.
	 */
	public void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		for (int line = 0; line < height - 1; line++) {
			int shade = 100 * line / height;
			graphics.setColor(50 + shade, 40 + shade, 130 + (shade >> 1));
			graphics.fillRect(x, y + line, width, 1);
		}
		graphics.setColor(144, 140, 183);
		graphics.fillRect(x, y, width, 1);
		graphics.fillRect(x, y, 1, height);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(x + width - 1, y, 1, height);
		graphics.fillRect(x, y + height - 2, width, 2);
	}

	/**
	 * Help screen: the first paint draws the full background and header, later paints repaint only
	 * the area below the header. The first pass without text builds four text blocks, which appear
	 * from the next paint on.
	 */
	public void paintHelp(Graphics graphics) {
		int halfHeight = screenHeight / 2;
		int boxWidth = 4 * screenWidth / 5;
		int headerHeight = screenHeight / 6 + 1;
		setSmallFont(graphics);
		int boxHeight = screenHeight - headerHeight - 1;
		// helpDrawn is cleared on resume and when help loading starts, so the header is drawn
		// again after the screen was hidden.
		if (!helpDrawn) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawBackground(graphics);
			setMediumFont(graphics);
			drawShadowCentered(graphics, text(51) + "(\u6309\u4e2d\u95f4\u952e\u7ee7\u7eed)",
					(headerHeight - fontHeight) / 2, 5);
			helpDrawn = true;
		} else {
			graphics.setClip(0, headerHeight, screenWidth, screenHeight - headerHeight);
			drawBattleBackground(graphics, 0, headerHeight, screenWidth, screenHeight - headerHeight);
		}
		// Centres a box of the full remaining height below the header.
		if (textReady) {
			drawText(graphics, (screenHeight - boxHeight - (screenHeight / 6 + 1)) / 2 + (screenHeight / 6 + 1), true);
		} else {
			setSmallFont(graphics);
			setTextBox(graphics, boxWidth, boxHeight);
			addText(text(68), 3);
			addText(text(69), 5);
			addText(text(70), 3);
			addText(text(71), 5);
		}
	}

	/**
	 * Draws two flat triangles as hills on each side of the road, from the screen edge toward
	 * center, the x of the road's far midpoint. A hill grows taller and wider as its position
	 * value falls toward the viewer, and is clipped to stay above the road top.
	 */
	public void drawHills(Graphics graphics, int center) {
		int[] apexX = new int[2];
		int[] leftX = new int[2];
		int[] rightX = new int[2];
		int[] apexY = new int[2];
		int[] leftY = new int[2];
		int[] rightY = new int[2];
		clipGame(graphics);
		// The clip ends at whichever is higher, the road top or the horizon, so hills never cover
		// the road.
		if (roadTop < horizonY) {
			graphics.setClip(0, skyTop, screenWidth, roadTop - skyTop + 1);
		} else {
			graphics.setClip(0, skyTop, screenWidth, horizonY - skyTop + 1);
		}
		for (int hill = 0; hill < 2; hill++) {
			// For position 12800 (100) and height 70: size 70 - 35 = 35 and peak 100 × H × 35 / 40
			// / 2 / 200, which is 70 on a 320 pixel screen; apexY then rises 35 pixels when center
			// is half the width.
			int size = leftHillHeight[hill] - leftHillHeight[hill] * (leftHillPos[hill] >> 7) / 200;
			int peak = (leftHillPos[hill] >> 7) * screenHeight * size / 40 / 2 / 200;
			switch (track) {
				case 1:
					graphics.setColor(112, 55, 6);
					break;
				case 2:
					graphics.setColor(111, 74, 36);
					break;
				case 3:
					graphics.setColor(0, 0, 0);
					break;
				case 4:
					if (round == 2) {
						graphics.setColor(112, 55, 6);
						break;
					}
					graphics.setColor(111, 74, 36);
					break;
				default:
					break;
			}
			apexX[hill] = 0;
			leftX[hill] = 0;
			// The left hill's right corner reaches center when its position value is 150 and
			// closes toward the edge as it falls.
			rightX[hill] = (leftHillPos[hill] >> 7) * center / 150;
			apexY[hill] = horizonY - center * peak / screenWidth;
			leftY[hill] = roadTop + 1;
			rightY[hill] = roadTop + 1;
			if (apexY[hill] < rightY[hill]) {
				fillTriangle(graphics, apexX[hill], apexY[hill], leftX[hill], leftY[hill], rightX[hill], rightY[hill]);
			}
		}
		// Right hills mirror the left ones, anchored at the right edge and stretching left toward
		// center.
		for (int hill = 0; hill < 2; hill++) {
			int size = rightHillHeight[hill] - rightHillHeight[hill] * (rightHillPos[hill] >> 7) / 200;
			int peak = (rightHillPos[hill] >> 7) * screenHeight * size / 40 / 2 / 200;
			apexX[hill] = screenWidth;
			leftX[hill] = center + (rightHillPos[hill] >> 7) * (screenWidth - center) / 150;
			rightX[hill] = screenWidth;
			apexY[hill] = horizonY - (screenWidth - center) * peak / screenWidth;
			leftY[hill] = roadTop + 1;
			rightY[hill] = roadTop + 1;
			if (apexY[hill] < rightY[hill]) {
				fillTriangle(graphics, apexX[hill], apexY[hill], leftX[hill], leftY[hill], rightX[hill], rightY[hill]);
			}
		}
	}

	/**
	 * Draws the sky image strip twice so its wrap point can sit anywhere, then a three-pixel
	 * banded gradient above it, stars, and the HUD strip background when requested. In lightning
	 * phase 1 it fills the sky white instead and moves to phase 2.
	 */
	public void drawSky(Graphics graphics) {
		int height = backgroundImage.getHeight();
		int visible = height;
		// When the road top climbs above the horizon the strip is cut short so it does not cover
		// the road.
		if (horizonY > this.roadTop) {
			visible -= horizonY - this.roadTop;
		}
		if (visible > 0) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.clipRect(0, horizonY - height, screenWidth, visible);
			graphics.drawImage(backgroundImage, backgroundScroll - backgroundImage.getWidth(), horizonY - height,
					Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(backgroundImage, backgroundScroll, horizonY - height, Graphics.TOP | Graphics.LEFT);
		}
		// The gradient spans from skyTop to the top of the image strip; gradientTop starts lower
		// when the road reaches up into that span.
		int gradientHeight = horizonY - height - skyTop;
		int gradientTop;
		if (this.roadTop < horizonY - height) {
			gradientTop = this.roadTop - skyTop;
		} else {
			gradientTop = horizonY - height - skyTop;
		}
		if (lightningPhase != 1) {
			clipGame(graphics);
			for (int line = gradientTop; line >= 0; line -= 3) {
				int red;
				int green;
				int blue;
				if (track != 1 && (track != 4 || round != 2)) {
					if (track == 2) {
						red = 32 + 5 * line / gradientHeight;
						green = 0;
						blue = 51 + 51 * line / gradientHeight;
					} else {
						red = 38 + 8 * line / gradientHeight;
						green = 8;
						blue = 60 + 54 * line / gradientHeight;
					}
				} else {
					red = 16;
					green = 60 + 47 * line / gradientHeight;
					blue = 239;
				}
				graphics.setColor(red, green, blue);
				graphics.fillRect(0, skyTop + line - 2, screenWidth, 3);
			}
			if (starsEnabled) {
				// Adding four screen widths keeps the sum positive before the modulo, so stars
				// scroll with the strip and wrap around.
				int shift = backgroundScroll + screenWidth * 4;
				clipGame(graphics);
				for (int star = 0; star < starCount; star++) {
					graphics.setColor(200, 200, 220 + 35 * (star % 4) / 3);
					graphics.fillRect((starX[star] + shift) % backgroundImage.getWidth(), starY[star], 1, 1);
				}
			}
			// During lightning phase 4 only the half of the HUD strip away from the bolt is
			// cleared.
			if (skyDirty) {
				int left = 0;
				int right = screenWidth;
				if (lightningPhase == 4 && lightningLeft) {
					right = screenWidth / 2;
				}
				if (lightningPhase == 4 && !lightningLeft) {
					left = screenWidth / 2;
				}
				clipSky(graphics);
				setSkyColor(graphics);
				graphics.fillRect(left, 0, right - left, skyTop);
				skyDirty = false;
			}
			return;
		}
		// lightning flash
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The flash reaches down to the road top or the horizon, whichever is higher.
		int flashBottom;
		if (horizonY > this.roadTop) {
			flashBottom = this.roadTop;
		} else {
			flashBottom = horizonY;
		}
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, screenWidth, flashBottom);
		lightningPhase = 2;
	}

	/**
	 * Draws each HUD part; in lightning phase 5 the flags skip the parts on the side the bolt
	 * covered, and hudDirty is cleared once every part has had its chance to redraw.
	 */
	public void drawHud(Graphics graphics) {
		boolean flashLeft = lightningPhase == 5 && lightningLeft;
		boolean flashRight = lightningPhase == 5 && !lightningLeft;
		drawMessages(graphics);
		drawRoundMarker(graphics, flashRight);
		drawSpeedBar(graphics, flashRight);
		drawTime(graphics, flashLeft);
		drawMap(graphics, flashRight, flashLeft);
		drawBoostBar(graphics);
		hudDirty = false;
	}

	public void drawMessages(Graphics graphics) {
		int segment = trackPos[0] >> 7;
		// Boxes are 80% of the width but never under 90 pixels.
		int boxWidth = 8 * screenWidth / 10;
		if (boxWidth < 90) {
			boxWidth = 90;
		}
		// -3 means the player has finished: round 2 picks a record, loss or plain text and shows
		// it 4 s, round 1 a win or loss text for 6 s.
		if (messageTimer == -3) {
			if (round == 2) {
				int message = 53;
				if (newRecord) {
					message = 52;
				} else if (lost) {
					message = 54;
				}
				setSmallFont(graphics);
				setTextBox(graphics, boxWidth, screenHeight - skyTop - 4);
				addText(text(message), 3);
				messageTimer = 4000;
			} else {
				int message = 21;
				if (lost) {
					message = 22;
				}
				setSmallFont(graphics);
				setTextBox(graphics, boxWidth, screenHeight - skyTop - 4);
				addText(text(message), 3);
				messageTimer = 6000;
			}
		} else if (messageTimer == 0 && boostFlashTime > 5000 && track == 1 && unlockedTracks < 2 && !boostActive) {
			// A hint appears only on track 1 before any other track is open, in the first second
			// after a boost pickup, and only once the boost has ended.
			setSmallFont(graphics);
			setTextBox(graphics, boxWidth, screenHeight - skyTop - 4);
			addText(text(12), 3);
			messageTimer = 3000;
		} else if (messageTimer == -1) {
			// timeGap is in hundredths: -250 gives -2 s and -50 hundredths, printed as "-2:50" by
			// formatClock.
			int gapSeconds = timeGap / 100;
			int gapHundredths = timeGap - gapSeconds * 100;
			setSmallFont(graphics);
			setTextBox(graphics, boxWidth, screenHeight - skyTop - 4);
			if (gapSeconds < 0) {
				gapSeconds = -gapSeconds;
			}
			if (gapHundredths < 0) {
				gapHundredths = -gapHundredths;
			}
			if (timeGap < 0) {
				addText(text(9) + ":", 3);
				addText("-" + formatClock(0, gapSeconds, gapHundredths) + text(20), 3);
			} else {
				addText(text(8) + ":", 3);
				addText("+" + formatClock(0, gapSeconds, gapHundredths) + text(20), 3);
			}
			messageTimer = 3000;
		}
		// Drawn only while blinkTimer is in its first half second, so the text blinks.
		if (messageTimer > 0 && blinkTimer < 500) {
			clipGame(graphics);
			setSmallFont(graphics);
			drawText(graphics, skyTop + 1, true);
		}
	}

	public void drawStar(Graphics graphics, int x, int y, int frame) {
		clipGame(graphics);
		int offset = starOffset(frame);
		int top = y - 1;
		clipGame(graphics);
		// Frames are square, starSize wide and tall, and centred on (x, y - 1).
		graphics.clipRect(x - starSize(frame) / 2, top - starSize(frame) / 2, starSize(frame), starSize(frame));
		graphics.drawImage(starImage, x - offset - starSize(frame) / 2, top - starSize(frame) / 2,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a bolt segment as thickness parallel white lines; with no branches the lines all end
	 * at one point, so the bolt tapers.
	 */
	public void drawBolt(Graphics graphics, int x1, int y1, int x2, int y2, int thickness, int branches) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 255, 255);
		if (branches == 0) {
			for (int line = 0; line < thickness; line++) {
				graphics.drawLine(x1 - thickness / 2 + line, y1, x2, y2);
			}
			return;
		}
		for (int line = 0; line < thickness; line++) {
			graphics.drawLine(x1 - thickness / 2 + line, y1, x2 - thickness / 2 + line, y2);
		}
	}

	/**
	 * Red fill proportional to loadProgress inside a one-pixel light frame near the bottom of the
	 * screen.
	 */
	public void drawLoadingBar(Graphics graphics) {
		int width = 2 * screenWidth / 5;
		int height = screenHeight / 20;
		int x = (screenWidth - width) / 2;
		int y = screenHeight - 2 * height;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 0, 0);
		graphics.fillRect(x + 1, y + 1, loadProgress * (width - 2) / 100, height - 2);
		graphics.setColor(200, 200, 225);
		graphics.fillRect(x, y, width, 1);
		graphics.fillRect(x, y, 1, height);
		graphics.fillRect(x + width - 1, y, 1, height);
		graphics.fillRect(x, y + height - 1, width, 1);
	}

	/**
	 * Loading screen. For a race load the two faces slide in, and once one reaches its target an
	 * arrow points to it over a text box with its dialog: the left face in the first half of the
	 * load, the right one after 50%.
	 */
	public void paintLoading(Graphics graphics) {
		int headerHeight = screenHeight / 6 + 1;
		int secondHalf = 0;
		int firstHalf = 0;
		if (loadProgress <= 50) {
			firstHalf = 1;
		} else {
			secondHalf = 1;
		}
		// The background is repainted fully except during a race load past 30% with no face image
		// loaded yet; forceRedraw asks for a full repaint after a resume.
		if (nextState != 2 || loadProgress < 30 || faceIcons != null || forceRedraw) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawBackground(graphics);
			forceRedraw = false;
		}
		drawLoadingBar(graphics);
		if (nextState == 2) {
			if (faceIcons != null) {
				int faceWidth = faceIcons.getWidth() / 5;
				int faceHeight = faceIcons.getHeight();
				int arrowWidth = arrowImage.getWidth() >> 1;
				int faceY = headerHeight / 3;
				// Face positions convert from 1/128 of the screen width to pixels: rightFaceX 4096
				// puts the right face 32/128 of the width right of centre.
				int rightX = (rightFaceX >> 7) * screenWidth / 128 + (screenWidth - faceWidth >> 1);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(rightX, faceY, faceWidth, faceHeight);
				// face_icons.png holds 5 faces side by side; the left face is frame 0 and the
				// right face frame track.
				graphics.drawImage(faceIcons, rightX - faceWidth * track, faceY, Graphics.TOP | Graphics.LEFT);
				int leftX = (leftFaceX >> 7) * screenWidth / 128 + (screenWidth - faceWidth >> 1);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(leftX, faceY, faceWidth, faceHeight);
				graphics.drawImage(faceIcons, leftX, faceY, Graphics.TOP | Graphics.LEFT);
			}
			// Text is drawn only while no face moved since the last paint and the speaking face
			// rests on its target, never exactly at 50%, when the speaker changes.
			if (!facesMoving && faceIcons != null && arrowImage != null
					&& (firstHalf != 0 && leftFaceX == leftFaceTarget || secondHalf != 0 && rightFaceX == rightFaceTarget)
					&& loadProgress != 50) {
				int faceWidth = faceIcons.getWidth() / 5;
				int faceHeight = faceIcons.getHeight();
				int arrowWidth = arrowImage.getWidth() >> 1;
				int arrowHeight = arrowImage.getHeight();
				int faceY = headerHeight / 3;
				int arrowX;
				if (firstHalf != 0) {
					arrowX = (leftFaceX >> 7) * screenWidth / 128 + (screenWidth - arrowWidth >> 1);
				} else {
					arrowX = (rightFaceX >> 7) * screenWidth / 128 + (screenWidth - arrowWidth >> 1);
				}
				int arrowY = faceY + 1 + faceHeight;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.clipRect(arrowX, arrowY, arrowWidth, arrowHeight);
				// The arrow image holds two halves; the right half is shown for the right face by
				// shifting the image left one half width.
				if (secondHalf != 0) {
					arrowX -= arrowWidth;
				}
				graphics.drawImage(arrowImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
				int textTop = arrowY + arrowHeight;
				int textLeft = 3;
				int boxWidth = screenWidth - 4;
				int boxHeight = screenHeight - textTop - 3 * screenHeight / 20;
				setSmallFont(graphics);
				// Built once per speaker; loadStep clears textReady at 50% so the second speaker
				// gets fresh text.
				if (!textReady) {
					int threeLines = 3 * fontHeight;
					int fourLines = 4 * fontHeight;
					setSmallFont(graphics);
					setTextBox(graphics, boxWidth - 2, fourLines);
					if (loadProgress < 50) {
						addText(text(14) + ":", 5);
					} else {
						addText(text(14 + track) + ":", 4);
					}
					addText(resultText(), 2);
				}
				// A white box behind the dialog, with the text centred vertically inside it.
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(textLeft, textTop, boxWidth, boxHeight);
				drawText(graphics, textTop + (boxHeight - textBoxHeight) / 2, false);
				textScrolling = false;
			}
			// Cleared on every paint; moveFaces sets it again on ticks where a face still moves,
			// so the load waits for faces that are moving.
			if (nextState == 2 && faceIcons != null) {
				facesMoving = false;
			}
		}
	}

	/**
	 * Draws the map line in the HUD strip with player and opponent markers. The flags skip half of
	 * the line during lightning phase 5, and the spans between each marker's old and new column
	 * are drawn again.
	 */
	public void drawMap(Graphics graphics, boolean skipLeftHalf, boolean skipRightHalf) {
		// Map column of each car: at mapWidth 123 and trackLength 600, segment 300 maps to column
		// 61.
		int playerColumn = this.mapWidth * (trackPos[0] >> 7) / trackLength;
		int opponentColumn = this.mapWidth * (trackPos[1] >> 7) / trackLength;
		int top = this.mapY;
		int left = screenWidth - this.mapWidth >> 1;
		int markerH = markerHeight();
		int markerW = markerWidth();
		int halfMarker = markerW >> 1;
		int halfMarkerHeight = markerH >> 1;
		// The span runs from the old marker column to the new one, widened by half a marker and
		// clamped to 1..mapWidth-1, since the line is drawn from column - 1 to column.
		int playerFrom = mapMarker[0] - halfMarker;
		int playerTo = playerColumn + halfMarker;
		int opponentFrom = mapMarker[1] - halfMarker;
		int opponentTo = opponentColumn + halfMarker;
		// A finished car's marker is pinned to the last column.
		if (lapFinished[0] > 0) {
			playerColumn = this.mapWidth - 1;
		}
		if (lapFinished[1] > 0) {
			opponentColumn = this.mapWidth - 1;
		}
		if (playerFrom < 1) {
			playerFrom = 1;
		}
		if (playerTo > this.mapWidth - 1) {
			playerTo = this.mapWidth - 1;
		}
		if (opponentFrom < 1) {
			opponentFrom = 1;
		}
		if (opponentTo > this.mapWidth - 1) {
			opponentTo = this.mapWidth - 1;
		}
		clipSky(graphics);
		setSkyColor(graphics);
		// The start tick is drawn when the HUD is dirty or a marker overlaps it.
		if (hudDirty || playerColumn <= halfMarker + 1 || opponentColumn <= halfMarker + 1 || mapMarker[0] < halfMarker + 1
				|| mapMarker[1] < halfMarker + 1) {
			graphics.setColor(255, 255, 255);
			graphics.drawLine(left, top - 2, left, top + 2);
		}
		int from = 1;
		int to = this.mapWidth;
		if (skipLeftHalf) {
			from = this.mapWidth / 2;
		}
		if (skipRightHalf) {
			to = this.mapWidth / 2;
		}
		// Each column is drawn as two stacked lines so the map line is two pixels thick.
		for (int column = from; column < to; column++) {
			graphics.setColor(255, 255, 255);
			graphics.drawLine(left + column - 1, top + mapProfile[column - 1], left + column, top + mapProfile[column]);
			graphics.drawLine(left + column - 1, top + mapProfile[column - 1] - 1, left + column, top + mapProfile[column] - 1);
		}
		for (int column = playerFrom; column <= playerTo; column++) {
			graphics.setColor(255, 255, 255);
			graphics.drawLine(left + column - 1, top + mapProfile[column - 1], left + column, top + mapProfile[column]);
			graphics.drawLine(left + column - 1, top + mapProfile[column - 1] - 1, left + column, top + mapProfile[column] - 1);
		}
		for (int column = opponentFrom; column <= opponentTo; column++) {
			graphics.setColor(255, 255, 255);
			graphics.drawLine(left + column - 1, top + mapProfile[column - 1], left + column, top + mapProfile[column]);
			graphics.drawLine(left + column - 1, top + mapProfile[column - 1] - 1, left + column, top + mapProfile[column] - 1);
		}
		// The end tick is drawn when the HUD is dirty or a marker reaches the last columns.
		if (hudDirty || playerColumn + halfMarker + 1 >= this.mapWidth || opponentColumn + halfMarker + 1 >= this.mapWidth
				|| mapMarker[0] + halfMarker + 1 >= this.mapWidth || mapMarker[1] + halfMarker + 1 >= this.mapWidth) {
			graphics.setColor(255, 255, 255);
			graphics.drawLine(left + this.mapWidth, top + mapProfile[this.mapWidth - 1] - 2, left + this.mapWidth,
					top + mapProfile[this.mapWidth - 1] + 2);
		}
		int playerX = left + playerColumn - (markerW >> 1);
		int playerY = top + mapProfile[playerColumn] - (markerH >> 1);
		graphics.clipRect(playerX, playerY, markerW, markerH);
		// mapMarkers holds two round markers 19 pixels wide, then the player and opponent markers
		// side by side.
		graphics.drawImage(mapMarkers, playerX - 2 * roundMarkerWidth(), playerY, Graphics.TOP | Graphics.LEFT);
		int opponentX = left + opponentColumn - (markerW >> 1);
		int opponentY = top + mapProfile[opponentColumn] - (markerH >> 1);
		clipSky(graphics);
		graphics.clipRect(opponentX, opponentY, markerW, markerH);
		graphics.drawImage(mapMarkers, opponentX - 2 * roundMarkerWidth() - markerW, opponentY, Graphics.TOP | Graphics.LEFT);
		// The columns just drawn become the old positions for the next frame.
		mapMarker[0] = playerColumn;
		mapMarker[1] = opponentColumn;
		mapTimer = 1600;
	}

	public void drawBackground(Graphics graphics) {
		int headerHeight = screenHeight / 6 + 1;
		drawBattleBackground(graphics, 0, headerHeight, screenWidth, screenHeight - headerHeight);
	}

	/**
	 * Draws a number right-aligned from the 11 glyphs of numbers.png, digits 0..9 and a separator
	 * last. Each glyph cell is cleared with the sky colour first, so a shorter number leaves
	 * nothing behind.
	 */
	private void drawNumber(Graphics graphics, int x, int y, int value, boolean withColon) {
		int digitWidth = numbersImage.getWidth() / 11;
		int digits = 3;
		// With the separator three glyphs are drawn, so 7 seconds shows as ":07"; without it a
		// value under 10 is one digit shifted one glyph right.
		if (!withColon) {
			if (value >= 10) {
				digits = 2;
			} else {
				digits = 1;
				x += digitWidth;
			}
		}
		int digitX = x + (digits - 1) * digitWidth;
		for (int index = 0; index < digits; index++) {
			// Digits come out units first and are drawn right to left; with the separator the
			// leftmost place gets glyph 10 instead of a third digit.
			int digit = value % 10;
			value /= 10;
			// the eleventh glyph is the separator
			if (withColon && index == digits - 1) {
				digit = 10;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			setSkyColor(graphics);
			graphics.fillRect(digitX, y, digitWidth, numbersImage.getHeight());
			graphics.clipRect(digitX, y, digitWidth, numbersImage.getHeight());
			graphics.drawImage(numbersImage, digitX - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT);
			digitX -= digitWidth;
		}
	}

	/**
	 * Draws the player car centred at the bottom, raised by jump height and shaken by bumpOffset,
	 * with a shadow while airborne, its name label and smoke or flames.
	 */
	public void drawPlayer(Graphics graphics) {
		int height = playerCarImage.getHeight();
		int frameWidth = playerCarImage.getWidth() / 7;
		int x = (screenWidth - frameWidth) / 2;
		int y = screenHeight - 7 * height / 10 - bumpOffset;
		// Jump height 1280 lifts the car one tenth of the screen width, but never above the HUD
		// strip.
		int lift = screenWidth / 10 * jumpHeight[0] / 1280;
		if (y - lift < skyTop) {
			lift = y - skyTop;
		}
		int frame;
		// Seven frames in steps of 150: steering -320 gives frame 1, anything from -150 to 149 the
		// straight frame 3.
		if (steering[0] < -450) {
			frame = 0;
		} else if (steering[0] < -300) {
			frame = 1;
		} else if (steering[0] < -150) {
			frame = 2;
		} else if (steering[0] < 150) {
			frame = 3;
		} else if (steering[0] < 300) {
			frame = 4;
		} else if (steering[0] < 450) {
			frame = 5;
		} else {
			frame = 6;
		}
		if (lift > 0) {
			graphics.drawImage(carShadowImage, x, screenHeight - carShadowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		clipGame(graphics);
		graphics.clipRect(x, y - lift, frameWidth, height);
		graphics.drawImage(playerCarImage, x - frameWidth * frame, y - lift, Graphics.TOP | Graphics.LEFT);
		drawLabel(graphics, 0, x, y - lift, frameWidth, height);
		// Smoke shifts opposite to the steering: frame 0 moves it half a car width right, frame 6
		// half a width left.
		drawSmoke(graphics, x + frameWidth / 2, screenHeight - lift, frameWidth * (3 - frame) / 6);
	}

	/**
	 * Fills the trapezoid between a top edge (topLeft..topRight at y top) and a bottom edge
	 * (bottomLeft..bottomRight at y bottom) in horizontal bands of step rows. The band edges are
	 * interpolated at the bottom of each band; when top equals bottom nothing is drawn.
	 */
	public void fillQuad(Graphics graphics, int topLeft, int top, int topRight, int topRightY, int bottomLeft,
			int bottom, int bottomRight, int bottomRightY, int step) {
		int height = bottom - top;
		int from = top;
		int to = bottom;
		// A step taller than the shape becomes a single band.
		if (step > to - from) {
			step = to - from;
		}
		for (int y = from; y < to; y += step) {
			int progress = y + step - top;
			int left = (height - progress) * topLeft / height + progress * bottomLeft / height;
			graphics.fillRect(left, y, (height - progress) * topRight / height + progress * bottomRight / height - left, step);
		}
	}

	/**
	 * Fills a shape column by column, interpolating each column's top and bottom between the left
	 * and right ends; it draws nothing unless rightX is greater than leftX.
	 */
	public void fillColumns(Graphics graphics, int leftX, int leftTop, int rightX, int rightTop, int lowerLeftX,
			int leftBottom, int lowerRightX, int rightBottom) {
		int from = leftX;
		int to = rightX;
		int width = to - from;
		if (width > 0) {
			for (int x = from; x <= to; x++) {
				int progress = x - leftX;
				int top = (width - progress) * leftTop / width + progress * rightTop / width;
				graphics.fillRect(x, top, 1, (width - progress) * leftBottom / width + progress * rightBottom / width - top);
			}
			return;
		}
	}

	/**
	 * Shows the round number from the first two frames of mapMarkers in the top-left corner,
	 * unless the lightning flag hides it.
	 */
	public void drawRoundMarker(Graphics graphics, boolean hidden) {
		if (!hidden) {
			clipSky(graphics);
			graphics.clipRect(0, 0, roundMarkerWidth(), roundMarkerHeight());
			graphics.drawImage(mapMarkers, -roundMarkerWidth() * (round - 1), 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Before the first key of a race, floats the car's name over a small downward triangle above
	 * it, bobbing with bobOffset and kept on screen at the right edge.
	 */
	public void drawLabel(Graphics graphics, int car, int x, int y, int width, int height) {
		if (racePhase == 0) {
			int arrowSize = screenHeight / 16;
			int arrowWidth = arrowSize * 2;
			int margin = 4;
			clipGame(graphics);
			// The label sits a fifth of the screen above the car and bobs up by at most bobOffset
			// × height / 12800 pixels.
			int labelY = y - (screenHeight / 5 - bobOffset * screenHeight / 128 / 100);
			int labelX = x + (width / 2 + arrowSize / 2);
			if (labelX + arrowWidth / 2 > screenWidth) {
				labelX = screenWidth - arrowWidth / 2;
			}
			int color;
			String name;
			if (car == 0) {
				color = 4;
				name = text(14);
			} else {
				color = 3;
				name = text(14 + track);
			}
			setSmallFont(graphics);
			drawShadowString(graphics, name, labelX - graphics.getFont().stringWidth(name) / 2, labelY - fontHeight - 1, color);
			for (int row = 0; row < arrowSize; row++) {
				int rowWidth = (arrowSize - row) * arrowWidth / arrowSize;
				graphics.fillRect(labelX - rowWidth / 2, labelY + row, rowWidth, 1);
			}
			return;
		}
	}

	public void drawTicker(Graphics graphics, int textIndex) {
		String message = text(textIndex);
		int stringWidth = graphics.getFont().stringWidth(message);
		// Scrolls once per 6000 ms from off the right edge to off the left: on a 176 pixel screen
		// a 100 pixel text is at x 38 after 3000 ms.
		int x = (screenWidth + stringWidth) * (6000 - tickerTime) / 6000 - stringWidth;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawString(graphics, message, x, screenHeight - 1 - fontHeight, 1);
	}

	/**
	 * Results screen: a face and a round title in the header and text built on the first paint,
	 * drawn on later ones. Round 1 lists the winner and gap, round 2 the overall result, an unlock
	 * notice, the total time and the opponent's gap.
	 */
	public void paintResults(Graphics graphics) {
		int headerHeight = screenHeight / 6 + 1;
		int gapSeconds = timeGap / 100;
		int gapHundredths = timeGap - 100 * gapSeconds;
		if (lost) {
			int lostFlag = 1;
		} else {
			int lostFlag = 0;
		}
		// Makes both parts positive when the player is behind.
		if (timeGap < 0) {
			gapSeconds = -gapSeconds;
			gapHundredths = -gapHundredths;
		}
		int faceY = headerHeight / 3;
		int faceX = screenWidth / 20;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawBackground(graphics);
		if (faceIcons != null) {
			int faceWidth = faceIcons.getWidth() / 5;
			int faceHeight = faceIcons.getHeight();
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.clipRect(faceX, faceY, faceWidth, faceHeight);
			graphics.drawImage(faceIcons, faceX, faceY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Replaces the "%U" mark in the title with the round as " 1/2" or " 2/2".
			String title = replace(text(6), "%U", " " + round + "/2");
			int titleWidth = graphics.getFont().stringWidth(title);
			setMediumFont(graphics);
			int titleY = headerHeight - fontHeight >> 1;
			int titleLeft = faceX + faceWidth;
			drawShadowString(graphics, title, titleLeft + (screenWidth - titleLeft - titleWidth) / 2, titleY, 1);
			setMediumFont(graphics);
			int textTop = headerHeight / 3 + faceHeight;
			if (!textReady) {
				setTextBox(graphics, screenWidth - 4, screenHeight - textTop - 4 - fontHeight);
				if (round == 1) {
					String verdict;
					if (won) {
						verdict = text(8) + " " + text(14 + track);
					} else {
						verdict = text(9) + " " + text(14 + track);
					}
					addText(verdict, 1);
					String sign;
					if (won) {
						sign = "+ ";
					} else {
						sign = "- ";
					}
					addText(sign + formatClock(0, gapSeconds, gapHundredths) + " " + text(20), 3);
				} else {
					String verdict;
					if (won) {
						verdict = replace(text(19), "%U", text(14 + track));
					} else {
						verdict = replace(text(23), "%U", text(14 + track));
					}
					addText(verdict, 1);
					// The unlock notice only shows for tracks 1 and 2.
					if (trackUnlocked && track <= 2) {
						addText(text(50), 3);
					}
					// The leading newline adds a blank line before the total time.
					addText("\n" + text(24), 1);
					addText(formatClock(minutes, seconds, millis / 10), 5);
					if (gapSeconds < 0) {
						gapSeconds = -gapSeconds;
					}
					if (gapHundredths < 0) {
						gapHundredths = -gapHundredths;
					}
					addText(text(14 + track) + ":", 1);
					String sign;
					if (timeGap < 0) {
						sign = " -";
					} else {
						sign = " +";
					}
					addText(sign + formatClock(0, gapSeconds, gapHundredths) + " " + text(20), 4);
				}
			} else {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawText(graphics, textTop + 2, true);
			}
			int hint;
			if (round == 2) {
				hint = 29;
			} else {
				hint = 27;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			setSmallFont(graphics);
			// The hint ticker runs only once the text has finished scrolling.
			if (textReady && scrollTime == scrollDuration) {
				drawTicker(graphics, hint);
			}
		}
	}

	/**
	 * Draws 24 diagonal streaks; faster drops are longer and brighter, gray 144 to 240.
	 */
	public void drawRain(Graphics graphics) {
		clipGame(graphics);
		for (int drop = 0; drop < 24; drop++) {
			int x = ((rainX[drop] >> 7) - (screenWidth * 0 >> 11) + screenWidth) % screenWidth;
			int y = rainY[drop] >> 7;
			int dropSpeed = rainSpeed[drop];
			graphics.setColor(dropSpeed * 48, dropSpeed * 48, dropSpeed * 48);
			graphics.drawLine(x, y, x - (screenWidth * dropSpeed >> 7), y + (screenHeight * dropSpeed >> 7));
		}
	}

	/**
	 * Draws a sunken lane as a trapezoid whose far edge is raised by the row height, fading from a
	 * light tint at the far edge to the base colour, with striped side walls on open sides. Lane
	 * type 3 is tinted warm (green at 80%, blue at 50%), type 4 is gray.
	 */
	public void drawPit(Graphics graphics, int topLeft, int top, int topRight, int topRightY, int bottomLeft,
			int bottom, int bottomRight, int bottomRightY, int brightness, boolean tinted, boolean rightEdge,
			boolean leftEdge) {
		int height = bottom - top;
		int from = top;
		int to = bottom;
		int wallShade = 32;
		int unusedOffset = 0;
		// Capping at 192 keeps brightness plus the fade of up to 63 within 255.
		if (brightness > 192) {
			brightness = 192;
		}
		int red;
		int green;
		int blue;
		if (tinted) {
			red = brightness;
			green = 16 * brightness / 20;
			blue = 10 * brightness / 20;
		} else {
			red = brightness;
			green = brightness;
			blue = brightness;
		}
		// A wall face is filled where the edge leans inward toward the viewer, so the gap beside
		// the pit is covered.
		if (rightEdge && topRight > bottomRight) {
			int overhang = topRight - bottomRight;
			int wall = (topRight - topLeft) / 6;
			graphics.setColor(wallShade, wallShade / 2, wallShade);
			graphics.fillRect(topRight - overhang, topRightY, overhang + wall, bottomRightY - top);
		}
		if (leftEdge && topLeft < bottomLeft) {
			int wall = (topRight - topLeft) / 6;
			int overhang = bottomLeft - topLeft;
			graphics.setColor(wallShade, wallShade / 2, wallShade);
			graphics.fillRect(topLeft - wall, top, overhang + wall, bottom - top);
		}
		int step = 1;
		for (int y = from; y < to; y += step) {
			int progress = y - top;
			int left = (height - progress) * topLeft / height + progress * bottomLeft / height;
			int right = (height - progress) * topRight / height + progress * bottomRight / height;
			int width = right - left;
			int fade = 63 - 63 * progress / height;
			graphics.setColor(fade + red, fade + green, fade + blue);
			graphics.fillRect(left, y, width, step);
			// The side stripes switch colour every quarter of the pit height.
			if (4 * (y - from) / height % 2 == 0) {
				graphics.setColor(brightness + fade, brightness + fade, brightness / 4);
			} else {
				graphics.setColor(fade, fade, fade);
			}
			if (rightEdge) {
				graphics.fillRect(right, y, width / 6, step);
			}
			if (leftEdge) {
				graphics.fillRect(left - width / 6, y, width / 6, step);
			}
		}
	}

	/**
	 * Draws one road row between a far and a near edge: verges, then the road as one block when
	 * all three lanes match, or as three lanes with pits when they differ. Brightness grows toward
	 * the viewer, alternates with the stripe and adds street light.
	 */
	public void drawRow(Graphics graphics, int farLeft, int farY, int farRight, int farRightY, int nearLeft, int nearY,
			int nearRight, int nearRightY, int stripe, int light, int section, int rowHeight, int farLift,
			int nearLift) {
		clipGame(graphics);
		int groundHeight = screenHeight - horizonY;
		int unusedOffset = 0;
		// Verges are one sixth of the screen width at the bottom of the screen and shrink to 2
		// pixels at the horizon.
		int farSide = screenWidth * (farY - horizonY) / (screenHeight - horizonY) / 6 + 2;
		int nearSide = screenWidth * (nearY - horizonY) / (screenHeight - horizonY) / 6 + 2;
		int[] lanes = new int[3];
		boolean[] sunken = new boolean[3];
		lanes[0] = laneLayout[section * 4 + 1];
		lanes[1] = laneLayout[section * 4 + 2];
		lanes[2] = laneLayout[section * 4 + 3];
		for (int lane = 0; lane < 3; lane++) {
			sunken[lane] = lanes[lane] == 4 || lanes[lane] == 3;
		}
		// Depth runs from 0 at the horizon to 64 at the bottom and is clamped to that range.
		int depth = 64 * (nearY - horizonY) / groundHeight;
		int farTop = farY - farLift;
		int farRightTop = farRightY - farLift;
		int nearTop = nearY - nearLift;
		int nearRightTop = nearRightY - nearLift;
		if (depth < 0) {
			depth = 0;
		}
		if (depth > 64) {
			depth = 64;
		}
		int brightness;
		if (stripe == 0) {
			brightness = depth + 32 + light;
		} else {
			brightness = depth + 48 + light;
		}
		// Verges beside a sunken outer lane are drawn before the road so the pit walls can cover
		// them.
		if (sunken[0]) {
			int step = 1;
			setSideColor(graphics, depth, stripe, lanes[0]);
			fillQuad(graphics, farLeft - farSide, farTop, farLeft, farTop, nearLeft - nearSide, nearTop, nearLeft, nearTop, step);
		}
		if (sunken[2]) {
			int step = 1;
			setSideColor(graphics, depth, stripe, lanes[2]);
			fillQuad(graphics, farRight, farTop, farRight + farSide, farTop, nearRight, nearTop, nearRight + nearSide, nearTop,
					step);
		}
		if (lanes[0] != lanes[1] || lanes[1] != lanes[2]) {
			int[] farEdges = new int[4];
			int[] nearEdges = new int[4];
			for (int edge = 0; edge < 4; edge++) {
				// The road splits into three equal lanes at the far and near edge: edge 1 is two
				// thirds of the way from the left plus one third of the right.
				farEdges[edge] = ((3 - edge) * farLeft + edge * farRight) / 3;
				nearEdges[edge] = ((3 - edge) * nearLeft + edge * nearRight) / 3;
			}
			for (int lane = 0; lane < 3; lane++) {
				if (lanes[lane] != 3 && lanes[lane] != 4) {
					setRoadColor(graphics, lanes[lane], brightness, stripe);
					fillQuad(graphics, farEdges[lane], farTop, farEdges[lane + 1], farRightTop, nearEdges[lane], nearTop,
							nearEdges[lane + 1], nearRightTop, 1);
				}
			}
			// A pit side is open, and gets a wall stripe, at the road edge or next to a lane that
			// is not sunken.
			for (int lane = 0; lane < 3; lane++) {
				if (sunken[lane]) {
					boolean rightOpen = lane == 2 || !sunken[lane + 1];
					boolean leftOpen = lane == 0 || !sunken[lane - 1];
					drawPit(graphics, farEdges[lane], farTop - rowHeight, farEdges[lane + 1], farRightTop - rowHeight,
							nearEdges[lane], nearTop, nearEdges[lane + 1], nearRightTop, brightness, lanes[lane] == 3,
							rightOpen, leftOpen);
				}
			}
		} else {
			// A uniform row is drawn as two rectangles, each as wide as the wider of its end and
			// the row middle, so curving rows still overlap their neighbours without gaps.
			setRoadColor(graphics, lanes[0], brightness, stripe);
			int half = (nearTop - farTop) / 2;
			int middleLeft = (nearLeft + farLeft) / 2;
			int middleRight = (farRight + nearRight) / 2;
			int upperLeft;
			if (farLeft < middleLeft) {
				upperLeft = farLeft;
			} else {
				upperLeft = middleLeft;
			}
			int upperRight;
			if (farRight > middleRight) {
				upperRight = farRight;
			} else {
				upperRight = middleRight;
			}
			graphics.fillRect(upperLeft, farTop, upperRight - upperLeft, half);
			int lowerLeft;
			if (nearLeft < middleLeft) {
				lowerLeft = nearLeft;
			} else {
				lowerLeft = middleLeft;
			}
			int lowerRight;
			if (nearRight > middleRight) {
				lowerRight = nearRight;
			} else {
				lowerRight = middleRight;
			}
			graphics.fillRect(lowerLeft, farTop + half, lowerRight - lowerLeft, nearTop - farTop - half);
		}
		// Verges beside raised outer lanes are drawn last and moved one pixel toward the road to
		// cover the seam.
		if (!sunken[0]) {
			int step = 1;
			setSideColor(graphics, depth, stripe, lanes[0]);
			fillQuad(graphics, farLeft - farSide + 1, farTop, farLeft + 1, farTop, nearLeft - nearSide + 1, nearTop,
					nearLeft + 1, nearTop, step);
		}
		if (!sunken[2]) {
			int step = 1;
			setSideColor(graphics, depth, stripe, lanes[2]);
			fillQuad(graphics, farRight - 1, farTop, farRight + farSide - 1, farTop, nearRight - 1, nearTop,
					nearRight + nearSide - 1, nearTop, step);
		}
	}

	/**
	 * Draws up to three puffs around (x, y) shifted sideways by drift, using the flames image
	 * during a boost and the smoke image otherwise.
	 */
	public void drawSmoke(Graphics graphics, int x, int y, int drift) {
		int carWidth = playerCarImage.getWidth() / 7;
		for (int puff = 0; puff < 3; puff++) {
			if (smokeLife[puff] > 0) {
				int frame;
				// A puff uses the large frame until its life falls to 512 or below.
				if (smokeLife[puff] > 512) {
					frame = 0;
				} else {
					frame = 1;
				}
				int width = smokeWidth(frame);
				int height = smokeHeight(frame);
				int offset = smokeOffset(frame);
				int left = x - width / 2 + (drift + smokeX[puff]);
				int top = y - height / 2 - smokeY[puff];
				clipGame(graphics);
				graphics.clipRect(left, top, width, height);
				if (boostActive) {
					graphics.drawImage(flamesImage, left - offset, top, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(smokeImage, left - offset, top, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * speedbar.png holds bars side by side, the empty one at x 0 and the full one next to it; the
	 * full bar shows up to the current length and the empty bar beyond it.
	 */
	public void drawSpeedBar(Graphics graphics, boolean hidden) {
		int top = 1;
		int shownSpeed = speed[0];
		int maxShown = 2100 * topSpeed[0] / 1000;
		if (shownSpeed > maxShown) {
			shownSpeed = maxShown;
		}
		int left = 0;
		int barWidth = speedBarWidth(0);
		// With a 40 pixel bar the normal top speed (150% of topSpeed) fills 42 × 1500 / 150 / 14 =
		// 30 pixels, and the boost top speed of 210% fills it completely.
		int length = (barWidth + 2) * shownSpeed * 1000 / topSpeed[0] / 150 / 14;
		boolean dirty = this.hudDirty;
		if (length > barWidth) {
			length = barWidth;
		}
		int change = length - this.speedBarLength;
		if (hidden) {
			int start = 0;
		}
		if (change > 0) {
			int previousLength = this.speedBarLength;
		} else {
			int start = length;
			int amount = -change;
		}
		clipSky(graphics);
		graphics.clipRect(left + length, top, speedBarWidth(0) - length, speedBarHeight(0));
		graphics.drawImage(speedBarImage, left, top, Graphics.TOP | Graphics.LEFT);
		clipSky(graphics);
		graphics.clipRect(left, top, length, speedBarHeight(0));
		graphics.drawImage(speedBarImage, left - speedBarWidth(0), top, Graphics.TOP | Graphics.LEFT);
		this.speedBarLength = (barWidth + 2) * shownSpeed * 1000 / topSpeed[0] / 150 / 14;
		if (this.speedBarLength > barWidth) {
			this.speedBarLength = barWidth;
		}
	}

	public void drawStartInfo(Graphics graphics) {
		// Before the first key, a ticker invites the player to start; afterwards the countdown is
		// drawn.
		if (racePhase == 0) {
			clipGame(graphics);
			setMediumFont(graphics);
			setSmallFont(graphics);
			drawTicker(graphics, 29);
		} else {
			drawCountdown(graphics);
		}
	}

	private void drawString(Graphics graphics, String message, int x, int y, int color) {
		setTextColor(graphics, color);
		graphics.drawString(message, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawCentered(Graphics graphics, String message, int y, int color) {
		drawString(graphics, message, (screenWidth - graphics.getFont().stringWidth(message)) / 2, y, color);
	}

	/**
	 * Draws the wrapped lines centred in the text box. Text that fits starts at the top or is
	 * centred vertically; longer text scrolls up with scrollTime, from the first line just below
	 * the box until the last line sits at its bottom.
	 */
	public void drawText(Graphics graphics, int top, boolean fromTop) {
		int y = top;
		graphics.setClip(0, top, screenWidth, textBoxHeight);
		if (this.lineCount <= visibleLines) {
			if (!fromTop) {
				y += (textBoxHeight - this.lineCount * fontHeight) / 2;
			}
		} else {
			int scrolled = 0;
			if (scrollDuration != 0) {
				// Scroll distance grows linearly with scrollTime up to the whole text height.
				scrolled = fontHeight * this.lineCount * scrollTime / scrollDuration;
			}
			// 6 lines in a 4-line box start 4 lines down and end with the last line on the box's
			// bottom line.
			y = y - scrolled + fontHeight * visibleLines;
		}
		for (int line = 0; line < this.lineCount; line++) {
			// Lines wholly outside the box are skipped.
			if (y + fontHeight > top && y < top + textBoxHeight) {
				drawCentered(graphics, lines[line], y, lineColors[line]);
			}
			y += fontHeight;
		}
	}

	/**
	 * A black copy one pixel to the right gives the text a shadow.
	 */
	private void drawShadowString(Graphics graphics, String message, int x, int y, int color) {
		graphics.setColor(0, 0, 0);
		graphics.drawString(message, x + 1, y, Graphics.TOP | Graphics.LEFT);
		setTextColor(graphics, color);
		graphics.drawString(message, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawShadowCentered(Graphics graphics, String message, int y, int color) {
		drawShadowString(graphics, message, (screenWidth - graphics.getFont().stringWidth(message)) / 2, y, color);
	}

	/**
	 * Draws minutes and seconds at the right of the HUD strip; the seconds with their separator
	 * fill the last three glyph places and the minutes sit two glyphs to their left, overlapping
	 * the separator place by a third of a glyph.
	 */
	public void drawTime(Graphics graphics, boolean hidden) {
		boolean redraw = this.hudDirty;
		if (hidden) {
			redraw = false;
		}
		if (redraw) {
			int x = screenWidth - speedBarWidth(0);
			int y = 1;
			clipSky(graphics);
			graphics.clipRect(x, y, speedBarWidth(2), speedBarHeight(2));
			drawNumber(graphics, screenWidth - 3 * numbersImage.getWidth() / 11, 1, seconds, true);
			drawNumber(graphics, screenWidth - 5 * numbersImage.getWidth() / 11 + numbersImage.getWidth() / 11 / 3, 1,
					minutes, false);
		} else {
			drawNumber(graphics, screenWidth - 3 * numbersImage.getWidth() / 11, 1, seconds, true);
			drawNumber(graphics, screenWidth - 5 * numbersImage.getWidth() / 11 + numbersImage.getWidth() / 11 / 3, 1,
					minutes, false);
		}
	}

	/**
	 * Ending screen: a purple gradient, the scrolling ground image at the bottom, rockets and
	 * sparks, a face and a text built on the first paint. It draws nothing until both images
	 * exist.
	 */
	public void paintEnding(Graphics graphics) {
		if (faceIcons != null && backgroundImage != null) {
			int faceWidth = faceIcons.getWidth() / 5;
			int faceHeight = faceIcons.getHeight();
			int groundHeight = backgroundImage.getHeight();
			int groundWidth = backgroundImage.getWidth();
			graphics.setClip(0, 0, screenWidth, screenHeight);
			setSmallFont(graphics);
			for (int y = 0; y < screenHeight - groundHeight; y += 3) {
				graphics.setColor(64 * y / (screenHeight - groundHeight), 0, 128 * y / (screenHeight - groundHeight));
				graphics.fillRect(0, y, screenWidth, 3);
			}
			int groundTop = screenHeight - groundHeight;
			// backgroundScroll counts 0..29999 ms here, so the ground scrolls once across its
			// width every 30 s.
			int scroll = backgroundScroll * groundWidth / 30000;
			graphics.drawImage(backgroundImage, scroll - groundWidth, groundTop, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(backgroundImage, scroll, groundTop, Graphics.TOP | Graphics.LEFT);
			for (int rocket = 0; rocket < 4; rocket++) {
				if (sparkLife[rocket] > 0) {
					if (sparkColor[rocket] == 0) {
						graphics.setColor(255, 0, 0);
					} else if (sparkColor[rocket] == 1) {
						graphics.setColor(0, 255, 0);
					} else if (sparkColor[rocket] == 2) {
						graphics.setColor(0, 0, 255);
					} else if (sparkColor[rocket] == 3) {
						graphics.setColor(255, 255, 255);
					}
					graphics.fillRect(sparkX[rocket] >> 7, sparkY[rocket] >> 7, 1, 1);
				}
			}
			for (int spark = 4; spark < 384; spark++) {
				if (sparkLife[spark] > 0) {
					// Sparks dim as life falls and gain a glow colour: life 1150 gives bright 127,
					// glow 32 and half glow 16; below bright 96 they shrink to one pixel.
					int bright = 255 * sparkLife[spark] / 2300;
					int glow = 64 * (2300 - sparkLife[spark]) / 2300;
					int halfGlow = glow >> 1;
					int size = 2;
					if (bright < 96) {
						size = 1;
					}
					// The glow is capped so each colour part stays within 255.
					if (bright + glow > 255) {
						glow = 255 - bright;
					}
					if (bright + halfGlow > 255) {
						halfGlow = 255 - bright;
					}
					if (sparkColor[spark] == 0) {
						graphics.setColor(bright + glow, 0, halfGlow);
					} else if (sparkColor[spark] == 1) {
						graphics.setColor(glow, bright, halfGlow);
					} else if (sparkColor[spark] == 2) {
						graphics.setColor(glow, 0, bright + halfGlow);
					} else if (sparkColor[spark] == 3) {
						graphics.setColor(bright + glow, bright, bright + halfGlow);
					}
					graphics.fillRect(sparkX[spark] >> 7, sparkY[spark] >> 7, size, size);
				}
			}
			int faceX = screenWidth - faceWidth >> 1;
			int faceY = faceHeight / 3;
			graphics.clipRect(faceX, faceY, faceWidth, faceHeight);
			graphics.drawImage(faceIcons, faceX, faceY, Graphics.TOP | Graphics.LEFT);
			if (!textReady) {
				int boxHeight = 8 * (screenHeight - faceY - faceHeight - 2) / 10;
				setTextBox(graphics, 9 * screenWidth / 10, boxHeight);
				addText(text(7), 1);
				if (trackUnlocked) {
					addText(text(10), 3);
				}
				return;
			}
			if (textReady) {
				drawText(graphics, faceY + faceHeight + 2, true);
			}
			return;
		}
	}

	/**
	 * Projects up to 14 road rows ahead of the player, stores each with storeRow, places the
	 * opponents on them and fills the ground below the road top. Each row covers one segment; the
	 * turn between the camera heading and the segment's heading sets how far the row moves
	 * sideways (sin) and ahead (cos).
	 */
	public void drawRoad(Graphics graphics) {
		int farLeft = 0;
		int leftY = 0;
		int farRight = 0;
		int rightY = 0;
		int nearLeftX = 0;
		int nearLeftY = 0;
		int nearRightX = 0;
		int nearRightY = 0;
		int segment = (trackPos[0] >> 7) % trackLength;
		int previousSegment = (segment - 1 + trackLength) % trackLength;
		int nextSegment = (segment + 1) % trackLength;
		int afterNextSegment = (segment + 2) % trackLength;
		// fraction is the player's distance into the current segment, 0..127, and remaining the
		// rest of that segment.
		int fraction = trackPos[0] - (segment << 7);
		int remaining = 128 - fraction;
		int sideOffset = 0;
		int depth = 0;
		int rows = 14;
		// Camera heading is the heading blended between the previous and the current segment by
		// fraction.
		int baseCurve = curve[previousSegment] * remaining + curve[segment] * fraction >> 7;
		int curveDelta = curve[segment] - baseCurve;
		// The first row covers only remaining, so as the player moves through a segment the rows
		// slide toward the viewer smoothly.
		int stepSide = sinFine(curveDelta) * remaining >> 7 >> 3;
		int stepDepth = cosFine(curveDelta) * remaining >> 7 >> 4;
		int stepLift = remaining * (elevation[nextSegment] - elevation[segment]) >> 7;
		// Road half-width in the same units as lateralPos >> 4, so a player at ±16384 sits on the
		// edge.
		int roadWidth = 1024;
		int light = 0;
		int lift = 0;
		int spareLift = 0;
		// bumpOffset is the change of slope across the next two segments, blended by fraction and
		// turned into pixels at depth 1024, then halved.
		bumpOffset = remaining * elevation[nextSegment] + fraction * elevation[afterNextSegment] >> 7;
		bumpOffset -= fraction * elevation[nextSegment] + remaining * elevation[segment] >> 7;
		bumpOffset = liftToScreen(1024, bumpOffset) >> 1;
		for (int car = 1; car < 3; car++) {
			carVisible[car] = false;
		}
		// Sky strip offset follows the player's lateral place and the camera heading, folded into
		// 0..width-1 by adding two widths before the modulo.
		backgroundScroll = screenWidth - (lateralPos[0] >> 11) - (baseCurve * screenWidth >> 13);
		backgroundScroll = (backgroundScroll + 2 * backgroundImage.getWidth()) % backgroundImage.getWidth();
		// A full straight row advances depth by about 1024, so 13 segments reach 13312, the
		// horizon depth; drawing stops early once a turn makes the road run backward.
		for (int row = 0; row < rows && stepDepth >= 0; row++) {
			int section = sectionAt(segment);
			int nearLift = liftToScreen(depth, lift);
			int nearLeft = projectX(sideOffset - roadWidth, depth);
			int nearY = projectY(depth);
			int nearRight = projectX(sideOffset + roadWidth, depth);
			int nearRightRowY = nearY;
			int turn = curve[segment] - baseCurve;
			// The last row covers only fraction, so together with the first row the rows add up to
			// exactly 13 segments.
			if (row == rows - 1) {
				stepSide = sinFine(turn) * fraction >> 7 >> 3;
				stepDepth = cosFine(turn) * fraction >> 7 >> 4;
				stepLift = (elevation[nextSegment] - elevation[segment]) * fraction >> 7;
			} else if (row > 0) {
				stepSide = sinFine(turn) >> 3;
				stepDepth = cosFine(turn) >> 4;
				stepLift = elevation[nextSegment] - elevation[segment];
			}
			int nextLift = lift + stepLift;
			depth += stepDepth;
			sideOffset += stepSide;
			farLeft = projectX(sideOffset - roadWidth, depth);
			int farY = projectY(depth);
			farRight = projectX(sideOffset + roadWidth, depth);
			int farRightRowY = nearY;
			int farLift = liftToScreen(depth, nextLift);
			// Street light: 96 when the row's segment has a gantry or lamp post (types 1 to 4), 32
			// when a neighbouring segment has one, otherwise 0.
			if (streetLights) {
				int previous = (segment + trackLength - 1) % trackLength;
				int previousLit = roadObjects[previous] != 1 && roadObjects[previous] != 3 && roadObjects[previous] != 2
						&& roadObjects[previous] != 4 ? 0 : 1;
				int currentLit = roadObjects[segment] != 1 && roadObjects[segment] != 3 && roadObjects[segment] != 2
						&& roadObjects[segment] != 4 ? 0 : 1;
				int nextLit = roadObjects[nextSegment] != 1 && roadObjects[nextSegment] != 3
						&& roadObjects[nextSegment] != 2 && roadObjects[nextSegment] != 4 ? 0 : 1;
				if (currentLit != 0) {
					light = 96;
				} else if (nextLit == 0 && previousLit == 0) {
					light = 0;
				} else {
					light = 32;
				}
			}
			// Even segments get stripe 0 and odd ones stripe 1, giving alternating bands.
			storeRow(row, farLeft, farY, farRight, farRightRowY, nearLeft, nearY, nearRight, nearRightRowY, segment % 2,
					light, section, nearY - farY, farLift, nearLift);
			// An opponent whose position falls in this row's segment is placed between the row's
			// near and far projections by its offset in the segment; row 0 measures the offset
			// from the camera.
			for (int car = 1; car < 3; car++) {
				int offset = trackPos[car] - (segment << 7);
				if (row == 0) {
					offset -= fraction;
				}
				if (offset >= 0 && offset < 128) {
					// Lateral -128 after the shift lands on the left edge, 0 in the middle, 128 on
					// the right edge.
					int farX = farLeft * (128 - (lateralPos[car] >> 7)) + farRight * (128 + (lateralPos[car] >> 7)) >> 8;
					int nearX = nearLeft * (128 - (lateralPos[car] >> 7)) + nearRight * (128 + (lateralPos[car] >> 7)) >> 8;
					int distance = (row << 7) - fraction;
					// The sprite frame follows distance, 7 frames over 1536 units (768 gives frame
					// 3), and only changes after the car moves more than 200 units from where it
					// last changed.
					if (distance > frameDistance[car] + 200 || distance < frameDistance[car] - 200) {
						carFrame[car] = opponentFrames() * ((row << 7) - fraction) / 1536;
						frameDistance[car] = distance;
					}
					if (carFrame[car] >= opponentFrames()) {
						carFrame[car] = opponentFrames() - 1;
					}
					carVisible[car] = true;
					carScreenX[car] = farX * offset + nearX * (128 - offset) >> 7;
					// Height is the road lift blended across the segment plus half the car's jump
					// height converted at its depth.
					int carLift = (farLift * offset + nearLift * (128 - offset) >> 7)
							+ (liftToScreen((row << 7) + remaining << 3, jumpHeight[car]) >> 1);
					carScreenY[car] = (farY * offset + nearY * (128 - offset) >> 7) - carLift;
					carRow[car] = row;
				}
			}
			// Rows 1 to 13 keep their near edge and object for paintRace's object pass.
			if (row > 0 && row < 14) {
				rowLeft[row] = nearLeft;
				rowRight[row] = nearRight;
				rowY[row] = nearY;
				rowLift[row] = nearLift;
				rowObject[row] = roadObjects[segment];
			}
			segment = (segment + 1) % trackLength;
			nextSegment = (nextSegment + 1) % trackLength;
			// After the loop roadTop holds the top of the last row, which bounds the hills and
			// sky.
			roadTop = farY - farLift;
			lift = nextLift;
			rowCount = row;
		}
		// Ground colour per track; track 4 uses track 1's colour in round 2 and track 2's in round
		// 1.
		clipGame(graphics);
		switch (track) {
			case 1:
				graphics.setColor(164, 109, 53);
				break;
			case 2:
				graphics.setColor(76, 38, 4);
				break;
			case 3:
				graphics.setColor(0, 0, 0);
				break;
			case 4:
				if (round == 2) {
					graphics.setColor(164, 109, 53);
					break;
				}
				graphics.setColor(76, 38, 4);
				break;
			default:
				break;
		}
		if (roadTop > horizonY) {
			graphics.fillRect(0, horizonY, screenWidth, screenHeight - horizonY);
		} else {
			graphics.fillRect(0, roadTop, screenWidth, screenHeight - roadTop);
		}
		hillsCenter = farLeft + farRight >> 1;
	}

	/**
	 * Draws the roadside object of one row at the row's near edge. Size and sprite frame grow
	 * toward the bottom of the screen, and every object is lifted by the row's height.
	 */
	public void drawRowObject(Graphics graphics, int left, int right, int y, int type, int lift) {
		int groundHeight = screenHeight - horizonY;
		int range = screenHeight - horizonY;
		int height = screenHeight;
		int depth = y - horizonY;
		clipGame(graphics);
		int shade;
		// Shade grows from 0 at the horizon to 128 halfway down the ground and stays there.
		if (y - horizonY < groundHeight >> 1) {
			shade = 128 * (y - horizonY) / (groundHeight >> 1);
		} else {
			shade = 128;
		}
		if (type != 3 && type != 4 && type != 2) {
			if (type == 1) {
				clipGame(graphics);
				// Gantry height is a tenth of the screen plus up to half more at the bottom; the
				// crossbar hangs a fifth below the top.
				int size = height / 10 + height * depth / range / 2;
				int frame = starFrames() * depth / range;
				if (frame >= starFrames()) {
					frame = starFrames() - 1;
				}
				// Frames run from largest to smallest, so the index is reversed: near rows get
				// frame 0, the largest.
				int starFrame = starFrames() - frame - 1;
				int unusedOffset = 0;
				int barY = y - size + size / 5;
				graphics.setColor(32 + shade, 64 + shade, 64 + shade);
				graphics.fillRect(left - size / 8, y - size - lift, size / 8, size);
				graphics.fillRect(right, y - size - lift, size / 8, size);
				graphics.fillRect(left, barY - size / 10 - lift, right - left, size / 10);
				if (streetLights) {
					drawStar(graphics, (left * 2 + right * 2) / 4, barY - lift, starFrame);
				}
			} else if (type == 13) {
				// Start gate: two yellow posts, a thin top bar and a wider red banner.
				clipGame(graphics);
				int size = height / 10 + height * depth / range / 2;
				int unusedOffset = 0;
				graphics.setColor(191 + (shade >> 1), 191 + (shade >> 1), 32 + (shade >> 2));
				graphics.fillRect(left - size / 7, y - size - lift, size / 7, size);
				graphics.fillRect(right, y - size - lift, size / 7, size);
				graphics.fillRect(left, y - size - lift, right - left, size / 9);
				graphics.setColor(191 + (shade >> 1), 32 + (shade >> 2), 32 + (shade >> 2));
				graphics.fillRect(left + (right - left) / 6, y - size - lift - size / 20, 4 * (right - left) / 6, size / 6);
			} else if (type != 10 && type != 11 && type != 12) {
				if (type >= 100 && type <= 228) {
					int frame = signFrames() * depth / range;
					if (frame >= signFrames()) {
						frame = signFrames() - 1;
					}
					// Signs use frames 2 to 6; frames 0 and 1 are the tilted pieces drawSign uses
					// for flying debris.
					int signFrame = signFrames() - 1 - frame + 2;
					int width = signWidth(signFrame);
					int signH = signHeight(signFrame);
					// The code minus 100 is the sign's place across the road in 1/128: 0 at the
					// left edge, 128 at the right.
					int position = type - 100;
					drawSign(graphics, (position * right + (128 - position) * left >> 7) - width / 2, y - lift - signH,
							signFrame);
				} else if (type != 14 && type != 15 && type != 16) {
					if (type == 9 || type == 8 || type == 7) {
						int frame = boostFrames() * depth / range;
						if (frame >= boostFrames()) {
							frame = boostFrames() - 1;
						}
						// Boosts float up and down with bobOffset.
						int bob = bobOffset / 10 * screenHeight / 1280;
						int centerX;
						// Types 7, 8 and 9 sit one sixth in from the left edge, in the middle and
						// one sixth in from the right edge.
						if (type == 7) {
							centerX = (left * 5 + right) / 6;
						} else if (type == 8) {
							centerX = (left + right) / 2;
						} else {
							centerX = (left + right * 5) / 6;
						}
						int boostLeft = centerX - boostWidth(frame) / 2;
						clipGame(graphics);
						drawBoost(graphics, boostLeft, y - boostHeight(frame) - lift - bob, frame);
					}
				} else {
					int frame = grassFrames() * depth / range;
					if (frame >= grassFrames()) {
						frame = grassFrames() - 1;
					}
					int grassFrame = grassFrames() - frame - 1;
					int offset = grassOffset(grassFrame);
					int width = grassWidth(grassFrame);
					int grassH = grassHeight(grassFrame);
					int top = y - grassH;
					// Grass sits just outside the road edge, a fourteenth of the screen away plus
					// up to a sixth more near the bottom; 14 draws it left, 15 right, 16 both
					// sides.
					int spacing = screenWidth / 14 + depth * screenWidth / range / 6;
					if (type == 14 || type == 16) {
						int x = left - spacing - width;
						clipGame(graphics);
						graphics.clipRect(x, top - lift, width, grassH);
						graphics.drawImage(grassImage, x - offset, top - lift, Graphics.TOP | Graphics.LEFT);
					}
					if (type == 15 || type == 16) {
						int x = right + spacing;
						clipGame(graphics);
						graphics.clipRect(x, top - lift, width, grassH);
						graphics.drawImage(grassImage, x - offset, top - lift, Graphics.TOP | Graphics.LEFT);
					}
				}
			} else {
				// Bushes work like grass but come from the bush and sign sheet: 10 left, 11 right,
				// 12 both sides.
				int frame = bushFrames() * depth / range;
				if (frame >= bushFrames()) {
					frame = bushFrames() - 1;
				}
				int bushFrame = bushFrames() - frame - 1;
				int offset = bushOffset(bushFrame);
				int width = bushWidth(bushFrame);
				int bushH = bushHeight(bushFrame);
				int top = y - bushH;
				int spacing = screenWidth / 12 + depth * screenWidth / range / 5;
				if (type == 10 || type == 12) {
					int x = left - spacing - width / 2;
					clipGame(graphics);
					graphics.clipRect(x, top - lift, width, bushH);
					graphics.drawImage(signsImage, x - offset, top - lift, Graphics.TOP | Graphics.LEFT);
				}
				if (type == 11 || type == 12) {
					int x = right + spacing - width / 2;
					clipGame(graphics);
					graphics.clipRect(x, top - lift, width, bushH);
					graphics.drawImage(signsImage, x - offset, top - lift, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			// Lamp posts are taller than gantries, an eighth of the screen plus up to half more;
			// each post has a short arm over the road.
			int size = height / 8 + height * depth / range / 2;
			int barY = y - size + size / 5;
			int frame = starFrames() * depth / range;
			if (frame >= starFrames()) {
				frame = starFrames() - 1;
			}
			int starFrame = starFrames() - frame - 1;
			// Type 2 skips the left post and type 3 the right post, so 2 shows the right post
			// only, 3 the left and 4 both.
			if (type != 2) {
				graphics.setColor(32 + shade, 64 + shade, 64 + shade);
				graphics.fillRect(left - size / 13, y - size - lift, size / 13, size);
				graphics.fillRect(left, y - size - lift + size / 13, (right - left) / 4, size / 13);
				int lampX = (left * 5 + right) / 6;
				if (streetLights) {
					drawStar(graphics, lampX, barY - lift, starFrame);
				}
			}
			if (type != 3) {
				clipGame(graphics);
				graphics.setColor(32 + shade, 64 + shade, 64 + shade);
				graphics.fillRect(right, y - size - lift, size / 13, size);
				graphics.fillRect(right - (right - left) / 4, y - size - lift + size / 13, (right - left) / 4, size / 13);
				int lampX = (left + right * 5) / 6;
				if (streetLights) {
					drawStar(graphics, lampX, barY - lift, starFrame);
				}
			}
		}
	}

	public void showTrackList(Graphics graphics) {
		// The list is a separate screen; setState makes this canvas current again when the state
		// is left.
		Display.getDisplay(midlet).setCurrent(trackList);
	}

	/**
	 * Signs follow the six bush frames in the same sheet, so their offset starts after all bush
	 * widths (88 pixels).
	 */
	public void drawSign(Graphics graphics, int x, int y, int frame) {
		int offset = signOffset(frame) + bushOffset(bushFrames());
		int width = signWidth(frame);
		int height = signHeight(frame);
		clipGame(graphics);
		graphics.clipRect(x, y, width, height);
		graphics.drawImage(signsImage, x - offset, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills a triangle row by row from y1 to y2. When x1 equals x2 or x3, that side is a vertical
	 * line; otherwise the rows run between the edges toward (x2, y2) and (x3, y3). A zero or
	 * negative height is treated as 1.
	 */
	public void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
		int height = y2 - y1;
		int groundHeight = screenHeight - horizonY;
		int from = y1;
		int to = y2;
		if (height <= 0) {
			height = 1;
		}
		if (x1 == x2) {
			for (int y = from; y <= to; y++) {
				int progress = y - y1;
				int left = x1;
				graphics.fillRect(left, y, (height - progress) * x1 / height + progress * x3 / height - left, 1);
			}
			return;
		}
		if (x1 == x3) {
			for (int y = from; y <= to; y++) {
				int progress = y - y1;
				int left = (height - progress) * x1 / height + progress * x2 / height;
				graphics.fillRect(left, y, x1 - left, 1);
			}
			return;
		}
		for (int y = from; y <= to; y++) {
			int progress = y - y1;
			int left = (height - progress) * x1 / height + progress * x2 / height;
			graphics.fillRect(left, y, (height - progress) * x1 / height + progress * x3 / height - left, 1);
		}
	}

	/**
	 * Saves the scores, ignoring any error, then drops the firework arrays and the boost, star and
	 * flame images before the superclass release.
	 */
	public void release() {
		try {
			midlet.hallOfFame.save();
		} catch (Exception e) {}
		freeFireworks();
		freeImages();
		super.release();
	}

	/**
	 * Cuts count tiles of width by height from a horizontal strip by drawing the whole strip into
	 * each new image, shifted one tile further left each time.
	 */
	private Image[] splitImage(Image image, int count, int width, int height) {
		Image[] images = new Image[count];
		int offset = 0;
		int index = 0;
		while (index < count) {
			images[index] = Image.createImage(width, height);
			images[index].getGraphics().drawImage(image, offset, 0, Graphics.TOP | Graphics.LEFT);
			index++;
			offset -= width;
		}
		return images;
	}

	public void drawStoredRow(Graphics graphics, int row) {
		// Row r's fourteen values start at r × 14 and are passed in the order storeRow wrote them.
		drawRow(graphics, rowGeometry[row * 14], rowGeometry[row * 14 + 1], rowGeometry[row * 14 + 2],
				rowGeometry[row * 14 + 3], rowGeometry[row * 14 + 4], rowGeometry[row * 14 + 5], rowGeometry[row * 14 + 6],
				rowGeometry[row * 14 + 7], rowGeometry[row * 14 + 8], rowGeometry[row * 14 + 9],
				rowGeometry[row * 14 + 10], rowGeometry[row * 14 + 11], rowGeometry[row * 14 + 12],
				rowGeometry[row * 14 + 13]);
	}

	private int boostFrames() {
		return 5;
	}

	/**
	 * Sprite frames sit side by side in one image, so a frame's x offset is the sum of the widths
	 * of all frames before it: frame 2 starts at 14 + 16 = 30.
	 */
	private int boostOffset(int frame) {
		int offset = 0;
		for (int index = 0; index < frame; index++) {
			offset += boostWidth(index);
		}
		return offset;
	}

	/**
	 * Boost frames widen from 14 to 22 pixels; any frame past 4 is 22, which the boost bar uses.
	 */
	private int boostWidth(int frame) {
		if (frame == 0) {
			return 14;
		}
		if (frame == 1) {
			return 16;
		}
		if (frame == 2) {
			return 18;
		}
		if (frame == 3) {
			return 20;
		}
		if (frame == 4) {
			return 22;
		}
		return 22;
	}

	private int boostHeight(int frame) {
		if (frame == 0) {
			return 15;
		}
		if (frame == 1) {
			return 17;
		}
		if (frame == 2) {
			return 19;
		}
		if (frame == 3) {
			return 21;
		}
		if (frame == 4) {
			return 23;
		}
		return 23;
	}

	private int bushFrames() {
		return 6;
	}

	/**
	 * Bush frames from the largest, 20 by 55, down to 9 by 25; their widths also give the offset
	 * where the sign frames start.
	 */
	private int bushOffset(int frame) {
		int offset = 0;
		for (int index = 0; index < frame; index++) {
			offset += bushWidth(index);
		}
		return offset;
	}

	private int bushWidth(int frame) {
		if (frame == 0) {
			return 20;
		}
		if (frame == 1) {
			return 18;
		}
		if (frame == 2) {
			return 16;
		}
		if (frame == 3) {
			return 14;
		}
		if (frame == 4) {
			return 11;
		}
		return 9;
	}

	private int bushHeight(int frame) {
		if (frame == 0) {
			return 55;
		}
		if (frame == 1) {
			return 50;
		}
		if (frame == 2) {
			return 45;
		}
		if (frame == 3) {
			return 39;
		}
		if (frame == 4) {
			return 32;
		}
		return 25;
	}

	public int opponentFrames() {
		return 7;
	}

	/**
	 * Opponent sprites, seven frames from 46 by 32 near to 21 by 17 far.
	 */
	public int opponentOffset(int frame) {
		int offset = 0;
		for (int index = 0; index < frame; index++) {
			offset += opponentWidth(index);
		}
		return offset;
	}

	public int opponentWidth(int frame) {
		if (frame == 0) {
			return 46;
		}
		if (frame == 1) {
			return 42;
		}
		if (frame == 2) {
			return 36;
		}
		if (frame == 3) {
			return 31;
		}
		if (frame == 4) {
			return 27;
		}
		if (frame == 5) {
			return 25;
		}
		return 21;
	}

	public int opponentHeight(int frame) {
		if (frame == 0) {
			return 32;
		}
		if (frame == 1) {
			return 28;
		}
		if (frame == 2) {
			return 26;
		}
		if (frame == 3) {
			return 23;
		}
		if (frame == 4) {
			return 20;
		}
		if (frame == 5) {
			return 18;
		}
		return 17;
	}

	/**
	 * Builds the dialog for the race loading faces: the left face's line in the first half of the
	 * load and the right face's after 50%, chosen by track, round, result and hints. Any "%U" mark
	 * is filled with the round 1 gap, shown only in round 2.
	 */
	public String resultText() {
		int unusedValue = 0;
		int gapSeconds = 0;
		int gapHundredths = 0;
		int firstHalf;
		if (loadProgress <= 50) {
			firstHalf = 1;
		} else {
			firstHalf = 0;
		}
		if (round == 2) {
			gapSeconds = timeGap / 100;
			gapHundredths = timeGap - gapSeconds * 100;
			if (timeGap < 0) {
				gapSeconds = -gapSeconds;
				gapHundredths = -gapHundredths;
			}
		}
		int message;
		if (firstHalf != 0) {
			if (track == 4) {
				if (round == 1) {
					message = 65;
				} else if (lost) {
					message = 66;
				} else {
					message = 67;
				}
			} else if (track == 3 && round == 2) {
				// Track 3 round 2 has its own pair of left-face lines, 35 for a loss and 36
				// otherwise.
				if (lost) {
					message = 35;
				} else {
					message = 36;
				}
			} else {
				// Other first-half lines are laid out two per track: track 2 round 2 gives 30 + 1
				// + 2 = 33.
				message = 30 + (round - 1) + 2 * (track - 1);
			}
		} else {
			// Right-face lines come in groups of four per track from 37: base, loss, win, retry
			// hint, so track 2 gives 41, then 42, 43 or 44.
			message = 37 + 4 * (track - 1);
			// After losing round 2 on this track the next try gets the fourth line of the group.
			if (lostTrack == track && track != 4) {
				message = 40 + 4 * (track - 1);
			} else if (track == 4) {
				if (round == 1) {
					// Track 4 picks a random line from a small pool per case.
					message = 55 + randomInt(4);
				} else if (lost) {
					message = 59 + randomInt(3);
				} else {
					message = 62 + randomInt(3);
				}
			} else if (round == 1 && retryHint) {
				message += 3;
			} else if (round == 1 && track == 3 && randomInt(2) == 0) {
				message = 49;
			} else if (round == 2) {
				if (lost) {
					message++;
				} else {
					message += 2;
				}
			}
		}
		return replace(text(message), "%U", formatClock(0, gapSeconds, gapHundredths));
	}

	/**
	 * The digit frames are start, 1, 2, 3; the offset never sums more than those three, so digit 3
	 * starts at 29 + 7 + 9 = 45.
	 */
	private int countdownOffset(int digit) {
		int offset = 0;
		for (int index = 0; index < digit && index < 3; index++) {
			offset += countdownWidth(index);
		}
		return offset;
	}

	private int countdownWidth(int digit) {
		if (digit == 0) {
			return 29;
		}
		if (digit == 1) {
			return 7;
		}
		if (digit == 2) {
			return 9;
		}
		return 8;
	}

	private int countdownHeight(int digit) {
		if (digit == 0) {
			return 15;
		}
		if (digit == 1) {
			return 15;
		}
		if (digit == 2) {
			return 13;
		}
		return 12;
	}

	/**
	 * Formats milliseconds as m:ss:hh; 83456 gives "1:23:45".
	 */
	public String formatNumber(int time) {
		int timeMinutes = time / 60000;
		int timeSeconds = (time - timeMinutes * 60000) / 1000;
		int hundredths = (time - timeMinutes * 60000 - timeSeconds * 1000) / 10;
		String secondsText;
		if (timeSeconds < 10) {
			secondsText = "0" + timeSeconds;
		} else {
			secondsText = "" + timeSeconds;
		}
		String hundredthsText;
		if (hundredths < 10) {
			hundredthsText = "0" + hundredths;
		} else {
			hundredthsText = "" + hundredths;
		}
		return "" + timeMinutes + ":" + secondsText + ":" + hundredthsText;
	}

	public int grassFrames() {
		return 6;
	}

	/**
	 * Grass frames from 65 by 11 near to 28 by 4 far.
	 */
	public int grassOffset(int frame) {
		int offset = 0;
		for (int index = 0; index < frame; index++) {
			offset += grassWidth(index);
		}
		return offset;
	}

	public int grassWidth(int frame) {
		if (frame == 0) {
			return 65;
		}
		if (frame == 1) {
			return 59;
		}
		if (frame == 2) {
			return 53;
		}
		if (frame == 3) {
			return 40;
		}
		if (frame == 4) {
			return 34;
		}
		return 28;
	}

	public int grassHeight(int frame) {
		if (frame == 0) {
			return 11;
		}
		if (frame == 1) {
			return 9;
		}
		if (frame == 2) {
			return 9;
		}
		if (frame == 3) {
			return 7;
		}
		if (frame == 4) {
			return 5;
		}
		return 4;
	}

	/**
	 * Copies all three backgrounds to the size of bg2.png, then keeps only the chosen ones: index 0
	 * keeps bg1, 1 keeps bg2, 2 keeps bg3, and 3 keeps bg2 and bg1.
	 */
	public void loadBackgrounds(int trackIndex) {
		backgrounds = new Image[3];
		Image[] images = new Image[3];
		try {
			if (images[0] == null) {
				images[0] = Image.createImage("/bg1.png");
			}
			if (images[1] == null) {
				images[1] = Image.createImage("/bg2.png");
			}
			if (images[2] == null) {
				images[2] = Image.createImage("/bg3.png");
			}
			// Every background is copied into a new image the size of bg2.png.
			int width = images[1].getWidth();
			int height = images[1].getHeight();
			for (int index = 0; index < backgrounds.length; index++) {
				backgrounds[index] = Image.createImage(width, height);
				backgrounds[index].getGraphics().drawImage(images[index], 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			backgrounds = null;
		}
		// only the backgrounds the chosen track uses are kept
		if (trackIndex == 0) {
			backgrounds[1] = null;
			backgrounds[2] = null;
		} else if (trackIndex != 1 && trackIndex != 3) {
			if (trackIndex == 2) {
				backgrounds[1] = null;
				backgrounds[0] = null;
			}
		} else {
			if (trackIndex == 1) {
				backgrounds[0] = null;
			}
			backgrounds[2] = null;
		}
	}

	/**
	 * Loads and copies all three backgrounds the same way as loadBackgrounds but keeps them all;
	 * on any error backgrounds becomes null.
	 */
	public void loadAllBackgrounds() {
		backgrounds = new Image[3];
		Image[] images = new Image[3];
		try {
			if (images[0] == null) {
				images[0] = Image.createImage("/bg1.png");
			}
			if (images[1] == null) {
				images[1] = Image.createImage("/bg2.png");
			}
			if (images[2] == null) {
				images[2] = Image.createImage("/bg3.png");
			}
			int width = images[1].getWidth();
			int height = images[1].getHeight();
			for (int index = 0; index < backgrounds.length; index++) {
				backgrounds[index] = Image.createImage(width, height);
				backgrounds[index].getGraphics().drawImage(images[index], 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			return;
		} catch (Exception e) {
			backgrounds = null;
		}
	}

	/**
	 * trackicons.png holds four square icons side by side, each a quarter of its width.
	 */
	public Image[] loadTrackIcons() throws Exception {
		Image image = Image.createImage("/trackicons.png");
		int size = image.getWidth() / 4;
		return splitImage(image, 4, size, size);
	}

	/**
	 * 0 for tracks 1 and 2, then 1 and 2 for tracks 3 and 4.
	 */
	public int extraLevel() {
		if (track > 2) {
			return track - 2;
		}
		return 0;
	}

	public String getName() {
		return "";
	}

	/**
	 * Race clock in ms, the unit the hall of fame receives from moveCar.
	 */
	public int getRaceTime() {
		return minutes * 60000 + seconds * 1000 + millis;
	}

	public int markerHeight() {
		return 8;
	}

	public int markerWidth() {
		return 8;
	}

	/**
	 * Scales a value to a quarter and adds twice the difference between the screen width and the
	 * horizon y.
	 */
	public int depthScale(int value) {
		int groundWidth = screenWidth - horizonY;
		return value / 4 + (groundWidth << 4) / 8;
	}

	/**
	 * A track index whose stored score is under 300000 (5 minutes of race time) opens the track
	 * after it; the last such index wins, so scores on indices 0 and 1 give 3 open tracks.
	 */
	public void loadUnlocks() {
		int unlocked = 1;
		for (int trackIndex = 0; trackIndex < 3; trackIndex++) {
			if (midlet.hallOfFame.getScore(trackIndex, 0) < 300000) {
				unlocked = trackIndex + 2;
			}
		}
		unlockedTracks = unlocked;
	}

	/**
	 * Returns the first lane section whose end lies past segment, or 9 if none is found; with ends
	 * 100, 101, 150, segment 100 is section 1 and 150 section 3.
	 */
	public int sectionAt(int segment) {
		int section = 9;
		for (int index = 0; index < 100; index++) {
			if (laneLayout[index * 4] > segment) {
				section = index;
				index = 100;
			}
		}
		return section;
	}

	/**
	 * Two smoke frames: 20 by 15 for fresh puffs and 12 by 10 for fading ones, side by side.
	 */
	private int smokeOffset(int frame) {
		if (frame == 0) {
			return 0;
		}
		return smokeWidth(0);
	}

	private int smokeWidth(int frame) {
		if (frame == 0) {
			return 20;
		}
		return 12;
	}

	private int smokeHeight(int frame) {
		if (frame == 0) {
			return 15;
		}
		return 10;
	}

	public int speedBarHeight(int part) {
		if (speedBarImage != null) {
			return speedBarImage.getHeight();
		}
		return 0;
	}

	/**
	 * The speed bar image holds three bars of equal width; without the image the sizes are 0.
	 */
	public int speedBarWidth(int part) {
		if (speedBarImage != null) {
			return speedBarImage.getWidth() / 3;
		}
		return 0;
	}

	/**
	 * Round markers at the start of the map markers sheet are 19 by 9; the car markers that follow
	 * are 8 by 8.
	 */
	public int roundMarkerHeight() {
		return 9;
	}

	public int roundMarkerWidth() {
		return 19;
	}

	public int starOffset(int frame) {
		int offset = 0;
		for (int index = 0; index < frame; index++) {
			offset += starSize(index);
		}
		return offset;
	}

	/**
	 * Lamp glow frames are square, from 27 pixels near to 7 far.
	 */
	public int starSize(int frame) {
		if (frame == 0) {
			return 27;
		}
		if (frame == 1) {
			return 20;
		}
		if (frame == 2) {
			return 15;
		}
		if (frame == 3) {
			return 11;
		}
		return 7;
	}

	public int starFrames() {
		return 5;
	}

	/**
	 * Converts a height at a depth into pixels with the same perspective factor as projectX:
	 * height times the screen height divided by 4096 at depth 0, a quarter of that at the horizon.
	 */
	public int liftToScreen(int depth, int height) {
		int distance = 13312 - depth;
		int scale = distance / 13 * distance / 128;
		return (screenHeight * height >> 9) * (32 + (96 * scale >> 6) / 13 / 128) >> 10;
	}

	/**
	 * Projects a lateral road position at a depth to screen x relative to the player's camera x.
	 * At depth 0 the factor is 128 and a road half-width of 1024 spans 55% of the screen; at depth
	 * 13312 the factor falls to 32.
	 */
	public int projectX(int x, int depth) {
		int halfSpan = 11 * screenWidth / 2 / 10;
		int cameraX = lateralPos[0] >> 4;
		int distance = 13312 - depth;
		return ((halfSpan * (x - cameraX) >> 5) * (32 + (96 * (distance / 13 * distance / 128) >> 6) / 13 / 128) >> 12)
				+ (screenWidth >> 1);
	}

	/**
	 * Maps depth to screen y with a quadratic falloff: depth 0 lands on the bottom of the screen,
	 * 13312 on the horizon, and half the depth, 6656, only a quarter of the way down from the
	 * horizon.
	 */
	public int projectY(int depth) {
		int groundHeight = screenHeight - horizonY;
		int distance = 13312 - depth;
		int scale = distance / 13 * distance / 128;
		return horizonY + (groundHeight * scale >> 6) / 13 / 128;
	}

	private int signFrames() {
		return 5;
	}

	private int signOffset(int frame) {
		int offset = 0;
		for (int index = 0; index < frame; index++) {
			offset += signWidth(index);
		}
		return offset;
	}

	private int signWidth(int frame) {
		if (frame == 0) {
			return 14;
		}
		if (frame == 1) {
			return 14;
		}
		if (frame == 2) {
			return 10;
		}
		if (frame == 3) {
			return 8;
		}
		if (frame == 4) {
			return 7;
		}
		if (frame == 5) {
			return 4;
		}
		return 3;
	}

	private int signHeight(int frame) {
		if (frame == 0) {
			return 14;
		}
		if (frame == 1) {
			return 14;
		}
		if (frame == 2) {
			return 14;
		}
		if (frame == 3) {
			return 11;
		}
		if (frame == 4) {
			return 8;
		}
		if (frame == 5) {
			return 6;
		}
		return 4;
	}

	public boolean isReturning() {
		return returnToMenu;
	}

	/**
	 * When the canvas is hidden during loading or racing without being paused, it pauses and shows
	 * the menu.
	 */
	public void hideNotify() {
		if ((state == 2 || state == 0) && !isShown() && !isPaused()) {
			pause();
			showMenu();
			super.hideNotify();
		}
	}

	// loads the race in steps, one step per call
	private void loadStep() {
		// The lap length is set on every call, so it holds before buildTrack runs at 10%.
		if (track == 1) {
			trackLength = 600;
		} else {
			trackLength = 800;
		}
		try {
			// onTick adds 5 per call, so every other call hits one of these cases; the steps in
			// between only wait for the faces and text.
			switch (loadProgress) {
				case 0:
					freeFireworks();
					active = true;
					MenuScreen.selectedIndex = -1;
					for (int car = 0; car < 3; car++) {
						if (car == 2) {
							// Car 2 starts 24 to 31 segments ahead; cars 0 and 1 start on the
							// line, on opposite sides of the road.
							trackPos[car] = 24 + randomInt(8) << 7;
						} else {
							trackPos[car] = 0;
						}
						jumpHeight[car] = 0;
						lateralSpeed[car] = 0;
						targetSteer[car] = 0;
						carFlags[car] = 0;
						mapMarker[car] = 0;
						jumpVelocity[car] = 0;
						steering[car] = 0;
						speed[car] = 0;
						lapFinished[car] = 0;
						previousX[car] = 0;
						previousZ[car] = trackPos[car];
						surfaceType[car] = 1;
						if (car == 0) {
							// Opponent top speed rises with the track, and on track 1 also from
							// round 1 to round 2.
							topSpeed[car] = 16384;
						} else if (car == 1) {
							switch (track) {
								case 1:
									if (round == 1) {
										topSpeed[car] = 15872;
										break;
									}
									topSpeed[car] = 16640;
									break;
								case 2:
									topSpeed[car] = 17664;
									break;
								case 3:
									topSpeed[car] = 19968;
									break;
								case 4:
									topSpeed[car] = 21376;
									break;
								default:
									break;
							}
						} else {
							topSpeed[car] = 8192;
						}
						terrainScanIndex[car] = 0;
						itemScanIndex[car] = 1;
						carVisible[car] = false;
					}
					speedBarLength = 0;
					if (faceIcons == null) {
						faceIcons = Image.createImage("/face_icons.png");
					}
					if (arrowImage == null) {
						arrowImage = Image.createImage("/arrow.png");
					}
					scrollTime = 0;
					// Both faces start one screen width to the right and slide to the centre; at
					// 50% their targets split apart.
					leftFaceX = 16384;
					rightFaceX = 16384;
					leftFaceTarget = 0;
					rightFaceTarget = 0;
					textReady = false;
					messageTimer = 0;
					trackUnlocked = false;
					// round is 1 or 2 whenever a race loads, so the finish time is not reset here;
					// round 1 resets the clock and round 2 continues it, making the two rounds one
					// total time.
					if (round == 0) {
						opponentFinishTime = 0;
					}
					introReady = false;
					bumpOffset = 0;
					mapTimer = 0;
					if (round == 1) {
						minutes = 0;
						seconds = 0;
						millis = 0;
					}
					previousMinutes = -1;
					lightningSegments = 0;
					lightningPhase = 0;
					hillsEnabled = true;
					streetLights = true;
					raining = false;
					bobOffset = 0;
					bobDirection = 1;
					starsEnabled = false;
					lateralPos[0] = -8192;
					lateralPos[1] = 8192;
					lateralPos[2] = -8192;
					leftPressed = false;
					rightPressed = false;
					upPressed = false;
					brakePressed = false;
					skyDirty = true;
					hudDirty = true;
					smokeIndex = 0;
					boostActive = false;
					boostFlashTime = 0;
					boostTime = 0;
					boostBarLevel = 0;
					racePhase = 0;
					phaseTime = 0;
					for (int piece = 0; piece < 3; piece++) {
						debrisX[piece] = 0;
						debrisY[piece] = 0;
						debrisVelX[piece] = 0;
						debrisVelY[piece] = 0;
						debrisActive[piece] = false;
						smokeX[piece] = 0;
						smokeY[piece] = 0;
						smokeLife[piece] = 0;
					}
					for (int piece = 0; piece < 4; piece++) {
						fragmentX[piece] = 0;
						fragmentY[piece] = 0;
						fragmentVelX[piece] = 0;
						fragmentVelY[piece] = 0;
						fragmentActive[piece] = false;
					}
					debrisIndex = 0;
					for (int drop = 0; drop < 24; drop++) {
						rainX[drop] = randomInt(screenWidth << 7);
						rainY[drop] = (skyTop << 7) + randomInt(screenHeight - skyTop << 7);
						rainSpeed[drop] = 3 + randomInt(3);
					}
					leftHillPos[0] = 12800;
					leftHillPos[1] = 19200;
					rightHillPos[0] = 1280;
					rightHillPos[1] = 17920;
					leftHillHeight[0] = 70;
					leftHillHeight[1] = 40;
					rightHillHeight[0] = 80;
					rightHillHeight[1] = 40;
					break;
				case 10:
					// The background must be chosen before buildTrack, which places stars from its
					// size; track 4 uses track 2's background in round 1 and track 1's in round 2.
					if (backgrounds == null) {
						loadAllBackgrounds();
					}
					if (track <= 3) {
						backgroundImage = backgrounds[track - 1];
					} else if (round == 1) {
						backgroundImage = backgrounds[1];
					} else {
						backgroundImage = backgrounds[0];
					}
					horizonY = 2 * screenHeight / 3;
					skyTop = screenHeight / 4;
					buildTrack();
					break;
				case 20:
					if (starImage == null) {
						starImage = Image.createImage("/star.png");
					}
					if (carShadowImage == null) {
						carShadowImage = Image.createImage("/car_shadow.png");
					}
					break;
				case 30:
					if (boostImage == null) {
						boostImage = Image.createImage("/boost.png");
					}
					break;
				case 40:
					if (signsImage == null) {
						signsImage = Image.createImage("/bush_traficsign.png");
					}
					break;
				case 50:
					if (numbersImage == null) {
						numbersImage = Image.createImage("/numbers.png");
					}
					if (flamesImage == null) {
						flamesImage = Image.createImage("/flames.png");
					}
					scrollTime = 0;
					// The faces part to either side and the text is rebuilt for the right face.
					leftFaceTarget = -4096;
					rightFaceTarget = 4096;
					textReady = false;
					introReady = true;
					break;
				case 60:
					if (mapMarkers == null) {
						mapMarkers = Image.createImage("/part1_2_mapmarkers.png");
					}
					if (grassImage == null) {
						grassImage = Image.createImage("/grass.png");
					}
					break;
				case 70:
					if (playerCarImage == null) {
						playerCarImage = Image.createImage("/playercar.png");
					}
					if (round == 2) {
						int gap = this.timeGap;
						if (gap < 0) {
							gap = -gap;
						}
						// the opponent gets the time it was ahead in the first round as a head start
						if (lost) {
							// After losing round 1, the opponent gets a head start by running
							// moveCar in 200 ms steps for gap × 10 ms: a gap of 250 hundredths
							// gives 13 steps.
							for (int elapsed = 0; elapsed < 10 * gap; elapsed += 200) {
								moveCar(200, 1);
							}
						}
					}
					won = false;
					lost = false;
					break;
				case 80:
					if (countdownImage == null) {
						countdownImage = Image.createImage("/countdown.png");
					}
					if (speedBarImage == null) {
						speedBarImage = Image.createImage("/speedbar.png");
					}
					if (smokeImage == null) {
						smokeImage = Image.createImage("/smoke.png");
					}
					break;
				case 90:
					if (opponentCarImage == null) {
						opponentCarImage = Image.createImage("/car_opponent.png");
					}
					break;
				case 100:
					// Music changes only once everything else has loaded.
					MusicPlayer.stopMusic();
					MusicPlayer.playDrive();
					break;
				default:
					break;
			}
		} catch (Exception e) {}
	}

	/**
	 * Runs once as results start loading; retryHint remembers a round 2 loss for the next dialog.
	 */
	private void prepareResults() {
		MusicPlayer.stopMusic();
		MusicPlayer.stopMusic();
		freeImages();
		if (round == 2 && lost) {
			retryHint = true;
		} else {
			retryHint = false;
		}
		try {
			if (faceIcons == null) {
				faceIcons = Image.createImage("/face_icons.png");
			}
		} catch (Exception e) {}
	}

	/**
	 * Runs once as the ending starts loading: all 384 particles start dead and the third
	 * background becomes the ground image.
	 */
	private void prepareEnding() {
		backgroundScroll = 0;
		sparkLife = new int[384];
		sparkColor = new int[384];
		sparkX = new int[384];
		sparkY = new int[384];
		sparkVelX = new int[384];
		sparkVelY = new int[384];
		for (int spark = 0; spark < 384; spark++) {
			sparkLife[spark] = 0;
		}
		try {
			backgroundImage = backgrounds[2];
			if (faceIcons == null) {
				faceIcons = Image.createImage("/face_icons.png");
			}
		} catch (Exception e) {}
	}

	/**
	 * Rebuilds the list each time it loads: open tracks show their names, locked ones a shared
	 * label, and the fourth entry appears only when all four tracks are open.
	 */
	private void createTrackList() {
		trackList = null;
		trackList = new List(GameMIDlet.getExtraString(0), List.IMPLICIT);
		try {
			if (trackIcons == null) {
				initTrackIcons();
			}
			for (int index = 0; index < 4; index++) {
				if (index < 3 || unlockedTracks == 4) {
					if (index < unlockedTracks) {
						trackList.append(" " + GameMIDlet.getExtraString(index + 1),
								Image.createImage(trackIcons[index]));
					} else {
						trackList.append(" " + GameMIDlet.getExtraString(5),
								Image.createImage(trackIcons[index]));
					}
				}
			}
		} catch (Exception e) {}
		trackList.addCommand(selectCommand);
		trackList.addCommand(backCommand);
		trackList.setCommandListener(this);
	}

	/**
	 * Any key first jumps scrolling text to its end. Then: the ending returns to the track list
	 * after 2 s, help starts the race, results advance the round or track, and in a race the first
	 * key starts the countdown and the rest set driving flags.
	 */
	public synchronized void handleKey(int keyCode, int gameAction) {
		if (textReady && scrollDuration > scrollTime) {
			scrollTime = scrollDuration;
		}
		if (state == 5 && stateTime > 2000) {
			freeFireworks();
			setState(3);
		} else if (state == 1) {
			setState(2);
		} else if (state == 4) {
			// After round 2 the round returns to 1 and a win moves to the next track; winning
			// track 3 leads to the ending, a finished track up to 3 to the track list, anything
			// else ends the screen.
			round++;
			if (round > 2) {
				round = 1;
				if (won) {
					track++;
				}
				if (track <= 3) {
					setState(3);
				} else if (track == 4 && won) {
					setState(5);
				} else {
					exitRequested = true;
					active = false;
				}
			} else {
				setState(2);
			}
		} else if (state == 2) {
			if (racePhase == 0) {
				racePhase = 1;
				phaseTime = 0;
			}
			// Driving keys are kept as flags until released, so moveCar reads the held state each
			// tick.
			if (keyCode == KEY_NUM2 || gameAction == UP) {
				upPressed = true;
			}
			if (keyCode == KEY_NUM5 || gameAction == DOWN) {
				brakePressed = true;
			}
			if (keyCode == KEY_NUM3 || gameAction == RIGHT) {
				rightPressed = true;
			}
			if (keyCode == KEY_NUM1 || gameAction == LEFT) {
				leftPressed = true;
			}
		}
	}

	/**
	 * Clears the flag of the released key; digit keys and game actions are treated alike.
	 */
	public void onKeyReleased(int keyCode, int gameAction) {
		if (keyCode == KEY_NUM2 || gameAction == UP) {
			upPressed = false;
		}
		if (keyCode == KEY_NUM5 || gameAction == DOWN) {
			brakePressed = false;
		}
		if (keyCode == KEY_NUM3 || gameAction == RIGHT) {
			rightPressed = false;
		}
		if (keyCode == KEY_NUM1 || gameAction == LEFT) {
			leftPressed = false;
		}
	}

	/**
	 * Round 1 is a long straight track with gantries every 12 segments; round 2 turns street
	 * lights off and sets lamp posts on both sides every 8 segments.
	 */
	public void buildTrack4(int roundNumber) {
		switch (roundNumber) {
			case 1:
				buildCurves(8, 1, 8, 2);
				buildHills(2, 1, 1, 1);
				buildLanes(7, 6, 7, 6);
				fillObjects(0, trackLength, 1, 0);
				placeObjects(0, trackLength, 12, 1);
				break;
			case 2:
				streetLights = false;
				buildCurves(1, 2, 8, 1);
				buildHills(1, 3, 2, 1);
				buildLanes(5, 6, 7, 7);
				fillObjects(0, trackLength, 1, 0);
				placeObjects(0, trackLength, 8, 3);
				break;
			default:
				break;
		}
	}

	private void initTrackIcons() {
		trackIcons = null;
		try {
			trackIcons = loadTrackIcons();
		} catch (Exception e) {}
	}

	/**
	 * Looks up a numbered string from the game's string table.
	 */
	public String text(int index) {
		GameMIDlet owner = midlet;
		return GameMIDlet.getExtraString(index);
	}

	/**
	 * Builds the current round's track and then decorates it: boosts after pits, sign rows before
	 * lane changes, bend markers and random scenery in the remaining gaps, then the map, the stars
	 * and the start gate at segment 0.
	 */
	public void buildTrack() {
		switch (track) {
			case 1:
				buildTrack1(round);
				break;
			case 2:
				buildTrack2(round);
				break;
			case 3:
				buildTrack3(round);
				break;
			default:
				buildTrack4(round);
				break;
		}
		// boosts are placed in front of pits
		if (track != 1 || round != 1) {
			// Track 1 round 1 gets no boosts.
			for (int segment = 0; segment < trackLength; segment++) {
				int sectionBase = 4 * sectionAt(segment);
				int pitCount = 0;
				boolean[] pits = new boolean[3];
				for (int lane = 0; lane < 3; lane++) {
					pits[lane] = laneLayout[sectionBase + 1 + lane] == 4 || laneLayout[sectionBase + 1 + lane] == 3;
					if (pits[lane]) {
						pitCount++;
					}
				}
				if (pitCount > 0) {
					int seen = 0;
					// segment × 7 modulo the pit count picks which pit lane gets the boost; pits
					// in lanes 0 and 1 at segment 100 give 700 % 2 = 0, so lane 0 and a type 7
					// boost at segment 101.
					int choice = segment * 7 % pitCount;
					for (int lane = 0; lane < 3; lane++) {
						if (pits[lane]) {
							if (choice == seen) {
								roadObjects[(segment + 1) % trackLength] = 7 + lane;
							}
							seen++;
						}
					}
				}
			}
		}
		for (int segment = 0; segment < trackLength; segment++) {
			int previousBase = 4 * sectionAt((segment + trackLength - 1) % trackLength);
			int currentBase = 4 * sectionAt(segment);
			// Only section boundaries are checked, where the lane types change.
			if (previousBase != currentBase) {
				int shift = 0;
				boolean[] changed = new boolean[3];
				int hasPit = 0;
				for (int lane = 0; lane < 3; lane++) {
					int laneType = laneLayout[currentBase + 1 + lane];
					if (laneType == 4 || laneType == 3) {
						hasPit = 1;
					}
				}
				for (int lane = 0; lane < 3; lane++) {
					int before = laneLayout[previousBase + 1 + lane];
					int after = laneLayout[currentBase + 1 + lane];
					// With no pit ahead, lanes turning from type 1 to type 2 count as changed;
					// with a pit, the pit lanes do.
					if (hasPit == 0) {
						changed[lane] = before == 1 && after == 2;
					} else {
						changed[lane] = after == 4 || after == 3;
					}
				}
				// The changed lanes give a signed width for a diagonal sign row: lanes 0 and 1
				// give 2, lane 0 alone 1, lane 1 without lane 0 gives -2, lane 2 alone -1.
				if (changed[0]) {
					if (changed[1]) {
						shift = 2;
					} else {
						shift = 1;
					}
				} else if (changed[1]) {
					shift = -2;
				} else if (changed[2]) {
					shift = -1;
				}
				if (shift > 0) {
					// A row of 3 signs per unit ends two segments before the boundary: shift 1 at
					// segment 100 puts codes 100, 115 and 130 on segments 96 to 98.
					placeRow((segment + trackLength - shift * 3 - 1) % trackLength, 0, shift * 3, 15);
				}
				if (shift < 0) {
					placeRow((segment + trackLength + shift * 3 - 1) % trackLength, 0, -shift * 3, -15);
				}
			}
		}
		for (int segment = 0; segment < trackLength; segment++) {
			if (roadObjects[segment] == 0) {
				// Every third empty segment checks the heading change from 5 to 11 segments ahead;
				// the sum telescopes to curve[s+11] minus curve[s+5], and more than 5 degrees
				// either way places bend marker 5 or 6.
				if (segment % 3 == 0) {
					int slope = 0;
					for (int step = 0; step < 6; step++) {
						slope += curve[(segment + 6 + step) % trackLength] - curve[(segment + 5 + step) % trackLength];
					}
					int bend = slope >> 7;
					if (bend > 5) {
						roadObjects[segment] = 5;
					}
					if (bend < -5) {
						roadObjects[segment] = 6;
					}
					continue;
				}
				// Other empty segments get bushes one time in four and grass one time in four of
				// the rest.
				if (randomInt(4) == 0) {
					roadObjects[segment] = 10 + randomInt(3);
				} else if (randomInt(3) == 0) {
					roadObjects[segment] = 14 + randomInt(3);
				}
			}
		}
		// The map needs the finished curve array.
		buildMap();
		for (int star = 0; star < starCount; star++) {
			int width = backgroundImage.getWidth();
			int skyHeight = horizonY - backgroundImage.getHeight() - skyTop;
			// Stars spread across three image widths before wrapping, with a little random jitter.
			int x = (width * 3 * star / starCount + randomInt(10)) % width;
			int y = skyTop + randomInt(skyHeight);
			starX[star] = x;
			starY[star] = y;
		}
		// Segment 0 is always the start gate, replacing any other object there.
		roadObjects[0] = 13;
	}

	/**
	 * Appends the four curve pieces chosen by number, each exactly 200 segments long; track 1 uses
	 * only the first three to match its 600 segments.
	 */
	public void buildCurves(int first, int second, int third, int fourth) {
		int piece = 0;
		int pieces = 4;
		if (track == 1) {
			pieces = 3;
		}
		// Starting the cursor at 0 makes the first piece ramp from a heading of 0.
		buildIndex = 0;
		for (int index = 0; index < pieces; index++) {
			switch (index) {
				case 0:
					piece = first;
					break;
				case 1:
					piece = second;
					break;
				case 2:
					piece = third;
					break;
				case 3:
					piece = fourth;
					break;
				default:
					break;
			}
			switch (piece) {
				case 1:
					addCurve(50, 0);
					addCurve(30, -10);
					addCurve(20, 25);
					addCurve(40, -25);
					addCurve(50, 0);
					addCurve(10, 10);
					break;
				case 2:
					addCurve(20, 0);
					addCurve(30, -20);
					addCurve(40, 40);
					addCurve(20, -20);
					addCurve(30, 30);
					addCurve(20, -30);
					addCurve(40, 0);
					break;
				case 3:
					addCurve(20, -20);
					addCurve(30, 40);
					addCurve(40, -60);
					addCurve(20, 40);
					addCurve(60, 0);
					addCurve(15, -25);
					addCurve(15, 25);
					break;
				case 4:
					addCurve(40, 0);
					addCurve(40, 70);
					addCurve(40, -70);
					addCurve(40, -60);
					addCurve(40, 60);
					break;
				case 5:
					addCurve(30, -60);
					addCurve(30, 60);
					addCurve(30, 50);
					addCurve(20, 0);
					addCurve(30, -60);
					addCurve(30, 60);
					addCurve(30, -50);
					break;
				case 6:
					addCurve(20, -30);
					addCurve(20, 30);
					addCurve(20, 40);
					addCurve(20, -40);
					addCurve(20, 30);
					addCurve(20, -30);
					addCurve(20, -40);
					addCurve(60, 40);
					break;
				case 7:
					addCurve(100, 0);
					addCurve(30, -60);
					addCurve(30, 60);
					addCurve(10, 10);
					addCurve(10, -10);
					addCurve(10, 20);
					addCurve(10, -20);
					break;
				case 8:
					addCurve(200, 0);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Appends the elevation pieces the same way; each is 200 segments, so the last piece brings
	 * the cursor to trackLength and triggers smoothing.
	 */
	public void buildHills(int first, int second, int third, int fourth) {
		int piece = 0;
		int pieces = 4;
		if (track == 1) {
			pieces = 3;
		}
		buildIndex = 0;
		for (int index = 0; index < pieces; index++) {
			switch (index) {
				case 0:
					piece = first;
					break;
				case 1:
					piece = second;
					break;
				case 2:
					piece = third;
					break;
				case 3:
					piece = fourth;
					break;
				default:
					break;
			}
			switch (piece) {
				case 1:
					addHill(50, 0);
					addHill(30, -10);
					addHill(20, 25);
					addHill(40, -25);
					addHill(50, 0);
					addHill(10, 10);
					break;
				case 2:
					addHill(20, 0);
					addHill(30, -20);
					addHill(40, 40);
					addHill(20, -20);
					addHill(30, 30);
					addHill(20, -30);
					addHill(40, 0);
					break;
				case 3:
					addHill(20, -20);
					addHill(30, 40);
					addHill(40, -60);
					addHill(20, 40);
					addHill(60, 0);
					addHill(15, -25);
					addHill(15, 25);
					break;
				case 4:
					addHill(40, -30);
					addHill(100, 100);
					addHill(40, -40);
					addHill(20, -30);
					break;
				case 5:
					addHill(200, 0);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Track 1 has no street lights and alternates gantries and right-side lamp posts every 10
	 * segments.
	 */
	public void buildTrack1(int roundNumber) {
		streetLights = false;
		switch (roundNumber) {
			case 1:
				buildCurves(1, 2, 2, 1);
				buildHills(1, 1, 1, 1);
				buildLanes(1, 3, 2, 1);
				fillObjects(0, trackLength, 1, 0);
				placeObjects(0, trackLength, 20, 1);
				placeObjects(10, trackLength - 10, 20, 2);
				break;
			case 2:
				buildCurves(1, 3, 1, 3);
				buildHills(2, 3, 1, 3);
				buildLanes(6, 2, 6, 3);
				fillObjects(0, trackLength, 1, 0);
				placeObjects(0, trackLength, 20, 1);
				placeObjects(10, trackLength - 10, 20, 2);
				break;
			default:
				break;
		}
	}

	/**
	 * Appends the lane pieces, each 200 segments long; pieces 1 and 2 are one uniform section and
	 * the others mix normal lanes with single-segment pits.
	 */
	public void buildLanes(int first, int second, int third, int fourth) {
		int piece = 0;
		int pieces = 4;
		if (track == 1) {
			pieces = 3;
		}
		buildIndex = 0;
		for (int index = 0; index < pieces; index++) {
			switch (index) {
				case 0:
					piece = first;
					break;
				case 1:
					piece = second;
					break;
				case 2:
					piece = third;
					break;
				case 3:
					piece = fourth;
					break;
				default:
					break;
			}
			switch (piece) {
				case 1:
					addLanes(200, 1, 1, 1);
					break;
				case 2:
					addLanes(200, 2, 2, 2);
					break;
				case 3:
					addLanes(100, 1, 1, 1);
					addLanes(1, 4, 4, 1);
					addLanes(49, 2, 2, 1);
					addLanes(50, 2, 2, 2);
					break;
				case 4:
					addLanes(39, 1, 1, 1);
					addLanes(1, 1, 4, 1);
					addLanes(29, 2, 1, 2);
					addLanes(1, 3, 1, 3);
					addLanes(30, 1, 1, 1);
					addLanes(1, 4, 4, 1);
					addLanes(19, 1, 1, 1);
					addLanes(1, 4, 1, 4);
					addLanes(79, 1, 1, 1);
					break;
				case 5:
					for (int repeat = 0; repeat < 2; repeat++) {
						addLanes(19, 1, 1, 1);
						addLanes(1, 1, 4, 1);
						addLanes(9, 2, 2, 2);
						addLanes(10, 1, 1, 2);
						addLanes(1, 4, 4, 2);
						addLanes(10, 2, 2, 2);
						addLanes(19, 1, 1, 1);
						addLanes(1, 1, 4, 1);
						addLanes(29, 1, 1, 1);
						addLanes(1, 1, 4, 1);
					}
					break;
				case 6:
					for (int repeat = 0; repeat < 4; repeat++) {
						addLanes(49, 1, 1, 1);
						addLanes(1, 1, 4, 1);
					}
					break;
				case 7:
					for (int repeat = 0; repeat < 2; repeat++) {
						addLanes(19, 1, 1, 1);
						addLanes(1, 1, 4, 1);
						addLanes(19, 1, 1, 1);
						addLanes(1, 1, 4, 4);
						addLanes(19, 1, 1, 1);
						addLanes(1, 1, 4, 1);
						addLanes(19, 1, 1, 1);
						addLanes(1, 4, 4, 1);
						addLanes(19, 2, 2, 2);
						addLanes(1, 4, 1, 4);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Track 3 has rain, lightning and no hills.
	 */
	public void buildTrack3(int roundNumber) {
		raining = true;
		hillsEnabled = false;
		switch (roundNumber) {
			case 1:
				buildCurves(7, 1, 7, 5);
				buildHills(5, 3, 4, 5);
				buildLanes(1, 5, 6, 6);
				fillObjects(0, trackLength, 1, 0);
				placeObjects(0, trackLength, 16, 2);
				break;
			case 2:
				buildCurves(6, 7, 1, 3);
				buildHills(1, 2, 4, 5);
				buildLanes(4, 6, 4, 6);
				fillObjects(0, trackLength, 1, 0);
				placeObjects(0, trackLength, 16, 3);
				break;
			default:
				break;
		}
	}

	/**
	 * Track 2 shows stars in the sky.
	 */
	public void buildTrack2(int roundNumber) {
		starsEnabled = true;
		switch (roundNumber) {
			case 1:
				buildCurves(4, 3, 2, 4);
				buildHills(2, 2, 3, 3);
				buildLanes(1, 6, 4, 1);
				fillObjects(0, trackLength, 1, 0);
				placeObjects(0, trackLength, 20, 1);
				placeObjects(10, trackLength - 10, 20, 1);
				break;
			case 2:
				buildCurves(1, 6, 3, 1);
				buildHills(1, 2, 3, 4);
				buildLanes(6, 3, 6, 3);
				fillObjects(0, trackLength, 1, 0);
				placeObjects(0, trackLength, 10, 1);
				break;
			default:
				break;
		}
	}

	public boolean isExitRequested() {
		return exitRequested;
	}

	public void clearReturn() {
		returnToMenu = false;
	}

	public void pause() {
		MusicPlayer.stopMusic();
		super.pause();
	}

	/**
	 * Draws until the remainder is non-negative, giving 0..bound-1; bound must be positive, since
	 * zero makes the modulo throw an ArithmeticException.
	 */
	public int randomInt(int bound) {
		int value;
		for (value = -1; value < 0; value = random.nextInt() % bound) {}
		return value;
	}

	/**
	 * Replaces only the first occurrence of the placeholder; the source comes back unchanged if it
	 * has none.
	 */
	private static String replace(String source, String placeholder, String value) {
		int indexOf = source.indexOf(placeholder);
		return indexOf >= 0
				? source.substring(0, indexOf) + value + source.substring(indexOf + placeholder.length()) : source;
	}

	/**
	 * After being hidden, held keys are forgotten, the sky, HUD and help are redrawn and the
	 * lightning sequence is dropped; drive music restarts only in a race.
	 */
	public void resume() {
		upPressed = false;
		brakePressed = false;
		rightPressed = false;
		leftPressed = false;
		skyDirty = true;
		hudDirty = true;
		helpDrawn = false;
		// A loading screen without its face images has to repaint its background fully once.
		if (state == 0 && (faceIcons == null || arrowImage == null)) {
			forceRedraw = true;
		}
		MusicPlayer.stopMusic();
		if (state == 2) {
			MusicPlayer.playDrive();
		}
		lightningPhase = 0;
		super.resume();
	}

	/**
	 * Row r takes the fourteen ints from r × 14: far edge (4), near edge (4), stripe, light, lane
	 * section, row height, far lift and near lift.
	 */
	public void storeRow(int row, int farLeft, int farY, int farRight, int farRightY, int nearLeft, int nearY,
			int nearRight, int nearRightY, int stripe, int light, int section, int rowHeight, int farLift,
			int nearLift) {
		rowGeometry[row * 14] = farLeft;
		rowGeometry[row * 14 + 1] = farY;
		rowGeometry[row * 14 + 2] = farRight;
		rowGeometry[row * 14 + 3] = farRightY;
		rowGeometry[row * 14 + 4] = nearLeft;
		rowGeometry[row * 14 + 5] = nearY;
		rowGeometry[row * 14 + 6] = nearRight;
		rowGeometry[row * 14 + 7] = nearRightY;
		rowGeometry[row * 14 + 8] = stripe;
		rowGeometry[row * 14 + 9] = light;
		rowGeometry[row * 14 + 10] = section;
		rowGeometry[row * 14 + 11] = rowHeight;
		rowGeometry[row * 14 + 12] = farLift;
		rowGeometry[row * 14 + 13] = nearLift;
	}

	/**
	 * Limits drawing to the play area below the HUD strip.
	 */
	private void clipGame(Graphics graphics) {
		graphics.setClip(0, skyTop, screenWidth, screenHeight - skyTop);
	}

	/**
	 * Verge colour: warm shades for lane types 2 and 3, darker on stripe 1, otherwise alternating
	 * green bands, all brighter nearer the viewer.
	 */
	public void setSideColor(Graphics graphics, int depth, int stripe, int laneType) {
		int red;
		int green;
		int blue;
		if ((laneType != 2 && laneType != 3 ? 0 : 1) != 0) {
			int level = 128 + depth;
			if (stripe == 1) {
				level -= 40;
			}
			red = 12 * level / 10;
			green = 192 * level / 20 / 10;
			blue = 120 * level / 20 / 10;
		} else if (stripe == 0) {
			red = 20 + depth;
			green = 120;
			blue = 48;
		} else {
			red = 110 + depth;
			green = 170 + depth;
			blue = 77 + depth;
		}
		graphics.setColor(red, green, blue);
	}

	/**
	 * fontHeight must follow the font because text layout reads it.
	 */
	public void setLargeFont(Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		fontHeight = graphics.getFont().getHeight();
	}

	public void setMediumFont(Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		fontHeight = graphics.getFont().getHeight();
	}

	/**
	 * Road colour: warm shades for lane types 2 and 3, otherwise gray on stripe 0 and a slightly
	 * green-tinted gray on stripe 1.
	 */
	public void setRoadColor(Graphics graphics, int laneType, int brightness, int stripe) {
		int sandy = laneType != 2 && laneType != 3 ? 0 : 1;
		int darker = brightness - 20;
		int red;
		int green;
		int blue;
		if (sandy != 0) {
			red = 11 * brightness / 10;
			green = 176 * brightness / 20 / 10;
			blue = 110 * brightness / 20 / 10;
		} else if (stripe == 0) {
			red = 9 * brightness / 10;
			green = 9 * brightness / 10;
			blue = 9 * brightness / 10;
		} else {
			red = brightness;
			green = 95 * brightness / 100;
			blue = brightness;
		}
		graphics.setColor(red, green, blue);
	}

	public void setSmallFont(Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		fontHeight = graphics.getFont().getHeight();
	}

	/**
	 * Text colour codes: 0 pale purple, 1 white, 2 black, 3 yellow, 4 red, 5 blue; other codes
	 * keep the current colour.
	 */
	private void setTextColor(Graphics graphics, int color) {
		switch (color) {
			case 0:
				graphics.setColor(144, 140, 183);
				break;
			case 1:
				graphics.setColor(255, 255, 255);
				break;
			case 2:
				graphics.setColor(0, 0, 0);
				break;
			case 3:
				graphics.setColor(255, 255, 0);
				break;
			case 4:
				graphics.setColor(255, 0, 0);
				break;
			case 5:
				graphics.setColor(0, 0, 255);
				break;
			default:
				break;
		}
	}

	/**
	 * Greedy word wrap on spaces: it extends the candidate word by word while it fits textWidth
	 * and emits the line at the last space that fit. "aa bb cc" in a box wide enough for "aa bb"
	 * gives "aa bb" and then "cc".
	 */
	public void wrapText(String message, int color) {
		Font font = this.textFont;
		int lastBreak = -1;
		int start = 0;
		int searchFrom = 0;
		while (start < message.length()) {
			int space = message.indexOf(32, searchFrom);
			if (space == -1) {
				space = message.length();
			}
			String candidate = message.substring(start, space);
			int stringWidth = font.stringWidth(candidate);
			// Still fitting and not at the end: remember this space as a break and look for the
			// next one.
			if (stringWidth <= textWidth && space != message.length()) {
				lastBreak = space;
				searchFrom = space + 1;
				continue;
			}
			// The candidate no longer fits, or the end was reached, and an earlier break exists:
			// emit up to that break, or to the end when the whole rest fits.
			if (start < lastBreak) {
				if (space == message.length() && stringWidth <= textWidth) {
					lastBreak = message.length();
				}
				String line = message.substring(start, lastBreak);
				lines[this.lineCount] = line;
				lineColors[this.lineCount] = color;
				this.lineCount++;
				start = lastBreak + 1;
				searchFrom = start;
				continue;
			}
			// No earlier break: the candidate is emitted as one line even if it is wider than the
			// box.
			lines[this.lineCount] = candidate;
			lineColors[this.lineCount] = color;
			this.lineCount++;
			start = space;
		}
		// Clearing the slots after the last line keeps leftovers from earlier text out of the
		// buffer.
		for (int index = this.lineCount; index < lines.length; index++) {
			lines[index] = null;
		}
		// Recomputed after every piece, so the duration follows the total line count.
		if (visibleLines >= this.lineCount) {
			scrollDuration = 0;
		} else {
			scrollDuration = 1000 + 1000 * this.lineCount;
		}
	}

	/**
	 * Limits drawing to the HUD strip above skyTop.
	 */
	private void clipSky(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, skyTop);
	}

	/**
	 * Blue for track 1 and for track 4 round 2, a dark purple for track 2 and track 4 round 1,
	 * another dark purple for the rest; matches the gradient base drawSky uses.
	 */
	public void setSkyColor(Graphics graphics) {
		if (track != 1 && (track != 4 || round != 2)) {
			if (track != 2 && (track != 4 || round != 1)) {
				graphics.setColor(38, 8, 60);
			} else {
				graphics.setColor(32, 0, 51);
			}
		} else {
			graphics.setColor(16, 60, 239);
		}
	}

	/**
	 * Allocates every array once, at the sizes the largest track needs, builds the sine table and
	 * creates the commands.
	 */
	public void init(Object context) throws Exception {
		super.init(context);
		frameDistance = new int[3];
		// 14 rows of 14 values each.
		rowGeometry = new int[196];
		smokeX = new int[3];
		smokeY = new int[3];
		smokeLife = new int[3];
		// Per-segment arrays hold 800 entries, the longer lap length.
		curve = new int[800];
		roadObjects = new int[800];
		elevation = new int[800];
		// 85 lane sections of four ints.
		laneLayout = new int[340];
		rowY = new int[14];
		rowLeft = new int[14];
		rowRight = new int[14];
		rowObject = new int[14];
		rowLift = new int[14];
		rainX = new int[24];
		rainY = new int[24];
		rainSpeed = new int[24];
		lateralPos = new int[3];
		trackPos = new int[3];
		jumpHeight = new int[3];
		lateralSpeed = new int[3];
		targetSteer = new int[3];
		jumpVelocity = new int[3];
		steering = new int[3];
		speed = new int[3];
		lapFinished = new int[3];
		previousX = new int[3];
		previousZ = new int[3];
		topSpeed = new int[3];
		terrainScanIndex = new int[3];
		itemScanIndex = new int[3];
		surfaceType = new int[3];
		carFlags = new int[3];
		mapMarker = new int[3];
		carScreenX = new int[3];
		carScreenY = new int[3];
		carFrame = new int[3];
		carRow = new int[3];
		carVisible = new boolean[3];
		debrisX = new int[3];
		debrisY = new int[3];
		debrisVelX = new int[3];
		debrisVelY = new int[3];
		debrisActive = new boolean[3];
		fragmentX = new int[4];
		fragmentY = new int[4];
		fragmentVelX = new int[4];
		fragmentVelY = new int[4];
		fragmentActive = new boolean[4];
		random = new Random(System.currentTimeMillis());
		sineTable = new int[91];
		for (int frame = 0; frame < 3; frame++) {
			bushOffset(frame);
			bushWidth(frame);
			bushHeight(frame);
		}
		this.context = (RaceConfig) context;
		// One entry per screen column is more than the map's 70% width needs.
		mapProfile = new int[screenWidth];
		backCommand = new Command(GameMIDlet.getExtraString(13), Command.BACK, 2);
		selectCommand = new Command(midlet.getString(19), Command.OK, 1);
		leftHillHeight = new int[2];
		rightHillHeight = new int[2];
		leftHillPos = new int[2];
		rightHillPos = new int[2];
		mapWidth = 7 * screenWidth / 10;
		starCount = screenWidth * screenHeight / 128 / 6;
		starX = new int[starCount];
		starY = new int[starCount];
		// quarter sine table built by stepwise rotation in fixed point
		int one = 32768;
		// Rotates a vector by one degree per step with delta = 2π/360 in 1/32768 units (571),
		// storing the sine scaled down to about 256 at 90 degrees.
		int shift = 15;
		int steps = 360;
		int sine = 0;
		int cosine = one;
		int delta = 2 * one * 31415 / steps / 10000;
		for (int degree = 0; degree <= 90; degree++) {
			sineTable[degree] = sine >> 7;
			// Updating the cosine before using it for the sine keeps the amplitude from drifting
			// over the 90 steps.
			cosine -= sine * delta >> shift;
			sine += cosine * delta >> shift;
		}
	}

	public boolean isOverlay() {
		return false;
	}

	/**
	 * Sine of whole degrees by folding into the first quadrant; like cos it needs angles above
	 * -720.
	 */
	public int sin(int angle) {
		int normalized = (angle + 720) % 360;
		int value;
		if (normalized < 90) {
			value = sineTable[normalized];
		} else if (normalized < 180) {
			value = sineTable[180 - normalized];
		} else if (normalized < 270) {
			value = -sineTable[normalized - 180];
		} else {
			value = -sineTable[360 - normalized];
		}
		return value;
	}

	/**
	 * Sine of an angle in 1/128 degree, blending the two nearest whole degrees; the result is 64
	 * times the table scale. Angles must be at least -46080, one full turn below zero.
	 */
	public int sinFine(int angle) {
		if (angle < 0) {
			angle += 46080;
		}
		int fraction = angle % 128;
		int degree = angle >> 7;
		int nextDegree = (degree + 1) % 360;
		return (128 - fraction) * sin(degree) + fraction * sin(nextDegree) >> 1;
	}

	/**
	 * Blends each height halfway toward the mean of its neighbours, wrapping around the ring; it
	 * works in place, so each segment already sees its smoothed predecessor. A lone peak of 100
	 * between zeros drops to 50.
	 */
	public void smoothHills() {
		for (int segment = 0; segment < trackLength; segment++) {
			int previous = (segment + trackLength - 1) % trackLength;
			int next = (segment + 1) % trackLength;
			int average = elevation[previous] + elevation[next] >> 1;
			elevation[segment] = elevation[segment] + average >> 1;
		}
	}

	/**
	 * Starts the screen on the track list with the title music; the unlocks are read from the hall
	 * of fame only the first time.
	 */
	public void restart() {
		MusicPlayer.stopMusic();
		MusicPlayer.playTitle();
		exitRequested = false;
		active = false;
		if (unlockedTracks == -1) {
			try {
				loadUnlocks();
			} catch (Exception e) {}
		}
		setState(3);
		returnToMenu = false;
		super.restart();
	}

	/**
	 * Formats a clock as m:ss, or h:mm:ss when hours is not zero; minutes get a leading zero only
	 * in the second form. formatClock(0, 2, 50) gives "2:50" and formatClock(1, 5, 7) gives
	 * "1:05:07".
	 */
	public String formatClock(int hours, int minutesValue, int secondsValue) {
		String minutesText;
		if (minutesValue < 10 && hours != 0) {
			minutesText = "0" + minutesValue;
		} else {
			minutesText = "" + minutesValue;
		}
		String secondsText;
		if (secondsValue < 10) {
			secondsText = "0" + secondsValue;
		} else {
			secondsText = "" + secondsValue;
		}
		if (hours == 0) {
			return minutesText + ":" + secondsText;
		}
		return "" + hours + ":" + minutesText + ":" + secondsText;
	}

	/**
	 * Advances the shared timers and then the current state. Loading prepares its target once at
	 * progress 0: other targets finish after six ticks of 20%, while a race load advances 5% at a
	 * time only when the faces stand still, the text has been read and scrolling has stopped.
	 */
	public synchronized void onTick(int dt, int unusedTime) {
		blinkTimer = (blinkTimer + dt) % 1000;
		tickerTime = (tickerTime + dt) % 6000;
		if (stateTime < 20000) {
			stateTime += dt;
		}
		switch (state) {
			case 0:
				// Each preparation runs only on the first loading tick, when loadProgress is still
				// 0.
				if (nextState == 5) {
					if (loadProgress == 0) {
						prepareEnding();
					}
				} else if (nextState == 1) {
					helpDrawn = false;
				} else if (nextState == 4) {
					if (loadProgress == 0) {
						prepareResults();
					}
				} else if (nextState == 3) {
					if (loadProgress == 0) {
						createTrackList();
					}
				} else if (nextState == 2) {
					// The dialog counts as read once 200 ms have passed after its scrolling
					// finished.
					int textDone = 200 <= textWaitTime ? 1 : 0;
					moveFaces(dt);
					// Progress 0 always steps, so the first loadStep resets the race before the
					// faces have anything to show.
					if (!facesMoving && textDone != 0 && !textScrolling || loadProgress == 0) {
						textWaitTime = 0;
						loadStep();
						loadProgress += 5;
					}
				}
				if (nextState != 2) {
					loadProgress += 20;
				}
				// Passing 100 clamps the progress and switches to the target with a fresh
				// stateTime.
				if (loadProgress > 100) {
					loadProgress = 100;
					stateTime = 0;
					state = nextState;
				}
				break;
			case 1:
				updateHelp(dt);
				break;
			case 2:
				updateRace(dt);
				break;
			case 4:
				if (textReady) {
					scrollText(dt);
				}
				break;
			case 5:
				updateFireworks(dt);
				break;
			default:
				break;
		}
	}

	/**
	 * Moves boost fragments in the fixed-point screen space: velocity times screen size, with
	 * gravity pulling their upward speed down by 4 per ms, until they fall faster than 700.
	 */
	private void moveFragments(int dt) {
		for (int piece = 0; piece < 4; piece++) {
			if (fragmentActive[piece]) {
				if (fragmentVelY[piece] < -700) {
					fragmentActive[piece] = false;
				}
				fragmentX[piece] += (screenWidth * dt >> 4) * fragmentVelX[piece] >> 12;
				fragmentY[piece] -= (screenHeight * dt >> 4) * fragmentVelY[piece] >> 12;
				fragmentVelY[piece] -= dt * 4;
			}
		}
	}

	/**
	 * Bounces bobOffset between 0 and 500 at 1 per ms, a 1 s cycle.
	 */
	private void animateBob(int dt) {
		bobOffset += dt * bobDirection;
		if (bobOffset > 500) {
			bobOffset = 500;
			bobDirection = -1;
		} else if (bobOffset < 0) {
			bobOffset = 0;
			bobDirection = 1;
		}
	}

	/**
	 * Counts down the flash and the boost; the boost ends when its time drops below zero.
	 */
	private void updateBoost(int dt) {
		boostFlashTime -= dt;
		if (boostFlashTime < 0) {
			boostFlashTime = 0;
		}
		if (boostActive) {
			boostTime -= dt;
			if (boostTime < 0) {
				boostTime = 0;
				boostActive = false;
			}
		}
	}

	/**
	 * Advances one car by dt ms: lane surface and grip, steering and drift, forward motion and lap
	 * wrap, edge walls, speed, then for the player smoke and pickups, the lap result for car 1,
	 * and finally ramps, pits and jumps.
	 */
	private void moveCar(int dt, int car) {
		int segment = (trackPos[car] >> 7) % trackLength;
		int previousSegment = (segment - 1 + trackLength) % trackLength;
		int nextSegment = (segment + 1) % trackLength;
		int remaining = 128 - (trackPos[car] - (segment << 7));
		// Heading change between the previous and current segment; the bend pushes the car
		// sideways as drift.
		int slope = curve[previousSegment] - curve[segment];
		int maxSpeed = 150 * topSpeed[car] / 100;
		int grip = 100;
		int hitWall = 0;
		int section = sectionAt(segment);
		int lateral = lateralPos[car] >> 7;
		int lane;
		// Lateral -128..128 splits into thirds at ±42: below -42 left lane, below 42 middle,
		// otherwise right.
		if (lateral < -42) {
			lane = 0;
		} else if (lateral < 42) {
			lane = 1;
		} else {
			lane = 2;
		}
		previousX[car] = lateralPos[car];
		previousZ[car] = trackPos[car];
		int surface = laneLayout[section * 4 + 1 + lane];
		// Lane types 2 and 3 halve grip while on the ground; coming from a type 1 or 4 surface
		// also cuts the speed by 20% once.
		if (jumpHeight[car] == 0 && (surface == 2 || surface == 3)) {
			grip = 50;
			if (surfaceType[car] == 1 || surfaceType[car] == 4) {
				speed[car] = 8 * speed[car] / 10;
			}
		}
		if (car != 0) {
			steerOpponent(dt, car);
		}
		if (car == 0) {
			if (boostTime > 0 && !boostActive) {
				boostActive = true;
			}
			// Steering moves 1.5 units per ms, twice as fast when turning back across centre, and
			// only while the car is moving.
			int steerStep = 150 * dt / 100;
			if (leftPressed && speed[car] > 0) {
				if (steering[car] > 0) {
					steering[car] -= 2 * steerStep;
				} else {
					steering[car] -= steerStep;
				}
			} else if (rightPressed && speed[car] > 0) {
				if (steering[car] < 0) {
					steering[car] += 2 * steerStep;
				} else {
					steering[car] += steerStep;
				}
			} else if (steering[car] < 0) {
				steering[car] += steerStep;
				if (steering[car] > 0) {
					steering[car] = 0;
				}
			} else if (steering[car] > 0) {
				steering[car] -= steerStep;
				if (steering[car] < 0) {
					steering[car] = 0;
				}
			}
		}
		if (steering[car] < -700) {
			steering[car] = -700;
		}
		if (steering[car] > 700) {
			steering[car] = 700;
		}
		// Bends push the car sideways in proportion to speed; car 2 feels an eighth of it.
		int drift = (sinFine((slope + 46080) % 46080) * (speed[car] >> 7) >> 3) / 3 * dt >> 7;
		if (car == 2) {
			drift /= 8;
		}
		int halfSteer = steering[car] / 2;
		targetSteer[car] = (sinFine(halfSteer) * (speed[car] >> 7) >> 3) / 3;
		// Lateral speed eases toward the target at 11 × dt / 3 per tick, or 8 × dt / 3 in rain.
		int steerRate = 11;
		if (raining) {
			steerRate = 8;
		}
		if (lateralSpeed[car] < targetSteer[car]) {
			lateralSpeed[car] += steerRate * dt / 3;
			if (lateralSpeed[car] > targetSteer[car]) {
				lateralSpeed[car] = targetSteer[car];
			}
		}
		if (lateralSpeed[car] > targetSteer[car]) {
			lateralSpeed[car] -= steerRate * dt / 3;
			if (lateralSpeed[car] < targetSteer[car]) {
				lateralSpeed[car] = targetSteer[car];
			}
		}
		int sideMove = drift + (lateralSpeed[car] * dt >> 7);
		lateralPos[car] += sideMove;
		int heading = (slope - steering[car] / 3 + 46080) % 46080;
		if (heading < 44800 && heading >= 23040) {
			int limit = 44800;
		} else if (heading > 1280 && heading <= 23040) {
			int limit = 1280;
		}
		// Forward motion is the cosine of a third of the steering times speed: at speed 24576 (192
		// after the shift) with no steering, a 40 ms tick moves 40 units, under a third of a
		// segment.
		int forward = ((cosFine((-steering[car] / 3 + 92160) % 46080) >> 6) * (speed[car] >> 7) >> 7) / 3 * dt >> 7;
		trackPos[car] = trackPos[car] + forward;
		// Crossing the lap end finishes cars 0 and 1; the player's finish sets message -3 once,
		// before racePhase becomes 3.
		if (trackPos[car] >= trackLength << 7) {
			if (car != 2) {
				lapFinished[car] = 1;
				if (car == 0 && messageTimer != -3 && racePhase != 3) {
					messageTimer = -3;
				}
			}
			trackPos[car] -= trackLength << 7;
			// If the opponent finishes first, its time on the clock is kept in hundredths of a
			// second.
			if (car == 1 && lapFinished[0] == 0) {
				opponentFinishTime = 100 * (minutes * 60 + seconds) + millis / 10;
			}
		}
		// The road edges act as walls: the car stops at ±16384 and loses any speed toward the
		// wall.
		if (lateralPos[car] > 16384) {
			lateralPos[car] = 16384;
			if (lateralSpeed[car] > 0) {
				lateralSpeed[car] = 0;
			}
			hitWall = 1;
		}
		if (lateralPos[car] < -16384) {
			lateralPos[car] = -16384;
			if (lateralSpeed[car] < 0) {
				lateralSpeed[car] = 0;
			}
			hitWall = 1;
		}
		if (car == 0 && boostActive) {
			maxSpeed = 2100 * topSpeed[car] / 1000;
		}
		// Acceleration falls linearly from grip at rest to a tenth of grip at maxSpeed: half of
		// maxSpeed gives 55 for grip 100. The opponent gets a third more, the player two thirds
		// more during a boost.
		int acceleration = grip - 9 * grip * speed[car] / maxSpeed / 10;
		if (car == 1) {
			acceleration = 4 * acceleration / 3;
		} else if (car == 0 && boostActive) {
			acceleration = 5 * acceleration / 3;
		}
		if (acceleration < 0) {
			acceleration = 0;
		}
		// Speed changes are scaled to 1.25 × dt, matching the clock rate.
		int slowStep = 150 * dt / 120;
		// Against a wall, speed is cut toward a quarter of maxSpeed, braking or a non-racing phase
		// keeps slowing it, and otherwise it may only build up to that quarter.
		if (hitWall != 0 && lapFinished[car] == 0) {
			if (speed[car] > maxSpeed >> 2) {
				speed[car] -= slowStep * 10;
				if (speed[car] < maxSpeed >> 2) {
					speed[car] = maxSpeed >> 2;
				}
			} else if (brakePressed && car == 0 || racePhase != 2) {
				speed[car] -= slowStep * 10;
			} else if (speed[car] < maxSpeed >> 2) {
				speed[car] += acceleration * slowStep / 6 >> 1;
				if (speed[car] > maxSpeed >> 2) {
					speed[car] = maxSpeed >> 2;
				}
			}
		} else if (brakePressed && car == 0 || lapFinished[car] > 0
				|| car == 1 && round == 2 && 100 * (minutes * 60 + seconds) + millis / 10 < opponentFinishTime) {
			// Braking, a finished lap, or a held opponent slows the car to a stop, but not in the
			// air above height 200. As the clock carries over from round 1, the opponent is held
			// back until its round 1 finish time.
			if (jumpHeight[car] < 200) {
				speed[car] -= slowStep * 10;
				if (speed[car] < 0) {
					speed[car] = 0;
				}
			}
		} else if (speed[car] < maxSpeed) {
			speed[car] += acceleration * slowStep / 6 >> 1;
			if (speed[car] > maxSpeed) {
				speed[car] = maxSpeed;
			}
		} else if (speed[car] > maxSpeed) {
			speed[car] -= slowStep * 10;
			if (speed[car] < maxSpeed) {
				speed[car] = maxSpeed;
			}
		}
		// dt of 0 would divide by zero in the smoke chances below.
		if (dt == 0) {
			dt = 1;
		}
		if (car == 0) {
			if (speed[car] > 0) {
				int puff = 0;
				if (surface != 2 && surface != 3 && !boostActive) {
					// Smoke chance per tick is 1 in 600/dt on normal lanes (1 in 15 at 40 ms) and
					// 1 in 300/dt on slow lanes or while boosting, with minimums of 3 and 2.
					int chance = 600 / dt;
					if (chance < 3) {
						chance = 3;
					}
					if (smokeLife[smokeIndex] == 0 && randomInt(chance) == 0) {
						puff = 1;
					}
				} else {
					int chance = 300 / dt;
					if (chance < 2) {
						chance = 2;
					}
					if (smokeLife[smokeIndex] == 0 && randomInt(chance) == 0) {
						puff = 1;
					}
				}
				if (puff != 0) {
					// A new puff starts at a random angle between 270 and 89 degrees around the
					// car, closer in during a boost.
					int angle = (270 + randomInt(180)) % 360;
					int carWidth = playerCarImage.getWidth() / 7;
					int radius;
					if (boostActive) {
						radius = playerCarImage.getHeight() / 16;
					} else {
						radius = playerCarImage.getHeight() / 4;
					}
					smokeX[smokeIndex] = radius * sin(angle) >> 8;
					smokeY[smokeIndex] = radius * cos(angle) >> 8;
					smokeLife[smokeIndex] = 1024;
					smokeIndex = (smokeIndex + 1) % 3;
				}
			}
			int scanEnd = (nextSegment + 1) % trackLength;
			if (lapFinished[car] == 0) {
				int scanned = 0;
				// Scans from the last scanned segment through the one after the next, at most 8
				// segments.
				for (int index = itemScanIndex[car]; index != scanEnd && scanned < 8; index = (index + 1) % trackLength) {
					int item = roadObjects[index];
					scanned++;
					// A boost in the car's lane is collected unless the car is high in the air:
					// within 48 lateral units of the boost's place at -85, 0 or 85.
					if (jumpHeight[car] < 1000 && (item == 7 || item == 8 || item == 9)) {
						int width = boostWidth(boostFrames());
						int height = boostHeight(boostFrames());
						int itemLateral;
						if (item == 7) {
							itemLateral = -85;
						} else if (item == 8) {
							itemLateral = 0;
						} else {
							itemLateral = 85;
						}
						int offset = itemLateral - lateral;
						if (offset > -48 && offset < 48) {
							boostFlashTime = 6000;
							boostTime = 5000;
							boostActive = true;
							for (int piece = 0; piece < 4; piece++) {
								int pieceX;
								if (piece != 0 && piece != 3) {
									pieceX = width / 2;
								} else {
									pieceX = 0;
								}
								int pieceY;
								if (piece != 0 && piece != 1) {
									pieceY = height / 2;
								} else {
									pieceY = 0;
								}
								// Each of the four fragments starts at its quarter of the boost
								// sprite's screen place and flies out at its own angle.
								fragmentX[piece] = projectX(itemLateral << 3, remaining << 3) - width / 2 + pieceX;
								fragmentX[piece] = fragmentX[piece] << 5;
								fragmentY[piece] = projectY(remaining << 3) - height + pieceY;
								fragmentY[piece] = fragmentY[piece] << 5;
								int angle;
								if (piece == 0) {
									angle = -30;
								} else if (piece == 1) {
									angle = 30;
								} else if (piece == 2) {
									angle = -60;
								} else {
									angle = 60;
								}
								fragmentVelY[piece] = cos(angle) * 8;
								fragmentVelX[piece] = sin(angle) * 8;
								fragmentActive[piece] = true;
							}
							// A collected item is removed from the track for the rest of the race.
							roadObjects[index] = 0;
						}
					} else if (jumpHeight[car] < 200 && item >= 100 && item <= 228) {
						// A sign hit within 40 lateral units while low sends it flying away from
						// the car, faster at higher speed; the sign's place -128..128 comes from
						// its code.
						int itemLateral = (item - 100 << 1) - 128;
						int offset = itemLateral - lateral;
						if (offset > -40 && offset < 40) {
							int force = 100 * speed[car] / 150 >> 7;
							debrisX[debrisIndex] = projectX(itemLateral << 3, remaining << 3) - signWidth(0) / 2;
							debrisX[debrisIndex] = debrisX[debrisIndex] << 5;
							debrisY[debrisIndex] = projectY(remaining << 3) - signHeight(0);
							debrisY[debrisIndex] = debrisY[debrisIndex] << 5;
							int angle = offset * 2;
							if (angle < 0) {
								angle -= 20;
							} else {
								angle += 20;
							}
							debrisVelY[debrisIndex] = force * cos(angle) * 6 >> 7;
							debrisVelX[debrisIndex] = force * sin(angle) * 6 >> 7;
							debrisActive[debrisIndex] = true;
							debrisIndex = (debrisIndex + 1) % 3;
							roadObjects[index] = 0;
						}
					}
				}
			}
		}
		// Car 1's update turns a checkpoint or finish request into a time gap; both cars have
		// moved by now, since updateRace moves the player first.
		if (car == 1 && messageTimer < -1) {
			// Lead of the player over the opponent in track units, counting a finished lap as one
			// full lap.
			int lead = trackPos[0] + lapFinished[0] * (trackLength << 7) - (trackPos[1] + lapFinished[1] * (trackLength << 7));
			if (lapFinished[0] == 0) {
				// At a checkpoint the lead is converted to hundredths of a second, in proportion
				// to the opponent's top speed, and shown via message -1.
				timeGap = (100 * topSpeed[1] / 600 * lead / 124 >> 7) * 106 / 255;
				messageTimer = -1;
			} else {
				// At the finish, a player level or ahead wins and the opponent's finish time is
				// estimated from the gap.
				if (trackPos[1] + lapFinished[1] * (trackLength << 7) <= trackPos[0] + lapFinished[0] * (trackLength << 7)) {
					won = true;
					timeGap = (100 * topSpeed[1] / 600 * lead / 124 >> 7) * 106 / 255;
					opponentFinishTime = 100 * (minutes * 60 + seconds) + millis / 10 + timeGap;
				} else {
					// A stored opponent time under 30 s counts as not set and is replaced by the
					// current clock.
					if (opponentFinishTime < 3000) {
						opponentFinishTime = 100 * (minutes * 60 + seconds) + millis / 10;
					}
					timeGap = opponentFinishTime - (100 * (minutes * 60 + seconds) + millis / 10);
					lost = true;
				}
				phaseTime = 0;
				racePhase = 3;
				// Winning round 2 opens the next track, up to track 4.
				if (round == 2 && won) {
					int nextTrack = track + 1;
					if (nextTrack <= 4 && nextTrack > unlockedTracks) {
						unlockedTracks = nextTrack;
						trackUnlocked = true;
					}
				}
				// A round 2 win whose total time ranks goes into the hall of fame with an empty
				// name.
				if (round == 2 && won && midlet.hallOfFame.isBetter(track - 1, getRaceTime())) {
					midlet.hallOfFame.insertScore(track - 1, "", getRaceTime());
					newRecord = true;
				} else {
					newRecord = false;
				}
				if (round == 2 && lost) {
					lostTrack = track;
				} else {
					lostTrack = 0;
				}
				// A gap of exactly 0 would show no sign, so it becomes +1 for a win and -1 for a
				// loss.
				if (timeGap == 0) {
					if (won) {
						timeGap = 1;
					} else {
						timeGap = -1;
					}
				}
			}
		}
		int terrainEnd = (segment + 1) % trackLength;
		int checked = 0;
		// Scans the lane surface of the segments passed, at most 8; the last surface scanned stays
		// in surface for the landing check below.
		for (int index = terrainScanIndex[car]; index != terrainEnd && checked < 8; index = (index + 1) % trackLength) {
			checked++;
			int indexSection = sectionAt(index);
			surface = laneLayout[indexSection * 4 + 1 + lane];
			// Every 100th segment except 0 asks for a checkpoint gap message when no message is
			// up.
			if (car == 0 && index % 100 == 0 && index != 0 && messageTimer == 0) {
				messageTimer = -2;
			}
			if (jumpHeight[car] <= 600 && jumpVelocity[car] <= 600) {
				// ramp is how much the slope drops at the current segment, positive at a crest; a
				// crest of at least 1 launches the car in proportion to speed.
				int ramp = elevation[segment] - elevation[previousSegment] - elevation[nextSegment] + elevation[segment] >> 3;
				if (surface != 4 && surface != 3) {
					if (ramp >= 1) {
						jumpVelocity[car] = ramp * 2 * (speed[car] >> 7) / 150 * 1280 >> 7;
					}
				} else {
					// Pits always launch the car: at speed 24576 the launch speed is 100 × 192 /
					// 150 × 1280 >> 7 = 1280.
					jumpVelocity[car] = 100 * (speed[car] >> 7) / 150 * 1280 >> 7;
				}
			}
		}
		if (jumpVelocity[car] != 0 || jumpHeight[car] != 0) {
			// Height rises by dt × velocity / 200 and gravity removes 2 per ms: a 1280 launch
			// climbs 256 in a 40 ms tick.
			jumpHeight[car] += dt * jumpVelocity[car] / 200;
			if (jumpHeight[car] < 0) {
				// Landing faster than 700 bounces back up at a third of the speed; slower landings
				// stop.
				if (jumpVelocity[car] < -700) {
					jumpHeight[car] = 0;
					jumpVelocity[car] = -jumpVelocity[car] / 3;
				} else {
					jumpHeight[car] = 0;
					jumpVelocity[car] = 0;
				}
			} else {
				jumpVelocity[car] -= dt * 2;
			}
		}
		if (jumpHeight[car] == 0) {
			surfaceType[car] = surface;
		}
		// The next scans start after the segments covered this tick.
		itemScanIndex[car] = (nextSegment + 1) % trackLength;
		terrainScanIndex[car] = (segment + 1) % trackLength;
	}

	/**
	 * The clock runs 1.25 times faster than dt: a 40 ms tick adds 50 ms. It stops at 99:59.
	 */
	private void advanceClock(int dt) {
		previousMinutes = minutes;
		previousSeconds = seconds;
		millis += 150 * dt / 120;
		int secondCarry = millis / 1000;
		millis -= secondCarry * 1000;
		seconds += secondCarry;
		int minuteCarry = seconds / 60;
		seconds -= minuteCarry * 60;
		minutes += minuteCarry;
		if (minutes > 99) {
			minutes = 99;
			seconds = 59;
		}
	}

	private void updateRace(int dt) {
		// Hills scroll with the player's speed: speed 24576 and dt 40 give 2 × 192 × 13 >> 7 = 39
		// units.
		int hillScroll = 2 * (speed[0] >> 7) * (dt / 3) >> 7;
		if (messageTimer > 0) {
			messageTimer -= dt;
			if (messageTimer < 0) {
				messageTimer = 0;
			}
		}
		mapTimer -= dt;
		if (mapTimer < 0) {
			mapTimer = 0;
		}
		moveDebris(dt);
		moveFragments(dt);
		if (hillsEnabled) {
			scrollHills(hillScroll);
		}
		for (int car = 0; car < 3; car++) {
			// Cars stay still while waiting and during the countdown.
			if (racePhase != 0 && racePhase != 1) {
				moveCar(dt, car);
			}
		}
		// Collisions run after all cars have moved, so previousX and previousZ hold each car's
		// pre-move place.
		for (int car = 0; car < 3; car++) {
			collideCars(dt, car);
		}
		fadeSmoke(dt);
		animateBob(dt);
		updateBoost(dt);
		if (racePhase == 2) {
			advanceClock(dt);
		}
		// After 4000 ms of countdown the race starts and the clock runs from the next tick.
		if (racePhase == 1 && phaseTime > 4000) {
			racePhase = 2;
			phaseTime = 0;
		}
		if (phaseTime < 16000) {
			if (racePhase == 1 && phaseTime / 1000 != (phaseTime + dt) / 1000) {}
			phaseTime += dt;
		}
		if (raining && racePhase != 0 && racePhase != 1) {
			moveRain(dt);
			// In rain a bolt starts with a 1 in 20000/dt chance per tick, about once every 20 s,
			// only when no message is up and no bolt is running.
			if (messageTimer == 0 && raining && lightningPhase == 0 && randomInt(20000 / dt) == 0) {
				lightningPhase = 1;
			}
		}
		// Results load 4 s after the finish once the player has stopped.
		if (racePhase == 3 && phaseTime > 4000 && speed[0] == 0) {
			setState(4);
		}
	}

	/**
	 * Help text scrolls to its end, then after 2 s without scrolling the race begins.
	 */
	public void updateHelp(int dt) {
		if (textReady) {
			scrollText(dt);
			if (scrollTime < scrollDuration) {
				stateTime = 0;
			}
			if (stateTime > 2000) {
				setState(2);
			}
		}
	}

	private void scrollHills(int amount) {
		for (int hill = 0; hill < 2; hill++) {
			leftHillPos[hill] -= amount;
			rightHillPos[hill] -= amount;
		}
		// When the front hill passes the viewer the back hill moves to the front and a new back
		// hill starts at 19200 with the old front's height, so the two heights alternate.
		if (leftHillPos[0] <= 0) {
			int height = leftHillHeight[0];
			leftHillPos[0] = leftHillPos[1];
			leftHillPos[1] = 19200;
			leftHillHeight[0] = leftHillHeight[1];
			leftHillHeight[1] = height;
		}
		if (rightHillPos[0] <= 0) {
			int height = rightHillHeight[0];
			rightHillPos[0] = rightHillPos[1];
			rightHillPos[1] = 19200;
			rightHillHeight[0] = rightHillHeight[1];
			rightHillHeight[1] = height;
		}
	}

	/**
	 * Slides each face toward its target at 8 units per ms, 160 per 20 ms tick; from 16384 to 0
	 * takes about 2 s. facesMoving is set while either face moves.
	 */
	public void moveFaces(int dt) {
		if (leftFaceX < leftFaceTarget) {
			leftFaceX += dt << 3;
			if (leftFaceX > leftFaceTarget) {
				leftFaceX = leftFaceTarget;
			}
			facesMoving = true;
		} else if (leftFaceX > leftFaceTarget) {
			leftFaceX -= dt << 3;
			if (leftFaceX < leftFaceTarget) {
				leftFaceX = leftFaceTarget;
			}
			facesMoving = true;
		}
		if (rightFaceX < rightFaceTarget) {
			rightFaceX += dt << 3;
			if (rightFaceX > rightFaceTarget) {
				rightFaceX = rightFaceTarget;
			}
			facesMoving = true;
		} else if (rightFaceX > rightFaceTarget) {
			rightFaceX -= dt << 3;
			if (rightFaceX < rightFaceTarget) {
				rightFaceX = rightFaceTarget;
			}
			facesMoving = true;
		} else {
			// The text scrolls only once the right face has reached its target.
			scrollText(dt);
		}
	}

	private void moveRain(int dt) {
		for (int drop = 0; drop < 24; drop++) {
			int dropSpeed = rainSpeed[drop];
			rainX[drop] -= dropSpeed * screenWidth * dt / 48;
			rainY[drop] += dropSpeed * screenHeight * dt / 48;
			// A drop is reset to a random place once it falls past a depth set by its speed, from
			// 80% of the screen height at speed 3 to the bottom at speed 5, or leaves the left
			// edge.
			if (rainY[drop] > screenHeight * 128 - 128 * (5 - dropSpeed) * screenHeight / 10 || rainX[drop] < 0) {
				rainX[drop] = randomInt(screenWidth << 7);
				rainY[drop] = (skyTop << 7) + randomInt(screenHeight - skyTop << 7);
				rainSpeed[drop] = 3 + randomInt(3);
			}
		}
	}

	/**
	 * Puffs lose 3 life per ms, so a fresh puff lasts about 341 ms.
	 */
	private void fadeSmoke(int dt) {
		for (int puff = 0; puff < 3; puff++) {
			smokeLife[puff] -= dt * 3;
			if (smokeLife[puff] < 0) {
				smokeLife[puff] = 0;
			}
		}
	}

	/**
	 * Advances scrolling up to scrollDuration; after that it counts the 200 ms read time the race
	 * load waits for.
	 */
	public void scrollText(int dt) {
		if (scrollTime < scrollDuration) {
			textScrolling = true;
			scrollTime += dt;
			if (scrollTime > scrollDuration) {
				scrollTime = scrollDuration;
			}
		} else if (textWaitTime < 200) {
			textWaitTime += dt;
		}
	}

	/**
	 * Launches rockets at random, flies them up for 3000 ms, then bursts each into its 95 sparks,
	 * which fall under gravity and fade.
	 */
	private void updateFireworks(int dt) {
		int sparksPerRocket = 95;
		if (dt == 0) {
			dt = 1;
		}
		backgroundScroll = (backgroundScroll + dt) % 30000;
		if (textReady) {
			scrollText(dt);
		}
		// the first four entries are rockets, the rest are their sparks
		for (int rocket = 0; rocket < 4; rocket++) {
			if (sparkLife[rocket] == 0) {
				// An idle rocket launches with a 1 in 4000/dt chance per tick, about once every 4
				// s, from 128 pixels down at a random x of 0..127.
				if (randomInt(4000 / dt) == 0) {
					sparkLife[rocket] = 3000;
					sparkY[rocket] = 16384;
					sparkX[rocket] = randomInt(128) << 7;
					sparkVelX[rocket] = 0;
					sparkVelY[rocket] = 96 + randomInt(32) << 4;
					sparkColor[rocket] = randomInt(4);
				}
			} else {
				sparkLife[rocket] -= dt;
				sparkY[rocket] -= ((sparkVelY[rocket] >> 4) * dt / 10 << 7) / 300;
				if (sparkLife[rocket] <= 0) {
					sparkLife[rocket] = 0;
					// Rocket r owns sparks 4 + 95r up to 3 + 95(r + 1); rocket 3 uses 289..383,
					// the end of the arrays.
					for (int spark = rocket * sparksPerRocket + 4; spark < (rocket + 1) * sparksPerRocket + 4; spark++) {
						int angle = randomInt(360);
						int power = randomInt(18);
						sparkY[spark] = sparkY[rocket];
						sparkX[spark] = sparkX[rocket];
						sparkLife[spark] = 1500 + randomInt(800);
						sparkColor[spark] = sparkColor[rocket];
						// Each spark gets a random direction and a power of 0..17, and lives 1500
						// to 2299 ms.
						sparkVelX[spark] = power * sin(angle) >> 2;
						sparkVelY[spark] = power * cos(angle) >> 2;
					}
				}
			}
		}
		for (int spark = 4; spark < 384; spark++) {
			if (sparkLife[spark] > 0) {
				sparkLife[spark] -= dt;
				sparkY[spark] -= ((sparkVelY[spark] >> 4) * dt / 10 << 7) / 300;
				sparkX[spark] -= ((sparkVelX[spark] >> 4) * dt / 10 << 7) / 300;
				// Gravity lowers each spark's upward speed by 1 per ms.
				sparkVelY[spark] -= dt;
				if (sparkLife[spark] < 0) {
					sparkLife[spark] = 0;
				}
			}
		}
	}

	/**
	 * Moves flying signs the same way moveFragments moves boost pieces, dropping each once it
	 * falls faster than 700.
	 */
	private void moveDebris(int dt) {
		for (int piece = 0; piece < 3; piece++) {
			if (debrisActive[piece]) {
				if (debrisVelY[piece] < -700) {
					debrisActive[piece] = false;
				}
				debrisX[piece] += (screenWidth * dt >> 4) * debrisVelX[piece] >> 12;
				debrisY[piece] -= (screenHeight * dt >> 4) * debrisVelY[piece] >> 12;
				debrisVelY[piece] -= dt * 4;
			}
		}
	}
}
