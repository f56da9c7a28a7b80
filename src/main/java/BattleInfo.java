/*
 * A selectable grid of rows, each an equipment piece, an item, a skill-table entry or text with an
 * optional icon. Rows are appended with the add overloads. setBounds and setCellSize give the
 * geometry, and the number of columns is width divided by cell width. handleKey moves
 * selectedIndex, and paint scrolls firstRow so the selection stays visible before drawing the
 * visible cells, the selection frame and the scroll arrows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 可选择的列表(可为多列网格)：装备、道具、技能表条目与文字行。
 */
public final class BattleInfo
{
	static Image gemImage;   // 已镶嵌晶石图标
	static Image gemSlotImage;   // 晶石槽图标

	byte listType;      // 1：道具行显示数量
	ListRow[] listRows;
	short selectedIndex = -1;
	boolean showSelection = true; // 显示选择框
	boolean centerText;        // 文字居中
	boolean showScrollArrows;        // 有隐藏行时画上下箭头
	/**
	 * firstRow is the top visible grid row; paint adjusts it, and clear resets it.
	 */
	private int x, y, w, h, cellW, cellH, firstRow;

	public int size()
	{
		return listRows == null ? 0 : listRows.length;
	}

	public void clear()
	{
		listRows = null;
		firstRow = 0;
	}

	private ListRow add(int kind)
	{
		ListRow r = new ListRow();
		r.kind = (byte)kind;
		// Each add copies the whole array, growing it by one.
		ListRow[] rows = new ListRow[size() + 1];
		if(listRows != null)
		{
			System.arraycopy(listRows, 0, rows, 0, listRows.length);
		}
		rows[rows.length - 1] = r;
		listRows = rows;
		return r;
	}

	public void add(Equipment e)
	{
		add(0).equip = e;
	}

	public void add(Item it)
	{
		add(1).item = it;
	}

	public void add(SkillTable entry)
	{
		add(2).entry = entry;
	}

	public void add(String text, Image icon, int iconW, int iconH, int iconFrame, int tag,
		int outline, int colour)
	{
		ListRow r = add(3);
		r.text = text;
		r.icon = icon;
		r.iconW = iconW;
		r.iconH = iconH;
		r.iconFrame = iconFrame;
		r.outline = outline;
		r.colour = colour;
	}

	public void setCellSize(int w, int h)
	{
		cellW = w;
		cellH = h;
	}

