import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text. No font file ships, so the phone's own fonts are used:
 * font 0 bold, font 1 plain, font 2 the larger title font. Glyphs advance one
 * pixel more than the font's width, for the outline.
 */
public final class TextRenderer {
	public static Graphics graphics;

	public static int fontState = 1;

	public static String fontPath;

	private static final Font[] fonts = { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };

	public static boolean needsFont() {
		return false;
	}

	public static void loadFont(DataInputStream stream) {
	}

	// Anchors: 1 centre, 8 right, else left; 32 bottom, else top of the line
	public static void drawString(int font, String text, int x, int y, int style, int anchor) {
		if (graphics == null || text == null)
			return;
		Font f = fonts[font];
		if ((anchor & 1) != 0)
			x -= f.stringWidth(text) / 2;
		else if ((anchor & 8) != 0)
			x -= f.stringWidth(text);
		if ((anchor & 32) != 0)
			y -= f.getHeight();
		graphics.setFont(f);
		graphics.setColor(0x2A1A0A);
		graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(style == 1 ? 0xFFD800 : 0xFFFFFF);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static int stringWidth(int font, String text) {
		return text == null ? 0 : fonts[font].stringWidth(text) + text.length();
	}

	public static int charWidth(int font, char c) {
		return fonts[font].charWidth(c) + 1;
	}

	public static int lineHeight(int font) {
		return fonts[font].getHeight();
	}
}
