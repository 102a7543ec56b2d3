/*
 * Creates one GameScreen on the first startApp and shows it, keeping the MIDlet and the game in
 * static fields so getDisplay and shutdown can reach them from any class.
 */
package BelriFen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** MIDlet entry point */
public class CatMID extends MIDlet
{
    static CatMID instance;
    static GameScreen game = null;

    public CatMID()
    {
        instance = this;
    }

    public void startApp()
    {
        // The null check stops a second startApp, as after a pause, from building another screen.
        if ( game == null )
        {
            game = new GameScreen( this );
            game.showScreen( game );
        }
    }

    static Display getDisplay()
    {
        return Display.getDisplay( instance );
    }

    public void pauseApp()
    {
    }

    public void destroyApp( boolean unconditional )
    {
    }

    public static void shutdown()
    {
        game.stop();
        instance.destroyApp( true );
        instance.notifyDestroyed();
        instance = null;
    }
}
