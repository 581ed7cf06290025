package com.zalberio.dp.util.grid;

import java.awt.Color;
import java.io.Serializable;

/** Class specifying a change in color. 
 */
public class Inflection implements Serializable
{
	private double  m_value; // value at which to change color
	private int 	m_red; // red value for color(0-255)
    private int 	m_green; // green value for color(0-255)
    /**
     * Kept alongside m_color; both setAll methods keep them in step.
     */
    private int 	m_blue; // blue value for color(0-255)
	private Color 	m_color;  // Color change to be applied
	private String  m_name; // label for inflection

    /** Constructor specifying value, color and name.
     *
     * @param value sample value which corresponds to the transition to this inflection
     * @param color the color for the the interval the inflection represents
     * @param name  the name of the inflection.  Used in the legend of a chart
     */

	public Inflection(double value, Color color, String name)
	{		
		this.setAll(value, color, name);
	}

    /** Constructor specifying value, color and name.
     *
     * @param value sample value which corresponds to the transition to this inflection
     * @param red the red intesity for the the interval the inflection represents
     * @param green the green intesity for the the interval the inflection represents
     * @param blue the blue intesity for the the interval the inflection represents
     * @param name  the name of the inflection.  Used in the legend of a chart
     */
	public Inflection(double value, int red, int green, int blue, String name)
	{		
		this.setAll(value, red, green, blue, name);
	}
	
	
	/** Get the sample value that corresponds to the transition to this inflection.
     * @return the sample value
     */
	
	public double getValue()
	{
		return m_value;
	}



    /** Set the sample value that corresponds to the transition to this inflection.
     *@param value the sample value 
     *
     */
	
	public void setValue(double value)
	{
		 m_value = value;
	}

	/** Get the color of the interval the inflection represents.
     *@return the color 
     *
     */	
	
	public Color getColor()
	{
		return m_color;
	}

	/** Set the color of the interval the inflection represents.
     *@param color the color 
     *
     */
	
	public void setColor(Color color)
	{
		 m_color = color;
		 m_red    = m_color.getRed();
		 m_green  = m_color.getGreen();
		 m_blue   = m_color.getBlue();
	}


    /** Get the name of this inflection.
     * @return name the name of this inflection.
     */ 

	public String getName()
	{
		return m_name;
	}

	/** Set the name of this inflection.
     * @param name the name of this inflection.
     */
	public void setName(String name)
	{
		m_name = name;
	}

	/** Set the inflection value, color and name with one call.
     *@param value the sample value 
     *@param color the color 
     *@param name the name 
     *
     */
	
	public void setAll(double value, Color color, String name)
	{
		m_value = value;
		m_color = color;
		// The color must not be null, because its components are read here.
		m_red    = m_color.getRed();
	    m_green  = m_color.getGreen();
		m_blue   = m_color.getBlue();
		m_name  = name;
	}

	/** Set the inflection value, color and name with one call.
     *@param value the sample value 
     *@param red the red color intensity
     *@param green the green color intensity
     *@param blue the blue color intensity 
     *@param name the name 
     *
     */	
	
	public void setAll(double value, int red, int green, int blue, String name)
	{
		m_value  = value;
		// The Color constructor throws IllegalArgumentException for components outside 0 to 255.
		m_color  = new Color(red, green, blue);
		m_red    = red;
		m_green  = green;
		m_blue   = blue;
		m_name  = name;
	}	

    /** Get the red color intensity of this inflection.
     * @return the red color intensity
     */
	public int getRed()
	{
		return m_red;
	}
	
	/** Get the green color intensity of this inflection.
     * @return the green color intensity
     */
	public int getGreen()
	{
		return m_green;
	}

    /** Get the blue color intensity of this inflection.
     * @return the blue color intensity
     */
	
	public int getBlue()
	{
		return m_blue;
	}	

	

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[Inflection: m_name=" + m_name);
		sb.append(", value=" + m_value);
		// Shows the alpha byte as well, so an opaque color prints as eight hex digits.
		sb.append(", m_color = " + Integer.toHexString(m_color.getRGB()));
		sb.append("]");
		return sb.toString();
	}

}
