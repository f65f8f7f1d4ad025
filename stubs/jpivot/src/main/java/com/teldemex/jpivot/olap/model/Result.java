// Stand-in for the host OLAP UI library: the result of a query.
package com.teldemex.jpivot.olap.model;

import java.util.List;

public interface Result {
	/** The cells, row by row, the first axis varying fastest. */
	List<Cell> getCells();

	Axis getSlicer();

	Object getRootDecoree();
}
