/*
 * Saves maps as map definition XML in a UTF-8 string in memory, loads that string into a new MapJ
 * and checks the reloaded layers: an override label theme, an annotation layer's visibility and
 * zoom range, and searches on an annotation layer filled after loading. For the override theme the
 * reloaded map is saved again and its XML compared with the first, once withoutBounds has removed
 * the coordinate text from both. Layers on TAB files read copies in a temporary folder; annotation
 * layers need only a table description held in memory.
 */
package com.zalberio.mapj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TextGeometry;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABDataProviderTest;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.labeltheme.OverrideLabelTheme;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoubleRect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A map saved as a map definition and loaded into a new MapJ gives the same map and the same XML. */
public class MapDefinitionRoundTripTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String save(MapJ map) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.saveMapDefinition(out);
        // Decoding with the same UTF-8 that load encodes with keeps the text unchanged between
        // save and load.
        return out.toString("UTF-8");
    }

    private static MapJ load(String definition) throws Exception {
        MapJ map = new MapJ();
        map.loadMapDefinition(new ByteArrayInputStream(definition.getBytes("UTF-8")));
        return map;
    }

    private static String withoutBounds(String definition) {
        // Removes each "<coordinates>" tag with the text after it up to the next '<', so
        // "<coordinates>0 0 30 30</coordinates>" becomes "</coordinates>"; compared definitions
        // can then differ only in coordinate text.
        return definition.replaceAll("<coordinates>[^<]*", "");
    }

    /** An override label theme is written as OverrideLabelTheme and must be read back from that name. */
    @Test
    public void overrideLabelThemeIsLoadedBack() throws Exception {
        File dir = tmp.newFolder();
        for (String n : new String[] {"mixed.tab", "mixed.map", "mixed.dat", "mixed.id"}) {
            try (InputStream in = TABTableDescHelper.class.getResourceAsStream(n)) {
                Files.copy(in, new File(dir, n).toPath());
            }
        }
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        Layer layer = map.getLayers().add(new LocalDataProviderRef(new TABDataProviderHelper(dir.getPath())),
                new TABTableDescHelper("mixed.tab"), "mixed");
        LabelProperties lp = new LabelProperties();
        lp.setLabelColumn("NAME");
        // Overlap is switched on so the reloaded theme can be checked for this very setting.
        lp.setOverlapAllowed(true);
        layer.getLabelThemeList().add(new OverrideLabelTheme(lp, "all labels"));

        String first = save(map);
        MapJ loaded = load(first);
        LabelThemeList themes = loaded.getLayers().elementAt(0).getLabelThemeList();
        assertEquals(1, themes.size());
        OverrideLabelTheme theme = (OverrideLabelTheme) themes.elementAt(0);
        assertEquals("all labels", theme.getName());
        assertTrue(theme.getLabelProperties().isOverlapAllowed());
        // The reloaded map, saved again, must give the same XML as the first save apart from the
        // coordinates.
        assertEquals(withoutBounds(first), withoutBounds(save(loaded)));
    }

    /** The visibility and zoom range of an annotation layer survive saving and loading. */
    @Test
    public void annotationLayerKeepsItsVisibilityAndZoomRange() throws Exception {
        // The notes table is described in memory with one column ID, so the annotation layer needs
        // no files.
        TableInfoImpl ti = new TableInfoImpl("notes", CoordSys.longLatWGS84, new String[] {"ID"}, new int[] {4}, 1,
                new int[] {0}, false);
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        Layer layer = map.getLayers().add(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                new AnnotationTableDescHelper("notes"), "notes");
        // Visibility and the zoom settings are changed so each can be checked after loading.
        layer.setVisible(false);
        layer.setZoomLayer(true);
        layer.setZoomMin(5, LinearUnit.kilometer);
        layer.setZoomMax(800, LinearUnit.kilometer);

        String first = save(map);
        Layer loaded = load(first).getLayers().elementAt(0);
        assertTrue(loaded.isAnnotationLayer());
        assertFalse(loaded.isVisible());
        assertTrue(loaded.isZoomLayer());
        // Both zoom values are read through the same getter on the original and the reloaded
        // layer, so they are compared in the same unit.
        assertEquals(layer.getZoomMin(), loaded.getZoomMin(), 1e-6);
        assertEquals(layer.getZoomMax(), loaded.getZoomMax(), 1e-6);
    }

    /**
     * An annotation layer holding the text object of mixed.tab ("Hello" at 20,20) is searched: all
     * its features, within a rectangle and by attribute.
     */
    @Test
    public void annotationLayerHoldingATextIsSearched() throws Exception {
        // Copies the four TAB files into a folder under the rule's temporary root through the
        // helper of the TAB provider test.
        File dir = TABDataProviderTest.copy(tmp, TABTableDescHelper.class, "mixed.tab", "mixed.map", "mixed.dat", "mixed.id");
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new TABDataProviderHelper(dir.getPath())),
                new TABTableDescHelper("mixed.tab"), "mixed");
        map.getLayers().add(new LocalDataProviderRef(new AnnotationDataProviderHelper(new TableInfoImpl("notes",
                CoordSys.longLatWGS84, new String[] {"NAME"}, new int[] {7}, 1, new int[] {0}, false))),
                new AnnotationTableDescHelper("notes"), "notes");
        // Both layers go through a save and load before anything is searched, so the notes layer
        // searched below is the reloaded one.
        MapJ loaded = load(save(map));
        Vector<String> name = new Vector<String>(Arrays.asList("NAME"));
        // Finds the feature of mixed whose NAME is "label"; its geometry is the text object that
        // is added to the notes layer.
        FeatureSet fs = loaded.getLayers().getLayer("mixed").searchByAttribute(name, "NAME", new Attribute("label"), null);
        Feature text = fs.getNextFeature();
        Layer notes = loaded.getLayers().getLayer("notes");
        // The new feature has key "label", NAME "label" and the geometry of the text, so a search
        // by key, by attribute or by area can each find it.
        notes.addFeature(new FeatureImpl(new PrimaryKey(new Attribute("label")), text.getGeometry(),
                new Attribute[] {new Attribute("label")}, null, null, null));
        // The search on mixed is disposed once its feature has been added to the notes layer.
        fs.dispose();

        // The rectangle 19..24 by 19..24 holds the text at 20,20, and the attribute search matches
        // the NAME given to the feature.
        FeatureSet[] searches = {notes.searchAll(name, null),
                notes.searchWithinRectangle(name, new DoubleRect(19, 19, 24, 24), null),
                notes.searchByAttribute(name, "NAME", new Attribute("label"), null)};
        for (FeatureSet found : searches) {
            // Each search must return the text feature first, still carrying the string "Hello".
            assertEquals("Hello", ((TextGeometry) found.getNextFeature().getGeometry()).getText());
            found.dispose();
        }
    }
}
