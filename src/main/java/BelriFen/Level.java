package BelriFen;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The game world: the stage maps, the sprites on them, the view, the messages and the saved game */
public class Level
{
    /** [id] = { type, level }; type 4 is gold, 5 something to use, 6 armour, 7 weapon */
    static int[][] itemInfo =
    {
        { 0, 0 }, { 5, 0 }, { 4, 0 }, { 5, 0 }, { 5, 0 }, { 6, 1 }, { 6, 2 }, { 6, 3 }, { 6, 4 }, { 6, 5 },
        { 7, 1 }, { 7, 2 }, { 7, 3 }, { 7, 4 }, { 7, 5 }, { 7, 6 }, { 6, 7 }, { 6, 3 }, { 7, 4 }, { 7, 5 },
        { 6, 6 }, { 7, 9 }, { 6, 9 }, { 5, 0 }
    };

    /** [id] = { price; HP and MP restored, or for item 23 the experience granted } */
    static int[][] itemStats =
    {
        { 0, 0 }, { 20, 30 }, { 0, 0 }, { 60, 80 }, { 150, 200 }, { 30, 0 }, { 80, 0 }, { 160, 0 }, { 300, 0 }, { 500, 0 },
        { 20, 0 }, { 60, 0 }, { 150, 0 }, { 280, 0 }, { 450, 0 }, { 700, 0 }, { 900, 0 }, { 200, 0 }, { 300, 0 }, { 400, 0 },
        { 600, 0 }, { 1200, 0 }, { 1200, 0 }, { 100, 50 }
    };

    /** [id] = { name; measure phrase for the pickup message } */
    static String[][] itemTexts =
    {
        { "", "" }, { "金创药", "一瓶" }, { "金子", "一些" }, { "还魂丹", "一颗" }, { "蟠桃", "一个" },
        { "布衣", "一件" }, { "藤甲", "一件" }, { "皮甲", "一件" }, { "铁甲", "一件" }, { "金甲", "一件" },
        { "木棒", "一根" }, { "铁棍", "一根" }, { "钢叉", "一把" }, { "宝剑", "一把" }, { "方天画戟", "一杆" },
        { "三尖两刃刀", "一把" }, { "锁子黄金甲", "一件" }, { "虎皮裙", "一条" }, { "判官笔", "一支" }, { "开山斧", "一把" },
        { "紫霞仙衣", "一件" }, { "如意金箍棒", "一根" }, { "凤翅紫金冠", "一顶" }, { "忘情水", "一瓶" }
    };

    /** Name of the player, kept with the settings */
    static String playerName = "";

    /**
     * Data rows addressed by id; id 0 is none. Each stage s owns the ids 6*s+1 to 6*s+6: the
     * shop's stock as { itemId, count, ... } with free pairs for what the hero sells, then four
     * monsters and the boss as { variant, level, itemId, count, ... }, in the order of the map.
     */
    private static final int[][] DATA =
    {
        {},
        { 1, 5, 5, 1, 10, 1, 11, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 1, 1, 2, 10 }, { 1, 1, 2, 10, 1, 1 }, { 1, 2, 2, 15 }, { 1, 2, 2, 15, 5, 1 }, { 2, 3, 2, 60, 17, 1 },
        { 1, 5, 3, 3, 6, 1, 12, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 1, 3, 2, 20 }, { 1, 3, 2, 20, 1, 1 }, { 1, 4, 2, 30 }, { 1, 4, 2, 30, 6, 1 }, { 2, 5, 2, 120, 18, 1 },
        { 7, 1, 13, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 1, 5, 2, 30 }, { 1, 5, 2, 30, 3, 1 }, { 1, 6, 2, 45 }, { 1, 6, 2, 45, 12, 1 }, { 2, 7, 2, 200, 19, 1 },
        { 3, 5, 4, 2, 8, 1, 14, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 1, 7, 2, 40 }, { 1, 7, 2, 40, 3, 1 }, { 1, 8, 2, 60 }, { 1, 8, 2, 60, 23, 1 }, { 2, 9, 2, 300, 20, 1 },
        { 4, 5, 23, 2, 9, 1, 15, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 1, 9, 2, 50 }, { 1, 9, 2, 50, 3, 1 }, { 1, 10, 2, 75 }, { 1, 10, 2, 75, 4, 1 }, { 2, 11, 2, 400, 21, 1 },
        { 3, 5, 4, 5, 16, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 1, 11, 2, 60 }, { 1, 11, 2, 60, 4, 1 }, { 1, 12, 2, 90 }, { 1, 12, 2, 90, 9, 1 }, { 2, 13, 2, 500, 22, 1 }
    };

