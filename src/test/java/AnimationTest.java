/*
 * Checks animation playback rules against real .av files and the strip dissolve against real
 * battle units, by painting into 240x320 off-screen images and probing single pixels. r1() and
 * unit() boot the emulator once and give a positioned player or unit. draw() renders one
 * SegmentedSprite frame and sorts each 3-pixel strip by comparing it with images of the same
 * source shifted left and right. dissolve() keeps updating and drawing until every strip has gone,
 * and checks each step.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** 动画规则(真实 .av)与分条消散(真实 BattleUnit) */
public class AnimationTest extends EmuTestBase
{
	/**
	 * Every image here is this size, so px() and at() index pixels as y * W + x.
	 */
	static final int W = 240, H = 320;

	static int[] px(Image i)
	{
		int[] p = new int[W * H];
		i.getRGB(p, 0, W, 0, 0, W, H);
		return p;
	}

	/**
	 * Reads the whole image for each probe. A new mutable image is filled with opaque white, which
	 * getRGB returns as -1, so -1 means nothing was drawn there.
	 */
	static int at(Image i, int x, int y)
	{
		return px(i)[y * W + x];
	}

	/**
	 * Sequence 1 of r1 is the attack whose arm the later pixel probes look for; the player is
	 * anchored at (100, 200).
	 */
	static AnimationPlayer r1() throws Exception
	{
		boot();
		AnimationPlayer p = new AnimationPlayer();
		assertTrue(p.load("/role/r1.av", 0));
		p.setPosition(100, 200);
		p.setAnimIndex(1);
		return p;
	}

	/**
	 * newGame runs only when no roles exist yet, so units carry over between tests in the same
	 * JVM; setState(0) resets whatever an earlier test left.
	 */
	static BattleUnit unit(int i, int x, int y) throws Exception
	{
		boot();
		if(BattleContext.roles == null)
			main.newGame();
		BattleUnit u = BattleContext.roles[i];
		u.setState(0);
		u.setPosition(x, y);
		return u;
	}

	@Test
	public void unitPlaysItsSequences() throws Exception
	{
		BattleUnit u = unit(0, 100, 200);
		u.setState(1);
		for(int i = 0; i < 5; i++)
		{
			Image im = Image.createImage(W, H);
			u.paint(im.getGraphics());
			assertTrue(at(im, 113, 170) != -1); // 攻击帧的手臂
			u.shadowAnim.nextFrame(true);
		}
		u.setState(0);
		Image im = Image.createImage(W, H);
		u.paint(im.getGraphics());
		// Back in state 0, the arm pixel is blank while the body at (100, 170) is still drawn.
		assertEquals(-1, at(im, 113, 170));
		assertTrue(at(im, 100, 170) != -1);
	}

	@Test
	public void frameAndSequenceClamping() throws Exception
	{
		boot();
		AnimationPlayer p = new AnimationPlayer();
		p.load("/movie/movie.av", "/movie/pics", 0); // 序列 0 有 30 帧，序列 1 有 1 帧
		p.setFrame(29);
		// 30 is past the last frame, so it is ignored and the frame stays 29.
		p.setFrame(30);
		assertEquals(29, p.getFrame());
		p.nextFrame(false);
		assertEquals(29, p.getFrame());
		// Trace: nextFrame(false) held at 29; nextFrame(true) wraps to 0; the following
		// nextFrame(false) steps to 1.
		p.nextFrame(true);
		p.nextFrame(false);
		assertEquals(1, p.getFrame());
		p.setFrame(29);
		// Indices 2 and -1 are out of range and change neither the sequence nor the frame; a valid
		// switch resets the frame to 0.
		p.setAnimIndex(2);
		p.setAnimIndex(-1);
		assertEquals(0, p.getAnimIndex());
		assertEquals(29, p.getFrame());
		p.setAnimIndex(1);
		assertEquals(1, p.getAnimIndex());
		assertEquals(0, p.getFrame());
	}

