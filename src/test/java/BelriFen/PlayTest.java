/*
 * Drives a new game, frozen by StandingGame, through the Phone helpers to check monster chasing
 * and shooting, revival, kills, loot, hero death, magic, the shop and the stage tunnels. Most
 * tests first call place, which empties the monster slots and spawns one data row into slot 0.
 * They then either step objects by hand with update calls, or thaw the game and wait on a
 * condition while sending key presses. countState turns the bullet slots into counts of shots and
 * dropped things, and get and set reach fields such as target, health and message by name.
 */
package BelriFen;

import static BelriFen.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Monsters, combat, loot, magic, the shop and the time tunnels of a new game */
public class PlayTest extends StandingGame
{
    /** Put the monster of the data row on the stage, in the first slot, with no other monster */
    static Monster place( int id, int x, int y ) throws Exception
    {
        // Clearing first leaves slot 0 as the one live monster, so target, kill and loot checks
        // are not mixed up with the stage's own monsters.
        clearMonsters();
        final Monster monster = monsters()[0];
        // The id goes in twice, once to look up the data row and once to be stored, which is what
        // lets findById(id) return this monster afterwards.
        monster.spawn( x, y, level.lookupData( id ), id );
        return monster;
    }

    /**
     * Scans every bullet slot. As the asserts use them, state 4 is dropped gold, 5 a dropped
     * potion, 7 the dropped staff, 9 a monster's shot and 10 a hero's magic shot.
     */
    static int countState( int state ) throws Exception
    {
        int count = 0;
        for ( Bullet b : bullets() )
            if ( b.getState() == state )
                ++count;
        return count;
    }

    @Test
    public void monstersChaseAndStrikeTheHero() throws Exception
    {
        // Row 3 starts at x 113, 80 to the right of the hero's start at 33. Once the game is
        // thawed, the wait ends when stats()[3][0] drops below 100, and by then the monster must
        // have moved left.
        final Monster monster = place( 3, 113, 33 );
        assertSame( monster, level.findById( 3 ) );
        thaw();
        waitFor( () -> stats()[3][0] < 100 );
        assertTrue( monster.getX() < 113 );
        // The struck hero fights back
        assertSame( monster, get( hero(), "target" ) );
    }

    @Test
    public void aMonsterThrowsAShotThatHitsTheHero() throws Exception
    {
        final Monster monster = place( 4, 93, 33 );
        // Facing the hero with idleTicks at 101, a single update throws a shot: one slot in state
        // 9, and stamina then reads 6.
        monster.setAnimation( Sprite.DIR_LEFT, Sprite.FRAME_IDLE );
        set( monster, "idleTicks", 101 );
        monster.update( hero() );
        assertEquals( 1, countState( 9 ) );
        assertEquals( 6, monster.getStamina() );
        // Idling the monster leaves the thrown shot as the thing that lowers the hero's stat once
        // ticks run.
        monster.reset( Sprite.STATE_IDLE, 0 );
        thaw();
        waitFor( () -> stats()[3][0] < 100 );
    }

    @Test
    public void aDeadMonsterRevivesOnlyOutOfView() throws Exception
    {
        final Monster monster = place( 2, 99, 77 );
        monster.receiveDamage( 1000, null );
        // 57 updates after a lethal hit it is still dead.
        for ( int i = 0; i < 57; i++ )
            monster.update( hero() );
        assertTrue( monster.isDead() );
        // Past the longest revive delay, but still in view
        for ( int i = 0; i < 1100; i++ )
            monster.update( hero() );
        assertTrue( monster.isDead() );
        // Centering on 340,250 takes 99,77 out of view. Within 20 updates the monster is chasing
        // again at its full 40 health.
        level.centerOn( 340, 250 );
        for ( int i = 0; i < 20; i++ )
            monster.update( hero() );
        assertEquals( Sprite.STATE_CHASE, monster.getState() );
        assertEquals( 40, monster.getHealth() );
    }

