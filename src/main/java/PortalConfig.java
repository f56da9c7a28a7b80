/**
 * /bin/sms.txt 中的门户设置：addMenu 标题菜单外链项名，addUrl 其网址，about 替换“关于我们”的文字。
 * 没有该项时为 null。
 */
public final class PortalConfig
{
	static String linkLabel;
	static String linkUrl;
	static String aboutText;

	/** Main 启动时调用。 */
	static void load()
	{
		String txt = TextUtil.readResource("/bin/sms.txt");
		linkLabel = TextUtil.getValue(txt, "addMenu");
		linkUrl = TextUtil.getValue(txt, "addUrl");
		aboutText = TextUtil.getValue(txt, "about");
	}
}
