/*
 * Runs the title screen: loadStep builds it stage by stage, paint draws the menu art plus
 * whichever panel the state field selects, and onKeyPressed moves between states. From the
 * six-entry menu the player can start a new game, which rebuilds the three-hero party in
 * GameScreen.heroes and changes scene, or choose one of three save slots to load. The player can
 * also page through wrapped help text, toggle sound, read scrolling about text, or confirm
 * quitting through GameMIDlet. Menu position lives in instance fields, while party, sound and
 * save-slot data are shared through GameState and GameScreen statics.
 */
package unnamed;

import controller.GameMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title screen scene: a six-entry main menu (state 6) plus sub-panels for settings (2), help (3),
 * quit confirm (4), save slots (5) and about (7). Loading is spread over loadStep() calls driven by
 * the stage counter.
 */
public final class MenuScreen extends Scene {
    /**
     * Selects the panel: 6 is the bare menu, while 2, 3, 4, 5 and 7 each draw a framed panel over
     * it. loadStep sets 6 at stage 0.
     */
    private int state = 0;
    /**
     * Ten slots, of which loadImages fills only 0 to 3.
     */
    private Image[] backgroundImages = null;
    /**
     * Eighteen slots, of which only 0 to 3 are loaded; paint draws them at the four corners of the
     * panel.
     */
    private Image[] borderImages = null;
    /**
     * Help text wrapped to width 160, rebuilt each time help opens; paint shows eight lines per
     * page.
     */
    private Vector helpLines = new Vector();
    /**
     * Used only by the save panel: 0 moves the slot cursor, 2 shows the confirm box with message.
     */
    private int subMode = 0;
    /**
     * Main menu cursor, kept in 0 to 5 and wrapping both ways.
     */
    private int selectedIndex = 0;
    private String message = "";
    private Vector aboutLines = new Vector();
    /**
     * Scroll of the about text in pixels; negative values draw as 0.
     */
    private int scrollOffset = 0;
    /**
     * Save slot cursor, kept in 0 to 2.
     */
    public int recordIndex = 0;
    /**
     * 1-based help page, kept between 1 and pageCount by the key handler.
     */
    public int pageIndex = 0;
    public int pageCount = 0;
    /**
     * Horizontal shift of the caption strip; set to 120 on each cursor move and reduced by 60 on
     * each paint.
     */
    private int slideOffset = 0;
    public static String[] helpText = new String[]{"<\u5267\u60c5\u6982\u8ff0>",
            "\u5927\u660e\u6d2a\u6b66\u56db\u5e74\uff0c\u6218\u4e71\u752b\u5e73\uff0c\u5929\u4e0b\u521d\u5b89\u3002\u7ecf\u8fc7\u591a\u5e74\u7684\u6218\u706b\u5175\u71f9\uff0c\u57ce\u7834\u5e90\u6bc1\uff0c\u6ee1\u76ee\u75ae\u75cd\uff0c\u6d41\u79bb\u5931\u6240\u7684\u9965\u6c11\u586b\u585e\u8def\u9014\uff0c\u5904\u5904\u53ef\u95fb\u53f7\u592b\u557c\u5a18\u7684\u60b2\u58f0\uff0c\u4ee4\u4eba\u89e6\u76ee\u6cea\u843d\uff0c\u60b2\u695a\u4e0d\u80dc\u3002\u8fd1\u51e0\u5e74\u6765\uff0c\u6b66\u6797\u4e2d\u5ffd\u7136\u51fa\u73b0\u4e00\u6279\u5f62\u8e2a\u8be1\u79d8\uff0c\u9ad8\u6df1\u83ab\u6d4b\u7684\u4eba\uff0c\u4ed6\u4eec\u4e13\u95e8\u88ad\u6740\u5404\u5927\u95e8\u6d3e\u7684\u6210\u540d\u9ad8\u624b\uff0c\u624b\u6bb5\u6bd2\u8fa3\uff0c\u51e1\u662f\u4e0e\u4ed6\u4eec\u671d\u8fc7\u76f8\u7684\uff0c\u7edd\u65e0\u751f\u8fd8\u4e4b\u7406\uff0c\u662f\u4ee5\u5404\u5927\u95e8\u6d3e\u635f\u6298\u4e86\u4e0d\u5c11\u7cbe\u9510\uff0c\u5374\u8fde\u5bf9\u624b\u662f\u4ec0\u4e48\u6837\u5b50\uff0c\u4ec0\u4e48\u6d3e\u522b\uff0c\u4ec0\u4e48\u76ee\u7684\u90fd\u4e00\u65e0\u6240\u77e5\u3002\u673a\u7f18\u5de7\u5408\uff0c\u5c11\u5e74\u6bb5\u5b50\u7fbd\u643a\u5e26\u4e5d\u9634\u771f\u7ecf\u518d\u73b0\u6c5f\u6e56\uff0c\u4fa0\u4e49\u4ed7\u5251\uff0c\u65d6\u65ce\u7ea2\u989c\uff0c\u4f55\u53bb\u4f55\u4ece\u5b8c\u5168\u7531\u4f60\u4e00\u624b\u638c\u63e1\uff01",
            "<\u6e38\u620f\u89c4\u5219>",
            "\u611f\u53d7\u5267\u60c5\uff0c\u70bc\u5316\u88c5\u5907\uff0c\u5bfb\u627e\u6b66\u6797\u5371\u673a\u7684\u5e55\u540e\u9ed1\u624b\uff0c\u6311\u6218\u6240\u6709\u4efb\u52a1\u4ece\u800c\u5b8c\u6210\u6574\u4e2a\u6e38\u620f",
            "<\u64cd\u4f5c\u8bf4\u660e>",
            "\u65b9\u5411\u952e\u4e0a\u62162\u952e\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8",
            "\u65b9\u5411\u952e\u4e0b\u62168\u952e\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8",
            "\u65b9\u5411\u952e\u5de6\u62164\u952e\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8",
            "\u65b9\u5411\u952e\u53f3\u62166\u952e\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8",
            "\u65b9\u5411\u952e\u4e2d\u62165\u952e\uff1a\u786e\u5b9a/\u5f00\u542f\u5b9d\u7bb1/\u91c7\u77ff/\u91c7\u836f/\u5bf9\u8bdd",
            "1\u952e\uff1a\u804c\u4e1a\u7cfb\u7edf", "3\u952e\uff1a\u70bc\u5316\u7cfb\u7edf",
            "7\u952e\uff1a\u4efb\u52a1\u7cfb\u7edf",
            "\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u4e2d\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355",
            "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u53d6\u6d88", "<\u6218\u6597\u5546\u5e97>",
            "\u6e38\u620f\u79cd\u53ef\u4ee5\u968f\u65f6\u8fdb\u5165\u201c\u5546\u5e97\u201d\u8d2d\u4e70\u4e0d\u6d88\u8017\u51fa\u624b\u6b21\u6570\u7684\u7279\u7ea7\u56de\u590d\u836f\u54c1\uff0c\u5373\u6218\u6597\u79cd\u4f7f\u7528\u4e86\u7279\u6280\u836f\u54c1\u540e\uff0c\u4ecd\u53ef\u4ee5\u8fdb\u884c\u201c\u653b\u51fb\u201d\u201c\u9632\u5fa1\u201d\u201c\u7edd\u6280\u201d\u201c\u5185\u529f\u201d\u7b49\u64cd\u4f5c\u3002",
            "<\u70bc\u5316\u7cfb\u7edf>",
            "\u6e38\u620f\u4e2d\u53ef\u4ee5\u4f7f\u7528\u5404\u79cd\u77ff\u77f3\u953b\u9020\u6b66\u5668\u9970\u54c1\uff0c\u5229\u7528\u5404\u79cd\u836f\u6750\u70bc\u5316\u4e39\u836f\uff0c\u4f7f\u7528\u5404\u79cd\u5e03\u6599\u548c\u91d1\u5c5e\u7f1d\u5236\u9632\u5177\u3002\u5177\u4f53\u53c2\u89c1\u6e38\u620f\u4e2d\u201c3\u201d\u952e\u4ecb\u7ecd\u3002",
            "<\u804c\u4e1a\u7cfb\u7edf>",
            "\u6e38\u620f\u4e2d\u53ef\u4ee5\u9009\u62e9\u4e09\u5927\u7cfb\u4e5d\u5927\u79f0\u53f7\u7684\u5404\u79cd\u804c\u4e1a\uff0c\u6bcf\u79cd\u804c\u4e1a\u90fd\u6709\u81ea\u5df1\u7279\u6b8a\u7684\u80fd\u529b\u3002\u5177\u4f53\u53c2\u89c1\u6e38\u620f\u4e2d\u201c1\u201d\u952e\u4ecb\u7ecd\u3002"};

