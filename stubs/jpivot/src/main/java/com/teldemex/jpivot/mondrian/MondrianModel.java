// Stand-in for the host OLAP UI library: the model over a Mondrian connection and one MDX query.
package com.teldemex.jpivot.mondrian;

import com.teldemex.jpivot.core.Extension;
import com.teldemex.jpivot.core.ModelChangeEvent;
import com.teldemex.jpivot.core.ModelChangeListener;
import com.teldemex.jpivot.olap.model.Member;
import com.teldemex.jpivot.olap.model.OlapException;
import com.teldemex.jpivot.olap.model.OlapModel;
import com.teldemex.jpivot.olap.model.Result;
import com.teldemex.jpivot.olap.query.MdxOlapModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mondrian.olap.Connection;
import mondrian.olap.DriverManager;
import mondrian.olap.Util;

public class MondrianModel implements OlapModel, MdxOlapModel {
	private String mdxQuery;
	private Util.PropertyList connectProperties;
	private Connection connection;
	private String connectedWith;
	private MondrianQueryAdapter queryAdapter;
	private MondrianResult result;
	private final Map<String, Extension> extensions = new HashMap<String, Extension>();
	private final List<ModelChangeListener> listeners = new ArrayList<ModelChangeListener>();

	public void addExtension(Extension extension) {
		extension.setModel(this);
		extensions.put(extension.getId(), extension);
	}

	public Extension getExtension(String id) {
		return extensions.get(id);
	}

	public void addModelChangeListener(ModelChangeListener l) {
		listeners.add(l);
	}

	public void removeModelChangeListener(ModelChangeListener l) {
		listeners.remove(l);
	}

	public void setMdxQuery(String mdxQuery) {
		this.mdxQuery = mdxQuery;
	}

	public void setConnectString(String connectString) {
		this.connectProperties = Util.parseConnectString(connectString);
	}

	public void setConnectProperties(Util.PropertyList connectProperties) {
		this.connectProperties = connectProperties;
	}

	public Util.PropertyList getConnectProperties() {
		return connectProperties;
	}

	/**
	 * Connects (again when the connection settings changed since the last call) and parses the
	 * query; the result is computed on the next getResult.
	 */
	public void initialize() {
		if (connection == null || !connectProperties.toString().equals(connectedWith)) {
			if (connection != null) {
				connection.close();
			}
			connection = DriverManager.getConnection(connectProperties, null);
			connectedWith = connectProperties.toString();
		}
		queryAdapter = new MondrianQueryAdapter(connection.parseQuery(mdxQuery));
		result = null;
		for (ModelChangeListener l : new ArrayList<ModelChangeListener>(listeners)) {
			l.structureChanged(new ModelChangeEvent(this));
		}
	}

	public MondrianQueryAdapter getQueryAdapter() {
		return queryAdapter;
	}

	public Result getResult() throws OlapException {
		if (queryAdapter == null) {
			throw new OlapException("Model not initialized");
		}
		if (result == null) {
			result = new MondrianResult(connection.execute(queryAdapter.getMonQuery()));
		}
		return result;
	}

	public Member lookupMemberByUName(String uniqueName) {
		mondrian.olap.Member m = queryAdapter.getSchemaReader().withLocus()
				.getMemberByUniqueName(Util.parseIdentifier(uniqueName), false);
		return m == null ? null : new MondrianMember(m);
	}
}
