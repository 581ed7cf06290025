package com.zalberio.util;

/**
 * The image type of a map image response: either a plain MIME type such as "image/png",
 * or a multipart one that sends a new image every interval milliseconds while the map renders:
 * <code>multipart/x-mixed-replace;boundary=imagesection;interval=1000;type=image/png</code>.
 */
public class ImageTypeSpec
{
	private static final String MULTIPART = "multipart/x-mixed-replace";
	private static final String BOUNDARY = "boundary=imagesection";
	private static final String INTERVAL = "interval=";
	private static final String TYPE = "type=";
	private static final int DEFAULT_INTERVAL = 1000;

	private final String m_imageType;
	private int m_interval;

	private ImageTypeSpec(String imageType, int interval)
	{
		m_imageType = imageType;
		m_interval = interval;
	}

	/**
	 * @return true if the string is a multipart image type with its image type given.
	 */
	public static boolean isValid(String spec)
	{
		// Case and surrounding spaces of the prefix are ignored; without a type= parameter the
		// string counts as a plain type.
		return spec != null && spec.trim().toLowerCase().startsWith(MULTIPART) && param(spec, TYPE) != null;
	}

	/**
	 * @param spec a multipart image type, or a plain MIME type (then the interval is 1000 ms)
	 */
	public static ImageTypeSpec valueOf(String spec)
	{
		if (!isValid(spec))
			return new ImageTypeSpec(spec, DEFAULT_INTERVAL);
		int interval = DEFAULT_INTERVAL;
		String i = param(spec, INTERVAL);
		if (i != null)
		{
			try
			{
				// A non-numeric interval leaves 1000. For example,
				// "...;interval=500;type=image/gif" gives image/gif and 500.
				interval = Integer.parseInt(i);
			}
			catch (NumberFormatException e)
			{
			}
		}
		return new ImageTypeSpec(param(spec, TYPE), interval);
	}

	/**
	 * @param spec a multipart image type or a plain MIME type
	 * @param interval the interval to use
	 */
	public static ImageTypeSpec valueOf(String spec, int interval)
	{
		ImageTypeSpec s = valueOf(spec);
		// This replaces any interval parsed from the spec.
		s.m_interval = interval;
		return s;
	}

	private static String param(String spec, String name)
	{
		String[] parts = spec.split(";");
		// Part 0 is the multipart type itself. Names match by lowercase prefix, and the value
		// keeps its case.
		for (int i = 1; i < parts.length; i++)
		{
			String p = parts[i].trim();
			if (p.toLowerCase().startsWith(name))
				return p.substring(name.length()).trim();
		}
		return null;
	}

	/**
	 * @return the plain MIME type of the images.
	 */
	public String getImageType()
	{
		return m_imageType;
	}

	/**
	 * @return the milliseconds between images.
	 */
	public int getInterval()
	{
		return m_interval;
	}

	public void setInterval(int interval)
	{
		m_interval = interval;
	}

	/**
	 * @return the multipart image type string.
	 */
	public String getValue()
	{
		// This is always the multipart form, even for a spec made from a plain MIME type.
		return MULTIPART + ";" + BOUNDARY + ";" + INTERVAL + m_interval + ";" + TYPE + m_imageType;
	}

	public String toString()
	{
		return getValue();
	}
}
