import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Quitting calls notifyDestroyed, which in MicroEmulator only sets the MIDlet's destroyed flag and
 * starts its launcher (the JVM stays); platformRequest logs the URL through Message.
 */
public class TitleQuitTest extends EmuTestBase
{
	static String url;

	static void listen()
	{
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable e)
			{
				url = text.substring(text.indexOf("http"));
			}
		});
	}

	/** The URL handed to platformRequest since the last call (it arrives on another thread), or null. */
	static String opened() throws Exception
	{
		for(int i = 0; i < 100 && url == null; i++)
			Thread.sleep(10);
		String u = url;
		url = null;
		return u;
	}

	/** Whether the MIDlet was destroyed since the last call. */
	static boolean quit() throws Exception
	{
		Field f = field(MIDlet.class, "destroyed");
		boolean d = f.getBoolean(main);
		f.setBoolean(main, false);
		return d;
	}

	static String rows() throws Exception
	{
		return Arrays.toString((String[]) TitleMenuTest.get(core.screen, "menuItems"));
	}

	static void choose(int rights) throws Exception
	{
		while(rights-- > 0)
			press(-4);
		press(-6);
	}

	@Test
	public void linkRowOpensUrlAndQuits() throws Exception
	{
		TitleMenuTest.menu();
		listen();
		assertEquals("[初涉江湖, 再续情缘, 游戏设置, 游戏帮助, 关于我们, 更多游戏, 精品推荐, 归隐山林]", rows());
		choose(5);
		assertEquals("http://example.com/more", opened());
		assertTrue(quit());
		PortalConfig.linkLabel = "QQ游戏中心";
		TitleStartTest.title();
		choose(5);
		assertEquals("http://127.0.0.1:18080/qq", opened());
		assertTrue(quit());
		PortalConfig.linkLabel = null;
		TitleStartTest.title();
		assertEquals("[初涉江湖, 再续情缘, 游戏设置, 游戏帮助, 关于我们, 归隐山林]", rows());
	}

	@Test
	public void exitPage() throws Exception
	{
		TitleMenuTest.menu();
		listen();
		press(-3);
		press(-6);
		assertEquals(13, core.screen.state);
		assertFalse(quit());
		press(-7);
		assertTrue(quit());
		assertNull(opened());
		// confirm downloads, then quits
		TitleStartTest.title();
		press(-3);
		press(-6);
		press(-6);
		assertEquals("http://example.com/more", opened());
		assertTrue(quit());
		// without a download address 归隐山林 quits at once
		PortalConfig.linkUrl = null;
		TitleStartTest.title();
		press(-3);
		press(-6);
		assertTrue(quit());
		assertEquals(3, core.screen.state);
	}
}
