// Stand-in for the host OLAP UI library: the parsed Mondrian query of a model.
package com.teldemex.jpivot.mondrian;

import mondrian.olap.Query;
import mondrian.olap.SchemaReader;

public class MondrianQueryAdapter {
	private final Query monQuery;

	MondrianQueryAdapter(Query monQuery) {
		this.monQuery = monQuery;
	}

	public Query getMonQuery() {
		return monQuery;
	}

	public SchemaReader getSchemaReader() {
		return monQuery.getSchemaReader(true);
	}
}
