// Stand-in for the host OLAP UI library: a cell of a result.
package com.teldemex.jpivot.olap.model;

public interface Cell {
	boolean isNull();

	/** The raw value, a Number for numeric cells. */
	Object getValue();

	/** The format string of the cell, null if it has none. */
	String getFormat();

	Object getRootDecoree();
}
