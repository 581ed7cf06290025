/*
 * Splits a label expression into typed tokens and checks the kinds: column names are type 0,
 * quoted text 1, a line-end escape 2 and a tab escape 3. The same holds when the tokens are built
 * from an earlier token list.
 */
package com.zalberio.xmlprot.composer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ExpressionTokensTest
{
    /**
     * Drains the tokens into "type:text" strings. getTokenType is read after next, so it gives the
     * type of the token just returned.
     */
    private static List<String> read(ExpressionTokens t)
    {
        List<String> out = new ArrayList<String>();
        while (t.hasNext())
        {
            String token = t.next();
            out.add(t.getTokenType() + ":" + token);
        }
        return out;
    }

    @Test
    public void splitsColumnsTextLineEndsAndTabs()
    {
        List<String> tokens = read(new ExpressionTokens("NAME + \" (\" + POP + \")\\n\" + \"\\tx\""));
        assertEquals(Arrays.asList("0:NAME", "1: (", "0:POP", "1:)", "2:\n", "3:\t", "1:x"), tokens);
    }

    @Test
    public void aPlainColumnNameIsOneColumnToken()
    {
        assertEquals(Arrays.asList("0:STATE_NAME"), read(new ExpressionTokens("STATE_NAME")));
    }

    @Test
    public void readsBackTheListItWasGiven()
    {
        ExpressionTokens parsed = new ExpressionTokens("A + \"-\" + B");
        List<String> again = read(new ExpressionTokens(parsed.getTokenList()));
        assertEquals(Arrays.asList("0:A", "1:-", "0:B"), again);
        assertFalse(parsed.getTokenList().isEmpty());
    }
}
