/*
 * Holds the whole game state in static fields. newGame fills them from the data files. save
 * serialises every field to bytes, writes record slot + 1 and calls loadSaves to refresh saveSlots
 * and saveRecords. load parses saveRecords in exactly the order save wrote, so the two methods
 * must change together. The equipment-array helpers return new arrays rather than editing the one
 * passed in, and callers store the result.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game state: silver, item bag, equipment bag (one array per body slot), bag capacities,
 * the party, quests and fame, the music name and the save slots. A new game comes from
 * /data/newgame.txt, /data/role.txt and /data/task.txt. Slot i is record i + 1 of the store
 * recordStoreName, starting with a summary line (see save).
 */
public final class BattleContext
{
	static final String recordStoreName = "save";
	/**
	 * Summary text for each slot, "空" when the slot is empty; drawSlots shows these.
	 */
	static String[] saveSlots;
	/** Record bytes per slot, null = empty */
	static byte[][] saveRecords;
	static String musicName;
	
	static Item[] itemBag;
	static int money;
	/**
	 * First index is an equipment slot (Equipment.slots value minus 1); a null sub-array means
	 * that slot's bag is empty.
	 */
	static Equipment[][] equipBag;
	static short itemSlots;
	static short equipSlots;
	static BattleUnit[] roles;
	/** Quest and fame entries */
	static Chapter[] missions;
	
	/** Fresh state from the data files. */
	static void newGame()
	{
		String txt = TextUtil.readResource("/data/newgame.txt");
		money = Integer.parseInt(TextUtil.getValue(txt, "money"));
		itemSlots = Short.parseShort(TextUtil.getValue(txt, "itemSlots"));
		equipSlots = Short.parseShort(TextUtil.getValue(txt, "equipSlots"));
		// Item.add rebuilds the bag from null.
		itemBag = null;
		short[] v = TextUtil.splitShorts(TextUtil.getValue(txt, "items"), ",");
		// Items come as id,count pairs; an odd final value is ignored.
		for(int i = 0; v != null && i + 1 < v.length; i += 2)
			Item.add(v[i], v[i + 1]);
		// Reset before addEquip so the starting bag holds only the listed pieces.
		equipBag = new Equipment[Equipment.slotNames.length][];
		v = TextUtil.splitShorts(TextUtil.getValue(txt, "bag"), ",");
		for(int i = 0; v != null && i < v.length; i++)
			addEquip(v[i], 0);
		
		// 角色：编号 名字 动画 属性(stats[0..11]) 第三槽上限 技能(编号,等级…) 心法 火门开启 装备(5 部位)
		String[][] t = TextUtil.parseSection(TextUtil.readResource("/data/role.txt"), "role:", "end", null, "\t");
		roles = new BattleUnit[t.length];
		for(int i = 0; i < t.length; i++)
		{
			String[] r = t[i];
			BattleUnit u = roles[i] = new BattleUnit();
			u.roleId = Byte.parseByte(r[0]);
			u.name = r[1];
			u.animPath = r[2];
			v = TextUtil.splitShorts(r[3], ",");
			for(int k = 0; k < v.length; k++)
				u.stats[k] = v[k];
			// Column 4 goes into stats[33], apart from the stat list in column 3.
			u.stats[33] = Short.parseShort(r[4]);
			v = TextUtil.splitShorts(r[5], ",");
			// Column 5 holds id,level pairs, so the number of skills is half the number of values.
			u.skills = new SkillData[v.length / 2];
			for(int k = 0; k < u.skills.length; k++)
				u.skills[k] = new SkillData(v[2 * k], v[2 * k + 1]);
			u.skillTableId = Byte.parseByte(r[6]);
			u.fireGates = ItemInfo.create(u.roleId);
			u.fireGatesOpen = r[7].equals("1");
			v = TextUtil.splitShorts(r[8], ",");
			// One id per equipment slot; 0 leaves that slot empty.
			for(int k = 0; k < u.equips.length; k++)
				if(v[k] > 0)
					u.equips[k] = new Equipment(v[k], 0);
		}
		
		missions = null;
		t = Chapter.rows();
		for(int i = 0; t != null && i < t.length; i++)
			missions = Chapter.append(missions, new Chapter(t[i]));
	}
	
