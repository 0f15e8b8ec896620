/*
 * Downloads catalog entries over HTTP onto one page and merges them into DataStore for whichever
 * screen started it. run first waits for the previous task's thread, then builds the URL, reads
 * the reply, and parses each entry line into an Entry whose parent is page. The values of last and
 * size pick one of three merges: a "More" batch, a folder the store already has, or a new list.
 * Each ends with a message and a reload of the page. The cancelled flag, set from another thread,
 * makes run return without touching the store or showing a message.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Downloads entries from the catalog server at WAP-Site onto a page, for either screen: the update
 * list (page 1000), a folder the store lacks, a folder the store has, or the next batch of items
 * ("More").
 */
public final class LoadTask implements Runnable {
	
	/**
	 * Volatile so that a write from the key thread is seen by the download loop without locking.
	 * It is checked while reading, after parsing and before merging.
	 */
	public volatile boolean cancelled;
	
	private final BaseCanvas screen;
	private final GameScreen game;
	private final MainCanvas main;
	/**
	 * This task joins this thread before downloading, so its merge comes after that task's merge.
	 */
	private final Thread previous;
	private final short page;
	// More: the page's last item, or 1000 when it ends in no item; otherwise 0.
	private final short last;
	// A folder the store has: how many entries it holds; otherwise -1.
	private final int size;
	
	//-------------------------------------------------------------------------
	public LoadTask(BaseCanvas screen, Thread previous) {
		// Builds the update list task: page 1000, with neither last nor size set.
		this(screen, (short) 1000, (short) 0, -1, previous);
	}
	
	//-------------------------------------------------------------------------
	public LoadTask(BaseCanvas screen, short code, Thread previous) {
		this(screen, code, (short) 0, -1, previous);
	}
	
	//-------------------------------------------------------------------------
	public LoadTask(BaseCanvas screen, short code, int size, Thread previous) {
		// Java picks this constructor for an int count and the next one for a short code, so
		// callers must cast the third argument to match the case they want.
		this(screen, code, (short) 0, size, previous);
	}
	
	//-------------------------------------------------------------------------
	public LoadTask(BaseCanvas screen, short page, short last, Thread previous) {
		this(screen, page, last, -1, previous);
	}
	
	//-------------------------------------------------------------------------
	private LoadTask(BaseCanvas screen, short page, short last, int size, Thread previous) {
		this.screen = screen;
		// At most one of game and main is set, and every helper call picks by game. The screen
		// must therefore be a GameScreen or a MainCanvas.
		game = screen instanceof GameScreen ? (GameScreen) screen : null;
		main = screen instanceof MainCanvas ? (MainCanvas) screen : null;
		this.page = page;
		this.last = last;
		this.size = size;
		this.previous = previous;
	}
	
	//-------------------------------------------------------------------------
	private String formatCode(short code) {
		return game != null ? GameScreen.formatPageCode(game, code) : MainCanvas.padId(main, code);
	}
	
	//-------------------------------------------------------------------------
	private String buildUrl() {
		String site = game != null ? GameScreen.getWapUrl() : MainCanvas.getWapUrl();
		// The URL has the form site/catalog?id=KEY&p=PAGE, then &s=SIZE for a known folder, or
		// &l=LAST&n=N for "More".
		StringBuffer url = new StringBuffer().append(site).append("/catalog?id=");
		url.append(game != null ? GameScreen.buildCacheKey(game) : MainCanvas.buildKey(main));
		url.append("&p=").append(formatCode(page));
		// An empty known folder still sends s=0; only the -1 of the other cases leaves s out.
		if (size >= 0) url.append("&s=").append(size);
		if (last != 0) {
			url.append("&l=").append(formatCode(last)).append("&n=");
			url.append(game != null ? GameScreen.nextCounter(game) : MainCanvas.nextPageNumber(main));
		}
		return url.toString();
	}
	
	//-------------------------------------------------------------------------
	private byte[] download(String url) throws IOException {
		HttpConnection connection = (HttpConnection) Connector.open(url);
		try {
			// A status other than 200 becomes an IOException, which run reports as a failed load.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) throw new IOException();
			// getLength gives -1 when the length is unknown, so the strip is only drawn when it is
			// positive. For example, 320 of 640 bytes on a 128 px screen gives a 64 px strip.
			int length = (int) connection.getLength();
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[64];
			int count;
			// Cancel is checked before each 64-byte read, so reading stops after the current chunk
			// once it is set.
			while (!cancelled && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				if (length > 0) Midlet.progressWidth = out.size() * Midlet.screenWidth / length;
			}
			in.close();
			return out.toByteArray();
		} finally {
			// Runs on success, failure and cancel alike, so the progress strip never outlives the
			// download.
			connection.close();
			Midlet.progressWidth = 0;
		}
	}
	
