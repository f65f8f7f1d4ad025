// Stand-in for the host OLAP UI library: a Mondrian cell.
package com.teldemex.jpivot.mondrian;

import com.teldemex.jpivot.olap.model.Cell;

public class MondrianCell implements Cell {
	private final mondrian.olap.Cell monCell;

	MondrianCell(mondrian.olap.Cell monCell) {
		this.monCell = monCell;
	}

	public mondrian.olap.Cell getMonCell() {
		return monCell;
	}

	public boolean isNull() {
		return monCell.isNull();
	}

	public Object getValue() {
		return monCell.isNull() ? null : monCell.getValue();
	}

	public String getFormat() {
		return monCell.getCachedFormatString();
	}

	public Object getRootDecoree() {
		return this;
	}
}
