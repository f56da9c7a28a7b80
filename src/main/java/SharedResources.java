import javax.microedition.lcdui.Image;

/**
 * 多处共用的图片。a_6 为加载画面的标志图，由 BattleState 在为 null 时载入。
 */
public final class SharedResources
{
	static Image a_6;
}
