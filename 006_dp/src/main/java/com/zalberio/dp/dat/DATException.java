/*
 * Signals a DAT header, layout or record the readers reject.
 */
package com.zalberio.dp.dat;

public class DATException extends Exception{
	DATException(String message) {
		super(message);
	}
}
