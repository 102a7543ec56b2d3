package BelriFen;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/** High-level representation of a monster/behaviour pattern */
public class Monster extends Sprite
{
    /** [index_of_table][frame] = { image_x; image_y; width; height; back; bottom; collision_height; } */
    private static int[][][] FRAME_TABLES =
    {
        {
            { 42, 53, 19, 35, 6, 2, 10 }, { 85, 86, 28, 29, 17,  2, 10 }, { 113, 85, 27, 30, 16, 2, 10 }, { 62, 87, 23, 27, 14, 2, 10 },
            { 37, 24, 35, 29, 19, 4, 10 }, { 0, 62, 26, 33, 11, 3, 10 },  { 61, 54, 34, 33, 11,  2, 10 }, { 0, 95, 28, 20, 14, 10, 20 }
        },
        {
            { 26, 62, 16, 31, 5, 2, 10 }, new int[0],
            new int[0], new int[0], { 123, 31, 17, 30, 9, 2, 10 }, { 72, 28, 22, 26, 9, 2, 10 }, { 94, 28, 30, 28, 8, 3, 10 }, { 109, 64, 35, 21, 17, 10, 21 }
        }
    };

    /** Description of the monster including id and its possessions */
    private int[] stats;

    private int reviveTimer = 0;
    /** Type of the monster */
    protected int typeId;

    /** How much time to spend not doing anything before making another decision */
    private int cooldown = 0;

    /** Current health of the monster */
    private int health;

    /** Current stamina of the monster */
    private int stamina;

    /** Monster DMG */
    private int attackPower;

    /** Defence of the monster, subtracted from incoming damage */
    private int defence;

    /** Maximal health of this monster, cached for the speed */
    private int maxHealth;

    /** Maximal stamina of this monster, cached for the speed */
    private int maxStamina;

    /** Turns since last decision */
    private int idleTicks;

    public Monster( Level lev, Image img )
    {
        super( img, null, lev );
    }

    /** Return the level of this monster from its stats */
    int getLevel()
    {
        return stats[1];
    }

    /** Apply the given amount of damage to the monster and put it into attack (or dying depending on amount of health remaining) state */
    void receiveDamage( int damageLevel, Hero hero )
    {
        // Adds a random bonus of 0 to damageLevel+1. Math.abs keeps the remainder non-negative.
        damageLevel += Math.abs( level.random() ) % ( damageLevel + 2 );

        // Check defence roll
        int raw = damageLevel - ( defence + level.random() % defence );
        if ( raw < 1 )
            raw = 1;

        health -= raw;

        if ( health <= 0 )
        {
            health = 0;
            setAnimation( facing, FRAME_DEATH );
            level.onMonsterDeath();
            level.registerKill( typeId, getLevel() );

            // A monster killed in state 3 has stats[0] changed to 3 and gets no revive timer. Any
            // other monster revives after 800 to 1099 ticks.
            if ( state == STATE_ATTACK )
                stats[0] = 3;
            else
                reviveTimer = 800 + Math.abs( level.random() ) % 300;

            // stats holds the id and level in slots 0 and 1, then {item, count} pairs, and every
            // pair is dropped at the death spot.
            for ( int i = 2; i < stats.length; i += 2 )
                level.dropItem( stats[i], stats[i + 1], posX, posY );
        }
        else
        {
            if ( mode != FRAME_SWING && hero != null && cooldown <= 0 )
                // Turn to the hero and strike back
                setAnimation( hero.posX > posX ? DIR_RIGHT : DIR_LEFT, FRAME_SWING );
        }
    }

    /** Get the current health of the monster */
    int getHealth()
    {
        return health;
    }

    /** Get the current stamina of the monster */
    int getStamina()
    {
        return stamina;
    }

