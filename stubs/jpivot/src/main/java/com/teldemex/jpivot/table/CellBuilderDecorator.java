// Stand-in for the host OLAP UI library: a cell builder that adds to the element of another one.
package com.teldemex.jpivot.table;

import com.teldemex.jpivot.olap.model.Cell;

import org.w3c.dom.Element;

public class CellBuilderDecorator implements CellBuilder {
	private final CellBuilder delegate;

	public CellBuilderDecorator(CellBuilder delegate) {
		this.delegate = delegate;
	}

	public Element build(Cell cell, boolean even) {
		return delegate.build(cell, even);
	}
}
