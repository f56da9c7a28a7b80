/*
 * A background Runnable that POSTs the form body "report=<code>". The body is built from the
 * owner's requestCode at construction, so later requests do not change it. run tries the direct
 * URL first and uses the proxy URL with X-Online-Host only when the first post throws.
 */
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 上报线程: 把本次请求编号报给服务器 (先直连, 失败走代理), 不看回应, 忽略一切异常.
 */
final class ReportTask implements Runnable
{

	private byte[] report;

	ReportTask(MainController owner)
	{
		report = ("report=" + owner.requestCode).getBytes();
	}

	public void run()
	{
		if (!post(false))
			post(true);
	}

	/** 发送一次 POST, 服务器收到并回应返回 true */
	private boolean post(boolean useProxy)
	{
		HttpConnection c = null;
		try
		{
			c = (HttpConnection) Connector.open(useProxy ? MainController.getProxyUrl() : MainController.getUrl(),
					Connector.READ_WRITE, true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Connection", "close");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (useProxy)
				c.setRequestProperty("X-Online-Host", MainController.getHost());
			OutputStream os = c.openOutputStream();
			os.write(report);
			os.close();
			// Reading the response code forces the request to be sent; the value itself is
			// ignored.
			c.getResponseCode();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				c.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
