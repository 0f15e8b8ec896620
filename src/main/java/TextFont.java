import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screens' text on an lcdui Font: wrapping to a width and drawing lines a fixed step apart
 * (13 px on 128x160, 12 px on 240x320). '\n' and '~' break lines.
 */
public final class TextFont {
	
	private final Font font;
	private final int lineStep;
	
	//-------------------------------------------------------------------------
	public TextFont(int style, int lineStep) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
		this.lineStep = lineStep;
	}
	
	//-------------------------------------------------------------------------
	public int width(String text) {
		return font.stringWidth(text);
	}
	
	//-------------------------------------------------------------------------
	public String wrap(String text, int width, boolean anywhere) {
		// Lines break at the last space that fits, or at any character when anywhere is set or a
		// word is wider than the line.
		StringBuffer out = new StringBuffer();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '~') {
				out.append(line.toString()).append('\n');
				line.setLength(0);
				continue;
			}
			line.append(c);
			if (line.length() > 1 && font.stringWidth(line.toString()) > width) {
				int cut = anywhere ? -1 : line.toString().lastIndexOf(' ');
				if (cut > 0) {
					out.append(line.toString().substring(0, cut)).append('\n');
					line.delete(0, cut + 1);
				} else {
					out.append(line.toString().substring(0, line.length() - 1)).append('\n');
					line.delete(0, line.length() - 1);
				}
			}
		}
		return out.append(line.toString()).toString();
	}
	
	//-------------------------------------------------------------------------
	public void drawText(Graphics g, String text, int x, int y, boolean unused) {
		drawLines(g, text, x, y, 0, unused);
	}
	
	//-------------------------------------------------------------------------
	public void drawTextAt(Graphics g, String text, int x, int y, int anchor, boolean unused) {
		drawLines(g, text, x, y, anchor, unused);
	}
	
	//-------------------------------------------------------------------------
	public void drawLines(Graphics g, String text, int x, int y, int anchor, boolean unused) {
		// Anchor 0 puts each line's left edge on x, and 1 centres it on x.
		g.setFont(font);
		g.setColor(0xffffff);
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n' || text.charAt(i) == '~') {
				g.drawString(text.substring(start, i), x, y, Graphics.TOP | (anchor == 1 ? Graphics.HCENTER : Graphics.LEFT));
				y += lineStep;
				start = i + 1;
			}
		}
	}
}
