/**
 * The integrity table. Each guarded method compares one guard field with an entry here: entries 8
 * to 13 hold AssetLoader's guardCache, guardRecords, guardImages, guardSettings, guardAudio and
 * guardResources, entries 14 to 17 TileMap's verifyValue14 to verifyValue17.
 */
final class Checksum {
    /**
     * The array is final only as a reference, so its entries can still be written, and
     * CheckTable.values reads the same entries.
     */
    static final int[] expected = {0, 0, 0, 0, 0, 0, 0, 0, 802, 53068, 51738, 14083, 21691, 7051, 59987, 54534, 49744, 1134};
}
