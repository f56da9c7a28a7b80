/*
 * Caches images by path, and shared animation data by a key built from every load parameter. Each
 * entry's group is recorded in a parallel table so clear(int) can drop one group while clear()
 * drops everything. Image load errors are swallowed and give null. Nothing is cached on failure,
 * so a missing file is retried on every call.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 图片与动画的缓存。每项登记一个缓存组(菜单 0、天气 1 ...)，可整体释放或按组释放。
 * 缺失的文件返回 null。
 */
public final class ImageLoader
{
	private static Hashtable cache = new Hashtable();
	private static Hashtable groups = new Hashtable();

	public static Image load(String path, int group)
	{
		Image img = null;
		try
		{
			if((img = (Image)cache.get(path)) == null)
			{
				img = Image.createImage(path);
				put(path, img, group);
			}
		}
		catch(Exception e)
		{
		}
		return img;
	}

	/**
	 * 读入 .av 并准备图片。四个数组都为 null 时结果按参数共享(存入 group 组)。
	 * 文件缺失或格式错误时返回 null。
	 */
	public static AnimationData load(String file, String pack, String[] imgNames,
		String[] animNames, int[] imgPackIndex, int[] scales, int onlySequence,
		boolean mirrored, boolean lazy, int group)
	{
		boolean share = imgNames == null && animNames == null
			&& imgPackIndex == null && scales == null;
		// The leading "\0" keeps animation keys apart from image paths. Including group means the
		// same file loaded in two groups is cached twice.
		String key = "\0" + file + '|' + pack + '|' + mirrored + '|'
			+ onlySequence + '|' + lazy + '|' + group;
		AnimationData d;
		// A call that passes any custom array builds a new AnimationData every time and never
		// caches it.
		if(share && (d = (AnimationData)cache.get(key)) != null)
		{
			return d;
		}
		d = new AnimationData();
		if(!d.loadFile(file))
		{
			return null;
		}
		d.loadFrames(pack, imgNames, animNames, imgPackIndex, scales,
			onlySequence, mirrored, lazy, group);
		if(share)
		{
			put(key, d, group);
		}
		return d;
	}

	private static void put(String key, Object value, int group)
	{
		cache.put(key, value);
		groups.put(key, new Integer(group));
	}

	public static void clear()
	{
		cache.clear();
		groups.clear();
	}

	public static void clear(int group)
	{
		// Matching keys are collected first and removed after the enumeration ends, so the
		// Hashtable is not changed while it is being enumerated.
		Vector keys = new Vector();
		for(Enumeration e = groups.keys(); e.hasMoreElements();)
		{
			Object k = e.nextElement();
			if(((Integer)groups.get(k)).intValue() == group)
			{
				keys.addElement(k);
			}
		}
		for(int i = 0; i < keys.size(); i++)
		{
			cache.remove(keys.elementAt(i));
			groups.remove(keys.elementAt(i));
		}
	}
}
