package com.zalberio.beans.addlayer;

import com.zalberio.dp.jdbc.oraso.OraSoTableDescHelper;

public class PageORASOp3
    extends PageJDBCp3
{
    /**
     * Passes 2 to PageJDBCp3, while the spatialware page passes 0.
     */
    public PageORASOp3()
    {
        super(2);
    }

    /**
     * Builds the table description only after the base page accepts its fields. The rendering and
     * coordinate fields are passed through as the base class set them.
     */
    public boolean validatePage(AddLayerWizard wizard)
    {
        if (super.validatePage(wizard)) {

            OraSoTableDescHelper tdesc;

            // without a query the description is built from the table name
            if (query == null) {

                tdesc = new OraSoTableDescHelper(tableName,
                    owner,
                    readOnly,
                    xColumn,
                    yColumn,
                    geometryColumn,
                    renditionType,
                    renditionColumn,
                    coordSys);
            }
            else {

                // The query form also carries the query name and key column, and owner comes third
                // rather than second.
                tdesc = new OraSoTableDescHelper(query,
                    queryName,
                    owner,
                    readOnly,
                    xColumn,
                    yColumn,
                    geometryColumn,
                    renditionType,
                    renditionColumn,
                    coordSys,
                    keyColumn);
            }

            wizard.setTableDescHelper(tdesc);

            return true;
        }
        else
            return false;
    }
}
