/*
 * Models one of the two fighters on GameCanvas: its sprites, its state machine, its projectile and
 * its hit box. setState runs the one-time entry work of a state, such as damage, timers, offsets
 * and sounds. updateFrame runs once per tick: it starts from position plus offset, applies the
 * current state's frame script, rebuilds the hit box, scrolls the background for the left-side
 * fighter, moves any projectile and then stores the new position. Both methods read and write
 * shared GameCanvas statics and reach straight into the opponent to damage, grab, push or throw
 * it. A pose p is drawn as frames[p*2+facing], so loadImages must run before draw, and updateFrame
 * must run before collidesWith reads hitBox.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits posX, posY, offsetX, offsetY, width, height, minX, imageIndex, isHidden, screenWidth
 * and screenHeight, none of which are declared here. imageIndex is the pose being shown, and
 * offsetX/offsetY are the per-tick motion that updateFrame adds to the position.
 */
public final class Fighter extends PositionedFighter {
    /**
     * Holds two images per pose. loadImages fills slots p*2 and p*2+1 from the same pixel data
     * with a different source offset, and every draw picks frames[imageIndex*2+facing]. Slots 12
     * and 13 are 40 by 26; the others are 40 by 40.
     */
    public Image[] frames;
    /**
     * Two projectile images built from one sheet. Most draws choose one by facing; the scattered
     * effect of charType 5's special chooses by effectFrame instead.
     */
    public Image[] fireballFrames;
    /**
     * Shared by every Fighter. loadImages loads it once, and any releaseImages call clears it.
     * drawEffect treats it as a strip of 25-pixel cells.
     */
    public static Image effectSheet;
    /**
     * Position in frameTable[0] that the combo has been queued up to. Each setState(0) moves it on
     * by one, wrapping at the row length, and updateFrame only plays combo steps up to it.
     */
    public int frameIndex;
    /**
     * Top-left corner of the 25 by 25 hit spark drawn by drawEffect. For state 3 it comes from a
     * random spread around the body; for state 11 it sits below the body.
     */
    public int effectX;
    public int effectY;
    /**
     * Starts at 1 from resetState. setState(3) and setState(11) subtract from it and end the round
     * when it lands exactly on 0. The special moves in updateFrame subtract from the opponent's
     * value directly, without that check. The round-end handling treats 0 or less as the losing
     * side.
     */
    public int health;
    /**
     * Rises by one on each setState(0), is zeroed by state 7 and drops by 11 on state 13;
     * resetState clears it.
     */
    public int meter;
    /**
     * Eight ints from buildHitBox for the pose shown in the last updateFrame. It stays null until
     * the first updateFrame, so collidesWith needs at least one tick first.
     */
    public int[] hitBox;
    /**
     * Length of frameTable[state], refreshed only when setState actually changes the state.
     */
    public int frameCount;
    /**
     * Index into frameTable[state] of the next frame to show. The combo and special scripts key
     * their actions on it.
     */
    public int animStep;
    /**
     * Number of pixels the sprite is drawn above posY. Jumping steps of combos and specials raise
     * it, and landing steps clear it.
     */
    public int lift;
    /**
     * Compared with facing while blocking in state 1; a mismatch ends the block. No method here
     * assigns it.
     */
    public int lastFacing;
    /**
     * drawX/drawY locate the projectile or effect image. drawStepX is added to drawX each tick
     * while the projectile flies.
     */
    public int drawX;
    public int drawY;
    public int drawStepX;
    /**
     * Greater than zero while updateFrame moves and draw shows a projectile or effect. Move
     * scripts set it to 1; it returns to 0 when the move ends or when a flying projectile's drawX
     * leaves -30..128.
     */
    public int effectActive;
    /**
     * Slot 0 counts down the charType 1 burst. Slots 1-12 hold six x/y pairs for its pieces, which
     * all start at drawX/drawY and move apart each tick.
     */
    public int[] shardPositions;
    /**
     * Counts down the randomly placed effect images of charType 5's special. effectFrame
     * alternates between 0 and 1 alongside it to pick the image.
     */
    public int effectFrames;
    public int effectFrame;
    /**
     * At 0 the whole sprite is drawn. At 1 or 2 it is clipped to that many thirds of its height
     * during charType 5's state 2 move.
     */
    public int fadePhase;
    /**
     * Vertical shifts used by the idle (state 6) draw for the top and middle bands; updateBob
     * recomputes them on each such draw.
     */
    public int bobOffset;
    public int bobStep;
    /**
     * Selects the opponent: GameCanvas.rightFighter when true, GameCanvas.leftFighter otherwise.
     * It also gates background scrolling, which only the left-side fighter performs.
     */
    public boolean isLeftSide;
    /**
     * While true in state 9 or 10, y drops by 10 per tick until it passes jumpHeight; after that
     * the fighter falls.
     */
    public boolean isHovering;
    public boolean isBeingHit;
    /**
     * When false, state 3 neither drifts nor counts down. The fighter stays wherever the holding
     * opponent places it until that opponent sets this back to true.
     */
    public boolean isActive;
    /**
     * In state 3, makes the fighter slide 20 pixels per tick toward the edge behind it instead of
     * the normal stagger. It also suppresses the hit spark in drawEffect.
     */
    public boolean isThrown;
    /**
     * While true, draw shows an extra projectile image at drawX/drawY; only charType 5's state 13
     * move sets it.
     */
    public boolean isShooting;
    /**
     * Marks this fighter as held by the opponent's special. The opponent's state 7 script reads it
     * to decide whether to carry on or skip ahead, and clears it on release.
     */
    public boolean isGrabbed;
    /**
     * Row of frameTable in use, from 0 to 13. Change it only through setState so that frameCount,
     * animStep and the entry actions stay in step.
     */
    public int state;
    /**
     * Countdown shared by all states. Its meaning, and whether it ticks every frame or every
     * second frame, depend on the current branch of updateFrame.
     */
    public int stateTimer;
    /**
     * Either 0 or 1. It picks the image of each pose pair and mirrors the hit box when 1. It also
     * sets direction: forward steps such as 13 - facing*26 move toward larger x when facing is 0.
     */
    public int facing;
    /**
     * Runs from 1 to 5. It selects the frame table, hit boxes, move scripts and the spriteOffsets
     * row.
     */
    public int charType;
    /**
     * Rows indexed by state, whose entries are pose numbers; buildFrameTable rebuilds it whenever
     * charType is set.
     */
    public int[][] frameTable;
    /**
     * Six ints per charType: three pairs of clip y offset and height used by the idle draw.
     */
    public static int[] spriteOffsets;

    /**
     * The no-argument form sets only the bob and fade fields; frameTable stays null, so setState
     * would fail until a type is set.
     */
    public Fighter() {
        fadePhase = 0;
        bobOffset = 0;
        bobStep = 0;
        isHovering = false;
    }

    /**
     * setCharType runs before anything reads state, and resetState then sets health and meter.
     * setCharType also moves posY to GameCanvas.jumpHeight and enters state 9, so startY does not
     * survive construction.
     */
    public Fighter(int startX, int startY, int areaWidth, int areaHeight, int kind, boolean leftSide, int initialFacing, int type) {
        super(0, 1, 2, kind, startX, startY, -10, 0, 12, areaWidth + 10, areaHeight, 0);
        this.fadePhase = 0;
        this.bobOffset = 0;
        this.bobStep = 0;
        this.isHovering = false;
        this.isLeftSide = leftSide;
        this.setCharType(type);
        this.facing = initialFacing;
        // Thirteen slots: one countdown followed by six x/y pairs.
        if (this.shardPositions == null) {
            this.shardPositions = new int[13];
        }

        this.resetState();
        // 40 by 40 matches the sprite size. buildHitBox mirrors boxes against this width, and the
        // die draw offset assumes this height.
        super.width = 40;
        super.height = 40;
    }

    /**
     * Prepares the fighter for a new round. setCharType replaces the posY set here with
     * GameCanvas.jumpHeight and clears isHovering. In state 9, updateFrame then drops the fighter
     * 10 pixels per tick until it reaches groundY.
     */
    public final void reset(int newX, int newY, int type) {
        this.resetState();
        super.posX = newX;
        super.posY = newY;
        this.setCharType(type);
        // The left-side fighter faces 0 and the right-side one faces 1.
        this.facing = this.isLeftSide ? 0 : 1;

        // Clears the charType 1 burst so that no pieces from the last round are drawn.
        for(int index = 0; index < 13; ++index) {
            this.shardPositions[index] = 0;
        }

    }

    /**
     * Leaves state, facing and position alone; callers set those themselves.
     */
    private void resetState() {
        this.meter = 0;
        this.health = 1;
        this.isActive = true;
        this.isThrown = false;
        this.lift = 0;
        this.stateTimer = 0;
    }

    /**
     * Order matters here. buildFrameTable reads charType, and setState reads the new row's length.
     * charType should be 1 to 5, because for any other value every row is null and reading a
     * length throws.
     */
    private void setCharType(int type) {
        this.charType = type;
        this.frameTable = this.buildFrameTable();
        this.setState(9);
        // setState(9) has just set isHovering. Clearing it makes the fighter fall from jumpHeight
        // instead of rising.
        this.isHovering = false;
        super.posY = GameCanvas.jumpHeight;
    }

