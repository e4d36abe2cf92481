/*
 * Each instance is one character on a map of 16-pixel tiles, and kind selects its behaviour: kind
 * 1 chases game.player and starts a battle when adjacent, while kinds 2 to 5 follow a patrol path
 * when one is set and react when the player is beside them. update drives it once per frame,
 * calling tick to advance the animation and resolve battle hits, then patrol or moveToward, which
 * feed direction codes through setDirection into tryStep. tryStep checks and reserves cells in the
 * shared game.walkGrid, and move slides x and y a few pixels per call until a 16-pixel step ends
 * and the queued direction is taken. Talking is also a tryStep code; it opens a shop or a dialog
 * whose lines pickDialog and triggerTask choose from quest state. paint draws the character at its
 * map position or, in battle, at fixed battle coordinates with bars.
 */
import javax.microedition.lcdui.Graphics;

public class Monster {
    /**
     * Set in tick when a non-kind-0 fighter loses its last life; update and paint then skip the
     * character, and only init clears it.
     */
    boolean dead;
    boolean inBattle;
    /**
     * True from a successful tryStep until move ends that step; while it is set, setDirection only
     * queues the new direction.
     */
    boolean moving;
    /**
     * Direction code queued for the next step, or noDirection. move reads it when a step ends and
     * does not clear it after a successful turn, so the same direction repeats until something
     * replaces or resets it.
     */
    int nextDirection;
    /**
     * Pixel position; the current tile is always taken as x / 16 and y / 16. init places x 8
     * pixels and y 12 pixels into the start tile.
     */
    int x;
    int y;
    /**
     * View offsets computed by centerOn, clamped so the view never shows past a map edge.
     */
    int offsetX;
    int offsetY;
    /**
     * Pixels covered in the current step; move adds stepSize per call and ends the step once this
     * reaches stepLimit.
     */
    int stepTimer;
    int dx;
    int dy;
    boolean keepAnimation;
    boolean alerted;
    boolean waiting;
    /**
     * Result of the last isNearPlayer call; tryStep checks it on the target before opening a shop
     * or dialog.
     */
    boolean nearPlayer;
    /**
     * Character to talk to. isNearPlayer on another character sets game.player.target to that
     * character and never clears it, which is why tryStep also checks target.nearPlayer.
     */
    Monster target;
    /**
     * Patrol waypoints as two parallel arrays, path[0] the tile columns and path[1] the tile rows.
     * While it is null, update skips patrol and move for kinds 2 to 5.
     */
    int[][] path;
    /**
     * Direction of travel along path; flipped at either end so the route is walked back and forth.
     */
    boolean forward;
    int pathIndex;
    /**
     * Indexed [variant][part][0]; tryStep picks variant 0 or 1 by animTick, and init strips the
     * leading speaker letter from each first string.
     */
    String[][][] dialogLines;
    /**
     * Speaker numbers with the same [variant][part] shape as dialogLines.
     */
    int[][] dialogSpeakers;
    /**
     * Fighter this one attacks. init sets it to game.player, and engage points the player's
     * opponent at this character.
     */
    Monster opponent;
    /**
     * Tile reserved in walkGrid by the last successful tryStep; tick frees it when a defeated
     * character ends the battle.
     */
    int targetX;
    int targetY;
    /**
     * When set, update skips patrol for kinds 2 to 5 but still calls move, so a step in progress
     * can finish; isNearPlayer then also leaves the facing alone.
     */
    boolean stopped;
    final int animFrame0;
    final int animFrame1;
    final int animFrame2;
    final int animFrame3;
    final int animFrame4;
    final int animFrame5;
    final int phase0;
    final int phase1;
    final int phase2;
    final int phase3;
    final int phase4;
    final int phase5;
    final int phase6;
    final int phase7;
    final int slot0;
    final int slot1;
    final int slot2;
    final int slot3;
    final int slot4;
    final int slot5;
    final int slot6;
    final int slot7;
    final int side0;
    final int side1;
    final int side2;
    final int side3;
    final int halfViewW;
    final int halfViewH;
    /**
     * Sentinel for no queued direction; 100 matches none of the direction codes that move and
     * tryStep accept.
     */
    final int noDirection;
    /**
     * Active frame table, either battleFrames or idleFrames, chosen by setAnimation from inBattle.
     */
    byte[] frames;
    byte[] battleFrames;
    byte[] idleFrames;
    int animation;
    /**
     * Position within the current animation, from 0 to frameCount - 1; tick advances and wraps it.
     */
    int frameIndex;
    /**
     * Sprite frame number shown; paint subtracts frameBase from it to index the size, offset and
     * origin tables.
     */
    int frame;
    /**
     * Index in frames of the first frame number of the current animation.
     */
    int frameStart;
    int frameBase;
    int frameCount;
    /**
     * Facing set by setAnimation outside battle: 0 up, 1 down, 2 left, 3 right, matching the sign
     * of the dy or dx that tryStep then sets.
     */
    int heading;
    byte[] spriteSizes;
    byte[] spriteXOffsets;
    byte spriteBaseY;
    short[] spriteOrigins;
    byte[] battleSizes;
    byte battleBaseY;
    short[] battleOrigins;
    /**
     * Per attack animation, at index animation - 2: the frame index where the slide starts, the
     * slide length in frames, and the x and y gap left to the opponent.
     */
    byte[][] approachSteps;
    byte[] battleXOffsets;
    GameScreen game;
    String name;
    int id;
    int spriteSet;
    int kind;
    int level;
    int life;
    int mp;
    int experience;
    int attack;
    int defense;
    byte[] spriteSheets;
    int startX;
    int startY;
    int defaultDir;
    int dialogIndex;
    /**
     * Pixels moved per update: 8 by default, 4 for kinds 1 to 4, so a 16-pixel step takes two or
     * four calls.
     */
    int stepSize;
    final int stepLimit;
    /**
     * Fixed screen position used in battle, 146,165 for kind 0 and 60,93 for kind 1; paint slides
     * the sprite between the two during attacks.
     */
    int battleX;
    int battleY;