    /**
     * Stage maps in the order of the passed-stage rows: '#' wall, 'H' the hero's start point, 'S'
     * the shop, 'M' a monster, 'B' the boss, '>' the time tunnel to the next stage and '<' the one
     * to the previous stage.
     */
    private static final String[][] MAPS =
    {
        {
            "################",
            "#H....#........#",
            "#.....#....M...#",
            "#..S..#........#",
            "#..........##..#",
            "#.........M....#",
            "###..####..#####",
            "#.......#....M.#",
            "#.......#...B..#",
            "#..............#",
            "#.....M.....>..#",
            "################"
        },
        {
            "################",
            "#<.H...........#",
            "#.......M......#",
            "#####..#####...#",
            "#..........#...#",
            "#..S...M...#...#",
            "#..........#.M.#",
            "#...####.......#",
            "#...#..........#",
            "#...#..M....B..#",
            "#...#.......>..#",
            "################"
        },
        {
            "################",
            "#..............#",
            "#.M...#####..M.#",
            "#.....#...#....#",
            "#<.H..#.S.#....#",
            "#.............##",
            "##..#######....#",
            "#...#.....#..M.#",
            "#.M.#..B..#....#",
            "#...#.....#....#",
            "#......>.......#",
            "################"
        },
        {
            "################",
            "#H.<...........#",
            "#........M.....#",
            "#..##....##....#",
            "#..##....##..S.#",
            "#..............#",
            "#.M....##......#",
            "#......##....M.#",
            "#..##......##..#",
            "#..##..M...##..#",
            "#.........B..>.#",
            "################"
        },
        {
            "################",
            "#......#.....>.#",
            "#.M....#..B....#",
            "#......#.......#",
            "#..#####...M...#",
            "#..............#",
            "#.S..####..##..#",
            "#....#..#......#",
            "#.M..#..#...M..#",
            "#..............#",
            "#<.H...........#",
            "################"
        },
        {
            "################",
            "#.....>........#",
            "#.....B........#",
            "#..##.....##...#",
            "#..#...M...#...#",
            "#..#.......#.S.#",
            "#..###...###...#",
            "#.M..........M.#",
            "#......M.......#",
            "#..............#",
            "#H.<...........#",
            "################"
        }
    };

    /** Size of a map tile in pixels */
    private static final int TILE = 22;

    /** Tiles of the tile sheet drawn for the floor, the walls and the time tunnels */
    private static final int TILE_FLOOR = 1;
    private static final int TILE_WALL = 9;
    private static final int TILE_TUNNEL = 33;

    /** Data rows of each stage: the shop, four monsters and the boss */
    private static final int STAGE_ROWS = 6;

    /** Ticks a monster stands stunned after a magic hit */
    private static final int STUN_TICKS = 40;

    private static final String PASS_MESSAGE = "你打败了本关最强大的怪物，[C]过关[A]了！\n时空隧道已经打开。";

    /** Font of the texts */
    private Font font;

    /** Sheet of the items, the shop and the flying shots */
    private Image sky;

    /** Sheet of the map tiles */
    private Image tiles;

    private Hero hero;
    private Monster[] monsters = new Monster[5];
    private Bullet[] bullets = new Bullet[20];

    /** Data rows of the running game, fresh copies of DATA */
    private int[][] data;

    /** Index of the current stage */
    private int stage;

    /** Start point of the hero on the current stage */
    private int startX, startY;

    /** World point at the top left corner of the screen */
    private int viewX, viewY;

    /** Message shown over the game, or null */
    private String message;

    /** Time when the message closes by itself */
    private long messageEnd;

