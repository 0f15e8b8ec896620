import javax.microedition.lcdui.Canvas;

/**
 * Key codes as the screens name moves, by what they do: LEFT and RIGHT step one row, text line or
 * option button (the up and down keys), UP and DOWN step a page or an item (the left and right
 * keys, "4" and "6").
 */
public final class KeyCodes {
	
	public static final int LEFT = Canvas.UP;
	public static final int RIGHT = Canvas.DOWN;
	public static final int UP = Canvas.LEFT;
	public static final int DOWN = Canvas.RIGHT;
	public static final int FIRE = Canvas.FIRE;
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	
	//-------------------------------------------------------------------------
	public static int translate(int keyCode, Canvas canvas) {
		// The soft keys have no game action.
		if (keyCode == LEFT_SOFT || keyCode == RIGHT_SOFT) return keyCode;
		return canvas.getGameAction(keyCode);
	}
}