    /**
     * Fixes the constant fields and the default step size, then hands every other field to init.
     */
    Monster(GameScreen g, String name, int id, int kind, int spriteSet, int level, int tileX, int tileY, int facing, int dialog) {
        this.animFrame0 = 0;
        this.animFrame1 = 1;
        this.animFrame2 = 2;
        this.animFrame3 = 3;
        this.animFrame4 = 4;
        this.animFrame5 = 5;
        this.phase0 = 0;
        this.phase1 = 1;
        this.phase2 = 2;
        this.phase3 = 3;
        this.phase4 = 4;
        this.phase5 = 5;
        this.phase6 = 6;
        this.phase7 = 7;
        this.slot0 = 0;
        this.slot1 = 1;
        this.slot2 = 2;
        this.slot3 = 3;
        this.slot4 = 4;
        this.slot5 = 5;
        this.slot6 = 6;
        this.slot7 = 7;
        this.side0 = 0;
        this.side1 = 1;
        this.side2 = 2;
        this.side3 = 3;
        this.noDirection = 100;
        this.stepSize = 8;
        this.stepLimit = 16;
        this.game = g;
        // The half-view sizes must be set before init; centerOn uses them to centre the view.
        this.halfViewW = this.game.screenWidth / 2;
        this.halfViewH = this.game.screenHeight / 2;
        // init reads game's sprite tables and game.player, so those must already be present on g.
        init(name, id, kind, spriteSet, level, tileX, tileY, facing, dialog);
    }

    /**
     * Resets the movement, battle and dialog state and rebuilds the rest from the arguments, so
     * the same call can also place an existing character anew.
     */
    void init(String name, int id, int kind, int spriteSet, int level, int tileX, int tileY, int facing, int dialog) {
        this.stopped = false;
        this.waiting = false;
        this.alerted = false;
        this.keepAnimation = false;
        this.moving = false;
        this.inBattle = false;
        this.dead = false;
        this.nearPlayer = false;
        this.forward = true;
        this.nextDirection = this.noDirection;
        this.pathIndex = 0;
        this.dy = 0;
        this.dx = 0;
        this.stepTimer = 0;
        this.target = null;
        this.dialogLines = null;
        this.path = this.dialogSpeakers = null;
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.level = level;
        // Example: tileX 3 gives x = 56 and tileY 3 gives y = 60, both still inside tile 3.
        this.startX = this.x = tileX * 16 + 8;
        this.startY = this.y = tileY * 16 + 12;
        this.defaultDir = facing;
        this.dialogIndex = dialog;
        this.opponent = this.game.player;
        // Sprite tables are loaded before the closing setAnimation, which indexes into them.
        this.loadSprites(spriteSet);
        this.frameBase = 0;
        // Kinds 2 to 4 walk at half speed and get dialog, and kind 2 also looks up its path by id.
        // Kind 5 and above take neither branch. Kinds 0 and 1 get level stats and battle positions
        // instead.
        if (kind >= 2) {
            if (kind < 5) {
                this.stepSize = 4;
                if (kind == 2) {
                    boolean notFound = true;

                    int index;
                    // If id is not in monsterIds the loop ends with path still null, and the
                    // character never patrols.
                    for(index = 0; index < this.game.monsterIds.length; ++index) {
                        if (this.game.monsterIds[index] == id) {
                            notFound = false;
                            this.path = new int[2][];
                            break;
                        }
                    }

                    if (!notFound) {
                        // index still holds the matching position because the loop broke on it.
                        this.path[0] = this.game.pathXs[index];
                        this.path[1] = this.game.pathYs[index];
                    }
                }

                // Lines come from storyTexts at the dialog index; tryStep later reads variants 0
                // and 1 of this result.
                this.dialogLines = this.game.parseDialog(this.game.storyTexts[dialog], 12);
                this.dialogSpeakers = new int[this.dialogLines.length][];

                // The first character of each line encodes its speaker as 'A' + n.
                for(int line = 0; line < this.dialogSpeakers.length; ++line) {
                    this.dialogSpeakers[line] = new int[this.dialogLines[line].length];

                    for(int part = 0; part < this.dialogSpeakers[line].length; ++part) {
                        // Example: a first string starting with 'C' gives speaker 2, and the
                        // substring below keeps the rest of the text.
                        this.dialogSpeakers[line][part] = this.dialogLines[line][part][0].charAt(0) - 65;
                        this.dialogLines[line][part][0] = this.dialogLines[line][part][0].substring(1);
                    }
                }
            }
        } else {
            // Fighters get life and mp from their level.
            this.setLevel(this.level);
            if (kind == 0) {
                this.battleX = 146;
                this.battleY = 165;
            } else {
                this.stepSize = 4;
                // Kind 1 paces four tiles each way from its start. A facing below 3 gives a
                // vertical route, so tileX 5, tileY 10 walks between rows 6 and 14 of column 5;
                // facing 3 gives a horizontal one.
                if (facing < 3) {
                    this.path = new int[][]{{tileX, tileX}, {tileY - 4, tileY + 4}};
                } else {
                    this.path = new int[][]{{tileX - 4, tileX + 4}, {tileY, tileY}};
                }

                this.battleX = 60;
                this.battleY = 93;
            }
        }

        // Marks the start cell as occupied, so other characters' tryStep treats it as blocked.
        if (this.game.walkGrid != null) {
            this.game.walkGrid[tileY][tileX] = 2;
        }

        // A facing of 0 to 3 selects a standing pose and sets heading to match.
        this.setAnimation(facing);
    }