    /**
     * Loads one group of poses per resource: combo poses 0-2, walk 3-4, hit 5, die 6, win 7, ua
     * 8-9, block 10 and jump 11-12. Pose p fills frames[p*2] and frames[p*2+1]. GameCanvas.pix is
     * nulled before each load so the previous pixel data is no longer referenced through it. The
     * one body palette serves every body image, then is swapped for the fireball palette.
     */
    public final void loadImages(int charId) throws IOException {
        if (this.frames == null) {
            this.frames = new Image[26];
        } else {
            for(int index = 0; index < 9; ++index) {
                this.frames[index] = null;
            }
        }

        GameCanvas.palette = ImageLoader.load("/char/char.p");
        GameCanvas.pix = ImageLoader.load("/char/combo" + charId + ".d");

        int index;
        // index/2 and 4*(index%2) give each of the three poses its two images. For example, index
        // 3 passes 1 and 4.
        for(index = 0; index < 6; ++index) {
            this.frames[index] = ImageLoader.buildImage(40, 40, 128, GameCanvas.pix, GameCanvas.palette, 0, 4 * (index % 2), index / 2, 0);
        }

        GameCanvas.pix = null;
        GameCanvas.pix = ImageLoader.load("/char/walk" + charId + ".d");

        for(index = 0; index < 4; ++index) {
            this.frames[index + 6] = ImageLoader.buildImage(40, 40, 128, GameCanvas.pix, GameCanvas.palette, 0, 4 * (index % 2), index / 2, 0);
        }

        GameCanvas.pix = null;
        GameCanvas.pix = ImageLoader.load("/char/hit" + charId + ".d");
        this.frames[10] = ImageLoader.buildImage(40, 40, 128, GameCanvas.pix, GameCanvas.palette, 0, 0, 0, 0);
        this.frames[11] = ImageLoader.buildImage(40, 40, 128, GameCanvas.pix, GameCanvas.palette, 0, 4, 0, 0);
        GameCanvas.pix = null;
        GameCanvas.pix = ImageLoader.load("/char/die" + charId + ".d");
        // Both die images are 40 by 26 rather than 40 by 40.
        this.frames[12] = ImageLoader.buildImage(40, 26, 128, GameCanvas.pix, GameCanvas.palette, 0, 0, 0, 0);
        this.frames[13] = ImageLoader.buildImage(40, 26, 128, GameCanvas.pix, GameCanvas.palette, 0, 4, 0, 0);
        GameCanvas.pix = null;
        GameCanvas.pix = ImageLoader.load("/char/win" + charId + ".d");
        this.frames[14] = ImageLoader.buildImage(40, 40, 128, GameCanvas.pix, GameCanvas.palette, 0, 0, 0, 0);
        this.frames[15] = ImageLoader.buildImage(40, 40, 128, GameCanvas.pix, GameCanvas.palette, 0, 4, 0, 0);
        GameCanvas.pix = null;
        GameCanvas.pix = ImageLoader.load("/char/ua" + charId + ".d");

        for(index = 0; index < 4; ++index) {
            // The second ua pose (frames 18-19) is built only for charId 1 and 5. The frame tables
            // for charTypes 2, 3 and 4 never name pose 9.
            if (index < 2 || charId == 1 || charId == 5) {
                this.frames[index + 16] = ImageLoader.buildImage(40, 40, 128, GameCanvas.pix, GameCanvas.palette, 0, 4 * (index % 2), index / 2, 0);
            }
        }

        GameCanvas.pix = null;
        GameCanvas.pix = ImageLoader.load("/char/block" + charId + ".d");
        this.frames[20] = ImageLoader.buildImage(40, 40, 128, GameCanvas.pix, GameCanvas.palette, 0, 0, 0, 0);
        this.frames[21] = ImageLoader.buildImage(40, 40, 128, GameCanvas.pix, GameCanvas.palette, 0, 4, 0, 0);
        GameCanvas.pix = null;
        GameCanvas.pix = ImageLoader.load("/char/jump" + charId + ".d");

        for(index = 0; index < 4; ++index) {
            this.frames[22 + index] = ImageLoader.buildImage(40, 40, 128, GameCanvas.pix, GameCanvas.palette, 0, 4 * (index % 2), index / 2, 0);
        }

        GameCanvas.pix = null;
        GameCanvas.palette = null;
        // Picks the fireball sheet: charId 1 uses sheet 1, 3 uses 2, 5 uses 4, and 2, 4 or any
        // other value uses 3.
        switch(charId) {
            case 1:
                index = 1;
                break;
            case 2:
            case 4:
            default:
                index = 3;
                break;
            case 3:
                index = 2;
                break;
            case 5:
                index = 4;
        }

        GameCanvas.pix = ImageLoader.load("/fireball" + index + ".d");
        GameCanvas.palette = ImageLoader.load("/fireball" + index + ".p");
        int fireballWidth;
        int fireballHeight;
        byte fireballColours;
        // Width, height and colour count have to match the layout of the chosen
        // fireball sheet.
        if (charId == 1) {
            fireballWidth = 15;
            fireballHeight = 15;
            fireballColours = 10;
        } else if (charId == 3) {
            fireballWidth = 24;
            fireballHeight = 15;
            fireballColours = 4;
        } else if (charId == 5) {
            fireballWidth = 33;
            fireballHeight = 39;
            fireballColours = 3;
        } else {
            fireballWidth = 21;
            fireballHeight = 13;
            fireballColours = 6;
        }

        if (this.fireballFrames == null) {
            this.fireballFrames = new Image[2];
        } else {
            this.fireballFrames[0] = null;
            this.fireballFrames[1] = null;
        }

        // Both images share one size, and draw and the move scripts measure only
        // fireballFrames[0]. For example, charType 1 centres a 15-wide burst at posX + (40 - 15) /
        // 2 = posX + 12.
        this.fireballFrames[0] = ImageLoader.buildImage(fireballWidth, fireballHeight, fireballColours, GameCanvas.pix, GameCanvas.palette, 0, 0, 0, 0);
        this.fireballFrames[1] = ImageLoader.buildImage(fireballWidth, fireballHeight, fireballColours, GameCanvas.pix, GameCanvas.palette, 0, 4, 0, 0);
        // The sheet is static, so the second fighter to load reuses the sheet the first one
        // loaded.
        if (effectSheet == null) {
            effectSheet = Image.createImage("/effect.png");
        }

    }

    /**
     * Drops this fighter's image references so they can be garbage-collected. effectSheet is
     * static, so releasing either fighter removes it for both until the next loadImages.
     */
    public final void releaseImages() {
        if (this.frames != null) {
            for(int index = 0; index < 26; ++index) {
                if (this.frames[index] != null) {
                    this.frames[index] = null;
                }
            }

            this.frames = null;
        }

        if (effectSheet != null) {
            effectSheet = null;
        }

        if (this.fireballFrames != null) {
            if (this.fireballFrames[0] != null) {
                this.fireballFrames[0] = null;
            }

            if (this.fireballFrames[1] != null) {
                this.fireballFrames[1] = null;
            }

            this.fireballFrames = null;
        }

    }

