package com.zalberio.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;

/**
 * A simple token reader for turning syntactically valid text into tokens.
 */
public class TokenReader {

    /**
     * End of file.
     */
    public static final int TOK_EOF         =  0;

    /**
     * Token is a number.
     */
    public static final int TOK_NUMBER      =  1;

    /**
     * Token is a string.
     */
    public static final int TOK_STRING      =  2;

    /**
     * Token is a keyword.
     */
    public static final int TOK_KEYWORD     =  3;

    /**
     * Token is a left parenthesis.
     */
    public static final int TOK_LEFTPAREN   = 10;

    /**
     * Token is a right parenthesis.
     */
    public static final int TOK_RIGHTPAREN  = 11;

    /**
     * Token is an equals sign.
     */
    public static final int TOK_EQUALS      = 12;

    /**
     * Token is a comma.
     */
    public static final int TOK_COMMA       = 13;

    /**
     * Token is a period.
     */
    public static final int TOK_PERIOD      = 14;

    /**
     * Token is a colon.
     */
    public static final int TOK_COLON       = 15;

    /**
     * Token is a semicolon.
     */
    public static final int TOK_SEMICOLON   = 16;

    /**
     * Token is a left bracket.
     */
    public static final int TOK_LEFTBRACKET = 17;

    /**
     * Token is a right bracket.
     */
    public static final int TOK_RIGHTBRACKET= 18;


    /**
     * Member variable containing the current token type.
     */
    int tokenType;

    /**
     * Member variable containing the last string parsed.
     */
    String lastString;

    /**
     * Member variable containing the current string not parsed.
     */
    String currentString;

    /**
     * Member variable containing the last number parsed.
     */
    double lastNumber;

    /**
     * Member variable containing the current number not parsed.
     */
    double currentNumber;


    /**
     * Java StreamTokenizer member variable.
     */
    StreamTokenizer tokenizer;


    /**
     * An InputStream-constrained tokenizer.
     *
     * @param strm The input stream.
     *
     * @exception IOException Can't open stream.
     * @exception java.lang.Exception
     */
    public TokenReader(InputStream strm) throws IOException, java.lang.Exception {
        this(new BufferedReader(new InputStreamReader(strm)));
    }



    /**
     * A String-constrained tokenizer.
     *
     * @param s The input string.
     *
     * @exception IOException Can't open stream.
     * @exception java.lang.Exception
     */
    public TokenReader(String s) throws IOException, java.lang.Exception {
        this(new StringReader(s));
    }


    /**
     * A Reader-constrained tokenizer.
     *
     * @param reader The input reader.
     *
     * @exception IOException Can't open stream.
     * @exception java.lang.Exception
     */
    public TokenReader(Reader reader) throws IOException, java.lang.Exception {

        tokenizer = new StreamTokenizer(reader);

        configureTokenSyntax();

        // Reads one token ahead. looktok sees that token, while getnum and getstring return the
        // value of the token consumed before it.
        gettok();
    }


    /**
     * A keyword starts with a letter, a Latin-1 letter 160-255, '_', '#' or '~', and may then also
     * contain digits, '.' and '-'. For example, "E5" is one word.
     */
    private void configureTokenSyntax() {

        // Every character becomes ordinary first, so any character not configured below reaches
        // gettok's default case.
        tokenizer.resetSyntax();

        tokenizer.wordChars('a', 'z');
        tokenizer.wordChars('A', 'Z');
        tokenizer.wordChars(160, 255);
        tokenizer.wordChars('_', '_');
        tokenizer.wordChars('#', '#');
        tokenizer.wordChars('~', '~');

        tokenizer.quoteChar('"');
        tokenizer.quoteChar('\'');

        // Text from '!' to the end of the line is skipped.
        tokenizer.commentChar('!');

        tokenizer.whitespaceChars(0, 32);

        // Digits, '.' and '-' start numbers, and a leading '-' gives a negative value.
        tokenizer.parseNumbers();
        tokenizer.slashStarComments(true);
        tokenizer.slashSlashComments(true);
    }



    /**
     * Any run of characters from space upward forms one token that ends at the next control
     * character. Quotes, numbers and comments have no meaning here.
     */
    private void configureLineSyntax() {

        tokenizer.resetSyntax();

        // every char from space up is a word char
        tokenizer.wordChars(32, 255);

        tokenizer.whitespaceChars(0, 31);

        // no comments
        tokenizer.slashStarComments(false);
        tokenizer.slashSlashComments(false);
    }


