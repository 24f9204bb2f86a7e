/*
 * Runs the game's menus. A static table of screens (slots) holds ordered item lists, and the code
 * adds a cursor and scroll model, a navigation stack, paged text screens, a results screen and the
 * actions that start levels, change options or show texts. handleInput turns GameCanvas.keyCode
 * into target values (targetMenu, targetRow, targetScroll). update commits those targets, runs the
 * selected item's action when a screen switch completes, and calls refreshMenu on every tick.
 * paint draws currentMenu. initMenus must fill the tables before any of these are used. All state
 * is static and shared with GameCanvas, LevelController and SoundManager.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Menu engine driven by a slot/item model.
 *
 * Slots are the menu screens: a header text id, a slot type and the start of
 * their item range in itemOrder[]. Items are the entries: a text id, a kind,
 * flag bits and a parameter (target menu, -1 none, -2 back, -3 close).
 * Flags: bit 1 is skipped by the cursor, bit 2 marks a toggle as on,
 * bit 4 draws the entry with font 0.
 */
public final class MenuController {

    /**
     * Layout metrics used to size and place panels, text views and row columns. Nothing in this
     * class assigns them, so they must be set before painting or sizing text screens.
     * openMenuWithMode picks one of the three viewWidth/viewHeight pairs according to its render
     * mode.
     */
    public static int panelCenterY, screenCenterY,
            baseWidth, iconWidth, labelWidth,
            viewWidth0, viewHeight0,
            viewWidth1, viewHeight1,
            viewWidth2, viewHeight2;

    /**
     * Per-screen data indexed by slot 0 to 13. slotTextIds holds the header string id; -1 means no
     * header, which measureSlot and paintMenu then skip. slotTypes selects the height rule in
     * slotListHeight and the layout in paintMenu.
     */
    public static final short[] slotTextIds = new short[14];
    public static final byte[] slotTypes  = new byte[14];
    /**
     * Ranges are contiguous and kept in slot order, so a slot's item count is the next slot's
     * start minus its own. insertItem and removeItem move every later start to keep this true.
     */
    public static final byte[] slotStart  = new byte[14];
    /**
     * A text id of -1 makes paintItem draw nothing for the row, except for the score-table rows 58
     * to 65, which print a rank instead.
     */
    public static final short[] itemTextIds = new short[82];

    /**
     * Kinds used here: 0 plain entry; 1 and 6 toggles whose value comes from flag bit 2 or from
     * getLabel; 2 a text block as tall as viewHeight; 3 a label-and-number row 15 high; 4 a
     * level-list entry; 5 an entry that must be confirmed through slot 12.
     */
    public static final byte[] itemKinds  = new byte[82];

    /**
     * setFlags replaces the whole byte. The writes refreshMenu makes for items 16, 18 and 58 to 65
     * therefore also clear every other bit of those items.
     */
    public static final byte[] itemFlags  = new byte[82];

    /**
     * Also used as data. For kind-5 entries it is the header text id shown on the confirmation
     * slot, and on results slot 11 it holds the statistics that updateScore reads back. Values are
     * bytes, so counts outside -128 to 127 wrap when stored.
     */
    public static final byte[] itemParams = new byte[82];
    /**
     * Concatenation of all slot ranges, holding item ids. One item may be placed in several slots;
     * item 16, for example, sits in both slot 2 and slot 3. insertItem does no capacity check, so
     * no more than 100 placements may exist at once.
     */
    public static final byte[] itemOrder  = new byte[100];

    /**
     * Number of used entries in itemOrder. It also marks the end of slot 13's range, since no
     * later slot bounds it.
     */
    private static int itemCount = 0;

    // Navigation history: menu, row and scroll of each stacked screen.
    public static final byte[] historyMenu   = new byte[8];
    /**
     * Filled in parallel with historyMenu. historyDepth counts the filled entries, and pushHistory
     * stops at 7.
     */
    public static final byte[] historyRow    = new byte[8];
    public static final byte[] historyScroll = new byte[8];
    public static int historyDepth = 0;

    public static final void yieldThread() {
        Thread.yield();
    }

    /**
     * Empties every range by zeroing all starts and the placement count. The item definitions in
     * the item arrays are left untouched.
     */
    private static final void clearSlots() {
        itemCount = 0;
        for(int i = 0; i < 14; ++i) {
            slotStart[i] = 0;
        }
    }

    /**
     * Gives the slot an empty range by starting it where the next slot starts, or at itemCount for
     * slot 13. The range is only empty while nothing has been inserted after it, which initMenus
     * ensures by making all its addSlot calls before its first insertItem.
     */
    private static final void addSlot(int slotIndex, int textId, int type) {
        slotTextIds[slotIndex] = (short)textId;
        slotTypes[slotIndex] = (byte)type;
        slotStart[slotIndex] = slotIndex >= 13 ? (byte)itemCount : slotStart[slotIndex + 1];
    }

    private static final void setItem(int item, int textId, int kind, int param) {
        setItemWithFlags(item, textId, kind, param, 0);
    }

    /**
     * Any flags the item already had are overwritten, not merged.
     */
    private static final void setItemWithFlags(int item, int textId, int kind, int param, int flags) {
        itemTextIds[item] = (short)textId;
        itemKinds[item] = (byte)kind;
        setFlags(item, flags);
        itemParams[item] = (byte)param;
    }

    /**
     * Appends the item at the end of the slot's range. Entries from that point up to itemCount
     * move one place right, starting from the end so none is overwritten, and every later slot's
     * start rises by one so it still covers the same items. Example with all starts at 0:
     * inserting 5 into slot 0 puts it at index 0 and raises starts 1 to 13 to 1; inserting 6 next
     * lands at index 1 and raises them to 2.
     */
    private static final void insertItem(int item, int slot) {
        int position = slotStart[slot] + slotItemCount(slot);
        int i = itemCount;
        while(i > position) {
            itemOrder[i] = itemOrder[i - 1];
            --i;
        }
        for(int s = slot + 1; s < 14; ++s) {
            ++slotStart[s];
        }
        itemOrder[position] = (byte)item;
        ++itemCount;
    }

    /**
     * Searches only the given slot's range, so the same item placed in other slots is left alone.
     * Each removal closes the gap across the whole of itemOrder and lowers the start of every
     * later slot.
     */
    private static final void removeItem(int item, int slot) {
        for(int i = slotStart[slot]; i < slotStart[slot] + slotItemCount(slot); ++i) {
            if(itemOrder[i] == item) {
                for(int j = i; j < itemCount - 1; ++j) {
                    itemOrder[j] = itemOrder[j + 1];
                }
                for(int s = slot + 1; s < 14; ++s) {
                    --slotStart[s];
                }
                --itemCount;
            }
        }
    }

    /**
     * Always removes the item at row 0, because each removal pulls the rest of the range forward.
     * The count is read once up front because slotItemCount shrinks while this runs.
     */
    private static final void clearItems(int slot) {
        int count = slotItemCount(slot);
        int i = 0;
        while(i < count) {
            int item = itemAt(slot, 0);
            removeItem(item, slot);
            ++i;
        }
    }

    private static final int findNextEnabled(int slot, int row) {
        return findNextSelectable(slot, row, 0);
    }

    /**
     * Steps down from row, skipping rows whose item has flag bit 1. If it runs past the end it
     * returns the last row even when that row is skippable, so the cursor stops at the bottom
     * instead of wrapping. Example: count 5, row 3, row 4 flagged gives 4.
     */
    private static final int findNextSelectable(int slot, int row, int unusedMode) {
        int count = slotItemCount(slot);
        do {
            if(++row >= count) {
                return count - 1;
            }
        } while(hasFlag(itemAt(slot, row), 1));
        return row;
    }

    private static final int findPrevEnabled(int slot, int row) {
        return findPrevSelectable(slot, row, 0);
    }

    /**
     * Mirror of the forward search. It stops at row 0 when it runs off the top, again without
     * wrapping.
     */
    private static final int findPrevSelectable(int slot, int row, int unusedMode) {
        do {
            if(--row < 0) {
                return 0;
            }
        } while(hasFlag(itemAt(slot, row), 1));
        return row;
    }

    /**
     * Slot 13 is the last slot, so its range ends at itemCount; every other slot ends where the
     * next one begins.
     */
    private static final int slotItemCount(int slot) {
        if(slot == 13) {
            return itemCount - slotStart[slot];
        } else {
            return slotStart[slot + 1] - slotStart[slot];
        }
    }

    /**
     * Maps a row within the slot to the item id stored at slotStart plus row. No range check is
     * made.
     */
    private static final int itemAt(int slot, int row) {
        return itemOrder[slotStart[slot] + row];
    }

    /**
     * Returns the first row whose item lacks flag bit 1, or -1 when the slot is empty or every row
     * is skippable. openMenu stores that -1 as targetRow unchanged.
     */
    private static final int firstEnabled(int slot) {
        int count = slotItemCount(slot);
        int row = 0;
        while(row < count) {
            int item = itemAt(slot, row);
            if(!hasFlag(item, 1)) {
                return row;
            }
            ++row;
        }
        return -1;
    }

    /**
     * Called after targetRow has moved up. If the new row is at or above the top visible row, the
     * view scrolls so that row becomes the top. Otherwise the scroll changes only when the row
     * lies below the current row, placing it on the last visible line. Resetting blinkTimer
     * restarts the blink phase of the selected row.
     */
    private static final void adjustScrollUp() {
        blinkTimer = 0;
        if(targetRow <= targetScroll) {
            targetScroll = targetRow;
            return;
        }
        if(targetRow > currentRow) {
            int top = targetRow - (visibleCount(currentMenu, scrollOffset) - 1);
            if(top < 0) {
                top = 0;
            }
            targetScroll = top;
        }
    }

