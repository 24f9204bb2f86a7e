/*
 * Runs a fixed pool of 32 short-lived visual effects, such as bouncing and sliding text
 * characters, sparks, smoke, flashes and animated images, stored as parallel static arrays indexed
 * by slot. Callers create effects through spawnEvent or spawnEffect, which may expand one code
 * into several sprites or into text through spawnText, or directly through spawnSprite; every path
 * reserves slots through allocate, which evicts the oldest sprite when the pool is full. Each call
 * to update advances ages and 8.8 fixed-point motion, frees expired or far off-screen sprites and
 * applies floor and edge rules, and render is called per group to draw the matching sprites.
 * Several kinds also change their own velocity, acceleration or per-kind values inside render, so
 * their motion depends on render being called as well as update.
 */
import javax.microedition.lcdui.Graphics;

public final class SpritePool {
    /**
     * Size of the pool; every array below has this many slots, and allocate only ever returns an
     * index from 0 to 31.
     */
    public static final int MAX_SPRITES = 32;

    /**
     * Kind codes stored in kinds[]; they must fit in a signed byte and -1 marks a free slot, so a
     * new kind needs a distinct value from 0 to 127. Kinds of 90 and above also get extra
     * per-frame movement in update.
     */
    public static final int KIND_CHAR_EASE_OUT = 0;
    public static final int KIND_CHAR_EASE_PULL = 1;
    public static final int KIND_CHAR_SHAKE = 2;
    public static final int KIND_CHAR_DRIFT_LEFT = 3;
    public static final int KIND_CHAR_DRIFT_RIGHT = 4;
    public static final int KIND_CHAR_ORBIT = 5;
    public static final int KIND_CHAR_HOMING = 6;
    public static final int KIND_LINE_TRAIL = 12;
    public static final int KIND_SPIN_LINE = 13;
    public static final int KIND_BOUNCE_RAIN = 14;
    public static final int KIND_SPARK_A = 15;
    public static final int KIND_SPARK_B = 16;
    public static final int KIND_ROT_IMAGE = 17;
    public static final int KIND_IMPACT_MARKER = 18;
    public static final int KIND_IMAGE_TINY = 19;
    public static final int KIND_EXPLOSION = 21;
    public static final int KIND_SIDE_TOKEN_LEFT = 22;
    public static final int KIND_SIDE_TOKEN_RIGHT = 23;
    public static final int KIND_SMOKE_PUFF = 24;
    public static final int KIND_SPARK_CLUSTER = 25;
    public static final int KIND_FLASH_SPARKLE = 26;
    public static final int KIND_FLAME_CHUNK = 27;
    public static final int KIND_SMOKE_DEBRIS = 28;
    public static final int KIND_STAR_DEBRIS = 29;
    public static final int KIND_SMOKE_DEBRIS2 = 30;
    public static final int KIND_HOMING_IMAGE = 31;
    public static final int KIND_HOMING_HOOK = 32;
    public static final int KIND_HOMING_HOOK2 = 33;
    public static final int KIND_SQUARE_DEBRIS = 34;
    public static final int KIND_SPECIAL_91 = 91;
    public static final int KIND_SPECIAL_92 = 92;

    /**
     * Event codes for spawnEvent. A code with no case of its own is spawned as a single ten-frame
     * sprite whose kind is the code itself.
     */
    public static final int FX_SUMMON_TRAIL = 40;
    public static final int FX_SUMMON_CROSS = 41;
    public static final int FX_SHIELD_HIT = 42;
    public static final int FX_CHAIN_TEXT = 43;
    public static final int FX_DOUBLE_TEXT = 44;
    public static final int FX_TEXT_EASE_OUT = 45;
    public static final int FX_TEXT_SHAKE = 46;
    public static final int FX_TEXT_SHAKE_SHORT = 47;
    public static final int FX_TEXT_HOMING = 48;
    public static final int FX_GREEN_SPARKS = 49;
    public static final int FX_SPAWN_MARKER = 50;
    public static final int FX_SPARK_CLUSTER = 51;
    public static final int FX_SMOKE_CROSS = 52;
    public static final int FX_DIRGE_TOKEN_SIDE_LEFT = 53;
    public static final int FX_DIRGE_TOKEN_SIDE_RIGHT = 54;
    public static final int FX_SPARK_GROUP_B = 55;
    public static final int FX_FLASH_SPARKLE = 56;
    public static final int FX_SPARKLE_RING = 57;
    public static final int FX_SHIELD_IMPACT = 58;
    public static final int FX_RESERVED = 59;
    public static final int FX_CHEST_BURST = 60;
    public static final int FX_FLAME_TRAIL = 61;

    /**
     * Layout styles for spawnText, which turns the characters in GameCanvas.textBuffer into one
     * sprite each.
     */
    public static final int TEXT_DROP = 70;
    public static final int TEXT_CONVERGE = 71;
    public static final int TEXT_SHAKE = 72;
    public static final int TEXT_SLIDE_LEFT = 73;
    public static final int TEXT_SLIDE_RIGHT = 74;
    public static final int TEXT_ORBIT = 75;
    public static final int TEXT_HOMING = 76;
    public static final int TEXT_SHAKE_SHORT = 77;

    // Positions, velocities and accelerations are 8.8 fixed point.
    public static byte[] kinds = new byte[MAX_SPRITES];
    /**
     * Render pass of each slot; render draws only slots whose group matches its argument. Group 3
     * is never chosen for eviction by allocate, never freed off-screen and never stopped at the
     * floor in update's default case.
     */
    public static byte[] groups = new byte[MAX_SPRITES];
    /**
     * Frames a sprite lives; update frees the slot once ages reaches this value.
     */
    public static short[] lifetimes = new short[MAX_SPRITES];
    /**
     * Frames since spawn. A negative value is a start delay: update counts it up to 0 without
     * moving the sprite and render skips it, so setting ages[i] = -k after spawning shows the
     * sprite k frames later.
     */
    public static short[] ages = new short[MAX_SPRITES];
    public static int[] xs = new int[MAX_SPRITES];
    public static int[] ys = new int[MAX_SPRITES];
    public static int[] velXs = new int[MAX_SPRITES];
    public static int[] velYs = new int[MAX_SPRITES];
    public static int[] accelXs = new int[MAX_SPRITES];
    public static int[] accelYs = new int[MAX_SPRITES];
    /**
     * colors and targets are per-kind values: depending on the kind they hold RGB colors, a
     * character code, a target coordinate, a parent slot index, pixel offsets, a radius or a mode,
     * as set by the spawn code for that kind.
     */
    public static int[] colors = new int[MAX_SPRITES];
    public static int[] targets = new int[MAX_SPRITES];
    /**
     * Count of update calls; it paces chest-burst images and picks animation frames for homing
     * images.
     */
    public static int frameCount = 0;

    /**
     * Frees every slot; the other arrays keep their old values until spawnSprite overwrites them.
     */
    public static final void clearAll() {
        for (int i = 0; i < MAX_SPRITES; i++) release(i);
    }

    /**
     * Freeing only marks the kind as -1; every other array keeps stale values until the slot is
     * reused.
     */
    public static final void release(int i) {
        kinds[i] = -1;
    }

