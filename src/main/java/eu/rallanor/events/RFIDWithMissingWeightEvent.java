/*
 * Holds a list of RFIDData in a public field; the null initializer is always replaced by the
 * constructor argument.
 */
package eu.rallanor.events;

import eu.rallanor.dao.RFIDData;

import java.util.List;

public class RFIDWithMissingWeightEvent {
	public List<RFIDData> rfids = null;

	public RFIDWithMissingWeightEvent(List<RFIDData> rfids) {
		this.rfids = rfids;
	}

}
