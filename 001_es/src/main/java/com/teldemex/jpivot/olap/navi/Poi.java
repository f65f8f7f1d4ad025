package com.teldemex.jpivot.olap.navi;

import com.teldemex.jpivot.core.Extension;
import com.teldemex.jpivot.olap.model.Cell;

public interface Poi extends Extension {
    public static final String ID = "poi";
    
    /**
     * returns the format string of the Cell
     */
    public String getFormatString(Cell cell);
    
    /**
     * returns the raw value of the Cell
     */
    public Object getRawValue(Cell cell);
}
