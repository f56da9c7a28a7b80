/**
 * 精灵基类：绘制原点(posX, posY)与可见标志。AnimationPlayer 与 BattleUnit 继承它。
 */
public abstract class BaseSprite
{
	public short posX, posY;
	public boolean visible = true;

	public void setPosition(int x, int y)
	{
		posX = (short)x;
		posY = (short)y;
	}
}
