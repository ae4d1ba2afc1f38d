/*
 * Each update call animates the sprite, moves it on every second call, picks a new random diagonal
 * when its timer runs out and bounces it off the area edges before it would cross them. The free
 * area runs from the world's stackHeight, or 0 if that is negative, down to areaHeight, and both
 * spawn and update give up the sprite when that gap is too small. Hits are checked only once the
 * timer has fallen to 20, and every removal goes through remove, which acts once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite that enters from the left or right edge, wanders diagonally inside the world bounds and
 * is removed on hitting a shot or the player sprite.
 */
public class Projectile extends Sprite {
    /**
     * Kind 2 spawns in the middle of the free gap and clears the world's lowest row when shot.
     */
    private byte kind;
    private GameState world;
    private LayerManager layer;
    // Direction bits: 1 up, 2 down, 4 right, 8 left
    private int direction;
    /**
     * Counts movement steps left in the current direction; it also serves as the look-ahead
     * distance for bounces and holds off hit checks while above 20.
     */
    private int timer;
    private boolean dead;
    private int width;
    private int height;
    /**
     * Cycles 3, 2, 1 then 2, 1, 2, so the sprite moves only on the calls where it is 2.
     */
    private int phase;
    private int frameCounter;

    public Projectile(byte kind, GameState world, LayerManager layer, Image image, int w, int h) {
        super(image, w, h);
        this.kind = kind;
        this.world = world;
        this.layer = layer;
        this.width = w;
        this.height = h;
        this.dead = false;
        this.spawn();
    }

    public void spawn() {
        this.dead = false;
        // A negative stackHeight is treated as 0 so the gap is measured from the top.
        int top = this.world.stackHeight < 0 ? 0 : this.world.stackHeight;
        if ((this.world.areaHeight - top) < 30) {
            this.dead = true;
        }

        if (!this.dead) {
            // The sprite starts at x 0 or at panelWidth, chosen by the lowest random bit.
            int x = (GameData.randomBits() & 1) * GameView.panelWidth;
            int y;
            if (this.kind == 2) {
                // With areaHeight 200 and top 60, y is 140 / 2 + 60 = 130.
                y = (this.world.areaHeight - top) / 2 + top;
            } else {
                // The two height/2 terms cancel, so y is a random value below areaHeight minus
                // 30; it may fall above top, which the next check rejects.
                y = GameData.randomBits() % this.world.areaHeight
                        - this.height / 2 - 30 + this.height / 2;
            }

            // The sprite stays dead and is never inserted into the layer, which isRemoved reports.
            if (y - this.height / 2 < top) {
                this.dead = true;
                return;
            }

            this.phase = 3;
            this.frameCounter = 4;
            this.defineReferencePixel(this.width / 2, this.height / 2);
            this.setRefPixelPosition(x, y);
            // Starting at 25 to 29 makes the first horizontal run last five to nine moves before
            // any hit check.
            this.timer = 25 + GameData.randomBits() % 5;
            // A sprite on the left edge heads right and one on the right edge heads left.
            if (x == 0) {
                this.direction = 4;
            } else {
                this.direction = 8;
            }

            this.layer.insert(this, 0);
        }
    }