    public MenuScreen(Controller manager) {
        this.manager = manager;
    }


    public final boolean loadStep() {
        // Each call does at most one stage's work and then advances stage by one. Stage 0 loads
        // images and shows the menu, 10 reads the about text, and 16 starts music and returns true
        // without advancing; every other stage only counts up, so the seventeenth call is the
        // first to return true.
        switch (this.stage) {
            case 0: {
                this.slideOffset = 120;
                this.loadImages();
                this.state = 6;
                break;
            }
            case 10: {
                this.aboutLines = new Vector();
                // The resource holds a count byte and then that many UTF strings, each wrapped to
                // 170 pixels. The byte is signed, so a stored value above 127 reads as negative
                // and the loop does not run. A read error is printed and loading goes on with
                // whatever lines were already added.
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/about.ab"));
                try {
                    byte count = stream.readByte();
                    for (int j = 0; j < count; ++j) {
                        MathUtil.wrapText(this.aboutLines, stream.readUTF(), 170, 0);
                    }
                    stream.close();
                    break;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            case 16: {
                // The track name is set whether or not sound is on; playback starts now only when
                // soundOn is true.
                GameState.soundPlayer.soundName = "5.mid";
                if (GameState.soundOn) {
                    GameState.soundPlayer.prepare(0, -1);
                    GameState.soundPlayer.play();
                }
                return true;
            }
        }
        ++this.stage;
        return false;
    }

    private final void loadImages() {
        // background images
        this.backgroundImages = new Image[10];
        // Only indexes 0 to 3 are filled; the other six stay null.
        this.backgroundImages[0] = MathUtil.loadImage("/mainmenu/bgUp.png");
        this.backgroundImages[1] = MathUtil.loadImage("/mainmenu/bgDown.png");
        this.backgroundImages[2] = MathUtil.loadImage("/mainmenu/textBg.png");
        this.backgroundImages[3] = MathUtil.loadImage("/mainmenu/text.png");

        // border images
        this.borderImages = new Image[18];
        // Four pieces are placed by paint at the corners of the panel frame.
        this.borderImages[0] = MathUtil.loadImage("/gamemenu/border0.png");
        this.borderImages[1] = MathUtil.loadImage("/gamemenu/border1.png");
        this.borderImages[2] = MathUtil.loadImage("/gamemenu/border2.png");
        this.borderImages[3] = MathUtil.loadImage("/gamemenu/border3.png");

    }

    /**
     * Anchors are MIDP Graphics flags: 20 is TOP|LEFT, 3 centers on both axes and 36 is
     * BOTTOM|LEFT, so the upper art hangs from the top edge and the lower art sits on the bottom
     * edge.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.drawImage(this.backgroundImages[0], 0, 0, 20);
        // The strip is drawn before slideOffset shrinks. After a cursor move it appears at -120,
        // then -60, then 0 over three paints.
        g.drawImage(this.backgroundImages[2], GameState.centerX - this.slideOffset, GameState.screenHeight - 18, 3);
        g.drawImage(this.backgroundImages[1], 0, GameState.screenHeight, 36);
        MathUtil.drawFrame(g, this.backgroundImages[3], this.selectedIndex, GameState.centerX - 46, GameState.screenHeight - 31, 91, 23);
        this.slideOffset -= 60;
        if (this.slideOffset < 0) {
            this.slideOffset = 0;
        }
        // Moves the origin so the 187x215 panel sits about centered; all panel coordinates below
        // are relative to it, and the opposite translate at the end of paint undoes the shift.
        g.translate(GameState.centerX - 94, GameState.centerY - 107);
        // State 6 draws nothing more here; every other state first paints the framed panel and
        // then its own content.
        if (this.state != 6) {
            g.setClip(0, 0, 187, 215);
            g.setColor(0);
            g.fillRect(4, 3, 176, 208);
            g.setColor(0);
            g.fillRect(5, 3, 178, 5);
            g.fillRect(5, 207, 178, 5);
            g.fillRect(5, 3, 5, 209);
            g.fillRect(177, 3, 5, 209);
            g.setColor(12433828);
            g.drawRect(6, 4, 173, 205);
            g.drawRect(7, 5, 171, 203);
            g.drawImage(this.borderImages[0], 3, 0, 20);
            g.drawImage(this.borderImages[1], 173, 0, 20);
            g.drawImage(this.borderImages[2], 0, 201, 20);
            g.drawImage(this.borderImages[3], 172, 204, 20);
            g.setFont(MathUtil.font);
            switch (this.state) {
                case 2: {
                    g.setColor(16777215);
                    g.drawString("游戏设置", 88, 10, 17);
                    g.drawString(new StringBuffer().append("声音:").append(GameState.soundOn ? "开" : "关").toString(), 88, 100, 17);
                    break;
                }
                case 3: {
                    g.setColor(16777215);
                    g.drawString("游戏帮助", 88, 10, 17);
                    for (int line = 0; line < 8 && (this.pageIndex - 1 << 3) + line < this.helpLines.size(); ++line) {
                        g.drawString((String)this.helpLines.elementAt((this.pageIndex - 1 << 3) + line), 15, 30 + line * 20, 20);
                    }
                    g.drawString(new StringBuffer().append(this.pageIndex).append("/").append(this.pageCount).toString(), 88, 190, 17);
                    break;
                }
                case 4: {
                    g.setColor(16777215);
                    g.drawString("是否退出游戏", 95, 70, 17);
                    // Anchors 36 and 40 pin the two choices to the bottom-left and bottom-right of
                    // the panel.
                    g.drawString("是", 10, 206, 36);
                    g.drawString("否", 174, 206, 40);
                    break;
                }
                case 5: {
                    // Slots are spaced 63 pixels apart. A slot whose first string is null keeps
                    // its box but shows no text.
                    for (int slot = 0; slot < 3; ++slot) {
                        if (GameState.saveSlots[slot][0] != null) {
                            g.setColor(16246106);
                            g.drawString(GameState.saveSlots[slot][0], 94, 16 + slot * 63, 17);
                            g.drawString(GameState.saveSlots[slot][1], 94, 35 + slot * 63, 17);
                            g.drawString(GameState.saveSlots[slot][2], 94, 54 + slot * 63, 17);
                        }
                        g.setColor(10047029);
                        g.drawRect(16, 16 + slot * 63 - 3, 156, 60);
                    }
                    // With subMode 0 the cursor slot gets three nested rectangles. Any other
                    // subMode draws the message panel over the list instead.
                    if (this.subMode == 0) {
                        g.setColor(7222802);
                        g.drawRect(14, 16 + this.recordIndex * 63 - 5, 160, 64);
                        g.setColor(16246106);
                        g.drawRect(15, 16 + this.recordIndex * 63 - 4, 158, 62);
                        g.setColor(10047029);
                        g.drawRect(16, 16 + this.recordIndex * 63 - 3, 156, 60);
                        break;
                    }
                    MathUtil.drawPanel(g, 9264158, 0, 16246106, 6, 85, 176, 30);
                    g.setColor(16777215);
                    g.drawString(this.message, 94, 90, 17);
                    break;
                }
                case 7: {
                    g.setColor(16777215);
                    g.drawString("游戏关于", 88, 10, 17);
                    g.setClip(0, 30, 176, 170);
                    for (int line = 0; line < this.aboutLines.size(); ++line) {
                        // Negative offsets draw as 0, so after the reset to -20 the text rests at
                        // the top for 20 frames before moving again. With 12 lines, 240 exceeds
                        // 170, and the offset climbs to 241 before the reset.
                        g.drawString((String)this.aboutLines.elementAt(line), 10, 30 + line * 20 - (this.scrollOffset < 0 ? 0 : this.scrollOffset), 0);
                    }
                    // Scrolling happens only when the text is taller than its 170-pixel clip. It
                    // advances one pixel per frame until the whole text has gone by, then wraps.
                    if (this.aboutLines.size() * 20 > 170) {
                        ++this.scrollOffset;
                        if (this.scrollOffset > this.aboutLines.size() * 20) {
                            this.scrollOffset = -20;
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
        }
        // Undoes the shift made before the panel was drawn.
        g.translate(-GameState.centerX + 94, -GameState.centerY + 107);
    }

    public final void update() {
    }

    /**
     * Dispatches on state. Most states map keys through KeyState.normalizeKeyCode, while the
     * save-slot panel compares raw key codes.
     */
    public final void onKeyPressed(int keyCode) {
        switch (this.state) {
            case 4: {
                switch (KeyState.normalizeKeyCode(keyCode)) {
                    // -6 exits through GameMIDlet and -7 returns to the menu; other keys are
                    // ignored.
                    case -6: {
                        GameMIDlet.instance.exitGame();
                        break;
                    }
                    case -7: {
                        this.state = 6;
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (KeyState.normalizeKeyCode(keyCode)) {
                    // -3 or -1 steps back and -4 or -2 steps forward, wrapping 0 to 5 and 5 to 0.
                    // Each move resets slideOffset so the caption slides in again.
                    case -3:
                    case -1: {
                        this.slideOffset = 120;
                        this.selectedIndex = --this.selectedIndex < 0 ? 5 : this.selectedIndex;
                        break;
                    }
                    case -4:
                    case -2: {
                        this.slideOffset = 120;
                        this.selectedIndex = ++this.selectedIndex > 5 ? 0 : this.selectedIndex;
                        break;
                    }
                    case -5: {
                        // Entry 0 starts a new game, 1 opens the save slots, 2 help, 3 settings, 4
                        // about and 5 the quit prompt.
                        switch (this.selectedIndex) {
                            case 5: {
                                this.state = 4;
                                break;
                            }
                            case 0: {
                                // An existing party is released one member at a time, so when the
                                // array exists all three entries must be non-null.
                                if (GameScreen.heroes != null) {
                                    GameScreen.heroes[0].release();
                                    GameScreen.heroes[0] = null;
                                    GameScreen.heroes[1].release();
                                    GameScreen.heroes[1] = null;
                                    GameScreen.heroes[2].release();
                                    GameScreen.heroes[2] = null;
                                    GameScreen.heroes = null;
                                }
                                // A fresh party is built and reset before the mission, items, city
                                // and world map are reinitialized. saveSlot is set to 0, while
                                // loading a slot uses 2 to 4, and scene 7 is entered through
                                // this.manager.
                                GameScreen.heroes = new Hero[3];
                                GameScreen.heroes[0] = new Hero("hero01", 0, 0);
                                GameScreen.heroes[1] = new Hero("hero02", 0, 1);
                                GameScreen.heroes[2] = new Hero("hero03", 0, 2);
                                GameScreen.heroes[0].reset();
                                GameScreen.heroes[1].reset();
                                GameScreen.heroes[2].reset();
                                GameScreen.loadMission();
                                GameMenu.itemCount = 0;
                                GameMenu.reset();
                                GameScreen.currentCity = 0;
                                GameScreen.loadWorldMap();
                                GameState.saveSlot = 0;
                                GameState.sceneId = 2;
                                GameState.entryPoint = 1;
                                this.manager.changeScene(7);
                                break;
                            }
                            case 2: {
                                // Clearing first stops a repeat visit from appending a second copy
                                // of the text.
                                this.helpLines.removeAllElements();
                                int i = 0;
                                while (i < helpText.length) {
                                    MathUtil.wrapText(this.helpLines, helpText[i], 160, 0);
                                    ++i;
                                }
                                this.pageIndex = 1;
                                // (size + 7) >> 3 rounds up to whole pages of eight, so 17 lines
                                // give 24 >> 3 = 3 pages.
                                this.pageCount = (this.helpLines.size() + 7) >> 3;
                                this.state = 3;
                                break;
                            }
                            case 1: {
                                this.subMode = 0;
                                this.state = 5;
                                break;
                            }
                            case 3: {
                                this.state = 2;
                                break;
                            }
                            case 4: {
                                this.state = 7;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (this.subMode) {
                    case 2: {
                        switch (keyCode) {
                            // -7 drops back to slot browsing; -6 or -5 confirms the load.
                            case -7: {
                                this.subMode = 0;
                                break;
                            }
                            case -6:
                            case -5: {
                                if (GameScreen.heroes != null) {
                                    GameScreen.heroes[0].release();
                                    GameScreen.heroes[0] = null;
                                    GameScreen.heroes[1].release();
                                    GameScreen.heroes[1] = null;
                                    GameScreen.heroes[2].release();
                                    GameScreen.heroes[2] = null;
                                    GameScreen.heroes = null;
                                }
                                GameScreen.heroes = new Hero[3];
                                GameScreen.heroes[0] = new Hero("hero01", 0, 0);
                                GameScreen.heroes[1] = new Hero("hero02", 0, 1);
                                GameScreen.heroes[2] = new Hero("hero03", 0, 2);
                                // Slots 0 to 2 map to saveSlot 2 to 4, distinct from the 0 that a
                                // new game sets.
                                GameState.saveSlot = this.recordIndex + 2;
                                // The party is rebuilt without reset(), and the scene change goes
                                // through GameMIDlet.controller rather than this.manager.
                                GameMIDlet.controller.changeScene(4);
                                break;
                            }
                        }
                        break;
                    }
                    case 0: {
                        switch (keyCode) {
                            // Leaving resets the cursor, so the panel reopens on the first slot.
                            case -7: {
                                this.recordIndex = 0;
                                this.state = 6;
                                break;
                            }
                            case -2: {
                                this.recordIndex = ++this.recordIndex > 2 ? 0 : this.recordIndex;
                                break;
                            }
                            case -1: {
                                this.recordIndex = --this.recordIndex < 0 ? 2 : this.recordIndex;
                                break;
                            }
                            case -5: {
                                // A slot whose first string equals this fixed marker cannot be
                                // loaded and the key is ignored; otherwise the confirm box opens.
                                if (GameState.saveSlots[this.recordIndex][0].equals("无记录")) break;
                                this.message = "是否读取记录";
                                this.subMode = 2;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                switch (KeyState.normalizeKeyCode(keyCode)) {
                    case -4: {
                        // -4 advances and -3 goes back, clamped to 1 and pageCount: on page 3 of
                        // 3, -4 leaves it at 3.
                        this.pageIndex = ++this.pageIndex > this.pageCount ? this.pageCount : this.pageIndex;
                        break;
                    }
                    case -3: {
                        this.pageIndex = --this.pageIndex < 1 ? 1 : this.pageIndex;
                        break;
                    }
                    case -7: {
                        this.state = 6;
                        // leaving the help also steps back one page
                        this.pageIndex = --this.pageIndex < 1 ? 1 : this.pageIndex;
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (KeyState.normalizeKeyCode(keyCode)) {
                    // scrollOffset is not reset, so reopening about resumes the scroll where it
                    // stopped.
                    case -7: {
                        this.state = 6;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (KeyState.normalizeKeyCode(keyCode)) {
                    case -5: {
                        // Toggles the flag, then starts or stops playback at once with the same
                        // calls loadStep uses.
                        GameState.soundOn = !GameState.soundOn;
                        if (GameState.soundOn) {
                            GameState.soundPlayer.prepare(0, -1);
                            GameState.soundPlayer.play();
                            break;
                        }
                        GameState.soundPlayer.stop();
                        break;
                    }
                    case -7: {
                        this.state = 6;
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void onKeyReleased(int keyCode) {
    }

    public final void unload() {
        // Drops the background image references and stops the music.
        for (int j = 0; j < this.backgroundImages.length; ++j) {
            this.backgroundImages[j] = null;
        }
        this.backgroundImages = null;
        GameState.soundPlayer.stop();
    }
}
