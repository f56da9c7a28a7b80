import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/** The rules behind the title screens: key mapping, text parsing and wrapping, list and text scrolling. */
public class TitleRulesTest extends EmuTestBase
{
	@Test
	public void keyMapping() throws Exception
	{
		boot();
		int[] raw = {-1, -2, -3, -4, -5, '2', '8', '4', '6', '5', -6, -7, '0', '*', '#'};
		int[] act = {1, 6, 2, 5, 8, 1, 6, 2, 5, 8, 16, 17, 48, 42, 35};
		for(int i = 0; i < raw.length; i++)
			assertEquals(act[i], KeyMap.toAction(raw[i]));
		// these models confirm with the right soft key; a model name that only starts the same does not
		Settings.model = "E398";
		assertEquals(KeyMap.backKey, KeyMap.toAction(-6));
		assertEquals(KeyMap.confirmKey, KeyMap.toAction(-7));
		Settings.model = "E3";
		assertEquals(KeyMap.confirmKey, KeyMap.toAction(-6));
	}

	@Test
	public void textParsing() throws Exception
	{
		boot();
		assertNull(TextUtil.readResource("/data/none.txt"));
		String txt = TextUtil.readResource("/bin/sms.txt");
		assertEquals("http://example.com/more", TextUtil.getValue(txt, "addUrl"));
		// only "key=" or "key:" at a line start counts; values are trimmed (CR LF)
		String t = "xa=1\r\nab=2\r\na: 3 \r\n";
		assertEquals("3", TextUtil.getValue(t, "a"));
		assertNull(TextUtil.getValue(t, "b"));
		t = "rows:\r\n1,x\r\n\r\n2,y,z\r\n3,w\r\nend";
		assertEquals("[[2, y, z], [3, w]]", Arrays.deepToString(TextUtil.parseSection(t, "rows:", "end", new String[] {"2", "3"}, ",")));
		assertEquals(3, TextUtil.parseSection(t, "rows:", "end", null, ",").length);
		assertNull(TextUtil.parseSection(t, "cols:", "end", null, ","));
		// breaks at the separator and at LF (CR dropped), wraps by width, and the cache keys on the width
		int w = TextUtil.charWidth;
		assertEquals("[一二, 三, , 四五, 六]", Arrays.toString(TextUtil.splitLines("一二三||四五六", "|", 2 * w)));
		assertEquals("[一二三, , 四五六]", Arrays.toString(TextUtil.splitLines("一二三||四五六", "|", 3 * w)));
		assertEquals("[一, 二]", Arrays.toString(TextUtil.splitLines("一\r\n二", "|", 3 * w)));
	}

	@Test
	public void listAndTextScrolling() throws Exception
	{
		boot();
		// 5 rows in a grid of 3 columns
		BattleInfo list = new BattleInfo();
		for(int i = 0; i < 5; i++)
			list.add("" + i, null, 0, 0, 0, 0, 0, 0);
		list.setBounds(0, 0, 30, 40);
		list.setCellSize(10, 20);
		list.selectedIndex = 0;
		int[] keys = {1, 2, 5, 6, 6, 5, 6, 1};
		int[] wrap = {4, 3, 4, 0, 3, 4, 0, 4};
		int[] stop = {0, 0, 1, 4, 4, 4, 4, 1};
		for(int i = 0; i < keys.length; i++)
		{
			list.handleKey(keys[i], true);
			assertEquals(wrap[i], list.selectedIndex);
		}
		list.selectedIndex = 0;
		for(int i = 0; i < keys.length; i++)
		{
			list.handleKey(keys[i], false);
			assertEquals(stop[i], list.selectedIndex);
		}
		// 10 lines, 4 shown: UP/DOWN by a line, LEFT/RIGHT by a page, within 0..6
		TextBox box = new TextBox();
		box.setSize(100, 4 * TextUtil.lineHeight);
		box.setText("0|1|2|3|4|5|6|7|8|9", "|", 0);
		box.layout();
		keys = new int[] {1, 6, 5, 5, 6, 2, 1};
		int[] top = {0, 1, 5, 6, 6, 2, 1};
		for(int i = 0; i < keys.length; i++)
		{
			box.handleKey(keys[i]);
			assertEquals(top[i], field(TextBox.class, "top").get(box));
		}
	}
}