	//-------------------------------------------------------------------------
	public void run() {
		try {
			// An interrupt is ignored, and the download goes ahead anyway.
			if (previous != null) previous.join();
		} catch (InterruptedException e) {
		}
		int head;
		Vector list = new Vector();
		byte[] flags;
		try {
			// The first line is five digits, then an entry a line: five-digit code, three-digit
			// flags, the name, and optionally '|' and a body.
			String[] lines = DataStore.readLines(new ByteArrayInputStream(download(buildUrl())));
			// A cancelled download returns here quietly, with no message.
			if (cancelled) return;
			// An empty reply has no lines[0]. The exception is caught below and shown as the
			// failure message.
			head = game != null ? GameScreen.parseFiveDigits(game, lines[0]) : MainCanvas.parseFiveDigits(main, lines[0]);
			flags = new byte[lines.length - 1];
			for (int i = 1; i < lines.length; i++) {
				String line = lines[i];
				DataStore.Entry entry = new DataStore.Entry();
				entry.code = game != null ? GameScreen.parseShortCode(game, line.substring(0, 5)) : MainCanvas.parseShortId(main, line.substring(0, 5));
				// A line shorter than 8 characters throws here and counts as a failed download.
				flags[i - 1] = (byte) (game != null ? GameScreen.parseThreeDigits(game, line.substring(5, 8)) : MainCanvas.parseThreeDigits(main, line.substring(5, 8)));
				entry.flags = flags[i - 1];
				entry.parent = page;
				int bar = line.indexOf('|');
				entry.name = line.substring(8, bar < 0 ? line.length() : bar);
				entry.body = bar < 0 ? "" : line.substring(bar + 1);
				// Of a folder the store has, only the entries past those it holds are new.
				if (i > size) list.addElement(entry);
			}
		} catch (Exception e) {
			// Action 8 is the failure message, which the tests retry with Fire.
			if (!cancelled) screen.showMessage(Midlet.strings[13], (byte) 8);
			return;
		}
		if (cancelled) return;
		// A "More" reply with no new items leaves the store as it is and shows the same message as
		// a filled batch, with no reload.
		if (last != 0) {
			if (list.size() == 0) {
				screen.showMessage(Midlet.strings[14], (byte) 10);
				return;
			}
			// Keeps the page's last two entries and puts the batch before them. For example, 5
			// items then "More" and "Options" becomes the new items then "More" and "Options".
			DataStore.putEntries(page, list, 0, 2);
			short first = ((DataStore.Entry) list.elementAt(0)).code;
			if (game != null) {
				// head from the first line becomes the page total, and the first new item is where
				// the cursor goes.
				game.extraPages = head;
				game.jumpTarget = first;
			} else {
				main.totalPages = head;
				main.resumeId = first;
			}
			screen.showMessage(Midlet.strings[14], (byte) 10);
		} else if (size >= 0) {
			// Keeps the first size entries and drops any after them; the new entries go to the end
			// of the store. For example, 3 held plus 6 sent gives a page of 6.
			DataStore.putEntries(page, list, size, 0);
			screen.showMessage(Midlet.strings[12], (byte) 4);
		} else {
			// A new list with no entries is not stored. Action 3 offers the site instead, as the
			// tests show.
			if (list.size() == 0) {
				screen.showMessage(Midlet.strings[18], (byte) 3);
				return;
			}
			DataStore.putEntries(page, list, 0, 0);
			short first = ((DataStore.Entry) list.elementAt(0)).code;
			// Records the page open when the download ran, so parentOf can find where Back returns
			// for a page with no entry of its own.
			DataStore.parents.put(new Short(page), new Short(game != null ? game.pageIndex : main.pageIndex));
			if (game != null) {
				// The server's flags, one per line, become the screen's page data for mode 3, the
				// mode the update list is shown in.
				game.pageData = flags;
				game.menuMode = 3;
				game.jumpTarget = first;
			} else {
				main.flags = flags;
				main.mode = 3;
				main.resumeId = first;
			}
			screen.showMessage(Midlet.strings[12], (byte) 4);
		}
		// Only the successful merges reach this line, because every other path returns early.
		screen.loadPages(page);
	}
}