	public void setBounds(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	private ListRow selected()
	{
		return selectedIndex >= 0 && selectedIndex < size() ? listRows[selectedIndex] : null;
	}

	public Equipment selectedEquip()
	{
		ListRow r = selected();
		return r == null ? null : r.equip;
	}

	public Item selectedItem()
	{
		ListRow r = selected();
		return r == null ? null : r.item;
	}

	private int cols()
	{
		// Without a cell width, the list is a single column.
		return cellW > 0 ? Math.max(1, w / cellW) : 1;
	}

	/** 上下移一行(cols 格)，左右移一格；wrap 时越界绕到另一端，否则停在端点 */
	public void handleKey(int action, boolean wrap)
	{
		int n = size(), d;
		// Action codes match the MIDP game actions UP 1, LEFT 2, RIGHT 5 and DOWN 6.
		if(action == 1)
		{
			d = -cols();
		}
		else if(action == 6)
		{
			d = cols();
		}
		else if(action == 2)
		{
			d = -1;
		}
		else if(action == 5)
		{
			d = 1;
		}
		else
		{
			return;
		}
		if(n == 0)
		{
			return;
		}
		// An unset (-1) or stale selection is clamped into range first. Example: 7 rows, 3
		// columns, index 5 moving down gives 8, which becomes 0 with wrap or 6 without.
		int s = Math.max(0, Math.min(selectedIndex, n - 1)) + d;
		if(s < 0)
		{
			s = wrap ? n - 1 : 0;
		}
		else if(s >= n)
		{
			s = wrap ? 0 : n - 1;
		}
		selectedIndex = (short)s;
	}

	public void paint(Graphics g)
	{
		int n = size();
		if(n == 0)
		{
			return;
		}
		int cols = cols(), rows = Math.max(1, h / cellH), total = (n + cols - 1) / cols;
		// Scrolls only as far as needed to show the selected grid row. Example: rows 3, firstRow
		// 0, selection in row 4 gives firstRow 2.
		if(selectedIndex >= 0 && selectedIndex < n)
		{
			int r = selectedIndex / cols;
			if(r < firstRow)
			{
				firstRow = r;
			}
			else if(r >= firstRow + rows)
			{
				firstRow = r - rows + 1;
			}
		}
		// Keeps the last page full when the content allows it, so the list does not scroll past
		// the end.
		firstRow = Math.min(firstRow, Math.max(0, total - rows));
		int clx = g.getClipX(), cly = g.getClipY(), clw = g.getClipWidth(), clh = g.getClipHeight();
		int selX = -1, selY = 0;
		g.setFont(TextUtil.font);
		for(int i = firstRow * cols; i < n && i < (firstRow + rows) * cols; i++)
		{
			int cx = x + i % cols * cellW, cy = y + (i / cols - firstRow) * cellH;
			ListRow r = listRows[i];
			boolean sel = i == selectedIndex && showSelection;
			// Each cell restores the caller's clip first, because the previous text cell narrowed
			// it.
			g.setClip(clx, cly, clw, clh);
			g.clipRect(x, y, w, h);
			if(r.kind == 0)
			{
				// Equipment rows draw their own selection, so selX is not set for them.
				GameMenu.drawEquipName(g, r.equip, cx, cy, cellW, cellH, sel);
				continue;
			}
			if(sel)
			{
				selX = cx;
				selY = cy;
			}
			g.clipRect(cx, cy, cellW, cellH);
			int ty = cy + (cellH - TextUtil.lineHeight) / 2;
			if(r.kind == 1)
			{
				g.setColor(0);
				g.drawString(Item.names[Item.indexOf(r.item.id)], cx + 2, ty, 20);
				if(listType == 1)
				{
					g.drawString("x" + r.item.count, cx + cellW - 2, ty, 24);
				}
			}
			else if(r.kind == 2)
			{
				TextUtil.drawOutlinedText(g, r.entry.name + " +" + r.entry.level, cx + 2, ty,
					0xffffff, 0xaa00aa, 20);
			}
			else
			{
				int tx = cx + 2, anchor = 20;
				if(r.icon != null)
				{
					TextUtil.drawFrame(g, r.icon, r.iconW, r.iconH, r.iconFrame, tx,
						cy + (cellH - r.iconH) / 2, 20);
					tx += r.iconW + 2;
				}
				if(centerText)
				{
					// Centres the text between the end of the icon and the right edge of the cell;
					// anchor 17 is TOP|HCENTER.
					tx = (tx + cx + cellW) / 2;
					anchor = 17;
				}
				if(r.outline != 0)
				{
					TextUtil.drawOutlinedText(g, r.text, tx, ty, r.colour, r.outline, anchor);
				}
				else
				{
					g.setColor(r.colour);
					g.drawString(r.text, tx, ty, anchor);
				}
			}
		}
		g.setClip(clx, cly, clw, clh);
		if(selX >= 0)
		{
			// Drawn after every cell, so the frame is not covered by neighbouring cells.
			GameMenu.drawSelectionFrame(g, selX, selY, cellW, cellH);
		}
		if(showScrollArrows && total > rows)
		{
			Image arrows = ImageLoader.load("/sys/240menuar02.png", 0);
			if(arrows != null)
			{
				// The arrow image holds two frames stacked vertically, up then down; blinkPhase
				// moves each arrow away from the list.
				int aw = arrows.getWidth(), ah = arrows.getHeight() / 2;
				if(firstRow > 0)
				{
					TextUtil.drawFrame(g, arrows, aw, ah, 0, x + w / 2, y - GameMenu.blinkPhase, 33);
				}
				if(firstRow + rows < total)
				{
					TextUtil.drawFrame(g, arrows, aw, ah, 1, x + w / 2, y + h + GameMenu.blinkPhase, 17);
				}
			}
		}
	}
}
