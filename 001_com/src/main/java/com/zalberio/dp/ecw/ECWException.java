/*
 * Checked exception raised by the native ECW reader calls, carrying only a message.
 */
package com.zalberio.dp.ecw;

public class ECWException extends Exception
{ 
     public ECWException(String message)
     {
         super(message);
     }
}
