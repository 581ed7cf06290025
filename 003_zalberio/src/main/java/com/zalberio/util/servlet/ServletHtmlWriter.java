package com.zalberio.util.servlet;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * ServletHtmlWriter is used to generate convenient snippets of HTML from
 * javax.servlet objects.
 */
public class ServletHtmlWriter extends PrintWriter {

    /**
     * Selects which lookup writeParamTable uses for each name.
     */
    private static final int     MODE_INIT_PARAMS    = 1;
    private static final int     MODE_REQUEST_PARAMS = 2;
    private static final int     MODE_REQUEST_HEADERS= 3;
    private static final int     MODE_PROPERTIES     = 4;

    /**
     * Constant specifying default color for rows with dark background.
     */
    public static final Color  DARK_BG_COLOR = new Color(238, 238, 238);

    /**
     * Constant specifying default color for rows with light background.
     */
    public static final Color LIGHT_BG_COLOR = new Color(255, 255, 204);


    /**
     * Constructs a writer for the given writer.
     * @param outputStream The writer to write to.
     */
    public ServletHtmlWriter(
                               PrintWriter                             outputStream
                             ) {
        super(outputStream);
    }


    /**
     * Writes a table of server information in a standard way with
     * the given heading font color.
     * @param context      The servlet context.
     * @param headingColor The color to use for the section heading.
     */
    public void writeServerInfo(ServletContext context,
                                Color headingColor)
    {
        println( "<FONT SIZE=5 COLOR=#" + colorToHex(headingColor) +
                 "><B>Server Information</B></FONT>" );
        println( "<TABLE BORDER=2 CELLSPACING=2 CELLPADDING=2 WIDTH=700>" );

        // Header row with white bold text on the heading color, in columns 200 and 500 wide.
        writeRow(new String[] {"Item", "Value"},
                 headingColor,
                 new int[] {200, 500},
                 Color.white,
                 true,
                 false);

        // Rows alternate light and dark backgrounds by hand, starting light.
        writeRow( new String[] { "OS Name",
                                 System.getProperty( "os.name" ) }, LIGHT_BG_COLOR);
        writeRow( new String[] { "OS Version",
                                 System.getProperty( "os.version" ) }, DARK_BG_COLOR);
        writeRow( new String[] { "OS Architecture",
                                 System.getProperty( "os.arch" ) }, LIGHT_BG_COLOR);

        writeRow( new String[] { "Java Install Directory",
                                 System.getProperty( "java.home" ) }, DARK_BG_COLOR);
        writeRow( new String[] { "JVM Version",
                                 System.getProperty( "java.version" ) }, LIGHT_BG_COLOR);
        writeRow( new String[] { "JVM Vendor",
                                 System.getProperty( "java.vendor" ) }, DARK_BG_COLOR);

        writeRow( new String[] { "Servlet Container",
                                 context.getServerInfo() }, LIGHT_BG_COLOR);
        writeRow( new String[] { "Servlet API Version",
                                  context.getMajorVersion() + "." +
                                  context.getMinorVersion() }, DARK_BG_COLOR);

        println("</TABLE>");
        println("<P>");
    }



    /**
     * Writes a table of server information in a standard way using the
     * default colors.
     * @param context The servlet context.
     */
    public void writeServerInfo(ServletContext context)
    {
        writeServerInfo(context, Color.blue.darker());
    }



    /**
     * Writes the servlet init parameters from the given config context
     * using the given heading color.
     * @param config       ServletConfig for the servlet.
     * @param headingColor The color to use for the section heading.
     */
    public void writeInitParams(ServletConfig config, Color headingColor)
    {
        writeParamTable(config.getInitParameterNames(),
                        config,
                        MODE_INIT_PARAMS,
                        "Servlet Init Parameters",
                        headingColor);
    }


    /**
     * Writes the servlet init parameters from the given config context
     * using the default color.
     * @param config ServletConfig for the servlet.
     */
    public void writeInitParams(ServletConfig config)
    {
        writeInitParams(config, Color.yellow.darker().darker());
    }



    /**
     * Writes the headers of the given request, in a
     * standard way, with the given heading color.
     * @param request      Client request.
     * @param headingColor The color to use for the section heading.
     */
    public void writeRequestHeaders(HttpServletRequest request, Color headingColor)
    {
        writeParamTable(request.getHeaderNames(),
                        request,
                        MODE_REQUEST_HEADERS,
                        "Client Request Information",
                        headingColor );
    }


    /**
     * Writes the headers of the given request, in a
     * standard way, with the default color.
     * @param request Client request.
     */
    public void writeRequestHeaders(HttpServletRequest request)
    {
        writeRequestHeaders(request, Color.green.darker().darker());
    }



    /**
     * Writes the parameters of the given request, in a
     * standard way, with the given heading color.
     * @param request      Client request.
     * @param headingColor The color to use for the section heading.
     */
    public void writeRequestParams(HttpServletRequest request, Color headingColor)
    {
        writeParamTable(request.getParameterNames(),
                        request,
                        MODE_REQUEST_PARAMS,
                        "Client Request Parameters",
                        headingColor );
    }


    /**
     * Writes the parameters of the given request
     * with the default color.
     * @param request Client request.
     */
    public void writeRequestParams(HttpServletRequest request)
    {
        writeRequestParams(request, Color.red.darker());
    }


