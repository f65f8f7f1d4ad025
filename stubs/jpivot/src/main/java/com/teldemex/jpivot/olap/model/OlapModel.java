// Stand-in for the host OLAP UI library: a model that runs a query and holds extensions.
package com.teldemex.jpivot.olap.model;

import com.teldemex.jpivot.core.Extension;
import com.teldemex.jpivot.core.ModelChangeListener;

public interface OlapModel {
	Result getResult() throws OlapException;

	Extension getExtension(String id);

	void addModelChangeListener(ModelChangeListener l);

	void removeModelChangeListener(ModelChangeListener l);
}
