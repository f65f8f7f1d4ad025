// Stand-in for the host OLAP UI library: makes the Mondrian models.
package com.teldemex.jpivot.tags;

import com.teldemex.jpivot.mondrian.MondrianMemberTree;
import com.teldemex.jpivot.mondrian.MondrianModel;

public class MondrianModelFactory {
	/** A new model that already holds the member tree extension. */
	public static MondrianModel instance() {
		MondrianModel model = new MondrianModel();
		model.addExtension(new MondrianMemberTree());
		return model;
	}
}