    /**
     * Runs the entry actions for a state. animStep and frameCount reset only when the state
     * changes, but the switch runs on every call. So repeating setState(3) deals damage again
     * without restarting the animation, and repeating setState(0) queues the next combo step.
     * Every state except 10 clears offsetX/offsetY first, so an offset wanted in the new state
     * must be set after the call.
     */
    public final void setState(int newState) {
        if (newState != 10) {
            this.setOffset(0, 0);
        }

        if (newState != this.state) {
            this.state = newState;
            this.frameCount = this.frameTable[newState].length;
            this.animStep = 0;
        }

        // States 3, 4 and 11 count as being hit.
        this.isBeingHit = newState == 3 || newState == 11 || newState == 4;
        // Reads the state after the update, so fadePhase clears for charType 5 whenever it is
        // not in state 2.
        if (this.charType == 5 && this.state != 2) {
            this.fadePhase = 0;
        }

        switch(newState) {
            case 0:
                // frameIndex wraps at the length of frameTable[0] for the charType: 9 for charType
                // 1, 11 for 3 and 10 for the rest. For example, charType 1 at 8 goes back to 0.
                ++this.meter;
                if (this.charType == 1) {
                    this.frameIndex = (this.frameIndex + 1) % 9;
                } else if (this.charType == 2) {
                    this.frameIndex = (this.frameIndex + 1) % 10;
                } else if (this.charType == 3) {
                    this.frameIndex = (this.frameIndex + 1) % 11;
                } else {
                    this.frameIndex = (this.frameIndex + 1) % 10;
                }
                break;
            case 1:
                // updateFrame decrements this only on ticks where GameCanvas.keyWasReleased is
                // set, so three such ticks end the block.
                this.stateTimer = 3;
                break;
            case 2:
                // charType 5 gets no dash offset; its state 2 move is a fade-and-jump scripted in
                // updateFrame.
                if (this.charType != 5) {
                    GameCanvas.animInterval = 2;
                    // Moves 30 pixels per tick forward (toward larger x when facing is 0) until
                    // updateFrame switches to state 8, whose setState clears the offset.
                    if (this.facing == 0) {
                        this.setOffset(30, 0);
                    } else {
                        this.setOffset(-30, 0);
                    }
                }
                break;
            case 3:
                // attacks from a type 2 opponent take half damage
                if (!this.isLeftSide && GameCanvas.leftFighter.charType == 2 || this.isLeftSide && GameCanvas.rightFighter.charType == 2) {
                    --this.health;
                } else {
                    this.health -= 2;
                }

                // A charType 3 opponent on step 6 of its special turns this hit into state 4 plus
                // a grab. The nested setState(4) snaps the fighter to the ground and changes the
                // state. The rest of this case still runs afterwards, so stateTimer becomes 4
                // while in state 4.
                if (!this.isLeftSide && GameCanvas.leftFighter.charType == 3 && GameCanvas.leftFighter.state == 7 && GameCanvas.leftFighter.animStep == 6 || this.isLeftSide && GameCanvas.rightFighter.charType == 3 && GameCanvas.rightFighter.state == 7 && GameCanvas.rightFighter.animStep == 6) {
                    this.setState(4);
                    this.isGrabbed = true;
                } else {
                    // Places the hit spark at random. Math.abs(nextInt() % 50) is 0 to 49, so
                    // effectX lies from posX - 20 to posX + 29, and effectY from posY - 15 to posY
                    // + 9.
                    this.effectX = super.posX - 20 + Math.abs(GameCanvas.random.nextInt() % 50);
                    this.effectY = super.posY - 15 + Math.abs(GameCanvas.random.nextInt() % 25);
                    // Marks the grab that a charType 4 opponent's special checks at its step 2.
                    if (!this.isLeftSide && GameCanvas.leftFighter.charType == 4 && GameCanvas.leftFighter.state == 7 && GameCanvas.leftFighter.animStep == 2 || this.isLeftSide && GameCanvas.rightFighter.charType == 4 && GameCanvas.rightFighter.state == 7 && GameCanvas.rightFighter.animStep == 2) {
                        this.isGrabbed = true;
                    }
                }

                // roundOver is set only when health is exactly 0 after the subtraction. The hit
                // sound plays only while more than 3 health remains.
                if (this.health == 0) {
                    GameCanvas.roundOver = true;
                }

                this.stateTimer = 4;
                if (this.health > 3) {
                    GameCanvas.playSound(3);
                }
                break;
            case 4:
            case 5:
                // The round-end code sets state 4 for a fighter whose health ran out and state 5
                // for the winner. Both snap to groundY and clear lift, the projectile, hiding and
                // background motion.
                super.posY = GameCanvas.groundY;
                this.lift = 0;
                this.effectActive = 0;
                this.isHidden = false;
                GameCanvas.bgMoving = false;
                break;
            case 6:
                // Shows pose 3 straight away and restores animInterval to 1 after states 2 and 7
                // raised it to 2 or 3.
                this.imageIndex = 3;
                super.posY = GameCanvas.groundY;
                GameCanvas.animInterval = 1;
                this.lift = 0;
                this.stateTimer = 0;
                this.setOffset(0, 0);
                this.effectActive = 0;
                break;
            case 7:
                this.meter = 0;
                break;
            case 8:
            case 10:
            default:
                break;
            case 9:
                // updateFrame lifts the fighter while this is true, until y passes jumpHeight, and
                // then lets it fall.
                this.isHovering = true;
                break;
            case 11:
                // Deals one point of damage with a vertical shake of 2. The spark goes below the
                // body, with effectX from posX + 20 to posX + 34.
                --this.health;
                GameCanvas.shakeY = 2;
                if (this.health == 0) {
                    GameCanvas.roundOver = true;
                }

                this.stateTimer = 3;
                this.effectX = super.posX + 20 + Math.abs(GameCanvas.random.nextInt() % 15);
                this.effectY = super.posY + 35;
                if (this.health > 3) {
                    GameCanvas.playSound(3);
                }
                break;
            case 12:
                // Flashes and steps this fighter back 2 pixels per tick (toward smaller x when
                // facing is 0) for the 4 ticks until state 8. The opponent enters state 3 and is
                // then pushed 13 pixels per tick according to its own facing. The push is set
                // after setState(3) because that call clears the opponent's offset.
                GameCanvas.flash = true;
                this.stateTimer = 4;
                this.setOffset(this.facing == 0 ? -2 : 2, 0);
                if (this.isLeftSide) {
                    GameCanvas.rightFighter.setState(3);
                    if (GameCanvas.rightFighter.facing == 0) {
                        GameCanvas.rightFighter.setOffset(-13, 0);
                    } else {
                        GameCanvas.rightFighter.setOffset(13, 0);
                    }
                } else {
                    GameCanvas.leftFighter.setState(3);
                    if (GameCanvas.leftFighter.facing == 0) {
                        GameCanvas.leftFighter.setOffset(-13, 0);
                    } else {
                        GameCanvas.leftFighter.setOffset(13, 0);
                    }
                }
                break;
            case 13:
                // Subtracting 11 can make the meter negative; nothing in this class reads it back.
                this.meter -= 11;
        }

    }

