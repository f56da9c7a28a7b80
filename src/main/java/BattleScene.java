/*
 * Plays skill step tables and draws unit bars. row() picks the step row for a tick, progress()
 * turns the tick into a 0..100 share of the last row's start tick, and poseUnit/drawEffect add
 * that share of the start-to-target distance to the row's dx/dy columns. poseUnit only sets the
 * unit's offsets and its shadowAnim sequence and frame. drawEffect positions and paints an effect
 * player itself. drawStatBar loads the shared bar image into statBarImage on first use, then draws
 * a clipped background, a clipped fill and the right-aligned "cur/max" digits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景的静态辅助：技能步骤表的查找与播放，单位的生命/内力条。
 * 步骤行：角色 {起始 tick, 序列, dx, dy}，特效 {起始 tick, 序列[, dx, dy]}；缺的列为 0。
 * 第 tick 步用 [0] <= tick 的最后一行(补齐的重复行与原行相同)；帧号随 tick 循环；
 * 位移按 tick / 末行 tick 的比例从起点移向目标。
 */
public final class BattleScene
{
	/**
	 * Shared by every bar. If the load fails it stays null, so each later call retries the load,
	 * skips the bar and draws only the numbers using the default height of 15.
	 */
	static Image statBarImage;   // 条图：帧 0 为底，1..4 为填充