    /**
     * Points this character at the shared per-set sprite tables of game by reference.
     */
    void loadSprites(int spriteSet) {
        // All tables are cleared first, so a set with no battle data leaves nothing from an
        // earlier set behind.
        this.battleXOffsets = null;
        this.battleSizes = null;
        this.battleFrames = null;
        this.spriteXOffsets = null;
        this.frames = null;
        this.battleOrigins = null;
        this.spriteOrigins = null;
        this.approachSteps = null;
        this.spriteSet = spriteSet;
        // Sheet 0 is drawn on the map and sheet 1 in battle, and spriteOffsets rows 0 and 1 hold
        // the matching base heights.
        this.spriteSheets = this.game.spriteSheets[this.spriteSet];
        this.spriteBaseY = this.game.spriteOffsets[0][this.spriteSet];
        // Frame tables: for each animation, a frame count followed by that many frame numbers.
        if (this.spriteSet < 12) {
            // Eight animations: poses 0 to 3 are one frame each (1, 4, 7, 10), and walks 4 to 7
            // are four frames each, such as 0, 1, 2, 1 for walking up.
            this.frames = this.idleFrames = new byte[]{1, 1, 1, 4, 1, 7, 1, 10, 4, 0, 1, 2, 1, 4, 3, 4, 5, 4, 4, 6, 7, 8, 7, 4, 9, 10, 11, 10};
        } else if (this.spriteSet == 12) {
            // Set 12 keeps the eight-entry layout with single frames, so walking shows no cycle;
            // sets above 12 use frame 0 throughout.
            this.frames = this.idleFrames = new byte[]{1, 0, 1, 1, 1, 2, 1, 3, 1, 0, 1, 1, 1, 2, 1, 3};
        } else {
            this.frames = this.idleFrames = new byte[]{1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0};
        }

        this.spriteSizes = this.game.spriteWidths[this.spriteSet];
        this.spriteXOffsets = this.game.spriteXOffsets[this.spriteSet];
        this.spriteOrigins = this.game.spriteOrigins[this.spriteSet];
        // Only sets that have a battle table get chase frames and battle sprites. For other sets
        // these stay null, while paint and setAnimation need them in battle.
        if (this.spriteSet < this.game.battleFrames.length) {
            this.battleFrames = this.game.battleFrames[this.spriteSet];
            this.approachSteps = this.game.approachSteps[this.spriteSet];
            this.battleBaseY = this.game.spriteOffsets[1][this.spriteSet];
            this.battleSizes = this.game.battleWidths[this.spriteSet];
            this.battleXOffsets = this.game.battleXOffsets[this.spriteSet];
            this.battleOrigins = this.game.battleOrigins[this.spriteSet];
        }

    }

    /**
     * Refills life and mp to the maximums that paint uses as the full bar widths, and zeroes
     * experience, so experience counts toward the next level only.
     */
    void setLevel(int level) {
        this.life = 10 * level;
        this.mp = 15 * level;
        this.experience = 0;
    }

    /**
     * Computes a view offset that centres the given pixel point, clamped at each map edge. Example
     * with a 176-pixel screen and a 480-pixel map: centerX 50 gives 0, centerX 300 gives -212, and
     * centerX 450, past 392, gives 176 - 480 = -304.
     */
    void centerOn(int centerX, int centerY) {
        if (centerX <= this.halfViewW) {
            this.offsetX = 0;
        } else if (centerX >= this.game.mapLayerA.mapPixelWidth - this.halfViewW) {
            this.offsetX = this.game.screenWidth - this.game.mapLayerA.mapPixelWidth;
        } else {
            this.offsetX = -(centerX - this.halfViewW);
        }

        if (centerY <= this.halfViewH) {
            this.offsetY = 0;
        } else if (centerY >= this.game.mapLayerA.mapPixelHeight - this.halfViewH) {
            this.offsetY = this.game.screenHeight - this.game.mapLayerA.mapPixelHeight;
        } else {
            this.offsetY = -(centerY - this.halfViewH);
        }

    }

    /**
     * Draws an ellipse and the sprite, plus bars in battle; on the map, the map layer offset
     * converts map pixels to screen pixels.
     */
    void paint(Graphics graphics) {
        // Nothing is drawn for a dead character, nor for one in battle while a wipe is active.
        if ((!this.game.wipeActive || !this.inBattle) && !this.dead) {
            // Culled by map position on screen even in battle, so a fighter whose map cell is off
            // screen is not drawn at its battle position either.
            if (this.x + this.game.mapLayerA.offsetX >= -9 && this.x + this.game.mapLayerA.offsetX <= 185) {
                if (this.y + this.game.mapLayerA.offsetY >= 15 && this.y + this.game.mapLayerA.offsetY <= 223) {
                    int sign = 0;
                    byte baseY;
                    byte size;
                    int drawX;
                    int drawY;
                    short originX;
                    byte sheet;
                    if (this.inBattle) {
                        baseY = this.battleBaseY;
                        // Sizes, offsets and origins are indexed by frame minus frameBase.
                        size = this.battleSizes[this.frame - this.frameBase];
                        drawX = this.battleX - this.battleXOffsets[this.frame - this.frameBase];
                        drawY = this.battleY - baseY;
                        if (this.animation == 1) {
                            // The hit pose (animation 1) shakes the sprite 2 pixels up and left on
                            // every other animTick.
                            drawX -= this.game.animTick % 2 * 2;
                            drawY -= this.game.animTick % 2 * 2;
                        } else if (this.animation > 1 && this.frameIndex >= this.approachSteps[this.animation - 2][0] && this.approachSteps[this.animation - 2][1] != 0) {
                            // Slide toward the opponent during an attack animation.
                            sign = 1;
                            // sign is -1 for kind 0, whose battleX lies to the right of kind 1's,
                            // so the gap is kept on the attacker's own side.
                            if (this.kind == 0) {
                                sign = -1;
                            }

                            // step counts frames since the slide began and is capped at length -
                            // 1, so the sprite stays at the end point for the rest of the
                            // animation.
                            int step = this.frameIndex - this.approachSteps[this.animation - 2][0];
                            if (this.frameIndex - this.approachSteps[this.animation - 2][0] > this.approachSteps[this.animation - 2][1] - 1) {
                                step = this.approachSteps[this.animation - 2][1] - 1;
                            }

                            // Example: kind 0 at 146 attacking kind 1 at 60 with start 3, length 5
                            // and x gap 20: at frameIndex 5, step is 2, so drawX moves (60 - 146 +
                            // 20) * 2 / 4 = -33, and from frameIndex 7 it stays at -66, 20 pixels
                            // short.
                            drawX += (this.opponent.battleX - this.battleX - sign * this.approachSteps[this.animation - 2][2]) * step / (this.approachSteps[this.animation - 2][1] - 1);
                            drawY += (this.opponent.battleY - this.battleY - sign * this.approachSteps[this.animation - 2][3]) * step / (this.approachSteps[this.animation - 2][1] - 1);
                        }

                        originX = this.battleOrigins[this.frame - this.frameBase];
                        sheet = this.spriteSheets[1];
                    } else {
                        baseY = this.spriteBaseY;
                        size = this.spriteSizes[this.frame - this.frameBase];
                        drawX = this.x + this.game.mapLayerA.offsetX - this.spriteXOffsets[this.frame - this.frameBase];
                        drawY = this.y + this.game.mapLayerA.offsetY - baseY;
                        originX = this.spriteOrigins[this.frame - this.frameBase];
                        sheet = this.spriteSheets[0];
                    }

                    // The clip is reset to the whole screen before the ellipse and again before
                    // the bars.
                    graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                    graphics.setColor(3619637);
                    // Flat ellipse as wide as the sprite and half as tall, placed so it straddles
                    // the character's foot line.
                    graphics.fillArc(drawX, drawY - size / 3 + baseY, size, size / 2, 0, 360);
                    this.game.drawSprite(graphics, this.game.charImages[sheet], drawX, drawY, originX, 0, size, baseY);
                    if (this.inBattle) {
                        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                        graphics.setColor(16711680);
                        // Both bars are 20 pixels at full, and level must be nonzero here.
                        // life starts at 10 * level, so level 3 with 20 left draws 20 * 20
                        // / 30 = 13 pixels. The second bar, drawn only for kind 0, scales
                        // mp against 15 * level.
                        graphics.fillRect(this.battleX - 10, this.battleY - 40, 20 * this.life / (this.level * 10), 4);
                        graphics.setColor(16777215);
                        graphics.drawRect(this.battleX - 10, this.battleY - 40, 20, 4);
                        if (this.kind == 0) {
                            graphics.setColor(255);
                            graphics.fillRect(this.battleX - 10, this.battleY - 46, 20 * this.mp / (this.level * 15), 4);
                            graphics.setColor(16777215);
                            graphics.drawRect(this.battleX - 10, this.battleY - 46, 20, 4);
                        }
                    }

                }
            }
        }
    }

