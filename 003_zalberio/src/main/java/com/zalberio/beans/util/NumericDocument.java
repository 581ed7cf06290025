/*
 * Keeps a text field to numeric input by parsing each insertion before accepting it, beeping
 * instead of inserting when the result is not a number or, with negatives disallowed, has a
 * negative integer part.
 */
package com.zalberio.beans.util;

import java.awt.Toolkit;
import java.util.ResourceBundle;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document for inputing floating point numbers.
 */
public class NumericDocument extends PlainDocument {
    private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings"); //$NON-NLS-1$
    private boolean allowNegative;
    private boolean allowBlank;

    public NumericDocument() {
        this(true, false);
    }

    public NumericDocument(boolean allowNegative) {
	this(allowNegative, false);
    }

    public NumericDocument(boolean allowNegative, boolean allowBlank) {
	this.allowNegative = allowNegative;
	this.allowBlank = allowBlank;
    }

    public void insertString(int offset, String str,
	    AttributeSet a)
	    throws BadLocationException {
        if (allowBlank && str!=null &&
		str.length()<1) {
	    return;
        }
        try {
	    // A lone decimal separator, or a lone minus sign when negatives are allowed, passes
	    // unparsed so a number can begin with it; otherwise the text before the offset plus the
	    // insert is parsed, so typing "5" after "12" checks "125" and keeps it.
	    if (!str.equals(strings.getString("decimal_separator")) && //$NON-NLS-1$
                !(str.equals(strings.getString("minus_sign")) && allowNegative)) { //$NON-NLS-1$
        	Double d = new Double(new String(super.getText(0, offset) + str));
                if (d.intValue() < 0 && !allowNegative)
                    throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        
        super.insertString(offset,str,a);
    }
    
    public void setAllowNegative(boolean allow) {
	allowNegative = allow;
    }

    public void setAllowBlank(boolean allow) {
	allowBlank = allow;
    }
}