    public void update() {
        int top = this.world.stackHeight < 0 ? 0 : this.world.stackHeight;
        // Once the gap shrinks to 30 or less the sprite is removed with an explosion and the dead
        // check below skips the rest.
        if (this.world.areaHeight - top <= 30) {
            this.remove(true);
        }

        if (!this.dead) {
            this.frameCounter--;
            // The first frame change comes after four calls, then one every three.
            if (this.frameCounter <= 0) {
                this.nextFrame();
                this.frameCounter = 3;
            }

            this.phase--;
            if (this.phase <= 0) {
                this.phase = 2;
            }

            if (this.phase == 2) {
                this.timer--;
                if (this.timer <= 0) {
                    this.direction = randomDiagonal();
                    this.timer = 20;
                }
            }

            // Clamping to top before the bounce checks keeps the sprite inside if stackHeight has
            // moved down.
            if (this.getRefPixelY() - this.height / 2 < top) {
                this.setRefPixelPosition(this.getRefPixelX(), top + this.height / 2);
            }

            if (this.phase == 2) {
                // Only diagonals bounce; the check adds timer because each diagonal step moves one
                // pixel per axis, so it asks whether the rest of this run would cross the edge.
                switch (this.direction) {
                    case 5:
                        if (this.getRefPixelX() + this.width / 2 + this.timer >= this.world.areaWidth) {
                            // Clearing bit 4 and setting bit 8 flips the horizontal part, so 5
                            // becomes 9 and 6 becomes 10; the vertical part is left as it is.
                            this.direction = this.direction & -5 | 8;
                        }

                        if (this.getRefPixelY() - this.height / 2 - this.timer < top) {
                            this.direction = this.direction & -2 | 2;
                        }
                        break;
                    case 6:
                        if (this.getRefPixelX() + this.width / 2 + this.timer >= this.world.areaWidth) {
                            this.direction = this.direction & -5 | 8;
                        }

                        if (this.getRefPixelY() + this.height / 2 + this.timer >= this.world.areaHeight) {
                            this.direction = this.direction & -3 | 1;
                        }
                        break;
                    case 9:
                        if (this.getRefPixelX() - this.width / 2 - this.timer < this.world.areaLeft) {
                            this.direction = this.direction & -9 | 4;
                        }

                        if (this.getRefPixelY() - this.height / 2 - this.timer < top) {
                            this.direction = this.direction & -2 | 2;
                        }
                        break;
                    case 10:
                        if (this.getRefPixelX() - this.width / 2 - this.timer < this.world.areaLeft) {
                            this.direction = this.direction & -9 | 4;
                        }

                        if (this.getRefPixelY() + this.height / 2 + this.timer >= this.world.areaHeight) {
                            this.direction = this.direction & -3 | 1;
                        }
                }

                // Straight directions move 2 pixels a step and diagonals 1 pixel on each axis.
                int dx = 0;
                int dy = 0;
                switch (this.direction) {
                    case 1:
                        dy -= 2;
                        break;
                    case 2:
                        dy += 2;
                        break;
                    case 4:
                        dx += 2;
                        break;
                    case 5:
                        --dy;
                        ++dx;
                        break;
                    case 6:
                        ++dy;
                        ++dx;
                        break;
                    case 8:
                        dx -= 2;
                        break;
                    case 9:
                        --dy;
                        --dx;
                        break;
                    case 10:
                        ++dy;
                        --dx;
                }

                this.move(dx, dy);
            }

            // This gives a new sprite a grace period; after the first turn timer is reset to 20,
            // so checks then run on every call.
            if (this.timer <= 20) {
                Vector bullets = this.world.getBullets();

                for (int i = 0; i < bullets.size(); ++i) {
                    if (this.collidesWith((Sprite) bullets.elementAt(i), true)) {
                        // The shot is removed before returning, so the loop index is never used
                        // after the Vector shrinks.
                        this.world.removeBullet(i);
                        // Only kind 2 removes the lowest row on a hit.
                        if (this.kind == 2) {
                            this.world.clearLowestRow();
                        }

                        this.world.hitCount++;
                        this.remove(true);
                        return;
                    }
                }

                if (this.collidesWith(this.world.getPlayerSprite(), true)) {
                    this.remove(true);

                    GameState.gameOver = true;
                    // The explosion sits on the player: with playColumn 5 and a 16 pixel wide
                    // image, x is 40 - 8 + 4 = 36, and y is one pixel above the image's top inside
                    // the panel.
                    this.world.addExplosion(((this.world.playColumn << 3) - (this.world.playerImage.getWidth() >> 1)) + 4, GameView.panelHeight - this.world.playerImage.getHeight() - 1);
                }
            }
        }

    }

    public boolean isRemoved() {
        return this.dead;
    }

    public void remove(boolean spawnDeath) {
        // The dead flag makes repeated calls do nothing, so the explosion and the layer removal
        // happen once.
        if (!this.dead) {
            this.dead = true;
            if (spawnDeath) {
                this.world.addExplosion(this.getRefPixelX(), this.getRefPixelY());
            }

            this.layer.remove(this);
        }
    }

    private static byte randomDiagonal() {
        // Results 0 to 3 map to up-right, up-left, down-right and down-left; any other result
        // gives 0, which no move case matches, so the sprite stands still until the timer runs out
        // again.
        switch (GameData.randomBits() % 4) {
            case 0:
                return 5;
            case 1:
                return 9;
            case 2:
                return 6;
            case 3:
                return 10;
            default:
                return 0;
        }
    }
}
