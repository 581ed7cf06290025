/*
 * Unchecked exception whose message names the given table file as not mappable.
 */
package com.zalberio.tab;

import java.io.File;

public class NonMappableTableException extends RuntimeException
{
   public NonMappableTableException(File file)
   {
      super(file.toString() + " is not a mappable table.");
   }
}
