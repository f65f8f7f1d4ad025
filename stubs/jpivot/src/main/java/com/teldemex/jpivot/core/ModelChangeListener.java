// Stand-in for the host OLAP UI library: told when the model's query or structure changes.
package com.teldemex.jpivot.core;

public interface ModelChangeListener {
	void modelChanged(ModelChangeEvent e);

	void structureChanged(ModelChangeEvent e);
}
