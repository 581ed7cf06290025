package com.zalberio.dp.globexplorer.imagebuilder;

import com.globexplorer.sdk.GexEncryptor;

/**
 * <p>A small Adapter class to provide lazy initialization of GEX's
 * encryptor.</p>
 */
public class GexEncryptorEx
{
    /**
     * Only the first encrypt call runs GexEncryptor.init; every later call skips it. The flag is
     * not synchronized.
     */
    private static boolean m_initialized = false;
    
    private GexEncryptorEx()
    {
    }
    
    public static String encrypt(String url) 
    {
        if(!m_initialized) 
        {
            GexEncryptor.init();
            m_initialized = true;
        }
        
        return GexEncryptor.encrypt(url);
    }
}
