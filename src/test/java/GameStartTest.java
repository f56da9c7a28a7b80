import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The title's activation check, the story scroll into a new game, save and continue, the map and its weather. */
public class GameStartTest extends EmuTestBase
{
	static void toTitle() throws Exception
	{
		boot();
		if(core.screen == null)
			main.returnToTitle();
		for(int i = 0; i < 3000 && core.screen.state != 3; i++)
		{
			tick(1);
			Thread.sleep(core.screen.state == 1 ? 10 : 0);
		}
		assertEquals(3, core.screen.state);
	}

	static int count(Image img, int rgb)
	{
		int[] px = new int[img.getWidth() * img.getHeight()];
		img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		int n = 0;
		for(int i = 0; i < px.length; i++)
			if((px[i] & 0xFFFFFF) == rgb)
				n++;
		return n;
	}

	@Test
	public void activationCheckRefusesNewGameAndContinue() throws Exception
	{
		toTitle();
		Field prompt = field(GameCore.class, "prompt");
		MenuScreen menu = core.screen;
		// 初涉江湖, then 再续情缘: no activation record, so confirm opens the prompt (state 6)
		for(int row = 0; row < 2; row++)
		{
			press(-6);
			assertNotNull(prompt.get(core));
			assertNull(core.scene);
			press(-7);
			assertNull(prompt.get(core));
			assertSame(menu, core.screen);
			assertEquals(3, menu.state);
			press(-4);
		}
		assertFalse(AccessCheck.isAllowed());
	}

	@Test
	public void storyScrollThenAnyKeyStartsTheMap() throws Exception
	{
		toTitle();
		// what 初涉江湖 does once the check has passed (MenuScreen.handleKey, state 3)
		MenuScreen m = core.screen;
		main.isNewGame = true;
		field(MenuScreen.class, "textX").setShort(m, (short) 10);
		field(MenuScreen.class, "scrollY").setShort(m, core.height);
		field(MenuScreen.class, "scrollLimit").setShort(m, (short) -200);
		m.state = 7;
		Field y = field(MenuScreen.class, "scrollY");
		tick(1);
		int step = core.height - y.getShort(m);
		// the story shows on the white screen
		assertTrue(count(frame, 0xFFFFFF) < core.width * core.height);
		// DOWN held scrolls faster
		core.keyPressed(-2);
		int from = y.getShort(m);
		tick(1);
		assertTrue(from - y.getShort(m) > step);
		core.keyReleased(-2);
		tick(200);
		assertEquals(8, m.state);
		press(48);
		assertNull(core.screen);
		assertNotNull(core.scene);
	}

	static String dump()
	{
		String s = BattleContext.money + "/" + BattleContext.itemSlots + "/" + BattleContext.equipSlots + "/" + Chapter.openingDone;
		for(int i = 0; i < BattleContext.itemBag.length; i++)
			s += " i" + BattleContext.itemBag[i].id + "x" + BattleContext.itemBag[i].count;
		for(int i = 0; i < BattleContext.equipBag.length; i++)
			s += " b" + eq(BattleContext.equipBag[i]);
		for(int i = 0; i < BattleContext.roles.length; i++)
		{
			BattleUnit u = BattleContext.roles[i];
			s += " r" + u.roleId + u.name + u.skillTableId + u.fireGatesOpen + Arrays.toString(u.stats) + eq(u.equips);
			for(int k = 0; k < u.skills.length; k++)
				s += " s" + u.skills[k].skillId + "L" + u.skills[k].level;
			for(int k = 0; k < u.fireGates.length; k++)
				s += " g" + u.fireGates[k].currentLevel;
		}
		for(int i = 0; i < BattleContext.missions.length; i++)
			s += " q" + BattleContext.missions[i].id + "=" + BattleContext.missions[i].state;
		return s;
	}

	static String eq(Equipment[] a)
	{
		String s = "[";
		for(int i = 0; a != null && i < a.length; i++)
			s += a[i] == null ? "-," : a[i].id + "q" + a[i].qualityLevel + a[i].isNew + Arrays.deepToString(a[i].gemSlots) + ",";
		return s + "]";
	}

