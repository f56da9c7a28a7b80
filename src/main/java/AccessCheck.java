/*
 * Keeps a one-record activation flag in a record store. isAllowed reports whether any record
 * exists, and activate creates the store and writes a single byte only when it is empty.
 */
import javax.microedition.rms.RecordStore;

/**
 * 激活检查. 只有服务器的付费应答 (MainController.update) 才会写入激活记录.
 */
public final class AccessCheck
{
	private static final String STORE = "activation";

	static boolean isAllowed()
	{
		try
		{
			// Opening with create=false throws when the store does not exist, and the catch turns
			// that into "not activated".
			RecordStore rs = RecordStore.openRecordStore(STORE, false);
			boolean found = rs.getNumRecords() > 0;
			rs.closeRecordStore();
			return found;
		}
		catch(Exception e)
		{
			// 没有记录库 = 未激活
			return false;
		}
	}

	static void activate()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if(rs.getNumRecords() == 0)
			{
				rs.addRecord(new byte[] { 1 }, 0, 1);
			}
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
