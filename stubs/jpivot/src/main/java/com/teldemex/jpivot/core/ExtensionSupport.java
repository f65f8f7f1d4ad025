// Stand-in for the host OLAP UI library: base of the extensions.
package com.teldemex.jpivot.core;

import com.teldemex.jpivot.olap.model.OlapModel;
import com.teldemex.jpivot.tags.OlapModelProxy;

public abstract class ExtensionSupport implements Extension {
	private String id;
	private OlapModel model;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setModel(OlapModel model) {
		this.model = model;
	}

	/** The root model (a MondrianModel), never a proxy. */
	public OlapModel getModel() {
		return model instanceof OlapModelProxy ? ((OlapModelProxy) model).getRootModel() : model;
	}
}