    /**
     * Called after targetRow has moved down. top is the scroll that puts targetRow on the last
     * visible line, and the scroll only ever grows here. Example: 4 rows fit and targetRow is 5,
     * so top is 2; with scrollOffset 1 the view moves to 2, with scrollOffset 3 it stays. A target
     * above the current row resets the scroll to computeScrollTop instead.
     */
    private static final void adjustScrollDown() {
        blinkTimer = 0;
        if(targetRow < currentRow) {
            targetScroll = computeScrollTop(currentMenu);
            return;
        } else {
            int top = targetRow - (visibleCount(currentMenu, scrollOffset) - 1);
            if(top < 0) {
                top = 0;
            }
            if(top >= scrollOffset) {
                targetScroll = top;
            }
            return;
        }
    }

    /**
     * Returns the scroll that keeps the first selectable row on screen: that row minus (rows that
     * fit − 1), clamped at 0. Example: first selectable row 6 with 4 rows fitting gives top 3, so
     * row 6 is the last row shown.
     */
    private static final int computeScrollTop(int slot) {
        int visible = visibleCount(slot, 0);
        int top = firstEnabled(slot) - (visible - 1);
        if(top < 0) {
            return 0;
        } else {
            return top;
        }
    }

    /**
     * Counts how many rows, starting at row, fit into slotListHeight by adding itemLineHeight for
     * each. It stops at the first row that would overflow or at the end of the slot. Example: a
     * type-0 slot is 52 high and plain rows are 13, so 4 fit. Slot 10 is 9 × 15 = 135 high and
     * holds one 13-high spacer plus eight 15-high rows (133 in total), so all 9 fit.
     */
    private static final int visibleCount(int slot, int row) {
        int height = 0;
        int visible = 0;
        int item = itemAt(slot, row);
        int maxHeight = slotListHeight(slot);
        int count = slotItemCount(slot);
        while(height + itemLineHeight(item) <= maxHeight) {
            height += itemLineHeight(item);
            ++visible;
            ++row;
            item = itemAt(slot, row);
            if(row >= count) {
                break;
            }
        }
        return visible;
    }

    private static final void setFlags(int item, int flags) {
        itemFlags[item] = (byte)flags;
    }

    /**
     * True only when every bit of flag is set in the item's flags.
     */
    private static final boolean hasFlag(int item, int flag) {
        return (itemFlags[item] & flag) == flag;
    }

    /**
     * Only sets the transition targets; update makes the switch on its next tick while state is 1.
     * Opening a slot of type 1 (slots 0 and 1) empties the history first, so back can never climb
     * above it. Opening slot 3 stops the sound, and the pending key code and the timers are reset.
     */
    public static final void openMenu(int menuTarget) {
        if (menuTarget == -1) {
            return;
        }
        if (menuTarget == 3) {
            GameCanvas.stopSound();
        }
        if (slotTypes[menuTarget] == 1) {
            clearHistory();
        }
        targetMenu = menuTarget;
        targetRow = firstEnabled(menuTarget);
        targetScroll = computeScrollTop(menuTarget);
        transitionTimer = 0;
        blinkTimer = 0;
        GameCanvas.instance.stateTimer = 0;
        GameCanvas.keyCode = 0;
    }

    /**
     * Opens a menu with no transition. The targets from openMenu are copied straight into the
     * current values, history starts empty and GameCanvas.state becomes 5, the value the back
     * logic compares previousGameState against. The game state on entry is saved in
     * previousGameState so that closing can restore it. transitionState 1 makes the next update
     * set state back to 1. Entering slot 0 first releases the language images and image 0.
     */
    public static final void enterMenu(int menuTarget) {
        if (menuTarget == 0) {
            GameCanvas.clearLanguageImages();
            GameCanvas.images[0] = null;
        }
        previousGameState = GameCanvas.state;
        clearHistory();
        openMenu(menuTarget);
        currentMenu   = targetMenu;
        currentRow    = targetRow;
        scrollOffset  = targetScroll;
        transitionState  = 1;
        blinkTimer  = 0;
        GameCanvas.state = 5;
        refreshMenu();
    }

    /**
     * Gates the statistics on results slot 11: while false, updateScore waits 10 ticks and the
     * first select press on a type-4 slot only sets this flag. buildMenu sets it true at once, and
     * nothing in this class sets it back to false.
     */
    public static boolean detailsShown = false;
    /**
     * Reuses slot 12 as a confirmation screen. Its header becomes the item's parameter read as a
     * text id (66 for item 15, 65 for item 22), and the item is kept in lastSelected.
     * executeAction refuses kind-5 items outside slot 12, so these actions run only after this
     * confirmation.
     */
    public static final void askConfirm(int item) {
        lastSelected = item;
        slotTextIds[12] = itemParams[item];
        itemKinds[80] = 0;
        itemTextIds[80] = 9;
        openMenu(12);
    }

    /**
     * Text id to show once on the level-end screen, or -1 for none. handleInput opens it on the
     * next select press in phase 8 and then clears it.
     */
    public static int pendingMessageId = -1;
    /**
     * Unlocks content based on the story level number. Only with playMode 20 and levelType 20, it
     * compares levelNumber plus one against fixed thresholds and raises a LevelController limit
     * only if it is still lower, queuing a message each time. Example: levelNumber 15 gives 16, so
     * a maxLevelIndex below 20 becomes 20 with message 54. The branches form one chain, so at 34
     * the endless unlock is checked only once maxLevelIndex is already 60.
     */
    public static final void updateAchievements() {
        if (LevelController.playMode == 20 && LevelController.levelType == 20) {
            if (LevelController.levelNumber + 1 == 4 && LevelController.maxLevelIndex < 10) {
                LevelController.maxLevelIndex = 10;
                pendingMessageId = 51;
            } else if (LevelController.levelNumber + 1 == 16 && LevelController.maxLevelIndex < 20) {
                LevelController.maxLevelIndex = 20;
                pendingMessageId = 54;
            } else if (LevelController.levelNumber + 1 == 22 && LevelController.maxLevelIndex < 30) {
                LevelController.maxLevelIndex = 30;
                pendingMessageId = 54;
            } else if (LevelController.levelNumber + 1 == 31 && LevelController.maxLevelIndex < 40) {
                LevelController.maxLevelIndex = 40;
                pendingMessageId = 54;
            } else if (LevelController.levelNumber + 1 == 34 && LevelController.maxLevelIndex < 60) {
                LevelController.maxLevelIndex = 60;
                pendingMessageId = 54;
            } else {
                if (LevelController.levelNumber + 1 == 25 && LevelController.maxTimeTrialIndex < 20) {
                    // lastTimeTrialIndex advances only when it sat one below the old limit.
                    if (LevelController.lastTimeTrialIndex + 1 == LevelController.maxTimeTrialIndex) {
                        LevelController.lastTimeTrialIndex++;
                    }
                    LevelController.maxTimeTrialIndex = 20;
                    pendingMessageId = 52;
                    return;
                } else {
                    if (LevelController.levelNumber + 1 == 34 && LevelController.endlessUnlocked != 127) {
                        LevelController.endlessUnlocked = 127;
                        pendingMessageId = 53;
                        return;
                    }
                }
            }
        } else if (LevelController.playMode == 127 && LevelController.levelType == 16 && LevelController.lastLevelIndex + 1 >= LevelController.maxLevelIndex && LevelController.maxLevelIndex < 60) {
            pendingMessageId = 56;
        }
    }

    /**
     * Builds results slot 11 for the level that just ended. It adds stat rows chosen by levelType,
     * then the bonus row 56, the skippable spacer 81, the total row 57 and items 77 and 80, and
     * enters the slot with the cursor on the last row. Every stat parameter and the bonus are
     * zeroed first, and LevelController.score becomes baseScore for updateScore. levelType 16
     * shows a text screen instead and returns before adding any row.
     */
    public static final void buildMenu(int levelType) {
        detailsShown = true;
        updateAchievements();
        clearItems(11);
        // Items 77 and 80 lose their text so they draw nothing; updateScore gives item 80 text 64
        // once details are shown.
        itemTextIds[77] = -1;
        itemKinds[80] = 0;
        itemTextIds[80] = -1;
        itemParams[49] = 0;
        itemParams[50] = 0;
        itemParams[51] = 0;
        itemParams[52] = 0;
        itemParams[54] = 0;
        itemParams[55] = 0;
        bonusScore = 0;
        pageCount = 0;
        baseScore = LevelController.score;
        switch (levelType) {
            case 16: {
                if (LevelController.remainingCount > 0) {
                    openItem(45, 2);
                } else {
                    // Text 47 is replaced by 46 once maxLevelIndex has reached 60; otherwise the
                    // text is picked at random from this range.
                    int itemCode = 46 + GameCanvas.randomBelow(4);
                    if (LevelController.maxLevelIndex == 60 && itemCode == 47) {
                        itemCode = 46;
                    }
                    openItem(itemCode, 2);
                }
                return;
            }
            case 17: {
                insertItem(49, 11);
                insertItem(50, 11);
                insertItem(54, 11);
                break;
            }
            case 18: {
                insertItem(49, 11);
                insertItem(50, 11);
                insertItem(51, 11);
                insertItem(55, 11);
                break;
            }
            case 20: {
                insertItem(49, 11);
                insertItem(50, 11);
                insertItem(51, 11);
                // The lives row appears only while the player has lives left.
                if (LevelController.player.lives > 0) {
                    insertItem(52, 11);
                }
                break;
            }
            default:
                break;
        }
        insertItem(56, 11);
        insertItem(81, 11);
        insertItem(57, 11);
        insertItem(77, 11);
        insertItem(80, 11);
        enterMenu(11);
        // Set after enterMenu, so the cursor starts on item 80 at the bottom rather than on the
        // first selectable row.
        currentRow = targetRow = (slotItemCount(11) - 1);
    }

    /**
     * Render mode and text anchor of the current text screen, both set by openMenuWithMode. In
     * mode 1 the list height gets no extra 26 pixels, paintMenu draws a full-screen gradient
     * instead of a panel, and select skips the paging logic in handleInput. Anchors 4 and 8 shift
     * the text block in paintItem; anchors 2 and 3 reposition the panel in paintMenu.
     */
    public static int mode = 0;
    public static int align = 1;
    public static final void openItem(int textId, int renderMode) {
        openMenuWithMode(textId, renderMode, 1);
    }

