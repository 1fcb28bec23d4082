package ATS;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Main.java : Main MIDlet.
public class Main extends MIDlet
{   
    /**
     * Main.instance is set before GameCanvas is built, so it is already non-null while that
     * constructor runs.
     */
    public Main()
    {
        System.gc();
        // Make Main Object visible
        instance = this;
        // Create GameCanvas
        if (gameCanvas == null) gameCanvas = new GameCanvas();
        // Show GameCanvas on the display
        Display.getDisplay(this).setCurrent(gameCanvas);
    }
    
    // Instance Variables
    public  GameCanvas gameCanvas       = null;
    public  static Random random        = new Random();
    public  static Main instance        = null;    
    
    // Inherited abstract methods from MIDlet
    // Application is started
    protected void startApp()
    {
        // startApp runs again when resuming after pauseApp, so startThread is reached on every
        // start.
        gameCanvas.startThread();
    }
    
    // Application is being paused
    protected void pauseApp()
    {
        gameCanvas.stopped    = true;
    }
    
    // Application is Destroyed.
    public void destroyApp(boolean unconditional)
    {
        // Stop sounds 
        gameCanvas.stopMidi();
        // Stop thread
        gameCanvas.stopped = true;
        // Save game info
        gameCanvas.saveGameInfo();
        // Release GameCanvas
        gameCanvas = null;
    }    
}
