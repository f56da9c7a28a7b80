import static org.junit.Assert.*;

import org.junit.Test;

/** Result type 0 from a paid stand-in; own JVM, so the activation record (memory RMS) ends with it. */
public class BillingPaidTest extends EmuTestBase
{
	@Test
	public void paidAnswersApply() throws Exception
	{
		BillingTest.serve(true);
		BillingTest.title();
		assertFalse(AccessCheck.isAllowed());
		press(-6);
		press(-6);
		assertEquals("激活成功", BillingTest.answer());
		assertTrue(AccessCheck.isAllowed());
		press(-7);

		main.newGame();
		tick(2);
		BattleContext.money = 0;
		press('5'); // shop counter
		press(-6);
		press(-6); // too little silver: the purchase dialog
		press(-6);
		assertEquals("获得银两" + GameServer.SILVER, BillingTest.answer());
		assertEquals(GameServer.SILVER, BattleContext.money);
	}
}
