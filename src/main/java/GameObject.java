/*
 * Abstract base for level objects: it holds an edge-based rectangle, a solid flag set at
 * construction, a level reference and a visibility flag, while subclasses supply update and draw.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameObject {

    /** GameObject size / collision box / meta data */
    protected short left;
    protected short top;
    protected short right;
    protected short bottom;
    /**
     * Set only by the constructor; there is no setter.
     */
    private boolean solid;
    protected GameLevel level;
    /** Drawing */
    protected boolean visible;

    public GameObject(boolean solid) {
        this.solid = solid;
    }

    public final boolean containsPoint(int x, int y) {
        // Tests a 1x1 rectangle at (x, y) against the stored edges.
        return TextUtil.inRect(left, top,
                right, bottom, x, y, 1, 1);
    }

    public final short getTop() {
        return top;
    }

    public final short getBottom() {
        return bottom;
    }

    public final boolean isSolid() {
        return this.solid;
    }

    public abstract void update(GameLevel level);

    public abstract void draw(Graphics g);

    public final void setVisible(boolean isVisible) {
        this.visible = isVisible;
    }
}
