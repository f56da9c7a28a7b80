import javax.microedition.lcdui.Image;

/**
 * BattleInfo 的一行：装备(可为 null，表示卸下)、道具、技能表条目或带图标的文字。
 */
final class ListRow
{
	byte kind;          // 0 装备 1 道具 2 技能表 3 文字
	Equipment equip;
	Item item;
	SkillTable entry;
	String text;
	Image icon;
	int iconW, iconH, iconFrame;
	int outline, colour;
}
