/*
 * Runs the in-game pause menu as a two-level state machine: page picks the screen and subState the
 * step within it. handleKey moves between pages and steps on each key, update advances animation
 * counters and runs the timed page 6 transition, and paint draws whatever the same static fields
 * describe. Everything is shared static state, including a packed item bag (items, itemCount,
 * bagRowCount, medicineRowCount), an ascending task id list and scratch text fields (textBuffer,
 * lines) that each user empties after use. The bag helpers keep rows sorted by descending id with
 * merged stacks capped at 99, and saveRecord serializes the game into one byte record.
 */
package unnamed;

import controller.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static state and static methods, so every page reads and writes the same cursor,
 * scroll, hero and text fields. A page is only correct if whoever enters it resets those fields
 * first, which the root list does after choosing a target page.
 */
public final class GameMenu {
    /**
     * Current screen, 0 to 6, which handleKey and paint both switch on. Page 6 has no key handling
     * and draws nothing beyond the outer frame; update uses it as a short timed step before
     * opening or closing the menu.
     */
    public static int page;
    /**
     * Step within the current page, with a different meaning per page. On page 6 it chooses the
     * transition target, and on page 4 the values 0 and 1 also act as save versus load mode for
     * the slot list.
     */
    public static int subState;
    /**
     * Highlighted row of the three-entry action popup on pages 0 and 1, wrapping between 0 and 2.
     * Paint draws its highlight rectangle at y 67 + actionIndex * 15.
     */
    public static int actionIndex;
    /**
     * Equipment slot, 0 to 2, chosen on page 0 before the candidate strip opens. It is kept so key
     * -7 can restore the slot cursor, and so the stat preview compares against the item in that
     * slot.
     */
    public static int savedSelection;
    /**
     * Cursor inside the visible window rather than an absolute position. Lists use scrollOffset +
     * selectedIndex and the bag grid uses scrollOffset * 7 + selectedIndex; on the root list and
     * the system list it is a plain row from 0 to 4.
     */
    public static int selectedIndex;
    /**
     * First visible entry of a list, but first visible row of seven cells on the bag grid, so its
     * unit depends on the page that uses it.
     */
    public static int scrollOffset;
    /**
     * Type short copied from expressionTable[itemId][0]. The low byte is the type number compared
     * against 0 to 7, and the high byte holds flag bits such as 0x8 that paint and addItem test.
     */
    public static int itemType;
    /**
     * Rows of seven cells the bag needs, rounded up; 15 items give 15 / 7 + 1 = 3. It caps
     * downward scrolling of the grid and sizes its scroll bar, so every change to itemCount
     * recomputes it.
     */
    public static int bagRowCount;
    /**
     * Count of bag rows whose item type carries the 0x8 flag; it is saved with the bag and
     * restored with it.
     */
    public static int medicineRowCount;
    /**
     * Number of rows in items that hold an item. Rows from itemCount upward are kept at zero,
     * which addItem depends on.
     */
    public static short itemCount;
    // Each item: [0] icon << 8 | quality, [1] count << 8 | id, [2] attack << 8 | defense, [3] critical << 8 | evasion
    public static short[][] items;
    /**
     * Used length of taskList. Being a byte, it can reach at most 127 before it turns negative.
     */
    public static byte taskCount;
    /**
     * Task ids kept in ascending order by addTask and removeTask. Each id indexes missionList
     * twice: entry 2 * id is the title drawn in the list and 2 * id + 1 is the description.
     */
    public static byte[] taskList;
    /**
     * Number of valid entries at the front of filteredItems.
     */
    public static short filteredCount;
    /**
     * Bag row indices that fit the chosen equipment slot on page 0. Only the first filteredCount
     * entries are meaningful; the array is null outside the candidate screens, which paint checks
     * before drawing icons.
     */
    public static short[] filteredItems;
    /**
     * Seven stat changes drawn beside the seven stat rows of the candidate screen;
     * updateStatDeltas rebuilds all of them on each cursor move.
     */
    public static short[] statDeltas;
    /**
     * Item id of the current selection, the low byte of its items[][1] short, used to index
     * expressionTable and expressionNames.
     */
    public static int itemId;
    /**
     * Hero shown on pages 0 to 2, an index into GameScreen.heroes. Keys -3 and -4 follow the
     * heroes' prevId and nextId links, and a -1 link falls back to hero 0.
     */
    public static int charIndex;
    /**
     * Page arrow animation index, cycling 0 to 5 on pages 0 to 2; the value 7 freezes it, and
     * paint then draws arrow frames 2 and 3. Page 6 reuses it as a frame counter for its delay.
     */
    public static int arrowFrame;
    /**
     * Counts update calls and wraps to 0 past 10,000,000. Paint tests tickCounter % 6 to pulse the
     * selection boxes.
     */
    public static int tickCounter;
    /**
     * Used on page 0 only: while true, paint overlays message and the next key merely clears the
     * flag.
     */
    public static boolean showMessage;
    /**
     * Scratch flag for the page 0 filter loop, where it marks whether the current bag row fits the
     * slot; bag action 0 also sets it.
     */
    public static boolean filterMatch;
    /**
     * Text for the current popup. handleKey clears it at the start of every key, so a message set
     * during one key lasts until the next.
     */
    public static String message;
    /**
     * Outcome of the last bag action: the value returned by the hero's equip call (3, 4 and 5 each
     * select a text), or 1, 5 or -1 set directly for rejections, selling and a failed level test.
     */
    public static int resultCode;
    /**
     * Text color per item quality, indexed by the low byte of items[][0] or equipSlots[][0]; its
     * five entries cover qualities 0 to 4.
     */
    public static int[] qualityColors;
    /**
     * Menu graphics, loaded when the menu opens from page 6 and freed when it closes. Paint reads
     * fixed indices from this array without null checks, so it needs loadImages to have run.
     */
    public static Image[] images;
    /**
     * Shared scratch buffer. Each user appends, reads the text with toString and then deletes
     * everything, so it is empty between uses and two users never overlap.
     */
    public static StringBuffer textBuffer;
    /**
     * Wrapped text lines for whatever description, task text or help text is on screen, filled by
     * MathUtil.wrapText with a width of 160 and cleared before each refill.
     */
    public static Vector lines;
    /**
     * Money shown on the bag page, raised by selling and saved as an int.
     */
    public static int gold;
    /**
     * Mode of the page 4 slot list: 0 browsing, 1 asking before overwriting a used slot, 2 asking
     * before loading a slot.
     */
    public static int confirmMode;
    /**
     * Current help page, 1-based and clamped to 1..helpPageCount.
     */
    public static int helpPage;
    /**
     * Number of eight-line help pages, computed when help opens.
     */
    public static int helpPageCount;
    /**
     * Pixel offset of the self-scrolling task description. It starts at -10, and paint treats
     * negative values as 0, which gives a pause at the top.
     */
    public static int scrollY;
    /**
     * Set to -1 when the task page opens with no tasks, so that the next key leaves the page at
     * once.
     */
    public static int noTaskShown;
    /**
     * Three line colors per gauge, used as barColors[bar * 3] to barColors[bar * 3 + 2] for the
     * three pixel rows of each bar; the last triple also colors the skill page experience bar.
     */
    public final static int[] barColors;

    static {
        // Most assignments here restate Java defaults. items and taskList stay null until reset
        // runs, and addItem, addTask and saveRecord read them, so reset must run before any of
        // these.
        GameMenu.page = 0;
        GameMenu.subState = 0;
        GameMenu.actionIndex = 0;
        GameMenu.savedSelection = 0;
        GameMenu.selectedIndex = 0;
        GameMenu.scrollOffset = 0;
        GameMenu.itemType = 0;
        GameMenu.bagRowCount = 0;
        GameMenu.medicineRowCount = 0;
        GameMenu.itemCount = 0;
        GameMenu.items = null;
        GameMenu.taskCount = 0;
        GameMenu.taskList = null;
        GameMenu.filteredCount = 0;
        GameMenu.filteredItems = null;
        // One entry per stat row of the candidate screen; paint indexes it by row 0 to 6.
        GameMenu.statDeltas = new short[7];
        GameMenu.itemId = 0;
        GameMenu.charIndex = 0;
        GameMenu.arrowFrame = 0;
        GameMenu.tickCounter = 0;
        GameMenu.showMessage = false;
        GameMenu.filterMatch = false;
        GameMenu.message = "";
        GameMenu.resultCode = 0;
        // Five colors, one per quality value 0 to 4.
        GameMenu.qualityColors = new int[]{16777215, 2031360, 28893, 10696174, 16744448};
        GameMenu.images = null;
        GameMenu.textBuffer = new StringBuffer();
        GameMenu.lines = new Vector();
        GameMenu.gold = 0;
        GameMenu.confirmMode = 0;
        GameMenu.helpPage = 0;
        GameMenu.helpPageCount = 0;
        GameMenu.scrollY = 0;
        GameMenu.noTaskShown = 0;
        barColors = new int[]{16741211, 10491648, 12327936, 6206719, 22951, 26046, 16769877, 11042304, 13080320};
    }

    /**
     * Clears the bag, gold and tasks for a new game. items restarts with seven zeroed rows and
     * taskList with four slots, both growing on demand. bagRowCount, page and cursor fields keep
     * their values; the bag page recomputes bagRowCount when it opens.
     */
    public static void reset() {
        GameMenu.gold = 0;
        GameMenu.medicineRowCount = 0;
        GameMenu.itemCount = 0;
        // Seven rows is one bag row of cells, and addItem grows the array seven rows at a time.
        GameMenu.items = new short[7][4];
        GameMenu.taskCount = 0;
        GameMenu.taskList = new byte[4];
        GameMenu.lines.removeAllElements();
        GameMenu.textBuffer.delete(0, GameMenu.textBuffer.length());
    }

    /**
     * Loads the menu graphics into the fixed indices that paint addresses, such as 5 and 16 for
     * text labels, 6, 18 and 19 for digit strips and 15 for item icons. Moving an image to another
     * index means changing every draw call that uses it. The method returns false in every case
     * and its callers ignore the result.
     */
    private static boolean loadImages() {
        GameMenu.images = new Image[20];
        GameMenu.images[0] = MathUtil.loadImage("/gamemenu/border0.png");
        GameMenu.images[1] = MathUtil.loadImage("/gamemenu/border1.png");
        GameMenu.images[2] = MathUtil.loadImage("/gamemenu/border2.png");
        GameMenu.images[3] = MathUtil.loadImage("/gamemenu/border3.png");
        GameMenu.images[4] = MathUtil.loadImage("/gamemenu/menuBack.png");
        GameMenu.images[5] = MathUtil.loadImage("/gamemenu/menuText.png");
        GameMenu.images[6] = MathUtil.loadImage("/gamemenu/yellowNum.png");
        GameMenu.images[7] = MathUtil.loadImage("/gamemenu/border.png");
        GameMenu.images[8] = MathUtil.loadImage("/gamemenu/icon0.png");
        GameMenu.images[9] = MathUtil.loadImage("/gamemenu/arrow1.png");
        GameMenu.images[10] = MathUtil.loadImage("/gamemenu/floor.png");
        GameMenu.images[12] = MathUtil.loadImage("/gamemenu/menu.png");
        GameMenu.images[13] = MathUtil.loadImage("/gamemenu/sound.png");
        GameMenu.images[14] = MathUtil.loadImage("/gamemenu/personName.png");
        GameMenu.images[15] = MathUtil.loadImage("/gamemenu/goodsIcon.png");
        GameMenu.images[16] = MathUtil.loadImage("/gamemenu/menuText2.png");
        GameMenu.images[17] = MathUtil.loadImage("/gamemenu/fuhao.png");
        GameMenu.images[18] = MathUtil.loadImage("/gamemenu/greenNumber.png");
        GameMenu.images[19] = MathUtil.loadImage("/gamemenu/redNumber.png");
        return false;
    }

    /**
     * Drops every image reference and then the array itself before requesting garbage collection.
     * A second call does nothing because the array is already null.
     */
    public static void releaseImages() {
        if (GameMenu.images != null) {
            for (int i = 0; i < GameMenu.images.length; ++i) {
                GameMenu.images[i] = null;
            }
            GameMenu.images = null;
            System.gc();
        }
    }

