import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The in-game menu, driven by keys from the map of a new game. */
public class GameMenuTest extends EmuTestBase
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7;
	ByteArrayOutputStream err = new ByteArrayOutputStream();
	PrintStream oldErr = System.err;
	GameMenu menu;
	BattleUnit leader, partner;

	@Before
	public void start() throws Exception
	{
		boot();
		Main.instance.newGame();
		GameMenu.unitIndex = GameMenu.skillIndex = 0;
		leader = BattleContext.roles[0];
		partner = BattleContext.roles[1];
		// key handler and paint print what they catch
		System.setErr(new PrintStream(err, true));
		tick(2);
	}

	@After
	public void nothingThrown()
	{
		System.setErr(oldErr);
		assertEquals("", err.toString());
	}

	/** From the map: open the bar, n icons right, confirm. */
	void open(int n)
	{
		press(OK);
		menu = core.scene.gameMenu;
		for(int i = 0; i < n; i++)
			press(RIGHT);
		press(OK);
		tick(3);
	}

	static String msg() throws Exception
	{
		return (String) field(GameCore.class, "message").get(core);
	}

	static void keys(int... k)
	{
		for(int i = 0; i < k.length; i++)
		{
			press(k[i]);
			tick(2);
		}
	}

	@Test
	public void barOpensEachScreenAndBackCloses() throws Exception
	{
		press(OK);
		assertEquals(1, core.scene.page);
		assertEquals(1, GameMenu.state);
		keys(LEFT, OK); // wraps to the last icon
		assertEquals(8, GameMenu.state);
		int[] screens = { 4, 10, 3, 5, 7, 9, 8 };
		for(int i = 0; i < 7; i++)
		{
			keys(BACK, RIGHT, OK);
			assertEquals(screens[i], GameMenu.state);
		}
		keys(BACK, BACK);
		assertEquals(0, core.scene.page);
		// fire gates before they open, fame during the opening
		leader.fireGatesOpen = false;
		Chapter.openingDone = false;
		keys(OK, RIGHT, RIGHT, OK);
		assertEquals(1, GameMenu.state);
		assertEquals("火门暂未开启", msg());
		keys(RIGHT, RIGHT, RIGHT, RIGHT, OK);
		assertEquals(1, GameMenu.state);
		assertEquals("片头阶段暂不能进入", msg());
	}

	@Test
	public void skillsPageSwitchUnitAndUpgrade() throws Exception
	{
		open(2);
		assertEquals(3, GameMenu.state);
		tick(60); // the skill preview plays
		keys(RIGHT);
		assertEquals(1, GameMenu.skillIndex);
		keys(RIGHT, LEFT); // wraps both ways
		assertEquals(1, GameMenu.skillIndex);
		keys(35);
		assertEquals(1, GameMenu.unitIndex);
		assertEquals(0, GameMenu.skillIndex);
		keys(42);
		assertEquals(0, GameMenu.unitIndex);
		// 剑气 1 -> 2: 40 silver and the second-level book
		keys(OK);
		assertEquals(2, leader.skills[0].level);
		assertEquals(1960, BattleContext.money);
		assertEquals(0, Item.ownedCount(10));
		// 火球术 1 -> 2 needs book 11, then 50 silver
		keys(35, OK);
		assertEquals("缺少技能书", msg());
		Item.add((short) 11, 1);
		BattleContext.money = 49;
		keys(OK);
		assertEquals("银两不足", msg());
		assertEquals(1, partner.skills[0].level);
		BattleContext.money = 50;
		keys(OK);
		assertEquals(2, partner.skills[0].level);
		assertEquals(0, BattleContext.money);
		assertEquals(0, Item.ownedCount(11));
		partner.skills[0].level = 5;
		keys(OK);
		assertEquals("技能已满级", msg());
		assertEquals(5, partner.skills[0].level);
	}

	@Test
	public void equipmentSlotsBagPopupSortAndSkillTable() throws Exception
	{
		BattleContext.addEquip((short) 108, 0);
		open(0);
		assertEquals(4, GameMenu.state);
		assertEquals(3, GameMenu.subState);
		int hp = leader.maxHp(), def = leader.defense();
		// clothes: the worn 布衣 (null row) and 皮甲 from the bag
		keys(DOWN, OK, DOWN, OK);
		assertEquals(4, GameMenu.subState);
		assertEquals("装备", GameMenu.popupLines[0]);
		keys(OK);
		assertNull(GameMenu.popupLines);
		assertEquals(109, leader.equips[1].id);
		assertFalse(leader.equips[1].isNew); // no longer new
		assertEquals(hp + 20, leader.maxHp());
		assertEquals(def + 7, leader.defense());
		assertEquals(1, BattleContext.equipBag[1].length);
		assertEquals(102, BattleContext.equipBag[1][0].id);
		// take off, first cancelled; HP stays within the lower max
		leader.stats[3] = leader.maxHp();
		keys(UP, OK, DOWN, OK);
		assertEquals(109, leader.equips[1].id);
		keys(OK);
		assertEquals("卸下", GameMenu.popupLines[0]);
		keys(OK);
		assertNull(leader.equips[1]);
		assertEquals(2, BattleContext.equipBag[1].length);
		assertEquals(hp - 20, leader.maxHp());
		assertEquals(leader.maxHp(), leader.stats[3]);
		// weapon: 青锋剑 needs level 3
		keys(BACK, UP, OK, DOWN, OK);
		assertNull(GameMenu.popupLines);
		assertEquals("无法装备此物品", msg());
		assertEquals(101, leader.equips[0].id);
		// 苏晚 does not see 林青's 青锋剑; sort by 内力, then 攻击 (descending)
		keys(35, 48);
		assertEquals(1, GameMenu.unitIndex);
		assertEquals(3, menu.infoLists[0].size());
		Equipment[] bag = BattleContext.equipBag[0];
		assertEquals(108, bag[0].id);
		assertEquals(104, bag[1].id);
		assertEquals(101, bag[2].id);
		keys(48);
		assertEquals(104, bag[0].id);
		assertEquals(108, bag[1].id);
		assertEquals(108, menu.infoLists[0].selectedEquip().id);
		// SkillTable row: set 离火诀 (+30 内力), pick it again to take it off, then 吐纳术
		int mp = partner.maxMp();
		keys(BACK, UP, OK);
		assertEquals(18, GameMenu.subState);
		keys(OK);
		assertEquals(3, partner.skillTableId);
		assertEquals(mp + 30, partner.maxMp());
		keys(OK);
		assertEquals(0, partner.skillTableId);
		keys(DOWN, OK);
		assertEquals(4, partner.skillTableId);
		// shoes: nothing worn, 快靴 is 林青's, so the list is empty
		keys(BACK, UP, OK, OK);
		assertEquals(0, menu.infoLists[4].size());
		assertNull(GameMenu.popupLines);
		keys(BACK, BACK);
		assertEquals(1, GameMenu.state);
	}

	@Test
	public void itemsTabsGridAndUseOnUnits() throws Exception
	{
		open(3);
		assertEquals(5, GameMenu.state);
		assertEquals(6, GameMenu.subState);
		keys(RIGHT, OK);
		assertEquals(9, GameMenu.subState);
		keys(BACK, LEFT, OK);
		assertEquals(8, GameMenu.subState);
		// 金创药 on the second unit
		leader.stats[3] = 10;
		partner.stats[3] = 10;
		keys(OK, DOWN, OK);
		assertEquals(11, GameMenu.subState);
		assertEquals(110, partner.stats[3]);
		assertEquals(10, leader.stats[3]);
		assertEquals(4, Item.ownedCount(1));
		// no higher than max HP; the last one closes the unit select
		partner.stats[3] = partner.maxHp() - 5;
		Item.remove((short) 1, 3);
		keys(OK);
		assertEquals(partner.maxHp(), partner.stats[3]);
		assertEquals(0, Item.ownedCount(1));
		assertEquals(8, GameMenu.subState);
		assertEquals(2, menu.itemList.selectedItem().id);
		// a skill book is not used here
		keys(RIGHT, OK);
		assertEquals(8, GameMenu.subState);
		assertEquals("此道具不能在这里使用", msg());
		// 还神丹: the unit select reopens on the unit used last
		partner.stats[5] = 0;
		keys(LEFT, OK, OK);
		assertEquals(50, partner.stats[5]);
		assertEquals(2, Item.ownedCount(2));
		keys(BACK, BACK, BACK);
		assertEquals(1, GameMenu.state);
		// the equipment screen still draws its stat bars after the unit select drew its own
		keys(LEFT, LEFT, LEFT, OK);
		assertEquals(4, GameMenu.state);
	}

	@Test
	public void questAndFameTabsListAndDetail() throws Exception
	{
		BattleContext.missions[0].state = 0; // main quests: none received
		open(4);
		assertEquals(7, GameMenu.state);
		assertNull(menu.missionList);
		keys(OK);
		assertEquals(23, GameMenu.subState);
		keys(RIGHT);
		assertEquals(2, menu.missionList.size());
		keys(DOWN, OK);
		assertEquals(24, GameMenu.subState);
		keys(BACK);
		assertEquals(23, GameMenu.subState);
		keys(RIGHT);
		assertEquals(0, GameMenu.missionTab);
		keys(BACK, RIGHT, OK);
		assertEquals(9, GameMenu.state);
		keys(LEFT);
		assertEquals(2, GameMenu.missionTab);
		assertEquals(1, menu.missionList.size());
		keys(OK, BACK, BACK);
		assertEquals(1, GameMenu.state);
	}

	/** Down to the system menu row with this text; confirm unless it is the last row. */
	void row(String text)
	{
		for(int i = 0; i < 9 && !menu.menuTexts[GameMenu.listMenu.selectedIndex].equals(text); i++)
			keys(DOWN);
		if(!text.equals("返回标题"))
			keys(OK);
	}

	@Test
	public void systemSaveLoadVolumeHelpRequestsAndTitle() throws Exception
	{
		leader.fireGates[0].setLevel(2);
		BattleContext.money = 1234;
		open(6);
		assertEquals(8, GameMenu.state);
		row("储存记录");
		assertEquals(15, GameMenu.subState);
		keys(OK);
		assertEquals("保存成功", msg());
		int hp = leader.maxHp();
		leader.fireGates[0].setLevel(0);
		BattleContext.money = 1;
		keys(BACK);
		row("读取记录");
		keys(DOWN, OK);
		assertEquals("没有存档数据", msg());
		keys(UP, OK);
		assertEquals(0, core.scene.page);
		assertEquals(1234, BattleContext.money);
		assertEquals(hp, BattleContext.roles[0].maxHp());
		assertEquals(2, BattleContext.roles[0].fireGates[0].currentLevel);

		open(6);
		row("游戏设置");
		assertEquals(13, GameMenu.subState);
		int vol = Settings.volume;
		keys(LEFT);
		assertEquals(vol - 10, Settings.volume);
		keys(RIGHT, BACK);
		assertEquals(vol, Settings.volume);
		row("游戏帮助");
		assertEquals(14, GameMenu.subState);
		keys(OK);
		assertEquals(17, GameMenu.subState);
		assertNotNull(menu.scrollText);
		keys(BACK, BACK);
		assertEquals(12, GameMenu.subState);
		String[] paid = { "超值服务", "礼包奖励", "游戏积分" };
		for(int i = 0; i < 3; i++)
		{
			tick(31); // the last answer's message has gone
			assertNull(msg());
			row(paid[i]);
			assertEquals(i + 2, Main.instance.controller.requestCode);
			// NetworkTask clears loading just before it hands on the answer: wait for the message
			for(int t = 0; t < 500 && msg() == null; t++)
			{
				Thread.sleep(10);
				tick(1);
			}
			assertNotNull(msg());
		}
		row("返回标题");
		core.keyPressed(OK); // no frame: it would start loading the title
		assertNotNull(core.screen);
		assertNull(core.scene);
	}

	@Test
	public void fireGatesOpenInOrderWithMaterials() throws Exception
	{
		open(1);
		assertEquals(10, GameMenu.state);
		int hp = leader.maxHp();
		keys(RIGHT, OK);
		assertEquals("需按顺序开启火门", msg());
		keys(LEFT, OK);
		assertEquals(32, GameMenu.subState);
		keys(BACK);
		assertEquals(0, leader.fireGates[0].currentLevel);
		keys(OK, OK);
		assertEquals(1, leader.fireGates[0].currentLevel);
		assertEquals(10, Item.ownedCount(3));
		assertEquals(hp + 20, leader.maxHp());
		keys(OK);
		assertEquals(1, leader.fireGates[0].currentLevel);
		assertEquals(0, GameMenu.subState);
		keys(RIGHT, OK, OK, RIGHT, OK, OK);
		assertEquals(1, leader.fireGates[2].currentLevel);
		assertEquals(3, Item.ownedCount(3));
		keys(RIGHT, DOWN, OK);
		assertEquals(3, GameMenu.selectedGate);
		assertEquals("升级材料不足", msg());
		// after the last gate every gate can be raised
		Item.add((short) 3, 20);
		keys(OK, OK, RIGHT, OK, OK);
		assertEquals(1, leader.fireGates[4].currentLevel);
		assertEquals(1, Item.ownedCount(4));
		keys(DOWN, UP, OK, OK);
		assertEquals(2, leader.fireGates[0].currentLevel);
		keys(35);
		assertEquals(1, GameMenu.unitIndex);
		assertEquals(0, GameMenu.selectedGate);
	}
}