	@Test
	public void saveThenContinueRestoresTheGame() throws Exception
	{
		toTitle();
		main.newGame();
		String fresh = dump();
		BattleContext.money = 1234;
		Item.add((short) 4, 3);
		Item.add((short) 11, 1);
		BattleContext.addEquip((short) 110, 0);
		BattleContext.equipBag[0] = BattleContext.removeEquip(BattleContext.equipBag[0], BattleContext.equipBag[0][0]);
		BattleContext.equipBag[1][0].gemSlots = new short[][] { { 2, 3 }, null };
		BattleUnit u = BattleContext.roles[1];
		u.stats[0] = 9;
		u.stats[3] = 55;
		u.skills[0].level = 3;
		u.equips[1] = new Equipment((short) 102, 1);
		u.fireGates[0].setLevel(2);
		u.skillTableId = 2;
		BattleContext.missions[0].state = 2;
		String saved = dump();
		BattleContext.save(1);
		toTitle();
		main.newGame();
		assertEquals(fresh, dump());
		toTitle();
		// the slot screen, as the title opens it behind the check
		core.screen.state = 10;
		BattleContext.loadSaves();
		press(-6);
		assertEquals("没有存档数据", field(GameCore.class, "message").get(core));
		assertEquals(10, core.screen.state);
		press(-2);
		press(-6);
		assertNull(core.screen);
		assertEquals(0, core.scene.page);
		assertSame(BattleContext.roles[0], core.scene.leader);
		assertEquals(saved, dump());
	}

	@Test
	public void newGameShowsTheMap() throws Exception
	{
		toTitle();
		main.newGame();
		GameLevel l = core.scene;
		assertNull(core.screen);
		assertEquals(2000, BattleContext.money);
		assertEquals(2, BattleContext.roles.length);
		assertTrue(Chapter.openingDone);
		assertSame(BattleContext.roles[0], l.leader);
		tick(1);
		// background, selected and other counters, the arrow, the red guide for a new game
		assertTrue(count(frame, 0x6B8E4E) > 20000);
		assertTrue(count(frame, 0xE8C060) > 500);
		assertTrue(count(frame, 0x5A3A1A) > 1500);
		assertTrue(count(frame, 0xFFFF00) > 0);
		assertTrue(count(frame, 0xFF0000) > 0);
		// the leader walks to the counter chosen with RIGHT
		int x = l.leader.posX;
		press(-4);
		tick(20);
		assertTrue(l.leader.posX > x + 20);
		// the confirm soft key opens the game menu bar
		press(-6);
		assertEquals(1, l.page);
		assertEquals(1, GameMenu.state);
	}

	@Test
	public void eachWeatherTypeRendersMovingParticles() throws Exception
	{
		boot();
		main.newGame();
		WeatherEffect w = (WeatherEffect) field(GameLevel.class, "weather").get(core.scene);
		Field type = field(WeatherEffect.class, "weatherType");
		Field parts = field(WeatherEffect.class, "particles");
		Field sun = field(WeatherEffect.class, "sunAnim");
		Image img = Image.createImage(core.width, core.height);
		Graphics g = img.getGraphics();
		String seen = "";
		for(int k = 0; k < 7; k++)
		{
			seen += type.get(w);
			short[] p = (short[]) parts.get(w);
			// the cloud's top rows are blank, so one placed at the bottom row would never show: start it at the top
			if(p != null)
				p[3] = 0;
			String before = p == null ? "" + ((AnimationPlayer) sun.get(w)).getFrame() : Arrays.toString(p);
			// a cloud may start past the right edge: it drifts in within 100 frames
			for(int f = 0; f < 100 && (f == 0 || count(img, 0) == core.width * core.height); f++)
			{
				g.setColor(0);
				g.fillRect(0, 0, core.width, core.height);
				w.render(g);
				assertFalse(seen, before.equals(p == null ? "" + ((AnimationPlayer) sun.get(w)).getFrame() : Arrays.toString(p)));
			}
			assertTrue(seen, count(img, 0) < core.width * core.height);
			// the level changes the weather every 500 frames
			tick(500);
		}
		assertEquals("4123567", seen);
	}
}
