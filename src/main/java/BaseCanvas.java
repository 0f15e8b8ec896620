import javax.microedition.lcdui.Canvas;

/**
 * What the shared classes call on either screen: DataStore, LoadTask and Midlet reach GameScreen
 * and MainCanvas through it.
 */
public abstract class BaseCanvas extends Canvas {
	
	// True while DataStore builds a page, so paint and the row window wait for it.
	public boolean busy;
	
	public abstract void showMessage(String message, byte actType);
	
	public abstract void loadPages(short pageNum);
	
	public abstract void onPagesLoaded();
	
	public abstract void setHeaderText(String text);
	
	public abstract void startLoop();
	
	public abstract void stopLoop();
}
