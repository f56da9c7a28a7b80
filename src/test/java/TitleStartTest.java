import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleStartTest extends EmuTestBase
{
	@Test
	public void loadingReachesTitleMenu() throws Exception
	{
		boot();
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
		// the intro (state 2) plays to its end, then the title menu shows
		for(int i = 0; i < 2000 && core.screen.state == 2; i++)
			tick(1);
		assertEquals(3, core.screen.state);
	}
}
