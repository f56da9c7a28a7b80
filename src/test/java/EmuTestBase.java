import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * Boots MicroEmulator's headless 240x320 device once per JVM (memory RMS, game.jad as app properties)
 * and creates Main in a MIDlet context the way the emulator does. Then it does what Main.startApp
 * does except starting the game thread: tests drive the loop themselves with tick(), which runs
 * GameCore.tick() and paints one frame into an off-screen image, as the game thread would.
 * Keys go in as raw codes through GameCore.keyPressed/keyReleased.
 */
public abstract class EmuTestBase
{
	protected static Main main;
	protected static GameCore core;
	protected static Image frame;

	protected static void boot() throws Exception
	{
		if(main != null)
			return;
		System.setProperty("java.awt.headless", "true");
		Common emu = (Common) field(Headless.class, "emulator").get(new Headless());
		emu.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory",
				"--resizableDevice", "240", "320")), null, J2SEDevice.class);
		((JadProperties) field(Common.class, "jad").get(emu)).read(new FileInputStream("game.jad"));
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
		main = new Main();
		Settings.load(main);
		PortalConfig.load();
		main.canvas = core = new GameCore();
		frame = Image.createImage(core.width, core.height);
	}

	static Field field(Class c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** n game-loop frames: logic tick, then paint. */
	protected static void tick(int n)
	{
		for(int i = 0; i < n; i++)
		{
			core.tick();
			core.paint(frame.getGraphics());
		}
	}

	/** A raw key press and release, then one frame. */
	protected static void press(int keyCode)
	{
		core.keyPressed(keyCode);
		core.keyReleased(keyCode);
		tick(1);
	}
}
