import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A text on a screen of its own, titled by its kind: the option button's label for kinds 0 and 1,
 * the catalog's title for kind 3. Back returns to the canvas.
 */
public final class Popup implements CommandListener {
	
	public final Displayable screen;
	public boolean dismissed;
	
	//-------------------------------------------------------------------------
	public Popup(String text, byte kind) {
		Form form = new Form(kind == 3 ? DataStore.getField((byte) 6) : Midlet.strings[kind]);
		form.append(text);
		form.addCommand(new Command(Midlet.strings[7], Command.BACK, 1));
		form.setCommandListener(this);
		screen = form;
	}
	
	//-------------------------------------------------------------------------
	public void commandAction(Command command, Displayable displayable) {
		dismissed = true;
		Midlet.app.display.setCurrent(Midlet.app.canvas);
	}
}
