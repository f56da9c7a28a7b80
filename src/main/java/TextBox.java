/*
 * Turns a marked-up string into a flat array of units, each a character, an image or a line break,
 * with its colour and width. It then wraps those units into line index ranges for the current
 * width. setSize must come before setText, because wrap reads w and visibleLines depends on h.
 * layout re-wraps only when the width has changed and then clamps the scroll position. Both paint
 * variants narrow the clip to the box and restore the caller's clip afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 文本框。setText 解析标记并按框宽折行：<img>路径</> 整张图，<img1>路径-宽-高-帧</> 图的一帧，
 * <N>文字</> 用调色板颜色 N；separator 与 '\n' 换行。paint(g) 手动滚动(handleKey)并画滚动条，
 * paint(g, align, gap) 超出时自动逐行上滚、循环。
 */
public final class TextBox
{
	/**
	 * Index 0 is never chosen: tag values outside 1..6 fall back to the caller's colour.
	 */
	private static final int[] PALETTE = {0, 0xff0000, 0x00a000, 0x0000ff, 0xffff00, 0xaa00aa, 0x00ffff};
	/**
	 * The number of auto-scroll paint calls spent waiting at the top and at each line boundary.
	 */
	private static final int HOLD = 20;

	int posX;      // x
	int visibleLines;    // 同时显示的行数
	private int posY, w, h;
	private int unitCount;                       // 单元数：字符或图片
	private char[] chars;                   // 图片单元为 0，换行为 '\n'
	private int[] col;
	private Image[] img;
	private short[] widths, heights, frames;          // 单元宽；图片高与帧(-1 为整图)
	private int[] lineStart, lineEnd;
	/**
	 * top is the first line shown in manual mode; off is the pixel offset and hold the remaining
	 * wait in auto mode; wrapW is the width used by the last wrap.
	 */
	private int lines, wrapW, top, off, hold;

	public void setPosition(int x, int y)
	{
		posX = x;
		this.posY = y;
	}

	public void setSize(int w, int h)
	{
		this.w = w;
		this.h = h;
		visibleLines = Math.max(1, h / TextUtil.lineHeight);
	}

	public void setText(String text, String separator, int colour)
	{
		unitCount = 0;
		top = off = 0;
		hold = HOLD;
		int len = text == null ? 0 : text.length();
		// Arrays are sized to the text length, which is an upper bound because every unit consumes
		// at least one character.
		chars = new char[len];
		col = new int[len];
		img = new Image[len];
		widths = new short[len];
		heights = new short[len];
		frames = new short[len];
		int c = colour;
		for(int i = 0; i < len;)
		{
			if(separator != null && text.startsWith(separator, i))
			{
				unit('\n', 0, null, 0, 0, 0);
				i += separator.length();
				continue;
			}
			char k = text.charAt(i);
			// Only a '<' with a later '>' is treated as a tag; otherwise it is drawn as text.
			int e = k == '<' ? text.indexOf('>', i) : -1;
			if(e > i)
			{
				String tag = text.substring(i + 1, e);
				// z is the close marker after the tag and is needed only by image tags; an image
				// tag without it falls through and is drawn as plain characters.
				int z = text.indexOf("</>", e);
				if(tag.equals("/"))
				{
					c = colour;
					i = e + 1;
					continue;
				}
				if((tag.equals("img") || tag.equals("img1")) && z > 0)
				{
					String p = text.substring(e + 1, z);
					if(tag.equals("img"))
					{
						Image im = ImageLoader.load(p, 0);
						unit('\0', 0, im, im == null ? 0 : im.getWidth(),
							im == null ? 0 : im.getHeight(), -1);
					}
					else
					{
						// The last three dashes split path, width, height and frame, so the path
						// itself may contain dashes; for example, a/b-c-16-16-2 loads a/b-c with a
						// 16x16 cell and frame 2.
						int d3 = p.lastIndexOf('-'), d2 = p.lastIndexOf('-', d3 - 1),
							d1 = p.lastIndexOf('-', d2 - 1);
						Image im = ImageLoader.load(p.substring(0, d1), 0);
						unit('\0', 0, im, im == null ? 0 : Integer.parseInt(p.substring(d1 + 1, d2)),
							Integer.parseInt(p.substring(d2 + 1, d3)),
							Integer.parseInt(p.substring(d3 + 1)));
					}
					i = z + 3;
					continue;
				}
				try
				{
					int pi = Integer.parseInt(tag);
					// A numeric tag sets the colour until the next </>, which restores the base
					// colour.
					c = pi > 0 && pi < PALETTE.length ? PALETTE[pi] : colour;
					i = e + 1;
					continue;
				}
				catch(NumberFormatException x)
				{
				}
			}
			// Carriage returns are dropped so that CRLF text does not add an extra unit.
			if(k != '\r')
			{
				unit(k, c, null, TextUtil.font.charWidth(k), 0, 0);
			}
			i++;
		}
		wrap();
	}

	private void unit(char c, int colour, Image im, int width, int height, int frame)
	{
		chars[unitCount] = c;
		col[unitCount] = colour;
		img[unitCount] = im;
		widths[unitCount] = (short)width;
		heights[unitCount] = (short)height;
		frames[unitCount++] = (short)frame;
	}