    /**
     * Per-frame driver. tick runs first, also during battle, so attack and hit animations progress
     * there, while movement and behaviour run only off battle.
     */
    void update() {
        if (!this.dead) {
            this.tick();
            if (!this.inBattle) {
                switch (this.kind) {
                    // Kind 0 gets no behaviour here.
                    case 0:
                    default:
                        break;
                    case 1:
                        this.engage();
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Patrol picks a new direction only while the player is not beside the
                        // character. move still runs below, so a step under way finishes; for kind
                        // 2, move itself halts at the end of the step when the player is beside
                        // it.
                        if (!this.isNearPlayer() && this.path != null && !this.stopped) {
                            this.patrol();
                        }

                        if (this.path != null && !this.stopped) {
                            this.move();
                        }
                }

                // Applies to kinds 0 and 1 as well, so a stopped kind 1 has move called twice per
                // update, once inside engage.
                if (this.stopped) {
                    this.move();
                }

            }
        }
    }

    /**
     * Advances the current step by stepSize pixels per call, and stepLimit 16 is one tile. With
     * stepSize 4 the timer reads 4, 8, 12, 16 over four moving calls, and the fifth call ends the
     * step and, if a direction is queued, also takes the first 4 pixels of the next.
     */
    void move() {
        if (this.stepTimer < this.stepLimit) {
            this.stepTimer += this.stepSize;
        } else {
            this.moving = false;
            this.dy = 0;
            this.dx = 0;
            this.stepTimer = 0;
            // A kind 2 walker stops beside the player: it turns to face them and its queued
            // direction is dropped.
            if (this.kind == 2 && this.isNearPlayer()) {
                this.faceToPlayer();
                this.nextDirection = this.noDirection;
            }

            // With no queued direction the character returns to the standing pose of its heading,
            // which ends the walk cycle.
            if (this.nextDirection == this.noDirection) {
                switch (this.heading) {
                    case 0:
                        this.setAnimation(0);
                        break;
                    case 1:
                        this.setAnimation(1);
                        break;
                    case 2:
                        this.setAnimation(2);
                        break;
                    case 3:
                        this.setAnimation(3);
                }
            } else {
                // Maps the queued code to a heading so that a repeat of the current heading can be
                // detected; any other code, such as the talk code, is discarded.
                int turn = this.noDirection;
                switch (this.nextDirection) {
                    case -4:
                    case 54:
                        turn = 3;
                        break;
                    case -3:
                    case 52:
                        turn = 2;
                        break;
                    case -2:
                    case 56:
                        turn = 1;
                        break;
                    case -1:
                    case 50:
                        turn = 0;
                        break;
                    default:
                        this.nextDirection = this.noDirection;
                }

                if (this.nextDirection != this.noDirection) {
                    if (turn == this.heading) {
                        // Repeating the current heading sets keepAnimation, so the setAnimation
                        // inside tryStep keeps the walk cycle running instead of restarting it at
                        // frame 0. setAnimation clears the flag again.
                        this.keepAnimation = true;
                    }

                    // moving is false here, so setDirection calls tryStep at once.
                    this.setDirection(this.nextDirection);
                    // The new step starts at stepSize because this same call moves the first
                    // stepSize pixels below. If tryStep was blocked, dx and dy are 0 and the timer
                    // simply runs out before the next try.
                    this.stepTimer = this.stepSize;
                }
            }
        }

        // Applied on every call, including the one that ends a step, where dx and dy are either 0
        // or the new step's first move.
        this.x += this.dx;
        this.y += this.dy;
    }

