/*
 * Reads projection definitions on a low-priority thread, from the named file or, when that stream
 * is null, from the built-in default text, and groups them into named categories. Quoted lines
 * holding the delimiter start a new category. Other quoted lines become PrjCoordSys entries in the
 * current category's list model and are also indexed by their MapBasic string. The getters return
 * the same collections run fills, so what they hold depends on how far run has got.
 */
package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListModel;

/**
 * This thread loads the projection definitions in a file named
 * mapinfow.prj.  When mapinfow.prj is not found, a default list that only
 * includes the following long/lat systems is used:
 *
 *   Longitude / Latitude
 *   Longitude / Latitude (NAD 27 for Continental US)
 *   Longitude / Latitude (NAD 83)
 *   Longitude / Latitude (WGS 84)
 */
public
class ProjectionLoader extends Thread {

    private static final String PRJ_FILE_NAME = "mapinfow.prj";

    /**
     * Marks a category header line; the category name is the text between its first and last
     * occurrence.
     */
    private static final String CATEGORY_DELIMITER = "---";
    /**
     * One category header followed by four entries, parsed by exactly the same path as file data.
     */
    private static final String DEFAULT_PRJ_DATA = "\""+CATEGORY_DELIMITER+" Longitude / Latitude "+CATEGORY_DELIMITER+
                                        "\", 0, 0, 0, 0., 0., 0., 0., 0., 0., 0., 0.\n"+
                                        "\"Longitude / Latitude\", 1, 0\n"+
                                        "\"Longitude / Latitude (NAD 27 for Continental US)\\p4267\", 1, 62\n"+
                                        "\"Longitude / Latitude (NAD 83)\\p4269\", 1, 74\n"+
                                        "\"Longitude / Latitude (WGS 84)\\p4326\", 1, 104\n";


    /**
     * Keyed by createMapBasicString; a later entry with the same string replaces the earlier one.
     */
    Hashtable projections  = new Hashtable();
    /**
     * Parallel to categoryModels: index i names the list model at index i.
     */
    Vector categories = new Vector();
    Vector categoryModels = new Vector();


    protected ProjectionLoader() {

        super();

        setPriority(MIN_PRIORITY);
    }



    public void run() {

        InputStream is = FileUtilities.getFileAsStream(PRJ_FILE_NAME);

        BufferedReader buff = null;
        try {
            if (is != null) {
                buff = new BufferedReader(new InputStreamReader(is));
            } else {
                System.out.println("Unable to locate file:  "+ PRJ_FILE_NAME);
                buff = new BufferedReader(new StringReader(DEFAULT_PRJ_DATA));
            }

            String        s  = null;
            String        category = "";

            DefaultListModel currentModel = new DefaultListModel();
            int row = 0;
            while ( (s = buff.readLine()) != null) {

                if (s.indexOf("\"") != -1) {
                    // line contains projection name
                    if (s.indexOf(CATEGORY_DELIMITER) != -1) {
                        // category delimiter, so we are starting a new category
                        if (row > 0 && currentModel.size() > 0) {
                            // A category is stored only if it gained entries, so a header with no
                            // valid entries is dropped and its empty model is reused for the next
                            // one.
                            categories.add(category);
                            categoryModels.add(currentModel);
                            currentModel = new DefaultListModel();
                        }
                        // For the default header the name starts right after the first delimiter
                        // and stops one character before the last, giving " Longitude / Latitude"
                        // with its leading space kept.
                        category = s.substring(s.indexOf(CATEGORY_DELIMITER)+CATEGORY_DELIMITER.length(), s.lastIndexOf(CATEGORY_DELIMITER)-1);
                    } else {
                        // A line that fails to become a CoordSys is skipped without ending the
                        // category.
                        try {
                            CoordSys coordSys = new PrjCoordSys(s, category);
                            currentModel.addElement(coordSys);
                            String coordSysString = coordSys.createMapBasicString();
                            projections.put(coordSysString, coordSys);
                        } catch (Exception coordSysCreationException) {
                            // skip lines that can't be turned into a CoordSys
                        }
                    }
                }
                row++;
            }
            // Stores the final category, which no following header would flush.
            if (currentModel.size() > 0) {
                categories.add(category);
                categoryModels.add(currentModel);
            }

        } catch (IOException e) {
            // Categories finished before the error are kept, but the one in progress is not added.
            e.printStackTrace();
        } finally {
            if (buff != null) {
                try {
                    buff.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

    }




    public Vector getCategories() {
        return categories;
    }



    public Hashtable getProjections() {
        return projections;
    }



    /**
     * The index is a position in getCategories; Vector.elementAt throws when it is out of range.
     */
    public DefaultListModel getProjectionsForCategory(int category) {
        return (DefaultListModel)categoryModels.elementAt(category);
    }



    public PrjCoordSys getPrjCoordSys(CoordSys coordSys) {
        PrjCoordSys prjCoordSys = null;
        if (coordSys instanceof PrjCoordSys) {
            prjCoordSys = (PrjCoordSys)coordSys;
        } else {
            // Non-PrjCoordSys systems are matched by MapBasic string; null when no loaded
            // projection has that string.
            String coordSysString = PrjCoordSys.mapBasicStringOf(coordSys);
            prjCoordSys = (PrjCoordSys)projections.get(coordSysString);
        }

        return prjCoordSys;
    }



    public String getCoordSysName(CoordSys coordSys) {
        PrjCoordSys prjCoordSys = getPrjCoordSys(coordSys);

        String coordSysName = "Unknown";
        if (prjCoordSys != null) {
            coordSysName = prjCoordSys.toString();
        }


        return coordSysName;
    }

}