    /**
     * Runs one tick. Starting from posX/posY plus the offset, the branch for the current state
     * advances its frame, may adjust nextX/nextY and may act on the opponent. Then the hit box is
     * rebuilt, edge scrolling and projectile motion are applied, and nextX/nextY are stored. That
     * final store overwrites any posX/posY that setState wrote during the tick. The method returns
     * 0 in every case.
     */
    public final int updateFrame() {
        int nextX = super.posX;
        int nextY = super.posY;
        nextX += super.offsetX;
        nextY += super.offsetY;
        // For the first 50 ticks no side clamp applies. After that, x stays between -8 and
        // screenWidth - width + 8, so up to 8 pixels of the sprite can leave either edge.
        if (GameCanvas.frameCounter > 50) {
            if (nextX <= -8) {
                nextX = -8;
            } else if (nextX >= screenWidth - super.width + 8) {
                nextX = screenWidth - super.width + 8;
            }
        }

        // Walking (state 8) alternates poses 3 and 4 from frameTable[6] every second tick and goes
        // idle (state 6) when a key is released. Both states also settle the end of the round. The
        // left fighter wins when GameCanvas.playerWon is true; the winner goes to state 5, and the
        // other goes to 4 if its health is 0 or less, otherwise to 8.
        if (this.state == 6 || this.state == 8) {
            if (this.state == 8) {
                if (GameCanvas.frameCounter % 2 == 0) {
                    if (!GameCanvas.roundOver) {
                        this.animStep = (this.animStep + 1) % 2;
                    }

                    this.imageIndex = this.frameTable[6][this.animStep];
                    if (GameCanvas.keyWasReleased) {
                        this.setOffset(0, 0);
                        this.setState(6);
                    }
                }

                nextY = GameCanvas.groundY;
            }

            if (GameCanvas.roundOver) {
                if (GameCanvas.playerWon) {
                    GameCanvas.leftFighter.setState(5);
                    if (GameCanvas.rightFighter.health <= 0) {
                        GameCanvas.rightFighter.setState(4);
                    } else {
                        GameCanvas.rightFighter.setState(8);
                    }
                } else {
                    GameCanvas.rightFighter.setState(5);
                    if (GameCanvas.leftFighter.health <= 0) {
                        GameCanvas.leftFighter.setState(4);
                    } else {
                        GameCanvas.leftFighter.setState(8);
                    }
                }
            }
        } else if (this.state == 7) {
            // special move, scripted per character and frame
            if (this.animStep < this.frameCount) {
                --this.stateTimer;
                if (this.stateTimer != 0) {
                    if (this.stateTimer < 0) {
                        this.stateTimer = 1;
                    }
                } else {
                    // Step 2 holds for 4 ticks and starts background motion. Step 3 switches on
                    // the burst centred on the body, with drawY = nextY + 40 - 15/2 = nextY + 33,
                    // and starts all six pieces there. Step 4 holds for 12 ticks, starts the
                    // 15-tick piece countdown and sets the opponent's stateTimer to 12. Step 5
                    // clears the pieces, the burst and the background motion.
                    if (this.charType == 1) {
                        if (this.animStep == 2) {
                            this.stateTimer = 4;
                            GameCanvas.bgMoving = true;
                        } else if (this.animStep == 3) {
                            this.stateTimer = 4;
                            this.effectActive = 1;
                            this.drawX = super.posX + (super.width - this.fireballFrames[0].getWidth()) / 2;
                            this.drawY = nextY + super.height - this.fireballFrames[0].getHeight() / 2;

                            for(int index = 1; index < 13; index += 2) {
                                this.shardPositions[index] = this.drawX;
                                this.shardPositions[index + 1] = this.drawY;
                            }
                        } else if (this.animStep == 4) {
                            this.stateTimer = 12;
                            this.shardPositions[0] = 15;
                            if (this.isLeftSide) {
                                GameCanvas.rightFighter.stateTimer = 12;
                            } else {
                                GameCanvas.leftFighter.stateTimer = 12;
                            }
                        } else if (this.animStep == 5) {
                            this.stateTimer = 2;

                            for(int index = 0; index < 13; ++index) {
                                this.shardPositions[index] = 0;
                            }

                            this.effectActive = 0;
                            GameCanvas.bgMoving = false;
                        }
                    } else if (this.charType == 2) {
                        // animInterval stays at 3 until step 14, the last in the row, restores 1
                        // and stops the motion. Step 0 moves 8 pixels per tick forward (8 -
                        // facing*16 gives 8 or -8). Steps 4-8 lift 20, step 9 lifts 12 and step 10
                        // lands.
                        if (this.animStep < 14) {
                            GameCanvas.animInterval = 3;
                        }

                        if (this.animStep == 0) {
                            this.setOffset(8 - this.facing * 16, 0);
                        } else if (this.animStep >= 4 && this.animStep <= 8) {
                            this.lift = 20;
                        } else if (this.animStep == 9) {
                            this.lift = 12;
                        } else if (this.animStep == 10) {
                            this.lift = 0;
                        } else if (this.animStep == 14) {
                            GameCanvas.animInterval = 1;
                            this.setOffset(0, 0);
                        }
                    } else if (this.charType == 3) {
                        // Steps 0 and 1 hold for 2 ticks each, and step 1 adds throwTarget >> 1,
                        // half of it rounded down. Steps 4 and 5 each move 10 forward. Odd steps 7
                        // to 15 land with a shake of 3 and take 2 from the opponent's health, 10
                        // in all. Step 16 releases the grab, lifts 30 and steps back 16. Step 17
                        // lands, steps back 11, sets the opponent walking and starts a cooldown of
                        // 5.
                        if (this.animStep == 0) {
                            this.stateTimer = 2;
                        } else if (this.animStep == 1) {
                            this.stateTimer = 2;
                            nextX += GameCanvas.throwTarget >> 1;
                        } else if (this.animStep == 4 || this.animStep == 5) {
                            nextX += this.facing == 0 ? 10 : -10;
                        } else if (this.animStep != 6 && this.animStep != 8 && this.animStep != 10 && this.animStep != 12 && this.animStep != 14) {
                            if (this.animStep == 7 || this.animStep == 9 || this.animStep == 11 || this.animStep == 13 || this.animStep == 15) {
                                this.lift = 0;
                                GameCanvas.shakeY = 3;
                                if (this.isLeftSide) {
                                    GameCanvas.rightFighter.health -= 2;
                                } else {
                                    GameCanvas.leftFighter.health -= 2;
                                }
                            } else if (this.animStep == 16) {
                                GameCanvas.rightFighter.isGrabbed = false;
                                GameCanvas.leftFighter.isGrabbed = false;
                                this.lift = 30;
                                nextX -= this.facing == 0 ? 16 : -16;
                            } else if (this.animStep == 17) {
                                this.lift = 0;
                                nextX -= this.facing == 0 ? 11 : -11;
                                (this.isLeftSide ? GameCanvas.rightFighter : GameCanvas.leftFighter).setState(8);
                                GameCanvas.cooldown = 5;
                            }
                        } else {
                            // without a grabbed opponent the move skips to its end
                            if (this.isLeftSide && !GameCanvas.rightFighter.isGrabbed) {
                                GameCanvas.leftFighter.animStep = 16;
                            } else if (!this.isLeftSide && !GameCanvas.leftFighter.isGrabbed) {
                                GameCanvas.rightFighter.animStep = 16;
                            } else {
                                // With the opponent held, even steps 6-14 lift 30 and flash, and
                                // step 6 also moves 21 forward.
                                this.lift = 30;
                                GameCanvas.flash = true;
                                if (this.animStep == 6) {
                                    nextX += this.facing == 0 ? 21 : -21;
                                }
                            }
                        }
                    } else if (this.charType == 4) {
                        // Steps 0 and 1 hold for 2 ticks, and step 1 adds (throwTarget >> 1) + 15.
                        // At step 2, a grabbed opponent enters state 3, is made inactive so its
                        // stagger stops, is lifted 7 and is placed half a width (20 pixels) in
                        // front. Without a grab, animStep jumps to 9: pose 9 of the row shows now,
                        // and step 10 runs next.
                        if (this.animStep == 0) {
                            this.stateTimer = 2;
                        } else if (this.animStep == 1) {
                            this.stateTimer = 2;
                            nextX += (GameCanvas.throwTarget >> 1) + 15;
                        } else if (this.animStep == 2) {
                            if (this.isLeftSide && GameCanvas.rightFighter.isGrabbed || !this.isLeftSide && GameCanvas.leftFighter.isGrabbed) {
                                if (this.isLeftSide) {
                                    GameCanvas.rightFighter.setState(3);
                                    GameCanvas.rightFighter.isActive = false;
                                    GameCanvas.rightFighter.isThrown = false;
                                    GameCanvas.rightFighter.lift = 7;
                                    GameCanvas.rightFighter.setPosition(this.facing == 0 ? nextX + super.width / 2 : nextX - super.width / 2, nextY);
                                } else {
                                    GameCanvas.leftFighter.setState(3);
                                    GameCanvas.leftFighter.isActive = false;
                                    GameCanvas.leftFighter.isThrown = false;
                                    GameCanvas.leftFighter.lift = 7;
                                    GameCanvas.leftFighter.setPosition(this.facing == 0 ? nextX + super.width / 2 : nextX - super.width / 2, nextY);
                                }
                            } else {
                                this.animStep = 9;
                            }
                        } else if (this.animStep >= 3 && this.animStep <= 9) {
                            // Steps 3 to 9 each flash, shake and bounce this fighter by +2 on even
                            // steps and -2 on odd ones. Each places the opponent's spark at its
                            // posX + 10 (a quarter of 40) and takes 2 health, 14 over the seven
                            // steps, while keeping the opponent in front.
                            GameCanvas.flash = true;
                            GameCanvas.shakeY = 3;
                            nextY += this.animStep % 2 == 0 ? 2 : -2;
                            if (this.isLeftSide) {
                                GameCanvas.rightFighter.effectX = GameCanvas.rightFighter.posX + super.width / 4;
                                GameCanvas.rightFighter.effectY = GameCanvas.rightFighter.posY;
                                GameCanvas.rightFighter.health -= 2;
                                GameCanvas.rightFighter.setPosition(this.facing == 0 ? nextX + super.width / 2 : nextX - super.width / 2, nextY);
                            } else {
                                GameCanvas.leftFighter.effectX = GameCanvas.leftFighter.posX + super.width / 4;
                                GameCanvas.leftFighter.effectY = GameCanvas.leftFighter.posY;
                                GameCanvas.leftFighter.health -= 2;
                                GameCanvas.leftFighter.setPosition(this.facing == 0 ? nextX + super.width / 2 : nextX - super.width / 2, nextY);
                            }
                        } else if (this.animStep == 10) {
                            // Step 10 is the last: it steps back 22, holds for 5 ticks and
                            // releases the opponent as thrown with a 4-tick timer, so its state 3
                            // slide runs. Both grab flags clear and the cooldown becomes 5.
                            nextX -= this.facing == 0 ? 22 : -22;
                            this.stateTimer = 5;
                            if (!this.isLeftSide) {
                                GameCanvas.leftFighter.isActive = true;
                                GameCanvas.leftFighter.isThrown = true;
                                GameCanvas.leftFighter.stateTimer = 4;
                            } else {
                                GameCanvas.rightFighter.isActive = true;
                                GameCanvas.rightFighter.isThrown = true;
                                GameCanvas.rightFighter.stateTimer = 4;
                            }

                            GameCanvas.rightFighter.isGrabbed = false;
                            GameCanvas.leftFighter.isGrabbed = false;
                            GameCanvas.cooldown = 5;
                        }
                    } else if (this.charType == 5) {
                        // Step 0 moves 10 forward. Step 1 holds for 16 ticks, hides both fighters,
                        // moves the background and starts 16 randomly placed effect images. Step 3
                        // reveals both fighters, ends the effect, puts the opponent in state 3 and
                        // then takes a further 10 health.
                        if (this.animStep == 0) {
                            nextX += this.facing == 0 ? 10 : -10;
                        } else if (this.animStep == 1) {
                            this.stateTimer = 16;
                            GameCanvas.bgMoving = true;
                            GameCanvas.rightFighter.isHidden = true;
                            GameCanvas.leftFighter.isHidden = true;
                            this.effectActive = 1;
                            this.effectFrames = 16;
                        } else if (this.animStep == 3) {
                            GameCanvas.bgMoving = false;
                            GameCanvas.rightFighter.isHidden = false;
                            GameCanvas.leftFighter.isHidden = false;
                            this.effectActive = 0;
                            if (this.isLeftSide) {
                                GameCanvas.rightFighter.setState(3);
                                GameCanvas.rightFighter.health -= 10;
                            } else {
                                GameCanvas.leftFighter.setState(3);
                                GameCanvas.leftFighter.health -= 10;
                            }
                        }
                    }

                    this.imageIndex = this.frameTable[this.state][this.animStep++];
                }
            } else {
                this.setState(8);
            }
        } else if (this.state == 2) {
            // charType 5 runs this every tick. fadePhase 2 then 1 shows 40*2/3 = 26 rows, then 13.
            // At step 2 the fighter jumps 55 forward while hidden, then reappears at 13 rows, 26
            // rows and in full over steps 3-5. Other charTypes advance only on even ticks, and
            // their one-entry row means one frame is shown before walking.
            if (this.charType == 5) {
                if (this.animStep == 0) {
                    this.fadePhase = 2;
                } else if (this.animStep == 1) {
                    this.fadePhase = 1;
                } else if (this.animStep == 2) {
                    nextX += this.facing == 0 ? 55 : -55;
                    this.isHidden = true;
                } else if (this.animStep == 3) {
                    this.fadePhase = 1;
                    this.isHidden = false;
                } else if (this.animStep == 4) {
                    this.fadePhase = 2;
                } else if (this.animStep == 5) {
                    this.fadePhase = 0;
                }

                if (this.animStep >= this.frameCount) {
                    this.setState(8);
                } else {
                    this.imageIndex = this.frameTable[this.state][this.animStep];
                    ++this.animStep;
                }
            } else if (GameCanvas.frameCounter % 2 == 0) {
                if (this.animStep >= this.frameCount) {
                    this.setState(8);
                } else {
                    this.imageIndex = this.frameTable[this.state][this.animStep];
                    ++this.animStep;
                }
            }
        } else if (this.state == 13) {
            // Advances only on even ticks. After the decrement, a value of 0 or less shows the
            // next step, and any value still above 0 is zeroed. So a stateTimer of 2 or more holds
            // a step for two even ticks (14 becomes 13, is zeroed, then -1 advances), while 0 or 1
            // holds it for one.
            if (GameCanvas.frameCounter % 2 == 0) {
                if (this.animStep < this.frameCount) {
                    --this.stateTimer;
                    if (this.stateTimer <= 0) {
                        // Step 2 launches the projectile at the front edge of the body (nextX + 40
                        // when facing 0, nextX when facing 1), 15 down, moving 16 pixels per tick.
                        if (this.charType == 1) {
                            if (this.animStep == 2) {
                                this.stateTimer = 14;
                                this.effectActive = 1;
                                this.drawX = this.facing == 0 ? nextX + super.width : nextX;
                                this.drawY = nextY + 15;
                                this.drawStepX = this.facing == 0 ? 16 : -16;
                            } else if (this.animStep == 3) {
                                this.stateTimer = 2;
                            }
                        } else if (this.charType == 2) {
                            // Step 0 lunges 18 pixels per tick and switches on an effect that
                            // follows the body instead of flying; step 3 switches it off.
                            if (this.animStep == 0) {
                                this.setOffset(18 - this.facing * 36, 0);
                                this.effectActive = 1;
                            } else if (this.animStep == 3) {
                                this.effectActive = 0;
                            }
                        } else if (this.charType == 3) {
                            // Step 1 lifts 17. Step 2 lands with a shake of 3 and fires a
                            // projectile whose bottom lines up with the body's: (width - 15)*(1 -
                            // facing) puts it at nextX + 25 when facing 0 and at nextX when facing
                            // 1.
                            if (this.animStep == 0) {
                                this.stateTimer = 3;
                            } else if (this.animStep == 1) {
                                this.lift = 17;
                            } else if (this.animStep == 2) {
                                this.stateTimer = 18;
                                this.lift = 0;
                                this.effectActive = 1;
                                this.drawX = nextX + (super.width - 15) * (1 - this.facing);
                                this.drawY = nextY + super.height - this.fireballFrames[0].getHeight();
                                this.drawStepX = this.facing == 0 ? 16 : -16;
                                GameCanvas.shakeY = 3;
                            }
                        } else if (this.charType == 4) {
                            // Step 3 fires at nextX + 25 when facing 0 or nextX - 15 when facing
                            // 1, 13 down, and recoils 7 pixels per tick backward until step 4
                            // stops it.
                            if (this.animStep == 3) {
                                this.stateTimer = 18;
                                this.effectActive = 1;
                                this.drawX = nextX - 15 + super.width * (1 - this.facing);
                                this.drawY = nextY + 13;
                                this.drawStepX = this.facing == 0 ? 16 : -16;
                                this.setOffset(this.facing == 0 ? -7 : 7, 0);
                            } else if (this.animStep == 4) {
                                this.setOffset(0, 0);
                            }
                        } else if (this.charType == 5) {
                            // Step 1 spawns a slow projectile moving 3 pixels per tick. Step 2
                            // speeds it to 11 and sets isShooting, which draw reads; step 3 clears
                            // it.
                            if (this.animStep == 1) {
                                this.effectActive = 1;
                                this.drawX = nextX - 29 + super.width * (1 - this.facing);
                                this.drawY = nextY;
                                this.drawStepX = this.facing == 0 ? 3 : -3;
                            } else if (this.animStep == 2) {
                                this.stateTimer = 6;
                                this.isShooting = true;
                                this.drawStepX = this.facing == 0 ? 11 : -11;
                            } else if (this.animStep == 3) {
                                this.stateTimer = 12;
                                this.isShooting = false;
                            }
                        }

                        this.imageIndex = this.frameTable[this.state][this.animStep++];
                    } else {
                        this.stateTimer = 0;
                    }
                } else {
                    this.setState(8);
                }
            }
        } else {
            // While stateTimer is not 0 it counts down, and certain steps chain into the next
            // without another setState(0). When it is 0, the step at frameIndex is shown if
            // animStep has not passed it, its entry actions run, and animStep moves one past it.
            // The next tick at 0 then walks unless a further setState(0) has moved frameIndex on,
            // so each such call buys one more step.
            if (this.state == 0) {
                // combo: advances to the next queued frame when the timer runs out
                if (this.stateTimer-- != 0) {
                    // Example for charType 1 with no further setState(0): the step at 2 sets
                    // stateTimer to 2 and leaves animStep at 3. The next two ticks each find
                    // animStep 3 here, moving frameIndex to 3 and then 4, so two frames play from
                    // one queued step.
                    if (this.charType == 1) {
                        if (this.animStep == 3) {
                            ++this.frameIndex;
                            this.animStep = this.frameIndex;
                            this.imageIndex = this.frameTable[this.state][this.frameIndex];
                        }
                    } else if (this.charType == 2) {
                        // Step 4 lands and moves 13 forward. Step 8 waits for the timer to reach
                        // 0, then lands, stops the offset and snaps to groundY.
                        if (this.animStep == 4) {
                            this.lift = 0;
                            ++this.frameIndex;
                            this.animStep = this.frameIndex;
                            this.imageIndex = this.frameTable[this.state][this.frameIndex];
                            nextX += 13 - this.facing * 26;
                        } else if (this.animStep == 8 && this.stateTimer == 0) {
                            ++this.frameIndex;
                            this.animStep = this.frameIndex;
                            this.imageIndex = this.frameTable[this.state][this.frameIndex];
                            this.lift = 0;
                            this.setOffset(0, 0);
                            nextY = GameCanvas.groundY;
                        }
                    } else if (this.charType == 3) {
                        // Steps 4 and 5 chain with a 13-pixel advance, step 4 lifting 18 and step
                        // 5 landing. Step 9 chains with a landing shake of 3.
                        if (this.animStep != 4 && this.animStep != 5) {
                            if (this.animStep == 9) {
                                this.lift = 0;
                                ++this.frameIndex;
                                this.animStep = this.frameIndex;
                                this.imageIndex = this.frameTable[this.state][this.frameIndex];
                                GameCanvas.shakeY = 3;
                            }
                        } else {
                            this.lift = this.animStep == 4 ? 18 : 0;
                            ++this.frameIndex;
                            this.animStep = this.frameIndex;
                            this.imageIndex = this.frameTable[this.state][this.frameIndex];
                            nextX += 13 - this.facing * 26;
                        }
                    } else if (this.charType == 4) {
                        // Step 3 chains on with a lift of 12.
                        if (this.animStep == 3) {
                            this.lift = 12;
                            ++this.frameIndex;
                            this.animStep = this.frameIndex;
                            this.imageIndex = this.frameTable[this.state][this.frameIndex];
                        }
                    }

                    if (this.stateTimer < 0) {
                        this.stateTimer = 0;
                    }
                } else {
                    if (this.animStep <= this.frameIndex) {
                        this.animStep = this.frameIndex;
                        this.imageIndex = this.frameTable[this.state][this.frameIndex];
                        // Step 2 opens a 2-tick chain window. Steps 5 and 6 shake and shove the
                        // opponent 16 pixels in this fighter's forward direction (16 - facing*32).
                        if (this.charType == 1) {
                            if (this.animStep == 2) {
                                this.stateTimer = 2;
                            } else if (this.animStep == 5 || this.animStep == 6) {
                                GameCanvas.shakeY = 3;
                                if (this.isLeftSide) {
                                    GameCanvas.rightFighter.posX += 16 - this.facing * 32;
                                } else {
                                    GameCanvas.leftFighter.posX += 16 - this.facing * 32;
                                }
                            }
                        } else if (this.charType == 2) {
                            // Step 3 jumps 18 and advances 13 with a 2-tick window. Step 7 lifts
                            // 12 and sets an offset of 16 forward and 5 up per tick, which the
                            // step 8 chain clears.
                            if (this.animStep == 3) {
                                this.lift = 18;
                                this.stateTimer = 2;
                                nextX += 13 - this.facing * 26;
                            } else if (this.animStep == 7) {
                                this.lift = 12;
                                this.stateTimer = 3;
                                this.setOffset(16 - this.facing * 32, -5);
                            }
                        } else if (this.charType == 3) {
                            // Step 1 nudges 5 forward. Step 3 lifts 12 and advances 13 with a
                            // 3-tick window. Step 8 lifts 18 and advances 6 with a 1-tick window.
                            if (this.animStep == 1) {
                                nextX += this.facing == 0 ? 5 : -5;
                            } else if (this.animStep == 3) {
                                this.lift = 12;
                                this.stateTimer = 3;
                                nextX += 13 - this.facing * 26;
                            } else if (this.animStep == 8) {
                                this.lift = 18;
                                this.stateTimer = 1;
                                nextX += 6 - this.facing * 12;
                            }
                        } else if (this.charType == 4) {
                            // Step 2 lifts 18 with a 2-tick window and step 4 lands. Step 9 sets a
                            // slide of 13 per tick with an 8-tick window, and steps 0 and 6 set a
                            // slide of 11 per tick with a 1-tick window.
                            if (this.animStep == 2) {
                                this.stateTimer = 2;
                                this.lift = 18;
                            } else if (this.animStep == 4) {
                                this.lift = 0;
                            } else if (this.animStep == 9) {
                                this.stateTimer = 8;
                                this.setOffset(13 - this.facing * 26, 0);
                            } else if (this.animStep == 0 || this.animStep == 6) {
                                this.stateTimer = 1;
                                this.setOffset(11 - this.facing * 22, 0);
                            }
                        } else if (this.animStep == 0) {
                            this.stateTimer = 3;
                            this.setOffset(18 - this.facing * 36, 0);
                        } else if (this.animStep == 1) {
                            this.lift = 14;
                        } else if (this.animStep == 2) {
                            this.lift = 0;
                        } else if (this.animStep == 6 || this.animStep == 9) {
                            nextX += this.facing == 0 ? 11 : -11;
                        }

                        // animStep can reach frameCount, one past the last step, which is greater
                        // than any frameIndex in the row, so the tick after the row's final step
                        // walks.
                        this.animStep = (this.animStep + 1) % (this.frameCount + 1);
                    } else {
                        this.setState(8);
                    }

                    // When the timer was 0, the post-decrement leaves -1; resetting it to 0 lets
                    // the next tick show a step again.
                    if (this.stateTimer < 0) {
                        this.stateTimer = 0;
                    }
                }
            } else if (this.state == 3) {
                // The thrown slide also rises 6 pixels per tick. At the edge, the thrower's
                // stateTimer of 4 counts down through the post-decrement, and the tick that reads
                // 0 clears the throw and walks.
                this.imageIndex = this.frameTable[this.state][this.animStep];
                // A thrown fighter flies back 20 pixels per frame until the 128-wide screen edge,
                // then counts down before recovery.
                if (this.isThrown) {
                    if (this.facing == 0) {
                        if (nextX > -8) {
                            nextX -= 20;
                            nextY -= 6;
                        } else if (this.stateTimer-- == 0) {
                            this.isThrown = false;
                            this.lift = 0;
                            this.setState(8);
                        } else if (this.stateTimer < 0) {
                            this.stateTimer = 1;
                        }
                    } else if (nextX + 40 < 136) {
                        nextX += 20;
                        nextY -= 6;
                    } else if (this.stateTimer-- == 0) {
                        this.isThrown = false;
                        this.lift = 0;
                        this.setState(8);
                    } else if (this.stateTimer < 0) {
                        this.stateTimer = 1;
                    }
                } else {
                    // Staggers the fighter: nextInt() % 5 jitters y by -4 to 4 each tick, with a
                    // 3-pixel pull back when posY is below groundY or above y 54.
                    nextY += GameCanvas.random.nextInt() % 5;
                    if (super.posY > GameCanvas.groundY) {
                        nextY -= 3;
                    } else if (super.posY < 54) {
                        nextY += 3;
                    }

                    // Only an active fighter drifts 2 pixels per tick toward smaller x when facing
                    // is 0 (larger x otherwise) and counts down. When stateTimer reaches 0 it
                    // lands on groundY and walks. A held, inactive fighter keeps its timer
                    // unchanged.
                    if (this.isActive) {
                        if (this.facing == 0) {
                            nextX -= 2;
                        } else {
                            nextX += 2;
                        }

                        if (--this.stateTimer == 0) {
                            nextY = GameCanvas.groundY;
                            if (this.isActive) {
                                this.setState(8);
                            }
                        } else if (this.stateTimer < 0) {
                            this.stateTimer = 1;
                        }
                    }
                }
            } else if (this.state == 11) {
                // y becomes 3 larger on even ticks and comes back on odd ones, because each tick
                // starts from the last stored y, while stateTimer counts down.
                this.imageIndex = this.frameTable[this.state][this.animStep];
                nextY += GameCanvas.frameCounter % 2 == 0 ? 3 : -3;
                --this.stateTimer;
            } else if (this.state == 1) {
                // The decrement is skipped on ticks without a key release, so the block lasts
                // until three release ticks or until facing differs from lastFacing.
                this.imageIndex = this.frameTable[1][this.animStep];
                if (GameCanvas.keyWasReleased && --this.stateTimer == 0 || this.lastFacing != this.facing) {
                    this.setState(8);
                }
            } else if (this.state != 9 && this.state != 10) {
                // Holds the pose for the 4 ticks set by setState(12), then walks.
                if (this.state == 12) {
                    this.imageIndex = this.frameTable[12][this.animStep];
                    if (--this.stateTimer == 0) {
                        this.setState(8);
                    }
                } else if (GameCanvas.frameCounter % 2 == 0 && this.animStep < this.frameCount) {
                    this.imageIndex = this.frameTable[this.state][this.animStep];
                    ++this.animStep;
                }
            } else {
                // While hovering and with nextY at least jumpHeight, y drops by 10 per tick. Once
                // y is below jumpHeight it is clamped there and hovering ends. Without hovering, y
                // grows by 10 in state 9 or 12 in state 10 per tick until it reaches groundY and
                // lands.
                this.imageIndex = this.frameTable[this.state][this.animStep];
                if (nextY >= GameCanvas.jumpHeight && this.isHovering) {
                    nextY -= 10;
                } else if (nextY < GameCanvas.jumpHeight) {
                    this.isHovering = false;
                    nextY = GameCanvas.jumpHeight;
                } else if (!this.isHovering && nextY < GameCanvas.groundY) {
                    nextY += this.state == 10 ? 12 : 10;
                } else if (!this.isHovering && nextY >= GameCanvas.groundY) {
                    // The landing shake depends on charType: 2 gives 1, 3 and 5 give 3, and the
                    // others give 2. During the first 110 ticks the fighter lands into idle (6),
                    // later into walking (8), both with a cooldown of 6.
                    GameCanvas.shakeY = this.charType == 2 ? 1 : (this.charType != 3 && this.charType != 5 ? 2 : 3);
                    nextY = GameCanvas.groundY;
                    this.setState(GameCanvas.frameCounter > 110 ? 8 : 6);
                    GameCanvas.cooldown = 6;
                }

                // charType 5's state 10 row is {12, 11}. Pose 12 shows for one tick, then animStep
                // stays at 1 for the rest of the fall.
                if (this.state == 10 && this.charType == 5 && this.animStep == 0) {
                    this.animStep = 1;
                }
            }
        }

        // Rebuilt every tick so that collidesWith tests the pose just chosen.
        this.hitBox = this.buildHitBox(this.imageIndex);
        // scroll the background when pushing against a screen edge
        if (this.isLeftSide) {
            int opponentX = GameCanvas.rightFighter.posX;
            // Applies when moving left with nextX under 30. If the background still has room
            // (bgOffset below 0) and the opponent is not at the right limit, bgOffset grows by
            // -offsetX, capped at 0. This fighter is held at x 30 and the opponent moves by the
            // same amount. Example: offsetX -30 and bgOffset -10 give 20, capped to 0.
            if (nextX < 30 && super.offsetX < 0) {
                if (GameCanvas.bgOffset < 0 && opponentX < screenWidth - super.width) {
                    GameCanvas.bgOffset -= super.offsetX;
                    if (GameCanvas.bgOffset > 0) {
                        GameCanvas.bgOffset = 0;
                    }

                    nextX = 30;
                    if (this.isLeftSide) {
                        GameCanvas.rightFighter.setPosition(opponentX - super.offsetX, GameCanvas.rightFighter.posY);
                    } else if (!this.isLeftSide) {
                        GameCanvas.leftFighter.setPosition(opponentX - super.offsetX, GameCanvas.leftFighter.posY);
                    }
                } else if (nextX < super.minX) {
                    nextX = super.minX;
                } else if (nextX > super.minX + screenWidth - super.width) {
                    nextX = super.minX + screenWidth - super.width;
                }
            } else if (nextX > super.minX + screenWidth - super.width - 30 && super.offsetX > 0) {
                if (GameCanvas.bgOffset > screenWidth - 180 && opponentX > 0) {
                    GameCanvas.bgOffset -= super.offsetX;
                    if (GameCanvas.bgOffset < screenWidth - 180) {
                        GameCanvas.bgOffset = screenWidth - 180;
                    }

                    nextX = super.minX + screenWidth - super.width - 30;
                    if (this.isLeftSide) {
                        GameCanvas.rightFighter.setPosition(opponentX - super.offsetX, GameCanvas.rightFighter.posY);
                    } else if (!this.isLeftSide) {
                        GameCanvas.leftFighter.setPosition(opponentX - super.offsetX, GameCanvas.leftFighter.posY);
                    }
                } else if (nextX < super.minX) {
                    nextX = super.minX;
                } else if (nextX > super.minX + screenWidth - super.width) {
                    nextX = super.minX + screenWidth - super.width;
                }
            }
        }

        // charType 3 and 4 projectiles always fly, and charType 1 and 5 ones fly outside state 7.
        // A flying projectile moves by drawStepX per tick and switches off once drawX is below -30
        // or above 128. charType 2's effect instead tracks the body, 30 pixels to the right when
        // facing is 0 and 11 down.
        if (this.effectActive > 0) {
            if ((this.charType == 1 || this.charType == 5) && this.state != 7 || this.charType == 3 || this.charType == 4) {
                this.drawX += this.drawStepX;
                if (this.drawX < -30 || this.drawX > 128) {
                    this.effectActive = 0;
                    if (this.charType == 5) {
                        this.isShooting = false;
                    }
                }
            } else if (this.charType == 2) {
                this.drawX = this.facing == 1 ? nextX : nextX + 30;
                this.drawY = nextY + 11;
            }

            if (this.charType == 1 && this.shardPositions[0] > 0) {
                // slot 0 counts down, then x/y pairs fly apart
                --this.shardPositions[0];
                // Each tick, pairs 1-3 move by (-11,-4), (-8,-8) and (-5,-13), and pairs 4-6
                // mirror them with positive x, so the six pieces spread from one point.
                this.shardPositions[1] -= 11;
                this.shardPositions[2] -= 4;
                this.shardPositions[3] -= 8;
                this.shardPositions[4] -= 8;
                this.shardPositions[5] -= 5;
                this.shardPositions[6] -= 13;
                this.shardPositions[7] += 11;
                this.shardPositions[8] -= 4;
                this.shardPositions[9] += 8;
                this.shardPositions[10] -= 8;
                this.shardPositions[11] += 5;
                this.shardPositions[12] -= 13;
            } else if (this.effectFrames > 0) {
                --this.effectFrames;
                this.drawX = Math.abs(GameCanvas.random.nextInt() % 64);
                this.drawY = GameCanvas.groundY - 10 + Math.abs(GameCanvas.random.nextInt() % 20);
                this.effectFrame = this.effectFrames % 2;
            }
        }

        this.setPosition(nextX, nextY);
        return 0;
    }

