/*
 * A wizard page built on PageJDBCp3 that, after the base page accepts its input, builds an
 * OraSoTableDescHelper from the inherited table settings and stores it on the wizard. A null query
 * selects the table-name form, with an owner; otherwise the query form is used, with the key
 * column and no owner.
 */
package com.zalberio.beans.addlayer;

import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.oraso.OraSoTableDescHelper;

public class PageORASOp3
    extends PageJDBCp3
{
    public PageORASOp3()
    {
        super(2);
    }

    /**
     * When the base page rejects its input, this returns false and leaves the wizard's table
     * description unchanged.
     */
    public boolean validatePage(AddLayerWizard wizard)
    {
        if (super.validatePage(wizard)) {

            OraSoTableDescHelper tdesc;

            // without a query the description is built from the table name
            if (query == null) {

                tdesc = new OraSoTableDescHelper(tableName,
                    useQuotes,
                    null,
                    geometryColumn,
                    renditionColumn,
                    renditionType,
                    null,
                    RenditionType.none,
                    coordSys,
                    0,
                    owner);
            }
            else {

                // The query form also carries the key column, but no owner.
                tdesc = new OraSoTableDescHelper(query,
                    new String[] {keyColumn},
                    geometryColumn,
                    renditionColumn,
                    renditionType,
                    null,
                    RenditionType.none,
                    coordSys,
                    0);
            }

            wizard.setTableDescHelper(tdesc);

            return true;
        }
        else
            return false;
    }
}
