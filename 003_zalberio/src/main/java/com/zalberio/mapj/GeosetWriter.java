/*
 * Writes the geoset in one pass: three header lines, the map's center and zoom, then a numbered
 * block of entries for each TAB layer, each line written by entry() as a quoted key and a quoted
 * value. Tables are numbered from 1 in layer order. The number only advances for layers that are
 * written, so a skipped layer leaves no gap. The output stream is flushed but left open for the
 * caller.
 */
package com.zalberio.mapj;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.util.DoublePoint;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Writes the TAB layers of a MapJ as a geoset, in the form GeosetLoader reads: the map's
 * center and zoom, and for each layer its file, name, visibility, zoom range and auto
 * labelling. Layers of other data providers are left out.
 */
public class GeosetWriter
{
    private final MapJ map;
    private final OutputStream out;

    public GeosetWriter(MapJ map, OutputStream out)
    {
        this.map = map;
        this.out = out;
    }

    public void writeGeoset() throws Exception
    {
        PrintWriter w = new PrintWriter(out);
        w.println("!GEOSET");
        w.println("!VERSION 100");
        w.println("begin_metadata");
        DoublePoint center = map.getCenter();
        // The bare "\GEOSET" and "\TABLE" headings carry empty values; GeosetLoader keeps the
        // first as a plain key and drops any "TABLE\n" key that has no further part.
        entry(w, "\\GEOSET", "");
        // GeosetLoader splits this value at its first comma, so a center of (12.5, -3.0) is
        // written as "12.5,-3.0" and read back as the same two doubles.
        entry(w, "\\GEOSET\\CENTER", center.x + "," + center.y);
        entry(w, "\\GEOSET\\ZOOMLEVEL", String.valueOf(map.getZoom()));
        entry(w, "\\TABLE", "");
        Layers layers = map.getLayers();
        int number = 1;
        for (int i = 0; i < layers.size(); i++)
        {
            Layer layer = layers.elementAt(i);
            DataProviderHelper helper = layer.getDataProviderRef().getDataProviderHelper();
            if (!(helper instanceof TABDataProviderHelper))
            {
                continue;
            }
            String file = layer.getTableDescHelper().getTableName();
            // The test ignores case, so "WORLD.TAB" is kept as it is, while "world" becomes
            // "world.tab".
            if (!file.toLowerCase().endsWith(".tab"))
            {
                file = file + ".tab";
            }
            String prefix = "\\TABLE\\" + number++;
            entry(w, prefix, "");
            // The path is absolute only if the helper's directory is; GeosetLoader resolves
            // relative FILE values against its own path argument.
            entry(w, prefix + "\\FILE", new File(((TABDataProviderHelper)helper).getDirectory(), file).getPath());
            entry(w, prefix + "\\DESCRIPTION", layer.getName());
            entry(w, prefix + "\\ISVISIBLE", layer.isVisible() ? "TRUE" : "FALSE");
            entry(w, prefix + "\\AUTOLABEL", layer.isAutoLabel() ? "TRUE" : "FALSE");
            entry(w, prefix + "\\ZOOM\\ISVISIBLE", layer.isZoomLayer() ? "TRUE" : "FALSE");
            entry(w, prefix + "\\ZOOM\\MIN", String.valueOf(layer.getZoomMin()));
            entry(w, prefix + "\\ZOOM\\MAX", String.valueOf(layer.getZoomMax()));
        }
        w.println("end_metadata");
        w.flush();
    }

    private static void entry(PrintWriter w, String key, String value)
    {
        w.println("\"" + key + "\" = \"" + value + "\"");
    }
}
