package game2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of sprites shared by all instances; sprites are never created after load, only shown
 * and hidden through their active flag.
 */
public final class SpriteList {
    public static int count;
    public static Sprite[] items;
    public int activeCount;
    private static GameScreen owner;
    public static TileMap collider;
    public byte[][] scripts;
    public int alternator;

    /**
     * The leading short is read only to skip it; the script table that follows supplies the
     * per-sprite scripts used in updateOne.
     */
    public SpriteList(DataInputStream input, GameScreen screen) throws IOException {
        owner = screen;
        input.readShort();
        scripts = GameScreen.readScripts(input);
    }

    /**
     * Rebuilds activeCount from zero each call, so it always equals the number of visible sprites
     * updated this tick.
     */
    public final void updateAll() {
        activeCount = 0;
        for (int i = 0; i < count; i++) {
            Sprite sprite = items[i];
            if (!sprite.active) {
                continue;
            }
            activeCount++;
            updateOne(sprite);
        }
    }

    /**
     * Three modes, checked in order: a positive timer is a countdown while the sprite falls and
     * then hides, a non-zero scriptId runs a script, and otherwise the sprite just moves.
     */
    private void updateOne(Sprite sprite) {
        if (sprite.timer > 0) {
            // Snaps posY down to a tile boundary, e.g. with tiles of 16, 37 becomes 32, so the
            // one-tile fall below stays aligned.
            sprite.posY = sprite.posY / TileMap.tileSize * TileMap.tileSize;
            sprite.advance();
            if (!collider.isSolidRelative(sprite, 0, 0)) {
                sprite.posY += TileMap.tileSize;
            }
            // applyDamage sets this countdown to 15, so a defeated sprite falls for at most 15
            // ticks before it is hidden.
            sprite.timer--;
            if (sprite.timer <= 0) {
                sprite.active = false;
            }
            return;
        }
        if (sprite.scriptId != 0) {
            if (sprite.movingToTarget) {
                animateMove(sprite);
                return;
            }
            // While falling the sprite drops one tile per tick until something blocks it, then it
            // switches to animation 12.
            if (sprite.falling) {
                if (collider.isSolidRelative(sprite, 0, 0)) {
                    sprite.falling = false;
                    sprite.setAnimation(12, false);
                    return;
                }
                sprite.posY += TileMap.tileSize;
                sprite.tileY = sprite.posY / TileMap.tileSize;
                return;
            }
            int prevAnim = sprite.currentAnim;
            boolean blocked = sprite.advance();
            if (blocked) {
                if (prevAnim == 10) {
                    sprite.posY = sprite.posY / TileMap.tileSize * TileMap.tileSize;
                    sprite.falling = true;
                    return;
                }
                if (prevAnim == 17) {
                    sprite.setAnimation(18, false);
                    sprite.update();
                    // Reflects the direction around 2, e.g. 1 becomes 3 and 0 becomes 4, while 2
                    // stays 2.
                    sprite.facing = 4 - sprite.facing;
                    return;
                }
            }
            // spawn stores the script number plus one, so scriptId 0 means no script and row
            // scriptId - 1 is the one to run.
            GameScreen.runObjectScript(sprite, scripts[sprite.scriptId - 1], blocked);
            // A scriptPos of -1 ends the script; from the next tick the sprite uses the plain
            // movement below.
            if (sprite.scriptPos == -1) {
                sprite.scriptId = 0;
            }
            return;
        }
        int prevAnim = sprite.currentAnim;
        if (sprite.advance()) {
            if (prevAnim == 1) {
                owner.damagePlayer(1, true);
            } else if (prevAnim == 17) {
                sprite.setAnimation(18, false);
                sprite.update();
                sprite.facing = 4 - sprite.facing;
                return;
            }
            owner.attackPlayer(sprite);
        }
    }

    /**
     * Reads one kind per group and one sprite count per group; kinds must hold at least as many
     * entries as groups.
     */
    public static final void load(DataInputStream input) throws IOException {
        short kindCount = input.readShort();
        byte[] kinds = new byte[kindCount];
        input.readFully(kinds);

        short groupCount = input.readShort();
        byte[] groups = new byte[groupCount];
        input.readFully(groups);

        count = 0;
        for (int i = 0; i < groupCount; i++) {
            count += groups[i];
        }

        // Sprites of one group sit next to each other, in the order the groups are listed.
        items = new Sprite[count];
        int index = 0;
        for (int g = 0; g < groupCount; g++) {
            byte kind = kinds[g];
            byte amount = groups[g];
            for (int i = 0; i < amount; i++) {
                items[index++] = new Sprite(kind);
            }
        }
    }