    /**
     * Sets both coordinates directly; the opponents' specials use it to carry a held fighter.
     */
    public final void setPosition(int newX, int newY) {
        super.posX = newX;
        super.posY = newY;
    }

    /**
     * Sets the per-tick motion that updateFrame adds to the position. setState clears it for every
     * state except 10.
     */
    public final void setOffset(int dx, int dy) {
        super.offsetX = dx;
        super.offsetY = dy;
    }

    /**
     * Builds one row per state 0-13 for the current charType; entries are pose numbers p, drawn as
     * frames[p*2 + facing]. Row 0's length sets the combo wrap in setState (9, 10, 11, 10, 10),
     * and row 7's length ends each special. Any charType outside 1 to 5 leaves every row null.
     */
    private int[][] buildFrameTable() {
        int[][] table = new int[14][];
        if (this.charType == 1) {
            table[0] = new int[]{0, 0, 8, 9, 3, 2, 2, 0, 0};
            table[1] = new int[]{10};
            table[2] = new int[]{4};
            table[3] = new int[]{5};
            table[4] = new int[]{6};
            table[5] = new int[]{7};
            table[6] = new int[]{3, 4};
            table[7] = new int[]{8, 9, 1, 1, 1, 1};
            table[8] = new int[]{3, 4};
            table[9] = new int[]{11, 3};
            table[10] = new int[]{12, 3};
            table[11] = new int[]{6};
            table[12] = new int[]{2};
            table[13] = new int[]{8, 9, 2, 4};
        }

        if (this.charType == 2) {
            table[0] = new int[]{0, 1, 2, 11, 12, 3, 0, 8, 3, 0};
            table[1] = new int[]{10};
            table[2] = new int[]{4};
            table[3] = new int[]{5};
            table[4] = new int[]{6};
            table[5] = new int[]{7};
            table[6] = new int[]{3, 4};
            table[7] = new int[]{0, 1, 2, 11, 8, 12, 8, 12, 12, 3, 0, 2, 8, 8, 3};
            table[8] = new int[]{3, 4};
            table[9] = new int[]{11};
            table[10] = new int[]{12};
            table[11] = new int[]{6};
            table[12] = new int[]{1};
            table[13] = new int[]{8, 8, 8, 3};
        }

        if (this.charType == 3) {
            table[0] = new int[]{0, 1, 2, 11, 11, 12, 3, 2, 11, 8, 2};
            table[1] = new int[]{10};
            table[2] = new int[]{4};
            table[3] = new int[]{5};
            table[4] = new int[]{6};
            table[5] = new int[]{7};
            table[6] = new int[]{3, 4};
            table[7] = new int[]{7, 11, 0, 1, 2, 2, 11, 8, 12, 8, 11, 8, 11, 8, 11, 8, 11, 3};
            table[8] = new int[]{3, 4};
            table[9] = new int[]{11};
            table[10] = new int[]{12};
            table[11] = new int[]{6};
            table[12] = new int[]{2};
            table[13] = new int[]{7, 11, 8, 8};
        }

        if (this.charType == 4) {
            table[0] = new int[]{2, 0, 11, 12, 12, 0, 2, 0, 0, 1};
            table[1] = new int[]{10};
            table[2] = new int[]{4};
            table[3] = new int[]{5};
            table[4] = new int[]{6};
            table[5] = new int[]{7};
            table[6] = new int[]{3, 4};
            table[7] = new int[]{7, 1, 2, 8, 8, 8, 8, 8, 8, 8, 3};
            table[8] = new int[]{3, 4};
            table[9] = new int[]{11};
            table[10] = new int[]{12};
            table[11] = new int[]{6};
            table[12] = new int[]{1};
            table[13] = new int[]{10, 7, 8, 8, 3};
        }

        if (this.charType == 5) {
            table[0] = new int[]{0, 12, 1, 1, 2, 2, 9, 1, 1, 9};
            table[1] = new int[]{10};
            table[2] = new int[]{4, 4, 4, 4, 4, 4};
            table[3] = new int[]{5};
            table[4] = new int[]{6};
            table[5] = new int[]{7};
            table[6] = new int[]{3, 4};
            table[7] = new int[]{0, 7, 7, 7};
            table[8] = new int[]{3, 4};
            table[9] = new int[]{11};
            table[10] = new int[]{12, 11};
            table[11] = new int[]{6};
            table[12] = new int[]{9};
            table[13] = new int[]{4, 8, 9, 4};
        }

        return table;
    }