    /**
     * Battle check and chase for kind 1, measured in whole tiles from game.player.
     */
    void engage() {
        if (!this.inBattle) {
            int distX = this.game.player.x / 16 - this.x / 16;
            int distY = this.game.player.y / 16 - this.y / 16;
            // Both squared distances under 2 means within one tile on each axis, diagonals
            // included, so a battle starts.
            if (distX * distX < 2 && distY * distY < 2) {
                this.game.battleCommand = 0;
                this.game.bagCursor = 0;
                this.game.bagScroll = 0;
                // From here on each fighter's opponent field points to the other; tick uses it to
                // land hits.
                this.game.player.opponent = this;
                this.game.player.inBattle = this.inBattle = true;
                this.resetDirection();
                this.game.player.resetDirection();
                this.setAnimation(0);
                this.game.player.setAnimation(0);
                this.keepAnimation = this.game.player.keepAnimation = false;
                // The character's own cell is freed as the battle begins.
                this.game.walkGrid[this.y / 16][this.x / 16] = 0;
                this.game.setTransition(2, this.game.stateBattle);
            } else if (distX * distX < 10 && distY * distY < 10) {
                // Within three tiles on both axes (squares under 10) it heads for the player's
                // tile; further away it resumes its patrol.
                this.moveToward(this.game.player.x / 16, this.game.player.y / 16);
            } else {
                this.patrol();
            }

            // move runs in every case, so the step just chosen, or one in progress, advances this
            // frame.
            this.move();
        }
    }

    /**
     * A waypoint counts as reached when the current tile equals it, and the index then bounces at
     * either end, so a three-point path runs 0, 1, 2, 1, 0, 1. The path needs at least two points
     * for the bounce to stay in range.
     */
    void patrol() {
        if (this.x / 16 == this.path[0][this.pathIndex] && this.y / 16 == this.path[1][this.pathIndex]) {
            if (this.forward) {
                ++this.pathIndex;
                if (this.pathIndex == this.path[0].length) {
                    this.pathIndex = this.path[0].length - 2;
                    this.forward = false;
                }
            } else {
                --this.pathIndex;
                if (this.pathIndex == -1) {
                    this.pathIndex = 1;
                    this.forward = true;
                }
            }
        }

        // moveToward is called every frame, so nextDirection is refreshed even between waypoints.
        this.moveToward(this.path[0][this.pathIndex], this.path[1][this.pathIndex]);
    }

    /**
     * The player counts as beside this character when, for kinds below 5, they share its column
     * with y less than 17 pixels away; or share its row with x less than 17 pixels away; or, for
     * kind 5 only, stand two rows below within 17 pixels horizontally. Kind 5 skips the column
     * test.
     */
    boolean isNearPlayer() {
        if ((this.kind >= 5 || this.game.player.x / 16 != this.x / 16 || this.game.player.y >= this.y + 17 || this.game.player.y <= this.y - 17) && (this.game.player.y / 16 != this.y / 16 || this.game.player.x <= this.x - 17 || this.game.player.x >= this.x + 17) && (this.kind != 5 || this.game.player.y / 16 != this.y / 16 + 2 || this.game.player.x <= this.x - 17 || this.game.player.x >= this.x + 17)) {
            // When the player is not near, characters other than kind 2 turn back to defaultDir
            // unless stopped.
            this.nearPlayer = false;
            if (this.kind != 2 && this.heading != this.defaultDir && !this.stopped) {
                this.setAnimation(this.defaultDir);
            }
        } else {
            this.nearPlayer = true;
            // Only this branch sets the player's target, making this character the one that the
            // talk code in tryStep addresses.
            this.game.player.target = this;
            // Kind 2 faces the player in move instead, at the end of its step.
            if (this.kind != 2) {
                this.faceToPlayer();
            }
        }

        return this.nearPlayer;
    }

    /**
     * Row difference takes priority over column difference, and on the same tile dir stays 0.
     * Poses 0 to 3 are up, down, left and right, so a player below gives 1.
     */
    void faceToPlayer() {
        int dir = 0;
        if (this.y / 16 < this.game.player.y / 16) {
            dir = 1;
        } else if (this.y / 16 > this.game.player.y / 16) {
            dir = 0;
        } else if (this.x / 16 < this.game.player.x / 16) {
            dir = 3;
        } else if (this.x / 16 > this.game.player.x / 16) {
            dir = 2;
        }

        this.setAnimation(dir);
    }

    /**
     * Chooses the axis with the larger tile distance and queues the matching internal code. Equal
     * distances, zero included, go vertical, and a deltaY of 0 or less picks -1, up. Example: from
     * tile (2,5) toward (6,3), deltaX 4 beats deltaY -2, so the code is -4, right.
     */
    void moveToward(int tileX, int tileY) {
        int dir = this.noDirection;
        int deltaX = tileX - this.x / 16;
        int deltaY = tileY - this.y / 16;
        if (deltaX * deltaX > deltaY * deltaY) {
            if (deltaX > 0) {
                dir = -4;
            } else {
                dir = -3;
            }
        } else if (deltaY > 0) {
            dir = -2;
        } else {
            dir = -1;
        }

        this.setDirection(dir);
    }

