/*
 * Runs one level of a grid-based puzzle game on a Java ME canvas, using static fields and static
 * methods. startLevel resets the state, reads a fixed-size record from one of four byte tables,
 * builds the spawn tables, fills the Actor board and creates the player. After that, update, paint
 * and handleInput advance, draw and steer the level one frame at a time. Most playing phases run
 * countTypes, advanceTimers, processPending, updateActors and player.update in that order.
 * processPending drains the pendingEvents bit set in a fixed order and hands each bit to
 * applyEvent, which applies it to every board piece.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelController {

    // --- Level state ---
    public static short shiftStep;
    /**
     * Holds 40 records of 23 bytes for level type 20, found at levelNumber * 23. Byte 0 is the
     * next level type and byte 1 the next level number plus one. Bytes 2 and 5 are the drop and
     * spawn intervals divided by 5, byte 3 the count, byte 4 maxRows and bytes 6 and 7 the two
     * chances. Bytes 8 to 16 hold nine kind weights and bytes 17 to 22 six more.
     */
    public static byte[] storyLevelData = new byte[920];
    /**
     * Holds 60 records of 39 bytes for level type 16, found at levelNumber * 39. Byte 0 is the
     * next level type, byte 1 the next number plus one and byte 2 the count. Bytes 3 to 38 are
     * thirty-six cells that loadCellRows lays out row by row.
     */
    public static byte[] puzzleLevelData = new byte[2340];
    /**
     * Uses the same 39-byte record layout as puzzleLevelData, with 20 records, for level type 17.
     */
    public static byte[] timeTrialLevelData = new byte[780];
    /**
     * Uses the same 39-byte record layout, with 14 records, for level type 15.
     */
    public static byte[] tutorialLevelData = new byte[546];
    /**
     * Board width in cells. resetLevelState clears this many entries in each cellStates row, so
     * cellStates must be at least this wide before a level starts.
     */
    public static short columnCount;
    public static short rowCount;
    /**
     * buildBoard copies cellWidth, cellHeight and originX into tileWidth, tileHeight and
     * boardOffsetX. The board code reads only the tile values after that.
     */
    public static short cellWidth;
    public static short cellHeight;
    public static short originX;
    public static short hudX = 2;
    public static short reservedHeight;
    public static short hudY;
    public static short hudIconY;
    public static short tileWidth;
    public static short tileHeight;
    public static short halfTileWidth;
    public static short halfTileHeight;
    public static short meterWidth;
    public static short meterMaxHeight;
    public static short meterX;
    public static short meterY;
    /**
     * Pixel height of one count unit on segmented meters (type 16 and tutorial level 8).
     * paintMeter also draws a divider at each of these units.
     */
    public static int meterSegmentHeight;
    /**
     * Pixel height of one count unit on the other meters. Type 18 applies it once per 16 counts.
     */
    public static int meterUnitHeight;
    public static short dropTargetY;
    public static short dropSpacingMin;
    public static short dropSpacingMax;
    public static byte scrollSpeed;
    public static byte scrollLimit;
    /**
     * Three descending high-score tables of eight entries each: slots 0 to 7 for level type 20, 8
     * to 15 for type 17 and 16 to 23 for type 18. insertScore keeps each table ordered.
     */
    public static int[] scoreTable = new int[24];
    /**
     * One flag per type-16 level. It is set when that level's board is cleared, or when the level
     * is skipped with key 7.
     */
    public static boolean[] unlockedLevels = new boolean[60];
    /**
     * At 20, levels follow the nextLevelType/nextLevelNumber chain from each record, and the
     * saved* fields are updated. Other values step to the next number of the same type or return
     * to the title.
     */
    public static byte playMode;
    public static byte nextLevelType;
    public static byte nextLevelNumber;
    public static byte savedLevelType;
    public static byte levelType;
    /**
     * Per-type state value. 0 passes straight to 1, 3 runs the board, 6 waits and then calls
     * startDying, and 7 waits and then calls startWin. 9 is entered together with the
     * Integer.MIN_VALUE event, and key 1 leaves 10.
     */
    public static byte phase;
    // Bit set of board events queued for processPending
    public static int pendingEvents;
    public static byte levelNumber;
    public static byte savedLevelNumber;
    public static byte lastLevelIndex;
    public static byte lastTimeTrialIndex;
    public static byte maxLevelIndex;
    public static byte maxTimeTrialIndex;
    public static byte endlessUnlocked;
    public static boolean paused;
    /**
     * Counts update frames since a phase last reset it. Phases wait on fixed values such as 6, 10,
     * 24, 44 and 50.
     */
    public static int phaseTicks;
    public static byte maxRows;
    public static int score;
    public static int scoreBase;
    public static int savedScore;
    public static int timeTrialScore;
    public static int endlessScore;
    /**
     * update clamps this into 0..maxCount every frame. resetLevelState starts both at
     * Integer.MAX_VALUE and only level types with a case replace that.
     */
    public static int remainingCount;
    public static int maxCount;
    /**
     * Full meter height in pixels, derived from maxCount in resetLevelState. paintMeter recomputes
     * the filled part on each paint.
     */
    public static int meterHeight;
    /**
     * staleImageId plus 14 is the image slot loadLevelImage releases when the id changes.
     * levelImageId is the id last used.
     */
    public static byte staleImageId;
    public static byte levelImageId;
    /**
     * A bag of kinds in which each kind appears as many times as its weight, so one uniform random
     * index in generateRows gives a weighted pick. It is null outside types 20 and 18.
     */
    public static byte[] spawnWeights;
    /**
     * A second bag, read by spawnDrop for pieces that carry bit 0x20000.
     */
    public static byte[] spawnWeightsB;
    /**
     * Indexed [row][column]. Row 0 is the top row, and a piece's pixel y grows with its row index.
     */
    public static Actor[][] board;
    /**
     * Built only during processPending to re-seat pieces after they move, then swapped into board
     * and set back to null.
     */
    public static Actor[][] nextBoard;
    /**
     * Holds two rows per column. Row 0 is a pixel offset, and row 1 a motion state that update
     * steps each frame: 1 moves negative, 4 moves positive, 0 is idle.
     */
    public static int[][] cellStates;
    /**
     * Fixed list of 15 slots for free actors. addActor stores nothing when all slots are taken.
     */
    public static Actor[] actors;
    public static short boardOffsetX;
    public static short boardOffsetY;
    /**
     * stepCounter is the pixels moved so far in the current one-tile shift. advanceStep sets
     * stepDelta to the pixels to move this frame.
     */
    public static byte stepCounter;
    public static byte stepDelta;
    /**
     * dropTimer counts frames to the next row drop. advanceTimers switches dropInterval between
     * dropIntervalBase, 6 and 232 and reloads the timer from it.
     */
    public static int dropTimer;
    public static int dropInterval;
    public static int dropIntervalBase;
    /**
     * While this is nonzero, advanceTimers only counts it down and the drop timer stays frozen.
     */
    public static int pauseTimer;
    public static int spawnTimer;
    public static int spawnInterval;
    /**
     * Side-0 board pieces by kind. countTypes recounts these, and generateRows bumps them while
     * filling a row. generateRows uses the counts for kinds 0, 1 and 2 to keep those kinds
     * balanced.
     */
    public static byte pieceCount;
    public static byte countType0;
    public static byte countType1;
    public static byte countType2;
    public static byte spawnChanceA;
    public static byte spawnChanceB;
    public static byte countTypeRest;
    /**
     * lastType is the kind of the last special piece that generateRows placed, and streak is the
     * number of plain pieces placed since. A new special needs a streak above 3 and a kind
     * different from lastType.
     */
    public static byte lastType;
    public static byte streak;
    /**
     * Running combo that spawnDrop spends as a drop's amount and then resets. maxCombo keeps the
     * largest value seen.
     */
    public static byte combo;
    public static byte maxCombo;
    public static short droppedCount;
    public static short bonusTimer;
    public static short bonusFrame;
    /**
     * Column step and current column for spawnFallingItem's zigzag. resetLevelState parks both at
     * 127, and phase 4 reseeds them before dropping items.
     */
    public static byte shiftDelta;
    public static byte columnPos;
    public static short collectedCount;
    public static Player2 player;
    /**
     * Frames that key 4 has been held in types 20 and 18. The push starts once this reaches 8.
     */
    public static byte holdTicks;
    /**
     * Key 10 toggles this when cheats are enabled. Leaving the mode also clears paused.
     */
    public static boolean frameStepMode;
    public static boolean flagB;
    public static int reservedCounter;
    public static short columnStep;
    public static short targetX;
    public static short targetY;
    public static short groundY;

    public static final void yieldThread() {
        Thread.yield();
    }

    private LevelController() {}

    // --- Lifecycle ---

    public static final void startLevel(int levelType, int levelNumber, int baseScore) {

        // Loads the level's image and settings, then the board and the player, with a
        // garbage-collecting sleep at both ends. While the demo offer is showing, only the image
        // for type 14 is loaded, levelType is restored afterwards and phase becomes 11.
        if (GameCanvas.demoOfferShown) {
            byte t = LevelController.levelType;
            LevelController.levelType = 14;
            loadLevelImage();
            LevelController.levelType = t;
            phase = 11;
            return;
        }
        // Old sprites are cleared and memory collected before anything is allocated, so their
        // memory can be reclaimed before the new board is built.
        SpritePool.clearAll();
        GameCanvas.gcAndSleep();

        LevelController.levelType = (byte) levelType;
        LevelController.levelNumber = (byte) levelNumber;
        // score and scoreBase both start at baseScore. Restarts and the sound-off skip pass
        // scoreBase on, so they keep the score the level began with.
        score = baseScore;
        scoreBase = baseScore;
        // This must run before buildSpawnTables and buildBoard. It reads the level record into
        // maxRows, spawnChanceA/B and the counters that generateRows uses, and it nulls board,
        // actors and player.
        resetLevelState();

        // Type 14 restores the save, and every other type writes it before play starts.
        if (LevelController.levelType == 14) {
            GameCanvas.loadSave();
        } else {
            GameCanvas.writeSave();
        }

        // With sound off, a type-15 level in chained mode is skipped by recursing straight into
        // the level its record names, keeping the base score.
        if (!GameCanvas.soundOn && LevelController.levelType == 15 && playMode == 20) {
            GameCanvas.scriptRunning = false;
            startLevel(nextLevelType, nextLevelNumber, scoreBase);
            return;
        }

        loadLevelImage();
        if (LevelController.levelType == 14) {
            GameCanvas.playMusic(0);
        } else {
            if (LevelController.levelType == 15) {
                GameCanvas.playMusic(5);
            } else if (LevelController.levelType == 18) {
                GameCanvas.playMusic(GameCanvas.randomRange(1, 5));
            } else {
                // Other types cycle through four music arguments by level number: level 5 gives 5
                // % 4 + 1 = 2.
                GameCanvas.playMusic(LevelController.levelNumber % 4 + 1);
            }

            // Order matters here. Spawn tables come before buildBoard, whose loadLayout fills rows
            // from spawnWeights, and the board comes before the actor list and the player.
            buildSpawnTables();
            buildBoard();
            initActorList();

            // Type 15 runs its board under a script starting in phase 3. The other types start in
            // phase 0 with the player built from -GameCanvas.centerY.
            if (LevelController.levelType == 15) {
                loadLayout();
                player = new Player2();
                phase = 3;
                GameCanvas.instance.startScript(levelNumber);
            } else {
                GameCanvas.scriptActive = false;
                player = new Player2(-GameCanvas.centerY);
            }
        }

        GameCanvas.gcAndSleep();
    }

    /**
     * Zeroes every per-level counter and timer, empties the column motion and drops board, actors
     * and player. Then, per levelType, it reads that level's record into the drop, spawn and meter
     * settings and the next level of the chain.
     */
    public static final void resetLevelState() {
        phase = 0;
        phaseTicks = 0;
        maxCount = Integer.MAX_VALUE;
        remainingCount = Integer.MAX_VALUE;
        meterHeight = meterMaxHeight;
        stepDelta = 0;
        stepCounter = 0;
        countTypeRest = 0;
        spawnChanceB = 0;
        spawnChanceA = 0;
        countType2 = 0;
        countType1 = 0;
        countType0 = 0;
        pieceCount = 0;
        streak = 0;
        lastType = 0;
        pauseTimer = 0;
        dropIntervalBase = 0;
        dropInterval = 0;
        dropTimer = 0;
        spawnInterval = 0;
        spawnTimer = 0;
        maxCombo = 0;
        combo = 0;
        droppedCount = 0;
        shiftDelta = 127;
        columnPos = 127;
        bonusFrame = 0;
        bonusTimer = 0;
        collectedCount = 0;
        holdTicks = 0;
        board = null;
        actors = null;
        player = null;
        flagB = false;
        // cellStates must already hold two rows of at least columnCount entries.
        for (int i = 0; i < columnCount; i++) {
            cellStates[0][i] = 0;
            cellStates[1][i] = 0;
        }
        int offset;
        // In chained mode (playMode 20), the type, number and base score are kept in the saved*
        // fields. Otherwise types 16 and 17 record their last index, and type 17 also records its
        // score.
        switch (levelType) {
            case 20:
                savedLevelType = 20;
                savedLevelNumber = levelNumber;
                savedScore = scoreBase;
                // Example: levelNumber 2 reads bytes 46 to 68. A byte of 12 at offset 48 gives a
                // 60-frame drop interval, and byte 47 minus one is the next level number.
                offset = levelNumber * 23;
                nextLevelType = storyLevelData[offset + 0];
                nextLevelNumber = (byte) (storyLevelData[offset + 1] - 1);
                dropInterval = storyLevelData[offset + 2] * 5;
                dropIntervalBase = dropInterval;
                dropTimer = dropInterval;
                maxCount = storyLevelData[offset + 3];
                remainingCount = maxCount;
                // The meter height follows maxCount: with maxCount 10 and a unit of 4 px, the
                // meter is 40 px tall.
                meterHeight = remainingCount * meterUnitHeight;
                maxRows = storyLevelData[offset + 4];
                spawnTimer = storyLevelData[offset + 5] * 5;
                spawnInterval = spawnTimer;
                spawnChanceA = storyLevelData[offset + 6];
                spawnChanceB = storyLevelData[offset + 7];
                break;
            case 16:
                if (playMode == 20) {
                    savedLevelType = 16;
                    savedLevelNumber = levelNumber;
                    savedScore = scoreBase;
                } else {
                    lastLevelIndex = levelNumber;
                }
                offset = levelNumber * 39;
                nextLevelType = puzzleLevelData[offset + 0];
                nextLevelNumber = (byte) (puzzleLevelData[offset + 1] - 1);
                maxCount = puzzleLevelData[offset + 2];
                remainingCount = maxCount;
                meterHeight = remainingCount * meterSegmentHeight;
                break;
            case 17:
                if (playMode == 20) {
                    savedLevelType = 17;
                    savedLevelNumber = levelNumber;
                    savedScore = scoreBase;
                } else {
                    lastTimeTrialIndex = levelNumber;
                    timeTrialScore = scoreBase;
                }
                offset = levelNumber * 39;
                nextLevelType = timeTrialLevelData[offset + 0];
                nextLevelNumber = (byte) (timeTrialLevelData[offset + 1] - 1);
                maxCount = timeTrialLevelData[offset + 2];
                remainingCount = maxCount;
                meterHeight = remainingCount * meterUnitHeight;
                break;
            // Type 18 has no record. It runs in fixed rounds of 480 frames, so its meter is 480 /
            // 16 = 30 units. Drops start every 160 frames, with 5 starting rows.
            case 18:
                levelNumber = 0;
                maxCount = 480;
                remainingCount = maxCount;
                meterHeight = remainingCount / 16 * meterUnitHeight;
                dropInterval = 160;
                dropIntervalBase = dropInterval;
                dropTimer = dropInterval;
                maxRows = 5;
                break;
            case 15:
                if (playMode == 20) {
                    savedLevelType = 15;
                    savedLevelNumber = levelNumber;
                    savedScore = scoreBase;
                }
                offset = levelNumber * 39;
                maxCount = tutorialLevelData[offset + 2];
                remainingCount = maxCount;
                // Tutorial level 8 uses the segmented meter, like type 16.
                if (levelNumber == 8) {
                    meterHeight = remainingCount * meterSegmentHeight;
                } else {
                    meterHeight = remainingCount * meterUnitHeight;
                }
                // Except on levels 8 and 9, the count starts a quarter down: maxCount 10 leaves 10
                // - 10 / 4 = 8.
                if (levelNumber != 8 && levelNumber != 9) {
                    remainingCount -= remainingCount / 4;
                }
                nextLevelType = tutorialLevelData[offset + 0];
                nextLevelNumber = (byte) (tutorialLevelData[offset + 1] - 1);
                break;
        }
        GameCanvas.clearEffects();
    }

    /**
     * For type 20, turns the record's nine weights into spawnWeights and its six weights into
     * spawnWeightsB, repeating each kind index weight times. For type 18, builds fixed tables that
     * grow with levelNumber. Other types get none. Example: weights 2, 0, 3 followed by zeros give
     * spawnWeights = {0, 0, 2, 2, 2}.
     */
    public static final void buildSpawnTables() {
        if (levelType == 20) {
            int totalWeight0 = 0;
            // The weights start at record byte 8, after the two chain bytes and the six setting
            // bytes.
            int baseA = levelNumber * 23 + 2 + 6;
            int limitA = baseA + 9;
            for (int i = baseA; i < limitA; i++) {
                totalWeight0 += storyLevelData[i];
            }
            spawnWeights = new byte[totalWeight0];
            int endIdx = 0;
            int startIdxA = 0;
            for (int i = baseA; i < limitA; i++) {
                int count = storyLevelData[i];
                // endIdx stops at startIdxA + count, so the next kind starts where this one ended.
                // A weight of 0 adds nothing.
                for (endIdx = startIdxA; endIdx < startIdxA + count; endIdx++) {
                    spawnWeights[endIdx] = (byte) (i - baseA);
                }
                startIdxA = endIdx;
            }
            int totalWeight1 = 0;
            int baseB = limitA;
            limitA = baseB + 6;
            for (int i = baseB; i < limitA; i++) {
                totalWeight1 += storyLevelData[i];
            }
            spawnWeightsB = new byte[totalWeight1];
            endIdx = 0;
            startIdxA = 0;
            for (int i = baseB; i < limitA; i++) {
                int count = storyLevelData[i];
                for (endIdx = startIdxA; endIdx < startIdxA + count; endIdx++) {
                    spawnWeightsB[endIdx] = (byte) (i - baseB);
                }
                startIdxA = endIdx;
            }
        } else if (levelType == 18) {
            // Type 18: tmpA fixes a base mix of 4 zeros, 6 ones and 5 twos. Each level from 1 to 5
            // adds kinds to spawnWeights (through tmpB) or to spawnWeightsB (through tmpC), and
            // levels 2 to 4 also change the spawn settings.
            byte[] tmpA = new byte[15];
            byte[] tmpB = new byte[4];
            byte[] tmpC = new byte[3];
            int ia = 0;
            int ic = 0;
            int i;
            for (i = 0; i < 4; i++) {
                tmpA[i] = 0;
            }
            // ia starts at 4, where the loop of zeros stopped.
            for (ia = i; ia < 10; ia++) {
                tmpA[ia] = 1;
            }
            for (; ia < 15; ia++) {
                tmpA[ia] = 2;
            }
            int ib = 0;
            if (levelNumber > 0) {
                ib++;
                tmpB[0] = 4;
                ib++;
                tmpB[1] = 6;
            }
            // From level 2 on, every rebuild restarts the spawn timer at 300. Levels 3 and 4 only
            // shorten spawnInterval, which takes effect when the timer next reloads. Example: at
            // level 4 the timer starts at 300 and reloads to 200.
            if (levelNumber > 1) {
                ic++;
                tmpC[0] = 0;
                spawnTimer = 300;
                spawnInterval = 300;
                tmpB[ib++] = 3;
            }
            if (levelNumber > 2) {
                tmpC[ic++] = 2;
                spawnInterval = 250;
                spawnChanceA = 5;
            }
            if (levelNumber > 3) {
                tmpC[ic++] = 1;
                spawnInterval = 200;
                spawnChanceB = 4;
            }
            if (levelNumber > 4) {
                tmpB[ib++] = 5;
            }
            // From level 5 on, spawnWeights has 15 + 4 = 19 entries and spawnWeightsB has 3, which
            // is the full size of tmpB and tmpC.
            spawnWeights = new byte[15 + ib];
            spawnWeightsB = new byte[ic];
            System.arraycopy(tmpA, 0, spawnWeights, 0, tmpA.length);
            System.arraycopy(tmpB, 0, spawnWeights, 15, ib);
            System.arraycopy(tmpC, 0, spawnWeightsB, 0, ic);
        } else {
            spawnWeights = null;
            spawnWeightsB = null;
        }
    }

    /**
     * Allocates an empty board of rowCount by columnCount cells, derives the tile sizes and
     * offsets from the cell settings, and fills the board through loadLayout.
     */
    public static final void buildBoard() {
        board = new Actor[rowCount][columnCount];
        tileWidth = cellWidth;
        tileHeight = cellHeight;
        boardOffsetX = originX;
        halfTileWidth = (short) (tileWidth >> 1);
        halfTileHeight = (short) (tileHeight >> 1);
        // For types 20 and 18 the board starts one tile above the screen, so row 0 centres at y =
        // -halfTileHeight and stays hidden. isValidCell excludes that row for these types.
        if (levelType == 20 || levelType == 18) {
            boardOffsetY = (short) -tileHeight;
        } else if (levelType == 14) {
            boardOffsetY = 0;
        } else {
            boardOffsetY = 0;
        }
        // Keeps only the top bit of pendingEvents, dropping every other event still queued from
        // the previous board.
        pendingEvents &= 0x80000000;
        loadLayout();
    }

    public static final void initActorList() {
        actors = new Actor[15];
        for (int i = 14; i >= 0; i--) {
            actors[i] = null;
        }
    }

    /**
     * Type 20 picks id 6 + levelNumber / 6, so levels 0 to 5 share id 6 and levels 6 to 11 share
     * id 7. Other types use levelType - 14. When the id changes, the old slot and images[0] are
     * released and images[14] is loaded if it is absent. paintLayer reads images[14] on every
     * frame.
     */
    public static final void loadLevelImage() {
        int imgId;
        if (levelType == 20) {
            imgId = levelType + levelNumber / 6 - 14;
        } else {
            imgId = levelType - 14;
        }
        if (levelType == 15) {
            imgId = levelType - 14;
        }
        int previousSlot = staleImageId + 14;
        if (imgId != levelImageId) {
            if (previousSlot >= 0 && previousSlot < GameCanvas.images.length) {
                GameCanvas.images[previousSlot] = null;
            }
            if (GameCanvas.images[0] != null) {
                GameCanvas.images[0] = null;
                GameCanvas.gcAndSleep();
            }
            if (GameCanvas.images[14] == null) {
                GameCanvas.images[14] = GameCanvas.loadImageFile("/bg.png");
            }
        }
        levelImageId = staleImageId = (byte) imgId;
    }

    // --- Per-frame game update ---

    public static final void update() {
        // While paused nothing advances, not even phaseTicks, the column motion or the clamps at
        // the end.
        if (paused) {
            return;
        }
        phaseTicks++;
        SpritePool.update();

        switch (levelType) {
            case 15:
                switch (phase) {
                    // Type 15 only steps the board in phase 3. Its other phases do nothing here.
                    case 3: {
                        countTypes();
                        advanceTimers();
                        processPending();
                        updateActors();
                        player.update();
                        break;
                    }
                }
                break;
            case 20:
                switch (phase) {
                    // Phase 0 lasts one frame and hands over to phase 1, which only updates the
                    // player.
                    case 0:
                        phase = 1;
                        break;
                    case 1:
                        player.update();
                        break;
                    case 3: {
                        // A win needs the count at zero, settled cells (allCellsPass(2048)), no
                        // free actors, and neither player bit 0x20000 nor 0x10000. Bit 0x40000000
                        // then clears the board in processPending.
                        if (remainingCount == 0 && allCellsPass(2048) && !hasActors() && (player.flags & 0x20000L) == 0L && (player.flags & 0x10000L) == 0L) {
                            remainingCount = 0;
                            pendingEvents |= 1073741824;
                            player.setFrame(2);
                            phaseTicks = 0;
                            // Every sixth level (levelNumber 5, 11, 17 and so on) goes through the
                            // phase-4 bonus drop before the usual phase 6.
                            if ((levelNumber + 1) % 6 == 0) {
                                phase = 4;
                            } else {
                                phaseTicks = 0;
                                phase = 6;
                            }
                            player.carried = null;
                            GameCanvas.playMusic(6);
                        } else {
                            countTypes();
                            advanceTimers();
                            processPending();
                            updateActors();
                            player.update();
                            checkGameOver();
                        }
                        break;
                    }
                    case 2:
                        processPending();
                        break;
                    // Phase 4 waits at least 24 frames and for the player bits to clear. It then
                    // drops 15 falling items starting at the player's column, each a random
                    // spacing higher than the last.
                    case 4: {
                        processPending();
                        if (phaseTicks >= 24 && (player.flags & 0x20000L) == 0L && (player.flags & 0x10000L) == 0L) {
                            player.carried = null;
                            player.setFrame(0);
                            bonusTimer = 0;
                            columnPos = player.column;
                            // The first step heads toward the wider side: on a 6-column board,
                            // column 1 steps +2 and column 4 steps -2.
                            shiftDelta = (byte) (columnPos < board[0].length / 2 ? 2 : -2);
                            int distanceAbove = GameCanvas.randomBelow(dropSpacingMin);
                            for (int j = 0; j < 15; j++) {
                                spawnFallingItem(distanceAbove);
                                distanceAbove += GameCanvas.randomRange(dropSpacingMin, dropSpacingMax);
                            }
                            phase = 5;
                        } else {
                            updateActors();
                        }
                        // At frame 6, two banner texts slide in from opposite sides, 20 pixels
                        // apart.
                        if (phaseTicks == 6) {
                            GameCanvas.clearTextBuffer();
                            GameCanvas.appendString(30);
                            SpritePool.spawnText(SpritePool.TEXT_SLIDE_LEFT, 3, GameCanvas.centerX << 8, GameCanvas.centerY - 20 << 8);
                            GameCanvas.clearTextBuffer();
                            GameCanvas.appendString(32);
                            SpritePool.spawnText(SpritePool.TEXT_SLIDE_RIGHT, 3, GameCanvas.centerX << 8, GameCanvas.centerY << 8);
                        }

                        break;
                    }
                    // Phase 5 ends once every falling item is gone, the player carries nothing,
                    // and both player bits are clear.
                    case 5: {
                        updateActors();
                        player.update();
                        if (!hasActors() && player.carried == null && (player.flags & 0x20000L) == 0L && (player.flags & 0x10000L) == 0L) {
                            player.setFrame(2);
                            phaseTicks = 0;
                            phase = 6;
                        }

                        break;
                    }
                    case 6: {
                        processPending();
                        if (phaseTicks >= 10) {
                            startDying();
                        }
                        break;
                    }
                    // Phase 7 waits for player bit 1 to clear and for at least 44 frames before
                    // startWin.
                    case 7:
                        player.update();
                        if ((player.flags & 1L) == 0L && phaseTicks >= 44) {
                            startWin();
                        }
                        break;
                    case 8:
                        player.update();
                        break;
                    // At frame 50, phase 9 spends a life. With lives left it opens menu 6;
                    // otherwise it calls startLose and moves to phase 8.
                    case 9: {
                        if (phaseTicks == 50) {
                            if (--Player2.lives > 0) {
                                MenuController.enterMenu(6);
                            } else {
                                startLose();
                                phase = 8;
                            }
                        }
                        processPending();
                        player.update();
                        break;
                    }
                }
                break;
            case 17:
                switch (phase) {
                    case 0:
                        phase = 1;
                        break;
                    case 1:
                        player.update();
                        break;
                    // Type 17: clearing all side-0 pieces wins. Otherwise the count falls by one
                    // every 16 frames, and reaching zero with settled cells and no actors loses.
                    case 3: {
                        countTypes();
                        if (pieceCount == 0 && player.carried == null && !hasActors() && (player.flags & 0x20000L) == 0L && (player.flags & 0x10000L) == 0L) {
                            pendingEvents |= 1073741824;
                            player.setFrame(2);
                            phaseTicks = 0;
                            phase = 6;
                            GameCanvas.playMusic(6);
                        } else if (remainingCount == 0 && allCellsPass(2048) && !hasActors()) {
                            phaseTicks = 0;
                            pendingEvents |= Integer.MIN_VALUE;
                            phase = 9;
                            player.flags |= 0x800000L;
                            GameCanvas.playMusic(7);
                            GameCanvas.clearTextBuffer();
                            GameCanvas.appendString(33);
                            SpritePool.spawnText(SpritePool.TEXT_SLIDE_LEFT, 3, GameCanvas.centerX << 8, GameCanvas.centerY - 20 << 8);
                            GameCanvas.clearTextBuffer();
                            GameCanvas.appendString(35);
                            SpritePool.spawnText(SpritePool.TEXT_SLIDE_RIGHT, 3, GameCanvas.centerX << 8, GameCanvas.centerY << 8);
                        } else {
                            // One count is lost per 16 frames, so a count of 20 lasts about 320
                            // frames. The v check keeps the count from going below zero.
                            if (phaseTicks % 16 == 0) {
                                int v = remainingCount - 1;
                                if (v >= 0) {
                                    remainingCount = v;
                                }
                            }
                            countTypes();
                            processPending();
                            updateActors();
                            player.update();
                            checkGameOver();
                        }
                        break;

                    }
                    case 2:
                        processPending();
                        break;
                    case 6: {
                        if (phaseTicks >= 10) {
                            startDying();
                        }
                        break;
                    }
                    case 7:
                        player.update();
                        if ((player.flags & 1L) == 0L && phaseTicks >= 44) {
                            startWin();
                        }
                        break;
                    case 8:
                        player.update();
                        break;
                    case 9: {
                        if (phaseTicks == 50) {
                            MenuController.enterMenu(6);
                        }
                        processPending();
                        player.update();
                        break;
                    }
                }
                break;
            case 16:
                switch (phase) {
                    case 0:
                        phase = 1;
                        break;
                    case 1:
                        player.update();
                        break;
                    // Type 16: clearing all side-0 pieces unlocks the level. The level is lost
                    // when pieces remain, no actors are free, and either the count is spent or
                    // only kind-3 pieces remain. The board must also be settled and have no gaps;
                    // 34816 is 2048 | 32768.
                    case 3: {
                        countTypes();
                        if (pieceCount == 0 && player.carried == null && !hasActors() && (player.flags & 0x20000L) == 0L && (player.flags & 0x10000L) == 0L) {
                            unlockedLevels[levelNumber] = true;
                            phase = 6;
                            phaseTicks = 0;
                            pendingEvents |= 1073741824;
                            player.setFrame(2);
                            GameCanvas.playMusic(6);
                        } else if (pieceCount != 0 && !hasActors() && (remainingCount == 0 || allCellsPass(4096)) && allCellsPass(34816)) {
                            phaseTicks = 0;
                            pendingEvents |= Integer.MIN_VALUE;
                            phase = 9;
                            player.flags |= 0x800000L;
                            GameCanvas.playMusic(7);
                            GameCanvas.clearTextBuffer();
                            GameCanvas.appendString(33);
                            SpritePool.spawnText(SpritePool.TEXT_SLIDE_LEFT, 3, GameCanvas.centerX << 8, GameCanvas.centerY - 20 << 8);
                            GameCanvas.clearTextBuffer();
                            GameCanvas.appendString(34);
                            SpritePool.spawnText(SpritePool.TEXT_SLIDE_RIGHT, 3, GameCanvas.centerX << 8, GameCanvas.centerY << 8);

                        } else {
                            processPending();
                            updateActors();
                            player.update();
                            checkGameOver();
                        }
                        break;
                    }
                    case 2:
                        processPending();
                        break;
                    // Phase 6 keeps the board and the player running for 10 frames before
                    // startDying.
                    case 6: {
                        if (phaseTicks < 10) {
                            processPending();
                            updateActors();
                            player.update();
                        } else {
                            startDying();
                        }
                        break;
                    }
                    case 7:
                        player.update();
                        if ((player.flags & 1L) == 0L && phaseTicks >= 44) {
                            startWin();
                        }
                        break;
                    case 8:
                        player.update();
                        break;
                    case 9: {
                        if (phaseTicks == 50) {
                            MenuController.enterMenu(6);
                        }
                        processPending();
                        player.update();
                        break;
                    }
                }
                break;
            case 18:
                switch (phase) {
                    case 0:
                        phase = 1;
                        break;
                    case 1:
                        player.update();
                        break;
                    // Type 18 takes one from the 480-frame round on each phase-3 frame. At zero
                    // the next level starts: drops come 16 frames sooner, with a floor of 32, so
                    // 160 reaches 32 after eight rounds. The spawn tables are then rebuilt for the
                    // new levelNumber.
                    case 3: {
                        remainingCount--;
                        if (remainingCount == 0) {
                            remainingCount = maxCount;
                            GameCanvas.clearTextBuffer();
                            GameCanvas.appendString(57);
                            SpritePool.spawnText(SpritePool.TEXT_SLIDE_LEFT, 3, GameCanvas.centerX << 8, GameCanvas.centerY << 8);
                            levelNumber++;
                            dropInterval -= 16;
                            if (dropInterval < 32) {
                                dropInterval = 32;
                            }
                            dropIntervalBase = dropInterval;
                            GameCanvas.gcAndSleep();
                            buildSpawnTables();
                        }
                        countTypes();
                        advanceTimers();
                        processPending();
                        updateActors();
                        player.update();
                        checkGameOver();
                        break;
                    }
                    case 2:
                        processPending();
                        break;
                    case 8:
                        player.update();
                        break;
                    // Phase 9 for type 18 keeps running until all side-0 pieces and actors are
                    // gone, then builds the results menu.
                    case 9: {
                        countTypes();
                        processPending();
                        updateActors();
                        player.update();
                        if (pieceCount == 0 && !hasActors()) {
                            phase = 8;
                            MenuController.buildMenu(levelType);
                        }
                        break;
                    }
                }
                break;
            // Type 14 only scatters an effect in the upper part of the screen on about one frame
            // in 20.
            case 14:
                if (GameCanvas.randomBelow(20) == 0) {
                    SpritePool.spawnEffect(50, 0, GameCanvas.randomBelow(GameCanvas.screenWidth) << 8, GameCanvas.randomBelow(GameCanvas.centerY >> 1) << 8);
                }
                break;
        }
        // Column motion: state 1 moves the offset by -scrollSpeed until it reaches -scrollLimit,
        // and state 4 then moves it back. The state returns to 0 only when the offset lands
        // exactly on 0. Example with speed 2 and limit 6: 0, -2, -4, -6, flip, -4, -2, 0, stop.
        for (int i = 0; i < columnCount; i++) {
            if (cellStates[1][i] == 1) {
                cellStates[0][i] -= scrollSpeed;
                if (cellStates[0][i] <= -scrollLimit) {
                    cellStates[1][i] = 4;
                }
            } else if (cellStates[1][i] == 4) {
                cellStates[0][i] += scrollSpeed;
                if (cellStates[0][i] >= scrollLimit) {
                    cellStates[1][i] = 1;
                }
            }
            if (cellStates[0][i] == 0) {
                cellStates[1][i] = 0;
            }
        }
        // The clamps run after all updates, so score never goes below zero and remainingCount
        // stays within 0..maxCount.
        if (score < 0) {
            score = 0;
        }
        if (remainingCount < 0) {
            remainingCount = 0;
        }
        if (remainingCount > maxCount) {
            remainingCount = maxCount;
        }
    }

    // --- Rendering ---

    public static final void paint(Graphics g) {
        // Draws back to front: layer 0 background, sprite layer 2, sprite layer 1, the player,
        // board pieces, free actors, sprite layer 0, the HUD or tutorial meter, and sprite layer 3
        // on top. paintLayer draws only for layer 0.
        if (paused) {
            return;
        }
        paintLayer(g, 0);
        SpritePool.render(g, 2);
        paintLayer(g, 1);
        SpritePool.render(g, 1);
        if (player != null) {
            player.paint(g);
            // The player's extra layer is drawn only while bit 0x20000 or 0x10000 is set.
            if ((player.flags & 0x20000L) != 0L || (player.flags & 0x10000L) != 0L) {
                player.paintLayer(g, 0);
            }
        }
        Sprite piece = null;
        if (board != null) {
            // Rows are drawn from the last one up and columns right to left, so pieces nearer row
            // 0 are painted over those below them.
            for (int i = board.length - 1; i >= 0; i--) {
                for (int j = board[i].length - 1; j >= 0; j--) {
                    piece = board[i][j];
                    if (piece != null) {
                        piece.paint(g);
                    }
                }
            }
        }
        paintLayer(g, 2);
        if (actors != null) {
            for (int i = 0; i < 15; i++) {
                piece = actors[i];
                if (piece != null) {
                    piece.paint(g);
                }
            }
        }
        SpritePool.render(g, 0);
        // The HUD appears in canvas state 4 outside type 14. In state 5, the tutorial's menu 13
        // still shows the meter.
        if (GameCanvas.state == 4 && levelType != 14) {
            paintHud(g);
        } else if (GameCanvas.state == 5 && levelType == 15 && MenuController.currentMenu == 13) {
            paintMeter(g);
        }
        SpritePool.render(g, 3);
    }

    /**
     * Draws the title image centred at the top; anchor 17 is TOP | HCENTER.
     */
    private static void paintBackground(Graphics g) {
        GameCanvas.resetClip(g);
        g.drawImage(GameCanvas.titleImage, GameCanvas.centerX, 0, 17);
    }

    /**
     * Only layer 0 draws: it paints two flat colour bands, tiles images[14] along the bottom edge
     * (anchor 36 is BOTTOM | LEFT), and adds the title image for type 14. Other layers draw
     * nothing.
     */
    public static final void paintLayer(Graphics g, int layer) {
        if (layer == 0) {
            int i = 0;
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16044941);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(9136975);
            // The upper band stops where the ground strip begins, at screenHeight minus the
            // strip's height.
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.images[14].getHeight());
            while (i < GameCanvas.screenWidth) {
                g.drawImage(GameCanvas.images[14], i, GameCanvas.screenHeight, 36);
                i += GameCanvas.images[14].getWidth();
            }
            if (levelType == 14) {
                paintBackground(g);
            }

        }
    }

    /**
     * Draws a gradient frame and outline around the bar at meterX/meterY, then fills the bar from
     * the bottom with a height that depends on the level type.
     */
    public static final void paintMeter(Graphics g) {
        GameCanvas.resetClip(g);
        GameCanvas.drawGradient(g, meterX - 3, meterY - 3, meterWidth + 6, meterHeight + 6, 16640980, 14072989, 5, true);
        g.setColor(4465152);

        // The dark lines one and four pixels outside the bar, plus short corner ticks, form a
        // double outline around it.
        g.drawLine(meterX - 1, meterY, meterX - 1, meterY + meterHeight - 1);
        g.drawLine(meterX + meterWidth, meterY, meterX + meterWidth, meterY + meterHeight - 1);
        g.fillRect(meterX, meterY - 1, meterWidth, meterHeight + 2);
        g.drawLine(meterX - 1, meterY - 4, meterX + meterWidth, meterY - 4);
        g.drawLine(meterX - 1, meterY + meterHeight + 3, meterX + meterWidth, meterY + meterHeight + 3);
        g.drawLine(meterX - 4, meterY - 2, meterX - 4, meterY + meterHeight + 1);
        g.drawLine(meterX + meterWidth + 3, meterY - 2, meterX + meterWidth + 3, meterY + meterHeight + 1);
        g.drawLine(meterX - 3, meterY - 3, meterX - 2, meterY - 3);
        g.drawLine(meterX + 3 + meterWidth - 1, meterY - 3, meterX + 3 + meterWidth - 2, meterY - 3);
        g.drawLine(meterX - 3, meterY + meterHeight + 2, meterX - 2, meterY + meterHeight + 2);
        g.drawLine(meterX + 3 + meterWidth - 1, meterY + meterHeight + 2, meterX + 3 + meterWidth - 2, meterY + meterHeight + 2);
        GameCanvas.drawGradient(g, meterX, meterY, meterWidth, meterHeight, 4663296, 8934673, 3, false);
        // Types 16 and tutorial 8 fill the remaining count in segments, while 17 and tutorial 9
        // fill it in units. Type 18 fills remaining / 16 units, and the others fill what has been
        // used of maxCount. Example for the default case with maxCount 10, remaining 4 and a unit
        // of 3: (10 - 4) * 3 = 18 px.
        int progressHeight;
        if (levelType == 16 || levelType == 15 && levelNumber == 8) {
            progressHeight = remainingCount * meterSegmentHeight;
        } else if (levelType == 17 || levelType == 15 && levelNumber == 9) {
            progressHeight = remainingCount * meterUnitHeight;
        } else if (levelType == 18) {
            progressHeight = remainingCount / 16 * meterUnitHeight;
        } else {
            progressHeight = (maxCount - remainingCount) * meterUnitHeight;
        }
        // The fill blinks on odd frames while the carried piece is a side-0 piece with bit
        // 0x1000000.
        boolean blink = (phaseTicks & 1) != 0 && player.carried != null && player.carried.side == 0 && (player.carried.flags & 0x1000000L) != 0L;
        if (blink) {
            g.setColor(1876770);
            g.fillRect(meterX, meterY + meterHeight - progressHeight, meterWidth, progressHeight);
        } else if (levelType == 16 || levelType == 15 && levelNumber == 8) {
            g.setColor(11184895);
            g.fillRect(meterX, meterY + meterHeight - progressHeight, meterWidth, progressHeight);
        } else if (levelType == 17) {
            GameCanvas.drawGradient(g, meterX, meterY + meterHeight - progressHeight, meterWidth, progressHeight, 16772731, 16365131, 3, false);
        } else {
            GameCanvas.drawGradient(g, meterX, meterY + meterHeight - progressHeight, meterWidth, progressHeight, 16751390, 16733967, 3, false);
        }
        // One divider is drawn per segment boundary. Boundaries inside the filled part (i >=
        // maxCount - remainingCount) take the frame colours and the others take the bar colours.
        // Example with maxCount 5 and remaining 2: boundaries 3 and 4 versus 1 and 2.
        if (levelType == 16 || levelType == 15 && levelNumber == 8) {
            for (int i = 1; i < maxCount; i++) {
                g.setColor(i >= maxCount - remainingCount ? 4465152 : 4663296);
                g.drawLine(meterX, meterY + i * meterSegmentHeight - 1, meterX + meterWidth - 1, meterY + i * meterSegmentHeight - 1);
                g.setColor(i >= maxCount - remainingCount ? 16640980 : 8934673);
                g.drawLine(meterX, meterY + i * meterSegmentHeight, meterX + meterWidth - 1, meterY + i * meterSegmentHeight);
            }
        }
    }

    /**
     * In phase 8, shows only the lost-game text, and only when player.flags is exactly 2 as
     * startLose sets it. Otherwise draws the meter, power count, soft keys, bonus animation and
     * the opening banners.
     */
    public static final void paintHud(Graphics g) {
        GameCanvas.fontId = 1;
        if (phase == 8) {
            if (player.flags == 2L) {
                GameCanvas.drawWrappedText(g, 6, GameCanvas.centerX, GameCanvas.centerY, 1);
            }
            return;
        }
        paintMeter(g);
        if (phase == 10) {
            GameCanvas.drawWrappedText(g, 36, GameCanvas.centerX, GameCanvas.centerY, 1);
        }
        // Types 20, 15 and 18 show the power icon and its count while the player holds any powers.
        if (levelType == 20 || levelType == 15 || levelType == 18) {
            if (player.powerCount != 0) {
                if (player.power == 14) {
                    GameCanvas.drawSprite(g, 416, hudX, hudIconY);
                } else if (player.power == 1) {
                    GameCanvas.drawSprite(g, 421, hudX, hudIconY);
                } else if (player.power == 2) {
                    GameCanvas.drawSprite(g, 424, hudX, hudIconY);
                }
                GameCanvas.clearTextBuffer();
                GameCanvas.appendText("x");
                GameCanvas.appendInt(player.powerCount);
                GameCanvas.drawText(g, 7, hudY, 4);
            }
            if (levelType == 15) {
                if (GameCanvas.scriptSkippable) {
                    GameCanvas.drawLeftSoftKey(g, 2);
                } else {
                    GameCanvas.drawLeftSoftKey(g, 1);
                    GameCanvas.drawWrappedText(g, 36, GameCanvas.centerX, GameCanvas.centerY, 1);
                }
            }

        }
        GameCanvas.drawRightSoftKey(g, 3);
        // The bonus frame cycles through animTable[81]. The last drawSprite argument grows as
        // bonusTimer falls (processPending decrements it): at 160 it is 0, and at 80 it is 80 *
        // bonusBarScale >> 8.
        if (bonusTimer > 0) {
            short ix = GameCanvas.animTable[81][bonusFrame];
            int cx = GameCanvas.screenWidth - (GameCanvas.spriteTable[441][2] >> 1);
            short cy = hudY;
            GameCanvas.drawSprite(g, ix, cx - (GameCanvas.spriteTable[ix][2] >> 1), cy - GameCanvas.spriteTable[441][3], 0, (160 - bonusTimer) * Actor.bonusBarScale >> 8);
            bonusFrame++;
            if (bonusFrame >= GameCanvas.animTable[81].length) {
                bonusFrame = 0;
            }
            SpritePool.spawnEvent(59, 0, cx << 8, cy - (GameCanvas.spriteTable[441][3] >> 1) << 8, ix);
        }
        // Banners are spawned on phase 1's first frame. Chained types 16 and 17 get three lines,
        // other chained levels get a text and the saved level number, and unchained play gets
        // type-dependent text plus the level number, except for type 18.
        if (phase == 1 && phaseTicks == 1) {
            if (playMode == 20 && (levelType == 16 || levelType == 17)) {
                GameCanvas.clearTextBuffer();
                GameCanvas.appendString(30);
                SpritePool.spawnText(SpritePool.TEXT_SLIDE_RIGHT, 3, GameCanvas.centerX << 8, GameCanvas.centerY - 40 << 8);
                GameCanvas.clearTextBuffer();
                if (levelType == 16) {
                    GameCanvas.appendString(37);
                }
                if (levelType == 17) {
                    GameCanvas.appendString(38);
                }
                SpritePool.spawnText(SpritePool.TEXT_SLIDE_LEFT, 3, GameCanvas.centerX << 8, GameCanvas.centerY - 20 << 8);
                GameCanvas.clearTextBuffer();
                GameCanvas.appendString(39);
                SpritePool.spawnText(SpritePool.TEXT_SLIDE_RIGHT, 3, GameCanvas.centerX << 8, GameCanvas.centerY << 8);
            } else if (playMode == 20) {
                GameCanvas.clearTextBuffer();
                GameCanvas.appendString(40);
                SpritePool.spawnText(SpritePool.TEXT_SLIDE_LEFT, 3, GameCanvas.centerX << 8, GameCanvas.centerY - 20 << 8);
                GameCanvas.clearTextBuffer();
                GameCanvas.appendString(2);
                GameCanvas.appendText(" ");
                GameCanvas.appendInt(savedLevelNumber + 1);
                SpritePool.spawnText(SpritePool.TEXT_SLIDE_RIGHT, 3, GameCanvas.centerX << 8, GameCanvas.centerY << 8);
            } else if (playMode != 20) {
                GameCanvas.clearTextBuffer();
                if (levelType == 16) {
                    GameCanvas.appendString(37);
                }
                if (levelType == 17) {
                    GameCanvas.appendString(38);
                }
                if (levelType == 18) {
                    GameCanvas.appendString(61);
                }
                SpritePool.spawnText(SpritePool.TEXT_SLIDE_LEFT, 3, GameCanvas.centerX << 8, GameCanvas.centerY - 20 << 8);
                GameCanvas.clearTextBuffer();
                if (levelType != 18) {
                    GameCanvas.appendString(2);
                    GameCanvas.appendText(" ");
                    // Level numbers are shown one-based: index 0 displays as 1.
                    GameCanvas.appendInt((levelType == 16 ? lastLevelIndex : lastTimeTrialIndex) + 1);
                }
                SpritePool.spawnText(SpritePool.TEXT_SLIDE_RIGHT, 3, GameCanvas.centerX << 8, GameCanvas.centerY << 8);
            }

        }
    }

    // --- Input ---

    public static final void handleInput(boolean wasHandled) {
        // Playing keys act only in phases 3 and 5 while unpaused, and phase 10 waits for key 1.
        // The cheat keys after that are checked in every phase.
        switch (phase) {
            case 3:
            case 5:
                if (paused) {
                    break;
                }
                // While a type-15 script is active, the scripted action replaces the real key.
                if (levelType == 15 && GameCanvas.scriptActive) {
                    GameCanvas.keyCode = GameCanvas.pendingAction;
                }
                // Types 20 and 18: holding key 4 sets bit 0x1000000 on the first frame and starts
                // the push on the ninth frame (bits 0x21, target pushY). Releasing earlier, before
                // bit 0x20 is set, cancels the hold and resets holdTicks.
                if (levelType == 20 || levelType == 18) {
                    if (GameCanvas.keyCode != 4 && (player.flags & 0x1000000L) != 0L && (player.flags & 0x20L) == 0L) {
                        holdTicks = 0;
                        player.flags &= ~0x1000000L;
                        GameCanvas.clearEffect(1);
                        player.setFrame(0);
                    } else if (GameCanvas.keyCode == 4 && (player.flags & 0x20L) == 0L) {
                        if (holdTicks == 0) {
                            GameCanvas.setEffect(1, 1, 1, 0, true);
                            player.flags |= 0x1000000L;
                            player.setFrame(10);
                        }
                        if (holdTicks == 8) {
                            GameCanvas.clearEffect(1);
                            player.flags |= 0x21L;
                            player.yTarget = Player2.pushY;
                            player.speed = Player2.speedY;
                            player.setFrame(8);
                        } else {
                            holdTicks++;
                        }
                    }
                }
                switch (GameCanvas.keyCode) {
                    case 0: {
                        // Key 0 ends a sideways move only when one is under way (bit 4 or 8) and
                        // the player is off centerColumn or still on the edge column it was moving
                        // toward. In that case the player snaps, re-centres and clears bits 4, 8
                        // and 0x20.
                        if ((player.flags & 4L) == 0L && (player.flags & 8L) == 0L || player.column == player.centerColumn() && ((player.flags & 4L) == 0L || player.column != 0) && ((player.flags & 8L) == 0L || player.column != board[0].length - 1)) {
                            break;
                        }
                        player.snapToTarget();
                        player.column = (byte) player.centerColumn();
                        player.flags &= ~0x2cL;
                        player.setFrame(0);
                        player.stateTimer = 2;
                        break;
                    }
                    case 1: {
                        // Key 1 spends one power unless the phase is 5 or the key was already
                        // handled. Power 2 uses the special; other powers throw a new actor of
                        // that power's kind.
                        if (phase != 5 && !wasHandled && player.powerCount > 0) {
                            if (player.power == 2) {
                                player.useSpecial();
                            } else {
                                Actor shot = new Actor(1, player.power, 0, 68, Integer.MAX_VALUE, Integer.MAX_VALUE,
                                        Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 0);
                                player.throwActor(shot);
                            }
                            player.powerCount--;
                        }
                        break;
                    }
                    case 2: {
                        // Key 2 grabs or throws. It is blocked while pushing (bit 0x20), in type
                        // 17 with no pieces left, and when the count is spent, except in type 18
                        // or while phase 5 still has falling items.
                        if (!wasHandled && (player.flags & 0x20L) == 0L && (levelType != 17 || levelType == 17 && pieceCount > 0)
                                && (remainingCount > 0 && levelType != 18 || levelType == 18 || phase == 5 && hasActors())) {
                            if (player.carried == null) {
                                player.grab();
                                break;
                            }
                            player.throwActor(player.carried);
                        }
                        break;
                    }
                    case 3: {
                        if ((player.flags & 4L) == 0L) {
                            player.moveSide(false);
                        }
                        break;
                    }
                    case 5: {
                        if ((player.flags & 8L) == 0L) {
                            player.moveSide(true);
                        }
                        break;
                    }
                    case 14: {
                        if (levelType != 14) {
                            MenuController.enterMenu(3);
                        }
                        break;
                    }

                }
                break;
            case 10:
                if (paused) {
                    break;
                }
                if (GameCanvas.keyCode == 1) {
                    phase = 3;
                    break;
                }
                if (GameCanvas.keyCode == 14 && levelType != 14) {
                    MenuController.enterMenu(3);
                }
                break;

        }
        // Cheat keys work only with GameCanvas.cheatsEnabled set and the key not already handled,
        // and keys 2, 6 and 7 also need the level paused.
        switch (GameCanvas.keyCode) {
            case 2: {
                if (GameCanvas.cheatsEnabled && paused && !wasHandled) {
                    remainingCount = 0;
                    return;
                }
                break;
            }
            case 6: {
                if (GameCanvas.cheatsEnabled && paused && !wasHandled && levelNumber > 0) {
                    startLevel(levelType, --levelNumber, scoreBase);
                    paused = false;
                    return;
                }
                break;
            }
            case 7: {
                // Key 7 skips forward while the type's range allows it (40, 60 or 20 levels; type
                // 18 has no limit). It first unlocks the type-16 level and updates achievements.
                if (GameCanvas.cheatsEnabled && paused && !wasHandled && (levelType == 20 && levelNumber + 1 < 40 || levelType == 16 && levelNumber + 1 < 60 || levelType == 17 && levelNumber + 1 < 20 || levelType == 18)) {
                    if (levelType == 16) {
                        unlockedLevels[levelNumber] = true;
                    }
                    MenuController.updateAchievements();
                    if (playMode == 20) {
                        startLevel(nextLevelType, nextLevelNumber, score);
                    } else {
                        // Outside playMode 14, once lastLevelIndex is nonzero and at least
                        // maxLevelIndex - 1, skipping returns to the title as type and mode 14
                        // instead.
                        if (playMode != 14 && lastLevelIndex != 0 && lastLevelIndex >= maxLevelIndex - 1) {
                            levelType = 14;
                            playMode = 14;
                            loadLevelImage();
                            GameCanvas.resetToTitle();
                            return;
                        }
                        startLevel(levelType, ++levelNumber, score);
                    }
                    paused = false;
                    return;
                }
                break;
            }
            case 10: {
                if (GameCanvas.cheatsEnabled && !wasHandled) {
                    if (frameStepMode) {
                        frameStepMode = false;
                        paused = false;
                        return;
                    }
                    frameStepMode = true;
                    return;
                }
                break;
            }
            case 11: {
                if (GameCanvas.cheatsEnabled && !wasHandled) {
                    paused = !paused;
                }
                break;
            }

        }
    }

    // --- Domain logic ---

    public static final void countTypes() {
        // Recounts side-0 board pieces by kind, folding kind 7 into 1 and kind 8 into 2; pieces of
        // other sides are not counted. board must be non-null.
        countTypeRest = 0;
        countType2 = 0;
        countType1 = 0;
        countType0 = 0;
        pieceCount = 0;
        Actor piece = null;
        for (int i = board.length - 1; i >= 0; i--) {
            for (int j = board[0].length - 1; j >= 0; j--) {
                piece = board[i][j];
                if (piece != null) {
                    if (piece.side == 0) {
                        if (piece.kind == 0) {
                            countType0++;
                        } else if (piece.kind == 1 || piece.kind == 7) {
                            countType1++;
                        } else if (piece.kind == 2 || piece.kind == 8) {
                            countType2++;
                        } else {
                            countTypeRest++;
                        }
                    }
                }
            }
        }
        pieceCount = (byte) (countType0 + countType1 + countType2 + countTypeRest);
    }

    /**
     * Warns when the deepest piece reaches the second-last row (types 20 and 18), then runs either
     * the drop cycle or the push-back cycle, then the spawn timer.
     */
    public static final void advanceTimers() {
        int row = 0;
        // findTopCell returns a piece from the highest-index occupied row, so row says how deep
        // the pieces reach. On an empty board it stays 0.
        Sprite piece = findTopCell();
        if (piece != null) {
            row = piece.row;
        }
        if (levelType == 20 || levelType == 18) {
            if (row == board.length - 2) {
                GameCanvas.setEffect(2, 1, 1, 0, true);
            } else {
                GameCanvas.clearEffect(2);
            }

        }
        if (pauseTimer == 0) {
            dropTimer--;
            // Drop cycle, with no push-back under way and not type 15. While canSpawn is false,
            // the base interval holds, or slows to 232 with more than 30 pieces. While rows can
            // still come, the interval drops to 6 and the timer is zeroed once, so a row comes at
            // once. Type 18 keeps hurrying until the pieces reach row 2.
            if ((pendingEvents & 512) == 0 && levelType != 15) {
                if (dropTimer >= 0) {
                    if (!canSpawn(row) && (levelType != 18 || row >= 2)) {
                        if (pieceCount > 30 && levelType != 18) {
                            if (levelType != 18) {
                                if (dropInterval != 232) {
                                    dropTimer = dropInterval;
                                }
                                dropInterval = 232;
                            }
                        } else {
                            dropInterval = dropIntervalBase;
                        }
                    } else {
                        if (dropInterval != 6) {
                            dropTimer = 0;
                        }
                        dropInterval = 6;
                    }
                }
                // At zero, the row drop is queued (bit 1) together with event 16384. Below zero,
                // the whole board slides down by advanceStep each frame until one tile is covered.
                // Then the timer reloads, the board rests 12 frames and pieces take idle frames
                // (2048).
                if (dropTimer == 0) {
                    pendingEvents |= 1;
                    GameCanvas.clearEffect(2);
                    pendingEvents |= 16384;
                } else if (dropTimer < 0) {
                    advanceStep();
                    applyEvent(1);
                    if (stepCounter >= tileHeight) {
                        stepCounter = 0;
                        stepDelta = 0;
                        dropTimer = dropInterval;
                        pauseTimer = 12;
                        applyEvent(2048);
                    }
                }
            } else if ((pendingEvents & 1) == 0 && (pendingEvents & 512) != 0) {
                advanceStep();
                applyEvent(512);
                if (stepCounter >= tileHeight) {
                    stepCounter = 0;
                    stepDelta = 0;
                    pauseTimer = 60;
                    pendingEvents &= ~512;
                    applyEvent(2048);
                    player.flags &= ~0x100020L;
                    player.setFrame(0);
                    GameCanvas.clearEffect(1);
                }
                // Type 15 skips the spawn timer while pushing back.
                if (levelType == 15) {
                    return;
                }
            }
        } else {
            pauseTimer--;
        }

        // The spawn timer also runs during rest pauses. At 180 one random side-0 piece is
        // activated with bit 0x20000; at zero the timer reloads and event 8192 clears that bit on
        // all pieces. With spawnInterval 0 neither happens.
        spawnTimer--;
        if (spawnInterval != 0) {
            if (spawnTimer == 180) {
                activateRandomCell();
                return;
            }
            if (spawnTimer <= 0) {
                spawnTimer = spawnInterval;
                applyEvent(8192);
            }
        }
    }

    /**
     * The level is lost when a piece without bit 0x4000 sits in the watched row. That is the last
     * row for types 20 and 18, whose row 0 is hidden, and the second-last row otherwise; on 10
     * rows, row 9 or 8.
     */
    public static final void checkGameOver() {
        int i = 0;
        if (countInRow(board.length - (levelType != 20 && levelType != 18 ? 2 : 1)) != 0) {
            Sprite piece;
            while (i < board[0].length) {
                piece = getCell(i, board.length - (levelType != 20 && levelType != 18 ? 2 : 1));
                if (piece == null || (piece.flags & 0x4000L) != 0L) {
                    i++;
                    continue;
                }
                // Drops every other queued event and queues only Integer.MIN_VALUE, which sets
                // pieces falling in processPending.
                pendingEvents &= Integer.MIN_VALUE;
                phaseTicks = 0;
                pendingEvents |= Integer.MIN_VALUE;
                phase = 9;
                player.flags |= 0x800000L;
                GameCanvas.playMusic(7);
                break;

            }
            return;
        }
        // Otherwise, once a drop is fully done (stepCounter 0 and the timer reloaded) with bit 1
        // still queued, a fresh row 0 is generated. If player bit 0x100000 is set, a push-back
        // (512 | 1024) starts at once.
        if ((levelType == 20 || levelType == 18) && (pendingEvents & 1) != 0 && stepCounter == 0 && dropTimer == dropInterval) {
            generateRows(0, 0, 0, 0, 0, 0, 0);
            pendingEvents &= ~1;
            if ((player.flags & 0x100000L) != 0L) {
                pendingEvents |= 1536;
                pauseTimer = 0;
            }
        }
    }

    /**
     * In phase 3, first re-seats every piece. Event 128 recomputes indices from pixels, event 256
     * copies pieces into a fresh nextBoard, and gravity (bit 2) is queued unless a drop is
     * pending. Queued bits then run in a fixed order, each cleared before use, the pieces update,
     * and the clear and fall events run last.
     */
    public static final void processPending() {
        Actor piece = null;
        if (phase == 3) {
            applyEvent(128);
            nextBoard = new Actor[board.length][board[0].length];
            applyEvent(256);
            board = nextBoard;
            nextBoard = null;
            if ((pendingEvents & 1) == 0) {
                pendingEvents |= 2;
            }
        }
        if ((pendingEvents & 8) != 0) {
            pendingEvents &= ~8;
            applyEvent(8);
        }
        if ((pendingEvents & 16) != 0) {
            pendingEvents &= ~16;
            applyEvent(16);
        }
        if ((pendingEvents & 32) != 0) {
            pendingEvents &= ~32;
            applyEvent(32);
        }
        if ((pendingEvents & 64) != 0) {
            pendingEvents &= ~64;
            applyEvent(64);
        }
        if ((pendingEvents & 2) != 0) {
            pendingEvents &= ~2;
            applyEvent(2);
        }
        if ((pendingEvents & 4) != 0) {
            pendingEvents &= ~4;
            applyEvent(4);
        }
        if ((pendingEvents & 1024) != 0) {
            pendingEvents &= ~1024;
            applyEvent(1024);
        }
        if ((pendingEvents & 16384) != 0) {
            pendingEvents &= ~16384;
            applyEvent(16384);
        }
        for (int i = board.length - 1; i >= 0; i--) {
            for (int j = board[0].length - 1; j >= 0; j--) {
                piece = board[i][j];
                if (piece != null) {
                    piece.update();
                }
            }
        }
        // Bit 0x40000000 kills the board pieces, then the free actors from slot 14 downward,
        // stopping at the first empty slot.
        if ((pendingEvents & 1073741824) != 0) {
            pendingEvents &= -1073741825;
            applyEvent(1073741824);
            for (int i = 14; i >= 0; i--) {
                piece = actors[i];
                if (piece == null) {
                    break;
                }
                piece.reset();
                piece.flags = 0L;
                piece.die();
            }
        }
        // Integer.MIN_VALUE sets the pieces falling and then discards the whole actor list.
        if ((pendingEvents & Integer.MIN_VALUE) != 0) {
            pendingEvents &= Integer.MAX_VALUE;
            applyEvent(Integer.MIN_VALUE);
            initActorList();
        }
        // bonusTimer counts down once per processPending call.
        if (bonusTimer > 0) {
            bonusTimer--;
        }
    }

    /**
     * Applies one event code to every board piece, from the last row up and right to left. Each
     * case has its own per-piece guard, and codes without a case do nothing.
     */
    public static final void applyEvent(int event) {
        Actor tmp = null;
        for (int i = board.length - 1; i >= 0; --i) {
            for (int j = board[i].length - 1; j >= 0; --j) {
                tmp = board[i][j];
                if (tmp == null) continue;
                switch (event) {
                    case 2: {
                        applyGravity(tmp);
                        break;
                    }
                    case 1: {
                        // Events 1 and 512 move pieces down or up by stepDelta, shifting nextY and
                        // yTarget as well so their motion targets move with them.
                        tmp.nextY += stepDelta;
                        tmp.y += stepDelta;
                        tmp.yTarget += stepDelta;
                        break;
                    }
                    case 512: {
                        tmp.nextY -= stepDelta;
                        tmp.y -= stepDelta;
                        tmp.yTarget -= stepDelta;
                        break;
                    }
                    // Event 4 links a piece that has just arrived (bit 0x80000) to the piece
                    // above. If it also has bit 0x4000, the piece above gets threatLevel 127 when
                    // it is dangerous, or when a piece below shares the arriving piece's
                    // abilityFlags, or when the piece above is kind 4. spawnDrop doubles the combo
                    // for threatLevel 127.
                    case 4: {
                        if ((tmp.flags & 0x80000L) == 0L) break;
                        tmp.flags &= -524289L;
                        tmp.linkGroup(getCell(tmp.column, tmp.row - 1));
                        if ((tmp.flags & 0x4000L) == 0L) break;
                        boolean makesDouble = false;
                        Actor above = getCell(tmp.column, tmp.row - 1);
                        if (above != null && above.isDangerous()) {
                            makesDouble = true;
                        }
                        Actor below = getCell(tmp.column, tmp.row + 1);
                        if (above != null && below != null && (below.abilityFlags == tmp.abilityFlags || above.kind == 4)) {
                            makesDouble = true;
                        }
                        if (!makesDouble) break;
                        above.threatLevel = 127;
                        SpritePool.spawnEffect(SpritePool.FX_DOUBLE_TEXT, 3, tmp.x << 8, tmp.y << 8);
                        break;
                    }
                    // Event 8: each dangerous side-0 piece except kind 4 notifies its neighbours
                    // and drops a reward unless it is flashing. droppedCount counts these pieces.
                    case 8: {
                        if (tmp.side != 0 || !tmp.isDangerous() || tmp.kind == 4) break;
                        tmp.notifyNeighbours(tmp.kind, 0, false);
                        if ((tmp.flags & 0x1000000L) == 0L) {
                            LevelController.spawnDrop(tmp);
                        }
                        ++droppedCount;
                        break;
                    }
                    // Event 16: a dangerous kind-4 piece without bit 0x200 acts on the 3x3 cells
                    // around it. Kind-5 pieces become dangerous and queue event 8 again, and other
                    // valid pieces start a countdown of 5. It then sets effects 2 and 4, drops a
                    // reward and attacks.
                    case 0x10: {
                        if (tmp.kind != 4 || !tmp.isDangerous() || (tmp.flags & 0x200L) != 0L) break;
                        Actor piece = null;
                        int row = tmp.row - 1;
                        int column = tmp.column - 1;
                        for (int r = row; r < row + 3; ++r) {
                            for (int c = column; c < column + 3; ++c) {
                                piece = LevelController.getCell(c, r);
                                if (piece == null || !LevelController.isValidCell(piece.column, piece.row) || piece == tmp) continue;
                                if (piece.kind == 5) {
                                    piece.markDangerous();
                                    LevelController.pendingEvents |= 8;
                                    continue;
                                }
                                piece.startCountdown(5);
                            }
                        }
                        GameCanvas.setEffect(2, 2, 2, 10, false);
                        GameCanvas.setEffect(4, 2, 2, 10, false);
                        LevelController.spawnDrop(tmp);
                        tmp.startAttack();
                        break;
                    }
                    // Event 32: a piece with bit 0x10000 starts countdowns along its row, 3 more
                    // per live piece outward in each direction. Example: the first two live pieces
                    // to its left get 3 and 6.
                    case 0x20: {
                        if ((tmp.flags & 0x10000L) == 0L) break;
                        Actor piece = tmp;
                        byte row = tmp.row;
                        int column = piece.column;
                        int startPause = 0;
                        piece.startCountdown(0);
                        while (column - 1 >= 0) {
                            if ((piece = LevelController.getCell(--column, row)) != null && piece.isAlive()) {
                                piece.startCountdown(startPause += 3);
                            }
                        }
                        int startPause2 = 0;
                        int c = tmp.column;
                        while (c + 1 < LevelController.board[0].length) {
                            if ((piece = LevelController.getCell(++c, row)) != null && piece.isAlive()) {
                                startPause2 += 3;
                                piece.startCountdown(startPause2);
                            }
                        }
                        GameCanvas.setEffect(2, 0, 2, 10, true);
                        GameCanvas.setEffect(4, 0, 2, 10, false);
                        if (tmp.isDangerous()) break;
                        LevelController.spawnDrop(tmp);
                        break;
                    }
                    // Event 64: a flashing side-0 piece whose animTimer is 0 wakes the first
                    // neighbour idle at 2, checking below, right, left and above in that order. It
                    // then sets animTimer to a random value from 384 to 464 and clears bit 64.
                    case 0x40: {
                        if (tmp.side != 0 || (tmp.flags & 0x1000000L) == 0L || tmp.animTimer != 0) break;
                        Actor neighbor = null;
                        int idleNeighbors = 0;
                        if ((neighbor = LevelController.getCell(tmp.column, tmp.row + 1)) != null && neighbor.isIdleAt(2)) {
                            ++idleNeighbors;
                        }
                        if (idleNeighbors == 0 && (neighbor = LevelController.getCell(tmp.column + 1, tmp.row)) != null && neighbor.isIdleAt(2)) {
                            ++idleNeighbors;
                        }
                        if (idleNeighbors == 0 && (neighbor = LevelController.getCell(tmp.column - 1, tmp.row)) != null && neighbor.isIdleAt(2)) {
                            ++idleNeighbors;
                        }
                        if (idleNeighbors == 0 && (neighbor = LevelController.getCell(tmp.column, tmp.row - 1)) != null && neighbor.isIdleAt(2)) {
                            ++idleNeighbors;
                        }
                        if (idleNeighbors > 0) {
                            neighbor.delayAction(0);
                        }
                        tmp.animTimer = (short) GameCanvas.randomRange(384, 464);
                        tmp.flags &= -65L;
                        break;
                    }
                    // Event 128 recomputes the piece's row and column from its pixels. A piece
                    // above boardOffsetY clears the cell at its new indices, and one whose row
                    // reaches board.length leaves its old cell empty.
                    case 128: {
                        LevelController.updateCellPosition(tmp);
                        if (tmp.y < LevelController.boardOffsetY) {
                            LevelController.board[tmp.row][tmp.column] = null;
                        }
                        if (tmp.row != LevelController.board.length) break;
                        LevelController.board[i][j] = null;
                        break;
                    }
                    // Event 256: a live piece already in the target cell keeps it; otherwise the
                    // later piece takes the cell.
                    case 256: {
                        if (LevelController.nextBoard[tmp.row][tmp.column] != null && LevelController.nextBoard[tmp.row][tmp.column].isAlive()) break;
                        LevelController.nextBoard[tmp.row][tmp.column] = tmp;
                        break;
                    }
                    // Events 1024, 2048 and 16384 set frame 98, the idle frame and frame 23 on
                    // live pieces without bit 0x80.
                    case 0x400: {
                        if (!tmp.isAlive() || (tmp.flags & 0x80L) != 0L) break;
                        tmp.setFrame(98);
                        break;
                    }
                    case 0x800: {
                        if (!tmp.isAlive() || (tmp.flags & 0x80L) != 0L) break;
                        tmp.setIdleFrame();
                        break;
                    }
                    case 0x4000: {
                        if (!tmp.isAlive() || (tmp.flags & 0x80L) != 0L) break;
                        tmp.setFrame(23);
                        break;
                    }
                    case 0x2000: {
                        tmp.flags &= -131073L;
                        break;
                    }
                    // Event 0x40000000 kills every piece not marked with bit 0x100 or 0x200.
                    case 0x40000000: {
                        if ((tmp.flags & 0x100L) != 0L || (tmp.flags & 0x200L) != 0L) break;
                        tmp.reset();
                        tmp.flags = 0L;
                        tmp.die();
                        break;
                    }
                    // Event Integer.MIN_VALUE turns live pieces into falling ones with a random
                    // speed. The delay is rows - 1 - row plus a small random amount, so lower rows
                    // go first: on 10 rows, row 9 waits from 0 and row 0 from 9.
                    case Integer.MIN_VALUE: {
                        if (!tmp.isAlive()) break;
                        tmp.reset();
                        tmp.stateTimer = (short) (board.length - 1 - i + GameCanvas.randomBelow(3));
                        tmp.speed = (byte) GameCanvas.randomRange(Actor.rowSpeed, Actor.fallOffSpeedMax);
                        tmp.flags = 2097152L;
                        break;
                    }
                }
            }
        }
    }

    public static final void updateActors() {
        Actor piece = null;
        for (int i = 0; i < 15; i++) {
            piece = actors[i];
            if (piece != null) {
                piece.update();
            }
        }
    }

    /**
     * Uses the first empty slot. When all 15 slots are taken, the actor is not stored.
     */
    public static final void addActor(Actor piece) {
        for (int i = 0; i < 15; i++) {
            if (actors[i] == null) {
                actors[i] = piece;
                return;
            }
        }
    }

    /**
     * Matches by identity and clears only the first matching slot.
     */
    public static final void removeActor(Actor piece) {
        for (int i = 0; i < 15; i++) {
            if (actors[i] != null && actors[i] == piece) {
                actors[i] = null;
                return;
            }
        }
    }

    public static final boolean hasActors() {
        for (int i = 0; i < 15; i++) {
            if (actors[i] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false as soon as any board piece fails a check chosen by the bits in checks. 2048
     * requires a settled board, 4096 allows only kind 3, and 32768 forbids a live piece above a
     * gap. An empty board passes.
     */
    public static final boolean allCellsPass(int checks) {
        Actor piece = null;
        for (int i = board.length - 1; i >= 0; i--) {
            for (int j = board[0].length - 1; j >= 0; j--) {
                piece = board[i][j];
                if (piece != null) {
                    if ((checks & 2048) != 0) {
                        // Check 2048 fails if any event is queued, if a piece's flags are anything
                        // but 0, 0x1000000, 0x20 or 0x20000, or if a side-0 kind-3 piece below row
                        // 0 has an empty cell above it.
                        if ((piece != null && pendingEvents != 0 || piece.flags != 0L && piece.flags != 16777216L && piece.flags != 32L && piece.flags != 131072L) || piece.side == 0 && piece.kind == 3 && piece.row != 0 && getCell(piece.column, piece.row - 1) == null) {
                            return false;
                        }
                    }
                    if ((checks & 4096) != 0 && piece != null && piece.kind != 3) {
                        return false;
                    }
                    if ((checks & 32768) != 0 && piece != null && piece.isAlive()) {
                        boolean foundAnything = false;
                        // Scans upward from each live piece. After the first empty or dead cell,
                        // any live piece farther up fails, so live, gap, live in one column fails.
                        for (int i2 = 1; piece.row - i2 >= 0; i2++) {
                            Actor above = getCell(piece.column, piece.row - i2);
                            if (above != null && above.isAlive()) {
                                if (foundAnything) {
                                    return false;
                                }
                            } else {
                                foundAnything = true;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    public static final int countInRow(int row) {
        int count = 0;
        for (int col = board[row].length - 1; col >= 0; col--) {
            if (board[row][col] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Tries up to 15 random positions among valid cells. Returns the first side-0 piece found, or
     * null if none, so callers must handle null.
     */
    public static final Actor findRandomCell() {
        int attempts = 15;
        boolean found = false;
        Actor piece = null;
        while (!found) {
            int col = GameCanvas.randomBelow(board[0].length);
            int row = GameCanvas.randomBelow(board.length);
            if (isValidCell(col, row)) {
                if ((piece = getCell(col, row)) == null || piece.side != 0) {
                    piece = null;
                } else {
                    found = true;
                }
            }
            --attempts;
            if (attempts == 0) {
                found = true;
            }
        }
        return piece;
    }

    /**
     * Returns a piece from the highest-index occupied row; the rightmost column wins ties because
     * only a strictly deeper row replaces the current best. Returns null on an empty board.
     */
    public static final Actor findTopCell() {
        int topRow = -1;
        int topCol = -1;
        for (int col = board[0].length - 1; col >= 0; col--) {
            for (int row = board.length - 1; row >= 0 && row > topRow; row--) {
                if (board[row][col] != null) {
                    topRow = row;
                    topCol = col;
                    break;
                }
            }
        }
        if (topRow == -1 || topCol == -1) {
            return null;
        }
        return board[topRow][topCol];
    }

    /**
     * Returns the piece with the highest row index in column x, or null. x must be a valid column.
     */
    public static final Actor findBottomCell(int x) {
        Actor piece = null;
        for (int i = board.length - 1; i >= 0; i--) {
            if (board[i][x] != null) {
                piece = board[i][x];
                break;
            }
        }
        return piece;
    }

    /**
     * Makes up to 5 attempts. Each draws a random side-0 piece and stops early once tryActivate
     * returns true.
     */
    public static final void activateRandomCell() {
        boolean done = false;
        Actor piece = null;
        int i = 5;
        while (!done) {
            piece = findRandomCell();
            if (piece != null) {
                done = piece.tryActivate(131072L);
            }
            --i;
            if (i == 0) {
                done = true;
            }
        }
    }

    /**
     * Snaps the player, sets its flags to exactly 1 and sends it toward y = -Player2.height. Phase
     * 7 then waits for bit 1 to clear before startWin.
     */
    public static final void startDying() {
        player.snapToTarget();
        player.flags = 1L;
        player.setFrame(8);
        player.speed = Player2.speedY;
        player.yTarget = (short) -Player2.height;
        phase = 7;
    }

    /**
     * Restores the default descending score tables and clears all 60 unlock flags.
     */
    public static final void initScores() {
        scoreTable = new int[]{1300000, 1200000, 1100000, 1000000, 900000, 800000, 700000, 600000, 240000, 220000, 200000, 190000, 180000, 170000, 160000, 150000, 120000, 110000, 100000, 90000, 80000, 70000, 60000, 50000};
        for (int i = 0; i < 60; i++) {
            unlockedLevels[i] = false;
        }
    }

    /**
     * Inserts score into its type's eight-entry table before the first lower entry, shifting the
     * rest down and dropping the last. Ties go after existing entries, type 16 is never entered,
     * and other types use the first table. Example: 95 into 100, 90, 80 takes second place.
     */
    public static final boolean insertScore(int levelType) {
        int i = 0;
        if (levelType == 20) {
            i = 0;
        } else if (levelType == 16) {
            return false;
        } else if (levelType == 17) {
            i = 8;
        } else if (levelType == 18) {
            i = 16;
        }

        for (int j = i; j < i + 8; j++) {
            if (score <= scoreTable[j]) {
                continue;
            }
            for (int k = i + 8 - 1; k > j; k--) {
                scoreTable[k] = scoreTable[k - 1];
            }
            scoreTable[j] = score;
            return true;
        }
        return false;
    }

    /**
     * Places the player at the bottom centre, heading to Player2.height, clears all sprites and
     * enters phase 8. staleImageId becomes 13, which the next loadLevelImage uses as the slot to
     * release.
     */
    public static final void startWin() {
        player.snapToTarget();
        player.flags |= 1L;
        player.speed = Player2.speedY;
        player.x = player.nextX = player.xTarget = GameCanvas.centerX;
        player.y = player.nextY = GameCanvas.screenHeight;
        player.yTarget = Player2.height;
        staleImageId = 13;
        phase = 8;
        SpritePool.clearAll();
        int confettiCount = 3;
        // Spawns three pairs of sprites at random points across the upper half of the screen.
        for (int i = 0; i < confettiCount; i++) {
            SpritePool.spawnSimple(33, 1, GameCanvas.screenWidth * 4, GameCanvas.randomBelow(GameCanvas.screenWidth) << 8, GameCanvas.randomBelow(GameCanvas.centerY) << 8, GameCanvas.randomRange(128, 256), 0, 0, 0);
            SpritePool.spawnSimple(32, 2, GameCanvas.screenWidth * 8, GameCanvas.randomBelow(GameCanvas.screenWidth) << 8, GameCanvas.randomBelow(GameCanvas.centerY) << 8, GameCanvas.randomRange(64, 128), 0, 0, 0);
        }

    }

    /**
     * Writes the save, sets the player's flags to exactly 2 (paintHud and finishLevel test that
     * value) and sends the player below the screen.
     */
    public static final void startLose() {
        GameCanvas.writeSave();
        player.flags = 2L;
        player.setFrame(9);
        player.speed = Player2.speedY;
        player.yTarget = (short) (GameCanvas.screenHeight + GameCanvas.centerY);
    }

    // After the results: the next level of the story chain or of the list, else the title
    public static final void finishLevel() {
        // A flags value of exactly 2 comes only from startLose. Unchained types 16 and 17 step to
        // the next number while it stays below 60 and 20 levels.
        if (player.flags == 2L) {
            GameCanvas.resetToTitle();
        } else if (playMode == 20) {
            startLevel(nextLevelType, nextLevelNumber, score);
        } else if (levelType == 16 && levelNumber + 1 < 60 || levelType == 17 && levelNumber + 1 < 20) {
            startLevel(levelType, ++levelNumber, score);
        } else {
            GameCanvas.resetToTitle();
        }
    }

    // The board has dropped in and play starts
    public static final void resetBoard() {
        // Refreshes the piece counters that update's win checks read.
        countTypes();
    }

    // --- Board helpers ---

    public static final boolean canSpawn(int row) {
        // Example with 12 rows and maxRows 5: a new row is allowed while the deepest row is below
        // 5, below 8 as well, and there are fewer than 23 pieces.
        return pieceCount < 23 && row < board.length - 4 && row < maxRows;
    }

    /**
     * Gives a popped piece a reward actor whose kind and amount depend on its flags, its danger
     * state and the combo. Type 16 gets none.
     */
    public static final void spawnDrop(Actor piece) {
        if (levelType == 16) {
            return;
        }
        int kind = 0;
        byte amount = 0;
        // Flag bits take precedence in this order: flashing (0x1000000) first, then 0x10000000,
        // 0x20000000, 0x40000000 and 0x20000.
        if ((piece.flags & 0x1000000L) != 0L) {
            kind = 12;
        } else if ((piece.flags & 0x10000000L) != 0L) {
            kind = 0;
        } else if ((piece.flags & 0x20000000L) != 0L) {
            kind = 1;
        } else if ((piece.flags & 0x40000000L) != 0L) {
            kind = 2;
        } else if ((piece.flags & 0x20000L) != 0L) {
            kind = spawnWeightsB[GameCanvas.randomBelow(spawnWeightsB.length)];
        } else if (piece.isDangerous()) {
            if (piece.side == 0 && piece.kind == 4) {
                combo = 4;
            }
            if (piece.threatLevel == 127) {
                combo *= 2;
            }
            if (combo > maxCombo) {
                maxCombo = combo;
            }
            kind = combo + 2 > 11 ? 11 : combo + 2;
            if ((piece.flags & 0x100000L) != 0L) {
                kind = 13;
            }
            amount = combo;
            combo = 0;
        } else {
            kind = 3;
            amount = 1;
        }
        // For kinds 0 to 2 and for flashing pieces the amount is recomputed: the combo if the
        // piece is dangerous (then the combo is cleared), otherwise 1.
        if (kind >= 0 && kind <= 2 || (piece.flags & 0x1000000L) != 0L) {
            if (piece.isDangerous()) {
                if (combo > maxCombo) {
                    maxCombo = combo;
                }
                amount = combo;
                combo = 0;
            } else {
                amount = 1;
            }
        }
        // The reward starts at the piece and heads for boardOffsetY at popSpeed, and threatLevel
        // carries its amount.
        Actor actor = new Actor(1, kind, 67108865, 68, piece.x, piece.y, piece.x, boardOffsetY, piece.column, 127, Actor.popSpeed);
        actor.threatLevel = amount;
        addActor(actor);
    }

    /**
     * Drops an item of random kind 3 to 13, with threatLevel kind - 2, from distanceAbove pixels
     * above the top toward dropTargetY at a random speed. It then advances the zigzag column for
     * the next item.
     */
    public static final void spawnFallingItem(int distanceAbove) {
        int kind = GameCanvas.randomRange(3, 13);
        int startX = boardOffsetX + columnPos * tileWidth + halfTileWidth;
        int speed = GameCanvas.randomRange(Actor.dropSpeedMin, Actor.dropSpeedMax);
        Actor actor = new Actor(1, kind, 67108866, 68, startX, -distanceAbove, startX, dropTargetY, columnPos, Integer.MAX_VALUE, speed);
        actor.threatLevel = (byte) (kind - 2);
        addActor(actor);
        // The column steps by shiftDelta, is clamped to the board, and reverses at either edge. On
        // 6 columns, starting at 4 with step +2, items land in columns 4, 5, 3, 1, 0, 2.
        columnPos += shiftDelta;
        if (columnPos < 0) {
            columnPos = 0;
        } else if (columnPos >= board[0].length) {
            columnPos = (byte) (board[0].length - 1);
        }
        if (columnPos == 0) {
            shiftDelta = 2;
        } else if (columnPos == board[0].length - 1) {
            shiftDelta = -2;
        }
    }

    /**
     * Requires the cell to be inside the board. For types 20 and 18 it also excludes the hidden
     * row 0.
     */
    public static final boolean isValidCell(int col, int row) {
        return col >= 0 && col < board[0].length && row >= 0 && row < board.length && (levelType != 20 && levelType != 18 || (levelType == 20 || levelType == 18) && row > 0);
    }

    /**
     * Returns null outside the board or before a board exists, so neighbour lookups at the edges
     * need no bounds checks.
     */
    public static final Actor getCell(int col, int row) {
        Actor piece = null;
        if (board != null && col >= 0 && col < board[0].length && row >= 0 && row < board.length) {
            piece = board[row][col];
        }
        return piece;
    }

    /**
     * Types 20 and 18 generate rows maxRows down to 0, each starting (rowCount - 1) tiles higher
     * and dropping in at rowSpeed; rows past the board are skipped. The other types copy their
     * record's cells.
     */
    public static final void loadLayout() {
        switch (levelType) {
            case 20:
                for (int i = maxRows; i >= 0; --i) {
                    if (i < board.length) {
                        generateRows(2, i, 0, -(cellHeight * (rowCount - 1)), 0, 0, Actor.rowSpeed);
                    }
                }
                return;
            case 15:
                loadCellRows(tutorialLevelData, levelNumber * 39 + 2 + 1, (levelNumber + 1) * 39, false);
                break;
            case 17:
                loadCellRows(timeTrialLevelData, levelNumber * 39 + 2 + 1, (levelNumber + 1) * 39, true);
                return;
            case 16:
                loadCellRows(puzzleLevelData, levelNumber * 39 + 2 + 1, (levelNumber + 1) * 39, true);
                return;
            case 18:
                for (int i = maxRows; i >= 0; --i) {
                    if (i < board.length) {
                        generateRows(2, i, 0, -(cellHeight * (rowCount - 1)), 0, 0, Actor.rowSpeed);
                    }
                }
                return;

        }
    }

    /**
     * Fills one row from right to left, retrying each column until a kind passes its rules. The
     * try counter runs across the whole row, so after 30 tries in total every remaining column
     * gets kind 1.
     */
    public static final void generateRows(int flags, int row, int xStartOffset, int yStartOffset, int xTargetOffset, int yTargetOffset, int speed) {
        int kind = Integer.MAX_VALUE;
        int triesByWeight = 0;
        boolean placed = false;
        int flashing = 0;
        Actor piece = null;
        for (int col = board[0].length - 1; col >= 0; col--) {
            while (!placed) {
                if (triesByWeight < 30) {
                    if (flashing != 0) {
                        kind = GameCanvas.randomRange(0, 3);
                    } else if (spawnWeights != null) {
                        kind = spawnWeights[GameCanvas.randomBelow(spawnWeights.length)];
                    }
                } else {
                    kind = 1;
                }
                if (kind != 0) {
                    if (kind == 1) {
                        if (flashing != 0) {
                            placed = true;
                            ++countTypeRest;
                            ++pieceCount;
                            streak = 0;
                            lastType = 6;
                        } else if (countType1 - countType0 + countType1 - countType2 < 5 || triesByWeight >= 30) {
                            if (triesByWeight < 30 && spawnChanceA > GameCanvas.randomBelow(10)) {
                                kind = 7;
                            }
                            placed = true;
                            ++countType1;
                            ++pieceCount;
                            ++streak;

                        }
                    } else if (kind == 2) {
                        if (flashing != 0) {
                            placed = true;
                            ++countTypeRest;
                            ++pieceCount;
                            streak = 0;
                            lastType = 6;
                        } else if (countType2 - countType0 + countType2 - countType1 < 5) {
                            if (spawnChanceB > GameCanvas.randomBelow(10)) {
                                kind = 8;
                            }
                            placed = true;
                            ++countType2;
                            ++pieceCount;
                            ++streak;
                        }
                    } else if (countTypeRest < 3 && streak > 3 && kind != lastType) {
                        if ((piece = getCell(col, row + 1)) == null || kind != 4 || (kind == 4 && piece.kind != 3)) {
                            placed = true;
                        }
                        if (placed) {
                            ++countTypeRest;
                            streak = 0;
                            lastType = (byte) kind;
                            // Kind 6 is never placed itself. It sets flashing and forces a retry,
                            // and the next kind 0, 1 or 2 placed gets bit 0x1000000 and counts as
                            // a special.
                            if (kind == 6) {
                                placed = false;
                                flashing = 1;
                            } else {
                                ++pieceCount;
                            }
                        }
                    }
                } else if ((piece = getCell(col, row + 1)) == null || piece.isFriendly() || !piece.isFriendly() && piece.kind == 5) {
                    if (flashing != 0) {
                        placed = true;
                        ++countTypeRest;
                        ++pieceCount;
                        streak = 0;
                        lastType = 6;
                    } else if (countType0 - countType1 + countType0 - countType2 < 5) {
                        placed = true;
                        ++countType0;
                        ++pieceCount;
                        ++streak;
                    }
                }
                ++triesByWeight;
            }
            // After more than 12 plain pieces in a row, lastType is cleared so a special may
            // repeat its kind.
            if (streak > 12) {
                lastType = 0;
            }
            int startX = boardOffsetX + col * tileWidth + halfTileWidth;
            int startY = boardOffsetY + row * tileHeight + halfTileHeight;
            int flashFlag = flashing != 0 ? 0x1000000 : 0;
            // Each piece starts at its cell centre plus the start offsets and heads to the cell
            // centre plus the target offsets.
            board[row][col] = new Actor(0, kind, flags | flashFlag, phase == 3 ? 59 : 23, startX + xStartOffset, startY + yStartOffset, startX + xTargetOffset, startY + yTargetOffset, col, row, speed);
            placed = false;
            flashing = 0;
        }
    }

    /**
     * Lays the bytes start..end-1 out row by row, wrapping at the board width; a byte of 100
     * leaves its cell empty. 36 bytes on 6 columns fill rows 0 to 5. With dropIn, pieces start
     * (rowCount - 1) cells higher and fall into place.
     */
    public static final void loadCellRows(byte[] levelData, int start, int end, boolean dropIn) {
        byte row = 0;
        byte col = 0;
        for (int i = start; i < end; ++i) {
            if (col == board[0].length) {
                col = 0;
                ++row;
            }
            int startX = boardOffsetX + col * tileWidth + halfTileWidth;
            int startY = boardOffsetY + row * tileHeight + halfTileHeight;
            if (levelData[i] != 100) {
                board[row][col] = new Actor(0, levelData[i], 2, 59, startX, startY - (dropIn ? cellHeight * (rowCount - 1) : 0), startX, startY, col, row, Actor.rowSpeed);
            }
            ++col;
        }
    }

    /**
     * Counts whole tiles from the board origin. Example with boardOffsetY -16, tileHeight 16 and y
     * 20: the bounds 0 and 16 are both at or below 20, so row is 2, which spans y 16 to 31.
     */
    public static final void updateCellPosition(Actor piece) {
        byte column = 0;
        byte row = 0;
        int i = boardOffsetY + tileHeight;
        while (i <= piece.y) {
            i += tileHeight;
            row++;
        }
        int j = boardOffsetX + tileWidth;
        while (j <= piece.x) {
            j += tileWidth;
            column++;
        }
        piece.column = column;
        piece.row = row;
    }

    /**
     * Acts only when the piece's current indices are on the board. It clears the old cell,
     * recomputes the indices and stores the piece at the new cell.
     */
    public static final void placeBlock(Actor piece) {
        if (piece.column >= 0 && piece.column < board[0].length && piece.row >= 0 && piece.row < board.length) {
            board[piece.row][piece.column] = null;
            updateCellPosition(piece);
            board[piece.row][piece.column] = piece;
            return;
        }
    }

    /**
     * Gravity here pulls toward row 0. A live piece below row 0, not already moving (bit 1) and
     * with an empty cell above it moves up together with every live piece beneath it.
     */
    public static final void applyGravity(Actor piece) {
        int ly = piece.row;
        byte column = piece.column;
        Actor other = getCell(column, ly - 1);
        boolean fallsOff = false;
        if (ly > 0 && (piece.flags & 1L) == 0L && piece.isAlive() && other == null) {
            int emptySpaces;
            // Counts the empty cells above. Example: at row 4 with rows 3 and 2 empty and row 1
            // filled, the loop stops at 3 and the decrement gives 2.
            for (emptySpaces = 1; ly - emptySpaces >= 0 && getCell(column, ly - emptySpaces) == null; emptySpaces++) {
            }
            emptySpaces--;
            // Unsupported pieces fall off the board unless a friendly piece sits below
            if (piece.side == 0 && !piece.isFriendly()) {
                fallsOff = true;
                while (ly < board.length) {
                    ly++;
                    if ((other = getCell(column, ly)) != null && other.side == 0 && other.isFriendly()) {
                        fallsOff = false;
                        break;
                    }
                }
                ly = piece.row;
            }
            // Walks from this piece to the last row, either detaching each live piece into the
            // actor list as a falling piece, or raising its target by emptySpaces tiles.
            for (; ly < board.length; ly++) {
                if ((other = getCell(column, ly)) != null && (other.flags & 0x40000L) == 0L && other.isAlive()) {
                    if (fallsOff) {
                        other.reset();
                        other.flags = 0x200000L;
                        addActor(other);
                        board[other.row][other.column] = null;
                    } else {
                        // 262145 is 0x40000 | 1. Bit 0x40000 keeps a later pass from moving the
                        // piece again, and bit 1 stops it from starting its own gravity check.
                        other.flags |= 262145L;
                        other.speed = Actor.fastSpeed;
                        other.yTarget -= tileHeight * emptySpaces;
                    }
                }
            }
        }
    }

    /**
     * Moves up to shiftStep pixels and clamps the last step so the total is exactly tileHeight.
     * Example with a 16 px tile and shiftStep 5: steps of 5, 5, 5 and then 1, leaving stepCounter
     * at 16.
     */
    public static final void advanceStep() {
        stepDelta = (byte) shiftStep;
        if (stepCounter + shiftStep > tileHeight) {
            stepDelta = (byte) (tileHeight - stepCounter);
            stepCounter = (byte) tileHeight;
            return;
        }
        stepCounter += shiftStep;
    }
}
