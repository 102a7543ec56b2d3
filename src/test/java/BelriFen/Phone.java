package BelriFen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/** Runs CatMID in MicroEmulator, headless, once a test JVM, and presses its keys */
class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int MENU = 21, GAME = 22, SPLASH = 23, CONFIG = 3;

    static GameScreen game;
    static Level level;
    /** Width and height of each picture the start showed, in turn */
    static List<String> splash = new ArrayList<String>();

    /** Start the emulator and cut the start short to the main menu */
    static void start() throws Exception
    {
        if ( game != null )
            return;
        System.setProperty( "java.awt.headless", "true" );
        org.microemu.app.Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "BelriFen.CatMID" } );
        waitFor( () -> CatMID.game != null );
        game = CatMID.game;
        waitFor( () ->
            {
                final Image shown = (Image) get( game, "loadingImage" );
                final String size = shown == null ? "" : shown.getWidth() + "x" + shown.getHeight();
                if ( shown != null && ( splash.isEmpty() || !splash.get( splash.size() - 1 ).equals( size ) ) )
                    splash.add( size );
                if ( state() == SPLASH && (Integer) get( game, "countdown" ) > 1 )
                    game.keyPressed( '0' );
                return state() == MENU && (Boolean) get( game, "dialogOpen" );
            } );
        level = (Level) get( game, "level" );
    }

    static Hero hero() throws Exception
    {
        return (Hero) get( level, "hero" );
    }

    static Monster[] monsters() throws Exception
    {
        return (Monster[]) get( level, "monsters" );
    }

    static Bullet[] bullets() throws Exception
    {
        return (Bullet[]) get( level, "bullets" );
    }

    /** The hero's stat rows: gold, level, experience, HP, MP, attack, defence, magic */
    static int[][] stats() throws Exception
    {
        return (int[][]) get( hero(), "stats" );
    }

    static int[] items() throws Exception
    {
        return (int[]) get( hero(), "items" );
    }

    /** Stop the game's ticks, and let a tick under way end */
    static void freeze() throws Exception
    {
        game.pause();
        Thread.sleep( 200 );
    }

    static void thaw()
    {
        game.resume();
    }

    /** Take every monster off the stage */
    static void clearMonsters() throws Exception
    {
        for ( Monster m : monsters() )
            m.reset( Sprite.STATE_IDLE, 0 );
    }

    /** Paint the screen into a picture, as the phone does */
    static Image paint()
    {
        final Image shot = Image.createImage( GameScreen.screenWidth, GameScreen.screenHeight );
        game.paint( shot.getGraphics() );
        return shot;
    }

    static int pixel( Image shot, int x, int y )
    {
        final int[] rgb = new int[1];
        shot.getRGB( rgb, 0, 1, x, y, 1, 1 );
        return rgb[0] & 0xffffff;
    }

    static int state() throws Exception
    {
        return (Integer) get( game, "state" );
    }

    static void press( int key )
    {
        game.keyPressed( key );
        game.keyReleased( key );
    }

    /** From the main menu, or the in-game menu, choose the item at the index */
    static void choose( int index ) throws Exception
    {
        if ( state() == GAME )
            press( LEFT_SOFT );
        waitFor( () -> (Boolean) get( game, "dialogOpen" ) );
        while ( (Integer) get( game, "selectedButton" ) != index )
            press( DOWN );
        press( LEFT_SOFT );
    }

    /** Start a new game from the main menu */
    static void newGame() throws Exception
    {
        toMenu();
        choose( 1 );
        waitFor( () -> state() == GAME );
        // A message left over from the last test
        if ( get( level, "message" ) != null )
            press( '0' );
    }

    /** Choose 帮助 and leave the help form by its command */
    static void readHelp() throws Exception
    {
        choose( 3 );
        final Display display = Display.getDisplay( CatMID.instance );
        waitFor( () -> display.getCurrent() instanceof Form );
        game.commandAction( null, display.getCurrent() );
        waitFor( () -> display.getCurrent() == game );
    }

    /** End a running game */
    static void toMenu() throws Exception
    {
        if ( state() == GAME )
        {
            level.restart();
            waitFor( () -> state() == MENU );
        }
    }

    static void waitFor( Callable<Boolean> condition ) throws Exception
    {
        final long end = System.currentTimeMillis() + 20000;
        while ( !condition.call() )
        {
            if ( System.currentTimeMillis() > end )
                throw new AssertionError( "timed out" );
            Thread.sleep( 20 );
        }
    }

    /** The field of the owner's class or of a class above it, made accessible */
    static Field field( Object owner, String name ) throws Exception
    {
        for ( Class<?> c = owner.getClass(); ; c = c.getSuperclass() )
            try
            {
                final Field f = c.getDeclaredField( name );
                f.setAccessible( true );
                return f;
            }
            catch ( NoSuchFieldException e )
            {
                if ( c.getSuperclass() == null )
                    throw e;
            }
    }

    static Object get( Object owner, String name ) throws Exception
    {
        return field( owner, name ).get( owner );
    }

    static void set( Object owner, String name, Object value ) throws Exception
    {
        field( owner, name ).set( owner, value );
    }
}
