import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The catalog: settings fields and entries read once from /catalog.txt, and those LoadTask
 * downloads. A page is the entries whose parent is its code, in file order; run() builds the
 * arrays of pendingPage for the screen.
 */
public final class DataStore implements Runnable {
	
	static String[] fields;
	// Entry records in file order, then downloaded ones.
	static Vector entries;
	// The page that opened a downloaded page which has no entry of its own.
	static Hashtable parents = new Hashtable();
	// Whether the hidden entry, code -1, is listed.
	static boolean active;
	
	short pendingPage;
	boolean loaded;
	short[] pageCodes;
	String[] pageNames;
	String[] pageBodies;
	int[] pageWidths;
	int[] lineCounts;
	String[] pageLabels;
	
	//-------------------------------------------------------------------------
	static final class Entry {
		short code;
		short parent;
		byte flags;
		String name;
		String body;
	}
	
	//-------------------------------------------------------------------------
	public void init(byte mode) {
		if (entries != null) return;
		entries = new Vector();
		fields = new String[16];
		String[] lines = readLines(getClass().getResourceAsStream("/catalog.txt"));
		// Field lines are "N=value", entry lines "code|parent|flags|name|body".
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.length() == 0 || line.charAt(0) == '#') continue;
			int bar = line.indexOf('|');
			if (bar < 0) {
				int equals = line.indexOf('=');
				fields[Integer.parseInt(line.substring(0, equals))] = line.substring(equals + 1);
				continue;
			}
			Entry entry = new Entry();
			entry.code = (short) Integer.parseInt(line.substring(0, bar));
			int next = line.indexOf('|', bar + 1);
			entry.parent = (short) Integer.parseInt(line.substring(bar + 1, next));
			bar = line.indexOf('|', next + 1);
			entry.flags = (byte) Integer.parseInt(line.substring(next + 1, bar));
			next = line.indexOf('|', bar + 1);
			entry.name = line.substring(bar + 1, next < 0 ? line.length() : next);
			entry.body = next < 0 ? "" : line.substring(next + 1);
			entries.addElement(entry);
		}
	}
	
	//-------------------------------------------------------------------------
	static String[] readLines(InputStream in) {
		// The UTF-8 text of a stream, a line each, without line ends.
		Vector lines = new Vector();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int count;
			while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			int start = 0;
			for (int i = 0; i <= text.length(); i++) {
				if (i == text.length() || text.charAt(i) == '\n') {
					String line = text.substring(start, i);
					if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
					if (i < text.length() || line.length() != 0) lines.addElement(line);
					start = i + 1;
				}
			}
		} catch (IOException e) {
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	
	//-------------------------------------------------------------------------
	public static String getField(byte index) {
		return fields[index];
	}
	
	//-------------------------------------------------------------------------
	public void clearFlag(byte index) {
		fields[index] = "0";
	}
	
	//-------------------------------------------------------------------------
	public void setActive(boolean value) {
		active = value;
	}
	
	//-------------------------------------------------------------------------
	private static synchronized Entry find(short code) {
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = (Entry) entries.elementAt(i);
			if (entry.code == code) return entry;
		}
		return null;
	}
	
	//-------------------------------------------------------------------------
	private static synchronized Vector page(short code) {
		Vector list = new Vector();
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = (Entry) entries.elementAt(i);
			if (entry.parent == code && (entry.code != -1 || active)) list.addElement(entry);
		}
		return list;
	}
	
	//-------------------------------------------------------------------------
	public byte getFlags(short code) {
		Entry entry = find(code);
		return entry == null ? 0 : entry.flags;
	}
	
	//-------------------------------------------------------------------------
	public boolean needsDownload(short code) {
		return getSize(code) != 0;
	}
	
	//-------------------------------------------------------------------------
	public int getSize(short code) {
		return page(code).size();
	}
	
	//-------------------------------------------------------------------------
	private static short parentOf(short page) {
		Entry entry = find(page);
		if (entry != null) return entry.parent;
		Short opener = (Short) parents.get(new Short(page));
		return opener == null ? 0 : opener.shortValue();
	}
	
	//-------------------------------------------------------------------------
	private static String title(short page) {
		// A page without an entry of its own, the root among them, takes the catalog's title.
		Entry entry = find(page);
		return entry == null ? getField((byte) 6) : entry.name;
	}
	
	//-------------------------------------------------------------------------
	public String getPageText(short page) {
		short parent = parentOf(page);
		Midlet.app.canvas.loadPages(parent);
		return title(parent);
	}
	
	//-------------------------------------------------------------------------
	public String getPageBody(short code) {
		return getPageText(parentOf(code));
	}
	
	//-------------------------------------------------------------------------
	static synchronized void putEntries(short page, Vector list, int from, int tail) {
		// The page's entries from index from on are replaced by list, but its last tail ones; the
		// list goes before those, or at the end of the store.
		int count = page(page).size();
		int at = -1;
		int seen = 0;
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = (Entry) entries.elementAt(i);
			if (entry.parent != page) continue;
			if (seen >= count - tail) {
				at = i;
				break;
			}
			if (seen++ >= from) entries.removeElementAt(i--);
		}
		if (at < 0) at = entries.size();
		for (int i = 0; i < list.size(); i++) entries.insertElementAt(list.elementAt(i), at++);
	}
	
	//-------------------------------------------------------------------------
	public void run() {
		BaseCanvas screen = Midlet.app.canvas;
		screen.busy = true;
		short page = pendingPage;
		Vector list = page(page);
		loaded = list.size() != 0;
		if (loaded) {
			int count = list.size();
			// The clip of a row's name: 104 px on the 128 px screen, 194 px on the 240 px one.
			int clip = Midlet.screenWidth >= 240 ? 194 : 104;
			pageCodes = new short[count];
			pageNames = new String[count];
			pageBodies = new String[count];
			pageWidths = new int[count];
			lineCounts = new int[count];
			pageLabels = new String[count];
			for (int i = 0; i < count; i++) {
				Entry entry = (Entry) list.elementAt(i);
				pageCodes[i] = entry.code;
				pageNames[i] = entry.name;
				pageBodies[i] = Midlet.fontMain.wrap(entry.body, Midlet.screenWidth - 10, false);
				lineCounts[i] = TextMeasure.lineCount(pageBodies[i]);
				int overflow = Midlet.fontMain.width(entry.name) - clip;
				pageWidths[i] = overflow < 0 ? 0 : overflow;
				String label = entry.name;
				while (label.length() > 1 && Midlet.fontMain.width(label) > clip) {
					label = label.substring(0, label.length() - 1);
				}
				pageLabels[i] = label;
			}
			screen.setHeaderText(title(page));
		}
		screen.onPagesLoaded();
	}
}
