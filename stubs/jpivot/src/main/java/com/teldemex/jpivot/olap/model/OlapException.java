// Stand-in for the host OLAP UI library: error of an OLAP model.
package com.teldemex.jpivot.olap.model;

public class OlapException extends Exception {
	public OlapException(String message) {
		super(message);
	}
}