    /** Load the saved state of the monster from the game state file */
    void load( DataInputStream file ) throws Exception
    {
        // The read order must match save exactly: state, reviveTimer, then the remaining fields
        // only for a monster that exists.
        super.reset( STATE_IDLE, 0 ); // Clear the sprite state before reading

        state = file.readInt();
        reviveTimer = file.readInt();

        // If no such monster on the level, just return
        if ( state == STATE_IDLE && reviveTimer == 0 )
            return;

        final int tableIndex = file.readInt();
        typeId = file.readInt();

        cooldown = file.readInt();
        idleTicks = file.readInt();

        frame = file.readInt();
        frameStep = file.readInt();

        facing = file.readInt();
        timer = file.readInt();
        mode = file.readInt();
        flipped = file.readBoolean();

        stats = level.lookupData( typeId );

        // Derived values are rebuilt from stats rather than stored. For level 2 this gives
        // maxHealth 32+3*2*4=56, maxStamina 16 and attackPower 5 plus the best type-7 item level.
        attackPower = stats[1] * 2 + 1 + findMaxLevel( stats, 2, 7 );
        defence = stats[1] + 2 + findMaxLevel( stats, 2, 6 );
        maxHealth = 32 + ( stats[1] + 1 ) * stats[1] * 4;
        health = file.readInt();

        stamina = file.readInt();

        maxStamina = stats[1] * 8;

        frameTable = FRAME_TABLES[tableIndex];

        posX = file.readInt();
        posY = file.readInt();
    }

    /** Save the state of the monster to the game state file */
    void save( DataOutputStream file ) throws Exception
    {
        file.writeInt( state );
        file.writeInt( reviveTimer );

        // If no such monster on the level, just return
        if ( state == STATE_IDLE && reviveTimer == 0 )
            return;

        // Only two frame tables exist, so the table is stored as index 0 or 1 and resolved again
        // on load.
        file.writeInt( frameTable == FRAME_TABLES[0] ? 0 : 1 );

        file.writeInt( typeId );

        file.writeInt( cooldown );
        file.writeInt( idleTicks );

        file.writeInt( frame );
        file.writeInt( frameStep );
        file.writeInt( facing );
        file.writeInt( timer );
        file.writeInt( mode );
        file.writeBoolean( flipped );

        file.writeInt( health );
        file.writeInt( stamina );

        file.writeInt( posX );
        file.writeInt( posY );
    }


    /** Override: Move the monster to initial animation, state and direction */
    protected void reset( int newState, int newDirection )
    {
        super.reset( newState, newDirection );

        reviveTimer = 0;
        cooldown = 0;
        idleTicks = 0;
    }

    /** Put the monster in a given state at given location */
    void spawn( int x, int y, int[] newStats, int type )
    {
        // newStats[0] must be 1 or 2. It selects FRAME_TABLES and raises the starting state above
        // STATE_PATROL.
        final int variant = newStats[0] - 1;

        typeId = type;

        reviveTimer = 0;
        cooldown = 0;
        idleTicks = 0;

        // A positive random value faces left and anything else faces right, so the choice is close
        // to even.
        super.reset( STATE_PATROL + variant, level.random() > 0 ? DIR_LEFT : DIR_RIGHT );

        stats = newStats;
        attackPower = stats[1] * 2 + 1 + findMaxLevel( stats, 2, 7 );
        defence = stats[1] + 2 + findMaxLevel( stats, 2, 6 );

        health = 32 + ( stats[1] + 1 ) * stats[1] * 4;
        maxHealth = health;

        stamina = stats[1] * 8;
        maxStamina = stamina;

        frameTable = FRAME_TABLES[variant];

        posX = x;
        posY = y;

        setAnimation( facing, FRAME_IDLE );
    }

    /** Set the cooldown for the monster - the monster will not do anything until it rests at least given amount of ticks */
    void setCooldown( int time )
    {
        // Do not change cooldown if monster is dying
        if ( isDying() )
            return;

        cooldown = time;
    }

    /** Advance and interpret the AI of the monster; return true if anything changed, false if monster is resting */
    boolean update( Hero hero )
    {
        if ( isDead() )
        {
            if ( reviveTimer > 0 )
            {
                --reviveTimer;
                if ( reviveTimer <= 0 )
                {
                    // Revival waits while the 24x24 area above the spawn point reports occupied,
                    // and is retried every 20 ticks.
                    if ( level.checkArea( posX - 12, posY - 24, 24, 24 ) )
                        reviveTimer = 20;
                    else
                    {
                        // Revived monsters always return to state 2, whatever their spawn variant
                        // was.
                        super.reset( STATE_PATROL, level.random() > 0 ? DIR_LEFT : DIR_RIGHT );
                        attackPower = stats[1] * 2 + 1 + findMaxLevel( stats, 2, 7 );
                        defence = stats[1] + 2 + findMaxLevel( stats, 2, 6 );
                        health = 32 + ( stats[1] + 1 ) * stats[1] * 4;
                        cooldown = 0;
                        stamina = stats[1] * 8;
                        maxStamina = stamina;
                        maxHealth = health;
                        setAnimation( facing, FRAME_IDLE );
                    }
                }
            }

            return false;
        }

        ++idleTicks;

        // If we need to wait
        if ( cooldown > 0 )
        {
            --cooldown;
            return false;
        }

        return decide( hero );
    }

