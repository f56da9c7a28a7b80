/**
 * 帧计时。frameTicks[2] 为上一帧相当于几个逻辑节拍（至少 1），由 GameCore 的主循环每帧写入，
 * 按帧累加的数值乘以它，掉帧时也按时走完；前两项不用。
 */
public final class FrameTiming
{
	static int[] frameTicks = { 0, 0, 1 };
}
