/*
 * Dissolve effect that slices a BattleUnit into horizontal strips, each spacing pixels high and
 * drawn under its own clip, shifted left or right by a growing offset. The constructor picks a
 * random side for each strip. draw paints the live strips and randomly retires them, and update
 * grows offset by 6 until it reaches half the unit's width, which clears active. onLeft selects
 * leftPosX, leftPosY and effectSprite instead of posX, posY and shadowAnim or image. With the
 * no-argument constructor or a null unit, active stays false and draw does nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class SegmentedSprite {
    /** Made from a battle unit */
    private BattleUnit sprite;
    /**
     * height / spacing, truncated: a 20 px unit gives 6 strips, covering 18 px, so the bottom 2 px
     * are never drawn.
     */
    private short count;
    private byte spacing = 3;
    /** Side each segment shifts to: 0 left, 1 right */
    private byte[] sides;
    /** Draw this particular one ? */
    private boolean[] alive;
    private short offset = 0;
    private boolean onLeft;
    boolean active;

    public SegmentedSprite() {
    }

    public SegmentedSprite(BattleUnit unit, boolean leftActor) {
        sprite = unit;

        if (sprite != null) {
            count = (short) (sprite.height / spacing);

            sides = new byte[count];
            alive = new boolean[count];
            for (short i = 0; i < count; i++) {
                // The draw branches only handle side 0 (shift left) and side 1 (shift right).
                sides[i] = (byte) ArrayMathUtil.randomRange(0, 1);
                alive[i] = true;
            }
            onLeft = leftActor;

            active = true;
        }
    }

    public final void draw(Graphics g) {
        if (!active) {
            return;
        }

        // Saved because each strip replaces the clip; it is restored after the loop.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (Settings.debugMode && sprite != null) {
            g.setColor(0x0000ff);
            if (onLeft) {
                g.drawRect(sprite.leftPosX - sprite.width / 2, sprite.leftPosY - sprite.height, sprite.width, sprite.height);
            } else {
                g.drawRect(sprite.posX - sprite.width / 2, sprite.posY - sprite.height, sprite.width, sprite.height);
            }
        }

        // Draw all segments
        int y;
        for (short i = 0; sprite != null && alive != null && i < count; i++) {
            if (alive[i]) {
                // Strip top is the unit's top (posY - height) plus i * spacing: posY 100, height
                // 30, i = 2 gives 76.
                y = sprite.posY - sprite.height + i * spacing;
                if (onLeft) {
                    y = sprite.leftPosY - sprite.height + i * spacing;
                }

                if (Settings.debugMode) {
                    g.setColor(0xff0000);
                    if (onLeft) {
                        g.drawRect(sprite.leftPosX - sprite.width / 2, y, sprite.width, spacing);
                    } else {
                        g.drawRect(sprite.posX - sprite.width / 2, y, sprite.width, spacing);
                    }
                }

                if (onLeft) {
                    g.setClip(sprite.leftPosX - sprite.width / 2, y, sprite.width, spacing);
                } else {
                    g.setClip(sprite.posX - sprite.width / 2, y, sprite.width, spacing);
                }

                // Each branch paints the whole sprite shifted by offset, while the clip stays at
                // the unshifted strip, so the image slides sideways inside a fixed band.
                if (onLeft) {
                    if (sprite.effectSprite != null) {
                        if (sides[i] == 0) {
                            sprite.effectSprite.setPosition(sprite.leftPosX - offset, sprite.leftPosY);
                            sprite.effectSprite.paint(g);
                        } else if (sides[i] == 1) {
                            sprite.effectSprite.setPosition(sprite.leftPosX + offset, sprite.leftPosY);
                            sprite.effectSprite.paint(g);
                        }
                    }
                } else if (sprite.shadowAnim != null) {
                    if (sides[i] == 0) {
                        sprite.shadowAnim.setPosition(sprite.posX - offset, sprite.posY);
                        sprite.shadowAnim.paint(g);
                    } else if (sides[i] == 1) {
                        sprite.shadowAnim.setPosition(sprite.posX + offset, sprite.posY);
                        sprite.shadowAnim.paint(g);
                    }
                } else if (sides[i] == 0) {
                    g.drawImage(sprite.image, sprite.posX - offset, sprite.posY, Graphics.HCENTER | Graphics.BOTTOM);
                } else if (sides[i] == 1) {
                    g.drawImage(sprite.image, sprite.posX + offset, sprite.posY, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }

            // Kill particle - 16% chance per loop

            if (alive[i] && ArrayMathUtil.randomRange(0, 100) < 16) {
                alive[i] = false;
            }
        }

        // Restore the previous clip
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void update() {
        if (sprite != null) {
            // Six pixels per call: a 40 px wide unit goes inactive on the fourth call, when offset
            // reaches 24, which is at least 20.
            offset += 6;
            if (offset >= sprite.width / 2) {
                active = false;
            }
        }
    }
}
