/*
 * Extension, looked up by the id "cellsWriter", that writes cells for a given request context.
 */
package com.teldemex.jpivot.olap.navi;

import com.teldemex.jpivot.core.Extension;
import com.teldemex.wcf.controller.RequestContext;

public interface CellsWriter extends Extension {
    public static final String ID = "cellsWriter";

    public void writeCells(RequestContext context);
}
