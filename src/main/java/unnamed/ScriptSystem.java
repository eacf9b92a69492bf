/*
 * Runs a map's scripted scenes. loadScene reads a scene file into element, entry, object, exit,
 * event and dialogue tables, then picks a dialogue from the mission state. The game loop then
 * drives that script through update, paint and handleKey. Each script line has the form
 * "opcode#arguments"; runNextLine parses one line, acts on it and sets mode, a shared number that
 * decides what paint draws, what update advances and which keys handleKey accepts. When a mode
 * finishes it sets mode back to 0 and either calls runNextLine at once or leaves update to call it
 * on the next frame, so lines run strictly in order. All state is static and shared with the
 * screen, sprite and menu classes, and reset clears much of it between scenes.
 */
package unnamed;

import controller.GameMIDlet;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no instance members, so only one script can run at a time, and any class may read or change
 * its state between frames.
 */
public final class ScriptSystem {
    public static String sceneTitle = "";
    public static byte elementFlag = 0;
    /**
     * Read from the ElementB section and replaced by opcode -29, which builds the sound name from
     * it as the number followed by ".mid".
     */
    public static byte musicId = 0;
    /**
     * Holds three bytes per element from ElementB. When the first byte is at most 8, the second is
     * remapped the same way opcode -20 remaps enemy types.
     */
    public static byte[] elementData = null;
    public static byte[] elementIds = null;
    /**
     * Set, together with interfaceRow, only from the IInterfaceB entry whose number equals
     * GameState.entryPoint.
     */
    public static int interfaceCol = 0;
    public static int interfaceRow = 0;
    /**
     * One row per object from OInterfaceB: two leading bytes, then three bytes per entry, so a row
     * with k entries has length 3k+2.
     */
    public static byte[][] objectTable = null;
    /**
     * Raw bytes from EventB, seven per event, stored unparsed.
     */
    public static byte[] eventData = null;
    /**
     * Maps the decimal string of a dialogue key to that dialogue's lines. loadScene and
     * selectDialog both build the key with Integer.toString, so the two sides always agree.
     */
    public static Hashtable dialogTable = null;
    /**
     * Lines of the running dialogue; lineIndex is the index of the next line runNextLine will
     * take.
     */
    public static String[] scriptLines = null;
    /**
     * Chosen by the first matching mission condition of the entry point in IInterfaceB; advance
     * and loadScene pass it to selectDialog.
     */
    public static int dialogKey = 0;
    /**
     * 0 means idle, so update runs the next line on its next call. -1 matches no case and keeps
     * the scripted modes quiet while an opcode -8 scroll runs. Any other value selects a case in
     * paint, update and handleKey.
     */
    public static int mode = 0;
    public static int panelX = 0;
    public static int panelY = 0;
    /**
     * Frame counter for the current line. It drives the reveal in mode 1, box growth and lifetime
     * in mode 2, and the elapsed wait in mode 6. runNextLine sets it to 0 for every line, and some
     * opcodes then preset it.
     */
    public static int tick = 0;
    /**
     * Length of the current argument list, in a form set by each opcode. For example, -5 stores
     * twice the sprite count, -27 the count plus one, and -11 packs two 16-bit counts.
     */
    public static int count = 0;
    public static Image sceneImage = null;
    public static Image personImage = null;
    public static Image pressIcon = null;
    /**
     * Nine ints per mover, built by opcode -7 and stepped by update in mode 4. The slots are:
     * sprite, target column, target row, final facing, x step, y step, frames left, fixed frame
     * count, and scroll direction or -1.
     */
    public static int[][] actionTable = null;
    /**
     * True while an opcode -8 camera scroll runs. update steps it from params outside the mode
     * switch, then clears it and runs the next line.
     */
    public static boolean scrolling = false;
    /**
     * Arguments of the current command. Their layout depends on the opcode, and the array is
     * nulled or replaced when that command ends.
     */
    public static int[] params = null;
    /**
     * Holds the x offset, y offset, paint budget (twice the frame count given to opcode -16) and
     * the paint counter.
     */
    public static int[] shakeOffsets = new int[4];
    /**
     * Wrapped lines of the opcode -9 text crawl, drawn 18 pixels apart.
     */
    public static Vector lines = new Vector();
    /**
     * Rebuilt on every mode-10 paint. It stays true only if every sprite listed by opcode -5 has
     * finished its animation.
     */
    public static boolean allDone = false;
    /**
     * Colour of the band filled at the start of every paint. -1 turns the band off; only reset
     * sets it back, so a band set by opcode -4 stays across later lines.
     */
    public static int clipColor = -1;
    public static int clipY = 0;
    public static int clipHeight = 0;
    public static boolean shaking = false;
    /**
     * Characters shown in the dialogue box or popup. colorRanges indices count positions in this
     * whole array, not within a page.
     */
    public static char[] textChars = null;
    /**
     * Triples of first index, last index and colour, both ends inclusive. When ranges overlap, the
     * first matching triple colours the character.
     */
    public static int[] colorRanges = null;
    /**
     * Index of the first character on the current dialogue page. handleKey turns the page by
     * adding two rows' worth.
     */
    public static int charOffset = 0;
    public static String speaker = "";
    /**
     * How many characters fit on one dialogue row. runNextLine derives it from the screen width
     * and the width of one wide character.
     */
    public static int charsPerRow = 0;
    /**
     * Set by paint in mode 1 once the page has fully appeared; handleKey uses it to tell "skip the
     * reveal" from "next page or close".
     */
    public static boolean textDone = false;
    /**
     * Animation played by opcode -22 in mode 12, released and nulled by paint after its last frame
     * or by reset.
     */
    public static AnimationPlayer overlay = null;
    /**
     * Shared bubble animation. It is drawn above the speaking sprite in mode 1 and above each
     * listed sprite in mode 13; its sequence is set per line.
     */
    public static AnimationPlayer bubble = new AnimationPlayer("paopao2", 0);
    /**
     * Index into GameScreen.spriteBuffer of the sprite the bubble is drawn over in mode 1; each
     * dialogue line sets it.
     */
    public static int speakerIndex = 0;
    /**
     * Reused buffer for the opcode -2 reward message, emptied right after its characters are
     * copied to textChars.
     */
    public static StringBuffer rewardText = new StringBuffer();
    /**
     * True from the moment a condition line of a -34/-35 block passes until the block's end line,
     * so the later branches of that block are skipped.
     */
    public static boolean branchTaken = false;
    /**
     * Row chosen in the opcode -40 menu. It stays after the menu closes, so a following type-2
     * condition can test it.
     */
    public static int menuCursor = 0;
    public static String[] menuItems = null;
    /**
     * Opcode of the line most recently read. The conditional opcodes also overwrite it while they
     * scan ahead.
     */
    public static int opcode = 0;
    /**
     * The line being parsed, cut down step by step as each field is consumed.
     */
    public static String currentLine = "";
    /**
     * Incremented before a line is parsed, so a line that fails to parse is not retried.
     */
    public static int lineIndex = 0;
    /**
     * Counts update calls and wraps to 0 above 100000; paint uses it modulo 4 to animate the
     * prompt icon.
     */
    public static int frameCounter = 0;
    /**
     * Sprites that update animates every frame whatever the mode is, registered by opcode -18 with
     * a non-positive count. -1 marks a freed slot, and the array is dropped once every slot is -1.
     */
    public static int[] blockedIds = null;
    /**
     * Name of the part of loadScene in progress. It is printed if loading throws, so a failure
     * names the section it happened in.
     */
    public static String stage = "";

    static {
        panelX = 0;
        // The 50-pixel dialogue panel starts 51 pixels above the bottom, so it ends one pixel
        // above the bottom edge; the 26-pixel speaker tab sits directly above it.
        panelY = GameState.screenHeight - 51;
        dialogTable = new Hashtable();
    }

