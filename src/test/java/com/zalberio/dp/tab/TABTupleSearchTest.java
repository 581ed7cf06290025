/*
 * Copies the four files of the mixed table from the test resources into a temporary folder, opens
 * them with the table library provider, and runs one search by several (record number, name)
 * tuples with an equality operator on each searched column. Each feature the search returns
 * contributes its trimmed name to a list, which is compared as text.
 */
package com.zalberio.dp.tab;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.tab.dp.TABDataProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Searches of mixed.tab by tuples of (record number, name) through the table library provider. */
public class TABTupleSearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The value order must match the searched column list: record number for the key pseudo-column
     * first, then NAME.
     */
    private static AttTuple tuple(int row, String name) {
        AttTuple t = new AttTuple(new Attribute(row));
        t.add(new Attribute(name));
        return t;
    }

    @Test
    public void tupleMatchesOnlyWhenEveryValueMatches() throws Exception {
        File dir = tmp.newFolder();
        // The .tab, .map, .dat and .id files are copied together so the whole table sits in the
        // folder handed to the provider.
        for (String n : new String[] {"mixed.tab", "mixed.map", "mixed.dat", "mixed.id"}) {
            try (InputStream in = getClass().getResourceAsStream(n)) {
                Files.copy(in, new File(dir, n).toPath());
            }
        }
        TABDataProvider dp = new TABDataProvider(dir.getPath());
        List tuples = new ArrayList();
        // records 1, 2 and 5 are "pt", "line" and "pt2": the names of the first two tuples are
        // found, but each with the other's record number, so only the third tuple matches
        tuples.add(tuple(1, "line"));
        tuples.add(tuple(2, "pt"));
        tuples.add(tuple(5, "pt2"));
        // The first list gives the returned columns (NAME at index 0). The second gives the
        // searched columns, paired by position with the operators and with the values of each
        // tuple.
        FeatureSet fs = dp.queryByAttributes(new TABTableDescHelper("mixed.tab"), CoordSys.longLatWGS84,
                Arrays.asList(new String[] {"NAME", "VAL"}),
                new ArrayList(Arrays.asList(new String[] {TABDataProvider.KEY_COLUMN_NAME, "NAME"})),
                Arrays.asList(new AttOperator[] {AttOperator.eq, AttOperator.eq}), tuples, new QueryParams());
        List names = new ArrayList();
        Feature f;
        // The loop ends when getNextFeature returns null.
        while ((f = fs.getNextFeature()) != null) {
            names.add(f.getAttribute(0).getString().trim());
        }
        // The feature set is released before the provider that produced it.
        fs.dispose();
        dp.dispose();
        // Comparing the whole list checks both that pt2 is found and that no other feature comes
        // back.
        assertEquals("[pt2]", names.toString());
    }
}
