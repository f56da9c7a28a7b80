/*
 * Static helpers shared by menu screens. loadImageSet fills one group of image fields on demand,
 * and drawSoftKeyBar loads set 1 itself the first time it runs. The touch rectangles are cleared
 * by clearTouchRects before each redraw. drawText keeps a single scrolling state keyed by the text
 * it was last given, so it advances one step per call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单绘制的静态工具：软键标签、数字图组、滚动文字框、随机数。
 */
public final class ArrayMathUtil
{
	static int softKeyMargin = 3; // 软键标签离屏幕边的距离
	static int scrollMargin = 4; // 列表滚动箭头预留宽度
	/**
	 * Copied once when the class initialises, so later changes to TextUtil's values are not seen
	 * here.
	 */
	static int charWidth = TextUtil.charWidth;
	static short lineHeight = TextUtil.lineHeight;

	// 软键标签图（确认 confirmKeyImage，返回 backKeyImage）和高度，loadImageSet(1) 加载
	static Image confirmKeyImage, backKeyImage;
	static int softKeyHeight;

	// 触屏点击区 {x,y,w,h}：leftButtonRect 左下角按钮，prevArrowRect/nextArrowRect 角色切换箭头
	static int[] leftButtonRect, prevArrowRect, nextArrowRect;

	// 数字图组：loadImageSet(n) 把 /sys/240digit<n>.png 载入下面一组（格宽 = 图宽/格数，格高 = 图高）
	static Image primaryDigitImage, secondaryDigitImage, levelDigitImage, pageDigitImage, hpDigitImage, mpDigitImage, digitImage;
	static byte primaryDigitWidth, secondaryDigitWidth, levelDigitWidth, pageDigitWidth, hpDigitWidth, mpDigitWidth, digitWidth;
	static byte primaryDigitHeight, secondaryDigitHeight, levelDigitHeight, pageDigitHeight, hpDigitHeight, mpDigitHeight, digitHeight;

	// drawText 的滚动状态
	private static String scrollText;
	private static int scrollY, scrollWait;

	/** 1 载入软键标签；2..9 载入数字图组（9 有 12 格：0-9、10 "-"、11 "/"，其余 10 格）；8 只预载进缓存。 */
	static void loadImageSet(int set)
	{
		if(set == 1)
		{
			confirmKeyImage = ImageLoader.load("/sys/240key01.png", 0);
			backKeyImage = ImageLoader.load("/sys/240key02.png", 0);
			// The bar height is taken from the confirm image alone.
			softKeyHeight = confirmKeyImage.getHeight();
			return;
		}
		Image img = ImageLoader.load("/sys/240digit" + set + ".png", 0);
		// Cell width is image width divided by cell count. Example: a 120 px wide set-9 image
		// gives 10 px cells.
		byte w = (byte)(img.getWidth() / (set == 9 ? 12 : 10));
		byte ht = (byte)img.getHeight();
		// Sets not listed here, such as 8, are loaded through ImageLoader but stored in no field.
		switch(set)
		{
		case 2: primaryDigitImage = img; primaryDigitWidth = w; primaryDigitHeight = ht; break;
		case 3: secondaryDigitImage = img; secondaryDigitWidth = w; secondaryDigitHeight = ht; break;
		case 4: levelDigitImage = img; levelDigitWidth = w; levelDigitHeight = ht; break;
		case 5: pageDigitImage = img; pageDigitWidth = w; pageDigitHeight = ht; break;
		case 6: hpDigitImage = img; hpDigitWidth = w; hpDigitHeight = ht; break;
		case 7: mpDigitImage = img; mpDigitWidth = w; mpDigitHeight = ht; break;
		case 9: digitImage = img; digitWidth = w; digitHeight = ht; break;
		}
	}

	/** 软键标签：type&1 画确认，type&2 画返回；E2 等机型确认在右。 */
	static void drawSoftKeyBar(Graphics gr, byte type, int left, int bottom, int right)
	{
		if(confirmKeyImage == null)
			loadImageSet(1);
		boolean sw = KeyMap.swapped();
		if((type & 1) != 0)
			gr.drawImage(confirmKeyImage, sw ? right : left, bottom, sw ? 40 : 36);
		if((type & 2) != 0)
			gr.drawImage(backKeyImage, sw ? left : right, bottom, sw ? 36 : 40);
	}

	/** 清掉上一屏留下的触屏点击区（重画时重建）。 */
	static void clearTouchRects()
	{
		leftButtonRect = prevArrowRect = nextArrowRect = null;
	}

	/** [min, max] 内的随机整数。 */
	static int randomRange(int min, int max)
	{
		// The unsigned shift makes the random value non-negative before the modulo, so the result
		// stays in [min, max]. Example: min 3, max 5 gives 3 + (r % 3).
		return min + (GameCore.random.nextInt() >>> 1) % (max - min + 1);
	}

	static void drawFrame(Graphics gr, Image img, int cellW, int cellH, int frame, int x, int y, int anchor)
	{
		TextUtil.drawFrame(gr, img, cellW, cellH, frame, x, y, anchor);
	}

	static int digitCount(int value)
	{
		return TextUtil.digitCount(value);
	}

	static void drawText(Graphics gr, String s, int x, int y, int w, int ht, int pause, int align, int color)
	{
		drawText(gr, s, x, y, w, ht, pause, align, color, -1);
	}

	/**
	 * 自动滚动的文字框：按 "|" 和宽度折行，裁剪在框内；放不下时停 pause 帧，每帧上移 1 像素到底，
	 * 再停 pause 帧后回到顶部。align 1 = 居中。outline >= 0 时画描边字。
	 */
	static void drawText(Graphics gr, String s, int x, int y, int w, int ht, int pause, int align, int color, int outline)
	{
		// Scroll position and wait reset only when a different string comes in; repeating the same
		// string keeps scrolling.
		if(!s.equals(scrollText))
		{
			scrollText = s;
			scrollY = 0;
			scrollWait = pause;
		}
		String[] lines = TextUtil.splitLines(s, "|", w);
		int cx = gr.getClipX(), cy = gr.getClipY(), cw = gr.getClipWidth(), ch = gr.getClipHeight();
		// The lines are clipped to the box, and the caller's clip is restored afterwards.
		gr.clipRect(x, y, w, ht);
		gr.setFont(TextUtil.font);
		for(int k = 0; k < lines.length; k++)
		{
			int lx = align == 1 ? x + (w - TextUtil.font.stringWidth(lines[k])) / 2 : x;
			int ly = y + scrollY + k * TextUtil.lineHeight;
			if(outline < 0)
			{
				gr.setColor(color);
				gr.drawString(lines[k], lx, ly, 20);
			}
			else
				TextUtil.drawOutlinedText(gr, lines[k], lx, ly, color, outline, 20);
		}
		gr.setClip(cx, cy, cw, ch);
		// Example: 5 lines of 16 px in a 60 px box gives over 20. The text waits pause calls,
		// moves up 1 px per call for 20 calls, waits pause again, then jumps back to 0.
		int over = lines.length * TextUtil.lineHeight - ht;
		if(over <= 0)
			return;
		if(scrollWait > 0)
			scrollWait--;
		else if(scrollY > -over)
		{
			// Reaching the bottom starts the second pause.
			if(--scrollY == -over)
				scrollWait = pause;
		}
		else
		{
			// After the bottom pause runs out, the text returns to the top and the first pause
			// starts again.
			scrollY = 0;
			scrollWait = pause;
		}
	}
}
