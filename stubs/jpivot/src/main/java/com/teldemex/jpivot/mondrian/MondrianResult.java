// Stand-in for the host OLAP UI library: a Mondrian result.
package com.teldemex.jpivot.mondrian;

import com.teldemex.jpivot.olap.model.Axis;
import com.teldemex.jpivot.olap.model.Cell;
import com.teldemex.jpivot.olap.model.Position;
import com.teldemex.jpivot.olap.model.Result;

import java.util.ArrayList;
import java.util.List;

public class MondrianResult implements Result {
	private final mondrian.olap.Result monResult;

	MondrianResult(mondrian.olap.Result monResult) {
		this.monResult = monResult;
	}

	public Axis[] getAxes() {
		mondrian.olap.Axis[] monAxes = monResult.getAxes();
		Axis[] axes = new Axis[monAxes.length];
		for (int i = 0; i < axes.length; i++) {
			axes[i] = toAxis(monAxes[i]);
		}
		return axes;
	}

	public Axis getSlicer() {
		return toAxis(monResult.getSlicerAxis());
	}

	public List<Cell> getCells() {
		mondrian.olap.Axis[] monAxes = monResult.getAxes();
		int count = 1;
		for (mondrian.olap.Axis a : monAxes) {
			count *= a.getPositions().size();
		}
		List<Cell> cells = new ArrayList<Cell>(count);
		for (int k = 0; k < count; k++) {
			int[] pos = new int[monAxes.length];
			for (int i = 0, rest = k; i < pos.length; i++) {
				int size = monAxes[i].getPositions().size();
				pos[i] = rest % size;
				rest /= size;
			}
			cells.add(new MondrianCell(monResult.getCell(pos)));
		}
		return cells;
	}

	public Object getRootDecoree() {
		return this;
	}

	private static Axis toAxis(mondrian.olap.Axis monAxis) {
		List<Position> positions = new ArrayList<Position>();
		for (mondrian.olap.Position p : monAxis.getPositions()) {
			positions.add(new MondrianPosition(p));
		}
		return () -> positions;
	}
}
