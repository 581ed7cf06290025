package com.zalberio.mapj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.labeltheme.OverrideLabelTheme;
import com.zalberio.unit.LinearUnit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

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
        return out.toString("UTF-8");
    }

    private static MapJ load(String definition) throws Exception {
        MapJ map = new MapJ();
        map.loadMapDefinition(new ByteArrayInputStream(definition.getBytes("UTF-8")));
        return map;
    }

    private static String withoutBounds(String definition) {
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
        lp.setOverlapAllowed(true);
        layer.getLabelThemeList().add(new OverrideLabelTheme(lp, "all labels"));

        String first = save(map);
        MapJ loaded = load(first);
        LabelThemeList themes = loaded.getLayers().elementAt(0).getLabelThemeList();
        assertEquals(1, themes.size());
        OverrideLabelTheme theme = (OverrideLabelTheme) themes.elementAt(0);
        assertEquals("all labels", theme.getName());
        assertTrue(theme.getLabelProperties().isOverlapAllowed());
        assertEquals(withoutBounds(first), withoutBounds(save(loaded)));
    }

    /** The visibility and zoom range of an annotation layer survive saving and loading. */
    @Test
    public void annotationLayerKeepsItsVisibilityAndZoomRange() throws Exception {
        TableInfoImpl ti = new TableInfoImpl("notes", CoordSys.longLatWGS84, new String[] {"ID"}, new int[] {4}, 1,
                new int[] {0}, false);
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        Layer layer = map.getLayers().add(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                new AnnotationTableDescHelper("notes"), "notes");
        layer.setVisible(false);
        layer.setZoomLayer(true);
        layer.setZoomMin(5, LinearUnit.kilometer);
        layer.setZoomMax(800, LinearUnit.kilometer);

        String first = save(map);
        Layer loaded = load(first).getLayers().elementAt(0);
        assertTrue(loaded.isAnnotationLayer());
        assertFalse(loaded.isVisible());
        assertTrue(loaded.isZoomLayer());
        assertEquals(layer.getZoomMin(), loaded.getZoomMin(), 1e-6);
        assertEquals(layer.getZoomMax(), loaded.getZoomMax(), 1e-6);
    }
}
