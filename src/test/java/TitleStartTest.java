import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TitleStartTest extends EmuTestBase
{
	@Test
	public void loadingReachesTitleMenu() throws Exception
	{
		boot();
		main.returnToTitle();
		assertEquals(0, core.screen.state);
		tick(1);
		assertEquals(1, core.screen.state);
		BattleState loading = (BattleState) field(MenuScreen.class, "loadingScreen").get(core.screen);
		// resources load on their own thread while frames keep painting the progress
		for(int i = 0; i < 500 && core.screen.state == 1; i++)
		{
			tick(1);
			Thread.sleep(10);
		}
		assertEquals(100, loading.progress);
		// story.txt names the title music
		assertEquals("/music/title.mid", BattleContext.musicName);
		// the intro (state 2) plays to its end, then the title menu shows
		assertEquals(2, core.screen.state);
		for(int i = 0; i < 2000 && core.screen.state == 2; i++)
			tick(1);
		assertEquals(3, core.screen.state);
		// without Settings.showIntro the menu follows the loading directly
		Settings.showIntro = false;
		assertEquals(3, title());
	}

	/** A new title screen (Main.returnToTitle) loaded; returns the state after loading. */
	static int title() throws Exception
	{
		main.returnToTitle();
		while(core.screen.state < 2)
		{
			tick(1);
			Thread.sleep(10);
		}
		return core.screen.state;
	}

	static boolean hasStore()
	{
		String[] s = RecordStore.listRecordStores();
		return s != null && Arrays.asList(s).contains(BattleContext.recordStoreName);
	}

	@Test
	public void introSkipNeedsStoreOrSetting() throws Exception
	{
		boot();
		Settings.showIntro = true;
		if(hasStore())
			RecordStore.deleteRecordStore(BattleContext.recordStoreName);
		assertEquals(2, title());
		press(-5);
		press(-6);
		assertEquals(2, core.screen.state);
		for(int i = 0; i < 2000 && core.screen.state == 2; i++)
			tick(1);
		assertEquals(3, core.screen.state);
		// the intro's end created the save store; now FIRE skips
		assertTrue(hasStore());
		assertEquals(2, title());
		press(-5);
		assertEquals(3, core.screen.state);
		// no store, but Settings.introSkippable: confirm skips
		RecordStore.deleteRecordStore(BattleContext.recordStoreName);
		Settings.introSkippable = true;
		assertEquals(2, title());
		press(-6);
		assertEquals(3, core.screen.state);
	}
}
