/*
 * MIDlet entry point: the first startApp builds and initialises the baseball canvas, later calls
 * resume it, and pauseApp marks both this and the canvas paused once a canvas exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CPBL extends MIDlet
{
    public boolean paused;
    private BaseballCanvas gameCanvas;

    public void destroyApp(boolean unconditional)
    {
    }

    public void pauseApp()
    {
        if ( ! paused )
        {
            if ( gameCanvas != null )
            {
                paused = true;
                gameCanvas.isPaused = true;
            }
        }
    }

    public void startApp()
    {
        if ( gameCanvas == null )
        {
            gameCanvas = new BaseballCanvas( this, Display.getDisplay( this ) );
            gameCanvas.initGame();
        }
        else
        {
            paused = false;
            gameCanvas.isPaused = false;
        }
    }
}