    @Test
    public void walkingIntoAMonsterFightsItAndAKillGivesExperienceAndItsLootOnce() throws Exception
    {
        final Monster monster = place( 2, 63, 33 );
        // The huge cooldown keeps it from striking back, and health 1 means the hero's first blow
        // kills it.
        monster.setCooldown( 100000 );
        set( monster, "health", 1 );
        thaw();
        game.keyPressed( RIGHT );
        // Holding RIGHT walks the hero from 33 into the monster at 63, and that starts the fight.
        waitFor( () -> monster.isDying() && get( hero(), "target" ) == null );
        game.keyReleased( RIGHT );
        // A melee kill of row 2 puts 10 in stats()[2][0], the experience row.
        assertEquals( 10, stats()[2][0] );
        // The sleep lets ticks run on, so a second drop would show. Exactly one state 4 slot must
        // remain.
        Thread.sleep( 600 );
        assertEquals( 1, countState( 4 ) );
    }

    @Test
    public void aMonsterThatMagicKillsInTheHerosFightFallsOnce() throws Exception
    {
        final Monster monster = place( 2, 53, 33 );
        monster.setCooldown( 100000 );
        set( monster, "health", 1 );
        // Being attacked makes this monster the hero's target before the magic kills it.
        hero().onAttacked( 1, monster );
        // castMagic returns true when a shot goes out. 20 level updates give it time to reach x
        // 53.
        assertTrue( level.castMagic( hero(), Sprite.DIR_RIGHT, 1 ) );
        for ( int i = 0; i < 20; i++ )
            level.update( game );
        assertTrue( monster.isDying() );
        assertNull( get( hero(), "target" ) );
        assertEquals( 1, countState( 4 ) );
        // The target is cleared and loot drops once, but a magic kill leaves experience at 0.
        assertEquals( 0, stats()[2][0] );
    }

    @Test
    public void lootIsPickedUpByWalkingIntoIt() throws Exception
    {
        // A lethal hit on row 3 at 63 drops one gold (state 4) and one potion (state 5) on the
        // hero's path.
        place( 3, 63, 33 ).receiveDamage( 1000, null );
        assertEquals( 1, countState( 4 ) );
        assertEquals( 1, countState( 5 ) );
        thaw();
        game.keyPressed( RIGHT );
        waitFor( () -> countState( 4 ) == 0 );
        // The gold pickup sets this message and raises stats()[0][0] to 30.
        assertEquals( "你检起一些[C]金子[A]。", get( level, "message" ) );
        assertEquals( 30, stats()[0][0] );
        // '0' is pressed before walking on to the potion, which brings items()[1] to 4.
        press( '0' );
        game.keyPressed( RIGHT );
        waitFor( () -> countState( 5 ) == 0 );
        game.keyReleased( RIGHT );
        assertEquals( 4, items()[1] );
    }

    @Test
    public void theDeadHeroLosesItsThingsAndComesBackAtTheStart() throws Exception
    {
        final Hero hero = hero();
        // The monster is sent to 250,250 and idled, so the only hit is the test's own.
        place( 2, 250, 250 ).reset( Sprite.STATE_IDLE, 0 );
        // posX 99 takes the hero away from the start at 33, so the return there can be seen.
        hero.posX = 99;
        stats()[2][0] = 30;
        // A 1000 hit kills. Gold falls to 13, experience from 30 to 0 and items()[0] to 0, and a
        // popup opens.
        hero.onAttacked( 1000, null );
        assertTrue( hero.isDying() );
        assertEquals( 13, stats()[0][0] );
        assertEquals( 0, stats()[2][0] );
        assertEquals( 0, items()[0] );
        // The potions and the staff lie where the hero fell
        assertEquals( 1, countState( 5 ) );
        assertEquals( 1, countState( 7 ) );
        assertTrue( level.isPopupShown() );
        thaw();
        // After '0' answers the popup, the wait ends when hero.mode is back to 1. The hero is then
        // at x 33 with stats()[3][0] at 100.
        press( '0' );
        waitFor( () -> hero.mode == 1 );
        assertEquals( 33, hero.getX() );
        assertEquals( 100, stats()[3][0] );
    }

