/*
 * Runs a fixed 128x160 full-screen MIDP canvas for browsing a list of pages. The canvas can show a
 * page's text, a two-option menu and modal messages over the list. keyPressed either sets
 * held-direction flags, which tick turns into timed cursor steps, or acts at once through
 * handleSelect and the soft-key branches. tick also eases the scroll offsets toward their targets
 * and advances the marquee counters, and paint draws whichever of list, text, option menu or
 * message the fields menuMode, state and actionType select. loadPages hands a page number to
 * DataStore on a new thread, and onPagesLoaded then adopts the store's row arrays, which tick,
 * paint and the key handlers all index by cursor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	
	// 1 - page list, 2 - option menu
	private byte state;
	/**
	 * -1 keeps the left soft key inert while a message is up; showMessage sets 0 for the message
	 * types that accept it, and paint draws the left label only then or when no message shows.
	 */
	private byte keyState = -1;
	/**
	 * 2 is the normal right-soft behaviour, 1 makes the right soft key dismiss or cancel a
	 * message, and -1 blocks it and stops paint before the right label.
	 */
	private byte screenMode = -1;
	/**
	 * -1 means no message is shown; any other value is the type passed to showMessage, which
	 * decides what FIRE and the soft keys do (2, for example, is the waiting state with animated
	 * dots that the right soft key cancels).
	 */
	private byte actionType = -1;
	
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean upHeld;
	private boolean downHeld;
	/**
	 * Set by keyPressed after it runs its own tick, so the loop thread drops its next tick and one
	 * press does not step twice.
	 */
	private boolean skipTick;
	/**
	 * Counts ticks while any direction is held, capped at 20; keyReleased zeroes it once nothing
	 * is held, so the repeat schedule in tick starts over on the next press.
	 */
	private byte holdTicks;
	
	public String infoName;
	public String infoValue;
	public String infoExtra;
	
	DataStore store;
	LoadTask loader;
	Thread worker;
	
	private byte selectedOption;
	
	/**
	 * Flag bytes used in menuMode 3 in place of store.getFlags for each row.
	 */
	byte[] pageData;
	/**
	 * pageCodes, pageNames, pageLabels, pageBodies, pageWidths and lineCounts are parallel,
	 * indexed by row, and replaced together in onPagesLoaded.
	 */
	short[] pageCodes;
	String[] pageNames;
	String[] pageLabels;
	String[] pageBodies;
	/**
	 * Horizontal scroll range of a row's name when it is selected; 0 turns the name marquee off.
	 */
	int[] pageWidths;
	int[] lineCounts;
	
	/**
	 * Code of the list on screen; -1 before the first load, and 0 is treated as the top level,
	 * where the right soft key offers the exit message instead of going back.
	 */
	short pageIndex;
	int cursor;
	
	/**
	 * listOffset is the target vertical shift of the list in steps of 17 and is never positive
	 * after a wrap; listScroll is the target y of the highlight bar inside the body. scrollOffset
	 * and scrollOffsetY ease toward them in tick.
	 */
	int listOffset;
	int listScroll;
	int pageCounter;
	int extraPages;
	
	Popup popup;
	String caption;
	String note;
	
	/**
	 * Set when the cursor wraps; while true, key repeat in tick is suppressed until an easing
	 * offset settles within 1 pixel of its target.
	 */
	private boolean needsRedraw;
	private boolean fullscreenSet = false;
	
	/**
	 * Frame counter for the dot animation of the waiting message.
	 */
	private int textTick;
	private String messageText;
	private int menuX;
	private int menuY;
	private int menuWidth;
	private int menuHeight;
	private int menuVisibleRows;
	private int popupHeight;
	private int popupVisibleRows;
	private int popupListHeight;
	
	private int titleY;
	private int bodyY;
	private int bodyWidth;
	private int bodyHeight;
	private int rowsPerPage;
	private int scrollBarHeight;
	
	/**
	 * Target vertical text offset in menuMode 1 and 2, always a multiple of the 13-pixel line
	 * height; scrollOffset eases toward it.
	 */
	private int scrollTarget;
	private int scrollOffset;
	private int scrollOffsetY;
	/**
	 * firstRow and lastRow bound the rows paint draws, and rowOffset is firstRow's pixel y; tick
	 * recomputes all three.
	 */
	private int firstRow;
	private int lastRow;
	private int rowOffset;
	
	private Image iconSheet;
	private int iconWidth;
	private int iconHeight;
	private Image newIcon;
	private Image cursorImage;
	private int cursorWidth;
	private int cursorHeight;
	private Image backgroundImage;
	private Image buttonSheet;
	private int buttonWidth;
	private int buttonHeight;
	private Image downImage;
	private Image maskImage;
	private int maskWidth;
	private int maskHeight;
	private Image smallBackground;
	private int smallHeight;
	private Image menuBackground;
	private Image button2Image;
	
	/**
	 * stopLoop and startLoop fold the time spent running into elapsedBase; no other shown code
	 * reads these.
	 */
	private long elapsedBase;
	private long elapsedOffset;
	/**
	 * run keeps looping only while this equals its own thread, so setting it to null ends the loop
	 * after the current frame.
	 */
	private volatile Thread loopThread = null;
	
	//headers
	private String headerText;
	/**
	 * Marquee counters start at -20 and count up each tick: negative values hold the text at its
	 * start for 20 ticks, values past the width hold it at its end, and the counter then wraps
	 * back to -20.
	 */
	private int nameScroll;
	private int headerScrollX;
	private int bodyScroll;
	private int bodyScrollMax;
	private int footerScroll;
	private int headerWidth;
	private int footerWidth;
	
	private short pendingPage;
	/**
	 * After a load, onPagesLoaded moves the cursor to the row whose code equals this; 0 means no
	 * jump.
	 */
	short jumpTarget;
	
	/**
	 * Stack of up to 16 saved list positions {listOffset, listScroll, cursor}, pushed when opening
	 * a row and popped when going back; historyDepth is the next free slot.
	 */
	int[][] history;
	byte historyDepth;
	/**
	 * 0 is the page list, 1 is a row's text with a page indicator, 2 is text opened on top of the
	 * history, and 3 is the list driven by pageData.
	 */
	byte menuMode;
	String cachedId;
	
	/**
	 * Clip stack of four saved rectangles for pushClip and popClip; pushes beyond four only count
	 * in clipSkips, so each popClip still matches its push.
	 */
	private int[] clipXs;
	private int[] clipYs;
	private int[] clipWs;
	private int[] clipHs;
	private int clipDepth;
	private int clipSkips;
	
	public static GameScreen instance;
	
	/**
	 * Ticks the splash image stays up; keyPressed ignores keys until it reaches 0.
	 */
	private int splashFrames = 75;
	
	String appTitle;
	private String pageIndicator;
	private int pageTotal;
	
	private boolean confirmShown = false;
	
	//-------------------------------------------------------------------------
	public GameScreen() {
		instance = this;
		// state is 0 on construction, so this always switches to the list state.
		if (state != 1) {
			Midlet.loading = true;
			state = 1;
			Midlet.loading = false;
		}

		screenMode = 2;
		Midlet.screenWidth = 128;
		Midlet.screenHeight = 160;

		menuX = 1;
		menuY = 29;
		menuWidth = 126;
		menuHeight = 109;
		// 109 / 13 gives 8 visible text lines.
		menuVisibleRows = menuHeight / 13;

		// While loading is true, keyPressed and tick return at once and paint shows the loading
		// text.
		Midlet.loading = true;
		loadImages();
		
		store = new DataStore();
		store.init((byte) 0);

		pageIndex = -1;
		// The popup text area is 120 pixels tall, so it holds 9 lines of 13, or 117 pixels.
		popupHeight = menuHeight + 11;
		popupVisibleRows = popupHeight / 13;
		popupListHeight = popupVisibleRows * 13;
		titleY = 0;
		bodyY = 29;
		bodyWidth = 124;
		bodyHeight = 120;
		// 120 / 17 gives 7 list rows; scrollBarHeight is then 119.
		rowsPerPage = bodyHeight / 17;
		scrollBarHeight = rowsPerPage * 17;
		appTitle = DataStore.getField((byte) 6);
		// Option descriptions 4 and 5 are pre-wrapped to 113 pixels because paint picks one by
		// selectedOption + 4; 6 and 9 are wrapped for the same drawing code.
		Midlet.strings[4] = Midlet.fontSmall.wrap(Midlet.strings[4], 113, false);
		Midlet.strings[5] = Midlet.fontSmall.wrap(Midlet.strings[5], 113, false);
		Midlet.strings[6] = Midlet.fontSmall.wrap(getAppTitle(), 113, false);
		Midlet.strings[9] = Midlet.fontMain.wrap(Midlet.strings[9], 113, false);
		history = new int[16][3];
		historyDepth = 0;
		textTick = 0;
		clipXs = new int[4];
		clipYs = new int[4];
		clipWs = new int[4];
		clipHs = new int[4];
		// Start all marquees in their 20-tick leading pause.
		nameScroll = -20;
		headerScrollX = -20;
		bodyScroll = -20;
		footerScroll = -20;
		// A one-row placeholder so pageCodes[cursor] is valid before the first load finishes.
		pageCodes = new short[] { 0 };
		Midlet.loading = false;
	}

	//-------------------------------------------------------------------------
	protected final void keyPressed(int keyCode) {
		// Keys are ignored during loading and while the splash is shown.
		if (Midlet.loading || splashFrames != 0) return;
		int key = KeyCodes.translate(keyCode, this);
		// Without a message every key passes; with one, only FIRE, the right soft key when
		// screenMode is not -1, and the left soft key when keyState is not -1 get through.
		if (actionType == -1 || (key == KeyCodes.RIGHT_SOFT && screenMode != -1) || (key == KeyCodes.LEFT_SOFT && keyState != -1) || key == KeyCodes.FIRE) {
			// Direction keys only set held flags and clear the opposite one; the actual movement
			// happens in tick.
			if (key == KeyCodes.UP) {
				upHeld = true;
				downHeld = false;
			} else if (key == KeyCodes.DOWN) {
				downHeld = true;
				upHeld = false;
			} else if (key == KeyCodes.LEFT) {
				leftHeld = true;
				rightHeld = false;
			} else if (key == KeyCodes.RIGHT) {
				rightHeld = true;
				leftHeld = false;
			} else if (key == KeyCodes.FIRE) {
				// FIRE in menuMode 2 closes the text: the header is reset from the current row's
				// body and the saved list position is popped.
				if (state != 2 && menuMode == 2) {
					setHeaderText(store.getPageBody(pageCodes[cursor]));
					listOffset = history[--historyDepth][0];
					listScroll = history[historyDepth][1];
					cursor = history[historyDepth][2];
					menuMode = 0;
				} else if (actionType != 0) {
					if (actionType == 10) {
						showPageCount((byte) 10);
					} else if (actionType == 11) {
						saveAndReturn();
					} else if (actionType != 2) {
						handleSelect();
					}
				} else {
					resetState();
				}
			} else if (key == KeyCodes.LEFT_SOFT) {
				handleSelect();
			} else if (key == KeyCodes.RIGHT_SOFT) {
				if (screenMode == 1) {
					if (actionType == 2) {
						// Cancelling the wait marks the running LoadTask as cancelled before the
						// message is cleared.
						loader.cancelled = true;
						resetState();
					} else if (actionType == 6) {
						// Uses DataStore field 3 as the text when it is set, otherwise string 59.
						String message = DataStore.getField((byte) 3);
						if (message != null && !message.equals("")) {
							showMessage(message, (byte) 7);
						} else {
							showMessage(Midlet.strings[59], (byte) 7);
						}
					} else if (actionType == 10) {
						showPageCount((byte) 10);
					} else if (actionType == 11) {
						saveAndReturn();
					} else {
						resetState();
					}
				} else if (screenMode == 2) {
					if (state != 2) {
						// menuMode 1 returns to the list directly; menuMode 2 also pops the saved
						// position.
						if (menuMode != 0 && menuMode != 3) {
							if (menuMode == 1) {
								menuMode = 0;
							} else if (menuMode == 2) {
								setHeaderText(store.getPageBody(pageCodes[cursor]));
								listOffset = history[--historyDepth][0];
								listScroll = history[historyDepth][1];
								cursor = history[historyDepth][2];
								menuMode = 0;
							}
						} else if (actionType != 1 && actionType != 3) {
							// Below the top level, go back: the header takes the current page's
							// text and the position is popped, or reset to the top when the
							// history is empty; at level 0 the exit message (type 1) is offered
							// instead.
							if (pageIndex != 0) {
								setHeaderText(store.getPageText(pageIndex));
								if (historyDepth != 0) {
									listOffset = history[--historyDepth][0];
									listScroll = history[historyDepth][1];
									cursor = history[historyDepth][2];
								} else {
									listOffset = 0;
									listScroll = 0;
									cursor = 0;
								}
								if (menuMode == 3) {
									menuMode = 0;
								}
							} else {
								showMessage(Midlet.strings[10], (byte) 1);
							}
						} else {
							resetState();
						}
					} else {
						// The right soft key in the option menu closes it back to the list.
						System.gc();
						state = 1;
					}
				}
			}
			// Runs a tick at once so the press takes effect before the next frame; exceptions end
			// the handler quietly.
			try {
				skipTick = true;
				tick();
			} catch (java.lang.Exception _exception) {
				return;
			}
		}
	}
		
	//-------------------------------------------------------------------------
	protected final void keyReleased(int keyCode) {
		if (Midlet.loading) return;
		int key;
		if ((key = KeyCodes.translate(keyCode, this)) == KeyCodes.DOWN) {
			downHeld = false;
		} else if (key == KeyCodes.UP) {
			upHeld = false;
		} else if (key == KeyCodes.LEFT) {
			leftHeld = false;
		} else if (key == KeyCodes.RIGHT) {
			rightHeld = false;
		}
		if (!leftHeld && !rightHeld && !upHeld && !downHeld) {
			holdTicks = 0;
		}
	}
	
	//-------------------------------------------------------------------------                      
	private void handleSelect() {
		// In the list state, pending message types act first (1 exits, 3 opens the WAP site then
		// exits, 5 reloads level 0, 7 opens a URL); otherwise the selected row's flags decide.
		if (state == 1) {
			if (actionType == 1) {
				resetState();
				Midlet.app.destroyApp(false);
				Midlet.app.notifyDestroyed();
				return;
			}
			if (actionType == 3) {
				try {
					Midlet.app.platformRequest(getWapUrl());
				} catch (java.lang.Exception _exception) {
				}
				resetState();
				Midlet.app.destroyApp(false);
				Midlet.app.notifyDestroyed();
				return;
			}
			if (actionType == 5) {
				store.setActive(true);
				jumpTarget = -1;
				// jumpTarget -1 asks onPagesLoaded to move to a row whose code is -1 after
				// reloading level 0.
				loadPages((short) 0);
				resetState();
				return;
			}
			if (actionType == 7) {
				try {
					String url = DataStore.getField((byte) 2);
					// DataStore field 2 supplies the URL when set; if the request fails, only the
					// message is cleared.
					if (url == null || url.equals("")) {
						url = getWapUrl();
					}
					Midlet.app.platformRequest(url);
					Midlet.app.destroyApp(false);
					Midlet.app.notifyDestroyed();
					return;
				} catch (java.lang.Exception _exception) {
					resetState();
					return;
				}
			}
			// The top two flag bits are the row kind and the low bits its subtype (see
			// extractKind).
			byte pageFlags;
			if (menuMode != 3) {
				pageFlags = store.getFlags(pageCodes[cursor]);
			} else {
				pageFlags = pageData[cursor];
			}
			byte pageType;
			// Kind 0x40 opens the row's code as a new list and pushes the current position; in
			// menuMode 3 it starts a LoadTask instead, and when store.needsDownload is true it
			// also reloads that code and clears the history.
			if ((pageType = (byte) (pageFlags & 0xc0)) == 64) {
				if (menuMode != 3) {
					loadPages(pageCodes[cursor]);
					history[historyDepth][0] = listOffset;
					history[historyDepth][1] = listScroll;
					history[historyDepth++][2] = cursor;
					cursor = 0;
					listOffset = 0;
					listScroll = 0;
					return;
				}
				showMessage(Midlet.strings[16], (byte) 2);
				repaint();
				if (!store.needsDownload(pageCodes[cursor])) {
					loader = new LoadTask(this, pageCodes[cursor], worker);
				} else {
					showMessage(Midlet.strings[16], (byte) 2);
					repaint();
					loader = new LoadTask(this, pageCodes[cursor], store.getSize(pageCodes[cursor]), worker);
					loadPages(pageCodes[cursor]);
					listOffset = 0;
					listScroll = 0;
					cursor = 0;
					historyDepth = 0;
					menuMode = 0;
				}
				worker = new Thread(loader);
				worker.start();
				return;
			}
			// Kind 0x80 shows the row's text (menuMode 1) on the first select and opens the option
			// menu on the second.
			if (pageType == -128) {
				if (menuMode == 0) {
					scrollTarget = 0;
					updatePageIndicator();
					menuMode = 1;
					return;
				}
				if (menuMode == 1) {
					selectedOption = 0;
					updateOptionScroll();
					state = 2;
					return;
				}
			} else if (pageType == -64) {
				byte subType;
				// Kind 0xC0 with subtype 1 or 4 loads the row's list, pushes the position and
				// shows text in menuMode 2.
				if ((subType = extractKind(pageFlags)) == 1 || subType == 4) {
					loadPages(pageCodes[cursor]);
					history[historyDepth][0] = listOffset;
					history[historyDepth][1] = listScroll;
					history[historyDepth++][2] = cursor;
					cursor = 0;
					listOffset = 0;
					listScroll = 0;
					scrollTarget = 0;
					menuMode = 2;
					return;
				}
				if (subType == 6) {
					StringBuffer url = new StringBuffer().append(Midlet.strings[11]).append(" ");
					String friendUrl;
					// Appends the Friend-URL application property, or a fixed default when it is
					// absent or empty, to string 11.
					if ((friendUrl = Midlet.app.getAppProperty("Friend-URL")) == null || friendUrl.equals("")) {
						friendUrl = "www.catalog.example/catalog/";
					}
					popup = new Popup(url.append(friendUrl).toString(), (byte) 3);
					Midlet.app.display.setCurrent(popup.screen);
					return;
				}
				if (subType == 5) {
					try {
						Midlet.app.platformRequest(getWapUrl());
					} catch (java.lang.Exception _exception) {
					}
					return;
				}
				if (subType == 3) {
					if (!checkTrialExpired()) {
						showMessage(Midlet.strings[16], (byte) 2);
						repaint();
						// Chooses the LoadTask target from the row three from the end: its own
						// code when that row is kind 0x80, otherwise 1000.
						if ((byte) (store.getFlags(pageCodes[pageNames.length - 3]) & 0xc0) == -128) {
							loader = new LoadTask(this, pageIndex, pageCodes[pageNames.length - 3], worker);
						} else {
							loader = new LoadTask(this, pageIndex, (short) 1000, worker);
						}
						worker = new Thread(loader);
						worker.start();
						return;
					}
					showMessage(Midlet.strings[58], (byte) 6);
					return;
				}
				if (subType == 2) {
					if (!checkTrialExpired()) {
						showMessage(Midlet.strings[36], (byte) 2);
						repaint();
						loader = new LoadTask(this, worker);
						worker = new Thread(loader);
						worker.start();
						return;
					}
					showMessage(Midlet.strings[58], (byte) 6);
					return;
				}
				if (subType == 7) {
					showMessage(Midlet.strings[45], (byte) 5);
					return;
				}
				if (subType == 8) {
					selectedOption = 0;
					updateOptionScroll();
					state = 2;
					return;
				}
			}
		} else if (state == 2) {
			// In the option menu, a type 9 message asks once for confirmation with type 11; FIRE
			// on that message then reaches saveAndReturn through keyPressed, and later selects
			// skip the question because confirmShown stays true.
			if (actionType == 9) {
				if (!confirmShown) {
					confirmShown = true;
					showMessage(Midlet.strings[72], (byte) 11);
					return;
				}
				saveAndReturn();
				return;
			}
			if (selectedOption != 2) {
				state = 1;
			}
			// Option 1 is refused with string 58 while checkTrialExpired reports true.
			if (!checkTrialExpired() || selectedOption != 1) {
				// Flags of exactly -56 (0xC8, kind 0xC0 with subtype 8, the entry that opens this
				// menu) give the popup an empty name.
				if (store.getFlags(pageCodes[cursor]) == -56) {
					popup = new Popup("", selectedOption);
				} else {
					popup = new Popup(pageNames[cursor], selectedOption);
				}
				if (selectedOption != 2) {
					Midlet.app.display.setCurrent(popup.screen);
					return;
				}
				String agreementUrl;
				if ((agreementUrl = Midlet.app.getAppProperty("EULA-URL")) != null && !agreementUrl.equals("")) {
					agreementUrl = new StringBuffer().append(Midlet.strings[61]).append(" ").append(agreementUrl).toString();
				} else {
					agreementUrl = new StringBuffer().append(Midlet.strings[61]).append(" ").append("www.catalog.example/catalog/agreement.htm").toString();
				}
				showMessage(agreementUrl, (byte) 9);
				return;
			}
			showMessage(Midlet.strings[58], (byte) 6);
		}
	}

	/**
	 * Kind 0x40 keeps the low 5 bits because bit 0x20 is the mark read by isMarked; kind 0xC0
	 * keeps 6 bits, so -55 (0xC9) gives subtype 9, and other kinds give 0.
	 */
	private byte extractKind(byte b) {
		switch ((byte) (b & 0xc0)) {
		default:
			return 0;
		case 64:
			return ((byte) (b & 0x1f));
		case -64:
			return ((byte) (b & 0x3f));
		}
	}
	
	/**
	 * Bit 0x20 makes paint draw the small marker image beside the row icon.
	 */
	private static boolean isMarked(byte b) {
		if ((b & 0x20) == 32) {
			return true;
		}
		return false;
	}
	
	//-------------------------------------------------------------------------
	protected final void paint(Graphics g) {
		if (!Midlet.ready) return;
		// Full-screen mode is set on the first paint, and the fixed size is restored afterwards.
		if (!fullscreenSet) {
			setFullScreenMode(true);
			Midlet.screenWidth = 128;
			Midlet.screenHeight = 160;
			fullscreenSet = true;
		}
		
		g.clipRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
		
		if (splashFrames != 0) {
			g.setColor(0x000000);
			g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
			g.drawImage(Midlet.splash,
					(Midlet.screenWidth - Midlet.splash.getWidth()) >> 1,
					(Midlet.screenHeight - Midlet.splash.getHeight()) >> 1, 0);
			return;
		}
		
		// Just after a load swaps in a shorter list, lastRow can still exceed the row count until
		// tick recomputes it, so the list modes skip that frame instead of indexing past the end.
		if (lastRow > pageCodes.length) {
			if (menuMode == 3 || menuMode == 0) return;
		}
		
		if (busy) return;
		
		if (Midlet.loading) {
			g.setColor(0x00000000);
			g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
			g.drawString("Loading...", (Midlet.screenWidth / 2), (Midlet.screenHeight / 2), 0);
			return;
		}
		
		g.drawImage(backgroundImage, 0, 0, 0);
		
		//title
		if (headerText != null) {
			// The title sits at (38, 8) in an 89-pixel clip; a negative headerScrollX holds the
			// start, values up to headerWidth slide the text left, and larger values hold the end.
			g.translate(38, 8);
			if (headerWidth != 0) {
				pushClip(g, 0, 0, 89, 13);
				if (headerScrollX >= 0) {
					if (headerScrollX <= headerWidth) {
						Midlet.fontLarge.drawText(g, headerText, -headerScrollX, 0, false);
					}
					else {
						Midlet.fontLarge.drawText(g, headerText, -headerWidth, 0, false);
					}
				}
				else {
					Midlet.fontLarge.drawText(g, headerText, 0, 0, false);
				}
				popClip(g);
			}
			else 
				Midlet.fontLarge.drawTextAt(g, headerText, 0, 0, 0, false);
			
			g.translate(-38, -8);
		}

		try {
		if (menuMode == 0) {
			g.translate(0, bodyY);
			// Pixel y of firstRow inside the body: with scrollOffset -40, firstRow is 2 and
			// rowOffset 34, so offset is -6 and that row is partly clipped at the top.
			int offset = scrollOffset + rowOffset;
			
			if (pageCodes != null) {
				pushClip(g, 0, 0, bodyWidth, bodyHeight);
				// The first pass draws icon cell 0 as each row's background, then the highlight
				// bar goes on top of it, and the second pass draws icons and names above both.
				int row = firstRow;
				while (row < lastRow) {
					if (row >= 0) {
						byte pageFlags;
						byte pageType = (byte) ((pageFlags = store.getFlags(pageCodes[row])) & 0xc0);
						byte subType = extractKind(pageFlags);
						// Kind 0xC0 rows with subtype 9 draw nothing at all.
						if (pageType != -64 || subType != 9) {
							g.drawRegion(iconSheet, 0, 0, iconWidth, iconHeight, 0, 1, offset + 5, 0);
						}
					}
					row++;
					offset += 17;
				}
				popClip(g);
		   
				if (pageCodes.length > 0) {
					if (pageNames.length > rowsPerPage) {
						// When the list overflows, the bar is drawn in two pieces that leave out 3
						// pixels, so it ends short of the scrollbar column at the right.
						g.drawRegion(cursorImage, 0, 0, cursorWidth - 13, cursorHeight, 0, 0, scrollOffsetY, 0);
						g.drawRegion(cursorImage, cursorWidth - 10, 0, 10, cursorHeight, 0, cursorWidth - 13, scrollOffsetY, 0);
					}
					else
						g.drawImage(cursorImage, 0, scrollOffsetY, 0);
				}
			}
			
			pushClip(g, 0, 0, bodyWidth, bodyHeight);
			
			offset = scrollOffset + rowOffset;
			
			if (pageCodes != null) {
				int row = firstRow;
				while (row < lastRow) {
					if (row >= 0) {
						byte pageFlags;
						byte subType = extractKind(pageFlags = store.getFlags(pageCodes[row]));
						byte pageType;
						if ((pageType = (byte) (pageFlags & 0xc0)) != -64 || subType != 9) {
							if (pageType != -64) {
								// The sheet holds 21 cells: other kinds use cell subtype + 1, kind
								// 0xC0 uses cell subtype + 12.
								g.drawRegion(iconSheet, iconWidth * (subType + 1), 0, iconWidth, iconHeight, 0, 1, offset, 0);
								if (isMarked(pageFlags)) g.drawImage(newIcon, 1 + iconWidth, offset, 0);
							} else {
								g.drawRegion(iconSheet, iconWidth * (subType + 12), 0, iconWidth, iconHeight, 0, 1, offset, 0);
							}
							// Kind 0x80 rows show their label rather than their name.
							if (pageType == -128) {
								Midlet.fontMain.drawText(g, pageLabels[row], 1 + iconWidth + 5, offset, false);
							} else {
								// Only the selected row's name scrolls, inside a 104-pixel clip,
								// held at its start while nameScroll is negative and at its end
								// past pageWidths.
								if (cursor == row && pageWidths[row] != 0 && nameScroll >= 0) {
									pushClip(g, 1 + iconWidth + 5, offset, 104, 13);
									if (nameScroll <= pageWidths[row])
										Midlet.fontMain.drawText(g, pageNames[row], 1 + iconWidth - nameScroll + 5, offset, false);
									else
										Midlet.fontMain.drawText(g, pageNames[row], 1 + iconWidth - pageWidths[row] + 5, offset, false);
									popClip(g);
								} else
									Midlet.fontMain.drawText(g, pageNames[row], 1 + iconWidth + 5, offset, false);
							}
						}
					}
					row++;
					offset += 17;
				}
			}
			popClip(g);
			if (pageNames.length > rowsPerPage) {
				g.setColor(0x5470d0);
				// A zero-width rect draws a vertical line: with 14 rows the content is 238 pixels,
				// so listOffset -34 gives y 34*119/238 = 17 and a height of 119*119/238 = 59.
				g.drawRect(bodyWidth + 5, -listOffset * scrollBarHeight / (pageNames.length * 17), 0, scrollBarHeight * scrollBarHeight / (pageNames.length * 17));
			}
			g.translate(0, -bodyY);
		} else if (menuMode == 1) {
			g.translate(menuX, menuY);
			
			if (pageTotal > 1)
				Midlet.fontMain.drawTextAt(g, pageIndicator, menuWidth >> 1, menuHeight, 1, false);
			pushClip(g, 0, 0, menuWidth + 2, menuHeight);
			// The bounds check keeps a stale cursor from indexing past pageBodies.
			if (cursor < pageBodies.length) Midlet.fontMain.drawText(g, pageBodies[cursor], 0, -scrollOffset, false);
			popClip(g);
			// The text scrollbar uses the same proportion as the list bar, with 13-pixel lines and
			// the 109-pixel area.
			if (lineCounts[cursor] > menuVisibleRows) {
				g.setColor(0x5470d0);
				g.drawRect(menuWidth - 1, menuHeight * scrollTarget / (lineCounts[cursor] * 13), 0, menuHeight * menuHeight / (lineCounts[cursor] * 13));
			}
			g.translate(-menuX, -menuY);
			if (pageTotal > 1) {
				g.drawRegion(iconSheet, iconWidth, 0, iconWidth, iconHeight, 0, 8, 138, 0);
				g.drawRegion(iconSheet, iconWidth, 0, iconWidth, iconHeight, 0, 109, 138, 0);
				Midlet.fontMain.drawText(g, "<", 0, 138, false);
				Midlet.fontMain.drawText(g, "4", 12, 138, false);
				Midlet.fontMain.drawText(g, "6", 113, 138, false);
				Midlet.fontMain.drawText(g, ">", 123, 138, false);
			}
		} else if (menuMode == 2) {
			g.translate(menuX, menuY);
			pushClip(g, 0, 0, menuWidth + 2, popupHeight);
			Midlet.fontMain.drawText(g, pageBodies[cursor], 0, -scrollOffset, false);
			popClip(g);
			if (lineCounts[cursor] > popupVisibleRows) {
				g.setColor(0x5470d0);
				g.drawRect(menuWidth - 1, popupListHeight * scrollTarget / (lineCounts[cursor] * 13), 0, popupListHeight * popupListHeight / (lineCounts[cursor] * 13));
			}
			g.translate(-menuX, -menuY);
		} else if (menuMode == 3) {
			// menuMode 3 repeats the list drawing, but flags come from pageData and subtype 9 rows
			// still draw in the second pass.
			g.translate(0, menuY);
			int offset = scrollOffset + rowOffset;
			
			if (pageCodes != null) {
				pushClip(g, 0, 0, bodyWidth, bodyHeight);
				int row = firstRow;
				while (row < lastRow) {
					if (row >= 0) {
						byte pageType = (byte) (pageData[row] & 0xc0);
						byte subType = extractKind(pageData[row]);
						if (pageType != -64 || subType != 9) {
							g.drawRegion(iconSheet, 0, 0, iconWidth, iconHeight, 0, 1, offset + 5, 0);
						}
					}
					row++;
					offset += 17;
				}
				popClip(g);
		   
				if (pageCodes.length > 0) {
					if (pageNames.length > rowsPerPage) {
						g.drawRegion(cursorImage, 0, 0, cursorWidth - 13, cursorHeight, 0, 0, scrollOffsetY, 0);
						g.drawRegion(cursorImage, cursorWidth - 10, 0, 10, cursorHeight, 0, cursorWidth - 13, scrollOffsetY, 0);
					}
					else
						g.drawImage(cursorImage, 0, scrollOffsetY, 0);
				}
			}
			
			pushClip(g, 0, 0, bodyWidth, bodyHeight);
			
			offset = scrollOffset + rowOffset;
			
			if (pageCodes != null) {
				int row = firstRow;
				while (row < lastRow) {
					byte pageType = (byte) (pageData[row] & 0xc0);
					byte subType = extractKind(pageData[row]);
					if (pageType != -64) {
						g.drawRegion(iconSheet, iconWidth * (subType + 1), 0, iconWidth, iconHeight, 0, 1, offset, 0);
						if (isMarked(pageData[row])) g.drawImage(newIcon, 1 + iconWidth, offset, 0);
					} else {
						g.drawRegion(iconSheet, iconWidth * (subType + 12), 0, iconWidth, iconHeight, 0, 1, offset, 0);
					}
					
					if (cursor == row && pageWidths[row] != 0 && nameScroll >= 0) {
						pushClip(g, 1 + iconWidth + 5, offset, 104, 13);
						if (nameScroll <= pageWidths[row])
							Midlet.fontMain.drawText(g, pageNames[row], 1 + iconWidth - nameScroll + 5, offset, false);
						else
							Midlet.fontMain.drawText(g, pageNames[row], 1 + iconWidth - pageWidths[row] + 5, offset, false);
						popClip(g);
					} else
						Midlet.fontMain.drawText(g, pageNames[row], 1 + iconWidth + 5, offset, false);
					row++;
					offset += 17;
				}
			}
			
			popClip(g);
			if (pageNames.length > rowsPerPage) {
				g.setColor(0x5470d0);
				g.drawRect(bodyWidth + 5, -listOffset * scrollBarHeight / (pageNames.length * 17), 0, scrollBarHeight * scrollBarHeight / (pageNames.length * 17));
			}
			g.translate(0, -menuY);
		}
		
		//menu elements
		if (state == 2) {
			// The option menu dims the screen with tiles unless a message will do it below.
			if (actionType == -1) drawTiles(g);
			
			//show menu items
			g.drawImage(menuBackground, 4, 40, 0);
			Midlet.fontLarge.drawLines(g, Midlet.strings[9], 63, 42, 1, false);
			for (int i = 0; i < 2; i++) {
				if (i != 2) {
					if (i != selectedOption) {
						// buttonSheet holds two button images stacked; the top half marks the
						// selected option and the bottom half the others, placed at y 70 + i *
						// (buttonHeight + 3).
						g.drawRegion(buttonSheet, 0, buttonHeight, buttonWidth, buttonHeight, 0, 10, i * (buttonHeight + 3) + 40 + 30, 0);
					} else {
						g.drawRegion(buttonSheet, 0, 0, buttonWidth, buttonHeight, 0, 10, i * (buttonHeight + 3) + 40 + 30, 0);
					}
				}
				if (i == selectedOption)
					Midlet.fontLarge.drawTextAt(g, Midlet.strings[i], 10 + buttonWidth / 2, i * (buttonHeight + 3) + 40 + 30, 1, false);
				else Midlet.fontMain.drawTextAt(g, Midlet.strings[i], 10 + buttonWidth / 2, i * (buttonHeight + 3) + 40 + 30, 1, false);
			}
			// The selected option's description scrolls through a 21-pixel window under the same
			// hold-then-slide rule as the title.
			pushClip(g, 6, 121, 115, 21);
			if (bodyScroll >= 0) {
				if (bodyScroll <= bodyScrollMax) Midlet.fontSmall.drawLines(g, Midlet.strings[selectedOption + 4], 64, 121 - bodyScroll, 1, false);
				else Midlet.fontSmall.drawLines(g, Midlet.strings[selectedOption + 4], 64, 121 - bodyScrollMax, 1, false);
			} else Midlet.fontSmall.drawLines(g, Midlet.strings[selectedOption + 4], 64, 121, 1, false);
			popClip(g);
		}
		
		//draw message
		if (actionType != -1) {
			drawTiles(g);
			g.drawImage(smallBackground, 4, 60, 0);
			String str = messageText;
			int lineCount = 0;
			int len = str.length();
			// Counts '\n' and '~' separators, adds one for unterminated text and then drops one
			// unless waiting: "Ab~Cd" gives 2, then 1.
			for (int i = 0; i < len; i++) if (str.charAt(i) == '\n' || str.charAt(i) == '~') lineCount++;
			if (str.charAt(len - 1) != '\n' && str.charAt(len - 1) != '~') lineCount++;
			if (lineCount > 1 && actionType != 2) lineCount--;
			// Text taller than the 36-pixel box is clipped and scrolled by footerScroll around a
			// centred starting position.
			if (footerWidth != 0) {
				pushClip(g, 4, 62, 119, 36);
				if (footerScroll >= 0) {
					if (footerScroll <= footerWidth) Midlet.fontMain.drawLines(g, messageText, Midlet.screenWidth >> 1, 60 + ((smallHeight - lineCount * 13) >> 1) + (footerWidth >> 1) - footerScroll, 1, false);
					else Midlet.fontMain.drawLines(g, messageText, Midlet.screenWidth >> 1, 60 + ((smallHeight - lineCount * 13) >> 1) - (footerWidth >> 1), 1, false);
				} else Midlet.fontMain.drawLines(g, messageText, Midlet.screenWidth >> 1, 60 + ((smallHeight - lineCount * 13) >> 1) + (footerWidth >> 1), 1, false);
				popClip(g);
			} else Midlet.fontMain.drawLines(g, messageText, Midlet.screenWidth >> 1, 60 + ((smallHeight - lineCount * 13) >> 1), 1, false);
		}

		// Progress bar along the bottom 5 pixels, Midlet.progressWidth pixels wide.
		if (Midlet.progressWidth != 0) {
			g.setColor(0xffffff);
			g.fillRect(0, Midlet.screenHeight - 5, Midlet.progressWidth, 5);
		}
		g.drawImage(downImage, 0, 150, 0);
		// The left label is hidden for message types 2, 0, 6 and 10, and otherwise drawn only when
		// no message shows or keyState allows the left key; its text depends on type 3 and
		// menuMode.
		if (actionType != 2 && actionType != 0 && actionType != 6 && actionType != 10 && (actionType == -1 || keyState != -1)) {
			if (actionType == 3) {
				Midlet.fontLarge.drawTextAt(g, Midlet.strings[20], 18, 149, 1, false);
			} else if (menuMode != 0 && actionType == -1) {
				if (menuMode == 1) {
					Midlet.fontLarge.drawTextAt(g, Midlet.strings[17], 29, 149, 1, false);
				} else if (menuMode == 3) {
					Midlet.fontLarge.drawTextAt(g, Midlet.strings[43], 29, 149, 1, false);
				}
			} else {
				Midlet.fontLarge.drawTextAt(g, Midlet.strings[3], 18, 149, 1, false);
			}
		}
		if (screenMode == -1) return;
		// The right label reads string 35 for dismiss-only messages and menuMode 2, string 7 for
		// going back below the top level, string 8 for exiting from the list, and string 19
		// otherwise.
		if (actionType != 0 && menuMode != 2 && actionType != 6 && actionType != 10 && actionType != 11) {
			if (pageIndex != 0 && actionType != 2 && state != 2) {
				Midlet.fontLarge.drawTextAt(g, Midlet.strings[7], 107, 149, 1, false);
			} else if (actionType != 3 && actionType != 5 && actionType != 2 && actionType != 1 && actionType != 7 && actionType != 8 && state != 2) {
				Midlet.fontLarge.drawTextAt(g, Midlet.strings[8], 107, 149, 1, false);
			} else {
				Midlet.fontLarge.drawTextAt(g, Midlet.strings[19], 107, 149, 1, false);
			}
		} else {
			Midlet.fontLarge.drawTextAt(g, Midlet.strings[35], 107, 149, 1, false);
		}
		} catch (java.lang.Exception _exception) {
		}
	}
	
	//-------------------------------------------------------------------------
	private void drawTiles(Graphics g) {
		// Tiles the mask image across the whole screen to cover what lies beneath.
		for (int i = 0; i < Midlet.screenWidth; i += maskWidth) {
			for (int j = 0; j < Midlet.screenHeight; j += maskHeight) {
				g.drawImage(maskImage, i, j, 0);
			}
		}
	}
	
	//-------------------------------------------------------------------------
	public final void resetState() {
		keyState = -1;
		screenMode = 2;
		actionType = -1;
		// A popup that is still open is kept; only a missing or dismissed one is dropped.
		if (popup == null || popup.dismissed) {
			popup = null;
		}
		System.gc();
	}

	//-------------------------------------------------------------------------
	private void saveAndReturn() {
		// Flags -56 mean the row is the option-menu entry, so the popup gets no name.
		if (store.getFlags(pageCodes[cursor]) == -56) {
			popup = new Popup("", selectedOption);
		} else {
			popup = new Popup(pageNames[cursor], selectedOption);
		}
		Midlet.app.display.setCurrent(popup.screen);
		resetState();
		state = 1;
	}
	
	//-------------------------------------------------------------------------
	public final synchronized void startLoop() {
		loopThread = new Thread(this);
		loopThread.start();
		// Stores start time minus elapsedBase; stopLoop later adds the running time back into
		// elapsedBase.
		elapsedOffset = System.currentTimeMillis() - elapsedBase;
	}
	
	//-------------------------------------------------------------------------
	public final synchronized void stopLoop() {
		elapsedBase = System.currentTimeMillis() - elapsedOffset;
		loopThread = null;
	}

	//-------------------------------------------------------------------------
	public final void run() {
		Thread thisThread = Thread.currentThread();
		try {
			// Ticks and repaints only while the canvas is shown, but the loop still paces itself
			// when hidden.
			while (thisThread == loopThread) {
				long start = System.currentTimeMillis();
				if (isShown()) {
					try {
						if (!skipTick) tick();
						else skipTick = false;
					} catch (Exception e) {}
			
					// animated dots while waiting
					if (actionType == 2) {
						// Adds a dot at frames 10, 20 and 30 and strips all three at 40, so the
						// dots cycle every 40 frames.
						if (textTick == 40) {
							messageText = messageText.substring(0, messageText.length() - 3);
							textTick = 0;
						} else if (textTick == 30 || textTick == 20 || textTick == 10) {
							messageText = new StringBuffer().append(messageText).append(".").toString();
						}
						textTick++;
					}
					repaint();
				}
		
				long delta = System.currentTimeMillis() - start;
				
				// Waits out the rest of frameDelay on this object's monitor, which releases it for
				// the synchronized methods; if a frame overran, the thread only yields.
				if (delta < Midlet.frameDelay) {
					synchronized (this) {
						wait(Midlet.frameDelay - delta);
					}
				} else Thread.yield();
			}
		} catch (java.lang.Exception _exception) {}
	}
	
	//-------------------------------------------------------------------------
	private synchronized void tick() {
		if (Midlet.loading) return;
		
		// Counts down the splash and releases its image when done; no other work happens until
		// then.
		if (splashFrames != 0) {
			splashFrames--;
			if (splashFrames == 0) {
				Midlet.splash = null;
			}
			return;
		}
		
		if ((leftHeld || rightHeld || upHeld || downHeld) && holdTicks < 0x14) holdTicks++;
		
		// key repeat on selected hold durations
		if (!needsRedraw && (holdTicks >= 19 || holdTicks == 17 || holdTicks == 15 || holdTicks == 8 || holdTicks == 1)) {
			if (state == 2) {
				if (leftHeld && selectedOption != 0) {
					selectedOption--;
					updateOptionScroll();
				} else if (rightHeld && selectedOption != 1) {
					selectedOption++;
					updateOptionScroll();
				}
			} else if (menuMode != 0 && menuMode != 3) {
				// In menuMode 1, left and right scroll the text by a line, and right stops once
				// the remaining lines fit; up and down change the page, skipping kind 0x40 rows.
				if (menuMode == 1) {
					if (leftHeld) {
						if (scrollTarget >= 13) scrollTarget -= 13;
					} else if (rightHeld) {
						if (lineCounts[cursor] - (scrollTarget / 13) > menuVisibleRows) scrollTarget += 13;
					} else if (upHeld || downHeld) {
						scrollTarget = 0;
						if (upHeld) {
							do {
								if (cursor != 0) {
									if (listScroll > 0) {
										listScroll -= 17;
									} else if (listOffset <= 0) {
										listOffset += 17;
									}
									cursor--;
								} else {
									// Wrapping up from row 0 goes to the third row from the end,
									// leaving out the last two: with 10 rows the cursor goes to
									// row 7.
									listScroll = (rowsPerPage - 3) * 17;
									listOffset = (rowsPerPage - pageCodes.length) * 17;
									if (listOffset > 0) {
										listScroll -= listOffset;
										listOffset = 0;
									}
									cursor = pageCodes.length - 3;
								}
							} while (((byte) (store.getFlags(pageCodes[cursor]) & 0xc0)) == 64);
						} else {
							do {
								if (cursor != pageCodes.length - 3) {
									if (listScroll / 17 >= rowsPerPage - 1 && cursor - listOffset / 17 >= rowsPerPage - 1) {
										listOffset -= 17;
									} else {
										listScroll += 17;
									}
									cursor++;
								} else {
									listScroll = 0;
									listOffset = 0;
									cursor = 0;
								}
							} while (((byte) (store.getFlags(pageCodes[cursor]) & 0xc0)) == 64);
						}
						updatePageIndicator();
					}
				} else if (menuMode == 2) {
					if (leftHeld) {
						if (scrollTarget >= 13) scrollTarget -= 13;
					} else if (rightHeld) {
						if (lineCounts[cursor] - (scrollTarget / 13) > popupVisibleRows) scrollTarget += 13;
					}
				}
			} else {
				if (leftHeld) moveUpRow();
				else if (rightHeld) moveDownRow();
				else if (upHeld) {
					// Up moves first to the top visible row, or by rowsPerPage - 1 when already
					// there, but never past row 0; each -55 row in range shortens the step because
					// moveUpRow already skips it. With listOffset -68 the top is row 4: cursor 6
					// moves 2 and cursor 4 moves 4.
					int step = (rowsPerPage - 1);
					int top = -listOffset / 17;
					if (cursor != top) step = (cursor - top);
					if (cursor == 0) step = 1;
					else if (step > cursor) step = cursor;
					if (cursor != 0) {
						for (int i = 1; i <= step; i++) {
							if (store.getFlags(pageCodes[cursor - i]) == -55 && step != 1) {
								step--;
							}
						}
					}
					for (int i = 0; i < step; i++) {
						moveUpRow();
					}
				} else if (downHeld) {
					int step = (rowsPerPage - 1);
					// bottom is the last visible row and remaining is the number of rows left below
					// the cursor.
					int bottom = -listOffset / 17 + rowsPerPage - 1;
					int remaining = (pageCodes.length - 1) - cursor;
					if (cursor != bottom) step = (bottom - cursor);
					if (remaining == 0) step = 1;
					else if (step > remaining) step = remaining;
					if (cursor != (pageCodes.length - 1)) {
						for (int i = 1; i <= step; i++) {
							if (store.getFlags(pageCodes[cursor + i]) == -55 && step != 1) {
								step--;
							}
						}
					}
					for (int i = 0; i < step; i++) {
						moveDownRow();
					}
				}
			}
		}
		
		// Title and option marquees advance only when no message is shown.
		if (actionType == -1) {
			if (headerWidth != 0) {
				headerScrollX++;
				if (headerScrollX == (headerWidth + 20))
					headerScrollX = -20;
			}
			if (bodyScrollMax != 0) {
				bodyScroll++;
				if (bodyScroll == (bodyScrollMax + 20))
					bodyScroll = -20;
			}
		}
	
		if (footerWidth != 0) {
			footerScroll++;
			// A type 9 message holds its end for 80 ticks instead of 20.
			if (actionType == 9) {
				if (footerScroll == (footerWidth + 80))
					footerScroll = -20;
			} else {
				if (footerScroll == (footerWidth + 20))
					footerScroll = -20;
			}
		}
		
		if (menuMode == 1 || menuMode == 2) {
			// Halves the distance each tick and snaps when within 1: from -34 toward 0 it goes
			// -17, -9, -5, -3, -2, -1, 0.
			int delta = scrollTarget - scrollOffset;
			if (delta != 0) {
				if (delta < -1 || delta > 1) {
					scrollOffset += (delta >> 1);
				} else {
					scrollOffset = scrollTarget;
					needsRedraw = false;
				}
			}
			// The text modes skip the row-window update below.
			return;
		} else if (menuMode == 0 || menuMode == 3) {
			if (actionType == -1 && pageWidths != null && pageWidths[cursor] != 0) {
				nameScroll++;
				if (nameScroll == (pageWidths[cursor] + 20))
					nameScroll = -20;
			}
		
			int delta = listOffset - scrollOffset;
			if (delta != 0) {
				if (delta < -1 || delta > 1) {
					scrollOffset += ((delta) >> 1);
				} else {
					scrollOffset = listOffset;
					needsRedraw = false;
				}
			}
		
			int deltaY = listScroll - scrollOffsetY;
			if (deltaY != 0) {
				if (deltaY < -1 || deltaY > 1)
					scrollOffsetY += ((deltaY) >> 1);
				else {
					scrollOffsetY = listScroll;
					needsRedraw = false;
				}
			}
		
			// Two extra rows cover the partly visible rows at each edge; the window is not
			// recomputed while a load is busy.
			if (!busy) {
				firstRow = (-scrollOffset / 17);
				rowOffset = (firstRow * 17);
				if (pageCodes != null) {
					lastRow = (firstRow + rowsPerPage + 2);
					if (lastRow > pageCodes.length) {
						lastRow = pageCodes.length;
					}
				}
			}
		}
	}
	
	//-------------------------------------------------------------------------
	private void moveUpRow() {
		// Moves the highlight bar up until it reaches the top, then scrolls the list instead; the
		// loop repeats over rows whose flags are -55 (except in menuMode 3) and over out-of-range
		// cursors.
		do {
			if (cursor != 0) {
				if (listScroll > 0) {
					listScroll -= 17;
				} else if (listOffset <= 0) {
					listOffset += 17;
				}
				nameScroll = -20;
				cursor--;
			} else {
				// Wrapping to the last row scrolls it to the bottom of the view: with 10 rows
				// listOffset is -51 and the bar sits at row 6 of the view; with 4 rows listOffset
				// would be 51, so the bar moves down to 51 instead and the list stays at 0.
				listScroll = (rowsPerPage - 1) * 17;
				listOffset = (rowsPerPage - pageCodes.length) * 17;
				if (listOffset > 0) {
					listScroll -= listOffset;
					listOffset = 0;
				}
				cursor = pageCodes.length - 1;
				if (cursor != 0) {
					nameScroll = -20;
					needsRedraw = true;
				}
			}
		} while (cursor >= pageCodes.length || menuMode != 3 && store.getFlags(pageCodes[cursor]) == -55);
	}

	//-------------------------------------------------------------------------
	private void moveDownRow() {
		do {
			if (cursor != pageCodes.length - 1) {
				// The list scrolls only once both the bar and the cursor's position in the view
				// have reached the bottom row; before that only the bar moves.
				if (listScroll / 17 >= rowsPerPage - 1 && cursor - listOffset / 17 >= rowsPerPage - 1) {
					listOffset -= 17;
				} else {
					listScroll += 17;
				}
				nameScroll = -20;
				cursor++;
			} else {
				listScroll = 0;
				listOffset = 0;
				cursor = 0;
				if (cursor != pageCodes.length - 1) {
					nameScroll = -20;
					needsRedraw = true;
				}
			}
		} while (cursor >= pageCodes.length || menuMode != 3 && store.getFlags(pageCodes[cursor]) == -55);
	}
	
	//-------------------------------------------------------------------------
	private void updatePageIndicator() {
		// Pages exclude kind 0x40 rows and the last two rows: with 10 rows, rows 0 and 1 of kind
		// 0x40 and cursor 4, the indicator reads "3/6".
		int skippedPages = 0;
		int skippedBefore = 0;
		for (int i = 0; i < pageNames.length; i++)
			if ((byte) (store.getFlags(pageCodes[i]) & 0xc0) == 64) {
				skippedPages++;
				if (i < cursor) skippedBefore++;
			}
		pageTotal = pageNames.length - 2 - skippedPages;
		int pageNumber = cursor + 1 - skippedBefore;
		pageIndicator = new StringBuffer().append(pageNumber).append("/").append(pageTotal).toString();
	}
	
	//-------------------------------------------------------------------------
	public final void showMessage(String message, byte actType) {
		actionType = actType;
		keyState = 0;
		
		// Types 2, 0, 6, 10 and 11 leave the left key inert and let the right key dismiss or
		// cancel; type 4 blocks both soft keys; types 5, 7, 8 and 9 allow both.
		if (actType == 2 || actType == 0 || actType == 6 || actType == 10 || actType == 11) {
			textTick = 0;
			keyState = -1;
			screenMode = 1;
		} else if (actType == 4) {
			keyState = -1;
			screenMode = -1;
		} else if (actType == 5 || actType == 7 || actType == 8 || actType == 9) {
			screenMode = 1;
		} else {
			screenMode = 2;
		}
		messageText = Midlet.fontMain.wrap(message, 113, actType == 9);
		footerScroll = -20;
		// Overflow beyond the 36-pixel box, kept even so paint can halve it exactly: 4 lines give
		// 16, and 5 lines give 29, rounded down to 28.
		footerWidth = (TextMeasure.lineCount(messageText) * 13) - 36;
		if (footerWidth < 0) {
			footerWidth = 0;
		} else if (footerWidth % 2 != 0) {
			footerWidth--;
		}
	}

	//-------------------------------------------------------------------------
	private void showPageCount(byte actType) {
		if (extraPages != 0) {
			// Shows counter/total, where total is extraPages - (rows - 2) + pageCounter: 12, 10
			// rows and counter 3 give "3/7"; extraPages is then cleared so the count shows once.
			String body = new StringBuffer().append(Midlet.strings[57]).append(" ").append(pageCounter).append("/").append((extraPages - (pageCodes.length - 2)) + pageCounter).toString();
			showMessage(Midlet.fontMain.wrap(body, 113, false), (byte) 0);
			extraPages = 0;
			return;
		} else {
			showMessage(Midlet.strings[15], (byte) 0);
		}
	}

	//-------------------------------------------------------------------------
	public final void loadPages(short pageNum) {
		// pendingPage becomes pageIndex once onPagesLoaded accepts the result.
		pendingPage = pageNum;
		store.pendingPage = pendingPage;
		new Thread(store).start();
	}
	
	//-------------------------------------------------------------------------
	public final synchronized void onPagesLoaded() {
		// A failed load only clears busy and the message, and keeps the old arrays.
		if (!store.loaded) {
			busy = false; resetState();
			return;
		}

		pageIndex = pendingPage;
		// The store's arrays are assigned by reference rather than copied.
		pageCodes = store.pageCodes;
		pageNames = store.pageNames;
		pageBodies = store.pageBodies;
		pageWidths = store.pageWidths;
		lineCounts = store.lineCounts;
		pageLabels = store.pageLabels;
		
		if (jumpTarget != 0) {
			short target = jumpTarget;
			// Setting loading during the jump keeps keys and tick out while the move methods
			// reposition the cursor, and the offsets stay consistent with it.
			Midlet.loading = true;
			int i = 0;
			while (i < pageCodes.length) {
				if (pageCodes[i] == target) {
					while (i < cursor) moveUpRow();
					while (i > cursor) moveDownRow();
					break;
				}
				i++;
			}
			Midlet.loading = false;
			jumpTarget = 0;
		}
		
		busy = false;
		
		// A type 4 message waits for exactly this load to finish.
		if (actionType == 4) resetState();

		// While a type 10 message is showing, the count is left for FIRE to show through
		// showPageCount; otherwise it appears now, or the message is cleared once the worker
		// thread has ended.
		if (extraPages != 0) {
			if (actionType != 10) {
				String body = new StringBuffer().append(Midlet.strings[57]).append(" ").append(pageCounter).append("/").append((extraPages - (pageCodes.length - 2)) + pageCounter).toString();
				showMessage(Midlet.fontMain.wrap(body, 113, false), (byte) 0);
				extraPages = 0;
			}
		} else if (worker != null && !worker.isAlive()) {
			resetState();
		}
	}

	//-------------------------------------------------------------------------
	private void loadImages() {
		// Any failing image load ends the sequence silently and leaves the rest of the images
		// null.
		try {
			backgroundImage = Image.createImage("/images/back.png");
			iconSheet = Image.createImage("/images/ico.png");
			// ico.png is a strip of 21 equal cells.
			iconWidth = (iconSheet.getWidth() / 21);
			iconHeight = iconSheet.getHeight();
			newIcon = Image.createImage("/images/new.png");
			cursorImage = Image.createImage("/images/currline.png");
			cursorWidth = cursorImage.getWidth();
			cursorHeight = cursorImage.getHeight();
			buttonSheet = Image.createImage("/images/mbut.png");
			buttonWidth = buttonSheet.getWidth();
			buttonHeight = (buttonSheet.getHeight() / 2);
			button2Image = Image.createImage("/images/mbut2.png");
			button2Image.getWidth();
			button2Image.getHeight();
			Image.createImage("/images/mboom.png");
			menuBackground = Image.createImage("/images/mback.png");
			smallBackground = Image.createImage("/images/mbacksm.png");
			smallHeight = smallBackground.getHeight();
			downImage = Image.createImage("/images/down.png");
			maskImage = Image.createImage("/images/mask.png");
			maskWidth = maskImage.getWidth();
			maskHeight = maskImage.getHeight();
		} catch (java.lang.Exception _exception) {
		}
	}

	//*************************************************************************
	private void updateOptionScroll() {
		bodyScroll = -20;
		// Overflow of the selected description beyond its 21-pixel window, or 0 when it fits.
		bodyScrollMax = (TextMeasure.lineCount(Midlet.strings[selectedOption + 4]) * 13) - 21;
		if (bodyScrollMax < 0) bodyScrollMax = 0;
	}

	public final void setHeaderText(String text) {
		nameScroll = -20;
		headerText = text;
		if (headerText != null) {
			// Overflow beyond the 89-pixel title clip; null text leaves the previous width.
			headerWidth = Midlet.fontLarge.width(headerText) - 89;
			if (headerWidth < 0) headerWidth = 0;
		}
	}
	
	private boolean checkTrialExpired() {
		String trial = DataStore.getField((byte) 7);
		// A missing or "0" field 7 means no restriction.
		if (trial == null || trial.equals("0")) return false;
		
		byte current = parseTwoDigits("00");
		byte limit = parseTwoDigits(DataStore.getField((byte) 1).substring(0, 2));
		
		// The left side is always 0, so the flag in field 7 is cleared and false returned only
		// when field 1 starts with "00"; any other two-digit prefix returns true.
		if (current >= limit) {
			store.clearFlag((byte) 7);
			return false;
		}
		return true;
	}
	
	//-------------------------------------------------------------------------
	static String getWapUrl() {
		String url;
		if ((url = Midlet.app.getAppProperty("WAP-Site")) == null || url.equals("")) {
			url = "http://wap.catalog.example";
		}
		return url;
	}

	static String formatTwoDigits(byte b) {
		// Pads to two digits: 7 gives "07"; values outside 0 to 99 give "00".
		if (b >= 0 && b <= 99) {
			String s;
			if ((s = String.valueOf(b)).length() == 1) return new StringBuffer().append("0").append(s).toString();
			else return s;
		}
		return "00";
	}

	static byte parseTwoDigits(String s) {
		// Accepts exactly two characters that parse to 0 to 99; "-1" has length 2 but still
		// throws.
		if (s.length() != 2) throw new NumberFormatException();
		int i;
		if ((i = Integer.parseInt(s)) < 0 || i > 99) throw new NumberFormatException();
		return (byte) (i & 0xff);
	}

	//-------------------------------------------------------------------------
	private void pushClip(Graphics g, int x, int y, int w, int h) {
		// Past four saved clips the clip is left unchanged and only the excess is counted.
		if (clipDepth == clipXs.length) {
			clipSkips++;
		} else {
			clipXs[clipDepth] = g.getClipX();
			clipYs[clipDepth] = g.getClipY();
			clipWs[clipDepth] = g.getClipWidth();
			clipHs[clipDepth] = g.getClipHeight();
			clipDepth++;
			g.setClip(x, y, w, h);
		}
	}
	
	//-------------------------------------------------------------------------
	private void popClip(Graphics g) {
		if (clipSkips != 0) {
			clipSkips--;
		} else {
			// Java evaluates the arguments left to right, so the decrement in the first one
			// applies to every array index in this call.
			g.setClip(clipXs[--clipDepth], clipYs[clipDepth], clipWs[clipDepth], clipHs[clipDepth]);
		}
	}
	
	//-------------------------------------------------------------------------
	public final String getAppTitle() {
		// Falls back to string 6 when DataStore field 6 was null.
		if (appTitle == null) return Midlet.strings[6];
		else return appTitle;
	}

	//-------------------------------------------------------------------------
	private String buildCodeSuffix() {
		String kbdString;
		if ((kbdString = DataStore.getField((byte) 8)) != null) {
			try {
				byte kbdLang;
				// Byte.parseByte already limits the value to -128..127; it is then clamped to
				// 0..99, and a parse failure or missing field gives "00".
				if ((kbdLang = Byte.parseByte(kbdString)) < 0) kbdLang = 0;
				else if (kbdLang > 99) kbdLang = 99;
				return formatTwoDigits(kbdLang);
			} catch (java.lang.NumberFormatException _exception) {
				return formatTwoDigits((byte) 0);
			}
		} else {
			return formatTwoDigits((byte) 0);
		}
	}

	public final void setInfo(String name, String value, String extra) {
		infoName = name; infoValue = value; infoExtra = extra;
	}
	
	static String buildCacheKey(GameScreen gs) {
		// The id is read lazily from field 1 and falls back to "0000"; with suffix "07" the key
		// becomes "000007".
		if (gs.cachedId == null) gs.cachedId = DataStore.getField((byte) 1);
		if (gs.cachedId == null) gs.cachedId = "0000";
		return new StringBuffer().append(gs.cachedId).append(gs.buildCodeSuffix()).toString();
	}

	static String formatPageCode(GameScreen b, short s) {
		String i;
		// Pads the unsigned value to five digits: 42 gives "00042", and -1 gives "65535".
		if ((i = String.valueOf(s & 0xffff)).length() == 1) return new StringBuffer().append("0000").append(i).toString();
		else if (i.length() == 2) return new StringBuffer().append("000").append(i).toString();
		else if (i.length() == 3) return new StringBuffer().append("00").append(i).toString();
		else if (i.length() == 4) return new StringBuffer().append("0").append(i).toString();
		else return i;
	}

	static int nextCounter(GameScreen b) {
		// Returns the current value, then increments it.
		return b.pageCounter++;
	}
	
	static int parseThreeDigits(GameScreen b, String s) {
		// Exactly three characters and non-negative; "-12" has length 3 but still throws.
		if (s.length() != 3) throw new NumberFormatException();
		int i;
		if ((i = Integer.parseInt(s)) < 0) throw new NumberFormatException();
		return i;
	}

	static int parseFiveDigits(GameScreen b, String s) {
		if (s.length() != 5) throw new NumberFormatException();
		int i;
		if ((i = Integer.parseInt(s)) < 0) throw new NumberFormatException();
		return i;
	}

	static short parseShortCode(GameScreen b, String s) {
		if (s.length() != 5) throw new NumberFormatException();
		int i;
		// Five digits in 0 to 65535 map onto a short, so "65535" returns -1.
		if ((i = Integer.parseInt(s)) < 0 || i > 65535) throw new NumberFormatException();
		return (short) (i & 0xffff);
	}
}
