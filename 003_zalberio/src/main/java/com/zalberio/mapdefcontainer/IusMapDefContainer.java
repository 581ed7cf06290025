package com.zalberio.mapdefcontainer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The map definition container for Informix databases, chosen by MapDefSelectionPanel for their
 * connection URLs: the map definition column is a character large object, written and read as
 * a character stream.
 */
public class IusMapDefContainer extends JDBCMapDefContainer
{
    public IusMapDefContainer()
    {
        super();
    }

    protected String getMapDef(ResultSet rs, int column) throws SQLException
    {
        Reader in = rs.getCharacterStream(column);
        if (in == null)
        {
            return null;
        }
        try
        {
            StringBuffer sb = new StringBuffer();
            char[] buffer = new char[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                sb.append(buffer, 0, n);
            }
            in.close();
            return sb.toString();
        }
        catch (IOException e)
        {
            throw new SQLException(e.getMessage());
        }
    }

    protected void setMapDef(PreparedStatement ps, int index, String xml) throws SQLException
    {
        ps.setCharacterStream(index, new StringReader(xml), xml.length());
    }
}