    /** Whether a key or a message changed the picture since the last update */
    private boolean changed = false;

    /** Whether the running game was ended */
    private boolean ended = false;

    private Random generator = new Random();

    public Level( Font font, Image sky ) throws IOException
    {
        this.font = font;
        this.sky = sky;
        tiles = Image.createImage( "/tile.png" );
        hero = new Hero( this, Image.createImage( "/hero.png" ) );

        // One sheet holds the frames of both monster tables
        final Image monsterImage = Image.createImage( "/monster.png" );
        for ( int i = 0; i < monsters.length; ++i )
            monsters[i] = new Monster( this, monsterImage );
        for ( int i = 0; i < bullets.length; ++i )
            bullets[i] = new Bullet( sky, this );
    }

    /** Get the type of the item */
    static int getItemType( int id )
    {
        return itemInfo[id][0];
    }

    /** Get the data row of the id */
    int[] lookupData( int id )
    {
        return data[id];
    }

    /** Get the id of this very data row, 0 if it is none of them */
    int findDataId( int[] row )
    {
        for ( int i = 1; i < data.length; ++i )
            if ( data[i] == row )
                return i;
        return 0;
    }

    /** Get the monster slot of the given type, null if there is none */
    Monster findById( int id )
    {
        for ( int i = 0; i < monsters.length; ++i )
            if ( monsters[i].typeId == id )
                return monsters[i];
        return null;
    }

    /** Build the stage; a new game also starts from fresh data rows and a new hero */
    void startStage( int newStage, boolean newGame )
    {
        stage = newStage;
        if ( newGame )
        {
            data = new int[DATA.length][];
            for ( int i = 0; i < DATA.length; ++i )
            {
                data[i] = new int[DATA[i].length];
                System.arraycopy( DATA[i], 0, data[i], 0, DATA[i].length );
            }
        }

        for ( int i = 0; i < bullets.length; ++i )
            bullets[i].reset( Sprite.STATE_IDLE, 0 );
        for ( int i = 0; i < monsters.length; ++i )
            monsters[i].reset( Sprite.STATE_IDLE, 0 );

        final int base = stage * STAGE_ROWS + 1;
        int count = 0;
        final String[] map = MAPS[stage];
        for ( int row = 0; row < map.length; ++row )
            for ( int col = 0; col < map[row].length(); ++col )
            {
                final int x = col * TILE + TILE / 2;
                final int y = row * TILE + TILE / 2;
                final char c = map[row].charAt( col );
                switch ( c )
                {
                case 'H':
                    startX = x;
                    startY = y;
                    break;

                case 'S':
                    bullets[0].spawn( x, y, 8, data[base], 0 );
                    break;

                case 'M':
                case 'B':
                    final int id = c == 'B' ? base + STAGE_ROWS - 1 : base + 1 + count++;
                    // A beaten boss stays away
                    if ( data[id][0] != 3 )
                        monsters[id - base - 1].spawn( x, y, data[id], id );
                    break;
                }
            }

        if ( newGame )
        {
            hero.newGame( startX, startY );
            for ( int i = 0; i < MAPS.length; ++i )
                hero.setOptionEnabled( i, false );
        }
        changed = true;
    }

    /** Check if the boss of the stage is beaten */
    private boolean isPassed( int stage )
    {
        return data[stage * STAGE_ROWS + STAGE_ROWS][0] == 3;
    }

    /** Get the map square under the world point; outside the map is wall */
    private char tileAt( int x, int y )
    {
        final String[] map = MAPS[stage];
        if ( x < 0 || y < 0 || y / TILE >= map.length || x / TILE >= map[0].length() )
            return '#';
        return map[y / TILE].charAt( x / TILE );
    }

