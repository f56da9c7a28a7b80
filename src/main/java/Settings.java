/*
 * Reads JAD attributes into static fields once at startup, and keeps each field's initial value
 * when its attribute is missing. Values are trimmed, flags are true only for the exact string "1",
 * and Volume and Mirror are parsed as integers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 机型与游戏设置。load 从应用属性（.jad）读取，缺省值见各字段；开关属性写 1 或 0。
 */
public final class Settings
{
	static String model = ""; // Model：机型，E2/E398/L7/L6/K1/V8/V600 的软键左右相反
	static boolean touchScreen; // Touch：缺省为本机画布是否有触屏事件
	static int volume = 60; // Volume：音量 0..100
	static boolean musicOn = true; // Music
	static boolean showIntro = true; // Intro：先播开场动画
	static boolean introSkippable; // IntroSkip：没有存档时也可跳过开场
	static boolean settingsMenu = true; // SettingsMenu：菜单里有“游戏设置”
	static boolean clearCache; // ClearCache：加载前后清空图片缓存
	static boolean lowMemory; // LowMemory：离开商店时释放图片
	static int mirrorMode; // Mirror：> 0 时缓存菜单栏的镜像图
	static boolean debugMode; // Debug：画调试框
	static boolean devMode; // DevMode：'*' 键开关调试框

	/** Main 启动时（建画布之前）调用。 */
	static void load(MIDlet m)
	{
		// This anonymous Canvas exists only to ask the device whether it reports pointer events,
		// which gives the default for Touch.
		Canvas probe = new Canvas()
		{
			protected void paint(Graphics g)
			{
			}
		};
		model = get(m, "Model", model);
		touchScreen = getFlag(m, "Touch", probe.hasPointerEvents());
		// The default is turned into a string so that present and missing attributes share one
		// lookup path; a non-numeric value makes parseInt throw.
		volume = Integer.parseInt(get(m, "Volume", "" + volume));
		musicOn = getFlag(m, "Music", musicOn);
		showIntro = getFlag(m, "Intro", showIntro);
		introSkippable = getFlag(m, "IntroSkip", introSkippable);
		settingsMenu = getFlag(m, "SettingsMenu", settingsMenu);
		clearCache = getFlag(m, "ClearCache", clearCache);
		lowMemory = getFlag(m, "LowMemory", lowMemory);
		mirrorMode = Integer.parseInt(get(m, "Mirror", "" + mirrorMode));
		debugMode = getFlag(m, "Debug", debugMode);
		devMode = getFlag(m, "DevMode", devMode);
	}

	private static String get(MIDlet m, String key, String def)
	{
		String v = m.getAppProperty(key);
		return v == null ? def : v.trim();
	}

	private static boolean getFlag(MIDlet m, String key, boolean def)
	{
		// Any value other than "1", such as "true" or "yes", reads as false.
		return get(m, key, def ? "1" : "0").equals("1");
	}
}
