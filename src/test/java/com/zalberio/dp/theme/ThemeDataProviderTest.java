/*
 * Checks that a TAB layer whose request element carries a feature theme list comes back from
 * DataProviderFactory wrapped in a ThemeDataProvider, and that the wrapping changes neither what a
 * query returns nor the QueryParams it is given. themedMixedTab does the setup for both tests: it
 * copies the mixed TAB files into a fresh folder, opens them once without styling to get their
 * TableInfo, then builds the themed layer element from that info. The first test checks the
 * rendition, the feature count and the attribute count; the second checks that the shared default
 * QueryParams still has primary keys switched off afterwards.
 */
package com.zalberio.dp.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.xmlprot.composer.DataProviderFactory;
import com.zalberio.xmlprot.composer.MapCommonElements;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A TAB layer whose request XML carries a feature theme list: the program wraps its provider in
 * a ThemeDataProvider, and the features come back with the theme's rendition.
 */
public class ThemeDataProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Names mixed.tab both when the TableInfo is read and in every query, so the theme list and
     * the queries refer to the same table.
     */
    private final TABTableDescHelper tdh = new TABTableDescHelper("mixed.tab");

    /** The provider the program makes for the mixed TAB table styled by the given theme. */
    private DataProvider themedMixedTab(Theme theme, boolean includeOpaqueEmptySelectionTheme) throws Exception {
        // Files.copy refuses an existing target, so each call copies into a new folder rather than
        // reusing one.
        File dir = tmp.newFolder();
        for (String ext : new String[] {".tab", ".map", ".dat", ".id"}) {
            try (InputStream in = TABTableDescHelper.class.getResourceAsStream("mixed" + ext)) {
                Files.copy(in, new File(dir, "mixed" + ext).toPath());
            }
        }
        // The unstyled provider exists only to supply the TableInfo that createFeatureThemeList
        // needs to build the theme list.
        Element connection = MapCommonElements.createConnection("tab:" + dir.getPath(), null, null, null);
        DataProvider plain = DataProviderFactory.create(
                new Element("MapVectorRequestLayer").addContent(connection), "mixed");
        TableInfo ti = plain.getTableInfo(tdh);

        ThemeList themes = new ThemeList();
        themes.add(theme);
        Element layer = new Element("MapVectorRequestLayer");
        // A new connection element is made because a jdom Element can have only one parent, and
        // the first one already belongs to the unstyled layer element.
        layer.addContent(MapCommonElements.createConnection("tab:" + dir.getPath(), null, null, null));
        layer.addContent(new Element("FeatureStyle").addContent(
                MapCommonElements.createFeatureThemeList(themes.iterator(), ti, includeOpaqueEmptySelectionTheme)));
        return DataProviderFactory.create(layer, "mixed");
    }

    @Test
    public void overrideThemeRendersEveryFeature() throws Exception {
        Rendition red = new RenditionImpl();
        red.setValue(Rendition.FILL, Color.red);
        DataProvider dp = themedMixedTab(new OverrideTheme(red, "red"), false);
        assertTrue(dp instanceof ThemeDataProvider);
        CoordSys cs = CoordSys.longLatWGS84;
        FeatureSet fs = dp.queryAll(tdh, new String[] {"NAME"}, cs, new QueryParams());
        int n = 0;
        Feature f;
        while ((f = fs.getNextFeature()) != null) {
            n++;
            // Only the feature named poly has its fill checked, and the name is compared after
            // trimming.
            if ("poly".equals(f.getAttribute(0).getString().trim())) {
                assertEquals(Color.red, f.getRendition().getValue(Rendition.FILL));
            }
            // only the requested column comes back, not the columns the theme needed
            assertEquals(1, f.getAttributeCount());
        }
        fs.dispose();
        // Five features means the theme dropped none of the table's rows.
        assertEquals(5, n);
        dp.dispose();
    }

    @Test
    public void selectionThemeLeavesTheDefaultParamsAlone() throws Exception {
        SelectionTheme selected = new SelectionTheme("selected");
        selected.setRendition(new RenditionImpl());
        DataProvider dp = themedMixedTab(selected, true);
        // The shared static default is passed on purpose: if the provider switched on primary keys
        // in the params it was handed, that change would stay for every later query.
        dp.queryAll(tdh, new String[] {"NAME"}, CoordSys.longLatWGS84, QueryParams.m_defaultQP).dispose();
        dp.dispose();
        assertFalse(QueryParams.m_defaultQP.getPrimaryKey());
    }
}