    /**
     * Shows a text id as a paged text screen in slot 13, which is rebuilt to hold only item 78,
     * turned into a kind-2 block carrying the text. The view size comes from renderMode: 3 shares
     * mode 1's size, and any other value keeps the previous size. Inside a running menu (state 5)
     * outside phase 8 it stacks the current screen and transitions; otherwise it enters the menu
     * directly.
     */
    public static final void openMenuWithMode(int textId, int renderMode, int textAnchor) {
        mode = renderMode;
        align = textAnchor;
        textPage = 0;
        switch (renderMode) {
            case 0: {
                viewWidth = viewWidth0;
                viewHeight = viewHeight0;
                break;
            }
            case 1: {
                viewWidth = viewWidth1;
                viewHeight = viewHeight1;
                break;
            }
            case 2: {
                viewWidth = viewWidth2;
                viewHeight = viewHeight2;
                break;
            }
            case 3: {
                viewWidth = viewWidth1;
                viewHeight = viewHeight1;
                break;
            }
            default:
                break;
        }
        // Text ids 143 onwards hold two multi-string sections that are wrapped together.
        wrappedLines = null;
        // For the two section starts, pageCount is filled in later by wrapStrings while painting;
        // clearing wrappedLines above forces that rewrap. The end of each range is its start plus
        // GameCanvas.storyStringCount or creditStringCount.
        if (textId == 143) {
            multiTextStart = 143;
            multiTextEnd = 143 + GameCanvas.storyStringCount;
        } else if (textId == (143 + GameCanvas.storyStringCount)) {
            multiTextStart = 143 + GameCanvas.storyStringCount;
            multiTextEnd = multiTextStart + GameCanvas.creditStringCount;
        } else {
            multiTextStart = -1;
            pageCount = GameCanvas.countPages(textId, viewWidth, viewHeight);
        }
        clearItems(13);
        insertItem(78, 13);
        itemTextIds[78] = (short)textId;
        itemKinds[78] = 2;
        if (GameCanvas.state == 5 && LevelController.phase != 8) {
            pushHistory();
            openMenu(13);
            return;
        }
        enterMenu(13);
    }

    /**
     * Turns back one text page, stopping at page 0. With one page or none, nothing changes and the
     * blink is not reset.
     */
    private static final void pageUp() {
        if (pageCount <= 1) {
            return;
        }
        if (--textPage < 0) {
            textPage = 0;
        }
        blinkTimer = 0;
    }

    /**
     * Turns forward one text page, stopping at pageCount − 1.
     */
    private static final void pageDown() {
        if (pageCount <= 1) {
            return;
        }
        if (++textPage > pageCount - 1) {
            textPage = pageCount - 1;
        }
        blinkTimer = 0;
    }

    /**
     * Steps the score-table view back by one page of 8 entries, cycling 16, 8, 0 and wrapping from
     * 0 to 16. refreshMenu then picks the header that matches the offset.
     */
    private static final void shiftLeft() {
        scoreTableOffset -= 8;
        if (scoreTableOffset < 0) {
            scoreTableOffset = 16;
        }
        blinkTimer = 0;
    }

    /**
     * Steps forward by 8; 16 + 8 = 24 exceeds 16, so it wraps to 0.
     */
    private static final void shiftRight() {
        scoreTableOffset += 8;
        if (scoreTableOffset > 16) {
            scoreTableOffset = 0;
        }
        blinkTimer = 0;
    }

    /**
     * Fills level-list slot 9 with the page that holds LevelController.lastLevelIndex. pageStart
     * is that index rounded down to a multiple of 10, and the cursor goes to the remainder. Rows
     * past maxLevelIndex are padded with spacer item 81, so the slot always has 10 rows. Example:
     * maxLevelIndex 25 and lastLevelIndex 23 give pageStart 20, targetRow 3, items 66 to 70 and
     * then five spacers.
     */
    public static final void buildPage(int levelType) {
        totalItems = LevelController.maxLevelIndex;
        pageStart = LevelController.lastLevelIndex / 10 * 10;
        targetRow = LevelController.lastLevelIndex % 10;
        int visible = pageStart + 10 > totalItems ? totalItems - pageStart : 10;
        clearItems(9);
        for (int i = 0; i < 10; i++) {
            insertItem(i < visible ? 66 + i : 81, 9);
        }
    }

    /**
     * Going back from the first page wraps to the last page start, (totalItems − 1) / 10 × 10; for
     * 25 levels that is 20. The cursor is pulled up when the new page has fewer rows.
     */
    private static final void prevPage() {
        pageStart -= 10;
        if (pageStart < 0) {
            pageStart = (totalItems - 1) / 10 * 10;
        }
        int visible = pageStart + 10 > totalItems ? totalItems - pageStart : 10;
        clearItems(9);
        for (int i = 0; i < 10; i++) {
            insertItem(i < visible ? 66 + i : 81, 9);
        }
        if (targetRow >= visible) {
            targetRow = visible - 1;
        }
        blinkTimer = 0;
    }

    /**
     * Going past the last page wraps to page start 0. The cursor is clamped the same way as in
     * prevPage.
     */
    private static final void nextPage() {
        pageStart += 10;
        if (pageStart >= totalItems) {
            pageStart = 0;
        }
        int visible = pageStart + 10 > totalItems ? totalItems - pageStart : 10;
        clearItems(9);
        for (int i = 0; i < 10; i++) {
            insertItem(i < visible ? 66 + i : 81, 9);
        }
        if (targetRow >= visible) {
            targetRow = visible - 1;
        }
        blinkTimer = 0;
    }

    /**
     * Saves currentMenu with its row and scroll so popHistory can return to the same spot. Nothing
     * is pushed when the stack is full or its top already holds this menu. A type-1 menu empties
     * the stack first, so it becomes the bottom entry.
     */
    public static final void pushHistory() {
        if (historyDepth >= 7) {
            return;
        }
        if (currentMenu == peekHistory()) {
            return;
        }
        if (slotTypes[currentMenu] == 1) {
            clearHistory();
        }
        historyMenu[historyDepth] = (byte) currentMenu;
        historyRow[historyDepth] = (byte) currentRow;
        historyScroll[historyDepth] = (byte) scrollOffset;
        historyDepth++;
    }

    /**
     * Like openMenu, this only sets targets and update makes the switch. With an empty stack it
     * changes nothing, which is how a back press with historyDepth 0 keeps a targetMenu of -3 set
     * just before.
     */
    public static final void popHistory() {
        if (historyDepth <= 0) {
            return;
        }
        historyDepth--;
        targetMenu = historyMenu[historyDepth];
        targetRow = historyRow[historyDepth];
        targetScroll = historyScroll[historyDepth];
        GameCanvas.instance.stateTimer = 0;
    }

    /**
     * Returns the menu on top of the stack, or -1 when it is empty. paintMenu uses it to tell
     * whether a type-2 slot was opened from menu 3.
     */
    private static final int peekHistory() {
        if (historyDepth > 0 && historyDepth <= 8) {
            return historyMenu[historyDepth - 1];
        }
        return -1;
    }

    public static final void clearHistory() {
        historyDepth = 0;
    }

