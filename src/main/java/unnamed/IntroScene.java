package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro scene: loads its pictures over several loadStep ticks, plays the music, scrolls the title
 * text, then moves to scene 4.
 */
public final class IntroScene extends Scene
{
	//Intro pictures
	private Image[] introImages = null;
	//Scrolling text position
	private int textX = 0;

	public IntroScene(Controller manager)
	{
		this.manager = manager;
	}

	public final boolean loadStep()
	{
		// Each loadStep advances stage by one. The scene reports itself loaded when stage 16 is
		// reached.
		switch (this.stage)
		{
			//4: Load intro pictures
			case 4:
				this.introImages = new Image[2];
				this.introImages[0] = MathUtil.loadImage("/intro/introBack.png");
				this.introImages[1] = MathUtil.loadImage("/intro/introText.png");
				break;
			case 8:
				GameState.soundPlayer.soundName = "4.mid";
				if (GameState.soundOn)
				{
					GameState.soundPlayer.prepare(0, -1);
					GameState.soundPlayer.play();
				}
				break;
			//16: Loading is over
			case 16:
				return true;

		}
		this.stage++;
		return false;
	}

	public final void onKeyPressed(int key)
	{
		switch (key)
		{
			// Key code -6 skips the intro.
			case -6:
				this.manager.changeScene(4);
				break;
		}
	}

	public final void onKeyReleased(int key)
	{
	}

	/**
	 * Scroll progress advances per paint, not per update, so the speed follows the frame rate.
	 */
	public final void paint(Graphics g)
	{
		//Paint background
		g.drawImage(this.introImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		//Paint scrolling text
		g.drawImage(this.introImages[1], this.textX, 30, Graphics.TOP | Graphics.RIGHT);
		//Paint enter game option
		g.setColor(16777215);
		g.drawString("进入游戏", 2, GameState.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		//Update scrolling text position
		this.textX += 3;
		//When scrolling text finishes its animation, hop to main menu
		if (this.textX > GameState.screenWidth + this.introImages[1].getWidth())
		{
			this.manager.changeScene(4);
		}
	}

	public final void update()
	{
	}

	public final void unload()
	{
		//Unload game intro pictures
		for (int index = 0; index < this.introImages.length; index++)
		{
			this.introImages[index] = null;
		}
		this.introImages = null;
		//Stop background music
		GameState.soundPlayer.stop();
	}
}
