package unnamed;

/**
 * Regions of /sftKey.png: the key frame (x, y, width, height, and the inset after which the icon
 * is centred), then the accept and back icons (x, y, width, height).
 */
public final class SoftKeyLayout {
    public static final int[] frame = { 0, 0, 24, 14, 4 };
    /**
     * Both icons sit right of the 24-wide frame: the accept icon at y 0, 8 high, and the back icon
     * below it at y 8, 6 high.
     */
    public static final int[] leftIcon = { 24, 0, 8, 8 };
    public static final int[] rightIcon = { 24, 8, 8, 6 };
}
