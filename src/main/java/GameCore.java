/*
 * Game canvas and loop. run() repeats tick, repaint and serviceRepaints about every 60 ms for as
 * long as thread still refers to the running thread. tick() stores in FrameTiming.frameTicks[2]
 * how many 60 ms steps the last frame took, opens the activation prompt when pendingState is 6,
 * and counts down the message. It then updates the controller and either the title menu, starting
 * its loader thread while its state is 0, or the level. paint() draws the menu or level, then the
 * prompt, message box and network caption on top. All key and pointer input goes through
 * handleAction.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布与游戏线程. 每一帧: tick() 推进逻辑, 再 repaint 画当前画面
 * (标题菜单 screen, 或关卡 scene), 最后画提示框与"联网中".
 */
public final class GameCore extends Canvas implements Runnable
{
	static GameCore instance;

	static Random random = new Random();

	// 请求切换的状态, 由游戏线程在下一帧处理; 6 = 激活提示
	static byte pendingState;

	short width;

	short height;

	int frameCount;

	// 左右箭头的外扩偏移 0..3
	int arrowOffset;

	// 按住的动作键, 第 n 位对应动作 n
	int keyFlags;

	boolean controlsHidden;

	GameLevel scene;

	MenuScreen screen;

	// 游戏线程, 置 null 即停止
	Thread thread;

	// 激活提示 (状态 6), 不为 null 时接收按键; 激活成功后关闭
	Dialog prompt;

	private String message;

	private String[] messageLines;

	// 提示剩余帧数, -1 = 直到下次按键
	private int messageTime;

	private static final int FRAME_MS = 60;

	private long lastTick;

	GameCore()
	{
		instance = this;
		setFullScreenMode(true);
		// Size is read here and updated later by sizeChanged.
		width = (short) getWidth();
		height = (short) getHeight();
		screen = new MenuScreen();
	}

	protected void sizeChanged(int w, int h)
	{
		width = (short) w;
		height = (short) h;
	}

