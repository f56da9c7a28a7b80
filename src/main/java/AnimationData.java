/*
 * Parses a text animation file into flat arrays and draws it. loadFile must succeed first: it
 * fills the per-frame piece arrays (eight shorts per piece: slot, sx, sy, w, h, dx, dy,
 * transform), the per-frame hit boxes and the sequences of frame indexes. It also sets the image
 * names and the directory. loadFrames then resolves the image directory, renames slots, scales
 * piece geometry in place, reorders sequences by name and optionally preloads images. slot loads
 * each image at most once, scaling and mirroring it, and both draw methods and getRects read a
 * sequence step through def.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 一个 .av 动画：图片槽、帧定义(图块与碰撞框)、序列。只读，可被多个 AnimationPlayer 共享。
 * .av 为 UTF-8 文本，每行一条记录，空格分隔；空行与 # 开头的行忽略：
 *   AV 1                                  文件头
 *   IMG 文件名                            图片槽 0,1,2...(相对图包目录，/ 开头为绝对路径)
 *   FRAME                                 开始帧定义 0,1,2...
 *   PART 槽 sx sy w h dx dy [变换0..7]    图块：图片区域画在原点+(dx,dy)
 *   BOX 类型 x y w h                      碰撞框(相对原点)，类型 1..127
 *   SEQ 名称 帧定义 帧定义 ...            序列 0,1,2...；每个 nextFrame 一步
 * 图包目录：pack 为 null 时为 "pics"；不以 / 开头时相对 .av 所在目录。
 */
public final class AnimationData
{
	/**
	 * Indexed by a piece's transform 0..7; mirrored drawing uses it to pick the replacement
	 * transform when no pre-mirrored image is used.
	 */
	private static final byte[] FLIP = {2, 3, 0, 1, 5, 4, 7, 6};

	/**
	 * Indexed [frame definition][box]; the five arrays are parallel, so box j of frame f is read
	 * from the same j in each.
	 */
	short[][] boxX, boxY, boxWidth, boxHeight;
	byte[][] boxTypes;

	private String dir, packDir;
	private String[] names, seqNames;
	private Image[] images, mirrors;
	/**
	 * Set before the load attempt, so a slot whose image fails to load stays null and is never
	 * retried.
	 */
	private boolean[] tried;
	/**
	 * Stays null unless loadFrames got a scales array; slot then resizes any image whose
	 * percentage is not 100.
	 */
	private int[] scale;
	/**
	 * parts[f] packs every piece of frame definition f in groups of eight; seqs[k] lists the frame
	 * definition index used at each step of sequence k.
	 */
	private short[][] parts, seqs;
	private short[] bounds = new short[4];
	private int cacheGroup;

