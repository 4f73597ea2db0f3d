/*
 * Handles any command by making the shared game canvas the current display screen again.
 */
package game3;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class BackCommandListener implements CommandListener
{
  public final void commandAction(Command command, Displayable displayable)
  {
    PlatformMIDlet.display.setCurrent(PlatformMIDlet.canvas);
  }
}