	public void run()
	{
		while(thread == Thread.currentThread())
		{
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			// Sleeps for the rest of the 60 ms frame, but never less than 10 ms, even when a frame
			// overruns.
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 10 ? wait : 10);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	/**
	 * 一帧逻辑. 游戏线程每帧调用一次; 测试不启动线程, 直接调用它.
	 */
	void tick()
	{
		long now = System.currentTimeMillis();
		// The first tick only records the time. After that, a 130 ms gap gives 130 / 60 = 2
		// logical steps.
		if(lastTick != 0)
		{
			// 上一帧相当于几个逻辑帧 (至少 1)
			FrameTiming.frameTicks[2] = Math.max(1, (int) ((now - lastTick) / FRAME_MS));
		}
		lastTick = now;
		if(pendingState == 6)
		{
			prompt = new Dialog("游戏需要激活后才能继续，是否购买激活？", (byte) 1, 1);
		}
		// Cleared every tick, so a request is acted on only once.
		pendingState = 0;
		frameCount++;
		// frameCount >> 1 & 3 steps through 0..3, changing every two frames.
		arrowOffset = (frameCount >> 1) & 3;
		// A message with messageTime -1 is never counted down; it stays until a key arrives.
		if(messageTime > 0 && --messageTime == 0)
		{
			message = null;
		}
		Main.instance.controller.update();
		// 按键线程可能同时切换画面, 先取到局部变量
		final MenuScreen menu = screen;
		GameLevel level = scene;
		if(menu != null)
		{
			// 新的标题菜单: 先显示进度, 资源在加载线程里读, 画面照常刷新
			if(menu.state == 0)
			{
				menu.startLoading();
				new Thread()
				{
					public void run()
					{
						menu.loadResources();
					}
				}.start();
			}
		}
		else if(level != null)
		{
			level.update();
		}
	}

	protected void paint(Graphics g)
	{
		try
		{
			g.setFont(TextUtil.font);
			if(screen != null)
			{
				screen.render(g);
			}
			else if(scene != null)
			{
				scene.paint(g);
			}
			// The screen painters may leave the clip narrowed, and the overlays need the full
			// screen.
			g.setClip(0, 0, width, height);
			if(prompt != null)
			{
				prompt.paint(g);
			}
			if(message != null)
			{
				if(messageLines == null)
				{
					messageLines = TextUtil.splitLines(message, "|", width - 60);
				}
				Dialog.drawBox(g, messageLines, (byte) 0, height * 3 / 4);
			}
			if(Main.instance.controller.loading)
			{
				TextUtil.drawOutlinedText(g, "联网中...", width / 2, 4, 0xFFFFFF, 0,
					Graphics.HCENTER | Graphics.TOP);
			}
		}
		catch(Exception e)
		{
			// 加载线程结束时会清掉标题菜单的进度画面
			e.printStackTrace();
		}
	}

	protected void keyPressed(int keyCode)
	{
		int action = KeyMap.toAction(keyCode);
		// Only actions 0..31 fit as bits in the int flag set.
		if(action >= 0 && action < 32)
		{
			keyFlags |= 1 << action;
		}
		handleAction(action);
	}

	protected void keyReleased(int keyCode)
	{
		int action = KeyMap.toAction(keyCode);
		if(action >= 0 && action < 32)
		{
			keyFlags &= ~(1 << action);
		}
	}

	/**
	 * 触屏: 菜单的动画确认按钮和左右换人箭头 (GameMenu 记录的区域), 以及屏幕底部两角的软键.
	 */
	protected void pointerPressed(int x, int y)
	{
		// Confirm comes from the menu's button area or from the bottom-left quarter of the
		// 30-pixel strip at the screen's foot.
		if(hit(ArrayMathUtil.leftButtonRect, x, y) || (y > height - 30 && x < width / 4))
		{
			handleAction(KeyMap.confirmKey);
		}
		else if(y > height - 30 && x > width - width / 4)
		{
			handleAction(KeyMap.backKey);
		}
		else if(hit(ArrayMathUtil.prevArrowRect, x, y))
		{
			handleAction(42);
		}
		else if(hit(ArrayMathUtil.nextArrowRect, x, y))
		{
			handleAction(35);
		}
	}

	private static boolean hit(int[] r, int x, int y)
	{
		return r != null && TextUtil.inRect(r[0], r[1], r[2], r[3], x, y, 0, 0);
	}

	private void handleAction(int action)
	{
		// A message waiting for a key consumes that key and nothing else reacts to it.
		if(messageTime < 0)
		{
			message = null;
			messageTime = 0;
			return;
		}
		// While the prompt is open, the menu and level get no input. Confirm sends request 1 but
		// leaves the prompt showing.
		if(prompt != null)
		{
			if(action == KeyMap.backKey)
			{
				prompt = null;
			}
			else if(action == KeyMap.confirmKey || action == 8)
			{
				Main.instance.controller.request(1);
			}
		}
		else if(screen != null)
		{
			screen.handleKey(action);
		}
		else if(scene != null)
		{
			scene.keyPressed(action);
		}
	}

	/**
	 * 在任何画面上显示一段提示. autoClose 为 true 时约两秒后消失, 否则按任意键关闭.
	 */
	void showMessage(String text, boolean autoClose)
	{
		messageLines = null;
		message = text;
		// 30 frames at 60 ms each is about 1.8 seconds.
		messageTime = autoClose ? 30 : -1;
	}

	/**
	 * 在关卡里弹出对话框: kind 0 只有确定, kind 1 选"是"时执行 action.
	 */
	void showDialog(String text, byte kind, int action)
	{
		// Needs a running level, because scene is dereferenced directly.
		scene.popup = new Dialog(text, kind, action);
		scene.popupShown = true;
	}
}