    // entries 0-3 are the body box (x, y, w, h), 4-7 a second box; mirrored when facing is 1
    private int[] buildHitBox(int frame) {
        // Poses not listed take the default case, and poses with only a body box leave entries 4-7
        // at 0.
        int[] box = new int[8];
        switch(this.charType) {
            case 1:
                switch(frame) {
                    case 0:
                        box[0] = 7;
                        box[1] = 10;
                        box[2] = 21;
                        box[3] = 29;
                        box[4] = 28;
                        box[5] = 8;
                        box[6] = 11;
                        box[7] = 17;
                        break;
                    case 1:
                        box[0] = 6;
                        box[1] = 7;
                        box[2] = 25;
                        box[3] = 31;
                        break;
                    case 2:
                        box[0] = 6;
                        box[1] = 8;
                        box[2] = 25;
                        box[3] = 30;
                        box[4] = 28;
                        box[5] = 7;
                        box[6] = 11;
                        box[7] = 20;
                        break;
                    case 3:
                    case 4:
                        box[0] = 5;
                        box[1] = 2;
                        box[2] = 27;
                        box[3] = 36;
                        break;
                    default:
                        box[0] = 5;
                        box[1] = 3;
                        box[2] = 27;
                        box[3] = 36;
                        break;
                    case 8:
                        box[0] = 10;
                        box[1] = 10;
                        box[2] = 23;
                        box[3] = 27;
                        box[4] = 1;
                        box[5] = 1;
                        box[6] = 38;
                        box[7] = 24;
                        break;
                    case 9:
                        box[0] = 12;
                        box[1] = 6;
                        box[2] = 16;
                        box[3] = 34;
                        box[4] = 0;
                        box[5] = 0;
                        box[6] = 39;
                        box[7] = 23;
                        break;
                    case 11:
                        box[0] = 6;
                        box[1] = 8;
                        box[2] = 24;
                        box[3] = 29;
                        break;
                    case 12:
                        box[0] = 5;
                        box[1] = 4;
                        box[2] = 28;
                        box[3] = 30;
                        box[4] = 20;
                        box[5] = 21;
                        box[6] = 19;
                        box[7] = 19;
                }
                break;
            case 2:
                switch(frame) {
                    case 0:
                        box[0] = 9;
                        box[1] = 4;
                        box[2] = 17;
                        box[3] = 35;
                        box[4] = 25;
                        box[5] = 3;
                        box[6] = 14;
                        box[7] = 15;
                        break;
                    case 1:
                        box[0] = 8;
                        box[1] = 4;
                        box[2] = 16;
                        box[3] = 32;
                        box[4] = 25;
                        box[5] = 3;
                        box[6] = 14;
                        box[7] = 15;
                        break;
                    case 2:
                        box[0] = 2;
                        box[1] = 4;
                        box[2] = 19;
                        box[3] = 36;
                        box[4] = 20;
                        box[5] = 1;
                        box[6] = 19;
                        box[7] = 12;
                        break;
                    case 3:
                    case 4:
                        box[0] = 8;
                        box[1] = 0;
                        box[2] = 21;
                        box[3] = 37;
                        break;
                    default:
                        box[0] = 8;
                        box[1] = 3;
                        box[2] = 21;
                        box[3] = 34;
                        break;
                    case 8:
                        box[0] = 3;
                        box[1] = 4;
                        box[2] = 21;
                        box[3] = 31;
                        box[4] = 19;
                        box[5] = 8;
                        box[6] = 20;
                        box[7] = 31;
                        break;
                    case 11:
                        box[0] = 6;
                        box[1] = 2;
                        box[2] = 23;
                        box[3] = 26;
                        break;
                    case 12:
                        box[0] = 3;
                        box[1] = 3;
                        box[2] = 21;
                        box[3] = 26;
                        box[4] = 18;
                        box[5] = 21;
                        box[6] = 21;
                        box[7] = 19;
                }
                break;
            case 3:
                switch(frame) {
                    case 0:
                        box[0] = 8;
                        box[1] = 3;
                        box[2] = 20;
                        box[3] = 33;
                        box[4] = 23;
                        box[5] = 11;
                        box[6] = 16;
                        box[7] = 22;
                        break;
                    case 1:
                        box[0] = 4;
                        box[1] = 2;
                        box[2] = 22;
                        box[3] = 34;
                        box[4] = 25;
                        box[5] = 7;
                        box[6] = 14;
                        box[7] = 27;
                        break;
                    case 2:
                        box[0] = 4;
                        box[1] = 4;
                        box[2] = 21;
                        box[3] = 33;
                        box[4] = 23;
                        box[5] = 1;
                        box[6] = 16;
                        box[7] = 33;
                        break;
                    case 3:
                    case 4:
                        box[0] = 5;
                        box[1] = 2;
                        box[2] = 28;
                        box[3] = 38;
                        break;
                    default:
                        box[0] = 5;
                        box[1] = 2;
                        box[2] = 28;
                        box[3] = 38;
                        break;
                    case 9:
                        box[0] = 3;
                        box[1] = 16;
                        box[2] = 29;
                        box[3] = 24;
                        box[4] = 27;
                        box[5] = 18;
                        box[6] = 12;
                        box[7] = 21;
                        break;
                    case 14:
                        box[0] = 9;
                        box[1] = 2;
                        box[2] = 24;
                        box[3] = 35;
                        break;
                    case 15:
                        box[0] = 4;
                        box[1] = 7;
                        box[2] = 20;
                        box[3] = 21;
                        box[4] = 22;
                        box[5] = 16;
                        box[6] = 17;
                        box[7] = 23;
                }
                break;
            case 4:
                switch(frame) {
                    case 0:
                        box[0] = 6;
                        box[1] = 2;
                        box[2] = 22;
                        box[3] = 37;
                        box[4] = 24;
                        box[5] = 5;
                        box[6] = 15;
                        box[7] = 19;
                        break;
                    case 1:
                        box[0] = 10;
                        box[1] = 0;
                        box[2] = 14;
                        box[3] = 39;
                        box[4] = 22;
                        box[5] = 6;
                        box[6] = 16;
                        box[7] = 23;
                        break;
                    case 2:
                        box[0] = 4;
                        box[1] = 8;
                        box[2] = 23;
                        box[3] = 28;
                        box[4] = 24;
                        box[5] = 0;
                        box[6] = 15;
                        box[7] = 22;
                        break;
                    case 3:
                    case 4:
                        box[0] = 4;
                        box[1] = 1;
                        box[2] = 31;
                        box[3] = 36;
                        break;
                    default:
                        box[0] = 4;
                        box[1] = 4;
                        box[2] = 31;
                        box[3] = 33;
                        break;
                    case 8:
                        box[0] = 5;
                        box[1] = 2;
                        box[2] = 23;
                        box[3] = 36;
                        box[4] = 25;
                        box[5] = 1;
                        box[6] = 14;
                        box[7] = 17;
                        break;
                    case 11:
                        box[0] = 8;
                        box[1] = 2;
                        box[2] = 23;
                        box[3] = 31;
                        break;
                    case 12:
                        box[0] = 4;
                        box[1] = 0;
                        box[2] = 23;
                        box[3] = 29;
                        box[4] = 20;
                        box[5] = 15;
                        box[6] = 18;
                        box[7] = 24;
                }
                break;
            case 5:
                switch(frame) {
                    case 0:
                        box[0] = 7;
                        box[1] = 6;
                        box[2] = 22;
                        box[3] = 28;
                        box[4] = 24;
                        box[5] = 14;
                        box[6] = 15;
                        box[7] = 23;
                        break;
                    case 1:
                        box[0] = 1;
                        box[1] = 4;
                        box[2] = 22;
                        box[3] = 32;
                        box[4] = 21;
                        box[5] = 1;
                        box[6] = 18;
                        box[7] = 20;
                        break;
                    case 2:
                        box[0] = 7;
                        box[1] = 1;
                        box[2] = 17;
                        box[3] = 37;
                        box[4] = 24;
                        box[5] = 2;
                        box[6] = 15;
                        box[7] = 28;
                        break;
                    case 3:
                    case 4:
                        box[0] = 4;
                        box[1] = 1;
                        box[2] = 26;
                        box[3] = 37;
                        break;
                    default:
                        box[0] = 4;
                        box[1] = 1;
                        box[2] = 26;
                        box[3] = 36;
                        break;
                    case 8:
                        box[0] = 7;
                        box[1] = 2;
                        box[2] = 25;
                        box[3] = 35;
                        break;
                    case 9:
                        box[0] = 7;
                        box[1] = 3;
                        box[2] = 22;
                        box[3] = 36;
                        box[4] = 24;
                        box[5] = 12;
                        box[6] = 15;
                        box[7] = 25;
                        break;
                    case 11:
                        box[0] = 8;
                        box[1] = 0;
                        box[2] = 25;
                        box[3] = 37;
                        break;
                    case 12:
                        box[0] = 3;
                        box[1] = 0;
                        box[2] = 21;
                        box[3] = 34;
                        box[4] = 24;
                        box[5] = 3;
                        box[6] = 15;
                        box[7] = 33;
                }
        }

        // Example for charType 1 pose 0: the body at x 7, width 21 becomes 40 - 7 - 21 = 12, and
        // the second box at 28, width 11 becomes 1. A second box is mirrored only when its x is
        // above 0.
        if (this.facing == 1) {
            box[0] = super.width - box[0] - box[2];
            if (box[4] > 0) {
                box[4] = super.width - box[4] - box[6];
            }
        }

        return box;
    }

