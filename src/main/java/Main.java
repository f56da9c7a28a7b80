/*
 * Keeps the single MIDlet instance and builds the game canvas and its thread on the first start.
 * It switches the canvas between a game scene and a menu screen: newGame and continueGame install
 * a GameLevel and clear the screen, while returnToTitle does the reverse. Background music goes
 * through one static MusicPlayer, and playMusic always stops the previous one first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet 入口: 建立画布和游戏线程, 开始新游戏/读档/回标题, 背景音乐.
 */
public final class Main extends MIDlet
{
	static Main instance;

	// 当前背景音乐, 没有音乐时为 null
	static MusicPlayer player;

	GameCore canvas;

	MainController controller;

	boolean isNewGame;

	boolean continuing;

	long startTime;

	byte saveSlot;

	public Main()
	{
		instance = this;
		controller = new MainController();
	}

	protected void startApp()
	{
		// startApp runs again after a pause, so this check keeps settings, config and the thread
		// from being created twice.
		if(canvas == null)
		{
			Settings.load(this);
			PortalConfig.load();
			canvas = new GameCore();
			canvas.thread = new Thread(canvas);
			canvas.thread.start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	/**
	 * 从标题菜单退出且配置了下载地址时, 先显示退出页 (MenuScreen 状态 13).
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		if(canvas != null && canvas.screen != null && canvas.screen.state == 3 && PortalConfig.linkUrl != null)
		{
			// Returning here without calling notifyDestroyed leaves the MIDlet running so the exit
			// page can be shown.
			canvas.screen.state = 13;
			return;
		}
		stopMusic();
		stopThread();
		notifyDestroyed();
	}

	void newGame()
	{
		BattleContext.newGame();
		// 片头 (故事滚动) 已经看完
		Chapter.openingDone = true;
		enterGame(true);
	}

	void continueGame()
	{
		BattleContext.load(saveSlot);
		enterGame(false);
		// Music starts after the load so that the saved musicName is used; a loop count of -1
		// repeats it indefinitely.
		playMusic(BattleContext.musicName, -1, Settings.volume);
	}

	private void enterGame(boolean fresh)
	{
		canvas.scene = new GameLevel(fresh);
		canvas.screen = null;
	}

	void returnToTitle()
	{
		stopMusic();
		// 游戏线程会为新的标题菜单重新加载资源
		canvas.screen = new MenuScreen();
		canvas.scene = null;
	}

	void playMusic(String name, int loopCount, int volume)
	{
		stopMusic();
		// Nothing plays when the name is null or empty, music is off, or the volume is zero;
		// player stays null after the stopMusic above.
		if(name == null || name.equals("") || !Settings.musicOn || volume <= 0)
		{
			return;
		}
		try
		{
			Player p = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
			p.realize();
			p.setLoopCount(loopCount);
			player = new MusicPlayer(p);
			player.setVolume(volume);
			p.start();
		}
		catch(Throwable e)
		{
			// 没有声音设备时不放音乐
			player = null;
			e.printStackTrace();
		}
	}

	void stopMusic()
	{
		if(player != null)
		{
			player.music.close();
			player = null;
		}
	}

	void stopThread()
	{
		canvas.thread = null;
	}

	/** 背景音乐: Player 加上音量控制. */
	static final class MusicPlayer
	{
		final Player music;

		MusicPlayer(Player music)
		{
			this.music = music;
		}

		void setVolume(int volume)
		{
			// getControl can return null on devices without volume control, and the player then
			// keeps its default level.
			VolumeControl vc = (VolumeControl) music.getControl("VolumeControl");
			if(vc != null)
			{
				vc.setLevel(volume);
			}
		}
	}
}
