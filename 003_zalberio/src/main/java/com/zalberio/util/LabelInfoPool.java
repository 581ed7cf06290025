/*
 * Recycles LabelInfo objects. get takes the first pooled instance, or a default one when the pool
 * is empty, and put appends non-null instances.
 */
package com.zalberio.util;

import com.zalberio.labeltheme.LabelInfo;

import java.util.LinkedList;

/**
 * This class is a very simple object pool. 
 */
public class LabelInfoPool {

	LinkedList pool = new LinkedList();

	public LabelInfoPool() {
		
	}

	public LabelInfo get() {
		LabelInfo resultLabelInfo = null;
		synchronized (pool) {
			if(pool.size() != 0) {
				resultLabelInfo = (LabelInfo)pool.removeFirst();
			}
		} // end synchronized(pool)
		// reset runs outside the lock, on an object that no other caller holds anymore.
		if(resultLabelInfo != null) {
			resultLabelInfo.reset();	
		} 
		else {
			resultLabelInfo = LabelInfo.getDefaultLabelInfo();	
		}
		return resultLabelInfo;
	}

	public void put(LabelInfo p) {
		if(p != null) {
			synchronized (pool) {
				pool.add(p);
			} // end synchronized(pool)
		}
	}
}
