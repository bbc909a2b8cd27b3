/*
 * Abstract MIDlet base: the platform's startApp call goes straight to the subclass's runGame, and
 * leaving goes through exitApp, which runs destroyApp(true) and then notifyDestroyed.
 * showFatalError puts a form on the display, and that form's exit command comes back to
 * commandAction on this object, so the error screen can end the application. The pause, destroy,
 * state and message hooks have empty bodies here.
 */
package app.midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class AppMidlet extends MIDlet implements CommandListener {
    public static AppMidlet instance;
	protected boolean running = true;
	
    public String title; 
    /**
     * Obtained once per instance while fields are initialised; showFatalError sets its current
     * screen.
     */
    public Display display = Display.getDisplay(this);
    
    final static int MODE_FIRST = 1;
    final static int MODE_SECOND = 2;
    final static int MODE_THIRD = 3;
    
    private String label;

    /* ------------------------------------------------------------------ */
    /* Common Constants for the entire application 						  */
    /* ------------------------------------------------------------------ */
    
	/** Use this command to exit at any time. */
	public static final Command EXIT_COMMAND = new Command("Exit", Command.EXIT, 1);

    public static final Command QUIT_COMMAND = new Command("Exit", Command.EXIT, 1);

    public static final Command FATAL_EXIT_COMMAND = new Command("Exit", Command.EXIT, 1);

    /* ------------------------------------------------------------------ */
    /* Start Application													  */
    /* ------------------------------------------------------------------ */
   
    /** Creates a new instance. */
    public AppMidlet() {
    }

    /**
     * MIDlet initialization.
     */
    protected final void startApp() throws MIDletStateChangeException {
		// startApp is final, so subclasses only start up through runGame; since the platform calls
		// startApp again when resuming from pause, runGame may run more than once.
		runGame();
	}
    
    /**
     * Virtual Application entry point.
     */
    protected abstract void runGame() throws MIDletStateChangeException;
    
    /* ------------------------------------------------------------------ */
    /* Application Level Function via MIDlet System						  */
    /* ------------------------------------------------------------------ */

    // Unused state
    public void pauseApp(){
    }
    
    /**
     * Called before exit.
     */
    public void destroyApp(boolean unconditional) {
    }
    
    /**
     * Quits the application via the destroyApp() callback.
     */
    public void exitApp() {
        // Private quit keeps the public exit path to this one method.
        quit();
    }

    private void quit() {
        // Cleanup must run before notifyDestroyed, because notifyDestroyed only tells the
        // application manager the MIDlet is finished and does not call destroyApp itself.
        destroyApp(true);
        notifyDestroyed();
    }

    /* ------------------------------------------------------------------ */
    /* Application State Functions						  	  */
    /* ------------------------------------------------------------------ */

    private void initState(){
    }

    private void resetState() {
    }

    private void updateState() {
    }

    /* ------------------------------------------------------------------ */
    /* Start, Restart or Close Application Events						  */
    /* ------------------------------------------------------------------ */
    
    /**
     * Reusable Restart of the Application. 
     * 
     * @see #runGame
     */
    private void restartWith(String error) throws MIDletStateChangeException {
		runGame();
	}
    
    public void onMessage(String content) {
	}
	
    /**
     * Shows a fatal error screen with an exit command.
     */
    public void showFatalError(String message) {
        // A new form is built on each call, so a later error replaces the screen rather than
        // adding to it.
        Form error = new Form("Fatal Error!");
        StringItem string = new StringItem(null, message);
        error.append(string);
        error.addCommand(FATAL_EXIT_COMMAND);
        // With this object as listener, pressing the exit command reaches commandAction, which
        // calls exitApp.
        error.setCommandListener(this);
        display.setCurrent(error);
    }
    
	public void handlePair(String uid, String name) {
	}

	public void logPair(String uid, String name) {
	}

	public void commandAction(Command c, Displayable s) {
	    // Commands are matched by reference, not by label, so only these two instances end the
	    // application and every other command is ignored.
	    if(c==EXIT_COMMAND || c==FATAL_EXIT_COMMAND) {
	    	exitApp();
	    }
	}
}
