/*
 * Draws a growing border of nested 1-pixel rectangles. grown is shared by both frame methods, and
 * only drawOuterFrame advances it, by one pixel per call up to size.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 标题画面的暗边：从矩形边缘向内每隔 step 像素画一圈 1 像素的框。暗边进入标题后逐帧向内长出，
 * reset 后下次重新长出。
 */
public final class ScreenEffect
{
	private static int grown; // 已长出的宽度

	static void reset()
	{
		grown = 0;
	}

	/** 外圈：从第 0 行起。 */
	static void drawOuterFrame(Graphics g, int x, int y, int w, int h, int size, int color, int step)
	{
		if(grown < size)
			grown++;
		draw(g, x, y, w, h, 0, size, color, step);
	}

	/** 内圈：错开一行，与外圈合成靠边实心、向内半点的暗边。 */
	static void drawInnerFrame(Graphics g, int x, int y, int w, int h, int size, int color, int step)
	{
		draw(g, x, y, w, h, 1, size, color, step);
	}

	private static void draw(Graphics g, int x, int y, int w, int h, int from, int size, int color, int step)
	{
		g.setColor(color);
		// With size 6, step 2 and grown 6, the outer frame draws d = 0, 2, 4 and the inner frame
		// draws d = 1, 3, 5.
		for(int d = from; d < size && d < grown; d += step)
			g.drawRect(x + d, y + d, w - 1 - 2 * d, h - 1 - 2 * d);
	}
}
