/*
 * Runs a shop screen that buys or sells items or equipment and draws it on a MIDP Graphics canvas.
 * enter() loads the icons and builds the static goods list for the current mode: buying modes read
 * the shop tables from /data/shop.txt and pick the row for shopId, while selling modes copy the
 * player's bags. paint() draws the list, money, owned count and description box, plus a quantity
 * and price dialog in stage 1. keyPressed moves the list in stage 0, then changes the quantity and
 * commits the purchase or sale in stage 1. mode and shopId are read by buildGoodsList, so they
 * must be set before enter(); nulling descBox makes the next paint rebuild the description.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu
{

	/**
	 * Each row is {shop-id list, goods-id list}. Only the first value of the shop-id list is
	 * matched against shopId in findIndex.
	 */
	private static short[][][] shopItems;
	/**
	 * Same row layout as shopItems, filled from the "equip:" section and searched only when mode
	 * is 3.
	 */
	private static short[][][] equipItems;
	byte shopId;    // 商店id

	/**
	 * Starts at 1 and is reset to 1 after each purchase, each sale and each back key in stage 1;
	 * the left key never takes it below 1.
	 */
	private short quantity = 1;
	byte mode; // 1购买道具 2出售道具 3购买装备 4出售装备
	private byte stage; // 0选物品 1选数量

	static BattleInfo goodsList; // 商品列表
	private Image coinImage; // 银两图标

	private Image quantityImage; // 数量图标
	private Image priceImage; // 计价图标

	private Image arrowImage; // 左右箭头
	/**
	 * Label drawn left of the owned count, on the money row, in buying modes only.
	 */
	private Image ownedImage;
	byte returnPage; // 退出后返回的页面

	private TextBox descBox; // 物品说明
	private Image leftTitle; // 列表标题

	private Image dialogImage; // 对话框
	private Image rightTitle; // 列表标题

	private Image backgroundImage; // 背景

	/**
	 * The images are loaded once per instance, with coinImage acting as the flag. The goods list is
	 * rebuilt on every entry, and clearing hintBox makes the hint text get rebuilt.
	 */
	public final void enter()
	{
		ArrayMathUtil.loadImageSet(9);
		if(coinImage == null)
		{
			coinImage = ImageLoader.load("/sys/240menust38.png", 0);

			quantityImage = ImageLoader.load("/sys/240menust46.png", 0);
			priceImage = ImageLoader.load("/sys/240menust47.png", 0);
			arrowImage = ImageLoader.load("/sys/240menuar01.png", 0);
			ImageLoader.load("/sys/240menuar02.png", 0);
			ownedImage = ImageLoader.load("/sys/240menust20.png", 0);
		}
		buildGoodsList();
		GameMenu.hintBox = null;
	}

	/**
	 * Returns the row whose first shop-id equals id, or -1. Modes other than 1 and 3, an id of 0
	 * or less, and a table that is not loaded all give -1, because the loop condition fails before
	 * any row is read.
	 */
	private short findIndex(int id)
	{
		short i = -1;
		if(mode == 1)
		{ // 购买道具
			for(int j = 0; id > 0 && shopItems != null && j < shopItems.length; j++)
			{
				if(shopItems[j][0][0] == id)
				{
					i = (short)j;
					break;
				}
			}
			return i;
		}
		if(mode == 3)
		{ // 购买装备
			for(int j = 0; id > 0 && equipItems != null && j < equipItems.length; j++)
			{
				if(equipItems[j][0][0] == id)
				{
					i = (short)j;
					break;
				}
			}
			return i;
		}
		return i;
	}

	/**
	 * Both tables are parsed again whenever either one is null. If one section is absent from the
	 * file, its table stays null and the file is read again on the next call. In each parsed row,
	 * field 0 holds the shop ids and field 1 the goods ids, each split on commas into shorts.
	 */
	private static void loadShopData()
	{ // 加载商店表
		if(shopItems == null || equipItems == null)
		{
			String shopText = TextUtil.readResource("/data/shop.txt");
			String[][] shops;
			if((shops = TextUtil.parseSection(shopText, "item:", "end", null, "\t")) != null)
			{
				shopItems = new short[shops.length][2][];
				for(int i = 0; i < shops.length; i++)
				{
					shopItems[i] = new short[2][];
					shopItems[i][0] = TextUtil.splitShorts(shops[i][0], ",");
					shopItems[i][1] = TextUtil.splitShorts(shops[i][1], ",");
				}
			}
			
			if((shops = TextUtil.parseSection(shopText, "equip:", "end", null, "\t")) != null)
			{
				equipItems = new short[shops.length][2][];
				for(int i = 0; i < shops.length; i++)
				{
					equipItems[i] = new short[2][];
					equipItems[i][0] = TextUtil.splitShorts(shops[i][0], ",");
					equipItems[i][1] = TextUtil.splitShorts(shops[i][1], ",");
				}
			}
		}
	}

	/**
	 * The static goods list is reused and cleared rather than replaced. Any exception is printed
	 * and leaves the list only partly filled.
	 */
	private void buildGoodsList()
	{
		try
		{
			if(goodsList == null)
			{
				goodsList = new BattleInfo();
			}
			else
			{
				goodsList.clear();
			}

			// Mode 2 lists bag items and uses listType 1; the other three modes use listType 0.
			if(mode == 1 || mode == 3 || mode == 4)
			{ // 购买道具,购买装备,出售装备
				goodsList.listType = 0;
			}
			else if(mode == 2)
			{ // 出售道具
				goodsList.listType = 1;
			}

			short i;
			short[] s;
			int j;
			short k;
			if(mode == 4)
			{ // 出售装备
				// Mode 4 flattens equipBag row by row, skipping null rows, so list order follows
				// the bag's slot rows.
				for(i = 0; BattleContext.equipBag != null && i < BattleContext.equipBag.length; i++)
				{ // 装备列表
					for(j = 0; BattleContext.equipBag[i] != null && j < BattleContext.equipBag[i].length; j++)
					{
						goodsList.add(BattleContext.equipBag[i][j]);
					}
				}
			}
			else if(mode == 3)
			{ // 购买装备
				Equipment.loadData();
				loadShopData();

				// The byte shopId is widened to int for findIndex. A shop with no row, or a row
				// with no goods, leaves the list empty.
				if((i = findIndex(shopId)) >= 0 && (s = equipItems[i][1]) != null)
				{
					for(k = 0; k < s.length; k++)
					{
						goodsList.add(new Equipment(s[k], 0));
					}
				}

			}
			else if(mode == 1)
			{ // 购买道具
				Item.loadData();
				loadShopData();

				if((i = findIndex(shopId)) >= 0 && (s = shopItems[i][1]) != null)
				{
					for(k = 0; k < s.length; k++)
					{
						// A fresh Item is built for each goods id. Its table index drives the
						// skill-book check below.
						Item item = new Item(s[k]);
						short index = Item.indexOf(item.id);
						boolean ok = true;
						// 技能书类道具：对应角色的技能已达到该等级时不再出售
						if(Item.types[index] == 3)
						{
							// For a type-3 item, params hold the role id at [1], the skill id at
							// [2] and the required level at [3]. The book is hidden once a party
							// member with that role already has the skill at that level or higher.
							// For example, a level-3 book is hidden when the skill is at level 3
							// or 4.
							int roleId = Item.params[index][1];
							for(int l = 0; l < BattleContext.roles.length; l++)
							{
								if(roleId == BattleContext.roles[l].roleId)
								{
									int skillId = Item.params[index][2];
									short skillIndex = BattleContext.findSkill(BattleContext.roles[l].skills, skillId);
									int level = Item.params[index][3];
									if(BattleContext.roles[l].skills[skillIndex].level >= level)
									{
										ok = false;
										break;
									}
								}
							}
						}
						if(ok)
						{
							goodsList.add(item);
						}
					}
				}

			}
			else if(mode == 2)
			{ // 出售道具
				for(i = 0; BattleContext.itemBag != null && i < BattleContext.itemBag.length; i++)
				{ // 道具列表
					// Only bag items known to the Item table and with a sell price above zero are
					// offered for sale.
					if(Item.indexOf(BattleContext.itemBag[i].id) >= 0 && BattleContext.itemBag[i].sellPrice() > 0)
					{
						goodsList.add(BattleContext.itemBag[i]);
					}
				}
			}
			// An empty goods list keeps its old selectedIndex. That is why keyPressed refuses to enter
			// stage 1 when size() is 0.
			if(goodsList.size() <= 0)
			{
				return;
			}
			// Keeps the old selection when it is still valid. For example, selectedIndex 5 on a
			// list that shrank to 3 entries becomes 2, and a negative index becomes 0.
			if(goodsList.selectedIndex >= 0)
			{
				if(goodsList.selectedIndex >= goodsList.size())
				{
					goodsList.selectedIndex = (short)(goodsList.size() - 1);
				}
				return;
			}
			else
			{
				goodsList.selectedIndex = 0;
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	public final void paint(Graphics g)
	{
		// While the scene's popup is shown, only the popup is drawn and the shop is skipped
		// entirely.
		if(GameCore.instance.scene.popupShown)
		{
			if(GameCore.instance.scene.popup != null)
			{
				GameCore.instance.scene.popup.paint(g);
			}
			return;
		}

		// blinkPhase is 3 on frames whose frameCount is a multiple of blinkPeriod and 0 on all
		// others.
		GameMenu.blinkPhase = 0;
		if(GameCore.instance.frameCount % GameMenu.blinkPeriod == 0)
		{
			GameMenu.blinkPhase = 3;
		}


		try
		{
			if(backgroundImage == null)
			{
				backgroundImage = ImageLoader.load("/sys/240menup111.png", 0);
			}
			GameMenu.drawBackground(g, backgroundImage);

			// A 360x360 screen gets 40 pixels of side padding and 25 for the list; every other
			// size uses 13 for both.
			int paddingX = 13;
			if(GameCore.instance.width == 360 && GameCore.instance.height == 360) paddingX = 40; // 画面两侧补边

			int paddingXForPanel = paddingX; // 列表两侧补边
			if(GameCore.instance.width == 360 && GameCore.instance.height == 360) paddingXForPanel = 25;
			int widthForPanel = GameCore.instance.width - paddingXForPanel * 2; // 列表宽度

			// The list starts at y=43 and takes what remains after 189 fixed pixels and the coin
			// icon. For example, a 320-high screen with a 20-high coin gives 320-189-20 = 111.
			int heightForPanel = GameCore.instance.height - 70 - 43 - 60 - 16 - coinImage.getHeight();

			if(goodsList != null)
			{
				if(GameCore.instance.width == 360 && GameCore.instance.height == 360)
				{
					goodsList.setCellSize(6 * TextUtil.charWidth, TextUtil.lineHeight + 2);
				}
				else
				{
					goodsList.setCellSize(widthForPanel, TextUtil.lineHeight + 2);
				}
				goodsList.setBounds(paddingXForPanel, 43, widthForPanel, heightForPanel);
				goodsList.paint(g);
			}

			// Gap between an icon and its number. For example, width 240, padding 13 and a 20-wide
			// coin give (120-13-20)/2-13 = 43-13 = 30.
			short numberGap = (short)((GameCore.instance.width / 2 - paddingX - coinImage.getWidth()) / 2 - paddingX);
			int ownedX = paddingX + 10;
			int moneyY = 43 + heightForPanel + 8;
			// The + binds before >>, so this is (paddingX + width) / 2. For example, (13+240)>>1 =
			// 126. Anchor 20 is TOP|LEFT.
			int moneyX = paddingX + GameCore.instance.width >> 1;

			// 显示玩家银两
			g.drawImage(coinImage, moneyX, moneyY, 20);
			TextUtil.drawNumber(g, BattleContext.money, moneyX + coinImage.getWidth() + numberGap, moneyY + (coinImage.getHeight() - ArrayMathUtil.digitHeight)
				/ 2, ArrayMathUtil.digitImage, ArrayMathUtil.digitWidth, ArrayMathUtil.digitHeight, 20);

			// The << applies to the whole sum and the /2 undoes it, so titleY is simply moneyY + 8
			// + coin height: the title row sits 8 pixels below the money row.
			final short titleY = (short)((moneyY + 8 + coinImage.getHeight() << 1) / 2);
			if(leftTitle == null)
			{
				leftTitle = ImageLoader.load("/sys/240menust03.png", 0);
			}
			if(rightTitle == null)
			{
				rightTitle = ImageLoader.load("/sys/240menust08.png", 0);
			}
			final short rightTitleX = (short)((GameCore.instance.width + paddingX + leftTitle.getWidth()) / 2);

			// 画列表标题
			g.drawImage(leftTitle, paddingX, titleY, 0);

			// 画列表标题
			g.drawImage(rightTitle, rightTitleX, titleY, 3);

			// 后面是画物品说明
			int descX = paddingX;
			int descY = titleY + rightTitle.getHeight() + 8;
			// The description panel is always 60 high and spans the screen minus descX on both
			// sides.
			heightForPanel = 60;
			widthForPanel = GameCore.instance.width - (descX << 1);
			// The description box is built only when descBox is null. Any change of selection,
			// and every purchase or sale, must null it, or the old text stays on screen.
			if(descBox == null)
			{
				descBox = new TextBox();
				descBox.setPosition(descX, descY);
				descBox.setSize(widthForPanel, heightForPanel);
				// Item modes take the text from Item.descriptions; equipment modes let the
				// selected Equipment fill the box itself.
				if(mode == 1 && goodsList.selectedItem() != null)
				{
					final short index;
					if((index = Item.indexOf(goodsList.selectedItem().id)) >= 0)
					{
						descBox.setText(Item.descriptions[index], null, 0);
					}
				}
				else if(mode == 2 && goodsList.selectedItem() != null)
				{
					final short index;
					if((index = Item.indexOf(goodsList.selectedItem().id)) >= 0)
					{
						descBox.setText(Item.descriptions[index], null, 0);
					}
				}
				else if(mode == 3 && goodsList.selectedEquip() != null)
				{
					goodsList.selectedEquip().describe(descBox, 0);
				}
				else if(mode == 4 && goodsList.selectedEquip() != null)
				{
					goodsList.selectedEquip().describe(descBox, 0);
				}
				descBox.layout();
			}
			descBox.paint(g, 0, 2);

			if(goodsList != null)
			{
				if(mode == 1)
				{
					if(goodsList.selectedItem() != null)
					{
						// The owned count is shown only in buying modes, at ownedX on the same row
						// as the player's money.
						final short owned = Item.ownedCount(goodsList.selectedItem().id);
						g.drawImage(ownedImage, ownedX, moneyY, 20);
						TextUtil.drawNumber(g, owned, ownedX + coinImage.getWidth() + numberGap, moneyY
							+ (coinImage.getHeight() - ArrayMathUtil.digitHeight) / 2, ArrayMathUtil.digitImage, ArrayMathUtil.digitWidth, ArrayMathUtil.digitHeight, 20);
					}
				}
				else if(mode == 3 && goodsList.selectedEquip() != null)
				{
					final short owned = (short)BattleContext.ownedEquipCount(goodsList.selectedEquip().id);
					g.drawImage(ownedImage, ownedX, moneyY, 20);
					TextUtil.drawNumber(g, owned, ownedX + coinImage.getWidth() + numberGap, moneyY + (coinImage.getHeight() - ArrayMathUtil.digitHeight)
						/ 2, ArrayMathUtil.digitImage, ArrayMathUtil.digitWidth, ArrayMathUtil.digitHeight, 20);
				}

			}

			// Stage 1 is entered only when the goods list is non-empty, so a selected entry is expected
			// here.
			if(stage == 1)
			{
				// nameIndex comes from the table that matches the mode. It indexes Equipment.names
				// for modes 3 and 4 and Item.names for modes 1 and 2.
				short nameIndex = 0;
				if(mode == 3 || mode == 4)
				{
					nameIndex = Equipment.indexOf(goodsList.selectedEquip().id);
				}
				else if(mode == 1 || mode == 2)
				{
					nameIndex = Item.indexOf(goodsList.selectedItem().id);
				}

				if(dialogImage == null)
				{
					dialogImage = ImageLoader.load("/sys/240menust14.png", 0);
				}
				// The dialog is 150 high, 30 wider than its button image, and centred. For
				// example, a 240-wide screen with a 100-wide image gives width 130 and x =
				// (240-130)>>1 = 55.
				final int dialogWidth = dialogImage.getWidth() + 30;
				final int dialogX = GameCore.instance.width - dialogWidth >> 1;
				final int dialogY = GameCore.instance.height - 150 >> 1;
				GameMenu.drawFrame(g, dialogX, dialogY, dialogWidth, 150, 1);
				String action = "购买";
				if(mode == 2 || mode == 4)
				{
					action = "出售";
				}
				String itemName;
				if(mode == 3 || mode == 4)
				{
					itemName = Equipment.names[nameIndex];
				}
				else
				{
					itemName = Item.names[nameIndex];
				}
				TextUtil.drawOutlinedText(g, itemName, GameCore.instance.width >> 1, dialogY + 8, 0, 16777215, 17);

				final short quantityY = (short)(dialogY + 16 + TextUtil.lineHeight + arrowImage.getHeight() / 2);
				final short valueX = (short)(dialogX + (dialogWidth + paddingX + quantityImage.getWidth()) / 2);
				// Width of the drawn quantity. For example, quantity 12 is 2 digits times
				// digitWidth. The two arrows sit half this width plus 10 and arrowOffset away from
				// the centre at valueX.
				final short quantityWidth = (short)(TextUtil.digitCount(quantity) * ArrayMathUtil.digitWidth);
				g.drawImage(quantityImage, dialogX + paddingX, quantityY, 6);
				TextUtil.drawNumber(g, quantity, valueX, quantityY, ArrayMathUtil.digitImage, ArrayMathUtil.digitWidth, ArrayMathUtil.digitHeight, 3);
				// arrowImage is drawn as two frames of half its width: frame 0 to the left of the
				// number, frame 1 to the right.
				TextUtil.drawFrame(g, arrowImage, arrowImage.getWidth() / 2,
					arrowImage.getHeight(), 0, valueX - quantityWidth / 2 - 10 - GameCore.instance.arrowOffset, quantityY,
					10);
				TextUtil.drawFrame(g, arrowImage, arrowImage.getWidth() / 2,
					arrowImage.getHeight(), 1, valueX + quantityWidth / 2 + 10 + GameCore.instance.arrowOffset, quantityY,
					6);

				// Buying modes use the buy price and selling modes the sell price, each times
				// quantity. For example, 50 × 3 = 150.
				int totalPrice = 0;
				if(mode == 4 && goodsList.selectedEquip() != null)
				{
					totalPrice = goodsList.selectedEquip().sellPrice() * quantity; // 出售
				}
				else if(mode == 3 && goodsList.selectedEquip() != null)
				{
					totalPrice = goodsList.selectedEquip().price() * quantity; // 购买
				}
				else if(mode == 1 && goodsList.selectedItem() != null)
				{
					totalPrice = Item.priceOf(goodsList.selectedItem().id) * quantity; // 购买
				}
				else if(mode == 2 && goodsList.selectedItem() != null)
				{
					totalPrice = goodsList.selectedItem().sellPrice() * quantity; // 出售
				}
				final int priceY = quantityY + arrowImage.getHeight() / 2 + 8 + priceImage.getHeight() / 2;
				g.drawImage(priceImage, dialogX + paddingX, priceY, 6);
				TextUtil.drawNumber(g, totalPrice, valueX, priceY, ArrayMathUtil.digitImage, ArrayMathUtil.digitWidth, ArrayMathUtil.digitHeight, 3);
				final int moneyLineY = priceY + priceImage.getHeight() / 2 + 8 + coinImage.getHeight() / 2;
				g.drawImage(coinImage, dialogX + paddingX, moneyLineY, 6);
				TextUtil.drawNumber(g, BattleContext.money, valueX, moneyLineY, ArrayMathUtil.digitImage, ArrayMathUtil.digitWidth, ArrayMathUtil.digitHeight, 3);

				// The button image is bottom-anchored (33 is HCENTER|BOTTOM) one text line plus 10
				// pixels above the dialog's bottom edge, and the confirm prompt sits below it.
				final short confirmY = (short)(dialogY + 150 - 8 - TextUtil.lineHeight - 2);
				g.drawImage(dialogImage, GameCore.instance.width >> 1, confirmY, 33);
				g.setColor(16777215);
				g.drawString("确认" + action + "？", dialogX + dialogWidth / 2, dialogY + 150 - 2, 33);
				ArrayMathUtil.drawSoftKeyBar(g, (byte)3, dialogX + ArrayMathUtil.softKeyMargin, dialogY + 150 - ArrayMathUtil.softKeyMargin, dialogX + dialogWidth
					- ArrayMathUtil.softKeyMargin);
			}
			else
			{
				ArrayMathUtil.drawSoftKeyBar(g, (byte)3, ArrayMathUtil.softKeyMargin, GameCore.instance.height - ArrayMathUtil.softKeyMargin, GameCore.instance.width - ArrayMathUtil.softKeyMargin);
			}

			// The hint is rebuilt on every frame from the stage and the input kind. The listed
			// models get the soft-key roles swapped.
			final StringBuffer hint = new StringBuffer();
			if(stage == 0)
			{
				hint.append("上下左右或2、4、6、8键选物品");
			}
			else if(stage == 1)
			{
				hint.append("左右或4、6键选数量");
			}
			if(Settings.touchScreen)
			{
				hint.append("，点击“确定”确认");
			}
			else if(Settings.model.equals("E2") || Settings.model.equals("E398") || Settings.model.equals("L7")
				|| Settings.model.equals("L6") || Settings.model.equals("K1") || Settings.model.equals("V8")
				|| Settings.model.equals("V600"))
			{
				hint.append("，按右软键确认，左软键返回");
			}
			else
			{
				hint.append("，按左软键确认，右软键返回");
			}
			GameMenu.drawHint(g, hint.toString(), 0, 0, 0, 0, false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void keyPressed(int action)
	{
		try
		{
			// While a popup is shown, keys go only to the popup.
			if(GameCore.instance.scene.popupShown)
			{
				if(GameCore.instance.scene.popup != null)
				{
					GameCore.instance.scene.popup.keyPressed(action);
				}
				return;
			}

			ArrayMathUtil.clearTouchRects();


			if(stage == 0)
			{
				// Key 8 is accepted as confirm alongside KeyMap.confirmKey.
				if(action == KeyMap.confirmKey || action == 8)
				{
					if(ShopMenu.goodsList.size() <= 0)
					{
						return;
					}
					GameMenu.hintBox = null;
					stage = 1;
					return;
				}

				if(action == KeyMap.backKey)
				{
					// Dropping the tables, the goods list and digitImage forces enter() to reload them
					// all on the next visit.
					GameCore.instance.scene.shopMenu = null;
					ShopMenu.shopItems = null;
					ShopMenu.equipItems = null;
					ShopMenu.goodsList = null;
					ArrayMathUtil.digitImage = null;
					// returnPage 0 means the map scene, so it is resumed and its leader's state reset
					// before the page is switched.
					if(returnPage == 0)
					{
						GameCore.instance.scene.resume();
						GameCore.instance.scene.refresh();
						GameCore.instance.scene.leader.setState(0);
					}
					GameCore.instance.scene.page = returnPage;
					if(Settings.lowMemory)
					{
						GameMenu.releaseImages();
						ImageLoader.clear(0);
						TextUtil.cachedText = null;
						TextUtil.cachedLines = null;
					}
					return;
				}
				// Any other key moves the list. descBox is cleared even when the selection did not
				// change, so the description is laid out again on the next paint.
				ShopMenu.goodsList.handleKey(action, true);
				descBox = null;
				return;
			}
			if(stage != 1)
			{
				return;
			}

			if(action == KeyMap.confirmKey || action == 8)
			{
				// Purchase checks run in order: money first, then item slots, then equipment
				// slots. The item check refuses any quantity once slotCount reaches itemSlots.
				if(mode == 1 || mode == 3)
				{
					// 购买道具或装备
					if(!canAfford(quantity))
					{
						GameCore.instance.showDialog("银两不够，是否便捷购买银两？", (byte)1, 2);
						return;
					}
					else if(mode == 1)
					{
						if(Item.slotCount() >= BattleContext.itemSlots)
						{
							GameCore.instance.showDialog("包裹中道具格子已满，无法购买，请及时清理", (byte)0, 0);
							return;
						}
					}
					else if(mode == 3 && BattleContext.equipUsed() + quantity > BattleContext.equipSlots)
					{
						// For example, with 20 equipment slots, 18 used and quantity 3, the
						// message reports 2 slots left.
						final int left = BattleContext.equipSlots - BattleContext.equipUsed();
						String text = "包裹中装备格子";
						if(left > 0)
						{
							text += "剩" + left + "格";
						}
						else
						{
							text += "已满";
						}
						text += "，无法购买" + quantity + "件装备，请及时清理";
						GameCore.instance.showDialog(text, (byte)0, 0);
						return;
					}
					purchase();
				}
				else
				{
					// 出售道具或装备
					if(mode == 2 || mode == 4)
					{
						// The total is taken from the list entry before it is removed. In mode 4,
						// quantity stays 1 (see the right-key rule), so exactly one piece is
						// removed.
						int totalPrice = 0;
						if(mode == 4)
						{
							totalPrice = ShopMenu.goodsList.selectedEquip().sellPrice() * quantity;
							short index;
							if((index = Equipment.indexOf(ShopMenu.goodsList.selectedEquip().id)) >= 0)
							{
								// Equipment.slots gives a 1-based slot number, so the bag row used
								// here is that number minus 1.
								BattleContext.equipBag[Equipment.slots[index] - 1] = BattleContext.removeEquip(BattleContext.equipBag[Equipment.slots[index] - 1],
									ShopMenu.goodsList.selectedEquip());
							}
						}
						else if(mode == 2)
						{
							totalPrice = ShopMenu.goodsList.selectedItem().sellPrice() * quantity;
							Item.remove(ShopMenu.goodsList.selectedItem().id, quantity);
						}
						BattleContext.addMoney(totalPrice);
						quantity = 1;
						GameCore.instance.showMessage("已卖出", true);
						// The goods list is rebuilt because the sold goods may have left the bag or
						// dropped to a lower count.
						buildGoodsList();
					}
				}

				// Reached only after a completed purchase or sale, since refused purchases return
				// early. The description and hint are cleared so they get rebuilt.
				stage = 0;
				descBox = null;
				GameMenu.hintBox = null;
				return;
			}
			else if(action == KeyMap.backKey)
			{
				// Back returns to the list without a purchase or sale and drops the chosen
				// quantity.
				stage = 0;
				quantity = 1;
				GameMenu.hintBox = null;
				return;
			}
			else if(action == 2)
			{
				// Action 2 lowers the quantity, but never below 1.
				if(quantity <= 1)
				{
					return;
				}
				--quantity;
				return;
			}
			else
			{
				if(action != 5) return;
				if(mode == 1 || mode == 3)
				{
					// The quantity grows only if the larger total is still affordable; otherwise
					// the dialog offering to buy silver is shown.
					if(!canAfford(quantity + 1))
					{
						GameCore.instance.showDialog("银两不够，是否便捷购买银两？", (byte)1, 2);
						return;
					}
					else
					{
						++quantity;
					}
				}
				else if(mode == 4)
				{
					// Equipment is sold one piece at a time: quantity is always at least 1 here,
					// so this branch always returns.
					if(quantity > 0)
					{
						return;
					}
					++quantity;
				}
				else if(mode == 2)
				{
					// Selling items is capped at the size of the selected stack.
					if(quantity >= ShopMenu.goodsList.selectedItem().count)
					{
						return;
					}
					++quantity;
				}
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Only modes 1 and 3 set a price, so the sale modes always pass. For example, price 30 × 4 =
	 * 120 against 100 money fails.
	 */
	private boolean canAfford(int quantity)
	{
		int price = 0;
		if(mode == 3)
		{
			price = goodsList.selectedEquip().price() * quantity;
		}
		else if(mode == 1)
		{
			price = Item.priceOf(goodsList.selectedItem().id) * quantity;
		}

		return price <= BattleContext.money;
	}

	/**
	 * Called only after canAfford and the slot checks pass. Goods are added first and the money is
	 * deducted after; equipment is added one piece per unit of quantity.
	 */
	private void purchase()
	{
		int price = 0;
		if(mode == 1)
		{ // 道具
			price = Item.priceOf(goodsList.selectedItem().id) * quantity;
			Item.add(goodsList.selectedItem().id, quantity);
		}
		else if(mode == 3)
		{ // 装备
			price = goodsList.selectedEquip().price() * quantity;

			for(int i = 0; i < quantity; i++)
			{
				BattleContext.addEquip(goodsList.selectedEquip().id, 0);
			}
		}

		// Clearing descBox makes paint rebuild the description, for example so it reflects the new
		// goods.
		BattleContext.money -= price;
		quantity = 1;
		descBox = null;

		GameCore.instance.showMessage("购买成功", true);
	}
}