    /** Advance the game one tick; return true once after the game was ended */
    boolean update( GameScreen screen )
    {
        if ( ended )
        {
            ended = false;
            return true;
        }

        boolean redraw = changed;
        changed = false;

        if ( message != null )
        {
            if ( System.currentTimeMillis() >= messageEnd )
            {
                message = null;
                redraw = true;
            }
        }
        else if ( !hero.isInMenu() )
        {
            redraw |= hero.update();
            for ( int i = 0; i < monsters.length; ++i )
                redraw |= monsters[i].update( hero );
            for ( int i = 0; i < bullets.length; ++i )
                redraw |= bullets[i].update();

            // The forward tunnel opens once the stage's boss is beaten
            final char tunnel = tileAt( hero.getX(), hero.getY() );
            if ( tunnel == '<' || ( tunnel == '>' && isPassed( stage ) ) )
            {
                startStage( ( stage + ( tunnel == '>' ? 1 : MAPS.length - 1 ) ) % MAPS.length, false );
                hero.moveTo( startX, startY );
                redraw = true;
            }
        }

        if ( redraw )
            screen.flush();
        return false;
    }

    /** A monster of the type was killed; the boss passes the stage */
    void registerKill( int typeId, int size )
    {
        if ( data[typeId][0] == 2 )
        {
            hero.setOptionEnabled( stage, true );
            showMessage( PASS_MESSAGE, 3 );
        }
    }

    void onMonsterDeath()
    {
        beep( 440 );
    }

    void onHeroDeath()
    {
        beep( 220 );
    }

    void onMenuAction()
    {
        beep( 880 );
    }

    /** Play a short tone when the sound is on */
    private void beep( int frequency )
    {
        if ( GameScreen.soundOn )
            new Sound( frequency, 100 ).play( 1 );
    }

    /** Get a signed random number */
    int random()
    {
        return generator.nextInt();
    }

    /** End the running game */
    void restart()
    {
        ended = true;
    }

    /** Handle a pressed key; action is the index of the key's action, -1 in a popup */
    void handleKey( int action, int key )
    {
        if ( message != null )
            message = null;
        else
            hero.handleKey( action, key );
        changed = true;
    }

    /** Stop a walk when the key is released */
    void releaseKey()
    {
        if ( hero.cancelAction() )
            changed = true;
    }

    /** Stop a walk when the screen is hidden */
    void onHide()
    {
        releaseKey();
    }

    /** Check if a message or a menu of the hero is shown */
    boolean isPopupShown()
    {
        return message != null || hero.isInMenu();
    }

    /** Show a message over the game until a key is pressed or the seconds pass */
    void showMessage( String text, int seconds )
    {
        message = text;
        messageEnd = System.currentTimeMillis() + seconds * 1000L;
        changed = true;
    }

    /** Centre the view on the world point, keeping it inside the map */
    void centerOn( int x, int y )
    {
        viewX = Math.max( 0, Math.min( x - GameScreen.screenWidth / 2, MAPS[stage][0].length() * TILE - GameScreen.screenWidth ) );
        viewY = Math.max( 0, Math.min( y - GameScreen.screenHeight / 2, MAPS[stage].length * TILE - GameScreen.screenHeight ) );
    }

    /** Check if the world rectangle is in the view, at least in part */
    boolean checkArea( int x, int y, int w, int h )
    {
        return x < viewX + GameScreen.screenWidth && x + w > viewX && y < viewY + GameScreen.screenHeight && y + h > viewY;
    }

    /** Return self if the move by dx,dy ends in a wall, else the first sprite the move runs into, else null */
    Sprite findCollision( int x, int y, int dx, int dy, boolean ignoreBase, Sprite self )
    {
        if ( tileAt( x + dx, y + dy ) == '#' )
            return self;

        for ( int i = -1; i < monsters.length + bullets.length; ++i )
        {
            final Sprite s = i < 0 ? hero : i < monsters.length ? monsters[i] : bullets[i - monsters.length];
            final int state = s.getState();
            // Flying shots never block
            if ( s == self || s.isDead() || s.isDying() || state == 9 || state == 10 )
                continue;
            // Monsters walk over the pickups
            if ( !ignoreBase && s instanceof Bullet && state < 8 )
                continue;
            if ( self.canApproach( s, dx, dy ) )
                return s;
        }
        return null;
    }

    /** Get a free bullet slot, null if there is none */
    private Bullet findFreeBullet()
    {
        for ( int i = 0; i < bullets.length; ++i )
            if ( bullets[i].isDead() )
                return bullets[i];
        return null;
    }