    /**
     * Draws the script layer for the current mode. Modes 10 and 13 advance their animations and
     * end their commands here rather than in update, so those scripts only move forward while
     * paint is being called.
     */
    public static final void paint(Graphics g) {
        // Fills a full-width band from clipY down clipHeight pixels, for example the whole screen
        // when opcode -4 was given -1 as its y.
        if (clipColor != -1) {
            g.setClip(0, clipY, GameState.screenWidth, clipHeight);
            g.setColor(clipColor);
            g.fillRect(0, clipY, GameState.screenWidth, clipHeight);
        }
        if (shaking) {
            // Removes the shake offset that the previous paint left on g, so the drawing below
            // always starts at the origin.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            // Ends the shake once the paint counter reaches the budget. For a budget of 4, counter
            // values 1 and 3 get the offset, and the fifth paint switches shaking off.
            if (shakeOffsets[2] <= shakeOffsets[3]) {
                shaking = false;
            }
        }
        int rangeCount = 0;
        g.setFont(MathUtil.font);
        switch (mode) {
            case 1: {
                // dialogue box: speaker tab, portrait and two rows of fading text
                g.setClip(panelX, panelY - 26, 80, 26);
                MathUtil.drawPanel(g, 0, 14203481, 9264158, panelX, panelY - 26, 80, 26);
                g.setColor(14203481);
                g.drawString(speaker, panelX + 40, panelY - 22, 17);
                // The bubble follows the speaking sprite every frame and is left out while
                // GameScreen.screenMode is 4.
                if ((bubble != null) && (GameScreen.screenMode != 4)) {
                    bubble.drawFrameAt(g, GameScreen.spriteBuffer[speakerIndex].posX, GameScreen.spriteBuffer[speakerIndex].posY - 32);
                    bubble.nextFrame();
                }
                // The portrait is drawn only when the opcode's last digit is not 0; it is anchored
                // at the right edge with its bottom on the panel's top.
                if ((opcode % 10 > 0) && (personImage != null)) {
                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    MathUtil.drawRegion(g, personImage, 0, 0, personImage.getWidth(), personImage.getHeight(), GameState.screenWidth - personImage.getWidth(), panelY - personImage.getHeight(), 2);
                }
                g.setClip(panelX, panelY, GameState.screenWidth, 50);
                MathUtil.drawPanel(g, 0, 14203481, 9264158, panelX, panelY, GameState.screenWidth, 50);
                if (colorRanges != null) {
                    // Each range takes three ints, so for example a 6-element array gives 2
                    // ranges.
                    rangeCount = colorRanges.length / 3;
                }
                int col = 0;
                int charIndex = charOffset;
                // The first row shows up to charsPerRow characters, revealing one per tick; each
                // fades in over 5 ticks, from 1/5 up to full brightness.
                for (; (col < charsPerRow) && (charIndex < textChars.length) && (col < tick); col++, charIndex++) {
                    // Fade is how many ticks the character has been visible, capped at 5. At tick
                    // 7, column 4 gets fade 3 and column 0 gets 5; 3355443 times 5 gives 16777215,
                    // the value mode 2 uses for its plain text.
                    int fade = tick - col >= 5 ? 5 : tick - col;
                    g.setColor(3355443 * fade);
                    if (colorRanges != null) {
                        for (int r = 0; r < rangeCount; r++) {
                            if ((charIndex >= colorRanges[r * 3]) && (charIndex <= colorRanges[(r * 3 + 1)])) {
                                // Each colour channel of the range colour is divided by 5 and
                                // multiplied by the fade, so coloured text brightens in the same
                                // five steps as plain text.
                                g.setColor((colorRanges[(r * 3 + 2)] >> 16 & 0xFF) / 5 * fade, (colorRanges[(r * 3 + 2)] >> 8 & 0xFF) / 5 * fade, (colorRanges[(r * 3 + 2)] & 0xFF) / 5 * fade);
                                break;
                            }
                        }
                    }
                    g.drawChar(textChars[charIndex], panelX + 8 + col * MathUtil.charSpacing, panelY + 4, 20);
                }
                // The second row starts only after the first row is full, and lags it by
                // charsPerRow ticks.
                if (col >= charsPerRow) {
                    // The second row restarts at the page start plus one row, regardless of where
                    // the first loop stopped.
                    charIndex = charOffset + charsPerRow;
                    for (int col2 = 0; (col2 < charsPerRow) && (charIndex < textChars.length) && (col2 < tick - charsPerRow); col2++, charIndex++) {
                        int fade = tick - charsPerRow - col2 >= 5 ? 5 : tick - charsPerRow - col2;
                        g.setColor(3355443 * fade);
                        if (colorRanges != null) {
                            for (int r = 0; r < rangeCount; r++) {
                                if ((charIndex >= colorRanges[r * 3]) && (charIndex <= colorRanges[(r * 3 + 1)])) {
                                    g.setColor((colorRanges[(r * 3 + 2)] >> 16 & 0xFF) / 5 * fade, (colorRanges[(r * 3 + 2)] >> 8 & 0xFF) / 5 * fade, (colorRanges[(r * 3 + 2)] & 0xFF) / 5 * fade);
                                    break;
                                }
                            }
                        }
                        g.drawChar(textChars[charIndex], panelX + 8 + col2 * MathUtil.charSpacing, panelY + 24, 20);
                    }
                }
                // tick stops at 2·charsPerRow+6. The last character of the second row first shows
                // at tick 2·charsPerRow and reaches full fade at 2·charsPerRow+4, so the cap
                // leaves room for it.
                if (tick < (charsPerRow << 1) + 6) {
                    tick += 1;
                }
                textDone = false;
                // charIndex holds the position after the last character drawn. A short final page
                // therefore counts as done once every remaining character has started appearing,
                // before the cap is reached.
                if ((tick == (charsPerRow << 1) + 6) || (charIndex >= textChars.length)) {
                    textDone = true;
                }
                if (textDone) {
                    // The prompt icon cycles through four 12×13 frames driven by frameCounter, and
                    // appears only when a key press will turn the page or close the box.
                    MathUtil.drawFrame(g, pressIcon, frameCounter % 4, GameState.screenWidth - 12, GameState.screenHeight - 13, 12, 13);
                }
                break;
            }
            case 2: {
                // Growth is capped at 4 steps. Opcodes -2 and -10 preset tick to 4, so their box
                // appears full size at once, while opcodes -24 and -25 start at 0 and grow over
                // four frames.
                int scale = tick > 3 ? 4 : tick;
                // At scale 4 the box is (width−10)/4·4 pixels wide and 32 pixels tall, centred on
                // the screen; smaller scales shrink it around the same centre.
                MathUtil.drawPanel(g, 9264158, 0, 14203481, GameState.centerX - ((GameState.screenWidth - 10 >> 3) * scale), GameState.centerY - (scale << 2), (GameState.screenWidth - 10) / 4 * scale, scale << 3);
                if (scale == 4) {
                    if (colorRanges != null) {
                        rangeCount = colorRanges.length / 3;
                    }
                    // Text is centred by subtracting half of its total width, one charSpacing per
                    // character, from centerX. The text appears only once the box is full size.
                    int left = GameState.centerX - (textChars.length * MathUtil.charSpacing >> 1);
                    for (int charIndex = 0; charIndex < textChars.length; charIndex++) {
                        g.setColor(16777215);
                        if (colorRanges != null) {
                            for (int r = 0; r < rangeCount; r++) {
                                if ((charIndex >= colorRanges[r * 3]) && (charIndex <= colorRanges[(r * 3 + 1)])) {
                                    g.setColor(colorRanges[(r * 3 + 2)]);
                                    break;
                                }
                            }
                        }
                        g.drawChar(textChars[charIndex], left + charIndex * MathUtil.charSpacing, GameState.centerY - 9, 20);
                    }
                }
                break;
            }
            case 5:
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                // params holds the background colour, the text colour, the current y of the first
                // line and the stop y, all set by opcode -9.
                g.setColor(params[0]);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.setColor(params[1]);
                g.setFont(MathUtil.font);
                // Text is clipped to the band between 60 pixels from the top and 60 from the
                // bottom, so lines scroll in and out of view at those edges.
                g.setClip(0, 60, GameState.screenWidth, GameState.screenHeight - 120);
                for (int i = 0; i < lines.size(); i++) {
                    g.drawString((String)lines.elementAt(i), 10, params[2] + i * 18, 20);
                }
                break;
            case 10:
                // params holds pairs of sprite and done flag. Each sprite is advanced until
                // nextFrame returns true, then flagged so it is no longer stepped.
                allDone = true;
                for (int i = 0; i < count; i += 2) {
                    if (params[(i + 1)] == 0) {
                        allDone = false;
                        if (GameScreen.spriteBuffer[params[i]].nextFrame()) {
                            params[(i + 1)] = 1;
                        }
                    }
                }
                GameScreen.updateSprites();
                if (allDone) {
                    // Once every flag is set, the command ends and the next line runs within this
                    // same paint call.
                    params = null;
                    mode = 0;
                    runNextLine();
                }
                break;
            case 12:
                // The overlay is drawn and advanced each paint until its last frame; only then is
                // it released and mode set to 0, so update runs the next line on the following
                // frame.
                if (overlay != null) {
                    overlay.drawFrame(g);
                    overlay.nextFrame();
                    if (!overlay.isLastFrame()) {
                        break;
                    }
                    overlay.release();
                    overlay = null;
                }
                mode = 0;
                break;
            case 13:
                // each entry packs the sprite index in the high 16 bits and the bubble sequence in the low 16 bits
                for (int i = 1; i < count; i++) {
                    bubble.setSequence(params[i] & 0xFFFF);
                    bubble.setFrame(params[0]);
                    bubble.drawFrameAt(g, GameScreen.spriteBuffer[params[i] >> 16].posX, GameScreen.spriteBuffer[params[i] >> 16].posY - 32);
                }
                // The bubbles show frames 0 to 7, and the eighth paint ends the command and runs
                // the next line straight away.
                if (++params[0] >= 8) {
                    params = null;
                    mode = 0;
                    runNextLine();
                }
                break;
            case 14:
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                // Anchor 3 combines HCENTER and VCENTER, so params gives the image's centre. The
                // image stays until handleKey receives key -5.
                g.drawImage(sceneImage, params[0], params[1], 3);
                break;
            case 15: {
                int itemCount = menuItems.length;
                // The menu box is 100 pixels wide with 24 pixels per item plus 8 pixels of padding
                // above and below, centred on the screen.
                MathUtil.drawPanel(g, 9264158, 0, 14203481, GameState.centerX - 50, GameState.centerY - (itemCount * 24 >> 1) - 8, 100, itemCount * 24 + 16);
                g.setColor(16777215);
                for (int i = 0; i < itemCount; i++) {
                    g.drawString(menuItems[i], GameState.centerX, GameState.centerY - (itemCount * 24 >> 1) + i * 24, 17);
                }
                g.setColor(16774789);
                // The highlight box is drawn around the row at menuCursor, at the same 24-pixel
                // spacing as the labels.
                g.drawRect(GameState.centerX - 40, GameState.centerY - (itemCount * 24 >> 1) + menuCursor * 24 - 2, 80, 22);
                break;
            }
            default:
                break;
        }
        // The offset is applied on odd counts only, so the view alternates between shifted and
        // unshifted paints. It stays on g until the next paint removes it.
        if (shaking && ++shakeOffsets[3] % 2 != 0) {
            g.translate(shakeOffsets[0], shakeOffsets[1]);
        }
    }

    /**
     * For any code above 1, starts the dialogue stored under dialogKey from its first line and
     * returns true. Smaller codes change nothing and return false.
     */
    public static final boolean advance(int code) {
        if (code > 1) {
            selectDialog();
            mode = 0;
            return true;
        }
        return false;
    }

