/*
 * Checks that saving and continuing from the menu carry the whole level state, by comparing the
 * raw bytes of level.save. Each test starts a game or the menu, freezes it and sets state by hand.
 * It then drives the menu with choose and single game.tick calls. saveNow captures a fresh save,
 * and record 1 of the store "wkg" is compared with it.
 */
package BelriFen;

import static BelriFen.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** 保存游戏 and 继续游戏, the game's ticks run by hand so nothing moves between them */
public class SaveTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        // There is no @Before here, because each test picks newGame or toMenu itself.
        start();
    }

    @After
    public void goOn()
    {
        thaw();
    }

    static byte[] saveNow() throws Exception
    {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        level.save( new DataOutputStream( bytes ) );
        return bytes.toByteArray();
    }

    @Test
    public void continueBringsBackTheSavedGame() throws Exception
    {
        newGame();
        freeze();
        final Hero hero = hero();
        // Stage 1 passed, and the hero through its tunnel on stage 2
        monsters()[4].receiveDamage( 1000, null );
        press( '0' );
        hero.moveTo( 275, 231 );
        level.update( game );
        // Odd values for stock, gold, magic level and items, a monster partway through dying, a
        // wounded one and a live target all give the save more to carry.
        level.lookupData( 7 )[1] = 2;
        stats()[0][0] = 123;
        stats()[7][0] = 3;
        items()[4] = 8;
        items()[5] = 1;
        final Monster[] monsters = monsters();
        monsters[1].receiveDamage( 1000, null );
        for ( int i = 0; i < 60; i++ )
            monsters[1].update( hero );
        set( monsters[0], "health", 7 );
        hero.posX = monsters[2].getX() - 20;
        hero.posY = monsters[2].getY();
        hero.onAttacked( 1, monsters[2] );

        // choose(0) and one tick save and return to GAME. Record 1 must then match a fresh save
        // byte for byte.
        choose( 0 );
        game.tick();
        assertEquals( GAME, state() );
        final RecordStore store = RecordStore.openRecordStore( "wkg", false );
        final byte[] saved = store.getRecord( 1 );
        store.closeRecordStore();
        assertArrayEquals( saveNow(), saved );

        // 不玩了, then 继续游戏, which starts a new game before it reads the saved one
        choose( 1 );
        game.tick();
        game.tick();
        choose( 0 );
        game.tick();
        assertEquals( GAME, state() );
        assertArrayEquals( saved, saveNow() );
        assertEquals( "过关", ( (String[][]) get( hero, "statRows" ) )[8][1] );
        // The same Monster object is the target again, so loading fills the objects that already
        // exist.
        assertSame( monsters[2], get( hero, "target" ) );
    }

    @Test
    public void aShotWithNoDataIsSavedAndReadBackWithAllThatFollowsIt() throws Exception
    {
        newGame();
        freeze();
        // Slot 1 is given null data. load must return true and read everything after it, so that
        // saving again gives identical bytes.
        bullets()[1].spawn( 100, 100, 10, null, 0 );
        final byte[] saved = saveNow();
        assertTrue( level.load( new DataInputStream( new ByteArrayInputStream( saved ) ) ) );
        assertArrayEquals( saved, saveNow() );
    }

    @Test
    public void continueWithNoSavedGameOrAnUnreadableOneStartsANewGame() throws Exception
    {
        toMenu();
        freeze();
        try
        {
            // Deleting throws when no store exists, and the empty catch lets the test carry on.
            RecordStore.deleteRecordStore( "wkg" );
        }
        catch ( Exception none )
        {
        }
        // The first pass runs with no store, the second with a 3-byte record too short to read.
        // Both must start stage 0 with the hero at 33.
        for ( int i = 0; i < 2; i++ )
        {
            // Starting stage 2 first makes the return to stage 0 visible.
            level.startStage( 2, true );
            game.tick();
            choose( 0 );
            game.tick();
            assertEquals( GAME, state() );
            assertEquals( 0, get( level, "stage" ) );
            assertEquals( 33, hero().getX() );

            // Then a store cut short
            choose( 1 );
            game.tick();
            final RecordStore store = RecordStore.openRecordStore( "wkg", true );
            // A fresh record store numbers its first record 1, the one that continuing reads.
            store.addRecord( new byte[] { 0, 0, 0 }, 0, 3 );
            store.closeRecordStore();
        }
    }
}
