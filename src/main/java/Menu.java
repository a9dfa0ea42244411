/*
 * Menu lays out, scrolls and draws one page of rows, and turns key events into commands that are
 * read back one frame at a time. init sizes the parallel per-row arrays, which setItem and
 * addOption then fill; measure computes each row's top and height lazily, only after something
 * marked the page dirty. layout moves the selection onto a choice and starts the page's softkey
 * commands. onKey only records movement or one pending command, and update advances the blink
 * timer, repeats a held UP or DOWN and hands the pending command back once. The held key is
 * static, so it is shared by every page.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One page of the menus: a title, then rows of choices (type 0), toggles ({@link #addOption}),
 * wrapped text blocks (type 1) and spacers (type 6), with the softkey commands of the page.
 *
 * <p>UP and DOWN move over the choices (or scroll a page without choices), FIRE, the Select
 * command (0) or a list page's left softkey activates the selected choice: {@link #update(int)} then
 * returns {@code {1, action}}.
 * Any other softkey command comes back as {@code {0, command}}.</p>
 */
public class Menu {
    /**
     * Row types; any other value, including the -1 of a row never set, measures to height 0 and is
     * skipped when drawing.
     */
    private static final int CHOICE = 0;
    private static final int TEXT = 1;
    private static final int SPACER = 6;
    private static final int OPTION = 7;
    /**
     * Side padding in pixels; a message panel (kind 2) uses it twice over.
     */
    private static final int MARGIN = 6;

    /** UP or DOWN key held on a page, repeated after a pause; cleared by {@link #clearFocus()}. */
    private static int heldKey;
    /**
     * Milliseconds the held key has been down; the first repeat comes after 450 ms, and since each
     * repeat takes back only 120 ms, later ones follow every 120 ms.
     */
    private static int heldTime;

    /**
     * Index into the row arrays; it may rest on a non-choice until layout moves it.
     */
    public int selected;
    /** Milliseconds the selection has been shown; the highlight's border blinks with it. */
    public int focus;
    /** Colour of the panel behind the rows, or -1 for none. */
    public int backColor = -1;
    /**
     * When set, moving past the last choice lands on the first, and back.
     */
    public boolean wrapAround = true;
    /**
     * When no further choice lies in the direction moved, the page scrolls one line instead; false
     * also pins maxScroll at 0.
     */
    public boolean scrollable = true;
    /** Centres the page's content vertically in its height. */
    public boolean centered;
    /** Gives every row a line of extra height, for a short list that fills the screen. */
    public boolean listMode;

    private int kind;
    private int style;
    private String title;
    private Image titleImage;
    /**
     * Row types, -1 until setItem, which isChoice rejects.
     */
    private int[] types;
    private String[] texts;
    private Image[][] icons;
    private int[] actions;
    private boolean[] disabled;
    /**
     * Choice texts of each toggle; options holds the index shown.
     */
    private String[][] values;
    private Image[][] valueIcons;
    private int[] options;
    private String[][] lines;
    /**
     * One entry longer than the rows: the last is the bottom of the final row.
     */
    private int[] itemY;
    private int[] itemH;
    private String[] titleLines;
    private int width;
    private int height;
    private int contentHeight;
    private int titleHeight;
    /**
     * Pixels the content is shifted up, kept within 0..maxScroll by move and showSelected.
     */
    private int scroll;
    /**
     * measure does its work only while this is set.
     */
    private boolean dirty = true;
    /**
     * Softkey commands for side 0 (left) and 1; -1 shows none.
     */
    private final int[] anchors = {-1, -1};
    /**
     * The single command update returns next; a later key in the same frame replaces it.
     */
    private int[] pending;

