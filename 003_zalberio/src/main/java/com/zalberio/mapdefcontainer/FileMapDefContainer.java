/*
 * Keeps each map definition as one file, named by the map name, inside the configured directory.
 * Save and load convert between the XML string and bytes with the container's encoding, so both
 * need the same encoding setting for text to come back unchanged.
 */
package com.zalberio.mapdefcontainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores map definitions as files in a directory; the map name is the file name.
 */
public class FileMapDefContainer extends MapDefContainerImpl
{
    private String directory;

    public FileMapDefContainer(String directory)
    {
        this.directory = directory;
    }

    public String getDirectory()
    {
        return directory;
    }

    private File getFile(String mapName)
    {
        return new File(directory, mapName);
    }

    public void save(String mapName, String xml) throws Exception
    {
        OutputStream out = new FileOutputStream(getFile(mapName));
        try
        {
            out.write(xml.getBytes(getEncoding()));
        }
        finally
        {
            out.close();
        }
    }

    public String load(String mapName) throws Exception
    {
        InputStream in = new FileInputStream(getFile(mapName));
        try
        {
            // The whole file is gathered in 8192-byte chunks before decoding, so a multibyte
            // character split across a chunk boundary is still decoded intact.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), getEncoding());
        }
        finally
        {
            in.close();
        }
    }

    public boolean mapExists(String mapName)
    {
        // isFile is false both for a missing path and for a directory of that name.
        return getFile(mapName).isFile();
    }

    public void dispose()
    {
        // a directory holds nothing to release
    }
}
