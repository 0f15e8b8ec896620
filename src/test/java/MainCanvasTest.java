/*
 * Runs the shared catalog jobs on the large emulated device by handing the emulator a device
 * classpath and descriptor, and renames the names those jobs use.
 */
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The jobs on MainCanvas, 240x320, which the MIDlet shows on MicroEmulator's large device.
 */
public class MainCanvasTest extends CatalogJobs {

	/**
	 * Each pair gives a name the shared jobs use (left) and the name put in its place here
	 * (right).
	 */
	static final String[][] NAMES = {{"menuMode", "mode"}, {"actionType", "commandId"}, {"selectedOption", "menuIndex"},
			{"scrollTarget", "targetScroll"}, {"pageNames", "names"}, {"pageIndicator", "pageLabel"}, {"pageData", "flags"},
			{"splashFrames", "splashTicks"}, {"pageWidths", "textWidths"},
			{"rowsPerPage", "rowsPerView"}, {"needsRedraw", "scrollPending"}};

	String[] deviceArguments() {
		String jar = null;
		// The last classpath entry naming the large device jar wins; with none, jar stays null.
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (path.contains("microemu-device-large")) jar = path;
		}
		return new String[] {"--classpath", jar, "--device", "org/microemu/device/large/device.xml"};
	}

	Map<String, String> fieldNames() {
		Map<String, String> names = new HashMap<>();
		for (String[] pair : NAMES) names.put(pair[0], pair[1]);
		return names;
	}
}
