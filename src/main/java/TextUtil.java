/*
 * Shared static helpers. Resource text is read whole, cut to a named section with between, reduced
 * to trimmed non-empty rows, and then split into string or short columns. The drawing helpers cut
 * cells from images laid out as a grid and draw numbers from a digit image. splitLines keeps one
 * cached result keyed by text, separator and width.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 文字、图片格与文本资源的静态工具。文本文件为 UTF-8，节以 "名:" 开始、以结束标记收尾。
 */
public final class TextUtil
{
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * TextBox line layout uses this one font's height; font, lineHeight and charWidth are fixed at
	 * class load.
	 */
	static short lineHeight = (short)font.getHeight(); // 行高
	static int charWidth = font.charWidth('中'); // 一个汉字宽

	// splitLines 的单项缓存
	static String cachedText;
	/**
	 * On a cache hit, cachedLines is returned as is, not copied.
	 */
	static String[] cachedLines;
	private static String cachedSep;
	private static int cachedWidth;

	/** 整个资源读成字符串（UTF-8，去掉 BOM），缺失时为 null。 */
	static String readResource(String path)
	{
		try
		{
			InputStream in = TextUtil.class.getResourceAsStream(path);
			if(in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// The whole resource is collected in memory before decoding, so a multi-byte UTF-8
			// character split across 1 KB chunks still decodes correctly.
			for(int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			String s = new String(out.toByteArray(), "UTF-8");
			// Strips a leading byte order mark so that the first key or section name matches.
			return s.length() > 0 && s.charAt(0) == '\uFEFF' ? s.substring(1) : s;
		}
		catch(Exception e)
		{
			// Any read or decoding failure is reported the same way as a missing resource.
			return null;
		}
	}

	/** open 之后到下一个 close 之前的文字，去掉首尾空白；缺失时为 null。 */
	static String between(String text, String open, String close)
	{
		int s, e;
		// s is moved past open so that the search for close starts after it; for example, open
		// "skill:" and close "end" return the trimmed text between them.
		if(text == null || (s = text.indexOf(open)) < 0
			|| (e = text.indexOf(close, s += open.length())) < 0)
			return null;
		return text.substring(s, e).trim();
	}

	/** 行首 "key=值" 或 "key:值" 的值（去空白）；没有时为 null。 */
	static String getValue(String text, String key)
	{
		if(text == null)
			return null;
		for(int i = 0; (i = text.indexOf(key, i)) >= 0; i++)
		{
			int e = i + key.length();
			// Each hit must start a line and be followed by '=' or ':'; for example, key "about"
			// skips both "xabout=" and "aboutText=".
			if((i == 0 || text.charAt(i - 1) == '\n') && e < text.length()
				&& (text.charAt(e) == '=' || text.charAt(e) == ':'))
			{
				int n = text.indexOf('\n', e);
				// The value runs to the end of the line or text, and trim drops a '\r' from CRLF
				// files.
				return text.substring(e + 1, n < 0 ? text.length() : n).trim();
			}
		}
		return null;
	}

	/** 节内的非空行；没有时为 null。 */
	private static String[] rows(String text, String open, String close)
	{
		String block = between(text, open, close);
		if(block == null)
			return null;
		Vector v = new Vector();
		String[] lines = split(block, "\n");
		for(int i = 0; i < lines.length; i++)
		{
			// Rows are trimmed, which also removes leading and trailing tab separators.
			if(lines[i].trim().length() > 0)
				v.addElement(lines[i].trim());
		}
		if(v.size() == 0)
			return null;
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	private static String[] split(String s, String sep)
	{
		Vector v = new Vector();
		int i = 0;
		// Separators at either end give empty items; for example, "a,,b," split on "," gives a,
		// "", b, "".
		for(int e; (e = s.indexOf(sep, i)) >= 0; i = e + sep.length())
			v.addElement(s.substring(i, e));
		v.addElement(s.substring(i));
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	/** 节内每行按 sep 分列；keys 非空时只留首列在 keys 中的行。 */
	static String[][] parseSection(String text, String open, String close, String[] keys, String sep)
	{
		String[] lines = rows(text, open, close);
		// No section, or only blank lines, gives null; a key filter that keeps nothing gives an
		// empty array.
		if(lines == null)
			return null;
		Vector v = new Vector();
		for(int i = 0; i < lines.length; i++)
		{
			String[] cols = split(lines[i], sep);
			boolean keep = keys == null;
			// When keys are given, a row is kept only if its first column equals one of them.
			for(int k = 0; !keep && k < keys.length; k++)
				keep = keys[k].equals(cols[0]);
			if(keep)
				v.addElement(cols);
		}
		String[][] r = new String[v.size()][];
		v.copyInto(r);
		return r;
	}

	/** 节内每行 sep 之后的部分（无 sep 时整行）。 */
	static String[] parseList(String text, String open, String close, String sep)
	{
		String[] lines = rows(text, open, close);
		for(int i = 0; lines != null && i < lines.length; i++)
		{
			int p = lines[i].indexOf(sep);
			// Only the first occurrence of sep is cut; for example, "3=a=b" with "=" gives "a=b".
			if(p >= 0)
				lines[i] = lines[i].substring(p + sep.length());
		}
		return lines;
	}

	/** 节内每行按 sep 分开并转成 short；没有行时为 null。 */
	static short[][] parseShortSection(String text, String open, String close, String sep)
	{
		String[] lines = rows(text, open, close);
		if(lines == null)
			return null;
		short[][] r = new short[lines.length][];
		for(int i = 0; i < lines.length; i++)
			r[i] = splitShorts(lines[i], sep);
		return r;
	}

	static short[] splitShorts(String s, String sep)
	{
		// Null or empty input gives null, not an empty array; parts are trimmed before parsing, so
		// "1, 2" works.
		if(s == null || s.length() == 0)
			return null;
		String[] p = split(s, sep);
		short[] r = new short[p.length];
		for(int i = 0; i < p.length; i++)
			r[i] = Short.parseShort(p[i].trim());
		return r;
	}

	/** 按 sep（及换行）分段，再按 font 把每段折成不超过 maxWidth 的行。 */
	static String[] splitLines(String text, String sep, int maxWidth)
	{
		if(text == null)
			return null;
		// The cache is checked before any work, and sep must be non-null because equals and
		// startsWith are called on it.
		if(text.equals(cachedText) && sep.equals(cachedSep) && maxWidth == cachedWidth)
			return cachedLines;
		Vector v = new Vector();
		StringBuffer line = new StringBuffer();
		int w = 0;
		for(int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			// A separator and '\n' both end the current line, so consecutive breaks give empty
			// lines; i then skips the rest of a multi-character separator.
			boolean brk = text.startsWith(sep, i);
			if(brk || ch == '\n')
			{
				v.addElement(line.toString());
				line.setLength(0);
				w = 0;
				if(brk)
					i += sep.length() - 1;
				continue;
			}
			if(ch == '\r')
				continue;
			int cw = font.charWidth(ch);
			// The line breaks before a character that would pass maxWidth, but never while the
			// line is empty, so a character wider than maxWidth still gets its own line.
			if(w > 0 && w + cw > maxWidth)
			{
				v.addElement(line.toString());
				line.setLength(0);
				w = 0;
			}
			line.append(ch);
			w += cw;
		}
		// The last line is always added, so empty text gives one empty string.
		v.addElement(line.toString());
		String[] r = new String[v.size()];
		v.copyInto(r);
		cachedText = text;
		cachedSep = sep;
		cachedWidth = maxWidth;
		return cachedLines = r;
	}

	static short[] append(short[] arr, int v)
	{
		// Returns a new array one element longer and treats a null array as empty; for example,
		// append(null, 5) gives {5}.
		short[] r = new short[arr == null ? 1 : arr.length + 1];
		if(arr != null)
			System.arraycopy(arr, 0, r, 0, arr.length);
		r[r.length - 1] = (short)v;
		return r;
	}

	static String[] append(String[] arr, String s)
	{
		String[] r = new String[arr == null ? 1 : arr.length + 1];
		if(arr != null)
			System.arraycopy(arr, 0, r, 0, arr.length);
		r[r.length - 1] = s;
		return r;
	}

	/** arr 中是否有 v。 */
	static boolean contains(byte[] arr, int v)
	{
		for(int i = 0; arr != null && i < arr.length; i++)
		{
			if(arr[i] == v)
				return true;
		}
		return false;
	}

	static boolean hasBit(int flags, int bit)
	{
		// Bits count from 0 at the least significant end; for example, flags 6 has bits 1 and 2
		// set.
		return (flags >> bit & 1) != 0;
	}

	/** 两个矩形 {x,y,w,h} 是否相交（含边界）。 */
	static boolean inRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Edges that only touch count as overlapping, because every comparison allows equality.
		return x2 <= x1 + w1 && x2 + w2 >= x1 && y2 <= y1 + h1 && y2 + h2 >= y1;
	}

	/** 画图片中按行排列的第 frame 格（格宽 cellW，格高 cellH）。 */
	static void drawFrame(Graphics g, Image img, int cellW, int cellH, int frame, int x, int y, int anchor)
	{
		if(img == null)
			return;
		// The column count comes from the image width; for example, width 64 and cell 16 give 4
		// columns, so frame 5 is column 1, row 1.
		int cols = img.getWidth() / cellW;
		g.drawRegion(img, frame % cols * cellW, frame / cols * cellH, cellW, cellH, 0, x, y, anchor);
	}

	/** 用数字图画十进制数；格 0-9 为数字，格 10 为负号。 */
	static void drawNumber(Graphics g, int value, int x, int y, Image digits, int digitW, int digitH, int anchor)
	{
		String s = String.valueOf(value);
		// The shift uses the character count times digitW, including any minus sign; RIGHT and
		// BOTTOM shift by the full width or height.
		if((anchor & Graphics.HCENTER) != 0)
			x -= s.length() * digitW / 2;
		else if((anchor & Graphics.RIGHT) != 0)
			x -= s.length() * digitW;
		if((anchor & Graphics.VCENTER) != 0)
			y -= digitH / 2;
		else if((anchor & Graphics.BOTTOM) != 0)
			y -= digitH;
		for(int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			// Each glyph is drawn with anchor 20 (TOP|LEFT), since the adjustment above has
			// already applied the caller's anchor.
			drawFrame(g, digits, digitW, digitH, ch == '-' ? 10 : ch - '0', x + i * digitW, y, 20);
		}
	}

	/** 十进制位数（负数多算一位负号）。 */
	static int digitCount(int value)
	{
		int n = value < 0 ? 2 : 1;
		// For example, -305 starts at 2, becomes 3 after -30, 4 after -3, and stops at 0; 0 itself
		// gives 1.
		while((value /= 10) != 0)
			n++;
		return n;
	}

	/** 描边字：四邻用 outline，中间用 color。 */
	static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outline, int anchor)
	{
		g.setFont(font);
		g.setColor(outline);
		// Four copies offset by one pixel in each direction form the outline, and the main colour
		// is then drawn on top.
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** 阴影字：右下 1 像素画 shadow，再画正文。 */
	static void drawShadowed(Graphics g, String s, int x, int y, int color, int shadow, int anchor)
	{
		g.setFont(font);
		g.setColor(shadow);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}
}
