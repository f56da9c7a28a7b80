/**
 * 装备：静态表（/data/equip.txt）+ 每一件装备。
 * 属性行 0..6 依次为 maxHp, maxMp, attack, defense, agility, accuracy, critical（与 BattleUnit.statNames 的名字同序）。
 */
public final class Equipment
{
	/** 身体部位，下标 = 部位 - 1 */
	static final String[] slotNames = { "武器", "衣服", "头饰", "饰品", "鞋子" };
	/** 品质颜色，下标 = qualityLevel - 1 */
	static final int[] qualityColors = { 0xFFFFFF, 0x3CD23C, 0x3C8CFF, 0xB45AFF, 0xFF8C00 };

	/**
	 * These parallel arrays are indexed by table row and filled once by loadData. ids stays null
	 * until then, which is how loadData knows whether it has already run.
	 */
	private static short[] ids;
	static String[] names;
	/** 部位，从 1 开始 */
	static byte[] slots;
	private static byte[] qualities;
	private static short[] roles;
	private static short[] levels;
	private static int[] prices;
	private static int[] sellPrices;
	private static short[][] stats;
	private static byte[] sockets;
	private static String[] texts;
	/** 下一件装备的流水号（读档时每件重新编号） */
	private static int serial = 1;

	short id;
	/**
	 * Taken from the static serial counter by the two-argument constructor; the empty constructor
	 * leaves it 0.
	 */
	int serialNumber;
	boolean isNew;
	/** 镶嵌孔：null 为无孔；每孔 null 或 {属性, 等级} */
	short[][] gemSlots;
	byte qualityLevel = 1;

	Equipment()
	{
	}

	/** quality 为 0 时取表中的品质 */
	Equipment(short id, int quality)
	{
		this.id = id;
		// Every piece built from an id takes the next serial, even if the id is not in the table.
		serialNumber = serial++;
		// An unknown id keeps quality 1 and gets no sockets.
		short i = indexOf(id);
		if(i >= 0)
		{
			qualityLevel = (byte)(quality > 0 ? quality : qualities[i]);
			if(sockets[i] > 0)
			{
				// Creates one entry per socket, each starting as null (an empty socket).
				gemSlots = new short[sockets[i]][];
			}
		}
	}

	static void loadData()
	{
		if(ids != null)
		{
			return;
		}
		// Each tab-separated row has 11 columns: id, name, slot, quality, role, level, price, sell
		// price, comma-separated stats, socket count, text. A missing section yields empty tables.
		String[][] rows = TextUtil.parseSection(TextUtil.readResource("/data/equip.txt"), "equip:", "end", null, "\t");
		int n = rows == null ? 0 : rows.length;
		ids = new short[n];
		names = new String[n];
		slots = new byte[n];
		qualities = new byte[n];
		roles = new short[n];
		levels = new short[n];
		prices = new int[n];
		sellPrices = new int[n];
		stats = new short[n][];
		sockets = new byte[n];
		texts = new String[n];
		for(int i = 0; i < n; i++)
		{
			String[] r = rows[i];
			ids[i] = Short.parseShort(r[0]);
			names[i] = r[1];
			slots[i] = Byte.parseByte(r[2]);
			qualities[i] = Byte.parseByte(r[3]);
			roles[i] = Short.parseShort(r[4]);
			levels[i] = Short.parseShort(r[5]);
			prices[i] = Integer.parseInt(r[6]);
			sellPrices[i] = Integer.parseInt(r[7]);
			// stat(row) reads indexes 0..6 here, so each stats list needs at least seven numbers.
			stats[i] = TextUtil.splitShorts(r[8], ",");
			sockets[i] = Byte.parseByte(r[9]);
			texts[i] = r[10];
		}
	}

	static short indexOf(short id)
	{
		loadData();
		// An id of 0 or below never matches, so every getter returns 0 for it. Each call also
		// makes sure the table is loaded.
		for(short i = 0; id > 0 && i < ids.length; i++)
		{
			if(ids[i] == id)
			{
				return i;
			}
		}
		return -1;
	}

	/** 该同伴能否穿戴：角色限制与等级要求 */
	boolean canEquip(BattleUnit unit)
	{
		short i = indexOf(id);
		// A role of 0 or below means any role may equip the piece. The level requirement is
		// checked against stats[0].
		return i >= 0 && (roles[i] <= 0 || roles[i] == unit.roleId) && unit.stats[0] >= levels[i];
	}

	byte slot()
	{
		short i = indexOf(id);
		return i < 0 ? 0 : slots[i];
	}

	short roleId()
	{
		short i = indexOf(id);
		return i < 0 ? 0 : roles[i];
	}

	int price()
	{
		short i = indexOf(id);
		return i < 0 ? 0 : prices[i];
	}

	int sellPrice()
	{
		short i = indexOf(id);
		return i < 0 ? 0 : sellPrices[i];
	}

	/** 第 row 行属性 = 表中数值 + 该属性晶石的等级 */
	int stat(int row)
	{
		short i = indexOf(id);
		if(i < 0)
		{
			return 0;
		}
		int v = stats[i][row];
		for(int k = 0; gemSlots != null && k < gemSlots.length; k++)
		{
			// A gem counts only if its attribute matches this row and its level is positive. For
			// example, table attack 10 plus gem {2, 3} gives attack 13.
			if(gemSlots[k] != null && gemSlots[k][0] == row && gemSlots[k][1] > 0)
			{
				v += gemSlots[k][1];
			}
		}
		return v;
	}

	int maxHp()
	{
		return stat(0);
	}

	int maxMp()
	{
		return stat(1);
	}

	int attack()
	{
		return stat(2);
	}

	int defense()
	{
		return stat(3);
	}

	int agility()
	{
		return stat(4);
	}

	int accuracy()
	{
		return stat(5);
	}

	int critical()
	{
		return stat(6);
	}

	/** 说明：部位、等级要求、专用角色、属性、镶嵌孔、表中说明 */
	void describe(TextBox box, int color)
	{
		short i = indexOf(id);
		StringBuffer sb = new StringBuffer();
		if(i >= 0)
		{
			// The slot value must be 1..5 to index slotNames.
			sb.append("部位：").append(slotNames[slots[i] - 1]).append("|需要等级：").append(levels[i]);
			// Appends "专用" with the name of each party member whose roleId equals the piece's
			// role.
			for(int k = 0; roles[i] > 0 && BattleContext.roles != null && k < BattleContext.roles.length; k++)
			{
				if(BattleContext.roles[k].roleId == roles[i])
				{
					sb.append("|").append(BattleContext.roles[k].name).append("专用");
				}
			}
			for(int r = 0; r < 7; r++)
			{
				// stat() already includes gems, so these lines show totals.
				if(stat(r) != 0)
				{
					sb.append("|").append(BattleUnit.statNames[r]).append(" +").append(stat(r));
				}
			}
			// Prints one line per socket; null or level-0 sockets print as not inlaid.
			for(int k = 0; gemSlots != null && k < gemSlots.length; k++)
			{
				if(gemSlots[k] != null && gemSlots[k][1] > 0)
				{
					sb.append("|").append(BattleUnit.statNames[gemSlots[k][0]]).append("+").append(gemSlots[k][1]);
				}
				else
				{
					sb.append("|未镶嵌晶石");
				}
			}
			sb.append("|").append(texts[i]);
		}
		box.setText(sb.toString(), "|", color);
		box.layout();
	}
}