    // Lines with a non-negative opcode are dialogue; negative opcodes are script commands.
    private static void runNextLine() {
        // Keeps the raw line before it is cut up, so the catch block can print the line that
        // failed.
        String lastLine = "";
        try {
            // Once lineIndex passes the end, the final statement hands control back by copying
            // screenMode into phase. Mode stays 0, so that step repeats on every update until
            // something else changes the state.
            if (lineIndex < scriptLines.length) {
                // Reading the line advances lineIndex before parsing, so a parse error skips that
                // line instead of repeating it.
                currentLine = scriptLines[(lineIndex++)];
                lastLine = currentLine;
                int sep = currentLine.indexOf("#");
                // A line without "#" gives indexOf −1, substring throws, and the exception ends up
                // in the catch block at the bottom.
                opcode = Integer.parseInt(currentLine.substring(0, sep));
                tick = 0;
                // The portrait is cleared for every line, so only a dialogue line with a positive
                // opcode shows one.
                personImage = null;
                if (opcode >= 0) {
                    charOffset = 0;
                    speakerIndex = -1;
                    if (opcode > 0) {
                        // The portrait file is chosen by the opcode's last digit, so for example
                        // opcodes 3 and 13 both load person3.png.
                        personImage = MathUtil.loadImage("/fight/person" + opcode % 10 + ".png");
                    }
                    int start = sep + 1;
                    int end = currentLine.indexOf("#", start);
                    speakerIndex = Integer.parseInt(currentLine.substring(start, end));
                    start = end + 1;
                    end = currentLine.indexOf("#", start);
                    int sequence = Integer.parseInt(currentLine.substring(start, end));
                    bubble.setSequence(sequence);
                    // The speaker name runs from after the third "#" up to the full-width colon,
                    // and the spoken text is everything after that colon.
                    speaker = currentLine.substring(end + 1, currentLine.indexOf('：'));
                    currentLine = currentLine.substring(currentLine.indexOf('：') + 1, currentLine.length());
                    colorRanges = null;
                    // Coloured text has the form "n|from,to,colour#" followed by n−1 more
                    // "from,to,colour#" groups, then the text. For example, "1|0,3,255#Hello"
                    // colours characters 0 to 3.
                    if (currentLine.indexOf("|") != -1) {
                        int pos = currentLine.indexOf("|");
                        int rangeCount = Integer.parseInt(currentLine.substring(0, pos));
                        colorRanges = new int[rangeCount * 3];
                        for (int r = 0; r < rangeCount; r++) {
                            int from = pos + 1;
                            int to = currentLine.indexOf(",", from);
                            colorRanges[(r * 3 + 0)] = Integer.parseInt(currentLine.substring(from, to));
                            from = to + 1;
                            to = currentLine.indexOf(",", from);
                            colorRanges[(r * 3 + 1)] = Integer.parseInt(currentLine.substring(from, to));
                            from = to + 1;
                            pos = currentLine.indexOf("#", from);
                            colorRanges[(r * 3 + 2)] = Integer.parseInt(currentLine.substring(from, pos));
                        }
                        currentLine = currentLine.substring(pos + 1, currentLine.length());
                    }
                    textChars = null;
                    textChars = currentLine.toCharArray();
                    // For example, a 176-pixel screen and 12-pixel characters give 168/12 = 14
                    // characters per row, and two rows form one page.
                    charsPerRow = (byte)((GameState.screenWidth - 8) / MathUtil.font.charWidth('我'));
                    // Mode 1 waits for handleKey; dialogue never advances on a timer.
                    mode = 1;
                    return;
                }
                // Every command starts with no arguments and no coloured ranges, and with
                // currentLine holding only the text after the opcode's "#".
                params = null;
                colorRanges = null;
                currentLine = currentLine.substring(sep + 1, currentLine.length());
                // Cases that set nextMode fall through to the mode assignment at the end; cases
                // that return keep mode at 0, so update runs the next line on the following
                // frame.
                int nextMode;
                switch (opcode) {
                    case -1:
                        // Only replaces currentLine. Mode stays 0, so update runs the next line on
                        // the following frame.
                        currentLine = "给出:";
                        return;
                    case -2: {
                        // Arguments are "hero,type,amount," with a trailing comma. A type of 0 or
                        // more adds a fourth, fifth and sixth field, and that many items of the
                        // type are added to the inventory.
                        int pos = currentLine.indexOf(",", 0);
                        int heroIndex = Integer.parseInt(currentLine.substring(0, pos));
                        int start = pos + 1;
                        pos = currentLine.indexOf(",", start);
                        int itemType = Integer.parseInt(currentLine.substring(start, pos));
                        start = pos + 1;
                        pos = currentLine.indexOf(",", start);
                        int amount = Integer.parseInt(currentLine.substring(start, pos));
                        // Negative types are applied directly to the hero as effects, and the
                        // message starts with the hero's name. Item types go to GameMenu and carry
                        // no name.
                        if (itemType < 0) {
                            rewardText.append(GameScreen.heroNames[heroIndex]);
                            GameScreen.heroes[heroIndex].applyEffect(itemType, amount);
                        } else {
                            start = pos + 1;
                            pos = currentLine.indexOf(",", start);
                            int arg1 = Integer.parseInt(currentLine.substring(start, pos));
                            start = pos + 1;
                            pos = currentLine.indexOf(",", start);
                            int arg2 = Integer.parseInt(currentLine.substring(start, pos));
                            start = pos + 1;
                            pos = currentLine.indexOf(",", start);
                            int arg3 = Integer.parseInt(currentLine.substring(start, pos));
                            for (int i = 0; i < amount; i++) {
                                GameMenu.addItem(itemType, arg1, arg2, arg3);
                            }
                        }
                        // Picks the label. Item types use the first entry of their expressionNames
                        // row, and type -10 names a skill, taking amount as the hero's skill slot.
                        switch (itemType) {
                            default:
                                rewardText.append("获得:");
                                rewardText.append(GameScreen.expressionNames[itemType][0]);
                                break;
                            case -2:
                                rewardText.append("获得:经验");
                                break;
                            case -1:
                                rewardText.append("获得:金钱");
                                break;
                            case -3:
                                rewardText.append("获得:攻击力");
                                break;
                            case -4:
                                rewardText.append("获得:防御力");
                                break;
                            case -5:
                                rewardText.append("获得:闪避率");
                                break;
                            case -6:
                                rewardText.append("获得:暴击率");
                                break;
                            case -10:
                                rewardText.append("领悟:");
                                rewardText.append(GameScreen.skillNames[GameScreen.heroes[heroIndex].getSkillId(amount)]);
                                break;
                        }
                        // Every reward except a skill ends with "x" and the amount, so for example
                        // 50 coins end in "x50".
                        if (itemType != -10) {
                            rewardText.append("x");
                            rewardText.append(amount);
                        }
                        textChars = null;
                        textChars = rewardText.toString().toCharArray();
                        rewardText.delete(0, rewardText.length());
                        // Starting at tick 4 shows the popup box full size at once and lets a key
                        // dismiss it after four more updates.
                        tick = 4;
                        nextMode = 2;
                        break;
                    }
                    case -3:
                        // Waits count+1 update calls. For example, 30 makes mode 6 end on the 31st
                        // update, when tick reaches 31.
                        count = Integer.parseInt(currentLine);
                        tick = 0;
                        nextMode = 6;
                        break;
                    case -4: {
                        int pos = currentLine.indexOf(",", 0);
                        // Arguments are "colour,y,height," with a trailing comma; a y of −1 stands
                        // for the whole screen.
                        clipColor = Integer.parseInt(currentLine.substring(0, pos));
                        int start = pos + 1;
                        pos = currentLine.indexOf(",", start);
                        clipY = Integer.parseInt(currentLine.substring(start, pos));
                        start = pos + 1;
                        pos = currentLine.indexOf(",", start);
                        clipHeight = Integer.parseInt(currentLine.substring(start, pos));
                        if (clipY == -1) {
                            clipY = 0;
                            clipHeight = GameState.screenHeight;
                        }
                        return;
                    }
                    case -5: {
                        // Arguments are "n," followed by n groups of "sprite,x,y,facing,". count
                        // becomes 2n, so params holds one sprite and done-flag pair for each
                        // group.
                        count = 0;
                        int pos = currentLine.indexOf(",", 0);
                        count = Integer.parseInt(currentLine.substring(0, pos)) << 1;
                        params = new int[count];
                        for (int i = 0; i < count; i += 2) {
                            int start = pos + 1;
                            int end = currentLine.indexOf(",", start);
                            params[i] = Integer.parseInt(currentLine.substring(start, end));
                            params[(i + 1)] = 0;
                            start = end + 1;
                            end = currentLine.indexOf(",", start);
                            int x = Integer.parseInt(currentLine.substring(start, end));
                            start = end + 1;
                            end = currentLine.indexOf(",", start);
                            int y = Integer.parseInt(currentLine.substring(start, end));
                            start = end + 1;
                            pos = currentLine.indexOf(",", start);
                            int facing = Integer.parseInt(currentLine.substring(start, pos));
                            GameScreen.spriteBuffer[params[i]].setPosition(x, y);
                            // updateOnMap is called after each position or facing change here and
                            // below, so its side effect on the sprite is presumably needed for the
                            // change to take hold; the return value is ignored.
                            GameScreen.spriteBuffer[params[i]].updateOnMap();
                            GameScreen.spriteBuffer[params[i]].setSequence(facing);
                            GameScreen.spriteBuffer[params[i]].onMap = true;
                        }
                        // In mode 10, paint plays each placed sprite's animation once before the
                        // next line runs.
                        nextMode = 10;
                        break;
                    }
                    case -6: {
                        int pos = currentLine.indexOf(",", 0);
                        // Arguments are "n,sprite,sprite,...," and every listed sprite is taken
                        // off the map at once. Opcode -12 behaves the same way.
                        count = Integer.parseInt(currentLine.substring(0, pos));
                        params = new int[count];
                        for (int i = 0; i < count; i++) {
                            int start = pos + 1;
                            pos = currentLine.indexOf(",", start);
                            params[i] = Integer.parseInt(currentLine.substring(start, pos));
                            GameScreen.spriteBuffer[params[i]].onMap = false;
                        }
                        return;
                    }
                    case -7: {
                        // The count is read from only the first character, so at most nine movers
                        // fit. Each mover gives "sprite,col,row,finalFacing,step,fixedFrames,",
                        // and an optional "|id" at the end names the mover the camera follows.
                        int moverCount = Integer.parseInt(currentLine.substring(0, 1));
                        int followId = -1;
                        if (currentLine.indexOf("|") != -1) {
                            followId = Integer.parseInt(currentLine.substring(currentLine.indexOf("|") + 1, currentLine.length()));
                        }
                        // Moves run along a single axis. If the column differs, only the column is
                        // approached and the target row is ignored.
                        actionTable = null;
                        actionTable = new int[moverCount][9];
                        int step = 0;
                        // pos starts at 1 so the first field begins at index 2, which skips the
                        // single-digit count and its comma.
                        int pos = 1;
                        for (int i = 0; i < moverCount; i++) {
                            int start = pos + 1;
                            int end = currentLine.indexOf(",", start);
                            actionTable[i][0] = Short.parseShort(currentLine.substring(start, end));
                            start = end + 1;
                            end = currentLine.indexOf(",", start);
                            actionTable[i][1] = Short.parseShort(currentLine.substring(start, end));
                            start = end + 1;
                            end = currentLine.indexOf(",", start);
                            actionTable[i][2] = Short.parseShort(currentLine.substring(start, end));
                            start = end + 1;
                            end = currentLine.indexOf(",", start);
                            actionTable[i][3] = Short.parseShort(currentLine.substring(start, end));
                            start = end + 1;
                            end = currentLine.indexOf(",", start);
                            // Each mover's step waits in slot 4 until its velocity is set. A step
                            // of 0 makes the frame-count divisions below throw ArithmeticException.
                            actionTable[i][4] = Short.parseShort(currentLine.substring(start, end));
                            start = end + 1;
                            pos = currentLine.indexOf(",", start);
                            actionTable[i][7] = Short.parseShort(currentLine.substring(start, pos));
                        }
                        // Direction is 1 for a larger row, 0 for a smaller or equal one, 3 for a
                        // larger column and 2 for a smaller. For example, 3 tiles at step 4 gives
                        // 3·16/4 = 12 frames of 4 pixels.
                        for (int i = 0; i < moverCount; i++) {
                            int direction;
                            step = actionTable[i][4];
                            if (actionTable[i][1] - GameScreen.spriteBuffer[actionTable[i][0]].tileCol == 0) {
                                if (actionTable[i][2] - GameScreen.spriteBuffer[actionTable[i][0]].tileRow > 0) {
                                    actionTable[i][6] = ((actionTable[i][2] - GameScreen.spriteBuffer[actionTable[i][0]].tileRow) * 16 / step);
                                    direction = 1;
                                    actionTable[i][4] = 0;
                                    actionTable[i][5] = step;
                                } else {
                                    actionTable[i][6] = ((GameScreen.spriteBuffer[actionTable[i][0]].tileRow - actionTable[i][2]) * 16 / step);
                                    direction = 0;
                                    actionTable[i][4] = 0;
                                    actionTable[i][5] = (-step);
                                }
                            } else if (actionTable[i][1] - GameScreen.spriteBuffer[actionTable[i][0]].tileCol > 0) {
                                actionTable[i][6] = ((actionTable[i][1] - GameScreen.spriteBuffer[actionTable[i][0]].tileCol) * 16 / step);
                                direction = 3;
                                actionTable[i][4] = step;
                                actionTable[i][5] = 0;
                            } else {
                                actionTable[i][6] = ((GameScreen.spriteBuffer[actionTable[i][0]].tileCol - actionTable[i][1]) * 16 / step);
                                direction = 2;
                                actionTable[i][4] = (-step);
                                actionTable[i][5] = 0;
                            }
                            // A nonzero fixed frame count replaces the distance-based one, and the
                            // mover keeps walking its direction for that many frames.
                            if (actionTable[i][7] != 0) {
                                actionTable[i][6] = 0;
                            }
                            actionTable[i][8] = -1;
                            // The followed mover makes the camera scroll each frame in its
                            // direction, at its own step, so the view keeps pace with it.
                            if (actionTable[i][0] == followId) {
                                actionTable[i][8] = direction;
                                ScreenHolder.scrollStep = step;
                            }
                            // Movers are put on the map and turned to face their direction before
                            // the first step.
                            GameScreen.spriteBuffer[actionTable[i][0]].onMap = true;
                            GameScreen.spriteBuffer[actionTable[i][0]].setSequence(direction);
                        }
                        nextMode = 4;
                        break;
                    }
                    case -8: {
                        params = null;
                        params = new int[8];
                        // Arguments are "col,row,step". params[0] and params[1] hold the target
                        // tile, and the frame counts divide tile distances times 16 by the step.
                        int pos = currentLine.indexOf(",", 0);
                        params[0] = Integer.parseInt(currentLine.substring(0, pos));
                        int start = pos + 1;
                        pos = currentLine.indexOf(",", start);
                        params[1] = Integer.parseInt(currentLine.substring(start, pos));
                        ScreenHolder.scrollStep = Integer.parseInt(currentLine.substring(pos + 1, currentLine.length()));
                        // Params hold [target col, target row, x frames, x done, x direction, y
                        // frames, y done, y direction]; mode -1 keeps the scripted modes idle
                        // while update scrolls.
                        int dx = params[0] - ScreenHolder.getCenterCol();
                        int dy = params[1] - ScreenHolder.getCenterRow();
                        params[2] = (Math.abs(dx) * 16 / ScreenHolder.scrollStep);
                        params[3] = 0;
                        // A zero distance gives 0 frames, so the direction stored for that axis is
                        // never used; x uses 3 for increasing and 2 for decreasing, and y uses 1
                        // and 0.
                        params[4] = (dx == 0 ? 0 : dx > 0 ? 3 : 2);
                        params[5] = (Math.abs(dy) * 16 / ScreenHolder.scrollStep);
                        params[6] = 0;
                        params[7] = (dy == 0 || dy <= 0 ? 0 : 1);
                        scrolling = true;
                        nextMode = -1;
                        break;
                    }
                    case -9: {
                        // Arguments are "background,foreground,text". The text is wrapped to the
                        // screen width minus 20 and scrolls upward 10 pixels per update.
                        params = new int[4];
                        int pos = currentLine.indexOf(",", 0);
                        params[0] = Integer.parseInt(currentLine.substring(0, pos));
                        int start = pos + 1;
                        pos = currentLine.indexOf(",", start);
                        params[1] = Integer.parseInt(currentLine.substring(start, pos));
                        lines.removeAllElements();
                        MathUtil.wrapText(lines, currentLine.substring(pos + 1, currentLine.length()), GameState.screenWidth - 20, 0);
                        // The crawl starts at the bottom of the clip band and stops below 60 −
                        // 18·lines. For 3 lines that is 6, which puts the last line above the top
                        // of the band.
                        params[2] = (GameState.screenHeight - 60);
                        params[3] = (60 - lines.size() * 18);
                        nextMode = 5;
                        break;
                    }
                    case -10:
                        // Opcode -10 shows a popup in the same format as dialogue text, with
                        // optional coloured ranges, but without a speaker or portrait.
                        colorRanges = null;
                        if (currentLine.indexOf("|") != -1) {
                            int pos = currentLine.indexOf("|");
                            int rangeCount = Integer.parseInt(currentLine.substring(0, pos));
                            colorRanges = new int[rangeCount * 3];
                            for (int r = 0; r < rangeCount; r++) {
                                int from = pos + 1;
                                int to = currentLine.indexOf(",", from);
                                colorRanges[(r * 3 + 0)] = Integer.parseInt(currentLine.substring(from, to));
                                from = to + 1;
                                to = currentLine.indexOf(",", from);
                                colorRanges[(r * 3 + 1)] = Integer.parseInt(currentLine.substring(from, to));
                                from = to + 1;
                                pos = currentLine.indexOf("#", from);
                                colorRanges[(r * 3 + 2)] = Integer.parseInt(currentLine.substring(from, pos));
                            }
                            currentLine = currentLine.substring(pos + 1, currentLine.length());
                        }
                        textChars = null;
                        textChars = currentLine.toCharArray();
                        tick = 4;
                        nextMode = 2;
                        break;
                    case -11: {
                        // "&" introduces a second list of sprites to hide; its length goes in the high 16 bits of count
                        count = 0;
                        // Example: "1,5,3,4,0,&2,6,7," places sprite 5 at 3,4 facing 0 and hides
                        // sprites 6 and 7. count becomes 1 | 2<<16, and params holds [5, 6, 7].
                        int pos = currentLine.indexOf(",", 0);
                        count = Integer.parseInt(currentLine.substring(0, pos));
                        int hiddenPos;
                        if ((hiddenPos = currentLine.indexOf("&")) != -1) {
                            int start = hiddenPos + 1;
                            hiddenPos = currentLine.indexOf(",", start);
                            count |= Integer.parseInt(currentLine.substring(start, hiddenPos)) << 16;
                        }
                        params = new int[(count & 0xFFFF) + (count >> 16)];
                        for (int i = 0; i < (count & 0xFFFF); i++) {
                            int start = pos + 1;
                            int end = currentLine.indexOf(",", start);
                            params[i] = Integer.parseInt(currentLine.substring(start, end));
                            start = end + 1;
                            end = currentLine.indexOf(",", start);
                            int x = Integer.parseInt(currentLine.substring(start, end));
                            start = end + 1;
                            end = currentLine.indexOf(",", start);
                            int y = Integer.parseInt(currentLine.substring(start, end));
                            start = end + 1;
                            pos = currentLine.indexOf(",", start);
                            int facing = Integer.parseInt(currentLine.substring(start, pos));
                            GameScreen.spriteBuffer[params[i]].setPosition(x, y);
                            GameScreen.spriteBuffer[params[i]].updateOnMap();
                            GameScreen.spriteBuffer[params[i]].setSequence(facing);
                            GameScreen.spriteBuffer[params[i]].onMap = true;
                        }
                        // Sprites are refreshed before the hidden ones are removed, and mode stays
                        // 0, so the script continues on the next update without waiting.
                        GameScreen.updateSprites();
                        // The hidden list is read from just after the comma that follows its own
                        // count.
                        if (count >> 16 > 0) {
                            int hidePos = hiddenPos;
                            for (int i = 0; i < (count >> 16); i++) {
                                int start = hidePos + 1;
                                hidePos = currentLine.indexOf(",", start);
                                params[((count & 0xFFFF) + i)] = Integer.parseInt(currentLine.substring(start, hidePos));
                                GameScreen.spriteBuffer[params[((count & 0xFFFF) + i)]].onMap = false;
                            }
                        }
                        return;
                    }
                    case -12: {
                        int pos = currentLine.indexOf(",", 0);
                        count = Integer.parseInt(currentLine.substring(0, pos));
                        params = new int[count];
                        for (int i = 0; i < count; i++) {
                            int start = pos + 1;
                            pos = currentLine.indexOf(",", start);
                            params[i] = Integer.parseInt(currentLine.substring(start, pos));
                            GameScreen.spriteBuffer[params[i]].onMap = false;
                        }
                        return;
                    }
                    case -13: {
                        int pos = currentLine.indexOf(",", 0);
                        // Records the old scene, stores the new scene and entry point, then asks
                        // the controller to change scene with code 4; loadScene later uses both
                        // values.
                        GameState.prevSceneId = GameState.sceneId;
                        GameState.sceneId = Integer.parseInt(currentLine.substring(0, pos));
                        GameState.entryPoint = Integer.parseInt(currentLine.substring(pos + 1, currentLine.length()));
                        GameMIDlet.controller.changeScene(4);
                        return;
                    }
                    case -15: {
                        int pos = currentLine.indexOf(",", 0);
                        // Arguments are "mission,value". The value is stored as a byte, so a value
                        // above 127 wraps. The exits are re-evaluated, and the next line runs at
                        // once.
                        int missionIndex = Integer.parseInt(currentLine.substring(0, pos));
                        int value = Integer.parseInt(currentLine.substring(pos + 1, currentLine.length()));
                        GameScreen.missionData[missionIndex] = (byte)value;
                        GameScreen.updateExits();
                        // Running the next line here, in the same call, means a run of -15 and -16
                        // lines takes effect in one frame, with one nested call per line.
                        runNextLine();
                        return;
                    }
                    case -16: {
                        int pos = currentLine.indexOf(",", 0);
                        // Arguments are "x,y,frames". The budget is doubled because only every
                        // other paint applies the offset.
                        shakeOffsets[0] = Integer.parseInt(currentLine.substring(0, pos));
                        int start = pos + 1;
                        pos = currentLine.indexOf(",", start);
                        shakeOffsets[1] = Integer.parseInt(currentLine.substring(start, pos));
                        shakeOffsets[2] = (Integer.parseInt(currentLine.substring(pos + 1, currentLine.length())) << 1);
                        shakeOffsets[3] = 0;
                        shaking = true;
                        runNextLine();
                        return;
                    }
                    case -17: {
                        int pos = currentLine.indexOf(",", 0);
                        // Arguments are "n," followed by n "sprite,facing," pairs. Facings change
                        // at once and the script does not wait.
                        count = Integer.parseInt(currentLine.substring(0, pos));
                        for (int i = 0; i < count; i++) {
                            int start = pos + 1;
                            int end = currentLine.indexOf(",", start);
                            int spriteId = Integer.parseInt(currentLine.substring(start, end));
                            start = end + 1;
                            pos = currentLine.indexOf(",", start);
                            int facing = Integer.parseInt(currentLine.substring(start, pos));
                            GameScreen.spriteBuffer[spriteId].setSequence(facing);
                            GameScreen.spriteBuffer[spriteId].updateOnMap();
                        }
                        return;
                    }
                    case -18: {
                        int pos = currentLine.indexOf(",", 0);
                        // A positive count reads n "sprite,loops," pairs and plays each sprite for
                        // the given number of loops in mode 11 before the script continues.
                        count = Integer.parseInt(currentLine.substring(0, pos));
                        if (count > 0) {
                            params = new int[count << 1];
                            for (int i = 0; i < count; i++) {
                                int start = pos + 1;
                                int end = currentLine.indexOf(",", start);
                                params[(i << 1)] = Integer.parseInt(currentLine.substring(start, end));
                                start = end + 1;
                                pos = currentLine.indexOf(",", start);
                                int loops = Integer.parseInt(currentLine.substring(start, pos));
                                // Frames to play are frameCount−1 plus (loops−1)·frameCount. For
                                // example, 4 frames and 2 loops give 3 + 4 = 7 update steps.
                                params[((i << 1) + 1)] = (GameScreen.spriteBuffer[params[(i << 1)]].getFrameCount() - 1);
                                params[((i << 1) + 1)] += (loops - 1) * GameScreen.spriteBuffer[params[(i << 1)]].getFrameCount();
                            }
                            nextMode = 11;
                            break;
                        }
                        // a non-positive count registers sprites that keep animating on their own
                        count *= -1;
                        // With no earlier registrations, the −count listed sprites simply fill a
                        // new array and are flagged finished.
                        if (blockedIds == null) {
                            blockedIds = new int[count];
                            for (int i = 0; i < count; i++) {
                                int start = pos + 1;
                                pos = currentLine.indexOf(",", start);
                                blockedIds[i] = Integer.parseInt(currentLine.substring(start, pos));
                                GameScreen.spriteBuffer[blockedIds[i]].finished = true;
                            }
                            return;
                        }
                        int slot;
                        // Freed −1 slots are reused first. Any ids left over go into new slots at
                        // the end: for example, [4,−1] plus 7,8,9 puts 7 in slot 1 and grows the
                        // array to [4,7,8,9].
                        for (slot = 0; slot < blockedIds.length; slot++) {
                            if (blockedIds[slot] == -1 && count > 0) {
                                int start = pos + 1;
                                pos = currentLine.indexOf(",", start);
                                blockedIds[slot] = Integer.parseInt(currentLine.substring(start, pos));
                                GameScreen.spriteBuffer[blockedIds[slot]].finished = true;
                                count--;
                            }
                        }
                        if (count > 0) {
                            int[] grownIds = new int[blockedIds.length + count];
                            System.arraycopy(blockedIds, 0, grownIds, 0, blockedIds.length);
                            blockedIds = null;
                            blockedIds = grownIds;
                            for (; slot < blockedIds.length; slot++) {
                                int start = pos + 1;
                                pos = currentLine.indexOf(",", start);
                                blockedIds[slot] = Integer.parseInt(currentLine.substring(start, pos));
                                GameScreen.spriteBuffer[blockedIds[slot]].finished = true;
                            }
                        }
                        return;
                    }
                    case -19: {
                        int pos = currentLine.indexOf(",", 0);
                        // Arguments are "n,sprite,...,"; each listed sprite is released from
                        // blockedIds and its finished flag cleared. update drops the array once
                        // every slot is −1.
                        count = Integer.parseInt(currentLine.substring(0, pos));
                        for (int i = 0; i < count; i++) {
                            int start = pos + 1;
                            pos = currentLine.indexOf(",", start);
                            int spriteId = Integer.parseInt(currentLine.substring(start, pos));
                            for (int k = 0; k < blockedIds.length; k++) {
                                if (blockedIds[k] == spriteId) {
                                    blockedIds[k] = -1;
                                    GameScreen.spriteBuffer[spriteId].finished = false;
                                }
                            }
                        }
                        return;
                    }
                    case -20: {
                        int pos = currentLine.indexOf(",", 0);
                        // The monster list is "n," followed by n triples whose third field is
                        // skipped. Then come "#", the drop list "d,id,...,", "#", an unused
                        // number, "#" and the escape flag.
                        int monsterCount = Integer.parseInt(currentLine.substring(0, pos));
                        FightScene.monsters = new AnimationSprite[monsterCount];
                        FightScene.enemyTypes = new byte[monsterCount * 2];
                        for (int i = 0; i < monsterCount * 2; i += 2) {
                            int start = pos + 1;
                            int end = currentLine.indexOf(",", start);
                            FightScene.enemyTypes[i] = (byte)Integer.parseInt(currentLine.substring(start, end));
                            start = end + 1;
                            end = currentLine.indexOf(",", start);
                            FightScene.enemyTypes[(i + 1)] = (byte)Integer.parseInt(currentLine.substring(start, end));
                            pos = currentLine.indexOf(",", end + 1);
                            // For example, type 2 with second value 3 becomes 2·4 + 2 = 10, and
                            // type 10 becomes 36 + 10 − 9 = 37.
                            if (FightScene.enemyTypes[i] <= 8) {
                                FightScene.enemyTypes[(i + 1)] = (byte)((FightScene.enemyTypes[i] << 2) + (FightScene.enemyTypes[(i + 1)] - 1));
                            } else {
                                FightScene.enemyTypes[(i + 1)] = (byte)(36 + FightScene.enemyTypes[i] - 9);
                            }
                        }
                        currentLine = currentLine.substring(currentLine.indexOf("#") + 1, currentLine.length());
                        pos = currentLine.indexOf(",");
                        int dropCount = Integer.parseInt(currentLine.substring(0, pos));
                        FightScene.drops = null;
                        FightScene.drops = new short[dropCount][4];
                        for (int i = 0; i < dropCount; i++) {
                            int start = pos + 1;
                            pos = currentLine.indexOf(",", start);
                            // Only the second of each drop's four shorts is filled here; the rest
                            // stay 0.
                            FightScene.drops[i][1] = (short)Integer.parseInt(currentLine.substring(start, pos));
                        }
                        currentLine = currentLine.substring(currentLine.indexOf("#") + 1, currentLine.length());
                        // This field is parsed only to move past it; its value is discarded.
                        Integer.parseInt(currentLine.substring(0, currentLine.indexOf("#")));
                        FightScene.canEscape = Integer.parseInt(currentLine.substring(currentLine.indexOf("#") + 1, currentLine.length())) != 0;
                        FightScene.randomBattle = false;
                        // Marks fixed, non-random battle settings and starts the screen transition
                        // that moves on from the map.
                        GameScreen.inTransition = true;
                        return;
                    }
                    case -21:
                        // Starts the screen transition without changing any battle settings.
                        GameScreen.inTransition = true;
                        return;
                    case -22: {
                        int pos = currentLine.indexOf(",", 0);
                        // Arguments are "name,x,y,sequence,". The animation plays once in mode 12
                        // before the script continues.
                        overlay = new AnimationPlayer(currentLine.substring(0, pos), 0);
                        int start = pos + 1;
                        pos = currentLine.indexOf(",", start);
                        int x = Integer.parseInt(currentLine.substring(start, pos));
                        start = pos + 1;
                        pos = currentLine.indexOf(",", start);
                        int y = Integer.parseInt(currentLine.substring(start, pos));
                        start = pos + 1;
                        pos = currentLine.indexOf(",", start);
                        int sequence = Integer.parseInt(currentLine.substring(start, pos));
                        overlay.setPosition(x, y);
                        overlay.setSequence(sequence);
                        nextMode = 12;
                        break;
                    }
                    case -24:
                    case -25: {
                        // party members form a linked list through prevId/nextId, starting at hero 0
                        int member = Integer.parseInt(currentLine);
                        int last = 0;
                        if (opcode == -25) {
                            currentLine = GameScreen.heroNames[Integer.parseInt(currentLine)] + "出队";
                            int prev = GameScreen.heroes[member].prevId;
                            // Unlinks the member: its predecessor skips over it, and its
                            // successor's prevId goes back to that predecessor.
                            GameScreen.heroes[prev].nextId = GameScreen.heroes[member].nextId;
                            if (GameScreen.heroes[member].nextId != -1) {
                                GameScreen.heroes[GameScreen.heroes[member].nextId].prevId = prev;
                            }
                            GameScreen.heroes[member].prevId = -1;
                            GameScreen.heroes[member].nextId = -1;
                            // After the removal, every remaining member from hero 0 onward is
                            // snapped onto the leader's tile, sequence and frame, and its queued
                            // moves are cleared.
                            int cur = 0;
                            while (cur != -1) {
                                last = cur;
                                GameScreen.heroes[cur].hasPendingMoves = false;
                                GameScreen.heroes[cur].moveCount = 0;
                                GameScreen.heroes[cur].setPosition(GameScreen.heroes[0].tileCol, GameScreen.heroes[0].tileRow);
                                GameScreen.heroes[cur].setSequence(GameScreen.heroes[0].sequenceIndex);
                                GameScreen.heroes[cur].setFrame(GameScreen.heroes[0].frameIndex);
                                cur = GameScreen.heroes[cur].nextId;
                            }
                            // heroes[0].prevId serves as a pointer to the party's tail.
                            GameScreen.heroes[0].prevId = last;
                            // partySize goes down even though the removed member's own flags are
                            // left unchanged apart from its links.
                            GameScreen.partySize -= 1;
                        } else {
                            currentLine = GameScreen.heroNames[Integer.parseInt(currentLine)] + "入队";
                            // A prevId of -1 means the member is not in the party, so it is
                            // appended at the tail; otherwise the join only resets the timers.
                            if (GameScreen.heroes[member].prevId == -1) {
                                // The tail is found by walking nextId from hero 0, clearing each
                                // member's queued moves on the way, and the new member is linked
                                // after it.
                                int cur = 0;
                                while (cur != -1) {
                                    last = cur;
                                    GameScreen.heroes[cur].hasPendingMoves = false;
                                    GameScreen.heroes[cur].moveCount = 0;
                                    cur = GameScreen.heroes[cur].nextId;
                                }
                                GameScreen.heroes[last].nextId = member;
                                GameScreen.heroes[member].prevId = last;
                                GameScreen.heroes[member].onMap = true;
                                GameScreen.heroes[member].setPosition(GameScreen.heroes[0].tileCol, GameScreen.heroes[0].tileRow);
                                GameScreen.partySize += 1;
                                // As with a removal, heroes[0].prevId is updated to point at the
                                // new tail.
                                GameScreen.heroes[0].prevId = member;
                            } else {
                                int cur = 0;
                                while (cur != -1) {
                                    GameScreen.heroes[cur].hasPendingMoves = false;
                                    GameScreen.heroes[cur].moveCount = 0;
                                    cur = GameScreen.heroes[cur].nextId;
                                }
                            }
                        }
                        // Both branches then show the hero's name with the joined or left suffix
                        // as a growing popup in mode 2.
                        textChars = null;
                        textChars = currentLine.toCharArray();
                        nextMode = 2;
                        break;
                    }
                    case -26: {
                        // Arguments are "a,b", kept in params; phase takes screenMode, and mode
                        // stays 0.
                        params = null;
                        params = new int[2];
                        int pos = currentLine.indexOf(",");
                        params[0] = Integer.parseInt(currentLine.substring(0, pos));
                        params[1] = Integer.parseInt(currentLine.substring(pos + 1, currentLine.length()));
                        GameScreen.phase = GameScreen.screenMode;
                        return;
                    }
                    case -27: {
                        count = 0;
                        int pos = currentLine.indexOf(",", 0);
                        // params[0] is the shared bubble frame counter, starting at 0. Entries 1
                        // to n pack sprite<<16 | sequence, so sprite 2 with sequence 5 packs to
                        // 131077.
                        count = Integer.parseInt(currentLine.substring(0, pos)) + 1;
                        params = new int[count];
                        for (int i = 1; i < count; i++) {
                            int start = pos + 1;
                            int end = currentLine.indexOf(",", start);
                            int spriteId = Integer.parseInt(currentLine.substring(start, end));
                            start = end + 1;
                            pos = currentLine.indexOf(",", start);
                            int sequence = Integer.parseInt(currentLine.substring(start, pos));
                            params[i] = (spriteId << 16 | sequence);
                        }
                        nextMode = 13;
                        break;
                    }
                    case -28: {
                        // The previous weather is unloaded before the new one is loaded and
                        // stored.
                        int level = Integer.parseInt(currentLine);
                        GameScreen.unloadWeather(GameScreen.weather);
                        GameScreen.loadWeather(level);
                        GameScreen.weather = level;
                        return;
                    }
                    case -29:
                        // The current music always stops. The new file is only prepared and played
                        // when sound is on, but its name is stored either way.
                        GameState.soundPlayer.stop();
                        musicId = Byte.parseByte(currentLine);
                        GameState.soundPlayer.soundName = (musicId + ".mid");
                        if (GameState.soundOn) {
                            GameState.soundPlayer.prepare(0, -1);
                            GameState.soundPlayer.play();
                        }
                        return;
                    case -30:
                        // Adds the task with the given number and continues on the next update;
                        // opcode -39 removes one the same way.
                        GameMenu.addTask(Integer.parseInt(currentLine));
                        return;
                    case -31: {
                        params = null;
                        params = new int[2];
                        int pos = currentLine.indexOf(",");
                        // Arguments are "name,x,y". The image is loaded from /scene/name.png and
                        // shown centred at x,y until key -5.
                        sceneImage = MathUtil.loadImage("/scene/" + currentLine.substring(0, pos) + ".png");
                        int start = pos + 1;
                        pos = currentLine.indexOf(",", start);
                        params[0] = Integer.parseInt(currentLine.substring(start, pos));
                        params[1] = Integer.parseInt(currentLine.substring(pos + 1, currentLine.length()));
                        nextMode = 14;
                        break;
                    }
                    case -32:
                        // Hands control to the controller's scene code 3 and returns; mode stays
                        // 0.
                        GameMIDlet.controller.changeScene(3);
                        return;
                    case -33: {
                        // Stores the city number and starts the screen transition at step 10.
                        GameScreen.currentCity = Integer.parseInt(currentLine);
                        GameScreen.inTransition = true;
                        GameScreen.transitionStep = 10;
                        return;
                    }
                    case -34:
                    case -35:
                    case -36: {
                        // conditional block: -34/-35 test a condition, -36 is the fallback, -37 ends the block
                        if (branchTaken) {
                            // Once a branch has run, reaching the next condition or fallback skips
                            // every line up to the block's -37 line and clears the flag.
                            while (opcode != -37) {
                                currentLine = scriptLines[lineIndex++];
                                opcode = Integer.parseInt(currentLine.substring(0, currentLine.indexOf("#")));
                            }
                            branchTaken = false;
                            return;
                        }
                        conditions:
                        while (opcode != -37) {
                            // Reaching the fallback with nothing taken returns, and the lines
                            // after -36 run as the fallback body.
                            if (opcode == -36) {
                                return;
                            }
                            if ((opcode != -34) && (opcode != -35)) {
                                currentLine = scriptLines[lineIndex++];
                                opcode = Integer.parseInt(currentLine.substring(0, currentLine.indexOf("#")));
                                currentLine = currentLine.substring(currentLine.indexOf("#") + 1, currentLine.length());
                                continue;
                            }
                            int pos = currentLine.indexOf("#", 0);
                            // A condition line reads "pairs#type#": type 1 is followed by
                            // "itemType,count," pairs, and type 2 by "choice,".
                            int pairCount = Integer.parseInt(currentLine.substring(0, pos));
                            int start = pos + 1;
                            pos = currentLine.indexOf("#", start);
                            int conditionType = Integer.parseInt(currentLine.substring(start, pos));
                            if (conditionType == 1) {
                                int[] required = new int[pairCount << 1];
                                for (int i = 0; i < required.length; i += 2) {
                                    start = pos + 1;
                                    int end = currentLine.indexOf(",", start);
                                    required[i] = Integer.parseInt(currentLine.substring(start, end));
                                    start = end + 1;
                                    pos = currentLine.indexOf(",", start);
                                    required[(i + 1)] = Integer.parseInt(currentLine.substring(start, pos));
                                    // One missing item is enough to fail the whole condition, and
                                    // the scan moves to the next line.
                                    if (GameMenu.countItemsOfType(required[i]) < required[(i + 1)]) {
                                        currentLine = scriptLines[lineIndex++];
                                        opcode = Integer.parseInt(currentLine.substring(0, currentLine.indexOf("#")));
                                        currentLine = currentLine.substring(currentLine.indexOf("#") + 1, currentLine.length());
                                        continue conditions;
                                    }
                                }
                                // Every pair was met, so the lines after this condition run until
                                // the next -35, -36 or -37.
                                branchTaken = true;
                                return;
                            }
                            if (conditionType == 2) {
                                start = pos + 1;
                                int end = currentLine.indexOf(",", start);
                                int choice = Integer.parseInt(currentLine.substring(start, end));
                                // The condition compares the row last chosen in the opcode -40
                                // menu with the given choice.
                                if (menuCursor == choice) {
                                    branchTaken = true;
                                    return;
                                }
                                currentLine = scriptLines[lineIndex++];
                                opcode = Integer.parseInt(currentLine.substring(0, currentLine.indexOf("#")));
                                currentLine = currentLine.substring(currentLine.indexOf("#") + 1, currentLine.length());
                            }
                        }
                        return;
                    }
                    case -37:
                        // Reaching the end of a block normally clears the flag, so a later block
                        // starts fresh.
                        branchTaken = false;
                        return;
                    case -38:
                        // Loads the shop category and sets phase 7, leaving mode at 0.
                        ShopMenu.loadCategory(Integer.parseInt(currentLine));
                        GameScreen.phase = 7;
                        return;
                    case -39:
                        GameMenu.removeTask(Integer.parseInt(currentLine));
                        return;
                    case -40: {
                        int pos = currentLine.indexOf("#", 0);
                        // Arguments are "n#" followed by n comma-ended labels. The cursor starts
                        // at row 0, and mode 15 waits for key -5.
                        int itemCount = Integer.parseInt(currentLine.substring(0, pos));
                        menuItems = new String[itemCount];
                        for (int i = 0; i < itemCount; i++) {
                            int start = pos + 1;
                            pos = currentLine.indexOf(",", start);
                            menuItems[i] = currentLine.substring(start, pos);
                        }
                        menuCursor = 0;
                        nextMode = 15;
                        break;
                    }
                    default:
                        // Any other negative opcode, such as -14 or -23, is ignored, and the next
                        // line runs on the next update.
                        return;
                }
                // Only the cases that break reach this line and set their waiting mode; cases that
                // return leave mode at 0.
                mode = nextMode;
                return;
            }
            GameScreen.phase = GameScreen.screenMode;
            return;
        } catch (Exception ex) {
            // On any exception the line is lost: lineIndex has already moved past it, and whatever
            // fields were set before the failure keep their values.
            System.out.println("ScriptSystem have a Error at: update()->SS_NATRAL:" + lastLine + "-------------->>Error");
            ex.printStackTrace();
        }
    }

