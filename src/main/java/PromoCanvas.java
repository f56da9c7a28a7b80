/*
 * Full-screen promotion page. launch() reads a resource listing recommended items into static
 * arrays, shows this canvas in place of the current screen, and starts a thread that repaints
 * about every 30 ms. Each paint draws the soft-key labels, page indicator and arrows, then the
 * current item's image, name and scrolling note. It also advances the arrow blink, the
 * auto-rotation and the scroll state, so animation speed follows the paint rate. paint() records
 * the hit rectangles that pointerPressed() tests, and every touch becomes a key action for
 * handleKey(). The back action restores the saved screen, stops the loop and clears the static
 * state so launch() can run again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** 推荐软件页: 轮播显示推荐项的图片、名称和描述, 可跳转下载. */
public final class PromoCanvas extends Canvas implements Runnable {

    /**
     * Set by the constructor. While it is non-null, launch() returns at once.
     */
    private static PromoCanvas instance;

    private static Thread        thread;
    /**
     * Loop flag for run(). The back action clears it, which ends the paint thread after its
     * current sleep.
     */
    private static boolean       running;
    /**
     * These defaults are replaced by the sizes passed to the launch() call that creates the
     * instance.
     */
    private static int           screenWidth  = 240;
    private static int           screenHeight = 320;
    private static MIDlet        midlet;
    /**
     * The screen that was current when launch() showed this canvas; the back action returns to it.
     */
    private static Displayable   previousDisplayable;

    /** 推荐项名 / 描述 / URL / 图片路径. */
    private static String[] names;
    /**
     * These arrays share indexes with names. paint() checks each one against currentIndex
     * separately, so a shorter list only leaves that part undrawn.
     */
    private static String[] notes;
    private static String[] urls;
    private static String[] imagePaths;

    /**
     * Index of the shown item, shared by all four lists. It is a byte, so wrapping to the end
     * needs a cast.
     */
    private byte  currentIndex;
    private short frameCounter;
    private byte  arrowOffset;
    /**
     * Time of the last manual or automatic switch. paint() advances the item once more than 5000
     * ms have passed since then.
     */
    private static long lastSwitchTime;
    /** 为 true 时左右软键功能互换. */
    private static boolean buttonsSwapped;

    /**
     * Hit rectangles stored as {x, y, width, height}. Each paint() rebuilds them, and
     * pointerPressed() and the debug outline read them. They are null until the first paint and
     * after the back action.
     */
    private int[] leftButtonRect;
    private int[] rightButtonRect;
    private int[] prevArrowRect;
    private int[] nextArrowRect;

    private byte  arrowWidth  = 18;
    private byte  arrowHeight = 12;
    /**
     * scrollOffset is the note's vertical shift in pixels and is only ever 0 or negative.
     * scrollDelay counts paints up to scrollDelayMax before scrolling starts or resets.
     */
    private short scrollOffset;
    private short scrollDelay;
    private short scrollDelayMax = 8;

    public PromoCanvas() {
        // Full-screen mode gives the whole screen to paint(), which draws its own soft-key labels
        // on the bottom line.
        setFullScreenMode(true);
        instance = this;
    }

