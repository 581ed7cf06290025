/*
 * Supplies DTD text to a SAX parser. When validating, it looks the DTD up by its bare file name
 * and keeps the characters in a static cache shared by every instance, so each DTD is read from
 * storage at most once per successful load. When not validating, it returns a small built-in DTD,
 * so nothing needs to be loaded. resolveName can also be called on its own, and it is where
 * loading and caching happen.
 */
package com.zalberio.xmlprot.composer;

import com.zalberio.util.FileUtilities;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This EntityResolver caches its DTDs and returns an empty DTD when validation
 * is not turned on.
 * @see org.xml.sax.EntityResolver
 */
public class CachingEntityResolver implements EntityResolver
{
    /**
     * Maps a bare DTD file name to that file's full character content. Hashtable synchronizes each
     * get and put on it.
     */
    private static Hashtable cache = new Hashtable(16);
    /**
     * A minimal DTD declaring a single element, handed out whenever validation is off.
     */
    private static char emptyDtd [] = new String("<!ELEMENT d (ANY)>").toCharArray();
    
    /**
     * Flag to indicate if we are performing validation or not.
     */
    boolean validating;
    
    public CachingEntityResolver()
    {
        // The no-argument form validates, so DTDs are resolved through resolveName.
        validating = true;
    }
    
    public CachingEntityResolver(boolean v)
    {
        validating = v;
    }
    
    public InputSource resolveEntity(String publicId, String
        systemId) throws SAXException, IOException
    {
        InputSource source = null;
        if (validating)
        {
            // Only the last path component of the system ID is kept, so ids such as a/x.dtd and
            // b/x.dtd share one cache entry.
            File f = new File(systemId);
            source = resolveName(f.getName());
        }
        else 
        {
        	source = new InputSource(new CharArrayReader(emptyDtd));
        }

        return source;
    }
    
    public static InputSource resolveName(String dtdName) throws IOException
    {
        InputSource source = null;
        char [] buffer;

        // ensure we only load the dtd once
        if ((buffer = (char[])cache.get(dtdName)) == null)
        {
        	// When the name cannot be found the stream is null, nothing is cached and null is
        	// returned, which lets SAX fall back to its own resolution; a later call tries loading
        	// again.
        	InputStream in = FileUtilities.getFileAsStream(dtdName);
        	
            if(in != null)
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                
                CharArrayWriter writer = new CharArrayWriter();
                int c;
                while ((c = reader.read()) != -1)
                {
                    writer.write(c);
                }
                buffer = writer.toCharArray();
                reader.close();

                cache.put(dtdName, buffer);
                // Each caller gets its own reader over the shared buffer, so read positions never
                // interfere.
                source = new InputSource(new CharArrayReader(buffer));
            }
        }
        else
        {
            source = new InputSource(new CharArrayReader(buffer));
        }
        
        return source;
    }
}