    /**
     * Advances the script by one frame. It runs a line when idle, steps the timed modes, the
     * camera scroll and the registered sprite animations, and starts the next line when one
     * finishes.
     */
    public static final void update() {
        // The counter wraps so that it never overflows; only its value modulo 4 is used by paint.
        if (++frameCounter > 100000) {
            frameCounter = 0;
        }
        if (mode == 0) {
            // A line started here already gets its first mode step in the switch below within the
            // same call.
            runNextLine();
        }
        switch (mode) {
            case 2:
                // A popup preset to tick 4 ends after 17 updates (4 rising past 20), unless
                // handleKey closes it once tick is over 7.
                if (++tick > 20) {
                    mode = 0;
                    runNextLine();
                }
                break;
            case 4: {
                boolean done = true;
                for (int i = 0; i < actionTable.length; i++) {
                    // A mover keeps moving while either its fixed count or its distance count is
                    // above zero.
                    if ((actionTable[i][7] > 0) || (actionTable[i][6] > 0)) {
                        done = false;
                        GameScreen.spriteBuffer[actionTable[i][0]].moveBy(actionTable[i][4], actionTable[i][5], -1);
                        GameScreen.spriteBuffer[actionTable[i][0]].nextFrame();
                        GameScreen.spriteBuffer[actionTable[i][0]].updateOnMap();
                        GameScreen.spriteBuffer[actionTable[i][0]].onMap = true;
                        // The short-circuit decides which counter ticks. A fixed count reaches 0
                        // and stops the mover; otherwise it drops below zero and the distance
                        // count is decremented instead. Either way, hitting 0 turns the sprite to
                        // its final facing.
                        if ((--actionTable[i][7] == 0) || (--actionTable[i][6] == 0)) {
                            GameScreen.spriteBuffer[actionTable[i][0]].setSequence(actionTable[i][3]);
                            GameScreen.spriteBuffer[actionTable[i][0]].updateOnMap();
                        }
                        if (actionTable[i][8] >= 0) {
                            ScreenHolder.scroll(actionTable[i][8]);
                        }
                    }
                }
                GameScreen.updateSprites();
                if (done) {
                    actionTable = null;
                    currentLine = null;
                    // Restores the normal scroll step, which the followed mover had replaced,
                    // before the next line runs.
                    ScreenHolder.scrollStep = ScreenHolder.scrollSpeed;
                    mode = 0;
                    runNextLine();
                }
                break;
            }
            case 5:
                // For example, with 3 lines the crawl starts at screenHeight−60 and ends once y
                // drops below 6.
                params[2] -= 10;
                if (params[2] < params[3]) {
                    params = null;
                    currentLine = null;
                    mode = 0;
                    runNextLine();
                }
                break;
            case 6:
                // When the wait ends, the next line runs in the same update.
                if (++tick > count) {
                    currentLine = null;
                    mode = 0;
                    runNextLine();
                }
                break;
            case 11: {
                boolean done = true;
                // Each sprite with frames left advances one frame per update. When all are
                // finished the mode returns to 0 and the next line runs on the following update.
                for (int i = 0; i < count; i++) {
                    if (params[((i << 1) + 1)] > 0) {
                        done = false;
                        params[((i << 1) + 1)]--;
                        GameScreen.spriteBuffer[params[(i << 1)]].nextFrame();
                    }
                }
                if (done) {
                    params = null;
                    mode = 0;
                }
                break;
            }
            default:
                break;
        }
        if (scrolling) {
            // The two axes scroll at the same time, one step each per frame, so a diagonal target
            // moves diagonally until the shorter axis finishes.
            if (params[2] > params[3]) {
                params[3]++;
                ScreenHolder.scroll(params[4]);
            }
            if (params[5] > params[6]) {
                params[6]++;
                ScreenHolder.scroll(params[7]);
            }
            GameScreen.updateSprites();
            // The scroll ends only once both axes have reached their frame counts.
            if ((params[2] <= params[3]) && (params[5] <= params[6])) {
                params = null;
                scrolling = false;
                currentLine = null;
                ScreenHolder.scrollStep = ScreenHolder.scrollSpeed;
                mode = 0;
                runNextLine();
            }
        }
        // The registered sprites keep animating every frame, whatever the script is doing, until
        // opcode -19 has freed every slot.
        if (blockedIds != null) {
            boolean allFree = true;
            for (int i = 0; i < blockedIds.length; i++) {
                if (blockedIds[i] != -1) {
                    allFree = false;
                    GameScreen.spriteBuffer[blockedIds[i]].nextFrame();
                }
            }
            if (allFree) {
                blockedIds = null;
            }
        }
    }

