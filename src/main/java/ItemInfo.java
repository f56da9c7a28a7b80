/**
 * 火门（/data/gate.txt）：同伴的 fireGates 元素，按格子顺序。
 * 最后一重开启前只能开启第一个未开的火门，之后可自由升级所有火门。
 */
public final class ItemInfo
{
	/**
	 * The gate rows are parsed once and shared by every role.
	 */
	private static String[][] rows;

	/** 等级，0 为未开启 */
	byte currentLevel;
	String name;
	/** 升到下一级所需材料 {道具 id, 数量}，满级时长度为 0 */
	short[][] upgradeMaterials;
	private byte max;
	/** 每级材料（数量乘以目标等级） */
	private short[] materials;
	/** 每级加成，属性行 0..6 */
	private short[] bonus;
	private String text;

	/** 该角色的全部火门，没有时为 null */
	static ItemInfo[] create(int roleId)
	{
		if(rows == null)
		{
			rows = TextUtil.parseSection(TextUtil.readResource("/data/gate.txt"), "gate:", "end", null, "\t");
		}
		ItemInfo[] gates = null;
		for(int k = 0; rows != null && k < rows.length; k++)
		{
			String[] r = rows[k];
			// Row columns are role id, 1-based gate position n, name, max level, material pairs,
			// seven bonuses, text.
			if(Integer.parseInt(r[0]) == roleId)
			{
				int n = Integer.parseInt(r[1]);
				// The array grows to the largest position seen so far, and each row fills position
				// n - 1.
				if(gates == null || gates.length < n)
				{
					ItemInfo[] g = new ItemInfo[n];
					if(gates != null)
					{
						System.arraycopy(gates, 0, g, 0, gates.length);
					}
					gates = g;
				}
				ItemInfo t = new ItemInfo();
				t.name = r[2];
				t.max = Byte.parseByte(r[3]);
				t.materials = TextUtil.splitShorts(r[4], ",");
				t.bonus = TextUtil.splitShorts(r[5], ",");
				t.text = r[6];
				// Level 0 precomputes the materials needed to open the gate.
				t.setLevel(0);
				gates[n - 1] = t;
			}
		}
		return gates;
	}

	/** 设定等级并算出下一级材料（读档也用） */
	void setLevel(int level)
	{
		currentLevel = (byte)level;
		// materials is a flat list of {item id, count} pairs, and each count is multiplied by the
		// next level. For example, {501, 2, 502, 1} at level 2 gives {{501, 6}, {502, 3}}. At max
		// level the array is empty.
		upgradeMaterials = new short[currentLevel < max ? materials.length / 2 : 0][];
		for(int k = 0; k < upgradeMaterials.length; k++)
		{
			upgradeMaterials[k] = new short[] { materials[2 * k], (short)(materials[2 * k + 1] * (currentLevel + 1)) };
		}
	}

	/** 本火门在属性行 row 上的加成 */
	int bonus(int row)
	{
		// The bonus grows linearly with level and is 0 while the gate is unopened.
		return bonus[row] * currentLevel;
	}

	private static void appendBonus(StringBuffer sb, ItemInfo gate, int level)
	{
		for(int r = 0; r < 7; r++)
		{
			if(gate.bonus[r] != 0)
			{
				sb.append("|").append(BattleUnit.statNames[r]).append(" +").append(gate.bonus[r] * level);
			}
		}
	}

	static void describe(TextBox box, ItemInfo gate)
	{
		StringBuffer sb = new StringBuffer(gate.name);
		if(gate.currentLevel > 0)
		{
			sb.append(" 第").append(gate.currentLevel).append("重");
			appendBonus(sb, gate, gate.currentLevel);
		}
		else
		{
			sb.append(" 未开启");
		}
		// Shows the next level's total bonus, unless the gate is already at max level.
		if(gate.currentLevel < gate.max)
		{
			sb.append("|下一重：");
			appendBonus(sb, gate, gate.currentLevel + 1);
		}
		else
		{
			sb.append("|已达最高重");
		}
		box.setText(sb.append("|").append(gate.text).toString(), "|", 0);
		box.layout();
	}

	/** 升级确认框：每种材料一行 “名称 拥有/需要” */
	void describeUpgrade(TextBox box, BattleUnit unit)
	{
		StringBuffer sb = new StringBuffer();
		for(int k = 0; k < upgradeMaterials.length; k++)
		{
			if(k > 0)
			{
				sb.append("|");
			}
			// Every material id must exist in the item table, because names is indexed with the
			// lookup result unchecked.
			short i = Item.indexOf(upgradeMaterials[k][0]);
			sb.append(Item.names[i]).append(" ").append(Item.ownedCount(upgradeMaterials[k][0])).append("/").append(upgradeMaterials[k][1]);
		}
		box.setText(sb.toString(), "|", 0xffffff);
		box.layout();
	}

	/** 能否升级第 index 个火门 */
	static boolean canUpgrade(BattleUnit unit, short index)
	{
		ItemInfo[] gates = unit.fireGates;
		if(gates == null || index < 0 || index >= gates.length || gates[index].currentLevel >= gates[index].max)
		{
			return false;
		}
		// Until the last gate is open, only the first unopened gate may be upgraded. For example,
		// with levels {1, 1, 0, 0}, only index 2 qualifies.
		if(gates[gates.length - 1].currentLevel <= 0)
		{
			int k = 0;
			// This loop stops in bounds because the last gate is known to be at level 0.
			while(gates[k].currentLevel > 0)
			{
				k++;
			}
			if(k != index)
			{
				return false;
			}
		}
		// Every material must be owned in at least the required count.
		for(int k = 0; k < gates[index].upgradeMaterials.length; k++)
		{
			if(Item.ownedCount(gates[index].upgradeMaterials[k][0]) < gates[index].upgradeMaterials[k][1])
			{
				return false;
			}
		}
		return true;
	}

	/** 升级：用掉材料，等级加一 */
	static boolean upgrade(BattleUnit unit, int index)
	{
		// The check is repeated here, so materials are removed only when the upgrade is allowed.
		if(!canUpgrade(unit, (short)index))
		{
			return false;
		}
		ItemInfo t = unit.fireGates[index];
		for(int k = 0; k < t.upgradeMaterials.length; k++)
		{
			Item.remove(t.upgradeMaterials[k][0], t.upgradeMaterials[k][1]);
		}
		// setLevel also recomputes the materials for the following level.
		t.setLevel(t.currentLevel + 1);
		return true;
	}
}