    /** Calculate which direction to move to approach provided sprite */
    private int directionToward( Sprite target )
    {
        // Order the directions by preference: toward the target on the main axis first,
        // then the other axis, and away from the target last
        int dirs[] = { DIR_RIGHT, DIR_DOWN, DIR_LEFT, DIR_UP };
        final int deltaX = target.posX - posX;
        final int deltaY = target.posY - posY;

        if ( Math.abs( deltaX ) > Math.abs( deltaY ) )
        {
            if ( deltaX > 0 ) //  Target is right of monster
            {
                dirs[0] = Sprite.DIR_RIGHT;
                dirs[3] = Sprite.DIR_LEFT;
            }
            else // Target is left of monster
            {
                dirs[0] = Sprite.DIR_LEFT;
                dirs[3] = Sprite.DIR_RIGHT;
            }

            if ( deltaY > 0 ) //  Target is lower than monster
            {
                dirs[1] = Sprite.DIR_DOWN;
                dirs[2] = Sprite.DIR_UP;
            }
            else // Target is higher than monster
            {
                dirs[1] = Sprite.DIR_UP;
                dirs[2] = Sprite.DIR_DOWN;
            }
        }
        else
        {
            if ( deltaY > 0 ) //  Target is lower than monster
            {
                dirs[0] = Sprite.DIR_DOWN;
                dirs[3] = Sprite.DIR_UP;
            }
            else // Target is higher than monster
            {
                dirs[0] = Sprite.DIR_UP;
                dirs[3] = Sprite.DIR_DOWN;
            }

            if ( deltaX > 0 ) //  Target is right of monster
            {
                dirs[1] = Sprite.DIR_RIGHT;
                dirs[2] = Sprite.DIR_LEFT;
            }
            else // Target is left of monster
            {
                dirs[1] = Sprite.DIR_LEFT;
                dirs[2] = Sprite.DIR_RIGHT;
            }
        }

        // Now that we have ordered all directions, check each one of them and return first one free
        for ( int i = 0; i < dirs.length; ++i ) // deal with obstacles
        {
            // Probes each direction 2 pixels ahead without moving. If every probe is blocked, the
            // result is DIR_RIGHT.
            if ( tryMove( dirs[i], false, false, 2 ) == null )
                return dirs[i];
        }

        return Sprite.DIR_RIGHT;
    }

    /** Select a random direction other than the excluded one that is free or blocked only by the hero. Return the excluded direction if nothing else is possible */
    private int chooseDirection( int exclude, Hero hero )
    {
        int dirs[] = { 0, 0, 0, 0 };
        int newdirs = 0;

        // Check for all directions
        for ( int i = DIR_RIGHT; i <= DIR_UP; ++i )
            // Skip the excluded direction and directions blocked by anything but the hero
            if ( i != exclude )
            {
                Sprite o = tryMove( i, false, false, 2 );
                // Being blocked by the hero still counts as free, so walking into the hero turns
                // into an attack.
                if ( o == null || o == hero )
                    dirs[newdirs++] = i;
            }

        if ( newdirs > 0 )
            return dirs[Math.abs( level.random() ) % newdirs];
        else
            return exclude;
    }