    /**
     * Clears the script, dialogue table, modes and effects before another scene loads. It leaves
     * the element arrays, menu items, cursor, shake offsets and bubble as they are.
     */
    public static final void reset() {
        sceneTitle = "";
        elementFlag = 0;
        musicId = 0;
        interfaceCol = 0;
        interfaceRow = 0;
        objectTable = null;
        eventData = null;
        // The table object is kept and only emptied, so loadScene can fill it again.
        if (dialogTable != null) {
            dialogTable.clear();
        }
        scriptLines = null;
        dialogKey = 0;
        mode = 0;
        tick = 0;
        count = 0;
        sceneImage = null;
        personImage = null;
        pressIcon = null;
        actionTable = null;
        scrolling = false;
        params = null;
        lines.removeAllElements();
        allDone = false;
        clipColor = -1;
        clipY = 0;
        clipHeight = 0;
        shaking = false;
        textChars = null;
        colorRanges = null;
        charOffset = 0;
        speaker = "";
        charsPerRow = 0;
        textDone = false;
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
        opcode = 0;
        currentLine = "";
        lineIndex = 0;
        frameCounter = 0;
        blockedIds = null;
        branchTaken = false;
    }

    /**
     * Handles a key press while a script runs. Only modes 1, 2, 14 and 15 respond; in every other
     * mode keys are ignored.
     */
    public static final void handleKey(int key) {
        switch (mode) {
            case 1:
                if (textDone) {
                    // When the reveal is finished, the key closes the box if the next page would
                    // start at or past the end, and otherwise turns the page. For example, 25
                    // characters at 10 per row give a second page starting at 20.
                    if (charOffset + (charsPerRow << 1) >= textChars.length) {
                        mode = 0;
                    } else {
                        tick = 0;
                        charOffset += (charsPerRow << 1);
                    }
                } else {
                    // A key pressed during the reveal jumps tick to the cap, which shows the whole
                    // page at full fade on the next paint.
                    tick = ((charsPerRow << 1) + 6);
                }
                return;
            case 2:
                // Keys are ignored until tick passes 7; after that any key closes the popup.
                if (tick > 7) {
                    break;
                }
                return;
            case 14:
                // Only key -5 closes the image and drops it and its position.
                if (key == -5) {
                    sceneImage = null;
                    params = null;
                    break;
                }
                return;
            case 15:
                switch (key) {
                    // Key -1 moves the cursor up and key -2 moves it down, each wrapping at the
                    // ends; key -5 closes the menu but keeps menuCursor.
                    case -1:
                        menuCursor -= 1;
                        menuCursor = (menuCursor < 0 ? menuItems.length - 1 : menuCursor);
                        break;
                    case -2:
                        menuCursor += 1;
                        menuCursor = (menuCursor >= menuItems.length ? 0 : menuCursor);
                        break;
                    case -5:
                        menuItems = null;
                        mode = 0;
                        break;
                    default:
                        break;
                }
                return;
            default:
                return;
        }
        // Shared exit for the cases that break: the script returns to idle, so update runs the
        // next line.
        mode = 0;
    }

