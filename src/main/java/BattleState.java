/*
 * Loading screen for the menu. start() zeroes progress and stamps the start time. paint() draws a
 * bar filled to progress percent of its inner width, plus a caption whose 0 to 3 dots advance
 * every 400 ms.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 菜单的加载画面：进度条（progress 0..100）和跳动的“加载中”。
 */
public final class BattleState
{
	int progress;
	private long startTime;

	void start()
	{
		progress = 0;
		startTime = System.currentTimeMillis();
	}

	void paint(Graphics g)
	{
		int w = GameCore.instance.width, h = GameCore.instance.height;
		int barW = w - 60, y = h / 2;
		g.setColor(0x373737);
		g.drawRect(30, y, barW, 8);
		g.setColor(0xEE7217);
		g.fillRect(32, y + 2, (barW - 3) * progress / 100, 5);
		String dots = "...".substring(0, (int)((System.currentTimeMillis() - startTime) / 400 % 4));
		TextUtil.drawOutlinedText(g, "加载中" + dots, 30, y + 14, 0xFFE25C, 0x212121, 20);
	}
}
