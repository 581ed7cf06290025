package com.zalberio.xmlprot.composer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Splits a label expression into tokens: column names, text, line ends and tabs. An expression
 * joins column names and double-quoted text with '+', e.g. <code>NAME + " (" + POP + ")"</code>;
 * inside quotes "\n" and "\t" give line end and tab tokens and "\"" a quote. A plain column
 * name is an expression of one column token.
 * <p/>
 * The tokens can also be read back from a list alternating token text and token type, the form
 * kept in LabelProperties.
 */
public class ExpressionTokens
{
    public static final Integer TOKEN_TYPE_COLUMN = new Integer(0);
    public static final Integer TOKEN_TYPE_TEXT = new Integer(1);
    public static final Integer TOKEN_TYPE_EOL = new Integer(2);
    public static final Integer TOKEN_TYPE_TAB = new Integer(3);

    /** Alternating token text and token type. */
    private final List tokens;
    /**
     * A single iterator, so the tokens can be read once only, two list elements per token.
     */
    private final Iterator it;
    private Integer tokenType = null;

    public ExpressionTokens(String expression)
    {
        tokens = parse(expression);
        it = tokens.iterator();
    }

    /** Reads a list alternating token text (String) and token type (Integer). */
    public ExpressionTokens(List tokenList)
    {
        tokens = tokenList;
        it = tokens.iterator();
    }

    public boolean hasNext()
    {
        return it.hasNext();
    }

    /** Returns the next token's text; getTokenType then gives its type. */
    public String next()
    {
        // The list must alternate String and Integer with an even size. A text without its type
        // throws NoSuchElementException.
        String token = (String)it.next();
        tokenType = (Integer)it.next();
        return token;
    }

    public Integer getTokenType()
    {
        return tokenType;
    }

    /** The tokens as a list alternating token text and token type. */
    public List getTokenList()
    {
        return tokens;
    }

    /**
     * Example: NAME + " (" + POP + ")" gives NAME as a column, " (" as text, POP as a column and
     * ")" as text.
     */
    private static List parse(String expression)
    {
        LinkedList list = new LinkedList();
        int i = 0;
        int n = expression.length();
        while (i < n)
        {
            char c = expression.charAt(i);
            // Outside quotes, '+' and whitespace only separate parts and never become part of a
            // token.
            if (Character.isWhitespace(c) || c == '+')
            {
                i++;
            }
            else if (c == '"')
            {
                StringBuffer text = new StringBuffer();
                i++;
                while (i < n && expression.charAt(i) != '"')
                {
                    char d = expression.charAt(i);
                    // A backslash as the last character is kept as text. Any escape other than \n
                    // and \t gives the escaped character itself, so \" adds a quote without ending
                    // the text.
                    if (d == '\\' && i + 1 < n)
                    {
                        char e = expression.charAt(i + 1);
                        if (e == 'n' || e == 't')
                        {
                            // Pending text is flushed first so the tokens keep their order: "a\nb"
                            // gives a, a line end, then b.
                            addText(list, text);
                            list.add(e == 'n' ? "\n" : "\t");
                            list.add(e == 'n' ? TOKEN_TYPE_EOL : TOKEN_TYPE_TAB);
                        }
                        else
                        {
                            text.append(e);
                        }
                        i += 2;
                    }
                    else
                    {
                        text.append(d);
                        i++;
                    }
                }
                // When the quote is never closed this steps past the end, and the outer loop stops
                // with the text kept.
                i++; // closing quote
                addText(list, text);
            }
            else
            {
                int start = i;
                // A column name ends at '+' or a quote, so NAME"x" gives the column NAME followed
                // by the text x.
                while (i < n && expression.charAt(i) != '+' && expression.charAt(i) != '"')
                {
                    i++;
                }
                // Spaces before the '+' are trimmed off the name.
                String column = expression.substring(start, i).trim();
                if (column.length() > 0)
                {
                    list.add(column);
                    list.add(TOKEN_TYPE_COLUMN);
                }
            }
        }
        return list;
    }

    private static void addText(List list, StringBuffer text)
    {
        // Empty quotes, as in "", add no token.
        if (text.length() > 0)
        {
            list.add(text.toString());
            list.add(TOKEN_TYPE_TEXT);
            text.setLength(0);
        }
    }
}
