/**
 * 技能：静态表（/data/skill.txt）+ 同伴已有的技能（BattleUnit.skills 的元素）。
 */
public final class SkillData
{
	private static short[] ids;
	private static String[] names;
	/** [0] 类型（3 被动）[1] 是否重复动作 [2] 消耗类型 */
	private static byte[][] flags;
	/** 技能脚本名，/skill/<a_2>.txt */
	static String[] a_2;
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
		int n = rows == null ? 0 : rows.length;
		ids = new short[n];
		names = new String[n];
		flags = new byte[n][3];
		a_2 = new String[n];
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
			short[] f = TextUtil.splitShorts(r[2], ",");
			for(int k = 0; k < 3; k++)
			{
				flags[i][k] = (byte)f[k];
			}
			a_2[i] = r[3];
			maxLevels[i] = Byte.parseByte(r[4]);
			costs[i] = Short.parseShort(r[5]);
			books[i] = TextUtil.splitShorts(r[6], ",");
			targets[i] = Byte.parseByte(r[7]);
			values[i] = TextUtil.splitShorts(r[8], ",");
			texts[i] = r[9];
		}
	}

	int a_7;
	byte level;
	byte d_4;

	SkillData(int id, int level)
	{
		a_7 = id;
		this.level = (byte)level;
		short i = a((short)id);
		if(i >= 0)
		{
			d_4 = targets[i];
		}
	}

	static short a(short id)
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

	static byte[] a_4(int id)
	{
		short i = a((short)id);
		return i < 0 ? null : flags[i];
	}

	static String a_9(int id)
	{
		short i = a((short)id);
		return i < 0 ? null : names[i];
	}

	/** 第 kind 种数值在 level 级时的大小（0 级按 1 级算）；kind 1 为每次消耗 */
	static int a(BattleUnit unit, short id, int level, byte kind)
	{
		short[] v = values[a(id)];
		int k = 2 * (kind - 1);
		return v[k] + v[k + 1] * (Math.max(level, 1) - 1);
	}

	static void a(TextBox box, BattleUnit unit, short id)
	{
		box.setText(texts[a(id)], "|", 0);
		box.layout();
	}

	boolean a()
	{
		return level >= maxLevels[a((short)a_7)];
	}

	/** 升到下一级所需银两，-1 为不需要 */
	short b()
	{
		int c = costs[a((short)a_7)] * (level + 1);
		return (short)(c > 0 ? c : -1);
	}

	/** 升到下一级所需的技能书，-1 为不需要 */
	short a_5()
	{
		short[] bk = books[a((short)a_7)];
		for(int k = 0; k < bk.length; k++)
		{
			short i;
			if(bk[k] > 0 && (i = Item.indexOf(bk[k])) >= 0 && Item.params[i][3] == level + 1)
			{
				return bk[k];
			}
		}
		return -1;
	}

	boolean a_6(BattleUnit unit)
	{
		return !a() && BattleContext.money >= b() && (a_5() < 0 || Item.ownedCount(a_5()) > 0);
	}

	/** 升级：付银两、用掉技能书，等级加一 */
	boolean upgrade(BattleUnit unit)
	{
		if(!a_6(unit))
		{
			return false;
		}
		if(b() > 0)
		{
			BattleContext.money -= b();
		}
		if(a_5() >= 0)
		{
			Item.remove(a_5(), 1);
		}
		level++;
		return true;
	}
}
