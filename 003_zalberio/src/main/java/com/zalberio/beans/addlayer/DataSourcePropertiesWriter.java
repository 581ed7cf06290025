/*
 * Writes a data source properties table in a fixed layout and fixed order rather than in hash
 * order. store writes the header comment and time, then Save_Passwords, then DataSource1,
 * DataSource2 and so on with their helper, applet, count and per-page keys. Then come the named
 * connections and the first-page and last-page groups. The numbered scan stops at the first
 * missing DataSourceN or NamedConnectionN, so entries after a gap are not written. Every entry
 * passes through writeProperty, which escapes keys and values. Write errors are printed and never
 * thrown, and the stream is flushed but left open.
 */
package com.zalberio.beans.addlayer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

/**
 *
 * This Class allows you to write out a properties file in the format of 
 * the proper datasource.properties file.  The proper order and formatting
 * will be maintained. 
 *
 */

public class DataSourcePropertiesWriter extends Properties
{

//*****************************************************************************
//  Variable Declarations
//*****************************************************************************

    private static final String defaultSuffix = "_default_";
    /**
     * writeKeysWithSuffix appends one of these two markers to a base key and writes every key that
     * starts with the result.
     */
    private static final String mruSuffix = "_mru_";
    private static final String dataSourcePageKey = "DataSourcePage";
    private static final String dataAccessPageKey = "DataAccessPage";

