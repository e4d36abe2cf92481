/*
 * Builds a GameScreen in the constructor and shows it at once, before startApp is called. The
 * start, pause and destroy callbacks do nothing, and quit ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {
    GameScreen canvas = null;
  public MainMIDlet() {

     Display.getDisplay(this).setCurrent( new GameScreen(this));

  }
    protected void startApp() throws MIDletStateChangeException {
    }
    protected void pauseApp() {
    }
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
    /**
     * Calls destroyApp before notifyDestroyed, so any teardown runs before the platform is told
     * the MIDlet has ended.
     */
    public final void quit() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }
}
