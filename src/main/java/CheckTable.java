/**
 * TileMap's name for the integrity table: the same array as Checksum.expected.
 */
final class CheckTable {
    /**
     * Both names refer to one array object, so a write through either is seen through the other.
     */
    static final int[] values = Checksum.expected;
}
