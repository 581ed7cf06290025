package com.zalberio.graphics.text;

import com.zalberio.util.ParamList;

import java.io.Serializable;

/**
 * The priority of a label when it is rendered on the same image as other labels. Priority is used by the
 * collision checking algorithm to select which of two conflicting labels to draw and which to leave undrawn.
 * By default the conflict is decided by comparing the group priority and if the two labels share the same group priority, 
 * the intra-layer priority is then used to decide on the conflict.
 * If a different conflict criteria is required the user should override the compareTo method by extending the
 * LabelPriority class. Note, that for the conflict decision algorithm to hold, the transitivity rule has to be obeyed,
 * that is <code> a &lt b &lt c</code> implies <code>a &lt c </code> for any label priorities <code>a, b, c</code>
 */
public class LabelPriority implements Serializable {
	private int groupPriority;
	private double intraLayerPriority;
	/**
	 * The cumulative flags are stored and reported, but compareTo and the parameter list never use
	 * them.
	 */
	private boolean priorityCumulative;
	private boolean intraLayerPriorityCumulative;
	
	/**
	 * Both keys are shared by loadParamList and getParamList, so a list written by one reads back
	 * in the other.
	 */
	private static final String GROUP_PRIORITY_KEY = "groupPriority";

	private static final String INTRA_LAYER_PRIORITY_KEY = "intraLayerPriority";

	/**
	 * Creates a label priority of the given group priority value. Labels with the higher group priority values
	 * have always priority over labels with lower group priority value when label conflict occurs.
	 *
	 * @param groupPriority the label priority value
	 */
	public LabelPriority(int groupPriority) {
		// The intra-layer priority is 0 and both cumulative flags are false.
		this(groupPriority, 0);
	}

	/**
	 * Creates a label priority of the given group priority and intra-layer values. Note that the intra layer priority does not
	 * have any affect when no other labels share the same group priority with a given label.
	 * @param groupPriority the group priority value
	 * @param intraLayerPriority the intra layer priority value
	 */
	public LabelPriority(int groupPriority, double intraLayerPriority) {
		setValues(groupPriority, intraLayerPriority, false, false);
	}

	/**
	 * Creates a label priority of the given group priority and intra-layer values.
	 *
	 * @param groupPriority the group priority value
	 * @param intraLayerPriority the intra layer priority value
	 * @param priorityCumulative true if the priority should be priority cumulative.
	 * @param intraLayerPriorityCumulative true if the intra layer priority should be priority cumulative
	 */
	public LabelPriority(int groupPriority, double intraLayerPriority, boolean priorityCumulative, boolean intraLayerPriorityCumulative) {
		setValues(groupPriority, intraLayerPriority, priorityCumulative, intraLayerPriorityCumulative);
	}

	/**
	 * Creates a label priority of the given parameter list values. The expected label priority keys in the parameter list
	 * are: <br/>
	 * <br/><code>groupPriority</code> - the group priority value to be taken into account when the priorities of two labels
	 * are compared <br/>
	 * <code>intraLayerPriority</code> - the intra layer priority value that is used to compare labels from the same
	 * layer
	 * @param params the parameter containing label priority values
	 * @throws Exception if the priority values in the parameter list cannot be read
	 */
	public LabelPriority(ParamList params) throws Exception {
		// Both cumulative flags stay false because loadParamList reads only the two priorities.
		loadParamList(params);
	}

	/**
	 * Sets the values of this label priority.
	 * @param groupPriority the group priority value
	 * @param intraLayerPriority the intra layer priority value
	 * @param priorityCumulative true if the priorities should be priority cumulative.
	 * @param intraLayerPriorityCumulative true if the intra layer priority should be priority cumulative
	 */
	void setValues(int groupPriority, double intraLayerPriority, boolean priorityCumulative, boolean intraLayerPriorityCumulative) {
		this.groupPriority = groupPriority;
		this.intraLayerPriority = intraLayerPriority;
		this.priorityCumulative = priorityCumulative;
		this.intraLayerPriorityCumulative = intraLayerPriorityCumulative;
	}

	/**
	 * A missing key falls back to 0 or 0.0, and the cumulative flags are left untouched.
	 */
	void loadParamList(ParamList params) throws Exception {
		groupPriority = params.getInt(GROUP_PRIORITY_KEY, 0);
		intraLayerPriority = params.getDouble(INTRA_LAYER_PRIORITY_KEY, 0.0D);
	}

	/**
	 * The cumulative flags are not written, so a round trip through a ParamList resets them to
	 * false.
	 */
	public ParamList getParamList() {
		ParamList params = new ParamList();
		params.put(GROUP_PRIORITY_KEY, groupPriority);
		params.put(INTRA_LAYER_PRIORITY_KEY, intraLayerPriority);
		return params;
	}

	/**
	 * Returns the group priority of this label priority.
	 * @return group priority as int
	 */
	public int getGroupPriority() {
		return groupPriority;
	}

	public void setGroupPriority(int groupPriority) {
		this.groupPriority = groupPriority;
	}

	/**
	 * Returns the intra layer priority of this label priority.
	 * @return intra layer priority as double
	 */
	public double getIntraLayerPriority() {
		return intraLayerPriority;
	}

	public void setIntraLayerPriority(double intraLayerPriority) {
		this.intraLayerPriority = intraLayerPriority;
	}

	public boolean isPriorityCumulative() {
		return priorityCumulative;
	}

	public boolean isIntraLayerPriorityCumulative() {
		return intraLayerPriorityCumulative;
	}

	/**
	 * Compares the group priority of this label priority against the other label's group priority and return
	 * the difference of the group priorities. If group priorities are equal, the sign of the difference of the intra layer group priority
	 * values is returned.
	 *
	 * @param other the priority of another label to be compared against this priority.
	 * @return positive integer if this priority is considered higher, zero if priorities are equal and
	 * negative integer if the priority of the given object is higher.
	 */
	public int compareTo(LabelPriority other) {
		// Callers in this package look only at the sign of the result, and a label wins only when
		// the result is above zero.
		int res = groupPriority - other.getGroupPriority();
		if (res == 0) {
			// Only the sign of the intra-layer comparison is returned, so values less than 1 apart
			// still differ. For example, 2.9 against 2.0 gives 1, while 2.0 against 2.0 gives 0.
			res = Double.compare(intraLayerPriority, other.getIntraLayerPriority());
		}
		return res;
	}
}
