/*
 * Reports whether the text file at the given path has the substring Type "RASTER" on any line; it
 * returns false at end of file or when reading fails, printing the error instead of throwing it.
 */
package com.zalberio.dp.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class RasterTabDetector {
  public static String RASTER_METADATA = "Type \"RASTER\"";
  public static boolean tabReferencesRaster(String tableName){

		BufferedReader tabReader = null;
  	try{
			tabReader = new BufferedReader(new FileReader(tableName));

		while(true){
			final String line = tabReader.readLine();
			if(line == null){
				return false;	// we got to the end
			} else
				if(line.indexOf(RASTER_METADATA) > -1)
					return true;
			}
  	}catch(Exception e){
			e.printStackTrace();
  	}
    finally {
      // The finally block closes the reader on every path, including the early return true.
      if(tabReader != null)
        try { tabReader.close(); } catch(IOException ioe){}
    }
    return false;
  }  
}
