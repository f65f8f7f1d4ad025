/*
 * Lazily created, process-wide layout settings: first row and column for content and for tables
 * (2, 1, 10 and 3 by default), note grouping, a full-style flag and the logo text.
 */
package es.selbezo.sete.jgenerator.poi;

import es.selbezo.sete.jgenerator.Setting;

public class PoiSetting {

    private static PoiSetting instance;

    private int firstRow = 2;

    private int firstCol = 1;

    private int firstRowTable = 10;

    private int firstColTable = 3;

    private boolean groupNotes = true;

    private String logo;

    private boolean applyFullStyles;

    /**
     * Constructor de PoiSetting.
     */
    private PoiSetting() {
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    static PoiSetting getInstance() {
        if (instance == null) {
            instance = new PoiSetting();
        }
        return instance;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public int getFirstColTable() {
        return firstColTable;
    }

    public boolean isGroupNotes() {
        return groupNotes;
    }

    public int getFirstRowTable() {
        return firstRowTable;
    }

    public void setFirstColTable(int firstColTable) {
        this.firstColTable = firstColTable;
    }

    public String getLogo() {
        // The logo text is read from Setting on first use and cached, so a later change in Setting
        // is not seen. A null result is looked up again on the next call.
        if (logo == null) {
            logo = Setting.getInstance().getLogoMsg();
        }
        return logo;
    }

    public boolean isApplyFullStyles() {
        return applyFullStyles;
    }

    public void setApplyFullStyles(boolean applyFullStyles) {
        this.applyFullStyles = applyFullStyles;
    }

}