    // Key codes: 2 and 4 move the cursor, 3 and 5 page or toggle, 1 and 13 select, 14 goes back.
    public static final void handleInput(boolean dismiss) {
        // Acts only while state is 1; during a transition the key is dropped, because keyCode is
        // cleared at the end either way. Movement and paging keys act and leave through break
        // menuState. Select keys, and keys 3 and 5 on toggle rows, leave the key switch by a plain
        // break and fall into the selection chain below.
        menuState:
        switch (state) {
            case 1: {
                // Cleared on each handled press. Back paths set it so that update's transition
                // returns or closes without running the selected item's action.
                historyBypass = false;
                int selected = itemAt(currentMenu, currentRow);
                switch (GameCanvas.keyCode) {
                    case 1:
                    case 13:
                        break;
                    case 2:
                        // Type-3 text screens turn pages with up and down; type-4 screens and
                        // confirmation slot 12 ignore these keys.
                        if (slotTypes[currentMenu] == 3) {
                            pageUp();
                            break menuState;
                        }
                        if (slotTypes[currentMenu] == 4 || currentMenu == 12) {
                            break menuState;
                        }
                        targetRow = findPrevEnabled(currentMenu, currentRow);
                        adjustScrollUp();
                        break menuState;
                    case 3:
                    case 5:
                        if (currentMenu == 10) {
                            if (GameCanvas.keyCode == 5) {
                                shiftLeft();
                                break menuState;
                            }
                            if (GameCanvas.keyCode == 3) {
                                shiftRight();
                            }
                            break menuState;
                        }
                        // The level list pages sideways only when there are more than 10 levels.
                        if (currentMenu == 9 && totalItems > 10) {
                            if (GameCanvas.keyCode == 5) {
                                prevPage();
                                break menuState;
                            }
                            if (GameCanvas.keyCode == 3) {
                                nextPage();
                            }
                            break menuState;
                        }
                        // Only toggle rows (kinds 1 and 6) react to left and right. They take the
                        // select path below, which runs their toggle action because their
                        // parameter is -1.
                        if (itemKinds[selected] != 1 && itemKinds[selected] != 6) {
                            break menuState;
                        }
                        break;
                    case 4:
                        if (slotTypes[currentMenu] == 3) {
                            pageDown();
                            break menuState;
                        }
                        if (slotTypes[currentMenu] == 4 || currentMenu == 12) {
                            break menuState;
                        }
                        targetRow = findNextEnabled(currentMenu, currentRow);
                        adjustScrollDown();
                        break menuState;
                    case 14:
                        // Back key. Dropping wrappedLines forces the next multi-string text to be
                        // wrapped again.
                        wrappedLines = null;
                        if (currentMenu == 2) {
                            GameCanvas.instance.saveOptions();
                        }
                        // While the demo offer text is up, back ends the app; while the portal
                        // offer is up, back closes it through action 21.
                        if (GameCanvas.demoOfferShown) {
                            GameCanvas.resetToTitle();
                            GameCanvas.exitApp();
                            break menuState;
                        }
                        if (GameCanvas.portalOfferShown) {
                            GameCanvas.portalOfferShown = false;
                            executeAction(21);
                            break menuState;
                        }
                        if (currentMenu == 3) {
                            GameCanvas.playMusic(GameCanvas.currentMusic);
                        }
                        if (currentMenu == 12 && previousGameState == 6) {
                            GameCanvas.playMusic(GameCanvas.currentMusic);
                        }
                        // On menus 0, 1 and 8, back asks to quit through the confirmation slot
                        // instead of leaving.
                        if (currentMenu != 8 && currentMenu != 0 && currentMenu != 1) {
                            if (currentMenu == 6) {
                                historyBypass = true;
                                pushHistory();
                                askConfirm(22);
                                break menuState;
                            }
                            // With no stacked screen and menus opened from outside menu state,
                            // back means leaving the menus, marked by targetMenu -3. The checks
                            // below may instead redirect to menu 3 or cancel the close by
                            // restoring targetMenu.
                            if (historyDepth == 0 && previousGameState != 5) {
                                targetMenu = -3;
                                if (GameCanvas.scriptRunning && currentMenu != 3) {
                                    historyBypass = true;
                                    pushHistory();
                                    openMenu(3);
                                    break menuState;
                                }
                                // Results screens (type 4), and text screens during phase 8,
                                // cannot be left with back.
                                if (slotTypes[currentMenu] == 4 || LevelController.phase == 8 && slotTypes[currentMenu] == 3) {
                                    targetMenu = currentMenu;
                                    break menuState;
                                }
                                if (LevelController.playMode != 20 && LevelController.levelType == 15
                                        && !GameCanvas.scriptRunning) {
                                    historyBypass = true;
                                    pushHistory();
                                    openMenu(3);
                                    break menuState;
                                }
                            }
                            // With history this returns to the previous screen. With none, any -3
                            // set above stays in place, and because historyBypass is set, update
                            // then restores previousGameState.
                            historyBypass = true;
                            popHistory();
                            break menuState;
                        }
                        historyBypass = true;
                        pushHistory();
                        askConfirm(15);
                        break menuState;
                    default:
                        break menuState;
                }
                // Select on a paged text screen outside mode 1 and phase 8. With the demo offer
                // up, it opens the URL for the current language and exits. Key 13 during a script
                // advances the script. Key 1 turns pages until the last one, then shows the next
                // queued script text if any, and closes through action 21.
                if (slotTypes[currentMenu] == 3 && mode != 1 && LevelController.phase != 8) {
                    if (GameCanvas.demoOfferShown) {
                        if (GameCanvas.demoUrls[GameCanvas.languageIndex] != null) {
                            GMIDlet.openUrl(GameCanvas.demoUrls[GameCanvas.languageIndex]);
                            GameCanvas.exitApp();
                        }
                        break;
                    }
                    if (GameCanvas.scriptRunning && GameCanvas.keyCode == 13) {
                        GameCanvas.instance.advanceScript();
                        previousGameState = 4;
                        break;
                    }
                    if (GameCanvas.keyCode == 1) {
                        if (textPage < pageCount - 1) {
                            pageDown();
                            break;
                        }
                        // scriptPos is stepped back before peekScriptArg reads the next queued
                        // text id into scriptTextId, and stepped forward again when that returns
                        // -1.
                        if (scriptTextId != -1 && GameCanvas.scriptRunning) {
                            popHistory();
                            openItem(scriptTextId, 0);
                            GameCanvas.scriptPos--;
                            scriptTextId = GameCanvas.instance.peekScriptArg();
                            if (scriptTextId == -1) {
                                GameCanvas.scriptPos++;
                            }
                        }
                        executeAction(21);
                        break;
                    }
                }
                if (slotTypes[currentMenu] == 3 && mode == 1 && GameCanvas.portalOfferShown) {
                    if (GameCanvas.portalUrl != null) {
                        GMIDlet.openUrl(GameCanvas.portalUrl);
                    }
                    break;
                }
                // In the confirmation slot only key 13 runs the remembered action; other select
                // keys do nothing.
                if (currentMenu == 12) {
                    if (GameCanvas.keyCode == 13) {
                        executeAction(lastSelected);
                    }
                    break;
                }
                // The first press on a results screen reveals the statistics instead of acting.
                if (slotTypes[currentMenu] == 4 && !detailsShown) {
                    detailsShown = true;
                    break;
                }
                // Level-end sequence in phase 8, one step per press. It starts the credits when
                // the story moves on to level type 14 (unless the player flags equal 2), then
                // shows any pending message, then turns the remaining text pages. Last, by case,
                // it saves the endless score and opens menu 6, returns to the title after message
                // 56, or finishes the level and closes.
                if (LevelController.phase == 8) {
                    if (LevelController.playMode == 20 && LevelController.nextLevelType == 14 && LevelController.player.flags != 2L) {
                        GameCanvas.instance.startCredits();
                        break;
                    }
                    if (pendingMessageId != -1) {
                        openItem(pendingMessageId, 0);
                        if (pendingMessageId == 56) {
                            pendingReturn = true;
                        }
                        pendingMessageId = -1;
                        break;
                    }
                    if (textPage < pageCount - 1) {
                        pageDown();
                        break;
                    }
                    if (LevelController.levelType == 18) {
                        LevelController.endlessScore = LevelController.score;
                        GameCanvas.writeSave();
                        enterMenu(6);
                        // Leaving phase 8 means later presses on menu 6 skip this level-end
                        // sequence.
                        LevelController.phase = 6;
                        break;
                    }
                    if (pendingReturn) {
                        pendingReturn = false;
                        GameCanvas.writeSave();
                        executeAction(21);
                        GameCanvas.resetToTitle();
                        break;
                    }
                    previousGameState = 4;
                    LevelController.finishLevel();
                    executeAction(21);
                    break;
                }

                // Normal entries dispatch on their parameter: -2 goes back, and -3 closes, with
                // update running the item's action during the closing transition. Kind 5 asks for
                // confirmation first, any other menu id is stacked and opened, and -1 or the
                // current menu's own id runs the action now.
                if (itemParams[selected] == -2) {
                    popHistory();
                    break;
                }
                if (itemParams[selected] == -3) {
                    targetMenu = -3;
                    break;
                }
                if (itemKinds[selected] == 5) {
                    pushHistory();
                    askConfirm(selected);
                    break;
                }
                if (itemParams[selected] != currentMenu && itemParams[selected] != -1) {
                    pushHistory();
                    openMenu(itemParams[selected]);
                    break;
                }
                executeAction(selected);
                break;
            }
            default:
                break;
        }
        // Every path ends here, so a press is consumed even when no branch used it.
        GameCanvas.keyCode = 0;
    }

    /**
     * Advances the menus by one tick. In idle state 1, a changed targetMenu starts a switch;
     * otherwise a changed row is applied along with its target scroll. The transitionState machine
     * below completes the switch. refreshMenu runs every tick, so the dynamic lists are rebuilt
     * each frame.
     */
    public static final void update() {
        // Read before the switch, so actions run for the item selected on the screen being left.
        int selected = itemAt(currentMenu, currentRow);
        switch (state) {
            case 1:
                if (currentMenu != targetMenu) {
                    state = 2;
                    transitionState = 2;
                    transitionTimer = 0;
                }
                if (state == 1) {
                    if (currentRow != targetRow) {
                        currentRow   = targetRow;
                        scrollOffset = targetScroll;
                        blinkTimer   = 0;
                    }
                }
                break;
            default:
                break;
        }
        switch (transitionState) {
            case 1:
                // transitionTimer is only ever set to 0 or counted up in this class, so this test
                // passes on the tick the phase is reached.
                if (transitionTimer >= 0) {
                    transitionTimer = 0;
                    transitionState = 0;
                    state       = 1;
                }
                break;

            case 2:
                if (transitionTimer >= 0) {
                    transitionTimer = 0;
                    // A target menu of -3 closes the menu.
                    if (targetMenu == -3) {
                        // A back press with no history returns to the game state saved on entry
                        // and restarts the current music. Any other close runs the selected item's
                        // action, such as starting a level from the level list.
                        if (historyBypass && historyDepth == 0) {
                            GameCanvas.state = previousGameState;
                            GameCanvas.keyCode = 0;
                            GameCanvas.playMusic(GameCanvas.currentMusic);
                            break;
                        }
                        executeAction(selected);
                        break;
                    }
                    // Actions also run when moving to a real menu, unless a back path set
                    // historyBypass. That is how item 8 runs buildPage(16) to fill slot 9 before
                    // the list appears; items with no case in executeAction do nothing.
                    if (targetMenu != -3 && !historyBypass) {
                        executeAction(selected);
                    }
                    currentMenu = targetMenu;
                    currentRow = targetRow;
                    scrollOffset = targetScroll;
                    blinkTimer = 0;
                    // The next tick's case 1 sets state back to 1, so input is accepted again.
                    transitionState = 1;
                }
                break;
            default:
                break;
        }
        transitionTimer++;
        blinkTimer++;
        refreshMenu();
    }

