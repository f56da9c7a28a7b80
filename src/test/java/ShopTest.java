import static org.junit.Assert.*;

import org.junit.Test;

/** The four shop counters on the map, buying and selling, and the refusals. */
public class ShopTest extends EmuTestBase
{
	/** A new game, started behind the activation check. */
	static void game() throws Exception
	{
		boot();
		main.newGame();
		tick(1);
	}

	/** From the map: RIGHT n times, FIRE opens the counter's shop. */
	static void open(int n, int mode)
	{
		for(int i = 0; i < n; i++)
			press(-4);
		press(-5);
		assertEquals(2, core.scene.page);
		assertEquals(mode, core.scene.shopMenu.mode);
	}

	static String goods()
	{
		String s = "";
		for(int i = 0; i < ShopMenu.goodsList.size(); i++)
			s += (ShopMenu.goodsList.listRows[i].equip != null ? ShopMenu.goodsList.listRows[i].equip.id : ShopMenu.goodsList.listRows[i].item.id) + ",";
		return s;
	}

	static String popup() throws Exception
	{
		return core.scene.popupShown ? (String) field(Dialog.class, "text").get(core.scene.popup) : null;
	}

	/** Back leaves the shop; the map runs again (the leader walks to the next counter). */
	static void leave()
	{
		press(-7);
		assertEquals(0, core.scene.page);
		assertNull(core.scene.shopMenu);
		assertNull(ShopMenu.goodsList);
		assertFalse(core.scene.guide.active);
		int x = core.scene.leader.posX;
		press(-4);
		tick(10);
		assertTrue(core.scene.leader.posX != x);
	}

	static void keys(int... k)
	{
		for(int i = 0; i < k.length; i++)
			press(k[i]);
	}

	@Test
	public void buyAndSellItems() throws Exception
	{
		game();
		// skill books: a level not yet reached is offered, one reached is not (12 and 10 for 林青, 11 for 苏晚)
		BattleContext.roles[0].skills[0].level = 0;
		BattleContext.roles[1].skills[0].level = 2;
		open(0, 1);
		assertEquals("1,2,10,12,", goods());
		// 金创药 x3, back to 2 with LEFT: 2 x 50 silver
		keys(-5, -4, -4, -3, -5);
		assertEquals(1900, BattleContext.money);
		assertEquals(7, Item.ownedCount(1));
		assertEquals("购买成功", field(GameCore.class, "message").get(core));
		// a new kind of item takes a new slot
		keys(-2, -2, -2, -5, -5);
		assertEquals(1700, BattleContext.money);
		assertEquals(1, Item.ownedCount(12));
		assertEquals(7, Item.slotCount());
		leave();
		// selling lists only what sells (精铁 and 师门信物 sell for 0); the quantity stops at the stack's count
		open(0, 2);
		assertEquals("1,2,4,10,12,", goods());
		keys(-5, -4, -4, -4, -4, -4, -4, -4, -5);
		assertEquals(1700 + 7 * 25, BattleContext.money);
		assertEquals(0, Item.ownedCount(1));
		assertEquals("已卖出", field(GameCore.class, "message").get(core));
		assertEquals("2,4,10,12,", goods());
		leave();
	}

	@Test
	public void buyAndSellEquipment() throws Exception
	{
		game();
		open(2, 3);
		assertEquals("101,102,103,106,107,", goods());
		// two 铁剑 for 2 x 100: two new pieces in the weapon bag
		keys(-5, -4, -5);
		assertEquals(1800, BattleContext.money);
		assertEquals(3, BattleContext.ownedEquipCount((short) 101));
		assertEquals(8, BattleContext.equipUsed());
		leave();
		// the bag in slot order; one piece at a time: 青锋剑 for 300
		open(0, 4);
		assertEquals("104,101,101,101,109,105,107,111,", goods());
		Equipment e = ShopMenu.goodsList.selectedEquip();
		keys(-5, -4, -5);
		assertEquals(2100, BattleContext.money);
		assertEquals(7, BattleContext.equipUsed());
		assertEquals(-1, java.util.Arrays.asList(BattleContext.equipBag[0]).indexOf(e));
		assertEquals("101,101,101,109,105,107,111,", goods());
		leave();
	}

	@Test
	public void refusals() throws Exception
	{
		// not enough silver: on confirm and when raising the quantity; nothing is bought
		game();
		open(0, 1);
		BattleContext.money = 120;
		keys(-5, -4, -4);
		assertEquals("银两不够，是否便捷购买银两？", popup());
		assertEquals(2, field(Dialog.class, "action").get(core.scene.popup));
		press(-7);
		assertNull(popup());
		BattleContext.money = 40;
		press(-5);
		assertEquals("银两不够，是否便捷购买银两？", popup());
		press(-7);
		assertEquals(40, BattleContext.money);
		assertEquals(5, Item.ownedCount(1));
		// a full item bag refuses even a kind already in it
		BattleContext.money = 2000;
		BattleContext.itemSlots = (short) Item.slotCount();
		press(-5);
		assertEquals("包裹中道具格子已满，无法购买，请及时清理", popup());
		press(-6);
		assertNull(popup());
		assertEquals(5, Item.ownedCount(1));
		assertEquals(2000, BattleContext.money);
		press(-7);
		leave();
		// the equipment bag counts the pieces asked for
		open(1, 3);
		BattleContext.equipSlots = 7;
		keys(-5, -4, -4, -5);
		assertEquals("包裹中装备格子剩1格，无法购买3件装备，请及时清理", popup());
		press(-5);
		BattleContext.equipSlots = 6;
		keys(-3, -3, -5);
		assertEquals("包裹中装备格子已满，无法购买1件装备，请及时清理", popup());
		press(-5);
		assertEquals(6, BattleContext.equipUsed());
		assertEquals(2000, BattleContext.money);
		press(-7);
		leave();
	}
}
