import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * The jobs on GameScreen, 128x160, which the MIDlet shows on MicroEmulator's default device, and
 * the rules under them that do not depend on the screen.
 */
public class GameScreenTest extends CatalogJobs {

	String[] deviceArguments() {
		return new String[0];
	}

	Map<String, String> fieldNames() {
		return Collections.emptyMap();
	}

	@Test
	public void wrapBreaksAtSpacesOrAnywhereAndAtLineMarks() {
		TextFont font = Midlet.fontMain;
		String text = "Steer your ship through the asteroid belt before the fuel runs out";
		String wrapped = font.wrap(text, 60, false);
		assertEquals(text, wrapped.replace('\n', ' '));
		for (String line : wrapped.split("\n")) assertTrue(line, font.width(line) <= 60);
		// With the flag, or for a word wider than the line, the break falls anywhere.
		String address = "http://127.0.0.1:8080/catalog/agreement.htm";
		assertEquals(address, font.wrap(address, 50, false).replace("\n", ""));
		assertEquals(address, font.wrap("see " + address, 50, true).substring(4).replace("\n", ""));
		assertTrue(font.wrap("see " + address, 50, true).startsWith("see http"));
		assertEquals("one\ntwo\nthree", font.wrap("one~two\nthree", 120, false));
		assertEquals(3, TextMeasure.lineCount("one\ntwo~three"));
	}

	@Test
	public void refusedOrMalformedAnswerShowsConnectionFailed() throws Exception {
		server.stop();
		try (ServerSocket fake = new ServerSocket(port)) {
			// A good list under an error status, and a first line that is not five digits.
			String[] answers = {"HTTP/1.1 500 Server Error\r\nContent-Length: 25\r\n\r\n00001\n00070096Wallpapers\n",
					"HTTP/1.1 200 OK\r\nContent-Length: 14\r\n\r\n3\n00070096Wall\n"};
			go(5);
			for (String answer : answers) {
				press(FIRE);
				try (Socket socket = fake.accept()) {
					InputStream in = socket.getInputStream();
					while (in.available() == 0) Thread.sleep(10);
					in.skip(in.available());
					socket.getOutputStream().write(answer.getBytes(StandardCharsets.US_ASCII));
				}
				waitFor(() -> number("actionType") == 8);
				assertEquals(Midlet.strings[13], message());
				assertEquals(0, number("pageIndex"));
				press(SOFT_RIGHT);
			}
		} finally {
			server.start(port);
		}
	}
}
