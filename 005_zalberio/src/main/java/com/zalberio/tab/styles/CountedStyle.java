package com.zalberio.tab.styles;

import com.zalberio.util.io.MIByteBuffer;

import java.awt.Color;

/**
 * Base for styles shared by many features in a file. The use count is part of the serialized
 * record and of equality.
 */
public abstract class CountedStyle implements Style {
	private static final byte NULL_BYTE = 0;

	/**
	 * Used count of current style.
	 */
	private int m_useCount = 0;

	/**
	 * Returns the use count - the number of times that this style is referenced by
   * a MapInfo feature within a particular tab file.
	 */
	public int getUseCount() {
		return m_useCount;
	}

	void setUseCount(int count) {
		this.m_useCount = count;
	}

	void addUse() {
		++m_useCount;
	}

	void removeUse() {
		// No lower bound is enforced, so unbalanced calls can drive the count negative.
		--m_useCount;
	}


	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if(!(o instanceof CountedStyle)) {
			return false;
		}
		final CountedStyle that = (CountedStyle)o;
		// Compares only the use count. Subclasses add their own field checks on top of this.
		return that.m_useCount == this.m_useCount;
	}


	public int hashCode(){
		// Equal objects have equal counts, so this hash is consistent with equals().
		return m_useCount;
	}

	/**
	 * Writes Color's RGB values data to the specified <code>MIByteBuffer</code>.
	 * If color is null, reserved 3 bytes will be filled with zeroes.
	 * @param color contains source RBG values
	 * @param buffer is a target where color will be written
	 */
	protected void writeColor(Color color, MIByteBuffer buffer){
	  // Always writes exactly 3 bytes, so the record size stays fixed even when the color is null.
	  if( null !=  color){
		buffer.put((byte)color.getRed());
		buffer.put((byte)color.getGreen());
		buffer.put((byte)color.getBlue());
	  }else{
		// if null color, reserve 3 bytes
		buffer.put(NULL_BYTE);
		buffer.put(NULL_BYTE);
		buffer.put(NULL_BYTE);
	  }
	}

}
