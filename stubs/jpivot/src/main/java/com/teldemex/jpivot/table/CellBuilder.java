// Stand-in for the host OLAP UI library: builds the element of a cell.
package com.teldemex.jpivot.table;

import com.teldemex.jpivot.olap.model.Cell;

import org.w3c.dom.Element;

public interface CellBuilder {
	Element build(Cell cell, boolean even);
}
