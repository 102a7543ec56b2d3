package BelriFen;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Generic game object with an animated image */
public class Sprite
{
    /** Directions of movement */
    static final int DIR_RIGHT = 1;
    /**
     * Directions are numbered 1 to 4 in clockwise order, and chooseDirection loops over exactly
     * these values.
     */
    static final int DIR_DOWN = 2;
    static final int DIR_LEFT = 3;
    static final int DIR_UP = 4;

    /** Base state of a spawned monster */
    static final int STATE_PATROL = 2;

    /** Sprite states */
    static final int STATE_IDLE = 0;
    static final int STATE_ALERT = 1;
    static final int STATE_CHASE = 2;
    static final int STATE_ATTACK = 3;
    static final int STATE_HURT = 4;
    static final int STATE_DIE = 5;
    static final int STATE_DEAD = 6;

    /** Animation modes */
    static final int FRAME_IDLE = 1;
    static final int FRAME_WALK = 2;
    static final int FRAME_SWING = 3;
    static final int FRAME_DEATH = 4;
    static final int FRAME_HURT = 5;
    static final int FRAME_SPECIAL = 6;
    static final int FRAME_JUMP = 7;
    static final int FRAME_FALL = 8;
    static final int FRAME_LAND = 9;
    static final int FRAME_BLOCK = 10;

    /** Location on the playfield */
    protected int posX, posY;

    /** Current frame of the sprite image */
    protected int frame = 0;

    /** Change of frame number on the next update, it's 1 or -1 for the looping animations */
    protected int frameStep = 1;

    /** The current turn of animation */
    protected int timer = 0;

    /** State of the sprite */
    protected int state;

    /** Current animation mode */
    protected int mode;

    /** Current direction the sprite is facing */
    protected int facing;

    /** World parent game object */
    protected Level level;

    /** Animation frame and collision dimensions for each animation step */
    protected int[][] frameTable;

    /** Image with all the sprite frames */
    protected Image image;

    /** Bounding box of the sprite */
    protected int[] bounds = {0, 0, 0, 0};

    /** Whether to flip the sprite image horizontally */
    protected boolean flipped = false;

    public Sprite( Image image, int[][] frameTable, Level lev )
    {
        this.image = image;
        this.frameTable = frameTable;
        this.level = lev;
    }

    /** Return the level of this sprite; 1 by default */
    int getLevel()
    {
        return 1;
    }

    /** Calculate sprite bounding box coordinates and fill the supplied structure */
    private void fillBounds( int[] bounds )
    {
        // Fills bounds as {left, right, top, bottom} from the frame row {image_x, image_y, width,
        // height, back, bottom, collision_height}. For posX=100, posY=50 and row
        // {42,53,19,35,6,2,10} unflipped, this gives bottom=52, top=42, left=94 and right=113.
        bounds[0] = posX;
        bounds[3] = posY + frameTable[frame][5];
        bounds[2] = bounds[3] - frameTable[frame][6];

        if ( !flipped )
            bounds[0] -= frameTable[frame][4];
        else
            bounds[0] -= frameTable[frame][2] - frameTable[frame][4];
        bounds[1] = bounds[0] + frameTable[frame][2];
    }

    /** Check if this sprite's position lies within the given object's bounding box, widened by this frame and the padding */
    boolean overlaps( Sprite o, int pad )
    {
        // The object's box is written into this sprite's own bounds array, which serves as scratch
        // space, so its contents are overwritten on every call.
        o.fillBounds( this.bounds );

        //Check if the sprites are intersecting on the Y
        bounds[2] -= frameTable[frame][5] + pad;

        // The other box is widened by this frame's size and the pad, so comparing only this
        // sprite's origin point against it is an area intersection test.
        if ( posY <= bounds[2] )
            return false;
        bounds[3] += frameTable[frame][6] - frameTable[frame][5] + pad;
        if ( posY >= bounds[3] )
            return false;
        if ( !flipped )
        {

            bounds[0] -= frameTable[frame][2] - frameTable[frame][4] + pad;
            bounds[1] += frameTable[frame][4] + pad;
        }
        else
        {
            bounds[1] += frameTable[frame][2] - frameTable[frame][4] + pad;
            bounds[0] -= frameTable[frame][4] + pad;
        }
        // Check if the sprites are intersecting on the X
        if ( posX <= bounds[0] )
            return false;
        if ( posX >= bounds[1] )
            return false;
        return true;
    }