    /**
     * Runs every update before any movement and relies on setAnimation having set frames,
     * frameStart and frameCount.
     */
    void tick() {
        if (this.inBattle && this.animation >= 2) {
            // The last frame of an attack returns to idle. With frameCount 6, the hit below lands
            // at frameIndex 4 and idle starts at frameIndex 5.
            if (this.frameIndex == this.frameCount - 1) {
                this.setAnimation(0);
            }

            // The hit lands one frame before the end: the opponent is put in the hit pose (1) and
            // loses 10 if this is kind 0, else 3. The animation recheck skips this when the line
            // above has already ended the attack.
            if (this.animation >= 2 && this.frameIndex == this.frameCount - 2) {
                this.opponent.setAnimation(1);
                if (this.kind == 0) {
                    this.opponent.life -= 10;
                } else {
                    this.opponent.life -= 3;
                }
            }
        } else if (this.inBattle && this.animation == 1 && this.frameIndex == this.frameCount - 1) {
            // The hit pose ends on its last frame, and the outcome depends on which kind was hit.
            if (this.kind == 0) {
                this.setAnimation(0);
                this.game.strengthLow = false;
                this.game.fleeFailed = false;
                if (this.life <= 0) {
                    // A kind 0 fighter with no life left ends the game with a fixed message.
                    this.game.gameOver = true;
                    this.game.currentMessage = "\u5929\u5992\u82f1\u624d\u554a\uff01";
                }
            } else {
                this.setAnimation(0);
                // actionCooldown is set whenever a non-kind-0 fighter recovers from a hit.
                this.game.actionCooldown = 6;
                if (this.life <= 0) {
                    int playerLevel = this.game.player.level;
                    // Example: enemy level 2 against player level 5 gives 5 * 7 = 35, and enemy
                    // level 1 against player level 15 gives -20, raised to 1. A difference of
                    // exactly -10 gives 0, which stays 0.
                    int gain = 5 * (this.level - this.game.player.level + 10);
                    if (gain < 0) {
                        gain = 1;
                    }

                    this.game.player.experience += gain;
                    // The threshold uses the level from before the gain: level 2 needs 2 * 2 * 100
                    // + 2 * 2 * 2 * 2 - 1 = 415. At most one level is gained per defeat, and
                    // setLevel then zeroes experience.
                    if (this.game.player.experience >= playerLevel * playerLevel * 100 + playerLevel * playerLevel * playerLevel * playerLevel - 1) {
                        StringBuffer buffer = new StringBuffer();
                        this.game.currentMessage = buffer.append(this.game.currentMessage).append("从").append(this.game.player.level).append("级升至").append(++this.game.player.level).append("级/").toString();
                        this.game.player.setLevel(this.game.player.level);
                    }

                    // The clock's low 32 bits, made non-negative, pick a loot entry.
                    int seed = (int)System.currentTimeMillis();
                    if (seed < 0) {
                        seed = -seed;
                    }

                    int pick = seed % this.game.lootTable.length;
                    if (pick < this.game.lootTable.length && pick >= 0) {
                        StringBuffer buffer;
                        // Loot values above 33 are coin amounts, the rest are item ids.
                        if (this.game.lootTable[pick] > 33) {
                            buffer = new StringBuffer();
                            this.game.currentMessage = buffer.append(this.game.currentMessage).append("得到").append(this.game.lootTable[pick] - 33).append("刀币/").toString();
                            // Example: an entry of 40 adds 40 - 33 = 7 coins.
                            this.game.coins += this.game.lootTable[pick] - 33;
                        } else {
                            // Item ids also index itemNames for the message.
                            this.game.addItem(this.game.lootTable[pick], false);
                            buffer = new StringBuffer();
                            this.game.currentMessage = buffer.append(this.game.currentMessage).append("得到“").append(this.game.itemNames[this.game.lootTable[pick]]).append("”").toString();
                        }
                    }

                    // From here on, update and paint skip this character.
                    this.dead = true;
                    // The battle is ended here only if no message was built: this frees the
                    // reserved tile, restores the player's walking table and pose, and switches to
                    // stateMap.
                    if (this.game.currentMessage.length() < 1) {
                        this.game.player.inBattle = false;
                        this.game.walkGrid[this.targetY][this.targetX] = 0;
                        this.game.player.setAnimation(this.game.player.heading);
                        this.game.battleCommand = 0;
                        this.game.setTransition(1, this.game.stateMap);
                        this.game.currentMessage = "";
                        this.game.curtainStep = 0;
                    }
                }
            }
        }

        // Advances and wraps at frameCount. This also runs right after any setAnimation above, so
        // such an animation is already at index 1, or back at 0 if it has a single frame.
        ++this.frameIndex;
        this.frameIndex = this.frameIndex == this.frameCount ? 0 : this.frameIndex;
        this.frame = this.frames[this.frameIndex + this.frameStart];
    }

    /**
     * Queues the direction and starts the step immediately only when idle; otherwise move takes
     * the queued code when the current step ends.
     */
    void setDirection(int direction) {
        this.nextDirection = direction;
        if (!this.moving) {
            this.tryStep(direction);
        }

    }

