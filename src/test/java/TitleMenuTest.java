/*
 * Drives the title menu in the emulator with simulated key codes and checks its state by reading
 * private fields reflectively. menu() boots with the intro off and portal settings loaded, so each
 * test starts on the title menu at row 0. The tests cover row wrapping, the volume steps in
 * settings, scrolling help and the about text, and the promotion canvas. That canvas turns pages
 * by keys, taps and a timer, and its buttons hand URLs to platformRequest, which are caught
 * through TitleQuitTest's listener.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

public class TitleMenuTest extends EmuTestBase
{
	/**
	 * Looks the field up on the object's runtime class, so private fields can be read too.
	 */
	static Object get(Object o, String name) throws Exception
	{
		return field(o.getClass(), name).get(o);
	}

	static void menu() throws Exception
	{
		boot();
		Settings.showIntro = false;
		PortalConfig.load();
		TitleStartTest.title();
	}

	@Test
	public void rowsWrapAndAnimationFollows() throws Exception
	{
		menu();
		// From row 0 of eight rows, LEFT wraps to 7 and two RIGHTs go to 0 and then 1. The '4' key
		// acts as LEFT: 0, 7, 6.
		int[] keys = {-3, -4, -4, '4', '4', '4'};
		int[] rows = {7, 0, 1, 0, 7, 6};
		for(int i = 0; i < keys.length; i++)
		{
			press(keys[i]);
			assertEquals(rows[i], ((Number) get(core.screen, "selectedIndex")).intValue());
			assertEquals(rows[i], ((AnimationPlayer) get(core.screen, "menuAnim")).getAnimIndex());
		}
	}

	@Test
	public void volumeSteps() throws Exception
	{
		menu();
		// Two RIGHTs reach row 2, the settings row, which confirm opens as state 5.
		press(-4);
		press(-4);
		press(-6);
		assertEquals(5, core.screen.state);
		Settings.volume = 60;
		// Volume moves in steps of 10 and clamps: from 60, the fifth raise is held at 100.
		press(-4);
		assertEquals(70, Settings.volume);
		for(int i = 0; i < 4; i++)
			press('6');
		assertEquals(100, Settings.volume);
		// Ten LEFTs take 100 to 0, and the eleventh has no effect. Reaching 0 turns the music off,
		// and the next raise turns it back on.
		for(int i = 0; i < 11; i++)
			press(-3);
		assertEquals(0, Settings.volume);
		assertFalse(Settings.musicOn);
		press(-4);
		assertEquals(10, Settings.volume);
		assertTrue(Settings.musicOn);
		press(-7);
		assertEquals(3, core.screen.state);
	}

	@Test
	public void helpAndAboutText() throws Exception
	{
		menu();
		for(int i = 0; i < 3; i++)
			press(-4);
		// a shorter screen, so that the help text needs scrolling
		core.sizeChanged(240, 200);
		press(-5);
		assertEquals(4, core.screen.state);
		assertTrue(((String) get(core.screen, "helpText")).startsWith("【选择】"));
		TextBox box = (TextBox) get(core.screen, "textBox");
		press(-2);
		assertEquals(1, get(box, "top"));
		press(-7);
		core.sizeChanged(240, 320);
		assertEquals(3, core.screen.state);
		// The selection survived the help page, so one RIGHT from row 3 reaches row 4.
		press(-4);
		press(-6);
		assertEquals(9, core.screen.state);
		assertSame(PortalConfig.aboutText, get(core.screen, "aboutText"));
		// without the portal text the about section of /data/about.txt shows
		PortalConfig.aboutText = null;
		// A new title screen starts again at row 0, hence four RIGHTs.
		TitleStartTest.title();
		for(int i = 0; i < 4; i++)
			press(-4);
		press(-6);
		assertTrue(((String) get(core.screen, "aboutText")).endsWith("客服：请在游戏内留言"));
	}

	static void tap(PromoCanvas p, String rect) throws Exception
	{
		// The rectangle starts with x and y, so a tap one pixel inside its corner lands in it.
		int[] r = (int[]) get(p, rect);
		p.pointerPressed(r[0] + 1, r[1] + 1);
	}

	static int page(PromoCanvas p) throws Exception
	{
		return ((Byte) get(p, "currentIndex")).intValue();
	}

	@Test
	public void promoPages() throws Exception
	{
		menu();
		JadProperties jad = (JadProperties) field(Common.class, "jad").get(field(Common.class, "instance").get(null));
		jad.getMainAttributes().putValue("Tj2Url", "http://127.0.0.1:18080/tj2");
		TitleQuitTest.listen();
		main.startApp();
		Thread.sleep(300);
		// Two LEFTs from row 0 wrap to row 7 and then to row 6, 精品推荐.
		press(-3);
		press(-3);
		press(-6);
		PromoCanvas p = (PromoCanvas) field(PromoCanvas.class, "instance").get(null);
		Thread.sleep(300);
		assertSame(p, Display.getDisplay(main).getCurrent());
		assertEquals("[踏雪寻梅, 棋局, 渔舟唱晚]", Arrays.toString((String[]) get(p, "names")));
		// Pages wrap across three: LEFT from 0 goes to 2, RIGHT back to 0, and '6' on to 1.
		int[] keys = {-3, -4, '6'};
		int[] pages = {2, 0, 1};
		for(int i = 0; i < keys.length; i++)
		{
			p.keyPressed(keys[i]);
			assertEquals(pages[i], page(p));
		}
		// Confirm on page 1 opens the address set in the JAD attribute Tj2Url.
		p.keyPressed(-6);
		assertEquals("http://127.0.0.1:18080/tj2", TitleQuitTest.opened());
		// 5 s later the next paint turns the page
		Thread.sleep(5100);
		Graphics g = frame.getGraphics();
		p.paint(g);
		assertEquals(2, page(p));
		p.paint(g);
		tap(p, "nextArrowRect");
		assertEquals(0, page(p));
		tap(p, "leftButtonRect");
		assertEquals("http://example.com/tj1", TitleQuitTest.opened());
		tap(p, "prevArrowRect");
		assertEquals(2, page(p));
		tap(p, "rightButtonRect");
		Thread.sleep(300);
		assertSame(core, Display.getDisplay(main).getCurrent());
		// tuijian 0 keeps the page closed
		jad.getMainAttributes().putValue("tuijian", "0");
		// Row 6 is still selected, so this confirm asks for the promotion page again.
		press(-6);
		Thread.sleep(300);
		assertSame(core, Display.getDisplay(main).getCurrent());
	}
}
