import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The catalog browser. It shows MainCanvas on a screen at least 240 px wide and GameScreen
 * otherwise, and holds what both screens share.
 */
public final class Midlet extends MIDlet {
	
	public static Midlet app;
	public static boolean loading;
	public static boolean ready;
	public static int screenWidth;
	public static int screenHeight;
	// Width of the download progress strip, 0 when none runs.
	public static int progressWidth;
	// Milliseconds a frame.
	public static int frameDelay = 50;
	public static String[] strings;
	public static TextFont fontSmall;
	public static TextFont fontMain;
	public static TextFont fontLarge;
	public static Image splash;
	
	public Display display;
	BaseCanvas canvas;
	
	//-------------------------------------------------------------------------
	public Midlet() {
		app = this;
	}
	
	//-------------------------------------------------------------------------
	protected void startApp() {
		if (canvas == null) {
			display = Display.getDisplay(this);
			strings = DataStore.readLines(getClass().getResourceAsStream("/strings.txt"));
			try {
				splash = Image.createImage("/images/splash.png");
			} catch (IOException e) {
			}
			// A bare canvas tells the screen width before either screen is made.
			boolean large = new Canvas() {
				protected void paint(Graphics g) {
				}
			}.getWidth() >= 240;
			int lineStep = large ? 12 : 13;
			fontSmall = new TextFont(Font.STYLE_PLAIN, lineStep);
			fontMain = new TextFont(Font.STYLE_PLAIN, lineStep);
			fontLarge = new TextFont(Font.STYLE_BOLD, lineStep);
			if (large) canvas = new MainCanvas();
			else canvas = new GameScreen();
			display.setCurrent(canvas);
			ready = true;
			canvas.loadPages((short) 0);
		}
		canvas.startLoop();
	}
	
	//-------------------------------------------------------------------------
	protected void pauseApp() {
		canvas.stopLoop();
	}
	
	//-------------------------------------------------------------------------
	protected void destroyApp(boolean unconditional) {
		canvas.stopLoop();
	}
}