    /** 约 33fps 绘制线程. */
    public final void run() {
        while (running) {
            // serviceRepaints() waits for paint() to finish, so each loop runs exactly one paint
            // and one animation step instead of queuing frames.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(30L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** 背景黑 + 底部"免费下载/返回"按钮 + 页码 + 图片 + 名称 + 描述滚动. */
    protected final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFF0000);

        // 底部按钮: 默认 左=免费下载(确认) 右=返回; buttonsSwapped 时左右互换
        if (!buttonsSwapped) {
            g.drawString("免费下载", 0, screenHeight - TextUtil.lineHeight,
                    Graphics.LEFT | Graphics.TOP);
            // The rectangle matches the drawn label: it starts at x 0 and is one text line tall on
            // the bottom line.
            leftButtonRect = new int[]{0, screenHeight - TextUtil.lineHeight,
                    TextUtil.font.stringWidth("免费下载"), TextUtil.lineHeight};
            g.setColor(0xFFFFFF);
            // The label is anchored RIGHT at screenWidth, so its rectangle starts at screenWidth
            // minus the label width.
            g.drawString("返回", screenWidth, screenHeight - TextUtil.lineHeight,
                    Graphics.RIGHT | Graphics.TOP);
            rightButtonRect = new int[]{
                    screenWidth - TextUtil.font.stringWidth("返回"),
                    screenHeight - TextUtil.lineHeight,
                    TextUtil.font.stringWidth("返回"), TextUtil.lineHeight};
        } else {
            // The swapped layout puts back on the left and download on the right. pointerPressed()
            // still sends a left tap as confirmKey, and handleKey() swaps it to backKey, so a tap
            // does what its label says.
            g.drawString("返回", 0, screenHeight - TextUtil.lineHeight,
                    Graphics.LEFT | Graphics.TOP);
            leftButtonRect = new int[]{0, screenHeight - TextUtil.lineHeight,
                    TextUtil.font.stringWidth("返回"), TextUtil.lineHeight};
            g.setColor(0xFFFFFF);
            g.drawString("免费下载", screenWidth, screenHeight - TextUtil.lineHeight,
                    Graphics.RIGHT | Graphics.TOP);
            rightButtonRect = new int[]{
                    screenWidth - TextUtil.font.stringWidth("免费下载"),
                    screenHeight - TextUtil.lineHeight,
                    TextUtil.font.stringWidth("免费下载"), TextUtil.lineHeight};
        }

        // 有数据时绘制"页码 / 声明"提示 + 左右切换箭头
        if (names != null) {
            // The page indicator sits one line above the buttons, and the outlined notice sits one
            // line above that.
            int y = screenHeight - 2 * TextUtil.lineHeight;
            String page = (currentIndex + 1) + " / " + names.length;

            // 左箭头（前一条）
            int leftArrowTipX = screenWidth / 2 - TextUtil.font.stringWidth(page) / 2
                    - 8 - arrowWidth;
            int arrowMidY = y + TextUtil.lineHeight / 2;
            g.fillTriangle(leftArrowTipX - arrowOffset, arrowMidY,
                    leftArrowTipX - arrowOffset + arrowWidth, arrowMidY - arrowHeight / 2,
                    leftArrowTipX - arrowOffset + arrowWidth, arrowMidY + arrowHeight / 2);
            // The hit box is the triangle's bounding box at the current offset, so it moves with
            // the blink.
            prevArrowRect = new int[]{leftArrowTipX - arrowOffset,
                    arrowMidY - arrowHeight / 2, arrowWidth, arrowHeight};

            // 右箭头（后一条）
            int rightArrowTipX = screenWidth / 2 + TextUtil.font.stringWidth(page) / 2
                    + 8 + arrowWidth;
            arrowMidY = y + TextUtil.lineHeight / 2;
            g.fillTriangle(rightArrowTipX + arrowOffset, arrowMidY,
                    rightArrowTipX + arrowOffset - arrowWidth, arrowMidY - arrowHeight / 2,
                    rightArrowTipX + arrowOffset - arrowWidth, arrowMidY + arrowHeight / 2);
            nextArrowRect = new int[]{rightArrowTipX + arrowOffset - arrowWidth,
                    arrowMidY - arrowHeight / 2, arrowWidth, arrowHeight};

            g.drawString(page, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            TextUtil.drawOutlinedText(g, "免费下载（不含通信费）",
                    screenWidth / 2, y - TextUtil.lineHeight, 0xF4F736, 0xE16123,
                    Graphics.HCENTER | Graphics.TOP);
        }

        // 应用图片（顶部居中）
        int contentY = 5;
        // Only paths ending in .gf, .png or .jpg, in any letter case, are loaded. Any other path
        // leaves the image out, and the name moves up to y 5.
        if (imagePaths != null && currentIndex < imagePaths.length) {
            String path = imagePaths[currentIndex];
            Image img = null;
            if (path.toLowerCase().endsWith(".gf") || path.toLowerCase().endsWith(".png")
                    || path.toLowerCase().endsWith(".jpg")) {
                img = ImageLoader.load(path, 0);
            }
            if (img != null) {
                g.drawImage(img, screenWidth / 2, contentY, Graphics.HCENTER | Graphics.TOP);
                // Each drawn block moves contentY down by its height plus a 2-pixel gap, so the
                // note box starts below whatever was drawn.
                contentY += img.getHeight() + 2;
            }
        }

        // 应用名称（红色）
        if (names != null && currentIndex < names.length) {
            g.setColor(0xFF0000);
            g.drawString(names[currentIndex], screenWidth / 2, contentY,
                    Graphics.HCENTER | Graphics.TOP);
            contentY += TextUtil.lineHeight + 2;
        }

        // 描述文本（滚动）
        if (notes != null && currentIndex < notes.length) {
            int boxTop = contentY;
            // The box ends three text lines above the bottom, leaving room for the notice, page
            // indicator and buttons, plus a 2-pixel gap. Example: screenHeight 320, contentY 100
            // and lineHeight 16 give 320 - 100 - 48 - 2 = 170.
            int boxH = screenHeight - boxTop - TextUtil.lineHeight * 3 - 2;
            drawScrollText(g, notes[currentIndex], 15, boxTop, screenWidth - 30, boxH,
                    1, 0x529DF5, 0x000000, true);
        }

        // 箭头闪烁节拍: 每 2 帧切换一次偏移
        frameCounter++;
        // frameCounter wraps at 127. arrowOffset flips between 0 and 3 on each even count.
        if (frameCounter >= 127) {
            frameCounter = 0;
        }
        if (frameCounter % 2 == 0) {
            if (arrowOffset == 0) arrowOffset = 3;
            else arrowOffset = 0;
        }

        // 5s 自动轮播
        if (System.currentTimeMillis() - lastSwitchTime > 5000L) {
            // Advancing resets the timer and the note's scroll so the next item starts at its top.
            // Past the last item the index returns to 0.
            currentIndex++;
            if (names != null && currentIndex > names.length - 1) {
                currentIndex = 0;
            }
            lastSwitchTime = System.currentTimeMillis();
            scrollOffset = 0;
            scrollDelay = 0;
        }

        // Debug mode outlines the four hit rectangles in blue.
        if (Settings.debugMode) {
            g.setColor(0x0000FF);
            if (leftButtonRect != null) {
                g.drawRect(leftButtonRect[0], leftButtonRect[1],
                        leftButtonRect[2], leftButtonRect[3]);
            }
            if (rightButtonRect != null) {
                g.drawRect(rightButtonRect[0], rightButtonRect[1],
                        rightButtonRect[2], rightButtonRect[3]);
            }
            if (prevArrowRect != null) {
                g.drawRect(prevArrowRect[0], prevArrowRect[1],
                        prevArrowRect[2], prevArrowRect[3]);
            }
            if (nextArrowRect != null) {
                g.drawRect(nextArrowRect[0], nextArrowRect[1],
                        nextArrowRect[2], nextArrowRect[3]);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        handleKey(KeyMap.toAction(keyCode));
    }

    // 按键处理: 确认键打开当前项 URL, 返回键恢复之前的界面, 2/5 切换上一条/下一条.
    private void handleKey(int action) {
        // In dev mode, action 42 toggles the debug outlines. The action then still passes through
        // the checks below.
        if (Settings.devMode && action == 42) {
            Settings.debugMode = !Settings.debugMode;
        }

        // 左右互换
        if (buttonsSwapped) {
            // Swapping the two actions here keeps key presses consistent with the swapped labels.
            if (action == KeyMap.confirmKey) {
                action = KeyMap.backKey;
            } else if (action == KeyMap.backKey) {
                action = KeyMap.confirmKey;
            }
        }

        if (action == KeyMap.confirmKey) {
            // 确认: 打开当前项 URL (platformRequest)
            if (urls != null && currentIndex < urls.length) {
                String url = urls[currentIndex];
                try {
                    if (url != null && !url.equals("")) {
                        // platformRequest asks the platform to open the URL. Its exceptions, such
                        // as ConnectionNotFoundException, are caught and printed, and the page
                        // stays open.
                        midlet.platformRequest(url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (action == KeyMap.backKey) {
            // 返回: 恢复之前的界面并释放资源
            if (midlet != null && previousDisplayable != null) {
                // The screen is restored before the statics are cleared, because midlet and
                // previousDisplayable are needed here.
                Display.getDisplay(midlet).setCurrent(previousDisplayable);
            }
            // Clearing running, instance and thread lets a later launch() build a fresh page.
            // paint() checks each list for null, so a frame drawn before the loop stops still
            // works.
            running = false;
            instance = null;
            midlet = null;
            previousDisplayable = null;
            names = null;
            notes = null;
            urls = null;
            imagePaths = null;
            nextArrowRect = null;
            prevArrowRect = null;
            rightButtonRect = null;
            leftButtonRect = null;
            thread = null;
        } else if (action == 2) {
            // 上一页
            currentIndex--;
            if (names != null && currentIndex < 0) {
                // The cast is needed because currentIndex is a byte.
                currentIndex = (byte) (names.length - 1);
            }
            lastSwitchTime = System.currentTimeMillis();
            scrollOffset = 0;
            scrollDelay = 0;
        } else if (action == 5) {
            // 下一页
            currentIndex++;
            if (names != null && currentIndex > names.length - 1) {
                currentIndex = 0;
            }
            lastSwitchTime = System.currentTimeMillis();
            scrollOffset = 0;
            scrollDelay = 0;
        }
    }

    public final void pointerPressed(int x, int y) {
        // Rectangles are tested in order: left, right, previous arrow, next arrow. The first hit
        // wins and maps to the action the matching key would give.
        if (leftButtonRect != null && TextUtil.inRect(leftButtonRect[0], leftButtonRect[1],
                leftButtonRect[2], leftButtonRect[3], x, y, 0, 0)) {
            handleKey(KeyMap.confirmKey);
        } else if (rightButtonRect != null && TextUtil.inRect(rightButtonRect[0], rightButtonRect[1],
                rightButtonRect[2], rightButtonRect[3], x, y, 0, 0)) {
            handleKey(KeyMap.backKey);
        } else if (prevArrowRect != null && TextUtil.inRect(prevArrowRect[0], prevArrowRect[1],
                prevArrowRect[2], prevArrowRect[3], x, y, 0, 0)) {
            handleKey(2);
        } else if (nextArrowRect != null && TextUtil.inRect(nextArrowRect[0], nextArrowRect[1],
                nextArrowRect[2], nextArrowRect[3], x, y, 0, 0)) {
            handleKey(5);
        }
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * 推荐页启动.
     * <ol>
     *   <li>已有 instance → 直接 return（只启动一次）</li>
     *   <li>jad 属性 tuijian 为 "0" 时不显示</li>
     *   <li>"/bin/sms.txt" 中 addMenu 为空时不显示</li>
     *   <li>从 path 解析 name/note/url/imgavpath 列表, Tj{n}Url 属性覆盖 URL</li>
     *   <li>setCurrent 并启动绘制线程</li>
     * </ol>
     */
    public static void launch(MIDlet midlet, int screenW, int screenH, String path, boolean flag) {
        // Once an instance exists, further calls do nothing until the back action clears it.
        if (instance != null) {
            return;
        }
        if (instance == null) {
            // The constructor stores itself in instance. The screen sizes are taken only on the
            // call that creates it.
            new PromoCanvas();
            screenWidth = screenW;
            screenHeight = screenH;
        }
        PromoCanvas.midlet = midlet;
        String tuijian = midlet.getAppProperty("tuijian");
        // A tuijian app property of "0" stops the method here, before any content is read.
        if (tuijian != null && tuijian.equals("0")) {
            return;
        }

        // The page is shown only when the addMenu value from /bin/sms.txt is non-empty; otherwise
        // the method ends without showing anything.
        String addMenu = TextUtil.getValue(TextUtil.readResource("/bin/sms.txt"), "addMenu");
        if (addMenu != null && !addMenu.equals("")) {
            String content = TextUtil.readResource(path);
            // Each list is parsed from the same resource text with its own start marker and the
            // shared "end" and "=" arguments. Items are matched across the lists by index.
            names = TextUtil.parseList(content, "name:", "end", "=");
            notes = TextUtil.parseList(content, "note:", "end", "=");
            urls = TextUtil.parseList(content, "url:", "end", "=");
            imagePaths = TextUtil.parseList(content, "imgavpath:", "end", "=");
            if (names != null) {
                for (byte i = 0; i < names.length; i++) {
                    // Properties are 1-based: item 0 reads Tj1Url. Only items with a url entry
                    // take one.
                    String tjUrl = PromoCanvas.midlet.getAppProperty("Tj" + (i + 1) + "Url");
                    // Example: with three names and a Tj2Url property set, urls[1] is replaced. An
                    // empty property keeps the resource's URL.
                    if (tjUrl != null && !tjUrl.equals("") && urls != null && i < urls.length) {
                        urls[i] = tjUrl;
                    }
                }
            }
            // With no names there is nothing to page through, so instance and midlet are cleared
            // and a later launch() may try again.
            if (names == null) {
                instance = null;
                PromoCanvas.midlet = null;
                return;
            }
            // The current screen is saved before switching so the back action can return to it.
            previousDisplayable = Display.getDisplay(midlet).getCurrent();
            Display.getDisplay(midlet).setCurrent(instance);
            // Starting the timer here gives the first item its full 5 seconds, and each launch
            // resets buttonsSwapped to the default layout.
            lastSwitchTime = System.currentTimeMillis();
            buttonsSwapped = false;
            // The paint thread starts only if none is already running.
            if (thread == null && !running) {
                running = true;
                thread = new Thread(instance);
                thread.start();
            }
            return;
        }
    }

    /** 带自动滚动的多行文本绘制: 文本超出区域时停顿后向上滚动, 滚完后停顿再回到顶部. */
    private void drawScrollText(Graphics g, String text, int x, int y, int width,
                                int height, int align, int color, int shadow, boolean ellipsis) {
        byte lineH = (byte) TextUtil.lineHeight;
        // The caller's clip is saved here and restored at the end, so the note's clip does not cut
        // later drawing.
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();
        if (Settings.debugMode) {
            g.setColor(0xFF0000);
            g.drawRect(x, y, width, height);
        }
        g.setClip(x, y, width, height);
        // Text wraps to 4 pixels less than the clip width, which was already set to the full
        // width.
        width -= 4;
        String[] lines = TextUtil.splitLines(text, "|", width);
        short lineTop = 0;
        for (int i = 0; i < lines.length; i++) {
            // 只绘制落在可见区域附近的行
            if (lineTop + scrollOffset > -lineH && lineTop + scrollOffset < height + lineH) {
                // Lines are centred in the narrowed width from a fixed x of 17, which lies 2
                // pixels inside the caller's x of 15.
                short lineX = (short) (17 + (width - TextUtil.font.stringWidth(lines[i])) / 2);
                TextUtil.drawShadowed(g, lines[i], lineX, y + scrollOffset + i * lineH,
                        color, shadow, Graphics.LEFT | Graphics.TOP);
            }
            lineTop += lineH;
        }
        // Scroll cycle: while the text overflows, wait scrollDelayMax paints, then move up 2
        // pixels per paint until the last line's bottom reaches the box edge. Then wait again and
        // jump back to the top. Example: a box 100 high with 6 lines of 20 (120 total) waits 8
        // paints and scrolls for 10 paints to offset -20. It then waits 8 more paints and resets
        // to 0.
        if (scrollOffset + lineH * lines.length > height) {
            if (scrollDelay < scrollDelayMax) {
                scrollDelay++;
            } else {
                scrollOffset -= 2;
                if (scrollOffset + lineH * lines.length <= height) {
                    scrollDelay = 0;
                }
            }
        } else if (scrollDelay < scrollDelayMax) {
            scrollDelay++;
        } else if (scrollOffset < 0) {
            scrollOffset = 0;
            scrollDelay = 0;
        }
        g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }
}
