import javax.microedition.lcdui.Graphics;

/**
 * The framework's text panel: section 2 is shown once the splash ends, section 4 from the main
 * menu's entry labelled with text 0. Each section is a title and a text of the text tables.
 */
public final class MenuPanel {
    /** Section, title text, body text. */
    private static final int[][] SECTIONS = {{2, 1, 2}, {4, 164, 157}};
    private Menu page;
    private boolean shown;

    /** Prepares a section's page; false when the section has no text. */
    public boolean open(int section) {
        for (int i = 0; i < SECTIONS.length; i++) {
            // A section whose body text is empty is not opened; an empty title is allowed.
            if (SECTIONS[i][0] == section && Platform.getText(SECTIONS[i][2]).length() > 0) {
                page = AppHolder.getInstance().createPage();
                page.init(1, 2, 0);
                page.setTitle(Platform.getText(SECTIONS[i][1]), null, 0);
                page.setItem(0, 6, null, null, -1);
                page.setItem(1, 1, Platform.getText(SECTIONS[i][2]), null, -1);
                page.setSize(Platform.getScreenWidth(), Platform.getScreenHeight());
                // Command 1 goes on the left softkey. On this text page it comes back as a
                // command, not as an activation.
                page.setAnchor(1, 0);
                shown = false;
                return true;
            }
        }
        return false;
    }

    /** The main menu entry's label, or null when there is none. */
    public String getContinueLabel() {
        String label = Platform.getText(0);
        return label.length() > 0 ? label : null;
    }

    public void onKey(int key, int type) {
        // open must have succeeded first, since onKey, update and draw use its page.
        page.onKey(key, type);
    }

    /** 0 while the panel is open, else the softkey command it was left with. */
    public int update(int delta) {
        if (!shown) {
            // The page's softkeys are shown once the panel's state has cleared the screen's.
            page.layout();
            shown = true;
        }
        int[] command = page.update(delta);
        // Activations are ignored, and the page stays until open builds a new one.
        return command != null && command[0] == 0 ? command[1] : 0;
    }

    public void draw(Graphics g) {
        page.draw(g, 0, 0);
    }
}
