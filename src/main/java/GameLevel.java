/*
 * Level controller with three pages held in page: 0 is the map, 1 the game menu, 2 a shop. On the
 * map, update() walks the leader toward the chosen counter by up to 6 pixels per tick. It also
 * rotates the weather every 500 ticks through the list read from /data/level.txt. paint() draws
 * the counters, a bobbing arrow, the leader, the weather and a hint line. keyPressed() forwards
 * keys to an open menu or shop; on the map it moves the selection, opens a ShopMenu for the
 * counter, or opens the game menu.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 关卡 (地图页 0, 游戏菜单页 1, 商店页 2). 地图上有队长、天气和四个柜台:
 * 左右键选柜台, 中键/5键进入商店, 确认软键打开游戏菜单.
 */
public final class GameLevel
{
	boolean popupShown;

	Dialog popup;

	byte page;

	ShopMenu shopMenu;

	// 地图上的队长
	BattleUnit leader;

	MenuModel guide = new MenuModel();

	GameMenu gameMenu;

	private static final String[] COUNTERS = { "买道具", "卖道具", "买装备", "卖装备" };

	private WeatherEffect weather = new WeatherEffect();

	// 天气依次轮换, 每种持续 WEATHER_TICKS 帧
	private static final int WEATHER_TICKS = 500;

	private short[] weathers;

	private int weatherIndex;

	private int weatherTime;

	// 四个柜台的商店 id (见 /data/level.txt)
	private short[] shopIds;

	private byte counter;

	GameLevel(boolean fresh)
	{
		String txt = TextUtil.readResource("/data/level.txt");
		// weathers must be non-empty, because refresh indexes it and update wraps modulo its
		// length.
		weathers = TextUtil.splitShorts(TextUtil.getValue(txt, "weather"), ",");
		shopIds = TextUtil.splitShorts(TextUtil.getValue(txt, "shops"), ",");
		// The party in BattleContext.roles must exist before a level is built; its first member is
		// the leader.
		leader = BattleContext.roles[0];
		leader.setState(0);
		// 新游戏先给出操作引导, 第一次回到地图后关闭
		guide.active = fresh;
		guide.hint = "左右键选择，5键确认，右软键返回";
		refresh();
	}

	private int counterX(int i)
	{
		// Returns the centre of the i-th of four equal columns. For example, width 240 gives 30,
		// 90, 150 and 210.
		return GameCore.instance.width * (2 * i + 1) / 8;
	}

	private int groundY()
	{
		return GameCore.instance.height / 3 + 80;
	}

	/** 回到地图: 操作引导只显示到第一次回来. */
	void resume()
	{
		guide.active = false;
	}

	/** 队长回到所选柜台前, 天气按屏幕大小重建. */
	void refresh()
	{
		// Places the leader directly at the counter, while update() walks him there.
		leader.setPosition(counterX(counter), groundY());
		weather.setSpawnArea(GameCore.instance.width, GameCore.instance.height);
		weather.setScreenSize(GameCore.instance.width, GameCore.instance.height);
		weather.setType(weathers[weatherIndex]);
	}

	void update()
	{
		// 菜单和商店打开时地图暂停
		if(page != 0)
		{
			return;
		}
		// 队长走向所选柜台
		int dx = counterX(counter) - leader.posX;
		if(dx != 0)
		{
			// The step is clamped to ±6. For example, dx 20 is covered in moves of 6, 6, 6 and 2.
			leader.setPosition(leader.posX + Math.max(-6, Math.min(6, dx)), leader.posY);
		}
		if(++weatherTime >= WEATHER_TICKS)
		{
			weatherTime = 0;
			weatherIndex = (weatherIndex + 1) % weathers.length;
			weather.setType(weathers[weatherIndex]);
		}
	}

	private void paintMap(Graphics g)
	{
		int w = GameCore.instance.width;
		int h = GameCore.instance.height;
		g.setClip(0, 0, w, h);
		g.setColor(0x6B8E4E);
		g.fillRect(0, 0, w, h);
		g.setColor(0x8C6A43);
		g.fillRect(0, h / 3 - 10, w, 60);
		for(int i = 0; i < COUNTERS.length; i++)
		{
			int x = counterX(i);
			g.setColor(i == counter ? 0xE8C060 : 0x5A3A1A);
			g.fillRect(x - w / 8 + 3, h / 3, w / 4 - 6, 30);
			g.setColor(i == counter ? 0 : 0xFFFFFF);
			g.drawString(COUNTERS[i], x, h / 3 + 15, Graphics.HCENTER | Graphics.BASELINE);
		}
		g.setColor(0xFFFF00);
		// The arrow rises by arrowOffset, 0..3 pixels, so it bobs.
		int ay = h / 3 - 14 - GameCore.instance.arrowOffset;
		int ax = counterX(counter);
		g.fillTriangle(ax - 6, ay - 8, ax + 6, ay - 8, ax, ay);
		leader.paint(g);
	}

	void paint(Graphics g)
	{
		if(page == 1)
		{
			// 菜单主栏只画底部一条, 下面是冻结的地图
			if(GameMenu.state == 1)
			{
				paintMap(g);
			}
			gameMenu.paint(g);
			return;
		}
		if(page == 2)
		{
			shopMenu.paint(g);
			return;
		}
		paintMap(g);
		weather.render(g);
		g.setClip(0, 0, GameCore.instance.width, GameCore.instance.height);
		TextUtil.drawOutlinedText(g, guide.active ? guide.hint : "左右键选柜台，5键进入，左软键打开菜单",
			GameCore.instance.width / 2, GameCore.instance.height - 6, guide.active ? 0xFF0000 : 0xFFFFFF, 0,
			Graphics.HCENTER | Graphics.BOTTOM);
	}

	void keyPressed(int key)
	{
		if(page == 1)
		{
			gameMenu.keyPressed(key);
			return;
		}
		if(page == 2)
		{
			shopMenu.keyPressed(key);
			return;
		}
		if(key == 2)
		{
			// Adding 3 mod 4 moves left with wrap-around, so counter 0 goes to 3.
			counter = (byte) ((counter + 3) % COUNTERS.length);
		}
		else if(key == 5)
		{
			counter = (byte) ((counter + 1) % COUNTERS.length);
		}
		else if(key == 8)
		{
			ShopMenu sm = new ShopMenu();
			sm.mode = (byte) (counter + 1);
			// The shop id from level.txt is narrowed to a byte here.
			sm.shopId = (byte) shopIds[counter];
			sm.returnPage = 0;
			shopMenu = sm;
			sm.enter();
			page = 2;
		}
		else if(key == KeyMap.confirmKey)
		{
			if(gameMenu == null)
			{
				gameMenu = new GameMenu();
			}
			// Resets the menu's static state before each opening, so it starts on its main bar
			// with no old description.
			GameMenu.units = BattleContext.roles;
			GameMenu.state = 1;
			GameMenu.descBox = null;
			gameMenu.load();
			page = 1;
		}
	}
}
