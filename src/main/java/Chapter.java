import javax.microedition.lcdui.Image;

/**
 * A quest (a = 1 main, 2 side) or fame entry (a = 3..5) of BattleContext.a_19, made from a row
 * of /data/task.txt: id, category, initial state, title, description. State b: 0 not received,
 * 1 in progress, 2 done. Only id, category and state are saved.
 */
public final class Chapter
{
	/** Opening finished; the fame screen stays closed until then. */
	static boolean a_9;
	/** Cached image, released by GameMenu.releaseImages */
	static Image a_12;
	
	private static String[][] table;
	
	byte a;
	byte b;
	short a_2;
	private String title;
	private String text;
	
	Chapter(String[] row)
	{
		a_2 = Short.parseShort(row[0]);
		a = Byte.parseByte(row[1]);
		b = Byte.parseByte(row[2]);
		title = row[3];
		text = row[4];
	}
	
	/** Rows of /data/task.txt */
	static String[][] rows()
	{
		if(table == null)
			table = TextUtil.parseSection(TextUtil.readResource("/data/task.txt"), "task:", "end", null, "\t");
		return table;
	}
	
	/** Done test (callers pass false). */
	boolean a(boolean finish)
	{
		return b == 2;
	}
	
	String a_13()
	{
		return title;
	}
	
	void a(TextBox box)
	{
		box.setText(text, "|", 0);
		box.layout();
	}
	
	static Chapter[] a(Chapter[] list, Chapter c)
	{
		if(list == null)
			return new Chapter[] { c };
		Chapter[] r = new Chapter[list.length + 1];
		System.arraycopy(list, 0, r, 0, list.length);
		r[list.length] = c;
		return r;
	}
}
