/*
 * Models the player character as a Sprite with stats, an inventory of (id, count) pairs and an
 * in-game shop and info menu. update runs a per-tick state machine keyed on mode: idle
 * regeneration, walking with collision handling, melee combat, and death with respawn. handleKey
 * and navigate turn input into mode changes or menu actions. renderMenu rebuilds menuItemIds and
 * menuRows for the current tab on every call, and useSelected later acts on those rows and the
 * cursor. saveState and loadState must use the same field order, and every inventory change is
 * followed by recalcBonuses.
 */
package BelriFen;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero extends Sprite {
    private static int[][] FRAME_TABLE;
    /**
     * Row indexes into stats. Each row is either {value} or {current, limit}; the magic row holds
     * {level, successful casts since the last magic level}.
     */
    private static final int IDX_GOLD = 0;
    private static final int IDX_LEVEL = 1;
    private static final int IDX_EXP = 2;
    private static final int IDX_HP = 3;
    private static final int IDX_MP = 4;
    private static final int IDX_ATTACK = 5;
    private static final int IDX_DEFENSE = 6;
    private static final int IDX_MAGIC = 7;

    private int spawnX;
    private int spawnY;
    /**
     * Per-stat rows addressed by the IDX_ constants. Both saveState and loadState walk it row by
     * row, so its shape fixes the save format.
     */
    private int[][] stats;
    /**
     * Inventory as consecutive (item id, count) pairs, giving nine slots in eighteen ints. The
     * first pair with id 0 ends the list, and every loop over it stops there.
     */
    private int[] items;
    /**
     * The monster being fought in mode 3, or the shop sprite while mode 5 is open. Casts to
     * Monster or Bullet depend on which mode set it.
     */
    private Sprite target;
    /**
     * Points at either shopTabs or infoTabs. tabIndex indexes into whichever array was chosen when
     * the menu opened.
     */
    private String[] tabs;
    private String[] shopTabs;
    private String[] infoTabs;
    private String[] itemHeaders;
    private String[] infoHeaders;
    private String[] actionLabels;
    private String passText;
    private String[] headers;
    /**
     * Label/value rows for the info tab. The first eight mirror stats and are rebuilt by
     * loadStatItems; the last six are toggled only by setOptionEnabled.
     */
    private String[][] statRows;
    private String pickupMessage;
    private String floatingText;
    private String drinkMessage;
    private String deathMessage;
    private String[] levelUpMessages;
    /**
     * Used as the icon ids for the fourteen statRows when loadStatItems installs it as
     * menuItemIds, so its length must match statRows.
     */
    private int[] statIcons;
    private int tabIndex;
    private int cursor;
    private int attackBonus;
    private int defenseBonus;
    /**
     * Ticks left for the floating "+n" text. update decrements it, and paint uses it as a vertical
     * offset.
     */
    private int floatTimer;
    /**
     * Per-row icon or item type for the open menu tab, or null when the tab has no rows.
     * Navigation and selection check for null before using the cursor.
     */
    private int[] menuItemIds;
    private String[][] menuRows;

    /**
     * index counts from the first non-stat row, so index 0 writes statRows[8]. Enabled rows show
     * passText; others show "---".
     */
    void setOptionEnabled(int index, boolean enabled) {
        statRows[index + stats.length][1] = enabled ? passText : "---";
    }

    // Replaces each "<n>" placeholder with args[n]; any "<" consumes the following two characters.
    static String formatText(String text, String[] args) {
        // Built by repeated String concatenation. For example, "a<1>b" with args {"x","y"} gives
        // "ayb", while "a<5>b" with only two args gives "ab", because a missing or null argument
        // is simply dropped.
        String result = "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '<' && i + 2 < text.length()) {
                if (text.charAt(i + 2) == '>') {
                    // Only a single digit is read, so placeholders can address args[0] through
                    // args[9].
                    int index = text.charAt(i + 1) - '0';
                    if (index >= 0 && index < args.length && args[index] != null) {
                        result += args[index];
                    }
                }
                i += 2;
            } else {
                result += c;
            }
        }
        return result;
    }

    public Hero(Level level, Image image) {
        // FRAME_TABLE is already set here because the static initializer runs before any
        // constructor.
        super(image, FRAME_TABLE, level);
        // These starting values are placeholders until newGame calls setStats. For example, the
        // exp limit of 40 becomes 60 at level 1.
        this.stats = new int[][] {{20}, {1}, {0, 40}, {100, 100}, {40, 40}, {3}, {2}, {1, 0}};
        this.items = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.shopTabs = new String[] { "买进", "卖出", "情报" };
        this.infoTabs = new String[] { "情报", "物品" };
        this.itemHeaders = new String[] { "物品名", "单价", "数量" };
        this.infoHeaders = new String[] { "信息名称", "信息" };
        this.actionLabels = new String[] { "买进", "卖出", "抛弃", "离开", "使用" };
        this.passText = "过关";
        this.statRows = new String[][] {
            {"黄金", ""}, {"等级", ""}, {"经验", ""}, {"体力", ""}, {"魔法", ""},
            {"攻击", ""}, {"防御", ""}, {"魔力", ""},
            {"花果山", "---"}, {"阎罗殿", "---"}, {"梅山", "---"},
            {"蟠桃圆", "---"}, {"东海龙宫", "---"}, {"玉帝天庭", "---"}
        };
        this.pickupMessage = "你检起<1>[C]<0>[A]。";
        this.floatingText = "";
        this.drinkMessage = "你喝下一瓶[C]忘情水[A]，觉得武学经验有所提升。";
        this.deathMessage = "[C]你死了。\n[A]你的随身物品全部丢失，金钱和武学经验也大有损失。";
        this.levelUpMessages = new String[] {
            "你的武学进入一个新的境界，你觉得各方面都有很大提高。",
            "通过不断实践，你的[C]魔法[A]等级提高了。"
        };
        // Fourteen entries, one per statRows row.
        this.statIcons = new int[] { 4, 7, 7, 5, 5, 7, 6, 5, 7, 7, 7, 7, 7, 7 };
        this.tabIndex = 0;
        this.cursor = 0;
    }

    void drawStats(Graphics g) {
        // Draws gold and HP/MP along the bottom edge and experience at the top-left. Each drawIcon
        // result plus one pixel becomes the x where the following text starts.
        int x = 4;
        int y = GameScreen.screenHeight - 12;
        x = level.drawIcon(4, x, y, g) + 1;
        x += level.drawText(x, y, g, "" + stats[IDX_GOLD][0]);
        x = level.drawIcon(5, x, y, g) + 1;
        level.drawText(x, y, g, "" + stats[IDX_HP][0] + "/" + stats[IDX_HP][1] + " M" + stats[IDX_MP][0]);
        x = 4;
        y = 2;
        x = level.drawIcon(7, x, y, g) + 1;
        level.drawText(x, y, g, "" + stats[IDX_EXP][0] + "/" + stats[IDX_EXP][1]);
    }

    int getLevel() {
        // Returns the hero's level. update compares a Monster's getLevel against this same level
        // row.
        return stats[IDX_LEVEL][0];
    }

    int getMagicLevel() {
        return stats[IDX_MAGIC][0];
    }

    /**
     * Derives all level-dependent limits. At level 1: exp limit 2*3*10 = 60, HP 100, MP 40, attack
     * 3, defense 3. At level 2: exp limit 3*4*10 = 120, HP 120, MP 50, attack 5, defense 4. With
     * full false, current HP and MP are kept and not raised to the new maxima.
     */
    private void setStats(int level, int exp, boolean full) {
        stats[IDX_EXP][0] = exp;
        stats[IDX_EXP][1] = (level + 1) * (level + 2) * 10;
        stats[IDX_LEVEL][0] = level;
        stats[IDX_HP][1] = 100 + (level - 1) * 20;
        stats[IDX_MP][1] = 40 + (level - 1) * 10;
        if (full) {
            stats[IDX_HP][0] = stats[IDX_HP][1];
            stats[IDX_MP][0] = stats[IDX_MP][1];
        }
        stats[IDX_ATTACK][0] = level * 2 + 1;
        stats[IDX_DEFENSE][0] = level + 2;
    }

    void loadState(DataInputStream in) throws Exception {
        // Resets the sprite first, so a stored state of 0 leaves the hero inactive and nothing
        // more is read.
        super.reset(STATE_IDLE, 0);
        state = in.readInt();
        if (state == STATE_IDLE) {
            return;
        }
        facing = in.readInt();
        mode = in.readInt();
        frame = in.readInt();
        frameStep = in.readInt();
        timer = in.readInt();
        flipped = in.readBoolean();
        floatTimer = in.readInt();
        spawnX = in.readInt();
        spawnY = in.readInt();
        // Reads fields in exactly the order saveState writes them. Adding, removing or reordering
        // any field here or there breaks older saves.
        for (int i = 0; i < items.length; i++) {
            items[i] = in.readInt();
        }
        for (int i = 0; i < stats.length; i++) {
            for (int j = 0; j < stats[i].length; j++) {
                stats[i][j] = in.readInt();
            }
        }
        int targetId = in.readInt();
        // The stored id comes from saveState, which writes -1 unless the hero was fighting in mode
        // 3.
        target = level.findById(targetId);
        posX = in.readInt();
        posY = in.readInt();
        level.centerOn(posX, posY);
        // Cached bonuses are not saved, so they are rebuilt from the loaded inventory.
        recalcBonuses();
    }

    void saveState(DataOutputStream out) throws Exception {
        out.writeInt(state);
        if (state == STATE_IDLE) {
            return;
        }
        out.writeInt(facing);
        out.writeInt(mode);
        out.writeInt(frame);
        out.writeInt(frameStep);
        out.writeInt(timer);
        out.writeBoolean(flipped);
        out.writeInt(floatTimer);
        out.writeInt(spawnX);
        out.writeInt(spawnY);
        for (int i = 0; i < items.length; i++) {
            out.writeInt(items[i]);
        }
        for (int i = 0; i < stats.length; i++) {
            for (int j = 0; j < stats[i].length; j++) {
                out.writeInt(stats[i][j]);
            }
        }
        // Only a combat target is kept, stored by its Monster typeId. A shop target or a target
        // outside mode 3 is saved as -1.
        if (target == null || mode != FRAME_SWING) {
            out.writeInt(-1);
        } else {
            out.writeInt(((Monster)target).typeId);
        }
        out.writeInt(posX);
        out.writeInt(posY);
    }

    /**
     * Starts a fresh game at (x, y), which also becomes the respawn point. The inventory begins
     * with item 1 x3 and item 10 x1, and the stats are level 1 with 20 gold.
     */
    void newGame(int x, int y) {
        super.reset(1, DIR_RIGHT);
        floatTimer = 0;
        spawnX = x;
        spawnY = y;
        for (int i = 0; i < items.length; i++) {
            items[i] = 0;
        }
        items[0] = 1;
        items[1] = 3;
        items[2] = 10;
        items[3] = 1;
        stats[IDX_GOLD][0] = 20;
        stats[IDX_MAGIC][0] = 1;
        stats[IDX_MAGIC][1] = 0;
        // Called after the magic row is reset so that level-derived limits, full HP and full MP
        // are applied last.
        setStats(1, 0, true);
        target = null;
        posX = spawnX;
        posY = spawnY;
        state = 1;
        level.centerOn(posX, posY);
        recalcBonuses();
    }

    /**
     * attackBonus and defenseBonus are cached from the inventory. Combat, defense and the info tab
     * read only these fields, so every inventory change must call this.
     */
    private void recalcBonuses() {
        attackBonus = findMaxLevel(items, 0, 7);
        defenseBonus = findMaxLevel(items, 0, 6);
    }

    boolean isInMenu() {
        return mode == 5 || mode == 6;
    }

    /**
     * Returns true whenever something visible changed and the hero needs redrawing.
     */
    boolean update() {
        boolean changed = false;
        if (floatTimer > 0) {
            floatTimer--;
            changed = true;
        }
        switch (mode) {
            case FRAME_IDLE:
                // Idle mode regenerates: after 20 counted ticks the next call adds 1 HP and 1 MP,
                // each capped at its max, then restarts the count.
                if (timer < 20) {
                    timer++;
                } else {
                    if (stats[IDX_HP][0] < stats[IDX_HP][1]) {
                        stats[IDX_HP][0]++;
                    }
                    if (stats[IDX_MP][0] < stats[IDX_MP][1]) {
                        stats[IDX_MP][0]++;
                    }
                    timer = 0;
                    changed = true;
                }
                return changed;
            case FRAME_WALK: {
                // Walks one step in the facing direction. A non-null result is whatever blocked
                // the move.
                Sprite blocker = tryMove(facing, true, true, 4);
                if (blocker != null) {
                    // tryMove reporting the hero itself stops the walk without any interaction.
                    if (blocker == this) {
                        setAnimation(facing, FRAME_IDLE);
                        return true;
                    }
                    int blockerState = blocker.getState();
                    switch (blockerState) {
                        case 2:
                        case 3:
                            // Blocker states 2 and 3 start combat facing the blocker: facing
                            // right when it is to the right and left otherwise.
                            facing = blocker.posX > posX ? DIR_RIGHT : DIR_LEFT;
                            setAnimation(facing, FRAME_SWING);
                            target = blocker;
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7: {
                            // For pickups, detail[0] is the item id and detail[1] the amount.
                            // State 4 adds the amount to gold; the other pickup states add the
                            // item detail[1] times.
                            int[] detail = ((Bullet)blocker).getData();
                            level.showMessage(formatText(pickupMessage, Level.itemTexts[detail[0]]), 3);
                            if (blockerState == 4) {
                                stats[IDX_GOLD][0] = stats[IDX_GOLD][0] + detail[1];
                            } else {
                                for (int i = 0; i < detail[1]; i++) {
                                    addItem(items, detail[0]);
                                }
                                recalcBonuses();
                            }
                            // Removes the picked-up sprite. The switch then falls through to
                            // default so the hero stops.
                            blocker.reset(STATE_IDLE, 0);
                        }
                        // after a pickup the hero stops like on any other obstacle
                        default:
                            setAnimation(facing, FRAME_IDLE);
                            break;
                        case 8:
                            // Blocker state 8 opens the shop. The blocker is kept as target so the
                            // menu can read its stock through Bullet.getData.
                            target = blocker;
                            tabs = shopTabs;
                            tabIndex = 0;
                            cursor = 0;
                            setAnimation(facing, 5);
                            break;
                    }
                    return true;
                }
                // Only an unobstructed step advances the walk frame and recenters the view.
                advanceFrame(mode);
                level.centerOn(posX, posY);
                return true;
            }
            case FRAME_SWING: {
                // The fight ends as soon as the target no longer overlaps within 12, for example
                // after it moves away, or is dying, for example from magic.
                if (!overlaps(target, 12) || target.isDying()) {
                    setAnimation(facing, FRAME_IDLE);
                    target = null;
                    return true;
                }
                boolean advanced = advanceFrame(mode);
                // A hit lands only when advanceFrame moves onto frame 6, so each attack cycle
                // deals damage once.
                if (frame == 6 && advanced) {
                    ((Monster)target).receiveDamage(stats[IDX_ATTACK][0] + attackBonus, this);
                    if (target.isDying()) {
                        setAnimation(facing, FRAME_IDLE);
                        // A kill awards experience via calcKillExp on the monster's level.
                        gainExp(calcKillExp(target.getLevel()));
                        target = null;
                    } else if (target.getLevel() > stats[IDX_LEVEL][0]) {
                        gainExp(1);
                    }
                }
                // Non-short-circuit OR. Both values are already computed, and either one triggers
                // a redraw.
                return advanced | changed;
            }
            default:
                // Dead mode waits 60 ticks and then respawns at the spawn point with full HP/MP
                // and zero experience. Above level 1 the hero also loses a level whenever
                // random() returns a positive value.
                if (timer < 60) {
                    timer++;
                } else {
                    posX = spawnX;
                    posY = spawnY;
                    setAnimation(facing, FRAME_IDLE);
                    int lvl = stats[IDX_LEVEL][0];
                    if (lvl > 1 && level.random() > 0) {
                        lvl--;
                    }
                    setStats(lvl, 0, true);
                    level.centerOn(posX, posY);
                }
                // Requests redraws only after tick 40 of the wait.
                return timer > 40;
        }
    }

    /**
     * Scales ten experience per monster level by 3/2 for each level the monster is above the hero,
     * or by 2/3 for each level below, with a minimum of 1. Monster 3 vs hero 1: 30, 45, 67.
     * Monster 1 vs hero 3: 10, 6, 4.
     */
    private int calcKillExp(int monsterLevel) {
        int exp = monsterLevel * 10;
        int heroLevel = stats[IDX_LEVEL][0];
        if (monsterLevel > heroLevel) {
            for (int i = heroLevel; i < monsterLevel; i++) {
                exp = exp * 3 / 2;
            }
        } else {
            for (int i = monsterLevel; i < heroLevel; i++) {
                exp = exp * 2 / 3;
            }
        }
        if (exp < 1) {
            exp = 1;
        }
        return exp;
    }

    private void dropAllItems() {
        // On death the hero keeps two thirds of the gold (integer division: 20 becomes 13) and
        // loses current experience.
        stats[IDX_GOLD][0] = stats[IDX_GOLD][0] * 2 / 3;
        stats[IDX_EXP][0] = 0;
        // Drops each inventory pair at the hero's position and clears it, stopping at the first
        // empty slot.
        for (int i = 0; i < items.length && items[i] != 0; i += 2) {
            level.dropItem(items[i], items[i + 1], posX, posY);
            items[i] = 0;
            items[i + 1] = 0;
        }
        recalcBonuses();
    }

    void onAttacked(int damage, Monster attacker) {
        // Raw damage lies between damage and 2*damage+1. Defense then subtracts def plus
        // random() % def; Java's remainder keeps the dividend's sign, so with def 3 the
        // subtraction ranges from 1 to 5. At least 1 HP is always lost.
        int raw = damage + Math.abs(level.random()) % (damage + 2);
        int def = stats[IDX_DEFENSE][0] + defenseBonus;
        int net = raw - (def + level.random() % def);
        if (net < 1) {
            net = 1;
        }
        stats[IDX_HP][0] -= net;
        if (stats[IDX_HP][0] <= 0) {
            stats[IDX_HP][0] = 0;
            dropAllItems();
            setAnimation(facing, FRAME_DEATH);
            target = null;
            level.showMessage(deathMessage, 3);
            level.onHeroDeath();
        } else if (mode == FRAME_IDLE && attacker != null) {
            target = attacker;
            setAnimation(attacker.posX > posX ? DIR_RIGHT : DIR_LEFT, FRAME_SWING);
        }
    }

    /**
     * Levels up at most once per call, and any experience above the limit is discarded because exp
     * restarts at 0. The new level keeps current HP and MP.
     */
    private void gainExp(int amount) {
        stats[IDX_EXP][0] += amount;
        if (stats[IDX_EXP][0] > stats[IDX_EXP][1]) {
            setStats(stats[IDX_LEVEL][0] + 1, 0, false);
            recalcBonuses();
            level.showMessage(levelUpMessages[0], 3);
        }
    }

    /**
     * Only a walk can be cancelled; the return value tells the caller whether the hero stopped.
     */
    boolean cancelAction() {
        if (mode == FRAME_WALK) {
            setAnimation(facing, FRAME_IDLE);
            return true;
        }
        return false;
    }

    private void useSelected() {
        // An empty tab has no rows, and renderMenu has set the cursor to -1 in that case.
        if (menuItemIds == null) {
            return;
        }
        level.onMenuAction();
        int itemId;
        int[] shopItems;
        int price;
        switch (tabIndex) {
            // Buy tab: the cursor row maps to the shop's pair at cursor*2. The purchase goes ahead
            // only when gold covers the item's full price from Level.itemStats.
            case 0:
                if (mode == 5 && cursor >= 0) {
                    shopItems = ((Bullet)target).getData();
                    if ((itemId = shopItems[cursor * 2]) != 0) {
                        price = Level.itemStats[itemId][0];
                        if (stats[IDX_GOLD][0] >= price) {
                            removeItem(shopItems, itemId);
                            addItem(items, itemId);
                            stats[IDX_GOLD][0] = stats[IDX_GOLD][0] - price;
                            recalcBonuses();
                        }
                    }
                }
                break;
            case 1:
                // Inventory tab: in the shop, selling pays half the price, rounded down. Outside
                // the shop, items of type 5 are consumed and the menu closes; any other item is
                // discarded.
                if (cursor >= 0 && (itemId = items[cursor * 2]) != 0) {
                    if (mode == 5) {
                        shopItems = ((Bullet)target).getData();
                        price = Level.itemStats[itemId][0] / 2;
                        removeItem(items, itemId);
                        addItem(shopItems, itemId);
                        stats[IDX_GOLD][0] = stats[IDX_GOLD][0] + price;
                        recalcBonuses();
                    } else if (Level.getItemType(itemId) == 5) {
                        setAnimation(facing, FRAME_IDLE);
                        useItem(itemId);
                        target = null;
                    } else {
                        removeItem(items, itemId);
                        recalcBonuses();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys -3 and -4 cycle tabs with wraparound and reset the cursor. -1 and -2 move the cursor
     * with wraparound, -6 applies the selection, and -7 leaves the menu.
     */
    private void navigate(int key) {
        switch (key) {
            case -3:
                if (tabIndex > 0) {
                    tabIndex--;
                } else {
                    tabIndex = tabs.length - 1;
                }
                cursor = 0;
                break;
            case -4:
                if (tabIndex + 1 < tabs.length) {
                    tabIndex++;
                } else {
                    tabIndex = 0;
                }
                cursor = 0;
                break;
            case -6:
                useSelected();
                break;
            case -7:
                setAnimation(facing, FRAME_IDLE);
                target = null;
                break;
            case -1:
                if (menuItemIds != null) {
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = menuItemIds.length - 1;
                    }
                }
                break;
            case -2:
                if (menuItemIds != null) {
                    if (cursor + 1 < menuItemIds.length) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Casting costs 20 MP and counts only when level.castMagic succeeds, using the facing implied
     * by flipped. Magic level n needs (n+1)^2 successful casts to advance: 4 at level 1 and 9 at
     * level 2.
     */
    private void tryCastMagic() {
        if (stats[IDX_MP][0] < 20) {
            return;
        }
        if (level.castMagic(this, flipped ? DIR_LEFT : DIR_RIGHT, stats[IDX_MAGIC][0])) {
            stats[IDX_MP][0] -= 20;
            stats[IDX_MAGIC][1]++;
            int magicLevel = stats[IDX_MAGIC][0];
            if (stats[IDX_MAGIC][1] >= (magicLevel + 1) * (magicLevel + 1)) {
                stats[IDX_MAGIC][0]++;
                stats[IDX_MAGIC][1] = 0;
                level.showMessage(levelUpMessages[1], 3);
            }
        }
    }

    private void useItem(int itemId) {
        // Does nothing unless an item with this id was actually in the inventory.
        if (!removeItem(items, itemId)) {
            return;
        }
        int effect = Level.itemStats[itemId][1];
        // Item 23 grants experience between effect - (effect - 1) and effect + (effect - 1),
        // following the sign of random(). Other items restore effect HP and MP, each capped at
        // its max, and show a floating "+effect" for 8 ticks.
        if (itemId == 23) {
            gainExp(effect + level.random() % effect);
            level.showMessage(drinkMessage, 3);
        } else {
            stats[IDX_HP][0] += effect;
            stats[IDX_MP][0] += effect;
            if (stats[IDX_HP][0] > stats[IDX_HP][1]) {
                stats[IDX_HP][0] = stats[IDX_HP][1];
            }
            if (stats[IDX_MP][0] > stats[IDX_MP][1]) {
                stats[IDX_MP][0] = stats[IDX_MP][1];
            }
            floatTimer = 8;
            floatingText = "+" + effect;
        }
    }

    /**
     * In the menu modes only the key code matters. When idle or fighting, actions 0 to 3
     * become walk directions, 4 casts magic, 5 uses item 1, and 6 opens the info menu. While
     * walking or dead, input is ignored.
     */
    void handleKey(int action, int key) {
        int direction = 0;
        switch (mode) {
            case 5:
            case 6:
                navigate(key);
                break;
            case FRAME_IDLE:
            case FRAME_SWING:
                switch (action) {
                    case 1: direction = DIR_RIGHT; break;
                    case 3: direction = DIR_DOWN; break;
                    case 0: direction = DIR_LEFT; break;
                    case 2: direction = DIR_UP; break;
                    case 4: tryCastMagic(); return;
                    case 5: useItem(1); return;
                    case 6:
                        tabIndex = 0;
                        cursor = 0;
                        tabs = infoTabs;
                        setAnimation(facing, 6);
                        return;
                    default: return;
                }
                // While fighting, a walk starts only if isFartherFrom allows that direction
                // relative to the target.
                if (mode == FRAME_SWING && !isFartherFrom(direction, target, 4)) {
                    return;
                }
                setAnimation(direction, FRAME_WALK);
                break;
            case FRAME_WALK:
            default:
                break;
        }
    }

    void paint(Graphics g, int cameraX, int cameraY) {
        super.paint(g, cameraX, cameraY);
        if (floatTimer > 0) {
            // The text starts 30 pixels above the hero and rises one pixel per tick as floatTimer
            // counts down. 16711680 is 0xFF0000, pure red.
            GameScreen.drawShadowText(floatingText, cameraX + posX - 10, cameraY + posY + floatTimer - 30, g, 16711680);
        }
    }

    /**
     * Draws an open-bottomed tab outline as a five-segment polyline and returns its width: the
     * label width plus 4. Inactive tabs sit 2 pixels lower and are 2 pixels shorter, so the active
     * tab stands out.
     */
    private int drawTab(Graphics g, int x, int y, String label, Font font, boolean active) {
        int width = font.stringWidth(label) + 4;
        int height = font.getHeight() + 2;
        if (!active) {
            y += 2;
            height -= 2;
        }
        int[] px = {x, x, x + 2, x + width - 2, x + width, x + width};
        int[] py = {y + height, y + 2, y, y, y + 2, y + height};
        g.setColor(active ? 16711680 : 8323072);
        for (int i = 0; i < px.length - 1; i++) {
            g.drawLine(px[i], py[i], px[i + 1], py[i + 1]);
        }
        g.setColor(active ? 16777215 : 8355711);
        g.drawString(label, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        return width;
    }

    /**
     * Draws the panel's left, bottom and right borders, then the inactive tabs. The active tab is
     * drawn last, so it overlaps its neighbours.
     */
    private void drawTabBar(Graphics g) {
        Font font = g.getFont();
        int y = font.getHeight() + 2;
        g.setColor(16711680);
        g.drawLine(0, y, 0, GameScreen.screenHeight - 1);
        g.drawLine(0, GameScreen.screenHeight - 1, GameScreen.screenWidth - 1, GameScreen.screenHeight - 1);
        g.drawLine(GameScreen.screenWidth - 1, y, GameScreen.screenWidth - 1, GameScreen.screenHeight - 1);
        int x = 0;
        int activeX = 0;
        for (int i = 0; i < tabs.length; i++) {
            if (i == tabIndex) {
                activeX = x;
                // Only the active tab's width is reserved here; it is drawn after the loop.
                x += font.stringWidth(tabs[i]) + 4;
            } else {
                x += drawTab(g, x, 0, tabs[i], font, false);
            }
        }
        g.setColor(16711680);
        // The top border is split around the active tab, leaving a gap under it so it looks joined
        // to the panel. When the first tab is active there is no left segment.
        if (activeX > 0) {
            g.drawLine(0, y, activeX, y);
        }
        int finalX = activeX + drawTab(g, activeX, 0, tabs[tabIndex], font, true);
        g.setColor(16711680);
        g.drawLine(finalX, y, GameScreen.screenWidth, y);
    }

    /**
     * Counts stock pairs up to the first zero id, then builds one row per pair: name, full price
     * and quantity. menuItemIds stores each item's type, which later serves as the row icon and
     * the type-5 check.
     */
    private void loadShopItems() {
        headers = itemHeaders;
        int[] shopItems = ((Bullet)target).getData();
        int count;
        for (count = 0; count < shopItems.length && shopItems[count] != 0; count += 2) {
        }
        int rowCount = count / 2;
        if (rowCount == 0) {
            menuItemIds = null;
            menuRows = null;
            return;
        }
        menuItemIds = new int[rowCount];
        menuRows = new String[rowCount][3];
        for (int i = 0; i < menuItemIds.length && shopItems[i * 2] != 0; i++) {
            menuItemIds[i] = Level.getItemType(shopItems[i * 2]);
            menuRows[i][0] = Level.itemTexts[shopItems[i * 2]][0];
            menuRows[i][1] = "" + Level.itemStats[shopItems[i * 2]][0];
            menuRows[i][2] = "" + shopItems[i * 2 + 1];
        }
    }

    /**
     * Mirrors loadShopItems for the hero's own inventory, but shows the sell price, half the item
     * price rounded down.
     */
    private void loadInventoryItems() {
        int rowCount = 0;
        headers = itemHeaders;
        int count;
        for (count = 0; count < items.length && items[count] != 0; count += 2) {
        }
        if ((rowCount = count / 2) == 0) {
            menuItemIds = null;
            menuRows = null;
            return;
        }
        menuItemIds = new int[rowCount];
        menuRows = new String[rowCount][3];
        for (int i = 0; i < menuItemIds.length && items[i * 2] != 0; i++) {
            menuItemIds[i] = Level.getItemType(items[i * 2]);
            menuRows[i][0] = Level.itemTexts[items[i * 2]][0];
            menuRows[i][1] = "" + (Level.itemStats[items[i * 2]][0] / 2);
            menuRows[i][2] = "" + items[i * 2 + 1];
        }
    }

    /**
     * Reuses the shared statRows and statIcons arrays instead of copying them. The first eight
     * rows are rewritten on every call.
     */
    private void loadStatItems() {
        headers = infoHeaders;
        menuItemIds = statIcons;
        menuRows = statRows;
        for (int i = 0; i < stats.length; i++) {
            for (int j = 0; j < stats[i].length; j++) {
                if (j == 0) {
                    // Assigning at j == 0 discards the previous text, so the "/" appends do not
                    // pile up across frames. Examples: HP 80 of 100 shows "80/100", and attack 5
                    // with bonus 2 shows "5+2".
                    menuRows[i][1] = "" + stats[i][j];
                } else {
                    menuRows[i][1] += "/" + stats[i][j];
                }
            }
            switch (i) {
                case IDX_ATTACK:
                    menuRows[i][1] += "+" + attackBonus;
                    break;
                case IDX_DEFENSE:
                    menuRows[i][1] += "+" + defenseBonus;
                    break;
            }
        }
    }

    private void drawMenuRows(Graphics g) {
        Font font = g.getFont();
        int height = font.getHeight() + 2;
        int y = height + 2;
        // cols[0] is the icon column. The header loop fills cols[1..] with each header's x, and
        // row cells reuse these positions.
        int[] cols = new int[] { 2, 16, 16, 16 };
        int x = 16;
        g.setColor(255, 200, 180);
        for (int i = 0; i < headers.length; i++) {
            cols[i + 1] = x;
            g.drawString(headers[i], x, y, Graphics.TOP | Graphics.LEFT);
            x += font.stringWidth(headers[i]) + 6;
        }
        if (menuItemIds == null) {
            return;
        }
        y += height;
        // The view scrolls so the cursor stays visible. For example, with a row height of 16 and y
        // = 34 on a 208-pixel screen, visible is (208-34-32)/16 = 8, so cursor 10 starts drawing
        // at row 2.
        int visible = (GameScreen.screenHeight - y - 32) / height;
        int startRow = cursor - visible;
        if (startRow < 0) {
            startRow = 0;
        }
        for (int row = startRow; row < menuItemIds.length && row < menuRows.length; row++) {
            if (row == cursor) {
                g.setColor(0, 48, 180);
                g.fillRect(2, y, GameScreen.screenWidth - 2, height);
            }
            level.drawIcon(menuItemIds[row], cols[0], y + 1, g);
            // The clip is reset to the whole screen after the icon, so row text is not limited by
            // whatever clip drawIcon leaves behind.
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (row % 2 == 0) {
                g.setColor(240, 230, 200);
            } else {
                g.setColor(190, 230, 220);
            }
            for (int col = 0; col < menuRows[row].length; col++) {
                g.drawString(menuRows[row][col], cols[col + 1], y, Graphics.TOP | Graphics.LEFT);
            }
            // Rows below the screen bottom are not drawn.
            if ((y += height) >= GameScreen.screenHeight) {
                break;
            }
        }
    }

    /**
     * Rebuilds the current tab's rows on every frame, so purchases, sales and stat changes appear
     * right away. Mode 6 has info and item tabs; the shop mode has buy, sell and info tabs.
     */
    void renderMenu(Graphics g, GameScreen screen) {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (mode == 6) {
            switch (tabIndex) {
                case 0: loadStatItems(); break;
                case 1: loadInventoryItems(); break;
                default: break;
            }
        } else {
            switch (tabIndex) {
                case 0: loadShopItems(); break;
                case 1: loadInventoryItems(); break;
                case 2: loadStatItems(); break;
                default: break;
            }
        }
        // The cursor is clamped to the rebuilt row list, or set to -1 when the list is empty,
        // before anything indexes with it.
        if (menuItemIds == null) {
            cursor = -1;
        } else if (cursor >= menuItemIds.length) {
            cursor = menuItemIds.length - 1;
        }
        drawMenuRows(g);
        int buttonWidth = g.getFont().stringWidth(actionLabels[0]) + 6;
        int buttonHeight = g.getFont().getHeight() + 4;
        int spacing = (GameScreen.screenWidth - buttonWidth * 2) / 8;
        int buttonY = GameScreen.screenHeight - buttonHeight - 2;
        // The leave button always sits on the right. The left button depends on the tab: buy only
        // when the selected item is affordable, sell in the shop, use for type-5 items, and
        // discard otherwise.
        screen.drawButton(GameScreen.screenWidth - buttonWidth - spacing, buttonY, buttonWidth, buttonHeight, g, actionLabels[3], 0, false);
        switch (tabIndex) {
            case 0:
                if (menuItemIds != null && mode == 5) {
                    int[] shopItems = ((Bullet)target).getData();
                    if (stats[IDX_GOLD][0] >= Level.itemStats[shopItems[cursor * 2]][0]) {
                        screen.drawButton(spacing, buttonY, buttonWidth, buttonHeight, g, actionLabels[0], 0, false);
                    }
                }
                break;
            case 1:
                if (menuItemIds != null) {
                    if (mode == 5) {
                        screen.drawButton(spacing, buttonY, buttonWidth, buttonHeight, g, actionLabels[1], 0, false);
                    } else if (menuItemIds[cursor] == 5) {
                        screen.drawButton(spacing, buttonY, buttonWidth, buttonHeight, g, actionLabels[4], 0, false);
                    } else {
                        screen.drawButton(spacing, buttonY, buttonWidth, buttonHeight, g, actionLabels[2], 0, false);
                    }
                }
                break;
            default:
                break;
        }
        drawTabBar(g);
    }

    /**
     * Teleports the hero, makes the new position the respawn point, and drops any target while
     * going idle.
     */
    void moveTo(int px, int py) {
        posX = px;
        posY = py;
        spawnX = posX;
        spawnY = posY;
        setAnimation(facing, FRAME_IDLE);
        level.centerOn(posX, posY);
        target = null;
    }

    static {
        // Eight frame-description rows of seven ints each, assigned when the class is initialized.
        FRAME_TABLE = new int[][] { new int[] { 124, 0, 20, 31, 13, 2, 10 }, new int[] { 74, 0, 25, 28, 12, 2, 10 }, new int[] { 95, 56, 14, 30, 7, 2, 10 }, new int[] { 99, 0, 25, 28, 13, 2, 10 }, new int[] { 0, 0, 29, 29, 16, 2, 10 }, new int[] { 0, 29, 37, 33, 17, 2, 10 }, new int[] { 29, 0, 45, 24, 17, 1, 10 }, new int[] { 28, 93, 34, 18, 17, 9, 17 } };
    }
}
