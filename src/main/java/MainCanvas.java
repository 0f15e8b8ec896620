/*
 * Drives a full-screen 240x320 browser over entry lists held by a DataStore. Keys only set
 * direction flags; a frame-loop thread calls tick to apply them and ease scroll positions, and
 * paint draws whichever view and overlays are current. loadPages hands a page id to the engine's
 * own thread, and onPagesLoaded copies the engine's arrays back into codes, names, lines and the
 * rest, which the views index by cursor. mode picks the view (0 and 3 lists, 1 paged text, 2
 * taller text) and state 2 lays a two-button menu over it. A commandId other than -1 shows a
 * message box whose kind also decides what the soft keys and fire do, and a 16-deep history stack
 * of cursor positions lets back return from sub-lists and text views.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends BaseCanvas implements Runnable
{
	/**
	 * Fixes the layout for a 240x320 screen. Text lines are 12 px and list rows 27 px, so maxRows
	 * = 226/12 = 18, extendedRows = 248/12 = 20, extendedSpan = 240, rowsPerView = 248/27 = 9 and
	 * barTrack = 243.
	 */
	public MainCanvas()
	{
		// Set first so other classes can reach the canvas through instance while the rest of setup
		// runs.
		instance = this;
		// A new instance has state 0, so this always moves to the list state 1.
		if (state != 1)
		{
			Midlet.loading = true;
			state = 1;
			Midlet.loading = false;
		}
		// Overrides the -1 initializer so the right soft key starts as the back key handled in
		// keyPressed.
		softKeyRight = 2;
		Midlet.screenWidth = 240;
		Midlet.screenHeight = 320;
		offsetX = 4;
		offsetY = 54;
		listWidth = 232;
		listHeight = 226;
		maxRows = listHeight / 12;
		// While loading is true, key presses are ignored and paint shows only the loading screen.
		Midlet.loading = true;
		loadImages();
		engine = new DataStore();
		engine.init((byte)0);
		// -1 means no page has been loaded yet; onPagesLoaded replaces it with the id of the first
		// page that loads.
		pageIndex = -1;
		extendedHeight = listHeight + 22;
		extendedRows = extendedHeight / 12;
		extendedSpan = extendedRows * 12;
		viewX = 0;
		viewY = 54;
		viewWidth = 232;
		viewHeight = 248;
		rowsPerView = viewHeight / 27;
		barTrack = rowsPerView * 27;
		appTitle = DataStore.getField((byte)6);
		// Strings 4 to 6 are menu hints picked by menuIndex + 4 and drawn in a box 138 px wide, so
		// they are wrapped to 136 px here once.
		Midlet.strings[4] = Midlet.fontSmall.wrap(Midlet.strings[4], 136, false);
		Midlet.strings[5] = Midlet.fontSmall.wrap(Midlet.strings[5], 136, false);
		Midlet.strings[6] = Midlet.fontSmall.wrap(getAppTitle(), 136, false);
		Midlet.strings[9] = Midlet.fontMain.wrap(Midlet.strings[9], 136, false);
		// Each history entry holds cursorX, cursorY and cursor, pushed on entering a sub-list or
		// text view and popped on back.
		history = new int[16][3];
		historyDepth = 0;
		blinkCounter = 0;
		clipXs = new int[4];
		clipYs = new int[4];
		clipWidths = new int[4];
		clipHeights = new int[4];
		// Negative ticker positions draw text unscrolled, so starting at -20 holds each ticker
		// still for 20 frames before it moves.
		nameScroll = -20;
		scrollX = -20;
		hintScroll = -20;
		messageScroll = -20;
		// A one-element placeholder lets paint and tick index codes before the first page arrives.
		codes = new short[1];
		codes[0] = 0;
		Midlet.loading = false;
	}

	public static MainCanvas instance;
	Popup dialog;
	String pendingText;
	String label;

	DataStore engine;
	Thread worker;
	LoadTask loader;

	/**
	 * 1 is the list state and 2 is the two-button menu overlay.
	 */
	private byte state;
	/**
	 * 0 is the engine-flag list, 1 the paged text of one entry, 2 the taller text view and 3 a
	 * list whose flags come from the local flags array.
	 */
	byte mode;

	String cachedCode;
	/**
	 * Index of the selected entry into codes, names, lines, lengths, textWidths and titles.
	 */
	int cursor;
	short pageIndex;
	short[] codes;
	String[] names;
	String[] lines;
	private String pageLabel;
	private int pageCount;
	int[] textWidths;
	int[] lengths;
	String[] titles;
	/**
	 * A stack of cursorX, cursorY and cursor triples; historyDepth is the number of entries in
	 * use.
	 */
	int[][] history;
	byte historyDepth;

	private String headerText;
	private int headerWidth;
	private int nameScroll;
	private int scrollX;
	private int hintScroll;
	private int hintWidth;
	private int messageScroll;
	private int messageWidth;
	byte[] flags;
	/**
	 * Page id requested by loadPages, copied into pageIndex only once the load succeeds.
	 */
	private short pendingId;
	/**
	 * When not 0, onPagesLoaded moves the cursor to the entry with this code after loading and
	 * then clears it.
	 */
	short resumeId;
	int pageNumber;
	int totalPages;


	private int[] clipXs;
	private int[] clipYs;
	private int[] clipWidths;
	private int[] clipHeights;
	private int clipDepth;
	/**
	 * Counts pushClip calls made after the clip stack filled, so the matching popClip calls do
	 * nothing.
	 */
	private int clipOverflow;

	private int offsetX;
	private int offsetY;
	private int listWidth;
	private int listHeight;
	private int maxRows;
	private int extendedHeight;
	private int extendedRows;
	private int extendedSpan;

	/**
	 * Wanted vertical text offset in 12 px steps for modes 1 and 2; scrollPos eases toward it.
	 */
	private int targetScroll;
	/**
	 * Eased offset used for drawing: it follows targetScroll in modes 1 and 2 and cursorX in modes
	 * 0 and 3.
	 */
	private int scrollPos;
	private int scrollPosY;
	/**
	 * Visible row range computed by tick from scrollPos, with rowOffset = firstRow * 27 as the y
	 * of firstRow.
	 */
	private int firstRow;
	private int rowOffset;
	private int lastRow;

	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int rowsPerView;
	private int barTrack;

	/**
	 * cursorX is the list scroll offset, 0 or a negative multiple of 27; cursorY is the
	 * highlight's y inside the view, also in 27 px steps.
	 */
	int cursorX;
	int cursorY;

	private byte menuIndex;

	private volatile Thread loopThread = null;
	/**
	 * Frames the splash stays up; keys are ignored until it reaches 0.
	 */
	private int splashTicks = 75;

	private Image iconSheet;
	private int iconWidth;
	private int iconHeight;
	private Image newBadge;
	private Image currentLine;
	private int currentLineWidth;
	private int currentLineHeight;
	private Image background;
	private Image mask;
	private int maskWidth;
	private int maskHeight;
	private Image buttonSheet;
	private int buttonWidth;
	private int buttonHeight;
	private Image menuBack;
	private Image menuBackSmall;
	private int menuBackHeight;
	private Image downArrow;
	private Image button2;
	/**
	 * stopLoop and startLoop use this pair to carry elapsed time across a pause.
	 */
	private long elapsedBase;
	private long elapsedOffset;

	/**
	 * -1 means no key label or no message box; commandId holds the kind passed to showMessage
	 * while a box is up.
	 */
	private byte softKeyLeft = -1;
	private byte softKeyRight = -1;
	private byte commandId = -1;

	private String messageText;
	/**
	 * Direction flags set by keyPressed and cleared by keyReleased; tick reads them each frame.
	 */
	private boolean keyUp;
	private boolean keyDown;
	private boolean keyLeft;
	private boolean keyRight;
	private boolean skipTick;
	/**
	 * Frames the current direction has been held, capped at 20; drives the auto-repeat in tick.
	 */
	private byte keyHold;
	/**
	 * Set when a scroll wraps from one end of the list to the other, blocking more moves until the
	 * easing reaches its target.
	 */
	private boolean scrollPending;
	private boolean fullScreenSet = false;

	private int blinkCounter;

	String appTitle;
	private boolean confirmed = false;

	public String serverUrl;
	public String helpUrl;
	public String supportUrl;

	protected final void keyPressed(int keyCode)
	{
		// Input is ignored during loading and while the splash is up.
		if (Midlet.loading || splashTicks != 0)
		{
			return;
		}
		int action = KeyCodes.translate(keyCode, this);
		// While a message box is open only fire and soft keys that have an action for that box get
		// through.
		if (commandId != -1 &&
			(action != KeyCodes.RIGHT_SOFT || softKeyRight == -1) &&
			(action != KeyCodes.LEFT_SOFT || softKeyLeft == -1) &&
			(action != KeyCodes.FIRE))
		{
			return;
		}
		// Each direction clears its opposite so tick sees one vertical and one horizontal
		// direction at most.
		if (action == KeyCodes.UP)
		{
			keyUp = true;
			keyDown = false;
		}
		else if (action == KeyCodes.DOWN)
		{
			keyDown = true;
			keyUp = false;
		}
		else if (action == KeyCodes.LEFT)
		{
			keyLeft = true;
			keyRight = false;
		}
		else if (action == KeyCodes.RIGHT)
		{
			keyRight = true;
			keyLeft = false;
		}
		else if (action == KeyCodes.FIRE)
		{
			// Fire acts in the menu and in every mode except 2; in mode 2 it works as back.
			if (state == 2 || mode != 2)
			{
				// Box kind 0 is closed by fire, 10 shows page status, 11 opens the dialog, 2
				// ignores fire, and any other kind, or no box, runs executeAction.
				if (commandId != 0)
				{
					if (commandId == 10)
					{
						showPageStatus((byte)10);
					}
					else if (commandId == 11)
					{
						openDialog();
					}
					else if (commandId != 2)
					{
						executeAction();
					}
				}
				else
				{
					reset();
				}
			}
			else
			{
				// Leaves the text view by restoring the header from the entry's body and popping
				// the position pushed when mode 2 was entered.
				setHeaderText(engine.getPageBody(codes[cursor]));
				cursorX = history[--historyDepth][0];
				cursorY = history[historyDepth][1];
				cursor = history[historyDepth][2];
				mode = 0;
			}
		}
		else if (action == KeyCodes.LEFT_SOFT)
		{
			executeAction();
		}
		else if (action == KeyCodes.RIGHT_SOFT)
		{
			// A right key value of 1 is the box's own action and 2 is back.
			if (softKeyRight == 1)
			{
				if (commandId == 2)
				{
					// Stops the running LoadTask through its flag before closing the box.
					loader.cancelled = true;
					reset();
				}
				else if (commandId == 6)
				{
					String text;
					// Shows field 3 as a kind 7 box, or string 59 when the field is null or empty.
					if ((text = DataStore.getField((byte)3)) == null ||
						text.equals(""))
					{
						showMessage(Midlet.strings[59], (byte)7);
					}
					else
					{
						showMessage(text, (byte)7);
					}
				}
				else if (commandId == 10)
				{
					showPageStatus((byte)10);
				}
				else if (commandId == 11)
				{
					openDialog();
				}
				else
				{
					reset();
				}
			}
			else if (softKeyRight == 2)
			{
				// In the menu state back simply closes the menu.
				if (state != 2)
				{
					// From paged text back goes to the list; from the taller text view it also
					// pops history.
					if (mode != 0 && mode != 3)
					{
						if (mode == 1)
						{
							mode = 0;
						}
						else if (mode == 2)
						{
							setHeaderText(engine.getPageBody(codes[cursor]));
							cursorX = history[--historyDepth][0];
							cursorY = history[historyDepth][1];
							cursor = history[historyDepth][2];
							mode = 0;
						}
					}
					else
					{
						// In list modes boxes 1 and 3 are closed; otherwise back goes up a page,
						// and on the root page (id 0) it asks with string 10 as a kind 1 box,
						// whose left key exits.
						if (commandId == 1 ||
							commandId == 3)
						{
							reset();
						}
						else if (pageIndex != 0)
						{
							// With no history left the cursor returns to the top of the list.
							setHeaderText(engine.getPageText(pageIndex));
							if (historyDepth != 0)
							{
								cursorX = history[--historyDepth][0];
								cursorY = history[historyDepth][1];
								cursor = history[historyDepth][2];
							}
							else
							{
								cursorX = 0;
								cursorY = 0;
								cursor = 0;
							}
							if (mode == 3)
							{
								mode = 0;
							}
						}
						else
						{
							showMessage(Midlet.strings[10], (byte)1);
						}
					}
				}
				else
				{
					// Frees memory before the list state comes back.
					System.gc();
					state = 1;
				}
			}
		}
		try
		{
			// tick has already run for this key, so the loop skips its next tick to avoid moving
			// twice in one frame; errors are ignored.
			skipTick = true;
			tick();
		}
		catch (Exception ex)
		{
		}
	}

	protected final void keyReleased(int keyCode)
	{
		if (Midlet.loading)
		{
			return;
		}
		int action = KeyCodes.translate(keyCode, this);
		if (action == KeyCodes.DOWN)
		{
			keyDown = false;
		}
		else if (action == KeyCodes.UP)
		{
			keyUp = false;
		}
		else if (action == KeyCodes.LEFT)
		{
			keyLeft = false;
		}
		else if (action == KeyCodes.RIGHT)
		{
			keyRight = false;
		}
		// keyHold restarts only when every direction is up, so holding a second key keeps the
		// current repeat rate.
		if (!keyLeft && !keyRight && !keyUp && !keyDown)
		{
			keyHold = 0;
		}
	}

	private void executeAction()
	{
		// In the list state box commands are handled first, then the selected entry's flag decides
		// the action.
		if (state == 1)
		{
			// Kind 1 exits the application.
			if (commandId == 1)
			{
				reset();
				Midlet.app.destroyApp(false);
				Midlet.app.notifyDestroyed();
				return;
			}
			// Kind 3 opens the WAP address and exits; a failed platform request is ignored.
			if (commandId == 3)
			{
				try
				{
					Midlet.app.platformRequest(getWapUrl());
				}
				catch (Exception ex)
				{
				}
				reset();
				Midlet.app.destroyApp(false);
				Midlet.app.notifyDestroyed();
				return;
			}
			// Kind 5 activates the engine and reloads the root page 0 with no entry to resume.
			if (commandId == 5)
			{
				engine.setActive(true);
				resumeId = -1;
				loadPages((short)0);
				reset();
				return;
			}
			// Kind 7 opens field 2, or the WAP address when it is empty, then exits; if the
			// request throws only the box closes.
			if (commandId == 7)
			{
				try
				{
					String text;
					if ((text =
						DataStore.getField((byte)2)) == null ||
						text.equals(""))
					{
						Midlet.app.platformRequest(getWapUrl());
					}
					else
					{
						Midlet.app.platformRequest(text);
					}
					Midlet.app.destroyApp(false);
					Midlet.app.notifyDestroyed();
				}
				catch (Exception ex)
				{
					reset();
				}
				return;
			}
			// Modes 0 to 2 read flags from the engine; mode 3 reads the local flags array filled
			// for that list.
			byte flag;
			if (mode != 3)
			{
				flag = engine.getFlags(codes[cursor]);
			}
			else
			{
				flag = flags[cursor];
			}
			byte kind;
			// Kind 64 opens a sub-list. In mode 3 it starts a background LoadTask, and for a
			// folder it also loads it and drops all history.
			if ((kind = (byte)(flag & 192)) == 64)
			{
				if (mode != 3)
				{
					// The load runs on the engine thread, so history is pushed and the cursor
					// reset before the new arrays arrive.
					loadPages(codes[cursor]);
					history[historyDepth][0] = cursorX;
					history[historyDepth][1] = cursorY;
					history[historyDepth++][2] = cursor;
					cursor = 0;
					cursorX = 0;
					cursorY = 0;
				}
				else
				{
					// Shows string 16 as a kind 2 box, which animates dots until the load ends.
					showMessage(Midlet.strings[16], (byte)2);
					repaint();
					if (engine.needsDownload(codes[cursor]))
					{
						showMessage(Midlet.strings[16], (byte)2);
						repaint();
						// Entries that need a download get a LoadTask with their size, and the
						// list returns to mode 0 at the top with history cleared.
						loader = new LoadTask(this, codes[cursor], engine.getSize(codes[cursor]), worker);
						loadPages(codes[cursor]);
						cursorX = 0;
						cursorY = 0;
						cursor = 0;
						historyDepth = 0;
						mode = 0;
					}
					else
					{
						loader = new LoadTask(this, codes[cursor], worker);
					}
					// The previous worker is handed to the new LoadTask before this field is
					// replaced.
					worker = new Thread(loader);
					worker.start();
				}
			}
			else if (kind == -128)
			{
				if (mode == 0)
				{
					targetScroll = 0;
					updatePageInfo();
					mode = 1;
				}
				else if (mode == 1)
				{
					menuIndex = 0;
					computeScrollLimit();
					state = 2;
				}
			}
			else if (kind == -64)
			{
				// For kind -64 the low six bits choose the action; values 1 and 4 load the entry
				// and show it in the taller text view, pushing history for the way back.
				byte sub;
				if ((sub = extractValue(flag)) == 1 ||
					sub == 4)
				{
					loadPages(codes[cursor]);
					history[historyDepth][0] = cursorX;
					history[historyDepth][1] = cursorY;
					history[historyDepth++][2] = cursor;
					cursor = 0;
					cursorX = 0;
					cursorY = 0;
					targetScroll = 0;
					mode = 2;
				}
				else if (sub == 6)
				{
					// Value 6 builds a dialog from string 11 and the Friend-URL property, falling
					// back to a built-in address when the property is unset or empty.
					StringBuffer buffer;
					(buffer = new StringBuffer())
						.append(Midlet.strings[11])
						.append(" ");
					String appProperty;
					if ((appProperty =
						Midlet.app.getAppProperty("Friend-URL")) == null ||
						appProperty.equals(""))
					{
						appProperty = "www.vendor.example/playbox/";
					}
					dialog = new Popup
							(buffer.append(appProperty).toString(),
							 (byte)3);
					Midlet.app.display.setCurrent(dialog.screen);
				}
				else if (sub == 5)
				{
					try
					{
						Midlet.app.platformRequest(getWapUrl());
					}
					catch (Exception ex)
					{
					}
				}
				else if (sub == 3)
				{
					// Value 3 starts a LoadTask for the current page, passing the code of the
					// third entry from the end when that entry is kind -128, or 1000 otherwise;
					// isExpired blocks it with box kind 6.
					if (!isExpired())
					{
						showMessage(Midlet.strings[16], (byte)2);
						repaint();
						if ((byte)(engine.
								getFlags(codes[names.length - 3]) &
								192) == -128)
						{
							loader = new LoadTask(this, pageIndex, codes[names.length - 3], worker);
						}
						else
						{
							loader = new LoadTask(this, pageIndex, (short)1000, worker);
						}
						worker = new Thread(loader);
						worker.start();
					}
					else
					{
						showMessage(Midlet.strings[58], (byte)6);
					}
				}
				else if (sub == 2)
				{
					// Value 2 starts a LoadTask with no page, shown with string 36, unless
					// isExpired holds.
					if (!isExpired())
					{
						showMessage(Midlet.strings[36], (byte)2);
						repaint();
						loader = new LoadTask(this, worker);
						worker = new Thread(loader);
						worker.start();
					}
					else
					{
						showMessage(Midlet.strings[58], (byte)6);
					}
				}
				else if (sub == 7)
				{
					showMessage(Midlet.strings[45], (byte)5);
				}
				else if (sub == 8)
				{
					// Value 8 opens the two-button menu; the flag -56 has kind -64 and value 8.
					menuIndex = 0;
					computeScrollLimit();
					state = 2;
				}
			}
		}
		else if (state == 2)
		{
			// Box 9 in the menu needs two presses: the first shows string 72 as kind 11 and sets
			// confirmed, and a later one opens the dialog.
			if (commandId == 9)
			{
				if (!confirmed)
				{
					confirmed = true;
					showMessage(Midlet.strings[72], (byte)11);
				}
				else
				{
					openDialog();
				}
			}
			else
			{
				// Any item other than 2 closes the menu before acting.
				if (menuIndex != 2)
				{
					state = 1;
				}
				// isExpired blocks only item 1.
				if (!isExpired() || menuIndex != 1)
				{
					// A menu entry (flag -56) has no name of its own, so the dialog gets an empty
					// title.
					if (engine.getFlags(codes[cursor]) == -56)
					{
						dialog = new Popup("", menuIndex);
					}
					else
					{
						dialog = new Popup
								(names[cursor], menuIndex);
					}
					if (menuIndex != 2)
					{
						Midlet.app.display.setCurrent(dialog.screen);
					}
					else
					{
						// Item 2 shows string 61 with the EULA-URL property, or a built-in
						// address, as a kind 9 box, which keeps its original line breaks.
						String appProperty;
						String text;
						if ((appProperty =
							Midlet.app.getAppProperty("EULA-URL")) == null ||
							appProperty.equals(""))
						{
							text =
									(new StringBuffer())
									.append(Midlet.strings[61])
									.append(" ")
									.append("www.vendor.example/playbox/agreement.htm").
									toString();
						}
						else
						{
							text =
									(new StringBuffer())
									.append(Midlet.strings[61])
									.append(" ")
									.append(appProperty).toString();
						}
						showMessage(text, (byte)9);
					}
				}
				else
				{
					showMessage(Midlet.strings[58], (byte)6);
				}
			}
		}
	}

	// The two top bits of an entry flag select its kind; the rest carries the value.
	private byte extractValue(byte value)
	{
		// Example: flag -55 has kind -64 and value 9. Kind 64 keeps only the low five bits,
		// leaving bit 32 to hasFlag, and every other kind yields 0.
		switch ((byte)(value & 192))
		{
		case -64:
			return (byte)(value & 63);
		case 64:
			return (byte)(value & 31);
		}
		return 0;
	}

	/**
	 * Bit 32 marks an entry for the newBadge image drawn beside its icon.
	 */
	private static boolean hasFlag(byte flag)
	{
		if ((flag & 32) == 32)
		{
			return true;
		}
		return false;
	}

	protected final void paint(Graphics graphics)
	{
		// Nothing is drawn until the Midlet reports ready.
		if (Midlet.ready == false)
		{
			return;
		}
		// The first frame switches to full screen and fixes the size at 240x320, whatever the
		// device reports.
		if (!fullScreenSet)
		{
			setFullScreenMode(true);
			Midlet.screenWidth = 240;
			Midlet.screenHeight = 320;
			fullScreenSet = true;
		}
		graphics.clipRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
		// Shift binds below minus, so (screen - image) >> 1 centers the splash on a black screen.
		if (splashTicks != 0)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
			graphics.drawImage(Midlet.splash, Midlet.screenWidth -
								Midlet.splash.getWidth() >> 1,
								Midlet.screenHeight -
								Midlet.splash.getHeight() >> 1,
								0);
			return;
		}
		// After a load shrinks codes, lastRow can exceed its length until tick recomputes it, so
		// the frame is skipped.
		if (lastRow > codes.length && (mode == 3 || mode == 0))
		{
			return;
		}
		if (busy)
		{
			return;
		}
		if (Midlet.loading)
		{
			graphics.setColor(0);
			graphics.fillRect (0, 0, Midlet.screenWidth, Midlet.screenHeight);
			graphics.drawString("Loading...", Midlet.screenWidth / 2, Midlet.screenHeight / 2, 0);
			return;
		}
		// Header ticker: text wider than the 180 px clip scrolls by headerWidth, then holds.
		graphics.drawImage(background, 0, 0, 0);
		if (headerText != null)
		{
			graphics.translate(57, 20);
			if (headerWidth != 0)
			{
				pushClip(graphics, 0, 0, 180, 12);
				// Negative scrollX holds the text at its start and values past headerWidth hold it
				// at its end; tick wraps at headerWidth + 20 back to -20, holding 20 frames at
				// each end.
				if (scrollX >= 0)
				{
					if (scrollX <= headerWidth)
					{
						Midlet.fontLarge.drawText(graphics, headerText, -scrollX, 0, false);
					}
					else
					{
						Midlet.fontLarge.drawText(graphics, headerText, -headerWidth, 0, false);
					}
				}
				else
				{
					Midlet.fontLarge.drawText(graphics, headerText, 0, 0, false);
				}
				popClip(graphics);
			}
			else
			{
				Midlet.fontLarge.drawTextAt(graphics, headerText, 0, 0, 0, false);
			}
			graphics.translate( -57, -20);
		}
		int row;
		int i;
		byte kind;
		byte sub;
		int offset;
		byte flag;
		try
		{
			if (mode == 0)
			{
				// The list is drawn in two passes: row frames from icon cell 0 first, then the
				// highlight, then icons and text so the text sits above the highlight.
				graphics.translate(0, viewY);
				offset = scrollPos + rowOffset;
				if (codes != null)
				{
					pushClip(graphics, 0, 0, viewWidth, viewHeight);
					for (row = firstRow; row < lastRow; row++)
					{
						if (row >= 0)
						{
							kind = (byte)
								((flag = engine.getFlags(codes[row])) &
								192);
							sub = extractValue(flag);
							// Entries with flag -55 (kind -64, value 9) are left blank as spacer
							// rows, and the scroll helpers step over them.
							if (kind != -64 || sub != 9)
							{
								graphics.drawRegion(iconSheet, 0, 0,
								iconWidth, iconHeight, 0, 4, offset + 10,
								0);
							}
						}
						offset += 27;
					}
					popClip(graphics);
					if (codes.length > 0)
					{
							// With a scroll bar showing, the highlight is drawn in two pieces that
							// drop three columns before its last 10 px, making it 3 px shorter.
							if (names.length > rowsPerView)
							{
								graphics.drawRegion(currentLine, 0, 0, currentLineWidth - 13,
								currentLineHeight, 0, 0, scrollPosY - 1, 0);
								graphics.drawRegion(currentLine, currentLineWidth - 10, 0, 10,
								currentLineHeight, 0, currentLineWidth - 13, scrollPosY - 1, 0);
							}
							else
							{
								graphics.drawImage(currentLine, 0, scrollPosY - 1, 0);
							}
					}
				}
				pushClip(graphics, 0, 0, viewWidth, viewHeight);
				offset = scrollPos + rowOffset;
				if (codes != null)
				{
					for (row = firstRow; row < lastRow; row++)
					{
						if (row >= 0)
						{
							flag = engine.getFlags(codes[row]);
							sub = extractValue(flag);
							if ((kind = (byte)(flag & 192)) != -64 ||
								sub != 9)
							{
								if (kind != -64)
								{
									// The icon sheet has 21 cells: kinds other than -64 use cell
									// value + 1 and kind -64 uses value + 12.
									graphics.drawRegion(iconSheet,
									(sub + 1) * iconWidth, 0, iconWidth,
									iconHeight, 0, 4, offset,
									0);
									if (hasFlag(flag))
									{
										graphics.drawImage(newBadge,
										iconWidth + 4, offset + 3,
										0);
									}
								}
								else
								{
									graphics.drawRegion(iconSheet,
									(sub + 12) * iconWidth, 0, iconWidth,
									iconHeight, 0, 4, offset,
									0);
								}
								// Kind -128 rows show their titles entry instead of their name.
								if (kind == -128)
								{
									Midlet.fontMain.drawText(graphics,
									titles[row],
									iconWidth + 4 + 8, offset + 6,
									false);
								}
								else if (cursor == row && textWidths[row] != 0 &&
										 nameScroll >= 0)
								{
									pushClip(graphics,
											 4 + iconWidth + 8, offset + 6, 194, 12);
									if (nameScroll <= textWidths[row])
									{
										Midlet.fontMain.drawText(graphics,
										names[row],
										 -nameScroll + iconWidth + 4 + 8,
										offset + 6, false);
									}
									else
									{
										Midlet.fontMain.drawText(graphics,
										names[row],
										 -textWidths[row] + iconWidth + 4 + 8,
										offset + 6, false);
									}
									popClip(graphics);
								}
								else
								{
									Midlet.fontMain.drawText(graphics, names[row],
									iconWidth + 4 + 8, offset + 6, false);
								}
							}
						}
						offset += 27;
					}
				}
				popClip(graphics);
				// Bar y = -cursorX * barTrack / (n * 27) and height = barTrack² / (n * 27); with
				// 20 names, height = 243*243/540 = 109 and cursorX -270 gives y = 121.
				if (names.length > rowsPerView)
				{
					graphics.setColor(5533904);
					graphics.drawRect(viewWidth + 5, -cursorX *
									 barTrack / (names.length * 27), 1,
									 barTrack * barTrack /
									 (names.length * 27));
				}
				graphics.translate(0, -viewY);
			}
			else if (mode == 1)
			{
				// Paged text: the "cursor/pages" label sits under the text, which is drawn shifted
				// up by scrollPos.
				graphics.translate(offsetX, offsetY);
				if (pageCount > 1)
				{
					Midlet.fontMain.drawTextAt(graphics, pageLabel,
									listWidth >> 1, listHeight + 6, 1,
									false);
				}
				pushClip(graphics, 0, 0, listWidth + 2, listHeight);
				if (cursor < lines.length)
				{
					Midlet.fontMain.drawText(graphics,
									 lines[cursor], 0, -scrollPos, false);
				}
				popClip(graphics);
				// For example, 36 lines in a 226 px area give a bar 226*226/432 = 118 px tall.
				if (lengths[cursor] > maxRows)
				{
					graphics.setColor(5533904);
					graphics.drawRect(listWidth + 1, listHeight *
									 targetScroll / (lengths[cursor] * 12),
									 1, listHeight * listHeight /
									 (lengths[cursor] * 12));
				}
				graphics.translate( -offsetX, -offsetY);
				// With more than one page, arrows with the 4 and 6 key hints are drawn at both
				// sides of the bottom bar.
				if (pageCount > 1)
				{
					graphics.drawRegion(iconSheet, iconWidth, 0, iconWidth, iconHeight, 0, 15, 278, 0);
					graphics.drawRegion(iconSheet, iconWidth, 0, iconWidth, iconHeight, 0, 198, 278, 0);
					Midlet.fontMain.drawText(graphics, "<", 5, 285, false);
					Midlet.fontMain.drawText(graphics, "4", 25, 286, false);
					Midlet.fontMain.drawText(graphics, "6", 209, 286, false);
					Midlet.fontMain.drawText(graphics, ">", 227, 285, false);
				}
			}
			else if (mode == 2)
			{
				// Mode 2 draws in the taller extendedHeight area and scales its bar by
				// extendedSpan.
				graphics.translate(offsetX, offsetY);
				pushClip(graphics, 0, 0, listWidth + 2, extendedHeight);
				Midlet.fontMain.drawText(graphics, lines[cursor],
								0, -scrollPos, false);
				popClip(graphics);
				if (lengths[cursor] > extendedRows)
				{
					graphics.setColor(5533904);
					graphics.drawRect(listWidth + 1, extendedSpan *
									 targetScroll / (lengths[cursor] * 12),
									 1, extendedSpan * extendedSpan /
									 (lengths[cursor] * 12));
				}
				graphics.translate( -offsetX, -offsetY);
			}
			else if (mode == 3)
			{
				// Same drawing as mode 0, but kinds and values come from the local flags array.
				graphics.translate(0, offsetY);
				offset = scrollPos + rowOffset;
				if (codes != null)
				{
					pushClip(graphics, 0, 0, viewWidth, viewHeight);
					for (row = firstRow; row < lastRow; row++)
					{
						if (row >= 0)
						{
							kind = (byte)(flags[row] & 192);
							sub = extractValue(flags[row]);
							if (kind != -64 || sub != 9)
							{
								graphics.drawRegion(iconSheet, 0, 0, iconWidth, iconHeight, 0, 4, offset + 10, 0);
							}
						}
						offset += 27;
					}
					popClip(graphics);
					if (codes.length > 0)
					{
							if (names.length > rowsPerView)
							{
								graphics.drawRegion(currentLine, 0, 0, currentLineWidth - 13,
								currentLineHeight, 0, 0, scrollPosY - 1, 0);
								graphics.drawRegion(currentLine, currentLineWidth - 10, 0, 10,
								currentLineHeight, 0, currentLineWidth - 13, scrollPosY - 1, 0);
							}
							else
							{
								graphics.drawImage(currentLine, 0, scrollPosY - 1, 0);
							}
					}
				}
				pushClip(graphics, 0, 0, viewWidth, viewHeight);
				offset = scrollPos + rowOffset;
				if (codes != null)
				{
					for (row = firstRow; row < lastRow; row++)
					{
						kind = (byte)(flags[row] & 192);
						sub = extractValue(flags[row]);
						if (kind != -64)
						{
							graphics.drawRegion(iconSheet, (sub + 1) * iconWidth, 0, iconWidth, iconHeight, 0, 4, offset, 0);
							if (hasFlag(flags[row]))
							{
								graphics.drawImage(newBadge, iconWidth + 4, offset + 3, 0);
							}
						}
						else
						{
							graphics.drawRegion(iconSheet, (sub + 12) * iconWidth, 0, iconWidth, iconHeight, 0, 4, offset, 0);
						}
						if (cursor == row &&
							textWidths[row] != 0 && nameScroll >= 0)
						{
							pushClip(graphics, iconWidth + 4 + 8, offset + 6, 194, 12);
							if (nameScroll <= textWidths[row])
							{
								Midlet.fontMain.drawText(graphics, names[row], -nameScroll + iconWidth + 4 + 8, offset + 6, false);
							}
							else
							{
								Midlet.fontMain.drawText(graphics, names[row], -textWidths[row] + iconWidth + 4 + 8, offset + 6, false);
							}
							popClip(graphics);
						}
						else
						{
							Midlet.fontMain.drawText(graphics, names[row], iconWidth + 4 + 8, offset + 6, false);
						}
						offset += 27;
					}
				}
				popClip(graphics);
				if (names.length > rowsPerView)
				{
					graphics.setColor(5533904);
					graphics.drawRect(viewWidth + 5, -cursorX * barTrack / (names.length * 27), 1, barTrack * barTrack / (names.length * 27));
				}
				graphics.translate(0, -offsetY);
			}
			// The screen is dimmed with the mask only when no box is open, because the box path
			// dims it itself.
			if (state == 2)
			{
				if (commandId == -1)
				{
							drawBackground(graphics);
				}
				graphics.drawImage(menuBack, 41, 75, 0);
				Midlet.fontLarge.drawLines(graphics,
											  Midlet.strings[9], 120,
											  87, Graphics.HCENTER, false);
				for (i = 0; i < 2; i++)
				{
					if (i != 2)
					{
						if (i != menuIndex)
						{
							// The button sheet holds two states stacked vertically; the selected
							// item uses the top half, others the bottom half, and the buttons are
							// buttonHeight + 5 px apart from y 121.
							graphics.drawRegion(buttonSheet, 0,
												buttonHeight, buttonWidth,
												buttonHeight, 0, 49,
												i * (buttonHeight + 5) +
												75 + 46,
										0);
						}
						else
						{
							graphics.drawRegion(buttonSheet, 0, 0,
											buttonWidth, buttonHeight, 0,
											49,
											i * (buttonHeight + 5) + 75 +
											46,
											0);
						}
					}
					if (i == menuIndex)
					{
						Midlet.fontLarge.drawTextAt(graphics, Midlet.strings[i],
											  49 + buttonWidth / 2,
											  i * (buttonHeight + 5) + 75 +
											  46 + 2, 1, false);
					}
					else
					{
						Midlet.fontMain.drawTextAt(graphics, Midlet.strings[i],
										 49 + buttonWidth / 2,
										 i * (buttonHeight + 5) + 75 +
										 46 + 2,
										 1, false);
					}
				}
				// The hint for the selected item scrolls upward in a 138x65 box by hintScroll,
				// limited by hintWidth from computeScrollLimit.
				pushClip(graphics, 51, 193, 138, 65);
				if (hintScroll >= 0)
				{
					if (hintScroll <= hintWidth)
					{
						Midlet.fontSmall.drawLines(graphics,
										  Midlet.strings[menuIndex + 4],
										  121, 193 - hintScroll, 1, false);
					}
					else
					{
						Midlet.fontSmall.drawLines(graphics,
										  Midlet.strings[menuIndex + 4],
										  121, 193 - hintWidth, 1,
										  false);
					}
				}
				else
				{
					Midlet.fontSmall.drawLines(graphics,
										  Midlet.strings[menuIndex + 4],
										  121, 193, 1, false);
				}
				popClip(graphics);
			}
			if (commandId != -1)
			{
						drawBackground(graphics);
				graphics.drawImage(menuBackSmall, 19, 120, 0);
				// Lines are counted by '\n' or '~' separators plus a final unterminated line, then
				// reduced by one unless the box is kind 2; "a~b" gives 2, then 1.
				String text = messageText;
				int lineCount = 0;
				int length = text.length ();
				for (int idx=0; idx<length; idx++)
				{
					if (text.charAt (idx) == '\n'
					||  text.charAt (idx) == '~')
					{
						lineCount++;
					}
				}
				if (text.charAt (length - 1) != '\n'
				&&  text.charAt (length - 1) != '~')
				{
					lineCount++;
				}
				if (lineCount > 1
				&&  commandId != 2)
				{
					lineCount--;
				}
				// Text taller than the box starts messageWidth/2 below the centered position and
				// moves up by messageScroll until it is messageWidth/2 above it.
				if (messageWidth != 0)
				{
					pushClip(graphics, 19, 123, 200, 74);
					if (messageScroll >= 0)
					{
						if (messageScroll <= messageWidth)
						{
							Midlet.fontMain.drawLines(graphics,
												 messageText,
												 Midlet.screenWidth >> 1,
												 120 +
												 (menuBackHeight -
												 lineCount * 12 >> 1) +
												 (messageWidth >> 1) -
												 messageScroll, 1, false);
						}
						else
						{
							Midlet.fontMain.drawLines(graphics,
												 messageText,
												 Midlet.screenWidth >> 1,
												 120 +
												 (menuBackHeight -
												 lineCount * 12 >> 1) -
												 (messageWidth >> 1),
												 1, false);
						}
					}
					else
					{
						Midlet.fontMain.drawLines(graphics,
												 messageText,
												 Midlet.screenWidth >> 1,
												 120 +
												 (menuBackHeight -
												 lineCount * 12 >> 1) +
												 (messageWidth >> 1), 1, false);
					}
					popClip(graphics);
				}
				else
				{
					Midlet.fontMain.drawLines(graphics, messageText,
										 Midlet.screenWidth >> 1,
							120 +
							(menuBackHeight - lineCount * 12 >> 1), 1,
							false);
				}
			}
				// A 5 px bar along the bottom edge shows Midlet.progressWidth.
				if (Midlet.progressWidth != 0)
				{
					graphics.setColor(0xffffff);
					graphics.fillRect(0, Midlet.screenHeight - 5, Midlet.progressWidth, 5);
				}
				graphics.drawImage(downArrow, 0, 301, 0);
				// The left label is hidden for boxes 2, 0, 6 and 10 and for boxes without a left
				// key; box 3 uses string 20, modes 1 and 3 without a box use 17 and 43, and the
				// rest use string 3.
				if (commandId != 2 &&
					commandId != 0 && commandId != 6 &&
					commandId != 10 &&
					(commandId == -1 || softKeyLeft != -1))
				{
					if (commandId == 3)
					{
						Midlet.fontLarge.drawTextAt(graphics,
								Midlet.strings[20], 38,
								305,
						1, false);
					}
					else if (mode != 0 && commandId == -1)
					{
						if (mode == 1)
						{
							Midlet.fontLarge.drawTextAt(graphics, Midlet.strings[17], 39, 305, 1, false);
						}
						else if (mode == 3)
						{
							Midlet.fontLarge.drawTextAt(graphics, Midlet.strings[43], 39, 305, 1, false);
						}
					}
					else
					{
						Midlet.fontLarge.drawTextAt(graphics,
								Midlet.strings[3], 38,
								305,
						1, false);
					}
				}
				// A right key value of -1, set by box kind 4, leaves the right label off.
				if (softKeyRight == -1)
				{
					return;
				}
				// Boxes that close on the right key and mode 2 show string 35; the root page, the
				// menu and box 2 show 19 or 8; other pages show string 7.
				if (commandId == 0 ||
					mode == 2 ||
					commandId == 6 ||
					commandId == 10 ||
					commandId == 11)
				{
					Midlet.fontLarge.drawTextAt(graphics,
							Midlet.strings[35], 202,
							305,
					1, false);
				}
				else if (pageIndex == 0 ||
						 commandId == 2 ||
						 state == 2)
				{
					if (commandId == 3 ||
						commandId == 5 ||
						commandId == 2 ||
						commandId == 1 ||
						commandId == 7 ||
						commandId == 8 ||
						state == 2)
					{
						Midlet.fontLarge.drawTextAt(graphics,
								Midlet.strings[19], 202,
								305,
						1, false);
					}
					else
					{
						Midlet.fontLarge.drawTextAt(graphics,
								Midlet.strings[8], 202,
								305,
						1, false);
					}
				}
				else
				{
					Midlet.fontLarge.drawTextAt(graphics,
							Midlet.strings[7], 202,
							305, 1, false);
				}
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Tiles the mask image over the whole screen to dim what is behind an overlay.
	 */
	private void drawBackground(Graphics graphics)
	{
		for(int x=0; x<Midlet.screenWidth; x+= maskWidth)
			for(int y=0; y<Midlet.screenHeight; y+= maskHeight)
				graphics.drawImage(mask, x, y, 0);
	}

	/**
	 * Closes any message box and puts the back key on the right; the dialog reference is dropped
	 * only after the dialog reports dismissed.
	 */
	public final void reset()
	{
		softKeyLeft = -1;
		softKeyRight = 2;
		commandId = -1;
		if (dialog != null && dialog.dismissed == true)
		{
			dialog = null;
		}
		System.gc();
	}

	private void openDialog()
	{
		// A menu entry (flag -56) gets an empty dialog title, as in executeAction.
		if (engine.getFlags(codes[cursor]) == -56)
		{
			dialog = new Popup("", menuIndex);
		}
		else
		{
			dialog = new Popup(names[cursor], menuIndex);
		}
		Midlet.app.display.setCurrent(dialog.screen);
		reset();
		state = 1;
	}

	/**
	 * Replacing loopThread ends any older loop, since run stops once it is no longer the current
	 * thread. The offset is taken from the base saved by stopLoop, so paused time is left out.
	 */
	public final synchronized void startLoop()
	{
		loopThread = new Thread(this);
		loopThread.start();
		elapsedOffset = System.currentTimeMillis() - elapsedBase;
	}

	public final synchronized void stopLoop()
	{
		// Saves the base so the next startLoop can rebuild the offset; clearing loopThread makes
		// run exit after its current frame.
		elapsedBase = System.currentTimeMillis() - elapsedOffset;
		loopThread = null;
	}

	/**
	 * Frame loop. It runs until stopLoop or a new startLoop replaces loopThread. Each frame ticks,
	 * animates, repaints, then waits out the rest of Midlet.frameDelay.
	 */
	public final void run()
	{
		Thread thread = Thread.currentThread();
		try
		{
			while (thread == loopThread)
			{
				long frameStart = System.currentTimeMillis();
				if (isShown())
				{
					try
					{
						// Skips one tick after keyPressed has already ticked for this frame.
						if (!skipTick)
						{
							tick();
						}
						else
						{
							skipTick = false;
						}
					}
					catch (Exception ex)
					{
					}
					// Box kind 2 adds a dot at frames 10, 20 and 30 and strips the three at frame
					// 40, a cycle of 41 frames.
					if (commandId == 2)
					{
						if (blinkCounter == 40)
						{
							messageText = messageText.substring(0, messageText.length() - 3);
							blinkCounter = 0;
						}
						else if (blinkCounter == 30 || blinkCounter == 20 || blinkCounter == 10)
						{
							messageText += ".";
						}
						blinkCounter++;
					}
					repaint();
				}
				long elapsed;
				if ((elapsed = System.currentTimeMillis() - frameStart) < Midlet.frameDelay)
				{
					// Waiting on this releases the monitor, so synchronized tick and onPagesLoaded
					// can run from other threads while the loop sleeps.
					synchronized (this)
					{
						wait(Midlet.frameDelay - elapsed);
					}
				}
				else
				{
					Thread.yield();
				}
			}
		}
		catch (Exception exception)
		{
		}
	}

	private synchronized void tick()
	{
		if (Midlet.loading)
		{
			return;
		}
		// Counts the splash down and frees its image on the last frame; nothing else runs during
		// the splash.
		if (splashTicks != 0)
		{
			splashTicks--;
			if (splashTicks == 0)
			{
				Midlet.splash = null;
			}
			return;
		}
		if ((keyLeft || keyRight || keyUp || keyDown) &&
			keyHold < 20)
		{
			keyHold++;
		}
		// Moves fire at hold counts 1, 8, 15 and 17, then every frame from 19, so a press acts at
		// once and a held key repeats faster over time.
		if (!scrollPending && (keyHold >= 19 || keyHold == 17 || keyHold == 15 ||
							   keyHold == 8 || keyHold == 1))
		{
			if (state == 2)
			{
				// Left and right move between the two menu items and reset the hint ticker.
				if (keyLeft && menuIndex != 0)
				{
					menuIndex--;
					computeScrollLimit();
				}
				else if (keyRight && menuIndex != 1)
				{
					menuIndex++;
					computeScrollLimit();
				}
			}
			else if (mode != 0 && mode != 3)
			{
				if (mode == 1)
				{
					if (keyLeft)
					{
						// Scrolls one 12 px line; right stops when no more than maxRows lines
						// remain below, so 30 lines with maxRows 18 stop at 144.
						if (targetScroll >= 12)
						{
							targetScroll -= 12;
						}
					}
					else if (keyRight)
					{
						if (lengths[cursor] - targetScroll / 12 > maxRows)
						{
							targetScroll += 12;
						}
					}
					else if (keyUp || keyDown)
					{
						// Up and down change page in the paged view: the cursor steps over kind-64
						// entries and wraps within the first codes.length - 2 entries, matching
						// the count in updatePageInfo.
						targetScroll = 0;
						if (keyUp)
						{
							do
							{
								if (cursor != 0)
								{
									if (cursorY > 0)
									{
										cursorY -= 27;
									}
									else if (cursorX <= 0)
									{
										cursorX += 27;
									}
									cursor--;
								}
								else
								{
									cursorY = (rowsPerView - 3) * 27;
									cursorX = (rowsPerView - codes.length) * 27;
									if (cursorX > 0)
									{
										cursorY -= cursorX;
										cursorX = 0;
									}
									cursor = codes.length - 3;
								}
							}
							while ((byte)(engine.getFlags(codes[cursor]) &
										  192) == 64);
						}
						else
						{
							do
							{
								if (cursor != codes.length - 3)
								{
									if (cursorY / 27 >= rowsPerView - 1 && cursor - (cursorX / 27) >= rowsPerView - 1)
									{
										cursorX -= 27;
									}
									else
									{
										cursorY += 27;
									}
									cursor++;
								}
								else
								{
									cursorY = 0;
									cursorX = 0;
									cursor = 0;
								}
							}
							while ((byte)(engine.getFlags(codes[cursor]) & 192) == 64);
						}
						updatePageInfo();
					}
				}
				else if (mode == 2)
				{
					if (keyLeft)
					{
						if (targetScroll >= 12)
						{
							targetScroll -= 12;
						}
					}
					else if (keyRight)
					{
						if (lengths[cursor] - targetScroll / 12 > extendedRows)
						{
							targetScroll += 12;
						}
					}
				}
			}
			else if (keyLeft)
			{
				// In the lists left and right move one row at a time.
				scrollUp();
			}
			else if (keyRight)
			{
				scrollDown();
			}
			else if (keyUp)
			{
				// Page up goes to the top visible row, or by a whole view less one if already
				// there, limited to cursor; with cursorX -54 the top is row 2, so cursor 5 gives
				// step 3.
				int step = rowsPerView - 1;
				int top = -cursorX / 27;
				if (cursor != top)
				{
					step = cursor - top;
				}
				if (cursor == 0)
				{
					step = 1;
				}
				else if (step > cursor)
				{
					step = cursor;
				}
				if (cursor != 0)
				{
					for (int n = 1; n <= step; n++)
					{
						// Each spacer within reach lowers the step by one, because scrollUp
						// already skips spacers by itself.
						if (engine.getFlags(codes[cursor -
										   n]) == -55 && step != 1)
						{
							step--;
						}
					}
				}
				for (int n = 0; n < step; n++)
				{
					scrollUp();
				}
			}
			else if (keyDown)
			{
				// Page down, mirroring page up. bottom is the index of the last visible row, and
				// the step is limited by the entries remaining below the cursor.
				int step = rowsPerView - 1;
				int bottom = -cursorX / 27 + (rowsPerView - 1);
				int remaining = (codes.length - 1) - cursor;
				if (cursor != bottom)
				{
					step = bottom - cursor;
				}
				if (remaining == 0)
				{
					step = 1;
				}
				else if (step > remaining)
				{
					step = remaining;
				}
				if (cursor != codes.length - 1)
				{
					for (int n = 1; n <= step; n++)
					{
						if (engine.getFlags(codes[cursor + n]) == -55 && step != 1)
						{
							step--;
						}
					}
				}
				for (int n = 0; n < step; n++)
				{
					scrollDown();
				}
			}
		}
		// Header and hint tickers run only while no box is open.
		if (commandId == -1)
		{
			if (headerWidth != 0)
			{
				scrollX++;
				if (scrollX == (headerWidth + 20))
				{
					scrollX = -20;
				}
			}
			if (hintWidth != 0)
			{
				hintScroll++;
				if (hintScroll == (hintWidth + 20))
				{
					hintScroll = -20;
				}
			}
		}
		// Box kind 9 holds its text 80 frames at the end instead of 20.
		if (messageWidth != 0)
		{
			messageScroll++;
			if (commandId == 9)
			{
				if (messageScroll == (messageWidth + 80))
				{
					messageScroll = -20;
				}
			}
			else if (messageScroll == (messageWidth + 20))
			{
				messageScroll = -20;
			}
		}
		if (mode == 1 || mode == 2)
		{
			int diff;
			// Halves the gap each frame, so a gap of 100 closes as 50, 25, 12 and so on, and snaps
			// once it is within 1, which also ends scrollPending.
			if ((diff = targetScroll - scrollPos) != 0)
			{
				if (diff < -1 || diff > 1)
				{
					scrollPos += diff >> 1;
				}
				else
				{
					scrollPos = targetScroll;
					scrollPending = false;
				}
			}
		}
		else if (mode == 0 || mode == 3)
		{
			int dx;
			if ((commandId == -1 && textWidths != null &&
				textWidths[cursor] != 0))
			{
				nameScroll++;
				if (nameScroll == textWidths[cursor] + 20)
				{
					nameScroll = -20;
				}
			}
			// Both list offsets ease the same way: scrollPos toward cursorX and scrollPosY toward
			// cursorY.
			if ((dx = cursorX - scrollPos) != 0)
			{
				if (dx < -1 || dx > 1)
				{
					scrollPos += dx >> 1;
				}
				else
				{
					scrollPos = cursorX;
					scrollPending = false;
				}
			}
			int dy;
			if ((dy = cursorY - scrollPosY) != 0)
			{
				if (dy < -1 || dy > 1)
				{
					scrollPosY += dy >> 1;
				}
				else
				{
					scrollPosY = cursorY;
					scrollPending = false;
				}
			}
			if (!busy)
			{
				// Rows in view plus two of margin: scrollPos -60 gives firstRow 2, rowOffset 54
				// and lastRow 13, capped at codes.length.
				firstRow = -scrollPos / 27;
				rowOffset = firstRow * 27;
				if (codes != null)
				{
					lastRow = firstRow + rowsPerView + 2;
					if (lastRow > codes.length)
					{
						lastRow = codes.length;
					}
				}
			}
		}
	}

	private void scrollUp()
	{
		// Moves the highlight up until it reaches the top row, then scrolls the list by 27
		// instead.
		do
		{
			if (cursor != 0)
			{
				if (cursorY > 0)
				{
					cursorY -= 27;
				}
				else if (cursorX <= 0)
				{
					cursorX += 27;
				}
				nameScroll = -20;
				cursor--;
			}
			else
			{
				// Wrapping to the last entry: 5 entries with rowsPerView 9 give cursorX 108, which
				// is folded into cursorY as 216 - 108 = 108, row 4 of an unscrolled list.
				cursorY = (rowsPerView - 1) * 27;
				cursorX = (rowsPerView - codes.length) * 27;
				if (cursorX > 0)
				{
					cursorY -= cursorX;
					cursorX = 0;
				}
				cursor = codes.length - 1;
				if (cursor != 0)
				{
					nameScroll = -20;
					scrollPending = true;
				}
			}
		}
		// Repeats past spacer entries (flag -55) except in mode 3, and while the cursor is out of
		// range.
		while (cursor >= codes.length ||
			   (mode != 3 && engine.getFlags(codes[cursor]) == -55));
	}

	private void scrollDown()
	{
		do
		{
			// The highlight moves down until it reaches the last view row, then the list scrolls
			// by 27 instead.
			if (cursor != codes.length - 1)
			{
				if (cursorY / 27 >= rowsPerView - 1 && cursor - (cursorX / 27) >= rowsPerView - 1)
				{
					cursorX -= 27;
				}
				else
				{
					cursorY += 27;
				}
				nameScroll = -20;
				cursor++;
			}
			else
			{
				// From the last entry the cursor wraps to the top, marking scrollPending when the
				// list has more than one entry.
				cursorY = 0;
				cursorX = 0;
				cursor = 0;
				if (cursor != codes.length - 1)
				{
					nameScroll = -20;
					scrollPending = true;
				}
			}
		}
		while (cursor >= codes.length ||
			   (mode != 3 && engine.getFlags(codes[cursor]) == -55));
	}

	/**
	 * Pages exclude kind-64 entries and the last two entries. With 10 names, one kind-64 entry
	 * before cursor 3, the label reads "3/7".
	 */
	private void updatePageInfo()
	{
		int count = 0;
		int countBefore = 0;
		for (int idx = 0; idx < names.length; idx++)
		{
			if ((byte)(engine.getFlags(codes[idx]) & 192) == 64)
			{
				count++;
				if (idx < cursor)
				{
					countBefore++;
				}
			}
		}
		// The last two entries and every kind-64 entry are left out of the page count, and
		// countBefore removes kind-64 entries before cursor from the page number.
		pageCount = names.length - 2 - count;
		pageLabel = (new StringBuffer())
					.append(cursor + 1 - countBefore).append("/").
					append(pageCount).toString();
	}

	public final void showMessage(String text, byte kind)
	{
		commandId = kind;
		softKeyLeft = 0;
		// Kinds 2, 0, 6, 10 and 11 have only a right close key, kind 4 has no keys, kinds 5, 7, 8
		// and 9 have a left action and a right action, and others a left action and back.
		if (kind == 2 || kind == 0 || kind == 6 ||
			kind == 10 || kind == 11)
		{
				blinkCounter = 0;
				softKeyLeft = -1;
				softKeyRight = 1;
		}
		else if (kind == 4)
		{
			softKeyLeft = -1;
			softKeyRight = -1;
		}
		else if (kind == 5 || kind == 7 || kind == 8 || kind == 9)
		{
			softKeyRight = 1;
		}
		else
		{
			softKeyRight = 2;
		}
		// Wrapped to the 194 px box width; only kind 9 passes true to wrap.
		messageText = Midlet.fontMain.wrap (text, 194, kind == 9);
		messageScroll = -20;
		// The excess height over the 74 px box is how far the text scrolls. It is kept even
		// because drawing centers with messageWidth>>1.
		messageWidth = (TextMeasure.lineCount(messageText) * 12) - 74;
		// For example, 10 lines give 120 - 74 = 46 px to scroll, and 5 lines give 0.
		if (messageWidth < 0)
		{
			messageWidth = 0;
		}
		else if (messageWidth % 2 != 0)
		{
			messageWidth--;
		}
	}

	private void showPageStatus(byte kind)
	{
		// Shows string 57 with "pageNumber/total", where total = totalPages - (codes.length - 2) +
		// pageNumber, as a kind 0 box; clearing totalPages makes it show once.
		if (totalPages != 0)
		{
			String text =
						(new StringBuffer()).append(Midlet.strings[57]).
						append(" ").append(pageNumber).append("/").
						append(totalPages - (codes.length - 2) + pageNumber).
						toString();
			showMessage(Midlet.fontMain.wrap (text, 136, false), (byte)0);
			totalPages = 0;
		}
		else
		{
			showMessage(Midlet.strings[15], (byte)0);
		}
	}

	/**
	 * The engine reads pendingPage on its own thread. Completion comes back through onPagesLoaded.
	 */
	public final void loadPages(short id)
	{
		// pageIndex changes only after the load succeeds, so the id waits in pendingId.
		pendingId = id;
		engine.pendingPage = id;
		new Thread(engine).start();
	}

	public final synchronized void onPagesLoaded()
	{
		// On a failed load the old arrays stay, busy is cleared and any box closes.
		if (!engine.loaded)
		{
			busy = false;
			reset();
			return;
		}
		pageIndex = pendingId;
		codes = engine.pageCodes;
		names = engine.pageNames;
		lines = engine.pageBodies;
		textWidths = engine.pageWidths;
		lengths = engine.lineCounts;
		titles = engine.pageLabels;
		// The cursor is moved with scrollUp and scrollDown so cursorX and cursorY stay in step
		// with it; loading blocks input and paint meanwhile.
		if (resumeId != 0)
		{
			short target = resumeId;
			Midlet.loading = true;
			for (int index = 0; index < codes.length; index++)
			{
				if (codes[index] == target)
				{
					while (index < cursor)
					{
						scrollUp();
					}
					while (index > cursor)
					{
						scrollDown();
					}
					break;
				}
			}
			Midlet.loading = false;
			resumeId = 0;
		}
		busy = false;
		// Box kind 4, which has no keys, closes once the load is done.
		if (commandId == 4)
		{
			reset();
		}
		// A set totalPages shows the page status box unless box 10 is already up; otherwise the
		// box closes when the worker has finished.
		if (totalPages != 0)
		{
			if (commandId != 10)
			{
				String text =
							(new StringBuffer()).append(Midlet.strings[57]).
							append(" ").append(pageNumber).append("/").
							append(totalPages - (codes.length - 2) + pageNumber).
							toString();
				showMessage (Midlet.fontMain.wrap (text, 136, false), (byte)0);
				totalPages = 0;
			}
		}
		else if (worker != null && !worker.isAlive())
		{
			reset();
		}
	}

	private void loadImages()
	{
		try
		{
			background = Image.createImage("/images/back.png");
			iconSheet = Image.createImage("/images/ico.png");
			// The icon sheet is one row of 21 equal cells.
			iconWidth = iconSheet.getWidth() / 21;
			iconHeight = iconSheet.getHeight();
			newBadge = Image.createImage("/images/new.png");
			currentLine = Image.createImage("/images/currline.png");
			currentLineWidth = currentLine.getWidth();
			currentLineHeight = currentLine.getHeight();
			buttonSheet = Image.createImage("/images/mbut.png");
			buttonWidth = buttonSheet.getWidth();
			// The button sheet stacks two states, so one button is half its height.
			buttonHeight = buttonSheet.getHeight() / 2;
			button2 = Image.createImage("/images/mbut2.png");
			button2.getWidth();
			button2.getHeight();
			Image.createImage("/images/mboom.png");
			menuBack = Image.createImage("/images/mback.png");
			menuBackSmall = Image.createImage("/images/mbacksm.png");
			menuBackHeight = menuBackSmall.getHeight();
			downArrow = Image.createImage("/images/down.png");
			mask = Image.createImage("/images/mask.png");
			maskWidth = mask.getWidth();
			maskHeight = mask.getHeight();
		}
		catch (Exception ex)
		{
		}
	}

	private void computeScrollLimit()
	{
		hintScroll = -20;
		// Hint lines are 13 px in a 65 px box; 7 lines give 91 - 65 = 26 px to scroll.
		hintWidth = (TextMeasure.lineCount(Midlet.strings[menuIndex + 4]) * 13) - 65;

		if (hintWidth < 0)
		{
			hintWidth = 0;
		}
	}

	public final void setHeaderText(String text)
	{
		nameScroll = -20;
		headerText = text;
		if (headerText != null)
		{
			// The header clip is 180 px, so only the part of the text beyond it scrolls.
			headerWidth = Midlet.fontLarge.width(headerText) - 180;
			if (headerWidth < 0)
			{
				headerWidth = 0;
			}
		}
	}

	/**
	 * False when field 7 is null or "0"; otherwise false only when the first two digits of field 1
	 * parse to 0, in which case field 7 is also cleared, and true in every other case.
	 */
	private boolean isExpired()
	{
		String text;
		if ((text = DataStore.getField((byte)7)) != null && !text.equals("0"))
		{
			if (MainCanvas.parseTwoDigits("00") >=
				MainCanvas.parseTwoDigits(DataStore.getField((byte)1).substring(0, 2)))
			{
				engine.clearFlag ((byte)7);
				return false;
			}
			return true;
		}
		return false;
	}

	static String getWapUrl()
	{
		String appProperty;
		// Uses the WAP-Site property, or a built-in address when it is unset or empty.
		if ((appProperty = Midlet.app.getAppProperty("WAP-Site")) == null || appProperty.equals(""))
		{
			appProperty = "http://wap.vendor.example";
		}
		return appProperty;
	}

	/**
	 * Two-digit zero padding: 7 gives "07", 42 gives "42", and values outside 0 to 99 give "00".
	 */
	static String formatNumber(byte value)
	{
		if (value >= 0 && value <= 99)
		{
			String text;
			if ((text = String.valueOf(value)).length() == 1)
			{
				return (new StringBuffer()).append("0").append(text).
					   toString();
			}
			return text;
		}
		return "00";
	}

	/**
	 * Takes exactly two characters; "-1" passes the length test but parses below 0, so it throws
	 * NumberFormatException as well.
	 */
	static byte parseTwoDigits(String text)
	{
		if (text.length() != 2)
		{
			throw new NumberFormatException();
		}
		int parsed;
		if ((parsed = Integer.parseInt(text)) >= 0 && parsed <= 99)
		{
			return (byte)(parsed & 255);
		}
		else
		{
			throw new NumberFormatException();
		}
	}

	private void pushClip(Graphics graphics, int x, int y, int width, int height)
	{
		// The saved stack holds four clips; deeper pushes only count in clipOverflow and leave the
		// clip unchanged.
		if (clipDepth == clipXs.length)
		{
			clipOverflow++;
			return;
		}
		clipXs[clipDepth] = graphics.getClipX();
		clipYs[clipDepth] = graphics.getClipY();
		clipWidths[clipDepth] = graphics.getClipWidth();
		clipHeights[clipDepth] = graphics.getClipHeight();
		clipDepth++;
		graphics.setClip(x, y, width, height);
	}

	private void popClip(Graphics graphics)
	{
		// Counted overflow pushes are undone first so each popClip matches its pushClip.
		if (clipOverflow != 0)
		{
			clipOverflow--;
			return;
		}
		clipDepth--;
		graphics.setClip(clipXs[clipDepth], clipYs[clipDepth],
						 clipWidths[clipDepth], clipHeights[clipDepth]);
	}

	public final String getAppTitle()
	{
		// Falls back to string 6 when the DataStore has no title.
		if (appTitle == null)
		{
			return Midlet.strings[6];
		}
		return appTitle;
	}

	/**
	 * Field 8 is clamped to 0 to 99 and formatted as two digits; "120" gives "99", while a value
	 * outside the byte range such as "200" throws and gives "00".
	 */
	private String readCounter()
	{
		String text;
		if ((text = DataStore.getField((byte)8)) != null)
		{
			try
			{
				byte parsed;
				if ((parsed = Byte.parseByte(text)) < 0)
				{
					parsed = 0;
				}
				else if (parsed > 99)
				{
					parsed = 99;
				}
				return formatNumber(parsed);
			}
			catch (NumberFormatException ex)
			{
				return formatNumber((byte)0);
			}
		}
		else
		{
			return formatNumber((byte)0);
		}
	}

		public final void setLinks (String serverUrl, String helpUrl, String supportUrl)
		{
			this.serverUrl = serverUrl;
			this.helpUrl = helpUrl;
			this.supportUrl = supportUrl;
		}

		/**
		 * Field 1 is read once and cached, with "0000" when absent, then joined to the two-digit
		 * counter, such as "0000" + "07".
		 */
		static String buildKey (MainCanvas canvas)
		{
			if (canvas.cachedCode == null)
			{
				canvas.cachedCode = DataStore.getField((byte)1);
			}
			if (canvas.cachedCode == null)
			{
				canvas.cachedCode = "0000";
			}
			return canvas.cachedCode + canvas.readCounter ();
		}

		/**
		 * Formats the id as unsigned 16-bit and pads to five digits: 42 gives "00042" and -1 gives
		 * "65535".
		 */
		static String padId (MainCanvas canvas, short id)
		{
			String idString;
			if ((idString = String.valueOf(id & 0xffff)).length() == 1)
			{
				return "0000" + idString;
			}
			if (idString.length() == 2)
			{
				return "000" + idString;
			}
			if (idString.length() == 3)
			{
				return "00" + idString;
			}
			if (idString.length() == 4)
			{
				return "0" + idString;
			}
			else
			{
				return idString;
			}
		}

		/**
		 * Returns the current page number, then advances it.
		 */
		static int nextPageNumber (MainCanvas canvas)
		{
			return canvas.pageNumber++;
		}

		/**
		 * Accepts exactly three characters that parse to a number of at least 0; a negative value
		 * throws.
		 */
		static int parseThreeDigits (MainCanvas canvas, String value)
		{
			int parsed;
			if (value.length() != 3)
			{
				throw new NumberFormatException();
			}
			else if ((parsed = Integer.parseInt (value)) < 0)
			{
				throw new NumberFormatException ();
			}
			return parsed;
		}

		/**
		 * Accepts exactly five characters that parse to a number of at least 0; a negative value
		 * throws.
		 */
		static int parseFiveDigits (MainCanvas canvas, String value)
		{
			int parsed;
			if (value.length() != 5)
			{
				throw new NumberFormatException();
			}
			else if ((parsed = Integer.parseInt (value)) < 0)
			{
				throw new NumberFormatException ();
			}
			return parsed;
		}

		/**
		 * The inverse of padId: five digits up to 65535 stored as a signed short, so "40000"
		 * becomes -25536.
		 */
		static short parseShortId (MainCanvas canvas, String value)
		{
			int parsed;
			if (value.length() != 5)
			{
				throw new NumberFormatException();
			}
			else if ((parsed = Integer.parseInt (value)) < 0
					 || parsed > 0xffff)
			{
				throw new NumberFormatException ();
			}
			return (short)(parsed & 0xffff);
		}
}