    /**
     * Runs the effect of an item id; ids with no case do nothing. Kind-5 items are refused outside
     * confirmation slot 12. Cases that break instead of returning (item 7 when there is no save,
     * and item 27) fall through to the new-story start after the switch. Level starts call
     * LevelController.startLevel and then set GameCanvas.state to 4.
     */
    public static final void executeAction(int itemId) {
        if (itemKinds[itemId] == 5 && currentMenu != 12) return;
        switch (itemId) {
            case 5:
                setSoundEnabled(true);
                GameCanvas.instance.saveOptions();
                GameCanvas.resetToTitle();
                return;
            case 6:
                setSoundEnabled(false);
                SoundManager.stopCurrent();
                GameCanvas.instance.saveOptions();
                GameCanvas.resetToTitle();
                return;
            case 7:
                // With no saved story level (saved level number 0 or less and saved type 20 or
                // 127), a new game starts at once. Otherwise menu 4 offers item 26, which resumes
                // the save, and item 27, which starts anew.
                if (LevelController.savedLevelNumber <= 0 && (LevelController.savedLevelType == 20 || LevelController.savedLevelType == 127)) {
                    break;
                }
                pushHistory();
                openMenu(4);
                return;
            case 8:
            case 32:
                buildPage(16);
                return;
            case 9:
                // Item 9 also moves to slot 5 through its parameter, and this action runs during
                // that transition. It starts the first time trial directly only while
                // lastTimeTrialIndex is 0 or less; otherwise the choice is left to slot 5's items
                // 28 (continue) and 29 (restart from 0).
                if (LevelController.lastTimeTrialIndex > 0) return;
                LevelController.lastTimeTrialIndex = 0;
                LevelController.timeTrialScore = 0;
                LevelController.playMode = 127;
                LevelController.startLevel(17, LevelController.lastTimeTrialIndex, LevelController.timeTrialScore);
                GameCanvas.state = 4;
                return;
            case 10:
                LevelController.playMode = 127;
                LevelController.startLevel(18, 0, 0);
                GameCanvas.state = 4;
                return;
            case 13:
                openItem(143 + GameCanvas.storyStringCount, 1);
                return;
            case 14:
                openMenuWithMode(143, 1, 4);
                return;
            case 15:
                GameCanvas.instance.midlet.quit();
                return;
            case 16:
                // Flips the sound option; in level type 14 the current music is restarted to
                // match.
                setSoundEnabled(!SoundManager.enabled);
                if (LevelController.levelType == 14) {
                    GameCanvas.playMusic(GameCanvas.currentMusic);
                    return;
                }
                return;
            case 17:
                GameCanvas.languageIndex = GameCanvas.nextIndex(GameCanvas.languageIndex, GameCanvas.languageCount);
                GameCanvas.instance.loadFont();
                GameCanvas.instance.loadText();
                GameCanvas.instance.loadTitleImage();
                return;
            case 18:
                // Item 18's shown state follows GameCanvas.soundOn through refreshMenu, and the
                // choice is saved at once.
                GameCanvas.soundOn = !GameCanvas.soundOn;
                GameCanvas.writeSave();
                return;
            case 19:
                // After resetting progress, it returns to the stacked screen without running
                // another action.
                GameCanvas.resetProgress();
                historyBypass = true;
                popHistory();
                return;
            case 21:
                // Closes the current text or menu. In demo mode, once nextLevelNumber reaches 1,
                // it shows the demo offer text instead. Otherwise it returns to the stacked screen
                // or, with none, to previousGameState.
                if (GameCanvas.demoMode && LevelController.nextLevelNumber >= 1) {
                    GameCanvas.demoOfferShown = true;
                    LevelController.nextLevelNumber = 0;
                    GameCanvas.keyCode = 0;
                    historyBypass = true;
                    openItem(GameCanvas.demoTextId, 0);
                    return;
                }
                if (historyDepth > 0) {
                    popHistory();
                } else {
                    GameCanvas.state = previousGameState;
                    if (currentMenu == 3) {
                        GameCanvas.playMusic(GameCanvas.currentMusic);
                    }
                }
                GameCanvas.keyCode = 0;
                return;
            case 22:
                GameCanvas.resetToTitle();
                return;
            case 23:
            case 30:
                // Restarts the current level with LevelController.scoreBase as its score. A
                // running script is made skippable and restarts from position 0.
                LevelController.startLevel(LevelController.levelType, LevelController.levelNumber, LevelController.scoreBase);
                GameCanvas.state = 4;
                if (GameCanvas.scriptRunning) {
                    GameCanvas.scriptSkippable = true;
                    GameCanvas.scriptPos = 0;
                    return;
                }
                return;
            case 24:
            case 25:
                // In story mode the next level comes from nextLevelType and nextLevelNumber; in
                // other modes the level number is incremented within the same type.
                if (LevelController.playMode == 20) {
                    LevelController.startLevel(LevelController.nextLevelType, LevelController.nextLevelNumber, LevelController.score);
                } else {
                    LevelController.startLevel(LevelController.levelType, ++LevelController.levelNumber, LevelController.score);
                }
                GameCanvas.state = 4;
                return;
            case 26:
                LevelController.playMode = 20;
                // A savedLevelType of Integer.MAX_VALUE is replaced by type 20 before resuming.
                if (LevelController.savedLevelType == Integer.MAX_VALUE) {
                    LevelController.savedLevelType = 20;
                }
                LevelController.startLevel(LevelController.savedLevelType, LevelController.savedLevelNumber, LevelController.savedScore);
                GameCanvas.state = 4;
                return;
            case 27:
                break;
            case 28:
                LevelController.playMode = 127;
                LevelController.startLevel(17, LevelController.lastTimeTrialIndex, LevelController.timeTrialScore);
                GameCanvas.state = 4;
                return;
            case 29:
                LevelController.lastTimeTrialIndex = 0;
                LevelController.timeTrialScore = 0;
                LevelController.playMode = 127;
                LevelController.startLevel(17, LevelController.lastTimeTrialIndex, LevelController.timeTrialScore);
                GameCanvas.state = 4;
                return;
            case 31:
                GameCanvas.resetToTitle();
                return;
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48: {
                // Items 35 to 48 map to stage indexes 0 to 13 of level type 15; item 38, for
                // example, gives stage 3.
                int stageIndex = itemId - 35;
                LevelController.playMode = 127;
                GameCanvas.scriptRunning = false;
                LevelController.startLevel(15, stageIndex, 0);
                GameCanvas.state = 4;
                return;
            }
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
                // List rows map to absolute level indexes: pageStart 20 with item 68 gives index
                // 22. The index is stored so that buildPage reopens the list on that page.
                LevelController.lastLevelIndex = (byte) (pageStart + itemId - 66);
                LevelController.playMode = 127;
                LevelController.startLevel(16, LevelController.lastLevelIndex, 0);
                GameCanvas.state = 4;
                return;
            case 76:
                // Marks the portal offer as shown, so select opens the portal URL and back closes
                // the offer.
                GameCanvas.portalOfferShown = true;
                openMenuWithMode(29, 1, 4);
                return;
            case 80:
                executeAction(21);
                return;
            default:
                return;
        }
        // New story game.
        Player2.lives = 4;
        LevelController.savedLevelNumber = 0;
        LevelController.savedScore = 0;
        LevelController.playMode = 20;
        LevelController.startLevel(15, 0, 0);
        GameCanvas.state = 4;
    }

    /**
     * Height available for rows, by slot type. Types 0 to 2 get 52, type 4 gets 150 and type 6
     * gets 130. A text screen gets viewHeight plus 26 unless in mode 1. Type 5 gets 15 per row,
     * room for every row at most 15 high. Unknown types get 0.
     */
    private static final int slotListHeight(int slot) {
        switch(slotTypes[slot]) {
            case 0:
            case 1:
            case 2:
                return 52;
            case 3:
                return viewHeight + (mode == 1 ? 0 : 26);
            case 4:
                return 150;
            case 5:
                return slotItemCount(slot) * 15;
            case 6:
                return 130;
            default:
                return 0;
        }
    }

    /**
     * Height of the drawn content. Row heights from the top are summed until the sum reaches the
     * list height or the last row, capped at the list height, then the wrapped header adds 13 per
     * line plus 1. Example: six 13-high rows in a 52-high slot give 52, and a two-line header
     * makes 79. paintMenu halves this value to centre the content.
     */
    public static final int measureSlot(int slot) {
        int height = 0;
        int row = 0;
        int item = itemAt(slot, 0);
        int maxHeight = slotListHeight(slot);
        while(height < maxHeight) {
            height += itemLineHeight(item);
            if(row == slotItemCount(slot) - 1) {
                break;
            }

            item = itemAt(slot, ++row);
        }

        if(height > maxHeight) {
            height = maxHeight;
        }

        if(slotTextIds[slot] != -1) {
            height += GameCanvas.wrapCount(slotTextIds[slot], viewWidth0) * 13 + 1;
        }

        return height;
    }

    /**
     * A text block takes the whole view height, so one block fills a text screen; score rows are
     * 15 high and all other rows 13.
     */
    public static final int itemLineHeight(int itemIndex) {
        switch(itemKinds[itemIndex]) {
            case 2:
                return viewHeight;
            case 3:
                return 15;
            default:
                return 13;
        }
    }

    public static final void paint(Graphics g) {
        paintMenu(g, currentMenu);
    }


