import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Result type 0 from a stand-in that this test makes paid; own JVM, so the activation record (memory RMS) ends with it. */
public class BillingPaidTest extends EmuTestBase
{
	/** Silver granted by the paid code-2 answer; its message names it. */
	static final int SILVER = 5000;

	static final String[] PAID = {"", "激活成功", "获得银两" + SILVER, "礼包已领取", "积分已记录"};

	@Test
	public void paidAnswersApply() throws Exception
	{
		BillingTest.serve(new GameServer(0)
		{
			protected void answer(int code, DataOutputStream d) throws IOException
			{
				d.writeByte(1);
				d.writeUTF(PAID[code]);
			}
		});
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
		assertEquals("获得银两" + SILVER, BillingTest.answer());
		assertEquals(SILVER, BattleContext.money);
	}
}
