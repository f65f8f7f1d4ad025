// Stand-in for the host OLAP UI library: an axis of a result.
package com.teldemex.jpivot.olap.model;

import java.util.List;

public interface Axis {
	List<Position> getPositions();
}
