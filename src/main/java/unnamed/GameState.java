package unnamed;

/**
 * Static state shared by the scenes: screen metrics, sound, save slots and the scene to enter.
 */
public final class GameState
{
	//Screen size and centre, set by the Controller before any scene runs
	public static int			screenWidth		= 0;
	public static int			screenHeight	= 0;
	public static int			centerX			= 0;
	public static int			centerY			= 0;

	//Music on or off, and the one player that plays it
	public static boolean		soundOn			= false;
	public static SoundPlayer	soundPlayer		= new SoundPlayer();

	//Title, date and time of the three save slots
	public static String[][]	saveSlots		= {
			{"无记录", "", ""}, {"无记录", "", ""}, {"无记录", "", ""}
	};
	//0 for a new game, else the record to restore
	public static int			saveSlot		= 0;

	//Scene to load, the scene left for the world map, and the entry point in the scene
	public static int			sceneId			= 0;
	public static int			prevSceneId		= 0;
	public static int			entryPoint		= 0;
}
