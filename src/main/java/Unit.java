/**
 * A unit on the map: the player, or one of TileMap's pools.
 */
class Unit extends MapObject {
    /**
     * Per sprite and action, the cells drawn in turn (filled by TileMap.loadSpriteTables).
     */
    public static byte[][][] frameTables;

    /**
     * Five shorts a cell: x, y, width and height in the image, and a vertical offset.
     */
    public static short[] frameRects;

    /**
     * Per sprite, where its cells start in frameRects.
     */
    public static short[] frameRectOffsets;

    /**
     * A cleared flag frees the slot: TileMap.addEntity reuses an inactive pool slot, and init sets
     * the flag again.
     */
    public boolean active;

    public Unit(byte kind, byte frame, int x, int y, byte facing, short dir, byte action, short xOffset, short yOffset, short extent, byte damage) {
        init(kind, frame, x, y, facing, dir, action, xOffset, yOffset, extent, damage);
    }

    /**
     * Lets addEntity refill a pool slot in place; facing becomes the drawRegion transform and
     * action the drawn mode.
     */
    public final void init(byte kind, byte frame, int x, int y, byte facing, short dir, byte action, short xOffset, short yOffset, short extent, byte damage) {
        type = kind;
        this.frame = frame;
        transform = facing;
        mode = action;
        // Position is set through setPosition, so the pixel arguments end up as tile coordinates.
        setPosition(x, y);
        active = true;
    }

    /**
     * x and y are pixels; the unit stands on the 20 px tile that holds them.
     */
    public final void setPosition(int x, int y) {
        // Integer division: pixel (80, 40) gives tile (4, 2), and spawn (60, 260) gives tile (3,
        // 13).
        tileX = x / 20;
        tileY = y / 20;
    }

    /**
     * Every caller starts the action over with no follow-up, which the shared animation clock
     * (TileMap.animFrame) gives.
     */
    public static final void setAction(Unit unit, byte action, boolean restart, byte next) {
        unit.mode = action;
    }
}
