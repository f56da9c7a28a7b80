/** An object containing info for the placement of each sprite */
public final class SpriteData {
    /**
     * Plain data holder with no logic; fields are package-private.
     */
    byte type;
    short index;
    String name;
    boolean enabled;
    boolean looping;
    String[][] labels;
    BattleUnit sprite;
    boolean mirrored;
    short[] xOffsets;
    short[] yOffsets;
    short[] widths;
}