    /**
     * Returns the first free slot. If none is free, the slot with the greatest age outside group 3
     * is freed and returned, ties keeping the lowest index; if every slot is in group 3, the last
     * slot is taken. The call therefore always yields a slot, and a full pool cuts short an
     * existing effect.
     */
    public static final int allocate() {
        int oldest = -1;
        for (int i = 0; i < MAX_SPRITES; i++) {
            if (kinds[i] < 0) return i;
            if (groups[i] == 3) continue;
            if (oldest == -1 || ages[i] > ages[oldest]) oldest = i;
        }
        if (oldest == -1) oldest = MAX_SPRITES - 1;
        release(oldest);
        return oldest;
    }

    /**
     * Spawns a sprite with both per-kind values set to zero and returns its slot.
     */
    public static final int spawnSimple(int kind, int group, int life, int x, int y, int vx, int vy, int ax, int ay) {
        return spawnSprite(kind, group, life, x, y, vx, vy, ax, ay, 0, 0);
    }

    /**
     * Fills every field of the slot chosen by allocate, so no stale value from a freed sprite
     * survives; kind and group are narrowed to bytes and life to a short. Age starts at 0, and
     * callers that want a delay lower it afterwards through the returned index.
     */
    public static final int spawnSprite(int kind, int group, int life, int x, int y, int vx, int vy, int ax, int ay, int color, int target) {
        int i = allocate();
        kinds[i] = (byte) kind;
        groups[i] = (byte) group;
        lifetimes[i] = (short) life;
        ages[i] = 0;
        xs[i] = x;
        ys[i] = y;
        velXs[i] = vx;
        velYs[i] = vy;
        accelXs[i] = ax;
        accelYs[i] = ay;
        colors[i] = color;
        targets[i] = target;
        return i;
    }

    /**
     * Lays out the current text buffer as one sprite per character, centred on startX and kept
     * inside the screen, and returns the slot of the last character, or 0 if the buffer is empty
     * or the style is not handled. startX and y arrive in 8.8 fixed point; x is worked out in
     * whole pixels and shifted back when each sprite is spawned.
     */
    public static final int spawnText(int style, int group, int startX, int y) {
        GameCanvas.fontId = 1;
        int len = GameCanvas.textBuffer.length();
        // Each character below advances by charWidth - 1 pixels, so one pixel per character is
        // taken off the measured width to match.
        int width = GameCanvas.measureText() - len;
        // Centres the run on startX: startX = 100 << 8 with width 20 gives x = 100 - 10 = 90. The
        // two clamps then keep the whole run between 0 and screenWidth.
        int x = (startX >> 8) - (width >> 1);
        if (x < 0) x = 0;
        if (x > GameCanvas.screenWidth - width) x = GameCanvas.screenWidth - width;
        int i = 0;
        switch (style) {
            case TEXT_DROP:
                // Only one dropping string is shown at a time: characters left from an earlier
                // drop are freed first.
                for (int k = 0; k < MAX_SPRITES; k++) if (kinds[k] == KIND_CHAR_EASE_OUT) release(k);
                for (int k = 0; k < GameCanvas.textBuffer.length(); k++) {
                    // Each character is thrown up at 12 px per frame under 4 px per frame of
                    // gravity and keeps its starting y in targets, which render uses as the line
                    // to bounce on.
                    i = spawnSprite(KIND_CHAR_EASE_OUT, group, 16, x << 8, y, 0, -12 << 8, 0, 4 << 8, GameCanvas.textBuffer.charAt(k), y << 0);
                    // Character k waits k frames and its lifetime shrinks by k, so every character
                    // ends on the same update: k frames of delay plus 16 - k frames alive is 16
                    // for all of them.
                    ages[i] -= k;
                    lifetimes[i] -= k;
                    x += GameCanvas.charWidth(GameCanvas.textBuffer.charAt(k)) - 1;
                }
                break;
            case TEXT_CONVERGE: {
                // All characters start stacked at the middle of the run with half the distance to
                // their own place as starting speed; targets holds that place in 8.8 so render can
                // pull each one home.
                int center = (x + width / 2) << 8;
                for (int k = 0; k < GameCanvas.textBuffer.length(); k++) {
                    i = spawnSprite(KIND_CHAR_EASE_PULL, group, 12, center, y, ((x << 8) - center) >> 1, 0, 0, 0, GameCanvas.textBuffer.charAt(k), (x << 8));
                    x += GameCanvas.charWidth(GameCanvas.textBuffer.charAt(k)) - 1;
                }
                break;
            }
            case TEXT_SHAKE:
            case TEXT_SHAKE_SHORT:
                for (int k = 0; k < GameCanvas.textBuffer.length(); k++) {
                    i = spawnSprite(KIND_CHAR_SHAKE, group, 16, x << 8, y, 0, 0, 0, 0, GameCanvas.textBuffer.charAt(k), 0);
                    x += GameCanvas.charWidth(GameCanvas.textBuffer.charAt(k)) - 1;
                    // Starting at half the lifetime removes the shake phase in render, so the
                    // short variant only falls.
                    if (style == TEXT_SHAKE_SHORT) ages[i] = (short)(lifetimes[i] >> 1);
                }
                break;
            case TEXT_SLIDE_LEFT:
            case TEXT_SLIDE_RIGHT:
                for (int k = 0; k < GameCanvas.textBuffer.length(); k++) {
                    // Left slides start screenWidth + k pixels right of their place and move left
                    // at 32 px per frame; right slides mirror this. The extra k staggers the
                    // characters, and targets is the place x in 8.8.
                    i = spawnSprite(style == TEXT_SLIDE_LEFT ? KIND_CHAR_DRIFT_LEFT : KIND_CHAR_DRIFT_RIGHT, group, 32, style == TEXT_SLIDE_LEFT ? (x + GameCanvas.screenWidth + k << 8) : (x - GameCanvas.screenWidth - k << 8), y, (style == TEXT_SLIDE_LEFT ? -32 << 8 : 32 << 8), 0, 0, 0, GameCanvas.textBuffer.charAt(k), x << 8);
                    x += GameCanvas.charWidth(GameCanvas.textBuffer.charAt(k)) - 1;
                }
                break;
            case TEXT_ORBIT: {
                // targets stores each character's pixel offset from the middle of the run, which
                // render uses as the radius of its turn.
                int mid = x + width / 2;
                for (int k = 0; k < GameCanvas.textBuffer.length(); k++) {
                    i = spawnSprite(KIND_CHAR_ORBIT, group, 16, x << 8, y, 0, 0, 0, 0, GameCanvas.textBuffer.charAt(k), x - mid);
                    x += GameCanvas.charWidth(GameCanvas.textBuffer.charAt(k)) - 1;
                }
                break;
            }
            case TEXT_HOMING:
                // Frees characters from a previous homing string before spawning the new one.
                for (int k = 0; k < MAX_SPRITES; k++) if (kinds[k] == KIND_CHAR_HOMING) release(k);
                for (int k = 0; k < GameCanvas.textBuffer.length(); k++) {
                    i = spawnSprite(KIND_CHAR_HOMING, group, 16, x << 8, y, 0, 0, 0, 0, GameCanvas.textBuffer.charAt(k), GameCanvas.randomBelow(360));
                    x += GameCanvas.charWidth(GameCanvas.textBuffer.charAt(k)) - 1;
                }
                break;
        }
        return i;
    }

    public static final int spawnEffect(int type, int layer, int x, int y) {
        return spawnEvent(type, layer, x, y, 0);
    }