    /** True if the object is active, moving the sprite by dx,dy does not take it farther from the object, and the two overlap */
    boolean canApproach( Sprite obj, int dx, int dy )
    {
        if ( obj.isDead() )
            return false;
        // Moves that increase the distance on either axis never count as an approach, so a sprite
        // can always back away from something it touches.
        if ( Math.abs( posX + dx - obj.posX ) > Math.abs( posX - obj.posX ) )
            return false;
        if ( Math.abs( posY + dy - obj.posY ) > Math.abs( posY - obj.posY ) )
            return false;
        return overlaps( obj, 0 );
    }

    /** Check if the sprite is inactive */
    boolean isDead()
    {
        return state == STATE_IDLE;
    }

    /** Get the current state of the sprite */
    int getState()
    {
        return state;
    }

    /** Get the sprite horizontal coordinate in the world */
    int getX()
    {
        return posX;
    }

    /** Get the sprite vertical coordinate in the world */
    int getY()
    {
        return posY;
    }

    /** Return true if moving by given distance in given direction will make the object move farther from the other object by x,y coordinate */
    boolean isFartherFrom( int direction, Sprite o, int dist )
    {
        int dx = 0, dy = 0;
        switch ( direction )
        {
        case DIR_RIGHT:
            dx = dist;
            break;
        case DIR_DOWN:
            dy = dist;
            break;
        case DIR_LEFT:
            dx = -dist;
            break;
        case DIR_UP:
            dy = -dist;
            break;
        }

        if ( Math.abs( posX + dx - o.posX ) > Math.abs( posX - o.posX ) )
            return true;
        if ( Math.abs( posY + dy - o.posY ) > Math.abs( posY - o.posY ) )
            return true;
        return false;
    }

    /** Try to move the sprite one step, return pointer to an intersecting object in the game field if there is one and no move was made */
    Sprite tryMove( int direction, boolean doMove, boolean ignoreBase, int dist )
    {
        int dx = 0, dy = 0;
        switch ( direction )
        {
        case DIR_RIGHT:
            dx = dist;
            break;
        case DIR_DOWN:
            dy = dist;
            break;
        case DIR_LEFT:
            dx = -dist;
            break;
        case DIR_UP:
            dy = -dist;
            break;
        }

        final Sprite overlap = level.findCollision( posX, posY, dx, dy, ignoreBase, this );

        if ( doMove && overlap == null )
        {
            posX += dx;
            posY += dy;
        }
        return overlap;
    }

    /** Get whether the sprite is currently dying */
    boolean isDying()
    {
        return mode == FRAME_DEATH;
    }

    /** Set a new animation for the sprite */
    protected void setAnimation( int direction, int newState )
    {
        mode = newState;
        timer = 0;
        switch ( mode )
        {
        case FRAME_IDLE:
            frame = 0;
            break;

        case FRAME_WALK:
            frame = 1;
            break;

        case FRAME_SWING:
            frame = 4;
            break;

        case FRAME_DEATH:
            frame = 7;
            break;
        }

        frameStep = 1;
        facing = direction;

        if ( facing == DIR_LEFT )
            flipped = true;
        else if ( facing == DIR_RIGHT )
            flipped = false;
    }

    /** Advance the animation one step; parameter specifies whether the animation is looped or not; return true if the frame was advanced, false if not yet */
    protected boolean advanceFrame( int animation )
    {
        // A frame advances only on every second call. The timer alternates 0 and 1, so an
        // animation runs at half the update rate.
        if ( timer < 1 )
        {
            ++timer;
            return false;
        }

        timer = 0;
        frame += frameStep;

        switch ( animation )
        {
        // Walking ping-pongs between frames 1 and 3: 1,2,3,2,1,2,... The step is reversed at both
        // ends.
        case FRAME_WALK:
            if ( frame == 1 || frame == 3 )
                frameStep = -frameStep;
            break;

        // Swinging ping-pongs between frames 4 and 6 in the same way.
        case FRAME_SWING:
            if ( frame == 4 || frame == 6 )
                frameStep = -frameStep;
            break;
        }
        return true;
    }

    /** Move the sprite to initial animation, state and direction */
    protected void reset( int newState, int newDirection )
    {
        frame = 0;
        frameStep = 1;
        state = newState;
        facing = newDirection;
        timer = 0;
        mode = FRAME_IDLE;
        flipped = false;
    }