    /**
     * Descend to the next valid token.  In general, each token has a value
     * which is retrievable using getstring or getnum before gettok() is
     * called again.
     *
     * @exception IOException Can't open stream.
     * @exception java.lang.Exception
     */
    public void gettok() throws IOException, java.lang.Exception {

        // The current value moves to last* before the next token is read. A token that is not a
        // string leaves currentString as it was, so getstring can return an older string.
        lastString = currentString;
        lastNumber = currentNumber;

        int tok = tokenizer.nextToken();
        switch (tok) {

        case StreamTokenizer.TT_WORD:
            currentString = tokenizer.sval;
            tokenType = TOK_KEYWORD;
            break;

        case StreamTokenizer.TT_NUMBER:
            tokenType = TOK_NUMBER;
            currentNumber = tokenizer.nval;
            // StreamTokenizer does not parse exponents, so a number followed
            // immediately by a word like "E5" is checked for one here.
            tokenizer.ordinaryChars(0, 32);
            // Whitespace is ordinary just for this read, so only a word written directly after the
            // digits counts as an exponent. "2.5E3" gives 2.5 * 10^3 = 2500; "2.5 E3" does not.
            tokenizer.nextToken();
            tokenizer.whitespaceChars(0, 32);
            if (tokenizer.ttype == StreamTokenizer.TT_WORD
                && Character.toUpperCase(tokenizer.sval.charAt(0)) == 'E') {
                try {
                    // The exponent may be negative, so "1E-2" gives 0.01. If the rest is not an
                    // integer, as in "10East", the word is pushed back and read as a keyword.
                    int ex = Integer.parseInt(tokenizer.sval.substring(1));
                    currentNumber *= Math.pow(10, ex);
                } catch (NumberFormatException e) {
                    tokenizer.pushBack();
                }
            } else if (tokenizer.ttype < 0 || tokenizer.ttype > 32) {
                tokenizer.pushBack();
            }
            break;

        case '"':
        case '\'':
            tokenType = TOK_STRING;
            currentString = tokenizer.sval;
            break;
        case '(':
            tokenType = TOK_LEFTPAREN;
            break;

        case ')':
            tokenType = TOK_RIGHTPAREN;
            break;

        case '=':
            tokenType = TOK_EQUALS;
            break;

        case ',':
            tokenType = TOK_COMMA;
            break;

        case '.':
            tokenType = TOK_PERIOD;
            break;

        case ':':
            tokenType = TOK_COLON;
            break;

        case ';':
            tokenType = TOK_SEMICOLON;
            break;

        case '[':
            tokenType = TOK_LEFTBRACKET;
            break;

        case ']':
            tokenType = TOK_RIGHTBRACKET;
            break;

        case StreamTokenizer.TT_EOF:
            tokenType = TOK_EOF;
            break;

        default:
            // Any other ordinary character, such as '+', ends parsing with the current line
            // number.
            throw new java.lang.Exception("Syntax error on line "+linenum());
        }
    }


    /**
     * Returns the value for the last NUMBER token.
     * @return The value of the last NUMBER token.
     */
    public double getnum() {
        return lastNumber;
    }


    /**
     * Returns the value for the last STRING-ish token.
     * @return The value of the last STRING-ish token.
     */
    public String getstring() {
        return lastString;
    }


    /**
     * Return the line that the tokenizer is currently processing.
     * Useful for debugging syntax errors.
     * @return The current line being processed.
     */
    public int linenum() {
        return tokenizer.lineno();
    }


    /**
     * Returns the token type.
     * @return The token type.
     */
    public int looktok() {
        return tokenType;
    }


    /**
     * Returns whether the current token matches the type provided.
     * @param which Integer flag indicating the type.
     * @return true if tokens match, else false.
     */
    public boolean looktok(int which) {

        return tokenType == which;
    }


    /**
     * Returns whether the current token matches the string provided.
     * @param what The keyword to compare with, ignoring case.
     * @return Whether the current token matches the string provided.
     */
    public boolean looktok(String what) {

        // Only keywords match; a quoted string with the same text does not.
        return tokenType == TOK_KEYWORD && currentString.equalsIgnoreCase(what);
    }


    /**
     * Raise an exception if the current token doesn't match the one that was
     * passed in as an argument.  Otherwise, tokenize the next token.
     *
     * @param which Integer flag indicating which type of match to make.
     */
    public void matchtok(int which) throws IOException, java.lang.Exception {
        if (tokenType != which) {
            throw new java.lang.Exception("Syntax error on line "+linenum());
        }
        gettok();
    }

    /**
     * Raise an exception if the current token isn't the keyword that was
     * passed in as an argument.  Otherwise, tokenize the next token.
     *
     * @param str The keyword to match, ignoring case.
     */
    public void matchtok(String str) throws IOException, java.lang.Exception {
        if (tokenType != TOK_KEYWORD || !(currentString.equalsIgnoreCase(str))) {
            throw new java.lang.Exception("Expected <"+str+"> on line "+linenum());
        }
        gettok();
    }

    /**
     * Raise an exception if the current token isn't a NUMBER token.
     * Otherwise, tokenize the next token and return the number value of
     * the matched token.
     *
     * @return number matching for NUMBER-ish token
     */
    public double matchnum() throws IOException, java.lang.Exception {
        if (tokenType != TOK_NUMBER) {
            throw new java.lang.Exception("Syntax error on line "+linenum()+
                                          " - expected number");
        }
        gettok();
        // After gettok, lastNumber holds the number just matched.
        return lastNumber;
    }

    /**
     * Raise an exception if the current token isn't a STRING or KEYWORD
     * token.  Otherwise, tokenize the next token and return the string
     * value of the matched token.
     *
     * @return string matching for STRING-ish token
     */
    public String matchstring() throws IOException, java.lang.Exception {
        if (tokenType != TOK_STRING && tokenType != TOK_KEYWORD) {
            throw new java.lang.Exception("Syntax error on line "+linenum()+
                                          " - expected string");
        }
        gettok();
        // Both a quoted string and a keyword are accepted.
        return lastString;
    }


    /**
     * Gets the next "line".  This is in quotes because a line is any run
     * of characters from space upwards, delimited by control characters
     * (which include newlines).
     *
     * @return The next "line".
     * @exception IOException Can't open stream.
     * @exception java.lang.Exception
     */
    public String readLine() throws IOException, java.lang.Exception {

        // The token gettok has already read ahead is not part of the result; the line starts after
        // it.
        configureLineSyntax();

        tokenizer.nextToken();

        // restore the normal token syntax
        configureTokenSyntax();

        // tokenType and the lookahead are not updated, so looktok still reports the token read
        // before this call.
        return tokenizer.sval;
    }

}