    /**
     * Expands an event code into sprites around (x, y), both in 8.8 fixed point, and returns the
     * slot last assigned, or 0 when nothing is spawned. variant picks the palette for c0 to c2,
     * and for some codes is instead the number shown, a radius, a tint or an image offset.
     */
    public static final int spawnEvent(int code, int layer, int x, int y, int variant) {
        int offX = 0, offY = 0, i = 0;
        // Three palette entries for the variant; getColor returns -1 for palette 5 and 0 for
        // palettes it does not list.
        int c0 = getColor(variant, 0), c1 = getColor(variant, 1), c2 = getColor(variant, 2);
        switch (code) {
            default:
                // Unlisted codes become a motionless ten-frame sprite whose kind equals the code.
                i = spawnSimple(code, layer, 10, x, y, 0, 0, 0, 0);
                break;
            case FX_SPAWN_MARKER:
            case FX_RESERVED:
                break;
            case FX_SUMMON_TRAIL:
                for (int k = 0; k < 3; k++) {
                    // Even sparks use c0 with c1 and odd ones c1 with c2, so the trail mixes
                    // shades.
                    int color = (k % 2 == 0) ? c0 : c1, color2 = (k % 2 == 0) ? c1 : c2;
                    offX = randomOffset(14 << 8);
                    offY = randomOffset(7 << 8) - (1 << 8);
                    // The first spark spins (KIND_SPARK_A) and the rest are streaks; each starts
                    // at its random offset and keeps moving outward along it, with half a pixel
                    // per frame of downward acceleration (128 in 8.8).
                    i = spawnSprite(k < 1 ? KIND_SPARK_A : KIND_SPARK_B, layer, GameCanvas.randomRange(6, 12), x + offX, y + offY, offX, offY, 0, 128, color, color2);
                    // Spark k appears k frames later.
                    ages[i] = (short)(-k);
                    // After the second spark a four-frame flash is added, shown one frame late.
                    if (k == 1) { i = spawnSprite(KIND_EXPLOSION, layer, 4, x, y, 0, 0, 0, 0, color, color2); ages[i] = -1; }
                }
                // One time in three a marker event is also raised, with
                // LevelController.reservedCounter as its variant.
                if (GameCanvas.randomBelow(3) == 0) spawnEvent(FX_SPAWN_MARKER, 0, x, y, LevelController.reservedCounter);
                break;
            case FX_SUMMON_CROSS:
                for (int k = 0; k < 1; k++) {
                    int color = (k % 2 == 0) ? c0 : c1, color2 = (k % 2 == 0) ? c1 : c2;
                    offX = randomOffset(5 << 8);
                    offY = randomOffset(5 << 8);
                    // The spark starts moving at twice its offset, is pulled back horizontally by
                    // a quarter of the offset per frame and upward by a quarter pixel per frame
                    // (-64).
                    spawnSprite(KIND_SPARK_A, layer, GameCanvas.randomRange(4, 10), x + offX, y + offY, (offX << 1), (offY << 1), -offX >> 2, -64, color, color2);
                }
                i = spawnSprite(KIND_EXPLOSION, layer, 4, x, y, 0, 0, 0, 0, c1, c2);
                ages[i] = -1;
                if (GameCanvas.randomBelow(3) == 0) spawnEvent(FX_SPAWN_MARKER, 0, x, y, LevelController.reservedCounter);
                break;
            case FX_SHIELD_HIT:
                // A four-frame flash at the hit point, then four small images thrown outward along
                // their offsets under 1 px per frame of gravity (256).
                i = spawnSprite(KIND_EXPLOSION, layer, 4, x, y, 0, 0, 0, 0, 16777011, 16777088);
                for (int k = 0; k < 4; k++) {
                    offX = randomOffset(4 << 8);
                    offY = randomOffset(4 << 8);
                    i = spawnSimple(KIND_ROT_IMAGE, layer, 5, x + (offX << 1), y + (offY << 1), offX, offY, 0, 256);
                    ages[i] -= k >> 2;
                }
                break;
            case FX_CHAIN_TEXT:
                // This text is always centred horizontally on the screen, whatever x was passed.
                GameCanvas.clearTextBuffer(); GameCanvas.appendString(31); i = spawnText(TEXT_CONVERGE, layer, GameCanvas.centerX << 8, y);
                break;
            case FX_DOUBLE_TEXT:
                GameCanvas.clearTextBuffer(); GameCanvas.appendString(4); i = spawnText(TEXT_ORBIT, layer, x, y);
                break;
            case FX_TEXT_EASE_OUT:
                // variant is the number that is printed, here and in the two shake cases below.
                GameCanvas.clearTextBuffer(); GameCanvas.appendInt(variant); i = spawnText(TEXT_DROP, layer, x, y);
                break;
            case FX_TEXT_SHAKE:
                GameCanvas.clearTextBuffer(); GameCanvas.appendInt(variant); i = spawnText(TEXT_SHAKE, layer, x, y);
                break;
            case FX_TEXT_SHAKE_SHORT:
                GameCanvas.clearTextBuffer(); GameCanvas.appendInt(variant); i = spawnText(TEXT_SHAKE_SHORT, layer, x, y);
                break;
            case FX_TEXT_HOMING:
                GameCanvas.clearTextBuffer(); GameCanvas.appendString(30); i = spawnText(TEXT_HOMING, layer, x, y);
                break;
            case FX_GREEN_SPARKS:
                for (int k = 0; k < 3; k++) {
                    offX = randomOffset(8 << 8);
                    // offY lies between 0 and just under -10 px, so these sparks rise and spread
                    // before 2 px per frame of gravity (512) pulls them down.
                    offY = -GameCanvas.randomBelow(10 << 8);
                    // The green palette 6 is used whatever the variant; the first spark takes
                    // entries 0 and 1, the others 1 and 2.
                    c0 = (k < 1) ? getColor(6, 0) : getColor(6, 1);
                    c2 = (k < 1) ? getColor(6, 1) : getColor(6, 2);
                    i = spawnSprite(k < 1 ? KIND_SPARK_A : KIND_SPARK_B, layer, GameCanvas.randomRange(6, 12), x + offX, y + offY, offX, offY, 0, 512, c0, c2);
                }
                break;
            case FX_SPARK_CLUSTER:
                // variant is the scatter radius in pixels; the dot always goes to group 0, not to
                // layer.
                offX = randomOffset(variant << 8);
                offY = randomOffset(variant << 8);
                i = spawnSprite(KIND_IMAGE_TINY, 0, 4, x + offX, y + offY, 0, 0, 0, 0, getColor(6, 1), getColor(6, 0));
                break;
            case FX_SMOKE_CROSS:
                // Each puff keeps its random offset in whole pixels in colors and targets; render
                // draws three circles stepped along that offset and shrinks it each frame.
                for (int k = 0; k < 4; k++) { offX = randomOffset(10 << 8); offY = randomOffset(10 << 8); i = spawnSimple(KIND_SMOKE_PUFF, layer, 4, x + (offX >> 1), y + (offY >> 1), 0, 0, 0, 0); colors[i] = offX >> 8; targets[i] = offY >> 8; }
                // Four line fragments fly outward along their offsets and slow down in render.
                for (int k = 0; k < 4; k++) { offX = randomOffset(10 << 8); offY = randomOffset(10 << 8); i = spawnSprite(KIND_SPIN_LINE, layer, GameCanvas.randomRange(4, 8), x + offX, y + offY, offX, offY, 0, 0, 15574348, 3355443); }
                break;
            case FX_DIRGE_TOKEN_SIDE_LEFT:
                // offY is reused as the width in pixels of sprite 436, which is also the step per
                // frame.
                offY = GameCanvas.spriteTable[436][2];
                // Lifetime is 5 frames plus the steps needed to reach the left margin: x = 100 px,
                // leftMargin 10 and a width of 15 give 5 + 90 / 15 = 11 frames.
                i = spawnSimple(KIND_SPECIAL_91, layer, 5 + ((x >> 8) - GameCanvas.leftMargin) / offY, x, y, -offY << 8, 0, 0, 0);
                break;
            case FX_DIRGE_TOKEN_SIDE_RIGHT:
                offY = GameCanvas.spriteTable[436][2];
                // Mirror of the left case, measured to the right margin and moving right.
                i = spawnSimple(KIND_SPECIAL_92, layer, 5 + (GameCanvas.screenWidth - GameCanvas.rightMargin - (x >> 8)) / offY, x, y, offY << 8, 0, 0, 0);
                break;
            case FX_SPARK_GROUP_B:
                for (int k = 0; k < 8; k++) {
                    // Eight pairs start moving up at 5 to 10 px per frame; each pair shares its
                    // offset, with the cluster dot starting twice as far out as its spark.
                    offX = randomOffset(5 << 8); offY = -(GameCanvas.randomBelow(5 << 8) + (5 << 8));
                    spawnSprite(KIND_SPARK_CLUSTER, layer, GameCanvas.randomRange(4, 10), x + (offX << 1), y + (offY << 1), offX, offY, -offX >> 2, -64, 16777096, 15658564);
                    i = spawnSprite(KIND_SPARK_A, layer, GameCanvas.randomRange(4, 10), x + (offX << 0), y + (offY << 0), (offX << 1), (offY << 1), -offX >> 2, -64, 16777096, 15658564);
                }
                break;
            case FX_FLASH_SPARKLE:
                x += 1 << 8; y += 1 << 8; randomOffset(1 << 8); randomOffset(1 << 8);
                // Lifetime 0 means the first update to reach it frees it, so it is drawn in at
                // most one render pass per group; variant picks the image.
                i = spawnSprite(KIND_FLASH_SPARKLE, 0, 0, x, y, 0, 0, 0, 0, variant, 0);
                break;
            case FX_SPARKLE_RING:
                // The state timer drives the ring: every tenth tick adds a flash at the centre and
                // every second tick a twinkle on a circle whose angle moves 32 units per tick.
                offX = GameCanvas.instance.stateTimer;
                // The radius is half of offsets[2] rounded up: 9 gives 9 - 4 = 5.
                offY = Actor.offsets[2] - (Actor.offsets[2] >> 1);
                if (offX % 10 == 0) spawnSprite(KIND_EXPLOSION, 0, 4, x, y, 0, 0, 0, 0, 16777011, 16777088);
                if (offX % 2 == 0) spawnSimple(KIND_BOUNCE_RAIN, 0, 5, x + offY * GameCanvas.sinTable(offX << 5), y + offY * GameCanvas.cosTable(offX << 5), 0, 0, 0, 0);
                break;
            case FX_SHIELD_IMPACT:
                // The marker drifts 6 px per frame right and down; the flame chunks take their
                // color from getTint(variant).
                i = spawnSprite(KIND_IMPACT_MARKER, layer, 7, x, y, 6 << 8, 6 << 8, 0, 0, 16777011, 16777088);
                for (int k = 0; k < 4; k++) {
                    offX = randomOffset(7 << 8); offY = -GameCanvas.randomBelow(7 << 8);
                    i = spawnSprite(KIND_FLAME_CHUNK, layer, GameCanvas.randomRange(6, 12), x + offX, y + offY, offX, offY, 0, 128, getTint(variant), 0);
                    ages[i] -= k >> 2;
                }
                break;
            case FX_CHEST_BURST:
                for (int k = 0; k < 1; k++) {
                    // colors holds a base value (8 to 10) and targets a swell amplitude (16 to 20)
                    // for the debris circle code in render.
                    i = spawnSprite(KIND_SMOKE_DEBRIS, 1, GameCanvas.randomRange(6, 12), x + randomOffset(16 << 8), y + randomOffset(10 << 8), 0, 0, 0, 0, GameCanvas.randomRange(8, 10), GameCanvas.randomRange(16, 20));
                    // Two more sprites copy the first one's lifetime, position and radii into
                    // groups 0 and 3, so the three circle layers of one puff are drawn in separate
                    // passes.
                    spawnSprite(KIND_STAR_DEBRIS, 0, lifetimes[i], xs[i], ys[i], 0, 0, 0, 0, colors[i], targets[i]);
                    spawnSprite(KIND_SMOKE_DEBRIS2, 3, lifetimes[i], xs[i], ys[i], 0, 0, 0, 0, colors[i], targets[i]);
                }
                // Images are only added when the update count is a multiple of ten, however often
                // this event is raised.
                if (frameCount % 10 == 0) {
                    offX = randomOffset(6 << 8); offY = randomOffset(6 << 8);
                    // colors selects the animation in render, and targets = 1 stops it bouncing on
                    // the floor or being freed when it touches the player.
                    i = spawnSprite(KIND_HOMING_IMAGE, 0, 8, x + (offX << 1), y + (offY << 1), offX, offY, -offX >> 2, -offY >> 2, GameCanvas.randomRange(0, 3), 1);
                }
                if (GameCanvas.randomBelow(2) == 0) {
                    offX = randomOffset(5 << 8); offY = randomOffset(5 << 8);
                    // Half the time a spinning spark is added in group 3, which is exempt from
                    // off-screen freeing and floor stops.
                    i = spawnSprite(KIND_SPARK_A, 3, GameCanvas.randomRange(4, 10), x + (offX << 2), y + (offY << 1), (offX << 1), (offY << 1), -offX >> 2, -64, 15262169, 15461355);
                }
                break;
            case FX_FLAME_TRAIL: {
                offX = x + randomOffset(4 << 8);
                offY = y + randomOffset(4 << 8);
                // x2 and y2 are negative, so the spark starts up and left of the jittered point,
                // twice as far vertically, and keeps moving that way until 2 px per frame of
                // gravity takes over.
                int x2 = -GameCanvas.randomRange(4 << 8, 8 << 8), y2 = -GameCanvas.randomRange(4 << 8, 8 << 8);
                i = spawnSprite(KIND_SPARK_B, layer, GameCanvas.randomRange(6, 12), offX + x2, offY + (y2 << 1), x2, y2, 0, 512, c1, c2);
                // A short line trail is added when the jittered x is a multiple of 3.
                if (offX % 3 == 0) spawnSprite(KIND_LINE_TRAIL, layer, 6, offX, offY, randomOffset(4 << 8), randomOffset(4 << 8), 0, 128, c1, c2);
                break;
            }
        }
        return i;
    }

