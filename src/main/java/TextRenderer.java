/*
 * Keeps one Font, fixed at construction, so measuring and drawing use the same font; drawString
 * sets it on the Graphics before each draw, whatever font earlier drawing left there.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Draws and measures text in one font. */
public final class TextRenderer {
    private final Font font;

    public TextRenderer(Font font) {
        this.font = font;
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }
}
