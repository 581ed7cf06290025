package com.zalberio.beans.tools;

import com.zalberio.unit.LinearUnit;

import java.beans.PropertyEditorSupport;
import java.util.ResourceBundle;

/**
 * Property editor for a Linear Unit.
 */
public class LinearUnitEditor extends PropertyEditorSupport 
{
//  Constants  
    private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.tools.MapToolsStrings");
    
//  data  
    /** The Unit being edited. */
    protected LinearUnit unit = LinearUnit.mile;
    
    /** An index into the displayNames, unitNames and unitCodes arrays for the current value. */
    int index = 0;
    
//  local definitions.  
    protected static String[] displayNames = { 
                                               strings.getString("mile"), 
                                               strings.getString("kilometer"),  
                                               strings.getString("inch"),  
                                               strings.getString("foot"),  
                                               strings.getString("yard"),  
                                               strings.getString("millimeter"),  
                                               strings.getString("centimeter"),  
                                               strings.getString("meter"), 
                                               strings.getString("US_Survey_foot"), 
                                               strings.getString("nautical_mile"), 
                                               strings.getString("twip"), 
                                               strings.getString("point"), 
                                               strings.getString("pica"),
                                               strings.getString("link"), 
                                               strings.getString("chain"), 
                                               strings.getString("rod")
                                             }; 
    
    /**
     * unitNames must stay parallel to displayNames and unitCodes; one shared index reads all
     * three.
     */
    protected static String[] unitNames = { 
                                               "mile", //$NON-NLS$ 
                                               "kilometer", //$NON-NLS$ 
                                               "inch", //$NON-NLS$ 
                                               "foot", //$NON-NLS$ 
                                               "yard", //$NON-NLS$ 
                                               "millimeter", //$NON-NLS$ 
                                               "centimeter", //$NON-NLS$ 
                                               "meter", //$NON-NLS$
                                                "surveyFoot", //$NON-NLS$
                                                "nauticalMile", //$NON-NLS$
                                                "twip", //$NON-NLS$ 
                                                "point", //$NON-NLS$ 
                                                "pica", //$NON-NLS$
                                                "link", //$NON-NLS$
                                                "chain", //$NON-NLS$
                                                "rod", //$NON-NLS$
                                            }; 
    
    /**
     * Codes jump from 12 to 30; the position in the array, not the code value, is the index.
     */
    protected static int[] unitCodes = {
                                            0, 
                                            1, 
                                            2, 
                                            3, 
                                            4, 
                                            5, 
                                            6,  
                                            7, 
                                            8,
                                            9,
                                            10,
                                            11,
                                            12,
                                            30,
                                            31,
                                            32
                                 }; 
    
//  property editor methods  
    /** Sets the value being edited. */
    public void setValue (Object obj) 
    {
        // index becomes the position of the unit's code in unitCodes, or -1 if none matches.
        unit = new LinearUnit(((LinearUnit)obj).getIndex());
        index = -1;
        for(int i = 0; i < unitCodes.length; i++)
            if(unitCodes[i] == ((LinearUnit)obj).getIndex())
                index = i;
    } // setValue(Object)
    
    /** Gets the value being edited. */
    public Object getValue () 
    {
        return unit;
    } // getValue()
    
    /** Returns the list of valid tags for this editor.
     *@return the list of valid tags for this editor.
     */
    public  String [] getTags() 
    {
        return displayNames;
    } // getTags()
    
    /** Gets the textual representation of the value being edited.
     *@return the textual representation of the valie being edited.
     */
    public String getAsText() 
    {
        // -1 marks a value that matches no tag and shows as "custom".
        if(index != -1)
            return displayNames[index];
        else
            return strings.getString("custom"); 
    } // getAsText()
    
    /* Sets the value being edited with the supplied textual representation.
     *@parameter s The textual representation of the value to be set.
     */
    public void setAsText(String s) 
    {
       // Text that matches no tag gives -1, and unitCodes[-1] then throws
       // ArrayIndexOutOfBoundsException.
       index = indexOfTag(s);
       unit = new LinearUnit(unitCodes[index]);
       firePropertyChange(); 
    } // setAsText(String)

    /* Returns a string for initializing this linear unit.
     *@return a string for initializing this linear unit.
     */
    public String getJavaInitializationString() 
    {
        // For example, index 8 gives "com.zalberio.unit.LinearUnit.surveyFoot".
        String whichName = unitNames[index];
        return new StringBuffer().append("com.zalberio.unit.LinearUnit").append(".").append(whichName).toString(); 
    } // getJavaInitializationString()

//  helper methods  
    /** Gets the index of a given display name.
     */
    private int indexOfTag(String tagName)
    {
        // Matching is against localized display names, so the text must use the current locale's
        // strings.
        int len = displayNames.length;
        for(int i = 0; i < len; i++)
            if(tagName.equals(displayNames[i]))
                return i;
        return -1;
    } // indexOfTag(String)
	
} // class
