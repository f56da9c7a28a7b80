/**
 * 装备界面第六行的心法表（/data/skilltable.txt），同伴的 skillTableId 为其 id。
 * 属性行 0..6 依次为 maxHp, maxMp, attack, defense, agility, accuracy, critical。
 */
public final class SkillTable
{
	/** 全部条目，按表中顺序；类加载时读入 */
	static SkillTable[] entries;

	static
	{
		// Parsed once at class load; a missing section gives an empty table rather than null.
		String[][] rows = TextUtil.parseSection(TextUtil.readResource("/data/skilltable.txt"), "table:", "end", null, "\t");
		entries = new SkillTable[rows == null ? 0 : rows.length];
		for(int k = 0; k < entries.length; k++)
		{
			String[] r = rows[k];
			SkillTable t = new SkillTable();
			t.id = Byte.parseByte(r[0]);
			t.name = r[1];
			t.level = Byte.parseByte(r[2]);
			t.role = Byte.parseByte(r[3]);
			// Column 4 must hold at least seven comma-separated stats, in the order listed above.
			short[] s = TextUtil.splitShorts(r[4], ",");
			t.maxHp = s[0];
			t.maxMp = s[1];
			t.attack = s[2];
			t.defense = s[3];
			t.agility = s[4];
			t.accuracy = s[5];
			t.critical = s[6];
			t.text = r[5];
			entries[k] = t;
		}
	}

	private byte id;
	private byte role;
	String name;
	byte level;
	String text;
	short maxHp, maxMp, attack, defense, agility, accuracy, critical;

	static short indexOf(int id)
	{
		for(short k = 0; k < entries.length; k++)
		{
			if(entries[k].id == id)
			{
				return k;
			}
		}
		return -1;
	}

	/** 该角色可用的条目 id（角色 0 为通用），没有时为 null */
	static byte[] idsForRole(int roleId)
	{
		// Sized for the worst case, then trimmed to the n matches by the copy below.
		byte[] ids = new byte[entries.length];
		int n = 0;
		for(int k = 0; k < entries.length; k++)
		{
			if(entries[k].role == 0 || entries[k].role == roleId)
			{
				ids[n++] = entries[k].id;
			}
		}
		if(n == 0)
		{
			return null;
		}
		byte[] r = new byte[n];
		System.arraycopy(ids, 0, r, 0, n);
		return r;
	}

	/** 同上，当前条目排在最前 */
	static byte[] idsForRole(int roleId, int currentId)
	{
		byte[] ids = idsForRole(roleId);
		for(int k = 0; ids != null && k < ids.length; k++)
		{
			if(ids[k] == currentId)
			{
				// Shifts the first k ids one slot right over the match and puts currentId in
				// front, keeping the rest in order; for example, [3,5,7] with current 7 becomes
				// [7,3,5].
				System.arraycopy(ids, 0, ids, 1, k);
				ids[0] = (byte)currentId;
			}
		}
		return ids;
	}

	void describe(TextBox box)
	{
		short[] v = { maxHp, maxMp, attack, defense, agility, accuracy, critical };
		StringBuffer sb = new StringBuffer();
		for(int r = 0; r < 7; r++)
		{
			// Only nonzero bonuses are listed, each as "name +value" ending in '|', which TextBox
			// turns into a line break before the free text.
			if(v[r] != 0)
			{
				sb.append(BattleUnit.statNames[r]).append(" +").append(v[r]).append("|");
			}
		}
		box.setText(sb.append(text).toString(), "|", 0);
		box.layout();
	}
}