	/** 按当前宽度逐单元折行 */
	private void wrap()
	{
		wrapW = w;
		lineStart = new int[unitCount + 1];
		lineEnd = new int[unitCount + 1];
		lines = 0;
		int x = 0;
		for(int i = 0; i < unitCount; i++)
		{
			if(chars[i] == '\n')
			{
				lineEnd[lines++] = i;
				lineStart[lines] = i + 1;
				x = 0;
				continue;
			}
			// The x > 0 test means a unit wider than the box still goes on a line of its own.
			if(x > 0 && x + widths[i] > w)
			{
				lineEnd[lines++] = i;
				// The unit that causes the break starts the next line, whereas a '\n' unit is
				// skipped.
				lineStart[lines] = i;
				x = 0;
			}
			x += widths[i];
		}
		// Empty text gives zero lines; text ending in a break gets a final empty line here.
		if(unitCount > 0)
		{
			lineEnd[lines++] = unitCount;
		}
	}

	/** 折行后的行数 */
	public int lineCount()
	{
		return lines;
	}

	public void layout()
	{
		// Re-wrapping is skipped when the width is unchanged, so layout after setText keeps the
		// current lines.
		if(w != wrapW)
		{
			wrap();
		}
		visibleLines = Math.max(1, h / TextUtil.lineHeight);
		if(lines < visibleLines)
		{
			// Short text shrinks visibleLines to the line count, which also keeps the scroll bar
			// hidden.
			visibleLines = lines;
		}
		scrollTo(top);
	}

	private void scrollTo(int t)
	{
		// Clamps top to 0..lines-visibleLines; when there are fewer lines than fit, the upper
		// bound is negative and max keeps 0.
		top = Math.max(0, Math.min(t, lines - visibleLines));
	}

	public void handleKey(int action)
	{
		// Actions 1, 6, 2 and 5 are UP, DOWN, LEFT and RIGHT: up and down move one line, left and
		// right move one page.
		if(action == 1)
		{
			scrollTo(top - 1);
		}
		else if(action == 6)
		{
			scrollTo(top + 1);
		}
		else if(action == 2)
		{
			scrollTo(top - visibleLines);
		}
		else if(action == 5)
		{
			scrollTo(top + visibleLines);
		}
	}

	private void drawLine(Graphics g, int k, int x, int ly, int align)
	{
		int s = lineStart[k], e = lineEnd[k];
		if(align == 1)
		{
			int lw = 0;
			for(int i = s; i < e; i++)
			{
				lw += widths[i];
			}
			// Centering sums the line's unit widths; for example, a 100-wide box and a 60-wide
			// line shift x by 20.
			x += (w - lw) / 2;
		}
		for(int i = s; i < e; i++)
		{
			if(img[i] != null)
			{
				// Images are centred vertically in the line height. A frame of -1 draws the whole
				// image; otherwise one width-by-height cell is drawn, and anchor 20 is TOP|LEFT.
				int iy = ly + (TextUtil.lineHeight - heights[i]) / 2;
				if(frames[i] < 0)
				{
					g.drawImage(img[i], x, iy, 20);
				}
				else
				{
					TextUtil.drawFrame(g, img[i], widths[i], heights[i], frames[i], x, iy, 20);
				}
			}
			else if(chars[i] != 0)
			{
				g.setColor(col[i]);
				g.drawChar(chars[i], x, ly, 20);
			}
			x += widths[i];
		}
	}

	/** 手动滚动：画 top 起的 visibleLines 行，行数超出时右侧画滚动条 */
	public void paint(Graphics g)
	{
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), chh = g.getClipHeight();
		g.clipRect(posX, posY, w, h);
		g.setFont(TextUtil.font);
		for(int k = 0; k < visibleLines && top + k < lines; k++)
		{
			drawLine(g, top + k, posX, posY + k * TextUtil.lineHeight, 0);
		}
		if(lines > visibleLines)
		{
			// The thumb height is proportional to the visible fraction. For example, h 90 with 3
			// of 9 lines gives 30, and its y runs from posY at top 0 to posY+60 at top 6.
			int th = h * visibleLines / lines;
			g.setColor(0xbbbbbb);
			g.fillRect(posX + w - 3, posY, 3, h);
			g.setColor(0x555555);
			g.fillRect(posX + w - 3, posY + (h - th) * top / (lines - visibleLines), 3, th);
		}
		g.setClip(cx, cy, cw, chh);
	}

	public void paint(Graphics g, int gap)
	{
		paint(g, 0, gap);
	}

	/**
	 * 自动滚动：行距加 gap；放不下时在顶部停留，之后每次上移 2 像素，每到行界停留，
	 * 最后一行完全显示后停留再回到顶部。align 1 为每行居中。
	 */
	public void paint(Graphics g, int align, int gap)
	{
		int pitch = TextUtil.lineHeight + gap;
		// Lines that fit with the extra gap, never more than visibleLines from layout and at least
		// one.
		int vis = Math.min(visibleLines, Math.max(1, (h + gap) / pitch));
		if(lines <= vis)
		{
			// Text that fits never scrolls, and off is reset so it is drawn from the top.
			off = 0;
		}
		else if(hold > 0)
		{
			hold--;
		}
		else if(off >= (lines - vis) * pitch)
		{
			// Once off reaches the offset that shows the last vis lines, it jumps back to 0 and
			// waits again.
			off = 0;
			hold = HOLD;
		}
		else
		{
			off += 2;
			// off steps by 2, so with an odd pitch it can pass a boundary by 1; snapping back by r
			// lands exactly on it. For example, with pitch 15, 14 becomes 16, r is 1, and off
			// becomes 15 and waits.
			int r = off % pitch;
			if(r < 2)
			{
				off -= r;
				hold = HOLD;
			}
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), chh = g.getClipHeight();
		g.clipRect(posX, posY, w, h);
		g.setFont(TextUtil.font);
		// Starts at the first partly visible line and stops once a line would begin below the box.
		for(int k = off / pitch; k < lines && k * pitch - off < h; k++)
		{
			drawLine(g, k, posX, posY + k * pitch - off, align);
		}
		g.setClip(cx, cy, cw, chh);
	}
}