    @Test
    public void magicHitsAndStunsAMonsterAndCastsRaiseItsLevel() throws Exception
    {
        final Monster monster = place( 2, 83, 33 );
        // Each cast costs 20 from stats()[4][0]: 40 becomes 20. Bullets are stepped by hand, at
        // most 10 rounds, until the monster at 83 drops below 40.
        press( '1' );
        assertEquals( 20, stats()[4][0] );
        for ( int i = 0; i < 10 && monster.getHealth() == 40; i++ )
            for ( Bullet b : bullets() )
                b.update();
        assertTrue( monster.getHealth() < 40 );
        // The hit sets the monster's cooldown to 40, which is the stun the test name speaks of.
        assertEquals( 40, get( monster, "cooldown" ) );

        // 60 pays for exactly three 20-point casts, and those casts raise the magic level
        // stats()[7][0] to 2.
        stats()[4][0] = 60;
        press( '1' );
        press( '1' );
        press( '1' );
        assertEquals( 2, stats()[7][0] );
        assertEquals( "通过不断实践，你的[C]魔法[A]等级提高了。", get( level, "message" ) );

        // With 19, under the 20 a cast costs, pressing '1' must add no state 10 shot and spend
        // nothing. '0' is pressed before it, after the level-up message.
        stats()[4][0] = 19;
        final int shots = countState( 10 );
        press( '0' );
        press( '1' );
        assertEquals( shots, countState( 10 ) );
        assertEquals( 19, stats()[4][0] );
    }

    @Test
    public void theShopSellsForGoldOnlyAndBuysAtHalfPrice() throws Exception
    {
        final Hero hero = hero();
        place( 2, 250, 250 ).reset( Sprite.STATE_IDLE, 0 );
        // x 77 is right above the shop at 77,77, so holding DOWN walks the hero in until hero.mode
        // is 5.
        hero.posX = 77;
        thaw();
        game.keyPressed( DOWN );
        waitFor( () -> hero.mode == 5 );
        game.keyReleased( DOWN );
        // stock is data row 1, read again after each trade to see what the shop did.
        final int[] stock = level.lookupData( 1 );

        // 买进 the potion for 20 gold, then once more with none left
        paint();
        // The first buy costs 20: gold 20 becomes 0 and items()[1] becomes 4. The second, with no
        // gold, changes nothing. stock[1] stays 4 either way.
        press( LEFT_SOFT );
        assertEquals( 0, stats()[0][0] );
        assertEquals( 4, items()[1] );
        assertEquals( 4, stock[1] );
        press( LEFT_SOFT );
        assertEquals( 4, items()[1] );
        assertEquals( 4, stock[1] );

        // 卖出 the staff for half its price
        press( RIGHT );
        paint();
        press( DOWN );
        press( LEFT_SOFT );
        assertEquals( 10, stats()[0][0] );
        assertEquals( 0, items()[2] );
        assertEquals( 2, stock[5] );

        // RIGHT_SOFT leaves the shop, which puts the mode back to 1.
        press( RIGHT_SOFT );
        assertEquals( 1, hero.mode );
    }

    @Test
    public void beatingTheBossPassesTheStageAndOpensTheTunnels() throws Exception
    {
        final Hero hero = hero();
        // Slot 4 holds the stage boss. Killing slot 0 first must set no message.
        final Monster boss = monsters()[4];
        monsters()[0].receiveDamage( 1000, null );
        assertNull( get( level, "message" ) );

        // The forward tunnel is shut before the boss falls
        hero.moveTo( 275, 231 );
        // 275,231 is the forward tunnel, and while the boss lives the stage stays 0.
        level.update( game );
        assertEquals( 0, get( level, "stage" ) );

        // The boss kill marks stat rows 8 and 9 and sets a message. After '0', the same tunnel
        // leads to stage 1 with the hero at x 77.
        boss.receiveDamage( 1000, null );
        final String[][] rows = (String[][]) get( hero, "statRows" );
        assertEquals( "过关", rows[8][1] );
        assertEquals( "---", rows[9][1] );
        assertNotNull( get( level, "message" ) );
        press( '0' );
        level.update( game );
        assertEquals( 1, get( level, "stage" ) );
        assertEquals( 77, hero.getX() );

        // 33,33 is the tunnel back to stage 0, where the boss must still be dead.
        hero.moveTo( 33, 33 );
        level.update( game );
        assertEquals( 0, get( level, "stage" ) );
        // A beaten boss does not come back
        assertTrue( boss.isDead() );
    }
}
