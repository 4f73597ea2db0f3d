package game2;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public static int tileSize = 21;    // tile cell size in pixels
    public int height;                  // map height in tiles
    private byte[] tiles;               // tile index grid (0 = empty)
    public int width;                   // map width in tiles
    public byte mapFormat;              // first header byte of the map data
    private byte[] tileFlags;           // per-tile-index flags byte (0x01 solid, 0x10 climbable, top two bits draw transform)
    public int[] entries;               // map entry table: each int packs 9-bit x, 9-bit y, script index and flag bits
    public byte[] entrySizes;           // map entry size byte (width in high nibble, height in low nibble)
    public boolean[] entryInside;       // whether the sprite was inside a toggle entry on the last update
    public boolean[] entryDisabled;     // map entry disabled (skipped when true)
    public int lastTileX;               // tile x of last queried map cell
    public int lastTileY;               // tile y of last queried map cell
    private boolean useBuffer;          // true if using a back-buffer for smooth scrolling
    private int minTileX;               // min scrollable tile x
    private int minTileY;               // min scrollable tile y
    private int maxTileX;               // max scrollable tile x
    private int maxTileY;               // max scrollable tile y
    private int[] tileRemap;            // tile-index-to-tileset-position remap table (indexed by grid value - 3)
    public static Image tileset;        // tileset sprite sheet image
    private Image buffer;               // back-buffer image for smooth scroll
    private Graphics bufferGraphics;    // graphics context tiles are drawn into
    public static int tilesPerRow;      // number of tiles per row in the tileset image
    private int viewWidth;              // viewport pixel width
    private int viewHeight;             // viewport pixel height
    private int viewTileX;              // current viewport tile x (after scroll)
    private int viewTileY;              // current viewport tile y (after scroll)
    private int bufferOffsetX;          // buffer scroll offset tile x
    private int bufferOffsetY;          // buffer scroll offset tile y
    public int pixelHeight;             // height of the viewport region in pixels
    private int visibleCols;            // number of tiles visible horizontally
    private int visibleRows;            // number of tiles visible vertically
    public int offsetX;                 // horizontal pixel offset added to the camera position
    public int offsetY;                 // vertical counterpart of offsetX, stays 0
    public int parallaxX;                   // read from the map header
    public int parallaxY;                   // read from the map header
    public int gridWidth;               // read from the map header
    public int gridHeight;              // read from the map header

    // Returns the pixel coordinate of the center of a tile row/column
    public static final int tileCenterPixel(int index) {
        // For example, with tileSize 21, index 2 gives 42 + 10 = 52; the integer division drops
        // the half pixel.
        return (index * tileSize) + (tileSize / 2);
    }

    // Returns the top-left pixel coordinate of a tile
    public static final int tileToPixel(int index) {
        return index * tileSize;
    }

    public final void ensureBuffer(int bufferWidth, int bufferHeight) {
        if (this.useBuffer) {
            // Same column formula as setViewport, so the buffer is at least visibleCols*tileSize
            // wide. For 176 px that is 10*21 = 210 px.
            int cols = bufferWidth / tileSize + 1 + ((bufferWidth % tileSize != 0) ? 1 : 0);
            int rows = bufferHeight / tileSize + 1 + ((bufferHeight % tileSize != 0) ? 1 : 0);
            // The image is created only once. Later calls with other sizes keep the first buffer.
            if (this.buffer == null) {
                this.buffer = Image.createImage(cols * tileSize, rows * tileSize);
                this.bufferGraphics = this.buffer.getGraphics();
            }
        }
    }

    /**
     * Folds value into [0, size). For example, (-3, 10) gives 7 and (23, 10) gives 3. size must be
     * positive: with 0, a negative value loops forever and a non-negative one divides by zero.
     */
    public static final int wrapIndex(int value, int size) {
        while (value < 0) {
            value += size;
        }
        if (value >= size) {
            value %= size;
        }
        return value;
    }

    public TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

	/**
	 * Scrolls the tile buffer as the camera moves. If the camera moves by 2 or more
	 * tiles in either axis, the whole buffer is redrawn; otherwise only the
	 * newly exposed row/column is drawn into the buffer.
	 *
	 * @param scrollPixelX target camera position X in world pixels
	 * @param scrollPixelY target camera position Y in world pixels
	 * @return true if the viewport actually moved
	 */
	 public final boolean scrollTo(int scrollPixelX, int scrollPixelY) {
        if (!this.useBuffer) {
            return false;
        }
        // offsetX shifts only the horizontal camera; it is added before converting to tiles.
        scrollPixelX += this.offsetX;
        final int oldTileX = this.viewTileX;
        final int oldTileY = this.viewTileY;
        this.viewTileX = scrollPixelX / tileSize;
        this.viewTileY = scrollPixelY / tileSize;
        // Min clamps run before max clamps, so the max bound wins if the two ever cross.
        if (this.viewTileX < this.minTileX) {
            this.viewTileX = this.minTileX;
        }
        if (this.viewTileY < this.minTileY) {
            this.viewTileY = this.minTileY;
        }
        if (this.viewTileX > this.maxTileX) {
            this.viewTileX = this.maxTileX;
        }
        if (this.viewTileY > this.maxTileY) {
            this.viewTileY = this.maxTileY;
        }
        final int dx = this.viewTileX - oldTileX;
        final int dy = this.viewTileY - oldTileY;
        if (dx == 0 && dy == 0) {
            return false;
        }
        final int endX = this.viewTileX + this.visibleCols;
        final int endY = this.viewTileY + this.visibleRows;
        // Only one row and one column are redrawn per call, so a jump of two or more tiles on
        // either axis would leave stale cells; redraw everything instead.
        if (Math.abs(dx) >= 2 || Math.abs(dy) >= 2) {
            this.bufferOffsetX = 0;
            this.bufferOffsetY = 0;
            for (int x = this.viewTileX; x < endX; ++x) {
                for (int y = this.viewTileY; y < endY; ++y) {
                    this.drawTile(x, y);
                }
            }
            return true;
        }
        // The buffer is a ring: instead of moving pixels, the origin column/row advances by the
        // step and wraps, and only the newly exposed line is redrawn.
        this.bufferOffsetX = wrapIndex(this.bufferOffsetX + dx, this.visibleCols);
        this.bufferOffsetY = wrapIndex(this.bufferOffsetY + dy, this.visibleRows);
        if (dy > 0) {
            for (int x = this.viewTileX; x < endX; ++x) {
                this.drawTile(x, endY - 1);
            }
        }
        if (dy < 0) {
            for (int x = this.viewTileX; x < endX; ++x) {
                this.drawTile(x, this.viewTileY);
            }
        }
        if (dx > 0) {
            for (int y = this.viewTileY; y < endY; ++y) {
                this.drawTile(endX - 1, y);
            }
        }
        if (dx < 0) {
            for (int y = this.viewTileY; y < endY; ++y) {
                this.drawTile(this.viewTileX, y);
            }
        }
        return true;
    }

    // Renders the tile layer. If tile-buffer mode is active, scrolling is smoothed
	// by drawing the back-buffer image in up to 4 quadrants with wrap-around
	// (the 4 sub-regions reconstruct the full viewport from the wrapped buffer).
	// Without tile-buffer mode, every tile in the viewport is redrawn from scratch
	// with a translate offset for sub-tile scroll.
    public final void paint(int scrollX, final int scrollY) {
        if (GameScreen.hideUnbufferedLayers && !this.useBuffer) {
            return;
        }
        scrollX += this.offsetX;
		if (this.useBuffer) {
			// Buffer-draw mode: compute pixel offset within the current tile cell,
			// then clip and draw the buffer in 4 quadrants to smoothly scroll.
			final int offX = scrollX - this.viewTileX * tileSize;
			final int offY = scrollY - this.viewTileY * tileSize;
			// Size of the part of the viewport that wraps around to the buffer's start
			final int cutWidth = this.viewWidth - Math.min(this.viewWidth, (this.visibleCols - this.bufferOffsetX) * tileSize - offX);
			final int cutHeight = this.viewHeight - Math.min(this.viewHeight, (this.visibleRows - this.bufferOffsetY) * tileSize - offY);
			if (this.viewWidth - cutWidth > 0 && this.viewHeight - cutHeight > 0) {
				GMIDlet.graphics.setClip(0, 0, this.viewWidth - cutWidth, this.viewHeight - cutHeight);
				// Shifting by bufferOffsetX tiles brings the ring buffer's logical first column to
				// the left edge; anchor 20 is TOP|LEFT.
				GMIDlet.graphics.drawImage(this.buffer, -(offX + this.bufferOffsetX * tileSize), -(offY + this.bufferOffsetY * tileSize), Graphics.TOP | Graphics.LEFT);
			}
			// Quadrant 2: wrapped horizontal end (right edge)
			if (cutWidth > 0 && this.viewHeight - cutHeight > 0) {
				GMIDlet.graphics.setClip(this.viewWidth - cutWidth, 0, cutWidth, this.viewHeight - cutHeight);
				// Buffer column 0 holds the tile that follows the last buffer column, so it is
				// drawn starting exactly where the first quadrant ended.
				GMIDlet.graphics.drawImage(this.buffer, this.viewWidth - cutWidth, -(offY + this.bufferOffsetY * tileSize), Graphics.TOP | Graphics.LEFT);
			}
			// Quadrant 3: wrapped vertical end (bottom edge)
			if (this.viewWidth - cutWidth > 0 && cutHeight > 0) {
				GMIDlet.graphics.setClip(0, this.viewHeight - cutHeight, this.viewWidth - cutWidth, cutHeight);
				GMIDlet.graphics.drawImage(this.buffer, -(offX + this.bufferOffsetX * tileSize), this.viewHeight - cutHeight, Graphics.TOP | Graphics.LEFT);
			}
			// Quadrant 4: wrapped corner (bottom-right)
			if (cutWidth > 0 && cutHeight > 0) {
				GMIDlet.graphics.setClip(this.viewWidth - cutWidth, this.viewHeight - cutHeight, cutWidth, cutHeight);
				GMIDlet.graphics.drawImage(this.buffer, this.viewWidth - cutWidth, this.viewHeight - cutHeight, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			this.viewTileX = scrollX / tileSize;
			this.viewTileY = scrollY / tileSize;
			if (this.viewTileX < this.minTileX) {
				this.viewTileX = this.minTileX;
			}
			if (this.viewTileY < this.minTileY) {
				this.viewTileY = this.minTileY;
			}
			if (this.viewTileX > this.maxTileX) {
				this.viewTileX = this.maxTileX;
			}
			if (this.viewTileY > this.maxTileY) {
				this.viewTileY = this.maxTileY;
			}
			final int endX = this.viewTileX + this.visibleCols;
			final int endY = this.viewTileY + this.visibleRows;
			// Direct mode points drawTile at the screen and zeroes the ring offsets, so tiles land
			// at their plain viewport positions.
			this.bufferGraphics = GMIDlet.graphics;
			this.bufferOffsetX = 0;
			this.bufferOffsetY = 0;
			final int offX = scrollX - this.viewTileX * tileSize;
			final int offY = scrollY - this.viewTileY * tileSize;
			// Shifting by the sub-tile offset scrolls smoothly. The translate is undone after the
			// loop so later drawing is not displaced.
			GMIDlet.graphics.translate(-offX, -offY);
			for (int x = this.viewTileX; x < endX; ++x) {
				for (int y = this.viewTileY; y < endY; ++y) {
					this.drawTile(x, y);
				}
			}
			GMIDlet.graphics.translate(offX, offY);
        }
    }

    // Draws a single tile by decoding tile-index grid value (0=empty, 1 and 2 map directly
	// to the first tileset cells, 3+=remapped types), computing its position in the tileset
	// sheet, applying any transform stored in the top two flag bits, and blitting one
	// tile-sized region into the current target graphics.
    private void drawTile(int tileX, int tileY) {
        // Coordinates are wrapped into the grid, so an out-of-range tile reads a cell from the
        // opposite edge instead of failing. The & 0xFF reads grid bytes as 0..255.
        final int tile = this.tiles[wrapIndex(tileX, this.width) + wrapIndex(tileY, this.height) * this.width] & 0xFF;
        final int flags = this.tileFlags[tile] & 0xC0;
        if (!this.useBuffer && tile == 0) {
            return;
        }
        // The position inside the buffer is relative to the ring origin. In direct-draw mode paint
        // zeroes bufferOffsetX/Y, so this becomes the plain viewport offset.
        final int drawX = wrapIndex(tileX - this.viewTileX + this.bufferOffsetX, this.visibleCols) * tileSize;
		final int drawY = wrapIndex(tileY - this.viewTileY + this.bufferOffsetY, this.visibleRows) * tileSize;
		int cell = tile - 1;
		if (tile == 0) {
			// Tile index 0 = empty: only buffer mode gets here, and the cell is cleared to the white
			// a new buffer starts with, so no tile drawn there before stays in the ring.
			this.bufferGraphics.setClip(drawX, drawY, tileSize, tileSize);
			this.bufferGraphics.setColor(0xFFFFFF);
			this.bufferGraphics.fillRect(drawX, drawY, tileSize, tileSize);
			return;
		}
		if (tile > 2) {
			// Higher tile types (>2) use a lookup table to map to their tileset position.
			cell = this.tileRemap[tile - 3] + 2;
		}
        int transform = 0;
        // These are the MIDP Sprite transform constants: 0x40 selects TRANS_MIRROR (2), 0x80
        // selects TRANS_MIRROR_ROT180 (1) and 0xC0 selects TRANS_ROT180 (3). Any other value
        // leaves TRANS_NONE.
        switch (flags) {
            case 64: {
                transform = 2;
                break;
            }
            case 128: {
                transform = 1;
                break;
            }
            case 192: {
                transform = 3;
                break;
            }
        }
        this.bufferGraphics.setClip(drawX, drawY, tileSize, tileSize);
        this.bufferGraphics.drawRegion(TileMap.tileset, cell % tilesPerRow * tileSize, cell / tilesPerRow * tileSize, tileSize, tileSize, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

	// Conditionally draws a tile only if it falls within the current viewport.
	// Used when a tile is changed at runtime.
    private void drawTileIfVisible(final int tileX, final int tileY) {
        if (tileX >= this.viewTileX && tileX < this.viewTileX + this.visibleCols && tileY >= this.viewTileY && tileY < this.viewTileY + this.visibleRows) {
            this.drawTile(tileX, tileY);
        }
    }

    // Deserializes the tile map from a DataInputStream.
	// File layout: [header bytes] [mapWidth/Height as shorts] [header byte]
	// [grid values: 2 bytes + 2 shorts] [raw byte tile grid]
	// [remap table + default flags + per-tile flag overrides]
	// [skipped short + byte] [entry count + 4-byte entries + 1-byte sizes]
	// Tile index 0 = empty, 1 and 2 are used without remap,
	// indices 3+ are remapped through the tileRemap lookup table.
    public final void load(final DataInputStream dataInputStream) throws IOException {
        this.mapFormat = dataInputStream.readByte();
        dataInputStream.readByte();
        dataInputStream.readByte();
        this.width = dataInputStream.readShort();
        this.height = dataInputStream.readShort();
        dataInputStream.readByte();
        // Every loaded map turns on back-buffer mode.
        this.useBuffer = true;
        this.parallaxX = dataInputStream.readByte();
        this.parallaxY = dataInputStream.readByte();
        this.gridWidth = dataInputStream.readShort();
        this.gridHeight = dataInputStream.readShort();
        this.tiles = new byte[this.width * this.height];
        dataInputStream.readFully(this.tiles);
        // Fields must be read in exactly the order stored in the stream. The & 0xFF makes count
        // bytes unsigned (0..255).
        int remapCount = dataInputStream.readByte() & 0xFF;
        final int typeCount = (dataInputStream.readByte() & 0xFF) + 1;
        this.tileRemap = new int[typeCount];
        while (remapCount > 0) {
            // The position short is read before the index byte it belongs to.
            final int position = dataInputStream.readShort() - 3;
            this.tileRemap[(dataInputStream.readByte() & 0xFF) - 3] = position;
            --remapCount;
        }
        final byte defaultFlags = dataInputStream.readByte();
        // Three extra slots cover indices 0..2, which have no remap entry. Override indices are
        // unsigned bytes and must be below this length.
        this.tileFlags = new byte[typeCount + 3];
		// Tile flags table: every entry starts with the default flags;
		// indices 0, 1 and 2 are then forced to 0.
		for (int j = this.tileFlags.length - 1; j >= 0; --j) {
			this.tileFlags[j] = defaultFlags;
		}
		// Tile types 0, 1 and 2 never carry flags from the default, only from explicit overrides
		// read below.
		this.tileFlags[0] = 0;
		this.tileFlags[1] = 0;
		this.tileFlags[2] = 0;
		// Then read per-tile byte overrides (index byte + flags byte per override).
		for (short overrides = dataInputStream.readShort(); overrides-- > 0;) {
			final int index = dataInputStream.readByte() & 0xFF;
			this.tileFlags[index] = dataInputStream.readByte();
		}
        // These three bytes are read and dropped to stay aligned with the entry table.
        dataInputStream.readShort();
        dataInputStream.readByte();

        // A negative count makes the array allocations throw NegativeArraySizeException.
        final short entryCount = dataInputStream.readShort();
        this.entries = new int[entryCount];
        this.entrySizes = new byte[entryCount];
        this.entryInside = new boolean[entryCount];
        this.entryDisabled = new boolean[entryCount];
        for (int k = 0; k < entryCount; ++k) {
            final int entry = dataInputStream.readInt();
            final byte size = dataInputStream.readByte();
            this.entries[k] = entry;
            this.entrySizes[k] = size;
        }
    }

    public final void setViewport(final int left, final int top, final int right, final int bottom) {
        // left/top/right/bottom are counted in whole map widths/heights, so (right-left)*width is
        // the span in tiles.
        final int spanX = (right - left) * this.width;
        final int spanY = (bottom - top) * this.height;
        this.pixelHeight = spanY * tileSize;
		// One column more than fits, plus one more for a partial tile, so a viewport offset by a
		// fraction of a tile is still covered. For example, 176 px gives 8+1+1 = 10 columns.
		this.visibleCols = this.viewWidth / tileSize + 1 + ((this.viewWidth % tileSize != 0) ? 1 : 0);
		this.visibleRows = this.viewHeight / tileSize + 1 + ((this.viewHeight % tileSize != 0) ? 1 : 0);
        // If viewport is wider than level, clamp to map size (level is smaller than screen)
        if (this.visibleCols > spanX) {
            this.visibleCols = spanX;
        }
        if (this.visibleRows > spanY) {
            this.visibleRows = spanY;
        }
        this.minTileX = left * this.width;
        this.minTileY = top * this.height;
        // The viewport origin may go up to the far edge minus the visible count. For example, left
        // 0, right 1, width 40 and 10 columns allow tile x 0..30.
        this.maxTileX = right * this.width - this.visibleCols;
        this.maxTileY = bottom * this.height - this.visibleRows;
        // A far-off sentinel makes the next scrollTo see a move of two or more tiles, so the whole
        // back-buffer is redrawn rather than a single row or column.
        this.viewTileX = -1073741824;
    }

    // Returns true if (tileX, tileY) is within the scrollable map region.
    private boolean inBounds(final int tileX, final int tileY) {
        // maxTileX + visibleCols equals right*width, so the accepted range is [left*width,
        // right*width) on each axis.
        return tileX >= this.minTileX && tileX < this.maxTileX + this.visibleCols && tileY >= this.minTileY && tileY < this.maxTileY + this.visibleRows;
    }

    // Modifies a single tile in the tile grid at runtime
	// and immediately redraws it if visible.
    public final void setTile(final int tileX, final int tileY, final byte tile) {
        // Unlike drawTile, the index is not wrapped, so tileX/tileY must lie inside the grid.
        this.tiles[tileX + tileY * this.width] = tile;
        // The back-buffer is only refreshed on scroll, so a changed cell on screen must be redrawn
        // here.
        this.drawTileIfVisible(tileX, tileY);
    }

    // Returns true if the tile at (tileX, tileY) has the 0x01 (solid) flag set.
	// Updates lastTileX and lastTileY with the grid-normalized coordinates before the lookup.
    public final boolean isBlocked(final int tileX, final int tileY) {
        return this.hasFlags(tileX, tileY, 1);
    }

    // Returns true if the tile at (tileX, tileY) has the 0x10 (climbable) flag set.
    public final boolean isClimbable(final int tileX, final int tileY) {
        return this.hasFlags(tileX, tileY, 16);
    }

	/**
	 * Generic flag check for the tile at tile coordinates (tileX, tileY).
	 * Flag bits come from the per-type flag lookup table:
	 *   0x01 = solid, 0x10 = climbable, top two bits = draw transform
	 */
	public final boolean hasFlags(final int tileX, final int tileY, final int mask) {
        if (this.inBounds(tileX, tileY)) {
            // lastTileX/Y hold the % result as is and are only updated when inBounds passes.
            // Otherwise they keep the previous query's values.
            this.lastTileX = tileX % this.width;
            this.lastTileY = tileY % this.height;
			// Unsigned tile byte indexes tileFlags, whose length is typeCount+3. Only the mask
			// bits are tested, so several bits in the mask mean "any of".
			if ((this.tileFlags[this.tiles[wrapIndex(this.lastTileX, this.width) + wrapIndex(this.lastTileY, this.height) * this.width] & 0xFF] & mask) != 0x0) {
				return true;
			}
        }
        return false;
    }

    /**
	 * Checks the tile at the given offset from the sprite; the horizontal offset
	 * points forward when the sprite faces direction 1 and backward otherwise.
	 */
	public final boolean isSolidRelative(final Sprite sprite, final int dx, final int dy) {
		final int tileX = sprite.tileX;
		final int tileY = sprite.tileY;
        // Direction 1 adds dx and any other direction subtracts it.
        return this.isBlocked((sprite.facing == 1) ? (tileX + dx) : (tileX - dx), tileY + dy);
    }

	// Returns true if the tile in front two rows up is free and the tile in front
    // at the sprite's row is solid.
	public final boolean canWalk(final Sprite sprite) {
        final int tileX = sprite.tileX;
        final int tileY = sprite.tileY;
        if (sprite.facing == 1) {
            return !this.isBlocked(tileX + 1, tileY - 2) && this.isBlocked(tileX + 1, tileY);
        }
        return !this.isBlocked(tileX - 1, tileY - 2) && this.isBlocked(tileX - 1, tileY);
    }

	/**
	 * Like canWalk but the fore-direction check uses direction 3
	 * instead of direction 1.
	 */
	public final boolean canStepBack(final Sprite sprite) {
        final int tileX = sprite.tileX;
        final int tileY = sprite.tileY;
        if (sprite.facing == 3) {
            return !this.isBlocked(tileX + 1, tileY - 2) && this.isBlocked(tileX + 1, tileY);
        }
        return !this.isBlocked(tileX - 1, tileY - 2) && this.isBlocked(tileX - 1, tileY);
    }

	// Returns true if the tile in front 4 rows up is solid with a free tile above it,
    // and the tile 4 rows above the sprite is free.
	public final boolean canClimbLadder(final Sprite sprite) {
        final int tileX = sprite.tileX;
        final int tileY = sprite.tileY;
        if (sprite.facing == 1) {
            return this.isBlocked(tileX + 1, tileY - 4)
                    && !this.isBlocked(tileX + 1, tileY - 5)
                    && !this.isBlocked(tileX, tileY - 4);
        }
        return this.isBlocked(tileX - 1, tileY - 4)
                && !this.isBlocked(tileX - 1, tileY - 5)
                && !this.isBlocked(tileX, tileY - 4);
    }

	// Returns true if there is a solid tile 4 tiles ahead at the sprite's row and
    // the tiles two rows up are free along the whole 4-tile run ahead.
	public final boolean canEnterDoor(final Sprite sprite) {
        final int tileX = sprite.tileX;
        final int tileY = sprite.tileY;
        if (sprite.facing == 1) {
            return this.isBlocked(tileX + 4, tileY)
					&& !this.isBlocked(tileX + 4, tileY - 2)
					&& !this.isBlocked(tileX + 3, tileY - 2)
					&& !this.isBlocked(tileX + 2, tileY - 2)
					&& !this.isBlocked(tileX + 1, tileY - 2);
        }
        return this.isBlocked(tileX - 4, tileY)
                && !this.isBlocked(tileX - 4, tileY - 2)
                && !this.isBlocked(tileX - 3, tileY - 2)
                && !this.isBlocked(tileX - 2, tileY - 2)
                && !this.isBlocked(tileX - 1, tileY - 2);
    }

    // Checks whether the sprite is adjacent to a tile with climbable flag (0x10).
    // The check position is one tile forward and one row up.
    public final boolean canClimbRope(final Sprite sprite) {
		final int tileX = sprite.tileX;
		final int tileY = sprite.tileY;
		if (sprite.facing == 1) {
			return this.isClimbable(tileX + 1, tileY - 1);
		}
		return this.isClimbable(tileX - 1, tileY - 1);
    }

    // Returns true if the tiles beside the sprite at rows 0, +2 and +3 are not solid;
    // the flag selects which facing direction checks the left side.
    public final boolean canJumpGap(final Sprite sprite, final boolean backward) {
        final int tileX = sprite.tileX;
        final int tileY = sprite.tileY;
		final int direction = backward ? 3 : 1;

		// The -1 side is checked when the facing matches the selected direction, and the +1 side
		// otherwise.
		if (sprite.facing == direction) {
            return !this.isBlocked(tileX - 1, tileY) && !this.isBlocked(tileX - 1, tileY + 2) && !this.isBlocked(tileX - 1, tileY + 3);
        }
        return !this.isBlocked(tileX + 1, tileY) && !this.isBlocked(tileX + 1, tileY + 2) && !this.isBlocked(tileX + 1, tileY + 3);
    }

	// Returns true if the tiles in front at rows -3 and -4 are climbable
    // and the tile above the sprite at row -3 is not solid.
	public final boolean canContinueClimb(final Sprite sprite) {
        final int tileX = sprite.tileX;
        final int tileY = sprite.tileY;
        if (sprite.facing == 1) {
            return this.isClimbable(tileX + 1, tileY - 3)
					&& this.isClimbable(tileX + 1, tileY - 4)
					&& !this.isBlocked(tileX, tileY - 3);
        }
        return this.isClimbable(tileX - 1, tileY - 3)
                && this.isClimbable(tileX - 1, tileY - 4)
                && !this.isBlocked(tileX, tileY - 3);
    }

	// Returns true if the tile 4 ahead is free, the tile 5 ahead is solid,
    // the tiles two rows up along the run are free and the tile above the
	// landing spot is free.
	public final boolean canActivate(final Sprite sprite) {
        final int tileX = sprite.tileX;
        final int tileY = sprite.tileY;
        if (sprite.facing == 1) {
            return !this.isBlocked(tileX + 4, tileY)
					&& this.isBlocked(tileX + 5, tileY)
					&& !this.isBlocked(tileX + 1, tileY - 2)
					&& !this.isBlocked(tileX + 2, tileY - 2)
					&& !this.isBlocked(tileX + 3, tileY - 2)
					&& !this.isBlocked(tileX + 5, tileY - 1);
        }
        return !this.isBlocked(tileX - 4, tileY)
                && this.isBlocked(tileX - 5, tileY)
                && !this.isBlocked(tileX - 1, tileY - 2)
                && !this.isBlocked(tileX - 2, tileY - 2)
                && !this.isBlocked(tileX - 3, tileY - 2)
                && !this.isBlocked(tileX - 5, tileY - 1);
    }

    // Returns true if the tile 4 ahead at the sprite's row is free and the tiles
    // two rows up are free along the 3 tiles ahead.
    public final boolean canDropDown(final Sprite sprite) {
        final int tileX = sprite.tileX;
        final int tileY = sprite.tileY;
        if (sprite.facing == 1) {
            return !this.isBlocked(tileX + 4, tileY)
					&& !this.isBlocked(tileX + 1, tileY - 2)
					&& !this.isBlocked(tileX + 2, tileY - 2)
					&& !this.isBlocked(tileX + 3, tileY - 2);
        }
        return !this.isBlocked(tileX - 4, tileY)
                && !this.isBlocked(tileX - 1, tileY - 2)
                && !this.isBlocked(tileX - 2, tileY - 2)
                && !this.isBlocked(tileX - 3, tileY - 2);
    }

    public final boolean hasLanded(final Sprite sprite) {
        return this.isBlocked(sprite.tileX, sprite.tileY + 2);
    }

	// Returns true if the tile in front two rows up is solid AND the tile above
    // that is free.
	public final boolean canGrabLedge(final Sprite sprite) {
        final int tileX = sprite.tileX;
        final int tileY = sprite.tileY;
        if (sprite.facing == 1) {
            return this.isBlocked(tileX + 1, tileY - 2) && !this.isBlocked(tileX + 1, tileY - 3);
        }
        return this.isBlocked(tileX - 1, tileY - 2) && !this.isBlocked(tileX - 1, tileY - 3);
    }

    public final boolean isOnGround(final Sprite sprite) {
        return this.isBlocked(sprite.tileX, sprite.tileY);
    }

	// Performs the same check as canGrabLedge.
	public final boolean canLandOnLedge(final Sprite sprite) {
        final int tileX = sprite.tileX;
        final int tileY = sprite.tileY;
        if (sprite.facing == 1) {
            return this.isBlocked(tileX + 1, tileY - 2) && !this.isBlocked(tileX + 1, tileY - 3);
        }
        return this.isBlocked(tileX - 1, tileY - 2) && !this.isBlocked(tileX - 1, tileY - 3);
    }

	// Returns true if the tile beside the sprite two rows down is solid
	// and the tiles beside it one row down and at its row are free.
	public final boolean canJumpUp(final Sprite sprite, final boolean backward) {
        final int tileX = sprite.tileX;
        final int tileY = sprite.tileY;
		final int direction = backward ? 3 : 1;

		if (sprite.facing == direction) {
            return this.isBlocked(tileX - 1, tileY + 2) && !this.isBlocked(tileX - 1, tileY + 1) && !this.isBlocked(tileX - 1, tileY);
        }
        return this.isBlocked(tileX + 1, tileY + 2) && !this.isBlocked(tileX + 1, tileY + 1) && !this.isBlocked(tileX + 1, tileY);
    }

    // Returns true if the tile directly in front at the sprite's row
    // is climbable.
    public final boolean canHang(final Sprite sprite) {
        final int tileX = sprite.tileX;
        final int tileY = sprite.tileY;
        if (sprite.facing == 1) {
            return this.isClimbable(tileX + 1, tileY);
        }
        return this.isClimbable(tileX - 1, tileY);
    }

    // Searches the map entry table for entries whose packed coordinates match (tileX, tileY)
	// and sets their disabled state (disabled entries are skipped during updateEntries).
	public final void setEntryHidden(final int tileX, final int tileY, final boolean hidden) {
		for (int i = 0; i < this.entries.length; ++i) {
			final int entry;
			// Consumed entries (-1) are skipped, so hiding cannot affect them.
			if ((entry = this.entries[i]) != -1 && tileX == (entry & 511) && tileY == (entry >> 9 & 511)) {
				this.entryDisabled[i] = hidden;
			}
		}
    }

	/**
	 * Iterates all map entries and starts scripts when the sprite overlaps an
	 * entry's bounding box. Bitfield layout of each entry int:
	 *   - bits [0..8]:   tile x (9 bits)
	 *   - bits [9..17]:  tile y (9 bits)
	 *   - bits [18..24]: script index (7 bits)
	 *   - bit  25:       entry stays after firing (otherwise it is set to -1)
	 *   - bit  26:       toggle: starts the script on entering and the next one on leaving
	 *   - bit  27:       also requires input bit 0x80 held and currentAnim 0
	 *
	 * @param sprite the sprite tested against the entries
	 * @param gameScreen read for the held input bits
	 */
	public final void updateEntries(final Sprite sprite, final GameScreen gameScreen) {
		for (int i = 0; i < this.entries.length; ++i) {
		final int entry;
		if ((entry = this.entries[i]) == -1 || this.entryDisabled[i]) {
			continue;
		}
        final int left = entry & 511;
        final int top = entry >> 9 & 511;
		// The size byte holds the width in the high nibble and the height in the low nibble. For
		// example, 0x32 at (10,5) covers x 10..12 and y 5..6; the & 15 removes sign extension.
		final int right = left + (this.entrySizes[i] >> 4 & 15);
		final int bottom = top + (this.entrySizes[i] & 15);
		if (!sprite.active) {
			continue;
		}
		final int spriteLeft = sprite.getLeftBound() / tileSize;
        // Subtracting 1 keeps a bound lying exactly on a tile edge from counting the next tile.
        final int spriteRight = (sprite.getRightBound() - 1) / tileSize;
        final int spriteTop = sprite.getTopBound() / tileSize;
        final int spriteBottom = (sprite.posY - 1) / tileSize;
		final boolean toggle = (entry >> 26 & 1) != 0x0;
		final boolean needsInput = (entry >> 27 & 1) != 0x0;
		final boolean inside = spriteLeft < right && spriteRight >= left && spriteTop < bottom && spriteBottom >= top;
        if (toggle) {
            // The script fires only on a change: the base index on entering and index+1 on
            // leaving. Because of this the inside state is remembered per entry.
            if (this.entryInside[i] != inside) {
                this.entryInside[i] = inside;
                GameScreen.startScript(((entry >> 18) & 127) + (inside ? 0 : 1), left, top);
            }
        } else if (inside && (!needsInput || ((gameScreen.keysHeld & 0x80) != 0x0 && sprite.currentAnim == 0))) {
            // Without bit 25 the entry is consumed by writing -1, so the loops skip it from then
            // on.
            if ((entry >> 25 & 1) == 0x0) {
                this.entries[i] = -1;
            }
                GameScreen.startScript((entry >> 18) & 127, left, top);
			}
		}
	}
}