    /**
     * This is the single key handler for every menu page. page selects the screen (0 equipment, 1
     * bag, 2 skills, 3 tasks, 4 system, 5 root list, 6 transition) and subState is the step
     * inside it. The message is cleared on every key, so a message shows for one key press only.
     */
    public static void handleKey(final int key) {
        GameMenu.message = "";
        switch (GameMenu.page) {
            case 0: {
                // On page 0 an open message swallows the key: the key only closes it and has no
                // other effect.
                if (GameMenu.showMessage) {
                    GameMenu.showMessage = false;
                    return;
                }
                switch (GameMenu.subState) {
                    case 0: {
                        switch (key) {
                            case -7:
                            case -1: {
                                // Back to the root list with its cursor on entry 0, the entry that
                                // opens this page.
                                GameMenu.selectedIndex = 0;
                                GameMenu.subState = 0;
                                GameMenu.page = 5;
                                break;
                            }
                            case -4: {
                                // nextId and prevId link the heroes. A -1 link falls back to
                                // hero 0 instead of leaving charIndex out of range.
                                GameMenu.charIndex = GameScreen.heroes[GameMenu.charIndex].nextId;
                                if (GameMenu.charIndex == -1) {
                                    GameMenu.charIndex = 0;
                                }
                                break;
                            }
                            case -3: {
                                GameMenu.charIndex = GameScreen.heroes[GameMenu.charIndex].prevId;
                                if (GameMenu.charIndex == -1) {
                                    GameMenu.charIndex = 0;
                                }
                                break;
                            }
                            case -2: {
                                // arrowFrame 7 freezes the hero arrows, and paint uses it to show
                                // that keys now move between the three equipment slots.
                                GameMenu.arrowFrame = 7;
                                GameMenu.selectedIndex = 0;
                                GameMenu.subState = 1;
                                break;
                            }
                        }
                        return;
                    }
                    case 1: {
                        switch (key) {
                            case -7:
                            case -1: {
                                GameMenu.arrowFrame = 0;
                                // Leaving slot choice drops the candidate list and returns to hero
                                // 0 with no slot highlighted, since paint draws the slot highlight
                                // only in subState 1.
                                GameMenu.selectedIndex = -1;
                                GameMenu.filteredItems = null;
                                GameMenu.charIndex = 0;
                                GameMenu.subState = 0;
                                break;
                            }
                            case -6:
                            case -5: {
                                GameMenu.arrowFrame = 0;
                                GameMenu.filterMatch = false;
                                GameMenu.filteredCount = 0;
                                GameMenu.filteredItems = null;
                                // Start with room for five candidates; the array grows by five
                                // each time it fills.
                                GameMenu.filteredItems = new short[5];
                                if (GameMenu.items != null) {
                                    // Each row with a nonzero count byte is tested by the type
                                    // byte of its expressionTable entry against the slot in
                                    // selectedIndex: slot 0 takes type 3 or a type equal to
                                    // charIndex, slot 1 takes type 4, slot 2 takes types 5 and 6.
                                    for (short slot = 0; slot < GameMenu.itemCount; ++slot) {
                                        GameMenu.filterMatch = false;
                                        // Writes -1 into the next free entry before testing, so
                                        // the entry just past the matches reads -1 instead of
                                        // stale data. The growth step below keeps filteredCount
                                        // strictly below the array length, so this write stays in
                                        // bounds.
                                        GameMenu.filteredItems[GameMenu.filteredCount] = -1;
                                        if (GameMenu.items[slot][1] >> 8 > 0) {
                                            switch (GameMenu.selectedIndex) {
                                                case 0: {
                                                    if ((GameScreen.expressionTable[GameMenu.items[slot][1] & 0xFF][0] & 0xFF) == 0x3 || (GameScreen.expressionTable[GameMenu.items[slot][1] & 0xFF][0] & 0xFF) == GameMenu.charIndex) {
                                                        GameMenu.filterMatch = true;
                                                    }
                                                    break;
                                                }
                                                case 1: {
                                                    if ((GameScreen.expressionTable[GameMenu.items[slot][1] & 0xFF][0] & 0xFF) == 0x4) {
                                                        GameMenu.filterMatch = true;
                                                    }
                                                    break;
                                                }
                                                case 2: {
                                                    if ((GameScreen.expressionTable[GameMenu.items[slot][1] & 0xFF][0] & 0xFF) == 0x5 || (GameScreen.expressionTable[GameMenu.items[slot][1] & 0xFF][0] & 0xFF) == 0x6) {
                                                        GameMenu.filterMatch = true;
                                                    }
                                                    break;
                                                }
                                            }
                                            if (GameMenu.filterMatch) {
                                                GameMenu.filteredItems[GameMenu.filteredCount++] = slot;
                                                // Grow as soon as the array is full, so
                                                // filteredItems[filteredCount] is always writable;
                                                // the fifth match turns a five-entry array into a
                                                // ten-entry one.
                                                if (GameMenu.filteredCount == GameMenu.filteredItems.length) {
                                                    final short[] enlarged = new short[GameMenu.filteredItems.length + 5];
                                                    System.arraycopy(GameMenu.filteredItems, 0, enlarged, 0, GameMenu.filteredCount);
                                                    GameMenu.filteredItems = null;
                                                    GameMenu.filteredItems = enlarged;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Keep the slot before selectedIndex is reused as the cursor of
                                // the candidate strip.
                                GameMenu.savedSelection = GameMenu.selectedIndex;
                                GameMenu.scrollOffset = 0;
                                GameMenu.selectedIndex = 0;
                                // Preview the first candidate at once. With no candidates the
                                // deltas are all zero, so the screen shows no changes.
                                if (GameMenu.scrollOffset + GameMenu.selectedIndex < GameMenu.filteredCount && GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex] != -1) {
                                    GameMenu.itemId = (GameMenu.items[GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex]][1] & 0xFF);
                                    GameMenu.itemType = GameScreen.expressionTable[GameMenu.itemId][0];
                                    int equippedId;
                                    short equippedType;
                                    // An equipSlots entry whose [0] is -1 is an empty slot; then
                                    // only the candidate's bonuses count toward the preview.
                                    if (GameScreen.heroes[GameMenu.charIndex].equipSlots[GameMenu.savedSelection][0] != -1) {
                                        equippedId = GameScreen.heroes[GameMenu.charIndex].equipSlots[GameMenu.savedSelection][1] & 0xFF;
                                        equippedType = GameScreen.expressionTable[equippedId][0];
                                    }
                                    else {
                                        equippedId = -1;
                                        equippedType = -1;
                                    }
                                    updateStatDeltas(equippedId, equippedType, GameMenu.itemId, GameMenu.itemType, GameMenu.savedSelection, GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex]);
                                }
                                else {
                                    updateStatDeltas(-1, -1, -1, -1, 0, 0);
                                }
                                GameMenu.subState = 2;
                                break;
                            }
                            case -4: {
                                // Slot cursor wraps among the three slots: key -4 goes 2 to 0 and
                                // key -3 goes 0 to 2.
                                GameMenu.selectedIndex = ((++GameMenu.selectedIndex > 2) ? 0 : GameMenu.selectedIndex);
                                break;
                            }
                            case -3: {
                                GameMenu.selectedIndex = ((--GameMenu.selectedIndex < 0) ? 2 : GameMenu.selectedIndex);
                                break;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (key) {
                            // Back to slot choice, with the slot cursor restored and the arrows
                            // still frozen.
                            case -7: {
                                GameMenu.arrowFrame = 7;
                                GameMenu.selectedIndex = GameMenu.savedSelection;
                                GameMenu.subState = 1;
                                break;
                            }
                            case -6:
                            case -5: {
                                // The action popup opens only on a real candidate; on an empty
                                // strip the key does nothing.
                                if (GameMenu.scrollOffset + GameMenu.selectedIndex < GameMenu.filteredCount && GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex] != -1) {
                                    GameMenu.actionIndex = 0;
                                    GameMenu.subState = 5;
                                }
                                break;
                            }
                            case -4:
                            case -3: {
                                // Seven candidates are visible; the cursor moves first, and the
                                // strip scrolls only when it is at an edge. Scrolling right stops
                                // at filteredCount - 7, so with 10 candidates scrollOffset can
                                // reach 3 and rows 3 to 9 are shown.
                                if (key == -3) {
                                    if (GameMenu.selectedIndex > 0) {
                                        --GameMenu.selectedIndex;
                                    }
                                    else if (GameMenu.scrollOffset > 0) {
                                        GameMenu.scrollOffset--;
                                    }
                                }
                                else if (GameMenu.selectedIndex < 6) {
                                    ++GameMenu.selectedIndex;
                                }
                                else if (GameMenu.scrollOffset < GameMenu.filteredCount - 7) {
                                    GameMenu.scrollOffset++;
                                }
                                // Rebuild the preview for the candidate now under the cursor, or
                                // zero it when the cursor sits on an empty cell.
                                if (GameMenu.scrollOffset + GameMenu.selectedIndex < GameMenu.filteredCount && GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex] != -1) {
                                    GameMenu.itemId = (GameMenu.items[GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex]][1] & 0xFF);
                                    GameMenu.itemType = GameScreen.expressionTable[GameMenu.itemId][0];
                                    int equippedId;
                                    short equippedType;
                                    if (GameScreen.heroes[GameMenu.charIndex].equipSlots[GameMenu.savedSelection][0] != -1) {
                                        equippedId = GameScreen.heroes[GameMenu.charIndex].equipSlots[GameMenu.savedSelection][1] & 0xFF;
                                        equippedType = GameScreen.expressionTable[equippedId][0];
                                    }
                                    else {
                                        equippedId = -1;
                                        equippedType = -1;
                                    }
                                    updateStatDeltas(equippedId, equippedType, GameMenu.itemId, GameMenu.itemType, GameMenu.savedSelection, GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex]);
                                    break;
                                }
                                updateStatDeltas(-1, -1, -1, -1, 0, 0);
                                break;
                            }
                        }
                        return;
                    }
                    case 3: {
                        // The description view closes only on key -7; other keys are ignored.
                        if (key == -7) {
                            GameMenu.subState = 2;
                        }
                        return;
                    }
                    case 5: {
                        switch (key) {
                            case -7: {
                                GameMenu.subState = 2;
                                break;
                            }
                            case -5: {
                                // Entry 0 equips the candidate, entry 1 builds its description and
                                // opens the text view, entry 2 closes the popup.
                                switch (GameMenu.actionIndex) {
                                    case 0: {
                                        // Equipping needs the hero's level to be at least
                                        // expressionTable[id][5]. Either way showMessage is set,
                                        // so the result stays up until the next key.
                                        if (GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex] != -1 && GameScreen.heroes[GameMenu.charIndex].level >= GameScreen.expressionTable[GameMenu.items[GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex]][1] & 0xFF][5]) {
                                            GameMenu.textBuffer.append(GameScreen.expressionNames[GameMenu.itemId][0]);
                                            GameMenu.textBuffer.append("\u5df2\u88c5\u5907");
                                            GameMenu.message = GameMenu.textBuffer.toString();
                                            GameMenu.textBuffer.delete(0, GameMenu.textBuffer.length());
                                            // equip gets the item id, its bag row index and the
                                            // row itself. Afterwards the menu returns to slot
                                            // choice with the slot cursor restored and the arrows
                                            // frozen.
                                            GameScreen.heroes[GameMenu.charIndex].equip(GameMenu.itemId, GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex], GameMenu.items[GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex]]);
                                            GameMenu.selectedIndex = GameMenu.savedSelection;
                                            GameMenu.subState = 1;
                                            GameMenu.arrowFrame = 7;
                                        }
                                        else {
                                            GameMenu.message = "\u7b49\u7ea7\u4e0d\u8db3\u65e0\u6cd5\u88c5\u5907";
                                        }
                                        GameMenu.showMessage = true;
                                        break;
                                    }
                                    case 1: {
                                        GameMenu.lines.removeAllElements();
                                        MathUtil.wrapText(GameMenu.lines, GameScreen.expressionNames[GameMenu.itemId][1], 160, 0);
                                        GameMenu.lines.removeAllElements();
                                        // Builds the text view as the name, the description, then
                                        // one bracketed bonus for each nonzero packed byte, the
                                        // same layout as the bag's info view.
                                        if (GameMenu.scrollOffset + GameMenu.selectedIndex < GameMenu.filteredCount) {
                                            MathUtil.wrapText(GameMenu.lines, GameScreen.expressionNames[GameMenu.itemId][0], 160, 0);
                                            MathUtil.wrapText(GameMenu.lines, GameScreen.expressionNames[GameMenu.itemId][1], 160, 0);
                                            final short bagRow = GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex];
                                            // Bonuses are listed only when the row's quality byte
                                            // (the low byte of [0]) is nonzero.
                                            if ((GameMenu.items[bagRow][0] & 0xFF) != 0x0) {
                                                // A [2] value of 0x0502 gives two brackets, one with
                                                // 5 from the high byte and one with 2 from the low
                                                // byte; [3] is split the same way.
                                                if (GameMenu.items[bagRow][2] >> 8 != 0) {
                                                    GameMenu.textBuffer.append("(");
                                                    GameMenu.textBuffer.append("\u653b\u51fb+");
                                                    GameMenu.textBuffer.append(GameMenu.items[bagRow][2] >> 8);
                                                    GameMenu.textBuffer.append(")");
                                                }
                                                if ((GameMenu.items[bagRow][2] & 0xFF) != 0x0) {
                                                    GameMenu.textBuffer.append("(");
                                                    GameMenu.textBuffer.append("\u9632\u5fa1+");
                                                    GameMenu.textBuffer.append(GameMenu.items[bagRow][2] & 0xFF);
                                                    GameMenu.textBuffer.append(")");
                                                }
                                                if (GameMenu.items[bagRow][3] >> 8 != 0) {
                                                    GameMenu.textBuffer.append("(");
                                                    GameMenu.textBuffer.append("\u66b4\u51fb+");
                                                    GameMenu.textBuffer.append(GameMenu.items[bagRow][3] >> 8);
                                                    GameMenu.textBuffer.append(")");
                                                }
                                                if ((GameMenu.items[bagRow][3] & 0xFF) != 0x0) {
                                                    GameMenu.textBuffer.append("(");
                                                    GameMenu.textBuffer.append("\u56de\u907f+");
                                                    GameMenu.textBuffer.append(GameMenu.items[bagRow][3] & 0xFF);
                                                    GameMenu.textBuffer.append(")");
                                                }
                                            }
                                            MathUtil.wrapText(GameMenu.lines, GameMenu.textBuffer.toString(), 160, 0);
                                            GameMenu.textBuffer.delete(0, GameMenu.textBuffer.length());
                                        }
                                        // subState 3 shows lines until key -7 returns to the
                                        // strip.
                                        GameMenu.subState = 3;
                                        break;
                                    }
                                    case 2: {
                                        GameMenu.subState = 2;
                                        break;
                                    }
                                }
                                break;
                            }
                            case -2: {
                                // Popup rows wrap both ways: key -2 moves to the next row, key -1
                                // to the previous one, and paint draws higher indices lower down.
                                GameMenu.actionIndex = ((++GameMenu.actionIndex > 2) ? 0 : GameMenu.actionIndex);
                                break;
                            }
                            case -1: {
                                GameMenu.actionIndex = ((--GameMenu.actionIndex < 0) ? 2 : GameMenu.actionIndex);
                                break;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            case 1: {
                switch (GameMenu.subState) {
                    case 0: {
                        switch (key) {
                            case -7:
                            case -1: {
                                // Back to the root list with its cursor on entry 1, the entry that
                                // opens the bag.
                                GameMenu.selectedIndex = 1;
                                GameMenu.subState = 1;
                                GameMenu.page = 5;
                                return;
                            }
                            case -4: {
                                GameMenu.charIndex = GameScreen.heroes[GameMenu.charIndex].nextId;
                                if (GameMenu.charIndex == -1) {
                                    GameMenu.charIndex = 0;
                                }
                                return;
                            }
                            case -3: {
                                GameMenu.charIndex = GameScreen.heroes[GameMenu.charIndex].prevId;
                                if (GameMenu.charIndex == -1) {
                                    GameMenu.charIndex = 0;
                                }
                                return;
                            }
                            case -2: {
                                GameMenu.arrowFrame = 7;
                                GameMenu.selectedIndex = 0;
                                GameMenu.scrollOffset = 0;
                                // Enter the grid on its first cell, filling lines with the first
                                // item's name and description when the bag holds anything.
                                if (GameMenu.itemCount > 0) {
                                    GameMenu.lines.removeAllElements();
                                    MathUtil.wrapText(GameMenu.lines, GameScreen.expressionNames[GameMenu.items[0][1] & 0xFF][0], 160, 0);
                                    MathUtil.wrapText(GameMenu.lines, GameScreen.expressionNames[GameMenu.items[0][1] & 0xFF][1], 160, 0);
                                }
                                GameMenu.subState = 1;
                                return;
                            }
                        }
                        return;
                    }
                    case 1: {
                        switch (key) {
                            case -7: {
                                GameMenu.arrowFrame = 0;
                                GameMenu.selectedIndex = 1;
                                GameMenu.subState = 0;
                                return;
                            }
                            case -5: {
                                // The absolute item is scrollOffset * 7 + selectedIndex; scrolled
                                // down one row with the cursor on cell 9, that is item 16. Cells
                                // past itemCount ignore the key.
                                if (GameMenu.scrollOffset * 7 + GameMenu.selectedIndex < GameMenu.itemCount) {
                                    GameMenu.actionIndex = 0;
                                    GameMenu.itemId = (GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][1] & 0xFF);
                                    GameMenu.itemType = GameScreen.expressionTable[GameMenu.itemId][0];
                                    GameMenu.subState = 2;
                                }
                                return;
                            }
                            case -4:
                            case -3:
                            case -2:
                            case -1: {
                                if (key == -3) {
                                    // Key -3 stops at cell 0 without wrapping.
                                    GameMenu.selectedIndex = ((--GameMenu.selectedIndex < 0) ? 0 : GameMenu.selectedIndex);
                                    return;
                                }
                                if (key == -4) {
                                    // Left and right clamp to the 35 visible cells without
                                    // wrapping. Up and down move a whole row, and at the top or
                                    // bottom edge they scroll instead, up to bagRowCount - 5.
                                    GameMenu.selectedIndex = ((++GameMenu.selectedIndex > 34) ? 34 : GameMenu.selectedIndex);
                                    return;
                                }
                                if (key == -1) {
                                    // From any row below the top one, key -1 moves up a whole row,
                                    // so cell 10 goes to cell 3; on the top row it scrolls up
                                    // instead, stopping at offset 0.
                                    if (GameMenu.selectedIndex > 6) {
                                        GameMenu.selectedIndex -= 7;
                                        return;
                                    }
                                    if (GameMenu.scrollOffset > 0) {
                                        GameMenu.scrollOffset--;
                                    }
                                    return;
                                }
                                if (key == -2) {
                                    // Cells 28 to 34 form the bottom visible row, and from there
                                    // key -2 scrolls; with 8 rows of items the offset can go from
                                    // 0 to 3.
                                    if (GameMenu.selectedIndex < 28) {
                                        GameMenu.selectedIndex += 7;
                                        return;
                                    }
                                    if (GameMenu.scrollOffset < GameMenu.bagRowCount - 5) {
                                        GameMenu.scrollOffset++;
                                    }
                                }
                                return;
                            }
                        }
                        return;
                    }
                    case 2: {
                        switch (key) {
                            case -7: {
                                GameMenu.subState = 1;
                                return;
                            }
                            case -5: {
                                GameMenu.message = "";
                                switch (GameMenu.actionIndex) {
                                    case 0: {
                                        // Action 0 first refuses items whose type byte is 0 to 2
                                        // but differs from the hero's id, and items of type 7,
                                        // with resultCode 1. Otherwise the level test decides, and
                                        // equip's return code picks the text that follows the item
                                        // name.
                                        if ((GameMenu.itemType & 0xFF) >= 0 && (GameMenu.itemType & 0xFF) <= 2 && (GameMenu.itemType & 0xFF) != GameScreen.heroes[GameMenu.charIndex].id) {
                                            GameMenu.textBuffer.append(GameScreen.heroNames[GameMenu.itemType & 0xFF]);
                                            GameMenu.textBuffer.append("\u4e13\u5c5e\u7269\u54c1");
                                            GameMenu.message = GameMenu.textBuffer.toString();
                                            GameMenu.textBuffer.delete(0, GameMenu.textBuffer.length());
                                            GameMenu.resultCode = 1;
                                        }
                                        else if ((GameMenu.itemType & 0xFF) == 0x7) {
                                            GameMenu.message = "\u5408\u6210\u6750\u6599\u4e0d\u80fd\u4f7f\u7528";
                                            GameMenu.resultCode = 1;
                                        }
                                        else if (GameScreen.heroes[GameMenu.charIndex].level >= GameScreen.expressionTable[GameMenu.itemId][5]) {
                                            GameMenu.textBuffer.append(GameScreen.expressionNames[GameMenu.itemId][0]);
                                            // equip gets the absolute bag index and that row. For
                                            // return codes 3 and 4, lines is refilled from
                                            // whatever row now sits under the cursor, if any, so
                                            // the info text matches the current bag.
                                            GameMenu.resultCode = GameScreen.heroes[GameMenu.charIndex].equip(GameMenu.itemId, GameMenu.scrollOffset * 7 + GameMenu.selectedIndex, GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex]);
                                            if (GameMenu.resultCode == 3) {
                                                GameMenu.textBuffer.append("\u88c5\u5907\u6210\u529f");
                                            }
                                            else if (GameMenu.resultCode == 4) {
                                                GameMenu.textBuffer.append("\u4f7f\u7528\u6210\u529f");
                                            }
                                            else if (GameMenu.resultCode == 5) {
                                                GameMenu.textBuffer.append("\u65e0\u6cd5\u4f7f\u7528");
                                            }
                                            if (GameMenu.resultCode == 3 || GameMenu.resultCode == 4) {
                                                GameMenu.lines.removeAllElements();
                                                if (GameMenu.scrollOffset * 7 + GameMenu.selectedIndex < GameMenu.itemCount) {
                                                    final int cellItemId = GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][1] & 0xFF;
                                                    MathUtil.wrapText(GameMenu.lines, GameScreen.expressionNames[cellItemId][0], 160, 0);
                                                    MathUtil.wrapText(GameMenu.lines, GameScreen.expressionNames[cellItemId][1], 160, 0);
                                                }
                                            }
                                            GameMenu.message = GameMenu.textBuffer.toString();
                                            GameMenu.textBuffer.delete(0, GameMenu.textBuffer.length());
                                        }
                                        else {
                                            GameMenu.message = "\u7b49\u7ea7\u4e0d\u8db3\u65e0\u6cd5\u88c5\u5907";
                                            GameMenu.resultCode = -1;
                                        }
                                        // subState 3 shows message until the next key, which
                                        // returns to the grid.
                                        GameMenu.filterMatch = true;
                                        GameMenu.subState = 3;
                                        return;
                                    }
                                    case 1: {
                                        // Action 1 credits expressionTable[id][1] shifted right
                                        // once, so a value of 75 yields 37 gold, then takes one
                                        // unit off this cell. When that unit was the last one,
                                        // later rows shift into the cursor cell.
                                        GameMenu.textBuffer.append("\u83b7\u5f97\u91d1\u94b1:");
                                        GameMenu.textBuffer.append(GameScreen.expressionTable[GameMenu.itemId][1] >> 1);
                                        GameMenu.message = GameMenu.textBuffer.toString();
                                        GameMenu.textBuffer.delete(0, GameMenu.textBuffer.length());
                                        GameMenu.gold += GameScreen.expressionTable[GameMenu.itemId][1] >> 1;
                                        GameMenu.resultCode = 5;
                                        removeItem(GameMenu.scrollOffset * 7 + GameMenu.selectedIndex);
                                        GameMenu.subState = 3;
                                        return;
                                    }
                                    case 2: {
                                        // Action 2 builds the info view: name, description and one
                                        // bracket per nonzero bonus byte when the quality byte is
                                        // nonzero, then shows it as subState 4.
                                        GameMenu.lines.removeAllElements();
                                        if (GameMenu.scrollOffset * 7 + GameMenu.selectedIndex < GameMenu.itemCount) {
                                            final int cellItemId = GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][1] & 0xFF;
                                            MathUtil.wrapText(GameMenu.lines, GameScreen.expressionNames[cellItemId][0], 160, 0);
                                            MathUtil.wrapText(GameMenu.lines, GameScreen.expressionNames[cellItemId][1], 160, 0);
                                            if ((GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][0] & 0xFF) != 0x0) {
                                                if (GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][2] >> 8 != 0) {
                                                    GameMenu.textBuffer.append("(");
                                                    GameMenu.textBuffer.append("\u653b\u51fb+");
                                                    GameMenu.textBuffer.append(GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][2] >> 8);
                                                    GameMenu.textBuffer.append(")");
                                                }
                                                if ((GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][2] & 0xFF) != 0x0) {
                                                    GameMenu.textBuffer.append("(");
                                                    GameMenu.textBuffer.append("\u9632\u5fa1+");
                                                    GameMenu.textBuffer.append(GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][2] & 0xFF);
                                                    GameMenu.textBuffer.append(")");
                                                }
                                                if (GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][3] >> 8 != 0) {
                                                    GameMenu.textBuffer.append("(");
                                                    GameMenu.textBuffer.append("\u66b4\u51fb+");
                                                    GameMenu.textBuffer.append(GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][3] >> 8);
                                                    GameMenu.textBuffer.append(")");
                                                }
                                                if ((GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][3] & 0xFF) != 0x0) {
                                                    GameMenu.textBuffer.append("(");
                                                    GameMenu.textBuffer.append("\u56de\u907f+");
                                                    GameMenu.textBuffer.append(GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][3] & 0xFF);
                                                    GameMenu.textBuffer.append(")");
                                                }
                                            }
                                            MathUtil.wrapText(GameMenu.lines, GameMenu.textBuffer.toString(), 160, 0);
                                            GameMenu.textBuffer.delete(0, GameMenu.textBuffer.length());
                                        }
                                        GameMenu.subState = 4;
                                        return;
                                    }
                                }
                                return;
                            }
                            case -2: {
                                GameMenu.actionIndex = ((++GameMenu.actionIndex > 2) ? 0 : GameMenu.actionIndex);
                                return;
                            }
                            case -1: {
                                GameMenu.actionIndex = ((--GameMenu.actionIndex < 0) ? 2 : GameMenu.actionIndex);
                                return;
                            }
                        }
                        return;
                    }
                    case 3: {
                        // Any key closes the result message and returns to the grid.
                        GameMenu.subState = 1;
                        return;
                    }
                    case 4: {
                        // Any key closes the info view and returns to the action popup.
                        GameMenu.subState = 2;
                        return;
                    }
                }
                return;
            }
            case 2: {
                switch (GameMenu.subState) {
                    case 0: {
                        switch (key) {
                            case -7:
                            case -1: {
                                // Back to the root list with its cursor on entry 2, the entry that
                                // opens the skill page.
                                GameMenu.selectedIndex = 2;
                                GameMenu.subState = 0;
                                GameMenu.page = 5;
                                break;
                            }
                            case -4: {
                                GameMenu.charIndex = GameScreen.heroes[GameMenu.charIndex].nextId;
                                if (GameMenu.charIndex == -1) {
                                    GameMenu.charIndex = 0;
                                }
                                break;
                            }
                            case -3: {
                                GameMenu.charIndex = GameScreen.heroes[GameMenu.charIndex].prevId;
                                if (GameMenu.charIndex == -1) {
                                    GameMenu.charIndex = 0;
                                }
                                break;
                            }
                            case -2: {
                                GameMenu.arrowFrame = 7;
                                GameMenu.selectedIndex = 0;
                                GameMenu.scrollOffset = 0;
                                // This assumes the hero has at least one skill in skillIds[0]. It
                                // has no -1 check, unlike the move-down path.
                                final byte skill = GameScreen.heroes[GameMenu.charIndex].skillIds[GameMenu.selectedIndex + GameMenu.scrollOffset];
                                // The description is skillNames[getSkillId + getSkillLevel], an
                                // entry offset from the name entry that paint draws using
                                // getSkillId alone.
                                final int textIndex = GameScreen.heroes[GameMenu.charIndex].getSkillId(skill) + GameScreen.heroes[GameMenu.charIndex].getSkillLevel(skill);
                                GameMenu.lines.removeAllElements();
                                MathUtil.wrapText(GameMenu.lines, GameScreen.skillNames[textIndex], 160, 0);
                                GameMenu.subState = 1;
                                break;
                            }
                        }
                        return;
                    }
                    case 1: {
                        switch (key) {
                            case -7: {
                                GameMenu.arrowFrame = 0;
                                GameMenu.selectedIndex = 0;
                                GameMenu.subState = 0;
                                break;
                            }
                            case -2: {
                                // skillIds[7] packs the number of skills into its two nibbles
                                final byte packed = GameScreen.heroes[GameMenu.charIndex].skillIds[7];
                                // A packed value of 0x23 gives 2 + 3 = 5 skills.
                                final int skillCount = (packed >> 4) + (packed & 0xF);
                                GameMenu.selectedIndex++;
                                // Four rows are visible. Past the fourth the list scrolls until
                                // the last skill is on the bottom row: with 6 skills the offset
                                // stops at 2, showing skills 2 to 5. Above that the cursor cannot
                                // pass the last skill, so with 2 skills it stays on row 1.
                                if (GameMenu.selectedIndex > 3) {
                                    GameMenu.selectedIndex = 3;
                                    if (GameMenu.scrollOffset + GameMenu.selectedIndex >= skillCount - 1) {
                                        return;
                                    }
                                    GameMenu.scrollOffset++;
                                }
                                else {
                                    GameMenu.selectedIndex = ((GameMenu.selectedIndex < skillCount) ? GameMenu.selectedIndex : (--GameMenu.selectedIndex));
                                }
                                final byte skill = GameScreen.heroes[GameMenu.charIndex].skillIds[GameMenu.selectedIndex + GameMenu.scrollOffset];
                                // A -1 entry is an empty skill; the previous description is then
                                // kept.
                                if (skill != -1) {
                                    final int textIndex = GameScreen.heroes[GameMenu.charIndex].getSkillId(skill) + GameScreen.heroes[GameMenu.charIndex].getSkillLevel(skill);
                                    GameMenu.lines.removeAllElements();
                                    MathUtil.wrapText(GameMenu.lines, GameScreen.skillNames[textIndex], 160, 0);
                                }
                                break;
                            }
                            case -1: {
                                // Above row 0 the list scrolls up if it can; with nothing left to
                                // scroll it returns to the hero step with the arrows running
                                // again. The description is refreshed for the row now selected.
                                GameMenu.selectedIndex--;
                                if (GameMenu.selectedIndex < 0) {
                                    if (GameMenu.scrollOffset > 0) {
                                        GameMenu.selectedIndex = 0;
                                        GameMenu.scrollOffset--;
                                    }
                                    else {
                                        GameMenu.arrowFrame = 0;
                                        GameMenu.selectedIndex = 0;
                                        GameMenu.subState = 0;
                                    }
                                }
                                final byte skill = GameScreen.heroes[GameMenu.charIndex].skillIds[GameMenu.selectedIndex + GameMenu.scrollOffset];
                                final int textIndex = GameScreen.heroes[GameMenu.charIndex].getSkillId(skill) + GameScreen.heroes[GameMenu.charIndex].getSkillLevel(skill);
                                GameMenu.lines.removeAllElements();
                                MathUtil.wrapText(GameMenu.lines, GameScreen.skillNames[textIndex], 160, 0);
                                break;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            case 3: {
                // noTaskShown -1 marks an empty task list. The next key returns straight to the
                // root menu.
                if (GameMenu.noTaskShown == -1) {
                    GameMenu.noTaskShown = 0;
                    GameMenu.selectedIndex = 3;
                    GameMenu.subState = 0;
                    GameMenu.page = 5;
                    return;
                }
                switch (key) {
                    case -7: {
                        GameMenu.selectedIndex = 3;
                        GameMenu.subState = 0;
                        GameMenu.page = 5;
                        return;
                    }
                    case -2: {
                        // Same four-row scrolling as the skill list: with 6 tasks scrollOffset
                        // stops at 2, and with fewer than four tasks the cursor stops on the last
                        // one.
                        if (++GameMenu.selectedIndex > 3) {
                            GameMenu.selectedIndex = 3;
                            if (GameMenu.scrollOffset + GameMenu.selectedIndex >= GameMenu.taskCount - 1) {
                                return;
                            }
                            GameMenu.scrollOffset++;
                        }
                        else {
                            GameMenu.selectedIndex = ((GameMenu.selectedIndex < GameMenu.taskCount) ? GameMenu.selectedIndex : (--GameMenu.selectedIndex));
                        }
                        // Restart the description scroll, including its pause at the top, whenever
                        // the selection changes.
                        GameMenu.scrollY = -10;
                        final byte task = GameMenu.taskList[GameMenu.selectedIndex + GameMenu.scrollOffset];
                        GameMenu.lines.removeAllElements();
                        // Task 3 uses entry 7 of missionList here, while paint draws entry 6 as
                        // its title.
                        MathUtil.wrapText(GameMenu.lines, GameScreen.missionList[(task << 1) + 1], 160, 0);
                        return;
                    }
                    case -1: {
                        // Moving above row 0 scrolls up while scrollOffset is positive; otherwise
                        // the cursor stays on row 0.
                        if (--GameMenu.selectedIndex < 0) {
                            if (GameMenu.scrollOffset > 0) {
                                GameMenu.selectedIndex = 0;
                                GameMenu.scrollOffset--;
                            }
                            else {
                                GameMenu.arrowFrame = 0;
                                GameMenu.selectedIndex = 0;
                                GameMenu.subState = 0;
                            }
                        }
                        GameMenu.scrollY = -10;
                        final byte task = GameMenu.taskList[GameMenu.selectedIndex + GameMenu.scrollOffset];
                        GameMenu.lines.removeAllElements();
                        MathUtil.wrapText(GameMenu.lines, GameScreen.missionList[(task << 1) + 1], 160, 0);
                        return;
                    }
                }
                return;
            }
            case 4: {
                switch (GameMenu.subState) {
                    case 0:
                    case 1: {
                        // subState 0 lists the slots for saving and 1 for loading; confirmMode
                        // switches between browsing and a yes/no prompt drawn over the same list.
                        switch (GameMenu.confirmMode) {
                            case 0: {
                                switch (key) {
                                    case -7: {
                                        GameMenu.selectedIndex = 0;
                                        GameMenu.subState = 5;
                                        break;
                                    }
                                    case -5: {
                                        if (GameMenu.subState == 0) {
                                            // A slot whose title equals the literal that paint
                                            // draws for an unset title is written at once; any
                                            // other slot asks first through confirmMode 1. In load
                                            // mode such a slot cannot be chosen.
                                            if (GameState.saveSlots[GameMenu.selectedIndex][0].equals("\u65e0\u8bb0\u5f55")) {
                                                saveRecord(GameMenu.selectedIndex);
                                                break;
                                            }
                                            GameMenu.confirmMode = 1;
                                        }
                                        else {
                                            if (GameState.saveSlots[GameMenu.selectedIndex][0].equals("\u65e0\u8bb0\u5f55")) {
                                                break;
                                            }
                                            GameMenu.confirmMode = 2;
                                        }
                                        break;
                                    }
                                    case -2: {
                                        // The slot cursor wraps among the three slots.
                                        GameMenu.selectedIndex = ((++GameMenu.selectedIndex > 2) ? 0 : GameMenu.selectedIndex);
                                        break;
                                    }
                                    case -1: {
                                        GameMenu.selectedIndex = ((--GameMenu.selectedIndex < 0) ? 2 : GameMenu.selectedIndex);
                                        break;
                                    }
                                }
                                return;
                            }
                            // Keys -7, -6 and -5 end the prompt, and -5 or -6 first write the
                            // record; any other key keeps the prompt open.
                            case 1: {
                                switch (key) {
                                    case -7: {
                                        break;
                                    }
                                    case -6:
                                    case -5: {
                                        saveRecord(GameMenu.selectedIndex);
                                        break;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                                GameMenu.confirmMode = 0;
                                return;
                            }
                            // Confirming hands over to enterRecordView; only key -7 returns to
                            // browsing.
                            case 2: {
                                switch (key) {
                                    case -7: {
                                        GameMenu.confirmMode = 0;
                                        break;
                                    }
                                    case -6:
                                    case -5: {
                                        enterRecordView(GameMenu.selectedIndex);
                                        break;
                                    }
                                }
                                return;
                            }
                        }
                        return;
                    }
                    case 3: {
                        switch (key) {
                            case -7: {
                                GameMenu.subState = 5;
                                break;
                            }
                            case -4: {
                                // Key -4 turns forward and key -3 back, clamped to
                                // 1..helpPageCount without wrapping.
                                GameMenu.helpPage = ((++GameMenu.helpPage > GameMenu.helpPageCount) ? GameMenu.helpPageCount : GameMenu.helpPage);
                                break;
                            }
                            case -3: {
                                GameMenu.helpPage = ((--GameMenu.helpPage < 1) ? 1 : GameMenu.helpPage);
                                break;
                            }
                        }
                        return;
                    }
                    case 5: {
                        switch (key) {
                            case -7: {
                                GameMenu.selectedIndex = 4;
                                GameMenu.subState = 0;
                                GameMenu.page = 5;
                                return;
                            }
                            case -5: {
                                switch (GameMenu.selectedIndex) {
                                    case 0:
                                    case 1: {
                                        GameMenu.confirmMode = 0;
                                        // Entries 0 and 1 open the slot list in save or load mode
                                        // by copying the entry index into subState, with the slot
                                        // cursor back on 0.
                                        GameMenu.subState = GameMenu.selectedIndex;
                                        GameMenu.selectedIndex = 0;
                                        return;
                                    }
                                    case 2: {
                                        // Flips the sound flag and starts or stops
                                        // GameState.soundPlayer to match; paint shows the state
                                        // with frame 0 or 1 of image 13.
                                        GameState.soundOn = !GameState.soundOn;
                                        if (GameState.soundOn) {
                                            GameState.soundPlayer.prepare(0, -1);
                                            GameState.soundPlayer.play();
                                            return;
                                        }
                                        GameState.soundPlayer.stop();
                                        return;
                                    }
                                    case 3: {
                                        GameMenu.lines.removeAllElements();
                                        // Every help string is wrapped into lines before the page
                                        // count is computed.
                                        for (int line = 0; line < MenuScreen.helpText.length; ++line) {
                                            MathUtil.wrapText(GameMenu.lines, MenuScreen.helpText[line], 160, 0);
                                        }
                                        GameMenu.helpPage = 1;
                                        // Help shows 8 lines per page, so 16 lines give 2 pages.
                                        GameMenu.helpPageCount = (GameMenu.lines.size() + 7) >> 3;
                                        GameMenu.subState = 3;
                                        return;
                                    }
                                    case 4: {
                                        GameMIDlet.instance.exitGame();
                                        break;
                                    }
                                }
                                return;
                            }
                            case -2: {
                                GameMenu.selectedIndex = ((++GameMenu.selectedIndex > 4) ? 0 : GameMenu.selectedIndex);
                                return;
                            }
                            case -1: {
                                GameMenu.selectedIndex = ((--GameMenu.selectedIndex < 0) ? 4 : GameMenu.selectedIndex);
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            case 5: {
                switch (key) {
                    case -7: {
                        // Key -7 leaves the menu through page 6 with subState 1; after the delay,
                        // update frees the images and sets GameScreen.phase to 0.
                        GameMenu.subState = 1;
                        GameMenu.page = 6;
                        return;
                    }
                    case -5: {
                        // Entries 0 to 4 open pages 0 to 4, and page 4 starts on its system list
                        // (subState 5).
                        switch (GameMenu.selectedIndex) {
                            case 0: {
                                GameMenu.subState = 0;
                                GameMenu.page = 0;
                                break;
                            }
                            case 1: {
                                GameMenu.subState = 0;
                                // bagRowCount is recomputed whenever the bag opens so scrolling
                                // limits match the current item count.
                                GameMenu.bagRowCount = ((GameMenu.itemCount % 7 == 0) ? (GameMenu.itemCount / 7) : (GameMenu.itemCount / 7 + 1));
                                GameMenu.page = 1;
                                break;
                            }
                            case 2: {
                                GameMenu.subState = 0;
                                GameMenu.page = 2;
                                break;
                            }
                            case 3: {
                                // The task page opens with the first task's description ready, or
                                // with noTaskShown set when there are no tasks so that the next
                                // key comes straight back here.
                                if (GameMenu.taskCount != 0) {
                                    final byte task = GameMenu.taskList[0];
                                    GameMenu.lines.removeAllElements();
                                    MathUtil.wrapText(GameMenu.lines, GameScreen.missionList[(task << 1) + 1], 160, 0);
                                }
                                else {
                                    GameMenu.lines.removeAllElements();
                                    GameMenu.noTaskShown = -1;
                                }
                                GameMenu.subState = 0;
                                GameMenu.scrollY = -10;
                                GameMenu.page = 3;
                                break;
                            }
                            case 4: {
                                GameMenu.subState = 5;
                                GameMenu.page = 4;
                                break;
                            }
                        }
                        // Runs for every entry, after the page-specific setup above, so each
                        // target page starts with cursor, scroll, hero and arrow state cleared,
                        // and no setup above can rely on keeping them.
                        GameMenu.arrowFrame = 0;
                        GameMenu.selectedIndex = 0;
                        GameMenu.scrollOffset = 0;
                        GameMenu.charIndex = 0;
                        return;
                    }
                    case -2: {
                        // Root cursor wraps among five entries both ways.
                        GameMenu.selectedIndex = ((++GameMenu.selectedIndex > 4) ? 0 : GameMenu.selectedIndex);
                        return;
                    }
                    case -1: {
                        GameMenu.selectedIndex = ((--GameMenu.selectedIndex < 0) ? 4 : GameMenu.selectedIndex);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * This fills statDeltas with the change that swapping equipped item equippedId (type
     * equippedType, slot equipSlot) for bag item candidateId (type candidateType, row bagRow)
     * would cause. Index order matches the rows paint lists: hp, mp, attackMax, attackMin, defense,
     * evasion, critical. Passing -1 for an id skips that side, and all -1 gives zero deltas.
     */
    private static void updateStatDeltas(final int equippedId, final int equippedType, final int candidateId, final int candidateType, final int equipSlot, final int bagRow) {
        // Zero first so the sums start clean and a call with all -1 arguments leaves all zeros.
        for (int i = 0; i < GameMenu.statDeltas.length; ++i) {
            GameMenu.statDeltas[i] = 0;
        }
        // Remove the currently equipped item's bonuses
        if (equippedId != -1) {
            final int type = equippedType & 0xFF;
            // Per type: 0 to 3 move entry [3] into index 2 and entry [2] into index 3; type 4
            // moves [2] into index 4; type 5 moves [2] into indices 2 and 3, [3] into 6 and [4]
            // into 5; type 6 moves [2], [3] and [4] into indices 0, 1 and 4. Other types change
            // nothing here.
            if (type <= 3) {
                GameMenu.statDeltas[2] -= GameScreen.expressionTable[equippedId][3];
                GameMenu.statDeltas[3] -= GameScreen.expressionTable[equippedId][2];
            }
            else if (type == 4) {
                GameMenu.statDeltas[4] -= GameScreen.expressionTable[equippedId][2];
            }
            else if (type == 5) {
                GameMenu.statDeltas[2] -= GameScreen.expressionTable[equippedId][2];
                GameMenu.statDeltas[3] -= GameScreen.expressionTable[equippedId][2];
                GameMenu.statDeltas[6] -= GameScreen.expressionTable[equippedId][3];
                GameMenu.statDeltas[5] -= GameScreen.expressionTable[equippedId][4];
            }
            else if (type == 6) {
                GameMenu.statDeltas[0] -= GameScreen.expressionTable[equippedId][2];
                GameMenu.statDeltas[1] -= GameScreen.expressionTable[equippedId][3];
                GameMenu.statDeltas[4] -= GameScreen.expressionTable[equippedId][4];
            }
            // The bonus bytes of the equipped item, stored in the hero's slot row, come off too;
            // its attack byte counts against both indices 2 and 3.
            GameMenu.statDeltas[2] -= GameScreen.heroes[GameMenu.charIndex].equipSlots[equipSlot][2] >> 8;
            GameMenu.statDeltas[3] -= GameScreen.heroes[GameMenu.charIndex].equipSlots[equipSlot][2] >> 8;
            GameMenu.statDeltas[4] -= GameScreen.heroes[GameMenu.charIndex].equipSlots[equipSlot][2] & 0xFF;
            GameMenu.statDeltas[5] -= GameScreen.heroes[GameMenu.charIndex].equipSlots[equipSlot][3] & 0xFF;
            GameMenu.statDeltas[6] -= GameScreen.heroes[GameMenu.charIndex].equipSlots[equipSlot][3] >> 8;
        }
        // Add the candidate item's bonuses
        if (candidateId != -1) {
            // Mirrors the removal with signs flipped, so the same item with the same bonus bytes
            // on both sides nets to zero. An empty slot and a type 4 candidate with a table value
            // of 8 and an items[row][2] of 0x0002 give statDeltas[4] = 8 + 2 = 10.
            final int type = candidateType & 0xFF;
            if (type <= 3) {
                GameMenu.statDeltas[2] += GameScreen.expressionTable[candidateId][3];
                GameMenu.statDeltas[3] += GameScreen.expressionTable[candidateId][2];
            }
            else if (type == 4) {
                GameMenu.statDeltas[4] += GameScreen.expressionTable[candidateId][2];
            }
            else if (type == 5) {
                GameMenu.statDeltas[2] += GameScreen.expressionTable[candidateId][2];
                GameMenu.statDeltas[3] += GameScreen.expressionTable[candidateId][2];
                GameMenu.statDeltas[6] += GameScreen.expressionTable[candidateId][3];
                GameMenu.statDeltas[5] += GameScreen.expressionTable[candidateId][4];
            }
            else if (type == 6) {
                GameMenu.statDeltas[0] += GameScreen.expressionTable[candidateId][2];
                GameMenu.statDeltas[1] += GameScreen.expressionTable[candidateId][3];
                GameMenu.statDeltas[4] += GameScreen.expressionTable[candidateId][4];
            }
            // bagRow must be a valid row in items. Callers pass the filtered row, or 0 when
            // candidateId is -1, in which case this block is skipped.
            GameMenu.statDeltas[2] += GameMenu.items[bagRow][2] >> 8;
            GameMenu.statDeltas[3] += GameMenu.items[bagRow][2] >> 8;
            GameMenu.statDeltas[4] += GameMenu.items[bagRow][2] & 0xFF;
            GameMenu.statDeltas[5] += GameMenu.items[bagRow][3] & 0xFF;
            GameMenu.statDeltas[6] += GameMenu.items[bagRow][3] >> 8;
        }
    }

    /**
     * Stores the chosen slot offset by two in GameState.saveSlot, so slot 0 becomes 2, then
     * switches the controller to scene 4. No menu state is cleared here.
     */
    private static void enterRecordView(final int slot) {
        GameState.saveSlot = slot + 2;
        GameMIDlet.controller.changeScene(4);
    }

    /**
     * This writes the current game to the given save slot and updates the title, date and time
     * strings of save slot selectedIndex. Callers pass selectedIndex as slot, so the two agree.
     */
    private static void saveRecord(final int slot) {
        // If a write below throws, the exception is printed, byteArray is still null, and
        // writeRecord runs with that value.
        byte[] byteArray = null;
        // The slot's title becomes the current scene title; the date and time strings follow.
        GameState.saveSlots[GameMenu.selectedIndex][0] = ScriptSystem.sceneTitle;
        final Calendar calendar = Calendar.getInstance();
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH counts from 0, hence
        // the + 1, and no zero padding is added, so single-digit months and days stay one digit.
        GameMenu.textBuffer.append(calendar.get(1));
        GameMenu.textBuffer.append("/");
        GameMenu.textBuffer.append(calendar.get(2) + 1);
        GameMenu.textBuffer.append("/");
        GameMenu.textBuffer.append(calendar.get(5));
        GameState.saveSlots[GameMenu.selectedIndex][1] = GameMenu.textBuffer.toString();
        GameMenu.textBuffer.delete(0, GameMenu.textBuffer.length());
        // Fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, also unpadded: a minute of 5 is
        // written as 5, not 05.
        GameMenu.textBuffer.append(calendar.get(11));
        GameMenu.textBuffer.append(":");
        GameMenu.textBuffer.append(calendar.get(12));
        GameMenu.textBuffer.append(":");
        GameMenu.textBuffer.append(calendar.get(13));
        GameState.saveSlots[GameMenu.selectedIndex][2] = GameMenu.textBuffer.toString();
        GameMenu.textBuffer.delete(0, GameMenu.textBuffer.length());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(out);
        try {
            // The field order here is the record layout, and the load side has to read it in
            // exactly this sequence: scene, hero position, stage, music, each hero, item count,
            // medicineRowCount, 4 shorts per item, gold, mission bytes with a length prefix, then the
            // task bytes.
            dataOutputStream.writeInt(GameState.sceneId);
            dataOutputStream.writeInt(ScreenHolder.getCenterCol());
            dataOutputStream.writeInt(ScreenHolder.getCenterRow());
            dataOutputStream.writeByte(GameScreen.weather);
            dataOutputStream.writeByte(ScriptSystem.musicId);
            // Each hero writes its own block, in the order of the heroes array, so loading has to
            // read them in the same order.
            for (int i = 0; i < GameScreen.heroes.length; ++i) {
                GameScreen.heroes[i].save(dataOutputStream);
            }
            // The counts come before the rows so the reader knows how many four-short rows follow;
            // only the first itemCount rows are written, not the empty spare rows.
            dataOutputStream.writeShort(GameMenu.itemCount);
            dataOutputStream.writeShort(GameMenu.medicineRowCount);
            for (int j = 0; j < GameMenu.itemCount; ++j) {
                for (int k = 0; k < 4; ++k) {
                    dataOutputStream.writeShort(GameMenu.items[j][k]);
                }
            }
            dataOutputStream.writeInt(GameMenu.gold);
            // Mission data is prefixed with its length as a short, then written one byte per
            // entry.
            dataOutputStream.writeShort(GameScreen.missionData.length);
            for (int l = 0; l < GameScreen.missionData.length; ++l) {
                dataOutputStream.writeByte(GameScreen.missionData[l]);
            }
            // The task count is one byte, followed by the ids in their sorted order.
            dataOutputStream.writeByte(GameMenu.taskCount);
            for (int task = 0; task < GameMenu.taskCount; ++task) {
                dataOutputStream.writeByte(GameMenu.taskList[task]);
            }
            // The bytes are taken before close; DataOutputStream writes straight into the
            // ByteArrayOutputStream without a buffer of its own, so every field is already in it.
            byteArray = out.toByteArray();
            dataOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        FileUtil.writeRecord(slot, byteArray);
    }

    /**
     * Draws the outer frame and then the current page from the shared state. It reads images by
     * fixed index and the current hero from GameScreen, and on page 3 it also advances scrollY, so
     * painting moves the task description along.
     */
    public static void paint(final Graphics graphics) {
        // The clip is reset to the 187 x 215 menu area again and again because later steps narrow
        // it, such as the per-cell clip of the bag grid.
        graphics.setClip(0, 0, 187, 215);
        graphics.setColor(0);
        graphics.fillRect(4, 3, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(5, 3, 178, 5);
        graphics.fillRect(5, 207, 178, 5);
        graphics.fillRect(5, 3, 5, 209);
        graphics.fillRect(177, 3, 5, 209);
        graphics.setColor(12433828);
        graphics.drawRect(6, 4, 173, 205);
        graphics.drawRect(7, 5, 171, 203);
        graphics.drawImage(GameMenu.images[0], 3, 0, 20);
        graphics.drawImage(GameMenu.images[1], 173, 0, 20);
        graphics.drawImage(GameMenu.images[2], 0, 201, 20);
        graphics.drawImage(GameMenu.images[3], 172, 204, 20);
        graphics.setFont(MathUtil.font);
        // Horizontal bounce offsets for the page arrows
        final byte[] arrowBounce = {0, 1, 3, 6, 3, 1, 0, 0};
        graphics.setClip(0, 0, 187, 215);
        switch (GameMenu.page) {
            case 0: {
                if (GameMenu.subState < 2) {
                    // arrowBounce pushes the left arrow left and the right arrow right by up to 6
                    // pixels; at arrowFrame 7 the offset is 0 and frames 2 and 3 are drawn instead
                    // of 0 and 1.
                    MathUtil.drawFrame(graphics, GameMenu.images[9], (GameMenu.arrowFrame == 7) ? 2 : 0, 16 - arrowBounce[GameMenu.arrowFrame], 21, 12, 13);
                    MathUtil.drawFrame(graphics, GameMenu.images[9], (GameMenu.arrowFrame == 7) ? 3 : 1, 55 + arrowBounce[GameMenu.arrowFrame], 21, 12, 13);
                    MathUtil.drawTile(graphics, GameMenu.images[14], GameMenu.charIndex, 82, 14, 37, 13);
                    MathUtil.drawTile(graphics, GameMenu.images[5], 1, 94, 33, 37, 13);
                    MathUtil.drawNumber(graphics, GameMenu.images[6], GameScreen.heroes[GameMenu.charIndex].level, 120, 37, 5, 7, true);
                    graphics.setClip(0, 0, 187, 215);
                    graphics.drawImage(GameMenu.images[10], 23, 35, 20);
                    GameScreen.heroes[GameMenu.charIndex].drawSequenceAt(graphics, 42, 40, 1);
                    graphics.setClip(0, 0, 187, 215);
                    // Three gauges, one per row 15 pixels apart: hit points, magic points and
                    // experience.
                    for (int i = 0; i < 3; ++i) {
                        MathUtil.drawTile(graphics, GameMenu.images[5], 2 + i, 17, 51 + i * 15, 37, 13);
                        graphics.setClip(0, 0, 187, 215);
                        graphics.setColor(2365196);
                        graphics.fillRect(59, 54 + i * 15, 86, 8);
                        graphics.setColor(12433828);
                        graphics.drawRect(59, 54 + i * 15, 86, 8);
                        graphics.setColor(5453568);
                        graphics.drawRect(60, 55 + i * 15, 84, 6);
                        graphics.setColor(0);
                        graphics.drawRect(61, 56 + i * 15, 82, 4);
                        int current = 0;
                        int max = 0;
                        switch (i) {
                            case 0: {
                                current = GameScreen.heroes[GameMenu.charIndex].curHp;
                                max = GameScreen.heroes[GameMenu.charIndex].totalMaxHp;
                                break;
                            }
                            case 1: {
                                current = GameScreen.heroes[GameMenu.charIndex].curMp;
                                max = GameScreen.heroes[GameMenu.charIndex].totalMaxMp;
                                break;
                            }
                            case 2: {
                                current = GameScreen.heroes[GameMenu.charIndex].exp;
                                max = GameScreen.heroes[GameMenu.charIndex].expToNext;
                                break;
                            }
                        }
                        // current * 81920 / max >> 10 equals current * 80 / max, so a full gauge
                        // is 80 pixels long and 50 of 200 gives 20. The long cast keeps the
                        // product from overflowing int.
                        final int barWidth = (int) ((long) current * 81920L / max >> 10);
                        graphics.setColor(GameMenu.barColors[i * 3]);
                        graphics.drawLine(62, 57 + i * 15, 62 + barWidth, 57 + i * 15);
                        graphics.setColor(GameMenu.barColors[i * 3 + 1]);
                        graphics.drawLine(62, 58 + i * 15, 62 + barWidth, 58 + i * 15);
                        graphics.setColor(GameMenu.barColors[i * 3 + 2]);
                        graphics.drawLine(62, 59 + i * 15, 62 + barWidth, 59 + i * 15);
                        // Each label shows the current value, frame 10 of the digit strip as a
                        // separator, then the maximum.
                        MathUtil.drawNumber(graphics, GameMenu.images[6], current, 94, 52 + i * 15, 5, 7, false);
                        MathUtil.drawFrame(graphics, GameMenu.images[6], 10, 101, 52 + i * 15, 5, 7);
                        MathUtil.drawNumber(graphics, GameMenu.images[6], max, 100, 52 + i * 15, 5, 7, true);
                    }
                    graphics.setClip(0, 0, 187, 215);
                    graphics.setColor(0);
                    graphics.fillRect(8, 99, 169, 4);
                    graphics.fillRect(8, 139, 169, 5);
                    graphics.setColor(12433828);
                    graphics.drawLine(8, 100, 177, 100);
                    graphics.drawLine(8, 140, 177, 140);
                    graphics.drawLine(8, 141, 177, 141);
                    MathUtil.drawTile(graphics, GameMenu.images[5], 5, 17, 107, 37, 13);
                    MathUtil.drawNumber(graphics, GameMenu.images[6], GameScreen.heroes[GameMenu.charIndex].totalDefense, 55, 110, 5, 7, false);
                    MathUtil.drawFrame(graphics, GameMenu.images[6], 10, 63, 110, 5, 7);
                    MathUtil.drawNumber(graphics, GameMenu.images[6], GameScreen.heroes[GameMenu.charIndex].totalAttack, 63, 110, 5, 7, true);
                    MathUtil.drawTile(graphics, GameMenu.images[5], 6, 17, 122, 37, 13);
                    MathUtil.drawNumber(graphics, GameMenu.images[6], GameScreen.heroes[GameMenu.charIndex].totalSpeed, 43, 125, 5, 7, true);
                    MathUtil.drawTile(graphics, GameMenu.images[5], 7, 98, 107, 37, 13);
                    MathUtil.drawNumber(graphics, GameMenu.images[6], GameScreen.heroes[GameMenu.charIndex].totalMagicDefense, 124, 110, 5, 7, true);
                    MathUtil.drawTile(graphics, GameMenu.images[5], 8, 98, 122, 37, 13);
                    MathUtil.drawNumber(graphics, GameMenu.images[6], GameScreen.heroes[GameMenu.charIndex].totalMagicAttack, 124, 125, 5, 7, true);
                    graphics.setClip(0, 0, 187, 215);
                    graphics.drawImage(GameMenu.images[7], 42, 150, 20);
                    graphics.drawImage(GameMenu.images[7], 87, 150, 20);
                    graphics.drawImage(GameMenu.images[7], 132, 150, 20);
                    // An icon is drawn only for filled slots, using the high byte of
                    // equipSlots[i][0] as the icon frame.
                    for (int i = 0; i < 3; ++i) {
                        if (GameScreen.heroes[GameMenu.charIndex].equipSlots[i][0] != -1) {
                            MathUtil.drawFrame(graphics, GameMenu.images[15], GameScreen.heroes[GameMenu.charIndex].equipSlots[i][0] >> 8, 42 + i * 45 + 2, 152, 16, 16);
                        }
                    }
                    MathUtil.drawFrame(graphics, GameMenu.images[8], 0, 28, 153, 14, 16);
                    MathUtil.drawFrame(graphics, GameMenu.images[8], 1, 73, 153, 14, 16);
                    MathUtil.drawFrame(graphics, GameMenu.images[8], 2, 118, 153, 14, 16);
                    graphics.setClip(0, 0, 187, 215);
                    graphics.setColor(0);
                    graphics.fillRect(8, 177, 169, 4);
                    graphics.setColor(12433828);
                    graphics.drawLine(8, 178, 177, 178);
                    if (GameMenu.subState == 1 && !GameMenu.showMessage) {
                        // For 3 of every 6 ticks the highlight grows to 22 pixels and moves
                        // up-left by 1, so it stays centred on the 20-pixel cell and appears to
                        // pulse.
                        if (GameMenu.tickCounter % 6 > 2) {
                            MathUtil.drawSelection(graphics, 7222802, 16774789, 10047029, 41 + GameMenu.selectedIndex * 45, 149, 22, 22);
                        }
                        else {
                            MathUtil.drawSelection(graphics, 7222802, 16774789, 10047029, 42 + GameMenu.selectedIndex * 45, 150, 20, 20);
                        }
                        if (GameScreen.heroes[GameMenu.charIndex].equipSlots[GameMenu.selectedIndex][0] != -1) {
                            // The equipped item's name is colored by its quality byte; an empty
                            // slot shows a fixed text instead.
                            graphics.setColor(GameMenu.qualityColors[GameScreen.heroes[GameMenu.charIndex].equipSlots[GameMenu.selectedIndex][0] & 0xFF]);
                            graphics.drawString(GameScreen.expressionNames[GameScreen.heroes[GameMenu.charIndex].equipSlots[GameMenu.selectedIndex][1] & 0xFF][0], 94, 182, 17);
                        }
                        else {
                            graphics.setColor(-1);
                            graphics.drawString("\u5c1a\u65e0\u88c5\u5907", 94, 182, 17);
                        }
                    }
                }
                else if (GameMenu.subState < 6) {
                    graphics.setColor(3355443);
                    graphics.fillRect(7, 8, 172, 202);
                    graphics.setColor(0);
                    graphics.fillRect(4, 3, 178, 5);
                    graphics.fillRect(34, 24, 120, 3);
                    graphics.fillRect(4, 148, 178, 5);
                    graphics.fillRect(5, 208, 178, 5);
                    graphics.fillRect(4, 3, 5, 208);
                    graphics.fillRect(178, 4, 5, 208);
                    graphics.fillRect(7, 180, 173, 4);
                    graphics.setColor(12433828);
                    graphics.drawLine(35, 25, 152, 25);
                    graphics.drawRect(5, 4, 175, 206);
                    graphics.drawRect(6, 5, 173, 204);
                    graphics.fillRect(5, 149, 175, 2);
                    graphics.drawLine(7, 181, 179, 181);
                    for (int i = 0; i < 7; ++i) {
                        graphics.drawImage(GameMenu.images[7], 26 + i * 19, 156, 20);
                    }
                    // The candidate's name is drawn only while browsing the strip and only when
                    // the cursor is on a real entry.
                    if (GameMenu.subState == 2 && GameMenu.filteredItems != null && GameMenu.scrollOffset + GameMenu.selectedIndex < GameMenu.filteredCount) {
                        graphics.setColor(GameMenu.qualityColors[GameMenu.items[GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex]][0] & 0xFF]);
                        graphics.drawString(GameScreen.expressionNames[GameMenu.items[GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex]][1] & 0xFF][0], 94, 186, 17);
                    }
                    MathUtil.drawTile(graphics, GameMenu.images[14], GameMenu.charIndex, 75, 10, 37, 13);
                    // Pairs of (label frame, current value)
                    final int[] stats = {2, GameScreen.heroes[GameMenu.charIndex].curHp, 3, GameScreen.heroes[GameMenu.charIndex].curMp, 15, GameScreen.heroes[GameMenu.charIndex].totalAttack, 16, GameScreen.heroes[GameMenu.charIndex].totalDefense, 6, GameScreen.heroes[GameMenu.charIndex].totalSpeed, 7, GameScreen.heroes[GameMenu.charIndex].totalMagicDefense, 8, GameScreen.heroes[GameMenu.charIndex].totalMagicAttack};
                    int j = 0;
                    int row = 0;
                    // row runs from 0 to 6 alongside j, pairing each drawn stat with
                    // statDeltas[row]. Positive deltas use sign frame 0 and image 18 digits,
                    // negative ones sign frame 1 and image 19 digits with the sign removed, and
                    // zero draws nothing.
                    while (j < stats.length) {
                        MathUtil.drawTile(graphics, GameMenu.images[5], stats[j], 42, 36 + row * 15, 25, 13);
                        MathUtil.drawNumber(graphics, GameMenu.images[6], stats[j + 1], 72, 40 + row * 15, 5, 7, true);
                        if (GameMenu.statDeltas[row] > 0) {
                            MathUtil.drawFrame(graphics, GameMenu.images[17], 0, 120, 40 + row * 15, 7, 7);
                            MathUtil.drawNumber(graphics, GameMenu.images[18], GameMenu.statDeltas[row], 130, 40 + row * 15, 5, 7, true);
                        }
                        else if (GameMenu.statDeltas[row] < 0) {
                            MathUtil.drawFrame(graphics, GameMenu.images[17], 1, 120, 40 + row * 15, 7, 7);
                            MathUtil.drawNumber(graphics, GameMenu.images[19], -GameMenu.statDeltas[row], 130, 40 + row * 15, 5, 7, true);
                        }
                        j += 2;
                        ++row;
                    }
                    // The strip arrows animate only while browsing; in the overlays they are drawn
                    // still.
                    if (GameMenu.subState == 2) {
                        MathUtil.drawFrame(graphics, GameMenu.images[9], (GameMenu.arrowFrame == 7) ? 2 : 0, 12 - arrowBounce[GameMenu.arrowFrame], 160, 12, 13);
                        MathUtil.drawFrame(graphics, GameMenu.images[9], (GameMenu.arrowFrame == 7) ? 3 : 1, 163 + arrowBounce[GameMenu.arrowFrame], 160, 12, 13);
                    }
                    else {
                        MathUtil.drawFrame(graphics, GameMenu.images[9], 2, 12, 160, 12, 13);
                        MathUtil.drawFrame(graphics, GameMenu.images[9], 3, 163, 160, 12, 13);
                    }
                    if (GameMenu.filteredItems != null) {
                        // Icons for up to seven candidates from scrollOffset; the bound on
                        // filteredCount leaves trailing cells empty.
                        for (int cell = 0; cell < 7 && cell + GameMenu.scrollOffset < GameMenu.filteredCount; ++cell) {
                            MathUtil.drawFrame(graphics, GameMenu.images[15], GameMenu.items[GameMenu.filteredItems[GameMenu.scrollOffset + cell]][0] >> 8, 26 + cell * 19 + 2, 158, 16, 16);
                        }
                    }
                    if (GameMenu.subState == 2) {
                        if (GameMenu.tickCounter % 6 > 2) {
                            MathUtil.drawSelection(graphics, 7222802, 16774789, 10047029, 25 + GameMenu.selectedIndex * 19, 155, 22, 22);
                        }
                        else {
                            MathUtil.drawSelection(graphics, 7222802, 16774789, 10047029, 26 + GameMenu.selectedIndex * 19, 156, 20, 20);
                        }
                    }
                    else if (GameMenu.subState == 3) {
                        graphics.setClip(0, 0, 187, 215);
                        graphics.setColor(4276020);
                        graphics.fillRect(7, 30, 172, 179);
                        graphics.setColor(0);
                        graphics.fillRect(4, 28, 178, 5);
                        graphics.fillRect(5, 208, 178, 5);
                        graphics.fillRect(4, 28, 5, 185);
                        graphics.fillRect(178, 29, 5, 185);
                        graphics.setColor(12433828);
                        graphics.drawRect(5, 29, 175, 181);
                        graphics.drawRect(6, 30, 173, 179);
                        // The description view colors its lines by the quality of the candidate
                        // under the cursor.
                        final short bagRow = GameMenu.filteredItems[GameMenu.scrollOffset + GameMenu.selectedIndex];
                        graphics.setColor(GameMenu.qualityColors[GameMenu.items[bagRow][0] & 0xFF]);
                        for (int lineCount = GameMenu.lines.size(), k = 0; k < lineCount; ++k) {
                            graphics.drawString((String) GameMenu.lines.elementAt(k), 16, 40 + k * 20, 20);
                        }
                    }
                    else if (GameMenu.subState == 5) {
                        // The action popup: three labels with the highlight at actionIndex.
                        MathUtil.drawPanel(graphics, 3612693, 7222802, 16774789, 10047029, 39, 50, 110, 80);
                        graphics.setClip(0, 0, 187, 215);
                        graphics.setColor(3735476);
                        graphics.drawRect(64, 67 + GameMenu.actionIndex * 15, 60, 15);
                        MathUtil.drawTile(graphics, GameMenu.images[5], 11, 81, 68, 25, 13);
                        MathUtil.drawTile(graphics, GameMenu.images[5], 10, 81, 83, 25, 13);
                        MathUtil.drawTile(graphics, GameMenu.images[5], 14, 81, 98, 25, 13);
                    }
                }
                if (GameMenu.showMessage) {
                    MathUtil.drawPanel(graphics, 3612693, 7222802, 16774789, 10047029, 0, 87, 187, 30);
                    graphics.setColor(16246106);
                    graphics.setClip(0, 0, 187, 215);
                    graphics.drawString(GameMenu.message, 93, 91, 17);
                }
                return;
            }
            case 1: {
                // Bag page header: hero arrows, hero name and two gauges.
                MathUtil.drawFrame(graphics, GameMenu.images[9], (GameMenu.arrowFrame == 7) ? 2 : 0, 19 - arrowBounce[GameMenu.arrowFrame], 15, 12, 13);
                MathUtil.drawFrame(graphics, GameMenu.images[9], (GameMenu.arrowFrame == 7) ? 3 : 1, 75 + arrowBounce[GameMenu.arrowFrame], 15, 12, 13);
                MathUtil.drawTile(graphics, GameMenu.images[14], GameMenu.charIndex, 35, 16, 37, 13);
                graphics.setClip(0, 0, 187, 215);
                for (int i = 0; i < 2; ++i) {
                    graphics.setColor(2365196);
                    graphics.fillRect(98, 14 + i * 15, 70, 8);
                    graphics.setColor(12433828);
                    graphics.drawRect(98, 14 + i * 15, 70, 8);
                    graphics.setColor(5453568);
                    graphics.drawRect(99, 15 + i * 15, 68, 6);
                    graphics.setColor(0);
                    graphics.drawRect(100, 16 + i * 15, 66, 4);
                    int current = 0;
                    int max = 0;
                    switch (i) {
                        case 0: {
                            current = GameScreen.heroes[GameMenu.charIndex].curHp;
                            max = GameScreen.heroes[GameMenu.charIndex].totalMaxHp;
                            break;
                        }
                        case 1: {
                            current = GameScreen.heroes[GameMenu.charIndex].curMp;
                            max = GameScreen.heroes[GameMenu.charIndex].totalMaxMp;
                            break;
                        }
                    }
                    // 65536 >> 10 is 64, so these gauges are at most 64 pixels long; 30 of 60
                    // gives 32.
                    final int barWidth = (int) ((long) current * 65536L / max >> 10);
                    graphics.setColor(GameMenu.barColors[i * 3]);
                    graphics.drawLine(101, 17 + i * 15, 101 + barWidth, 17 + i * 15);
                    graphics.setColor(GameMenu.barColors[i * 3 + 1]);
                    graphics.drawLine(101, 18 + i * 15, 101 + barWidth, 18 + i * 15);
                    graphics.setColor(GameMenu.barColors[i * 3 + 2]);
                    graphics.drawLine(101, 19 + i * 15, 101 + barWidth, 19 + i * 15);
                    MathUtil.drawNumber(graphics, GameMenu.images[6], current, 126, 13 + i * 15, 5, 7, false);
                    MathUtil.drawFrame(graphics, GameMenu.images[6], 10, 133, 13 + i * 15, 5, 7);
                    MathUtil.drawNumber(graphics, GameMenu.images[6], max, 133, 13 + i * 15, 5, 7, true);
                    graphics.setClip(0, 0, 187, 215);
                }
                graphics.setColor(0);
                graphics.fillRect(8, 40, 169, 5);
                graphics.fillRect(8, 167, 169, 4);
                graphics.setColor(12433828);
                graphics.drawLine(8, 41, 177, 41);
                graphics.drawLine(8, 42, 177, 42);
                graphics.drawLine(8, 168, 177, 168);
                // Five visible rows of seven cells, with cell counting 0 to 34 and mapping to item
                // scrollOffset * 7 + cell. Each cell gets its own clip so its border and icon stay
                // inside it.
                for (int row = 0, cell = 0; row < 5; ++row) {
                    for (int col = 0; col < 7; ++col, ++cell) {
                        graphics.setClip(16 + col * 19, 50 + row * 19, 21, 21);
                        graphics.drawImage(GameMenu.images[7], 16 + col * 19, 50 + row * 19, 20);
                        if (GameMenu.scrollOffset * 7 + cell < GameMenu.itemCount) {
                            MathUtil.drawFrame(graphics, GameMenu.images[15], GameMenu.items[GameMenu.scrollOffset * 7 + cell][0] >> 8, 16 + col * 19 + 2, 50 + row * 19 + 2, 16, 16);
                            final int count = GameMenu.items[GameMenu.scrollOffset * 7 + cell][1] >> 8;
                            // Stack counts other than 1 are drawn over the icon.
                            if (count != 1) {
                                MathUtil.drawNumber(graphics, GameMenu.images[6], count, 16 + col * 19 + 10, 50 + row * 19 + 9, 5, 7, false);
                            }
                        }
                    }
                }
                graphics.setClip(0, 0, 187, 215);
                // The scroll bar spans bagRowCount rows at the current offset.
                MathUtil.drawScrollBar(graphics, 160, 50, GameMenu.bagRowCount, 96, GameMenu.scrollOffset, 2);
                MathUtil.drawTile(graphics, GameMenu.images[5], 0, 52, 150, 37, 13);
                MathUtil.drawNumber(graphics, GameMenu.images[6], GameMenu.gold, 92, 153, 5, 7, true);
                graphics.setClip(0, 0, 187, 215);
                // subState 1 draws the pulsing cell highlight and the selected item's name in its
                // quality color.
                if (GameMenu.subState == 1) {
                    if (GameMenu.tickCounter % 6 > 2) {
                        MathUtil.drawSelection(graphics, 7222802, 16774789, 10047029, 15 + GameMenu.selectedIndex % 7 * 19, 49 + GameMenu.selectedIndex / 7 * 19, 22, 22);
                    }
                    else {
                        MathUtil.drawSelection(graphics, 7222802, 16774789, 10047029, 16 + GameMenu.selectedIndex % 7 * 19, 50 + GameMenu.selectedIndex / 7 * 19, 20, 20);
                    }
                    if (GameMenu.scrollOffset * 7 + GameMenu.selectedIndex < GameMenu.itemCount) {
                        graphics.setColor(GameMenu.qualityColors[GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][0] & 0xFF]);
                        final int id = GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][1] & 0xFF;
                        graphics.drawString(GameScreen.expressionNames[id][0], 18, 178, 20);
                    }
                    return;
                }
                if (GameMenu.subState == 2) {
                    MathUtil.drawPanel(graphics, 3612693, 7222802, 16774789, 10047029, 39, 50, 110, 80);
                    graphics.setClip(0, 0, 187, 215);
                    graphics.setColor(3735476);
                    graphics.drawRect(64, 67 + GameMenu.actionIndex * 15, 60, 15);
                    // The first popup entry shows label 12 for items with the 0x8 flag or type 7,
                    // and label 11 otherwise.
                    MathUtil.drawTile(graphics, GameMenu.images[5], ((GameMenu.itemType >> 8 & 0x8) != 0x0 || (GameMenu.itemType & 0xFF) == 0x7) ? 12 : 11, 81, 68, 25, 13);
                    MathUtil.drawTile(graphics, GameMenu.images[5], 13, 81, 83, 25, 13);
                    MathUtil.drawTile(graphics, GameMenu.images[5], 10, 81, 98, 25, 13);
                    return;
                }
                if (GameMenu.subState == 3) {
                    MathUtil.drawPanel(graphics, 3612693, 7222802, 16774789, 10047029, 9, 86, 170, 30);
                    graphics.setColor(-1);
                    graphics.setClip(0, 0, 187, 215);
                    graphics.drawString(GameMenu.message, 94, 91, 17);
                    return;
                }
                if (GameMenu.subState == 4) {
                    graphics.setClip(0, 0, 187, 215);
                    graphics.setColor(4276020);
                    graphics.fillRect(7, 30, 172, 179);
                    graphics.setColor(0);
                    graphics.fillRect(4, 28, 178, 5);
                    graphics.fillRect(5, 208, 178, 5);
                    graphics.fillRect(4, 28, 5, 185);
                    graphics.fillRect(178, 29, 5, 185);
                    graphics.setColor(12433828);
                    graphics.drawRect(5, 29, 175, 181);
                    graphics.drawRect(6, 30, 173, 179);
                    // The info view colors its lines by the quality of the item under the cursor.
                    graphics.setColor(GameMenu.qualityColors[GameMenu.items[GameMenu.scrollOffset * 7 + GameMenu.selectedIndex][0] & 0xFF]);
                    for (int lineCount = GameMenu.lines.size(), j = 0; j < lineCount; ++j) {
                        graphics.drawString((String) GameMenu.lines.elementAt(j), 16, 40 + j * 20, 20);
                    }
                }
                return;
            }
            case 2: {
                MathUtil.drawFrame(graphics, GameMenu.images[9], (GameMenu.arrowFrame == 7) ? 2 : 0, 19 - arrowBounce[GameMenu.arrowFrame], 15, 12, 13);
                MathUtil.drawFrame(graphics, GameMenu.images[9], (GameMenu.arrowFrame == 7) ? 3 : 1, 75 + arrowBounce[GameMenu.arrowFrame], 15, 12, 13);
                MathUtil.drawTile(graphics, GameMenu.images[14], GameMenu.charIndex, 35, 16, 37, 13);
                MathUtil.drawTile(graphics, GameMenu.images[5], 1, 104, 10, 37, 13);
                MathUtil.drawNumber(graphics, GameMenu.images[6], GameScreen.heroes[GameMenu.charIndex].level, 130, 13, 5, 7, true);
                graphics.setClip(0, 0, 187, 215);
                graphics.setColor(2365196);
                graphics.fillRect(98, 29, 70, 8);
                graphics.setColor(12433828);
                graphics.drawRect(98, 29, 70, 8);
                graphics.setColor(5453568);
                graphics.drawRect(99, 30, 68, 6);
                graphics.setColor(0);
                graphics.drawRect(100, 31, 66, 4);
                final int exp = GameScreen.heroes[GameMenu.charIndex].exp;
                final int maxExp = GameScreen.heroes[GameMenu.charIndex].expToNext;
                // Same 64-pixel scale as the bag gauges, using the last color triple.
                final int barWidth = (int) ((long) exp * 65536L / maxExp >> 10);
                graphics.setColor(GameMenu.barColors[6]);
                graphics.drawLine(101, 32, 101 + barWidth, 32);
                graphics.setColor(GameMenu.barColors[7]);
                graphics.drawLine(101, 33, 101 + barWidth, 33);
                graphics.setColor(GameMenu.barColors[8]);
                graphics.drawLine(101, 34, 101 + barWidth, 34);
                MathUtil.drawNumber(graphics, GameMenu.images[6], exp, 126, 28, 5, 7, false);
                MathUtil.drawFrame(graphics, GameMenu.images[6], 10, 133, 28, 5, 7);
                MathUtil.drawNumber(graphics, GameMenu.images[6], maxExp, 133, 28, 5, 7, true);
                graphics.setClip(0, 0, 187, 215);
                graphics.setColor(0);
                graphics.fillRect(8, 40, 169, 5);
                graphics.fillRect(8, 135, 169, 4);
                graphics.setColor(12433828);
                graphics.drawLine(8, 41, 177, 41);
                graphics.drawLine(8, 42, 177, 42);
                graphics.drawLine(8, 136, 177, 136);
                final byte packed = GameScreen.heroes[GameMenu.charIndex].skillIds[7];
                // Names for the four visible skill rows, skipping -1 entries. The description,
                // scroll bar and highlight appear only while arrowFrame is 7, that is after
                // entering the list.
                for (int j = 0; j < 4; ++j) {
                    final byte skill = GameScreen.heroes[GameMenu.charIndex].skillIds[GameMenu.scrollOffset + j];
                    if (skill != -1) {
                        final int nameIndex = GameScreen.heroes[GameMenu.charIndex].getSkillId(skill);
                        graphics.setColor(16314846);
                        graphics.drawString(GameScreen.skillNames[nameIndex], 18, 48 + j * 22, 20);
                    }
                }
                if (GameMenu.arrowFrame == 7) {
                    for (int lineCount = GameMenu.lines.size(), k = 0; k < lineCount; ++k) {
                        graphics.drawString((String) GameMenu.lines.elementAt(k), 18, 140 + k * 22, 20);
                    }
                    // The scroll bar total is the skill count from the two nibbles of skillIds[7].
                    MathUtil.drawScrollBar(graphics, 160, 55, (packed >> 4) + (packed & 0xF), 72, GameMenu.scrollOffset, 3);
                    MathUtil.drawSelection(graphics, 7222802, 16246106, 10047029, 12, 46 + GameMenu.selectedIndex * 22, 134, 24);
                }
                return;
            }
            case 3: {
                graphics.setColor(16314846);
                graphics.setClip(0, 0, 187, 215);
                if (GameMenu.taskCount != 0) {
                    // Up to four task titles starting at scrollOffset, each 23 pixels apart.
                    for (int i = 0; i < 4 && i < GameMenu.taskCount; ++i) {
                        graphics.drawString(GameScreen.missionList[GameMenu.taskList[GameMenu.scrollOffset + i] << 1], 18, 20 + i * 23, 20);
                    }
                    MathUtil.drawScrollBar(graphics, 160, 25, GameMenu.taskCount, 72, GameMenu.scrollOffset, 3);
                    MathUtil.drawSelection(graphics, 7222802, 16246106, 10047029, 12, 18 + GameMenu.selectedIndex * 23, 134, 24);
                }
                else {
                    MathUtil.drawPanel(graphics, 3612693, 7222802, 16774789, 10047029, 9, 86, 170, 30);
                    graphics.setColor(16777215);
                    graphics.drawString("\u6682\u65f6\u6ca1\u6709\u63a5\u53d7\u4efb\u4f55\u4efb\u52a1", 94, 92, 17);
                }
                graphics.setColor(0);
                graphics.fillRect(8, 115, 169, 4);
                graphics.setColor(12433828);
                graphics.drawLine(8, 116, 177, 116);
                // The description area is clipped to 80 pixels from y 125, room for four 20-pixel
                // lines, so scrolled lines vanish at the edges.
                graphics.setClip(0, 125, 177, 80);
                final int lineCount = GameMenu.lines.size();
                for (int l = 0; l < lineCount; ++l) {
                    // A negative scrollY draws as 0, so after each reset the text holds at the top
                    // for 10 frames before moving.
                    graphics.drawString((String) GameMenu.lines.elementAt(l), 14, 125 + l * 20 - ((GameMenu.scrollY < 0) ? 0 : GameMenu.scrollY), 20);
                }
                // scrollY grows one pixel per paint and resets after the lines beyond the fourth
                // have scrolled past plus 10 more; with 6 lines it resets once it exceeds 50.
                ++GameMenu.scrollY;
                if (GameMenu.scrollY > (lineCount - 4) * 20 + 10) {
                    GameMenu.scrollY = -10;
                }
                return;
            }
            case 4: {
                switch (GameMenu.subState) {
                    case 0:
                    case 1: {
                        // Three slot boxes 63 pixels apart; a slot with no title shows a fixed
                        // placeholder text in the middle line.
                        for (int i = 0; i < 3; ++i) {
                            if (GameState.saveSlots[i][0] != null) {
                                graphics.setColor((i == GameMenu.selectedIndex) ? 15313210 : 11632943);
                                graphics.drawString(GameState.saveSlots[i][0], 94, 16 + i * 63, 17);
                                graphics.drawString(GameState.saveSlots[i][1], 94, 35 + i * 63, 17);
                                graphics.drawString(GameState.saveSlots[i][2], 94, 54 + i * 63, 17);
                            }
                            else {
                                graphics.setColor(10047029);
                                graphics.drawString("\u65e0\u8bb0\u5f55", 94, 35 + i * 63, 17);
                            }
                            graphics.setColor(10047029);
                            graphics.drawRect(16, 16 + i * 63 - 3, 156, 60);
                        }
                        // Browsing draws a three-line border around the selected slot; otherwise a
                        // panel with the prompt text for confirmMode 1 or 2 is drawn.
                        if (GameMenu.confirmMode == 0) {
                            graphics.setColor(7222802);
                            graphics.drawRect(14, 16 + GameMenu.selectedIndex * 63 - 5, 160, 64);
                            graphics.setColor(16246106);
                            graphics.drawRect(15, 16 + GameMenu.selectedIndex * 63 - 4, 158, 62);
                            graphics.setColor(10047029);
                            graphics.drawRect(16, 16 + GameMenu.selectedIndex * 63 - 3, 156, 60);
                            return;
                        }
                        MathUtil.drawPanel(graphics, 9264158, 0, 16246106, 6, 85, 176, 30);
                        graphics.setColor(16777215);
                        if (GameMenu.confirmMode == 1) {
                            graphics.drawString("\u662f\u5426\u66ff\u6362\u539f\u6709\u8bb0\u5f55", 94, 90, 17);
                            return;
                        }
                        if (GameMenu.confirmMode == 2) {
                            graphics.drawString("\u662f\u5426\u8bfb\u53d6\u8bb0\u5f55", 94, 90, 17);
                        }
                        return;
                    }
                    case 3: {
                        graphics.setColor(16777215);
                        graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 88, 10, 17);
                        for (int i = 0; i < 8 && (GameMenu.helpPage - 1 << 3) + i < GameMenu.lines.size(); ++i) {
                            graphics.drawString((String) GameMenu.lines.elementAt((GameMenu.helpPage - 1 << 3) + i), 15, 30 + i * 20, 20);
                        }
                        graphics.drawString(new StringBuffer().append(GameMenu.helpPage).append("/").append(GameMenu.helpPageCount).toString(), 88, 190, 17);
                        return;
                    }
                    case 5: {
                        graphics.setColor(7222802);
                        graphics.drawRect(44, 50 + GameMenu.selectedIndex * 23 - 5, 100, 24);
                        graphics.setColor(16246106);
                        graphics.drawRect(45, 50 + GameMenu.selectedIndex * 23 - 4, 98, 22);
                        graphics.setColor(10047029);
                        graphics.drawRect(46, 50 + GameMenu.selectedIndex * 23 - 3, 96, 20);
                        // Five system labels 23 pixels apart; the sound icon at y 96 sits on entry
                        // 2, the sound toggle.
                        for (int i = 0; i < 5; ++i) {
                            MathUtil.drawTile(graphics, GameMenu.images[12], i, 70, 50 + i * 23, 49, 13);
                        }
                        MathUtil.drawFrame(graphics, GameMenu.images[13], GameState.soundOn ? 0 : 1, 105, 96, 13, 13);
                        return;
                    }
                }
                return;
            }
            case 5: {
                for (int i = 0; i < 5; ++i) {
                    MathUtil.drawTile(graphics, GameMenu.images[16], i, 81, 50 + i * 23 + 2, 25, 13);
                }
                // While a message is set it replaces the selection box on the root list.
                if (GameMenu.message != "") {
                    MathUtil.drawPanel(graphics, 3612693, 7222802, 16774789, 10047029, 8, 87, 170, 30);
                    graphics.setColor(16777215);
                    graphics.drawString(GameMenu.message, 93, 93, 17);
                    return;
                }
                MathUtil.drawSelection(graphics, 7222802, 16246106, 10047029, 43, 50 + GameMenu.selectedIndex * 23 - 4, 100, 24);
                return;
            }
        }
    }

    /**
     * This inserts task taskId and keeps taskList sorted in ascending order. The array grows by 4
     * when it is full. Duplicates are not checked, so adding the same id twice stores it twice.
     */
    public static void addTask(final int taskId) {
        // Grows only when full, by four entries, so each add copies at most once.
        if (GameMenu.taskCount >= GameMenu.taskList.length) {
            final byte[] enlarged = new byte[GameMenu.taskCount + 4];
            System.arraycopy(GameMenu.taskList, 0, enlarged, 0, GameMenu.taskCount);
            GameMenu.taskList = enlarged;
        }
        // Keep the list sorted ascending
        for (int i = 0; i < GameMenu.taskCount; ++i) {
            if (GameMenu.taskList[i] > taskId) {
                // The tail moves right one step from the end, so nothing is overwritten before it
                // is moved; [2, 5, 9] plus 4 becomes [2, 4, 5, 9].
                for (int j = GameMenu.taskCount; j > i; --j) {
                    GameMenu.taskList[j] = GameMenu.taskList[j - 1];
                }
                GameMenu.taskList[i] = (byte) taskId;
                GameMenu.taskCount++;
                return;
            }
        }
        // No larger id was found, so the new id goes at the end.
        GameMenu.taskList[GameMenu.taskCount] = (byte) taskId;
        GameMenu.taskCount++;
    }

    /**
     * Removes the first entry equal to taskId by shifting the rest left; an id not in the list
     * changes nothing. The old last entry stays in the array past taskCount.
     */
    public static void removeTask(final int taskId) {
        for (int i = 0; i < GameMenu.taskCount; ++i) {
            if (GameMenu.taskList[i] == taskId) {
                for (int j = i; j < GameMenu.taskCount - 1; ++j) {
                    GameMenu.taskList[j] = GameMenu.taskList[j + 1];
                }
                --GameMenu.taskCount;
                return;
            }
        }
    }

    /**
     * Advances per-frame state: the page arrow animation, the page 6 transition timer and
     * tickCounter.
     */
    public static void update() {
        switch (GameMenu.page) {
            case 0: {
                if (GameMenu.subState == 4) {
                    // In page 0 subState 4, arrowFrame counts up as a timer, and once it passes 12
                    // a key -1 is sent through handleKey.
                    if (++GameMenu.arrowFrame > 12) {
                        handleKey(-1);
                    }
                    break;
                }
                if (GameMenu.arrowFrame != 7) {
                    // Cycle 0 to 5 for the bouncing arrows; frame 7 means frozen and is left
                    // alone.
                    GameMenu.arrowFrame = ((++GameMenu.arrowFrame >= 6) ? 0 : GameMenu.arrowFrame);
                }
                break;
            }
            case 1:
            case 2: {
                if (GameMenu.arrowFrame != 7) {
                    GameMenu.arrowFrame = ((++GameMenu.arrowFrame >= 6) ? 0 : GameMenu.arrowFrame);
                }
                break;
            }
            case 6: {
                // Page 6 waits 4 frames. subState then picks what happens: 0 opens the root
                // menu, 1 frees the images and leaves, 2 opens the task page directly.
                if (++GameMenu.arrowFrame > 3) {
                    switch (GameMenu.subState) {
                        case 0: {
                            GameMenu.arrowFrame = 0;
                            GameMenu.selectedIndex = 0;
                            GameMenu.subState = 5;
                            // Images load here so they exist before page 5 is first painted.
                            loadImages();
                            GameMenu.page = 5;
                            break;
                        }
                        case 1: {
                            releaseImages();
                            GameScreen.phase = 0;
                            break;
                        }
                        case 2: {
                            GameMenu.arrowFrame = 0;
                            GameMenu.selectedIndex = 0;
                            GameMenu.subState = 5;
                            loadImages();
                            // Opening the task page directly prepares the first task's
                            // description, or sets the message and noTaskShown when there are no
                            // tasks, the same setup the root list does.
                            if (GameMenu.taskCount != 0) {
                                final byte task = GameMenu.taskList[0];
                                GameMenu.lines.removeAllElements();
                                MathUtil.wrapText(GameMenu.lines, GameScreen.missionList[(task << 1) + 1], 160, 0);
                                GameMenu.arrowFrame = 0;
                                GameMenu.subState = 0;
                                GameMenu.selectedIndex = 0;
                                GameMenu.scrollOffset = 0;
                            }
                            else {
                                GameMenu.message = "\u6682\u65f6\u6ca1\u6709\u63a5\u53d7\u4efb\u4f55\u4efb\u52a1";
                                GameMenu.lines.removeAllElements();
                                GameMenu.noTaskShown = -1;
                            }
                            GameMenu.scrollY = -10;
                            GameMenu.page = 3;
                            break;
                        }
                    }
                }
                break;
            }
        }
        // Wrapping at 10,000,000 keeps the counter far below int overflow.
        if (++GameMenu.tickCounter > 10000000) {
            GameMenu.tickCounter = 0;
        }
    }

    /**
     * This removes one unit from the given slot. A stack of 1 deletes the row and shifts later rows
     * up, so slot indices after it move down by one. Larger stacks lose 256, which takes one unit
     * off the count byte.
     */
    public static void removeItem(final int slot) {
        // Nothing happens when the bag is empty, but bagRowCount is still recomputed below.
        if (GameMenu.itemCount > 0) {
            // packed is read before the rows shift, so the flag test below uses the removed item's
            // id, not that of the row that moved in.
            final short packed = GameMenu.items[slot][1];
            if (packed >> 8 == 1) {
                // Later rows move up one place; indices after slot held elsewhere now point one
                // row further on.
                for (int i = slot; i < GameMenu.itemCount - 1; ++i) {
                    GameMenu.items[i][0] = GameMenu.items[i + 1][0];
                    GameMenu.items[i][1] = GameMenu.items[i + 1][1];
                    GameMenu.items[i][2] = GameMenu.items[i + 1][2];
                    GameMenu.items[i][3] = GameMenu.items[i + 1][3];
                }
                GameMenu.itemCount--;
                // The vacated last row is zeroed, because addItem builds a new row at itemCount
                // with += and needs it to start at zero.
                GameMenu.items[GameMenu.itemCount][0] = 0;
                GameMenu.items[GameMenu.itemCount][1] = 0;
                GameMenu.items[GameMenu.itemCount][2] = 0;
                GameMenu.items[GameMenu.itemCount][3] = 0;
                if ((GameScreen.expressionTable[packed & 0xFF][0] >> 8 & 0x8) != 0x0) {
                    --GameMenu.medicineRowCount;
                }
            }
            else {
                // Subtracting 256 lowers the count byte only: 0x030C, three units of id 12,
                // becomes 0x020C.
                GameMenu.items[slot][1] -= 256;
            }
        }
        // Recomputed on every call so the grid's scroll limit follows the new item count.
        GameMenu.bagRowCount = ((GameMenu.itemCount % 7 == 0) ? (GameMenu.itemCount / 7) : (GameMenu.itemCount / 7 + 1));
    }

    /**
     * This removes amount units of item id, spanning several stacks if needed. When a stack empties,
     * its row is gone, so j is stepped back to look at the row that moved into its place.
     */
    public static void consumeItems(final int id, int amount) {
        for (int j = 0; j < GameMenu.itemCount; ++j) {
            if ((GameMenu.items[j][1] & 0xFF) == id) {
                // Count byte of the stack; & 0xFF keeps it non-negative.
                final int stack = GameMenu.items[j][1] >> 8 & 0xFF;
                int toRemove = stack;
                // For amount 5 over stacks of 3 and 4: the first stack loses all 3 units and its
                // row, amount drops to 2, j steps back, then the next stack loses 2 units and the
                // method returns.
                if (stack >= amount) {
                    toRemove = amount;
                }
                for (int k = 0; k < toRemove; ++k) {
                    removeItem(j);
                }
                // The loop ends once amount reaches zero or below. If the bag holds fewer units than
                // asked, the loop just runs out.
                if ((amount -= stack) <= 0) {
                    return;
                }
                // When the stack was only partly used, amount is already zero or below and the
                // method has returned, so this step back happens only after a whole row was removed.
                --j;
            }
        }
    }

    /**
     * This sums the count bytes of every stack holding item id, so the result can exceed 99.
     */
    public static int countItemsOfType(final int id) {
        int total = 0;
        for (int i = 0; i < GameMenu.itemCount; ++i) {
            if ((GameMenu.items[i][1] & 0xFF) == id) {
                total += (GameMenu.items[i][1] >> 8 & 0xFF);
            }
        }
        return total;
    }

    /**
     * Adds one unit of item id with the given quality and packed bonus shorts, merging into a
     * stack when allowed, and returns the item's category. The bag is re-sorted by id, so row
     * indices held elsewhere may point at other items after a call.
     */
    public static int addItem(final int id, final int quality, final int attackDefense, final int criticalEvasion) {
        int category = 0;
        // Grow by seven rows, one grid row, when full; the new rows start at zero.
        if (GameMenu.itemCount >= GameMenu.items.length) {
            final short[][] enlarged = new short[GameMenu.itemCount + 7][4];
            System.arraycopy(GameMenu.items, 0, enlarged, 0, GameMenu.itemCount);
            GameMenu.items = null;
            GameMenu.items = enlarged;
        }
        // Stackable items and crafting materials join an existing stack below 99
        if ((GameScreen.expressionTable[id][0] >> 8 & 0x8) != 0x0 || (GameScreen.expressionTable[id][0] & 0xFF) == 0x7) {
            // The first stack of the same id with fewer than 99 units takes the unit (adding 256
            // raises the count byte by one); a stack of 99 is skipped, so a 100th unit starts a
            // new row.
            for (int i = 0; i < GameMenu.itemCount; ++i) {
                if ((GameMenu.items[i][1] & 0xFF) == id && GameMenu.items[i][1] >> 8 < 99) {
                    GameMenu.items[i][1] += 256;
                    // After a merge the return value is the row's category byte (the high byte of
                    // [0]). Otherwise it is the computed category, so callers get the category
                    // either way.
                    return GameMenu.items[i][0] >> 8 & 0xFF;
                }
            }
        }
        // Flagged items get 3, or 4 when either of the two low bits of the flag byte is set.
        // Otherwise type 0 to 3 gives 0, type 4 gives 1, types 5 and 6 give 2, type 7 gives 5, and
        // any other type stays 0.
        if ((GameScreen.expressionTable[id][0] >> 8 & 0x8) != 0x0) {
            category = (((GameScreen.expressionTable[id][0] >> 8 & 0x3) == 0x0) ? 3 : 4);
        }
        else {
            final int type = GameScreen.expressionTable[id][0] & 0xFF;
            if (type < 4) {
                category = 0;
            }
            else if (type == 4) {
                category = 1;
            }
            else if (type != 5 && type != 6) {
                if (type == 7) {
                    category = 5;
                }
            }
            else {
                category = 2;
            }
        }
        // The row at itemCount is zero, so each += works as an assignment; 0x100 sets the count
        // byte to 1.
        GameMenu.items[GameMenu.itemCount][0] += category << 8 | quality;
        GameMenu.items[GameMenu.itemCount][1] += 0x100 | id;
        GameMenu.items[GameMenu.itemCount][2] += attackDefense;
        GameMenu.items[GameMenu.itemCount][3] += criticalEvasion;
        GameMenu.itemCount++;
        // medicineRowCount counts rows carrying the 0x8 (medicine) flag, not units. Merges into an
        // existing stack leave it unchanged, and removeItem decrements it only when such a row
        // disappears.
        if ((GameScreen.expressionTable[id][0] >> 8 & 0x8) != 0x0) {
            ++GameMenu.medicineRowCount;
        }
        // Sort by item id, descending
        for (int i = 1; i < GameMenu.itemCount; ++i) {
            int row = i;
            int above = i - 1;
            while ((GameMenu.items[row][1] & 0xFF) > (GameMenu.items[above][1] & 0xFF)) {
                final short[] swapped = GameMenu.items[row];
                GameMenu.items[row] = GameMenu.items[above];
                GameMenu.items[above] = swapped;
                if (--above < 0 || --row < 0) {
                    break;
                }
            }
        }
        // Same rounding as elsewhere: 7 items give 1 row and 8 give 2.
        GameMenu.bagRowCount = ((GameMenu.itemCount % 7 == 0) ? (GameMenu.itemCount / 7) : (GameMenu.itemCount / 7 + 1));
        return category;
    }
}
