/**
 * 计费联网: 发出请求 (1 激活, 2 银两, 3 礼包奖励, 4 游戏积分), 记录结果, 由游戏循环显示并生效.
 * 服务器地址来自应用属性 Server-Host, Server-Path, Proxy-Url.
 */
final class MainController
{

	public boolean loading; // 联网中

	int requestCode; // 最近一次请求, 上报用

	private String resultMessage; // 未显示的结果
	private int resultCode;
	private int resultType;

	/** 服务器 host[:port], 代理模式放在 X-Online-Host */
	static String getHost()
	{
		return Main.instance.getAppProperty("Server-Host");
	}

	/** 直连地址 */
	static String getUrl()
	{
		return "http://" + getHost() + Main.instance.getAppProperty("Server-Path");
	}

	/** 经代理的地址 */
	static String getProxyUrl()
	{
		return Main.instance.getAppProperty("Proxy-Url") + Main.instance.getAppProperty("Server-Path");
	}

	/** 发出请求; 请求进行中时不再发 */
	void request(int code)
	{
		if (loading)
			return;
		requestCode = code;
		NetworkTask task = new NetworkTask(this);
		task.payload = ("code=" + code).getBytes();
		task.requestCode = code;
		task.callback = this;
		loading = true;
		task.startRequest();
	}

	/** 网络线程回调: 只记录结果 */
	synchronized void showResult(int code, int type, String message)
	{
		resultCode = code;
		resultType = type;
		resultMessage = message;
	}

	/** 游戏循环每帧调用: 显示结果, 付费成功时生效 */
	void update()
	{
		String message;
		int code;
		synchronized (this)
		{
			message = resultMessage;
			if (message == null)
				return;
			resultMessage = null;
			code = resultType == 0 ? resultCode : 0; // 只有成功才生效
		}
		if (code == 1)
		{
			AccessCheck.activate();
			GameCore.instance.prompt = null; // 不再重复购买
		}
		else if (code == 2)
			BattleContext.addMoney(amount(message));
		GameCore.instance.showMessage(message, true);
	}

	/** 银两数目: 消息里的第一个数字 (如 "获得银两5000") */
	private static int amount(String message)
	{
		int n = 0;
		for (int i = 0; i < message.length(); i++)
		{
			char c = message.charAt(i);
			if (c >= '0' && c <= '9')
				n = n * 10 + c - '0';
			else if (n > 0)
				break;
		}
		return n;
	}
}