    public static int boxY, boxX, boxW, boxH;
    /**
     * Draws a slot: a panel as tall as the list height plus 60, centred on panelCenterY, with the
     * content block centred by measureSlot. Slot-type cases then adjust placement, the panel and
     * the soft-key codes. Scroll markers, the header and the visible rows follow. leftKey and
     * rightKey are codes passed to GameCanvas's soft-key drawing.
     */
    public static final void paintMenu(Graphics g, int slot) {
        int count = slotItemCount(slot);
        int top = panelCenterY - measureSlot(slot) / 2;
        short centerX = GameCanvas.centerX;
        boxW = baseWidth;
        boxH = slotListHeight(slot) + 60;
        boxY = panelCenterY - boxH / 2;
        boxX = centerX - boxW / 2;
        int leftKey = 1;
        int rightKey = 0;
        if(historyDepth == 0 && previousGameState == 4) {
            rightKey = 0;
        }
        if (currentMenu == 1) {
            rightKey = 0;
        }

        switch(slotTypes[slot]) {
            case 0:
            case 1:
                GameCanvas.drawPanel(g, boxX, boxY, boxW, boxH);
                break;
            case 2:
                // Type-2 screens opened from menu 3 are centred on GameCanvas.centerY instead of
                // panelCenterY.
                if(peekHistory() == 3) {
                    top = GameCanvas.centerY - measureSlot(slot) / 2;
                    boxY = GameCanvas.centerY - boxH / 2;
                }

                GameCanvas.drawPanel(g, boxX, boxY, boxW, boxH);
                break;
            case 3:
                // Mode 1 centres a fixed viewHeight1 block over a full-screen gradient, without
                // drawing a panel.
                top = GameCanvas.centerY - (mode == 1 ? viewHeight1 / 2 : measureSlot(slot) / 2);
                boxY = GameCanvas.centerY - boxH / 2;
                if (LevelController.levelType == 15) {
                    leftKey = 2;
                }
                if(mode == 1) {
                    GameCanvas.drawGradient(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 16044941, 15122803, 5, true);
                    leftKey = -1;
                    break;
                }

                if(previousGameState == 4) {
                    rightKey = 3;
                }

                if(LevelController.phase == 8) {
                    rightKey = -1;
                }
                if (GameCanvas.demoOfferShown) {
                    if (GameCanvas.demoUrls[GameCanvas.languageIndex] != null) {
                        leftKey = 4;
                        rightKey = 0;
                    } else {
                        leftKey = -1;
                        rightKey = 0;
                    }
                }
                // While a script runs, the box is narrower, shorter and pinned near the top, with
                // the content centred inside it.
                if (GameCanvas.scriptRunning) {
                    boxW -= 20;
                    boxH -= 40;
                    boxY = 2;
                    top = boxY + boxH / 2 - measureSlot(slot) / 2;
                    boxX = centerX - boxW / 2;
                    GameCanvas.drawBox(g, boxX, boxY, boxW + 20, boxH);
                    break;
                }
                // Anchors 2 and 3 leave the panel undrawn. Anchor 2 also centres on screenCenterY
                // and prints string 25 near the top.
                if(align != 3 && align != 2) {
                    GameCanvas.drawPanel(g, boxX, boxY, boxW, boxH);
                    break;
                }

                if(align == 3) {
                    top = GameCanvas.centerY - measureSlot(slot) / 2;
                    boxY = GameCanvas.centerY - boxH / 2;
                }

                if(align == 2) {
                    top = screenCenterY - measureSlot(slot) / 2;
                    boxY = screenCenterY - boxH / 2;
                    GameCanvas.clearTextBuffer();
                    GameCanvas.appendString(align == 3 ? 24 : 25);
                    GameCanvas.fontId = 2;
                    GameCanvas.drawWrapped(g, GameCanvas.centerX, 10, 1, 1, GameCanvas.instance.stateTimer);
                }

                leftKey = 1;
                rightKey = -1;
                break;
            case 4:
                rightKey = -1;
                top = screenCenterY - measureSlot(slot) / 2;
                // The level-type-18 results screen gets a panel fitted to its measured content;
                // other results screens draw no panel, only string 25 near the top.
                if (LevelController.levelType == 18) {
                    top = GameCanvas.centerY - measureSlot(slot) / 2;
                    boxH = measureSlot(slot) + 60;
                    boxY = GameCanvas.centerY - boxH / 2;
                }
                if(LevelController.levelType == 18) {
                    GameCanvas.drawPanel(g, boxX, boxY, boxW, boxH);
                    break;
                }
                GameCanvas.fontId = 2;
                GameCanvas.clearTextBuffer();
                GameCanvas.appendString(25);
                GameCanvas.drawWrapped(g, GameCanvas.centerX, 10, 1, 1, GameCanvas.instance.stateTimer);
                break;
            case 5:
            case 6:
                top = GameCanvas.centerY - measureSlot(slot) / 2;
                boxY = GameCanvas.centerY - boxH / 2;
                leftKey = slot == 10 ? -1 : 1;
                GameCanvas.drawPanel(g, boxX, boxY, boxW, boxH);
                break;
            default:
                break;
        }

        int textY = top;
        // Up marker when rows are scrolled off the top, or on a text page after the first.
        if((scrollOffset > 0 && slotTypes[currentMenu] != 3) || (slotTypes[currentMenu] == 3 && textPage > 0)) {
            GameCanvas.drawSprite(g, 218, centerX - GameCanvas.spriteTable[218][2] / 2, top - GameCanvas.spriteTable[218][3] / 2 - 13);
        }

        // Down marker when rows remain below. A text screen on its last page instead shows string
        // 64 between dashes, except for the demo offer and mode 1; on earlier pages it shows the
        // marker.
        if((slotItemCount(slot) > scrollOffset + visibleCount(slot, scrollOffset) && slotTypes[currentMenu] != 3) || slotTypes[currentMenu] == 3) {
            if (slotTypes[currentMenu] == 3 && textPage >= pageCount - 1 && !GameCanvas.demoOfferShown && mode != 1) {
                GameCanvas.fontId = 1;
                GameCanvas.clearTextBuffer();
                GameCanvas.appendText("-");
                GameCanvas.appendString(64);
                GameCanvas.appendText("-");
                GameCanvas.drawWrapped(g, centerX, top + measureSlot(slot) + 6, 1, 1, GameCanvas.instance.stateTimer);
            } else if (slotTypes[currentMenu] != 3 || textPage < pageCount - 1) {
                GameCanvas.drawSprite(g, 220, centerX - GameCanvas.spriteTable[220][2] / 2, top - GameCanvas.spriteTable[218][3] / 2 + measureSlot(slot) + 13);
            }
        }

        // Sprites 224 and 222 frame the screens that page sideways: the score table, and the level
        // list when it has more than 10 levels.
        if(currentMenu == 10 || (currentMenu == 9 && totalItems > 10)) {
            int savedY = textY;
            textY += 10;
            GameCanvas.drawSprite(g, 224, centerX - labelWidth / 2, textY);
            GameCanvas.drawSprite(g, 222, centerX - GameCanvas.spriteTable[222][2] + labelWidth / 2, textY);
            textY = savedY;
        }

        if(slotTextIds[slot] != -1) {
            GameCanvas.fontId = 0;
            GameCanvas.drawLines(g, slotTextIds[slot], centerX, textY, viewWidth0, viewHeight0, 1);
            // Advances by the same header height that measureSlot counts, plus small extra gaps on
            // menus 10 and 9.
            textY += GameCanvas.wrapCount(slotTextIds[slot], viewWidth0) * 13 + 1;
            if(currentMenu == 10) {
                textY += 2;
            }
            if(currentMenu == 9) {
                textY += 6;
            }
        }

        int row = scrollOffset;
        int item = itemAt(slot, row);
        int visible = visibleCount(slot, scrollOffset);
        // Draws only the rows that fit from scrollOffset, the same count the scroll logic uses.
        for (int i = row; i < count && i - scrollOffset < visible; i++) {
            paintItem(g, item, centerX, textY);
            textY += itemLineHeight(item);
            ++row;
            item = itemAt(slot, row);
        }

        if (LevelController.levelType == 14 && (slotTypes[currentMenu] != 3 || mode != 1)) {
            // In level type 14, a 12-frame animation from animTable[0] runs on stateTimer, except
            // on mode-1 text screens.
            GameCanvas.drawSprite(g, GameCanvas.animTable[0][GameCanvas.instance.stateTimer % 12], GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 50);
        }
        GameCanvas.drawLeftSoftKey(g, leftKey);
        GameCanvas.drawRightSoftKey(g, rightKey);
    }

