/**
 * 技能：静态表（/data/skill.txt）+ 同伴已有的技能（BattleUnit.skills 的元素）。
 */
public final class SkillData
{
	/**
	 * Parallel arrays indexed by row position in skill.txt; indexOf maps a skill id to that
	 * position.
	 */
	private static short[] ids;
	private static String[] names;
	/** [0] 类型（3 被动）[1] 是否重复动作 [2] 消耗类型 */
	private static byte[][] flags;
	/** 技能脚本名，/skill/<scriptNames>.txt */
	static String[] scriptNames;
	private static byte[] maxLevels;
	/** 每升一级所需银两 = 表值 * 目标等级，0 为不需要 */
	private static short[] costs;
	/** 技能书道具 id，对应书的 params[3] 为其教授的等级 */
	private static short[][] books;
	private static byte[] targets;
	/** 每种数值一对：基础值, 每级增加 */
	private static short[][] values;
	private static String[] texts;

	static
	{
		String[][] rows = TextUtil.parseSection(TextUtil.readResource("/data/skill.txt"), "skill:", "end", null, "\t");
		// A missing file or section leaves every table empty, so indexOf then returns -1 for every
		// id.
		int n = rows == null ? 0 : rows.length;
		ids = new short[n];
		names = new String[n];
		flags = new byte[n][3];
		scriptNames = new String[n];
		maxLevels = new byte[n];
		costs = new short[n];
		books = new short[n][];
		targets = new byte[n];
		values = new short[n][];
		texts = new String[n];
		for(int i = 0; i < n; i++)
		{
			String[] r = rows[i];
			ids[i] = Short.parseShort(r[0]);
			names[i] = r[1];
			// Column 2 must hold at least three comma-separated numbers, and each one is narrowed
			// to a byte.
			short[] f = TextUtil.splitShorts(r[2], ",");
			for(int k = 0; k < 3; k++)
			{
				flags[i][k] = (byte)f[k];
			}
			scriptNames[i] = r[3];
			maxLevels[i] = Byte.parseByte(r[4]);
			costs[i] = Short.parseShort(r[5]);
			books[i] = TextUtil.splitShorts(r[6], ",");
			targets[i] = Byte.parseByte(r[7]);
			values[i] = TextUtil.splitShorts(r[8], ",");
			texts[i] = r[9];
		}
	}

	int skillId;
	byte level;
	byte target;

	SkillData(int id, int level)
	{
		skillId = id;
		this.level = (byte)level;
		short i = indexOf((short)id);
		// An id that is not in the table leaves target at 0.
		if(i >= 0)
		{
			target = targets[i];
		}
	}

	static short indexOf(short id)
	{
		for(short i = 0; i < ids.length; i++)
		{
			if(ids[i] == id)
			{
				return i;
			}
		}
		return -1;
	}

	static byte[] flagsOf(int id)
	{
		short i = indexOf((short)id);
		return i < 0 ? null : flags[i];
	}

	static String nameOf(int id)
	{
		short i = indexOf((short)id);
		return i < 0 ? null : names[i];
	}

	/** 第 kind 种数值在 level 级时的大小（0 级按 1 级算）；kind 1 为每次消耗 */
	static int valueAt(BattleUnit unit, short id, int level, byte kind)
	{
		short[] v = values[indexOf(id)];
		int k = 2 * (kind - 1);
		// Values are stored as pairs, so kind 1 uses v[0] and v[1]. For example, the pair 10,5 at
		// level 3 gives 10 + 5*2 = 20, and level 0 gives 10, the same as level 1.
		return v[k] + v[k + 1] * (Math.max(level, 1) - 1);
	}

	static void describe(TextBox box, BattleUnit unit, short id)
	{
		box.setText(texts[indexOf(id)], "|", 0);
		box.layout();
	}

	boolean isMaxLevel()
	{
		return level >= maxLevels[indexOf((short)skillId)];
	}

	/** 升到下一级所需银两，-1 为不需要 */
	short upgradeCost()
	{
		// The cost grows with the target level: a table value of 50 at level 2 gives 50 * 3 = 150,
		// and a table value of 0 gives -1.
		int c = costs[indexOf((short)skillId)] * (level + 1);
		return (short)(c > 0 ? c : -1);
	}

	/** 升到下一级所需的技能书，-1 为不需要 */
	short upgradeBookId()
	{
		short[] bk = books[indexOf((short)skillId)];
		for(int k = 0; k < bk.length; k++)
		{
			short i;
			// A book counts only when its id is positive, it exists in the item table, and the
			// level it teaches equals the next level.
			if(bk[k] > 0 && (i = Item.indexOf(bk[k])) >= 0 && Item.params[i][3] == level + 1)
			{
				return bk[k];
			}
		}
		return -1;
	}

	boolean canUpgrade(BattleUnit unit)
	{
		// A cost of -1 makes the money check pass for any non-negative balance, so a free upgrade
		// is blocked only by max level or a missing book.
		return !isMaxLevel() && BattleContext.money >= upgradeCost() && (upgradeBookId() < 0 || Item.ownedCount(upgradeBookId()) > 0);
	}

	/** 升级：付银两、用掉技能书，等级加一 */
	boolean upgrade(BattleUnit unit)
	{
		if(!canUpgrade(unit))
		{
			return false;
		}
		// The helpers are evaluated again here; level is incremented last so that the cost and
		// book are still those for the current level.
		if(upgradeCost() > 0)
		{
			BattleContext.money -= upgradeCost();
		}
		if(upgradeBookId() >= 0)
		{
			Item.remove(upgradeBookId(), 1);
		}
		level++;
		return true;
	}
}
