/*
 * Stand-in for javax.media.jai.InterpolationNearest of Java Advanced Imaging (JAI), which no
 * package registry serves: selects nearest-neighbour resampling for the "Scale" operation.
 */
package javax.media.jai;

/**
 * Unlike JAI's, this stub does not extend Interpolation.
 */
public class InterpolationNearest
{
	public InterpolationNearest()
	{
	}
}
