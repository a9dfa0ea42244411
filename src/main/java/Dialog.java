import javax.microedition.lcdui.Graphics;

/** The text page titled with text 186, opened from the main menu when feature 5 is set. */
public final class Dialog {
    private static Menu page;
    private static boolean shown;

    private Dialog() {
    }

    /**
     * Built on first use, and built anew after each exit.
     */
    private static Menu page() {
        if (page == null) {
            page = AppHolder.getInstance().createPage();
            page.init(1, 2, 0);
            page.setTitle(Platform.getText(186), null, 0);
            page.setItem(0, 6, null, null, -1);
            page.setItem(1, 1, Platform.getText(187), null, -1);
            page.setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
            page.setAnchor(5, 1);
        }
        return page;
    }

    public static void onKey(int key, int type) {
        page().onKey(key, type);
    }

    /** Nonzero once the user leaves the page; the next entry builds it anew. */
    public static int update(int delta) {
        if (!shown) {
            // The page's softkeys are shown once the dialog's state has cleared the screen's.
            page().layout();
            shown = true;
        }
        int[] command = page().update(delta);
        // Only softkey commands (first value 0) close the page; activations of a choice are
        // ignored.
        if (command != null && command[0] == 0) {
            page = null;
            shown = false;
            return command[1];
        }
        return 0;
    }

    public static void draw(Graphics g) {
        page().draw(g, 0, 0);
    }
}
