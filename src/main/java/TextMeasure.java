/**
 * Measures wrapped text in lines, which the screens multiply by their line height.
 */
public final class TextMeasure {
	
	//-------------------------------------------------------------------------
	public static int lineCount(String text) {
		int lines = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n' || text.charAt(i) == '~') lines++;
		}
		return lines;
	}
}