    // Negative codes are internal directions; 50, 52, 53, 54 and 56 are the keypad keys 2, 4, 5, 6 and 8.
    void tryStep(int direction) {
        int stepX = 0;
        int stepY = 0;
        boolean canStep = true;
        switch (direction) {
            default:
                canStep = false;
                break;
            case -5:
            case 53:
                // Talking needs a target that is still beside the player.
                if (this.target != null && this.target.nearPlayer) {
                    if (this.target.kind == 5) {
                        // shopMenuOpen stays true only when no row of shopLists ends with the
                        // target's id; a matching row, searched from the last, becomes shopItems.
                        this.game.shopMenuOpen = true;
                        this.game.screenState = this.game.stateShop;

                        for(int row = this.game.shopLists.length - 1; row > -1; --row) {
                            if (this.game.shopLists[row][this.game.shopLists[row].length - 1] == this.target.id) {
                                this.game.shopItems = this.game.shopLists[row];
                                this.game.shopScroll = 0;
                                this.game.shopSelected = 0;
                                this.game.shopMenuOpen = false;
                                break;
                            }
                        }
                    } else {
                        this.game.dialogPage = 0;
                        this.game.menuCursor = 0;
                        this.game.screenState = this.game.stateDialog;
                        // animTick parity picks one of two dialog variants, so dialogLines needs
                        // at least two.
                        int variant = this.game.animTick % 2;
                        String[][] lines = this.target.dialogLines[variant];
                        this.game.textOwners = this.target.dialogSpeakers[variant];

                        // Quest completion runs before the dialog is chosen, so a quest finished
                        // now is already marked done when pickDialog reads questState. Exceptions
                        // from either are printed and ignored, and the lines already chosen
                        // remain.
                        try {
                            this.triggerTask();
                        } catch (Exception e) {
                            System.out.println("taskFinish");
                        }

                        try {
                            lines = this.pickDialog(lines);
                        } catch (Exception e) {
                            System.out.println("setTask");
                        }

                        this.game.textLines = lines;
                    }
                }

                // Talking never starts a step.
                canStep = false;
                break;
            case -4:
            case 54:
                // The walking poses 4 to 7 match up, down, left and right, and setAnimation sets
                // heading from them.
                this.setAnimation(7);
                stepX += 16;
                break;
            case -3:
            case 52:
                this.setAnimation(6);
                stepX -= 16;
                break;
            case -2:
            case 56:
                this.setAnimation(5);
                stepY += 16;
                break;
            case -1:
            case 50:
                this.setAnimation(4);
                stepY -= 16;
        }

        if (canStep) {
            // Bounds are checked in pixels against the map size, and the destination cell must be
            // 0 in walkGrid.
            this.stepTimer = 0;
            int newX = stepX + this.x;
            int newY = stepY + this.y;
            if (newX >= 0 && newY >= 0 && newX <= this.game.mapLayerA.mapPixelWidth && newY <= this.game.mapLayerA.mapPixelHeight && this.game.walkGrid[newY / 16][newX / 16] == 0) {
                this.moving = true;
                // dx and dy come from heading, which the setAnimation call above has just set. A
                // kept animation leaves heading alone, which move allows only when the direction
                // already equals heading.
                switch (this.heading) {
                    case 0:
                        this.dy = -this.stepSize;
                        break;
                    case 1:
                        this.dy = this.stepSize;
                        break;
                    case 2:
                        this.dx = -this.stepSize;
                        break;
                    case 3:
                        this.dx = this.stepSize;
                }

                // The old cell is freed and the destination reserved at once, so a later tryStep
                // by another character sees the destination as blocked. Example: x 56 moving right
                // gives targetX 3 + 1 = 4.
                this.game.walkGrid[this.y / 16][this.x / 16] = 0;
                this.targetX = this.x / 16 + this.dx / this.stepSize;
                this.targetY = this.y / 16 + this.dy / this.stepSize;
                this.game.walkGrid[this.targetY][this.targetX] = 2;
            } else {
                // Blocked: try to sidestep around the obstacle.
                if (this.kind != 0 || this.kind == 0 && newY < this.game.mapLayerA.mapPixelHeight && newY > 0 && newX < this.game.mapLayerA.mapPixelWidth && newX > 0 && this.game.walkGrid[newY / 16][newX / 16] != 2) {
                    // Reached by non-kind-0 characters always, and by kind 0 only when the blocked
                    // cell lies inside the map and is not held by another character (value 2).
                    int col = this.x / 16;
                    int row = this.y / 16;
                    // setDirection overwrites nextDirection, so it is saved and restored, and move
                    // takes the original direction again after the sidestep.
                    int savedDirection = this.nextDirection;
                    int cols = this.game.walkGrid[0].length;
                    int rows = this.game.walkGrid.length;
                    // Each sidestep needs both the side cell and the diagonal cell beyond it in
                    // the blocked direction to be free. Heading up tries right, then left; heading
                    // down tries left, then right; left and right both try down before up.
                    if (this.heading == 0) {
                        if (col + 1 < cols && this.game.walkGrid[row][col + 1] == 0 && row - 1 > -1 && this.game.walkGrid[row - 1][col + 1] == 0) {
                            this.setDirection(-4);
                            this.nextDirection = savedDirection;
                            return;
                        }

                        if (col - 1 > -1 && this.game.walkGrid[row][col - 1] == 0 && row - 1 > -1 && this.game.walkGrid[row - 1][col - 1] == 0) {
                            this.setDirection(-3);
                            this.nextDirection = savedDirection;
                            return;
                        }
                    } else if (this.heading == 1) {
                        if (col - 1 > -1 && this.game.walkGrid[row][col - 1] == 0 && row + 1 < rows && this.game.walkGrid[row + 1][col - 1] == 0) {
                            this.setDirection(-3);
                            this.nextDirection = savedDirection;
                            return;
                        }

                        if (col + 1 < cols && this.game.walkGrid[row][col + 1] == 0 && row + 1 < rows && this.game.walkGrid[row + 1][col + 1] == 0) {
                            this.setDirection(-4);
                            this.nextDirection = savedDirection;
                            return;
                        }
                    } else if (this.heading == 2) {
                        if (row + 1 < rows && this.game.walkGrid[row + 1][col] == 0 && col - 1 > -1 && this.game.walkGrid[row + 1][col - 1] == 0) {
                            this.setDirection(-2);
                            this.nextDirection = savedDirection;
                            return;
                        }

                        if (row - 1 > -1 && this.game.walkGrid[row - 1][col] == 0 && col - 1 > -1 && this.game.walkGrid[row - 1][col - 1] == 0) {
                            this.setDirection(-1);
                            this.nextDirection = savedDirection;
                            return;
                        }
                    } else if (this.heading == 3) {
                        if (row + 1 < rows && this.game.walkGrid[row + 1][col] == 0 && col + 1 < cols && this.game.walkGrid[row + 1][col + 1] == 0) {
                            this.setDirection(-2);
                            this.nextDirection = savedDirection;
                            return;
                        }

                        if (row - 1 > -1 && this.game.walkGrid[row - 1][col] == 0 && col + 1 < cols && this.game.walkGrid[row - 1][col + 1] == 0) {
                            this.setDirection(-1);
                            this.nextDirection = savedDirection;
                            return;
                        }
                    }
                }

                // No step or sidestep was possible.
                this.moving = false;
                this.dy = 0;
                this.dx = 0;
                // Kinds 1 and 2 give up on the current waypoint and aim for the next, bouncing at
                // the ends as in patrol, so path must be set here.
                if (this.kind == 1 || this.kind == 2) {
                    if (this.forward) {
                        ++this.pathIndex;
                        if (this.pathIndex == this.path[0].length) {
                            this.pathIndex = this.path[0].length - 2;
                            this.forward = false;
                        }
                    } else {
                        --this.pathIndex;
                        if (this.pathIndex == -1) {
                            this.pathIndex = 1;
                            this.forward = true;
                        }
                    }
                }
            }

        }
    }

