/*
 * Tests the rules under combat and movement by calling the damage, update, collision and overlap
 * methods directly on the frozen game, with no ticks running. Every monster is cleared before each
 * test, so slot 0 is free to spawn any data row into. kill makes the hero fight one monster to its
 * death by stepping hero.update by hand.
 */
package BelriFen;

import static BelriFen.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules that combat, movement and collisions rest on, on a new game standing still */
public class RulesTest extends StandingGame
{
    @Before
    public void noMonsters() throws Exception
    {
        // JUnit 4 runs the superclass's @Before first, so this clears the monsters of a game that
        // is already new and frozen.
        clearMonsters();
    }

    @Test
    public void everyHitTakesAtLeastOnePoint() throws Exception
    {
        // A boss of level 13 against a strike of 1
        final Monster monster = monsters()[0];
        // Even against row 36, a strike of 1 takes exactly one point.
        monster.spawn( 200, 200, level.lookupData( 36 ), 36 );
        final int health = monster.getHealth();
        monster.receiveDamage( 1, null );
        assertEquals( health - 1, monster.getHealth() );

        // Even with stats()[6][0] at 50, a hit of 1 costs the hero one point: 100 becomes 99.
        stats()[6][0] = 50;
        hero().onAttacked( 1, null );
        assertEquals( 99, stats()[3][0] );
    }

    /** Let the hero fight the monster of the data row, at one point of health, until it falls */
    static void kill( int id ) throws Exception
    {
        final Hero hero = hero();
        final Monster monster = monsters()[0];
        // Spawned 20 to the right of the hero so the two meet. The 1000 cooldown keeps it from
        // hitting back, and health 1 falls on the first blow.
        monster.spawn( hero.getX() + 20, hero.getY(), level.lookupData( id ), id );
        monster.setCooldown( 1000 );
        set( monster, "health", 1 );
        // onAttacked makes the monster the hero's target. Updating the hero until the target is
        // null runs the whole fight without game ticks.
        hero.onAttacked( 1, monster );
        while ( get( hero, "target" ) != null )
            hero.update();
    }

    @Test
    public void killsGiveExperienceByTheLevelsAndEnoughRaisesTheHero() throws Exception
    {
        // Row 4 gives 30. Row 8 then raises the level stats()[1][0] to 2, resets experience to 0
        // and lifts max health stats()[3][1] to 120. After that, row 2 gives 6.
        kill( 4 );
        assertEquals( 30, stats()[2][0] );
        kill( 8 );
        assertEquals( 2, stats()[1][0] );
        assertEquals( 0, stats()[2][0] );
        assertEquals( 120, stats()[3][1] );
        assertEquals( "你的武学进入一个新的境界，你觉得各方面都有很大提高。", get( level, "message" ) );
        kill( 2 );
        assertEquals( 6, stats()[2][0] );
    }

    @Test
    public void wallsStopEveryoneAndMonstersWalkOverPickupsButNotTheShop() throws Exception
    {
        final Hero hero = hero();
        final Monster monster = monsters()[0];
        // From 33,33, a step 12 left or 30 up meets a wall, and findCollision then returns the
        // mover itself.
        assertSame( hero, level.findCollision( 33, 33, -12, 0, true, hero ) );
        assertSame( hero, level.findCollision( 33, 33, 0, -30, true, hero ) );

        // With a pickup at 143,105, the monster stepping 4 down gets null. The shop near 77,62
        // gives state 8 instead.
        level.dropItem( 2, 5, 143, 105 );
        monster.spawn( 143, 99, level.lookupData( 2 ), 2 );
        assertNull( level.findCollision( 143, 99, 0, 4, false, monster ) );
        monster.spawn( 77, 62, level.lookupData( 2 ), 2 );
        // The shop at 77,77 blocks monsters too
        assertEquals( 8, level.findCollision( 77, 62, 0, 4, false, monster ).getState() );
        hero.posX = 143;
        hero.posY = 99;
        // The hero making the same step meets the pickup, state 4.
        assertEquals( 4, level.findCollision( 143, 99, 0, 4, true, hero ).getState() );

        // Flying shots and dying monsters never block
        bullets()[1].reset( Sprite.STATE_IDLE, 0 );
        // Bullet slot 1 is reset before the cast. The shot flying left of the hero then gives
        // null.
        assertTrue( level.castMagic( hero, Sprite.DIR_LEFT, 1 ) );
        assertNull( level.findCollision( 143, 99, -4, 0, true, hero ) );
        monster.spawn( 130, 99, level.lookupData( 2 ), 2 );
        // A live monster at 130 blocks until its death frame is set.
        assertSame( monster, level.findCollision( 143, 99, -4, 0, true, hero ) );
        monster.setAnimation( Sprite.DIR_LEFT, Sprite.FRAME_DEATH );
        assertNull( level.findCollision( 143, 99, -4, 0, true, hero ) );
    }

    @Test
    public void aMonsterStraightBelowTheHeroWalksUpToIt() throws Exception
    {
        final Monster monster = monsters()[0];
        // At 33,99 it is straight below the hero at 33,33, so one update sets walking and facing
        // up.
        monster.spawn( 33, 99, level.lookupData( 2 ), 2 );
        monster.update( hero() );
        assertEquals( Sprite.FRAME_WALK, get( monster, "mode" ) );
        assertEquals( Sprite.DIR_UP, get( monster, "facing" ) );
    }

    @Test
    public void aSpriteFacingLeftIsMetWhereItIsDrawn() throws Exception
    {
        final Monster monster = monsters()[0];
        // With the monster at 100 facing left, a hero at 110 overlaps it and a hero at 70 does
        // not.
        monster.spawn( 100, 50, level.lookupData( 2 ), 2 );
        monster.setAnimation( Sprite.DIR_LEFT, Sprite.FRAME_IDLE );
        hero().posX = 110;
        hero().posY = 50;
        assertTrue( hero().overlaps( monster, 0 ) );
        hero().posX = 70;
        assertFalse( hero().overlaps( monster, 0 ) );
    }
}
