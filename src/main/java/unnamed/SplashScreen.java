/*
 * Shows three logo images one after another on a timer, then a two-choice prompt. The soft-key
 * answer sets GameState.soundOn and switches the controller to scene 3. loadStep loads the
 * images and starts the timer at 1, update advances it each call, and paint picks the logo from the
 * timer's range. After the last logo paint sets the timer to -1, which freezes it and turns on key
 * handling; unload releases the images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Scene {

    private int timer = 0;
    private Image[] logoImages = null;

    public SplashScreen(Controller manager) {
        this.manager = manager;
    }

    /**
     * Always returns false; paint needs logoImages filled whenever the timer is positive, and this
     * call is what fills it.
     */
    public final boolean loadStep() {
        timer = 1;
        logoImages = new Image[3];
        logoImages[0] = MathUtil.loadImage("/logo/mlogo.png");
        logoImages[1] = MathUtil.loadImage("/logo/splogo.png");
        logoImages[2] = MathUtil.loadImage("/logo/logo.png");
        return false;
    }

    public final void paint(Graphics g) {
        // With the timer counting up from 1, values 1–9 show the first logo on white, 10–29 the
        // second on white and 30–49 the third on black. At 50 nothing is drawn that frame and the
        // timer becomes -1.
        if (timer > 0) {
            if (timer < 10) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                // Anchor 3 is HCENTER|VCENTER, so each logo is centred on the screen centre.
                g.drawImage(logoImages[0], GameState.centerX, GameState.centerY, 3);
            } else if (timer < 30) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.drawImage(logoImages[1], GameState.centerX, GameState.centerY, 3);
            } else if (timer < 50) {
                g.setColor(0x000000);
                g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.drawImage(logoImages[2], GameState.centerX, GameState.centerY, 3);
            } else {
                timer = -1;
            }
        } else {
            // Reached when the timer is -1 after the logos, and also while it is still 0 because
            // loadStep has not run yet. Anchor 17 puts the text's top centre at the screen centre;
            // 36 and 40 pin the two labels to the bottom-left and bottom-right corners.
            g.setColor(0x000000);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(0xffffff);
            g.setFont(MathUtil.font);
            g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", GameState.centerX, GameState.centerY, 17);
            g.drawString("\u662f", 0, GameState.screenHeight, 36);
            g.drawString("\u5426", GameState.screenWidth, GameState.screenHeight, 40);
        }
    }

    public final void update() {
        // -1 is the end state, so the count stops once the logos have finished.
        if (timer != -1) {
            timer++;
        }
    }

    public final void onKeyPressed(int keyCode) {
        // Keys do nothing until the prompt is showing; any key other than the two soft keys
        // returns without changing scene.
        if (timer == -1) {
            switch (KeyState.normalizeKeyCode(keyCode)) {
                case -7: // right soft key
                    GameState.soundOn = false;
                    break;
                case -6: // left soft key
                    GameState.soundOn = true;
                    break;
                default:
                    return;
            }
            manager.changeScene(3);
        }
    }

    public final void onKeyReleased(int keyCode) {}

    /**
     * Assumes loadStep has already run; the images are dropped and a collection is requested so the
     * next scene has the memory.
     */
    public final void unload() {
        logoImages[0] = null;
        logoImages[1] = null;
        logoImages[2] = null;
        logoImages = null;
        System.gc();
    }
}
