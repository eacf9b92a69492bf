package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas running the game loop: it loads the current scene by calling loadStep once a
 * tick until it returns true, then calls update (the per-tick step) and repaints. changeScene
 * switches at the start of the next tick.
 */
public final class Controller extends Canvas implements Runnable
{
	//Milliseconds a tick
	private static final int	TICK		= 80;

	private Scene				scene		= null;
	//True once the scene's loadStep has returned true
	private boolean				loaded		= false;
	//Scene to switch to at the next tick, -1 for none
	private int					nextScene	= -1;
	public boolean				running		= true;

	public Controller()
	{
		setFullScreenMode(true);
		GameState.screenWidth = getWidth();
		GameState.screenHeight = getHeight();
		GameState.centerX = GameState.screenWidth >> 1;
		GameState.centerY = GameState.screenHeight >> 1;
		FileUtil.loadHeaders();
		//The splash loads in one loadStep, which never returns true; it runs from then on
		scene = new SplashScreen(this);
		scene.loadStep();
		loaded = true;
		new Thread(this).start();
	}

	public final Scene getScene()
	{
		return scene;
	}

	/**
	 * 3 the title menu, 4 the game, 7 the story intro.
	 */
	public final void changeScene(int id)
	{
		nextScene = id;
	}

	/**
	 * One tick: a pending scene switch, then a loading step or the scene's own step.
	 */
	public final synchronized void tick()
	{
		if (nextScene != -1)
		{
			int id = nextScene;
			nextScene = -1;
			scene.unload();
			loaded = false;
			switch (id)
			{
				case 3:
					scene = new MenuScreen(this);
					break;
				case 4:
					scene = new GameScreen(this);
					break;
				case 7:
					scene = new IntroScene(this);
					break;
			}
		}
		if (!loaded)
		{
			loaded = scene.loadStep();
		}
		else
		{
			scene.update();
		}
	}

	public final void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			try
			{
				tick();
				repaint();
				serviceRepaints();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			long left = TICK - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(left > 10 ? left : 10);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	protected final void paint(Graphics g)
	{
		if (loaded)
		{
			scene.paint(g);
		}
	}

	protected final synchronized void keyPressed(int keyCode)
	{
		KeyState.pressKey(keyCode);
		if (loaded)
		{
			scene.onKeyPressed(keyCode);
		}
	}

	protected final synchronized void keyReleased(int keyCode)
	{
		KeyState.releaseKey(keyCode);
		if (loaded)
		{
			scene.onKeyReleased(keyCode);
		}
	}
}
