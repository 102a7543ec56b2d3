package BelriFen;

import static BelriFen.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start and the main menu, as MicroEmulator runs CatMID */
public class MenuTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        start();
    }

    @Test
    public void startShowsItsPicturesThenTheMenuOverTheTiles() throws Exception
    {
        // mt.png, then box.png, then st.png, each cut short by a key
        assertEquals( Arrays.asList( "120x60", "120x90", "150x100" ), splash );
        toMenu();
        final Image shot = paint();
        // The top row of the backdrop is empty, its fourth row starts with a wall tile
        assertEquals( 0x8fafdf, pixel( shot, 2, 2 ) );
        assertEquals( 0x6e645a, pixel( shot, 2, ( GameScreen.screenHeight - 9 * 22 ) / 2 + 3 * 22 + 2 ) );
    }

    @Test
    public void upAndDownMoveTheSelectionAndTheLeftSoftKeyChooses() throws Exception
    {
        toMenu();
        waitFor( () -> (Boolean) get( game, "dialogOpen" ) );
        while ( (Integer) get( game, "selectedButton" ) != 0 )
            press( DOWN );
        press( UP );
        assertEquals( 4, get( game, "selectedButton" ) );
        press( DOWN );
        assertEquals( 0, get( game, "selectedButton" ) );
        press( DOWN );
        assertEquals( 1, get( game, "selectedButton" ) );
        press( LEFT_SOFT );
        waitFor( () -> state() == GAME );
    }

    @Test
    public void helpOpensAndItsCommandReturnsToTheMenu() throws Exception
    {
        toMenu();
        readHelp();
        assertEquals( MENU, state() );
    }
}