    /** Drop a pickup of the item */
    void dropItem( int itemId, int count, int x, int y )
    {
        final Bullet bullet = findFreeBullet();
        if ( bullet != null )
            bullet.spawn( x, y, getItemType( itemId ), new int[] { itemId, count }, 0 );
    }

    /** Launch a shot in front of the sprite; return true if one was launched */
    private boolean launch( Sprite from, int state, int direction, int power )
    {
        final Bullet bullet = findFreeBullet();
        if ( bullet == null )
            return false;

        final int[] shot = new int[5];
        shot[4] = direction;
        bullet.spawn( from.getX() + ( direction == Sprite.DIR_LEFT ? -12 : 12 ), from.getY(), state, shot, power );
        return true;
    }

    /** Launch the hero's magic */
    boolean castMagic( Hero hero, int direction, int magicLevel )
    {
        return launch( hero, 10, direction, magicLevel );
    }

    /** Launch a monster's shot */
    boolean tryLaunch( Monster monster, int direction, int level )
    {
        return launch( monster, 9, direction, level );
    }

    /** The hero's magic hits the first monster it overlaps, which is stunned; return true on a hit */
    boolean checkBulletHit( Bullet bullet )
    {
        for ( int i = 0; i < monsters.length; ++i )
        {
            final Monster monster = monsters[i];
            if ( !monster.isDead() && !monster.isDying() && bullet.overlaps( monster, 0 ) )
            {
                monster.receiveDamage( bullet.getLevel(), null );
                monster.setCooldown( STUN_TICKS );
                return true;
            }
        }
        return false;
    }

    /** A monster's shot hits the hero when it overlaps; return true on a hit */
    boolean checkThrownHit( Bullet bullet )
    {
        if ( hero.isDying() || !bullet.overlaps( hero, 0 ) )
            return false;
        hero.onAttacked( bullet.getLevel(), null );
        return true;
    }

    /** Draw one tile of the tile sheet; tiles are numbered from 1 row by row */
    private void drawTile( Graphics g, int id, int x, int y )
    {
        final int columns = tiles.getWidth() / TILE;
        g.setClip( x, y, TILE, TILE );
        g.drawImage( tiles, x - ( id - 1 ) % columns * TILE, y - ( id - 1 ) / columns * TILE, Graphics.TOP | Graphics.LEFT );
        g.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
    }

    /** Draw the sprite in the view */
    private void paintSprite( Graphics g, Sprite sprite )
    {
        sprite.paint( g, -viewX, -viewY );
        g.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
    }