    /**
     * Advances every live sprite by one frame. Per slot the order matters: a delayed sprite only
     * counts up; an expired one is freed before moving; off-screen sprites outside group 3 are
     * freed; then acceleration is added to velocity and velocity to position, so a new
     * acceleration takes effect on the same frame. Kind-specific floor and edge rules run after
     * the move, and the age goes up last.
     */
    public static final void update() {
        for (int i = 0; i < MAX_SPRITES; i++) {
            if (kinds[i] == -1) continue;
            if (ages[i] < 0) { ages[i]++; continue; }
            if (ages[i] >= lifetimes[i]) { release(i); continue; }
            // Allowed area in pixels: x from -centerX to screenWidth + centerX, y from -centerY to
            // twice screenHeight.
            if (!(xs[i] >> 8 >= -GameCanvas.centerX && xs[i] >> 8 <= GameCanvas.screenWidth + GameCanvas.centerX && ys[i] >> 8 >= -GameCanvas.centerY && ys[i] >> 8 <= GameCanvas.screenHeight + GameCanvas.screenHeight) && groups[i] != 3) { release(i); continue; }
            velXs[i] += accelXs[i];
            velYs[i] += accelYs[i];
            xs[i] += velXs[i];
            ys[i] += velYs[i];
            // Side movers stop at their margin; while still moving they leave a token each frame
            // whose colors holds this slot's index, so the token can follow this sprite's vertical
            // draw position.
            if (kinds[i] >= 90) {
                switch (kinds[i]) {
                    case KIND_SPECIAL_91: {
                        // Snaps onto the margin and stops instead of passing it; no token is
                        // spawned on that frame.
                        if (xs[i] <= GameCanvas.leftMargin << 8) {
                            velXs[i] = 0;
                            xs[i] = GameCanvas.leftMargin << 8;
                            break;
                        }
                        spawnSprite(KIND_SIDE_TOKEN_LEFT, 0, 5, xs[i], ys[i], 0, 0, 0, 0, i, 0);
                        break;
                    }
                    case KIND_SPECIAL_92: {
                        if (xs[i] >= GameCanvas.screenWidth - GameCanvas.rightMargin << 8) {
                            velXs[i] = 0;
                            xs[i] = GameCanvas.screenWidth - GameCanvas.rightMargin << 8;
                            break;
                        }
                        spawnSprite(KIND_SIDE_TOKEN_RIGHT, 0, 5, xs[i], ys[i], 0, 0, 0, 0, i, 0);
                        break;
                    }
                }
            }
            switch (kinds[i]) {
                case KIND_BOUNCE_RAIN:
                    if (ys[i] >> 8 > GameCanvas.screenHeight - 10 - i % 5) {
                        ys[i] = GameCanvas.screenHeight - 10 - i % 5 << 8;
                        velYs[i] = -velYs[i] >> 1;
                        break;
                    }
                    break;
                case KIND_HOMING_IMAGE:
                    // Images with targets 0 bounce off the floor and restart their lifetime, so
                    // they last as long as they keep bouncing.
                    if (targets[i] == 0 && ys[i] >> 8 > GameCanvas.screenHeight - 10 - i % 5) {
                        ages[i] = 0;
                        velYs[i] *= -1;
                    }
                    // Touching the player clears bit 0x800000 and sets bit 256 in the player's
                    // flags; only images with targets 0 are freed by the touch.
                    if (GameCanvas.rectsIntersect(LevelController.player.getBounds(), xs[i] >> 8, ys[i] >> 8, (xs[i] >> 8) + 1, (ys[i] >> 8) + 1)) {
                        LevelController.player.flags &= ~0x800000L;
                        LevelController.player.flags |= 256L;
                        if (targets[i] == 0) {
                            release(i);
                        }
                    }
                    // fall through: these kinds wrap around past the right edge
                case KIND_HOMING_HOOK:
                case KIND_HOMING_HOOK2:
                    // More than 20 px past the right edge, the sprite re-enters 20 to 39 px left
                    // of the screen at a random y between 0 and centerY with its age reset, so
                    // these kinds keep crossing the screen.
                    if (xs[i] >> 8 > GameCanvas.screenWidth + 20) {
                        xs[i] = -20 - GameCanvas.randomBelow(20) << 8;
                        ys[i] = GameCanvas.randomBelow(GameCanvas.centerY) << 8;
                        ages[i] = 0;
                        break;
                    }
                    break;
                default:
                    // Other kinds reaching the floor stop vertically and lose half their
                    // horizontal speed on each frame there; group 3 passes through.
                    if (groups[i] != 3 && ys[i] >> 8 > GameCanvas.screenHeight - 10 - i % 5) {
                        ys[i] = GameCanvas.screenHeight - 10 - i % 5 << 8;
                        velYs[i] = 0;
                        velXs[i] = velXs[i] >> 1;
                        break;
                    }
                    break;
            }
            ages[i]++;
        }
        frameCount++;
    }

