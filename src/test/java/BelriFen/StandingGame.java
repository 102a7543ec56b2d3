package BelriFen;

import static BelriFen.Phone.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/** Each test on a new game whose ticks stand still until it thaws them */
abstract class StandingGame
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        start();
    }

    @Before
    public void newGameStandingStill() throws Exception
    {
        newGame();
        freeze();
    }

    @After
    public void goOn()
    {
        thaw();
    }
}