    /** AI function that makes the decision of what to do next; return true if anything changed on the screen */
    private boolean decide( Hero hero )
    {
        // moved starts as the area check result and is returned as the redraw flag, so it is
        // reassigned after every move.
        boolean moved = isAreaFree();

        // Every 100 ticks, if the hero stands close in front of the monster at about the same height,
        // ask the level for a launch toward the hero
        if ( idleTicks > 100 && mode != FRAME_SWING && mode != FRAME_DEATH && moved
                && stamina > 10 && !hero.isDying() )
        {
            idleTicks = 0;

            // If hero and monster are on the same height
            int deltaY = hero.posY - posY;
            // The same height means deltaY is between -15 and 9. With the 96-pixel reach, a launch
            // happens at most once per 100 ticks and costs 10 stamina, paid only when tryLaunch
            // succeeds.
            if ( !( deltaY <= -16 || deltaY >= 10 ) )
            {
                int deltaX = hero.posX - posX;
                // If hero is on our facing direction, and not far away
                if ( ( deltaX <= 0 ) == flipped && Math.abs( deltaX ) < 96
                        && level.tryLaunch( this, flipped ? DIR_LEFT : DIR_RIGHT, getLevel() ) )
                {
                    // Pay the stamina cost of the launch
                    stamina -= 10;
                }
            }
        }

        switch ( mode )
        {
        // Standing: approach the hero, or rest and heal
        case FRAME_IDLE:
            if ( state == STATE_CHASE )
            {
                if ( moved )
                    setAnimation( directionToward( hero ), FRAME_WALK );
                else if ( level.random() % 20 == 1 )
                {
                    // Occasionally start walking in the facing direction
                    setAnimation( facing, FRAME_WALK );
                    moved = isAreaFree();
                }
            }
            else
            {
                // Wait 20 ticks, then heal one point
                if ( timer < 20 )
                {
                    ++timer;

                    // If the area check passed and the hero is on the other side, turn to the hero
                    if ( moved )
                    {
                        final int turn = hero.posX > posX ? DIR_RIGHT : DIR_LEFT;
                        if ( turn != facing )
                        {
                            setAnimation( turn, FRAME_IDLE );
                        }
                        else
                            return false;
                    }
                    else
                        return false;
                }
                else
                {
                    timer = 0;

                    if ( health < maxHealth )
                        ++health;

                    if ( stamina < maxStamina )
                        ++stamina;
                }
            }
            break;

        // Walking across the map
        case FRAME_WALK:
            if ( state == STATE_CHASE )
            {
                Sprite obj = tryMove( facing, true, false, 2 );
                if ( obj != null )
                {
                    // Bumped into the hero?
                    if ( obj == hero )
                    {
                        // Attack the hero
                        facing = obj.posX > posX ? DIR_RIGHT : DIR_LEFT;
                        // Facing is set before setAnimation, so the swing is flipped toward the
                        // hero.
                        setAnimation( facing, FRAME_SWING );
                    }
                    else
                    {
                        if ( moved )
                            setAnimation( directionToward( hero ), FRAME_WALK );
                        else
                        {
                            if ( level.random() % 4 == 1 )
                                setAnimation( facing, FRAME_IDLE );
                            else
                                setAnimation( chooseDirection( facing, hero ), FRAME_WALK );
                        }
                    }
                }
                else
                {
                    if ( moved && level.random() % 12 == 1 )
                    {
                        // Change direction to the hero if possible
                        int direction = directionToward( hero );
                        if ( direction != facing )
                            setAnimation( direction, FRAME_WALK );
                        else
                            advanceFrame( mode );
                    }
                    else
                        advanceFrame( mode );
                }

                moved = isAreaFree();
                break;
            }
            else
            {
                return false;
            }
        // Attack the hero while in reach
        case FRAME_SWING:
            // The 12-pixel pad gives the swing a longer reach than body contact.
            if ( overlaps( hero, 12 ) && !hero.isDying() )
            {
                boolean advance = advanceFrame( mode );

                // Apply attack only on the last frame of attack animation
                if ( advance && frame == 6 )
                {
                    hero.onAttacked( attackPower, this );

                    if ( hero.isDying() )
                        setAnimation( facing, FRAME_IDLE );
                }
                return advance;
            }
            else
            {
                // Hero out of reach: stop attacking
                setAnimation( facing, FRAME_IDLE );
                moved = true;
            }
            break;

        // Wait death animation, then go dead
        case FRAME_DEATH:
            ++timer;

            // The death animation lasts 57 ticks, and the blink in paint starts after tick 40.
            if ( timer > 56 )
            {
                // reset clears the revive delay that the death set, so it is kept across it
                final int revive = reviveTimer;
                reset( STATE_IDLE, 0 );
                reviveTimer = revive;
            }
            break;
        }

        return moved;
    }
}