    /**
     * Draws every live, undelayed sprite of one group. x, y, vx, vy, ax and ay are pixel copies
     * taken before drawing; several kinds also write velocities, accelerations or per-kind values
     * here, which changes their motion on the next update. s carries the chosen image index and
     * starts at -1.
     */
    public static final void render(Graphics g, int group) {
        GameCanvas.resetClip(g);
        int s = -1;
        for (int i = 0; i < MAX_SPRITES; i++) {
            if (kinds[i] == -1 || groups[i] != group || ages[i] < 0) continue;
            int x = xs[i] >> 8, y = ys[i] >> 8, vx = velXs[i] >> 8, vy = velYs[i] >> 8;
            int ax = accelXs[i] >> 8, ay = accelYs[i] >> 8;
            switch (kinds[i]) {
                case KIND_CHAR_EASE_OUT: // ease out to target y
                    // A character that falls past targets is put back on it and sent up at three
                    // quarters of its speed. Traced in pixels from vy = -12 with gravity 4, it
                    // rises 12 px, is back on the line after five updates and 12 px below on the
                    // sixth, then restarts at vy = -9.
                    if (ys[i] > targets[i]) {
                        ys[i] = targets[i];
                        velYs[i] = -(velYs[i] * 3) >> 2;
                    }
                    y = ys[i] >> 8;
                    GameCanvas.fontId = 1;
                    // For the first four frames the color is blended between the two given colors;
                    // later frames keep the last color set.
                    if (ages[i] < 4) setBlendedColor(g, 0xFF6600, 0xFFDD00, ages[i], 4);
                    GameCanvas.drawChar(g, (char)colors[i], x, y);
                    GameCanvas.resetClip(g);
                    break;

                case KIND_CHAR_EASE_PULL: // ease pull to target x
                    // Sets the speed to 1.5 times the remaining gap, so each update overshoots and
                    // leaves minus half the gap: 20 px becomes -10, 5, -2.5 and then 1.25, where a
                    // speed of about 1.9 px is under the 2 px (512) limit and the character is
                    // placed exactly on targets.
                    if (xs[i] > targets[i] || xs[i] < targets[i]) velXs[i] = targets[i] - xs[i] + (targets[i] - xs[i] >> 1);
                    if (velXs[i] < 512 && velXs[i] > -512) {
                        velXs[i] = 0;
                        xs[i] = targets[i];
                    }
                    GameCanvas.fontId = 1;
                    GameCanvas.drawChar(g, (char)colors[i], x, y);
                    GameCanvas.resetClip(g);
                    break;
                case KIND_CHAR_SHAKE: {
                    int shake, t;
                    // t is half the lifetime minus the age, never below 0, and the character
                    // jitters by about t/2 pixels each way, so with lifetime 16 the shake fades
                    // from about 8 px wide at age 0 to nothing at age 8.
                    shake = (t = (lifetimes[i] >> 1) - ages[i] > 0 ? (lifetimes[i] >> 1) - ages[i] : 0) > 0 ? GameCanvas.randomBelow(t) - (t >> 1) : 0;
                    int dy = (t > 0) ? (GameCanvas.randomBelow(t) - (t >> 1)) : 0;
                    x += shake; y += dy;
                    // Once the shake has ended the character starts falling at 2 px per frame
                    // squared.
                    if (t == 0) accelYs[i] = 512;
                    GameCanvas.fontId = 1;
                    GameCanvas.drawChar(g, (char)colors[i], x, y);
                    GameCanvas.resetClip(g);
                    break;
                }
                case KIND_CHAR_DRIFT_LEFT:
                case KIND_CHAR_DRIFT_RIGHT: {
                    if (kinds[i] == KIND_CHAR_DRIFT_LEFT) {
                        // After half its 32-frame life a sliding character speeds away at 8 px per
                        // frame squared; before that, once within 10 px (2560) of its place, its
                        // speed becomes half the remaining gap so it eases in.
                        if (ages[i] > lifetimes[i] >> 1) accelXs[i] = -2048;
                        else if (xs[i] < targets[i] + 2560) velXs[i] = targets[i] - xs[i] >> 1;
                    } else if (ages[i] > lifetimes[i] >> 1) accelXs[i] = 2048;
                    else if (xs[i] > targets[i] - 2560) velXs[i] = targets[i] - xs[i] >> 1;
                    GameCanvas.fontId = 1;
                    GameCanvas.drawChar(g, (char)colors[i], x, y);
                    GameCanvas.resetClip(g);
                    break;
                }
                case KIND_CHAR_ORBIT: {
                    // angle runs from 360 down to 0 over eight frames and phase = angle² / 360 +
                    // 90 slows the turn as it ends: age 0 gives 450, age 4 gives 180, age 8 or
                    // later gives 90.
                    int angle = (ages[i] <= 8) ? (360 - ((360 * ages[i]) / 8)) : 0;
                    int phase = (angle * angle) / 360;
                    phase += 90;
                    GameCanvas.fontId = 1;
                    // The offset from x is t·sinTable(phase) >> 8 minus t horizontally and
                    // t·cosTable(phase) >> 8 vertically, with t = targets, so the drawn point
                    // moves around x - t, which is the middle of the run.
                    int xx = x + ((-(targets[i]) + ((targets[i] * GameCanvas.sinTable(phase)) >> 8)));
                    int yy = y + (((targets[i]) * GameCanvas.cosTable(phase)) >> 8);
                    GameCanvas.drawChar(g, (char)colors[i], xx, yy);
                    GameCanvas.resetClip(g);
                    break;
                }
                case KIND_CHAR_HOMING: {
                    if (ages[i] < 0) break;
                    // The character is drawn shifted toward the level target by the full distance
                    // divided by age² + 1: on the target at age 0, halfway at age 1, a fifth of
                    // the way at age 2 and a tenth at age 3, so it seems to fly from the target
                    // back to its place.
                    int dx = (LevelController.targetX << 8) - xs[i];
                    int dy = (LevelController.targetY << 8) - ys[i];
                    dx /= (ages[i] * ages[i]) + 1;
                    dy /= (ages[i] * ages[i]) + 1;
                    int ox = xs[i] + dx >> 8, oy = ys[i] + dy >> 8;
                    GameCanvas.fontId = 1;
                    GameCanvas.drawChar(g, (char)colors[i], ox, oy);
                    GameCanvas.resetClip(g);
                    break;
                }
                case KIND_LINE_TRAIL: {
                    setBlendedColor(g, colors[i], targets[i], ages[i], lifetimes[i]);
                    // The tail points back along the velocity and shortens with age: at age 3 it
                    // is a quarter of one frame's travel.
                    g.drawLine(x, y, x - (vx / (ages[i] + 1)), y - (vy / (ages[i] + 1)));
                    break;
                }
                case KIND_SPIN_LINE: {
                    // draw perpendicular to the velocity
                    int px = -vy;
                    int py = vx;
                    setBlendedColor(g, colors[i], targets[i], ages[i], lifetimes[i]);
                    g.drawLine(x, y, x + px, y + py);
                    if (ages[i] < lifetimes[i]) {
                        g.drawLine(x - 1, y, x - 1 + px, y + py);
                        g.drawLine(x + 1, y, x + 1 + px, y + py);
                        g.drawLine(x, y - 1, x + px, y - 1 + py);
                        g.drawLine(x, y + 1, x + px, y + 1 + py);
                    }
                    // Acceleration and velocity lose an eighth each frame, so the fragment slows
                    // to a stop.
                    accelYs[i] -= accelYs[i] >> 3;
                    accelXs[i] -= accelXs[i] >> 3;
                    velYs[i] -= velYs[i] >> 3;
                    velXs[i] -= velXs[i] >> 3;
                    break;
                }
                case KIND_BOUNCE_RAIN: {
                    int r = ages[i];
                    // r grows with age for the first half of the life and then mirrors back: with
                    // lifetime 5, ages 0 to 4 give r = 0, 1, 3, 2, 1.
                    if (ages[i] >= lifetimes[i] >> 1) r -= lifetimes[i];
                    if (r < 0) r *= -1;
                    g.setColor(0xF5F590);
                    // Even slots draw a plus with arms of r; odd slots draw a 2 px block at r = 1
                    // and otherwise a diagonal cross one pixel smaller.
                    if (i % 2 == 0) {
                        g.drawLine((x), (y) - r, (x), (y) + r);
                        g.drawLine((x) - r, (y), (x) + r, (y));
                        break;
                    }
                    if (r == 1) {
                        drawBar(g, x, y, 2);
                        break;
                    }
                    if (r > 0) r--;
                    g.drawLine((x) - r, (y) - r, (x) + r, (y) + r);
                    g.drawLine((x) - r, (y) + r, (x) + r, (y) - r);
                    break;
                }
                case KIND_SPARK_A:
                case KIND_SPARK_B: {
                    if (kinds[i] == KIND_SPARK_A) {
                        // spin the spark around its position
                        int dir = vx > 0 ? 30 : -30;
                        int len = lifetimes[i] - ages[i] > 8 ? 8 : (lifetimes[i] - ages[i]);
                        vx = (len * GameCanvas.sinTable((ages[i] + i) * dir)) >> 8;
                        vy = (len * GameCanvas.cosTable((ages[i] + i) * dir)) >> 8;
                        ax = (len * GameCanvas.sinTable((ages[i] + i + 1) * dir)) >> 8;
                        ay = (len * GameCanvas.cosTable((ages[i] + i + 1) * dir)) >> 8;
                    }
                    g.setColor(colors[i]);
                    g.drawLine(x, y, x - vx, y - vy);
                    // The thick body and the bent tip segment are drawn except on a streak's last
                    // frame; spinning sparks always get them.
                    if (ages[i] < lifetimes[i] - 1 || kinds[i] == KIND_SPARK_A) {
                        g.setColor(targets[i]);
                        g.drawLine(x, y - 1, x - vx, y - vy);
                        g.setColor(colors[i]);
                        g.drawLine(x + 1, y, x - vx, y - vy);
                        g.drawLine(x - 1, y, x - vx, y - vy);
                        g.drawLine(x, y + 1, x - vx, y - vy);
                        g.drawLine(x - vx, y - vy, x - vx - (vx - ax), y - vy - (vy - ay));
                    }
                    // Both motion vectors lose an eighth per frame, slowing the spark.
                    accelYs[i] -= accelYs[i] >> 3;
                    accelXs[i] -= accelXs[i] >> 3;
                    velYs[i] -= velYs[i] >> 3;
                    velXs[i] -= velXs[i] >> 3;
                    break;
                }
                case KIND_IMAGE_TINY: {
                    // Radius is half the remaining frames plus 2, at most 4; the highlight pixel
                    // sits 2 px up and left of the centre.
                    int r = (lifetimes[i] - ages[i] >> 1) + 2;
                    if (r > 4) r = 4;
                    g.setColor(targets[i]);
                    fillCircle(g, x, y, r);
                    x--;
                    y--;
                    x--;
                    y--;
                    g.setColor(0xFFFFFF);
                    g.drawLine(x, y, x, y);
                    break;
                }
                case KIND_EXPLOSION: {
                    // Arm length is three times the remaining frames and the crossbar half that: a
                    // four-frame flash at age 0 has side 12 and wide 6. The double bars are drawn
                    // only while side exceeds 3, in the color one third of the way from colors to
                    // targets; the thin cross uses two thirds.
                    int side = lifetimes[i] - ages[i];
                    int wide = side = side * 3;
                    wide = side >> 1;
                    // cross display
                    if (side > 3) {
                        setBlendedColor(g, colors[i], targets[i], 1, 3);
                        g.drawLine((x) - 1, (y) - (side >> 1), (x) - 1, (y) + (side >> 1));
                        g.drawLine((x) + 1, (y) - (side >> 1), (x) + 1, (y) + (side >> 1));
                        g.drawLine((x) - (wide >> 1), (y) - 1, (x) + (wide >> 1), (y) - 1);
                        g.drawLine((x) - (wide >> 1), (y) + 1, (x) + (wide >> 1), (y) + 1);
                    }
                    setBlendedColor(g, colors[i], targets[i], 2, 3);
                    g.drawLine(x, y - side, x, y + side);
                    g.drawLine(x - (wide << 0), y, x + (wide << 0), y);
                    break;
                }
                case KIND_SIDE_TOKEN_LEFT:
                case KIND_SIDE_TOKEN_RIGHT: {
                    // While alive, a token alternates between two images by age parity.
                    if (ages[i] >= lifetimes[i]) s = kinds[i] == KIND_SIDE_TOKEN_LEFT ? 0x1B0 : 0x1AC + (i % 2);
                    else s = 0x1B4 + (ages[i] % 2);
                    // colors holds the index of the parent sprite
                    int parentY = (ys[(colors[i])] >> 8) + targets[colors[i]];
                    // The token keeps its own x but takes its y from the parent slot's position
                    // plus the parent's targets offset.
                    GameCanvas.drawSprite(g, s, (x) - (GameCanvas.spriteTable[s][2] >> 1), (parentY) - (GameCanvas.spriteTable[s][3] >> 1));
                    GameCanvas.resetClip(g);
                    break;
                }
                case KIND_SMOKE_PUFF: {
                    // Radius is twice the remaining frames plus 3; three circles are drawn, each
                    // shifted back by a third of the stored offset from the last, and the offsets
                    // then shrink by a quarter so the puff gathers in.
                    int wide = 2 * (lifetimes[i] - ages[i]) + 3;
                    g.setColor(14902322);
                    fillCircle(g, x, y, wide);
                    x -= colors[i] / 3;
                    y -= targets[i] / 3;
                    g.setColor(15574348);
                    fillCircle(g, x, y, wide);
                    x -= colors[i] / 3;
                    y -= targets[i] / 3;
                    g.setColor(16445379);
                    fillCircle(g, x, y, wide);
                    colors[i] -= colors[i] >> 2;
                    targets[i] -= targets[i] >> 2;
                    break;
                }
                case KIND_SPARK_CLUSTER: {
                    // Radius is half the remaining frames plus 1, at most 3; a second circle one
                    // pixel smaller is drawn 1 px up and left.
                    int r = (lifetimes[i] - ages[i] >> 1) + 1;
                    if (r > 3) r = 3;
                    // A negative color means pick one at random: palettes 0 to 8 are tried until a
                    // non-negative entry comes back, so palette 5, which returns -1, is simply
                    // tried again.
                    int color = colors[i];
                    while(color < 0) color = getColor(GameCanvas.randomBelow(9), 1);
                    g.setColor(color);
                    fillCircle(g, x, y, r);
                    r--;
                    x--;
                    y--;
                    color = targets[i];
                    while(color < 0) color = getColor(GameCanvas.randomBelow(9), 2);
                    g.setColor(color);
                    fillCircle(g, x, y, r);
                    break;
                }
                case KIND_FLASH_SPARKLE: {
                    // variant from the event chooses the image, counted from index 443.
                    s = 467 - 24 + colors[i];
                    int left = (x) - (GameCanvas.spriteTable[s][2] >> 1);
                    int top = (y) - (GameCanvas.spriteTable[s][3] >> 1);
                    // Drawn only while the image's top edge is lower than half a cell height above
                    // the screen.
                    if (top > -(LevelController.cellHeight >> 1)) {
                        GameCanvas.drawSprite(g, s, left, top);
                        GameCanvas.resetClip(g);
                    }
                    break;
                }
                case KIND_FLAME_CHUNK: {
                    int wide = (lifetimes[i] - ages[i] >> 1) + 3;
                    g.setColor(colors[i]);
                    // One frame in three the chunk is drawn white instead of its tint.
                    if (GameCanvas.randomBelow(3) == 0) g.setColor(0xFFFFFF);
                    drawSparkle(g, x, y, wide);
                    break;
                }
                case KIND_SMOKE_DEBRIS:
                case KIND_STAR_DEBRIS:
                case KIND_SMOKE_DEBRIS2: {
                    // The sum is shifted right by 8 as a whole, and the sine angle runs from 0 to
                    // 180 over the lifetime, so the radius swells and shrinks back within one
                    // life.
                    int outerRadius = colors[i] + targets[i] * GameCanvas.sinTable((ages[i] * 180) / lifetimes[i]) >> 8;
                    g.setColor(13553358);
                    // Each debris kind works out all three radii and jitters but fills only its
                    // own circle: the outer one for KIND_SMOKE_DEBRIS, the middle one (seven
                    // eighths) for KIND_STAR_DEBRIS and the inner one (three quarters of that) for
                    // KIND_SMOKE_DEBRIS2; the jitter moves the inner circles upward.
                    if (kinds[i] == KIND_SMOKE_DEBRIS) fillCircle(g, x, y, outerRadius);
                    int middleRadius = outerRadius - outerRadius / 8;
                    x += GameCanvas.randomBelow(1 + (middleRadius >> 3)) - (middleRadius >> 4);
                    y -= GameCanvas.randomBelow(1 + (middleRadius >> 3));
                    g.setColor(15262169);
                    if (kinds[i] == KIND_STAR_DEBRIS) fillCircle(g, x, y, middleRadius);
                    int innerRadius = middleRadius - (middleRadius >> 2);
                    x += GameCanvas.randomBelow(1 + (innerRadius >> 2)) - (innerRadius >> 3);
                    y -= GameCanvas.randomBelow(1 + (innerRadius >> 1));
                    g.setColor(15461355);
                    if (kinds[i] == KIND_SMOKE_DEBRIS2) fillCircle(g, x, y, innerRadius);
                    break;
                }
                case KIND_HOMING_IMAGE:
                    // colors selects the animation; 0 cycles through 14 images and the others
                    // through 3, driven by frameCount rather than age.
                    if (colors[i] == 0) s = 262 + frameCount % 14;
                    else if (colors[i] == 1) s = 292 - frameCount % 3;
                    else if (colors[i] == 7) s = 372 - frameCount % 3;
                    else if (colors[i] == 2) s = 308 + frameCount % 3;
                    else if (colors[i] == 8) s = 388 + frameCount % 3;
                    GameCanvas.drawSprite(g, s, (x) - (GameCanvas.spriteTable[s][2] >> 1), (y) - (GameCanvas.spriteTable[s][3] >> 1));
                    GameCanvas.resetClip(g);
                    break;
                case KIND_HOMING_HOOK:
                case KIND_HOMING_HOOK2:
                    if (kinds[i] == KIND_HOMING_HOOK2) {
                        s = 237;
                    }
                    if (kinds[i] == KIND_HOMING_HOOK) {
                        s = 238;
                    }
                    // Hooks use one fixed image each, centred on the position.
                    GameCanvas.drawSprite(g, s, (x) - (GameCanvas.spriteTable[s][2] >> 1), (y) - (GameCanvas.spriteTable[s][3] >> 1));
                    GameCanvas.resetClip(g);
                    break;
                case KIND_SQUARE_DEBRIS: {
                    // Two filled ellipses centred 2 px up and left of the position, topped by a
                    // short highlight line.
                    int cx = x - 2;
                    int cy = y - 2;
                    g.setColor(12470338);
                    g.fillArc(cx - 4, cy - 4, 8, 7, 0, 360);
                    g.setColor(15423062);
                    g.fillArc(cx - 3, cy - 3, 6, 5, 0, 360);
                    g.setColor(16026250);
                    g.drawLine((cx) - 1, (cy) - 3 + 1, (cx) - 2, (cy) - 3 + 1 + 1);
                    break;
                }
                case KIND_SPECIAL_91:
                case KIND_SPECIAL_92: {
                    if (kinds[i] == KIND_SPECIAL_91) {
                        // Side movers alternate two images by age parity and are pushed half an
                        // image width outward, left for 91 and right for 92, before being centred.
                        s = 0x1B2 + ages[i] % 2;
                        x -= GameCanvas.spriteTable[0x1B2][2] >> 1;
                    } else {
                        s = 0x1AE + ages[i] % 2;
                        x += GameCanvas.spriteTable[0x1AE][2] >> 1;
                    }
                    x -= GameCanvas.spriteTable[s][2] >> 1;
                    y -= GameCanvas.spriteTable[s][3] >> 1;
                    // targets is a vertical draw offset that, from the second frame on, is raised
                    // to at least LevelController.groundY; the trail tokens read the same value.
                    if (ages[i] > 0 && targets[i] < LevelController.groundY) targets[i] = LevelController.groundY;
                    GameCanvas.drawSprite(g, s, x, y + targets[i]);
                    GameCanvas.resetClip(g);
                    break;
                }
            }
        }
    }

