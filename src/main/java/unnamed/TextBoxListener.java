/*
 * Handles the commands of the text box opened for a TextInput, then returns to that input's form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class TextBoxListener
implements CommandListener
{

	private final TextBox	textBox;

	private final TextInput	owner;


	TextBoxListener(TextInput owner, TextBox textBox) {
		this.owner = owner;
		this.textBox = textBox;
	}


	public final void commandAction(Command cmd, Displayable d) {
		// Only OK stores the edited text and clamps the cursor if the text got shorter. Any
		// command then restores the form in full-screen mode.
		if (cmd.getCommandType() == Command.OK) {
			TextInput.assignText(owner, textBox.getString());
			if (TextInput.getCursor(owner) > TextInput.readText(owner).length()) {
				TextInput.setCursor(owner, TextInput.readText(owner).length());
				TextInput.refreshScroll(owner);
			}
		}

		Display.getDisplay(DeviceUtil.getMidlet()).setCurrent(owner.form);
		owner.form.setFullScreenMode(true);
	}
}
