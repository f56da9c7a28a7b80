import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A party member: base stats in a_6, equipped pieces a_19 (one per body slot), the SkillTable
 * entry a_4, fire gates a_10 and skills. The seven stat rows (max HP, max MP, then rows 2..6)
 * add the base value, the equipment (gems included), the SkillTable entry and the fire gates.
 * On the map and in the skill preview it is drawn at its feet (posX, posY).
 */
public final class BattleUnit extends BaseSprite
{
	/** Gem attribute names, in stat row order. */
	static String[] a_7 = { "生命", "内力", "攻击", "防御", "身法", "命中", "暴击" };
	
	/** a_6 index of the base value of each stat row. */
	private static final byte[] BASE = { 4, 6, 7, 8, 9, 10, 11 };
	
	/** Display name */
	String a;
	/** Role id 1..9 */
	byte roleId;
	SkillData[] skills;
	/** SkillTable entry id, 0 = none */
	byte a_4;
	/** Fire gates unlocked */
	boolean a_5;
	/**
	 * [0] level, [1] exp, [2] exp for next level, [3] HP, [4] base max HP, [5] MP, [6] base max
	 * MP, [7..11] base rows 2..6, [33] max of the third gauge, [34] its value.
	 */
	int[] a_6 = new int[35];
	ItemInfo[] a_10;
	/** Equipped piece per body slot */
	Equipment[] a_19 = new Equipment[5];
	/** Body animation (.av) */
	String b_9;
	AnimationPlayer shadowAnim;
	/** Body offset from posX/posY, set by the step player */
	short n_2, o_3;
	short leftPosX, leftPosY;
	AnimationPlayer effectSprite;
	short width, height;
	Image image;
	
	private int stat(int row)
	{
		int v = a_6[BASE[row]];
		for(int k = 0; k < a_19.length; k++)
		{
			if(a_19[k] != null)
			{
				v += a_19[k].stat(row);
			}
		}
		short t;
		if(a_4 > 0 && (t = SkillTable.d(a_4)) >= 0)
		{
			SkillTable s = SkillTable.a_5[t];
			v += row == 0 ? s.d : row == 1 ? s.e : row == 2 ? s.f
				: row == 3 ? s.g : row == 4 ? s.h : row == 5 ? s.i : s.j;
		}
		for(int k = 0; a_10 != null && k < a_10.length; k++)
		{
			v += a_10[k].bonus(row);
		}
		return v;
	}
	
	/** Max HP */
	int f()
	{
		return stat(0);
	}
	
	/** Max MP */
	int g()
	{
		return stat(1);
	}
	
	int a_4()
	{
		return stat(2);
	}
	
	int d_2()
	{
		return stat(3);
	}
	
	int h()
	{
		return stat(4);
	}
	
	int j()
	{
		return stat(5);
	}
	
	int l_2()
	{
		return stat(6);
	}
	
	/** Max of the third gauge a_6[34] */
	int c_2()
	{
		return a_6[33];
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
			if(shadowAnim.load(b_9, "pics", 0))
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
			shadowAnim.setLayerAnim(state);
		n_2 = 0;
		o_3 = 0;
	}
	
	public void paint(Graphics g)
	{
		if(!visible)
			return;
		if(shadowAnim != null)
		{
			shadowAnim.setPosition(posX + n_2, posY + o_3);
			shadowAnim.paint(g);
		}
		else if(image != null)
		{
			g.drawImage(image, posX, posY, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
}
