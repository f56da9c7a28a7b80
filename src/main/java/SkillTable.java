/**
 * 装备界面第六行的心法表（/data/skilltable.txt），同伴的 skillTableId 为其 id。
 * 属性行 0..6 依次为 d, e, f, g, h, i, j。
 */
public final class SkillTable
{
	/** 全部条目，按表中顺序；类加载时读入 */
	static SkillTable[] a_5;

	static
	{
		String[][] rows = TextUtil.parseSection(TextUtil.readResource("/data/skilltable.txt"), "table:", "end", null, "\t");
		a_5 = new SkillTable[rows == null ? 0 : rows.length];
		for(int k = 0; k < a_5.length; k++)
		{
			String[] r = rows[k];
			SkillTable t = new SkillTable();
			t.id = Byte.parseByte(r[0]);
			t.a_7 = r[1];
			t.b_4 = Byte.parseByte(r[2]);
			t.role = Byte.parseByte(r[3]);
			short[] s = TextUtil.splitShorts(r[4], ",");
			t.d = s[0];
			t.e = s[1];
			t.f = s[2];
			t.g = s[3];
			t.h = s[4];
			t.i = s[5];
			t.j = s[6];
			t.b_3 = r[5];
			a_5[k] = t;
		}
	}

	private byte id;
	private byte role;
	String a_7;
	byte b_4;
	String b_3;
	short d, e, f, g, h, i, j;

	static short d(int id)
	{
		for(short k = 0; k < a_5.length; k++)
		{
			if(a_5[k].id == id)
			{
				return k;
			}
		}
		return -1;
	}

	/** 该角色可用的条目 id（角色 0 为通用），没有时为 null */
	static byte[] a(int roleId)
	{
		byte[] ids = new byte[a_5.length];
		int n = 0;
		for(int k = 0; k < a_5.length; k++)
		{
			if(a_5[k].role == 0 || a_5[k].role == roleId)
			{
				ids[n++] = a_5[k].id;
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
	static byte[] a(int roleId, int currentId)
	{
		byte[] ids = a(roleId);
		for(int k = 0; ids != null && k < ids.length; k++)
		{
			if(ids[k] == currentId)
			{
				System.arraycopy(ids, 0, ids, 1, k);
				ids[0] = (byte)currentId;
			}
		}
		return ids;
	}

	void a(TextBox box)
	{
		short[] v = { d, e, f, g, h, i, j };
		StringBuffer sb = new StringBuffer();
		for(int r = 0; r < 7; r++)
		{
			if(v[r] != 0)
			{
				sb.append(BattleUnit.statNames[r]).append(" +").append(v[r]).append("|");
			}
		}
		box.setText(sb.append(b_3).toString(), "|", 0);
		box.layout();
	}
}