    /**
     * Uses a nine-tick cycle shifted by charType. Phase 0 gives an offset of 1, phases 1-3 an
     * offset of 2 with step 1, phase 4 an offset of 1 with step 1, and phases 5-8 neither.
     * Example: frameCounter 20 with charType 1 gives phase 3, so an offset of 2 and a step of 1.
     */
    private void updateBob() {
        if ((GameCanvas.frameCounter + this.charType) % 9 == 0) {
            this.bobOffset = 1;
            this.bobStep = 0;
        } else if ((GameCanvas.frameCounter + this.charType) % 9 >= 1 && (GameCanvas.frameCounter + this.charType) % 9 <= 3) {
            this.bobOffset = 2;
            this.bobStep = 1;
        } else if ((GameCanvas.frameCounter + this.charType) % 9 == 4) {
            this.bobOffset = 1;
            this.bobStep = 1;
        } else {
            this.bobOffset = 0;
            this.bobStep = 0;
        }
    }

    /**
     * Draws into GameCanvas.bufferGraphics; the graphics argument only has its clip reset to 128
     * by 128. A hidden fighter skips the body but still draws its effects.
     */
    public final void draw(Graphics graphics) {
        if (!this.isHidden) {
            if (this.state != 4) {
                if (this.fadePhase != 0) {
                    // The clip shows fadePhase/3 of the sprite height for charType 5's teleport
                    // fade.
                    GameCanvas.bufferGraphics.setClip(super.posX, super.posY - this.lift, super.width, super.height * this.fadePhase / 3);
                    GameCanvas.bufferGraphics.drawImage(this.frames[this.imageIndex * 2 + this.facing], super.posX, super.posY - this.lift, Graphics.TOP | Graphics.LEFT);
                } else if (this.state == 6) {
                    // idle: draw the sprite in three horizontal bands with separate bob offsets
                    this.updateBob();
                    // The bottom band is drawn 1 pixel up, the middle band shifted by bobStep and
                    // the top band by bobOffset. For charType 1 the bands cover y 26-38, 19-25 and
                    // 0-19.
                    GameCanvas.bufferGraphics.setClip(super.posX, super.posY + spriteOffsets[4 + (this.charType - 1) * 6], super.width, spriteOffsets[5 + (this.charType - 1) * 6]);
                    GameCanvas.bufferGraphics.drawImage(this.frames[this.imageIndex * 2 + this.facing], super.posX, super.posY - 1, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.bufferGraphics.setClip(super.posX, super.posY + spriteOffsets[2 + (this.charType - 1) * 6], super.width, spriteOffsets[3 + (this.charType - 1) * 6]);
                    GameCanvas.bufferGraphics.drawImage(this.frames[this.imageIndex * 2 + this.facing], super.posX, super.posY + this.bobStep - 1, Graphics.TOP | Graphics.LEFT);
                    GameCanvas.bufferGraphics.setClip(super.posX, super.posY + spriteOffsets[0 + (this.charType - 1) * 6], super.width, spriteOffsets[1 + (this.charType - 1) * 6]);
                    GameCanvas.bufferGraphics.drawImage(this.frames[this.imageIndex * 2 + this.facing], super.posX, super.posY + this.bobOffset - 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    GameCanvas.bufferGraphics.drawImage(this.frames[this.imageIndex * 2 + this.facing], super.posX, super.posY - this.lift, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // The 26-pixel die pose is drawn 14 lower, since 14 + 26 = 40, so it sits on the
                // same baseline as the 40-pixel poses.
                GameCanvas.bufferGraphics.drawImage(this.frames[this.imageIndex * 2 + this.facing], super.posX, super.posY + 14, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(0, 0, 128, 128);
        }

        if (this.effectActive > 0) {
            if (this.effectFrames == 0) {
                // Clips the projectile to its own rectangle. charType 1 in state 7 shows only the
                // upper half, for example 15 >> 1 = 7 rows.
                GameCanvas.bufferGraphics.setClip(this.drawX, this.drawY, this.fireballFrames[0].getWidth(), this.charType != 1 || this.state != 7 ? this.fireballFrames[0].getHeight() : this.fireballFrames[0].getHeight() >> 1);
                GameCanvas.bufferGraphics.drawImage(this.fireballFrames[this.facing], this.drawX, this.drawY, Graphics.TOP | Graphics.LEFT);
                GameCanvas.bufferGraphics.setClip(0, 0, 128, 128);
            } else if (this.effectFrames > 0) {
                // During charType 5's scatter, effectFrame rather than facing picks the image.
                GameCanvas.bufferGraphics.drawImage(this.fireballFrames[this.effectFrame], this.drawX, this.drawY, Graphics.TOP | Graphics.LEFT);
            }

            // While the burst countdown runs, all six pieces are drawn; otherwise a shooting
            // charType 5 draws its projectile at drawX/drawY.
            if (this.shardPositions[0] > 0) {
                for(int index = 1; index < 13; index += 2) {
                    GameCanvas.bufferGraphics.drawImage(this.fireballFrames[this.facing], this.shardPositions[index], this.shardPositions[index + 1], Graphics.TOP | Graphics.LEFT);
                }
            } else if (this.isShooting) {
                GameCanvas.bufferGraphics.drawImage(this.fireballFrames[this.facing], this.drawX, this.drawY, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Shows the spark during states 3 and 11 unless the fighter is thrown. The clip is one 25 by
     * 25 cell, and shifting the sheet left by frameCounter % 3 * 25 cycles through the first three
     * cells; for example, frameCounter 7 shows the second cell.
     */
    public final void drawEffect(Graphics graphics) {
        if ((this.state == 3 || this.state == 11) && !this.isThrown) {
            graphics.setClip(this.effectX, this.effectY, 25, 25);
            graphics.drawImage(effectSheet, this.effectX - GameCanvas.frameCounter % 3 * 25, this.effectY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

    }

    /**
     * Tests only the body box (entries 0-3) against the rectangle, with strict comparisons so
     * shared edges do not count. Example: posX 50 with box x 7, width 21 spans 57 up to 78, so a
     * rectangle starting at x 78 misses.
     */
    public final boolean collidesWith(int otherX, int otherY, int otherWidth, int otherHeight) {
        return otherX < super.posX + this.hitBox[0] + this.hitBox[2] && super.posX + this.hitBox[0] < otherX + otherWidth && otherY < super.posY + this.hitBox[1] + this.hitBox[3] && super.posY + this.hitBox[1] < otherY + otherHeight;
    }

    static {
        // Six ints per charType at (charType - 1) * 6: top y, top height, middle y, middle height,
        // bottom y and bottom height, all relative to posY.
        spriteOffsets = new int[]{0, 20, 19, 7, 26, 13, 0, 15, 14, 10, 23, 16, 0, 16, 15, 9, 20, 19, 0, 18, 17, 9, 26, 13, 0, 14, 13, 9, 22, 17};
    }
}
