/*
 * Runs the in-game pause menu: a main icon bar and the equipment, fire-gate, skill, item, quest,
 * fame and system screens it opens. The static state picks the screen and subState picks the step
 * inside it. Whoever sets state calls load, which fetches that screen's images and builds its
 * lists; paint and keyPressed both return early until loaded is true. keyPressed hands each state
 * to its own handler, which moves cursors, edits BattleContext bags and units, and nulls the
 * cached TextBoxes (descBox, hintBox, detailBox, scrollText) so the next paint rebuilds their
 * text. Many fields are static, so their values outlive a single GameMenu object.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu
{
	/**
	 * Index of the highlighted icon on the main bar. next and previous keep it in 0..6 and wrap at
	 * both ends; select maps each value to a screen.
	 */
	private byte cursor;
	
	/**
	 * First bar icon shown when not all seven fit. paint moves it so that cursor always falls
	 * inside the visible window.
	 */
	private byte scrollOffset = 0;
	
	/**
	 * Number of bar icons that fit the screen width. It is recomputed on every state 1 paint and
	 * capped at 7.
	 */
	private byte visibleIcons;
	
	/**
	 * Current screen: 1 main bar, 3 skills, 4 equipment, 5 items, 7 quests, 8 system, 9 fame, 10
	 * fire gate. load prepares images for 2, but paint draws nothing for it and keyPressed ignores
	 * it.
	 */
	static byte state;
	
	/**
	 * False while load is running or after it threw; paint and keyPressed skip all menu work until
	 * it is true.
	 */
	boolean loaded;
	
	/**
	 * Step inside the current screen, for example 3 slot rows and 4 piece list in equipment, 6 tab
	 * row and 8/9 lists in items, 23 list in quests, 32 the fire-gate confirm box.
	 */
	static byte subState;
	
	/**
	 * Loaded only for states 2 and 5, and only the first time.
	 */
	private Image barImage;
	
	/**
	 * One piece list per equipment slot, indexed by selectedSlot. buildEquipList creates the array
	 * and each slot's list on first need.
	 */
	BattleInfo[] infoLists;
	
	/**
	 * Equipment row under the cursor. Values below Equipment.slotNames.length are slots; the value
	 * equal to that length is the SkillTable row.
	 */
	byte selectedSlot;
	
	/**
	 * Set by keyEquip just before equip; equip and equipSelected clear the piece's isNew flag and
	 * then reset it.
	 */
	boolean dirty;
	
	/**
	 * skillTableList lists SkillTable entries, allEquipList every bag piece, itemList the first
	 * item tab and specialItemList the second.
	 */
	BattleInfo skillTableList,
		allEquipList,
		itemList,
		specialItemList;
	
	/**
	 * Its length sets the number of item tabs, the tab spacing and the tab image frame layout.
	 */
	String[] tabNames = new String[]
	{ "道具", "特殊" };
	
	/**
	 * Item tab in focus: 0 shows itemList, 1 shows specialItemList.
	 */
	byte activeTab;
	
	/**
	 * Unit indices chosen as item targets in the unit picker. It is null whenever no picker is
	 * open, and closeUnitSelect sets it back to null.
	 */
	byte[] selectedUnits;
	
	/**
	 * savedUnit keeps the last picked target, so the next picker opens on it. missionTab is the
	 * open quest or fame tab.
	 */
	static byte savedUnit, savedIndex, missionTab;
	
	/**
	 * The missions shown in missionList, in the same row order, so missionList.selectedIndex
	 * indexes it directly.
	 */
	private Chapter[] shownMissions;
	
	BattleInfo missionList;
	
	/**
	 * System menu labels. keySystem matches rows by this text, so a label changed in load must
	 * also change there.
	 */
	String[] menuTexts;
	
	/**
	 * Save slot under the cursor on the save and load pages.
	 */
	byte saveSlotIndex;
	
	/**
	 * Help titles and help bodies as parallel arrays, read once from /data/help.txt by openHelp.
	 */
	private String[] helpKeys,
		helpValues;
	
	/**
	 * Body text of the open help entry. Setting it to null makes the next paint build it for the
	 * entry under listMenu's cursor.
	 */
	TextBox scrollText;
	
	/**
	 * The party shown by every screen; unitIndex picks the unit shown, and switchUnit cycles it.
	 */
	static BattleUnit[] units;
	
	static byte unitIndex;
	
	/**
	 * Corner sheet for the pulsing selection frame. It is static and releaseImages drops it.
	 */
	static Image frameImage;
	
	private Image arrowIconAlt;
	
	private Image arrowImage;
	
	MenuModel menuModel;
	
	/**
	 * rowX and textY place the unit header (switch arrows, name, level) on the skill, equipment
	 * and fire-gate screens.
	 */
	private short rowX = 11;
	
	private static short textY = 46;
	
	/**
	 * Top-left corner of the role portrait on the fire-gate screen. portraitX also sets the gate
	 * grid spacing.
	 */
	private short portraitY = 37;
	
	private short portraitX = 124;
	
	static Image statusIcon, statusIcon2;
	
	private Image panelImage;
	
	private Image pageCounterImage;
	
	/**
	 * blinkPhase becomes 1 on frames that are a multiple of this value, so a larger value blinks
	 * less often.
	 */
	static byte blinkPeriod = 5;
	
	static byte blinkPhase;
	
	private Image fireGateTitleImage, lineImage, titleBanner, iconA, iconB;
	
	/**
	 * One animated icon per fire gate of the unit they were built for. Setting the array to null
	 * makes drawFireGate rebuild it for the current unit.
	 */
	public static AnimationPlayer[] gateIcons;
	
	/**
	 * Fire gate under the cursor. The gates form a grid of four columns, so gate n sits in column
	 * n % 4 and row n / 4.
	 */
	public static short selectedGate;
	
	/**
	 * Text of the fire-gate upgrade confirm box. It is built once per opening and nulled when the
	 * box closes or the unit changes.
	 */
	static TextBox detailBox;
	
	private Image iconC;
	
	/**
	 * Cached bottom hint box. drawHint ignores new text while it is set, so every screen change
	 * has to null it.
	 */
	static TextBox hintBox;
	
	private Image slotImage, scrollArrowImage, deltaArrowImage, moreIconImage,
		equipTitleImage, descTitleImage;
	
	/**
	 * SkillTable ids in the same order as skillTableList rows; skillTableList.selectedIndex
	 * indexes it.
	 */
	byte[] skillTableIds;
	
	/**
	 * Marquee state for framed names in drawEquipName. It is static, so every framed name shares
	 * one scroll position and one pause timer.
	 */
	private static short scrollX, scrollTimer, scrollMax;
	
	/**
	 * Gem rows of one piece of equipment, rebuilt by buildGemSlots.
	 */
	static BattleInfo gemSlotList;
	
	private Image sideArrowImage, slashImage, skillTitleImage;
	
	/**
	 * Skill shown on the skill screen, an index into the current unit's skills.
	 */
	static byte skillIndex;
	
	private AnimationPlayer upgradeButtonAnim;
	
	private Image costIconImage;
	
	static Image menuBarImage;
	
	/**
	 * Mirrored copy of menuBarImage, made once when Settings.mirrorMode is above 0.
	 */
	private static Image mirroredMenuBar;
	
	private Image menuIconsImage, menuIconsSelImage;
	
	private static Image systemTitleImage;
	
	static Image settingsTitleImage;
	
	private static Image saveTitleImage;
	
	static Image loadTitleImage;
	
	static Image aboutTitleImage;
	
	static Image helpTitleImage;
	
	/**
	 * popupLines non-null means the action popup is open; in equipment it then takes every key.
	 * popupCursor is the highlighted row.
	 */
	static byte popupCursor;
	
	static String[] popupLines;
	
	/**
	 * Shared list for the system menu and the help index; setListMenu replaces it with a new list
	 * each time.
	 */
	static BattleInfo listMenu;
	
	private Image tabImage, coinImage, bagLabelImage, itemTitleImage;
	
	/**
	 * Item list cursor kept across rebuilds, so buildItemList can put the cursor back after an
	 * item is used up.
	 */
	static short savedItemIndex;
	
	/**
	 * State of the stat count-up animation: arrays indexed by stat, read by drawStatValue and
	 * cleared by resetStatAnimation.
	 */
	static boolean statsAnimating;
	
	static Image statUpImage;
	
	static int[] baseStats, bonusStats, shownBonus;
	
	static short[] statOffsets;
	
	static AnimationPlayer[] statEffects;
	
	static boolean[] statDone;
	
	private Image statBarImage, statLabelImage, primarySlashImage,
		secondarySlashImage, levelSlashImage;
	
	/**
	 * Shared description box. Screens set it to null to have the next paint rebuild it with the
	 * text of whatever is selected.
	 */
	static TextBox descBox;
	
	private Image questTabImage, questTitleImage, questIconImage,
		fameTabImage, fameTitleImage, fameIconImage;
	
	private static Image backgroundImage;
	
	private Image levelLabelImage, nameImage, portrait, panelTitleImage;
	
	static Image statIconsImage;
	
	private static Image popupFrameImage, boxFrameImage;
	
	/**
	 * Stat used to sort the bag pieces, 0 to 6; key 0 in the piece list cycles it.
	 */
	byte sortKey;
	
	/**
	 * Length of the character's action steps before they were repeated to match the effect; it
	 * stays 0 when they were not repeated.
	 */
	private byte actionStepCount;
	
	/**
	 * Character action steps of the preview, as [set][row][column]. Column 0 of the last row is
	 * the tick at which the set may end.
	 */
	private short[][][] animSteps;
	
	/**
	 * animStep is the set being played and animTick the tick within it; paint advances the tick
	 * while the preview plays.
	 */
	private byte animStep;
	
	private short animTick;
	
	/**
	 * Effect animation and its step rows for the preview, with their own set index and tick.
	 */
	private short[][][] attackSteps;
	
	private AnimationPlayer[] attackAnims;
	
	private byte attackStep;
	
	private short attackTick;
	
	/**
	 * previewPlaying is true while the preview runs; previewEndTime holds when it last ended and
	 * is 0 while it plays.
	 */
	private boolean previewPlaying;
	
	private long previewEndTime;
	
	/**
	 * X of the scrolling SkillTable text on the equipment slot rows, shared across paints.
	 */
	private static int textScroll = 0;
	
	/**
	 * Only loaded is reset here. state and the other static fields keep whatever value they had,
	 * so the caller sets state and then calls load.
	 */
	public GameMenu()
	{
		loaded = false;
	}
	
	
	/**
	 * Loads the images for the current state, builds its lists, then sets loaded. Most images load
	 * only while still null, so re-entering a state keeps them; state 3 reloads its images every
	 * time. hintBox is cleared so the hint is rebuilt for the new screen. An exception is printed
	 * and leaves loaded false.
	 */
	public final void load()
	{
		try
		{
			hintBox = null;
			loaded = false;
			if(Settings.clearCache) ImageLoader.clear();
			
			// The unit header images: drawUnitHeader returns y plus arrowImage's height, so every
			// state that draws the header has to load them here.
			if(state == 2
				|| state == 10
				|| state == 4
				|| state == 3
				|| state == 5)
			{
				if(levelLabelImage == null) levelLabelImage = ImageLoader.load("/sys/240menulv01.png", 0);
				if(arrowImage == null) arrowImage = ImageLoader.load(
					"/sys/240menuar04.png", 0);
			}
			if(state == 5 || state == 7)
			{
				if(arrowIconAlt == null) arrowIconAlt = ImageLoader.load(
					"/sys/240menuar01.png", 0);
			}
			
			if(state == 1)
			{
				// The three bar images are loaded together, so checking menuIconsSelImage alone
				// tells whether all three are present.
				if(menuIconsSelImage == null)
				{
					menuIconsSelImage = ImageLoader
						.load("/sys/menubn03.png", 0);
					menuIconsImage = ImageLoader
						.load("/sys/menubn01.png", 0);
					sideArrowImage = ImageLoader.load("/sys/240menuar01.png",
						0);
				}
			}
			else if(state == 2 || state == 5)
			{
				// panelImage guards the whole group, but the inner checks keep images that another
				// state already loaded.
				if(panelImage == null)
				{
					panelImage = ImageLoader.load("/sys/240menup01.png",
						0);
					if(panelTitleImage == null) panelTitleImage = ImageLoader.load(
						"/sys/240menust01.png", 0);
					
					if(sideArrowImage == null) sideArrowImage = ImageLoader.load(
						"/sys/240menuar01.png", 0);
				}
			}
			if(state == 4 || state == 5)
			{
				// The equipment set is loaded as a group. statIconsImage is static and is needed
				// by drawStatDiffs, which draws nothing without it.
				if(slotImage == null)
				{
					slotImage = ImageLoader.load("/sys/240menust30.png",
						0);
					scrollArrowImage = ImageLoader.load("/sys/240menuar02.png",
						0);
					statIconsImage = ImageLoader
						.load("/sys/240menust155.png", 0);
					deltaArrowImage = ImageLoader.load("/sys/240menuar08.png",
						0);
					moreIconImage = ImageLoader.load("/sys/240menust31.png",
						0);
					equipTitleImage = ImageLoader.load("/sys/240menup02.png", 0);
				}
				
				if(tabImage == null)
				{
					tabImage = ImageLoader.load("/sys/240menust41.png",
						0);
					coinImage = ImageLoader.load("/sys/240menust38.png",
						0);
					bagLabelImage = ImageLoader.load("/sys/240menust42.png",
						0);
				}
				
				if(state == 5 && itemTitleImage == null) itemTitleImage = ImageLoader.load(
					"/sys/240menup10.png", 0);
			}
			else if(state == 3)
			{
				// Unlike the other states, the skill images and a new upgradeButtonAnim are
				// created on every entry to state 3, without null checks.
				statusIcon = ImageLoader.load(
					"/sys/240menust28.png", 0);
				sideArrowImage = ImageLoader
					.load("/sys/240menuar01.png", 0);
				slashImage = ImageLoader
					.load("/sys/240menunum09.png", 0);
				upgradeButtonAnim = new AnimationPlayer();
				upgradeButtonAnim.load("/sys/menuy02.av", "/sys/pics", 0);
				
				skillTitleImage = ImageLoader
					.load("/sys/240menup03.png", 0);
				costIconImage = ImageLoader
					.load("/sys/240menust24.png", 0);
				
				// Image sets 7 and 8 are only requested for the skill screen; sets 1 to 5 below
				// are requested for every state.
				ArrayMathUtil.loadImageSet(7);
				ArrayMathUtil.loadImageSet(8);
			}
			else if(state == 7 || state == 9)
			{
				if(state == 7)
				{
					questIconImage = ImageLoader.load("/sys/icon01.png", 0);
					questTabImage = ImageLoader.load("/sys/240menust50.png",
						0);
					questTitleImage = ImageLoader.load("/sys/240menup12.png", 0);
				}
				if(state == 9)
				{
					fameTitleImage = ImageLoader.load("/sys/240menup13.png",
						0);
					fameTabImage = ImageLoader.load("/sys/240menust51.png",
						0);
					fameIconImage = ImageLoader.load("/sys/240menust52.png",
						0);
				}
				
				if(scrollArrowImage == null)
				{
					scrollArrowImage = ImageLoader.load("/sys/240menuar02.png",
						0);
					
					slashImage = ImageLoader.load("/sys/240menunum09.png",
						0);
				}
			}
			else if(state == 8)
			{
				if(systemTitleImage == null) systemTitleImage = ImageLoader.load(
					"/sys/240menup07.png", 0);
			}
			
			ArrayMathUtil.loadImageSet(1);
			ArrayMathUtil.loadImageSet(2);
			ArrayMathUtil.loadImageSet(3);
			ArrayMathUtil.loadImageSet(4);
			ArrayMathUtil.loadImageSet(5);
			
			if((state == 2 || state == 5)
				&& barImage == null)
			{
				barImage = ImageLoader.load("/sys/240menust05.png",
					0);
				barImage.getWidth();
				barImage.getHeight();
			}
			if(state == 1 || state == 2)
			{
				
			}
			else if(state == 3)
			{
				// skillIndex must already be a valid index for this unit. keyPressed resets it to
				// 0 before opening skills when it is out of range.
				loadSkillPreview(units[unitIndex]);
			}
			else if(state == 4)
			{
				// The equipment screen always opens on slot 0 with the slot rows (subState 3)
				// active.
				Equipment.loadData();
				selectedSlot = 0;
				buildEquipList();
				subState = 3;
			}
			else if(state == 5)
			{
				// The item screen opens on the tab row (subState 6), with neither list showing a
				// highlight until a tab is entered.
				buildItemList();
				itemList.showSelection = false;
				
				Item.loadData();
				if(specialItemList == null)
				{
					// specialItemList holds only items of type 4 or 7, which make up the second
					// tab. The cursor is kept from last time and clamped into range.
					specialItemList = new BattleInfo();
					specialItemList.listType = 1;
				}
				else
				{
					specialItemList.clear();
				}
				// This filter is the opposite of the one in buildItemList, so every bag item known
				// to Item lands in exactly one tab. Items whose Item.indexOf is negative appear in
				// neither tab.
				for(int i = 0; BattleContext.itemBag != null && i < BattleContext.itemBag.length; i++)
				{
					short index;
					if((index = Item
						.indexOf(BattleContext.itemBag[i].id)) >= 0
						&& (Item.types[index] == 4 || Item.types[index] == 7))
					{
						specialItemList.add(BattleContext.itemBag[i]);
					}
				}
				if(specialItemList.size() > 0)
				{
					if(specialItemList.selectedIndex < 0)
					{
						specialItemList.selectedIndex = 0;
					}
					else if(specialItemList.selectedIndex >= specialItemList.size())
					{
						specialItemList.selectedIndex = (short)(specialItemList
							.size() - 1);
					}
				}
				specialItemList.showSelection = false;
				subState = 6;
			}
			else if(state == 7)
			{
				// Quests and fame both start on tab 0 with the list view (subState 23). Mode 0 or
				// 1 selects which mission categories are listed.
				missionTab = 0;
				buildMissionList(0);
				subState = 23;
			}
			else if(state == 9)
			{
				missionTab = 0;
				buildMissionList(1);
				subState = 23;
			}
			else if(state == 8)
			{
				// The settings entry is listed only when Settings.settingsMenu is set, so every entry after
				// it shifts index by one.
				Vector vector = new Vector();
				vector.addElement("超值服务");
				vector.addElement("礼包奖励");
				vector.addElement("游戏积分");
				vector.addElement("储存记录");
				vector.addElement("读取记录");
				if(Settings.settingsMenu)
					vector.addElement("游戏设置");
				vector.addElement("游戏帮助");
				
				vector.addElement("返回标题");
				// Copies the labels out of the Vector so keySystem can look them up by listMenu's
				// index.
				menuTexts = new String[vector.size()];
				for(byte i = 0; i < menuTexts.length; i++)
				{
					menuTexts[i] = vector.elementAt(i).toString();
				}
				// Rebuilds listMenu with these labels and puts its cursor on the first row.
				setListMenu(menuTexts, true, true);
				subState = 12;
			}
			
			// Reached only if nothing above threw; on an exception the menu stays inert because
			// loaded remains false.
			loaded = true;
			
			if(Settings.clearCache) ImageLoader.clear();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	
	/**
	 * Draws one frame. A scene popup replaces the menu, blinkPhase is set, the current state's
	 * screen is drawn, and finally the skill preview timer is advanced or restarted. That timer
	 * step runs after every state's drawing, not only in state 3.
	 */
	public final void paint(Graphics g)
	{
		try
		{
			// While GameCore.instance.scene.popupShown is set, only popup is drawn and the menu is skipped.
			if(GameCore.instance.scene.popupShown)
			{
				if(GameCore.instance.scene.popup != null) GameCore.instance.scene.popup
					.paint(g);
				return;
			}
			if(!loaded) return;
			
			// blinkPhase is 1 on frames where GameCore.instance.frameCount is a multiple of blinkPeriod (every
			// 5th) and 0 otherwise. Arrows and markers shift by it.
			blinkPhase = 0;
			if(GameCore.instance.frameCount % blinkPeriod == 0)
			{
				blinkPhase = 1;
			}
			if(state == 1)
			{
				// Soft-key bar type 3 along the bottom edge, with the icon bar drawn above it.
				ArrayMathUtil.drawSoftKeyBar(g, (byte)3, 0, GameCore.instance.height,
					GameCore.instance.width);
				
				// The bar sits 3 px plus 35 px above the soft-key strip. For example, height 320
				// and softKeyHeight 24 give barY = 320 - 24 - 3 - 35 = 258.
				int barY = GameCore.instance.height
					- ArrayMathUtil.softKeyHeight
					- 3
					- 35;
				
				drawMenuBar(g, 0, barY);
				
				if(sideArrowImage == null) sideArrowImage = ImageLoader.load(
					"/sys/240menuar01.png", 0);
				// The left arrow (frame 0) sits at x 3 and the right arrow (frame 1) at width - 3.
				// Each moves 1 px outward on blink frames.
				TextUtil.drawFrame(g, sideArrowImage,
					sideArrowImage.getWidth() / 2,
					sideArrowImage.getHeight(), 0,
					3 - blinkPhase,
					barY + menuBarImage.getHeight() / 2, 6);
				
				TextUtil.drawFrame(g, sideArrowImage,
					sideArrowImage.getWidth() / 2,
					sideArrowImage.getHeight(), 1,
					GameCore.instance.width - 3 + blinkPhase,
					barY + menuBarImage.getHeight() / 2, 10);
				
				// menuIconsImage holds the seven icons side by side, and menuIconsSelImage holds
				// seven highlight frames stacked vertically.
				int iconW = menuIconsImage.getWidth() / 7;
				int selH = menuIconsSelImage.getHeight() / 7;
				
				// For example, width 240, side arrow sheet width 20 and iconW 30 give (240 - 6 -
				// 20) / 33 = 6 visible icons.
				visibleIcons = (byte)((GameCore.instance.width
					- 6 - sideArrowImage.getWidth()) / (iconW + 3));
				
				if(visibleIcons > 7) visibleIcons = 7;
				
				// Splits the leftover width into visibleIcons + 1 equal gaps. With the numbers
				// above, (214 - 180) / 7 = 4 px, so icons start at x 3 + 10 + 4 = 17 and are 34 px
				// apart.
				int gap = (GameCore.instance.width
					- 6
					- sideArrowImage.getWidth()
					- visibleIcons * iconW)
					/ (visibleIcons + 1);
				
				// Keeps cursor inside the window scrollOffset .. scrollOffset + visibleIcons - 1.
				// Moving past either end shifts the window by one.
				if(cursor < scrollOffset)
				{
					scrollOffset = cursor;
				}
				
				if(cursor > scrollOffset + visibleIcons - 1)
				{
					scrollOffset = (byte)(cursor - visibleIcons + 1);
				}
				int startX = 3
					+ sideArrowImage.getWidth() / 2
					+ gap;
				
				for(byte i = scrollOffset; i < 7
					&& i < scrollOffset + visibleIcons; i++)
				{
					int iconX = startX + (i - scrollOffset) * (iconW + gap);
					int iconY = barY + menuBarImage.getHeight() - 6;
					
					// For the selected icon, its highlight frame is drawn at the base position and
					// the plain icon is lifted by selH + 3 px so it stands above it.
					if(cursor == i)
					{
						TextUtil.drawFrame(g, menuIconsSelImage,
							menuIconsSelImage.getWidth(), selH,
							i, iconX, iconY, 36);
						iconY -= selH + 3;
					}
					
					TextUtil.drawFrame(g, menuIconsImage, iconW,
						menuIconsImage.getHeight(), i, iconX, iconY,
						36);
				}
			}
			else if(state == 2)
			{
				
			}
			else if(state == 3)
			{
				BattleUnit unit = units[unitIndex];
				
				try
				{
					drawBackground(g, skillTitleImage);
					
					// The animated upgrade button replaces the left soft key only when the skill
					// can be upgraded and is not yet at max level.
					if(unit.skills[skillIndex].canUpgrade(unit)
						&& !units[unitIndex].skills[skillIndex].isMaxLevel())
					{
						upgradeButtonAnim.setPosition(0, GameCore.instance.height);
						upgradeButtonAnim.paint(g);
						
						if(GameCore.instance.frameCount % 2 == 0)
							upgradeButtonAnim.nextFrame(true);
						
						if(Settings.touchScreen)
						{
							// On touch screens, this stores the left button's hit area as {x, y,
							// w, h}, a 32 px square above the bottom margin.
							ArrayMathUtil.leftButtonRect = new int[]
							{ ArrayMathUtil.softKeyMargin,
								GameCore.instance.height
									- ArrayMathUtil.softKeyMargin
									- 32,
								32, 32 };
						}
						ArrayMathUtil.drawSoftKeyBar(g, (byte)2, ArrayMathUtil.softKeyMargin,
							GameCore.instance.height - ArrayMathUtil.softKeyMargin,
							GameCore.instance.width - ArrayMathUtil.softKeyMargin);
					}
					else if(!GameCore.instance.controlsHidden)
					{
						ArrayMathUtil.drawSoftKeyBar(g, (byte)3, ArrayMathUtil.softKeyMargin,
							GameCore.instance.height - ArrayMathUtil.softKeyMargin,
							GameCore.instance.width - ArrayMathUtil.softKeyMargin);
					}
					
					// Everything below is laid out downward from the header's bottom edge.
					short headerY = (short)(drawUnitHeader(g, unit, rowX, textY) + 9);
					
					if(lineImage == null)
					{
						lineImage = ImageLoader.load(
							"/sys/240menust03.png", 0);
					}
					
					g.drawImage(lineImage, 16, headerY, 0);
					
					short lineY = (short)(headerY + lineImage.getHeight() + 5);
					
					// A skill at level 0 or below has its name drawn in grey; a learned skill is
					// drawn in black.
					if(units[unitIndex].skills[skillIndex].level <= 0)
					{
						g.setColor(0x6d6c68);
					}
					else
					{
						g.setColor(0);
					}
					
					// levelGap widens to 10 px on 360-wide screens. For example, charWidth 12
					// gives levelX = 16 + 60 + 5 = 81.
					int levelGap = 5;
					if(GameCore.instance.width == 360)
					{
						levelGap = 10;
					}
					int levelX = 16
						+ 5 * ArrayMathUtil.charWidth
						+ levelGap;
					// Takes the level's digit count as level / 10 + 1, which is exact for 0..99. The
					// suffix goes after that many digits.
					int suffixX = levelX
						+ (unit.skills[skillIndex].level / 10 + 1)
						* ArrayMathUtil.levelDigitWidth
						+ 5;
					
					g.drawString(SkillData.nameOf(
						units[unitIndex].skills[skillIndex].skillId),
						16, lineY, 20);
					
					// A maxed skill shows fixed text at levelX instead of the level digits and
					// suffix.
					if(!units[unitIndex].skills[skillIndex].isMaxLevel())
					{
						TextUtil.drawNumber(g,
							unit.skills[skillIndex].level,
							levelX,
							lineY + (TextUtil.lineHeight - ArrayMathUtil.levelDigitHeight) / 2,
							ArrayMathUtil.levelDigitImage,
							ArrayMathUtil.levelDigitWidth,
							ArrayMathUtil.levelDigitHeight,
							17);
						
						g.drawString("级", suffixX, lineY, 20);
					}
					else
					{
						g.drawString("满级", levelX, lineY, 20);
					}
					
					byte[] skillFlags;
					// Flag [2] picks the cost badge: 1 uses statusIcon with the mp digits, 2 uses
					// statusIcon2 with digit set 9, and any other value draws no badge.
					if((skillFlags = SkillData
						.flagsOf(units[unitIndex].skills[skillIndex].skillId))[2] == 1)
					{
						if(statusIcon == null)
							statusIcon = ImageLoader.load(
								"/sys/240menust28.png", 0);
						
						// Places the icon from the text end and x 240 + charWidth. For example,
						// suffixX 70, charWidth 10 and a 20 px icon give (70 + 250 - 20) / 2 = 150.
						int iconX = (suffixX + 240 + ArrayMathUtil.charWidth
							- statusIcon.getWidth()) / 2;
						int iconY = lineY + (TextUtil.lineHeight - statusIcon.getHeight()) / 2;
						g.drawImage(statusIcon, iconX, iconY, 17);
						
						// The number next to the badge is SkillData.valueAt with type 1, for the
						// skill's current level.
						TextUtil.drawNumber(g,
							SkillData.valueAt(unit,
								(short)unit.skills[skillIndex].skillId,
								unit.skills[skillIndex].level,
								(byte)1),
							iconX + statusIcon.getWidth() / 2 + 10,
							iconY + (statusIcon.getHeight() - ArrayMathUtil.mpDigitHeight) / 2,
							ArrayMathUtil.mpDigitImage,
							ArrayMathUtil.mpDigitWidth,
							ArrayMathUtil.mpDigitHeight,
							20);
					}
					else if(skillFlags[2] == 2)
					{
						ArrayMathUtil.loadImageSet(9);
						
						if(statusIcon2 == null) statusIcon2 = ImageLoader
							.load("/sys/240menust29.png", 0);
						
						int iconX = (suffixX + 240 + ArrayMathUtil.charWidth
							- statusIcon2.getWidth()) / 2;
						int iconY = lineY + (TextUtil.lineHeight - statusIcon2.getHeight()) / 2;
						g.drawImage(statusIcon2, iconX, iconY, 17);
						
						TextUtil.drawNumber(g,
							SkillData.valueAt(unit,
								(short)unit.skills[skillIndex].skillId,
								unit.skills[skillIndex].level,
								(byte)1),
							iconX + statusIcon2.getWidth() / 2 + 10,
							iconY + (statusIcon2.getHeight() - ArrayMathUtil.digitHeight) / 2,
							ArrayMathUtil.digitImage,
							ArrayMathUtil.digitWidth,
							ArrayMathUtil.digitHeight,
							20);
					}
					
					// The preview box is 203 x 100 px at x 16; the debug rectangle outlines
					// exactly that area.
					int boxY = lineY + TextUtil.lineHeight + 5;
					if(Settings.debugMode)
					{
						g.drawRect(16, boxY, 203, 100);
					}
					
					// Passive skills (flag [0] == 3) show a message instead of the preview;
					// loadSkillPreview also returns early for them.
					if(SkillData.flagsOf(unit.skills[skillIndex].skillId)[0] == 3)
					{
						g.setColor(0);
						g.drawString("被动技能无效果",
							117, boxY + 50 - TextUtil.lineHeight / 2, 17);
					}
					else
					{
						// The clip keeps the preview sprites inside the box. target == 1 moves the
						// effect's end point to x 87 instead of 117.
						g.setClip(24, boxY + 8, 187, 84);
						
						if(units[unitIndex].skills[skillIndex].target == 1)
						{
							drawSkillPreview(g, unit, 162, boxY + 100 - 8 - 5, 87);
						}
						else
						{
							drawSkillPreview(g, unit, 162, boxY + 100 - 8 - 5, 117);
						}
						g.setClip(0, 0,
							GameCore.instance.width,
							GameCore.instance.height);
					}
					
					if(slashImage == null) slashImage = ImageLoader
						.load("/sys/240menunum09.png", 0);
					// Page arrows on both sides of the preview box, at x 16 and x 219, vertically
					// centred on the box; they move 1 px inward on blink frames.
					TextUtil.drawFrame(g, sideArrowImage,
						sideArrowImage.getWidth() / 2,
						sideArrowImage.getHeight(),
						0, 16 + blinkPhase, boxY + 50, 6);
					
					TextUtil.drawFrame(g, sideArrowImage,
						sideArrowImage.getWidth() / 2,
						sideArrowImage.getHeight(),
						1, 219 - blinkPhase, boxY + 50, 10);
					
					// Right-aligns the "n/total" counter to x 214. For example, skill 3 of 12,
					// digit width 7 and slash width 6 give 214 - (7 + 6 + 14) = 187.
					int pageX = 214
						- (TextUtil.digitCount(skillIndex + 1) * ArrayMathUtil.pageDigitWidth
							+ slashImage.getWidth()
							+ TextUtil.digitCount(unit.skills.length) * ArrayMathUtil.pageDigitWidth);
					int pageY = boxY + 100 - 5;
					
					TextUtil.drawNumber(g, skillIndex + 1, pageX, pageY,
						ArrayMathUtil.pageDigitImage,
						ArrayMathUtil.pageDigitWidth,
						ArrayMathUtil.pageDigitHeight,
						36);
					
					g.drawImage(slashImage,
						pageX + TextUtil.digitCount(skillIndex + 1) * ArrayMathUtil.pageDigitWidth,
						pageY, 36);
					
					TextUtil.drawNumber(g, unit.skills.length,
						pageX + TextUtil.digitCount(skillIndex + 1) * ArrayMathUtil.pageDigitWidth
							+ slashImage.getWidth(),
						pageY,
						ArrayMathUtil.pageDigitImage,
						ArrayMathUtil.pageDigitWidth,
						ArrayMathUtil.pageDigitHeight,
						36);
					
					int titleY = boxY + 100 + 5;
					// Centres the description title between x 255 / 2 and the line image's
					// midpoint; anchor 3 centres the image on that point.
					short titleX = (short)((255 + lineImage.getWidth()) / 2);
					
					if(descTitleImage == null) descTitleImage = ImageLoader
						.load("/sys/240menust08.png", 0);
					g.drawImage(lineImage, 16, titleY, 0);
					g.drawImage(descTitleImage, titleX, titleY, 3);
					
					// The description area is 25 px tall, or 55 px on 360- and 320-wide screens.
					int descHeight = 25;
					if(GameCore.instance.width == 360
						|| GameCore.instance.width == 320)
					{
						descHeight = 55;
					}
					int descY = titleY + descTitleImage.getHeight();
					
					// Built once and then reused. keyPressed nulls descBox whenever the skill, the
					// unit or the skill level changes, so the text stays current.
					if(descBox == null)
					{
						descBox = new TextBox();
						descBox.setPosition(16, descY);
						descBox.setSize(208, descHeight);
						
						SkillData.describe(descBox, unit,
							(short)unit.skills[skillIndex].skillId);
						
						// Keeps visibleLines no greater than descBox.lineCount().
						if(descBox.lineCount() < descBox.visibleLines)
						{
							descBox.visibleLines = descBox.lineCount();
						}
					}
					
					if(descBox != null)
						descBox.paint(g, 0);
					
					int costY = descY + descHeight + 5;
					
					if(!unit.skills[skillIndex].isMaxLevel())
					{
						// A negative upgradeCost means there is no money cost: the coin icon and
						// number are skipped, and the book name moves to the left edge.
						short cost = unit.skills[skillIndex].upgradeCost();
						int costX = costIconImage.getWidth() + 5;
						int costMidY = costY + ArrayMathUtil.lineHeight / 2;
						// The + binds before >>, so this is (costX + 276) / 2. For example, a 20
						// px icon gives costX 25 and bookX = 301 >> 1 = 150, anchored top-centre.
						int bookX = costX + 256 + 20 >> 1;
						int bookAnchor = 17;
						if(cost >= 0)
						{
							g.drawImage(costIconImage, 16, costMidY, 6);
							
							TextUtil.drawNumber(g, cost, costX + 16, costMidY,
								ArrayMathUtil.levelDigitImage,
								ArrayMathUtil.levelDigitWidth,
								ArrayMathUtil.levelDigitHeight, 6);
						}
						else
						{
							bookX = 16;
							bookAnchor = 20;
						}
						
						short bookId;
						short bookIndex;
						// The book name is shown only when the skill names a book id and Item
						// knows that id.
						if((bookId = unit.skills[skillIndex].upgradeBookId()) >= 0
							&& (bookIndex = Item.indexOf(bookId)) >= 0)
						{
							g.setColor(0xb51707);
							g.drawString(
								Item.names[bookIndex] + "(书)",
								bookX, costY, bookAnchor);
						}
					}
					else
					{
						g.setColor(0xff0000);
						g.drawString("已达最高重", 16, costY, 20);
					}
					// The hint text carries inline image tags that TextBox draws as key icons.
					String str = "<img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</>键或点击其标识切换人物，左右或4、6键翻页查看其它技能";
					
					if(GameCore.instance.scene.guide.active)
						str = GameCore.instance.scene.guide.hint;
					
					// drawHint builds its box only when hintBox is null, so this text takes effect
					// only after hintBox has been cleared.
					drawHint(g, str, 0, 0, 0, 0, false);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(state == 5)
			{
				// Item subStates 6, 7, 8, 30 and 9 draw only the item screen; 10, 11 and 31 draw
				// the unit picker on top of it.
				if(subState == 6 || subState == 7
					|| subState == 8
					|| subState == 30
					|| subState == 9)
				{
					drawItemScreen(g);
				}
				if(subState == 10 || subState == 11
					|| subState == 31)
				{
					drawItemScreen(g);
					drawUnitSelect(g);
				}
			}
			else if(state == 4)
			{
				drawEquipScreen(g, units[unitIndex]);
			}
			else if(state == 7)
			{
				drawMissionScreen(g, 0);
			}
			else if(state == 9)
			{
				drawMissionScreen(g, 1);
			}
			else if(state == 8)
			{
				// Every system page needs listMenu to be filled, including the save, load and
				// volume pages, which do not draw it.
				if(listMenu != null
					&& listMenu.size() > 0)
				{
					// The list is 11 characters wide, centred, starts at y 50 and ends 50 px above
					// the bottom.
					int listWidth = 11 * TextUtil.charWidth;
					int listX = (GameCore.instance.width - listWidth) / 2;
					int listHeight = GameCore.instance.height - 100;
					
					if(subState == 12)
					{
						drawBackground(g, systemTitleImage);
						if(!GameCore.instance.controlsHidden)
						{
							ArrayMathUtil.drawSoftKeyBar(g, (byte)3, ArrayMathUtil.softKeyMargin,
								GameCore.instance.height - ArrayMathUtil.softKeyMargin,
								GameCore.instance.width - ArrayMathUtil.softKeyMargin);
						}
						
						drawListMenu(g, listX, 50, listWidth, listHeight,
							TextUtil.lineHeight + 2);
					}
					else if(subState == 15
						|| subState == 16)
					{
						// 16 is the load page and 15 the save page. Both share the slot list drawn
						// by BattleContext.drawSlots with 13 px side margins.
						if(subState == 16)
						{
							if(loadTitleImage == null) loadTitleImage = ImageLoader
								.load("/sys/240menup133.png", 0);
							drawBackground(g, loadTitleImage);
						}
						else
						{
							if(saveTitleImage == null) saveTitleImage = ImageLoader
								.load("/sys/240menup122.png", 0);
							
							drawBackground(g, saveTitleImage);
						}
						
						ArrayMathUtil.drawSoftKeyBar(g, (byte)3, ArrayMathUtil.softKeyMargin,
							GameCore.instance.height - ArrayMathUtil.softKeyMargin,
							GameCore.instance.width - ArrayMathUtil.softKeyMargin);
						
						BattleContext.drawSlots(g, saveSlotIndex, 13, 50,
							GameCore.instance.width - 26);
					}
					else if(subState == 14)
					{
						drawBackground(g, helpTitleImage);
						ArrayMathUtil.drawSoftKeyBar(g, (byte)3, ArrayMathUtil.softKeyMargin,
							GameCore.instance.height - ArrayMathUtil.softKeyMargin,
							GameCore.instance.width - ArrayMathUtil.softKeyMargin);
						if(helpTitleImage == null) helpTitleImage = ImageLoader
							.load("/sys/240menup16.png", 0);
						
						drawListMenu(g, listX, 50, listWidth, listHeight,
							TextUtil.lineHeight + 2);
					}
					else if(subState == 17)
					{
						drawBackground(g, helpTitleImage);
						
						ArrayMathUtil.drawSoftKeyBar(g, (byte)2, ArrayMathUtil.softKeyMargin,
							GameCore.instance.height - ArrayMathUtil.softKeyMargin,
							GameCore.instance.width - ArrayMathUtil.softKeyMargin);
						
						// Built for the row under listMenu's cursor. That row index also indexes
						// helpValues, because openHelp fills listMenu from helpKeys in the same
						// order.
						if(scrollText == null)
						{
							scrollText = new TextBox();
							scrollText.setPosition(13, 50);
							scrollText.setSize(GameCore.instance.width - 2
								* scrollText.posX, listHeight);
							
							scrollText.setText(
								"        " + helpValues[listMenu.selectedIndex], "|",
								0x373737);
							scrollText.layout();
						}
						scrollText.paint(g);
					}
					else if(subState == 13)
					{
						drawBackground(g, settingsTitleImage);
						ArrayMathUtil.drawSoftKeyBar(g, (byte)2, ArrayMathUtil.softKeyMargin,
							GameCore.instance.height - ArrayMathUtil.softKeyMargin,
							GameCore.instance.width - ArrayMathUtil.softKeyMargin);
						if(settingsTitleImage == null) settingsTitleImage = ImageLoader
							.load("/sys/240menup144.png", 0);
						
						// The volume page draws only the bar for Settings.volume;
						// MenuScreen.adjustVolume changes it in keySystem.
						MenuScreen.drawVolumeBar(g, Settings.volume);
					}
				}
			}
			else if(state == 10)
			{
				drawFireGate(g, units[unitIndex]);
			}
			
			// Replay timing for the skill preview. While previewPlaying is set, the character tick
			// advances on every paint. The effect tick advances only after the character has moved
			// past its first step. When the preview ends, drawSkillPreview clears previewPlaying
			// and stamps previewEndTime, and the block below restarts it 1500 ms later.
			if(previewPlaying)
			{
				animTick++;
				if(animStep > 0)
				{
					attackTick++;
				}
				return;
			}
			// Reached only while previewPlaying is false. Ticks restart at -1 so the first
			// increment lands on 0. With previewEndTime at 0 after construction, this check passes
			// on the first paint.
			if(System.currentTimeMillis() - previewEndTime > 1500L)
			{
				previewPlaying = true;
				previewEndTime = 0L;
				attackStep = 0;
				animStep = 0;
				attackTick = -1;
				animTick = -1;
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	// 火门界面
	private void drawFireGate(Graphics g, BattleUnit unit)
	{
		// Hint text with an inline image tag and a highlighted span, drawn by drawHint at the end
		// of this method.
		String mess = "<img>/sys/wenzi29.png</>或5键提升<1>火门等级</>,升级火门需要一定的材料,当最后一重开启后您可以自由升级所有火门";
		
		// iconA guards the group, so iconB and iconC are loaded in the same step.
		if(iconA == null)
		{
			iconA = ImageLoader
				.load("/sys/240menust62.png", 0);
			iconB = ImageLoader
				.load("/sys/240menust61.png", 0);
			iconC = ImageLoader
				.load("/sys/240menust07.png", 0);
		}
		
		if(fireGateTitleImage == null)
			fireGateTitleImage = ImageLoader.load("/sys/240menup14.png",
				0);
		if(lineImage == null)
			lineImage = ImageLoader.load("/sys/240menust03.png",
				0);
		
		drawBackground(g, fireGateTitleImage);
		
		// The portrait is requested on every paint from the role id path; a null result just skips
		// the portrait.
		portrait = ImageLoader.load("/sys/240menuc0"
			+ unit.roleId + ".jpg", 0);
		
		if(portrait != null)
		{
			g.drawImage(portrait, portraitX, portraitY, 20);
		}
		
		short headerY = (short)(drawUnitHeader(g, unit, rowX, textY) + 10);
		
		g.drawImage(lineImage, 16, headerY, 0);
		int gridY = headerY + lineImage.getHeight() + 20;
		
		// Column spacing for the gate grid. For example, portraitX 124 gives sep 24, so the
		// columns sit at x 24, 48, 72 and 96 and rows are 26 px apart from gridY.
		int sep = portraitX / 5;
		
		if(unit.fireGates != null)
		{
			// gateIcons is static and sized by the first unit shown. Each icon is created once,
			// with its position fixed.
			if(gateIcons == null)
				gateIcons = new AnimationPlayer[unit.fireGates.length];
			
			for(int i = 0; i < unit.fireGates.length; i++)
			{
				if(gateIcons[i] == null)
				{
					gateIcons[i] = new AnimationPlayer();
					gateIcons[i].load("/sys/176menuf01.av", 0);
					gateIcons[i].setPosition(sep + sep
						* (i % 4), gridY
						+ i / 4 * 26);
				}
				if(gateIcons[i] != null)
				{
					// Frame 0 when currentLevel is 0 or less, otherwise frame 1.
					if(unit.fireGates[i].currentLevel <= 0)
					{
						gateIcons[i].setAnimIndex(0);
					}
					else
					{
						gateIcons[i].setAnimIndex(1);
					}
					gateIcons[i].paint(g);
					
					if(GameCore.instance.frameCount % 2 == 0)
						gateIcons[i].nextFrame(true);
				}
			}
		}
		
		// The 26 px frame is centred on the selected icon using the same grid formula. Gate 5
		// (column 1, row 1) gives a frame at x 48 - 13 = 35 and y gridY + 26 - 13.
		drawSelectionFrame(g, sep + sep * (selectedGate % 4)
			- 13, gridY + selectedGate / 4 * 26
			- 13, 26, 26);
		
		short nameY = (short)(headerY + 120);
		
		// The gate name is drawn outlined, 4 character widths left of the portrait, and lined up
		// with iconA.
		TextUtil.drawOutlinedText(g,
			unit.fireGates[selectedGate].name, portraitX
				- 4 * ArrayMathUtil.charWidth, nameY + ArrayMathUtil.lineHeight
				/ 2 - iconA.getHeight() / 2, 0,
			0xffffff, 36);
		
		// Anchor 40 puts iconB's bottom-right corner at x 21. The gate number follows from x 26,
		// then iconA after its digits.
		g.drawImage(iconB, 21, nameY, 40);
		
		TextUtil.drawNumber(g, selectedGate + 1, 26, nameY,
			ArrayMathUtil.pageDigitImage, ArrayMathUtil.pageDigitWidth,
			ArrayMathUtil.pageDigitHeight, 36);
		
		g.drawImage(iconA, 26
			+ TextUtil.digitCount(selectedGate + 1)
			* ArrayMathUtil.secondaryDigitWidth + 5, nameY, 36);
		
		short lineY = (short)(headerY + 120 + 10);
		g.drawImage(lineImage, 14, lineY, 0);
		
		short textTop = (short)(lineY + lineImage.getHeight() + 10);
		g.drawImage(iconC, 16, lineY + lineImage.getHeight(),
			0);
		
		short descY = (short)(textTop + iconC.getHeight() + 10);
		
		// Built once per selected gate; keyFireGate nulls descBox after a move or unit switch so
		// the text follows the cursor.
		if(descBox == null)
		{
			descBox = new TextBox();
			descBox.setPosition(16, descY);
			descBox.setSize(lineImage.getWidth(),
				GameCore.instance.height - 35 - descY);
			
			ItemInfo.describe(descBox,
				unit.fireGates[selectedGate]);
			
			if(descBox.lineCount() < descBox.visibleLines)
			{
				descBox.visibleLines = descBox.lineCount();
			}
		}
		// The box runs from descY down to 35 px above the bottom of the screen.
		descBox.paint(g, 0, 0);
		
		// Soft-key positions default to the full screen's bottom corners; the confirm box below
		// moves them to its own corners.
		short softX = 0;
		short softY = GameCore.instance.height;
		short softRight = (short)(GameCore.instance.width - ArrayMathUtil.softKeyMargin);
		
		// Created lazily for the fire gate. State 3's load also creates one, so the existing
		// object may come from there.
		if(ItemInfo.canUpgrade(unit, selectedGate) && upgradeButtonAnim == null)
		{
			upgradeButtonAnim = new AnimationPlayer();
			upgradeButtonAnim.load("/sys/menuy02.av", "/sys/pics", 0);
		}
		
		// subState 32 opens the confirm box. Its height is (upgradeMaterials lines + 2) text lines, plus two
		// banners and 24 px of padding. The soft-key positions move to the box's bottom corners.
		if(subState == 32)
		{
			if(titleBanner == null) titleBanner = ImageLoader
				.load("/sys/240menust14.png", 0);
			
			int w = titleBanner.getWidth() + 40;
			int h = (unit.fireGates[selectedGate].upgradeMaterials.length + 2)
				* TextUtil.lineHeight
				+ 2 * titleBanner.getHeight() + 20 + 4;
			// For example, a 160 px banner gives w 200. With 3 materials and lineHeight 16, h = 5
			// * 16 + 2 * 10 + 24 = 124 for a 10 px banner, so a 240 x 320 screen places the box at
			// x 20, y 98.
			int x = GameCore.instance.width - w >> 1;
			int y = GameCore.instance.height - h >> 1;
			
			softX = (short)x;
			softY = (short)(y + h);
			softRight = (short)(softX + w);
			
			drawFrame(g, x, y, w, h, 1);
			
			short bannerX = (short)(x + (w - titleBanner.getWidth()) / 2);
			short topY = (short)(y + 10 + TextUtil.lineHeight + 2);
			short bottomY = (short)(y + h - 10 - TextUtil.lineHeight - 2);
			
			g.setColor(0xffffff);
			g.drawString(
				unit.fireGates[selectedGate].name, x + w
					/ 2, y + 10, 17);
			
			g.drawImage(titleBanner, bannerX, topY, 0);
			
			// detailBox is built once per opening of the box. keyFireGate nulls it when the box
			// closes or the unit changes.
			if(detailBox == null)
			{
				detailBox = new TextBox();
				
				detailBox.setPosition(bannerX, topY
					+ titleBanner.getHeight());
				
				detailBox.setSize(
					w + lineImage.getWidth() >> 1,
					bottomY - topY - titleBanner.getHeight());
				
				// The box is filled by the gate's describeUpgrade for this unit.
				unit.fireGates[selectedGate].describeUpgrade(
					detailBox, unit);
				
				if(detailBox.lineCount() < detailBox.visibleLines)
					detailBox.visibleLines = detailBox.lineCount();
			}
			detailBox.paint(g, 0, 0);
			g.drawImage(titleBanner, bannerX, bottomY, 0);
			
			g.setColor(0xffffff);
			
			// Anchor 33 puts the prompt's bottom-centre 2 px above the box's bottom edge.
			g.drawString("确认升级？",
				x + w / 2, y + h - 2, 33);
		}
		
		// When the gate can be upgraded, the animated button takes the left soft-key corner;
		// otherwise left soft key type 1 is drawn. Right soft key type 2 is drawn in both cases.
		if(ItemInfo.canUpgrade(unit, selectedGate))
		{
			if(subState == 32)
			{
				upgradeButtonAnim.setPosition(softX - 5, softY + 5);
			}
			else
			{
				upgradeButtonAnim.setPosition(softX, softY);
			}
			upgradeButtonAnim.paint(g);
			
			if(GameCore.instance.frameCount % 2 == 0)
				upgradeButtonAnim.nextFrame(true);
		}
		else
		{
			ArrayMathUtil.drawSoftKeyBar(g, (byte)1,
				softX + ArrayMathUtil.softKeyMargin, softY
					- ArrayMathUtil.softKeyMargin, softRight
					- ArrayMathUtil.softKeyMargin);
		}
		
		ArrayMathUtil.drawSoftKeyBar(g, (byte)2,
			softX + ArrayMathUtil.softKeyMargin, softY
				- ArrayMathUtil.softKeyMargin, softRight
				- ArrayMathUtil.softKeyMargin);
		
		// The touch area is a 35 px square just above softY, so inside the confirm box it follows
		// the box's corner.
		if(Settings.touchScreen && upgradeButtonAnim != null)
		{
			ArrayMathUtil.leftButtonRect = new int[]
			{ softX, softY - 35, 35, 35 };
		}
		
		drawHint(g, mess, 0, 0, 0, 0, false);
	}
	
	
	/**
	 * Draws the one-line hint box. The TextBox is built on first use and kept in hintBox, so
	 * later calls ignore new text and bounds until hintBox is set to null (load does this). Null
	 * or empty text draws nothing. Without keepBounds, the box spans x 30 to width - 30, is one
	 * text line plus 2 px tall, and sits 5 px above the bottom. 320x240 screens use a fixed height
	 * of 25 px.
	 */
	public static void drawHint(Graphics g, String text, int x,
		int y, int w, int h, boolean keepBounds)
	{
		if(text != null && !"".equals(text))
		{
			if(hintBox == null)
			{
				if(!keepBounds)
				{
					h = ArrayMathUtil.lineHeight + 2;
					x = 30;
					y = GameCore.instance.height - 5 - h;
					w = GameCore.instance.width - 60;
					if(GameCore.instance.width == 320
						&& GameCore.instance.height == 240)
					{
						h = 25;
						y = GameCore.instance.height - 5 - h;
					}
				}
				
				hintBox = new TextBox();
				
				hintBox.setPosition(x + 2, y + 2);
				hintBox.setSize(w - 4, h);
				
				// The text is red when GameCore.instance.scene.guide.active is set. Callers also swap
				// in guide.hint as the text in that case.
				if(GameCore.instance.scene.guide.active)
					hintBox.setText(text, null,
						0xff0000);
				else
					hintBox.setText(text, null, 0xffffff);
			}
			hintBox.paint(g, 2);
		}
	}
	
	
	/**
	 * Draws the four corners of frameImage (a 2x2 sheet) around the rectangle, grown by 4 px on
	 * each side. The first call only loads the image and returns, so the frame appears from the
	 * next paint; releaseImages brings that back. Whenever GameCore.instance.frameCount is a multiple of 3, the
	 * corners move out by 1 px to pulse.
	 */
	public static void drawSelectionFrame(Graphics g, int x, int y, int w,
		int h)
	{
		if(frameImage == null)
		{
			frameImage = ImageLoader.load("/sys/240menuar05.png",
				0);
			return;
		}
		
		int pulse = 0;
		if(GameCore.instance.frameCount % 3 == 0)
		{
			pulse = 1;
		}
		
		// For example, a 16 x 16 sheet gives 8 px corners. A box (10, 20, 26, 26) grows to (6, 16,
		// 34, 34), and the corners land at (6, 16), (32, 16), (6, 42) and (32, 42), each moved 1
		// px outward on pulse frames.
		int cornerW = frameImage.getWidth() / 2,
			cornerH = frameImage.getHeight() / 2;
		x -= 4;
		y -= 4;
		w += 8;
		h += 8;
		
		TextUtil.drawFrame(g, frameImage, cornerW, cornerH, 0, x
			- pulse, y - pulse, 20);
		TextUtil.drawFrame(g, frameImage, cornerW, cornerH, 1, x
			+ w - cornerW + pulse, y - pulse, 20);
		TextUtil.drawFrame(g, frameImage, cornerW, cornerH, 2, x
			- pulse, y + h - cornerH + pulse, 20);
		TextUtil.drawFrame(g, frameImage, cornerW, cornerH, 3, x
			+ w - cornerW + pulse, y + h - cornerH + pulse, 20);
	}
	
	
	/**
	 * Draws the equipment screen. subState 3 shows four stat bars and one row per slot; 4, 10 and
	 * 18 show one slot's stat changes, with the piece or SkillTable list and description in 4 and
	 * 18; an open popup is drawn last.
	 */
	private void drawEquipScreen(Graphics g, BattleUnit theUnit)
	{
		try
		{
			drawBackground(g, equipTitleImage);
			
			ArrayMathUtil.drawSoftKeyBar(g, (byte)3, ArrayMathUtil.softKeyMargin,
				GameCore.instance.height - ArrayMathUtil.softKeyMargin,
				GameCore.instance.width - ArrayMathUtil.softKeyMargin);
			
			short headerY = (short)(drawUnitHeader(g, theUnit, rowX, textY) + 9);
			if(lineImage == null)
			{
				lineImage = ImageLoader.load("/sys/240menust03.png",
					0);
			}
			
			if(descTitleImage == null)
				descTitleImage = ImageLoader.load("/sys/240menust08.png", 0);
			
			g.drawImage(lineImage, 16, headerY, 0);
			
			StringBuffer sb = new StringBuffer();
			
			if(subState == 3)
			{
				// The slot rows and the stat bars share this top edge.
				short listY = (short)(headerY + lineImage.getHeight() + 9);
				
				int nameWidth = lineImage.getWidth()
					- slotImage.getWidth() - 9;
				
				// Four bars 45 px apart: type 1 hp, 2 mp, 3 the gauge and 4 stats[1] over
				// stats[2]. drawStatBar loads statBarImage, which the slot x below reads, so the
				// bars must be drawn first.
				drawStatBar(g, theUnit, 10, listY,
					ArrayMathUtil.primaryDigitImage,
					ArrayMathUtil.primaryDigitImage,
					ArrayMathUtil.primaryDigitWidth,
					ArrayMathUtil.primaryDigitHeight, 1);
				
				drawStatBar(g, theUnit, 10, listY + 45,
					ArrayMathUtil.secondaryDigitImage,
					ArrayMathUtil.secondaryDigitImage,
					ArrayMathUtil.secondaryDigitWidth,
					ArrayMathUtil.secondaryDigitHeight, 2);
				
				drawStatBar(g, theUnit, 10, listY + 90,
					ArrayMathUtil.primaryDigitImage,
					ArrayMathUtil.primaryDigitImage,
					ArrayMathUtil.primaryDigitWidth,
					ArrayMathUtil.primaryDigitHeight, 3);
				
				drawStatBar(g, theUnit, 10, listY + 135,
					ArrayMathUtil.levelDigitImage,
					ArrayMathUtil.levelDigitImage,
					ArrayMathUtil.levelDigitWidth,
					ArrayMathUtil.levelDigitHeight, 4);
				
				short slotX = (short)(16 + statBarImage.getWidth() + 10 - 10);
				
				// One row per equipment slot, plus a final row for the unit's SkillTable entry
				// (skillTableId). Because rows equals the entry count, idx stays 0 unless selectedSlot is
				// out of range.
				byte rows = (byte)(Equipment.slotNames.length + 1);
				byte idx = 0;
				
				if(selectedSlot < 0)
				{
					idx = selectedSlot;
				}
				if(selectedSlot > idx + rows - 1)
				{
					idx = (byte)(selectedSlot - rows + 1);
				}
				
				for(byte i = idx; i < Equipment.slotNames.length + 1
					&& i < idx + rows; i++)
				{
					// Rows are 30 px apart, and each row is 26 px tall.
					int rowY = listY + 30 * (i - idx);
					int nameX = slotX + slotImage.getWidth() + 10;
					// slotImage holds six frames stacked vertically; the icon is centred in the 26
					// px row.
					short iconY = (short)(rowY + (26 - slotImage
						.getHeight() / 6) / 2);
					
					// Rows 1 and 2 use frames 2 and 1, swapped; every other row, including the
					// SkillTable row, uses frame i.
					if(i == 1)
					{
						TextUtil.drawFrame(g, slotImage, slotImage.getWidth(), slotImage
							.getHeight() / 6, 2, slotX, iconY, 20);
					}
					else if(i == 2)
					{
						TextUtil.drawFrame(g, slotImage, slotImage.getWidth(), slotImage
							.getHeight() / 6, 1, slotX, iconY, 20);
					}
					else
					{
						TextUtil.drawFrame(g, slotImage, slotImage.getWidth(), slotImage
							.getHeight() / 6, i, slotX, iconY, 20);
					}
					
					if(i == selectedSlot)
					{
						drawSelectionFrame(g, slotX, rowY, 120, 26);
					}
					
					if(i == Equipment.slotNames.length)
					{
						// The SkillTable row shows the entry's name and "+level" only when the
						// unit has a positive skillTableId and the table is loaded.
						if(SkillTable.entries != null
							&& SkillTable.entries.length > 0
							&& theUnit.skillTableId > 0)
						{
							short entryIndex = SkillTable.indexOf(theUnit.skillTableId);
							
							String text = SkillTable.entries[entryIndex].name + " +"
								+ SkillTable.entries[entryIndex].level;
							
							boolean selected = i == selectedSlot;
							
							if(Settings.debugMode)
							{
								g.drawRect(nameX, rowY, nameWidth, 26);
							}
							g.setClip(nameX, rowY, nameWidth, 26);
							
							// 选中时文字超出宽度则横向滚动
							int len;
							// textScroll starts at nameX and drops 1 px per paint while the row is
							// selected and its text is too wide, until the end fits, then jumps
							// back. For example, nameX 60, nameWidth 100 and text 130 px step from
							// 60 down to 29, then restart at 60.
							if((len = TextUtil.font.stringWidth(text)) > nameWidth
								&& selected
								&& textScroll + len >= nameX + nameWidth)
							{
								textScroll--;
							}
							else
							{
								textScroll = nameX;
							}
							g.setColor(0xffffff);
							TextUtil.drawOutlinedText(g, text, textScroll,
								rowY + (26 - TextUtil.lineHeight) / 2,
								0xffffff, 0xaa00aa, 0);
							
							g.setClip(0, 0,
								GameCore.instance.width,
								GameCore.instance.height);
						}
					}
					else if(theUnit.equips != null)
					{
						if(Equipment.slotNames.length > rows)
						{
							drawEquipName(g, theUnit.equips[i], nameX, rowY,
								nameWidth - 2 * ArrayMathUtil.scrollMargin,
								26, false);
						}
						else
						{
							drawEquipName(g, theUnit.equips[i], nameX, rowY,
								nameWidth, 26, false);
						}
					}
				}
				
				sb.append("上下或2、8键选择装备部位，<img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</>键或点击其标识切换人物");
				sb.append("，<img>/sys/wenzi29.png</><1>或5键</>操作装备。");
			}
			else if(subState == 4 || subState == 10
				|| subState == 18)
			{
				// Detail view for one slot: 4 lists bag pieces, 18 lists SkillTable entries, and
				// 10 shows only the stat changes.
				short slotY = (short)(headerY + lineImage.getHeight() + 9);
				
				int nameX = 16 + slotImage.getWidth() + 15;
				
				TextUtil.drawFrame(g, slotImage, slotImage.getWidth(), slotImage
					.getHeight() / 6, selectedSlot, 16, slotY, 20);
				
				// The name box ends at x 228, the "more" icon's right edge, with a 10 px gap.
				int nameWidth = 228 - moreIconImage.getWidth()
					- nameX - 10;
				
				if(subState == 18)
				{
					if(theUnit.skillTableId > 0)
					{
						short entryIndex = SkillTable.indexOf(theUnit.skillTableId);
						
						String text = SkillTable.entries[entryIndex].name + " +"
							+ SkillTable.entries[entryIndex].level;
						
						int len = TextUtil.font.stringWidth(text);
						TextUtil.drawOutlinedText(g, text,
							nameX + (8 * ArrayMathUtil.charWidth - len) / 2,
							slotY, 0xffffff, 0xaa00aa, 0);
					}
				}
				else
				{
					drawEquipName(g, theUnit.equips[selectedSlot], nameX,
						slotY, nameWidth, 26, false);
				}
				
				int statsY = slotY + 26;
				
				// drawStatDiffs returns the height of its seven rows, or 0 when statIconsImage is
				// not loaded; the list and description are laid out from it.
				short statsHeight = drawStatDiffs(g, theUnit, 16, statsY);
				
				if(subState != 10)
				{
					if(subState == 18)
					{
						// The list sits to the right of the stat rows at x 86, 128 px wide and as
						// tall as the rows.
						drawListAt(g, skillTableList, 86, statsY, 128, statsHeight);
					}
					else
					{
						drawListAt(g, infoLists[selectedSlot], 86, statsY,
							128, statsHeight);
					}
					if(descTitleImage == null) descTitleImage = ImageLoader
						.load("/sys/240menust08.png", 0);
					
					int titleY = statsY + statsHeight + 5;
					int descY = statsY + statsHeight + descTitleImage.getHeight();
					short titleX = (short)((255 + lineImage.getWidth()) / 2);
					
					g.drawImage(lineImage, 15, titleY, 0);
					g.drawImage(descTitleImage, titleX, titleY, 3);
					
					// Inside this block subState is never 10, so the blinking "more" icon appears
					// only in subState 4 when the slot's bag array exists.
					if(subState != 10
						&& subState != 18
						&& BattleContext.equipBag != null
						&& BattleContext.equipBag[selectedSlot] != null)
						g.drawImage(moreIconImage, 228, slotY
							+ (26 - moreIconImage.getHeight()) / 2
							+ blinkPhase, 24);
					
					if(descBox == null)
					{
						descBox = new TextBox();
						short descHeight;
						// The box reaches 40 px above the bottom, but is never shorter than one
						// line.
						if((descHeight = (short)(GameCore.instance.height - 40 - descY)) < ArrayMathUtil.lineHeight)
						{
							descHeight = ArrayMathUtil.lineHeight;
						}
						
						descBox.setPosition(24, descY);
						descBox.setSize(192, descHeight);
						
						if(subState == 18)
						{
							SkillTable.entries[SkillTable.indexOf(skillTableIds[skillTableList.selectedIndex])]
								.describe(descBox);
						}
						else if(infoLists[selectedSlot].size() > 0)
						{
							// On the leading null row, the worn piece is described instead; that
							// row exists only when a piece is worn.
							Equipment equip;
							if((equip = infoLists[selectedSlot].selectedEquip()) == null
								&& theUnit.equips[selectedSlot] != null)
							{
								equip = theUnit.equips[selectedSlot];
							}
							equip.describe(descBox, 0);
						}
						if(descBox.lineCount() < descBox.visibleLines)
						{
							descBox.visibleLines = descBox.lineCount();
						}
					}
					descBox.paint(g, 0, 2);
					
					sb.append("上下或2、8键选择装备，<img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</>键或点击其标识切换人物");
					
					sb.append("，<img>/sys/wenzi29.png</><1>或5键</>操作装备，0键或点击其标识将装备按各属性排序。");
				}
				else
				{
					sb.append("<img1>/sys/240menuar04.png-14-14-0</> <img1>/sys/240menuar04.png-14-14-1</>键或点击其标识切换人物");
					
					sb.append("，<img>/sys/wenzi29.png</><1>或5键</>穿上装备");
				}
			}
			
			String str = sb.toString();
			
			if(GameCore.instance.scene.guide.active)
				str = GameCore.instance.scene.guide.hint;
			drawHint(g, str, 0, 0, 0, 0, false);
			
			if(popupLines != null)
			{
				// The popup is two characters plus 50 px wide and tall enough for all rows plus 20
				// px, centred on the screen.
				int length = 2 * ArrayMathUtil.charWidth + 50;
				int h = popupLines.length
					* TextUtil.lineHeight + 20;
				
				drawPopup(g, GameCore.instance.width - length >> 1,
					GameCore.instance.height - h >> 1, length, h);
			}
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Draws the piece's name clipped to the box, in colour Equipment.qualityColors[qualityLevel -
	 * 1], so qualityLevel must be at least 1. When gemSlots is set, a gem icon with the count of
	 * gemSlots entries follows the name.
	 * A null equip leaves the box empty. The clip is reset to the full screen at the end.
	 */
	public static void drawEquipName(Graphics g, Equipment equip,
		int x, int y, int w, int h, boolean framed)
	{
		if(Settings.debugMode)
		{
			g.setColor(0xff0000);
			g.drawRect(x, y, w, h);
		}
		
		if(framed)
		{
			drawSelectionFrame(g, x, y, w, h);
		}
		g.setClip(x, y, w, h);
		if(framed)
		{
			x += scrollX; // the marquee below moves a framed name inside the clip
		}
		
		// pos tracks the width used so far, from 2 px inside the box, so the gem badge and the
		// marquee test both know the name's end.
		int pos = 2;
		if(equip != null)
		{
			short index;
			if((index = Equipment.indexOf(equip.id)) >= 0)
			{
				TextUtil.drawOutlinedText(g,
					Equipment.names[index],
					x + 2,
					y + (h - TextUtil.lineHeight) / 2,
					Equipment.qualityColors[equip.qualityLevel - 1],
					0, 20);
				
				pos = 2 + TextUtil.font
					.stringWidth(Equipment.names[index]);
				
				if(equip.gemSlots != null)
				{
					if(BattleInfo.gemSlotImage == null)
					{
						BattleInfo.gemSlotImage = ImageLoader
							.load("/sys/240menust44.png", 0);
					}
					if(ArrayMathUtil.digitImage == null)
						ArrayMathUtil.loadImageSet(9);
					
					// The gem badge starts 2 px after the name, and the count is centred on it.
					int gemX = x + pos + 2;
					
					g.drawImage(
						BattleInfo.gemSlotImage,
						gemX,
						y + (h - BattleInfo.gemSlotImage.getHeight()) / 2, 20);
					
					TextUtil.drawNumber(g,
						equip.gemSlots.length,
						gemX + (BattleInfo.gemSlotImage.getWidth() - ArrayMathUtil.digitWidth) / 2,
						y + (h - ArrayMathUtil.digitHeight) / 2,
						ArrayMathUtil.digitImage,
						ArrayMathUtil.digitWidth,
						ArrayMathUtil.digitHeight, 20);
					pos += 2 + BattleInfo.gemSlotImage.getWidth();
				}
			}
			
			// Marquee for framed names: when the content overflows, it waits scrollMax calls,
			// slides left 1 px per call until the end fits, waits again, then snaps back. For
			// example, pos 130 and w 100 give 8 idle calls, 30 steps to -30, 8 idle calls, then 0.
			if(framed)
			{
				scrollMax = 8;
				
				if(scrollX + pos > w)
				{
					if(scrollTimer < scrollMax)
					{
						scrollTimer++;
					}
					else if(--scrollX + pos <= w)
					{
						scrollTimer = 0;
					}
				}
				else if(scrollTimer < scrollMax)
				{
					scrollTimer++;
				}
				else if(scrollX < 0)
				{
					scrollX = 0;
					scrollTimer = 0;
				}
			}
		}
		
		g.setClip(0, 0, GameCore.instance.width, GameCore.instance.height);
	}
	
	
	/**
	 * Rebuilds gemSlotList with one row per gemSlots entry of equip. An entry counts as filled when
	 * it is non-null and its [1] is positive. Filled rows show BattleUnit.statNames[entry[0]] + "+"
	 * + level, with icon gemImage and tag 1; other rows show the fixed text, with icon gemSlotImage
	 * and tag -1. A null equip leaves the list empty. The cursor is clamped into range, with -1
	 * becoming 0.
	 */
	public static void buildGemSlots(Equipment equip)
	{
		if(gemSlotList == null)
		{
			gemSlotList = new BattleInfo();
		}
		else
		{
			gemSlotList.clear();
		}
		
		if(equip != null && equip.gemSlots != null)
		{
			if(BattleInfo.gemImage == null)
				BattleInfo.gemImage = ImageLoader.load(
					"/sys/240menust43.png", 0);
			
			if(BattleInfo.gemSlotImage == null)
				BattleInfo.gemSlotImage = ImageLoader.load(
					"/sys/240menust44.png", 0);
			
			for(byte i = 0; i < equip.gemSlots.length; i++)
			{
				int tag = -1;
				Image icon = BattleInfo.gemSlotImage;
				String text = "未镶嵌晶石";
				
				// An entry needs a positive [1] to count as filled; a null entry or a level of 0
				// shows as an empty socket.
				if(equip.gemSlots[i] != null && equip.gemSlots[i][1] > 0)
				{
					tag = 1;
					icon = BattleInfo.gemImage;
					
					text = BattleUnit.statNames[equip.gemSlots[i][0]] + "+" + equip.gemSlots[i][1];
				}
				
				gemSlotList.add(text,
					icon,
					icon.getWidth(),
					icon.getHeight(), 0, tag,
					0, 0);
			}
		}
		
		if(gemSlotList.size() > 0)
		{
			if(gemSlotList.selectedIndex >= gemSlotList.size())
			{
				gemSlotList.selectedIndex = (short)(gemSlotList.size() - 1);
			}
			if(gemSlotList.selectedIndex == -1)
				gemSlotList.selectedIndex = 0;
			
			gemSlotList.showSelection = false;
		}
	}
	
	
	/**
	 * Sets the list's cells to the full width and one text line plus 2 px, places it, then paints
	 * it.
	 */
	private static void drawListAt(Graphics g, BattleInfo list, int x,
		int y, int width, int height)
	{
		list.setCellSize(width, TextUtil.lineHeight + 2);
		list.setBounds(x, y, width, height);
		list.paint(g);
	}
	
	
	/**
	 * Draws menuBarImage at x 0 and a mirrored copy right after it, so the bar is made of two
	 * mirrored halves. When Settings.mirrorMode > 0, the mirrored copy is made once with
	 * Image.createImage (transform 2 is TRANS_MIRROR) and cached. Otherwise drawRegion mirrors it
	 * on every paint.
	 */
	public static void drawMenuBar(Graphics g, int x, int y)
	{
		if(menuBarImage == null)
			menuBarImage = ImageLoader.load("/sys/menubn02.png", 0);
		
		if(menuBarImage != null)
		{
			g.drawImage(menuBarImage, 0, y, 20);
			
			if(Settings.mirrorMode > 0)
			{
				if(mirroredMenuBar == null)
					mirroredMenuBar = Image.createImage(
						menuBarImage, 0, 0,
						menuBarImage.getWidth(),
						menuBarImage.getHeight(), 2);
				
				if(mirroredMenuBar != null)
				{
					g.drawImage(
						mirroredMenuBar,
						menuBarImage.getWidth(),
						y, 20);
					return;
				}
			}
			else
			{
				g.drawRegion(menuBarImage, 0, 0,
					menuBarImage.getWidth(),
					menuBarImage.getHeight(), 2,
					menuBarImage.getWidth(), y, 20);
			}
		}
	}
	
	
	/**
	 * In state 1, maps cursor to a screen: 0 equipment (state 4), 1 fire gate (state 10, only once
	 * units[0].fireGatesOpen is set), 2 skills (3), 3 items (5), 4 quests (7), 5 fame (9, only when
	 * Chapter.openingDone is set), 6 system (8). load() then runs for the new state.
	 */
	public final void select()
	{
		if(state == 1)
		{
			if(cursor == 1)
			{
				if(units[0].fireGatesOpen)
				{
					state = 10;
					load();
				}
				else
				{
					GameCore.instance.showMessage("火门暂未开启", true);
				}
			}
			else if(cursor == 2)
			{
				state = 3;
			}
			else if(cursor == 0)
			{
				state = 4;
			}
			else if(cursor == 3)
			{
				state = 5;
			}
			else if(cursor == 4)
			{
				state = 7;
			}
			else if(cursor == 6)
			{
				state = 8;
			}
			else if(cursor == 5)
			{
				if(!Chapter.openingDone)
				{
					GameCore.instance.showMessage("片头阶段暂不能进入", true);
					return;
				}
				state = 9;
			}
		}
		
		load();
	}
	
	/**
	 * In state 1 the cursor steps right and wraps from 6 back to 0; other states ignore it.
	 */
	public final void next()
	{
		if(state == 1)
		{
			if(cursor < 6)
			{
				cursor++;
				return;
			}
			cursor = 0;
		}
	}
	
	/**
	 * In state 1 the cursor steps left and wraps from 0 back to 6.
	 */
	public final void previous()
	{
		if(state == 1)
		{
			if(cursor > 0)
			{
				cursor--;
				return;
			}
			cursor = 6;
		}
	}
	
	/**
	 * Key handler of the menu page (action codes from KeyMap.toAction). A scene popup takes every
	 * key first; keys are ignored until load has finished. '*' and '#' switch the unit.
	 */
	public final void keyPressed(int key)
	{
		try
		{
			if(GameCore.instance.scene.popupShown)
			{
				if(GameCore.instance.scene.popup != null)
				{
					GameCore.instance.scene.popup.keyPressed(key);
				}
				return;
			}
			
			// Touch areas are cleared before every key, so only areas that paint registers again
			// remain active.
			ArrayMathUtil.clearTouchRects();
			
			if(!loaded)
			{
				return;
			}
			
			// Action 8 also counts as confirm, alongside the mapped confirm key.
			boolean confirm = key == KeyMap.confirmKey || key == 8;
			boolean back = key == KeyMap.backKey;
			
			if(state == 1)
			{
				// On the bar, actions 2 and 5 move left and right; the per-screen handlers use the
				// same two codes for left and right.
				if(key == 2)
				{
					previous();
				}
				else if(key == 5)
				{
					next();
				}
				else if(confirm)
				{
					// descBox is cleared before opening any screen, so the new screen builds its
					// own description.
					descBox = null;
					// A skillIndex left over from a unit with more skills is reset before load
					// builds the preview from it.
					if(cursor == 2
						&& skillIndex >= units[unitIndex].skills.length)
					{
						skillIndex = 0;
					}
					else if(cursor == 1)
					{
						// gateIcons is sized by the unit it was built for, and load does not set
						// subState for the fire gate, so a stale 32 would show the confirm box.
						gateIcons = null;
						if(selectedGate >= units[unitIndex].fireGates.length)
						{
							selectedGate = 0;
						}
						subState = 0;
					}
					select();
				}
				else if(back)
				{
					// 回到地图，同 ShopMenu 离开商店
					GameLevel scene = GameCore.instance.scene;
					scene.page = 0;
					scene.resume();
					scene.refresh();
					scene.leader.setState(0);
					// In low-memory mode, leaving the menu drops the static images and the text
					// cache; each is loaded again on next use.
					if(Settings.lowMemory)
					{
						releaseImages();
						ImageLoader.clear(0);
						TextUtil.cachedText = null;
						TextUtil.cachedLines = null;
					}
				}
			}
			else if(state == 3)
			{
				BattleUnit unit = units[unitIndex];
				if(key == 2 || key == 5)
				{
					// Wraps within the unit's skills. For example, 5 skills and key 2 on index 0
					// give wrap(-1, 5) = 4.
					skillIndex = (byte)wrap(skillIndex + (key == 2 ? -1 : 1),
						unit.skills.length);
				}
				else if(switchUnit(key))
				{
					// The new unit may have fewer skills.
					skillIndex = 0;
				}
				else if(confirm)
				{
					SkillData skill = unit.skills[skillIndex];
					// On failure, the message is chosen in order: max level first, then not enough
					// money, and otherwise a missing skill book.
					if(!skill.upgrade(unit))
					{
						String text = "缺少技能书";
						if(skill.isMaxLevel())
						{
							text = "技能已满级";
						}
						else if(BattleContext.money < skill.upgradeCost())
						{
							text = "银两不足";
						}
						GameCore.instance.showMessage(text, true);
						return;
					}
					GameCore.instance.showMessage("技能升级成功", true);
				}
				else
				{
					if(back) toBar();
					return;
				}
				// After a move, a unit switch or an upgrade, the description is rebuilt and the
				// preview restarts for the new skill.
				descBox = null;
				loadSkillPreview(units[unitIndex]);
			}
			else if(state == 4)
			{
				keyEquip(key, confirm, back);
			}
			else if(state == 5)
			{
				keyItems(key, confirm, back);
			}
			else if(state == 7 || state == 9)
			{
				keyMissions(key, confirm, back);
			}
			else if(state == 8)
			{
				keySystem(key, confirm, back);
			}
			else if(state == 10)
			{
				keyFireGate(key, confirm, back);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Valid for index from -count upward and count above 0. For example, wrap(-1, 7) = 6 and
	 * wrap(7, 7) = 0.
	 */
	private static int wrap(int index, int count)
	{
		return (index + count) % count;
	}
	
	/**
	 * '*' moves to the previous unit and '#' to the next one, with wrap, while the switch arrows
	 * are shown (more than one unit and GameCore.instance.controlsHidden clear). Returns true if it switched.
	 */
	private static boolean switchUnit(int key)
	{
		// 42 is '*' and 35 is '#'. Other keys, a one-unit party or hidden controls leave the unit
		// unchanged.
		if(key != 42 && key != 35
			|| units.length <= 1
			|| GameCore.instance.controlsHidden)
		{
			return false;
		}
		unitIndex = (byte)wrap(unitIndex + (key == 42 ? -1 : 1), units.length);
		descBox = null;
		return true;
	}
	
	/**
	 * Back to the main bar. The private cursor is kept, so the bar reopens on the same icon.
	 */
	private void toBar()
	{
		state = 1;
		subState = 0;
		descBox = null;
		load();
	}
	
	/**
	 * Opens the SkillTable list (subState 18) for the current unit, or goes back to the slot rows
	 * with a message when the unit has no entry, since 18 reads skillTableIds at the cursor.
	 */
	private void openSkillTableList()
	{
		buildSkillTableList();
		subState = 18;
		if(skillTableIds == null)
		{
			subState = 3;
			GameCore.instance.showMessage("没有可用的心法", true);
		}
		hintBox = null;
	}
	
	// 装备：3 部位行，4 该部位的背包装备（popupLines 操作框），18 心法
	private void keyEquip(int key, boolean confirm, boolean back)
	{
		if(popupLines != null)
		{
			// While the popup is open, up and down (1 and 6) move between its rows with wrap, and
			// no other screen key acts.
			if(key == 1 || key == 6)
			{
				popupCursor = (byte)wrap(popupCursor + (key == 1 ? -1 : 1), popupLines.length);
			}
			else if(confirm)
			{
				// The action is chosen by the row's text, which must match the labels set when the
				// popup opens below.
				if(popupLines[popupCursor].equals("装备"))
				{
					// dirty makes equip clear the piece's new flag.
					dirty = true;
					equip();
				}
				else if(popupLines[popupCursor].equals("卸下"))
				{
					unequip();
				}
				// Any confirm closes the popup, including on the cancel row, and clears the
				// description so it shows the new state.
				closePopup();
				descBox = null;
			}
			else if(back)
			{
				closePopup();
			}
			return;
		}
		
		if(subState == 3)
		{
			if(key == 1 || key == 6)
			{
				// The cursor wraps over every slot plus the SkillTable row, so with 5 slots it
				// cycles 0..5.
				selectedSlot = (byte)wrap(selectedSlot + (key == 1 ? -1 : 1),
					Equipment.slotNames.length + 1);
			}
			else if(confirm)
			{
				descBox = null;
				// Slot rows open that slot's piece list; the last row opens the SkillTable list
				// instead.
				if(selectedSlot < Equipment.slotNames.length)
				{
					buildEquipList();
					subState = 4;
					hintBox = null;
				}
				else
				{
					openSkillTableList();
				}
			}
			else if(back)
			{
				toBar();
			}
			else
			{
				switchUnit(key);
			}
			return;
		}
		
		// The list that gets the keys: SkillTable entries in 18, otherwise the piece list of the
		// current slot.
		BattleInfo list = subState == 18 ? skillTableList : infoLists[selectedSlot];
		if(back)
		{
			subState = 3;
			hintBox = null;
		}
		else if(confirm)
		{
			if(subState == 18)
			{
				// Picking the entry already set takes it off, which is the change the stat rows
				// show for it.
				byte id = skillTableIds[skillTableList.selectedIndex];
				// The stats may shrink after the change, so clampToMax is applied to the unit. The
				// rebuilt list then starts again at row 0.
				units[unitIndex].skillTableId = id == units[unitIndex].skillTableId ? 0 : id;
				BattleContext.clampToMax(new BattleUnit[]
				{ units[unitIndex] });
				buildSkillTableList();
			}
			else if(list.size() <= 0)
			{
				return;
			}
			else if(list.selectedEquip() == null)
			{
				// The leading null row stands for the piece worn in this slot.
				popupLines = new String[]
				{ "卸下", "取消" };
			}
			else if(canEquip())
			{
				popupLines = new String[]
				{ "装备", "取消" };
			}
			else
			{
				GameCore.instance.showMessage("无法装备此物品", true);
				return;
			}
			popupCursor = 0;
		}
		else if(key == 48 && subState == 4)
		{
			// Key 0 cycles the sort stat 0..6 (6 wraps to 0) and re-sorts the bag for the open
			// slot.
			sortKey = (byte)((sortKey + 1) % 7);
			buildEquipList();
		}
		else if(switchUnit(key))
		{
			// After a unit switch, the open list is rebuilt for the new unit's role and worn
			// piece.
			if(subState == 4)
			{
				buildEquipList();
			}
			else
			{
				openSkillTableList();
			}
		}
		else
		{
			list.handleKey(key, true);
		}
		// Every key handled here, apart from the early returns, rebuilds the description for the
		// new cursor.
		descBox = null;
	}
	
	// 物品：6 类别，8 道具 / 9 特殊列表，11 选择使用对象
	private void keyItems(int key, boolean confirm, boolean back)
	{
		if(subState == 6)
		{
			if(key == 2 || key == 5)
			{
				// Both keys add 1, so with two tabs either key toggles between them.
				activeTab = (byte)((activeTab + 1) % tabNames.length);
			}
			else if(confirm)
			{
				BattleInfo list = activeTab == 0 ? itemList : specialItemList;
				// An empty tab cannot be entered, so list keys always have at least one row.
				if(list.size() <= 0)
				{
					return;
				}
				list.showSelection = true;
				subState = (byte)(activeTab == 0 ? 8 : 9);
				hintBox = null;
			}
			else
			{
				if(back) toBar();
				return;
			}
			descBox = null;
		}
		else if(subState == 8 || subState == 9)
		{
			BattleInfo list = subState == 8 ? itemList : specialItemList;
			if(back)
			{
				list.showSelection = false;
				subState = 6;
				hintBox = null;
			}
			else if(confirm)
			{
				// Special items (9) have no use here.
				if(subState == 8)
				{
					short index = Item.indexOf(itemList.selectedItem().id);
					// Only item types 1 and 2 can be used from the menu; they open the unit picker
					// on the last picked unit.
					if(Item.types[index] == 1 || Item.types[index] == 2)
					{
						selectedUnits = new byte[]
						{ savedUnit };
						subState = 11;
					}
					else
					{
						GameCore.instance.showMessage("此道具不能在这里使用", true);
					}
				}
				return;
			}
			else
			{
				list.handleKey(key, true);
				if(subState == 8)
				{
					// buildItemList restores the cursor from it after an item is used up.
					savedItemIndex = itemList.selectedIndex;
				}
			}
			descBox = null;
		}
		else if(subState == 11)
		{
			if(key == 1 || key == 6)
			{
				// The picker holds one target, which moves up or down through the party with wrap.
				selectedUnits[0] = (byte)wrap(selectedUnits[0] + (key == 1 ? -1 : 1), units.length);
				return;
			}
			if(confirm)
			{
				short id = itemList.selectedItem().id;
				BattleUnit[] targets = getSelectedUnits();
				// The item is used on the targets, stats are clamped, and the list is rebuilt. If
				// the item is still owned the picker stays open for another use; otherwise it
				// closes as if back were pressed.
				Item.use(id, targets);
				BattleContext.clampToMax(targets);
				buildItemList();
				descBox = null;
				if(Item.ownedCount(id) > 0)
				{
					return;
				}
			}
			else if(!back)
			{
				return;
			}
			// closeUnitSelect goes back to the item list while it has entries, or to the tab row
			// when it is empty; the list highlight follows.
			closeUnitSelect();
			itemList.showSelection = subState == 8;
			descBox = null;
			hintBox = null;
		}
	}
	
	// 任务 / 声望：23 列表，其他值为详情（沿用 descBox）
	private void keyMissions(int key, boolean confirm, boolean back)
	{
		// In the detail view, back returns to the list and every other key scrolls the description
		// box.
		if(subState != 23)
		{
			if(back)
			{
				subState = 23;
				descBox = null;
			}
			else if(descBox != null)
			{
				descBox.handleKey(key);
			}
			return;
		}
		if(key == 2 || key == 5)
		{
			// Quests have two tabs and fame three. For example, fame tab 0 with key 2 gives
			// wrap(-1, 3) = 2, and the list is rebuilt for that tab.
			missionTab = (byte)wrap(missionTab + (key == 2 ? -1 : 1), state == 7 ? 2 : 3);
			buildMissionList(state == 7 ? 0 : 1);
		}
		else if(back)
		{
			toBar();
			return;
		}
		else if(missionList == null)
		{
			return;
		}
		else if(confirm)
		{
			// The detail view reuses descBox, which the list view already filled for this entry;
			// drawMissionScreen only moves and resizes it.
			subState = 24;
			return;
		}
		else
		{
			missionList.handleKey(key, true);
		}
		descBox = null;
	}
	
	// 系统：12 列表（按文字分派），13 音量，14 帮助目录，15 存档，16 读档，17 帮助正文
	private void keySystem(int key, boolean confirm, boolean back)
	{
		if(subState == 12)
		{
			if(back)
			{
				toBar();
				return;
			}
			if(!confirm)
			{
				listMenu.handleKey(key, true);
				return;
			}
			// Rows are matched by label, so the optional settings row does not shift which action
			// a row runs.
			String row = menuTexts[listMenu.selectedIndex];
			if(row.equals("超值服务"))
			{
				Main.instance.controller.request(2);
			}
			else if(row.equals("礼包奖励"))
			{
				Main.instance.controller.request(3);
			}
			else if(row.equals("游戏积分"))
			{
				Main.instance.controller.request(4);
			}
			else if(row.equals("储存记录") || row.equals("读取记录"))
			{
				// Save records are read before the slot page opens, and the cursor starts on slot
				// 0.
				BattleContext.loadSaves();
				saveSlotIndex = 0;
				subState = (byte)(row.equals("储存记录") ? 15 : 16);
			}
			else if(row.equals("游戏设置"))
			{
				subState = 13;
			}
			else if(row.equals("游戏帮助"))
			{
				openHelp();
				subState = 14;
			}
			else if(row.equals("返回标题"))
			{
				Main.instance.returnToTitle();
			}
		}
		else if(subState == 15 || subState == 16)
		{
			if(key == 1 || key == 6)
			{
				// Up and down wrap over every save slot.
				saveSlotIndex = (byte)wrap(saveSlotIndex + (key == 1 ? -1 : 1), BattleContext.saveSlots.length);
			}
			else if(back)
			{
				subState = 12;
			}
			else if(!confirm)
			{
				return;
			}
			else if(subState == 15)
			{
				// Saving writes to the chosen slot immediately, without asking first.
				BattleContext.save(saveSlotIndex);
				GameCore.instance.showMessage("保存成功", true);
			}
			else if(BattleContext.saveRecords[saveSlotIndex] == null)
			{
				GameCore.instance.showMessage("没有存档数据", true);
			}
			else
			{
				// Loading stamps the start time, marks the game as continuing from this slot, then
				// hands over to continueGame.
				Main.instance.startTime = System.currentTimeMillis();
				Main.instance.continuing = true;
				Main.instance.saveSlot = saveSlotIndex;
				Main.instance.continueGame();
			}
		}
		else if(subState == 13)
		{
			if(back)
			{
				subState = 12;
				// The bars regrow from zero the next time settings opens.
				MenuScreen.barHeights = null;
				MenuScreen.barTargets = null;
			}
			else
			{
				// Any other key goes to the volume control.
				MenuScreen.adjustVolume(key);
			}
		}
		else if(subState == 14)
		{
			if(back)
			{
				// listMenu currently holds the help titles, so the system labels are put back
				// before returning to the list.
				setListMenu(menuTexts, true, true);
				// 游戏帮助 is always the row before 返回标题.
				listMenu.selectedIndex = (short)(menuTexts.length - 2);
				subState = 12;
			}
			else if(confirm)
			{
				// Clearing scrollText makes the next paint build the body for the chosen help
				// entry.
				scrollText = null;
				subState = 17;
			}
			else
			{
				listMenu.handleKey(key, true);
			}
		}
		else if(subState == 17)
		{
			if(back)
			{
				scrollText = null;
				subState = 14;
			}
			else if(scrollText != null)
			{
				scrollText.handleKey(key);
			}
		}
	}
	
	// 火门：网格 4 列；32 为“确认升级？”框
	private void keyFireGate(int key, boolean confirm, boolean back)
	{
		BattleUnit unit = units[unitIndex];
		if(subState == 32)
		{
			// In the confirm box, confirm tries the upgrade and back cancels; both then close the
			// box and drop its text. Any other key is ignored.
			if(confirm)
			{
				if(ItemInfo.upgrade(unit, selectedGate))
				{
					BattleContext.clampToMax(new BattleUnit[]
					{ unit });
					GameCore.instance.showMessage("火门升级成功", true);
				}
				descBox = null;
			}
			else if(!back)
			{
				return;
			}
			subState = 0;
			detailBox = null;
			return;
		}
		
		int count = unit.fireGates.length;
		if(key == 2 || key == 5)
		{
			// Left and right step one gate with wrap. Up and down move a whole row of four and are
			// ignored past either end; for example, gate 7 of 10 moving down would reach 11, so it
			// stays.
			selectedGate = (short)wrap(selectedGate + (key == 2 ? -1 : 1), count);
		}
		else if(key == 1 || key == 6)
		{
			int target = selectedGate + (key == 1 ? -4 : 4);
			if(target < 0 || target >= count)
			{
				return;
			}
			selectedGate = (short)target;
		}
		else if(switchUnit(key))
		{
			// The roles have different gate counts.
			gateIcons = null;
			detailBox = null;
			if(selectedGate >= units[unitIndex].fireGates.length)
			{
				// The new unit may have fewer gates, so the cursor is clamped to its last gate.
				selectedGate = (short)(units[unitIndex].fireGates.length - 1);
			}
		}
		else if(confirm)
		{
			if(ItemInfo.canUpgrade(unit, selectedGate))
			{
				detailBox = null;
				subState = 32;
				return;
			}
			// Each material row holds {item id, count}. With no rows the gate is at its top level;
			// otherwise the order message is shown unless some material is short.
			short[][] need = unit.fireGates[selectedGate].upgradeMaterials;
			String text = "已达最高重";
			if(need.length > 0)
			{
				text = "需按顺序开启火门";
				for(int k = 0; k < need.length; k++)
				{
					if(Item.ownedCount(need[k][0]) < need[k][1])
					{
						text = "升级材料不足";
					}
				}
			}
			GameCore.instance.showMessage(text, true);
			return;
		}
		else
		{
			if(back) toBar();
			return;
		}
		descBox = null;
	}
	
	/**
	 * Acts only when the slot holds a piece with id > 0. The piece is passed through
	 * BattleContext.appendEquip into the bag array equipBag[selectedSlot] before the slot is
	 * cleared. The list is then rebuilt and BattleContext.clampToMax runs on the unit.
	 */
	public final void unequip()
	{
		if(units[unitIndex].equips[selectedSlot] != null
			&& units[unitIndex].equips[selectedSlot].id > 0)
		{
			BattleContext.equipBag[selectedSlot] = BattleContext
				.appendEquip(BattleContext.equipBag[selectedSlot],
					units[unitIndex].equips[selectedSlot]);
			units[unitIndex].equips[selectedSlot] = null;
			buildEquipList();
			BattleContext.clampToMax(new BattleUnit[]
			{ units[unitIndex] });
		}
	}
	
	public final boolean canEquip()
	{
		// Reads the piece under the cursor, so callers must first check that selectedEquip() is
		// non-null, as keyEquip does.
		return infoLists[selectedSlot].selectedEquip().canEquip(units[unitIndex]);
	}
	
	/**
	 * Puts the piece under the list cursor on the current unit. The slot's bag array goes through
	 * BattleContext.removeEquip with the new piece, then through BattleContext.appendEquip with the
	 * replaced piece, but only if that piece's id was positive. The replaced piece must be read
	 * from the slot before the slot is overwritten.
	 */
	public final void equip()
	{
		Equipment equip = infoLists[selectedSlot].selectedEquip();
		
		// dirty clears isNew on the incoming piece once, then resets itself.
		if(dirty)
		{
			equip.isNew = false;
			dirty = false;
		}
		
		short oldId = 0;
		Equipment oldEquip = null;
		
		if(units[unitIndex].equips[selectedSlot] != null)
		{
			oldId = units[unitIndex].equips[selectedSlot].id;
			oldEquip = units[unitIndex].equips[selectedSlot];
		}
		units[unitIndex].equips[selectedSlot] = equip;
		BattleContext.equipBag[selectedSlot] = BattleContext
			.removeEquip(BattleContext.equipBag[selectedSlot], equip);
		
		if(oldId > 0)
		{
			BattleContext.equipBag[selectedSlot] = BattleContext
				.appendEquip(BattleContext.equipBag[selectedSlot], oldEquip);
		}
		
		BattleContext.clampToMax(new BattleUnit[]
		{ units[unitIndex] });
		
		buildEquipList();
	}
	
	/**
	 * Fills skillTableList with the SkillTable entries for the current unit's roleId, also passing
	 * skillTableId when it is positive. The cursor always restarts at 0.
	 */
	public final void buildSkillTableList()
	{
		if(skillTableList == null)
		{
			skillTableList = new BattleInfo();
			skillTableList.listType = 0;
		}
		else
		{
			skillTableList.clear();
		}
		
		if(units[unitIndex].skillTableId > 0)
		{
			skillTableIds = SkillTable.idsForRole(
				units[unitIndex].roleId,
				units[unitIndex].skillTableId);
		}
		else
		{
			skillTableIds = SkillTable
				.idsForRole(units[unitIndex].roleId);
		}
		
		for(int i = 0; skillTableIds != null && i < skillTableIds.length; i++)
		{
			skillTableList.add(SkillTable.entries[SkillTable.indexOf(skillTableIds[i])]);
		}
		
		if(skillTableList.size() > 0)
		{
			skillTableList.selectedIndex = 0;
			
			if(skillTableList.selectedIndex < 0)
			{
				skillTableList.selectedIndex = 0;
			}
			else if(skillTableList.selectedIndex >= skillTableList.size())
			{
				skillTableList.selectedIndex = (short)(skillTableList
					.size() - 1);
			}
		}
	}
	
	/**
	 * Sorts the open slot's bag array in place, from highest to lowest value of the sortKey stat.
	 * It then rebuilds that slot's list for the current unit and places its cursor. Both the bag
	 * order and the list follow from sortKey and selectedSlot.
	 */
	public final void buildEquipList()
	{
		byte sortBy = sortKey;
		
		// 按当前排序属性对背包装备做希尔排序（降序）
		if(BattleContext.equipBag != null
			&& BattleContext.equipBag[selectedSlot] != null
			&& BattleContext.equipBag[selectedSlot].length > 0)
		{
			int count;
			// The gap halves each pass. For example, 10 pieces give gaps 5, 2 and 1, and the final
			// pass with gap 1 is a plain insertion sort.
			for(int gap = (count = BattleContext.equipBag[selectedSlot].length) / 2; gap != 0; gap /= 2)
			{
				for(int pos = gap; pos < count; pos++)
				{
					// The held piece's key. A null entry keeps key 0, so it sorts like a piece
					// whose stat is 0.
					int key = 0;
					int prevKey = 0;
					Equipment equip = null;
					if(BattleContext.equipBag[selectedSlot][pos] != null)
					{
						equip = BattleContext.equipBag[selectedSlot][pos];
						// sortKey 0 maxHp, 1 maxMp, 2 attack, 3 defense, 4 agility, 5 accuracy, 6
						// critical; the same mapping is repeated for prevKey below.
						if(sortBy == 0)
							key = equip.maxHp();
						else if(sortBy == 1)
							key = equip.maxMp();
						else if(sortBy == 2)
							key = equip.attack();
						else if(sortBy == 3)
							key = equip.defense();
						else if(sortBy == 4)
							key = equip.agility();
						else if(sortBy == 5)
							key = equip.accuracy();
						else if(sortBy == 6)
							key = equip.critical();
					}
					
					int prev = pos - gap;
					if(BattleContext.equipBag[selectedSlot][prev] != null)
					{
						if(sortBy == 0)
							prevKey = BattleContext.equipBag[selectedSlot][prev].maxHp();
						else if(sortBy == 1)
							prevKey = BattleContext.equipBag[selectedSlot][prev].maxMp();
						else if(sortBy == 2)
							prevKey = BattleContext.equipBag[selectedSlot][prev].attack();
						else if(sortBy == 3)
							prevKey = BattleContext.equipBag[selectedSlot][prev].defense();
						else if(sortBy == 4)
							prevKey = BattleContext.equipBag[selectedSlot][prev].agility();
						else if(sortBy == 5)
							prevKey = BattleContext.equipBag[selectedSlot][prev].accuracy();
						else if(sortBy == 6)
							prevKey = BattleContext.equipBag[selectedSlot][prev].critical();
					}
					
					// Earlier entries move right by gap only while the held key is strictly
					// greater. Equal keys therefore never pass each other. When the loop stops,
					// prev sits one gap before the insertion point.
					while(key > prevKey && prev >= 0 && prev < count)
					{
						BattleContext.equipBag[selectedSlot][prev + gap] = BattleContext.equipBag[selectedSlot][prev];
						// Stops once prev leaves the array; prev + gap is then the front position
						// of this gap chain.
						if((prev -= gap) < 0 || prev >= count)
						{
							break;
						}
						if(BattleContext.equipBag[selectedSlot][prev] != null)
						{
							if(sortBy == 0)
								prevKey = BattleContext.equipBag[selectedSlot][prev].maxHp();
							else if(sortBy == 1)
								prevKey = BattleContext.equipBag[selectedSlot][prev].maxMp();
							else if(sortBy == 2)
								prevKey = BattleContext.equipBag[selectedSlot][prev].attack();
							else if(sortBy == 3)
								prevKey = BattleContext.equipBag[selectedSlot][prev].defense();
							else if(sortBy == 4)
								prevKey = BattleContext.equipBag[selectedSlot][prev].agility();
							else if(sortBy == 5)
								prevKey = BattleContext.equipBag[selectedSlot][prev].accuracy();
							else if(sortBy == 6)
								prevKey = BattleContext.equipBag[selectedSlot][prev].critical();
						}
					}
					
					// Places the held piece. For example, with gap 1 and keys [5, 9], the 9 moves
					// 5 right, prev drops to -1, and the 9 lands at index 0, giving [9, 5].
					BattleContext.equipBag[selectedSlot][prev + gap] = equip;
				}
			}
		}
		// infoLists is sized to Equipment.slotNames.length once and is filled one slot at a time, on
		// demand.
		if(infoLists == null)
		{
			infoLists = new BattleInfo[Equipment.slotNames.length];
		}
		if(infoLists[selectedSlot] == null)
		{
			infoLists[selectedSlot] = new BattleInfo();
			infoLists[selectedSlot].listType = 0;
		}
		else
		{
			infoLists[selectedSlot].clear();
		}
		BattleUnit theUnit;
		// When the unit has a piece in this slot with id > 0, a null entry is placed first, ahead
		// of the bag pieces.
		if((theUnit = units[unitIndex]).equips[selectedSlot] != null
			&& theUnit.equips[selectedSlot].id > 0)
		{
			infoLists[selectedSlot].add((Equipment)null);
		}
		for(short i = 0; BattleContext.equipBag != null
			&& BattleContext.equipBag[selectedSlot] != null
			&& i < BattleContext.equipBag[selectedSlot].length; i++)
		{
			short role;
			// Only pieces whose roleId() is 0 or less, or equal to the unit's roleId, are listed. Every
			// bag entry must be non-null here.
			if((role = BattleContext.equipBag[selectedSlot][i].roleId()) <= 0
				|| role == theUnit.roleId)
			{
				infoLists[selectedSlot].add(BattleContext.equipBag[selectedSlot][i]);
			}
		}
		
		// Outside state 5 the cursor is clamped into 0..count-1, or set to 0 when the list is
		// empty. In state 5 it jumps to the first entry whose serialNumber matches allEquipList's
		// current piece and stays put if none matches. The leading null entry is skipped by the
		// equip check.
		if(state != 5)
		{
			if(infoLists[selectedSlot].size() <= 0)
			{
				infoLists[selectedSlot].selectedIndex = 0;
			}
			else if(infoLists[selectedSlot].selectedIndex < 0)
			{
				infoLists[selectedSlot].selectedIndex = 0;
			}
			else if(infoLists[selectedSlot].selectedIndex >= infoLists[selectedSlot]
				.size())
			{
				infoLists[selectedSlot].selectedIndex = (byte)(infoLists[selectedSlot]
					.size() - 1);
			}
		}
		else
		{
			for(short i = 0; i < infoLists[selectedSlot].size(); i++)
			{
				// Looks up the piece under allEquipList's cursor to find its row in this slot's
				// list.
				Equipment curEquip = allEquipList.selectedEquip();
				
				if(infoLists[selectedSlot].listRows[i].equip != null
					&& infoLists[selectedSlot].listRows[i].equip.serialNumber == curEquip.serialNumber)
				{
					infoLists[selectedSlot].selectedIndex = i;
					return;
				}
			}
		}
	}
	
	/**
	 * Puts every bag item whose Item.types type is neither 4 nor 7 into itemList, the first tab.
	 * The cursor is restored from savedItemIndex and clamped.
	 */
	public final void buildItemList()
	{
		Item.loadData();
		if(itemList == null)
		{
			itemList = new BattleInfo();
			itemList.listType = 1;
		}
		else
		{
			itemList.clear();
		}
		// Items that Item.indexOf cannot find are left out of the list.
		for(int i = 0; BattleContext.itemBag != null && i < BattleContext.itemBag.length; i++)
		{
			short index;
			if((index = Item
				.indexOf(BattleContext.itemBag[i].id)) >= 0
				&& Item.types[index] != 4
				&& Item.types[index] != 7)
			{
				itemList.add(BattleContext.itemBag[i]);
			}
		}
		if(itemList.size() > 0)
		{
			itemList.selectedIndex = savedItemIndex;
			if(itemList.selectedIndex < 0)
			{
				itemList.selectedIndex = 0;
			}
			else if(itemList.selectedIndex >= itemList.size())
			{
				itemList.selectedIndex = (short)(itemList
					.size() - 1);
			}
		}
	}
	
	/**
	 * Reads the help section once: each tab-separated row gives a title and a body, appended to
	 * two parallel arrays. It then shows the titles in listMenu.
	 */
	public final void openHelp()
	{
		if(helpKeys == null || helpValues == null)
		{
			String data = TextUtil
				.readResource("/data/help.txt");
			String[][] entries = TextUtil
				.parseSection(data, "help:", "end",
					null, "\t");
			
			for(int i = 0; entries != null
				&& i < entries.length; i++)
			{
				helpKeys = TextUtil.append(helpKeys,
					entries[i][0]);
				
				helpValues = TextUtil.append(helpValues,
					entries[i][1]);
			}
		}
		
		setListMenu(helpKeys, true, true);
	}
	
	/**
	 * Draws the popup box (frame type 2) with its rows centred vertically. The row at popupCursor
	 * is outlined in orange inside a selection frame; the others are white.
	 */
	private static void drawPopup(Graphics g, int x, int y,
		int width, int height)
	{
		if(popupLines != null)
		{
			drawFrame(g, x, y, width,
				height, 2);
			int top = y + (height - popupLines.length
				* TextUtil.lineHeight) / 2;
			for(byte i = 0; i < popupLines.length; i++)
			{
				int tx = x + width / 2;
				int ty = top + TextUtil.lineHeight * i;
				if(i == popupCursor)
				{
					TextUtil.drawOutlinedText(g, popupLines[i], tx, ty,
						0xef6110, 0xffffff, 17);
					int tw = TextUtil.font.stringWidth(popupLines[i]);
					drawSelectionFrame(g, tx - tw / 2
						- 2, ty, tw + 4, TextUtil.lineHeight);
				}
				else
				{
					g.setColor(0xffffff);
					g.drawString(popupLines[i], tx, ty, 17);
				}
			}
		}
	}
	
	
	/**
	 * Closes the popup and puts its cursor back on the first row, so the next popup opens there.
	 */
	public static void closePopup()
	{
		popupCursor = 0;
		popupLines = null;
	}
	
	/**
	 * Replaces listMenu with a new centred list that shows scroll arrows. Each row's tag is its
	 * index. A null array leaves the previous listMenu in place.
	 */
	public static void setListMenu(String[] strings, boolean back,
		boolean leftSoftKey)
	{
		if(strings == null)
		{
			return;
		}
		
		(listMenu = new BattleInfo()).listType = 0;
		listMenu.centerText = true;
		listMenu.showScrollArrows = true;
		for(byte b = 0; b < strings.length; b++)
		{
			listMenu.add(
				strings[b],
				null,
				0,
				0,
				0,
				b,
				0,
				0x222222);
		}
		
		if(listMenu.size() > 0) listMenu.selectedIndex = 0;
	}
	
	/**
	 * Sizes and places listMenu, then paints it; nothing is drawn while listMenu is null.
	 */
	public static void drawListMenu(Graphics g, int x, int y,
		int width, int height, int rowHeight)
	{
		if(listMenu != null)
		{
			listMenu.setCellSize(width, rowHeight);
			listMenu.setBounds(x, y, width, height);
			listMenu.paint(g);
		}
	}
	
	public static void drawBox(Graphics g, int x, int y,
		int width, int height)
	{
		drawFrame(g, x, y, width, height, 1);
	}
	
	/**
	 * Flattens every slot's bag into one list, slot by slot, in bag order. The cursor is kept and
	 * clamped into range.
	 */
	public final void buildAllEquipList()
	{
		Equipment.loadData();
		if(allEquipList == null)
		{
			allEquipList = new BattleInfo();
			allEquipList.listType = 0;
		}
		else
		{
			allEquipList.clear();
		}
		for(short s = 0; BattleContext.equipBag != null && s < BattleContext.equipBag.length; s++)
		{
			for(short s1 = 0; BattleContext.equipBag[s] != null && s1 < BattleContext.equipBag[s].length; s1++)
			{
				allEquipList.add(BattleContext.equipBag[s][s1]);
			}
		}
		if(allEquipList.size() > 0)
		{
			if(allEquipList.selectedIndex < 0)
			{
				allEquipList.selectedIndex = 0;
			}
			else if(allEquipList.selectedIndex >= allEquipList.size())
			{
				allEquipList.selectedIndex = (short)(allEquipList.size() - 1);
			}
		}
	}
	
	
	/**
	 * Item screen. Tab 0 (or subState 8) lists itemList and shows the bag count and capacity. Tab 1
	 * (or subState 9) lists specialItemList and shows digit frame 10 instead of the count. 360x360
	 * screens widen the margin to 40 px and the list to 120 px.
	 */
	private void drawItemScreen(Graphics g)
	{
		int hideCount = 1;
		int extraPad = 11;
		if(GameCore.instance.width == 360
			&& GameCore.instance.height == 360)
			extraPad = 40;
		drawBackground(g, itemTitleImage);
		if(!GameCore.instance.controlsHidden)
		{
			ArrayMathUtil.drawSoftKeyBar(g, (byte)3, ArrayMathUtil.softKeyMargin,
				GameCore.instance.height - ArrayMathUtil.softKeyMargin,
				GameCore.instance.width - ArrayMathUtil.softKeyMargin);
		}
		
		// tabImage holds one frame per tab across and two rows; inactive tabs use the second row
		// (frame b + count). For example, width 240 and a 120 px sheet give spacing 40, with tabs
		// at x 40 and 140.
		int tabSpacing = (GameCore.instance.width - tabImage
			.getWidth())
			/ (tabNames.length + 1);
		for(byte b = 0; b < tabNames.length; b++)
		{
			int tabX = tabSpacing + b * (tabSpacing + tabImage.getWidth() / tabNames.length);
			ArrayMathUtil.drawFrame(g, tabImage, tabImage.getWidth() / tabNames.length,
				tabImage.getHeight() / 2,
				b + (b != activeTab ? tabNames.length : 0), tabX, 41, 20);
		}
		short curY = (short)(49 + tabImage.getHeight() / 2);
		if(lineImage == null)
			lineImage = ImageLoader.load("/sys/240menust03.png",
				0);
		g.drawImage(lineImage, extraPad, curY, 0);
		
		int listX = extraPad;
		int contentY = curY + lineImage.getHeight() + 8;
		int listWidth = GameCore.instance.width - listX * 2;
		int height = 100;
		if(GameCore.instance.width == 360
			&& GameCore.instance.height == 360) height = 120;
		
		BattleInfo draw = null;
		int packSize = 0;
		short capacity = 0;
		
		// Tab 0 or list subState 8 shows the items with their bag count; tab 1 or subState 9 shows
		// the special items.
		if(subState == 6 && activeTab == 0
			|| subState == 8)
		{
			draw = itemList;
			capacity = BattleContext.itemSlots;
			if(BattleContext.itemBag != null)
				packSize = BattleContext.itemBag.length;
			hideCount = 0;
		}
		else if(subState == 6 && activeTab == 1
			|| subState == 9)
		{
			draw = specialItemList;
		}
		
		if(draw != null)
		{
			draw.setCellSize(6 * TextUtil.charWidth, TextUtil.lineHeight + 2);
			draw.setBounds(listX, contentY, listWidth, height);
			draw.paint(g);
		}
		
		// The + binds before >>, so the gold block starts at (extraPad + width) / 2. For example,
		// 11 and 240 give 125.
		int goldX = extraPad + GameCore.instance.width >> 1;
		int countY = contentY + height + 8;
		bagLabelImage.getWidth();
		int digitY = countY + (coinImage.getHeight() - ArrayMathUtil.digitHeight) / 2;
		if(ArrayMathUtil.digitImage == null)
			ArrayMathUtil.loadImageSet(9);
		// Half of the space left in one half-screen after the margins and coin. For example, width
		// 240, pad 11 and a 16 px coin give (120 - 22 - 16) >> 1 = 41.
		short numberGap = (short)(GameCore.instance.width / 2 - extraPad * 2
			- coinImage.getWidth() >> 1);
		
		// The items tab shows bag size and capacity on either side of digit frame 11.
		if(hideCount == 0)
		{
			g.drawImage(bagLabelImage, extraPad, countY, 20);
			
			TextUtil.drawNumber(g, packSize, extraPad + numberGap
				- ArrayMathUtil.digitWidth / 2 + bagLabelImage.getWidth(),
				digitY, ArrayMathUtil.digitImage,
				ArrayMathUtil.digitWidth,
				ArrayMathUtil.digitHeight, 24);
			
			TextUtil.drawFrame(g, ArrayMathUtil.digitImage,
				ArrayMathUtil.digitWidth,
				ArrayMathUtil.digitHeight, 11, extraPad + numberGap
					+ bagLabelImage.getWidth(),
				digitY, 17);
			
			TextUtil.drawNumber(g, capacity, extraPad + numberGap
				+ ArrayMathUtil.digitWidth / 2 + bagLabelImage.getWidth(),
				digitY, ArrayMathUtil.digitImage,
				ArrayMathUtil.digitWidth,
				ArrayMathUtil.digitHeight, 20);
		}
		else
		{
			// The special tab shows digit frame 10 in place of both numbers, around the same frame
			// 11.
			g.drawImage(bagLabelImage, extraPad, countY, 20);
			
			TextUtil.drawFrame(g, ArrayMathUtil.digitImage,
				ArrayMathUtil.digitWidth,
				ArrayMathUtil.digitHeight, 10, extraPad + numberGap
					- ArrayMathUtil.digitWidth / 2 + bagLabelImage.getWidth(),
				digitY, 24);
			
			TextUtil.drawFrame(g, ArrayMathUtil.digitImage,
				ArrayMathUtil.digitWidth,
				ArrayMathUtil.digitHeight, 11, extraPad + numberGap
					+ bagLabelImage.getWidth(),
				digitY, 17);
			
			TextUtil.drawFrame(g, ArrayMathUtil.digitImage,
				ArrayMathUtil.digitWidth,
				ArrayMathUtil.digitHeight, 10, extraPad + numberGap
					+ ArrayMathUtil.digitWidth / 2 + bagLabelImage.getWidth(),
				digitY, 20);
		}
		
		g.drawImage(coinImage, goldX, countY, 20);
		
		TextUtil.drawNumber(g, BattleContext.money, goldX
			+ coinImage.getWidth() + numberGap,
			digitY, ArrayMathUtil.digitImage,
			ArrayMathUtil.digitWidth,
			ArrayMathUtil.digitHeight, 17);
		
		int extraY = 0;
		if(GameCore.instance.width == 360) extraY = 15;
		
		short titleY = (short)(countY + 8 + coinImage.getHeight() + extraY);
		short titleX = (short)((GameCore.instance.width + extraPad + lineImage.getWidth()) / 2);
		if(descTitleImage == null)
			descTitleImage = ImageLoader.load("/sys/240menust08.png", 0);
		g.drawImage(lineImage, extraPad, titleY, 0);
		g.drawImage(descTitleImage, titleX, titleY, 3);
		
		int descX = extraPad;
		int descY = titleY + descTitleImage.getHeight() / 2 + 8;
		int descWidth = GameCore.instance.width - extraPad * 2;
		
		// Built only when nulled. The text depends on subState: 8 item, 9 special item, 7
		// equipment piece, 30 SkillTable entry; the tab row (6) leaves it empty.
		if(descBox == null)
		{
			System.out.println("初始化...");
			descBox = new TextBox();
			
			descBox.setPosition(descX + 4, descY + 8);
			descBox.setSize(descWidth - 8, 60);
			
			if(subState == 8)
			{
				short index;
				if(itemList != null
					&& itemList.size() > 0
					&& (index = Item.indexOf(itemList.selectedItem().id)) >= 0)
				{
					descBox.setText(Item.descriptions[index], null, 0);
				}
			}
			else if(subState == 9)
			{
				short index;
				if(specialItemList != null
					&& specialItemList.size() > 0
					&& (index = Item.indexOf(specialItemList.selectedItem().id)) >= 0)
				{
					descBox.setText(Item.descriptions[index], null, 0);
				}
			}
			else if(subState == 7)
			{
				Equipment equip;
				if(allEquipList != null
					&& allEquipList.size() > 0
					&& (equip = allEquipList.selectedEquip()) != null)
				{
					equip.describe(descBox, 0);
				}
			}
			else if(subState == 30)
			{
				short entryIndex = SkillTable
					.indexOf(skillTableIds[skillTableList.selectedIndex]);
				
				if(SkillTable.entries != null
					&& SkillTable.entries[entryIndex] != null)
				{
					descBox.setText(SkillTable.entries[entryIndex].text, null, 0);
				}
			}
			
			if(descBox.lineCount() < descBox.visibleLines)
				descBox.visibleLines = descBox.lineCount();
		}
		
		descBox.paint(g, 0, 2);
		
		StringBuffer sb = new StringBuffer();
		
		if(subState == 6)
		{
			sb.append("左右或4、6键选物品类别");
			
			// Touch screens get tap wording. A fixed list of device model names gets the
			// right-soft-key wording, and all other models the left-soft-key wording.
			if(Settings.touchScreen)
			{
				sb.append("，点击“确定”确认");
			}
			else if(Settings.model.equals("E2")
				|| Settings.model.equals("E398")
				|| Settings.model.equals("L7")
				|| Settings.model.equals("L6")
				|| Settings.model.equals("K1")
				|| Settings.model.equals("V8")
				|| Settings.model.equals("V600"))
			{
				sb.append("，按右软键确认，左软键返回");
			}
			else
			{
				sb.append("，按左软键确认，右软键返回");
			}
		}
		else
		{
			sb.append("上下左右或2、4、6、8键选物品");
			
			if(Settings.touchScreen)
			{
				sb.append("，点击“确定”确认");
			}
			else if(Settings.model.equals("E2")
				|| Settings.model.equals("E398")
				|| Settings.model.equals("L7")
				|| Settings.model.equals("L6")
				|| Settings.model.equals("K1")
				|| Settings.model.equals("V8")
				|| Settings.model.equals("V600"))
			{
				sb.append("，按右软键确认，左软键返回");
			}
			else
			{
				sb.append("，按左软键确认，右软键返回");
			}
		}
		String str = sb.toString();
		if(GameCore.instance.scene.guide.active)
			str = GameCore.instance.scene.guide.hint;
		drawHint(g, str, 0, 0, 0, 0, false);
		
		if(popupLines != null)
		{
			// The popup here is 2 characters plus 80 px wide and tall enough for all rows plus 50
			// px.
			int popupW = 2 * ArrayMathUtil.charWidth + 80;
			int popupH = popupLines.length
				* TextUtil.lineHeight + 50;
			
			drawPopup(g, GameCore.instance.width - popupW >> 1,
				GameCore.instance.height - popupH >> 1, popupW, popupH);
		}
	}
	
	
	/**
	 * Draws a 200 px tall frame centred on the screen. In subState 11 it lists every unit with its
	 * bars, plus the description of itemList's item, so itemList must not be empty. Rows are two
	 * text lines tall and 10 px apart, and are highlighted when their index is in selectedUnits.
	 */
	private void drawUnitSelect(Graphics g)
	{
		if(titleBanner == null)
		{
			titleBanner = ImageLoader
				.load("/sys/240menust14.png", 0);
		}
		
		int w = titleBanner.getWidth() + 30;
		int x = GameCore.instance.width - w >> 1;
		int y = GameCore.instance.height - 200 >> 1;
		
		drawFrame(g, x, y, w, 200, 1);
		
		short bannerX = (short)(x + (w - titleBanner.getWidth()) / 2);
		
		if(subState == 11)
		{
			short rowH = (short)(2 * TextUtil.lineHeight);
			short bannerY = (short)(y + 200 - ArrayMathUtil.lineHeight
				- titleBanner.getHeight() - 2);
			
			for(int i = 0; i < units.length; i++)
			{
				// Rows are centred in the space above the banner and description. For example,
				// lineHeight 16 (rowH 32) and 3 units give (200 - 96 - 16 - 20) / 2 = 34, so rows
				// start at y + 34, y + 76 and y + 118.
				short rowY = (short)(y
					+ (200 - rowH * units.length - ArrayMathUtil.lineHeight - 20) / 2
					+ i * (rowH + 10));
				
				boolean selected = TextUtil.contains(selectedUnits, i);
				
				BattleUnit unit = units[i];
				int rowW = titleBanner.getWidth();
				
				if(selected)
				{
					drawSelectionFrame(g, bannerX, rowY, rowW, rowH);
					TextUtil.drawOutlinedText(g, unit.name, bannerX + rowW / 2, rowY,
						0xffff00, 0xff0000, 17);
				}
				else
				{
					g.setColor(0xffffff);
					g.drawString(unit.name, bannerX + rowW / 2, rowY, 17);
				}
				
				if(statBarImage == null)
					statBarImage = ImageLoader.load("/sys/240menust04.png", 0);
				
				short barY = (short)(rowY + ArrayMathUtil.lineHeight);
				ArrayMathUtil.loadImageSet(6);
				ArrayMathUtil.loadImageSet(7);
				// Each row shows an hp bar and, below it, an mp bar, both as wide as the banner.
				BattleScene.drawStatBar(g, unit, bannerX, barY,
					ArrayMathUtil.hpDigitImage, ArrayMathUtil.hpDigitWidth, ArrayMathUtil.hpDigitHeight, 1,
					statBarImage.getWidth() - 10, rowW);
				BattleScene.drawStatBar(g, unit, bannerX,
					barY + statBarImage.getHeight() / 5 + 2,
					ArrayMathUtil.mpDigitImage, ArrayMathUtil.mpDigitWidth, ArrayMathUtil.mpDigitHeight, 2,
					statBarImage.getWidth() - 10, rowW);
			}
			
			g.drawImage(titleBanner, bannerX, bannerY, 0);
			
			short index = Item.indexOf(itemList.selectedItem().id);
			ArrayMathUtil.drawText(g,
				Item.descriptions[index],
				x + 10,
				bannerY + titleBanner.getHeight() + 2,
				w - 20,
				ArrayMathUtil.lineHeight + 2,
				8, 1, 0xffffff);
		}
	}
	
	/**
	 * Works like equip, but uses the piece under allEquipList, fits it on the first selected unit,
	 * and takes the slot from slot() - 1. A slot() of 0 or less does nothing. selectedUnits must
	 * hold at least one index.
	 */
	public final void equipSelected()
	{
		if(allEquipList != null)
		{
			Equipment equip = allEquipList.selectedEquip();
			byte slot = -1;
			if(equip != null)
			{
				slot = (byte)(equip.slot() - 1);
			}
			if(slot >= 0)
			{
				if(dirty)
				{
					equip.isNew = false;
					dirty = false;
				}
				short oldId = 0;
				Equipment oldEquip = null;
				if(units[selectedUnits[0]].equips[slot] != null)
				{
					oldId = units[selectedUnits[0]].equips[slot].id;
					oldEquip = units[selectedUnits[0]].equips[slot];
				}
				units[selectedUnits[0]].equips[slot] = equip;
				BattleContext.equipBag[slot] = BattleContext.removeEquip(BattleContext.equipBag[slot], equip);
				if(oldId > 0)
				{
					BattleContext.equipBag[slot] = BattleContext.appendEquip(BattleContext.equipBag[slot], oldEquip);
				}
				BattleContext.clampToMax(new BattleUnit[]
				{ units[selectedUnits[0]] });
				buildAllEquipList();
			}
		}
	}
	
	/**
	 * Leaves the unit picker for the list it came from, or for the tab row when that list is now
	 * empty. The picked unit is remembered in savedUnit, so selectedUnits must be non-null here.
	 */
	public final void closeUnitSelect()
	{
		if(subState == 11)
		{
			if(itemList != null && itemList.size() > 0)
			{
				subState = 8;
			}
			else
			{
				subState = 6;
			}
		}
		else if(subState == 10)
		{
			if(allEquipList != null && allEquipList.size() > 0)
			{
				subState = 7;
			}
			else
			{
				subState = 6;
			}
			descBox = null;
		}
		savedUnit = selectedUnits[0];
		selectedUnits = null;
		savedIndex = 0;
	}
	
	/**
	 * Draws seven stat rows that show how the unit's values would change. The pair compared depends
	 * on subState. 18 compares the unit's current SkillTable entry (skillTableId) with the one
	 * under skillTableList's cursor. 4 compares the piece equipped in selectedSlot with the piece
	 * under the slot list cursor. 10 compares the equipped piece with allEquipList's piece, in slot
	 * slot() - 1. If statIconsImage is not loaded, it draws nothing and returns 0.
	 */
	private short drawStatDiffs(Graphics g, BattleUnit unit, int x, int y)
	{
		if(statIconsImage != null)
		{
			short oldStat0 = 0;
			short oldStat1 = 0;
			short oldStat2 = 0;
			short oldStat3 = 0;
			short oldStat4 = 0;
			short oldStat5 = 0;
			short oldStat6 = 0;
			short newStat0 = 0;
			short newStat1 = 0;
			short newStat2 = 0;
			short newStat3 = 0;
			short newStat4 = 0;
			short newStat5 = 0;
			short newStat6 = 0;
			short[] diffs = new short[7];
			if(subState == 18)
			{
				if(unit.skillTableId > 0)
				{
					short index = SkillTable.indexOf(unit.skillTableId);
					oldStat0 = SkillTable.entries[index].maxHp;
					oldStat1 = SkillTable.entries[index].maxMp;
					oldStat2 = SkillTable.entries[index].attack;
					oldStat3 = SkillTable.entries[index].defense;
					oldStat4 = SkillTable.entries[index].accuracy;
					oldStat5 = SkillTable.entries[index].critical;
					oldStat6 = SkillTable.entries[index].agility;
				}
				if(skillTableIds != null && skillTableIds.length > 0)
				{
					byte pickedId;
					byte index = (byte)SkillTable.indexOf(pickedId = skillTableIds[skillTableList.selectedIndex]);
					if(pickedId != unit.skillTableId)
					{
						newStat0 = SkillTable.entries[index].maxHp;
						newStat1 = SkillTable.entries[index].maxMp;
						newStat2 = SkillTable.entries[index].attack;
						newStat3 = SkillTable.entries[index].defense;
						newStat4 = SkillTable.entries[index].accuracy;
						newStat5 = SkillTable.entries[index].critical;
						newStat6 = SkillTable.entries[index].agility;
					}
				}
			}
			else if(subState == 4)
			{
				// The worn piece is subtracted only when the cursor is on a bag piece or the popup
				// is open. On the leading null row, the rows therefore preview unequipping only
				// once the popup is open.
				if((infoLists[selectedSlot].selectedEquip() != null || popupLines != null)
					&& unit.equips[selectedSlot] != null)
				{
					oldStat0 = (short)unit.equips[selectedSlot].maxHp();
					oldStat1 = (short)unit.equips[selectedSlot].maxMp();
					oldStat2 = (short)unit.equips[selectedSlot].attack();
					oldStat3 = (short)unit.equips[selectedSlot].defense();
					oldStat4 = (short)unit.equips[selectedSlot].accuracy();
					oldStat5 = (short)unit.equips[selectedSlot].critical();
					oldStat6 = (short)unit.equips[selectedSlot].agility();
				}
				Equipment equip;
				if((equip = infoLists[selectedSlot].selectedEquip()) != null)
				{
					newStat0 = (short)equip.maxHp();
					newStat1 = (short)equip.maxMp();
					newStat2 = (short)equip.attack();
					newStat3 = (short)equip.defense();
					newStat4 = (short)equip.accuracy();
					newStat5 = (short)equip.critical();
					newStat6 = (short)equip.agility();
				}
			}
			else
			{
				Equipment equip;
				if(subState == 10 && allEquipList != null && (equip = allEquipList.selectedEquip()) != null)
				{
					byte slot;
					if((slot = (byte)(equip.slot() - 1)) >= 0 && unit.equips[slot] != null)
					{
						oldStat0 = (short)unit.equips[slot].maxHp();
						oldStat1 = (short)unit.equips[slot].maxMp();
						oldStat2 = (short)unit.equips[slot].attack();
						oldStat3 = (short)unit.equips[slot].defense();
						oldStat4 = (short)unit.equips[slot].accuracy();
						oldStat5 = (short)unit.equips[slot].critical();
						oldStat6 = (short)unit.equips[slot].agility();
					}
					newStat0 = (short)equip.maxHp();
					newStat1 = (short)equip.maxMp();
					newStat2 = (short)equip.attack();
					newStat3 = (short)equip.defense();
					newStat4 = (short)equip.accuracy();
					newStat5 = (short)equip.critical();
					newStat6 = (short)equip.agility();
				}
			}
			// The last three stats are stored out of order: stat4 goes to row 5, stat5 to row 6
			// and stat6 to row 4. This matches the row loop below, where row 4 shows unit.agility(), row
			// 5 unit.accuracy() and row 6 unit.critical().
			diffs[0] = (short)(newStat0 - oldStat0);
			diffs[1] = (short)(newStat1 - oldStat1);
			diffs[2] = (short)(newStat2 - oldStat2);
			diffs[3] = (short)(newStat3 - oldStat3);
			diffs[5] = (short)(newStat4 - oldStat4);
			diffs[6] = (short)(newStat5 - oldStat5);
			diffs[4] = (short)(newStat6 - oldStat6);
			// Rows are spaced by a seventh of the icon sheet plus 3 px, or by one text line in
			// subState 10.
			int rowH = statIconsImage.getHeight() / 7 + 3;
			if(subState == 10)
			{
				rowH = TextUtil.lineHeight;
			}
			int totalH = rowH * 7;
			byte digitW = ArrayMathUtil.pageDigitWidth;
			byte digitH = ArrayMathUtil.pageDigitHeight;
			for(byte b = 0; b < 7; b++)
			{
				if(b != 7)
				{
					int iconX = x;
					int rowY = y + rowH * b;
					int value = 0;
					if(b == 0)
					{
						value = unit.maxHp();
					}
					else if(b == 1)
					{
						value = unit.maxMp();
					}
					else if(b == 2)
					{
						value = unit.attack();
					}
					else if(b == 3)
					{
						value = unit.defense();
					}
					else if(b == 5)
					{
						value = unit.accuracy();
					}
					else if(b == 6)
					{
						value = unit.critical();
					}
					else if(b == 4)
					{
						value = unit.agility();
					}
					// Icon frames per row: 0 and 1 use frames 0 and 1, rows 2 and 3 use frames 3
					// and 4, row 4 uses 7, row 5 uses 5 and row 6 uses 6.
					if(b == 4)
					{
						TextUtil.drawFrame(g, statIconsImage, statIconsImage.getWidth(),
							statIconsImage.getHeight() / 8, 7, iconX, rowY, 20);
					}
					else if(b == 5)
					{
						TextUtil.drawFrame(g, statIconsImage, statIconsImage.getWidth(),
							statIconsImage.getHeight() / 8, 5, iconX, rowY, 20);
					}
					else if(b == 6)
					{
						TextUtil.drawFrame(g, statIconsImage, statIconsImage.getWidth(),
							statIconsImage.getHeight() / 8, 6, iconX, rowY, 20);
					}
					else if(b < 2)
					{
						TextUtil.drawFrame(g, statIconsImage, statIconsImage.getWidth(),
							statIconsImage.getHeight() / 8, b, iconX, rowY, 20);
					}
					else
					{
						TextUtil.drawFrame(g, statIconsImage, statIconsImage.getWidth(),
							statIconsImage.getHeight() / 8, b + 1, iconX, rowY, 20);
					}
					int digitOffset = (statIconsImage.getHeight() / 8 - digitH) / 2;
					int valueX = iconX + statIconsImage.getWidth() + 10;
					Image digits = ArrayMathUtil.pageDigitImage;
					// The number shown is value + diff, which is the value after the swap. A gain
					// uses levelDigitImage and arrow frame 0; a loss uses primaryDigitImage and
					// arrow frame 1. The arrow's x comes from ArrayMathUtil.digitCount of the shown
					// value times the digit width, plus 5.
					if(diffs[b] != 0)
					{
						if(diffs[b] > 0)
						{
							digits = ArrayMathUtil.levelDigitImage;
							int arrowX = valueX + ArrayMathUtil.digitCount(value + diffs[b]) * ArrayMathUtil.levelDigitWidth + 5;
							TextUtil.drawFrame(g, deltaArrowImage, deltaArrowImage.getWidth() / 2,
								deltaArrowImage.getHeight(), 0, arrowX, rowY + digitOffset, 20);
						}
						else
						{
							digits = ArrayMathUtil.primaryDigitImage;
							int arrowX = valueX + ArrayMathUtil.digitCount(value + diffs[b]) * ArrayMathUtil.primaryDigitWidth + 5;
							TextUtil.drawFrame(g, deltaArrowImage, deltaArrowImage.getWidth() / 2,
								deltaArrowImage.getHeight(), 1, arrowX, rowY + digitOffset, 20);
						}
					}
					TextUtil.drawNumber(g, value + diffs[b], valueX, rowY + digitOffset,
						digits, digitW, digitH, 20);
				}
			}
			return (short)totalH;
		}
		return 0;
	}
	
	/**
	 * Turns selectedUnits into unit objects in the same order; the result is null when no index is
	 * selected.
	 */
	public final BattleUnit[] getSelectedUnits()
	{
		BattleUnit[] result = null;
		Vector vector = new Vector();
		for(int i = 0; selectedUnits != null && i < selectedUnits.length; i++)
		{
			vector.addElement(units[selectedUnits[i]]);
		}
		if(vector.size() > 0)
		{
			result = new BattleUnit[vector.size()];
			vector.copyInto(result);
		}
		return result;
	}
	
	/**
	 * Collects BattleContext.missions entries whose state is 1 or 2 and whose category matches the
	 * open tab. Mode 0 accepts category = missionTab + 1 (1..2); mode 1 accepts category =
	 * missionTab + 3 (3..5). With no match, missionList and shownMissions stay null, which
	 * drawMissionScreen shows as an empty-list message. Entries where isDone(false) holds get the
	 * fame icon and red text.
	 */
	public final void buildMissionList(int mode)
	{
		missionList = null;
		shownMissions = null;
		for(short s = 0; BattleContext.missions != null && s < BattleContext.missions.length; s++)
		{
			if(BattleContext.missions[s].state == 1 || BattleContext.missions[s].state == 2)
			{
				byte[] types = { 1, 2 };
				if(mode == 1)
				{
					types = new byte[]
					{ 3, 4, 5 };
				}
				if(TextUtil.contains(types, BattleContext.missions[s].category))
				{
					boolean match = false;
					if(mode == 0 && BattleContext.missions[s].category == missionTab + 1)
					{
						match = true;
					}
					else if(mode == 1 && BattleContext.missions[s].category == missionTab + 3)
					{
						match = true;
					}
					if(match)
					{
						shownMissions = Chapter.append(shownMissions, BattleContext.missions[s]);
					}
				}
			}
		}
		if(shownMissions != null)
		{
			if(missionList == null)
			{
				missionList = new BattleInfo();
				missionList.listType = 0;
			}
			else
			{
				missionList.clear();
			}
			for(short s = 0; s < shownMissions.length; s++)
			{
				Image image = null;
				byte iconW = 0;
				byte iconH = 0;
				int color = 0;
				if(shownMissions[s].isDone(false))
				{
					if(fameIconImage == null)
					{
						fameIconImage = ImageLoader.load("/sys/240menust52.png", 0);
					}
					image = fameIconImage;
					iconW = (byte)fameIconImage.getWidth();
					iconH = (byte)fameIconImage.getHeight();
					color = 0xff0000;
				}
				// Each row's tag is the mission id.
				missionList.add(shownMissions[s].getTitle(), image, iconW, iconH, 0,
					shownMissions[s].id, 0, color);
			}
			if(missionList.size() > 0)
			{
				missionList.selectedIndex = 0;
			}
		}
	}
	
	/**
	 * Raises shownBonus by 10 * FrameTiming.frameTicks[2] per call, capped at bonusStats, and draws base
	 * + shown. While counting, the up arrow rises by up to 15 px; a bonus of 40 with 20 shown
	 * gives 20 * 15 / 40 = 7. Indices 8 and 9 put the arrow at x instead of after the number.
	 * statDone[index] turns true once both the count and the effect sprite have finished.
	 */
	public static void drawStatValue(Graphics g, int digitWidth, int height,
		int x, int y, int index, boolean unused)
	{
		if(baseStats != null && bonusStats != null && shownBonus != null && statDone != null)
		{
			int width = ArrayMathUtil.digitCount(baseStats[index] + bonusStats[index]) * digitWidth;
			boolean countDone = true;
			if(shownBonus[index] < bonusStats[index])
			{
				shownBonus[index] += 10 * FrameTiming.frameTicks[2];
				if(shownBonus[index] > bonusStats[index])
				{
					shownBonus[index] = bonusStats[index];
				}
				if(statUpImage != null && statOffsets != null)
				{
					int arrowX = width + 5;
					if(index == 8 || index == 9)
					{
						arrowX = 0;
					}
					statOffsets[index] = (short)(shownBonus[index] * 15 / bonusStats[index]);
					g.drawImage(statUpImage, x + arrowX, y + height / 2 - statOffsets[index], 20);
				}
				countDone = false;
			}
			// Draws base plus the amount counted so far, so the number climbs toward base + bonus
			// over successive calls.
			g.drawString("" + (baseStats[index] + shownBonus[index]), x, y, 20);
			boolean effectDone = true;
			if(statEffects != null && statEffects[index] != null && statEffects[index].visible)
			{
				statEffects[index].setPosition(x + width / 2, y + height / 2);
				statEffects[index].paint(g);
				// The effect is hidden once its last frame has been drawn. It advances one frame
				// every fourth frame without looping.
				if(statEffects[index].getFrame() == statEffects[index].getFrameCountOf(statEffects[index].getAnimIndex()) - 1)
				{
					statEffects[index].visible = false;
				}
				if(GameCore.instance.frameCount % 4 == 0)
				{
					statEffects[index].nextFrame(false);
				}
				effectDone = false;
			}
			if(countDone && effectDone)
			{
				statDone[index] = true;
			}
		}
	}
	
	/**
	 * With these arrays null, drawStatValue draws nothing until they are filled again; statEffects
	 * is left as it was.
	 */
	public static void resetStatAnimation()
	{
		statsAnimating = false;
		shownBonus = null;
		bonusStats = null;
		baseStats = null;
		statOffsets = null;
		statDone = null;
	}
	
	/**
	 * type picks the (current, max) pair: 1 is stats[3] / maxHp(), 2 is stats[5] / maxMp(), 3 is stats[34] /
	 * maxGauge(), 4 is stats[1] / stats[2]. statLabelImage has 4 frames, indexed by type - 1. statBarImage
	 * has 5: frame 0 is the empty track and frame type is the fill, clipped to fillW. max must be
	 * non-zero, since the division would throw otherwise.
	 */
	private void drawStatBar(Graphics g, BattleUnit unit, int x, int y,
		Image maxDigits, Image currentDigits, int digitWidth, int digitHeight, int type)
	{
		if(statBarImage == null || statLabelImage == null)
		{
			statBarImage = ImageLoader.load("/sys/240menust04.png", 0);
			statLabelImage = ImageLoader.load("/sys/240menust02.png", 0);
			primarySlashImage = ImageLoader.load("/sys/240menunum02.png", 0);
			secondarySlashImage = ImageLoader.load("/sys/240menunum04.png", 0);
			levelSlashImage = ImageLoader.load("/sys/240menunum06.png", 0);
		}
		
		short barW = 0;
		short barH = 15;
		if(statBarImage != null)
		{
			barW = (short)statBarImage.getWidth();
			barH = (short)(statBarImage.getHeight() / 5);
		}
		
		int current = 0;
		int max = 0;
		if(type == 1)
		{
			current = unit.stats[3];
			max = unit.maxHp();
		}
		else if(type == 2)
		{
			current = unit.stats[5];
			max = unit.maxMp();
		}
		else if(type == 4)
		{
			current = unit.stats[1];
			max = unit.stats[2];
		}
		else if(type == 3)
		{
			current = unit.stats[34];
			max = unit.maxGauge();
		}
		short fullW = barW;
		short fillW;
		// For example, current 37, max 120 and a 80 px bar give 24 px. Current 1 with max 500
		// rounds to 0, so it is raised to 1 px to show that the value is not empty.
		if((fillW = (short)(current * fullW / max)) == 0 && current > 0)
		{
			fillW = 1;
		}
		
		if(statLabelImage != null)
		{
			ArrayMathUtil.drawFrame(g, statLabelImage,
				statLabelImage.getWidth(), statLabelImage.getHeight() / 4,
				type - 1, x, y, 20);
		}
		Image slash = null;
		if(type != 1 && type != 3)
		{
			if(type == 2)
			{
				slash = secondarySlashImage;
			}
			else if(type == 4)
			{
				slash = levelSlashImage;
			}
		}
		else
		{
			slash = primarySlashImage;
		}
		// The numbers are centred on the bar's midpoint: current is drawn with anchor 24 at numX,
		// the slash starts at numX, and max follows the slash.
		short numX = (short)(x + fullW / 2);
		short numY = (short)(y + statLabelImage.getHeight() / 4);
		
		g.drawImage(slash, numX, numY, 20);
		
		TextUtil.drawNumber(g, current, numX, numY, currentDigits,
			digitWidth, digitHeight, 24);
		
		TextUtil.drawNumber(g, max, numX + slash.getWidth(), numY, maxDigits,
			digitWidth, digitHeight, 20);
		
		int barY = numY + slash.getHeight();
		
		if(statBarImage != null)
		{
			ArrayMathUtil.drawFrame(g, statBarImage, barW, barH,
				0, x, barY, 20);
		}
		
		if(statBarImage != null)
		{
			// Clipping to fillW shows only the filled part of the fill frame drawn over the empty
			// track.
			g.setClip(x, 0, fillW, GameCore.instance.height);
			ArrayMathUtil.drawFrame(g, statBarImage, barW, barH, type,
				x, barY, 20);
			g.setClip(0, 0, GameCore.instance.width,
				GameCore.instance.height);
			
			if(Settings.debugMode)
			{
				g.setColor(0xff0000);
				g.drawRect(x, barY, fullW, barH);
			}
		}
	}
	
	// 任务与声望界面
	private void drawMissionScreen(Graphics g, int mode)
	{
		// Draws quests (mode 0, two tabs) or fame (mode 1, three tabs). subState 23 shows the list
		// with its counter and description. Any other subState shows the detail of the entry under
		// missionList's cursor and needs shownMissions and missionList to be non-null.
		int left = 11;
		
		if(GameCore.instance.width == 360
			&& GameCore.instance.height == 360) left = 40;
		
		if(mode == 0)
		{
			drawBackground(g, questTitleImage);
		}
		else
		{
			drawBackground(g, fameTitleImage);
		}
		
		int tabCount = 2;
		Image tabs = questTabImage;
		if(mode == 1)
		{
			tabCount = 3;
			tabs = fameTabImage;
		}
		
		// Tabs use the same two-row sheet scheme as the item tabs: inactive tabs take frame tab +
		// tabCount.
		int tabSpacing = (GameCore.instance.width - tabs.getWidth()) / (tabCount + 1);
		
		for(byte tab = 0; tab < tabCount; tab++)
		{
			int tabX = tabSpacing + tab * (tabSpacing + tabs.getWidth() / tabCount);
			ArrayMathUtil.drawFrame(g, tabs,
				tabs.getWidth() / tabCount,
				tabs.getHeight() / 2,
				tab + (tab != missionTab ? tabCount : 0), tabX, 41, 20);
		}
		
		if(questIconImage == null)
			questIconImage = ImageLoader.load("/sys/icon01.png", 0);
		
		short lineY = (short)(41 + tabs.getHeight() / 2 + 8);
		
		if(lineImage == null)
			lineImage = ImageLoader.load("/sys/240menust03.png",
				0);
		if(pageCounterImage == null)
			pageCounterImage = ImageLoader.load("/sys/240menust53.png",
				0);
		g.drawImage(lineImage, left, lineY, 0);
		
		if(subState == 23)
		{
			int dy = lineY + 8 + lineImage.getHeight();
			int dx = left;
			int dw = GameCore.instance.width - dx * 2;
			int descH = 70;
			if(GameCore.instance.width == 360) descH = 100;
			// The list height leaves room below it for the counter, the description (70 px, or 100
			// px on 360-wide screens) and 50 px more.
			int dh = GameCore.instance.height - dy - descH - 8 - ArrayMathUtil.pageDigitHeight - 50;
			
			if(Settings.debugMode)
			{
				g.setColor(0xff0000);
				g.drawRect(dx, dy, dw, dh);
			}
			ArrayMathUtil.drawSoftKeyBar(g, (byte)2, ArrayMathUtil.softKeyMargin,
				GameCore.instance.height - ArrayMathUtil.softKeyMargin,
				GameCore.instance.width - ArrayMathUtil.softKeyMargin);
			
			int pageY = dy + dh + 2;
			
			if(missionList != null)
			{
				// Rows are at least one text line tall, and grow to half the quest icon's height
				// or to the fame icon's height.
				short rowH = TextUtil.lineHeight;
				if(questIconImage != null
					&& rowH < questIconImage.getHeight() / 2)
					rowH = (byte)(questIconImage.getHeight() / 2);
				else if(fameIconImage != null && rowH < fameIconImage.getHeight())
					rowH = (byte)fameIconImage.getHeight();
				missionList.setCellSize(dw, rowH + 2);
				missionList.setBounds(dx, dy, dw, dh);
				missionList.paint(g);
				
				if(scrollArrowImage == null)
					scrollArrowImage = ImageLoader.load("/sys/240menuar02.png",
						0);
				
				if(scrollArrowImage != null)
				{
					// Up and down arrows at the list's top and bottom centre, moving 1 px outward
					// on blink frames.
					TextUtil.drawFrame(g, scrollArrowImage,
						scrollArrowImage.getWidth(),
						scrollArrowImage.getHeight() / 2, 0,
						dx + dw / 2, dy + 5 - blinkPhase, 33);
					
					TextUtil.drawFrame(g, scrollArrowImage,
						scrollArrowImage.getWidth(),
						scrollArrowImage.getHeight() / 2, 1,
						dx + dw / 2, dy + dh - 5 + blinkPhase, 17);
				}
				
				if(slashImage == null)
					slashImage = ImageLoader
						.load("/sys/240menunum09.png", 0);
				
				// Right-aligns the "n/total" counter 8 px inside the list's right edge, under the
				// list.
				int pageX = dx + dw - 8
					- (TextUtil.digitCount(missionList.selectedIndex + 1) * ArrayMathUtil.pageDigitWidth
						+ slashImage.getWidth()
						+ TextUtil.digitCount(missionList.size()) * ArrayMathUtil.pageDigitWidth);
				
				TextUtil.drawNumber(g,
					missionList.selectedIndex + 1,
					pageX,
					pageY + (pageCounterImage.getHeight() - ArrayMathUtil.pageDigitHeight) / 2,
					ArrayMathUtil.pageDigitImage,
					ArrayMathUtil.pageDigitWidth,
					ArrayMathUtil.pageDigitHeight,
					20);
				
				g.drawImage(slashImage,
					pageX + TextUtil.digitCount(missionList.selectedIndex + 1) * ArrayMathUtil.pageDigitWidth,
					pageY + (pageCounterImage.getHeight() - ArrayMathUtil.pageDigitHeight) / 2,
					20);
				
				TextUtil.drawNumber(g,
					missionList.size(),
					pageX + TextUtil.digitCount(missionList.selectedIndex + 1) * ArrayMathUtil.pageDigitWidth
						+ slashImage.getWidth(),
					pageY + (pageCounterImage.getHeight() - ArrayMathUtil.pageDigitHeight) / 2,
					ArrayMathUtil.pageDigitImage,
					ArrayMathUtil.pageDigitWidth,
					ArrayMathUtil.pageDigitHeight,
					20);
			}
			else
			{
				g.setColor(0);
				
				String emptyText;
				if(mode == 0)
				{
					emptyText = "暂无任务";
				}
				else
				{
					emptyText = "暂无成就";
				}
				g.drawString(emptyText,
					GameCore.instance.width >> 1,
					dy + (dh - ArrayMathUtil.lineHeight) / 2,
					17);
			}
			
			if(descTitleImage == null)
				descTitleImage = ImageLoader.load(
					"/sys/240menust08.png", 0);
			
			short titleY = (short)(dy + dh + 8 + ArrayMathUtil.pageDigitHeight + 2);
			short titleX = (short)((GameCore.instance.width + left + lineImage.getWidth()) / 2);
			g.drawImage(lineImage, left, titleY, 0);
			g.drawImage(descTitleImage, titleX, titleY, 3);
			
			int descX = left;
			int descY = dy + dh + ArrayMathUtil.pageDigitHeight + 8 + descTitleImage.getHeight();
			int descW = GameCore.instance.width - descX * 2;
			
			// Built for the entry under the cursor. keyMissions nulls it after a move or tab
			// change so the text follows.
			if(descBox == null && shownMissions != null)
			{
				descBox = new TextBox();
				descBox.setPosition(descX + 4, descY + 4);
				descBox.setSize(descW - 8, descH - 8);
				shownMissions[missionList.selectedIndex].describe(descBox);
				
				if(descBox.lineCount() < descBox.visibleLines)
				{
					descBox.visibleLines = descBox.lineCount();
				}
			}
			
			if(descBox != null)
				descBox.paint(g, 0);
			
			StringBuffer sb = new StringBuffer();
			if(mode == 0)
			{
				sb.append("上下或2、8键选择主、支线任务，确认键或5键查看相关信息");
			}
			else
			{
				sb.append("左右或4、6键选择声望类别，上下或2、8键选择声望，确认键或5键查看相关信息");
			}
			
			String mess = sb.toString();
			
			if(GameCore.instance.scene.guide.active)
				mess = GameCore.instance.scene.guide.hint;
			
			drawHint(g, mess, 0, 0, 0, 0, false);
			return;
		}
		
		ArrayMathUtil.drawSoftKeyBar(g, (byte)2, ArrayMathUtil.softKeyMargin,
			GameCore.instance.height - ArrayMathUtil.softKeyMargin,
			GameCore.instance.width - ArrayMathUtil.softKeyMargin);
		
		int titleY = lineY + lineImage.getHeight() + 8;
		int iconFrame = 1;
		// questIconImage holds two frames stacked: frame 0 for a finished entry and frame 1
		// otherwise.
		if(shownMissions[missionList.selectedIndex].isDone(false))
		{
			iconFrame = 0;
		}
		if(mode == 0)
		{
			TextUtil.drawFrame(g, questIconImage,
				questIconImage.getWidth(),
				questIconImage.getHeight() / 2, iconFrame, 17,
				titleY + 6, 20);
		}
		else
		{
			int anchor;
			// The fame icon's right edge sits at x 166 when title and icon fit in 146 px;
			// otherwise its left edge sits there.
			if(TextUtil.font.stringWidth(shownMissions[missionList.selectedIndex].getTitle())
				+ fameIconImage.getWidth() < 146)
			{
				anchor = 24;
			}
			else
			{
				anchor = 20;
			}
			g.drawImage(fameIconImage, 166, titleY, anchor);
		}
		
		if(Settings.debugMode)
		{
			g.setColor(0xff0000);
			g.drawRect(20, titleY, 146, 26);
		}
		
		// Titles wider than 146 px go through ArrayMathUtil.drawText with the 146x26 box. Shorter titles
		// are centred.
		if(TextUtil.font.stringWidth(shownMissions[missionList.selectedIndex].getTitle()) > 146)
		{
			ArrayMathUtil.drawText(g, shownMissions[missionList.selectedIndex].getTitle(), 20,
				titleY + (26 - TextUtil.lineHeight) / 2, 146, 26, 1, 1,
				0xffe25c, 0xee7217);
		}
		else
		{
			TextUtil.drawOutlinedText(g, shownMissions[missionList.selectedIndex].getTitle(),
				GameCore.instance.width >> 1,
				titleY + (26 - TextUtil.lineHeight) / 2,
				0xffe25c, 0xee7217, 17);
		}
		int descY = titleY + 26 + 8;
		int descX = left;
		int descW = GameCore.instance.width - descX * 2;
		int descH = GameCore.instance.height - 70 - descY;
		
		if(GameCore.instance.width == 320
			&& GameCore.instance.height == 240)
		{
			descH = GameCore.instance.height - 45 - descY;
		}
		
		// The detail view moves and resizes the box from the list view to the larger area and lays
		// it out again on every paint.
		if(descBox != null)
		{
			descBox.setPosition(descX, descY);
			descBox.setSize(descW, descH);
			descBox.layout();
			descBox.paint(g);
		}
	}
	
	/**
	 * The shared background fills from the top-left corner; the title, when given, is centred at
	 * the top edge, 6 px down.
	 */
	public static void drawBackground(Graphics g, Image title)
	{
		if(backgroundImage == null)
			backgroundImage = ImageLoader
				.load("/sys/240menubg01.jpg", 0);
		
		if(backgroundImage != null)
			g.drawImage(backgroundImage, 0, 0, 20);
		
		if(title != null)
			g.drawImage(title, GameCore.instance.width >> 1,
				6, 17);
	}
	
	
	/**
	 * Draws the unit's level and name. Switch arrows are drawn only when there is more than one
	 * unit and GameCore.instance.controlsHidden is false. With Settings.touchScreen set, the arrow rectangles {x, y, w, h}
	 * are stored in ArrayMathUtil.prevArrowRect and ArrayMathUtil.nextArrowRect. Returns y plus the arrow height, so
	 * arrowImage must be loaded; load does this for states 2, 3, 4, 5 and 10.
	 */
	private int drawUnitHeader(Graphics g, BattleUnit unit, short x,
		short y)
	{
		if(arrowImage != null && levelLabelImage != null)
		{
			if(!GameCore.instance.controlsHidden && units.length > 1)
			{
				ArrayMathUtil.drawFrame(g, arrowImage,
					arrowImage.getWidth() / 2,
					arrowImage.getHeight(), 0,
					x - blinkPhase, y, 20);
				
				if(Settings.touchScreen)
					ArrayMathUtil.prevArrowRect = new int[]
					{ x, y,
						arrowImage.getWidth() / 2,
						arrowImage.getHeight() };
			}
			
			// The name image is requested on every call from the role id path. When it is null,
			// the level, the name and the right arrow are all skipped.
			nameImage = ImageLoader.load(
				"/sys/240menun0" + unit.roleId
					+ ".png", 0);
			
			// Left to right: previous arrow, name, level label and level digits (stats[0]), then
			// the next arrow 11 px after the digits.
			int nameX = x + arrowImage.getWidth() / 2 + 11;
			
			if(nameImage != null)
			{
				int levelX = nameX + nameImage.getWidth() + 11 + 3;
				g.drawImage(levelLabelImage, levelX, y, 20);
				
				int valueX = levelX + levelLabelImage.getWidth() + 11;
				
				TextUtil.drawNumber(g, unit.stats[0],
					valueX,
					y,
					ArrayMathUtil.levelDigitImage,
					ArrayMathUtil.levelDigitWidth,
					ArrayMathUtil.levelDigitHeight, 20);
				
				g.drawImage(nameImage, nameX, y - 3, 20);
				
				if(!GameCore.instance.controlsHidden
					&& units.length > 1)
				{
					int rightX = valueX
						+ ArrayMathUtil.digitCount(unit.stats[0])
						* ArrayMathUtil.levelDigitWidth
						+ 11;
					
					ArrayMathUtil.drawFrame(g, arrowImage,
						arrowImage.getWidth() / 2,
						arrowImage.getHeight(),
						1, rightX + blinkPhase,
						y, 20);
					
					if(Settings.touchScreen)
						ArrayMathUtil.nextArrowRect = new int[]
						{ rightX, y,
							arrowImage.getWidth() / 2,
							arrowImage.getHeight() };
				}
			}
		}
		return y + arrowImage.getHeight();
	}
	
	/**
	 * Draws a frame of type 1 or 2, each using its own cached sheet; with any other type nothing
	 * is drawn, because no sheet is given.
	 */
	public static void drawFrame(Graphics g, int x, int y,
		int width, int height, int boxType)
	{
		drawFrameImage(g, x, y, width, height, boxType, null);
	}
	
	/**
	 * Draws a nine-slice box from a 3 x 3 sheet: frames 0, 2, 6 and 8 are the corners, 1 and 7 the
	 * top and bottom edges, 3 and 5 the sides, and 4 the centre. Types 1 and 2 use cached sheets;
	 * any other type uses frameImage.
	 */
	public static void drawFrameImage(Graphics g, int x, int y,
		int width, int height, int boxType, Image frameImage)
	{
		// coff extends each tiled clip and loop bound by 5 px past the inner area.
		int coff = 5;
		// Type 1 moves the box 5 px left and makes it 10 px wider and 5 px taller, while its top
		// edge stays put.
		if(boxType == 1)
		{
			x -= 5;
			height -= 5;
			width += 10;
			height += 10;
		}
		
		if(Settings.debugMode)
		{
			g.setColor(0xff0000);
			g.drawRect(x, y, width, height);
		}
		
		if(boxType == 1 && boxFrameImage == null)
		{
			boxFrameImage = ImageLoader
				.load("/sys/240menufr03.png", 0);
		}
		else if(boxType == 2 && popupFrameImage == null)
		{
			popupFrameImage = ImageLoader
				.load("/sys/240menufr03.png", 0);
		}
		
		Image frame = frameImage;
		if(boxType == 1) frame = boxFrameImage;
		else if(boxType == 2)
		{
			frame = popupFrameImage;
		}
		if(frame != null)
		{
			// 九宫格：先铺中间，再画四边，最后画四角
			int cw = frame.getWidth() / 3,
				ch = frame.getHeight() / 3;
			
			// Tiles the centre only inside the inner area. For example, 8 px cells and width 100
			// give a clip 89 px wide, tiled at steps of 8.
			g.setClip(x + cw, y + ch, width - cw * 2
				+ coff, height - ch * 2
				+ coff);
			
			for(int i = 0; i <= width - cw * 2
				+ coff; i += cw)
			{
				for(int j = 0; j <= height - ch * 2
					+ coff; j += ch)
				{
					TextUtil.drawFrame(g, frame, cw, ch, 4, x
						+ cw + i, y + ch + j, 20);
				}
			}
			
			g.setClip(0, 0,
				GameCore.instance.width,
				GameCore.instance.height);
			
			// The top and bottom edges are clipped to the span between the corners, and the sides
			// likewise below.
			g.setClip(x + cw, y, width - cw * 2
				+ coff, height);
			
			for(int i = 0; i <= width - cw * 2
				+ coff; i += cw)
			{
				TextUtil.drawFrame(g, frame, cw, ch, 1, x + cw
					+ i, y, 20);
				
				TextUtil.drawFrame(g, frame, cw, ch, 7, x + cw
					+ i, y + height, 36);
			}
			g.setClip(0, 0,
				GameCore.instance.width,
				GameCore.instance.height);
			
			g.setClip(x, y + ch, width, height - ch * 2
				+ coff);
			
			for(int i = 0; i <= height - ch * 2
				+ coff; i += ch)
			{
				TextUtil.drawFrame(g, frame, cw, ch, 3, x, y + ch
					+ i, 20);
				
				TextUtil.drawFrame(g, frame, cw, ch, 5, x
					+ width, y + ch + i, 24);
			}
			
			g.setClip(0, 0,
				GameCore.instance.width,
				GameCore.instance.height);
			TextUtil.drawFrame(g, frame, cw, ch, 0, x, y, 20);
			TextUtil.drawFrame(g, frame, cw, ch, 2, x
				+ width, y, 24);
			TextUtil.drawFrame(g, frame, cw, ch, 6, x, y
				+ height, 36);
			
			TextUtil.drawFrame(g, frame, cw, ch, 8, x
				+ width, y + height, 40);
		}
	}
	
	
	/**
	 * Drops static images shared with other screens so they can be freed; each is loaded again on
	 * next use. drawSelectionFrame then skips one paint while it reloads.
	 */
	public static void releaseImages()
	{
		frameImage = null;
		ArrayMathUtil.backKeyImage = null;
		ArrayMathUtil.confirmKeyImage = null;
		Chapter.a_12 = null;
		MenuScreen.volumeIcon = null;
		statUpImage = null;
		statEffects = null;
		SharedResources.a_6 = null;
		backgroundImage = null;
		menuBarImage = null;
		BattleInfo.gemSlotImage = null;
		BattleInfo.gemImage = null;
		boxFrameImage = null;
		popupFrameImage = null;
		BattleScene.statBarImage = null;
	}
	
	/**
	 * Prepares the preview for the unit's skill at skillIndex. It builds the character sprite once
	 * and resets all preview counters. It then reads the action steps from /data/role<roleId>act.txt
	 * and the effect steps from the skill's text file. Skills with flag [0] == 3 return before any
	 * reset, leaving the previous preview state. Step tables are loaded only in state 3.
	 */
	public final void loadSkillPreview(BattleUnit theUnit)
	{
		if(SkillData.flagsOf(theUnit.skills[skillIndex].skillId)[0] == 3)
		{
			return;
		}
		// The sprite is created once and kept on the unit, so switching skills reuses it.
		if(theUnit.shadowAnim == null)
		{
			theUnit.shadowAnim = new AnimationPlayer();
			
			theUnit.shadowAnim.load(theUnit.animPath, "pics", 0);
			theUnit.shadowAnim.setAnimIndex(0);
			
			theUnit.offsetY = 0;
			theUnit.offsetX = 0;
		}
		
		// previewPlaying true with both ticks at -1 starts the preview on the next paint.
		theUnit.visible = true;
		previewPlaying = true;
		previewEndTime = 0L;
		actionStepCount = 0;
		attackStep = 0;
		animStep = 0;
		attackTick = -1;
		animTick = -1;
		animSteps = null;
		attackAnims = null;
		attackSteps = null;
		
		String actionsScript = TextUtil
			.readResource("/data/role"
				+ theUnit.roleId + "act.txt");
		
		if(state == 3)
		{
			// Finds the unit's row for this skill in the skillSet section; column 1 of that row
			// names the "step<n>:" section that holds the action steps.
			short[][] skillSets = TextUtil.parseShortSection(actionsScript,
				"skillSet:", "end", "=");
			short skillId = (short)theUnit.skills[skillIndex].skillId;
			
			short setIndex;
			if((setIndex = BattleScene.indexOf(skillSets, skillId)) >= 0)
			{
				animSteps = new short[1][][];
				
				for(byte i = 0; i < animSteps.length; i++)
				{
					animSteps[i] = TextUtil.parseShortSection(actionsScript,
						"step" + skillSets[setIndex][i + 1] + ":", "end", "=");
				}
			}
			String skillScript = null;
			short dataIndex;
			// The skill's own script is /skill/<scriptName>.txt; its "av" value is the path of the
			// effect animation.
			if((dataIndex = SkillData.indexOf(skillId)) >= 0)
			{
				skillScript = TextUtil
					.readResource("/skill/"
						+ SkillData.scriptNames[dataIndex]
						+ ".txt");
			}
			if(skillScript != null)
			{
				if(attackAnims == null)
				{
					String effectPath = TextUtil
						.getValue(skillScript, "av");
					
					attackAnims = new AnimationPlayer[1];
					
					attackAnims[0] = new AnimationPlayer();
					attackAnims[0].load(effectPath, "pics", 0);
				}
				// The effect steps come from the script's "step:" section, as a single set.
				attackSteps = new short[1][][];
				// effectStepCount is the total of effect step rows; it becomes the target length
				// for the action steps below.
				int effectStepCount = 0;
				for(byte i = 0; i < attackSteps.length; i++)
				{
					attackSteps[i] = TextUtil
						.parseShortSection(skillScript, "step:", "end",
							"=");
					effectStepCount += attackSteps[i].length;
				}
				
				boolean noRepeat = false;
				byte[] flags;
				if((flags = SkillData.flagsOf(skillId)) != null
					&& flags.length >= 2
					&& flags[1] == 0)
				{
					noRepeat = true;
				}
				
				// 角色动作帧数不足时循环补齐到特效帧数
				if(!noRepeat
					&& animSteps != null
					&& animSteps[0] != null
					&& animSteps[0].length < effectStepCount)
				{
					// When the effect has more steps than the character's action, the action steps
					// repeat to cover it. For example, 4 action steps and 10 effect steps give 10 /
					// 4 + 1 = 3 rounds, which is 12 steps cycling 0, 1, 2, 3. actionStepCount keeps
					// the original length. This is skipped when flag [1] of SkillData.flagsOf is 0.
					actionStepCount = (byte)animSteps[0].length;
					short[][] steps = new short[(effectStepCount
						/ animSteps[0].length
						+ (effectStepCount % animSteps[0].length != 0 ? 1 : 0))
						* animSteps[0].length][];
					
					for(short i = 0; i < steps.length; i++)
					{
						steps[i] = animSteps[0][i % animSteps[0].length];
					}
					animSteps[0] = steps;
				}
			}
		}
	}
	
	/**
	 * Plays one frame of the preview. The unit is pinned at x, 10 px above y, and the effect runs 5
	 * px above y from the unit toward effectX. A step set ends once the tick has reached the frame
	 * number in the first column of its last row, and at least as many ticks as rows have passed.
	 * When both parts are done, previewPlaying is cleared and previewEndTime is set, which starts
	 * the 1500 ms pause checked in paint.
	 */
	private void drawSkillPreview(Graphics g, BattleUnit theUnit, int x,
		int y, int effectX)
	{
		y -= 5;
		
		if(theUnit.shadowAnim != null)
		{
			theUnit.posX = (short)x;
			theUnit.posY = (short)(y - 5);
		}
		
		boolean animDone = true;
		if(animSteps != null)
		{
			animDone = false;
			if(animStep < animSteps.length)
			{
				if(animSteps[animStep] != null)
				{
					for(short i = 0; i < animSteps[animStep].length; i++)
					{
						short[][] steps = animSteps[animStep];
						short unitX = theUnit.posX;
						short unitY = theUnit.posY;
						short targetX = unitX;
						short targetY = unitY;
						if(animStep == 1 && actionStepCount > 0)
							BattleScene.poseUnit(theUnit, steps, animTick % actionStepCount,
								unitX, unitY, targetX, targetY);
						else
							BattleScene.poseUnit(theUnit, steps, animTick,
								unitX, unitY, targetX, targetY);
						theUnit.paint(g);
					}
					// For example, a last row at frame 12 in a set of 15 rows ends the set once
					// animTick reaches 15.
					if(animTick >= animSteps[animStep][animSteps[animStep].length - 1][0]
						&& animTick >= animSteps[animStep].length)
					{
						animStep++;
						animTick = -1;
					}
				}
				else
				{
					animStep++;
					animTick = -1;
				}
			}
			if(animStep >= animSteps.length)
			{
				// After the action ends, the unit falls back to frame 0 of shadowAnim.
				theUnit.offsetX = 0;
				theUnit.offsetY = 0;
				if(theUnit.shadowAnim != null)
				{
					theUnit.shadowAnim.setAnimIndex(0);
					theUnit.paint(g);
					if(GameCore.instance.frameCount % 2 == 0) theUnit.shadowAnim.nextFrame(true);
				}
				animDone = true;
			}
		}
		else if(theUnit.shadowAnim != null)
		{
			theUnit.shadowAnim.setAnimIndex(0);
			theUnit.paint(g);
			if(GameCore.instance.frameCount % 2 == 0) theUnit.shadowAnim.nextFrame(true);
		}
		
		boolean attackDone = true;
		if(attackAnims != null)
		{
			attackDone = false;
			if(attackStep < attackSteps.length
				&& attackSteps[attackStep] != null)
			{
				for(short k = 0; k < attackSteps[attackStep].length; k++)
				{
					// The effect runs from the unit's x to effectX along the same line, 5 px above
					// the y passed in.
					BattleScene.drawEffect(g, attackAnims[0], attackSteps[attackStep], attackTick, theUnit.posX,
						y, effectX, y, false);
				}
				
				// The effect set ends as soon as the tick reaches its last row's frame number;
				// unlike the action, it has no row-count minimum.
				if(attackTick >= attackSteps[attackStep][attackSteps[attackStep].length - 1][0])
				{
					attackStep++;
					attackTick = -1;
				}
			}
			if(attackStep >= attackSteps.length)
			{
				attackDone = true;
			}
		}
		if(animDone && attackDone && previewPlaying)
		{
			previewPlaying = false;
			previewEndTime = System.currentTimeMillis();
		}
	}
	
}
