/*
 * Runs each screen's jobs end to end: every test starts the MIDlet fresh in a headless
 * MicroEmulator whose JAD points WAP-Site at a local stub catalog server. Tests drive the screen
 * with key presses and read its private fields by reflection. Subclasses supply the device
 * arguments and a map from the field names used here to the screen's own names; a name missing
 * from the map is used as it stands. The static state in DataStore and platformRequests is reset
 * before each start, and the server runs once for the whole class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * The jobs of both screens, run in MicroEmulator (in-process, without a window) against the stub
 * catalog server. Each screen's class names its device and its names for GameScreen's fields.
 */
public abstract class CatalogJobs {

	// Keys by the device's game actions: the up and down keys step a row, left and right a page.
	static final int ROW_UP = Canvas.UP, ROW_DOWN = Canvas.DOWN, PAGE_UP = Canvas.LEFT, PAGE_DOWN = Canvas.RIGHT;
	/**
	 * Negative codes are sent to the display as they are, matching the soft keys in KeyCodes.
	 */
	static final int FIRE = Canvas.FIRE, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static CatalogServer server;
	static int port;
	/**
	 * Filled by the emulator's message listener, which records each URL the MIDlet asks the
	 * platform to open.
	 */
	static final List<String> platformRequests = new ArrayList<>();

	BaseCanvas screen;
	DisplayAccess display;
	/**
	 * Recorded right after launch, because start then waits for the splash to end.
	 */
	boolean splashSeen;

	abstract String[] deviceArguments();

	abstract Map<String, String> fieldNames();

