/*
 * Tests the activation request, the system menu's paid requests and the network error paths, run
 * in name order because they share one test server, the emulator and the game state each test
 * leaves. serve() points the app properties Server-Host and Proxy-Url at a server's port. title()
 * and answer() advance frames until the title or a message appears. watchHttp() replaces the http
 * connector with one that counts open connections or refuses, and allClosed() waits for that count
 * to drop to zero.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;
import org.microemu.util.JadProperties;

import com.sun.net.httpserver.HttpServer;

/**
 * The activation request, the system menu's paid requests and the network paths, against the not-paid stand-in
 * (on a free port: the app properties point at it).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest extends EmuTestBase
{
	/**
	 * Records each request as a string such as "/game - code=1", which the tests search.
	 */
	static GameServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = serve(new GameServer(0));
	}

	/**
	 * Reads the emulator's private JadProperties; values put here are seen by the game's later
	 * requests, as c_networkPaths relies on.
	 */
	static Attributes jad() throws Exception
	{
		return ((JadProperties) field(Common.class, "jad").get(MIDletBridge.getMicroEmulator())).getMainAttributes();
	}

	static GameServer serve(GameServer s) throws Exception
	{
		boot();
		jad().putValue("Server-Host", "127.0.0.1:" + s.port());
		jad().putValue("Proxy-Url", "http://127.0.0.1:" + s.port());
		return s;
	}

	static void title() throws Exception
	{
		// Up to 4000 frames with a 1 ms sleep each, stopping at title state 3.
		for(int i = 0; i < 4000 && core.screen.state != 3; i++)
		{
			tick(1);
			Thread.sleep(1);
		}
	}

	/** Frames until the answer shows; loading is off by then; the message then closes by itself. */
	static String answer() throws Exception
	{
		String m = null;
		// Up to 500 frames of 10 ms, about 5 s, reading GameCore's private message each frame.
		for(int i = 0; i < 500 && m == null; i++)
		{
			tick(1);
			Thread.sleep(10);
			m = (String) field(GameCore.class, "message").get(core);
		}
		assertFalse(main.controller.loading);
		tick(30);
		return m;
	}

	@Test
	public void a_activationStaysRefused() throws Exception
	{
		title();
		press(-6); // 初涉江湖, not activated: state 6 prompt
		assertNotNull(field(GameCore.class, "prompt").get(core));
		press(-6);
		assertTrue(main.controller.loading);
		press(-6); // ignored while loading
		assertTrue(answer().startsWith("未付费"));
		assertFalse(AccessCheck.isAllowed());
		// One code=1 request despite the extra press, plus a report request.
		assertEquals(1, Collections.frequency(server.requests, "/game - code=1"));
		assertTrue(server.requests.contains("/game - report=1"));
		press(-7);
		assertNull(field(GameCore.class, "prompt").get(core));
		assertEquals(3, core.screen.state);
	}

	@Test
	public void b_systemRequests() throws Exception
	{
		main.newGame();
		tick(2);
		int money = BattleContext.money;
		press(-6);
		press(-3); // bar wraps to 系统
		press(-6);
		for(int c = 2; c <= 4; c++) // 超值服务, 礼包奖励, 游戏积分
		{
			press(-6);
			assertTrue(answer().startsWith("未付费"));
			assertTrue(server.requests.contains("/game - code=" + c));
			// DOWN to the next row.
			press(-2);
		}
		assertEquals(money, BattleContext.money);
	}

	/**
	 * Connections opened minus close calls, updated from any thread.
	 */
	static final AtomicInteger unclosed = new AtomicInteger();
	static boolean refuse;

	/** The phone's http connections, counted while open; refuse answers as the phone does when the user says no. */
	static void watchHttp()
	{
		// The original http delegate is kept so the wrapper can open real connections through it.
		final ConnectorDelegate http = ImplFactory.getCGFImplementation("http://127.0.0.1/");
		ImplFactory.registerGCF("http", new ConnectorAdapter() {
			public Connection open(String url, int mode, boolean timeouts) throws java.io.IOException
			{
				// The game shows this as "用户拒绝联网".
				if(refuse)
					throw new SecurityException();
				final Connection c = http.open(url, mode, timeouts);
				unclosed.incrementAndGet();
				// The proxy forwards every HttpConnection call and rethrows the underlying cause,
				// so the game sees the original IOException rather than a reflection wrapper.
				return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpConnection.class}, (p, m, a) -> {
					if(m.getName().equals("close"))
						unclosed.decrementAndGet();
					try
					{
						return m.invoke(c, a);
					}
					catch(InvocationTargetException e)
					{
						throw e.getCause();
					}
				});
			}
		});
	}

	/** Every connection, the report thread's too, is closed within 2 s. */
	static void allClosed() throws Exception
	{
		for(int i = 0; i < 200 && unclosed.get() != 0; i++)
			Thread.sleep(10);
		assertEquals(0, unclosed.get());
	}

	@Test
	public void c_networkPaths() throws Exception
	{
		watchHttp();
		Attributes jad = jad();
		// Port 1 makes the direct connection fail; the request still reaches the test server
		// through Proxy-Url, recorded with the host it asked for.
		jad.putValue("Server-Host", "127.0.0.1:1");
		main.controller.request(4);
		assertTrue(answer().startsWith("未付费"));
		assertTrue(server.requests.contains("/game 127.0.0.1:1 code=4"));
		allClosed(); // the failed direct connection is closed too

		// Now both the direct path and the proxy fail.
		jad.putValue("Proxy-Url", "http://127.0.0.1:1");
		main.controller.request(4);
		assertEquals("联网失败", answer());
		allClosed();

		refuse = true;
		main.controller.request(4);
		assertEquals("用户拒绝联网", answer());
		refuse = false;

		// Held in an array so the handler lambda sees the later change to 200.
		final int[] status = {500};
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/", ex -> {
			// Always a 2-byte body: with 500 the game reports the response code; with 200, two
			// bytes are too few for a full answer.
			ex.sendResponseHeaders(status[0], 2);
			ex.getResponseBody().write(new byte[2]);
			ex.close();
		});
		s.start();
		jad.putValue("Server-Host", "127.0.0.1:" + s.getAddress().getPort());
		main.controller.request(4);
		assertEquals("联网失败 responseCode=500", answer());
		status[0] = 200; // the short alone
		main.controller.request(4);
		assertEquals("联网IO异常", answer());
		s.stop(0);
	}
}
