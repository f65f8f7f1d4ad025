// Stand-in for the host OLAP UI library: a hierarchy.
package com.teldemex.jpivot.olap.model;

public interface Hierarchy {
	Level[] getLevels();
}
