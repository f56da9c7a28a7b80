/*
 * Converts raw key codes into the action codes the game reads. The digit keys 2/4/6/8/5 become
 * directions and fire, and the two soft keys become confirm or back depending on the device model.
 * Any other negative code is passed to the canvas's getGameAction.
 */
import javax.microedition.lcdui.Canvas;

/**
 * 原始键码 → 动作码。方向键和 2/4/6/8/5 为 UP 1、LEFT 2、RIGHT 5、DOWN 6、FIRE 8；
 * 左右软键（-6/-7）为 confirmKey/backKey；其余键原样返回（'0' 48、'*' 42、'#' 35）。
 */
public final class KeyMap
{
	// 软键动作码：不与 1/2/5/6/8、35、42、48-57 及负的原始键码相同，且 < 32 可作 GameCore.keyFlags 的位
	static final int confirmKey = 16;
	static final int backKey = 17;

	static int toAction(int keyCode)
	{
		switch(keyCode)
		{
		case -6:
		case -7:
			// This is an XOR: -6 gives confirmKey and -7 gives backKey, and the mapping flips when
			// swapped() is true.
			return (keyCode == -6) != swapped() ? confirmKey : backKey;
		case Canvas.KEY_NUM2: return Canvas.UP;
		case Canvas.KEY_NUM4: return Canvas.LEFT;
		case Canvas.KEY_NUM6: return Canvas.RIGHT;
		case Canvas.KEY_NUM8: return Canvas.DOWN;
		case Canvas.KEY_NUM5: return Canvas.FIRE;
		}
		// 方向键、中键的原始码因机而异，交给画布换算
		int action = keyCode < 0 ? GameCore.instance.getGameAction(keyCode) : 0;
		return action != 0 ? action : keyCode;
	}

	/** 这几款摩托罗拉右软键确认、左软键返回。 */
	static boolean swapped()
	{
		return " E2 E398 L7 L6 K1 V8 V600 ".indexOf(" " + Settings.model + " ") >= 0;
	}
}
