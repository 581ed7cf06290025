package com.zalberio.beans.addlayer;

import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.orasw.OraSpwTableDescHelper;

public class PageORASWp3
    extends PageJDBCp3
{
    /**
     * Passes 0 to PageJDBCp3.
     */
    public PageORASWp3()
    {
        super(0);
    }

    /**
     * Builds the table description only after the base page accepts its fields. Unlike the other
     * page's version, no coordinate system is passed for a table; a query needs one.
     */
    public boolean validatePage(AddLayerWizard wizard)
    {
        if (super.validatePage(wizard)) {

            OraSpwTableDescHelper tdesc;

            // without a query the description is built from the table name
            if (query == null) {

                tdesc = new OraSpwTableDescHelper(tableName,
                    useQuotes,
                    geometryColumn,
                    renditionColumn,
                    renditionType,
                    null,
                    RenditionType.none,
                    null,
                    null,
                    owner);
            }
            else {
                // The query form takes the key column second and no owner.
                // Match this order exactly when changing the arguments.
                tdesc = new OraSpwTableDescHelper(query,
                    new String[] {keyColumn},
                    geometryColumn,
                    renditionColumn,
                    renditionType,
                    null,
                    RenditionType.none,
                    coordSys);
            }

            wizard.setTableDescHelper(tdesc);

            return true;
        }
        else
            return false;
    }
}