    /**
     * Printable characters that saveConvert escapes with a backslash; space, tab, CR, LF and form
     * feed are handled by their own cases first, so only = : # ! reach this check.
     */
    private static final String specialChars = "=: \t\r\n\f#!";
    private static final char[] hexDigits = {
        '0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

//*****************************************************************************
//  Constructors
//*****************************************************************************

    /** Creates new DataSourcePropertiesWriter */

    public DataSourcePropertiesWriter()
    {
        super();
    }

    public DataSourcePropertiesWriter(Properties defaults)
    {
        super(defaults); 
    }
    
    
 
//*****************************************************************************
//  Public Methods
//*****************************************************************************

    /**
    * Writes out the datasource file to the outputStream specified passing
    * in the comment as the headings
    *
    * @param outputStream The stream to write the information out to
    * @param comments The comments to add to the head of the file
    *
    */
    
    
    public void store(OutputStream outputStream, String comments)
    {
        // Buffered Writer to write to the output stream
        BufferedWriter buffWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
        // Holds the escaped result of the last writeProperty call; only the null checks and the
        // page count read it.
        String propertyValue;
        int i = 1;

        // Set up comment or the top of the file describing the settings in
        // in the file
        
        String commentString = "# " + comments;
        
        // The caller's comment is written as is after "# "; a null comment produces "# null".
        writeLine(buffWriter, commentString);

        // The current local time, in Date.toString form.
        commentString = "# " + Calendar.getInstance().getTime().toString();
        writeLine(buffWriter, commentString);
        writeLine(buffWriter, null);
        
        // Print each save passwords preference
        propertyValue = writeProperty(buffWriter, "Save_Passwords");

        // Visits DataSource1, DataSource2, ... in turn; the only exit is the return once a number
        // has no value.
        do
        { 
            String propertyKey;

            writeLine(buffWriter, null);
            
            propertyKey = "DataSource" + i;

            // The first missing DataSourceN ends the data source blocks, and the remaining
            // sections are written here.
            if ( (propertyValue = writeProperty(buffWriter, propertyKey) ) == null)
            {
                writeLine(buffWriter, null);
                writeLine(buffWriter, "# Named Connections");
                writeLine(buffWriter, "# Add any named connections that appear in miconnections.properties.");
                writeLine(buffWriter, "# Each named connection entry should include the name of the connection as well");
                writeLine(buffWriter, "# as the data source which is appropriate for that connection.");
                writeLine(buffWriter, "# Sample named connection:");
                writeLine(buffWriter, "#\tNamedConnection1=Snoopy");
                writeLine(buffWriter, "#\tNamedConnection1_DataSource=DataSource2");
                writeLine(buffWriter, "# In this sample, DataSource2 represents the data source which is appropriate");
                writeLine(buffWriter, "# for the Snoopy connection.");
                
                int j = 1;
                
                // NamedConnection keys are read from 1 up to the first missing one; each partner
                // "_DataSource" key is written only if it exists.
                do
                {
                    String connectionKey = "NamedConnection" + j;

                    if ( (propertyValue = writeProperty(buffWriter, connectionKey)) == null)
                    {
                        break;
                    }

                    propertyValue = writeProperty(buffWriter, connectionKey + "_DataSource");
                    j++;
                
                } while (true);

                writeLine(buffWriter, null);
                writeLine(buffWriter, null);
                writeLine(buffWriter, "# Settings for the FIRST page in the wizard");
                
                // Default keys are written before most-recently-used keys, for the first page and
                // again for the last page.
                writeKeysWithSuffix(buffWriter, dataSourcePageKey, true);
                writeKeysWithSuffix(buffWriter, dataSourcePageKey, false);
                
                writeLine(buffWriter, null);
                writeLine(buffWriter,"# Settings for the LAST page in the wizard");
                
                writeKeysWithSuffix(buffWriter, dataAccessPageKey, true);
                writeKeysWithSuffix(buffWriter, dataAccessPageKey, false);
                
                // Flushing pushes the buffered text to the caller's stream; it is not closed, so
                // the caller still owns it.
                try
                {
                    buffWriter.flush();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }

                return;
            }

            propertyValue = writeProperty(buffWriter, propertyKey + "_DPHelper_Page");
            
            propertyValue = writeProperty(buffWriter, propertyKey + "_DPHelper_Class");
            
            propertyValue = writeProperty(buffWriter, propertyKey + "_Allowed_In_Applet");
            
            propertyValue = writeProperty(buffWriter, propertyKey + "_Page_Count");

            // The count is parsed from the escaped text that writeProperty returned, which equals
            // the stored text for plain digits; non-numeric text throws NumberFormatException out
            // of store after part of the file is written.
            if ( propertyValue != null)
            {
                // Get the number of pages that will be written out
    
                int pageCount = Integer.parseInt(propertyValue);
    
                for (int j = 1; j <= pageCount; j++)
                {
                    // For example, "DataSource2" and j=1 give "DataSource2_Page1", and its group
                    // prefixes become "DataSource2_Page1_default_" and "DataSource2_Page1_mru_".
                    String dataSourceKey = propertyKey + "_Page" + j;
                    
                    propertyValue = writeProperty(buffWriter, dataSourceKey);
                    
                    propertyValue = writeProperty(buffWriter, dataSourceKey + "_Description");
                    
                    writeKeysWithSuffix(buffWriter, dataSourceKey, true);
                    writeKeysWithSuffix(buffWriter, dataSourceKey, false);
                }
            }
                
            i++;

        } while (true);
    }
    
//*****************************************************************************
//  Private Methods
//*****************************************************************************
    
    /** 
     * Writes a line to the buffered writer
     *
     * @param buffWriter The object used to print out the information
     * @param string Text we want to print out, or null for an empty line
     */
    
    private void writeLine(BufferedWriter buffWriter, String string)
    {
        try
        {
            // A null string writes only the line separator, which gives a blank line.
            if (string != null)
            { 
                buffWriter.write(string);
            }
            
            buffWriter.newLine();
        }
        catch (IOException ioe)
        {
            // The error is only printed, so later lines are still attempted.
            ioe.printStackTrace();
        }
    }
    
// **************************************************************************
    
    // Write out the property given a buffered writer object and return
    // the escaped value, or null if the property is not set
    private String writeProperty(BufferedWriter buffWriter, String key)
    {
        // getProperty also looks in the defaults table given to the constructor; the method
        // returns the escaped value, or null when the key is absent in both.
        String value = getProperty(key);
        
        if ( value != null )
        {
            // Backslashes are doubled once, by saveConvert.
            String newValue = value;
            
            // Every space in a key is escaped; in a value only a leading space is escaped.
            key = saveConvert(key, true);
            
            value = saveConvert(newValue, false);
            
            writeLine(buffWriter, key + "=" + value );
            
        }
        
        return value;
    } 
 
 //*****************************************************************************
 
    // Escapes the string for use in a properties file
    
    private String saveConvert(String theString, boolean escapeSpace) 
    {
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len*2);

        for(int x=0; x<len; x++) 
        {
            char aChar = theString.charAt(x);

            switch(aChar) 
            {
                case ' ':
                    // A leading value space must be escaped, because Properties.load skips
                    // whitespace before a value and would otherwise drop it.
                    if (x == 0 || escapeSpace) 
                        outBuffer.append('\\');

                    outBuffer.append(' ');
                    break;
                case '\\':outBuffer.append('\\'); outBuffer.append('\\');
                    break;
                case '\t':outBuffer.append('\\'); outBuffer.append('t');
                    break;
                case '\n':outBuffer.append('\\'); outBuffer.append('n');
                    break;
                case '\r':outBuffer.append('\\'); outBuffer.append('r');
                    break;
                case '\f':outBuffer.append('\\'); outBuffer.append('f');
                    break;
                default:
                    if ((aChar < 0x0020) || (aChar > 0x007e))
                    {
                        outBuffer.append('\\');
                        outBuffer.append('u');
                        outBuffer.append(toHex((aChar >> 12) & 0xF));
                        outBuffer.append(toHex((aChar >>  8) & 0xF));
                        outBuffer.append(toHex((aChar >>  4) & 0xF));
                        outBuffer.append(toHex( aChar        & 0xF));
                     }
                     else 
                     {
                         if (specialChars.indexOf(aChar) != -1)
                             outBuffer.append('\\');

                         outBuffer.append(aChar); 
                     }
            }
        }

        return outBuffer.toString();
    }
    
//*****************************************************************************
    
    private static char toHex(int nibble) 
    {
        // The mask keeps the index within 0 to 15.
        return hexDigits[(nibble & 0xF)];
    }
    
//*****************************************************************************
    
    private void writeKeysWithSuffix(BufferedWriter buffWriter, 
                                     String dataSourceKey,
                                     boolean writeDefault)
                                     
    {
        // propertyNames includes keys from the defaults table, and its order is not fixed, so keys
        // inside one group can come out in any order.
        Enumeration propertyNames = propertyNames();
        
        // For example, "DataSourcePage" with writeDefault true becomes "DataSourcePage_default_".
        dataSourceKey = dataSourceKey + ( ( writeDefault ) ? defaultSuffix : mruSuffix);
        
        while (propertyNames.hasMoreElements())
        {
           String thisKey = (String)propertyNames.nextElement();
           
           if (thisKey.startsWith(dataSourceKey)) 
           {
                writeProperty(buffWriter, thisKey);
           }
        }
    }
}