    /**
     * Fills a width by width square centred on (x, y) with horizontal lines; width 2 covers x-1 to
     * x and y-1 to y.
     */
    public static final void drawBar(Graphics g, int x, int y, int width) {
        x -= width >> 1;
        y -= width >> 1;
        for (int i = 0; i < width; i++) g.drawLine(x, y + i, x + width - 1, y + i);
    }

    /**
     * r is a radius, so the bounding box is 2r on each side.
     */
    public static final void fillCircle(Graphics g, int x, int y, int r) {
        g.fillArc(x - r, y - r, r << 1, r << 1, 0, 360);
    }

    /**
     * Draws a random bundle of parallel segments: each component of the segment vector (size,
     * girth) is randomBelow(2·amp) - amp, and the bundle has randomBelow(amp) lines. An even size
     * stacks the lines vertically; an odd one, negative odd values included since Java's % keeps
     * the sign, stacks them horizontally.
     */
    public static final void drawSparkle(Graphics g, int x, int y, int amp) {
        int size = GameCanvas.randomBelow(amp << 1) - amp;
        int girth = GameCanvas.randomBelow(amp << 1) - amp;
        int i = (x) - (size >> 1);
        int j = (y) - (girth >> 1);
        int random = GameCanvas.randomBelow(amp);
        int axis = size;
        if (axis % 2 == 0) {
            for (int m = j; m < j + random; m++) g.drawLine(i, m, i + (axis), m + (girth));
            return;
        }
        for (int n = i; n < i + random; n++) g.drawLine(n, j, n + (axis), j + (girth));
    }

