/*
 * A static holder for one image referenced across classes; setting it to null lets the image be
 * collected.
 */
import javax.microedition.lcdui.Image;

/**
 * 多处共用的图片，释放时置 null。
 */
public final class SharedResources
{
	static Image a_6;
}
