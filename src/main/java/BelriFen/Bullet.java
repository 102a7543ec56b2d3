package BelriFen;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/** Flying object launched across the level */
public class Bullet extends Sprite
{
    /**
     * These tables are indexed by state-4, so bullet states must lie between 4 and 10.
     */
    public static int[][][] ITEM_FRAMES =
    {
        { { 20, 44, 12, 11, 6, 6, 11 } },
        { { 20, 55, 12, 11, 6, 6, 11 } },
        { { 20, 66, 12, 9, 6, 5, 9 } },
        { { 20, 75, 12, 12, 6, 6, 12 } },
        { { 0, 88, 32, 32, 16, 16, 32 } },
        { { 16, 28, 16, 16, 16, 2, 16 } },
        { { 0, 28, 16, 16, 16, 2, 16 } }
    };

    /** Data attached to this object */
    private int[] data;

    /** Damage dealt by the attacker */
    private int power;

    public Bullet( Image img, Level lev )
    {
        super( img, null, lev );
    }

    /** Get the data attached to this object */
    int[] getData()
    {
        return data;
    }

    /** Get the level the throwable was launched with, which is the damage it deals */
    int getLevel()
    {
        return power;
    }

    /** Update the state of the throwable object, return true if animation was updated */
    boolean update()
    {
        if ( isDead() )
            return false;

        // Only states 9 and 10 fly. State 9 tests hits with checkThrownHit and state 10 with
        // checkBulletHit.
        if ( state == 9 || state == 10 )
        {
            boolean movedThis = false;
            boolean movedNext = isAreaFree();

            if ( mode == FRAME_DEATH )
            {
                // After a hit, the bullet drifts up 1 pixel per tick for 6 ticks and then goes
                // inactive.
                if ( timer < 6 )
                {
                    // Just float upwards for 6 ticks
                    ++timer;
                    --posY;
                }
                else
                {
                    reset( STATE_IDLE, 0 );
                }
                return true;
            }

            // If attack landed
            if ( state == 9 )
            {
                if ( level.checkThrownHit( this ) )
                {
                    mode = FRAME_DEATH;
                    timer = 0;
                    return true;
                }
            }
            else if ( level.checkBulletHit( this ) )
            {
                mode = FRAME_DEATH;
                timer = 0;
                return true;
            }

            // Moving 6 pixels per tick for at most 15 ticks gives a range of about 90 pixels.
            if ( flipped ) // Fly left
                posX -= 6;
            else
                posX += 6;

            movedNext = movedNext | ( movedThis = isAreaFree() );

            // Flying too far or not at all?
            if ( ++timer > 14 || !movedThis )
            {
                reset( STATE_IDLE, 0 );
                return true;
            }

            return movedNext | movedThis;
        }
        else
        {
            return false;
        }
    }

    /** Load the saved state of the bullet from the game state file */
    void load( DataInputStream file ) throws Exception
    {
        reset( STATE_IDLE, 0 ); // Clear the sprite state before reading

        state = file.readInt();

        if ( state == STATE_IDLE )
            return;

        power = file.readInt();

        frameTable = ITEM_FRAMES[state - 4];

        posX = file.readInt();
        posY = file.readInt();
        facing = file.readInt();

        // An id of 0 means the data is not registered with the level, so its length and values
        // follow inline, matching save.
        final int dataId = file.readInt();

        // Data not known to the level is stored inline
        if ( dataId != 0 )
            data = level.lookupData( dataId );
        else
        {
            data = new int[file.readInt()];
            for ( int i = 0; i < data.length; ++i )
                data[i] = file.readInt();
        }

        setAnimation( facing, FRAME_IDLE );
    }

    /** Save the state of the bullet to the game state file */
    void save( DataOutputStream file ) throws Exception
    {
        file.writeInt( state );

        if ( state == STATE_IDLE )
            return;

        file.writeInt( power );

        file.writeInt( posX );
        file.writeInt( posY );
        file.writeInt( facing );

        int id = level.findDataId( data );
        file.writeInt( id );

        if ( id == 0 )
        {
            file.writeInt( data == null ? 0 : data.length );
            for ( int i = 0; data != null && i < data.length; ++i )
                file.writeInt( data[i] );
        }
    }

    /** Put the bullet in a given state at given location */
    void spawn( int x, int y, int newState, int[] data, int dmg )
    {
        power = dmg;

        frameTable = ITEM_FRAMES[newState - 4];

        state = newState;

        posX = x;
        posY = y;
        // With positive damage, data[4] sets the flight direction, so such data needs at least 5
        // entries.
        if ( dmg > 0 )
            facing = data[4];
        else
            facing = DIR_RIGHT;

        // setAnimation sets flipped from facing, so the flight direction follows from it in
        // update.
        setAnimation( facing, FRAME_IDLE );

        this.data = data;
    }
}
