// Stand-in for the host OLAP UI library: a change of a model.
package com.teldemex.jpivot.core;

import java.util.EventObject;

import com.teldemex.jpivot.olap.model.OlapModel;

public class ModelChangeEvent extends EventObject {
	public ModelChangeEvent(OlapModel source) {
		super(source);
	}
}