    /** Draw the game, or the hero's menu while it is open */
    void draw( Graphics g, GameScreen screen )
    {
        if ( hero.isInMenu() )
        {
            hero.renderMenu( g, screen );
            return;
        }

        g.setColor( 0 );
        g.fillRect( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
        final String[] map = MAPS[stage];
        for ( int row = viewY / TILE; row < map.length && row * TILE < viewY + GameScreen.screenHeight; ++row )
            for ( int col = viewX / TILE; col < map[row].length() && col * TILE < viewX + GameScreen.screenWidth; ++col )
            {
                final char c = map[row].charAt( col );
                drawTile( g, c == '#' ? TILE_WALL : c == '<' || c == '>' ? TILE_TUNNEL : TILE_FLOOR,
                          col * TILE - viewX, row * TILE - viewY );
            }

        // Pickups and the shop lie under the monsters and the hero, the flying shots pass over them
        for ( int i = 0; i < bullets.length; ++i )
            if ( bullets[i].getState() < 9 )
                paintSprite( g, bullets[i] );
        for ( int i = 0; i < monsters.length; ++i )
            paintSprite( g, monsters[i] );
        paintSprite( g, hero );
        for ( int i = 0; i < bullets.length; ++i )
            if ( bullets[i].getState() >= 9 )
                paintSprite( g, bullets[i] );

        hero.drawStats( g );

        // The ticks may close the message while this draws it
        final String text = message;
        if ( text != null )
        {
            final int width = GameScreen.screenWidth - 16;
            final int height = writeMessage( text, null, 0, 0, width - 8 ) + 8;
            final int y = ( GameScreen.screenHeight - height ) / 2;
            g.setColor( 0x3f3f3f );
            g.fillRect( 8, y, width, height );
            g.setColor( 0xffffff );
            g.drawRect( 8, y, width - 1, height - 1 );
            writeMessage( text, g, 12, y + 4, width - 8 );
        }
    }

    /**
     * Write the message text wrapped to the width, "\n" starting a line, "[C]" switching to the
     * highlight colour and "[A]" back; with no graphics only measure it. Return its height.
     */
    private int writeMessage( String text, Graphics g, int left, int top, int width )
    {
        final int lineHeight = font.getHeight() + 1;
        int x = left;
        int y = top;
        int color = 0xffffff;
        for ( int i = 0; i < text.length(); ++i )
        {
            final char c = text.charAt( i );
            if ( text.startsWith( "[C]", i ) || text.startsWith( "[A]", i ) )
            {
                color = text.charAt( i + 1 ) == 'C' ? 0xffff00 : 0xffffff;
                i += 2;
                continue;
            }

            final int w = font.charWidth( c );
            if ( c == '\n' || x + w > left + width )
            {
                x = left;
                y += lineHeight;
                if ( c == '\n' )
                    continue;
            }
            if ( g != null )
            {
                g.setColor( color );
                g.drawChar( c, x, y, Graphics.TOP | Graphics.LEFT );
            }
            x += w;
        }
        return y + lineHeight - top;
    }

    /** Draw the main menu's backdrop: tiles of the tile sheet by id, centred, 0 left as background */
    void drawMenuBackground( int[][] layout, Graphics g )
    {
        g.setColor( 0x8fafdf );
        g.fillRect( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
        final int left = ( GameScreen.screenWidth - layout[0].length * TILE ) / 2;
        final int top = ( GameScreen.screenHeight - layout.length * TILE ) / 2;
        for ( int row = 0; row < layout.length; ++row )
            for ( int col = 0; col < layout[row].length; ++col )
                if ( layout[row][col] != 0 )
                    drawTile( g, layout[row][col], left + col * TILE, top + row * TILE );
    }

    /** Draw the icon of the item type; return x plus its width */
    int drawIcon( int type, int x, int y, Graphics g )
    {
        final int[] frame = Bullet.ITEM_FRAMES[type - 4][0];
        g.setClip( x, y, frame[2], frame[3] );
        g.drawImage( sky, x - frame[0], y - frame[1], Graphics.TOP | Graphics.LEFT );
        g.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
        return x + frame[2];
    }

    /** Draw the text; return its width */
    int drawText( int x, int y, Graphics g, String text )
    {
        GameScreen.drawShadowText( text, x, y, g, 0 );
        return font.stringWidth( text );
    }

    /** Save the game: the stage, the data rows, the monsters, the bullets, then the hero */
    void save( DataOutputStream out ) throws Exception
    {
        out.writeInt( stage );
        for ( int i = 0; i < data.length; ++i )
            for ( int j = 0; j < data[i].length; ++j )
                out.writeInt( data[i][j] );
        for ( int i = 0; i < monsters.length; ++i )
            monsters[i].save( out );
        for ( int i = 0; i < bullets.length; ++i )
            bullets[i].save( out );
        hero.saveState( out );
    }

    /** Load the game saved by save; return false if it could not be read */
    boolean load( DataInputStream in )
    {
        try
        {
            final int savedStage = in.readInt();
            for ( int i = 0; i < data.length; ++i )
                for ( int j = 0; j < data[i].length; ++j )
                    data[i][j] = in.readInt();
            startStage( savedStage, false );
            for ( int i = 0; i < monsters.length; ++i )
                monsters[i].load( in );
            for ( int i = 0; i < bullets.length; ++i )
                bullets[i].load( in );
            hero.loadState( in );
            for ( int i = 0; i < MAPS.length; ++i )
                hero.setOptionEnabled( i, isPassed( i ) );
            return true;
        }
        catch ( Exception e )
        {
            return false;
        }
    }
}
