package BelriFen;

import static BelriFen.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The key set-up screen, and 退出 keeping its settings for the next start */
public class ConfigTest
{
    @Test
    public void changedKeyAndSoundLastAfterExitAndANewStart() throws Exception
    {
        start();
        choose( 2 );
        assertEquals( CONFIG, state() );
        press( DOWN );
        // 修改 the key of the second row, 向右, then press its new key
        press( RIGHT_SOFT );
        press( '9' );
        press( RIGHT_SOFT );
        assertEquals( '9', ( (int[]) get( game, "keyCodes" ) )[1] );
        // Up past the first row wraps to the 音效 row
        press( UP );
        press( UP );
        press( RIGHT_SOFT );
        assertFalse( GameScreen.soundOn );
        press( LEFT_SOFT );
        assertEquals( MENU, state() );

        choose( 4 );
        assertNull( CatMID.instance );

        // A new start reads the settings store
        GameScreen.soundOn = true;
        final GameScreen again = new GameScreen( null );
        again.stop();
        assertEquals( '9', ( (int[]) get( again, "keyCodes" ) )[1] );
        assertFalse( GameScreen.soundOn );
    }
}
