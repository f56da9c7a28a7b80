/*
 * Runs the title flow as a small state machine held in the byte state. startLoading shows a
 * loading view (state 1). loadResources then loads the intro movie, menu art, story text and
 * music, and moves to the intro (2) or the main menu (3). After that, the host calls handleKey for
 * input and render every frame; both branch on state, and render also advances the timed parts
 * (intro frames, story scroll, volume bars). Menu choices lead to save slots, help, about,
 * settings, the story scroll and a new or resumed game, or hand off to the platform through
 * openUrl, which ends the app. Static helpers for floating flowers and the volume screen keep
 * their state in static fields, so every caller shares it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MenuScreen {
	/**
	 * Intro animation; it is non-null only from loadResources until the intro ends or is skipped,
	 * and its presence decides whether loading ends in state 2 or 3.
	 */
	private AnimationPlayer movie;

	private Image backgroundImage;

	//1--加载 2--开场动画 3--主菜单 4--游戏帮助 5--游戏设置 7--故事滚动 8--按任意键开始
	//9--关于我们 10--存档栏 12--下载提示 13--退出游戏界面
	byte state;

	private Image leftKeyImage;

	private Image rightKeyImage;

	private Image exitImage;

	private BattleState loadingScreen;

	/**
	 * Index into menuItems; codes 2 and 5 in state 3 move it with wraparound, so it stays within
	 * 0..length-1.
	 */
	private byte selectedIndex;

	private String[] menuItems;

	private String helpText;

	private String storyText;

	private String[] storyLines;

	private String aboutText;

	/**
	 * Index into BattleContext.saveSlots, kept in range by wraparound in state 10.
	 */
	private byte selectedSlot;

	/**
	 * Baseline of the first story line; it starts at the screen height and drops each frame while
	 * state is 7.
	 */
	private short scrollY;

	private short textX;

	/**
	 * Multiplier for the story scroll: render moves the text up 3 * scrollSpeed pixels per frame.
	 */
	private byte scrollSpeed;

	/**
	 * Negative stop point for scrollY; reaching it ends the story and switches to state 8.
	 */
	private short scrollLimit;

	private AnimationPlayer battleMenuAnim;

	private AnimationPlayer menuAnim;

	/**
	 * Shared by every caller of drawFloatingFlowers; it is built lazily on the first call and
	 * dropped by clearFlowers.
	 */
	private static AnimationPlayer[] floatingFlowers;

	/**
	 * Bound for the random horizontal flower speed, used as the range -limit..limit.
	 */
	private static byte flowerSpeedLimit = 2;

	/**
	 * Upper bound for the random downward flower speed; the lower bound is 1, so flowers always
	 * drift down.
	 */
	private static byte flowerSpeedStep = 3;

	/**
	 * Per-flower speeds, parallel to floatingFlowers and created and cleared together with it.
	 */
	private static byte[] flowerSpeedX;

	private static byte[] flowerSpeedY;

	/**
	 * Shared by the help (4) and about (9) screens; render builds it on demand for whichever of
	 * the two is showing.
	 */
	private TextBox textBox;

	/**
	 * Render only checks this for null before drawing the state 12 notice.
	 */
	private String[] promoEntries = { "下载{ 剑侠奇缘-龙霸天下 }",
			"下载{ 圣斗士星矢 }", "下载{ 傲剑江湖 }", "下载{ 圣斗士紫龙 }",
			"下载{ 宠物之王 }" };

	/**
	 * Builds the menu labels in display order; handleKey and drawSelectedLabel match on these
	 * exact strings, not on positions.
	 */
	public MenuScreen() 
	{
		Vector v = new Vector();
		v.addElement("初涉江湖");
		v.addElement("再续情缘");
		
		if(Settings.settingsMenu) {
			v.addElement("游戏设置");
		}
		
		v.addElement("游戏帮助");
		v.addElement("关于我们");
		
		// The link label and the "精品推荐" entry are added only together. With both optional groups
		// present the menu has 8 entries; with neither it has 5.
		if(PortalConfig.linkLabel != null && !PortalConfig.linkLabel.equals("")) 
		{
			v.addElement(PortalConfig.linkLabel);
			v.addElement("精品推荐");
		}
		
		v.addElement("归隐山林");
		// Copies the labels into a fixed array so menuItems.length is the wrap bound for
		// selection.
		menuItems = new String[v.size()];
		for (int i = 0; i < menuItems.length; i++)
		{
			menuItems[i] = v.elementAt(i).toString();
		}
	}

	/**
	 * Must run before loadResources, which writes progress into loadingScreen and clears it when
	 * done.
	 */
	public final void startLoading() {
		loadingScreen = new BattleState();
		state = 1;
		loadingScreen.start();
	}

	/**
	 * Loads both texts at most once; a portal-supplied about text takes precedence over the
	 * section read from about.txt.
	 */
	private void loadTexts() {
		if (helpText == null || aboutText == null) {
			String txt = TextUtil.readResource("/data/about.txt");
			helpText = TextUtil.between(txt, "help:", "helpEnd");
			if(PortalConfig.aboutText != null) 
			{
				aboutText = PortalConfig.aboutText;
			}
			else 
			{
				aboutText = TextUtil.between(txt, "aboutUs:", "aboutUsEnd");
			}
		}
	}

	/**
	 * Recomputed on every render, so holding key-flag bit 6 or 8 speeds the story from 6 to 30
	 * pixels per frame, and releasing it slows it back down.
	 */
	private void updateScrollSpeed() {
		if (state == 7) {
			if (TextUtil.hasBit(GameCore.instance.keyFlags, 6) || TextUtil.hasBit(GameCore.instance.keyFlags, 8)) {
				scrollSpeed = 10;
			} else {
				scrollSpeed = 2;
			}
		}
	}

	/**
	 * Key handling depends on the current state. Confirm-type keys accept either KeyMap.confirmKey or
	 * code 8.
	 */
	protected final void handleKey(int action) {
		// State 2 is the intro movie; a confirm-type key skips it, but only when allowed.
		if (state == 2) {
			if (action == KeyMap.confirmKey
					|| action == 8) {
				//没有存档且不允许跳过时必须看完开场动画
				String[] stores = RecordStore.listRecordStores();
				// A save store named BattleContext.recordStoreName exists once the intro has
				// played to its end (render creates it there), so later launches may skip the
				// intro even when introSkippable is false.
				boolean hasSave = false;
				for (int i = 0; stores != null && i < stores.length; i++) {
					if (stores[i].equals(BattleContext.recordStoreName)) {
						hasSave = true;
						break;
					}
				}
				if (!hasSave && !Settings.introSkippable) {
					return;
				}
				// Skipping puts the movie on its last frame and animation 1 before it is dropped,
				// so it ends in the same frame state as a fully played intro.
				if (movie != null) {
					movie.setFrame(movie.getFrameCountOf(movie.getAnimIndex()) - 1);//直接跳到最后一帧
				}
				if (movie != null) {
					movie.setAnimIndex(1);
				}
				state = 3;
				movie = null;
			}
		} else if (state == 3) {
			if (action == KeyMap.confirmKey || action == 8)
			{
				// Starting a new game records the start time, then checks access; when access is
				// refused, pendingState 6 is set and the menu stays as it is.
				if (menuItems[selectedIndex].equals("初涉江湖")) 
				{
					Main.instance.isNewGame = true;
					Main.instance.startTime = System.currentTimeMillis();//获取操作前当前毫秒数
					if(!AccessCheck.isAllowed()) 
					{
						GameCore.pendingState = 6;
						return;
					}
					
					// With story text, the story scrolls in from below (state 7) and the game
					// starts from state 8; without it, the game starts right away.
					if(storyLines != null) 
					{
						scrollSpeed = 1;
						textX = 10;
						scrollY = GameCore.instance.height;
						// The scroll ends once the text has moved up by its full height; for
						// example, 20 lines at a font height of 16 give a limit of -320.
						scrollLimit = (short) -(storyLines.length * TextUtil.font.getHeight());
						state = 7;
					} 
					else 
					{
						movie = null;
						backgroundImage = null;
						if (Main.instance.isNewGame) //新游戏则开始
						{
							Main.instance.newGame();
						}
					}
					
					clearFlowers();
					ScreenEffect.reset();
				}
				else if (menuItems[selectedIndex].equals("再续情缘")) 
				{
					// Resuming also needs access; on success it loads the save list before showing
					// the slot screen.
					if(!AccessCheck.isAllowed()) 
					{
						GameCore.pendingState = 6;
						return;
					}
					state = 10;
					BattleContext.loadSaves();
				}
				else if (menuItems[selectedIndex].equals("游戏帮助")) 
				{
					loadTexts();
					state = 4;
				} 
				else if (menuItems[selectedIndex].equals("游戏设置"))
				{
					state = 5;
				} 
				else if (menuItems[selectedIndex].equals("关于我们")) 
				{
					loadTexts();
					state = 9;
				} 
				else if (menuItems[selectedIndex].equals(PortalConfig.linkLabel)) 
				{
					// Labels with a particular prefix take their URL from the app property; others
					// use PortalConfig.linkUrl. Either way, openUrl ends the app.
					if(PortalConfig.linkLabel.startsWith("QQ游戏中心")) 
					{
						openUrl(Main.instance.getAppProperty("QQGameUrl"));
					} 
					else 
					{
						openUrl(PortalConfig.linkUrl);
					}
				} 
				else if (menuItems[selectedIndex].equals("归隐山林")) {
					try {
						Main.instance.destroyApp(true);
					} catch (MIDletStateChangeException e) {
						e.printStackTrace();
					}
				} 
				else if (menuItems[selectedIndex].equals("精品推荐")) {
					PromoCanvas.launch(Main.instance, GameCore.instance.width,
							GameCore.instance.height, "/tuijian/tuijian.txt", false);
				}
			} 
			else if (action == 2)
			{
				// Wraps from the first entry to the last: with 6 entries, index 0 goes to 5.
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					selectedIndex = (byte) (menuItems.length - 1);
				}
			} 
			else if (action == 5) {
				if (selectedIndex < (menuItems.length - 1)) {
					selectedIndex++;
				} else {
					selectedIndex = 0;
				}
			}
		}
		else if (state == 10) {
			// Codes 1 and 6 step through the slots with wraparound over saveSlots.length.
			if (action == KeyMap.backKey) {
				state = 3;
			} else if (action == 1
					) {
				if (selectedSlot > 0) {
					selectedSlot--;
				} else {
					selectedSlot = (byte) (BattleContext.saveSlots.length - 1);
				}
			} else if (action == 6
					) {
				if (selectedSlot < (BattleContext.saveSlots.length - 1)) {
					selectedSlot++;
				} else {
					selectedSlot = 0;
				}
			} else if (action == 8 || action == KeyMap.confirmKey) {
				// Empty slots only show a message; a filled slot sets continuing and saveSlot on
				// Main and resumes from it.
				if (BattleContext.saveRecords[selectedSlot] == null) {
					GameCore.instance.showMessage("没有存档数据", true);
				} else {
					Main.instance.startTime = System.currentTimeMillis();
					movie = null;
					backgroundImage = null;
					Main.instance.continuing = true;
					Main.instance.saveSlot = selectedSlot;
					Main.instance.continueGame();
					
					clearFlowers();
					ScreenEffect.reset();
				}
			}
		} else if (state == 4
				|| state == 9) {
			if (action == KeyMap.backKey) {
				state = 3;
				// Help and about share textBox. Clearing it makes the next visit lay out the text
				// for whichever screen is opened then.
				textBox = null;
				return;
			}
			if (textBox != null) {
				textBox.handleKey(action);
			}
		} else if (state == 5) {
			if (action == KeyMap.backKey) {
				state = 3;
				// Dropping the bar arrays makes the volume bars regrow from zero height on the
				// next visit.
				barHeights = null;
				barTargets = null;
				return;
			}
			adjustVolume(action);
		} else if (state == 8) {
			//按任意键开始
			movie = null;
			backgroundImage = null;
			// Any key leaves the "按任意键开始" screen, but the game starts only if the new-game flag
			// set from the menu is still on.
			if (Main.instance.isNewGame) 
			{
				Main.instance.newGame();
			}
		} 
		//下载提示
		else if (state == 12)
		{
			// Input is ignored until a list menu exists and has entries; confirm does nothing
			// here, and back returns to the main menu and discards the list.
			if (GameMenu.listMenu == null) {
				return;
			}
			if(GameMenu.listMenu.size() > 0)
			{
				if (action == KeyMap.confirmKey || action == 8)
				{
					return;
				} 
				
				if (action == KeyMap.backKey)
				{
					state = 3;
					GameMenu.listMenu = null;
				}
				//上下
				else if(action == 1 || action == 6) 
				{
					GameMenu.listMenu.handleKey(action, true);
				}
			}
		} 
		//退出游戏界面
		else if(state == 13) 
		{
			//下载并退出
			if(action == KeyMap.confirmKey || action == 8) 
			{
				// Confirm hands off to the link URL and back exits directly; both paths end the
				// app.
				openUrl(PortalConfig.linkUrl);
			} 
			//直接退出
			else if(action == KeyMap.backKey) 
			{
				try {
					Main.instance.destroyApp(true);
				} catch (MIDletStateChangeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Steps the timed states first (intro frames, story scroll), then clears the screen and draws
	 * the view for the resulting state.
	 */
	public final void render(Graphics g) {
		updateScrollSpeed();
		//render primary ui logic
		if (state == 2) 
		{
			if (movie != null) {
				// The intro advances one frame every second frame; at its end it switches to the
				// last sequence, frame 0, before moving to the menu.
				if(movie.getFrame() < movie.getFrameCountOf(movie.getAnimIndex()) - 1) {
					if (GameCore.instance.frameCount % 2 == 0) {
						movie.nextFrame(true);
					}
				}
				else 
				{
					//循环电影
					movie.setAnimIndex(movie.getSequenceCount() - 1);//最后一个动画
					movie.setFrame(0);//第一帧
					
					RecordStore store;
					try 
					{
						// Opening with create set to true makes sure the save store exists;
						// handleKey uses its presence to allow skipping the intro later.
						store = RecordStore.openRecordStore(BattleContext.recordStoreName, true);
						store.closeRecordStore();
					}
					catch (RecordStoreFullException er) 
					{
						er.printStackTrace();
					} 
					catch (RecordStoreNotFoundException er) 
					{
					}
					catch (RecordStoreException er) 
					{
						er.printStackTrace();
					}
					
					state = 3;
					movie = null;
				}
			}
		}
		else if (state == 7) 
		{
			// scrollY is a short: at speed 10 it loses 30 per frame until it reaches scrollLimit.
			scrollY -= 3 * scrollSpeed;
			if (scrollY <= scrollLimit) 
			{
				movie = null;
				state = 8;
			}
		}
		//render primary ui logic
		
		//render secondary ui logic
		g.setColor(16777215);
		g.fillRect(0, 0, GameCore.instance.width, GameCore.instance.height);
		if (state == 1) 
		{
			if (loadingScreen != null) 
			{
				loadingScreen.paint(g);
			}
		} 
		else if (state == 2) 
		{
			if (backgroundImage != null) 
			{
				g.drawImage(backgroundImage, GameCore.instance.width >> 1,
						GameCore.instance.height >> 1, Graphics.HCENTER
						| Graphics.VCENTER);
			}
			if (movie != null) 
			{
				// The movie area is 240x320 and centered, and bars cover the margins. On a
				// 320-wide screen leftEdge is 80, so 40-pixel bars are drawn at x 0 and x 280.
				int leftEdge = GameCore.instance.width - 240;
				int topEdge = GameCore.instance.height - 320;
				
				movie.paint(g);
				if(leftEdge > 0) 
				{
					g.setColor(0x00000000);
					g.fillRect(0, 0, leftEdge / 2, GameCore.instance.height);
					g.fillRect(240 + leftEdge / 2, 0, leftEdge / 2, GameCore.instance.height);
				}
				
				if(topEdge > 0) 
				{
					g.setColor(0x00000000);
					g.fillRect(0, 0, GameCore.instance.width, topEdge / 2);
					g.fillRect(0, 320 + topEdge / 2, GameCore.instance.width, topEdge / 2);
				}
			}
		} 
		else if (state == 3) 
		{
			if (backgroundImage != null) 
			{
				g.drawImage(backgroundImage, GameCore.instance.width >> 1,
						GameCore.instance.height >> 1, Graphics.HCENTER
						| Graphics.VCENTER);
			}
			// The menu animation's vertical offset from the bottom depends on the screen width: 6
			// at 320, 30 at 360, and 10 otherwise.
			if (GameCore.instance.width == 320) 
			{
				menuAnim.setPosition(GameCore.instance.width >> 1, GameCore.instance.height - 6);
			} 
			else if (GameCore.instance.width == 360) 
			{
				menuAnim.setPosition(GameCore.instance.width >> 1, GameCore.instance.height - 30);
			} 
			else 
			{
				menuAnim.setPosition(GameCore.instance.width >> 1, GameCore.instance.height - 10);
			}
			// The selection picks an animation sequence. Three named entries use fixed sequences
			// 5, 6 and 7, and every other entry uses its list position, so sequence order follows
			// menu order.
			byte selIndex = selectedIndex;
			if (menuItems[selIndex].equals("归隐山林")) 
			{
				selIndex = 7;
			} 
			else if (menuItems[selIndex].equals("更多游戏")) 
			{
				selIndex = 5;
			} 
			else if(menuItems[selIndex].equals("精品推荐"))
			{
				selIndex = 6;
			}
			menuAnim.setAnimIndex(selIndex);
			menuAnim

			.paint(g);
			menuAnim.nextFrame(true);

			ScreenEffect.drawOuterFrame(g, -5, -5,
					GameCore.instance.width + 10,
					GameCore.instance.height + 10,
					15, 0, 2);

			ScreenEffect.drawInnerFrame(g, -5, -5,
					GameCore.instance.width + 10,
					GameCore.instance.height + 10, 10, 0, 2);

		} 
		else if (state == 10) 
		{
			GameMenu.drawBackground(g, null);
			
			drawSelectedLabel(g);

			BattleContext.drawSlots(g, selectedSlot, 15, 45,
					GameCore.instance.width - 30);
			ArrayMathUtil.drawSoftKeyBar(g, (byte) 3, ArrayMathUtil.softKeyMargin,
					GameCore.instance.height - ArrayMathUtil.softKeyMargin,
					GameCore.instance.width - ArrayMathUtil.softKeyMargin);
		} 
		else if (state == 4
				|| state == 9) 
		{
			GameMenu.drawBackground(g, null);
			
			drawSelectedLabel(g);

			int menuWidth = GameCore.instance.width - 30;
			int menuHeight = GameCore.instance.height - 45
					- TextUtil.lineHeight;

			// The box is laid out once per visit; the back key clears it so switching between help
			// and about lays it out again.
			if (textBox == null) 
			{
				textBox = new TextBox();
				textBox.setPosition(15, 45);
				textBox.setSize(menuWidth, menuHeight);
				if (state == 4) 
				{
					textBox.setText(helpText, "|",
							0x3001);
				} 
				else 
				{
					textBox.setText(
							aboutText,
							"|", 0xFF);
				}
				textBox.layout();
			}
			textBox.paint(g);

			ArrayMathUtil.drawSoftKeyBar(g, (byte) 2, ArrayMathUtil.softKeyMargin,
					GameCore.instance.height - ArrayMathUtil.softKeyMargin,
					GameCore.instance.width - ArrayMathUtil.softKeyMargin);
		} 
		else if (state == 5) 
		{
			GameMenu.drawBackground(g, null);
			
			drawSelectedLabel(g);

			drawVolumeBar(g, Settings.volume);

			ArrayMathUtil.drawSoftKeyBar(g, (byte) 2, ArrayMathUtil.softKeyMargin,
					GameCore.instance.height - ArrayMathUtil.softKeyMargin,
					GameCore.instance.width - ArrayMathUtil.softKeyMargin);

		} else if (state == 7) {
			updateScrollSpeed();
			g.setColor(0);
			for (int i = 0; storyLines != null && i < storyLines.length; i++) {
				g.drawString(storyLines[i], textX, scrollY + (i * TextUtil.lineHeight), Graphics.LEFT | Graphics.BOTTOM);
			}
		} else if (state == 8) 
		{
			TextUtil.drawOutlinedText(g, "按任意键开始", GameCore.instance.width / 2,
					GameCore.instance.height - TextUtil.lineHeight, 0xFFE951, 0x212121, Graphics.HCENTER | Graphics.BOTTOM);
		} 
		else if (state == 12) 
		{
			GameMenu.drawBackground(g, null);
			
			ArrayMathUtil.drawSoftKeyBar(g, (byte) 3, ArrayMathUtil.softKeyMargin,
					GameCore.instance.height - ArrayMathUtil.softKeyMargin,
					GameCore.instance.width - ArrayMathUtil.softKeyMargin);
			if(promoEntries != null) 
			{
				int noticeWidth = GameCore.instance.width - 20;
				// Screens shorter than 262 pixels keep an 80-pixel list area; taller ones get 150,
				// and the notice text fills the space below it.
				int noticeHeight = 80;
				//半屏手机
				if(GameCore.instance.height < 260 + 2) 
				{
					noticeHeight = 80;
				}
				//全屏手机
				else 
				{
					noticeHeight = 150;
				}
				GameMenu.drawListMenu(g, 10, 10, noticeWidth, noticeHeight, 2 + TextUtil.lineHeight);
				ArrayMathUtil.drawText(g, "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！",
						23, noticeHeight + 10, GameCore.instance.width - 46, GameCore.instance.height - (noticeHeight + 10) - 5,
						8, 1, 0x373737);
			}
		}
		else if(state == 13) 
		{
			// The three exit-screen images are loaded once, keyed on leftKeyImage being null.
			if(leftKeyImage == null) 
			{
				leftKeyImage = ImageLoader.load("/bin/03.png", 0);
				rightKeyImage = ImageLoader.load("/bin/02.png", 0);
				exitImage = ImageLoader.load("/bin/exit.png", 0);
			}
			g.setColor(0);
			g.fillRect(0, 0, GameCore.instance.width, GameCore.instance.height);
			
			if(exitImage != null) 
			{
				g.drawImage(exitImage, GameCore.instance.width / 2, GameCore.instance.height / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			if(leftKeyImage != null) 
			{
				// For the listed model strings the two key images swap sides; both placements use
				// leftKeyImage's size.
				if(Settings.model.equals("E2") || Settings.model.equals("E398") || Settings.model.equals("L7") || Settings.model.equals("L6") || Settings.model.equals("K1") || Settings.model.equals("V8") || Settings.model.equals("V600")) 
				{
					g.drawImage(rightKeyImage,0, GameCore.instance.height - leftKeyImage.getHeight(), Graphics.LEFT | Graphics.TOP);
					g.drawImage(leftKeyImage, 
							GameCore.instance.width - leftKeyImage.getWidth(),
							GameCore.instance.height - leftKeyImage.getHeight(), Graphics.LEFT | Graphics.TOP);
				}
				else 
				{
					g.drawImage(leftKeyImage, 0, GameCore.instance.height - leftKeyImage.getHeight(), Graphics.LEFT | Graphics.TOP);
					g.drawImage(rightKeyImage, GameCore.instance.width - leftKeyImage.getWidth(), GameCore.instance.height - leftKeyImage.getHeight(), Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		//render secondary ui logic
	}

	/**
	 * Needs startLoading to have run first. It reports progress 10, 30, 50 and 100 to the loading
	 * view and chooses the first state from whether an intro movie was loaded.
	 */
	public final void loadResources() {
		if (Settings.clearCache) {
			ImageLoader.clear();
		}
		
		// The music name is reset before story.txt is read, so music plays only when that file
		// names a start track.
		BattleContext.musicName = null;
		ResourcePool.release();
		
		//加载开场动画
		if (Settings.showIntro) {
			// The movie is kept if it already exists and is loaded only when the intro is enabled.
			if (movie == null) {
				movie = new AnimationPlayer();
				movie.load("/movie/movie.av", "/movie/pics", 0);
				movie.setPosition(GameCore.instance.width / 2, GameCore.instance.height / 2);
			}
		}

		menuAnim = new AnimationPlayer();
		menuAnim.load("/movie/cdxx.av", "/movie/pics/", 0);

		battleMenuAnim = new AnimationPlayer();
		battleMenuAnim.load("/battle/btmenufr01b.av", "/battle/pics/",
				0);
		
		loadingScreen.progress = 10;
		backgroundImage = ImageLoader.load(
				"/movie/menuback.jpg", 0);
		// Falls back to a PNG background when the JPG cannot be loaded.
		if(backgroundImage == null) 
		{
			backgroundImage = ImageLoader.load("/movie/menuback.png", 0);
		}

		volumeIcon = ImageLoader.load("/sys/240menuar01.png", 0);
		loadingScreen.progress = 30;

		String txt = TextUtil.readResource("/data/story.txt");
		BattleContext.musicName = TextUtil.getValue(txt, "startMusic");
		storyText = TextUtil.between(txt, "startStory:", "startStoryEnd");
		// Story lines are wrapped to the screen width minus 40 pixels; the raw text is no longer
		// needed after this and is released.
		storyLines = TextUtil.splitLines(storyText, "\r\n", GameCore.instance.width - 40);

		storyText = null;
		loadingScreen.progress = 50;

		if (BattleContext.musicName != null && !BattleContext.musicName.equals("")) 
		{
			Main.instance.playMusic(BattleContext.musicName, -1, Settings.volume);
		}

		loadingScreen.progress = 100;

		if (Settings.clearCache) 
		{
			ImageLoader.clear();
		}

		// Clearing loadingScreen here means startLoading must run again before loadResources is
		// called again.
		if (movie != null) {
			state = 2;
		} else {
			state = 3;
		}
		loadingScreen = null;
	}

	/**
	 * Titles the sub-screen after the selected menu entry. Four entries use title images cached in
	 * GameMenu's static fields; any other entry draws its label as shadowed text.
	 */
	private void drawSelectedLabel(Graphics g) {
		Image img = null;
		if (menuItems[selectedIndex].equals("关于我们")) {
			if (GameMenu.aboutTitleImage == null) {
				GameMenu.aboutTitleImage = ImageLoader.load("/sys/240menup15.png", 0);
			}
			img = GameMenu.aboutTitleImage;
		} else if (menuItems[selectedIndex].equals("游戏设置")) {
			if (GameMenu.settingsTitleImage == null) {
				GameMenu.settingsTitleImage = ImageLoader.load("/sys/240menup144.png", 0);
			}
			img = GameMenu.settingsTitleImage;
		} else if (menuItems[selectedIndex].equals("再续情缘")) {
			if (GameMenu.loadTitleImage == null) {
				GameMenu.loadTitleImage = ImageLoader.load("/sys/240menup133.png", 0);
			}
			img = GameMenu.loadTitleImage;
		} else if (menuItems[selectedIndex].endsWith("游戏帮助")) {
			if (GameMenu.helpTitleImage == null) {
				GameMenu.helpTitleImage = ImageLoader.load("/sys/240menup16.png", 0);
			}
			img = GameMenu.helpTitleImage;
		}
		if (img != null) {
			g.drawImage(img, GameCore.instance.width >> 1, 6,
					Graphics.TOP | Graphics.HCENTER);
		} else {
			TextUtil.drawShadowed(g, menuItems[selectedIndex],
					GameCore.instance.getWidth() / 2, 7, 0xFFFF00, 0,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * The first call only builds 10 flowers with random sequences, positions in 1..w and 1..h, and
	 * speeds; later calls paint and move them. Frames advance every third frame.
	 */
	public static void drawFloatingFlowers(Graphics g, int x, int y, int w, int h) {
		if (floatingFlowers == null) {
			floatingFlowers = new AnimationPlayer[10];
			flowerSpeedX = new byte[floatingFlowers.length];
			flowerSpeedY = new byte[floatingFlowers.length];
			for (int i = 0; i < floatingFlowers.length; i++) {
				floatingFlowers[i] = new AnimationPlayer();
				floatingFlowers[i].load("/movie/piaohua.av", 1);
				floatingFlowers[i].setAnimIndex((byte) Math.abs(GameCore.random
						.nextInt() % floatingFlowers[i].getSequenceCount()));
				floatingFlowers[i].posX = (short) (w - Math
						.abs(GameCore.random.nextInt() % w));
				floatingFlowers[i].posY = (short) (h - Math
						.abs(GameCore.random.nextInt() % h));
				flowerSpeedX[i] = (byte) ArrayMathUtil.randomRange(
						-flowerSpeedLimit, flowerSpeedLimit);
				flowerSpeedY[i] = (byte) ArrayMathUtil.randomRange(1,
						flowerSpeedStep);
			}
		} else {
			for (int i = 0; i < floatingFlowers.length; i++) {
				floatingFlowers[i].paint(g);
				if (GameCore.instance.frameCount % 3 == 0) {
					floatingFlowers[i].nextFrame(true);
				}
				floatingFlowers[i].posX += flowerSpeedX[i];
				floatingFlowers[i].posY += flowerSpeedY[i];

				//飘出屏幕后从顶部重新出现
				if (floatingFlowers[i].posX < -10 || floatingFlowers[i].posX > w + 10
						|| floatingFlowers[i].posY > h + 10) {
					floatingFlowers[i].posX = (short) (w - Math
							.abs(GameCore.random.nextInt() % w));
					// A flower that leaves the area respawns at a random x just above the top edge
					// (y from -10 to -1) with new speeds.
					floatingFlowers[i].posY = (short) (Math
							.abs(GameCore.random.nextInt() % 10) - 10);
					flowerSpeedX[i] = (byte) ArrayMathUtil.randomRange(
							-flowerSpeedLimit, flowerSpeedLimit);
					flowerSpeedY[i] = (byte) ArrayMathUtil.randomRange(1,
							flowerSpeedStep);
				}
			}
		}
	}

	/**
	 * The next drawFloatingFlowers call then builds a fresh set.
	 */
	public static void clearFlowers() {
		floatingFlowers = null;
		flowerSpeedX = null;
		flowerSpeedY = null;
	}

	/**
	 * Current heights of the animated volume bars, one per 5 volume points; barTargets holds each
	 * bar's target and must stay the same length.
	 */
	static short[] barHeights;

	static short[] barTargets;

	static Image volumeIcon;
	
	/**
	 * Draws a 20x15 grid of 5x2 cells, 140x60 pixels centered and raised 10, with animated bars
	 * over it, then the volume label flanked by the two halves of the arrow icon.
	 */
	public static void drawVolumeBar(Graphics g, int vol) {
		// With music off, both the shown and the stored volume are forced to 0.
		if (!Settings.musicOn) {
			vol = Settings.volume = 0;
		}
		g.setColor(0x1C86FF);
		int barXStart = (GameCore.instance.width - 140) / 2;
		int barYStart = (GameCore.instance.height - 60) / 2 - 10;
		//draw a bg-bar
		for (int y = 0; y < (60 / 4); y++) {
			for (int x = 0; x < (140 / 7); x++) {
				g.fillRect(barXStart + x * 7, barYStart + y * 4, 5, 2);
			}
		}

		// One bar per 5 volume points: volume 50 gives 10 bars in the first 10 columns.
		int volVal = vol / 5;
		//draw a fg-bar(dynamic)
		if (barHeights == null || barTargets == null) {
			// Bars are appended at height 0 with random targets of 0..59, so they rise in over the
			// next frames.
			for (int i = 0; i < volVal; i++) {
				barHeights = TextUtil.append(barHeights, 0);
				barTargets = TextUtil.append(barTargets, Math.abs(GameCore.random.nextInt()) % 60);
			}
		} else if (volVal >= barHeights.length
				|| volVal >= barTargets.length) {
			if (barTargets != null) {
				// Only the missing bars are appended: with 10 bars and volume 60, volVal becomes
				// 12 - 10 = 2.
				volVal -= barTargets.length;
			}
			for (int i = 0; i < volVal; i++) {
				barHeights = TextUtil.append(barHeights, 0);
				barTargets = TextUtil.append(barTargets, Math.abs(GameCore.random.nextInt()) % 60);
			}
		} else {
			//减少音量条
			if (volVal == 0) {
				barHeights = null;
				barTargets = null;
			} else {
				// Lowering the volume keeps the first volVal bars and their current heights.
				short[] trimmed = new short[volVal];
				System.arraycopy(barHeights, 0, trimmed, 0, volVal);
				barHeights = trimmed;

				trimmed = new short[volVal];
				System.arraycopy(barTargets, 0, trimmed, 0, volVal);
				barTargets = trimmed;
			}
		}

		for (int i = 0; barHeights != null && barTargets != null && i < barHeights.length
				&& i < barTargets.length; i++) {
			// A bar rises 4 pixels or falls 1 pixel per frame. On reaching its target it snaps to
			// it and picks a new target, so the bars keep moving.
			if (barHeights[i] < barTargets[i]) {
				barHeights[i] += 4;
				if (barHeights[i] >= barTargets[i]) {
					barHeights[i] = barTargets[i];
					barTargets[i] = (short) (Math.abs(GameCore.random
							.nextInt()) % 60);
				}
			} else {
				barHeights[i] -= 1;
				if (barHeights[i] <= barTargets[i]) {
					barHeights[i] = barTargets[i];
					barTargets[i] = (short) (Math.abs(GameCore.random
							.nextInt()) % 60);
				}
			}
			// Bars grow upward from 2 pixels above the bottom of the grid area.
			int y = barYStart + 60 - 2;
			int barTop = y - barHeights[i];

			g.setColor(0xFF0200);
			//draw fg-bar here.
			g.fillRect(barXStart + i * 7, barTop, 5, barHeights[i]);
		}
		
		g.setColor(0);
		String volumeString = "音量：" + vol;
		int lineH = TextUtil.lineHeight;
		int y = barYStart + 60 + 10;
		
		g.drawString(volumeString, GameCore.instance.width / 2, y, Graphics.HCENTER | Graphics.TOP);
		
		int strW = TextUtil.font.stringWidth(volumeString);

		if (volumeIcon != null) {
			TextUtil.drawFrame(g, volumeIcon, volumeIcon.getWidth() / 2,
					volumeIcon.getHeight(), 0, GameCore.instance.width / 2 - strW / 2 - 10
							- GameCore.instance.arrowOffset, y + (lineH - volumeIcon.getHeight()) / 2,
					Graphics.RIGHT | Graphics.TOP);

			TextUtil.drawFrame(g, volumeIcon, volumeIcon.getWidth() / 2,
					volumeIcon.getHeight(), 1, GameCore.instance.width / 2 + strW / 2 + 10
							+ GameCore.instance.arrowOffset, y + (lineH - volumeIcon.getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);
		} else {
			// A missing icon is loaded again here, so the arrows show from the next frame.
			volumeIcon = ImageLoader.load("/sys/240menuar01.png",
					0);
		}
	}

	/**
	 * Steps the volume by 10 within 0..100. Reaching 0 turns music off and stops it, and rising
	 * from off turns it back on and starts the start-music track.
	 */
	public static void adjustVolume(int action) {
		if (action == 2) 
		{
			Settings.volume -= 10;
			if (Settings.volume < 0) {
				Settings.volume = 0;
			}
			if (Settings.volume == 0) 
			{
				Settings.musicOn = false;
				Main.instance.stopMusic();
			}
			else 
			{
				if (Main.player != null) {
					Main.player.setVolume(Settings.volume);
				}
			}
		} else if (action == 5) 
		{
			Settings.volume += 10;
			if (Settings.volume > 100) 
			{
				Settings.volume = 100;
			}
			if (Settings.volume > 0) 
			{
				// Going from 0 to 10 starts the track from scratch; otherwise only the player
				// volume changes.
				if(!Settings.musicOn) 
				{
					Settings.musicOn = true;
					Main.instance.playMusic(BattleContext.musicName, -1, Settings.volume);
				}
				else 
				{
					if (Main.player != null) {
						Main.player.setVolume(Settings.volume);
					}
				}
			}
		}
	}
	
	/**
	 * Stops the game thread and clears the canvas screen before handing the URL to the platform,
	 * then ends the app whether or not a URL was given or the request failed.
	 */
	private static void openUrl(String url) 
	{
		Main.instance.stopThread();
		Main.instance.canvas.screen = null;
		try {
			if (url != null) {
				Main.instance.platformRequest(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// destroyApp runs even after a failed request, so this call always ends in an exit
			// attempt.
			Main.instance.destroyApp(true);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}
}
