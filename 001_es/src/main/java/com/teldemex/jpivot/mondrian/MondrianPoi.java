/*
 * Reads the cached format string and the raw value straight from the Mondrian cell behind a
 * wrapped cell.
 */
package com.teldemex.jpivot.mondrian;

import com.teldemex.jpivot.core.ExtensionSupport;
import com.teldemex.jpivot.olap.model.Cell;
import com.teldemex.jpivot.olap.navi.Poi;

public class MondrianPoi extends ExtensionSupport implements Poi {

  public MondrianPoi() {
    super.setId("poi");
  }
  
  /**
   * @see com.teldemex.jpivot.olap.navi.Poi#getFormatString(com.teldemex.jpivot.olap.model.Cell)
   */
  @Override
  public String getFormatString(Cell cell) {
    // The cast requires a MondrianCell; any other Cell throws ClassCastException.
    return ((MondrianCell)cell).getMonCell().getCachedFormatString();
  }

  /**
   * @see com.teldemex.jpivot.olap.navi.Poi#getRawValue(com.teldemex.jpivot.olap.model.Cell)
   */
  @Override
  public Object getRawValue(Cell cell) {
		return ((MondrianCell)cell).getMonCell().getValue();
  }
}