	@Test
	public void boxesAndBounds() throws Exception
	{
		AnimationPlayer p = r1();
		p.setFrame(1); // 帧定义 3
		short[] body = { 92, 152, 16, 48 };
		// 碰撞框只读框组 0(帧定义 0)
		assertArrayEquals(body, p.getCollisionBoxes(1, 0));
		assertArrayEquals(body, p.getCollisionBoxes(1, 1));
		assertNull(p.getCollisionBoxes(1, 2));
		assertArrayEquals(new short[] { 96, 152, 16, 48, 112, 168, 8, 4 }, p.getFrameRects(0));
		assertNull(p.getFrameRects(3));
		assertArrayEquals(new short[] { -16, -49, 36, 52 }, p.getBounds());
		p.mirrored = true;
		// Mirroring leaves collision boxes alone but flips frame rects about posX: 112..120
		// becomes 200 - 120 = 80. Bounds flip as well: -(-16 + 36) = -20.
		assertArrayEquals(body, p.getCollisionBoxes(1, 1));
		assertArrayEquals(new short[] { 80, 168, 8, 4 }, p.getFrameRects(2));
		assertArrayEquals(new short[] { -20, -49, 36, 52 }, p.getBounds());
		p.mirrored = false;
		assertEquals(-16, p.getBounds()[0]);
	}

	@Test
	public void paintAtMirrorAndDebugBoxes() throws Exception
	{
		AnimationPlayer p = r1(); // 攻击第 0 帧：手臂在 +8..15, -32..-29
		Image im = Image.createImage(W, H);
		Graphics g = im.getGraphics();
		// paintAt uses the given point, not setPosition: the arm lands at 58..65, 68..71, and
		// nothing appears near (100, 200). Mirrored at 150, the arm moves to 135..142.
		p.paintAt(g, 50, 100);
		assertTrue(at(im, 60, 70) != -1);
		assertEquals(-1, at(im, 110, 170));
		p.mirrored = true;
		p.paintAt(g, 150, 100);
		assertTrue(at(im, 140, 70) != -1);
		assertEquals(-1, at(im, 160, 70));
		// Debug boxes use the stored position and the mirror flag: red inside the body box
		// 92..108, blue inside the mirrored rect 80..88, 168..172.
		p.drawDebugBoxes(g);
		assertEquals(0xffff0000, at(im, 92, 160));
		assertEquals(0xff0000ff, at(im, 84, 170));
	}

	@Test
	public void arrayLoadsGoThroughLoadFrames() throws Exception
	{
		boot();
		ImageLoader.clear();
		AnimationPlayer p = new AnimationPlayer();
		assertTrue(p.load("/role/r1.av", "pics", null, new String[] { "attack", "run" }, 1));
		assertNotNull(p.getFrameRects(2));
		p.setFrame(2);
		p.setAnimIndex(1); // 无此名：空序列，帧不变
		assertEquals(2, p.getFrame());
		assertNull(p.getFrameRects(0));
		// 图片记在第 1 组，随该组释放
		Image a = ImageLoader.load("/role/pics/r1b.png", 1);
		ImageLoader.clear(1);
		assertNotSame(a, ImageLoader.load("/role/pics/r1b.png", 1));
		// A missing .av makes load return false.
		assertFalse(p.load("/role/none.av", null, null, null, null, new int[] { 50 }, 0));
		assertTrue(p.load("/role/r1.av", "pics", null, null, null, new int[] { 50, 50, 50 }, 0));
		assertArrayEquals(new short[] { -8, -24, 18, 26 }, p.getBounds());
		p.setPosition(100, 200);
		Image im = Image.createImage(W, H);
		p.paint(im.getGraphics());
		assertTrue(at(im, 100, 185) != -1);
		assertEquals(-1, at(im, 100, 170));
	}

