/*
 * Holds one animation's image, region rectangles, frame parts and sequences; clear() drops those
 * four but keeps name and refCount.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AnimationData
{
	public int				refCount	= 0;
	public String			name		= "";

	public Image			image		= null;
	public short[][]		regions		= null;
	public short[][][]		frames		= null;
	public short[][]		sequences	= null;

	public AnimationData()
	{
	}

	public final void clear()
	{
		regions = null;
		frames = null;
		sequences = null;
		image = null;
	}
}
