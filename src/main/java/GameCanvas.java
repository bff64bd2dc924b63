/*
 * Runs a 128 by 128 pixel fighting game on a MIDP Canvas. A Timer task fires every 83 ms, steps
 * the logic of the screen whose id is in screenId, advances the TransitionEffect and repaints.
 * paint draws that screen into the shared bufferImage and copies it out. A screen change goes from
 * startTransition to loadScreen, which drops cached art and loads what the target needs on a
 * worker thread, then to setScreen, which starts the reveal. Keys are routed by screenId to one
 * handler per screen. Most state is static and is touched by the timer, worker and event threads,
 * with paused and suspended gating the timer's work.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run is empty; all periodic work happens in the TimerTask created in the constructor.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static MainMidlet midlet;
    public ScoreBoard scores;
    public Timer timer;
    public static SoundManager sound;
    /**
     * 0 while fighting and 1 while the pause menu with Resume and Exit shows; the pause key and
     * hideNotify set 1. Only a value above 0 lets the right soft key leave a fight.
     */
    public byte pauseSelection;
    /**
     * Index into menuItems, 0 to 6. It is a byte, so stepping down from 0 gives -1, which
     * handleMenuKey replaces with the last index.
     */
    public byte menuIndex;
    /**
     * Scroll of the help or about text: 0 or a negative multiple of 55, which is five 11-pixel
     * lines per step.
     */
    public static int scrollPos;
    /**
     * Characters are numbered 1 to 5; characterNames and characterQuotes are indexed with the
     * number minus 1.
     */
    public static int leftCharacter;
    public static int rightCharacter;
    /**
     * Counts presses accepted by handleFightKey since the last key release; keyReleased resets it
     * to 0.
     */
    public static int holdCount;
    /**
     * Set to -26 at every round start, so the two 85-pixel background halves span x -26 to 144 and
     * overhang both sides of the 128-pixel screen.
     */
    public static int bgOffset;
    /**
     * Starts at 99 and drops once every 12 ticks after frame 110; 12 ticks of 83 ms are about one
     * second. Reaching 0 ends the round.
     */
    public static int countdown;
    /**
     * setScreen puts the select frame 86 pixels above its rest position. drawCharacterSelect
     * lowers it to 0, and select keys are ignored until it gets there.
     */
    public static int frameOffsetY;
    /**
     * drawFight repaints the background only on frames that are a multiple of this; at 1 that is
     * every frame.
     */
    public static int animInterval = 1;
    /**
     * Full health. Bars scale it to 50 pixels, and a round won at exactly this health earns the
     * 1000-point Perfect bonus.
     */
    public static int maxHealth = 70;
    /**
     * Created once and shared by all instances. Every draw method paints into it, and paint copies
     * it to the screen in one call.
     */
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static Image titleImage;
    /**
     * Cached art, each array null until a loader builds it. releaseImages nulls them all before
     * each screen load, and the loaders rebuild only the arrays that are null.
     */
    public static Image portraits[];
    public static Image arrowImages[];
    public static Image frameImages[];
    public static Image bgTopImages[];
    public static Image bgBottomImages[];
    public static Image sideImages[];
    public static Image silverImages[];
    public static Image bannerImages[];
    public static Image selectorImages[];
    /**
     * Set when time runs out or a fighter's health reaches 0. It stops the countdown and the AI,
     * and from then on endTimer drives the results sequence.
     */
    public static boolean roundOver;
    /**
     * Gates keyPressed and the fight update. startTransition clears it; the end of a reveal, or
     * the menu lockout in the timer, sets it again.
     */
    public static boolean inputEnabled = true;
    public static boolean keyWasReleased;
    /**
     * Holds the result of the round just ended. Equal health counts as a loss.
     */
    public static boolean playerWon;
    public static boolean tournamentMode;
    /**
     * While true, drawFight leaves only the black fill and skips the scenery.
     */
    public static boolean bgMoving;
    /**
     * Chooses the direction of the striped wipe at the end of drawFight: true grows it through
     * slideDelta and false shrinks it.
     */
    public static boolean slideMode;
    /**
     * While true, the round intro raises both health values by 2 per painted frame up to
     * maxHealth.
     */
    public static boolean hpFilling;
    /**
     * One-frame red flash. drawFight fills the screen red, skips the scenery and clears the flag.
     */
    public static boolean flash;
    public String aboutLines[];
    public String menuItems[];
    public String characterQuotes[];
    /**
     * paused stops the timer's game logic; suspended stops fight drawing and makes the pause
     * overlay count up. Pausing a fight sets both, and showNotify clears only suspended there, so
     * the pause screen counts back out.
     */
    public boolean paused;
    public boolean suspended;
    /**
     * Current screen. 31 and 33 show while loadScreen works; 93 and 94 are only load targets, and
     * 93 ends on 50. The timer skips its per-screen logic for 30.
     */
    public int screenId;
    public int portraitX[];
    public int portraitY[];
    /**
     * Highlighted portrait, 0 to 4, wrapped at both ends; selecting it makes leftCharacter
     * selected + 1.
     */
    public int selected;
    /**
     * Bonuses of the last won round: [0] time, [1] life, [2] perfect, [3] a value derived from
     * totalScore. The first three are zeroed after a loss.
     */
    public int roundStats[];
    /**
     * Step of the striped wipe; it is counted up or down once per fight paint according to
     * slideMode.
     */
    public int slideDelta;
    public static Random random;
    /**
     * Scratch buffers shared by every image build. Each loader reads a .d and a .p resource into
     * them and then calls buildImage, so the pair must be loaded right before the images made from
     * it.
     */
    public static byte palette[];
    public static byte pix[];
    /**
     * Player on the left and computer on the right. Both are created on the first fight load and
     * reset on later ones.
     */
    public static Fighter leftFighter;
    public static Fighter rightFighter;
    public static int jumpHeight = 30;
    /**
     * Standing y for both fighters. AI moves and player moves from idle require posY equal to
     * this.
     */
    public static int groundY = 69;
    /**
     * Ticks since the round ended. Scoring runs at 0, the result text shows from 2 to 19, the
     * score lines appear after 25, 30, 35 and 40, and at 80 the next round, match or screen
     * starts.
     */
    public static int endTimer = 0;
    /**
     * x of the scrolling Round and Fight text. drawFight steps it, and every round or match start
     * resets it to 0.
     */
    public static int roundTextX = 0;
    /**
     * Set through computeThrowX when the player starts state 7 or 13, or the computer starts state
     * 7.
     */
    public static int throwTarget = 0;
    /**
     * Screen-shake offsets added to the background position. drawFight steps any non-zero value
     * through a sign-flipping sequence down to 0.
     */
    public static int shakeY = 0;
    public static int shakeX = 0;
    /**
     * Drops by 1 per fight tick. Fight keys are ignored while it is above 3, and the jump keys 1
     * and 3 need it at 0.
     */
    public static int cooldown = 0;
    public static String characterNames[] = { "Maximus", "Hallie", "Draka", "Cazaf", "Xylus" };
    public static Image logoImage;
    public TransitionEffect transition = new TransitionEffect();
    /**
     * Ticks on the current screen; transitions and screen setup reset it. It wraps from 9999 to
     * 49. In a fight, frames 11 to 59 play the intro and 61 to 110 the round text, and from 110
     * the AI and player input run.
     */
    public static int frameCounter;
    public static int totalScore;
    /**
     * Tournament match number, 1 to 4. resetGame sets it to 1 and startNextMatch adds one.
     */
    public static int matchCount;
    public static int roundCount;
    /**
     * Each round-over adds one win to exactly one side, and a match ends when either side reaches
     * 2, so at most three rounds are played and roundCount stays within 1 to 3.
     */
    public static int playerWins;
    public static int opponentWins;
    /**
     * Step of the pause overlay: below 8 it draws the striped wipe, and at 8 or more the full
     * pause screen. It counts up while suspended and down after resuming, and paused clears when
     * it reaches 0.
     */
    public static int pauseFrames;
    /**
     * Menu key lockout. handleMenuKey sets 8, the timer counts down, and input returns when it
     * reads 3, five ticks later. setScreen sets 2, where the countdown is idle.
     */
    public static int menuTimer;
    public static String errorText;
    public ServerClient serverClient;
    /**
     * Score table that is shown and saved. It starts as scores.records. After a submit, row 0
     * holds a "true" flag and a message, and each row from 2 on holds one record whose first cell
     * is a name.
     */
    public String[][] serverRecords;
    public boolean hasServerError = false;
    public String serverMessage = "";
    /**
     * Signed and absolute x gap, right fighter minus left, as last measured by updateAi or
     * handleFightKey.
     */
    public int distance = 0;
    public int aiDistance = 0;
    /**
     * Random value from 0 to 29, drawn on each AI tick and compared with aiThresholds.
     */
    public int roll = 0;
    /**
     * Start of the aiThresholds row used this round: 0, 11, 22 or 33.
     */
    public int difficultyOffset = 0;
    /**
     * Four rows of 11, one row per difficulty step; updateAi reads column c as aiThresholds[c +
     * difficultyOffset]. Columns 0 and 1 answer the player's state 0 or 13, 2 and 3 cover close
     * range, 4 and 5 mid range, 6 to 8 long range, 9 the step from state 9, and 10 the reply from
     * state 3.
     */
    public int aiThresholds[] = {
        20, 4, 19, 1, 20, 10, 27, 12, 26, 20, 22, 16,
        6, 15, 1, 19, 10, 26, 12, 23, 18, 20, 17, 6,
        13, 1, 20, 10, 28, 12, 25, 18, 20, 18, 8, 10,
        1, 20, 11, 26, 11, 20, 15, 15
    };
    public int pushAmount = 0;
    /**
     * Bar widths in pixels, 0 to 50, from health * 50 / maxHealth. Full health of 70 gives 50, and
     * 35 gives 25.
     */
    public static int p1Hp;
    public static int p2Hp;
    public static int leftMeter;
    public static int rightMeter;
    /**
     * Height of each drawWipe stripe; 32 stripes of 4 pixels cover the 128-pixel screen.
     */
    public int lineHeight = 4;
    public int slideWidth = 0;
    public int textWidth = 0;
    /**
     * Cycles 0, 1, 2, 1 from (frameCounter % 8) / 2 and pulses the menu panel width.
     */
    public int bobOffset = 0;

    static
    {
        int[] resourceTable = {30204, 1740, 28740, 1460, 27274, 1462, 26016, 1254, 24649, 1363, 6736, 794, 5821, 911, 4865, 952,
                3918, 943, 2973, 941, 22030, 480, 21520, 506, 20969, 547, 20423, 542, 19866, 553, 24299, 346, 23855,
                440, 23385, 466, 22854, 527, 22514, 336, 2487, 482, 1935, 548, 1310, 621, 709, 597, 0, 705, 13344, 1896,
                12015, 1325, 10479, 1532, 9177, 1298, 7534, 1639, 36801, 437, 36206, 591, 35546, 656, 34991, 551, 34525,
                462, 34058, 463, 33570, 484, 32990, 576, 32450, 536, 31948, 498, 19094, 768, 18164, 926, 16981, 1179,
                16045, 932, 15244, 797};
        // Starts empty so that setScreen(11) can append exception messages with +=.
        errorText = "";
    }

    /**
     * Creates the shared buffer once, starts the 83 ms tick, switches to full-screen mode on
     * MIDP-2.0, and builds the score board and server client. If reading the gid or uid property
     * throws, the score board gets gid as read so far and an empty uid.
     */
    public GameCanvas(MainMidlet mainmidlet)
    {
        midlet = mainmidlet;
        if(bufferGraphics == null)
        {
            bufferImage = Image.createImage(128, 128);
            bufferGraphics = bufferImage.getGraphics();
        }
        if(timer == null)
        {
            timer = new Timer();
            // Runs on the Timer thread every 83 ms from now on. Per-screen logic runs only while
            // not paused and off screen 30, but the transition always advances and the screen is
            // always repainted, so fades and the pause overlay keep moving during a pause.
            timer.schedule(new TimerTask() {

                public final void run()
                {
                    if(!paused && screenId != 30)
                    {
                        if(++frameCounter == 9999)
                            frameCounter = 49;
                        // Requests a collection every 100 ticks, about every 8.3 seconds.
                        if(frameCounter % 100 == 0)
                            System.gc();
                        if(screenId == 90) // fight
                        {
                            // Time counts only after the intro ends at frame 110 and only while
                            // the round runs.
                            if(frameCounter % 12 == 0 && frameCounter > 110 && !roundOver)
                            {
                                countdown--;
                                if(countdown == 0)
                                {
                                    roundOver = true;
                                    endTimer = 0;
                                }
                            }
                            if(roundOver)
                            {
                                // endTimer is 0 only on the first tick after the round ends, so
                                // scoring and the sound happen once per round.
                                if(endTimer == 0)
                                {
                                    // Strict comparison: a time-out with equal health is scored as
                                    // a loss.
                                    if(leftFighter.health > rightFighter.health)
                                    {
                                        playerWon = true;
                                        playerWins++;
                                        // Time bonus by the seconds left. At 75 or more each
                                        // second is worth 25, at 70 to 74 it is worth 18, and
                                        // below that 10. So 80 left gives 2000, 72 gives 1296 and
                                        // 40 gives 400.
                                        roundStats[0] = countdown >= 75 ? countdown * 25 : countdown >= 70 ? countdown * 18 : countdown * 10;
                                        // Life bonus uses the same time bands with factors 35, 28
                                        // and 20. For example, 50 health with 80 seconds left
                                        // gives 1750.
                                        roundStats[1] = countdown >= 75 ? leftFighter.health * 35 : countdown >= 70 ? leftFighter.health * 28 : leftFighter.health * 20;
                                        roundStats[2] = leftFighter.health == maxHealth ? 1000 : 0;
                                        totalScore += roundStats[0] + roundStats[1] + roundStats[2];
                                        // Example: a totalScore of 4700 gives (4700 - 2000) / 600
                                        // + 2 = 4 + 2 = 6.
                                        roundStats[3] = (totalScore - 2000) / 600 + 2;
                                    } else
                                    {
                                        playerWon = false;
                                        opponentWins++;
                                        roundStats[0] = 0;
                                        roundStats[1] = 0;
                                        roundStats[2] = 0;
                                    }
                                    playSound(4);
                                }
                                // At 80 ticks, about 6.6 seconds after the round ends, play moves
                                // on. A new round starts while nobody has two wins. In a
                                // tournament the score is saved, and a match won before the fourth
                                // leads to the next opponent, anything else to screen 50. An
                                // exhibition returns to the menu.
                                if(++endTimer == 80)
                                {
                                    if(playerWins != 2 && opponentWins != 2) // start new round
                                        resetRound();
                                    else if(tournamentMode)
                                    {
                                        scores.score = totalScore;
                                        scores.saveScore(totalScore, serverRecords);
                                        if(matchCount < 4 && playerWins == 2)
                                        {
                                            // Stops the timer's fight logic while startNextMatch
                                            // swaps the opponent; startNextMatch clears paused at
                                            // its end.
                                            paused = true;
                                            startNextMatch();
                                        } else
                                            startTransition(50);
                                    } else // single match
                                        startTransition(12);
                                }
                            }
                            // Order matters: the AI chooses first, both fighters then advance,
                            // facing is updated, and collisions are resolved on the new positions.
                            if(inputEnabled)
                            {
                                if(frameCounter > 110 && !roundOver)
                                    updateAi();
                                leftFighter.updateFrame();
                                rightFighter.updateFrame();
                                faceOpponents();
                                resolveCollisions();
                            }
                            if(cooldown > 0)
                            {
                                cooldown--;
                                if(cooldown < 0)
                                    cooldown = 0;
                            }
                            // A knock-out ends the round here, and scoring happens on the next
                            // tick while endTimer is still 0.
                            if(!roundOver && (leftFighter.health <= 0 || rightFighter.health <= 0))
                            {
                                roundOver = true;
                                endTimer = 0;
                            }
                            p2Hp = (rightFighter.health * 50) / maxHealth;
                            p1Hp = (leftFighter.health * 50) / maxHealth;
                            // Projectile and shard hits can take health below 0, so the bar widths
                            // are clamped.
                            if(p2Hp < 0)
                                p2Hp = 0;
                            if(p1Hp < 0)
                                p1Hp = 0;
                            // The meter width in pixels is the fighter's meter, which
                            // resolveCollisions caps at 35.
                            leftMeter = leftFighter.meter;
                            rightMeter = rightFighter.meter;
                        } else if(screenId == 12)
                        {
                            // Counts 8 down to 2, and input comes back on the tick it reads 3.
                            if(menuTimer > 2)
                                menuTimer--;
                            if(menuTimer == 3)
                                inputEnabled = true;
                        } else if(screenId == 31)
                        {
                            // While the loading screen shows, the timer also repaints midlet.arena
                            // when it is set.
                            if(midlet.arena != null)
                                midlet.arena.repaint();
                        } else if(screenId == 20 && frameCounter++ > 60)
                        {
                            // Screen 20 also advances frameCounter in its test, so the count moves
                            // two per tick. The app is destroyed on tick 31, about 2.6 seconds
                            // after setScreen(20) sets frameCounter to 0.
                            midlet.destroyApp(false);
                            midlet.notifyDestroyed();
                        }
                    }
                    // A return of 1 means the current transition has finished. Phase 0 is the
                    // reveal started by setScreen; its end restarts the frame count and input. Any
                    // other phase is the screen id passed to startTransition, and that screen is
                    // now loaded.
                    if(transition.advance() == 1)
                    {
                        if(transition.phase == 0)
                        {
                            if(screenId == 90)
                                suspended = false;
                            frameCounter = 0;
                            inputEnabled = true;
                        } else if(screenId != 31)
                        {
                            loadScreen(transition.phase);
                        }
                    }
                    // serviceRepaints makes the paint complete before the task returns.
                    repaint();
                    serviceRepaints();
                }

            }, 0L, 83L);
        }

        if(System.getProperty("microedition.profiles").equals("MIDP-2.0"))
            setFullScreenMode(true);

        String gid = "";
        try {
            gid = mainmidlet.getAppProperty("gid");
            String uid = mainmidlet.getAppProperty("uid");
            scores = new ScoreBoard(gid, uid);
        }
        catch(Exception e)
        {
            scores = new ScoreBoard(gid, "");
        }

        serverClient = new ServerClient(mainmidlet);
        serverRecords = scores.records;
    }

    /**
     * Every screen draws into bufferGraphics. The transition overlay is skipped on the loading and
     * connecting screens, a 1-pixel black border is drawn, and the whole buffer is copied at once.
     */
    public final void paint(Graphics g)
    {
        // The clip is reset first because drawFight and drawGradient change it.
        bufferGraphics.setClip(0, 0, 128, 128);
        if(screenId == 90) // fight
            drawFight();
        else if(screenId == 11 || screenId == 12) // title / main menu
            drawTitle();
        else if(screenId == 31 || screenId == 33) // loading / connecting
            drawLoading();
        else if(screenId == 94)
            drawMessage();
        else if(screenId == 42 || screenId == 41) // about / help
            drawAbout();
        else if(screenId == 70) // select
            drawCharacterSelect();
        else if(screenId == 50) // scores
            drawHighScores();
        else if(screenId == 20) // company logo
            drawLogo();
        if(screenId != 31 && screenId != 33)
            transition.draw(bufferGraphics, titleImage);
        bufferGraphics.setClip(0, 0, 128, 128);
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.drawRect(0, 0, 127, 127);
        g.drawImage(bufferImage, 0, 0, 0);
    }

    /**
     * On the fight screen only suspended is cleared, so paused stays set and the pause overlay
     * counts back from pauseFrames. Elsewhere the screen simply resumes.
     */
    public final void showNotify()
    {
        if(screenId == 90)
            suspended = false;
        else
            paused = false;
        repaint();
    }

    /**
     * pauseFrames 64 is at least 8, so the full pause screen shows at once, with the Resume and
     * Exit choice of pauseSelection 1.
     */
    public final void hideNotify()
    {
        paused = true;
        suspended = true;
        pauseSelection = 1;
        pauseFrames = 64;
        repaint();
    }

    /**
     * Keys are dropped while a transition or the menu lockout has inputEnabled false, but the
     * screen is still repainted. On screen 94 any key dismisses the message and returns to the
     * menu.
     */
    public final void keyPressed(int key)
    {
        if(inputEnabled)
        {
            if(screenId == 90)
                handleFightKey(key);
            else if(screenId == 11 || screenId == 12)
                handleMenuKey(key);
            else if(screenId == 50)
                handleScoreKey(key);
            else if(screenId == 42 || screenId == 41)
                handleAboutKey(key);
            else if(screenId == 70) // select
                handleSelectKey(key);
            else if(screenId == 94)
            {
                hasServerError = false;
                startTransition(12);
            }
        }
        repaint();
        serviceRepaints();
    }

    public final void keyRepeated(int key)
    {
        if(screenId == 90)
            handleFightRepeat(key);
    }

    /**
     * Only matters in a fight. After more than five accepted presses without a release, the player
     * returns to state 6 unless in state 4 or 5, and the press count restarts.
     */
    public final void keyReleased(int key)
    {
        if(screenId == 90)
        {
            if(holdCount > 5 && leftFighter.state != 4 && leftFighter.state != 5)
                leftFighter.setState(6);
            holdCount = 0;
            keyWasReleased = true;
            handleKeyRelease(key);
        }
    }

    /**
     * Picks the computer fighter's next state once per tick from a random roll and the current row
     * of aiThresholds. It acts only from state 6 on the ground while the player is not in state 7,
     * from state 9, or from state 3; in any other state it changes nothing.
     */
    public final void updateAi()
    {
        // Round 1 uses row 0, round 2 row 11 and round 3 row 22. In a tournament a right fighter
        // of charType 5 uses the next row, so its round 3 reads row 33, the last.
        difficultyOffset = (tournamentMode && rightFighter.charType == 5 ? roundCount : roundCount - 1) * 11;
        // nextInt() % 30 lies in -29 to 29, so Math.abs gives 0 to 29.
        roll = Math.abs(random.nextInt() % 30);
        if(rightFighter.state == 6 && leftFighter.state != 7 && rightFighter.posY == groundY)
        {
            distance = rightFighter.posX - leftFighter.posX;
            aiDistance = Math.abs(distance);
            // Rolls 0 and 1 are reserved. With a full meter of 35 the AI starts state 7, aimed
            // through computeThrowX; either way nothing else happens this tick.
            if(roll <= 1)
            {
                if(rightFighter.meter == 35)
                {
                    rightFighter.setState(7);
                    throwTarget = computeThrowX(leftFighter.posX, rightFighter.posX, leftFighter.hitBox[0]);
                }
                return;
            }
            // With the player in neither state 0 nor 13, the AI chooses by distance; otherwise the
            // else branch below replies to the player's move.
            if(leftFighter.state != 0 && leftFighter.state != 13)
            {
                // Within 30 pixels, a roll up to column 2 holds, with a state 9 step only when the
                // roll equals column 3; in round 1 that is rolls 2 to 19. A higher roll starts
                // state 0.
                if(aiDistance <= 30)
                {
                    if(roll <= aiThresholds[2 + difficultyOffset])
                    {
                        if(roll == aiThresholds[3 + difficultyOffset])
                        {
                            rightFighter.setState(9);
                            if(rightFighter.facing == 0)
                                rightFighter.setOffset(-5, 0);
                            else
                                rightFighter.setOffset(5, 0);
                        }
                        return;
                    }
                    rightFighter.setState(0);
                } else if(aiDistance > 30 && aiDistance <= 48)
                {
                    // At 31 to 48 pixels the AI takes state 8 with a 2-pixel step. In round 1,
                    // rolls 21 to 29 give an offset of -2 when the computer stands to the right
                    // (distance > 0), rolls 2 to 9 give the opposite sign, and other rolls give no
                    // step.
                    rightFighter.setState(8);
                    if(roll > aiThresholds[4 + difficultyOffset])
                        rightFighter.setOffset(distance > 0 ? -2 : 2, 0);
                    else if(roll < aiThresholds[5 + difficultyOffset])
                        rightFighter.setOffset(distance > 0 ? 2 : -2, 0);
                } else if(roll > aiThresholds[6 + difficultyOffset])
                {
                    // Beyond 48 pixels, round 1 compares with 27, 12 and 26. Rolls 28 and 29 start
                    // state 9 with a 5-pixel offset signed by facing, rolls 2 to 11 start state 8
                    // with 3 pixels, and a roll of 27 starts state 13 if the meter is at least 11.
                    rightFighter.setState(9);
                    if(rightFighter.facing == 0)
                        rightFighter.setOffset(5, 0);
                    else
                        rightFighter.setOffset(-5, 0);
                } else if(roll < aiThresholds[7 + difficultyOffset])
                {
                    rightFighter.setState(8);
                    if(rightFighter.facing == 0)
                        rightFighter.setOffset(3, 0);
                    else
                        rightFighter.setOffset(-3, 0);
                } else if(roll > aiThresholds[8 + difficultyOffset] && rightFighter.meter >= 11)
                {
                    rightFighter.setState(13);
                }
            } else
            {
                // Reply to the player's state 0 or 13. In round 1, rolls 21 to 29 give state 1
                // and, in a tournament, one meter point; rolls 2 and 3 give state 2.
                if(roll > aiThresholds[0 + difficultyOffset])
                {
                    rightFighter.setState(1);
                    if(tournamentMode)
                        rightFighter.meter++;
                } else if(roll < aiThresholds[1 + difficultyOffset])
                {
                    rightFighter.setState(2);
                }
            }
        } else if(rightFighter.state == 9)
        {
            // From state 9 in round 1, a roll above 20 moves to state 10.
            if(roll > aiThresholds[9 + difficultyOffset])
                rightFighter.setState(10);
        } else if(rightFighter.state == 3 && leftFighter.state != 7 && leftFighter.state != 13 && rightFighter.posY == groundY && rightFighter.lift == 0 && roll > aiThresholds[10 + difficultyOffset])
        {
            // Reached from state 3 on the ground with lift 0, and only when the player is not in
            // state 7 or 13. A roll above column 10 (22 in round 1) starts state 12.
            rightFighter.setState(12);
        }
    }

    /**
     * Turns only fighters in state 6 or 8; the others keep their facing. Facing 0 is used when the
     * opponent has the larger x and 1 when it has the smaller, so at equal x the left fighter gets
     * 1 and the right fighter 0.
     */
    public static void faceOpponents()
    {
        int distance = rightFighter.posX - leftFighter.posX;
        if(distance > 0)
        {
            if(leftFighter.state == 6 || leftFighter.state == 8)
                leftFighter.facing = 0;
            if(rightFighter.state == 6 || rightFighter.state == 8)
                rightFighter.facing = 1;
        } else
        {
            if(leftFighter.state == 6 || leftFighter.state == 8)
                leftFighter.facing = 1;
            if(rightFighter.state == 6 || rightFighter.state == 8)
                rightFighter.facing = 0;
        }
    }

    /**
     * Applies hits in a fixed order each tick: the right fighter's strike, then the left's, each
     * fighter's projectile, each fighter's shards, then the push apart and the meter caps. hitBox
     * holds a body box in [0] to [3] and a strike box in [4] to [7], each as x and y offsets from
     * posX and posY followed by width and height.
     */
    public final void resolveCollisions()
    {
        // A strike lands only when the strike box is live (hitBox[4] > 0) and the attacker is not
        // in state 13. The defender must be outside states 1 and 2, not hidden, alive and at
        // stateTimer 0. The attacker gains one meter point.
        if(rightFighter.hitBox[4] > 0 && rightFighter.state != 13 && leftFighter.collidesWith(rightFighter.posX + rightFighter.hitBox[4], rightFighter.posY + rightFighter.hitBox[5], rightFighter.hitBox[6], rightFighter.hitBox[7]) && leftFighter.state != 1 && leftFighter.state != 2 && !leftFighter.isHidden && leftFighter.health > 0 && leftFighter.stateTimer == 0)
        {
            leftFighter.setState(3);
            rightFighter.meter++;
            // A state 10 strike has its box zeroed after landing, so it hits only once.
            if(rightFighter.state == 10)
            {
                rightFighter.hitBox[4] = 0;
                rightFighter.hitBox[6] = 0;
            }
        }
        if(leftFighter.hitBox[4] > 0 && leftFighter.state != 13 && rightFighter.collidesWith(leftFighter.posX + leftFighter.hitBox[4], leftFighter.posY + leftFighter.hitBox[5], leftFighter.hitBox[6], leftFighter.hitBox[7]) && rightFighter.state != 1 && rightFighter.state != 2 && !rightFighter.isHidden && rightFighter.health > 0 && rightFighter.stateTimer == 0)
        {
            rightFighter.setState(3);
            leftFighter.meter++;
            if(leftFighter.state == 10)
            {
                leftFighter.hitBox[4] = 0;
                leftFighter.hitBox[6] = 0;
            }
        }
        if(rightFighter.effectActive == 1)
        {
            // The projectile box starts at drawX, drawY and is as tall as the first fireball
            // frame. Its width is a quarter of that frame for charType 5 and half otherwise.
            if(leftFighter.collidesWith(rightFighter.drawX, rightFighter.drawY, rightFighter.charType == 5 ? rightFighter.fireballFrames[0].getWidth() >> 2 : rightFighter.fireballFrames[0].getWidth() >> 1, rightFighter.fireballFrames[0].getHeight()))
            {
                if(leftFighter.state != 1 && leftFighter.state != 2 && !leftFighter.isHidden)
                {
                    if(leftFighter.health > 0 && leftFighter.stateTimer == 0)
                    {
                        // A charType 2 projectile stays after impact. A blocked projectile, with
                        // the defender in state 1 and not hidden, is removed too, except for
                        // charType 2; state 2 lets it pass.
                        if(rightFighter.charType != 2)
                            rightFighter.effectActive = 0;
                        leftFighter.setState(3);
                        leftFighter.health -= 7;
                    }
                } else if(leftFighter.state == 1 && !leftFighter.isHidden && rightFighter.charType != 2)
                {
                    rightFighter.effectActive = 0;
                }
            }
        }
        // Same test for the left fighter's projectile, with a width of half the frame for charType
        // 5 and the full frame otherwise.
        if(leftFighter.effectActive == 1 && rightFighter.collidesWith(leftFighter.drawX, leftFighter.drawY, leftFighter.charType == 5 ? leftFighter.fireballFrames[0].getWidth() >> 1 : leftFighter.fireballFrames[0].getWidth(), leftFighter.fireballFrames[0].getHeight()))
        {
            if(rightFighter.state != 1 && rightFighter.state != 2 && !rightFighter.isHidden)
            {
                if(rightFighter.health > 0 && rightFighter.stateTimer == 0)
                {
                    if(leftFighter.charType != 2)
                        leftFighter.effectActive = 0;
                    rightFighter.setState(3);
                    rightFighter.health -= 7;
                }
            } else if(rightFighter.state == 1 && !rightFighter.isHidden && leftFighter.charType != 2)
            {
                leftFighter.effectActive = 0;
            }
        }
        // Shards are live while shardPositions[0] > 0. They hit when the x in [1] or in [7] lies
        // within the defender's body span, from posX + hitBox[0] to that plus hitBox[2]. Each hit
        // takes 10 health and sets [0] to 1.
        if(leftFighter.shardPositions[0] > 0 && (leftFighter.shardPositions[1] >= rightFighter.posX + rightFighter.hitBox[0] && leftFighter.shardPositions[1] <= rightFighter.posX + rightFighter.hitBox[0] + rightFighter.hitBox[2] || leftFighter.shardPositions[7] >= rightFighter.posX + rightFighter.hitBox[0] && leftFighter.shardPositions[7] <= rightFighter.posX + rightFighter.hitBox[0] + rightFighter.hitBox[2]) && rightFighter.health > 0)
        {
            rightFighter.setState(3);
            rightFighter.health -= 10;
            leftFighter.shardPositions[0] = 1;
        }
        if(rightFighter.shardPositions[0] > 0 && (rightFighter.shardPositions[1] >= leftFighter.posX + leftFighter.hitBox[0] && rightFighter.shardPositions[1] <= leftFighter.posX + leftFighter.hitBox[0] + leftFighter.hitBox[2] || rightFighter.shardPositions[7] >= leftFighter.posX + leftFighter.hitBox[0] && rightFighter.shardPositions[7] <= leftFighter.posX + leftFighter.hitBox[0] + leftFighter.hitBox[2]) && leftFighter.health > 0)
        {
            leftFighter.setState(3);
            leftFighter.health -= 10;
            rightFighter.shardPositions[0] = 1;
        }

        // push overlapping fighters apart
        if((leftFighter.collidesWith(rightFighter.posX + rightFighter.hitBox[0], rightFighter.posY + rightFighter.hitBox[1], rightFighter.hitBox[2], rightFighter.hitBox[3]) || rightFighter.collidesWith(leftFighter.posX + leftFighter.hitBox[0], leftFighter.posY + leftFighter.hitBox[1], leftFighter.hitBox[2], leftFighter.hitBox[3])) && leftFighter.state != 2 && rightFighter.state != 2 && leftFighter.state != 9 && rightFighter.state != 9)
        {
            // Each fighter moves a quarter of the overlap, but a fighter already at a screen edge
            // is not pushed further out. Example: left at x 40 with width 30 and right at 60
            // overlap by 10, so each moves 2, to 38 and 62.
            if(leftFighter.posX > rightFighter.posX)
            {
                pushAmount = (rightFighter.posX + rightFighter.width - leftFighter.posX) / 4;
                if(leftFighter.posX + leftFighter.width < 128)
                    leftFighter.posX += pushAmount;
                if(rightFighter.posX > 0)
                    rightFighter.posX -= pushAmount;
            } else
            {
                pushAmount = (leftFighter.posX + leftFighter.width - rightFighter.posX) / 4;
                if(leftFighter.posX > 0)
                    leftFighter.posX -= pushAmount;
                if(rightFighter.posX + rightFighter.width < 128)
                    rightFighter.posX += pushAmount;
            }
        }
        if(rightFighter.meter > 35)
            rightFighter.meter = 35;
        if(leftFighter.meter > 35)
            leftFighter.meter = 35;
    }

    /**
     * Runs on the timer thread while paused. The opponent number goes up by one, skipping the
     * player's own, and the opponent's images are loaded. Match, round and timer state are then
     * reset for a new intro. A tournament opens against 1, or 2 when the player is 1, so its four
     * matches meet each other character once and rightCharacter stays within 1 to 5.
     */
    public final void startNextMatch()
    {
        matchCount++;
        rightCharacter++;
        slideMode = true;
        slideDelta = 0;
        if(rightCharacter == leftCharacter)
            rightCharacter++;
        try
        {
            // Both fighters restart off screen at x 128 and -40. Exceptions while loading are
            // printed and the match goes on.
            rightFighter.reset(128, groundY, rightCharacter);
            rightFighter.loadImages(rightCharacter);
            leftFighter.reset(-40, groundY, leftCharacter);
        }
        catch(Exception e) {
            System.out.println(e.getMessage());
        }
        hpFilling = true;
        suspended = false;
        roundOver = false;
        endTimer = 0;
        // frameCounter 10 replays the intro from its first frame, 11.
        frameCounter = 10;
        countdown = 99;
        roundStats = new int[] { 0, 0, 0, 0 };
        opponentWins = 0;
        playerWins = 0;
        roundCount = 1;
        roundTextX = 0;
        bgOffset = -26;
        bgMoving = false;
        leftFighter.setOffset(10, 0);
        rightFighter.setOffset(-10, 0);
        slideMode = false;
        paused = false;
    }

    /**
     * Starts the next round of the same match. The fighters are placed on either side of the gap
     * between x 59 and 69. frameCounter 60 skips the quote intro and goes straight to the Round
     * text, during which health refills.
     */
    public static void resetRound()
    {
        roundCount++;
        roundOver = false;
        endTimer = 0;
        countdown = 99;
        leftFighter.reset(59 - leftFighter.width, groundY, leftCharacter);
        rightFighter.reset(69, groundY, rightCharacter);
        leftFighter.health = 1;
        rightFighter.health = 1;
        hpFilling = true;
        leftFighter.setState(6);
        rightFighter.setState(6);
        frameCounter = 60;
        bgOffset = -26;
        // All 13 shard slots are cleared so that no shard carries into the new round.
        for(int i = 0; i < 13; i++)
        {
            leftFighter.shardPositions[i] = 0;
            rightFighter.shardPositions[i] = 0;
        }
        leftFighter.stateTimer = 0;
        rightFighter.stateTimer = 0;
        roundTextX = 0;
        bgMoving = false;
    }

    /**
     * Resets the game before a fight (called from setScreen(90)): score, wins, round and match
     * numbers all restart. suspended is set so the fight is not drawn until the reveal ends, when
     * the timer clears it for screen 90.
     */
    private void resetGame()
    {
        pauseSelection = 0;
        stopSounds();
        roundTextX = 0;
        System.gc();
        suspended = true;
        roundOver = false;
        endTimer = 0;
        bgMoving = false;
        frameCounter = 0;
        totalScore = 0;
        roundStats = new int[] { 0, 0, 0, 0 };
        opponentWins = 0;
        playerWins = 0;
        roundCount = 1;
        matchCount = 1;
        hpFilling = true;
        countdown = 99;
        bgOffset = -26;
        loadScreenText(41);
        leftFighter.setOffset(10, 0);
        rightFighter.setOffset(-10, 0);
        paused = false;
    }

    /**
     * Fills aboutLines for the about screen (42) or the help screen (41); any other value leaves
     * it unchanged. drawAbout draws a line that follows an empty one as a heading, 3 pixels
     * further left and 3 higher.
     */
    private void loadScreenText(int screen)
    {
        if(screen == 42) // about
            aboutLines = new String[] {
                "", "Developed by:", "Kestrel Works", "www.kestrelworks.example"
            };
        else if(screen == 41) // help
            aboutLines = new String[] {
                "Bring out the", "MONSTER in you", "by bashing it", "out in the", "Arena of Doom!",
                "Smash, bash,", "trample, strike,", "beat and slam!", "With five",
                "Thunder", "Warriors to", "choose from,", "there's no", "exhaustive",
                "means to find", "a good way to", "beat someone", "up! And when", "you're done",
                "beating them", "up, beat them", "up all over", "again!", "",
                "Key Config", " ", "Keypad", "1-Jump Left", "3-Jump Right", "2-Evade",
                "LEFT/4-Move Left", "FIRE/5-Punch", "RIGHT/6-Move Right", "8-Fireball", "7/9-Counter",
                "0-Special Move"
            };
    }

    /**
     * Shows the loading screen (31), or the connecting screen (33) for the server targets 93 and
     * 94, and does the work on a new thread so the timer keeps animating. The thread drops the
     * cached art, loads what the target needs, and calls setScreen with the target, or with 50
     * after a score submission. Exceptions are printed or turned into a server message, and
     * setScreen runs either way.
     */
    public final void loadScreen(final int screen)
    {
        paused = true;
        screenId = 31;
        paused = false;
        if(screen == 93 || screen == 94) {
            screenId = 33;
        }
        new Thread() {
            public int target = screen;

            public final void run()
            {
                try {
                    // Everything is freed first, so memory holds only the art that the blocks
                    // below rebuild for the target.
                    releaseImages();
                    if(target == 90) // fight
                    {
                        try {
                            stopSounds();
                            if(bgTopImages == null)
                            {
                                // Each background is two images built from one resource with a
                                // different seventh argument, drawn side by side 85 pixels apart.
                                bgTopImages = new Image[2];
                                pix = ImageLoader.load("/bgtop.d");
                                palette = ImageLoader.load("/bgtop.p");
                                bgTopImages[0] = ImageLoader.buildImage(85, 76, 50, pix, palette, -1, 0, 0, 0);
                                bgTopImages[1] = ImageLoader.buildImage(85, 76, 50, pix, palette, -1, 4, 0, 0);
                            }
                            if(bgBottomImages == null)
                            {
                                bgBottomImages = new Image[2];
                                pix = ImageLoader.load("/bgbottom.d");
                                palette = ImageLoader.load("/bgbottom.p");
                                bgBottomImages[0] = ImageLoader.buildImage(85, 37, 20, pix, palette, 0, 0, 0, 0);
                                bgBottomImages[1] = ImageLoader.buildImage(85, 37, 20, pix, palette, 0, 4, 0, 0);
                            }
                            // Both fighters start off screen, and their images are loaded for the
                            // chosen characters.
                            if(leftFighter == null) {
                                leftFighter = new Fighter(-40, groundY, 128, 128, 0, true, 0, leftCharacter);
                            } else {
                                leftFighter.reset(-40, groundY, leftCharacter);
                            }
                            leftFighter.loadImages(leftCharacter);
                            if(rightFighter == null) {
                                rightFighter = new Fighter(128, groundY, 128, 128, 0, false, 1, rightCharacter);
                            } else {
                                rightFighter.reset(128, groundY, rightCharacter);
                            }
                            rightFighter.loadImages(rightCharacter);
                        } catch(Exception e) { }
                    } else if(target == 70) // select
                    {
                        try
                        {
                            if(silverImages == null)
                            {
                                silverImages = new Image[2];
                                palette = ImageLoader.load("/silver.p");
                                pix = ImageLoader.load("/silver.d");
                                silverImages[0] = ImageLoader.buildImage(64, 35, 9, pix, palette, 0, 0, 0, 0);
                                silverImages[1] = ImageLoader.buildImage(64, 35, 9, pix, palette, 0, 4, 0, 0);
                            }
                            bannerImages = null;
                            if(bannerImages == null)
                            {
                                bannerImages = new Image[2];
                                pix = ImageLoader.load("/bgbottom.d");
                                palette = ImageLoader.load("/bgbottom.p");
                                bannerImages[0] = ImageLoader.buildImage(85, 37, 20, pix, palette, 0, 0, 0, 0);
                                bannerImages[1] = ImageLoader.buildImage(85, 37, 20, pix, palette, 0, 4, 0, 0);
                            }
                            if(selectorImages == null)
                            {
                                selectorImages = new Image[2];
                                palette = ImageLoader.load("/red.p");
                                pix = ImageLoader.load("/red.d");
                                selectorImages[0] = ImageLoader.buildImage(21, 42, 2, pix, palette, 0, 0, 0, 0);
                                selectorImages[1] = ImageLoader.buildImage(21, 42, 2, pix, palette, 0, 4, 0, 0);
                            }
                            if(frameImages == null)
                            {
                                frameImages = new Image[2];
                                palette = ImageLoader.load("/frame.p");
                                pix = ImageLoader.load("/frame.d");
                                frameImages[0] = ImageLoader.buildImage(64, 79, 9, pix, palette, 0, 0, 0, 0);
                                frameImages[1] = ImageLoader.buildImage(64, 79, 9, pix, palette, 0, 4, 0, 0);
                            }
                            if(portraits == null)
                            {
                                portraits = new Image[5];
                                // p0.png to p4.png give one portrait per character, in selection
                                // order.
                                for(int i = 0; i < 5; i++)
                                {
                                    if(portraits[i] == null)
                                        portraits[i] = Image.createImage("/p" + i + ".png");
                                }
                            }
                        } catch(Exception e) {
                            System.out.println("err" + e.getMessage());
                        }
                    } else if(target == 12) // main menu
                    {
                        if(titleImage == null)
                            titleImage = Image.createImage("/main.png");
                        if(sideImages == null)
                        {
                            sideImages = new Image[4];
                            palette = ImageLoader.load("/side.p");
                            pix = ImageLoader.load("/side.d");
                            for(int i = 0; i < 4; i++)
                                sideImages[i] = ImageLoader.buildImage(16, 26, 7, pix, palette, 0, i * 2, 0, 0);
                        }
                        if(arrowImages == null)
                        {
                            arrowImages = new Image[2];
                            palette = ImageLoader.load("/lrud.p");
                            pix = ImageLoader.load("/lrud.d");
                            arrowImages[0] = ImageLoader.buildImage(9, 9, 4, pix, palette, 0, 0, 0, 0);
                            arrowImages[1] = ImageLoader.buildImage(9, 9, 4, pix, palette, 0, 2, 0, 0);
                        }
                    } else if(target == 93) {
                        try {
                            // Success is signalled by "true" in serverRecords[0][0]. Returned
                            // names of "-" are shown as "Player", and the local score is cleared
                            // and saved with the returned table. Otherwise the message in [0][1]
                            // is kept and row 1 is zeroed.
                            serverRecords = serverClient.submit(scores.score, scores.recordCount);
                            if(serverRecords[0][0].equals("true")) {
                                hasServerError = false;
                                for(int i = 0; i < scores.recordCount; i++) {
                                    if(serverRecords[2 + i][0].equals("-")) {
                                        serverRecords[2 + i][0] = "Player";
                                    }
                                }
                                scores.score = 0;
                                scores.saveScore(scores.highScores[1], serverRecords);
                            } else {
                                hasServerError = true;
                                serverMessage = serverRecords[0][1];
                                serverRecords[1][0] = "0";
                                serverRecords[1][1] = "0";
                            }
                        } catch(Exception e) {
                            // Any exception from the exchange shows a fixed connection message on
                            // the score screen.
                            hasServerError = true;
                            serverMessage = "Connection error...";
                        }
                        // A submission always ends on the score screen.
                        target = 50;
                    } else if(target == 94) {
                        try {
                            // Screen 94 only reports the reply: it is an error unless the first
                            // flag is "true", and the message comes from [0][1] either way.
                            String[][] reply = serverClient.submit(midlet.score, midlet.playerName);
                            hasServerError = true;
                            serverMessage = reply[0][1];
                            if("true".equals(reply[0][0])) {
                                hasServerError = false;
                            }
                        } catch(Exception e) {
                            hasServerError = true;
                            serverMessage = "Connection error...";
                        }
                    }
                } catch(Exception e) {
                    System.out.println(".." + e.getMessage());
                }
                // Runs on the worker thread, so screen setup can overlap the timer tick.
                setScreen(target);
            }
        }.start();
    }

    /**
     * Locks input and starts a transition whose phase is the target screen; when it finishes, the
     * timer calls loadScreen with that screen.
     */
    public final void startTransition(int i)
    {
        inputEnabled = false;
        transition.start(0, 0, 128, 128, 8, i, 10, 1);
    }

    /**
     * Only one sound plays at a time, because ids 0 to 4 are all stopped before playing.
     */
    public static void playSound(int id)
    {
        stopSounds();
        sound.play(id, 80, 1);
    }

    public static void stopSounds()
    {
        for(int i = 0; i < 5; i++)
            sound.stop(i);
    }

    /**
     * Flips sound and the label at menu index 3. Turning sound on while on the menu also restarts
     * sound 0. Any exception is ignored.
     */
    private void toggleSound()
    {
        try {
            if(sound.enabled)
            {
                stopSounds();
                sound.enabled = false;
                menuItems[3] = "Sound Off";
            } else
            {
                sound.enabled = true;
                menuItems[3] = "Sound On";
                if(screenId == 12)
                    playSound(0);
            }
        }
        catch(Exception e) { }
    }

    /**
     * Final setup for a screen once its assets are loaded. Screen 11 initialises sound, the random
     * generator and title art, then hands the display to midlet.canvas.
     */
    public final void setScreen(int screen)
    {
        // A fight starts from a reset game, with sound 1.
        if(screen == 90) {
            resetGame();
            playSound(1);
        }
        else if(screen == 11) {
            midlet.arena.repaint();
            sound = new SoundManager();
            midlet.arena.repaint();
            try
            {
                Thread.sleep(30L);
            }
            catch(Exception e) { }
            try
            {
                Thread.sleep(30L);
            }
            catch(Exception e) { }
            midlet.arena.repaint();
            try {
                midlet.arena.repaint();
                midlet.arena.repaint();
                random = new Random(System.currentTimeMillis());
                midlet.arena.repaint();
                if(titleImage == null)
                    titleImage = Image.createImage("/main.png");
                if(sideImages == null)
                {
                    sideImages = new Image[4];
                    palette = ImageLoader.load("/side.p");
                    pix = ImageLoader.load("/side.d");
                    for(int i = 0; i < 4; i++)
                        sideImages[i] = ImageLoader.buildImage(16, 26, 7, pix, palette, 0, i * 2, 0, 0);
                }
                midlet.arena.repaint();
                if(arrowImages == null)
                {
                    arrowImages = new Image[2];
                    palette = ImageLoader.load("/lrud.p");
                    pix = ImageLoader.load("/lrud.d");
                    arrowImages[0] = ImageLoader.buildImage(9, 9, 4, pix, palette, 0, 0, 0, 0);
                    arrowImages[1] = ImageLoader.buildImage(9, 9, 4, pix, palette, 0, 2, 0, 0);
                }
                midlet.arena.repaint();
                midlet.arena.repaint();
                // Four lines per character in character order: lines (n - 1) * 4 to (n - 1) * 4 +
                // 3 belong to character n and appear in the fight intro.
                characterQuotes = new String[] {
                    "You dare", "to awaken", "the ancient", "disruption?", "Feel the", "fury of",
                    "Amazon!", " ", "I'll shock", "you to", "death!", " ", "The Demon",
                    "Hand rules", "all!", " ", "I call upon", "the Rains", "of Force to", "smite!"
                };
                midlet.arena.repaint();
            } catch(Exception e) {
                System.out.println("Init MAIN1 Images Error !");
                errorText += e.getMessage() + ">>";
            }
            sideImages[0].getWidth();
            try
            {
                Thread.sleep(30L);
            }
            catch(Exception e) { }

            leftCharacter = 0;
            rightCharacter = 0;
            frameCounter = 0;

            midlet.display.setCurrent(midlet.canvas);
            midlet.arena.timer = null;
            midlet.arena = null;
            playSound(0);
        } else if(screen == 12) { // main menu
            System.out.println("main2 --- 1");
            // The menu texts are created on the first visit only, so the Sound On or Off label set
            // by toggleSound survives later visits; later visits also replay sound 0.
            if(menuItems == null)
            {
                menuItems = new String[] { "Exhibition", "Tournament", "High Score", "Sound On", "Help", "About", "Exit" };
            }
            else {
                playSound(0);
            }
            System.out.println("main2 --- 2");
            // A value of 2 leaves the timer's menu countdown idle.
            menuTimer = 2;
            tournamentMode = false;
            frameCounter = 0;
        } else if(screen == 42 || screen == 41 || screen == 50) {
            if(screen != 50) // high score screen has no text
                loadScreenText(screen);
            try
            {
                // These screens always rebuild the banner from the silver art, with arguments 6
                // and 2.
                bannerImages = null;
                if(bannerImages == null)
                {
                    bannerImages = new Image[2];
                    palette = ImageLoader.load("/silver.p");
                    pix = ImageLoader.load("/silver.d");
                    bannerImages[0] = ImageLoader.buildImage(64, 35, 9, pix, palette, 0, 6, 0, 0);
                    bannerImages[1] = ImageLoader.buildImage(64, 35, 9, pix, palette, 0, 2, 0, 0);
                }
                if(arrowImages == null)
                {
                    arrowImages = new Image[2];
                    palette = ImageLoader.load("/lrud.p");
                    pix = ImageLoader.load("/lrud.d");
                    arrowImages[0] = ImageLoader.buildImage(9, 9, 4, pix, palette, 0, 0, 0, 0);
                    arrowImages[1] = ImageLoader.buildImage(9, 9, 4, pix, palette, 0, 2, 0, 0);
                }
            }
            catch(Exception e) { }
            scrollPos = 0;
            frameCounter = 0;
        } else if(screen == 70) // select
        {
            // drawCharacterSelect lowers the frame 9 pixels per paint: -86, -77, ... up to 4,
            // which is clamped to 0 after ten steps.
            frameOffsetY = -86;
            // Portraits are placed with portraitY[i / 2], which gives y 60 for portraits 0 and 1
            // and y 81 for portraits 2 to 4.
            portraitX = new int[] { 45, 83, 24, 64, 104 };
            portraitY = new int[] { 60, 81, 81 };
            selected = 0;
        } else if(screen == 20) {
            try {
                if(logoImage == null)
                    logoImage = Image.createImage("/CompanyLogo2.png");
            } catch(Exception e) { }
            frameCounter = 0;
        }

        // Every screen but 11 starts the reveal, phase 0, whose end re-enables input.
        if(screen != 11)
            transition.start(0, 0, 128, 128, 8, 0, transition.suspendedFrames, 1);
        // screenId changes only after setup, so paint and the key handlers see the new screen with
        // its data ready.
        screenId = screen;

        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Drops the fighters' images, every cached image array and aboutLines so the collector can
     * reclaim them; the loaders rebuild whichever arrays are null. Exceptions are ignored.
     */
    public final void releaseImages()
    {
        try
        {
            if(leftFighter != null)
                leftFighter.releaseImages();
            if(rightFighter != null)
                rightFighter.releaseImages();
            if(titleImage != null)
                titleImage = null;
            if(arrowImages != null)
            {
                for(int i = 0; i < 2; i++)
                    if(arrowImages[i] != null)
                        arrowImages[i] = null;
                arrowImages = null;
            }
            if(aboutLines != null)
                aboutLines = null;
            if(frameImages != null)
            {
                for(int i = 0; i < 2; i++)
                    if(frameImages[i] != null)
                        frameImages[i] = null;
                frameImages = null;
            }
            if(selectorImages != null)
            {
                for(int i = 0; i < 2; i++)
                    if(selectorImages[i] != null)
                        selectorImages[i] = null;
                selectorImages = null;
            }
            if(bgTopImages != null)
            {
                for(int i = 0; i < 2; i++)
                    if(bgTopImages[i] != null)
                        bgTopImages[i] = null;
                bgTopImages = null;
            }
            if(bgBottomImages != null)
            {
                for(int i = 0; i < 2; i++)
                    if(bgBottomImages[i] != null)
                        bgBottomImages[i] = null;
                bgBottomImages = null;
            }
            if(sideImages != null)
            {
                for(int i = 0; i < 2; i++)
                    sideImages[i] = null;
                sideImages = null;
            }
            if(silverImages != null)
            {
                for(int i = 0; i < 2; i++)
                    if(silverImages[i] != null)
                        silverImages[i] = null;
                silverImages = null;
            }
            if(bannerImages != null)
            {
                for(int i = 0; i < 2; i++)
                    if(bannerImages[i] != null)
                        bannerImages[i] = null;
                bannerImages = null;
            }
            if(portraits != null)
            {
                for(int i = 0; i < 5; i++)
                    if(portraits[i] != null)
                        portraits[i] = null;
                portraits = null;
            }
            if(logoImage != null) {
                logoImage = null;
            }
        }
        catch(Exception e) { }
        System.gc();
    }

    /**
     * Three nested fills shade each bar. The left bar grows leftward from x 55 and the right bar
     * rightward from x 74, each 0 to 50 pixels wide.
     */
    private static void drawHealthBars()
    {
        bufferGraphics.setColor(250, 80, 0);
        bufferGraphics.fillRect(55 - p1Hp, 4, p1Hp, 5);
        bufferGraphics.fillRect(74, 4, p2Hp, 5);
        bufferGraphics.setColor(0xEC, 2, 4);
        bufferGraphics.fillRect(55 - p1Hp, 5, p1Hp, 3);
        bufferGraphics.fillRect(74, 5, p2Hp, 3);
        bufferGraphics.setColor(150, 0, 7);
        bufferGraphics.fillRect(55 - p1Hp, 6, p1Hp, 1);
        bufferGraphics.fillRect(74, 6, p2Hp, 1);
    }

    /**
     * The left meter grows right from x 20 and the right meter grows left from x 109 (128 - meter
     * - 19), each up to 35 pixels. Grey ticks sit at x 31, 43, 85 and 97. A full meter blinks,
     * because on two ticks of every four a black box covers it.
     */
    private static void drawEnergyBars()
    {
        bufferGraphics.setColor(10, 0x21, 0xEA);
        bufferGraphics.fillRect(20, 13, leftMeter, 5);
        bufferGraphics.fillRect(128 - rightMeter - 19, 13, rightMeter, 5);
        bufferGraphics.setColor(151, 142, 0xFF);
        bufferGraphics.fillRect(20, 14, leftMeter, 3);
        bufferGraphics.fillRect(128 - rightMeter - 19, 14, rightMeter, 3);
        bufferGraphics.setColor(196, 237, 0xFF);
        bufferGraphics.fillRect(20, 15, leftMeter, 1);
        bufferGraphics.fillRect(128 - rightMeter - 19, 15, rightMeter, 1);
        bufferGraphics.setColor(96, 96, 96);
        bufferGraphics.drawLine(31, 13, 31, 18);
        bufferGraphics.drawLine(43, 13, 43, 18);
        bufferGraphics.drawLine(85, 13, 85, 18);
        bufferGraphics.drawLine(97, 13, 97, 18);
        bufferGraphics.setColor(0, 0, 0);
        if(leftMeter == 35 && frameCounter % 4 > 1)
            bufferGraphics.fillRect(20, 13, 35, 5);
        if(rightMeter == 35 && frameCounter % 4 > 1)
            bufferGraphics.fillRect(74, 13, 35, 5);
    }

    /**
     * Draws the fight unless suspended: background with shake, HUD, fighters and effects, then
     * either the intro or the results overlay. The pause overlay and the striped wipe follow, and
     * they are drawn even while suspended.
     */
    private void drawFight()
    {
        if(!suspended)
        {
            if(frameCounter % animInterval == 0)
            {
                if(flash)
                    bufferGraphics.setColor(255, 0, 0);
                else
                    bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(0, 0, 128, 128);

                // With flash or bgMoving set only the fill remains, and flash is cleared after
                // that one frame.
                if(!bgMoving && !flash) {
                    bufferGraphics.drawImage(bgTopImages[0], bgOffset + shakeX, 25 + shakeY, Graphics.TOP | Graphics.LEFT);
                    bufferGraphics.drawImage(bgTopImages[1], bgOffset + 85 + shakeX, 25 + shakeY, Graphics.TOP | Graphics.LEFT);
                    bufferGraphics.drawImage(bgBottomImages[0], bgOffset + shakeX, 85 + 25 + 15 + shakeY - 30, Graphics.TOP | Graphics.LEFT);
                    bufferGraphics.drawImage(bgBottomImages[1], bgOffset + 85 + shakeX, 85 + 25 + 15 + shakeY - 30, Graphics.TOP | Graphics.LEFT);

                    // Shake decays while flipping sign, one step per painted frame: y runs 3, -3,
                    // 2, -2, 1, -1, 0 and x runs 2, -2, 1, -1, 0. Values outside these sequences
                    // stay unchanged.
                    if(shakeY != 0)
                    {
                        if(shakeY == 3)
                            shakeY = -3;
                        else if(shakeY == -3)
                            shakeY = 2;
                        else if(shakeY == 2)
                            shakeY = -2;
                        else if(shakeY == -2)
                            shakeY = 1;
                        else if(shakeY == 1)
                            shakeY = -1;
                        else if(shakeY == -1)
                            shakeY = 0;
                    }
                    if(shakeX != 0)
                    {
                        if(shakeX == 2)
                            shakeX = -2;
                        else if(shakeX == -2)
                            shakeX = 1;
                        else if(shakeX == 1)
                            shakeX = -1;
                        else if(shakeX == -1)
                            shakeX = 0;
                    }
                } else {
                    flash = false;
                }
            }

            bufferGraphics.setColor(245, 245, 245);
            bufferGraphics.drawRect(4, 3, 120, 6);
            bufferGraphics.drawRect(19, 12, 90, 6);
            bufferGraphics.drawRect(55, 3, 18, 15);
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.fillRect(56, 3, 17, 16);

            TextRenderer.drawText(String.valueOf(countdown), 65, 6, 2, 1);
            TextRenderer.drawText(characterNames[leftCharacter - 1], 3, 20, 2, 0);
            TextRenderer.drawText(characterNames[rightCharacter - 1], 125, 20, 2, 2);

            drawHealthBars();
            drawEnergyBars();
            if(playerWins > 0)
                TextRenderer.drawText(playerWins == 1 ? "v" : "vv", 1, 12, 1, 0);
            if(opponentWins > 0)
                TextRenderer.drawText(opponentWins == 1 ? "v" : "vv", 127, 12, 1, 2);
            // The fighter being hit is drawn first, so its attacker appears on top.
            if(leftFighter.isBeingHit)
            {
                leftFighter.draw(bufferGraphics);
                rightFighter.draw(bufferGraphics);
            } else
            {
                rightFighter.draw(bufferGraphics);
                leftFighter.draw(bufferGraphics);
            }
            leftFighter.drawEffect(bufferGraphics);
            rightFighter.drawEffect(bufferGraphics);
            if(!roundOver)
            {
                // Intro, frames 11 to 59. Black bars close in 6 pixels per frame to 30 at frame
                // 15. From 16 to 54 a letterbox shows each fighter's frame (left frames[6], right
                // frames[7]) clipped to 40 by 40, with its four quote lines. From 55 to 59 the
                // bars open 8 pixels per frame.
                if(!suspended && frameCounter > 10 && frameCounter < 60)
                {
                    bufferGraphics.setColor(0, 0, 0);
                    if(frameCounter <= 15)
                    {
                        bufferGraphics.fillRect(0, 0, 128, (frameCounter - 10) * 6);
                        bufferGraphics.fillRect(0, 128 - (frameCounter - 10) * 6, 128, (frameCounter - 10) * 6);
                    } else if(frameCounter < 55)
                    {
                        bufferGraphics.fillRect(0, 0, 128, 44);
                        bufferGraphics.fillRect(0, 86, 128, 42);
                        bufferGraphics.setClip(0, 2, 40, 40);
                        bufferGraphics.drawImage(leftFighter.frames[6], 0, 2, Graphics.TOP | Graphics.LEFT);
                        bufferGraphics.setClip(88, 88, 40, 40);
                        bufferGraphics.drawImage(rightFighter.frames[7], 128, 98, Graphics.TOP | Graphics.RIGHT);
                        bufferGraphics.setClip(0, 0, 128, 128);
                        TextRenderer.drawText(characterQuotes[(leftCharacter - 1) * 4], 45, 3, 1, 0);
                        TextRenderer.drawText(characterQuotes[(leftCharacter - 1) * 4 + 1], 45, 13, 1, 0);
                        TextRenderer.drawText(characterQuotes[(leftCharacter - 1) * 4 + 2], 45, 23, 1, 0);
                        TextRenderer.drawText(characterQuotes[(leftCharacter - 1) * 4 + 3], 45, 33, 1, 0);
                        TextRenderer.drawText(characterQuotes[(rightCharacter - 1) * 4], 15, 91, 1, 0);
                        TextRenderer.drawText(characterQuotes[(rightCharacter - 1) * 4 + 1], 15, 100, 1, 0);
                        TextRenderer.drawText(characterQuotes[(rightCharacter - 1) * 4 + 2], 15, 109, 1, 0);
                        TextRenderer.drawText(characterQuotes[(rightCharacter - 1) * 4 + 3], 15, 118, 1, 0);
                    } else
                    {
                        bufferGraphics.fillRect(0, 0, 128, (60 - frameCounter) * 8);
                        bufferGraphics.fillRect(0, 128 - (60 - frameCounter) * 8, 128, (60 - frameCounter) * 8);
                    }
                }
                // Frames 61 to 110. Round text x moves +10 per frame to 50 at 74, +1 per frame to
                // 60 at 84, then +11 per frame to 115 at 89. It resets to 0 at 90 and repeats that
                // path for "Fight" from 91 to 110.
                if(frameCounter > 60 && frameCounter <= 110 && !suspended)
                {
                    // scroll the "Round" / "Fight" text
                    if(frameCounter >= 70 && frameCounter < 75)
                        roundTextX += 10;
                    else
                    if(frameCounter >= 75 && frameCounter < 85)
                        roundTextX++;
                    else
                    if(frameCounter >= 85 && frameCounter < 90)
                        roundTextX += 11;
                    else
                    if(frameCounter == 90)
                        roundTextX = 0;
                    else
                    if(frameCounter > 90 && frameCounter <= 95)
                        roundTextX += 10;
                    else
                    if(frameCounter > 95 && frameCounter <= 105)
                        roundTextX++;
                    else
                    if(frameCounter > 105)
                        roundTextX += 11;
                    // Health starting at 1 runs 1, 3, ..., 69, 71, then becomes 70 on the next
                    // frame; both values meet 70 together, and filling stops.
                    if(hpFilling)
                    {
                        if(leftFighter.health <= maxHealth)
                            leftFighter.health += 2;
                        else
                        if(leftFighter.health > maxHealth)
                            leftFighter.health = maxHealth;
                        if(rightFighter.health <= maxHealth)
                            rightFighter.health += 2;
                        else
                        if(rightFighter.health > maxHealth)
                            rightFighter.health = maxHealth;
                        if(leftFighter.health == maxHealth && rightFighter.health == maxHealth)
                            hpFilling = false;
                    }
                    // Black band behind the text. A line grows 25 pixels per frame from 71 to 75,
                    // then opens vertically from 76 to 78, then holds at fontHeight + 4 pixels,
                    // then closes from 106 to 109. In the centred fill, - binds tighter than >>,
                    // so 128 - (fontHeight + 4) >> 1 is (128 - fontHeight - 4) / 2.
                    if(frameCounter > 70 && frameCounter < 110) {
                        bufferGraphics.setColor(0, 0, 0);
                        if(frameCounter <= 75)
                            bufferGraphics.fillRect(0, 64, (frameCounter - 70) * 25, 2);
                        else if(frameCounter > 75 && frameCounter < 79)
                            bufferGraphics.fillRect(0, 64 - (TextRenderer.fontHeight + 4) / 6 * (frameCounter - 75), 128, (TextRenderer.fontHeight + 4) / 3 * (frameCounter - 75));
                        else if(frameCounter > 105)
                            bufferGraphics.fillRect(0, 64 - (TextRenderer.fontHeight + 4) / 6 * (110 - frameCounter), 128, (TextRenderer.fontHeight + 4) / 3 * (110 - frameCounter));
                        else
                            bufferGraphics.fillRect(0, 128 - (TextRenderer.fontHeight + 4) >> 1, 128, TextRenderer.fontHeight + 4);
                    }
                    // With the same precedence, the y here is (128 - fontHeight) / 2, which
                    // centres the text vertically.
                    if(frameCounter >= 70 && frameCounter < 90)
                        TextRenderer.drawText("Round " + roundCount, roundTextX, 128 - TextRenderer.fontHeight >> 1, 3, 1);
                    if(frameCounter > 90)
                        TextRenderer.drawText("Fight", roundTextX, 128 - TextRenderer.fontHeight >> 1, 3, 1);
                }
            } else
            {
                // Results overlay driven by endTimer. A line grows from 0 to 5 and a band opens
                // from 6 to 19 behind "You Win" or "You Lose". From 20 to 50 a 60-pixel box holds
                // the score lines, which appear after 25, 30, 35 and 40, and after 50 the box
                // closes.
                bufferGraphics.setColor(0, 0, 0);
                if(endTimer <= 5)
                    bufferGraphics.fillRect(0, 64, endTimer * 25, 2);
                else if(endTimer > 5 && endTimer < 20)
                    bufferGraphics.fillRect(0, 64 - (TextRenderer.fontHeight + 4) / 6 * (endTimer - 5), 128, (TextRenderer.fontHeight + 4) / 3 * (endTimer - 5));
                else
                if(endTimer > 50)
                    bufferGraphics.fillRect(0, 64 - (TextRenderer.fontHeight + 4) / 6 * (60 - endTimer), 128, (TextRenderer.fontHeight + 4) / 3 * (60 - endTimer));
                else
                    bufferGraphics.fillRect(0, 34, 128, 60);
                if(endTimer < 20 && endTimer > 1)
                    TextRenderer.drawText(playerWon ? "You Win" : "You Lose", 64, 128 - TextRenderer.fontWidth >> 1, 3, 1);
                else
                {
                    if(endTimer > 25)
                    {
                        TextRenderer.drawText("Time :", 10, 38, 1, 0);
                        TextRenderer.drawText(String.valueOf(roundStats[0]), 118, 38, 1, 2);
                    }
                    if(endTimer > 30)
                    {
                        TextRenderer.drawText("Life :", 10, 53, 1, 0);
                        TextRenderer.drawText(String.valueOf(roundStats[1]), 118, 53, 1, 2);
                    }
                    if(endTimer > 35)
                    {
                        TextRenderer.drawText("Perfect :", 10, 68, 1, 0);
                        TextRenderer.drawText(String.valueOf(roundStats[2]), 118, 68, 1, 2);
                    }
                    if(endTimer > 40)
                    {
                        TextRenderer.drawText("Total :", 10, 83, 1, 0);
                        TextRenderer.drawText(String.valueOf(totalScore), 118, 83, 1, 2);
                    }
                }
            }
            // While not paused, the "?" marker rises by 0, 0, 1, 1, 2, 2 pixels over each six
            // frames.
            if(pauseSelection == 0)
                TextRenderer.drawText("?", 3, 117 - frameCounter % 6 / 2, 2, 0);
        }
        // Below pauseFrames 8 the wipe is drawn at that step; from 8 up the full pause screen
        // shows both fighters' frames and a blinking "Pause". Counting down to 0 after a resume
        // clears paused.
        if(paused)
        {
            bufferGraphics.setColor(0, 0, 0);
            if(suspended)
                pauseFrames++;
            else
            if(!suspended && pauseFrames > 0)
            {
                pauseFrames--;
                if(pauseFrames <= 0)
                    paused = false;
            }
            if(pauseFrames >= 8)
            {
                bufferGraphics.fillRect(0, 0, 128, 128);
                if(pauseFrames % 6 > 3)
                    TextRenderer.drawText("Pause", 64, 20, 3, 1);
                bufferGraphics.drawImage(leftFighter.frames[6], 0, 50, Graphics.TOP | Graphics.LEFT);
                bufferGraphics.drawImage(rightFighter.frames[7], 128, 50, Graphics.TOP | Graphics.RIGHT);
                TextRenderer.drawText("VS", 64, 65, 3, 1);
                if(pauseSelection == 1)
                {
                    TextRenderer.drawText("*Resume", 3, 118, 1, 0);
                    TextRenderer.drawText("Exit#", 125, 118, 1, 2);
                } else
                if(pauseSelection == 2)
                    TextRenderer.drawText("Resume#", 3, 118, 1, 0);
            } else
            {
                drawWipe(pauseFrames);
            }
        }
        // The test uses slideDelta before the post-increment or post-decrement, and drawWipe
        // receives the changed value.
        if(slideMode ? slideDelta++ < 8 : slideDelta-- > 0)
            drawWipe(slideDelta);
    }

    /**
     * Comb wipe over 32 stripes of lineHeight: even stripes fill from the left and odd ones from
     * the right, each step * (128 / (8 - step)) pixels wide. Step 1 gives 18 pixels, step 2 gives
     * 42, and step 4 or more covers the full width.
     */
    private void drawWipe(int step)
    {
        slideWidth = 128 / (8 - step);
        for(int i = 0; i < 32; i++)
        {
            if(i % 2 == 0)
                bufferGraphics.fillRect(0, i * lineHeight, step * slideWidth, lineHeight);
            else
                bufferGraphics.fillRect(128 - step * slideWidth, i * lineHeight, step * slideWidth, lineHeight);
        }
    }

    /**
     * Screen 11 blinks "Press Any Key" five ticks on and five off. Screen 12 shows the current
     * menu item in a centred panel that widens by 2 * bobOffset.
     */
    private void drawTitle()
    {
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, 128, 20);
        bufferGraphics.drawImage(titleImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
        if(screenId == 11)
        {
            if(frameCounter % 10 < 5)
                TextRenderer.drawText("Press Any Key", 64, 64, 1, 1);
        } else
        {
            if(frameCounter % 8 / 2 == 0)
                bobOffset = 0;
            else
            if(frameCounter % 8 / 2 == 2)
                bobOffset = 2;
            else
            if(frameCounter % 8 / 2 == 1 || frameCounter % 8 / 2 == 3)
                bobOffset = 1;
            textWidth = TextRenderer.measure(menuItems[menuIndex], 2);
            drawPanelFrame((128 - textWidth >> 1) - bobOffset, 92, textWidth + bobOffset * 2);
            TextRenderer.drawTextClip(menuItems[menuIndex], 64, 100, 2, 1, 64 - textWidth, 95, textWidth * 2, 116);
        }
    }

    /**
     * The bar is as tall as the side art. sideImages[0] ends at x and sideImages[1] starts at x +
     * width, so the caps sit just outside the bar.
     */
    private void drawPanelFrame(int x, int y, int width)
    {
        drawBeveledBar(x, y, width, sideImages[0].getHeight() - 1);
        bufferGraphics.drawImage(sideImages[0], x, y, Graphics.TOP | Graphics.RIGHT);
        bufferGraphics.drawImage(sideImages[1], x + width, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Black base one pixel taller than height, with coloured lines mirrored from top and bottom at
     * offsets 1, 2, 4, 6 and 8.
     */
    private static void drawBeveledBar(int x, int y, int width, int height)
    {
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(x, y, width, height + 1);
        bufferGraphics.setColor(161, 162, 169);
        bufferGraphics.fillRect(x, y + 1, width, 1);
        bufferGraphics.fillRect(x, y + (height - 1), width, 1);
        bufferGraphics.setColor(0, 167, 214);
        bufferGraphics.fillRect(x, y + 2, width, 1);
        bufferGraphics.fillRect(x, y + (height - 2), width, 1);
        bufferGraphics.setColor(98, 101, 113);
        bufferGraphics.fillRect(x, y + 4, width, 1);
        bufferGraphics.fillRect(x, y + (height - 4), width, 1);
        bufferGraphics.fillRect(x, y + 8, width, 1);
        bufferGraphics.fillRect(x, y + (height - 8), width, 1);
        bufferGraphics.setColor(201, 202, 205);
        bufferGraphics.fillRect(x, y + 6, width, 1);
        bufferGraphics.fillRect(x, y + (height - 6), width, 1);
    }

    /**
     * The header is hidden while a transition runs (inputEnabled false). Both scores blink on two
     * ticks of every four, with highScores[0] shown as the highest score and highScores[1] as the
     * player's.
     */
    private void drawHighScores() {
        drawGradient(bufferGraphics, 0, 25, 128, 103, 40, 0, "0|0|0|255|50|0|&");
        if(bannerImages != null) {
            // The banner halves meet at x 64, with image 0 ending there and image 1 starting
            // there.
            bufferGraphics.drawImage(bannerImages[0], 64, 0, Graphics.TOP | Graphics.RIGHT);
            bufferGraphics.drawImage(bannerImages[1], 64, 0, Graphics.TOP | Graphics.LEFT);
        }
        if(frameCounter % 8 / 2 == 0)
            bobOffset = 0;
        else
        if(frameCounter % 8 / 2 == 2)
            bobOffset = 2;
        else
        if(frameCounter % 8 / 2 == 1 || frameCounter % 8 / 2 == 3)
            bobOffset = 1;

        if(inputEnabled) {
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.fillRect(0, 6, 128, TextRenderer.fontHeight + 4);
            TextRenderer.drawText("HALL OF FAME", 64, 8, 3, 1);
        }
        TextRenderer.drawText("Highest Score", 64, 44, 2, 1);
        TextRenderer.drawText("Your Score", 64, 79, 2, 1);
        if(frameCounter % 4 > 1) {
            TextRenderer.drawText(String.valueOf(scores.highScores[0]), 64, 59, 1, 1);
            TextRenderer.drawText(String.valueOf(scores.highScores[1]), 64, 94, 1, 1);
        }
        TextRenderer.drawText("*Submit", 3, 115, 1, 0);
        TextRenderer.drawText("Back", 125, 115, 1, 2);
    }

    /**
     * Draws a server message centred from y 41 at 11 pixels per line, breaking each line at the
     * last space within 20 characters of its start. The email application property follows 16
     * pixels below, split into extra lines when it is longer than 20 characters; if it cannot be
     * read it counts as empty.
     */
    private static void drawWrappedText(String text)
    {
        int textLen = text.length();
        int y = 41;
        String emailAddress;
        int emailLen;
        try
        {
            emailAddress = midlet.getAppProperty("email");
            emailLen = emailAddress.length();
        } catch(Exception e) {
            emailAddress = "";
            emailLen = 0;
        }
        try
        {
            int startIndex = 0;
            int endIndex = 0;
            int startEmail = 0;

            // wrap at about 20 characters per line, then show the e-mail property below the text
            while(startIndex < textLen)
            {
                if(startIndex + 20 < textLen)
                {
                    // If no space follows startIndex within the window, lastIndexOf returns an
                    // earlier index and substring throws, and the catch below ends the drawing.
                    endIndex = text.lastIndexOf(' ', startIndex + 20);
                    TextRenderer.drawText(text.substring(startIndex, endIndex), 64, y, 1, 1);
                    startIndex = endIndex + 1;
                }
                else {
                    TextRenderer.drawText(text.substring(startIndex), 64, y, 1, 1);
                    startIndex = textLen;
                    y += 16;
                    if(emailLen > 20)
                    {
                        endIndex = emailAddress.lastIndexOf(' ');
                        if(emailLen - endIndex > 20)
                        {
                            TextRenderer.drawText(emailAddress.substring(startEmail, endIndex), 64, y, 1, 1);
                            startEmail = endIndex + 1;
                            endIndex = emailAddress.lastIndexOf('@');
                            y += 11;
                        }
                        TextRenderer.drawText(emailAddress.substring(startEmail, endIndex), 64, y, 1, 1);
                        y += 11;
                        emailAddress = emailAddress.substring(endIndex);
                    }
                    TextRenderer.drawText(emailAddress, 64, y, 1, 1);
                }
                y += 11;
            }
            bufferGraphics.setClip(0, 0, 128, 128);
        }
        catch(Exception e) { }
    }

    // spec is "r|g|b|r|g|b|": start colour followed by end colour
    private void drawGradient(Graphics g, int x, int y, int width, int height, int numColors, int orientation, String spec)
    {
        // Parses six numbers, each ended by '|', and ignores the rest. Steps are numColors / 2 for
        // orientation 0, else numColors, and each channel moves by (end - start) / steps per step.
        // Orientation 0 fills nested rectangles that shrink by stripeHeight at top and bottom;
        // other values stack stripes downward.
        String digits = "";
        int colorStart[] = new int[6];
        int colorStep[] = new int[3];
        int colorCnt = 0;
        int offset = 0;
        int charCnt = 0;
        // Example: "0|0|0|255|50|0|&" with 40 colours and orientation 0 gives 20 steps of (12, 2,
        // 0). With height 103, stripeHeight is 103 / 40 + 2 / 40 = 2, so the last fill sits at
        // offset 38, is 27 pixels tall and has colour (228, 38, 0).
        while(colorCnt != 6)
        {
            if(spec.charAt(charCnt) == '|')
            {
                if(colorCnt >= 3)
                    colorStep[colorCnt - 3] = (Short.parseShort(digits) - colorStart[colorCnt - 3]) / (orientation == 0 ? numColors / 2 : numColors);
                else
                    colorStart[colorCnt] = Short.parseShort(digits);
                digits = "";
                colorCnt++;
            } else
            {
                digits += spec.charAt(charCnt);
            }
            charCnt++;
        }

        int stripeHeight;
        if(orientation == 0)
            stripeHeight = height / numColors + height / numColors / numColors;
        else
            stripeHeight = height / numColors + (height % numColors > 0 ? 1 : 0);
        g.setClip(x, y, width, height);
        for(int n = 0; n < (orientation == 0 ? numColors / 2 : numColors); n++)
        {
            g.setColor(colorStart[0] + n * colorStep[0], colorStart[1] + n * colorStep[1], colorStart[2] + n * colorStep[2]);
            if(orientation == 0)
                bufferGraphics.fillRect(x, y + offset, width, height - offset * 2);
            else
                bufferGraphics.fillRect(x, y + offset, width, stripeHeight);
            offset += stripeHeight;
        }
        g.setClip(0, 0, 128, 128);
    }

    private void drawAbout()
    {
        drawGradient(bufferGraphics, 0, 25, 128, 103, 40, 0, "0|0|0|255|50|0|&");
        if(bannerImages != null) {
            bufferGraphics.drawImage(bannerImages[0], 64, 0, Graphics.TOP | Graphics.RIGHT);
            bufferGraphics.drawImage(bannerImages[1], 64, 0, Graphics.TOP | Graphics.LEFT);
        }
        if(frameCounter % 8 / 2 == 0)
            bobOffset = 0;
        else
        if(frameCounter % 8 / 2 == 2)
            bobOffset = 2;
        else
        if(frameCounter % 8 / 2 == 1 || frameCounter % 8 / 2 == 3)
            bobOffset = 1;

        if(inputEnabled) {
            bufferGraphics.setColor(0, 0, 0);
            bufferGraphics.fillRect(0, 6, 128, TextRenderer.fontHeight + 4);
            TextRenderer.drawText(screenId == 42 ? "ABOUT" : "HELP", 64, 8, 3, 1);
        }
        int end = -scrollPos / 11 + 6;
        if(end > aboutLines.length)
            end = aboutLines.length;
        for(int i = -scrollPos / 11; i < end; i++)
        {
            if(11 * i + scrollPos >= 0 && 11 * i + scrollPos <= 66)
            {
                if(i != 0 && aboutLines[i - 1].equals(""))
                    TextRenderer.drawText(aboutLines[i], 7, 38 + 11 * i + scrollPos - 1, 1, 0);
                else
                    TextRenderer.drawText(aboutLines[i], 10, 40 + 11 * i + scrollPos, 1, 0);
            }
        }

        if(5 - scrollPos / 11 < aboutLines.length - 1)
            bufferGraphics.drawImage(arrowImages[0], 60, 117 - frameCounter % 3, Graphics.TOP | Graphics.LEFT);
        else
        if(scrollPos < 0)
            bufferGraphics.drawImage(arrowImages[1], 60, 117 - frameCounter % 3, Graphics.TOP | Graphics.LEFT);
        TextRenderer.drawText("Back#", 125, 118, 1, 2);
    }

    /**
     * The background is 17 overlapping stripes from y 50: red rises 13 per stripe from 47 to 255,
     * and green rises 4 per stripe, capped at 50. Portraits, the blinking selector and the name
     * appear only after frame 12 while input is enabled.
     */
    private void drawCharacterSelect()
    {
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, 128, 128);

        int top = 0;
        int bottom = 34;
        for(int i = 0; i < 17; i++)
        {
            top += 4;
            if(top >= 50)
                top = 50;
            bottom += 13;
            bufferGraphics.setColor(bottom, top, 0);
            bufferGraphics.fillRect(0, 50 + (i * 10) - i, 128, 10 + i);
        }

        if(silverImages != null)
        {
            bufferGraphics.drawImage(silverImages[0], 64, 0, Graphics.TOP | Graphics.RIGHT);
            bufferGraphics.drawImage(silverImages[1], 64, 0, Graphics.TOP | Graphics.LEFT);
        }

        if(bannerImages != null) {
            bufferGraphics.drawImage(bannerImages[0], 64, 93, Graphics.TOP | Graphics.RIGHT);
            bufferGraphics.drawImage(bannerImages[1], 64, 93, Graphics.TOP | Graphics.LEFT);
        }

        if(frameCounter < 10 && inputEnabled)
        {
            if(frameOffsetY < 0) {
                frameOffsetY += 9;
            }
        }
        if(frameImages != null)
        {
            bufferGraphics.drawImage(frameImages[0], 64, frameOffsetY + 12, Graphics.TOP | Graphics.RIGHT);
            bufferGraphics.drawImage(frameImages[1], 62, frameOffsetY + 12, Graphics.TOP | Graphics.LEFT);
        }

        if(frameOffsetY > 0) {
            frameOffsetY = 0;
        }

        if(frameCounter > 12 && inputEnabled) {
            for(int i = 0; i < 5; i++)
                bufferGraphics.drawImage(portraits[i], portraitX[i], portraitY[i / 2], Graphics.BOTTOM | Graphics.HCENTER);
            if(selectorImages != null)
            {
                for(int i = 0; i < 5; i++)
                    if(i == selected && frameCounter % 6 > 2)
                    {
                        bufferGraphics.drawImage(selectorImages[0], portraitX[i] - 1, portraitY[i / 2] + 8, Graphics.BOTTOM | Graphics.RIGHT);
                        bufferGraphics.drawImage(selectorImages[1], portraitX[i] - 1, portraitY[i / 2] + 8, Graphics.BOTTOM | Graphics.LEFT);
                    }
            }
            TextRenderer.drawText(characterNames[selected], 64, 103, 2, 1);
        }

        TextRenderer.drawText("*Select", 3, 118, 1, 0);
        TextRenderer.drawText("Back#", 125, 118, 1, 2);
    }

    /**
     * Errors go through the wrapping drawer, and a success message is a single centred line.
     */
    private void drawMessage() {
        if(hasServerError) {
            drawWrappedText(serverMessage);
            return;
        }
        TextRenderer.drawText(serverMessage, 64, 59, 1, 1);
    }

    /**
     * The dots cycle ".", "..", "..." as frameCounter % 3 runs 0, 1, 2.
     */
    private void drawLoading()
    {
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, 128, 128);
        if(screenId == 31) {
            bufferGraphics.setColor(255, 255, 0);
            bufferGraphics.drawString("Loading", 64, 64, Graphics.TOP | Graphics.HCENTER);
            bufferGraphics.drawString(" " + (frameCounter % 3 != 0 ? frameCounter % 3 != 1 ? "..." : ".." : "."), 86, 64, Graphics.TOP | Graphics.LEFT);
        }
        if(screenId == 33) {
            TextRenderer.drawText("Connecting", 64, 64, 1, 1);
            TextRenderer.drawText(" " + (frameCounter % 3 != 0 ? frameCounter % 3 != 1 ? "..." : ".." : "."), 94, 64, 1, 0);
        }
    }

    /**
     * Centres the logo on a white screen.
     */
    private static void drawLogo()
    {
        bufferGraphics.setColor(0xff, 0xff, 0xff);
        bufferGraphics.fillRect(0, 0, 128, 128);
        bufferGraphics.drawImage(logoImage, 64, 64 - logoImage.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * On screen 11 any key opens the menu. On 12, select keys act on menuIndex: 0 exhibition, 1
     * tournament, 2 scores, 3 sound, 4 help, 5 about, and anything else exits through screen 20.
     * Direction keys move with wrap-around and lock input until the menu countdown ends; other
     * keys are ignored.
     */
    private void handleMenuKey(int key)
    {
        // getGameAction throws IllegalArgumentException for an invalid key code, so the soft-key
        // codes -6 and -7 skip it.
        int action = key != -6 && key != -7 ? getGameAction(key) : 0;
        if(screenId == 11)
        {
            startTransition(12);
            return;
        }
        // FIRE, key 5, the left soft key or '*' selects the item.
        if(action == FIRE || key == KEY_NUM5 || key == -6 || key == KEY_STAR)
        {
            if(menuIndex == 0) {
                tournamentMode = false;
                startTransition(70);
            } else
            if(menuIndex == 1) {
                tournamentMode = true;
                startTransition(70);
            } else
            if(menuIndex == 2) {
                startTransition(50); // score
            }
            else if(menuIndex == 3) {
                toggleSound();
                repaint();
            } else if(menuIndex == 4) {
                startTransition(41); // help
            }
            else if(menuIndex == 5) {
                startTransition(42); // about
            }
            else {
                startTransition(20);
            }
            return;
        }
        if(action == LEFT || key == KEY_NUM4 || action == UP || key == KEY_NUM2)
        {
            menuIndex--;
            if(menuIndex < 0) {
                menuIndex = (byte)(menuItems.length - 1);
            }
        } else
        if(action == RIGHT || key == KEY_NUM6 || action == DOWN || key == KEY_NUM8) {
            menuIndex++;
            if(menuIndex > menuItems.length - 1) {
                menuIndex = 0;
            }
        } else {
            return;
        }
        menuTimer = 8;
        inputEnabled = false;
        repaint();
        serviceRepaints();
    }

    private void handleScoreKey(int key)
    {
        int action = 0;
        try
        {
            action = getGameAction(key);
        }
        catch(Exception e) { }
        if(hasServerError) {
            hasServerError = false;
            serverRecords = scores.records;
            return;
        }
        // Only the right soft key or '#' leaves the score screen. The first key after a server
        // error only clears the error and restores local records. The left soft key or '*' submits
        // the score; FIRE or '5' asks for a name to send with it.
        if(key == -7 || key == KEY_POUND)
            loadScreen(12);
        else if(key == -6 || key == KEY_STAR)
            loadScreen(93);
        else if(action == FIRE || key == KEY_NUM5)
            midlet.askName();
    }

    private void handleAboutKey(int key)
    {
        if(key == -7 || key == KEY_POUND)
            startTransition(12);
        else {
            int action = key != -6 && key != -7 ? getGameAction(key) : 0;
            if(action == DOWN || key == KEY_NUM8)
            {
                if(6 - scrollPos / 11 < aboutLines.length)
                    scrollPos -= 55;
            } else
            if((action == UP || key == KEY_NUM2) && scrollPos < 0)
            {
                scrollPos += 55;
            }
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Keys are ignored until the frame has settled at frameOffsetY 0. Selecting sets
     * leftCharacter; an exhibition draws a random opponent, and a tournament starts against 1, or
     * 2 when the player is 1.
     */
    private void handleSelectKey(int key)
    {
        int action = 0;
        if(key != -6 && key != -7)
            action = getGameAction(key);
        if(frameOffsetY == 0)
        {
            if(key == -7 || key == KEY_POUND) // right soft key
            {
                startTransition(12); // to menu
            } else
            if(key == -6 || key == KEY_STAR || action == FIRE)
            {
                leftCharacter = selected + 1;
                if(!tournamentMode)
                {
                    int pick = 1 + Math.abs(random.nextInt() % 5);
                    // A clash is replaced by 1 + (pick + 1) % 5, which never equals pick: 1 gives
                    // 3, 2 gives 4, 3 gives 5, 4 gives 1 and 5 gives 2.
                    rightCharacter = pick == leftCharacter ? 1 + (pick + 1) % 5 : pick;
                } else {
                    rightCharacter = leftCharacter == 1 ? 2 : 1;
                }
                startTransition(90);
            } else if(action == LEFT || key == KEY_NUM4)
            {
                selected--;
                if(selected < 0)
                    selected = 4;
            } else if(action == RIGHT || key == KEY_NUM6)
            {
                selected++;
                if(selected > 4)
                    selected = 0;
            }
        }
    }

    /**
     * The left soft key or '*' pauses or resumes. The right soft key or '#' leaves only while
     * paused, saving the score in a tournament. Moves need a running round, no pause, frame 110 or
     * later and a cooldown of at most 3.
     */
    private void handleFightKey(int key)
    {
        if(key == -6 || key == KEY_STAR) // left soft key toggles pause
        {
            if(pauseSelection == 0)
            {
                pauseFrames = 0;
                suspended = true;
                pauseSelection = 1;
                paused = true;
            } else
            {
                suspended = false;
                pauseFrames = 8;
                pauseSelection = 0;
            }
            repaint();
            serviceRepaints();
        } else if(key == -7 || key == KEY_POUND) { // right soft key exits while paused
            if(pauseSelection > 0) {
                if(tournamentMode) {
                    scores.score = totalScore;
                    scores.saveScore(totalScore, serverRecords);
                }
                startTransition(12);
            }
        } else {
            if(!roundOver && pauseSelection == 0 && frameCounter >= 110 && cooldown <= 3)
            {
                int action = key != -6 && key != -7 ? getGameAction(key) : 0;
                // Moves start from idle on the ground, or with key 5 from state 9, which then
                // becomes 10. Keys 1 and 3 start state 9 with offset -5 or 5 and need cooldown 0,
                // and key 2 gives state 2. Key 0 needs a full meter for state 7, and key 8 needs
                // 11 meter for state 13; both are aimed through computeThrowX.
                if(leftFighter.state == 6 && leftFighter.posY == groundY || key == KEY_NUM5 && leftFighter.state == 9) {
                    if(holdCount == 0) {
                        holdCount = 1;
                    } else if(holdCount > 0) {
                        holdCount++;
                    }
                    keyWasReleased = false;
                    if(key == KEY_NUM1 && cooldown == 0) {
                        leftFighter.setState(9);
                        leftFighter.setOffset(-5, 0);
                    } else if(key == KEY_NUM5) {
                        leftFighter.setState(leftFighter.state == 9 ? 10 : 0);
                    } else if(key == KEY_NUM3 && cooldown == 0) {
                        leftFighter.setState(9);
                        leftFighter.setOffset(5, 0);
                    } else if(key == KEY_NUM2) {
                        leftFighter.setState(2);
                    } else if(key == KEY_NUM4 || action == LEFT) {
                        // Pressing away from an opponent in state 0, 10 or 7 gives state 1 instead
                        // of a step: facing 0 with key 4 or left, facing 1 with key 6 or right.
                        // Otherwise the fighter takes state 8 with a 6-pixel offset.
                        if((rightFighter.state == 0 || rightFighter.state == 10 || rightFighter.state == 7) && leftFighter.facing == 0)
                        {
                            leftFighter.setState(1);
                            leftFighter.lastFacing = leftFighter.facing;
                        } else {
                            leftFighter.setState(8);
                            leftFighter.setOffset(-6, 0);
                        }
                    } else if(key == KEY_NUM6 || action == RIGHT) {
                        if((rightFighter.state == 0 || rightFighter.state == 10 || rightFighter.state == 7) && leftFighter.facing == 1) {
                            leftFighter.setState(1);
                            leftFighter.meter++;
                            leftFighter.lastFacing = leftFighter.facing;
                        } else {
                            leftFighter.setState(8);
                            leftFighter.setOffset(6, 0);
                        }
                    } else if(key == KEY_NUM0) {
                        if(leftFighter.meter == 35) {
                            aiDistance = Math.abs(leftFighter.posX - rightFighter.posX);
                            leftFighter.setState(7);
                            throwTarget = computeThrowX(rightFighter.posX, leftFighter.posX, rightFighter.hitBox[0]);
                        }
                    } else if(key == KEY_NUM8) {
                        if(leftFighter.meter >= 11)
                        {
                            leftFighter.setState(13);
                            throwTarget = computeThrowX(rightFighter.posX, leftFighter.posX, rightFighter.hitBox[0]);
                        }
                    }
                } else
                {
                    // Outside idle only keys 7 and 9 act. From state 3 on the ground with lift 0
                    // they start state 12, unless the computer is in state 7 or 13.
                    if(leftFighter.state == 3 && rightFighter.state != 7 && rightFighter.state != 13 && leftFighter.posY == groundY && leftFighter.lift == 0 && (key == KEY_NUM7 || key == KEY_NUM9))
                        leftFighter.setState(12);
                }
            }
        }
    }

    /**
     * Returns the offset from fromX to targetX, pushed margin further in the same direction.
     * Example: (50, 30, 10) gives 30, and (10, 30, 10) gives -30.
     */
    private static int computeThrowX(int targetX, int fromX, int margin)
    {
        int offset = targetX - fromX;
        return offset >= 0 ? offset + margin : offset - margin;
    }

    private void handleFightRepeat(int key)
    {
        if(!roundOver && pauseSelection == 0 && frameCounter > 60 && key != -6 && key != -7)
            getGameAction(key);
    }

    private void handleKeyRelease(int key)
    {
        if(key != -6 && key != -7)
            getGameAction(key);
    }

    public final void run()
    {
    }
}
