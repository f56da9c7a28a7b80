/**
 * 菜单引导 (GameLevel.guide). active 为真时, 菜单的提示文字换成 hint, 并用红色显示.
 */
public final class MenuModel
{
	boolean active;

	String hint;
}
