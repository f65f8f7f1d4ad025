/*
 * Extension, looked up by the id "secret", that tells whether a cell is secret; in MondrianSecret,
 * isSecret stays false until update has set scheme and cube.
 */
package com.teldemex.jpivot.olap.navi;

import com.teldemex.jpivot.core.Extension;
import com.teldemex.jpivot.olap.model.Cell;
import com.teldemex.wcf.controller.RequestContext;

public interface Secret extends Extension {
    public static final String ID = "secret";

    public boolean isSecret(Cell cell, SignatureHandle h);

 	void update(RequestContext context); 
	 
}
