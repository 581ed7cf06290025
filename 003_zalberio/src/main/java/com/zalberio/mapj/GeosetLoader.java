package com.zalberio.mapj;

import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.util.DoublePoint;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Loads the layers of a geoset: a text file starting with "!GEOSET" whose metadata lines name
 * TAB tables, e.g.
 * <pre>
 * !GEOSET
 * !VERSION 100
 * begin_metadata
 * "\GEOSET\CENTER" = "0,0"
 * "\GEOSET\ZOOMLEVEL" = "5000"
 * "\TABLE\1\FILE" = "world.tab"
 * "\TABLE\1\DESCRIPTION" = "World"
 * "\TABLE\1\ISVISIBLE" = "TRUE"
 * "\TABLE\1\ZOOM\ISVISIBLE" = "TRUE"
 * "\TABLE\1\ZOOM\MIN" = "0"
 * "\TABLE\1\ZOOM\MAX" = "10000"
 * "\TABLE\1\AUTOLABEL" = "FALSE"
 * end_metadata
 * </pre>
 * Tables are added in the order of their numbers, table 1 on top. Zoom values are in the
 * map's distance units.
 */
final class GeosetLoader
{
    /**
     * Not instantiable; load is the only entry point.
     */
    private GeosetLoader()
    {
    }

    /**
     * @param a_force if not null, the name of the first layer
     * @param path directory relative FILE entries are taken from, or null for the current one
     * @param fp not used
     * @param filter comma separated file names to load, or null for all tables
     * @param setMapView whether the geoset's center and zoom are applied to the map
     */
    static void load(MapJ map, BufferedReader in, String a_force, String path, int fp, String filter,
                     boolean setMapView) throws Exception
    {
        Map geoset = new HashMap();
        // Keyed by Integer, so tables come out by number: table 10 follows table 9, not table 1.
        TreeMap tables = new TreeMap();
        String[] pair = new String[2];
        String line;
        while ((line = in.readLine()) != null)
        {
            // Only lines the parser returns 0 for are used; every other line is skipped.
            if (MetadataParser.parseKeyValuePair("\"", line, pair) != 0)
            {
                continue;
            }
            // Keys are matched as the parser returns them, e.g. TABLE\1\FILE, with no leading
            // backslash.
            if (pair[0].startsWith("TABLE\\"))
            {
                String rest = pair[0].substring("TABLE\\".length());
                int sep = rest.indexOf('\\');
                // A key with no part after the number, such as the TABLE\1 that GeosetWriter
                // writes, holds nothing to keep.
                if (sep == -1)
                {
                    continue;
                }
                // A non-numeric table number throws NumberFormatException and ends the load.
                Integer number = Integer.valueOf(rest.substring(0, sep));
                Map table = (Map)tables.get(number);
                if (table == null)
                {
                    table = new HashMap();
                    tables.put(number, table);
                }
                // Keeps the rest of the key, e.g. FILE or ZOOM\MIN. A repeated key overwrites the
                // earlier value.
                table.put(rest.substring(sep + 1), pair[1]);
            }
            else
            {
                geoset.put(pair[0], pair[1]);
            }
        }

        List wanted = null;
        if (filter != null)
        {
            wanted = new ArrayList();
            for (StringTokenizer st = new StringTokenizer(filter, ","); st.hasMoreTokens();)
            {
                // Only bare file names are compared, lower-cased: "maps/World.TAB" matches a
                // world.tab in any directory.
                wanted.add(new File(st.nextToken().trim()).getName().toLowerCase());
            }
        }

        boolean first = true;
        for (Iterator it = tables.values().iterator(); it.hasNext();)
        {
            Map table = (Map)it.next();
            String fileName = (String)table.get("FILE");
            if (fileName == null)
            {
                // Tables without a FILE entry, and tables the filter rejects, do not use up the
                // a_force name.
                continue;
            }
            File file = new File(fileName);
            if (!file.isAbsolute() && path != null)
            {
                file = new File(path, fileName);
            }
            if (wanted != null && !wanted.contains(file.getName().toLowerCase()))
            {
                continue;
            }
            String name = (String)table.get("DESCRIPTION");
            // a_force replaces the DESCRIPTION of the first layer that is actually loaded.
            if (first && a_force != null)
            {
                name = a_force;
            }
            if (name == null)
            {
                name = file.getName();
            }
            first = false;
            // With a null path, a relative FILE resolves against the current directory here.
            String dir = file.getAbsoluteFile().getParent();
            // The last argument is doNotify, as in LayerFactory.add, so listeners are not told of
            // each layer.
            Layer layer = map.getLayers().createLayer(new LocalDataProviderRef(new TABDataProviderHelper(dir)),
                                                      new TABTableDescHelper(file.getName()), name, false);
            // A missing ISVISIBLE means visible, but a missing AUTOLABEL means no labels.
            layer.setVisible(!"FALSE".equalsIgnoreCase((String)table.get("ISVISIBLE")));
            layer.setAutoLabel("TRUE".equalsIgnoreCase((String)table.get("AUTOLABEL")));
            if ("TRUE".equalsIgnoreCase((String)table.get("ZOOM\\ISVISIBLE")))
            {
                layer.setZoomLayer(true);
                // MIN and MAX are read only when ZOOM\ISVISIBLE is TRUE. A missing one then throws
                // from parseDouble.
                layer.setZoomMin(Double.parseDouble((String)table.get("ZOOM\\MIN")));
                layer.setZoomMax(Double.parseDouble((String)table.get("ZOOM\\MAX")));
            }
        }

        if (setMapView)
        {
            String center = (String)geoset.get("GEOSET\\CENTER");
            String zoom = (String)geoset.get("GEOSET\\ZOOMLEVEL");
            // The view is changed only when both the center and the zoom are present.
            if (center != null && zoom != null)
            {
                int comma = center.indexOf(',');
                // The center is "x,y", e.g. "0,0"; a center without a comma throws.
                DoublePoint c = new DoublePoint(Double.parseDouble(center.substring(0, comma).trim()),
                                                Double.parseDouble(center.substring(comma + 1).trim()));
                map.setZoomAndCenter(Double.parseDouble(zoom), c);
            }
        }
    }
}