	/**
	 * Draws the reference image the same way the dissolve draws the unit: a picture anchored at
	 * bottom centre, or an animation through paintAt.
	 */
	static Image pic(Object o, int x, int y)
	{
		Image i = Image.createImage(W, H);
		if(o instanceof Image)
			i.getGraphics().drawImage((Image)o, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		else
			((AnimationPlayer)o).paintAt(i.getGraphics(), x, y);
		return i;
	}

	/**
	 * 画 s 一次；窗口外须空白。每条 3 像素带：0 已消失，1 等于左移图 l，2 等于右移图 r，
	 * 3 参考图此处也空白。
	 */
	static int[] draw(SegmentedSprite s, Image l, Image r, int x0, int y0, int w, int n)
	{
		Image im = Image.createImage(W, H);
		Graphics g = im.getGraphics();
		g.setClip(1, 2, 237, 316);
		s.draw(g);
		// draw must restore the caller's clip exactly.
		assertEquals("1 2 237 316", g.getClipX() + " " + g.getClipY() + " " + g.getClipWidth() + " " + g.getClipHeight());
		int[] o = px(im), a = px(l), b = px(r), m = new int[n];
		for(int k = 0; k < o.length; k++)
		{
			// Pixels outside the unit's box must stay blank. Inside it, bits are ORed per strip: 1
			// drawn, 2 differs from l, 4 differs from r, 8 a reference is not blank.
			int x = k % W - x0, y = k / W - y0;
			if(x < 0 || x >= w || y < 0 || y >= 3 * n)
				assertEquals(-1, o[k]);
			else
				m[y / 3] |= (o[k] != -1 ? 1 : 0) | (o[k] != a[k] ? 2 : 0) | (o[k] != b[k] ? 4 : 0)
					| (a[k] != -1 || b[k] != -1 ? 8 : 0);
		}
		for(int i = 0; i < n; i++)
		{
			// 7 would mean a drawn strip differing somewhere from both shifted images, i.e. a
			// strip matching neither side.
			assertTrue((m[i] & 7) != 7);
			// Example: m = 1|4 (drawn and matching l) maps to 1; m = 8 (blank where a reference is
			// not) maps to 0.
			m[i] = (m[i] & 1) == 0 ? ((m[i] & 8) == 0 ? 3 : 0) : (m[i] & 2) == 0 ? 1 : 2;
		}
		return m;
	}

	/** 位移 6：先所有条可见且两侧都有，之后每条留在原侧或消失，直到全部消失 */
	static void dissolve(BattleUnit u, boolean left, Object src, int x, int y)
	{
		SegmentedSprite s = new SegmentedSprite(u, left);
		s.update();
		Image l = pic(src, x - 6, y), r = pic(src, x + 6, y);
		int[] last = null;
		for(int t = 0; t < 300; t++)
		{
			// The window starts at (x - width/2, y - height) because units are anchored at bottom
			// centre, and holds height/3 strips.
			int[] v = draw(s, l, r, x - u.width / 2, y - u.height, u.width, u.height / 3);
			int live = 0, seen = 0;
			for(int i = 0; i < v.length; i++)
			{
				assertTrue(last == null ? v[i] != 0 : v[i] == last[i] || v[i] == 0);
				seen |= 1 << v[i];
				live += v[i] == 1 || v[i] == 2 ? 1 : 0;
			}
			if(last == null)
				assertEquals(6, seen & 6);
			if(live == 0)
				return;
			last = v;
		}
		// Not all strips vanished within 300 updates.
		fail();
	}

	@Test
	public void unitDissolvesInStrips() throws Exception
	{
		BattleUnit u = unit(0, 120, 200);
		dissolve(u, false, u.shadowAnim, 120, 200);
		// 宽 36：位移 12 时还在画，到 18 时结束
		Image l = pic(u.shadowAnim, 108, 200), r = pic(u.shadowAnim, 132, 200);
		for(int n = 2; n < 4; n++)
		{
			SegmentedSprite s = new SegmentedSprite(u, false);
			for(int i = 0; i < n; i++)
				s.update();
			// The window is x 102 = 120 - 18, y 148, 17 strips; strip 1 still matches a 12-shifted
			// image after two updates, not after three.
			assertEquals(n == 2, draw(s, l, r, 102, 148, 36, 17)[1] != 0);
		}
	}

	@Test
	public void leftActorAndPictureDissolve() throws Exception
	{
		BattleUnit u = unit(0, 180, 300);
		u.effectSprite = new AnimationPlayer();
		u.effectSprite.load("/role/r2.av", 0);
		// With left set, the dissolve draws the effect sprite at leftPosX/leftPosY rather than at
		// the unit's own position.
		u.leftPosX = 60;
		u.leftPosY = 150;
		dissolve(u, true, u.effectSprite, 60, 150);
		BattleUnit v = BattleContext.roles[1];
		v.animPath = "/role/none.av"; // 没有动画时画头像
		v = unit(1, 120, 300);
		dissolve(v, false, v.image, 120, 300);
	}
}
