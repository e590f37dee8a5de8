/*
 * Holds one level's tile grids, sprite frame tables and unit pools in static state, and draws the
 * level's gradient sky, scrolling strip, tile layers and map objects. loadTileInfo and
 * loadSpriteTables read shared tables from the d.pak archive, and loadLevel then fills the grids
 * and spawns units through addEntity. The drawing methods and index helpers read the grid sizes
 * that loadLevel sets, so they need a successful loadLevel first. drawForeground paints the
 * background and the main tile layer, and drawMap paints overlay tiles and map objects on top.
 * Each guarded method compares one of its verify fields with a CheckTable entry first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {

    // ---- Pixel <-> tile helpers ----
    public static final short pixelToIndex(int pixelX, int pixelY) {
        if (verifyValue16 != CheckTable.values[16]) {
            return 0;
        }
        return (short)(pixelX / TILE_SIZE + pixelY / TILE_SIZE * columns);
    }

    /**
     * The arguments go unchanged to tileToMainIndex, which treats them as a column and a row, not
     * as pixels.
     */
    public static final byte mainTileAt(int pixelX, int pixelY) {
        if (verifyValue14 != CheckTable.values[14]) {
            return 0;
        }
        return mainTiles[tileToMainIndex(pixelX, pixelY)];
    }

    public static final byte overlayTileAt(int pixelX, int pixelY) {
        if (verifyValue14 != CheckTable.values[14]) {
            return 0;
        }
        return overlayTiles[tileToOverlayIndex(pixelX, pixelY)];
    }

    /**
     * Uses no TILE_SIZE division, so the arguments act as column and row of the overlay grid; the
     * overlay grid's width is overlayColumns, not columns.
     */
    public static final short tileToOverlayIndex(int pixelX, int pixelY) {
        if (verifyValue15 != CheckTable.values[15]) {
            return 0;
        }
        return (short)(pixelX + pixelY * overlayColumns);
    }

    public static final short overlayColumn(short index) {
        if (verifyValue17 != CheckTable.values[17]) {
            return 0;
        }
        return (short)(index % overlayColumns);
    }

    public static final short overlayRow(short index) {
        if (verifyValue14 != CheckTable.values[14]) {
            return 0;
        }
        return (short)(index / overlayColumns);
    }

    public static final short tileToMainIndex(int pixelX, int pixelY) {
        if (verifyValue14 != CheckTable.values[14]) {
            return 0;
        }
        return (short)(pixelX + pixelY * columns);
    }

    /**
     * Turns a main-grid index back into the pixel x of that tile's left edge; index 12 with
     * columns = 10 gives 2 * 20 = 40.
     */
    public static final short mainColumnX(short index) {
        if (verifyValue17 != CheckTable.values[17]) {
            return 0;
        }
        return (short)(index % columns * TILE_SIZE);
    }

    /**
     * Integer division drops the column part, so index 12 with columns = 10 gives row 1, and 1 *
     * 20 = 20 px.
     */
    public static final short mainRowY(short index) {
        if (verifyValue14 != CheckTable.values[14]) {
            return 0;
        }
        return (short)(index / columns * TILE_SIZE);
    }

    /**
     * Tile ids start at 1, and each id owns three bytes in tileInfo, with the kind byte first; ids
     * of 0 or below report kind 3.
     */
    public static final byte tileKind(int tileId) {
        if (verifyValue15 != CheckTable.values[15]) {
            return 0;
        }
        if (tileId > 0) return tileInfo[(tileId - 1) * 3];
        return 3;
    }

    public static final void loadTileInfo() throws Exception {
        if (verifyValue15 != CheckTable.values[15]) {
            return;
        }
        // Resource entry 32 starts with a count byte and then holds count triples. The triples are
        // kind, source row and source column, which drawForeground uses to find the tile in the
        // sprite sheet.
        byte[] data = AssetLoader.readResource("/d.pak", 32);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        // readByte is signed, so a count above 127 comes out negative and the array allocation
        // throws, which the caller gets as the declared Exception.
        byte count = dis.readByte();
        tileInfo = new byte[count * 3];
        for (short i = 0; i < count; i++) {
            tileInfo[i * 3] = dis.readByte();
            tileInfo[i * 3 + 1] = dis.readByte();
            tileInfo[i * 3 + 2] = dis.readByte();
        }
        dis.close();
    }

    public static final void loadSpriteTables() throws Exception {
        if (verifyValue16 != CheckTable.values[16]) {
            return;
        }
        try {
            // Resource entry 31 holds the nested frame lists per group and action, followed by the
            // rectangle block that fills frameRects.
            byte[] data = AssetLoader.readResource("/d.pak", 31);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            byte groupCount = dis.readByte();
            Unit.frameTables = new byte[groupCount][][];

            for (short j = 0; j < groupCount; j++) {
                byte actionCount = dis.readByte();
                Unit.frameTables[j] = new byte[actionCount][];
                for (short k = 0; k < actionCount; k++) {
                    byte frameCount = dis.readByte();
                    Unit.frameTables[j][k] = new byte[frameCount];
                    for (short m = 0; m < frameCount; m++) {
                        byte val = dis.readByte();
                        // Values of -1 or below are skipped, so those frames keep the array's
                        // default of 0.
                        if (val > -1) Unit.frameTables[j][k][m] = val;
                    }
                }
            }

            short rectCount = dis.readShort();
            // The rectangle array gets rectCount - groupCount shorts, so rectCount is taken to
            // include one count short per group in addition to five shorts per rectangle.
            Unit.frameRects = new short[rectCount - groupCount];
            Unit.frameRectOffsets = new short[groupCount];

            short rectOffset = 0;
            int rectIdx = 0;
            for (short j = 0; j < groupCount; j++) {
                // Offsets are counted in shorts, not rectangles: a group 0 with 2 rectangles puts
                // group 1 at offset 10.
                Unit.frameRectOffsets[j] = rectOffset;
                // The per-group count is stored as a short but cast to byte, so only its low 8
                // bits are used.
                byte count = (byte)dis.readShort();
                rectOffset = (short)(rectOffset + count * 5);
                for (int k = 0; k < count; k++) {
                    Unit.frameRects[rectIdx++] = dis.readShort();
                    Unit.frameRects[rectIdx++] = dis.readShort();
                    Unit.frameRects[rectIdx++] = dis.readShort();
                    Unit.frameRects[rectIdx++] = dis.readShort();
                    Unit.frameRects[rectIdx++] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    public static final boolean loadLevel(Game game, byte levelIndex) {
        if (verifyValue17 != CheckTable.values[17]) {
            return false;
        }

        // The highest level reached is recorded before any data is read, so it is raised even if
        // loading then fails.
        if (levelIndex > Game.maxLevelReached) Game.maxLevelReached = levelIndex;

        AssetLoader.clearCaches();
        boolean success = false;
        try {
            // Caches are cleared first and the level's images are loaded before its map entry,
            // whose resource index equals levelIndex.
            AssetLoader.loadGroupImages(levelIndex);
            byte[] data = AssetLoader.readResource("/d.pak", levelIndex);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            int bytesRead;
            int lastRead;

            mainTileCount = dis.readShort();
            widthPx = dis.readShort();
            heightPx = dis.readShort();
            // columns must be set before any grid index helper runs, because pixelToIndex,
            // mainColumnX and mainRowY all divide or multiply by it.
            columns = (short)(widthPx / TILE_SIZE);
            Game.mapColumns = widthPx / TILE_SIZE;
            Game.mapRows = heightPx / TILE_SIZE;

            mainTiles = new byte[mainTileCount];
            bytesRead = 0;
            // read may return fewer bytes than asked, so the loop repeats until the grid is full
            // or the stream reports -1.
            do {
                lastRead = dis.read(mainTiles, bytesRead, mainTileCount - bytesRead);
                bytesRead += lastRead;
            } while (lastRead != -1 && bytesRead < mainTileCount);

            overlayTileCount = dis.readShort();
            overlayWidthPx = dis.readShort();
            // The overlay height short is read only to keep the stream aligned; nothing uses it.
            dis.readShort();
            overlayColumns = (short)(overlayWidthPx / TILE_SIZE);

            overlayTiles = new byte[overlayTileCount];
            bytesRead = 0;
            do {
                lastRead = dis.read(overlayTiles, bytesRead, overlayTileCount - bytesRead);
                bytesRead += lastRead;
            } while (lastRead != -1 && bytesRead < overlayTileCount);

            byte spawnCount = dis.readByte();
            byte maxGroup1 = dis.readByte();
            byte maxGroup2 = dis.readByte();
            byte maxGroup3 = dis.readByte();
            byte maxGroup4 = dis.readByte();

            // Pool counts reset before spawning so addEntity starts every pool at slot 0. Each
            // pool is sized from the level header, group3 gets 3 slots beyond its header size, and
            // group5 is fixed at 4 slots.
            group4Count = group2Count = group1Count = group3Count = 0;
            group4 = new Unit[maxGroup4];
            group1 = new Unit[maxGroup1];
            group2 = new Unit[maxGroup2];
            group3 = new Unit[maxGroup3 + 3];
            group5 = new Unit[4];

            // Every record begins with a type byte and two coordinate shorts. Only types 12, 13
            // and 18 to 20 carry extra bytes, so a record of any other type must have none or the
            // later reads fall out of step.
            for (short i = 0; i < spawnCount; i++) {
                byte spawnType = dis.readByte();
                short spawnX = dis.readShort();
                short spawnY = dis.readShort();

                if (spawnType == 0) {
                    Game.player.setPosition(spawnX, spawnY);
                    // The strip offset starts at the negated player x, so drawBackgroundStrip
                    // begins its pattern relative to the spawn point.
                    scrollX = (short)(-spawnX);
                } else {
                    if (spawnType >= 18 && spawnType <= 20) {
                        byte facing = dis.readByte();
                        // The stored direction byte is scaled by TILE_SIZE, so a byte of 2 becomes
                        // 40.
                        short dir = (short)(TILE_SIZE * dis.readByte());
                        byte action = dis.readByte();
                        byte damage = dis.readByte();
                        dis.readByte();
                        // The extent is read before the two offsets, which is a different order
                        // from addEntity's parameters, so the values are passed by name rather
                        // than in stream order.
                        short extent = dis.readShort();
                        short xOffset = dis.readShort();
                        short yOffset = dis.readShort();
                        byte frame = AssetLoader.loadFrameImage(spawnType, levelIndex);
                        byte unitIdx = addEntity((byte)1, spawnType, frame, spawnX, spawnY, facing, dir, action, xOffset, yOffset, extent, damage);
                        // If group1 is full, addEntity returns -1 and this index throws. That
                        // exception lands in the catch below, which fails the whole load.
                        Unit.setAction(group1[unitIdx], (byte)2, true, (byte)-1);
                    } else if (spawnType == 12) {
                        byte action = dis.readByte();
                        byte entityIdx = addEntity((byte)4, spawnType, (byte)1, spawnX, spawnY, (byte)0, (short)0, action, (short)0, (short)0, (short)0, (byte)0);
                        Unit.setAction(group4[entityIdx], (byte)0, true, (byte)-1);
                        // Only type 12 records its group4 slot in Game.trackedObjectIndex; a later
                        // type 12 spawn overwrites an earlier one.
                        Game.trackedObjectIndex = entityIdx;
                    } else if (spawnType == 13) {
                        byte action = dis.readByte();
                        byte entityIdx = addEntity((byte)4, spawnType, (byte)1, spawnX, spawnY, (byte)0, (short)0, action, (short)0, (short)0, (short)0, (byte)0);
                        Unit.setAction(group4[entityIdx], (byte)0, true, (byte)-1);
                    }
                }
            }
            dis.close();
            success = true;
        } catch (Exception e) {
            // Any read or spawn failure sets Game.errorState to 1 and returns false, leaving the
            // grids and pools partly filled.
            Game.errorState = 1;
        } finally {
            System.gc();
        }
        return success;
    }

    /**
     * The color is interpolated in fixed point with 3 fractional bits. Axis 1 varies the color
     * along x, and any other axis varies it along y.
     */
    public static final void fillGradient(Graphics graphics, int startX, int startY, int endX, int endY, int startR, int startG, int startB, int endR, int endG, int endB, int axis, int steps) {
        if (verifyValue16 != CheckTable.values[16]) {
            return;
        }
        // When the colors match, one rectangle is filled and the length checks are skipped, so
        // even an empty area reaches fillRect.
        if (startR == endR && startG == endG && startB == endB) {
            graphics.setColor(startR, startG, startB);
            graphics.fillRect(startX, startY, endX - startX, endY - startY);
            return;
        }

        int length = axis == 1 ? endX - startX : endY - startY;
        if (length <= 0) return;

        int fixedScale = 3;
        // With startR 0, endR 255 and length 240, the delta is 2040 / 240 = 8, which is 1.0 per
        // pixel in eighths and truncates the true 1.0625.
        int rDelta = (endR - startR << fixedScale) / length;
        int gDelta = (endG - startG << fixedScale) / length;
        int bDelta = (endB - startB << fixedScale) / length;

        int bandWidth;
        if (steps > 0) {
            bandWidth = steps;
        } else {
            int maxDelta = Math.max(Math.abs(rDelta), Math.abs(gDelta));
            maxDelta = Math.max(maxDelta, Math.abs(bDelta));
            // With no band width given, the width is one third of the largest channel delta, so a
            // delta of 8 gives bands 2 px thick.
            bandWidth = maxDelta / 3;
        }
        if (bandWidth <= 0) bandWidth = 1;

        // Each band is bandWidth pixels thick, so the last one can reach up to bandWidth - 1
        // pixels past the end coordinate.
        for (int j = 0; j < length; j += bandWidth) {
            // At j = 120 with a delta of 8, red is 0 + (960 >> 3) = 120.
            int r = startR + (j * rDelta >> fixedScale);
            int g = startG + (j * gDelta >> fixedScale);
            int b = startB + (j * bDelta >> fixedScale);
            graphics.setColor(r, g, b);
            if (axis == 1) {
                graphics.fillRect(startX + j, startY, bandWidth, endY - startY);
            } else {
                graphics.fillRect(startX, startY + j, endX - startX, bandWidth);
            }
        }
    }

    /**
     * Tiers up to 10 use lowTierPalette and 11 to 20 use midTierPalette, each as two stacked
     * vertical gradients that meet at splitY. Tiers 21 to 30 fill the whole screen with one
     * highTierPalette gradient, and higher tiers draw nothing.
     */
    private static void drawTierBackground(Graphics g, int splitPercent, byte tier) {
        if (verifyValue17 != CheckTable.values[17]) {
            return;
        }
        int upperTop = 0;
        int splitY = 0;
        int lowerBottom = 0;

        if (tier <= 10) {
            // Palette slot 0 is the percent of screen height where the upper gradient starts.
            // Slots 1 to 6 hold the upper gradient's start and end colors, and slots 8 to 13 hold
            // the lower gradient's. Slot 7 is not read here.
            upperTop = Game.screenHeight * lowTierPalette[0] / 100;
            splitY = Game.screenHeight * splitPercent / 100;
            fillGradient(g, 0, upperTop, Game.screenWidth, splitY, lowTierPalette[1], lowTierPalette[2], lowTierPalette[3], lowTierPalette[4], lowTierPalette[5], lowTierPalette[6], 2, gradientStep);
            lowerBottom = Game.screenHeight;
            fillGradient(g, 0, splitY, Game.screenWidth, lowerBottom, lowTierPalette[8], lowTierPalette[9], lowTierPalette[10], lowTierPalette[11], lowTierPalette[12], lowTierPalette[13], 2, gradientStep);
            // The scrolling strip is drawn after both gradients, 20 px above the split line, so it
            // covers the seam.
            drawBackgroundStrip(g, splitY - 20);
        } else if (tier > 10 && tier <= 20) {
            upperTop = Game.screenHeight * midTierPalette[0] / 100;
            splitY = Game.screenHeight * splitPercent / 100;
            fillGradient(g, 0, upperTop, Game.screenWidth, splitY, midTierPalette[1], midTierPalette[2], midTierPalette[3], midTierPalette[4], midTierPalette[5], midTierPalette[6], 2, gradientStep);
            lowerBottom = Game.screenHeight;
            fillGradient(g, 0, splitY, Game.screenWidth, lowerBottom, midTierPalette[8], midTierPalette[9], midTierPalette[10], midTierPalette[11], midTierPalette[12], midTierPalette[13], 2, gradientStep);
            drawBackgroundStrip(g, splitY - 20);
        } else if (tier > 20 && tier <= 30) {
            fillGradient(g, 0, 0, Game.screenWidth, Game.screenHeight, highTierPalette[1], highTierPalette[2], highTierPalette[3], highTierPalette[4], highTierPalette[5], highTierPalette[6], 2, gradientStep);
        }
    }

    public static final void drawMap(Graphics g) {
        if (verifyValue17 != CheckTable.values[17]) {
            return;
        }
        // Drawing starts at the tile holding the view's top-left pixel, snapped back to that
        // tile's edge, so partly visible tiles at the left and top are included.
        short topLeftIdx = pixelToIndex(Game.viewLeft, Game.viewTop);
        short startX = mainColumnX(topLeftIdx);
        int x = startX;
        int y = mainRowY(topLeftIdx);
        short idx = 0;
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);

        // This loop runs one row past viewBottom, so tiles that reach up into the view from below
        // are still drawn.
        for (; y < Game.viewBottom + TILE_SIZE; y += TILE_SIZE) {
            for (; x < Game.viewRight; x += TILE_SIZE) {
                // Overlay tiles are looked up with the main-grid index. Indices past the array end
                // are caught and treated as empty.
                idx = pixelToIndex(x, y);
                byte overlayTile;
                try {
                    overlayTile = overlayTiles[idx];
                } catch (ArrayIndexOutOfBoundsException e) {
                    overlayTile = -1;
                }
                if (overlayTile > 0) {
                    short drawX = (short)(x - Game.viewLeft);
                    // The -25 + 5 here and the +25 at the draw call together place the sprite 5 px
                    // below the tile row. The x offset of TILE_SIZE / 2 - 2 = 8 moves it toward
                    // the tile's center.
                    short drawY = (short)(y - Game.viewTop + Game.viewOffsetY - 25 + 5);
                    Game.drawSprite(g, drawX + TILE_SIZE / 2 - 2, drawY + 25, overlayTiles[idx], 0, 1, 0);
                }
            }
            x = startX;
        }

        // Objects are walked from last to first, so earlier entries in Game.mapObjects are painted
        // later and end up on top.
        int entityIdx = Game.mapObjects.size() - 1;
        while (entityIdx >= 0) {
            MapObject entity = (MapObject)Game.mapObjects.elementAt(entityIdx);
            short tileIdx = tileToOverlayIndex(entity.tileX, entity.tileY);
            short tx = mainColumnX(tileIdx);
            short ty = mainRowY(tileIdx);
            // Objects are culled with a 40 px margin on each side of the view, so large sprites
            // near an edge still appear.
            if (tx >= Game.viewLeft - 40 && tx <= Game.viewRight + 40 && ty >= Game.viewTop - 40 && ty <= Game.viewBottom + 40) {
                short drawX = (short)(tx - Game.viewLeft);
                short drawY = (short)(ty - Game.viewTop + Game.viewOffsetY - 25 + 5);
                if (entity.type == 9) drawY += 10;
                Game.drawSprite(g, drawX + TILE_SIZE / 2 - 2, drawY + 25, entity.type, entity.frame, entity.mode, entity.transform);
            }
            entityIdx--;
        }

        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Moves the strip offset only on frames where the view has moved. The shift is scrollSpeed
     * times a quarter of the distance: from 100 to 90 the delta is 10, 10 / 4 = 2, and scrollX
     * drops by 4.
     */
    public static final void scrollToward(int fromX, int fromY, int toX, int toY) {
        if (verifyValue14 != CheckTable.values[14]) {
            return;
        }
        if (Game.viewLeft != Game.lastViewLeft) {
            if (toX < fromX) {
                int delta = fromX - toX;
                scrollX = (short)(scrollX - scrollSpeed * (delta / 4));
            } else if (toX > fromX) {
                int delta = toX - fromX;
                scrollX = (short)(scrollX + scrollSpeed * (delta / 4));
            }
        }
    }

    public static final void drawBackgroundStrip(Graphics g, int y) {
        if (verifyValue16 != CheckTable.values[16]) {
            return;
        }
        short drawIdx = 0;
        int clipX = scrollX;
        short clipY = (short)y;
        short clipW = 0;
        short clipH = 0;
        clipW = stripWidth;
        clipH = stripHeight;

        // Walks one strip cell at a time from scrollX to the right edge of the view. drawIdx
        // advances for every cell, including those off to the left, so the pattern stays tied to
        // scrollX; cells past the end of stripIndex stay empty.
        while (clipX < Game.viewRight) {
            if (clipX >= -stripWidth) {
                byte idxVal;
                if (drawIdx >= stripCount || drawIdx < 0) {
                    idxVal = -1;
                } else {
                    idxVal = stripIndex[drawIdx];
                }
                if (idxVal >= 0) {
                    short finalX = (short)clipX;
                    short finalY = clipY;
                    short finalW = clipW;
                    short finalH = clipH;
                    // A cell that starts left of the screen is clipped at x 0, and its width
                    // shrinks by the overhang.
                    if (finalX < 0) {
                        finalX = 0;
                        finalW = (short)(finalW + (short)clipX);
                    }
                    if (finalX < Game.screenWidth) {
                        g.setClip(finalX, finalY, finalW, finalH);
                        // The source image is shifted left by the cell number times stripWidth so
                        // that cell lands inside the clip. With idxVal 2 and clipX 40, the image
                        // is drawn at x 0 and the clip shows its third cell.
                        short srcX = (short)((short)clipX - stripWidth * idxVal);
                        g.drawImage(AssetLoader.secondarySprite, srcX, clipY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            clipX += stripWidth;
            drawIdx++;
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    public static final void drawForeground(Graphics g, byte tier) {
        if (verifyValue17 != CheckTable.values[17]) {
            return;
        }

        // heightPx comes from loadLevel and is the divisor here, so this must not run before a
        // level has loaded.
        int viewBottomPercent = ((Game.viewTop + Game.viewHeight) * 100) / heightPx;
        int belowViewPercent = 100 - viewBottomPercent;
        int splitMin = 65;
        int splitRange = 34;
        // The split moves from 65% of screen height when the view touches the map bottom up to 99%
        // when the view is at the top. A view ending halfway down the map gives 65 + 34 * 50 / 100
        // = 82.
        int splitPercent = (splitMin + splitRange * belowViewPercent / 100);

        drawTierBackground(g, splitPercent, tier);

        // Cycles through 0 to 3, advancing once per call.
        animFrame = (byte)(animFrame + 1);
        if (animFrame >= 4) animFrame = 0;

        short topLeftIdx = pixelToIndex(Game.viewLeft, Game.viewTop);
        short startX = mainColumnX(topLeftIdx);
        int x = startX;
        int y = mainRowY(topLeftIdx);
        short idx = 0;

        // Unlike drawMap, this loop stops at viewBottom with no extra row.
        for (; y < Game.viewBottom; y += TILE_SIZE) {
            for (; x < Game.viewRight; x += TILE_SIZE) {
                idx = pixelToIndex(x, y);
                byte tileId;
                try {
                    tileId = mainTiles[idx];
                } catch (ArrayIndexOutOfBoundsException e) {
                    tileId = -1;
                }
                if (tileId > 0) {
                    // For tile id 3 the info triple starts at offset 6. Its second and third bytes
                    // give the source row and column in the sprite sheet.
                    int infoOffset = (tileId - 1) * 3;
                    byte srcRow = tileInfo[infoOffset + 1];
                    byte srcCol = tileInfo[infoOffset + 2];
                    short drawX = (short)(x - Game.viewLeft);
                    short drawY = (short)(y - Game.viewTop + Game.viewOffsetY);
                    short clipW = TILE_SIZE;
                    short clipH = TILE_SIZE;
                    short clipX = drawX;
                    short clipY = drawY;
                    if (clipX < 0) {
                        clipX = 0;
                        clipW = (short)(clipW + drawX);
                    }
                    g.setClip(clipX, clipY, clipW, clipH);
                    // The sheet is drawn offset by the cell's column and row so that only that
                    // cell shows inside the tile's clip.
                    short srcX = (short)(drawX - srcCol * TILE_SIZE);
                    short srcY = (short)(drawY - srcRow * TILE_SIZE);
                    // Ids up to 25 come from the main sheet and higher ids from the tertiary
                    // sheet, both using the same row and column scheme.
                    if (tileId <= 25) {
                        g.drawImage(AssetLoader.mainSprite, srcX, srcY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(AssetLoader.tertiarySprite, srcX, srcY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            x = startX;
        }

        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Picks a pool by type 1 to 5 and returns the slot used, or -1 when the type is unknown or the
     * pool is full. The counts are high-water marks of slots ever filled, not numbers of active
     * units.
     */
    public static final byte addEntity(byte type, byte kind, byte frame, int x, int y, byte facing, short dir, byte action, short xOffset, short yOffset, short extent, byte damage) {
        if (verifyValue16 != CheckTable.values[16]) {
            return 0;
        }
        Unit[] pool = null;
        short cap = 0;
        short slotIdx = 0;
        boolean placed = false;

        if (type == 1) {
            cap = group1Count;
            pool = group1;
        } else if (type == 2) {
            cap = group2Count;
            pool = group2;
        } else if (type == 3) {
            cap = group3Count;
            pool = group3;
        } else if (type == 4) {
            cap = group4Count;
            pool = group4;
        } else if (type == 5) {
            cap = group5Count;
            pool = group5;
        }

        if (pool != null) {
            // Reuse the first inactive slot, otherwise append a new unit
            while (slotIdx < cap && !placed) {
                if (!pool[slotIdx].active) {
                    pool[slotIdx].init(kind, frame, x, y, facing, dir, action, xOffset, yOffset, extent, damage);
                    placed = true;
                }
                if (!placed) slotIdx++;
            }
            // With group1 of length 3 and two active units, a third call appends at slot 2 and the
            // count becomes 3. A fourth call, with all three still active, returns -1.
            if (!placed && cap < pool.length) {
                slotIdx = cap++;
                pool[slotIdx] = new Unit(kind, frame, x, y, facing, dir, action, xOffset, yOffset, extent, damage);
                placed = true;
            }
        }

        if (placed) {
            if (type == 1) group1Count = cap;
            else if (type == 2) group2Count = cap;
            else if (type == 3) group3Count = cap;
            else if (type == 4) group4Count = cap;
            else if (type == 5) group5Count = cap;
            return (byte)slotIdx;
        }
        return -1;
    }

    /**
     * Edge length of a grid cell in pixels. Every pixel-to-tile conversion and every tile draw
     * uses it.
     */
    private static final int TILE_SIZE = 20;

    /**
     * Row-major tile ids, columns wide; 0 and negative ids are empty.
     */
    public static byte[] mainTiles;
    public static byte[] overlayTiles;
    public static short widthPx;
    public static short heightPx;
    public static short mainTileCount;
    public static short columns;
    public static short overlayWidthPx;
    public static short overlayTileCount;
    public static short overlayColumns;
    /**
     * Three bytes per tile id: kind, source row and source column.
     */
    public static byte[] tileInfo;
    public static int[] lowTierPalette = new int[]{0, 255, 255, 255, 255, 255, 255, 80, 255, 255, 255, 255, 255, 255};
    public static int[] midTierPalette = new int[]{0, 102, 204, 255, 255, 204, 255, 80, 153, 102, 153, 102, 153, 204};
    public static int[] highTierPalette = new int[]{0, 36, 36, 36, 63, 17, 17};
    public static int gradientStep = 3;
    public static byte[] stripIndex = new byte[]{0, 1, 0, 2, 0, 0, 2, 1, 0, 0, 1, 2, 0, 1, 0, 2, 1, 2, 1, 0, 1, 2, 1, 0, 2, 0, 1, 2, 1, 0, 1, 0, 2, 0, 1, 2, 1, 0};
    public static byte scrollSpeed = 2;
    public static short scrollX;
    public static short stripWidth = 20;
    public static short stripHeight = 20;
    /**
     * Set once from the array's length when the class loads; assigning a new stripIndex does not
     * update it.
     */
    public static short stripCount = (short)stripIndex.length;
    static byte animFrame;
    public static Unit[] group1;
    /**
     * Each count is the number of leading slots in use, up to the pool's length.
     */
    public static short group1Count = 0;
    public static Unit[] group2;
    public static short group2Count = 0;
    public static Unit[] group3;
    public static short group3Count = 0;
    public static Unit[] group4;
    public static short group4Count = 0;
    public static Unit[] group5;
    public static short group5Count = 0;

    // Expected entries of the integrity table; guarded methods do nothing on mismatch
    public static int verifyValue14 = 59987;
    public static int verifyValue15 = 54534;
    public static int verifyValue16 = 49744;
    public static int verifyValue17 = 1134;

    static {
        animFrame = 0;
    }
}
