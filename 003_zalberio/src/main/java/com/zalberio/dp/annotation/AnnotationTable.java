package com.zalberio.dp.annotation;

import com.zalberio.graphics.Rendition;
import com.zalberio.util.ParamList;

import java.util.Hashtable;

// Private extension of TableInfo to include features, primary key
// and rendition information about the features contained in the table
class AnnotationTable extends com.zalberio.dp.util.TableInfoImpl {
	Hashtable featuresByKey;
	Rendition rendition;
	/**
	 * The feature map is shared with the caller, not copied.
	 */
	AnnotationTable(com.zalberio.dp.TableInfo ti, Hashtable fbk, Rendition ren) throws Exception {
		super(ti);
		this.featuresByKey = fbk;
		this.rendition = ren;
	}
	AnnotationTable(ParamList pl) throws Exception {
		super(pl);
	}
}