    /**
     * Completes at most one open quest handed in to the current target. questTable row 2 names the
     * character to report to, row 3 the needed bag item or -1, row 4 a reward item or -1, and row
     * 5 the item used up; questState row 0 lists quest numbers and row 1 holds 0 while open and 1
     * when done.
     */
    private void triggerTask() {
        if (this.game.questState != null) {
            for(int quest = 0; quest < this.game.questTable[2].length; ++quest) {
                if (this.target.id == this.game.questTable[2][quest] && this.game.questState != null) {
                    for(int entry = 0; entry < this.game.questState[0].length; ++entry) {
                        if (this.game.questState[0][entry] == quest && this.game.questState[1][entry] == 0) {
                            // The bag is scanned slot by slot, so with an empty bag nothing
                            // completes, even a quest that needs no item.
                            for(int slot = 0; slot < this.game.bagItems.length; ++slot) {
                                int item = -1;
                                boolean done = false;
                                // Quest 1 accepts any of items 8, 9 or 10 and records a
                                // questSoundId for whichever slot matches first.
                                if (quest == 1) {
                                    if (this.game.bagItems[slot] == 8) {
                                        this.game.questSoundId = 30;
                                        done = true;
                                        item = 8;
                                    } else if (this.game.bagItems[slot] == 9) {
                                        this.game.questSoundId = 29;
                                        done = true;
                                        item = 9;
                                    } else if (this.game.bagItems[slot] == 10) {
                                        this.game.questSoundId = 44;
                                        done = true;
                                        item = 10;
                                    }
                                } else if (this.game.questTable[3][quest] == -1 || this.game.bagItems[slot] == this.game.questTable[3][quest]) {
                                    item = this.game.questTable[5][quest];
                                    done = true;
                                }

                                if (done) {
                                    // Marks the quest done, uses up the handed-in item, adds any
                                    // reward, and returns, so only one quest completes per talk.
                                    this.game.questState[1][entry] = 1;
                                    this.game.useItem(this.game.indexOfItem(item), 2);
                                    if (this.game.questTable[4][quest] != -1) {
                                        this.game.addItem(this.game.questTable[4][quest], false);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Picks lines by the state of the quests this target gives (questTable row 0) and sets
     * textOwners to match. An open quest returns its variant 1 lines. A done one makes variant 2
     * the default and keeps scanning later quests. An unstarted one whose prerequisite in row 1 is
     * -1 or done is appended to questState as open and returns variant 0.
     */
    private String[][] pickDialog(String[][] def) {
        for(int quest = 0; quest < this.game.questTable[0].length; ++quest) {
            if (this.target.id == this.game.questTable[0][quest]) {
                if (this.game.questState != null) {
                    boolean started = false;

                    int entry;
                    for(entry = 0; entry < this.game.questState[0].length; ++entry) {
                        if (quest == this.game.questState[0][entry]) {
                            if (this.game.questState[1][entry] == 0) {
                                this.game.textOwners = this.game.questSpeakers[quest][1];
                                return this.game.questDialogs[quest][1];
                            }

                            started = true;
                            break;
                        }
                    }

                    if (started) {
                        this.game.textOwners = this.game.questSpeakers[quest][2];
                        def = this.game.questDialogs[quest][2];
                    } else {
                        // Each entry is tried as the prerequisite; with row 1 at -1, the first
                        // entry already passes.
                        for(entry = 0; entry < this.game.questState[0].length; ++entry) {
                            if (this.game.questTable[1][quest] == -1 || this.game.questTable[1][quest] == this.game.questState[0][entry] && this.game.questState[1][entry] == 1) {
                                // questState grows by one column, and the new column's state is 0,
                                // open, because new int arrays start at zero.
                                int[][] grown = new int[2][this.game.questState[0].length + 1];

                                for(int i = 0; i < this.game.questState[0].length; ++i) {
                                    grown[0][i] = this.game.questState[0][i];
                                    grown[1][i] = this.game.questState[1][i];
                                }

                                grown[0][this.game.questState[0].length] = quest;
                                this.game.questState = grown;
                                this.game.textOwners = this.game.questSpeakers[quest][0];
                                return this.game.questDialogs[quest][0];
                            }
                        }
                    }
                } else if (this.game.questTable[1][quest] == -1) {
                    // With no quest state yet, only a quest without a prerequisite can start, and
                    // it becomes the first entry.
                    this.game.questState = new int[2][1];
                    this.game.questState[0][0] = quest;
                    this.game.textOwners = this.game.questSpeakers[quest][0];
                    return this.game.questDialogs[quest][0];
                }
            }
        }

        // When no quest applied, or only finished ones did, the caller's lines or the last
        // finished quest's lines are returned.
        return def;
    }

    /**
     * Drops the queued direction, so move stops after the current step and returns to a standing
     * pose.
     */
    void resetDirection() {
        this.nextDirection = this.noDirection;
    }

    /**
     * In battle the chase table applies, with 0 idle, 1 hit, and 2 and up attacks. heading
     * changes only outside battle.
     */
    void setAnimation(int animation) {
        // The table follows inBattle even when keepAnimation keeps the indexes below, so inBattle
        // must be set before this call for the right table to be used.
        if (this.inBattle) {
            this.frames = this.battleFrames;
        } else {
            this.frames = this.idleFrames;
        }

        // With keepAnimation set, the running animation is kept once and the flag is then cleared.
        if (!this.keepAnimation) {
            this.animation = animation;
            if (!this.inBattle) {
                // Idle poses 0 to 3 and walks 4 to 7 share one heading per direction.
                switch (animation) {
                    case 0:
                    case 4:
                        this.heading = 0;
                        break;
                    case 1:
                    case 5:
                        this.heading = 1;
                        break;
                    case 2:
                    case 6:
                        this.heading = 2;
                        break;
                    case 3:
                    case 7:
                        this.heading = 3;
                }
            }

            int offset = 0;

            // Walk the frame table to the requested animation's entry.
            for(int n = 0; n <= animation; ++n) {
                this.frameStart = offset + 1;
                this.frameCount = n == animation ? this.frames[offset] : this.frameCount;
                offset += this.frames[offset] + 1;
            }

            this.frame = this.frames[this.frameStart];
            // frame shows the first entry until tick advances it.
            this.frameIndex = 0;
        } else {
            this.keepAnimation = false;
        }

    }
}