    /**
     * Three-shade palettes chosen by type, with which = 0, 1 or any other value picking the shade.
     * Type 5 returns -1, which the spark cluster code in render treats as a request for a random
     * palette; types not listed, 4 among them, return 0.
     */
    public static final int getColor(int type, int which) {
        switch (type) {
            case 0:
                if (which == 0) return 3571395;
                if (which == 1) return 5551615;
                return 16777215;

            case 1:
                if (which == 0) return 7253779;
                if (which == 1) return 11923976;
                return 16777215;

            case 2:
                if (which == 0) return 14500971;
                if (which == 1) return 16741271;
                return 16777215;

            case 3:
                if (which == 0) return 9993545;
                if (which == 1) return 14791793;
                return 16769960;

            case 5:
                return -1;

            case 6:
                if (which == 0) return 1876770;
                if (which == 1) return 3129909;
                return 5239365;

            case 7:
                if (which == 0) return 11820321;
                if (which == 1) return 15827520;
                return 16777215;

            case 8:
                if (which == 0) return 8802735;
                if (which == 1) return 12811987;
                return 16777215;
        }
        return 0;
    }

    /**
     * Flame tint per variant for shield impacts; unlisted variants get the value at the end.
     */
    public static final int getTint(int type) {
        switch (type) {
            case 3: return 15893186;
            case 4: return 7985397;
            case 5: return 10250168;
            case 6: return 16777057;
            case 7: return 14935013;
            case 8: return 16769096;
            case 9: return 16732880;
            case 10: return 7202047;
            case 11: return 16382291;
        }
        return 16776960;
    }

