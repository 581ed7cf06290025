/*
 * Static helpers that turn AttValue elements into primary keys and add them to a Selection, either
 * one attribute per key or one tuple per key.
 */
package com.zalberio.xmlprot.composer;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.mapj.Selection;

import java.util.Iterator;

import org.jdom.Element;

/**
 * Incrementally builds up a selection object comprised of either
 * attributes or attribute tuples.
 *
 */
public class SelectionAttributes {
    
    public final static void addAttributeToSelection(Element value,Selection sel,int colType) {
        if (value!=null) {
            // A null element adds nothing, and neither does a null attribute from the helper.
            Attribute att =LabelXMLHelper.createAttribute(value,colType);
            if (att != null) sel.add(new PrimaryKey(att));
        }
    }    
    
    public final static void addAttributeTupleToSelection(Element value,Selection sel,int[] colType) {
        if (value != null) {
            Iterator j = value.getChildren("AttValue").iterator();
            // The array is sized from colType, and each AttValue is parsed with the type at its
            // own position; a tuple with fewer values leaves its last slots null.
            Attribute[] pk = new Attribute[colType.length];
            int i=0;
            while (j.hasNext()) {
                Attribute a = LabelXMLHelper.createAttribute((Element)j.next(),colType[i]);
                pk[i++] = a;
            }
            sel.add(new PrimaryKey(pk));
        }
    }
}
