/**
 * 游戏场景资源的释放：回到标题菜单时调用，腾出内存。
 */
public final class ResourcePool
{
	/** 清掉场景组（1）的图片与动画缓存。 */
	static void release()
	{
		ImageLoader.clear(1);
		// Requests collection right after dropping the cached references, so the freed image
		// memory can be reclaimed.
		System.gc();
	}
}