    /**
     * Draws one row at (x, y) according to its kind. The row under the cursor is wrapped in dashes
     * and drawn with blinkTimer; others are drawn plainly. Flag bit 4 selects font 0, and font 1
     * is restored at the end for later text.
     */
    public static final void paintItem(Graphics g, int item, int x, int y) {
        int selected = itemAt(currentMenu, currentRow);
        GameCanvas.fontId = hasFlag(item, 4) ? 0 : 1;

        switch(itemKinds[item]) {
            case 0:
            case 5:
                if(itemTextIds[item] != -1) {
                    GameCanvas.clearTextBuffer();
                    if(item == selected) {
                        GameCanvas.appendText("-");
                        GameCanvas.appendString(itemTextIds[item]);
                        GameCanvas.appendText("-");
                        if (GameCanvas.screenHeight < 200 && item == 80) y = y - 4;
                        GameCanvas.drawWrapped(g, x, y, 1, 1, blinkTimer);
                    } else {
                        GameCanvas.appendString(itemTextIds[item]);
                        GameCanvas.drawText(g, x, y, 1);
                    }
                }
                break;
            case 1:
                if(itemTextIds[item] != -1) {
                    if(item == selected) {
                        GameCanvas.clearTextBuffer();
                        GameCanvas.appendString(itemTextIds[item]);
                        GameCanvas.drawWrapped(g, x - iconWidth / 2 - 5, y, 4, 1, blinkTimer);
                        GameCanvas.clearTextBuffer();
                        GameCanvas.appendText("-");
                        GameCanvas.appendString(hasFlag(item, 2) ? 11 : 12);
                        GameCanvas.appendText("-");
                        // The value is shifted by the width of the trailing '-' added for the
                        // selected row.
                        GameCanvas.drawWrapped(g, x + iconWidth / 2 + TextRenderer.charWidth(GameCanvas.fontId, '-'), y, 8, 1, blinkTimer);
                    } else {
                        GameCanvas.drawWrappedText(g, itemTextIds[item], x - iconWidth / 2, y, 4);
                        GameCanvas.drawWrappedText(g, hasFlag(item, 2) ? 11 : 12, x + iconWidth / 2, y, 8);
                    }
                }
                break;
            case 2:
                if (itemTextIds[item] != -1) {
                    GameCanvas.fontId = 1;
                    // x arrives as the centre; anchors 4 and 8 move it to the block's left or
                    // right edge.
                    if(align == 4){
                        x -= viewWidth / 2;
                    }
                    if(align == 8){
                        x += viewWidth / 2;
                    }
                    // A single string pages through drawLinesFrom. The two multi-string sections
                    // are wrapped once into wrappedLines and paged from there.
                    if (multiTextStart == -1) {
                        GameCanvas.drawLinesFrom(g, itemTextIds[item], x, y, viewWidth, viewHeight, align, textPage);
                    } else {
                        wrapStrings(multiTextStart, multiTextEnd, viewWidth, viewHeight);
                        GameCanvas.drawLinesPage(g, wrappedLines, x, y, viewHeight, align, textPage);
                    }
                }
                break;
            case 3: {
                // Score-table rows 58 to 65 have no text id and show a rank instead. Item 60
                // prints "3." and the value scoreTable[scoreTableOffset + 2], so offset 8 shows
                // entry 10.
                if (itemTextIds[item] != -1 || (item >= 58 && item <= 65)) {
                    GameCanvas.clearTextBuffer();
                    if (item >= 58 && item <= 65) {
                        int rank = item - 58 + 1;
                        GameCanvas.appendText(rank + ".");
                    } else {
                        GameCanvas.appendString(itemTextIds[item]);
                    }
                    int labelX = x - labelWidth / 2;
                    int indent = 15;
                    if (LevelController.levelType == 18) indent = 5;
                    // Result rows move the label left and the value right by the indent, which is
                    // 15, or 5 for level type 18.
                    switch (item) {
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                            labelX -= indent;
                            break;
                        default:
                            break;
                    }
                    GameCanvas.drawText(g, labelX, y, 4);
                    GameCanvas.clearTextBuffer();
                    int valueX = x + labelWidth / 2;
                    switch (item) {
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 55:
                            GameCanvas.appendInt(itemParams[item]);
                            valueX += indent;
                            break;
                        case 54:
                            GameCanvas.appendInt(itemParams[item]);
                            valueX += indent;
                            break;
                        case 56: {
                            GameCanvas.appendInt(bonusScore);
                            valueX += indent;
                            // The bonus and total values are drawn one row height below their
                            // labels.
                            y += itemLineHeight(item);
                            break;
                        }
                        case 57: {
                            GameCanvas.appendInt(baseScore + bonusScore);
                            valueX += indent;
                            y += itemLineHeight(item);
                            break;
                        }
                        case 58: case 59: case 60: case 61: case 62: case 63: case 64: case 65: {
                            GameCanvas.appendInt(LevelController.scoreTable[scoreTableOffset + (item - 58)]);
                            break;
                        }
                        default:
                            break;
                    }
                    GameCanvas.drawText(g, valueX, y, 8);
                }
            }
            break;
            case 4: {
                // The number shown is one-based: pageStart 20 with item 68 gives 23.
                // unlockedLevels is indexed with levelNumber − 1.
                int levelNumber = pageStart + (item - 66) + 1;

                GameCanvas.clearTextBuffer();

                if(item == selected) {
                    GameCanvas.appendText("-");
                }

                GameCanvas.appendString(itemTextIds[item]);
                GameCanvas.appendText(" ");
                GameCanvas.appendInt(levelNumber);

                if(item == selected) {
                    GameCanvas.appendText("-");
                }

                if(item == selected) {
                    GameCanvas.drawWrapped(g, x, y, 1, 1, blinkTimer);
                } else {
                    GameCanvas.drawText(g, x, y, 1);
                }

                if (LevelController.unlockedLevels[levelNumber - 1]) {
                    GameCanvas.drawSprite(g, 235, x - labelWidth / 2, y);
                }

                break;
            }
            case 6:
                if(itemTextIds[item] == -1) {
                    break;
                }

                if(item == selected) {
                    GameCanvas.clearTextBuffer();
                    GameCanvas.appendString(itemTextIds[item]);
                    GameCanvas.drawWrapped(g, x - iconWidth / 2, y, 4, 1, blinkTimer);
                    GameCanvas.clearTextBuffer();
                    GameCanvas.appendText("-");
                    // getLabel receives the whole flag byte, so only a byte of exactly 2 shows
                    // string 11.
                    GameCanvas.appendText(getLabel(itemFlags[item]));
                    GameCanvas.appendText("-");
                    GameCanvas.drawWrapped(g, x + iconWidth / 2 + TextRenderer.charWidth(GameCanvas.fontId, '-'), y, 8, 1, blinkTimer);
                } else {
                    GameCanvas.drawWrappedText(g, itemTextIds[item], x - iconWidth / 2, y, 4);
                    TextRenderer.drawString(GameCanvas.fontId, getLabel(itemFlags[item]), x + iconWidth / 2, y, 0, 8);
                }
                break;
            default:
                break;
        }
        GameCanvas.fontId = 1;
    }

    /**
     * Defines every slot and item and places items in their starting slots. All addSlot calls come
     * before the first insertItem, so each slot begins with an empty range. The cursor then starts
     * on slot 0, with previousGameState 3. refreshMenu later rebuilds slots 1, 3, 4 and 6 while
     * they are shown, so their placements here are only a starting point.
     */
    public static final void initMenus() {

        clearSlots();
        addSlot(0,  15,1);
        addSlot(1,-1,1);
        addSlot(3,-1,5);
        addSlot(2,8,0);
        addSlot(4,58,0);
        addSlot(5,59,0);
        addSlot(6,-1,2);
        addSlot(7,10,0);
        // Items 5 and 6 lead to menu 1 when isRegistered, and otherwise close the menus (-3); both
        // also set the sound option.
        setItem(5,11,0, isRegistered ? 1 : -3);
        setItem(6,12,0, isRegistered ? 1 : -3);
        setItem(7,58,0,-1);
        setItem(8,60,0,9);
        setItem(9,59,0,5);
        setItem(10,61,0,-1);
        setItem(12,8,0,2);
        setItem(34,10,0,7);
        setItem(11,62,0,10);
        setItem(76,28,0,-1);
        setItem(13,13,0,-1);
        setItem(15,14,5,66);
        setItemWithFlags(16,15,6,-1,2);
        setItemWithFlags(18,63,1,-1,2);
        // The language item is defined, and placed in slot 2, only when more than one language
        // exists.
        if (GameCanvas.languageCount > 1) setItem(17,0,0,-1);
        setItem(19,16,5,67);
        setItem(20,17,0,-2);
        setItem(21,18,0,-3);
        setItem(22,19,5,65);
        setItem(23,20,5,68);
        setItem(24,3,0,-3);
        setItem(25,3,5,69);
        setItem(32,21,0,9);
        setItem(26,22,0,-3);
        setItem(27,23,5,70);
        setItem(28,22,0,-3);
        setItem(29,23,5,71);
        setItem(30,20,0,-3);
        setItem(31,19,0,-3);
        setItem(14,142,0,-1);
        setItem(35,82,0,-3);
        setItem(36,83,0,-3);
        setItem(37,84,0,-3);
        setItem(38,85,0,-3);
        setItem(39,86,0,-3);
        setItem(40,87,0,-3);
        setItem(41,88,0,-3);
        setItem(42,89,0,-3);
        setItem(43,90,0,-3);
        setItem(44,91,0,-3);
        setItem(45,92,0,-3);
        setItem(46,93,0,-3);
        setItem(47,93,0,-3);
        // Item 81 is the skippable spacer (flag bit 1, no text), used to pad lists and to fill
        // slot 12.
        setItemWithFlags(81,-1,0,-1,1);
        setItem(80,9,0,-1);
        setItem(79,17,0,-2);
        // Slot 13 is added late but still before any insertItem, so its empty range starts at
        // itemCount 0.
        addSlot(13,-1,3);
        setItem(78,-1,0,-1);
        addSlot(11,-1,4);
        setItem(49,72,3,-1);
        setItem(50,73,3,-1);
        setItem(51,74,3,-1);
        setItem(52,75,3,-1);
        setItem(53,76,0,-1);
        setItem(54,77,3,-1);
        setItem(55,78,3,-1);
        setItem(56,79,3,-1);
        setItem(57,80,3,-1);
        setItem(77,81,0,-1);
        addSlot(12,-1,2);
        addSlot(10,58,5);
        setItem(58,-1,3,-1);
        setItem(59,-1,3,-1);
        setItem(60,-1,3,-1);
        setItem(61,-1,3,-1);
        setItem(62,-1,3,-1);
        setItem(63,-1,3,-1);
        setItem(64,-1,3,-1);
        setItem(65,-1,3,-1);
        addSlot(9,60,6);
        setItem(66,2,4,-3);
        setItem(67,2,4,-3);
        setItem(68,2,4,-3);
        setItem(69,2,4,-3);
        setItem(70,2,4,-3);
        setItem(71,2,4,-3);
        setItem(72,2,4,-3);
        setItem(73,2,4,-3);
        setItem(74,2,4,-3);
        setItem(75,2,4,-3);

        insertItem(5,0);
        insertItem(6,0);

        insertItem(7,1);
        insertItem(8,1);
        insertItem(9,1);
        insertItem(10,1);
        insertItem(12,1);
        insertItem(34,1);
        insertItem(11,1);

        // The portal entry appears only when a portal URL is set.
        if (GameCanvas.portalUrl != null) insertItem(76,  1);

        insertItem(13,1);
        insertItem(15,1);
        insertItem(16,2);
        insertItem(18,2);
        if (GameCanvas.languageCount > 1) insertItem(17,2);
        insertItem(19,2);
        insertItem(21,3);
        insertItem(16,3);
        insertItem(18,3);
        insertItem(23,3);
        insertItem(22,3);
        insertItem(26,4);
        insertItem(27,4);
        insertItem(28,5);
        insertItem(29,5);
        insertItem(30,6);
        insertItem(22,6);
        insertItem(14,7);
        insertItem(35,7);
        insertItem(36,7);
        insertItem(37,7);
        insertItem(38,7);
        insertItem(39,7);
        insertItem(40,7);
        insertItem(41,7);
        insertItem(42,7);
        insertItem(45,7);
        insertItem(78,13);
        insertItem(81,12);
        insertItem(81,10);
        insertItem(58,10);
        insertItem(59,10);
        insertItem(60,10);
        insertItem(61,10);
        insertItem(62,10);
        insertItem(63,10);
        insertItem(64,10);
        insertItem(65,10);
        insertItem(66,9);
        insertItem(67,9);
        insertItem(68,9);
        insertItem(69,9);
        insertItem(70,9);
        insertItem(71,9);
        insertItem(72,9);
        insertItem(73,9);
        insertItem(74,9);
        insertItem(75,9);

        currentMenu = 0;
        currentRow = firstEnabled(currentMenu);
        scrollOffset = computeScrollTop(currentMenu);
        targetMenu = currentMenu;
        targetRow = currentRow;
        targetScroll = scrollOffset;
        previousGameState = 3;
        refreshMenu();
    }

