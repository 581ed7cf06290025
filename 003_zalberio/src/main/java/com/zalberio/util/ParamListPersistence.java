package com.zalberio.util;

/**
 * An object that a ParamList can store and recreate: ParamList writes the class name and
 * the object's getParamList(), and ParamList.create makes a new instance and calls init
 * with that ParamList.
 */
public interface ParamListPersistence
{
	/**
	 * Initializes this object from the ParamList that getParamList returned.
	 */
	public void init(ParamList pl) throws Exception;

	/**
	 * @return the state of this object as a ParamList.
	 */
	public ParamList getParamList();
}