    // Interpolates the position over 10 steps from the start point to the target point.
    private static void animateMove(Sprite sprite) {
        // The post-increment advances the step for the next tick; multiplying before dividing
        // keeps precision, e.g. dx 30 at step 3 gives 30 * 3 / 10 = 9.
        int frame = sprite.moveStep++;
        int dx = sprite.moveTargetX - sprite.tileX;
        int dy = sprite.repeatCount - sprite.moveStartY;
        sprite.posX = sprite.tileX + frame * dx / 10;
        sprite.posY = sprite.moveStartY + frame * dy / 10;
        if (frame >= 10) {
            sprite.movingToTarget = false;
        }
    }

    public final void applyDamage(Sprite sprite, int amount) {
        // Sprites already at zero ignore further hits, so the death sequence starts only once.
        if (sprite.health > 0) {
            sprite.health -= amount;
            if (sprite.health <= 0) {
                sprite.timer = 15;
                // The alternator switches between animations 4 and 5 on successive defeats.
                sprite.setAnimation(4 + (alternator++ % 2), false);
            }
        }
    }

    /**
     * Reuses the first hidden sprite of the matching kind; if none is free, nothing is spawned.
     */
    public final void spawn(int index, int script) {
        int kind = GameCanvas.objectTypes[index];
        for (int i = 0; i < count; i++) {
            Sprite sprite = items[i];
            if (!sprite.active && sprite.spriteIndex == kind) {
                sprite.type = GameCanvas.objectValues[index];
                sprite.active = true;
                sprite.waitTicks = 0;
                sprite.timer = 0;
                sprite.targetTileX = 0;
                sprite.scriptPos = 0;
                sprite.movingToTarget = false;
                sprite.repeatCount = 0;
                sprite.currentAnim = -1;
                sprite.falling = false;
                sprite.setAnimation(0, false);
                sprite.update();
                sprite.currentAnim = -1;
                // Health is four times the table value, e.g. 5 gives 20.
                sprite.maxHealth = GameCanvas.objectExtras[index] * 4;
                sprite.health = sprite.maxHealth;
                sprite.hitOffsetX = -TileMap.tileSize;
                sprite.hitOffsetY = -24;
                sprite.hitWidth = TileMap.tileSize * 2;
                sprite.hitHeight = 24;
                sprite.scriptId = script + 1;
                return;
            }
        }
    }

    private static void drawOne(Graphics g, int cameraX, int cameraY, Sprite sprite) {
        sprite.draw(-cameraX, -cameraY);
        if (sprite.timer == 0) {
            int barOffset = (sprite.type <= 2) ? 59 : 39;
            // The health bar is drawn only while the sprite is not in its death countdown.
            GameScreen.drawBar(sprite.posX, sprite.posY - barOffset, sprite.health, sprite.maxHealth, 1);
        }
        // Blinking marker at the screen edge for sprites outside the view.
        if (GameScreen.frameCount % 4 < 2) {
            int dx = sprite.posX - cameraX;
            if (dx < 0) {
                GMIDlet.drawFrame(8, 4, sprite.posY - cameraY - 20, 5, 1, 4, 0);
                return;
            }
            if (dx >= GameScreen.viewWidth) {
                GMIDlet.drawFrame(8, GameScreen.viewWidth - 19, sprite.posY - cameraY - 20, 5, 1, 3, 0);
            }
        }
    }

    public final void drawAll(Graphics g, int cameraX, int cameraY) {
        for (int i = 0; i < count; i++) {
            Sprite sprite = items[i];
            if (!sprite.active) {
                continue;
            }
            drawOne(g, cameraX, cameraY, sprite);
        }
    }

    /**
     * Only hides sprites; the pool stays allocated for later spawns.
     */
    public final void deactivateAll() {
        for (int i = 0; i < count; i++) {
            items[i].active = false;
        }
    }
}
