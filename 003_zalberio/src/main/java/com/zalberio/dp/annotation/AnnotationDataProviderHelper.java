/*
 * Packs the start-up parameters for this data source into a ParamList: an init sub-list holding
 * either the raw feature-set bytes under featureset or a table definition's parameters under
 * tableinfo.
 */
package com.zalberio.dp.annotation;

import com.zalberio.dp.util.DataProviderHelperImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.util.ParamList;

import java.io.Serializable;

public class AnnotationDataProviderHelper
    extends DataProviderHelperImpl
    implements Serializable{
	private ParamList m_pl;
	private com.zalberio.dp.util.TableInfoImpl m_tableInfo;

	public AnnotationDataProviderHelper() {
		m_pl = new ParamList();
	}

	// constructor taking the bytes of a feature set.
	public AnnotationDataProviderHelper(byte[] data) {
		m_pl = new ParamList();
		ParamList initPL = new ParamList();
		initPL.put("featureset", data);
		m_pl.put("init", initPL);
	}

	/**
	 * Only this constructor keeps the table definition; getTableInfo returns null for the other
	 * two.
	 */
	public AnnotationDataProviderHelper(com.zalberio.dp.util.TableInfoImpl tableInfo) throws Exception {
		m_tableInfo = tableInfo;
		m_pl = new ParamList();
		ParamList initPL = new ParamList();
		initPL.put("tableinfo", tableInfo.getParamList());
		m_pl.put("init", initPL);
	}

	public ParamList getParamList() {
		return m_pl;
	}

	public TableInfoImpl getTableInfo() {
		return m_tableInfo;
	}

	public void setParamList(ParamList m_pl) throws Exception {
		this.m_pl = m_pl;
	}
}
