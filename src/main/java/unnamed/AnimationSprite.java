/*
 * Adds flags, a pending damage value and nine short stats to an animation player, which loads its
 * data on construction.
 */
package unnamed;

public final class AnimationSprite extends AnimationPlayer
{
	public boolean		vanished	= false;
	public boolean		hasActed	= false;
	public int			pendingDamage	= 0;
	public boolean		dodged		= false;

	public short[]		stats		= new short[9];

	public AnimationSprite(String animName, int loadMode)
	{
		super(animName, loadMode);
	}
}
