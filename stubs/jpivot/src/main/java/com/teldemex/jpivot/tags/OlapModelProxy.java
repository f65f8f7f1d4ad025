// Stand-in for the host OLAP UI library: the model a table sees, delegating to the root model.
package com.teldemex.jpivot.tags;

import com.teldemex.jpivot.core.Extension;
import com.teldemex.jpivot.core.ModelChangeListener;
import com.teldemex.jpivot.olap.model.OlapException;
import com.teldemex.jpivot.olap.model.OlapModel;
import com.teldemex.jpivot.olap.model.Result;

public class OlapModelProxy implements OlapModel {
	private final OlapModel rootModel;

	public OlapModelProxy(OlapModel rootModel) {
		this.rootModel = rootModel;
	}

	public OlapModel getRootModel() {
		return rootModel;
	}

	public Result getResult() throws OlapException {
		return rootModel.getResult();
	}

	public Extension getExtension(String id) {
		return rootModel.getExtension(id);
	}

	public void addModelChangeListener(ModelChangeListener l) {
		rootModel.addModelChangeListener(l);
	}

	public void removeModelChangeListener(ModelChangeListener l) {
		rootModel.removeModelChangeListener(l);
	}
}
