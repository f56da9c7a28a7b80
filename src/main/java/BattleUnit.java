import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A party member: base stats in stats, equipped pieces equips (one per body slot), the SkillTable
 * entry skillTableId, fire gates fireGates and skills. The seven stat rows (max HP, max MP, then rows 2..6)
 * add the base value, the equipment (gems included), the SkillTable entry and the fire gates.
 * On the map and in the skill preview it is drawn at its feet (posX, posY).
 */
public final class BattleUnit extends BaseSprite
{
	/** Gem attribute names, in stat row order. */
	static String[] statNames = { "生命", "内力", "攻击", "防御", "身法", "命中", "暴击" };
	
	/** stats index of the base value of each stat row. */
	private static final byte[] BASE = { 4, 6, 7, 8, 9, 10, 11 };
	
	/** Display name */
	String name;
	/** Role id 1..9 */
	byte roleId;
	SkillData[] skills;
	/** SkillTable entry id, 0 = none */
	byte skillTableId;
	/** Fire gates unlocked */
	boolean fireGatesOpen;
	/**
	 * [0] level, [1] exp, [2] exp for next level, [3] HP, [4] base max HP, [5] MP, [6] base max
	 * MP, [7..11] base rows 2..6, [33] max of the third gauge, [34] its value.
	 */
	int[] stats = new int[35];
	ItemInfo[] fireGates;
	/** Equipped piece per body slot */
	Equipment[] equips = new Equipment[5];
	/** Body animation (.av) */
	String animPath;
	AnimationPlayer shadowAnim;
	/** Body offset from posX/posY, set by the step player */
	short offsetX, offsetY;
	short leftPosX, leftPosY;
	AnimationPlayer effectSprite;
	short width, height;
	Image image;
	
	private int stat(int row)
	{
		int v = stats[BASE[row]];
		for(int k = 0; k < equips.length; k++)
		{
			if(equips[k] != null)
			{
				v += equips[k].stat(row);
			}
		}
		short t;
		if(skillTableId > 0 && (t = SkillTable.indexOf(skillTableId)) >= 0)
		{
			SkillTable s = SkillTable.entries[t];
			v += row == 0 ? s.maxHp : row == 1 ? s.maxMp : row == 2 ? s.attack
				: row == 3 ? s.defense : row == 4 ? s.agility : row == 5 ? s.accuracy : s.critical;
		}
		for(int k = 0; fireGates != null && k < fireGates.length; k++)
		{
			v += fireGates[k].bonus(row);
		}
		return v;
	}
	
	/** Max HP */
	int maxHp()
	{
		return stat(0);
	}
	
	/** Max MP */
	int maxMp()
	{
		return stat(1);
	}
	
	int attack()
	{
		return stat(2);
	}
	
	int defense()
	{
		return stat(3);
	}
	
	int agility()
	{
		return stat(4);
	}
	
	int accuracy()
	{
		return stat(5);
	}
	
	int critical()
	{
		return stat(6);
	}
	
	/** Max of the third gauge stats[34] */
	int maxGauge()
	{
		return stats[33];
	}
	
	/**
	 * Map pose (0 = idle). The body animation is loaded on first use; without it the portrait
	 * is drawn instead.
	 */
	public void setState(int state)
	{
		if(shadowAnim == null && image == null)
		{
			shadowAnim = new AnimationPlayer();
			if(shadowAnim.load(animPath, "pics", 0))
			{
				short[] box = shadowAnim.getBounds();
				width = box[2];
				height = box[3];
			}
			else
			{
				shadowAnim = null;
				image = ImageLoader.load("/sys/240menuc0" + roleId + ".jpg", 0);
				if(image != null)
				{
					width = (short)image.getWidth();
					height = (short)image.getHeight();
				}
			}
		}
		if(shadowAnim != null)
			shadowAnim.setAnimIndex(state);
		offsetX = 0;
		offsetY = 0;
	}
	
	public void paint(Graphics g)
	{
		if(!visible)
			return;
		if(shadowAnim != null)
		{
			shadowAnim.setPosition(posX + offsetX, posY + offsetY);
			shadowAnim.paint(g);
		}
		else if(image != null)
		{
			g.drawImage(image, posX, posY, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
}