    /**
     * Syncs the toggle rows 16 and 18 with the sound settings, then rebuilds the current menu's
     * list from game progress. Since update calls this every tick, slots 1, 3, 4 and 6 are rebuilt
     * while they are shown.
     */
    public static final void refreshMenu() {
        setFlags(16,soundToggleFlags());
        setFlags(18,GameCanvas.soundOn ? 2 : 0);
        switch(currentMenu) {
            case 1:
                clearItems(1);
                insertItem(7,1);
                // Main-menu entries for the level list, time trial and endless mode appear only
                // once unlocked.
                if(LevelController.maxLevelIndex > 0) {
                    insertItem(8,1);
                }

                if(LevelController.maxTimeTrialIndex > 0) {
                    insertItem(9,1);
                }

                if(LevelController.endlessUnlocked > 0) {
                    insertItem(10,1);
                }

                insertItem(11,1);

                if (GameCanvas.portalUrl != null) insertItem(76,1);
                insertItem(12,1);
                insertItem(34,1);
                insertItem(13,1);
                insertItem(15,1);
                return;
            case 3:
                clearItems(3);
                insertItem(21,3);
                insertItem(16,3);
                insertItem(18,3);
                insertItem(23,3);
                // Menu 3's entries depend on the mode: item 32 (level list) with playMode 127 in
                // level type 16, item 34 in level type 15, and item 25 in story levels of type 16
                // or 17.
                if(LevelController.playMode == 127 && LevelController.levelType == 16) {
                    insertItem(32,3);
                }
                if (LevelController.playMode == 127 && LevelController.levelType == 15) {
                    insertItem(34,3);
                }
                if(LevelController.playMode == 20 && (LevelController.levelType == 16 || LevelController.levelType == 17)) {
                    insertItem(25,3);
                }
                insertItem(22,3);
                return;
            case 4:
                clearItems(4);
                insertItem(26,4);
                insertItem(27,4);
                break;
            case 6:
                clearItems(6);
                insertItem(30,6);
                if (LevelController.playMode == 20 && (LevelController.levelType == 16 || LevelController.levelType == 17)) {
                    insertItem(24,6);
                }

                if(LevelController.playMode == 127 && LevelController.levelType == 16) {
                    insertItem(32,6);
                }

                insertItem(22,6);
                return;
            case 10:
                // The header follows the score-table page: offsets 0, 8 and 16 use texts 58, 59
                // and 61.
                if(scoreTableOffset == 0) {
                    slotTextIds[10] = 58;
                }

                if(scoreTableOffset == 8) {
                    slotTextIds[10] = 59;
                }

                if(scoreTableOffset == 16) {
                    slotTextIds[10] = 61;
                }

                // Rows whose text id is 1 get flag bit 4 (font 0); all other rows are reset to 0.
                for(int i = 0; i < 8; ++i) {
                    setFlags(58 + i, itemTextIds[58 + i] == 1 ? 4 : 0);
                }
                return;
            case 11:
                updateScore(LevelController.levelType);
                return;
            default:
                break;
        }
    }
    private static int bonusScore = 0, baseScore = 0;
    /**
     * Fills the result rows and the total. Statistics from LevelController are copied into the
     * rows' parameters and the bonus is computed per level type. LevelController.score is then set
     * to baseScore plus bonus, and insertScore records it only when the score differs, so repeated
     * ticks do not record it again.
     */
    public static final void updateScore(int levelType) {
        // Before details are shown, it waits until the menu has run for 10 ticks.
        if (transitionTimer < 10 && !detailsShown) {
            return;
        }
        if (detailsShown) {
            itemParams[49] = (byte)LevelController.droppedCount;
            itemParams[50] = LevelController.maxCombo;
            itemParams[51] = (byte)LevelController.collectedCount;
            itemParams[52] = LevelController.player.lives;
            itemParams[54] = (byte)LevelController.remainingCount;
            itemParams[55] = LevelController.levelNumber;

            itemTextIds[80] = 64;
        }

        switch(levelType) {
            case 16:
                bonusScore = 0;
                detailsShown = true;
                break;
            case 17:
                // Example for type 17: droppedCount 3, maxCombo 2 and remainingCount 1 give 15 +
                // 50 + 50 = 115.
                bonusScore = (itemParams[49] * 5) + (itemParams[50] * 25) + (itemParams[54] * 50);
                detailsShown = true;
                break;
            case 18:
                // With no drops, combo or collected items, the level count is zeroed and adds
                // nothing. Otherwise each level is worth 5000: level 2 with 4 collected and
                // nothing else gives 10000 + 40 = 10040.
                if (itemParams[49] == 0 && itemParams[50] == 0 && itemParams[51] == 0) {
                    itemParams[55] = 0;
                }
                bonusScore = (itemParams[49] * 5) + (itemParams[50] * 25) + (itemParams[51] * 10) + (itemParams[55] * 5000);
                detailsShown = true;
                break;
            case 20:
                // Story bonus: 2 dropped, 1 collected and 3 lives give 10 + 10 + 150 = 170.
                bonusScore = itemParams[49] * 5 + itemParams[50] * 25 + itemParams[51] * 10 + itemParams[52] * 50;
                detailsShown = true;
                break;
            default:
                break;
        }
        if (detailsShown && LevelController.score != (baseScore + bonusScore)) {
            LevelController.score = baseScore + bonusScore;
            // Story-mode scores are filed under 20; other modes under their level type.
            LevelController.insertScore(LevelController.playMode == 20 ? 20 : LevelController.levelType);
        }
    }

    /**
     * Volume index 1 maps to flag bit 2, which marks the toggle as on; every other index maps to
     * 0.
     */
    private static int soundToggleFlags() {
        switch(SoundManager.getVolumeIndex()) {
            case 0:
                return 0;
            case 1:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Flag byte 2 selects string 11, the same string kind-1 rows show for a set bit 2; anything
     * else selects string 12.
     */
    private static String getLabel(int flags) {
        switch(flags) {
            case 0:
                return GameCanvas.strings[12];
            case 2:
                return GameCanvas.strings[11];
            default:
                return GameCanvas.strings[12];
        }
    }

    /**
     * Passes sound option 1 for on and 0 for off.
     */
    private static void setSoundEnabled(boolean on) {
        SoundManager.setSoundOption(on ? 1 : 0);
    }

    /**
     * state 1 accepts input and applies cursor moves; 2 means a menu switch is running. The
     * current values are what is drawn, the target values what input asked for, and update copies
     * targets into current.
     */
    public static int currentMenu = 0, currentRow = 0, targetMenu = currentMenu, targetRow = currentRow, state = 1;
    /**
     * transitionState is 0 idle, 1 finishing, 2 switching. viewWidth and viewHeight copy
     * viewWidth0 and viewHeight0 once, at class initialization, when those still hold 0;
     * openMenuWithMode sets them for each text screen. textPage is the 0-based page shown, kept
     * below pageCount.
     */
    public static int transitionState = 0, previousGameState = 0, transitionTimer = 0, blinkTimer = 0, scrollOffset = 0, targetScroll = 0, viewWidth = viewWidth0, viewHeight = viewHeight0, textPage = 0, pageCount = 0;
    /**
     * scriptTextId is the next script text to show, or -1 for none. scoreTableOffset is 0, 8 or
     * 16. pageStart and totalItems describe the level-list page. lastSelected is the item awaiting
     * confirmation.
     */
    public static int scriptTextId = -1, scoreTableOffset = 0, pageStart = 0, totalItems = 1, lastSelected = 0;

    public static boolean historyBypass = false;
    public static int selectedItem;
    /**
     * Read only by initMenus, so it must be set before that call to affect items 5 and 6.
     */
    public static boolean isRegistered = false;

    // Wraps the strings of a text range into lines and counts their pages.
    public static final void wrapStrings(int startStringId, int endStringId, int maxWidth, int maxHeight) {
        // The result is cached: the work happens only while wrappedLines is null, which
        // openMenuWithMode and the back key ensure for a new text. wrappedLines briefly holds each
        // string's lines before the collected Vector replaces it. The end id is exclusive.
        if (wrappedLines == null) {
            Vector vector = new Vector();
            for (int i = startStringId; i < endStringId; i++) {
                wrappedLines = GameCanvas.wrapText(GameCanvas.strings[i], maxWidth, GameCanvas.fontId);
                for (int lineIndex = 0; lineIndex < wrappedLines.length; lineIndex++) {
                    vector.addElement(wrappedLines[lineIndex]);
                }
            }
            wrappedLines = null;
            wrappedLines = new String[vector.size()];
            for (int lineIndex = 0; lineIndex < vector.size(); lineIndex++) {
                wrappedLines[lineIndex] = (String) vector.elementAt(lineIndex);
            }
            pageCount = GameCanvas.countLinePages(wrappedLines, maxWidth, maxHeight);
        }
    }

    /**
     * Returns a new array holding items followed by other; neither input is changed.
     */
    public static final String[] concatArrays(String[] items, String[] other) {
        String[] newItems = new String[items.length + other.length];
        System.arraycopy(items, 0, newItems, 0, items.length);
        for (int i = 0; i < other.length; i++) {
            newItems[items.length + i] = other[i];
        }
        return newItems;
    }

    /**
     * Returns strArr followed by len empty strings, as a new array.
     */
    public static final String[] newStringArray(String[] strArr, int len) {
        String[] newArr = new String[len];
        for (int i = 0; i < newArr.length; i++) {
            newArr[i] = "";
        }
        return concatArrays(strArr, newArr);
    }
    /**
     * Valid only after wrapStrings has filled wrappedLines; while the field is null the call
     * throws NullPointerException.
     */
    public static final int getWrappedLineCount() {
        return wrappedLines.length;
    }

    public static String[] wrappedLines = null;
    /**
     * Range of string ids wrapped for the current text screen; a multiTextStart of -1 means a
     * single string.
     */
    private static int multiTextStart, multiTextEnd;

    /**
     * Set when message 56 is shown at level end; the next press in phase 8 then saves, closes and
     * returns to the title.
     */
    private static boolean pendingReturn = false;
}
