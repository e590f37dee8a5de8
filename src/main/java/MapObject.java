/**
 * Something that TileMap.drawMap draws on the map.
 */
class MapObject {
    /**
     * Tile column and row.
     */
    public int tileX;
    /**
     * Unit.setPosition sets both from pixels divided by 20; keyPressed keeps them inside
     * mapColumns and mapRows.
     */
    public int tileY;

    /**
     * Sprite id.
     */
    public byte type;

    /**
     * Slot in AssetLoader.frameImages.
     */
    public byte frame;

    /**
     * The action drawn.
     */
    public byte mode;

    /**
     * A Graphics.drawRegion transform.
     */
    public int transform;
}
