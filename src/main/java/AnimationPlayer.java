/*
 * Plays one loaded AnimationData at the position and visibility inherited from BaseSprite,
 * tracking a current sequence index and frame. The load overloads fill animation through
 * ImageLoader or by building an AnimationData directly. setAnimIndex, setFrame and nextFrame move
 * through sequences and frames. The paint and rect methods pass the index, frame, position and
 * mirror flag on to AnimationData.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer extends BaseSprite {

    /**
     * Null until a load call succeeds; while it is null, most queries return 0 or null and the
     * paint methods draw nothing.
     */
    public AnimationData animation;
    private short animIndex;
    private short frame;
    /**
     * Reflects box x coordinates around posX, and is also passed to the loader by the two shortest
     * load overloads and by the custom-frame path of the longest one, so set it before loading.
     */
    boolean mirrored;

    public final int getAnimIndex() {
        return animIndex;
    }

    /**
     * Returns 0 while nothing is loaded, so setAnimIndex then rejects every index.
     */
    public final int getSequenceCount() {
        if (animation != null) {
            return animation.getSequenceCount();
        }
        return 0;
    }

    /** 
     * Get 4 sets of values for x, y, width, height.
     */
    public final short[] getFrameRects(int rectType) {
        if (animation != null) {
            // Boxes for the current sequence and frame, offset by the sprite position and flipped
            // when mirrored.
            return animation.getRects(animIndex, frame, posX, posY, rectType, mirrored);
        }
        return null;
    }

    /* Get 4 sets of values for x, y, width, height */
    private short[] getRectsOfType(int seq, int frame, int rectType) {
        if (animation != null) {
            return animation.getRects(seq, frame, posX, posY, rectType, mirrored);
        }
        return null;
    }

    /** Get the boxes of the first box set matching rectType (0 matches every box); anim is not used */
    public final short[] getCollisionBoxes(int anim, int rectType) {
        if (animation != null) {
            AnimationData data = animation;
            short[] rects = null;
            // Reads only box set 0 from the raw data, so the result does not follow animIndex or
            // frame; it stays null when no box matches.
            if (data.boxX != null && data.boxX.length > 0 && data.boxX[0] != null) {
                for (int j = 0; j < data.boxX[0].length; j++) {
                    if (rectType == 0 || rectType == data.boxTypes[0][j]) {
                        // Grow the result by one box
                        if (rects == null) {
                            rects = new short[4];
                        } else {
                            // The array grows by exactly four entries per match, so the result
                            // length is four times the number of matching boxes.
                            short[] grown = new short[rects.length + 4];
                            System.arraycopy(rects, 0, grown, 0, rects.length);
                            rects = grown;
                        }
                        if (mirrored) {
                            // Reflects the box about posX, so its right edge becomes its left
                            // edge: boxX 10, width 6, posX 100 gives x 84, covering 84..90, the
                            // mirror of 110..116.
                            rects[rects.length - 4] = (short) (-(data.boxX[0][j] + data.boxWidth[0][j]) + posX);
                        } else {
                            rects[rects.length - 4] = (short) (data.boxX[0][j] + posX);
                        }
                        rects[rects.length - 3] = (short) (data.boxY[0][j] + posY);
                        // Width and height are unaffected by mirroring; only x is reflected.
                        rects[rects.length - 2] = data.boxWidth[0][j];
                        rects[rects.length - 1] = data.boxHeight[0][j];
                    }
                }
            }
            return rects;
        }
        return null;
    }

    public final int getFrame() {
        return frame;
    }

    public final int getFrameCount() {
        if (animIndex >= 0 && animation != null) {
            return animation.getFrameCount(animIndex);
        }
        return 0;
    }

    public final int getFrameCountOf(int anim) {
        if (animIndex >= 0 && animation != null) {
            return animation.getFrameCount(anim);
        }
        return 0;
    }

    public final short[] getBounds() {
        if (!mirrored) {
            return animation.getBounds();
        } else {
            short[] box = animation.getBounds();
            // Same reflection as the collision boxes, returned as a new array: {10, -40, 20, 40}
            // becomes {-30, -40, 20, 40}.
            return new short[]{(short) - (box[0] + box[2]), box[1], box[2], box[3]};
        }
    }

    public final void nextFrame(boolean repeat) {
        // Stops on the last frame unless repeat wraps to 0; with zero frames the limit is -1, so
        // frame only changes when repeat resets it to 0.
        if (frame < getFrameCountOf(animIndex) - 1) {
            frame++;
        } else if (repeat) {
            frame = 0;
        }
    }

    public final void paint(Graphics g) {
        if (visible && animation != null) {
            animation.draw(g, animIndex, frame, posX, posY, mirrored);
        }
    }


    public final void paintDefault(Graphics g, boolean b) {
        // Uses the draw overload with useActual true and modifyClip false, which takes no mirror
        // flag.
        paintWithFlags(g, true, false);
    }

    public final void paintWithFlags(Graphics g, boolean useActual, boolean modifyClip) {
        if (visible && animation != null) {
            animation.draw(g, animIndex, frame, posX, posY, useActual, modifyClip);
        }
    }

    /**
     * This draws image at the given x,y instead of the sprite's position
     */
    public final void paintAt(Graphics g, int x, int y) {
        if (visible && animation != null) {
            // The coordinates are cast to short, so values outside the short range wrap.
            animation.draw(g, animIndex, frame, (short) x, (short) y, mirrored);
        }
    }

    public final void drawDebugBoxes(Graphics g) {
        // Box types 1, 2 and 3 are outlined in red, blue and magenta; a null result skips its loop
        // through the rects != null condition.
        short[] rects = getRectsOfType(animIndex, frame, 1);
        g.setColor(0xff0000);
        for (int i = 0; rects != null && i < rects.length; i += 4) {
            g.drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
        }
        rects = getRectsOfType(animIndex, frame, 2);
        g.setColor(0x0000ff);
        for (int i = 0; rects != null && i < rects.length; i += 4) {
            g.drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
        }
        rects = getRectsOfType(animIndex, frame, 3);
        g.setColor(0xff00ff);
        for (int i = 0; rects != null && i < rects.length; i += 4) {
            g.drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3]);
        }
    }

    public final boolean load(String filename, int cacheGroup) {
        // On failure animation becomes null, discarding anything loaded before.
        this.animation = ImageLoader.load(filename, null, null, null, null, null, -1, mirrored, false, cacheGroup);
        if (this.animation != null) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean load(String filename, String imgPackName, int cacheGroup) {
        this.animation = ImageLoader.load(filename, imgPackName, null, null, null, null, -1, mirrored, false, cacheGroup);
        if (this.animation != null) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean load(String filename, String imgPackName, String[] imgNames, String[] animNames, int cacheGroup) {
        return load(filename, imgPackName, imgNames, animNames, null, null, cacheGroup);
    }

    public final boolean load(String filename, String imgPackName, String[] imgNames,
            String[] animNames, int[] imgPackIndex, int[] scales, int cacheGroup) {

        // With neither pack indices nor scales, uses the shared loader and passes mirror false;
        // otherwise it builds the AnimationData here.
        if (imgPackIndex == null && scales == null) {
            this.animation = ImageLoader.load(filename, imgPackName, imgNames, animNames, null, null, -1, false, false, cacheGroup);

            if (this.animation != null) {
                return true;
            } else {
                return false;
            }
        }

        this.animation = new AnimationData();
        // The result depends only on loadFile; on failure animation is left as an empty, non-null
        // AnimationData.
        if (animation.loadFile(filename)) {
            animation.loadFrames(imgPackName, imgNames, animNames, imgPackIndex, scales, -1, mirrored, false, cacheGroup);
            return true;
        } else {
            return false;
        }
    }

    public final void setAnimIndex(int index) {
        // Negative indexes are ignored completely, including the frame clamp below.
        if (index < 0) {
            return;
        }
        // Indexes past the last sequence are ignored (with 3 sequences, 3 is rejected), but the
        // clamp below still runs against the current sequence.
        if (index <= getSequenceCount() - 1) {
            animIndex = (short) index;
        }
        // Clamps frame to the last frame of the sequence: frame 7 in a 5-frame sequence becomes 4;
        // a sequence with no frames leaves frame unchanged.
        if (frame > getFrameCountOf(animIndex) - 1) {
            if (getFrameCountOf(animIndex) - 1 >= 0) {
                frame = (short) (getFrameCountOf(animIndex) - 1);
            }
        }
    }

    public final void setFrame(int frame) {
        // Frames past the last one are rejected; this check does not reject negative values.
        if (frame <= getFrameCountOf(animIndex) - 1) {
            this.frame = (short) frame;
        }
    }
}
