package unnamed;

/**
 * Adds per-sprite state on top of a shared animation; loading happens in the superclass
 * constructor.
 */
public final class AnimationSprite extends AnimationPlayer
{
	public boolean		mirrored	= false;
	public boolean		hasActed	= false;
	public int			phase		= 0;
	public boolean		dodged		= false;

	public short[]		counters	= new short[9];

	public AnimationSprite(String animName, int loadMode)
	{
		super(animName, loadMode);
	}
}
