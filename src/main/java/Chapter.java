import javax.microedition.lcdui.Image;

/**
 * A quest (category 1 main, 2 side) or fame entry (category 3..5) of BattleContext.missions, made
 * from a row of /data/task.txt: id, category, initial state, title, description. State: 0 not received,
 * 1 in progress, 2 done. Only id, category and state are saved.
 */
public final class Chapter
{
	/** Opening finished; the fame screen stays closed until then. */
	static boolean openingDone;
	/** Cached image, released by GameMenu.releaseImages */
	static Image a_12;
	
	private static String[][] table;
	
	byte category;
	byte state;
	short id;
	private String title;
	private String text;
	
	Chapter(String[] row)
	{
		id = Short.parseShort(row[0]);
		category = Byte.parseByte(row[1]);
		state = Byte.parseByte(row[2]);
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
	boolean isDone(boolean finish)
	{
		return state == 2;
	}
	
	String getTitle()
	{
		return title;
	}
	
	void describe(TextBox box)
	{
		box.setText(text, "|", 0);
		box.layout();
	}
	
	static Chapter[] append(Chapter[] list, Chapter c)
	{
		if(list == null)
			return new Chapter[] { c };
		Chapter[] r = new Chapter[list.length + 1];
		System.arraycopy(list, 0, r, 0, list.length);
		r[list.length] = c;
		return r;
	}
}