	@BeforeClass
	public static void startServer() throws Exception {
		// The socket is opened and closed only to learn a free port for the stub server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new CatalogServer("stubs/catalog-server.txt");
		server.start(port);
		// The emulator reports a platform URL request as a message containing this phrase. The
		// tests look in the collected text for the stub server's address.
		Message.addListener((level, title, text, cause) -> {
			if (text != null && text.contains("handle the following URL")) platformRequests.add(text);
		});
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void start() throws Exception {
		// DataStore.init returns at once while entries is set, so clearing it makes each launch
		// read /catalog.txt again. active and parents are static too, and would otherwise carry
		// over from the last test.
		DataStore.entries = null;
		DataStore.active = false;
		DataStore.parents.clear();
		platformRequests.clear();
		// A shorter frame delay makes the screens' animations settle sooner, which keeps the waits
		// short.
		Midlet.frameDelay = 10;
		File jad = File.createTempFile("catalog", ".jad");
		jad.deleteOnExit();
		// WAP-Site names the stub server, so LoadTask's downloads and the site entry both point at
		// 127.0.0.1.
		Files.write(jad.toPath(), ("MIDlet-1: Catalog,,Midlet\nMIDlet-Name: Catalog\nMIDlet-Vendor: Catalog\n"
				+ "MIDlet-Version: 1.0.0\nWAP-Site: http://127.0.0.1:" + port + "\n").getBytes(StandardCharsets.UTF_8));
		List<String> arguments = new ArrayList<>(Arrays.asList("--rms", "memory"));
		arguments.addAll(Arrays.asList(deviceArguments()));
		// The system class loader makes the MIDlet's classes the same ones the test sees, so
		// Midlet.app and DataStore's statics are reachable here.
		arguments.addAll(Arrays.asList("--appclassloader", "system", "--propertiesjad", jad.getPath(), "Midlet"));
		Headless.main(arguments.toArray(new String[0]));
		screen = Midlet.app.canvas;
		display = MIDletBridge.getMIDletAccess(Midlet.app).getDisplayAccess();
		splashSeen = Midlet.splash != null && number("splashFrames") > 0;
		// The first page is ready once the splash has run out, page 0 is shown and DataStore is no
		// longer building it.
		waitFor(() -> number("splashFrames") == 0 && number("pageIndex") == 0 && !screen.busy);
	}

	@After
	public void stop() {
		screen.stopLoop();
	}

	//-------------------------------------------------------------------------
	Object get(String name) {
		try {
			// getOrDefault turns a shared name into the screen's own field name.
			Field field = screen.getClass().getDeclaredField(fieldNames().getOrDefault(name, name));
			field.setAccessible(true);
			return field.get(screen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	int number(String name) {
		return ((Number) get(name)).intValue();
	}

	String message() {
		// Newlines from the message's wrapping are turned into spaces so it can be compared with a
		// string from strings.txt.
		return ((String) get("messageText")).replace('\n', ' ');
	}

	List<String> names() {
		return Arrays.asList((String[]) get("pageNames"));
	}

	void press(int key) throws Exception {
		// Game actions become this device's key codes; the negative soft key codes pass through
		// unchanged.
		int code = key < 0 ? key : screen.getKeyCode(key);
		display.keyPressed(code);
		display.keyReleased(code);
		// Lets the easing of the list settle, since key repeat waits for it.
		Thread.sleep(100);
		// The wait ends once the screen has drawn the change the key made.
		waitFor(() -> !(Boolean) get("needsRedraw"));
	}

	void go(int row) throws Exception {
		// Down wraps from the last row to the first, so 20 presses reach any row of a page that
		// short. A row that is never reached fails the assertion.
		for (int i = 0; i < 20 && number("cursor") != row; i++) press(ROW_DOWN);
		assertEquals(row, number("cursor"));
	}

	void open(int row, int page) throws Exception {
		go(row);
		press(FIRE);
		// Opening a page is done once the screen shows the expected page and DataStore has
		// finished building it.
		waitFor(() -> number("pageIndex") == page && !screen.busy);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 100 tries 50 ms apart, so a condition gets about 5 seconds before the test
		// fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue("timed out", condition.getAsBoolean());
	}

	String popupText() {
		Form form = (Form) display.getCurrent();
		// A popup with no item reads as an empty text.
		return form.size() == 0 ? "" : ((StringItem) form.get(0)).getText();
	}

	void popupBack() throws Exception {
		// What the emulator does when the Back command's soft key is pressed.
		Displayable current = display.getCurrent();
		// Displayable.getCommands is not public, hence the reflection. Popup adds only one
		// command, so element 0 is Back.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		display.commandAction((Command) ((Vector<?>) commands.invoke(current)).get(0), current);
	}

	boolean destroyed() {
		// stopLoop clears loopThread, so a null here stands for an app that has ended. Pause
		// clears it too, as the pause test shows.
		return get("loopThread") == null;
	}

	//-------------------------------------------------------------------------
	// The catalog in the JAR.

	@Test
	public void startShowsSplashThenRootListUnderCatalogTitle() throws Exception {
		assertTrue(splashSeen);
		assertNull(Midlet.splash);
		assertEquals("Catalog", get("headerText"));
		// The second name is long enough to be clipped, which the browse test relies on.
		assertEquals(Arrays.asList("Games", "Applications for work, travel, play and everything in between", "Ringtones", "-", "About", "Update", "Site",
				"Tell a friend", "Hidden section", "Options", "Help"), names());
		assertEquals(0, number("menuMode"));
	}

	@Test
	public void browseStepsRowsSkippingSeparatorsWrapsAndPages() throws Exception {
		press(ROW_DOWN);
		assertEquals(1, number("cursor"));
		// The long name of the highlighted row scrolls.
		assertTrue(((int[]) get("pageWidths"))[1] > 0);
		waitFor(() -> number("nameScroll") > 0);
		press(ROW_DOWN);
		press(ROW_DOWN);
		// From row 1, two presses land on row 4, because row 3 is the "-" separator and is stepped
		// over.
		assertEquals(4, number("cursor"));
		press(ROW_UP);
		assertEquals(2, number("cursor"));
		press(ROW_UP);
		press(ROW_UP);
		press(ROW_UP);
		// From row 2, up goes to 1, then 0, then wraps to the last row, 10.
		assertEquals(10, number("cursor"));
		press(ROW_DOWN);
		assertEquals(0, number("cursor"));
		press(PAGE_DOWN);
		int rows = number("rowsPerPage");
		// Page down from row 0 lands on the last visible row.
		assertEquals(rows - 1, number("cursor"));
		press(PAGE_UP);
		assertEquals(0, number("cursor"));
	}

	@Test
	public void folderOpensBackReturnsToItsRowAndBackAtRootAsksToExit() throws Exception {
		open(1, 2);
		assertEquals("Applications for work, travel, play and everything in between", get("headerText"));
		// The title scrolls until its end, in the large font it is drawn in, meets the clip's edge.
		assertEquals(Midlet.fontLarge.width((String) get("headerText")) - (screen instanceof GameScreen ? 89 : 180), number("headerWidth"));
		// Row 2 of page 2 opens page 21.
		open(2, 21);
		assertEquals("Office", get("headerText"));
		press(SOFT_RIGHT);
		waitFor(() -> number("pageIndex") == 2);
		press(SOFT_RIGHT);
		waitFor(() -> number("pageIndex") == 0);
		assertEquals(1, number("cursor"));
		assertEquals("Catalog", get("headerText"));
		press(SOFT_RIGHT);
		// Back on the root page asks whether to exit, with action 1 and strings[10]; Fire then
		// confirms and ends the app.
		assertEquals(1, number("actionType"));
		assertEquals(Midlet.strings[10], message());
		press(FIRE);
		assertTrue(destroyed());
	}

	@Test
	public void itemDetailScrollsAndStepsThroughItems() throws Exception {
		open(0, 1);
		press(FIRE);
		assertEquals(1, number("menuMode"));
		// The indicator counts the page's items and wraps: up from 1/5 reaches 5/5, and down from
		// 5/5 reaches 1/5.
		assertEquals("1/5", get("pageIndicator"));
		press(ROW_DOWN);
		assertTrue(number("scrollTarget") > 0);
		press(ROW_UP);
		assertEquals(0, number("scrollTarget"));
		press(PAGE_DOWN);
		assertEquals("2/5", get("pageIndicator"));
		press(PAGE_UP);
		press(PAGE_UP);
		assertEquals("5/5", get("pageIndicator"));
		press(PAGE_DOWN);
		assertEquals("1/5", get("pageIndicator"));
		press(SOFT_RIGHT);
		assertEquals(0, number("menuMode"));
		assertEquals(1, number("pageIndex"));
		// An item before a folder: only the folders before it are taken off its number.
		press(SOFT_RIGHT);
		waitFor(() -> number("pageIndex") == 0);
		open(1, 2);
		press(FIRE);
		assertEquals("1/2", get("pageIndicator"));
	}

	@Test
	public void optionMenuOpensPopupsAndCloses() throws Exception {
		open(0, 1);
		press(FIRE);
		press(FIRE);
		// Fire in an item's detail opens the option menu, state 2, and a second Fire opens the
		// popup of the selected option.
		assertEquals(2, number("state"));
		press(ROW_DOWN);
		assertEquals(1, number("selectedOption"));
		press(ROW_UP);
		press(FIRE);
		assertEquals(Midlet.strings[0], display.getCurrent().getTitle());
		assertEquals("Space Race", popupText());
		popupBack();
		waitFor(() -> display.getCurrent() == screen);
		// The menu entry's popup has an empty name; Back closes the menu.
		press(SOFT_RIGHT);
		go(6);
		press(FIRE);
		assertEquals(2, number("state"));
		press(FIRE);
		assertEquals("", popupText());
		popupBack();
		press(FIRE);
		press(SOFT_RIGHT);
		assertEquals(1, number("state"));
		waitFor(() -> display.getCurrent() == screen);
	}

	@Test
	public void textPageScrollsAndSelectOrBackReturns() throws Exception {
		open(4, 5);
		assertEquals(2, number("menuMode"));
		press(ROW_DOWN);
		assertTrue(number("scrollTarget") > 0);
		press(FIRE);
		waitFor(() -> number("pageIndex") == 0);
		assertEquals(4, number("cursor"));
		assertEquals(0, number("menuMode"));
		open(4, 5);
		press(SOFT_RIGHT);
		waitFor(() -> number("pageIndex") == 0);
		assertEquals(4, number("cursor"));
	}

	@Test
	public void tellAFriendShowsTextAndAddress() throws Exception {
		go(7);
		press(FIRE);
		// A kind 3 popup takes the catalog's title from field 6.
		assertEquals("Catalog", display.getCurrent().getTitle());
		assertTrue(popupText().startsWith(Midlet.strings[11] + " www."));
	}

	@Test
	public void siteEntryAsksDeviceToOpenSite() throws Exception {
		go(6);
		press(FIRE);
		waitFor(() -> platformRequests.toString().contains("http://127.0.0.1:" + port));
		assertTrue(!destroyed());
	}

	@Test
	public void hiddenSectionQuestionListsHiddenEntry() throws Exception {
		go(8);
		press(FIRE);
		// Action 5 asks about the hidden section. Back dismisses it without listing the entry;
		// asking again and accepting lists the entry as row 11.
		assertEquals(5, number("actionType"));
		assertEquals(Midlet.strings[45], message());
		press(SOFT_RIGHT);
		assertEquals(-1, number("actionType"));
		assertTrue(!names().contains("Secret corner"));
		press(FIRE);
		press(FIRE);
		waitFor(() -> number("cursor") == 11);
		assertEquals("Secret corner", names().get(11));
	}

	@Test
	public void trialOverBlocksUpdateMoreAndSecondOptionAndOffersPurchase() throws Exception {
		// These fields are set before anything is opened, so every page checks them from the
		// start.
		DataStore.fields[7] = "1";
		DataStore.fields[1] = "0500";
		open(0, 1);
		go(5);
		press(FIRE);
		assertEquals(Midlet.strings[58], message());
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		go(0);
		press(FIRE);
		press(FIRE);
		press(ROW_DOWN);
		press(FIRE);
		assertEquals(Midlet.strings[58], message());
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		waitFor(() -> number("pageIndex") == 0);
		go(5);
		press(FIRE);
		assertEquals(6, number("actionType"));
		assertEquals(Midlet.strings[58], message());
		press(SOFT_RIGHT);
		assertEquals(Midlet.strings[59], message());
		// Nothing was asked of the server.
		assertEquals(0, new DataStore().getSize((short) 1000));
		press(FIRE);
		waitFor(() -> platformRequests.toString().contains("http://127.0.0.1:" + port));
		assertTrue(destroyed());
	}

	@Test
	public void pauseStopsFrameLoopAndStartRestartsIt() throws Exception {
		press(ROW_DOWN);
		Midlet.app.pauseApp();
		assertNull(get("loopThread"));
		// With the loop stopped, the scroll offset must stay frozen while time passes.
		int frozen = number("nameScroll");
		Thread.sleep(200);
		assertEquals(frozen, number("nameScroll"));
		Midlet.app.startApp();
		assertNotNull(get("loopThread"));
		waitFor(() -> number("nameScroll") != frozen);
	}

	//-------------------------------------------------------------------------
	// Downloads from the catalog server.

	void update() throws Exception {
		go(5);
		press(FIRE);
		// An actionType of -1 means no message is showing, so the list is ready.
		waitFor(() -> number("pageIndex") == 1000 && number("actionType") == -1);
	}

	@Test
	public void updateShowsServerListWithServerFlagsAndBackReturns() throws Exception {
		update();
		assertEquals(3, number("menuMode"));
		assertEquals(Arrays.asList("Ringtones", "Wallpapers", "Videos"), names());
		// The update list keeps the flags exactly as the server sent them.
		assertArrayEquals(new byte[] {64, 96, 64}, (byte[]) get("pageData"));
		press(SOFT_RIGHT);
		waitFor(() -> number("pageIndex") == 0);
		assertEquals(0, number("menuMode"));
	}

	@Test
	public void serverListOpensKnownFolderWithNewEntriesAndDownloadsMissingOne() throws Exception {
		update();
		press(FIRE);
		waitFor(() -> number("pageIndex") == 3 && number("actionType") == -1);
		assertEquals(Arrays.asList("Bells", "Birds", "More", "Options", "Rain", "Waves"), names());
		assertEquals(0, number("menuMode"));
		press(SOFT_RIGHT);
		waitFor(() -> number("pageIndex") == 0);
		update();
		press(ROW_DOWN);
		press(FIRE);
		// The second server row has no folder in the store, so opening it downloads page 70 and
		// shows it as a server list.
		waitFor(() -> number("pageIndex") == 70 && number("actionType") == -1);
		assertEquals(3, number("menuMode"));
		assertEquals(Arrays.asList("Sunset", "Forest", "Mountains"), names());
		assertEquals("Wallpapers", get("headerText"));
	}

	@Test
	public void moreReplacesItemsBatchByBatchAndCountsPages() throws Exception {
		open(0, 1);
		String[][] batches = {{"Jungle Run", "Page 1/3"}, {"Mini Golf", "Page 2/3"}, {"Solitaire", "Page 3/3"}};
		for (String[] batch : batches) {
			go(names().indexOf("More"));
			press(FIRE);
			// Each batch is done once the message shows and the page starts with that batch's
			// first item.
			waitFor(() -> number("actionType") == 10 && !screen.busy && names().get(0).equals(batch[0]));
			assertEquals(0, number("cursor"));
			assertEquals(Midlet.strings[14], message());
			assertEquals(Arrays.asList("More", "Options"), names().subList(names().size() - 2, names().size()));
			press(FIRE);
			assertEquals(batch[1], message());
			press(FIRE);
		}
		go(names().indexOf("More"));
		press(FIRE);
		waitFor(() -> number("actionType") == 10);
		press(FIRE);
		// A "More" with no new items leaves the last batch on screen and ends with strings[15].
		assertEquals(Midlet.strings[15], message());
		assertEquals("Solitaire", names().get(0));
	}

	@Test
	public void rightKeyCancelsLoadingAndNothingChanges() throws Exception {
		// The stub server is stopped and a bare socket holds the port, so the test decides when
		// each part of the reply arrives.
		server.stop();
		try (ServerSocket held = new ServerSocket(port)) {
			go(5);
			press(FIRE);
			try (Socket socket = held.accept()) {
				InputStream in = socket.getInputStream();
				while (in.available() == 0) Thread.sleep(10);
				in.skip(in.available());
				String answer = "00001\n00070096Wallpapers\n";
				OutputStream out = socket.getOutputStream();
				// The headers promise the whole answer but only its first line is sent, so the
				// download shows progress and then blocks on reading.
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length() + "\r\n\r\n00001\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
				// The updating message with its dots and the progress strip.
				waitFor(() -> Midlet.progressWidth > 0);
				assertEquals(2, number("actionType"));
				assertTrue(message().startsWith(Midlet.strings[36]));
				waitFor(() -> message().endsWith("."));
				// Cancelling while the download is blocked leaves no message. The rest of the
				// answer is sent afterwards, and the task must drop it.
				press(SOFT_RIGHT);
				assertEquals(-1, number("actionType"));
				out.write(answer.substring(6).getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
			// Gives the cancelled task time to read the rest of the answer and return.
			Thread.sleep(300);
		} finally {
			server.start(port);
		}
		assertEquals(-1, number("actionType"));
		assertEquals(0, number("pageIndex"));
		assertEquals(0, number("menuMode"));
		// Nothing from the cancelled download reached the store.
		assertEquals(0, new DataStore().getSize((short) 1000));
	}

	@Test
	public void failedConnectionOffersRetryThatWorksOnceServerIsUp() throws Exception {
		server.stop();
		try {
			go(5);
			press(FIRE);
			// With no server, the connection fails and action 8 offers a retry; Fire retries once
			// the server is back.
			waitFor(() -> number("actionType") == 8);
			assertEquals(Midlet.strings[13], message());
		} finally {
			server.start(port);
		}
		press(FIRE);
		waitFor(() -> number("pageIndex") == 1000 && number("actionType") == -1);
		assertEquals(3, number("menuMode"));
	}

	@Test
	public void emptyListOffersSiteAndLeaves() throws Exception {
		update();
		go(2);
		press(FIRE);
		// A folder the server returns empty offers the site with action 3, and Fire opens the site
		// and ends the app.
		waitFor(() -> number("actionType") == 3);
		assertEquals(Midlet.strings[18], message());
		press(FIRE);
		waitFor(() -> platformRequests.toString().contains("http://127.0.0.1:" + port));
		assertTrue(destroyed());
	}
}
