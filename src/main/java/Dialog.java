/*
 * Modal text box. paint() wraps the text once into lines, caches it, and draws it centred through
 * drawBox, which GameCore also uses for its messages. keyPressed() sends the action request for
 * kind 1 on confirm or key 8. Confirm, key 8 and back all clear the level's popup; every other key
 * leaves it open.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 关卡里的弹出框 (GameLevel.popup). kind 0: 只有确定; kind 1: 是/否, 选"是"时向服务器
 * 发出 action 号请求 (2 = 便捷购买银两).
 */
public final class Dialog
{
	private String text;

	private String[] lines;

	private byte kind;

	private int action;

	Dialog(String text, byte kind, int action)
	{
		this.text = text;
		this.kind = kind;
		this.action = action;
	}

	public void paint(Graphics g)
	{
		if(lines == null)
		{
			// Wrapped once and cached. The width - 60 limit keeps the text inside the box, which
			// is width - 40 wide.
			lines = TextUtil.splitLines(text, "|", GameCore.instance.width - 60);
		}
		// Kind 1 gets soft-key bar type 3; every other kind gets type 1.
		drawBox(g, lines, kind == 1 ? (byte) 3 : (byte) 1, GameCore.instance.height / 2);
	}

	public void keyPressed(int key)
	{
		// Back closes without sending a request. Any other key returns before the popup fields are
		// cleared.
		if(key == KeyMap.confirmKey || key == 8)
		{
			if(kind == 1)
			{
				Main.instance.controller.request(action);
			}
		}
		else if(key != KeyMap.backKey)
		{
			return;
		}
		GameCore.instance.scene.popupShown = false;
		GameCore.instance.scene.popup = null;
	}

	/**
	 * 中心在 centerY 的深色框, 文字居中; softKeys 同 drawSoftKeyBar 的类型 (0 = 不画软键).
	 */
	static void drawBox(Graphics g, String[] lines, byte softKeys, int centerY)
	{
		int lh = TextUtil.lineHeight;
		int w = GameCore.instance.width - 40;
		// Height is the lines plus 16 pixels of padding, plus one more row when soft keys are
		// drawn. For example, 3 lines at lh 16 give 64, then 84 with soft keys.
		int h = lines.length * lh + 16;
		if(softKeys != 0)
		{
			h += lh + 4;
		}
		int x = 20;
		int y = centerY - h / 2;
		g.setColor(0x2A1C10);
		g.fillRect(x, y, w, h);
		g.setColor(0xD9B36C);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xFFFFFF);
		for(int i = 0; i < lines.length; i++)
		{
			g.drawString(lines[i], x + w / 2, y + 8 + i * lh, Graphics.HCENTER | Graphics.TOP);
		}
		if(softKeys != 0)
		{
			ArrayMathUtil.drawSoftKeyBar(g, softKeys, x + 4, y + h - 4, x + w - 4);
		}
	}
}