    /**
     * Writes some properties from a hashtable, in a standard way, with the given heading color.
     * @param props        Hashtable of properties.
     * @param title        Title of section to write.
     * @param headingColor The color to use for the section heading.
     */
    public void writeProperties(Hashtable props, String title, Color headingColor)
    {
        // Keys must be Strings, or writeParamTable throws ClassCastException.
        writeParamTable(props.keys(),
                        props,
                        MODE_PROPERTIES,
                        title,
                        headingColor );
    }


    /**
     * Writes a key/value pair in a standard way.
     * @param key          The parameter key.
     * @param value        The parameter value.
     * @param headingColor The background color of the row.
     */
    public void writeKeyValuePair(String key, String value, Color headingColor)
    {
        // Writes a whole one-row table whose row uses the header style: white bold text on the
        // given color.
        println("<TABLE BORDER=2 CELLSPACING=2 CELLPADDING=2 WIDTH=700>");
        writeRow(new String[] {key, value},
                 headingColor,
                 new int[] {200, 500},
                 Color.white,
                 true,
                 false);

        println("</TABLE><P>");
    }



    //
    // Local helpers.
    //


    private void writeRow(String[] data, Color backgroundColor, int[] width, Color foregroundColor, boolean bold, boolean italic)
    {
        // print table row header
        print( "  <TR");
        // With a null color no BGCOLOR is written, and the row keeps the table's default.
        if (backgroundColor != null)
            print( " BGCOLOR=#"  + colorToHex(backgroundColor) );
        println( ">" );

        for (int i=0; i < data.length; i++) {

            print( "    <TD" );
            // width needs at least as many entries as data, or ArrayIndexOutOfBoundsException is
            // thrown.
            if (width != null)
                print( " WIDTH=" + String.valueOf(width[i]) );
            print( ">" );

            if (foregroundColor != null)
                print( "<FONT COLOR=#" + colorToHex(foregroundColor) +
                       ">" );
            // Tags close in the reverse order of opening, so they nest.
            if (bold)
                print("<B>");
            if (italic)
                print("<I>");
            // PrintWriter prints a null entry as "null".
            print(data[i]);
            if (italic)
                print("</I>");
            if (bold)
                print("</B>");
            if (foregroundColor != null)
                print("</FONT>");

            println("</TD>");
        }

        println( "</TR>" );
    }


    /**
     * A two-column body row with the standard widths, plain text and the default font color.
     */
    private void writeRow(String[] data, Color backgroundColor)
    {
        writeRow(data, backgroundColor, new int[] {200, 500}, null, false, false);
    }


    /**
     * names must enumerate Strings. type decides how objectToInspect is cast and queried, so the
     * two must match.
     */
    private void writeParamTable(Enumeration names, Object objectToInspect, int type, String title, Color headingColor)
    {
        // print heading
        println( "<FONT SIZE=5 COLOR=#" + colorToHex(headingColor) + "><B>" +
                 title + "</B></FONT>" );
        println("<TABLE BORDER=2 CELLSPACING=2 CELLPADDING=2 WIDTH=700>");
        writeRow(new String[] {"Name", "Value"},
                 headingColor,
                 new int[] {200, 500},
                 Color.white,
                 true,
                 false);



        // get the params
        boolean color = true;
        Color bgColor;
        while (names.hasMoreElements()) {

            // The first row is light; after that rows alternate.
            bgColor = color ? LIGHT_BG_COLOR : DARK_BG_COLOR;
            color = color ? false : true;

            String name  = (String)names.nextElement();
            String value = null;
            // An unknown type leaves value null, and the row shows "null".
            switch (type) {
                case MODE_INIT_PARAMS:
                    value = ((ServletConfig)objectToInspect).getInitParameter(name);
                    break;
                case MODE_REQUEST_PARAMS:
                    value = ((HttpServletRequest)objectToInspect).getParameter(name);
                    break;
                case MODE_REQUEST_HEADERS:
                    value = ((HttpServletRequest)objectToInspect).getHeader(name);
                    break;
                case MODE_PROPERTIES:
                    // Works for the Hashtable from writeProperties because Hashtable implements
                    // Map. A value that is not a String throws ClassCastException.
                    value = (String)((Map)objectToInspect).get(name);
                    break;
            }

            // names and values may come from the client, so escape them
            writeRow(new String[] {escapeHtml(name), escapeHtml(value)}, bgColor);
        }

        println("</TABLE>");
        println("<P>");
    }


    /**
     * Escapes the HTML special characters in the given text; null stays null.
     */
    private String escapeHtml(String text)
    {
        // Null goes back out, and writeRow prints it as "null".
        if (text == null)
            return null;
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '<':  buf.append("&lt;");   break;
                case '>':  buf.append("&gt;");   break;
                case '&':  buf.append("&amp;");  break;
                // Quotes and apostrophes are escaped too, so the result also works inside quoted
                // attribute values. "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
                case '"':  buf.append("&quot;"); break;
                case '\'': buf.append("&#39;");  break;
                default:   buf.append(ch);
            }
        }
        return buf.toString();
    }


    /**
     * convert the input color object to an equivalent hex color string
     */
    private String colorToHex(Color color)
    {
       // Six uppercase hex digits, red then green then blue. LIGHT_BG_COLOR (255, 255, 204) gives
       // "FFFFCC".
       return ""+twoDigitHex(color.getRed()) +
              ""+twoDigitHex(color.getGreen()) +
              ""+twoDigitHex(color.getBlue());
    }


    private String twoDigitHex(int num)
    {
        String hex = Integer.toHexString(num);
        // Components are 0-255, so there are at most two digits. Padding turns 5 into "05" and
        // keeps each component two places wide.
        if (hex.length() == 1)
            hex = "0" + hex;
        return hex.toUpperCase();
    }
}
