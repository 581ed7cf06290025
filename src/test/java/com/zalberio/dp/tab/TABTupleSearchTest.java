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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Searches of mixed.tab by tuples of (record number, name) through the table library provider. */
public class TABTupleSearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static AttTuple tuple(int row, String name) {
        AttTuple t = new AttTuple(new Attribute(row));
        t.add(new Attribute(name));
        return t;
    }

    @Test
    public void tupleMatchesOnlyWhenEveryValueMatches() throws Exception {
        TABDataProvider dp = new TABDataProvider(TABDataProviderTest.copy(tmp, TABDataProviderTest.class,
                "mixed.tab", "mixed.map", "mixed.dat", "mixed.id").getPath());
        List tuples = new ArrayList();
        // record 1 is "pt" and record 2 is "line": the first tuple matches, the second pairs
        // record 2 with the name of record 1 and must not match
        tuples.add(tuple(1, "pt"));
        tuples.add(tuple(2, "pt"));
        FeatureSet fs = dp.queryByAttributes(new TABTableDescHelper("mixed.tab"), CoordSys.longLatWGS84,
                Arrays.asList(new String[] {"NAME", "VAL"}),
                new ArrayList(Arrays.asList(new String[] {TABDataProvider.KEY_COLUMN_NAME, "NAME"})),
                Arrays.asList(new AttOperator[] {AttOperator.eq, AttOperator.eq}), tuples, new QueryParams());
        List names = new ArrayList();
        Feature f;
        while ((f = fs.getNextFeature()) != null) {
            names.add(f.getAttribute(0).getString().trim());
        }
        fs.dispose();
        dp.dispose();
        assertEquals("[pt]", names.toString());
    }
}