	public boolean loadFile(String path)
	{
		try
		{
			String text = TextUtil.readResource(path);
			// Each FRAME line pushes two vectors, so frame f's pieces sit at index 2f and its
			// boxes at 2f + 1.
			Vector imgs = new Vector(), frames = new Vector(), sv = new Vector(), nv = new Vector();
			// PART or BOX before any FRAME hits a null vector; the exception is caught below and
			// the load returns false.
			Vector pv = null, bv = null;
			boolean head = false;
			for(int pos = 0; pos < text.length();)
			{
				int end = text.indexOf('\n', pos);
				if(end < 0)
				{
					end = text.length();
				}
				String[] t = tokens(text.substring(pos, end));
				pos = end + 1;
				// tokens never returns an empty token, so t[0].charAt(0) is safe once the line has
				// any token.
				if(t.length == 0 || t[0].charAt(0) == '#')
				{
					continue;
				}
				String k = t[0];
				// Only the first meaningful line is checked, and only its keyword; any tokens
				// after "AV" are ignored.
				if(!head)
				{
					if(!k.equals("AV"))
					{
						return false;
					}
					head = true;
				}
				else if(k.equals("IMG"))
				{
					imgs.addElement(t[1]);
				}
				else if(k.equals("FRAME"))
				{
					frames.addElement(pv = new Vector());
					frames.addElement(bv = new Vector());
				}
				else if(k.equals("PART"))
				{
					// A PART needs slot through dy (seven numbers); a missing transform is left as
					// 0.
					pv.addElement(nums(t, 1, 8, 7));
				}
				else if(k.equals("BOX"))
				{
					bv.addElement(nums(t, 1, 5, 5));
				}
				else if(k.equals("SEQ"))
				{
					nv.addElement(t[1]);
					// A SEQ may list no steps, which gives an empty sequence; a missing name makes
					// t[1] throw and the load fail.
					sv.addElement(nums(t, 2, t.length - 2, 0));
				}
				else
				{
					return false;
				}
			}
			if(!head)
			{
				return false;
			}
			int nf = frames.size() / 2, ni = imgs.size();
			short[][] p = new short[nf][];
			boxX = new short[nf][];
			boxY = new short[nf][];
			boxWidth = new short[nf][];
			boxHeight = new short[nf][];
			boxTypes = new byte[nf][];
			for(int f = 0; f < nf; f++)
			{
				pv = (Vector)frames.elementAt(2 * f);
				p[f] = new short[pv.size() * 8];
				for(int j = 0; j < pv.size(); j++)
				{
					short[] q = (short[])pv.elementAt(j);
					// Only the slot index and the transform range are checked here; draw skips
					// source regions that fall outside the image later.
					if(q[0] < 0 || q[0] >= ni || q[7] < 0 || q[7] > 7)
					{
						return false;
					}
					System.arraycopy(q, 0, p[f], j * 8, 8);
				}
				bv = (Vector)frames.elementAt(2 * f + 1);
				int nb = bv.size();
				boxX[f] = new short[nb];
				boxY[f] = new short[nb];
				boxWidth[f] = new short[nb];
				boxHeight[f] = new short[nb];
				boxTypes[f] = new byte[nb];
				for(int j = 0; j < nb; j++)
				{
					short[] q = (short[])bv.elementAt(j);
					boxTypes[f][j] = (byte)q[0];
					boxX[f][j] = q[1];
					boxY[f][j] = q[2];
					boxWidth[f][j] = q[3];
					boxHeight[f][j] = q[4];
				}
			}
			short[][] s = new short[sv.size()][];
			sv.copyInto(s);
			for(int i = 0; i < s.length; i++)
			{
				for(int j = 0; j < s[i].length; j++)
				{
					// Every sequence step must name an existing frame definition, so def can index
					// parts and boxes without further checks.
					if(s[i][j] < 0 || s[i][j] >= nf)
					{
						return false;
					}
				}
			}
			// names, images, parts and seqs are assigned only after every check above has passed.
			names = new String[ni];
			imgs.copyInto(names);
			seqNames = new String[nv.size()];
			nv.copyInto(seqNames);
			images = new Image[ni];
			tried = new boolean[ni];
			parts = p;
			seqs = s;
			// Keeps the trailing slash, for example "/anim/hero.av" gives "/anim/"; a path without
			// '/' gives "".
			dir = path.substring(0, path.lastIndexOf('/') + 1);
			// This default matches what loadFrames computes for a null pack.
			packDir = dir + "pics/";
			computeBounds();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/** 按空白切分一行 */
	private static String[] tokens(String s)
	{
		Vector v = new Vector();
		// Any character at or below a space counts as a separator, so tabs and a trailing '\r'
		// from CRLF lines are dropped.
		for(int i = 0, n = s.length(); i < n;)
		{
			while(i < n && s.charAt(i) <= ' ')
			{
				i++;
			}
			int start = i;
			while(i < n && s.charAt(i) > ' ')
			{
				i++;
			}
			if(i > start)
			{
				v.addElement(s.substring(start, i));
			}
		}
		String[] t = new String[v.size()];
		v.copyInto(t);
		return t;
	}

	/** 从 t[from] 起读 n 个整数(至少 need 个，其余为 0) */
	private static short[] nums(String[] t, int from, int n, int need)
	{
		// Too few tokens throws, and so does a non-numeric token in parseInt; loadFile catches
		// both as a failed load.
		if(t.length < from + need)
		{
			throw new IllegalArgumentException();
		}
		// Example: "PART 0 1 2 3 4 5 6" read with from=1, n=8, need=7 gives {0,1,2,3,4,5,6,0};
		// values are cast to short.
		short[] r = new short[n];
		for(int i = 0; i < n && from + i < t.length; i++)
		{
			r[i] = (short)Integer.parseInt(t[from + i]);
		}
		return r;
	}

	/**
	 * imgNames[i] 替换槽 i 的文件名，imgPackIndex[i] >= 0 时用图包内的 "<序号>.png"；
	 * animNames 按名称重排序列(无此名为空序列)；scales[i] 为槽 i 的缩放百分比；
	 * mirrored 且 Settings.mirrorMode > 0 时预先生成镜像图；lazy 时图片推迟到绘制时再读，
	 * 否则立即读入全部序列(onlySequence >= 0 时只读该序列)用到的图片。
	 */
	public void loadFrames(String pack, String[] imgNames, String[] animNames,
		int[] imgPackIndex, int[] scales, int onlySequence, boolean mirrored,
		boolean lazy, int cacheGroup)
	{
		this.cacheGroup = cacheGroup;
		// Example: with dir "/anim/", a null pack gives "/anim/pics/", "big" gives "/anim/big/",
		// and "/x" gives "/x/".
		String p = pack == null ? "pics" : pack;
		if(!p.startsWith("/"))
		{
			p = dir + p;
		}
		packDir = p.endsWith("/") ? p : p + "/";
		for(int i = 0; i < names.length; i++)
		{
			if(imgNames != null && i < imgNames.length && imgNames[i] != null)
			{
				names[i] = imgNames[i];
			}
			// Applied after imgNames, so a pack index overrides an explicit name for the same
			// slot.
			if(imgPackIndex != null && i < imgPackIndex.length && imgPackIndex[i] >= 0)
			{
				names[i] = imgPackIndex[i] + ".png";
			}
		}
		if(scales != null)
		{
			scale = new int[names.length];
			for(int i = 0; i < scale.length; i++)
			{
				// Missing or non-positive percentages mean 100, which leaves that slot unscaled.
				scale[i] = i < scales.length && scales[i] > 0 ? scales[i] : 100;
			}
			for(int f = 0; f < parts.length; f++)
			{
				for(int j = 0; j < parts[f].length; j += 8)
				{
					for(int c = 1; c < 7; c++)
					{
						// Scales sx, sy, w, h, dx and dy of each piece in place by its slot's
						// percentage, for example sx 40 at 50% becomes 20. A second call with
						// scales scales the already scaled values again.
						parts[f][j + c] = (short)(parts[f][j + c] * scale[parts[f][j]] / 100);
					}
				}
			}
			// Piece geometry has changed, so the outer rectangle is rebuilt.
			computeBounds();
		}
		if(animNames != null)
		{
			short[][] s = new short[animNames.length][];
			for(int k = 0; k < s.length; k++)
			{
				s[k] = new short[0];
				// Scans from the end so that, with duplicate names, the lowest index wins; a name
				// not found keeps the empty sequence.
				for(int j = seqs.length - 1; j >= 0; j--)
				{
					if(animNames[k].equals(seqNames[j]))
					{
						s[k] = seqs[j];
					}
				}
			}
			seqs = s;
			// From here on, sequence numbers follow the order of animNames.
			seqNames = animNames;
		}
		if(mirrored && Settings.mirrorMode > 0)
		{
			// The array is only allocated here; slot fills an entry when it loads that slot's
			// image.
			mirrors = new Image[names.length];
		}
		// When not lazy, touches every slot used by the chosen sequences, so loading happens now
		// and not during drawing.
		for(int k = 0; !lazy && k < seqs.length; k++)
		{
			if(onlySequence < 0 || onlySequence == k)
			{
				for(int j = 0; j < seqs[k].length; j++)
				{
					short[] q = parts[seqs[k][j]];
					for(int i = 0; i < q.length; i += 8)
					{
						slot(q[i]);
					}
				}
			}
		}
	}

	/** 槽 i 的图片，首次使用时读入(按缩放与镜像设置处理) */
	private Image slot(int i)
	{
		if(!tried[i])
		{
			tried[i] = true;
			Image img = ImageLoader.load(names[i].startsWith("/") ? names[i]
				: packDir + names[i], cacheGroup);
			if(img != null && scale != null && scale[i] != 100)
			{
				int w = img.getWidth(), h = img.getHeight();
				// Nearest-neighbour resize; Math.max keeps each side at least 1 pixel. Example:
				// 100 px wide at 50% gives 50 columns, each reading source column x*100/50 = 2x.
				int nw = Math.max(1, w * scale[i] / 100), nh = Math.max(1, h * scale[i] / 100);
				int[] src = new int[w * h], dst = new int[nw * nh];
				img.getRGB(src, 0, w, 0, 0, w, h);
				for(int y = 0; y < nh; y++)
				{
					for(int x = 0; x < nw; x++)
					{
						dst[y * nw + x] = src[(y * h / nh) * w + x * w / nw];
					}
				}
				// Created with alpha processing on, so transparent pixels stay transparent after
				// scaling.
				img = Image.createRGBImage(dst, nw, nh, true);
			}
			images[i] = img;
			if(img != null && mirrors != null)
			{
				// The mirrored copy is built from the scaled image, so the two always have the
				// same size.
				mirrors[i] = Image.createImage(img, 0, 0, img.getWidth(),
					img.getHeight(), Sprite.TRANS_MIRROR);
			}
		}
		return images[i];
	}

	private void computeBounds()
	{
		// Union of all piece rectangles placed at (dx, dy). Transforms 4..7 swap width and height,
		// which is why rot is tested.
		int x0 = Integer.MAX_VALUE, y0 = x0, x1 = Integer.MIN_VALUE, y1 = x1;
		for(int f = 0; f < parts.length; f++)
		{
			short[] q = parts[f];
			for(int j = 0; j < q.length; j += 8)
			{
				boolean rot = q[j + 7] >= 4;
				x0 = Math.min(x0, q[j + 5]);
				y0 = Math.min(y0, q[j + 6]);
				x1 = Math.max(x1, q[j + 5] + (rot ? q[j + 4] : q[j + 3]));
				y1 = Math.max(y1, q[j + 6] + (rot ? q[j + 3] : q[j + 4]));
			}
		}
		// With no pieces the bounds are {0,0,0,0}. Example: a single piece with dx -10, dy -20, w
		// 30, h 40, transform 0 gives {-10,-20,30,40}.
		bounds = x0 > x1 ? new short[4]
			: new short[]{(short)x0, (short)y0, (short)(x1 - x0), (short)(y1 - y0)};
	}

	public void setCacheGroup(int cacheGroup)
	{
		this.cacheGroup = cacheGroup;
	}

	public int getSequenceCount()
	{
		return seqs == null ? 0 : seqs.length;
	}

	public int getFrameCount(int seq)
	{
		return seqs != null && seq >= 0 && seq < seqs.length ? seqs[seq].length : 0;
	}

	/** 序列 seq 第 frame 步对应的帧定义，越界为 -1 */
	private int def(int seq, int frame)
	{
		return frame >= 0 && frame < getFrameCount(seq) ? seqs[seq][frame] : -1;
	}

	/** 该步帧定义中类型为 rectType(0 为全部)的框，每个 {x, y, w, h}；无则 null */
	public short[] getRects(int seq, int frame, int x, int y, int rectType, boolean mirrored)
	{
		int f = def(seq, frame), n = 0;
		if(f < 0)
		{
			return null;
		}
		// Sized for every box in the frame, then cut down to the n values actually filled.
		short[] r = new short[boxX[f].length * 4];
		for(int j = 0; j < boxX[f].length; j++)
		{
			if(rectType == 0 || rectType == boxTypes[f][j])
			{
				// Mirroring reflects the box about the origin x. Example: x 100, box x 5, width 10
				// gives 85, so it spans 85..95 instead of 105..115.
				r[n++] = (short)(mirrored ? x - boxX[f][j] - boxWidth[f][j] : x + boxX[f][j]);
				r[n++] = (short)(y + boxY[f][j]);
				r[n++] = boxWidth[f][j];
				r[n++] = boxHeight[f][j];
			}
		}
		if(n == 0)
		{
			return null;
		}
		short[] out = new short[n];
		System.arraycopy(r, 0, out, 0, n);
		return out;
	}

	/** 所有图块的外接矩形 {x, y, w, h}(相对原点) */
	public short[] getBounds()
	{
		return bounds;
	}

	public void draw(Graphics g, int seq, int frame, int x, int y, boolean mirrored)
	{
		int f = def(seq, frame);
		if(f < 0)
		{
			return;
		}
		short[] q = parts[f];
		for(int j = 0; j < q.length; j += 8)
		{
			int i = q[j];
			Image img = slot(i);
			int sx = q[j + 1], sy = q[j + 2], w = q[j + 3], h = q[j + 4];
			int dx = q[j + 5], t = q[j + 7];
			// Skips a piece whose image failed to load or whose source region lies outside it, so
			// drawRegion is never asked to read outside the image.
			if(img == null || sx < 0 || sy < 0 || sx + w > img.getWidth()
				|| sy + h > img.getHeight())
			{
				continue;
			}
			if(mirrored)
			{
				// Reflects the piece about the origin using its drawn width, which is h for
				// transforms 4..7.
				dx = -dx - (t >= 4 ? h : w);
				// Only untransformed pieces use the pre-mirrored image, whose source x must be
				// reflected too. Example: image width 64, sx 10, w 20 gives sx 34.
				if(t == 0 && mirrors != null && mirrors[i] != null)
				{
					sx = img.getWidth() - sx - w;
					img = mirrors[i];
				}
				else
				{
					t = FLIP[t];
				}
			}
			// Anchor 20 is TOP|LEFT, so (x + dx, y + dy) is the piece's top-left corner.
			g.drawRegion(img, sx, sy, w, h, t, x + dx, y + q[j + 6], 20);
		}
	}

	/**
	 * 不镜像绘制。useActual 为 false 时 (x, y) 是动画外接矩形的左上角；
	 * modifyClip 时绘制期间把裁剪限制在外接矩形内。
	 */
	public void draw(Graphics g, int seq, int frame, int x, int y, boolean useActual,
		boolean modifyClip)
	{
		if(!useActual)
		{
			// Shifts the origin so that the top-left of bounds lands on the given (x, y).
			x -= bounds[0];
			y -= bounds[1];
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		if(modifyClip)
		{
			// The clip is intersected with the bounds rectangle placed at the origin, so pieces
			// cannot draw outside it.
			g.clipRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
		}
		draw(g, seq, frame, x, y, false);
		// Restores the caller's clip whether or not it was narrowed.
		g.setClip(cx, cy, cw, ch);
	}
}
