// Stand-in for the host OLAP UI library: an extension that a model holds under its id.
package com.teldemex.jpivot.core;

import com.teldemex.jpivot.olap.model.OlapModel;

public interface Extension {
	String getId();

	void setModel(OlapModel model);
}