    /**
     * Points the script at the dialogue stored under dialogKey, from its first line. A key with no
     * entry leaves scriptLines null, and the next runNextLine then ends in its catch block.
     */
    private static void selectDialog() {
        lineIndex = 0;
        scriptLines = ((String[])dialogTable.get(Integer.toString(dialogKey)));
    }

    /**
     * Loads the current scene's file and fills the static tables in the order the sections appear.
     * If an entry condition matched, it also starts that dialogue.
     */
    public static final void loadScene() {
        boolean found = false;
        // The leading "/" makes the path absolute, so the resource is looked up from the root of
        // the application's resources.
        DataInputStream stream = new DataInputStream(" ".getClass().getResourceAsStream("/scene/scene" + GameState.sceneId + ".bin"));
        try {
            // The file must start with "SceneB"; otherwise no section is read, but the prompt icon
            // still loads.
            if (stream.readUTF().equals("SceneB")) {
                String section;
                while (!(section = stream.readUTF()).equals("SceneE")) {
                    // Each section name is stored in stage before it is parsed, so a failure is
                    // reported with the section it happened in.
                    stage = section;
                    if (section.equals("ElementB")) {
                        musicId = stream.readByte();
                        elementFlag = stream.readByte();
                        GameScreen.bugbears = null;
                        byte chaserCount;
                        // Creates the chaser array only when the count is nonzero; otherwise
                        // bugbears stays null.
                        if ((chaserCount = stream.readByte()) != 0) {
                            GameScreen.bugbears = new Chaser[chaserCount];
                        }
                        String list = stream.readUTF();
                        int pos = list.indexOf(",");
                        // The list string has the form "n," followed by n "a,b,c," groups, each
                        // stored as three bytes.
                        elementData = new byte[Integer.parseInt(list.substring(0, pos)) * 3];
                        for (int i = 0; i < elementData.length; i += 3) {
                            int start = pos + 1;
                            int end = list.indexOf(",", start);
                            elementData[(i + 0)] = (byte)Integer.parseInt(list.substring(start, end));
                            start = end + 1;
                            end = list.indexOf(",", start);
                            elementData[(i + 1)] = (byte)Integer.parseInt(list.substring(start, end));
                            start = end + 1;
                            pos = list.indexOf(",", start);
                            elementData[(i + 2)] = (byte)Integer.parseInt(list.substring(start, pos));
                            // Only a first value of at most 8 remaps the second value, using the
                            // same formula as opcode -20; larger first values keep their second
                            // value unchanged.
                            if (elementData[i] <= 8) {
                                elementData[(i + 1)] = (byte)((elementData[i] << 2) + (elementData[(i + 1)] - 1));
                            }
                        }
                        list = stream.readUTF();
                        pos = list.indexOf(",");
                        elementIds = new byte[Integer.parseInt(list.substring(0, pos))];
                        for (int i = 0; i < elementIds.length; i++) {
                            int start = pos + 1;
                            pos = list.indexOf(",", start);
                            elementIds[i] = (byte)Integer.parseInt(list.substring(start, pos));
                        }
                        // This byte is read only to move past it.
                        stream.readByte();
                        sceneTitle = stream.readUTF();
                    } else if (section.equals("IInterfaceB")) {
                        byte entryCount = stream.readByte();
                        // Entries are numbered from 1. Only the entry equal to entryPoint is
                        // applied; every other entry is skipped by its five fixed bytes plus three
                        // bytes per condition.
                        for (int entry = 1; entry <= entryCount; entry++) {
                            if (entry == GameState.entryPoint) {
                                interfaceCol = stream.readByte();
                                interfaceRow = stream.readByte();
                                // Java evaluates arguments left to right, so the first byte read
                                // is the column argument and the second the row argument.
                                GameScreen.heroes[0].setPosition(stream.readByte(), stream.readByte());
                                GameScreen.heroes[0].setSequence(stream.readByte());
                                byte conditionCount = stream.readByte();
                                found = false;
                                for (int k = 0; k < conditionCount; k++) {
                                    byte mission = stream.readByte();
                                    byte value = stream.readByte();
                                    byte key = stream.readByte();
                                    // Every condition is read so that the stream stays aligned,
                                    // but only the first one whose mission byte matches sets
                                    // dialogKey.
                                    if (!found && (GameScreen.missionData[mission] == value)) {
                                        dialogKey = key;
                                        found = true;
                                    }
                                }
                            } else {
                                stream.readByte();
                                stream.readByte();
                                stream.readByte();
                                stream.readByte();
                                stream.readByte();
                                stream.skip(stream.readByte() * 3);
                            }
                        }
                    } else if (section.equals("OInterfaceB")) {
                        byte objectCount = stream.readByte();
                        objectTable = new byte[objectCount][];
                        for (int i = 0; i < objectCount; i++) {
                            byte first = stream.readByte();
                            byte second = stream.readByte();
                            byte entryCount = stream.readByte();
                            // For example, an object with 2 entries gets a row of 3·2+2 = 8 bytes.
                            objectTable[i] = new byte[entryCount * 3 + 2];
                            objectTable[i][0] = first;
                            objectTable[i][1] = second;
                            for (int k = 0; k < entryCount; k++) {
                                objectTable[i][(k * 3 + 2)] = stream.readByte();
                                objectTable[i][(k * 3 + 3)] = stream.readByte();
                                objectTable[i][(k * 3 + 4)] = stream.readByte();
                            }
                        }
                    } else if (section.equals("NPCB")) {
                        byte npcCount = stream.readByte();
                        GameScreen.exits = null;
                        // The count includes three records that are not exits: one skipped record
                        // and the records for heroes 1 and 2.
                        GameScreen.exits = new Exit[npcCount - 3];
                        // The first record is read and discarded: a name, four bytes and a list of
                        // three-byte triples.
                        stream.readUTF();
                        stream.readByte();
                        stream.readByte();
                        stream.readByte();
                        stream.readByte();
                        byte skipCount = stream.readByte();
                        for (int k = 0; k < skipCount; k++) {
                            stream.readByte();
                            stream.readByte();
                            stream.readByte();
                        }
                        // Heroes 1 and 2 take facing, position and map visibility from their
                        // records; their trailing triples are discarded.
                        for (int i = 1; i < 3; i++) {
                            stream.readUTF();
                            GameScreen.heroes[i].setSequence(stream.readByte());
                            GameScreen.heroes[i].setPosition(stream.readByte(), stream.readByte());
                            GameScreen.heroes[i].onMap = (stream.readByte() != 0);
                            byte extraCount = stream.readByte();
                            for (int k = 0; k < extraCount; k++) {
                                stream.readByte();
                                stream.readByte();
                                stream.readByte();
                            }
                        }
                        for (int i = 0; i < GameScreen.exits.length; i++) {
                            GameScreen.exits[i] = new Exit(stream.readUTF(), 0);
                            GameScreen.exits[i].facing = stream.readByte();
                            GameScreen.exits[i].setSequence(GameScreen.exits[i].facing);
                            GameScreen.exits[i].setPosition(stream.readByte(), stream.readByte());
                            // Exits get ids starting at 50. For example, the third exit gets id
                            // 52.
                            GameScreen.exits[i].id = (50 + i);
                            GameScreen.exits[i].enabled = true;
                            byte type = stream.readByte();
                            // A type above 0 makes the exit visible. Type 2 also changes its
                            // interaction type from 1 to 2, and types 2 and 3 mark it finished.
                            GameScreen.exits[i].visible = (type > 0);
                            GameScreen.exits[i].interactType = 1;
                            if (type == 2) {
                                GameScreen.exits[i].interactType = type;
                                GameScreen.exits[i].finished = true;
                            } else if (type == 3) {
                                GameScreen.exits[i].finished = true;
                            }
                            byte triggerCount = stream.readByte();
                            GameScreen.exits[i].triggerData = new byte[triggerCount * 3];
                            for (int k = 0; k < triggerCount; k++) {
                                GameScreen.exits[i].triggerData[(k * 3)] = stream.readByte();
                                GameScreen.exits[i].triggerData[(k * 3 + 1)] = stream.readByte();
                                GameScreen.exits[i].triggerData[(k * 3 + 2)] = stream.readByte();
                            }
                        }
                    } else if (section.equals("EventB")) {
                        // Stores the event count times seven raw bytes.
                        eventData = new byte[stream.readByte() * 7];
                        for (int i = 0; i < eventData.length; i++) {
                            eventData[i] = stream.readByte();
                        }
                    } else if (section.equals("DialogB")) {
                        byte key = stream.readByte();
                        short lineCount = stream.readShort();
                        String[] dialogLines = new String[lineCount];
                        for (int i = 0; i < lineCount; i++) {
                            dialogLines[i] = stream.readUTF();
                        }
                        // Dialogues are stored under the decimal string of their key, so a later
                        // section with the same key replaces an earlier one.
                        dialogTable.put(Integer.toString(key), dialogLines);
                    }
                }
            }
            stage = "初始化脚本动画";
            if (found) {
                selectDialog();
                mode = 0;
                GameScreen.phase = 1;
            }
            stage = "初始化图片";
            // The prompt icon drawn when a dialogue page is complete loads after all sections,
            // whether or not a dialogue was started.
            pressIcon = MathUtil.loadImage("/scene/press.png");
            System.out.println("-------------------------Script load over!!!------------------------------------>>>OK");
        } catch (Exception ex) {
            // A failure stops loading partway; tables already filled keep their values, and stage
            // names the section being read.
            System.out.println("------------------------------ScriptSystem have a Error at : " + stage + "------------------------------------>>>Error");
            ex.printStackTrace();
        } finally {
            try {
                // The stream is closed even after a failure, and a failing close is only printed.
                stream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
