import java.util.Collections;
import java.util.Map;

/**
 * The jobs on GameScreen, 128x160, which the MIDlet shows on MicroEmulator's default device.
 */
public class GameScreenTest extends CatalogJobs {

	String[] deviceArguments() {
		return new String[0];
	}

	Map<String, String> fieldNames() {
		return Collections.emptyMap();
	}
}