	/** 第一个 [0] == key 的行号，无则 -1 */
	static short indexOf(short[][] table, short key)
	{
		// A null table yields -1 instead of throwing; with duplicate keys the earliest row wins.
		for(short i = 0; table != null && i < table.length; i++)
		{
			if(table[i][0] == key)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Scans every row and keeps the last one whose start tick is <= tick, so rows are expected in
	 * ascending start order. For example, with starts {0, 4, 9} and tick 6 it returns the row
	 * starting at 4. It returns null for null steps, a negative tick, or a tick before the first
	 * start.
	 */
	private static short[] row(short[][] steps, int tick)
	{
		short[] r = null;
		for(int i = 0; steps != null && tick >= 0 && i < steps.length; i++)
		{
			if(steps[i][0] <= tick)
			{
				r = steps[i];
			}
		}
		return r;
	}

	/**
	 * Missing trailing columns read as 0, so a two-column effect row has dx = dy = 0.
	 */
	private static int col(short[] row, int i)
	{
		return i < row.length ? row[i] : 0;
	}

	/** 进度百分比：tick 占末行 tick 的比例 */
	private static int progress(short[][] steps, int tick)
	{
		// max(1, ...) avoids dividing by zero when the last row starts at 0, and min caps the
		// result after the end. With a last start of 20, tick 5 gives 25 and tick 30 gives 100.
		return Math.min(100, tick * 100 / Math.max(1, steps[steps.length - 1][0]));
	}

	/**
	 * The frame cycles as tick mod frame count. A sequence with no frames keeps its frame, which
	 * avoids a modulo by zero.
	 */
	private static void pose(AnimationPlayer anim, int seq, int tick)
	{
		anim.setAnimIndex(seq);
		int n = anim.getFrameCount();
		if(n > 0)
		{
			anim.setFrame(tick % n);
		}
	}

	/** 把单位摆成第 tick 步的姿势(序列、帧与偏移 offsetX/offsetY)，不改变它的位置 */
	static void poseUnit(BattleUnit unit, short[][] steps, int tick, int x, int y, int targetX,
		int targetY)
	{
		short[] r = row(steps, tick);
		// With no row for this tick, the unit keeps its previous offsets and pose.
		if(r == null)
		{
			return;
		}
		int p = progress(steps, tick);
		// Example: x = 100, targetX = 160, p = 25 and row dx = 4 give offsetX = 4 + 60 * 25 / 100
		// = 19.
		unit.offsetX = (short)(col(r, 2) + (targetX - x) * p / 100);
		unit.offsetY = (short)(col(r, 3) + (targetY - y) * p / 100);
		// A unit drawn from its portrait image gets offsets only, because only the body animation
		// is posed.
		if(unit.shadowAnim != null)
		{
			pose(unit.shadowAnim, col(r, 1), tick);
		}
	}

	/** 画特效第 tick 步：从 (fromX, fromY) 向 (toX, toY) 移动；超过末行 tick 不画 */
	static void drawEffect(Graphics g, AnimationPlayer fx, short[][] steps, int tick, int fromX,
		int fromY, int toX, int toY, boolean mirrored)
	{
		short[] r = row(steps, tick);
		// Unlike poseUnit, which holds the last row's pose, an effect disappears once tick passes
		// the last row's start.
		if(r == null || tick > steps[steps.length - 1][0])
		{
			return;
		}
		int p = progress(steps, tick), dx = col(r, 2);
		// When the effect is mirrored, the row's dx is negated so the step offset flips with the
		// sprite. The from-to path is not flipped.
		fx.mirrored = mirrored;
		pose(fx, col(r, 1), tick);
		fx.setPosition(fromX + (toX - fromX) * p / 100 + (mirrored ? -dx : dx),
			fromY + (toY - fromY) * p / 100 + col(r, 3));
		fx.paint(g);
	}

	/**
	 * 单位的条(type 1 生命，2 内力)：底帧按 barW 裁剪，填充帧按比例裁剪；
	 * "当前/最大" 用数字图右对齐到 x + rowW(斜杠为第 11 格，数字图不足 12 格时画线)。
	 */
	static void drawStatBar(Graphics g, BattleUnit unit, int x, int y, Image digits, int digitW,
		int digitH, int type, int barW, int rowW)
	{
		if(statBarImage == null)
		{
			statBarImage = ImageLoader.load("/sys/240menust04.png", 0);
		}
		// Type 1 reads HP from stats[3]; every other type reads MP from stats[5].
		int cur = type == 1 ? unit.stats[3] : unit.stats[5];
		int max = type == 1 ? unit.maxHp() : unit.maxMp();
		int bh = 15;
		if(statBarImage != null)
		{
			// The bar image stacks five frames vertically, so each frame is a fifth of the image
			// height.
			bh = statBarImage.getHeight() / 5;
			// Example: cur 37, max 120, barW 80 give a fill of 37 * 80 / 120 = 24 pixels.
			int fill = cur * barW / max;
			// Any nonzero value shows at least one pixel of fill, even when the integer division
			// rounds it down to 0.
			if(fill == 0 && cur > 0)
			{
				fill = 1;
			}
			// clipRect only narrows the clip. The original clip is saved so it can be restored
			// before the fill clip, which would otherwise intersect the background clip.
			int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			g.clipRect(x, y, barW, bh);
			// Frame 0 is the background, cut to barW. Frame `type` is then the fill, cut to the
			// fill width.
			TextUtil.drawFrame(g, statBarImage, statBarImage.getWidth(), bh, 0, x, y, 20);
			g.setClip(cx, cy, cw, ch);
			g.clipRect(x, y, fill, bh);
			TextUtil.drawFrame(g, statBarImage, statBarImage.getWidth(), bh, type, x, y, 20);
			g.setClip(cx, cy, cw, ch);
		}
		// nx is the slash cell: max's digits plus one slash cell end at x + rowW. For example, max
		// 120, digitW 6 and rowW 70 give nx = x + 46, so max is drawn from x + 52 to x + 70.
		int nx = x + rowW - (TextUtil.digitCount(max) + 1) * digitW, ny = y + (bh - digitH) / 2;
		TextUtil.drawNumber(g, max, nx + digitW, ny, digits, digitW, digitH, 20);
		// The slash is frame 11, so the digit strip needs at least 12 cells of width.
		if(digits != null && digits.getWidth() >= 12 * digitW)
		{
			TextUtil.drawFrame(g, digits, digitW, digitH, 11, nx, ny, 20);
		}
		else
		{
			// 只有 0-9 的数字图：画一条斜线
			g.setColor(0xffffff);
			g.drawLine(nx + digitW - 2, ny, nx + 1, ny + digitH - 1);
		}
		// Anchor 24 is TOP|RIGHT, so the current value ends exactly where the slash cell begins.
		TextUtil.drawNumber(g, cur, nx, ny, digits, digitW, digitH, 24);
	}
}
