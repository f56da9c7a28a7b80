/**
 * 菜单引导 (GameLevel.a_23). i 为真时, 菜单的提示文字换成 a_11, 并用红色显示.
 */
public final class MenuModel
{
	boolean i;

	String a_11;
}
