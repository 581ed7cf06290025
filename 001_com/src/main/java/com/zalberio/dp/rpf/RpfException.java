/*
 * Signals a malformed RPF structure. It extends NitfFormatException, so handlers for NITF format
 * errors also catch it.
 */
package com.zalberio.dp.rpf;

import com.zalberio.dp.nitf.NitfFormatException;

public class RpfException extends NitfFormatException {
   public RpfException() { }

   public RpfException(String message) {
      super(message);
   }

   public RpfException(String message, Throwable cause) {
      super(message, cause);
   }
}