    /**
     * Sets and returns a color the fraction age / life of the way from startColor to endColor,
     * channel by channel; equal colors skip the arithmetic.
     */
    public static final int setBlendedColor(Graphics g, int startColor, int endColor, int age, int life) {
        if (startColor == endColor) {
            g.setColor(startColor);
            return startColor;
        }
        return lerpColor(g, (startColor >> 16) & 255, (startColor >> 8) & 255, (startColor >> 0) & 255, (endColor >> 16) & 255, (endColor >> 8) & 255, (endColor >> 0) & 255, age, life);
    }

    public static final int lerpColor(Graphics g, int r0, int g0, int b0, int r1, int g1, int b1, int age, int life) {
        // Each channel's step is divided before being multiplied, so it truncates: from 0 to 255
        // over life 4 the step is 63, age 3 gives 189, and even age = life reaches 252, not 255.
        // Steps toward a smaller value are negative and truncate toward zero.
        int dr = (r1 - r0) / life;
        int dg = (g1 - g0) / life;
        int db = (b1 - b0) / life;
        g.setColor(r0 + dr * age, g0 + dg * age, b0 + db * age);
        // Packs the same channels into one RGB int for the caller.
        return (((r0 + dr * age) << 16) + ((g0 + dg * age) << 8) + ((b0 + db * age) << 0));
    }

    /**
     * Returns randomBelow(2 · size) - size, spreading values on both sides of zero; callers
     * usually pass an 8.8 distance.
     */
    public static final int randomOffset(int size) {
        return GameCanvas.randomBelow(size << 1) - size;
    }
}