    /** Find the highest level among the items of given type in given array */
    protected int findMaxLevel( int[] itemList, int startIdx, int type )
    {
        int maxLevel = 0;
        // The list holds pairs {itemId, count}, so the loop steps by 2. A zero id marks the end of
        // the used part.
        for ( int i = startIdx; i < itemList.length; i += 2 )
        {
            // If empty slot encountered, return what we found so far
            if ( itemList[i] == 0 )
                break;

            // Column 1 of itemInfo holds the item's level. If no item of the type is found, the
            // result is 0.
            if ( Level.getItemType( itemList[i] ) == type )
                if ( maxLevel < Level.itemInfo[itemList[i]][1] )
                    maxLevel = Level.itemInfo[itemList[i]][1];
        }

        return maxLevel;
    }

    /** Remove one item from list, return true if found in the array */
    protected boolean removeItem( int[] resources, int item )
    {
        for ( int i = 0; i < resources.length; i += 2 )
        {
            // If this item is found
            if ( item == resources[i] )
            {
                if ( resources[i + 1] > 1 )
                {
                    // If more than one item present, just lower count by one
                    --resources[i + 1];
                }
                else
                {
                    // If one item present, delete the item and move all other items lower in the array
                    final int last = resources.length - 2;
                    // Shifts every later pair down by one slot and clears the last pair. The used
                    // part of the array therefore stays contiguous with no zero gaps, which
                    // findMaxLevel and addItem depend on.
                    for ( int j = i; j < resources.length - 2; j += 2 )
                    {

                        resources[j] = resources[j + 2];
                        resources[j + 1] = resources[j + 3];
                    }

                    resources[last] = 0;
                    resources[last + 1] = 0;
                }
                // Notify caller that item found
                return true;
            }
        }

        // Nothing found
        return false;
    }

    /** Add an item to the list */
    protected void addItem( int[] resources, int type )
    {
        // Stops at the first matching id or the first free slot. If the array is full and the type
        // is absent, the item is dropped silently.
        for ( int i = 0; i < resources.length; i += 2 )
        {
            if ( resources[i] == type )
            {
                ++resources[i + 1];
                break;
            }
            else if ( resources[i] == 0 )
            {
                resources[i] = type;
                resources[i + 1] = 1;
                break;
            }
        }
    }

    /** Check the rectangle of the current frame against the level; false for an inactive sprite */
    boolean isAreaFree()
    {
        if ( isDead() )
            return false;

        // This rectangle uses the full image height and back offset, unlike the collision box
        // built in fillBounds.
        final int w = frameTable[frame][2];
        final int h = frameTable[frame][3];
        final int x = posX - frameTable[frame][4];
        final int y = posY - h + frameTable[frame][5];
        return level.checkArea( x, y, w, h );
    }

    void paint( Graphics g, int vpX, int vpY )
    {
        if ( isDead() || frame < 0 )
            return;

        if ( mode == FRAME_DEATH )
        {
            // Skip blink stages
            if ( timer > 40 && ( ( ( timer - 40 ) / 4 ) % 2 ) == 0 )
            {
                return;
            }
        }

        final int w = frameTable[frame][2];
        final int h = frameTable[frame][3];
        // Coordinate adjustment for the clipping rectangle
        final int cx = posX + vpX;
        final int cy = posY - h + vpY + frameTable[frame][5];

        final int imgWidth = image.getWidth();

        if ( !flipped )
        {
            final int tx = cx - frameTable[frame][4];
            // The clip limits drawing to this frame's cell of the shared sprite sheet. The sheet
            // is drawn offset by image_x and image_y.
            g.setClip( tx, cy, w, h );
            g.drawImage( image, tx - frameTable[frame][0], cy - frameTable[frame][1], Graphics.TOP | Graphics.LEFT );
        }
        else
        {
            final int tx = cx - ( w - frameTable[frame][4] );
            g.setClip( tx, cy, w, h );
            // Draw the image mirrored horizontally
            DirectUtils.getDirectGraphics( g ).drawImage( image, tx - imgWidth + w + frameTable[frame][0],
                                                          cy - frameTable[frame][1], Graphics.TOP | Graphics.LEFT,
                                                          DirectGraphics.FLIP_HORIZONTAL );
        }
    }
}
