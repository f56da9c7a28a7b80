/**
 * 道具：静态表（/data/item.txt）+ 背包中的一堆道具。
 * 类型 1 恢复生命，2 恢复内力，3 技能书，4 任务物品，7 材料（4、7 在“特殊”页）。
 */
public final class Item
{
	/**
	 * These parallel arrays are indexed by table row; ids stays null until loadData has run.
	 */
	private static short[] ids;
	static String[] names;
	static byte[] types;
	static String[] descriptions;
	/** 类型 3：[1] 角色 [2] 技能 [3] 等级；类型 1、2：[1] 恢复量 */
	static short[][] params;
	private static int[] prices;
	private static int[] sellPrices;

	short id;
	short count = 1;

	Item(short id)
	{
		this.id = id;
	}

	/** 读取道具表，只读一次 */
	static void loadData()
	{
		if(ids != null)
		{
			return;
		}
		// Row columns are id, name, type, price, sell price, comma-separated params, description.
		// A missing section yields empty tables.
		String[][] rows = TextUtil.parseSection(TextUtil.readResource("/data/item.txt"), "item:", "end", null, "\t");
		int n = rows == null ? 0 : rows.length;
		ids = new short[n];
		names = new String[n];
		types = new byte[n];
		descriptions = new String[n];
		params = new short[n][];
		prices = new int[n];
		sellPrices = new int[n];
		for(int i = 0; i < n; i++)
		{
			String[] r = rows[i];
			ids[i] = Short.parseShort(r[0]);
			names[i] = r[1];
			types[i] = Byte.parseByte(r[2]);
			prices[i] = Integer.parseInt(r[3]);
			sellPrices[i] = Integer.parseInt(r[4]);
			params[i] = TextUtil.splitShorts(r[5], ",");
			descriptions[i] = r[6];
		}
	}

	static short indexOf(short id)
	{
		loadData();
		// An unknown id gives -1. use() indexes with the result without checking it.
		for(short i = 0; i < ids.length; i++)
		{
			if(ids[i] == id)
			{
				return i;
			}
		}
		return -1;
	}

	static int priceOf(short id)
	{
		short i = indexOf(id);
		return i < 0 ? 0 : prices[i];
	}

	int sellPrice()
	{
		short i = indexOf(id);
		return i < 0 ? 0 : sellPrices[i];
	}

	/** 背包中该道具的总数 */
	static short ownedCount(int id)
	{
		// Sums every stack with this id; add() merges stacks, so there is normally only one.
		short n = 0;
		for(int i = 0; BattleContext.itemBag != null && i < BattleContext.itemBag.length; i++)
		{
			if(BattleContext.itemBag[i].id == id)
			{
				n += BattleContext.itemBag[i].count;
			}
		}
		return n;
	}

	static int slotCount()
	{
		return BattleContext.itemBag == null ? 0 : BattleContext.itemBag.length;
	}

	static void add(short id, int count)
	{
		Item[] bag = BattleContext.itemBag;
		int n = bag == null ? 0 : bag.length;
		for(int i = 0; i < n; i++)
		{
			// Adds to an existing stack when one exists. Otherwise the bag grows by one slot,
			// which is copied over and appended at the end.
			if(bag[i].id == id)
			{
				bag[i].count += count;
				return;
			}
		}
		Item[] b = new Item[n + 1];
		if(n > 0)
		{
			System.arraycopy(bag, 0, b, 0, n);
		}
		b[n] = new Item(id);
		// The count is narrowed to a short.
		b[n].count = (short)count;
		BattleContext.itemBag = b;
	}

	/** 减少数量，减到 0 时移出背包（空背包为 null） */
	static void remove(short id, int count)
	{
		Item[] bag = BattleContext.itemBag;
		for(int i = 0; bag != null && i < bag.length; i++)
		{
			if(bag[i].id == id)
			{
				// Subtracts even when more is removed than is owned. For example, count 3 minus 5
				// removes the stack.
				if((bag[i].count -= count) <= 0)
				{
					Item[] b = null;
					// Removing the last stack leaves the bag null, not empty.
					if(bag.length > 1)
					{
						b = new Item[bag.length - 1];
						System.arraycopy(bag, 0, b, 0, i);
						// Shifts the stacks after i down by one to close the gap.
						System.arraycopy(bag, i + 1, b, i, b.length - i);
					}
					BattleContext.itemBag = b;
				}
				return;
			}
		}
	}

	/**
	 * 对选中的同伴使用一个道具（只有类型 1、2 能选到这里）：类型 1 恢复生命，类型 2 恢复内力；
	 * 上限由调用者随后的 BattleContext.clampToMax 截住。
	 */
	static void use(short id, BattleUnit[] targets)
	{
		short i = indexOf(id);
		for(int k = 0; k < targets.length; k++)
		{
			// Type 1 adds params[1] to HP in stats[3]; any other type adds it to MP in stats[5].
			// Only one item is used up, however many targets there are.
			targets[k].stats[types[i] == 1 ? 3 : 5] += params[i][1];
		}
		remove(id, 1);
	}
}