    /** Kind 0 is a list of choices, 1 a text page, 2 a message panel; style 0 aligns rows left, others centre them. */
    public void init(int kind, int itemCount, int style) {
        this.kind = kind;
        this.style = style;
        types = new int[itemCount];
        texts = new String[itemCount];
        icons = new Image[itemCount][];
        actions = new int[itemCount];
        disabled = new boolean[itemCount];
        values = new String[itemCount][];
        valueIcons = new Image[itemCount][];
        options = new int[itemCount];
        lines = new String[itemCount][];
        itemY = new int[itemCount + 1];
        itemH = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            // Unset rows stay -1 so they take no space and cannot be selected.
            types[i] = -1;
        }
        selected = 0;
        scroll = 0;
        // A reused page shows no softkeys until setAnchor is called again.
        anchors[0] = anchors[1] = -1;
        dirty = true;
    }

    public void setTitle(String text, Image image, int style) {
        title = text;
        titleImage = image;
        dirty = true;
    }

    public void setItem(int index, int type, String text, Image[] itemIcons, int action) {
        types[index] = type;
        texts[index] = text;
        icons[index] = itemIcons;
        actions[index] = action;
        dirty = true;
    }

    /** A toggle: activating it steps to the next of {@code choices}; {@code choiceIcons} may replace their texts. */
    public void addOption(int index, String label, Image[] itemIcons, String[] choices, Image[] choiceIcons, int action) {
        // The toggle keeps the option index it had, 0 after init; setOption picks another.
        setItem(index, OPTION, label, itemIcons, action);
        values[index] = choices;
        valueIcons[index] = choiceIcons;
    }

    public void setOption(int index, int value) {
        // The value indexes this row's choice arrays when drawn, so it must lie within them.
        options[index] = value;
    }

    public int getOption(int index) {
        return options[index];
    }

    /** 1 draws the choice disabled; its action still comes back when it is activated. */
    public void setEnabled(int index, int flag) {
        // Any flag other than 1 enables the row.
        disabled[index] = flag == 1;
    }

    public void setSelected(int index) {
        selected = index;
        // Restarting focus begins the highlight's blink afresh.
        focus = 0;
        showSelected();
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        dirty = true;
    }

    public void setAnchor(int cmd, int side) {
        anchors[side] = cmd;
    }

    /** Lays the page out and shows its softkey commands; a selection off the choices moves to the next one. */
    public void layout() {
        dirty = true;
        // For rows TEXT, CHOICE, CHOICE with selected 0 the selection moves forward to 1; for
        // CHOICE, TEXT with selected 1 none lies ahead, so it goes back to 0; with no choice at
        // all both searches give -1 and 0 is kept.
        if (!isChoice(selected)) {
            int next = nextChoice(selected, 1, false);
            selected = next >= 0 ? next : Math.max(nextChoice(selected, -1, false), 0);
        }
        setSelected(selected);
        // The screen is cleared before a transition is started for each side that has a command.
        Platform.clearScreen();
        for (int side = 0; side < 2; side++) {
            if (anchors[side] >= 0) {
                Platform.startTransition(anchors[side], side);
            }
        }
    }

    public int getHeight() {
        measure();
        // With a fixed height the result is capped: content 120 and height 100 give 100; with
        // height 0 the bare content height comes back, without centring.
        return height > 0 ? Math.min(contentHeight + offset(), height) : contentHeight;
    }

    public int getItemY(int index) {
        measure();
        // The index is clamped, so the row count or more gives the bottom of the last row.
        return itemY[Math.min(index, itemY.length - 1)] + offset();
    }

    public static void clearFocus() {
        // Static, so this stops the repeat of whichever page started it.
        heldKey = 0;
    }

    public void onKey(int key, int type) {
        if (type == 0) {
            int code = Platform.getKeyCode(key);
            // Code 50 moves back and 56 forward, and both start the repeat timer from zero; 53
            // activates.
            if (code == 50 || code == 56) {
                heldKey = code;
                heldTime = 0;
                move(code == 50 ? -1 : 1);
            } else if (code == 53) {
                activate();
            }
        } else if (type == 1) {
            // Any release stops the repeat, even of a key that did not start it.
            heldKey = 0;
        } else if (type == 3) {
            // On a list page the left softkey activates the selected choice, whatever its label.
            if ((key == 0 || kind == 0 && key == anchors[0]) && isChoice(selected)) {
                activate();
            } else {
                pending = new int[]{0, key};
            }
        }
    }

    public int[] update(int delta) {
        focus += delta;
        // Repeats are driven by frame time, so they only happen while update is called.
        if (heldKey != 0 && (heldTime += delta) > 450) {
            heldTime -= 120;
            move(heldKey == 50 ? -1 : 1);
        }
        int[] result = pending;
        // Clearing it means each command is reported in exactly one frame.
        pending = null;
        return result;
    }

    private boolean isChoice(int index) {
        return index >= 0 && index < types.length && (types[index] == CHOICE || types[index] == OPTION);
    }

    private int nextChoice(int from, int dir, boolean wrap) {
        int n = types.length;
        // At most n steps, so a wrapped search stops after one full round; with a single choice
        // and wrap it comes back to itself.
        for (int step = 1; step <= n; step++) {
            int i = from + dir * step;
            if (wrap) {
                // Brings any index back into range: with n = 4, from 0 and dir -1, i = -1 becomes
                // 3.
                i = (i % n + n) % n;
            } else if (i < 0 || i >= n) {
                return -1;
            }
            if (isChoice(i)) {
                return i;
            }
        }
        return -1;
    }

    private void move(int dir) {
        measure();
        // With no choice selected the step always falls through to scrolling.
        int next = isChoice(selected) ? nextChoice(selected, dir, wrapAround) : -1;
        if (next >= 0 && next != selected) {
            selected = next;
            focus = 0;
            showSelected();
        } else if (scrollable) {
            // Scrolls by one line of the regular font, clamped to 0..maxScroll.
            scroll = Math.max(0, Math.min(scroll + dir * Platform.getFont(false).getHeight(), maxScroll()));
        }
    }

    private void activate() {
        if (isChoice(selected)) {
            if (types[selected] == OPTION) {
                // A toggle steps to its next choice and wraps: with three choices, 2 goes to 0.
                options[selected] = (options[selected] + 1) % values[selected].length;
            }
            // The action comes back even for a disabled row.
            pending = new int[]{1, actions[selected]};
        }
    }

    private int viewHeight() {
        int h = height > 0 ? height : contentHeight;
        // A page reaching the bottom of the screen leaves the softkey labels' row free.
        if (height >= Platform.getScreenHeight() - 4) {
            h -= Platform.getFont(true).getHeight() + 2;
        }
        return h;
    }

    private int maxScroll() {
        return scrollable ? Math.max(0, contentHeight - viewHeight()) : 0;
    }

    private void showSelected() {
        if (!isChoice(selected)) {
            return;
        }
        measure();
        // No choice lies above the first one, so the page scrolls to the top and shows the title
        // and anything else above it.
        if (nextChoice(selected, -1, false) < 0) {
            // The first choice shows the title above it too.
            scroll = 0;
        } else if (itemY[selected] < scroll) {
            scroll = itemY[selected];
        } else if (itemY[selected] + itemH[selected] > scroll + viewHeight()) {
            // Example: a row at 200 of height 20 with scroll 0 and a view of 192 ends at 220 past
            // 192, so scroll becomes 28.
            scroll = itemY[selected] + itemH[selected] - viewHeight();
        }
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private int offset() {
        // Centring applies only when the content is shorter than the view; otherwise the offset is
        // 0.
        return centered && contentHeight < viewHeight() ? (viewHeight() - contentHeight) / 2 : 0;
    }

    private void measure() {
        if (!dirty) {
            return;
        }
        dirty = false;
        Font font = Platform.getFont(false);
        int lineH = font.getHeight();
        int textW = width - 2 * MARGIN - (kind == 2 ? 2 * MARGIN : 0);
        // A title image replaces the text title, which is then not wrapped.
        titleLines = title != null && titleImage == null ? wrap(title, Platform.getFont(true), textW) : new String[0];
        // An image title takes its height plus 4; a text title takes its lines in the bold font
        // plus 8.
        titleHeight = titleImage != null ? titleImage.getHeight() + 4
                : titleLines.length > 0 ? titleLines.length * Platform.getFont(true).getHeight() + 8 : 0;
        int y = titleHeight + (kind == 2 ? MARGIN : 0);
        for (int i = 0; i < types.length; i++) {
            itemY[i] = y;
            int h = 0;
            Image icon = icons[i] != null ? icons[i][0] : null;
            if (types[i] == SPACER) {
                // A spacer is half a line high.
                h = lineH / 2;
            } else if (types[i] == TEXT) {
                lines[i] = texts[i] != null ? wrap(texts[i], font, textW) : new String[0];
                h = lines[i].length * lineH + (icon != null ? icon.getHeight() + 2 : 0);
                // Non-empty text rows get 4 pixels of padding.
                h += h > 0 ? 4 : 0;
            } else if (types[i] == CHOICE || types[i] == OPTION) {
                // Example: a 14-pixel font and no icon give 20; listMode adds a line, making 34.
                h = Math.max(lineH, icon != null ? icon.getHeight() : 0) + 6 + (listMode ? lineH : 0);
            }
            itemH[i] = h;
            y += h;
        }
        itemY[types.length] = y;
        // A message panel gets its margin below the rows too.
        contentHeight = y + (kind == 2 ? MARGIN : 0);
    }

    /** Splits a text into lines no wider than {@code w}, breaking at spaces and at line breaks. */
    private static String[] wrap(String text, Font font, int w) {
        java.util.Vector out = new java.util.Vector();
        int start = 0;
        // Each paragraph between line breaks is wrapped on its own; an empty text or a trailing
        // break still yields one empty line.
        while (start <= text.length()) {
            int nl = text.indexOf('\n', start);
            String para = text.substring(start, nl < 0 ? text.length() : nl);
            while (font.stringWidth(para) > w) {
                int cut = 0;
                // Keeps the last space whose prefix fits; a space at index 0 is never a break.
                for (int sp = para.indexOf(' '); sp > 0 && font.stringWidth(para.substring(0, sp)) <= w;
                     sp = para.indexOf(' ', sp + 1)) {
                    cut = sp;
                }
                if (cut == 0) {
                    // No word break fits: the word itself is cut.
                    for (cut = 1; cut < para.length() && font.stringWidth(para.substring(0, cut + 1)) <= w; cut++) {
                    }
                }
                out.addElement(para.substring(0, cut).trim());
                // Trimming drops the break's space so the next line does not begin with it.
                para = para.substring(cut).trim();
            }
            out.addElement(para);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        // A black copy one pixel down and right is drawn first as a shadow.
        g.setColor(0x000000);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public void draw(Graphics g, int x, int y) {
        measure();
        int w = width;
        int h = height > 0 ? height : contentHeight;
        // The clip keeps rows and scrolled content inside the page.
        g.setClip(x, y, w, h);
        // Screen y of the content's top after centring and scrolling.
        int top = y + offset() - scroll;
        Font font = Platform.getFont(false);
        Font bold = Platform.getFont(true);
        int lineH = font.getHeight();
        // A message panel gets a filled box and a border as high as its content, within the page.
        if (kind == 2) {
            g.setColor(backColor);
            g.fillRect(x, y, w, Math.min(contentHeight, h));
            g.setColor(0xC0C8FF);
            g.drawRect(x, y, w - 1, Math.min(contentHeight, h) - 1);
        } else if (backColor >= 0 && contentHeight > titleHeight) {
            g.setColor(backColor);
            g.fillRect(x, top + titleHeight, w, contentHeight - titleHeight);
        }
        int center = x + (w >> 1);
        if (titleImage != null) {
            g.drawImage(titleImage, center, top, Graphics.HCENTER | Graphics.TOP);
        } else if (titleLines.length > 0) {
            g.setFont(bold);
            for (int i = 0; i < titleLines.length; i++) {
                drawText(g, titleLines[i], center, top + 4 + i * bold.getHeight(), Graphics.HCENTER | Graphics.TOP, 0xFFE060);
            }
        }
        int pad = kind == 2 ? 2 * MARGIN : MARGIN;
        for (int i = 0; i < types.length; i++) {
            int iy = top + itemY[i];
            // Rows of zero height or wholly outside the page are skipped.
            if (itemH[i] == 0 || iy + itemH[i] < y || iy > y + h) {
                continue;
            }
            Image[] set = icons[i];
            if (types[i] == TEXT) {
                g.setFont(font);
                if (set != null && set[0] != null) {
                    g.drawImage(set[0], center, iy, Graphics.HCENTER | Graphics.TOP);
                    iy += set[0].getHeight() + 2;
                }
                for (int l = 0; l < lines[i].length; l++) {
                    if (style != 0) {
                        drawText(g, lines[i][l], center, iy + l * lineH + 2, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
                    } else {
                        drawText(g, lines[i][l], x + pad, iy + l * lineH + 2, Graphics.LEFT | Graphics.TOP, 0xFFFFFF);
                    }
                }
            } else if (types[i] == CHOICE || types[i] == OPTION) {
                drawChoice(g, i, x, iy, w, font);
            }
        }
        // An up arrow at the top shows content scrolled off above.
        if (scroll > 0) {
            g.setColor(0xFFFFFF);
            g.fillTriangle(x + w - 10, y + 8, x + w - 4, y + 8, x + w - 7, y + 3);
        }
        if (scroll < maxScroll()) {
            // The down arrow sits at the bottom of the view, above any softkey row viewHeight
            // leaves free.
            int by = y + viewHeight();
            g.setColor(0xFFFFFF);
            g.fillTriangle(x + w - 10, by - 8, x + w - 4, by - 8, x + w - 7, by - 3);
        }
        // The clip goes back to the whole screen, not to what it was before.
        g.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
    }

    private void drawChoice(Graphics g, int i, int x, int iy, int w, Font font) {
        int h = itemH[i];
        boolean isSelected = i == selected;
        if (isSelected) {
            g.setColor(0x1E4E9E);
            g.fillRect(x + 2, iy + 1, w - 4, h - 2);
            // The border switches colour every 400 ms of focus.
            g.setColor((focus / 400) % 2 == 0 ? 0xFFFFFF : 0xFFD040);
            g.drawRect(x + 2, iy + 1, w - 5, h - 3);
        }
        Image icon = null;
        if (icons[i] != null) {
            // Icon sets are indexed 0 normal, 1 selected and 2 disabled, so a set must hold each
            // index that is used.
            icon = icons[i][disabled[i] ? 2 : isSelected ? 1 : 0];
        }
        String label = texts[i] != null ? texts[i] : "";
        Image valueIcon = null;
        if (types[i] == OPTION) {
            if (valueIcons[i] != null) {
                valueIcon = valueIcons[i][options[i]];
            } else {
                // Without value icons the choice's text is appended to the label.
                label += ": " + values[i][options[i]];
            }
        }
        int iconW = icon != null ? icon.getWidth() + 4 : 0;
        // The value icon's width and a 4-pixel gap count as part of the text, so centring covers
        // both.
        int textW = font.stringWidth(label) + (valueIcon != null ? valueIcon.getWidth() + 4 : 0);
        // Rows are centred when the style is nonzero or the page is centred; otherwise they sit 10
        // pixels in.
        int left = style != 0 || centered ? x + (w - iconW - textW) / 2 : x + MARGIN + 4;
        int mid = iy + (h >> 1);
        if (icon != null) {
            g.drawImage(icon, left, mid, Graphics.LEFT | Graphics.VCENTER);
        }
        g.setFont(font);
        drawText(g, label, left + iconW, mid - (font.getHeight() >> 1), Graphics.LEFT | Graphics.TOP,
                disabled[i] ? 0xA0A0A0 : 0xFFFFFF);
        if (valueIcon != null) {
            // The value icon ends at the right edge of the text block, 4 pixels after the label.
            g.drawImage(valueIcon, left + iconW + textW - valueIcon.getWidth(), mid, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /** The frame of a two-step transition: a panel with an optional text and a bar at {@code percent}. */
    public void drawPanel(Graphics g, String text, int percent) {
        int w = Platform.getScreenWidth();
        int h = Platform.getScreenHeight();
        drawBackground(g, 0, 0, w, h, 0x005D96, 0x6CBED8, 4);
        int boxW = w * 3 / 4;
        int boxX = (w - boxW) >> 1;
        // The box is 32 pixels high and centred vertically.
        int boxY = (h >> 1) - 16;
        g.setColor(0x102040);
        g.fillRect(boxX, boxY, boxW, 32);
        g.setColor(0xFFFFFF);
        g.drawRect(boxX, boxY, boxW - 1, 31);
        if (text != null) {
            g.setFont(Platform.getFont(false));
            g.drawString(text, w >> 1, boxY + 2, Graphics.HCENTER | Graphics.TOP);
        }
        // Example: a screen 176 wide gives a box of 132, so 50 percent fills (132 - 12) * 50 / 100
        // = 60 pixels.
        g.fillRect(boxX + 6, boxY + 22, (boxW - 12) * percent / 100, 4);
    }

    /** A vertical gradient from {@code topColor} to {@code bottomColor} in bands {@code step} pixels high. */
    public static void drawBackground(Graphics g, int x, int y, int w, int h, int topColor, int bottomColor, int step) {
        for (int band = 0; band < h; band += step) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                // Shifts 0, 8 and 16 take the blue, green and red bytes in turn.
                int from = topColor >> shift & 0xFF;
                int to = bottomColor >> shift & 0xFF;
                // Each channel is interpolated at band / h: from 0x00 to 0xFF with h 100, band 50
                // gives 127.
                color |= (from + (to - from) * band / h) << shift;
            }
            g.setColor(color);
            // The last band is cut short so it stops at h.
            g.fillRect(x, y + band, w, Math.min(step, h - band));
        }
    }
}