	/** Fills saveSlots and saveRecords from the record store (3 slots). */
	static void loadSaves()
	{
		saveSlots = new String[3];
		saveRecords = new byte[3][];
		for(int i = 0; i < saveSlots.length; i++)
			saveSlots[i] = "空";
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(recordStoreName, true);
			for(int i = 0; i < saveSlots.length; i++)
			{
				// Record ids start at 1; ids at or past getNextRecordID do not exist yet, and
				// size-0 records are the placeholders save adds.
				if(i + 1 < rs.getNextRecordID() && rs.getRecordSize(i + 1) > 0)
				{
					byte[] data = rs.getRecord(i + 1);
					// The first UTF string of each record is the summary line save writes.
					saveSlots[i] = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
					saveRecords[i] = data;
				}
			}
		}
		catch(Exception e)
		{
		}
		// Also runs after an exception, so the store is closed in every case.
		close(rs);
	}
	
	private static void close(RecordStore rs)
	{
		try
		{
			if(rs != null)
				rs.closeRecordStore();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Writes the game into slot: summary, silver, capacities, music, opening flag, items, the
	 * equipment bag, the roles, then the quest states. Empty records fill the gap before it.
	 */
	static void save(int slot)
	{
		RecordStore rs = null;
		try
		{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(bo);
			// Summary shown in the slot list: lead role name, stats[0] after "等级", then silver.
			o.writeUTF(roles[0].name + " 等级" + roles[0].stats[0] + " 银两" + money);
			o.writeInt(money);
			o.writeShort(itemSlots);
			o.writeShort(equipSlots);
			o.writeUTF(musicName == null ? "" : musicName);
			o.writeBoolean(Chapter.openingDone);
			int n = itemBag == null ? 0 : itemBag.length;
			o.writeShort(n);
			for(int i = 0; i < n; i++)
			{
				o.writeShort(itemBag[i].id);
				o.writeShort(itemBag[i].count);
			}
			for(int i = 0; i < equipBag.length; i++)
			{
				n = equipBag[i] == null ? 0 : equipBag[i].length;
				o.writeShort(n);
				for(int k = 0; k < n; k++)
					writeEquip(o, equipBag[i][k]);
			}
			o.writeByte(roles.length);
			for(int i = 0; i < roles.length; i++)
			{
				BattleUnit u = roles[i];
				o.writeByte(u.roleId);
				o.writeUTF(u.name);
				o.writeUTF(u.animPath);
				// The stats count is written, so load sizes the array from the record and not from
				// the default.
				o.writeByte(u.stats.length);
				for(int k = 0; k < u.stats.length; k++)
					o.writeInt(u.stats[k]);
				o.writeByte(u.skillTableId);
				o.writeBoolean(u.fireGatesOpen);
				for(int k = 0; k < u.equips.length; k++)
					writeEquip(o, u.equips[k]);
				o.writeByte(u.skills.length);
				for(int k = 0; k < u.skills.length; k++)
				{
					o.writeShort(u.skills[k].skillId);
					o.writeByte(u.skills[k].level);
				}
				// Only the level of each fire gate is stored; load rebuilds the gates from the
				// role id.
				n = u.fireGates == null ? 0 : u.fireGates.length;
				o.writeByte(n);
				for(int k = 0; k < n; k++)
					o.writeByte(u.fireGates[k].currentLevel);
			}
			n = missions == null ? 0 : missions.length;
			o.writeShort(n);
			for(int i = 0; i < n; i++)
			{
				o.writeShort(missions[i].id);
				o.writeByte(missions[i].state);
			}
			byte[] data = bo.toByteArray();
			rs = RecordStore.openRecordStore(recordStoreName, true);
			// Adds empty records until id slot + 1 exists. Example: slot 2 on an empty store adds
			// ids 1, 2 and 3.
			while(rs.getNextRecordID() <= slot + 1)
				rs.addRecord(null, 0, 0);
			rs.setRecord(slot + 1, data, 0, data.length);
		}
		catch(Exception e)
		{
		}
		close(rs);
		// Rereads the store so saveSlots and saveRecords match what was written; a failed write is
		// swallowed and leaves them as before.
		loadSaves();
	}
	
	/** Restores slot from saveRecords (the slot screens fill it); false when it is empty or unreadable. */
	static boolean load(int slot)
	{
		if(saveRecords[slot] == null)
			return false;
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveRecords[slot]));
			// Skips the summary line.
			in.readUTF();
			money = in.readInt();
			itemSlots = in.readShort();
			equipSlots = in.readShort();
			musicName = in.readUTF();
			// save writes "" for a null music name, and this turns it back into null.
			if(musicName.length() == 0)
				musicName = null;
			Chapter.openingDone = in.readBoolean();
			itemBag = null;
			// Reads id and count in the same order save wrote them.
			for(int n = in.readShort(); n > 0; n--)
				Item.add(in.readShort(), in.readShort());
			equipBag = new Equipment[Equipment.slotNames.length][];
			for(int i = 0; i < equipBag.length; i++)
				for(int n = in.readShort(); n > 0; n--)
					equipBag[i] = appendEquip(equipBag[i], readEquip(in));
			roles = new BattleUnit[in.readByte()];
			for(int i = 0; i < roles.length; i++)
			{
				BattleUnit u = roles[i] = new BattleUnit();
				u.roleId = in.readByte();
				u.name = in.readUTF();
				u.animPath = in.readUTF();
				u.stats = new int[in.readByte()];
				for(int k = 0; k < u.stats.length; k++)
					u.stats[k] = in.readInt();
				u.skillTableId = in.readByte();
				u.fireGatesOpen = in.readBoolean();
				for(int k = 0; k < u.equips.length; k++)
					u.equips[k] = readEquip(in);
				u.skills = new SkillData[in.readByte()];
				for(int k = 0; k < u.skills.length; k++)
					u.skills[k] = new SkillData(in.readShort(), in.readByte());
				// Gates are recreated for the role and then given their saved levels; the saved
				// count decides how many are set.
				u.fireGates = ItemInfo.create(u.roleId);
				int n = in.readByte();
				for(int k = 0; k < n; k++)
					u.fireGates[k].setLevel(in.readByte());
			}
			missions = null;
			String[][] t = Chapter.rows();
			for(int n = in.readShort(); n > 0; n--)
			{
				short id = in.readShort();
				byte state = in.readByte();
				// Each saved mission is rebuilt from the current data rows and then given its
				// saved state. An id with no row is dropped, and an id found in several rows adds
				// one entry per row.
				for(int k = 0; t != null && k < t.length; k++)
				{
					if(Short.parseShort(t[k][0]) == id)
					{
						Chapter c = new Chapter(t[k]);
						c.state = state;
						missions = Chapter.append(missions, c);
					}
				}
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/** Piece: id (0 = none), quality, new flag, sockets as attribute and level (-1 = empty). */
	private static void writeEquip(DataOutputStream o, Equipment e) throws IOException
	{
		// An id of 0 is the whole record for a missing piece; readEquip returns null for it.
		if(e == null || e.id <= 0)
		{
			o.writeShort(0);
			return;
		}
		o.writeShort(e.id);
		o.writeByte(e.qualityLevel);
		o.writeBoolean(e.isNew);
		int n = e.gemSlots == null ? 0 : e.gemSlots.length;
		o.writeByte(n);
		for(int i = 0; i < n; i++)
		{
			// An empty socket is written as -1, 0; readEquip leaves that entry null.
			o.writeShort(e.gemSlots[i] == null ? -1 : e.gemSlots[i][0]);
			o.writeShort(e.gemSlots[i] == null ? 0 : e.gemSlots[i][1]);
		}
	}
	
	private static Equipment readEquip(DataInputStream in) throws IOException
	{
		short id = in.readShort();
		if(id <= 0)
			return null;
		Equipment e = new Equipment(id, in.readByte());
		e.isNew = in.readBoolean();
		int n = in.readByte();
		// No sockets gives a null array, not an empty one.
		e.gemSlots = n == 0 ? null : new short[n][];
		for(int i = 0; i < n; i++)
		{
			short attr = in.readShort();
			short level = in.readShort();
			if(attr >= 0)
				e.gemSlots[i] = new short[] { attr, level };
		}
		return e;
	}
	
	/** The slot list, one framed row per slot; the row selected is highlighted. */
	static void drawSlots(Graphics g, int selected, int x, int y, int width)
	{
		// Each row is two text lines plus 8 px, with 6 px between rows.
		int h = 2 * TextUtil.lineHeight + 8;
		g.setFont(TextUtil.font);
		for(int i = 0; i < saveSlots.length; i++, y += h + 6)
		{
			GameMenu.drawFrame(g, x, y, width, h, 2);
			if(i == selected)
				GameMenu.drawSelectionFrame(g, x, y, width, h);
			TextUtil.drawOutlinedText(g, "记录" + (i + 1), x + 8, y + 4, 0xffe25c, 0xee7217, 20);
			g.setColor(0xffffff);
			g.drawString(saveSlots[i], x + 8, y + 4 + TextUtil.lineHeight, 20);
		}
	}
	
	/** bag without the piece (same object); null when nothing is left. */
	static Equipment[] removeEquip(Equipment[] bag, Equipment piece)
	{
		for(int i = 0; bag != null && i < bag.length; i++)
		{
			// Matches by identity, so only this exact object is removed, and only its first
			// occurrence; if it is absent, the same bag is returned.
			if(bag[i] == piece)
			{
				if(bag.length == 1)
					return null;
				Equipment[] r = new Equipment[bag.length - 1];
				System.arraycopy(bag, 0, r, 0, i);
				System.arraycopy(bag, i + 1, r, i, r.length - i);
				return r;
			}
		}
		return bag;
	}
	
	/** bag with the piece appended. */
	static Equipment[] appendEquip(Equipment[] bag, Equipment piece)
	{
		if(bag == null)
			return new Equipment[] { piece };
		Equipment[] r = new Equipment[bag.length + 1];
		System.arraycopy(bag, 0, r, 0, bag.length);
		r[bag.length] = piece;
		return r;
	}
	
	/** After an equipment change: current HP, MP and gauge no higher than their maxima. */
	static void clampToMax(BattleUnit[] units)
	{
		for(int i = 0; i < units.length; i++)
		{
			int[] s = units[i].stats;
			// Indexes 3, 5 and 34 hold the current HP, MP and gauge that are clamped against their
			// maxima.
			s[3] = Math.min(s[3], units[i].maxHp());
			s[5] = Math.min(s[5], units[i].maxMp());
			s[34] = Math.min(s[34], units[i].maxGauge());
		}
	}
	
	static short findSkill(SkillData[] skills, int skillId)
	{
		// Returns the index of the first skill with this id, or -1.
		for(short i = 0; skills != null && i < skills.length; i++)
			if(skills[i].skillId == skillId)
				return i;
		return -1;
	}
	
	/** Pieces of this id in the bag */
	static int ownedEquipCount(short id)
	{
		int n = 0;
		for(int i = 0; equipBag != null && i < equipBag.length; i++)
			for(int k = 0; equipBag[i] != null && k < equipBag[i].length; k++)
				if(equipBag[i][k].id == id)
					n++;
		return n;
	}
	
	static int equipUsed()
	{
		int n = 0;
		for(int i = 0; equipBag != null && i < equipBag.length; i++)
			if(equipBag[i] != null)
				n += equipBag[i].length;
		return n;
	}
	
	static void addMoney(int amount)
	{
		// Silver never drops below 0.
		money = Math.max(0, money + amount);
	}
	
	/** A new piece of id into its slot's bag, marked new. */
	static void addEquip(short id, int quality)
	{
		short index = Equipment.indexOf(id);
		// Ids unknown to Equipment are ignored.
		if(index < 0)
			return;
		Equipment e = new Equipment(id, quality);
		e.isNew = true;
		if(equipBag == null)
			equipBag = new Equipment[Equipment.slotNames.length][];
		// Equipment.slots values start at 1, so 1 is subtracted to index equipBag.
		int slot = Equipment.slots[index] - 1;
		equipBag[slot] = appendEquip(equipBag[slot], e);
	}
}
