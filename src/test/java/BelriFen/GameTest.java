/*
 * Tests in this file share one emulator, started at most once by Phone.start, and each begins from
 * a fresh new game with the monsters reset. The ticks are paused while the monsters are reset, so
 * none can move halfway through. The tests drive the game by pressing keys, then read private
 * fields by reflection.
 */
package BelriFen;

import static BelriFen.Phone.*;
import static org.junit.Assert.*;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A new game: walking, the info menu, the potion key and the in-game menu */
public class GameTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        start();
    }

    @Before
    public void newGameWithNoMonsters() throws Exception
    {
        newGame();
        // Pausing and waiting lets a tick that is already running finish before the monster slots
        // are reset.
        freeze();
        clearMonsters();
        thaw();
    }

    @Test
    public void newGameStartsStageOneWithTheHeroAtItsStartAndTheStats() throws Exception
    {
        assertEquals( 0, get( level, "stage" ) );
        // The 'H' square of stage one is in column 1 and row 1, so startStage puts the hero at the
        // tile centre, 1*22+11 = 33, on both axes.
        assertEquals( 33, hero().getX() );
        assertEquals( 33, hero().getY() );
        assertEquals( 20, stats()[0][0] );
        // The gold icon of the stats, cut from the sky sheet, at the bottom left
        assertEquals( 0xf0c828, pixel( paint(), 6, GameScreen.screenHeight - 8 ) );
    }

    @Test
    public void aHeldKeyWalksTheHeroUntilAWallAndTheViewFollows() throws Exception
    {
        final Hero hero = hero();
        game.keyPressed( RIGHT );
        waitFor( () -> hero.mode == 1 );
        // The wall begins at x 132
        assertEquals( 129, hero.getX() );
        assertEquals( 129 - GameScreen.screenWidth / 2, get( level, "viewX" ) );
        game.keyReleased( RIGHT );

        game.keyPressed( DOWN );
        waitFor( () -> hero.getY() > 40 );
        game.keyReleased( DOWN );
        final int y = hero.getY();
        Thread.sleep( 200 );
        assertEquals( y, hero.getY() );

        game.keyPressed( UP );
        // Hiding the screen goes through Level.onHide to releaseKey, which stops the walk just
        // started by UP. So the mode goes back to 1, the mode the walk reached at the wall above.
        game.hideNotify();
        assertEquals( 1, hero.mode );
        game.showNotify();
    }

    @Test
    public void theInfoMenuShowsTheStatsAndTheItemsAndUsesOrDiscards() throws Exception
    {
        final Hero hero = hero();
        press( RIGHT_SOFT );
        paint();
        String[][] rows = (String[][]) get( hero, "menuRows" );
        assertEquals( "100/100", rows[3][1] );
        assertEquals( "---", rows[8][1] );

        press( LEFT );
        paint();
        rows = (String[][]) get( hero, "menuRows" );
        assertEquals( "金创药", rows[0][0] );
        assertEquals( "木棒", rows[1][0] );
        press( DOWN );
        press( LEFT_SOFT );
        assertEquals( 0, items()[2] );
        assertEquals( 6, hero.mode );

        paint();
        press( UP );
        press( LEFT_SOFT );
        assertEquals( 2, items()[1] );
        assertEquals( 1, hero.mode );

        press( RIGHT_SOFT );
        press( RIGHT_SOFT );
        assertEquals( 1, hero.mode );
    }

    @Test
    public void thePotionKeyDrinksWhileAPotionIsCarried() throws Exception
    {
        // Ticks are paused so nothing changes HP or MP between setting them and pressing the
        // potion key.
        freeze();
        final int[][] stats = stats();
        stats[3][0] = 50;
        stats[4][0] = 5;
        press( '2' );
        // Item 1 restores 30 HP and 30 MP, so 50 becomes 80 and 5 becomes 35.
        assertEquals( 80, stats[3][0] );
        assertEquals( 35, stats[4][0] );
        assertEquals( "+30", get( hero(), "floatingText" ) );

        press( '2' );
        press( '2' );
        stats[3][0] = 50;
        // The fourth press finds no potion, so HP stays at the 50 set just before it.
        press( '2' );
        assertEquals( 50, stats[3][0] );
        assertEquals( 10, items()[0] );
        thaw();
    }

    @Test
    public void theInGameMenuComesBackFromConfigAndHelpAndEndsTheGame() throws Exception
    {
        final String[] labels = (String[]) get( game, "menuItems" );
        assertEquals( "保存游戏", labels[0] );
        choose( 2 );
        assertEquals( CONFIG, state() );
        press( LEFT_SOFT );
        assertEquals( GAME, state() );

        readHelp();
        assertEquals( GAME, state() );

        choose( 1 );
        waitFor( () -> state() == MENU );
        // The array was read once, before the game ended, so it is relabelled in place rather than
        // replaced.
        assertEquals( "继续游戏", labels[0] );
        assertEquals( "新游戏", labels[1] );
    }
}
