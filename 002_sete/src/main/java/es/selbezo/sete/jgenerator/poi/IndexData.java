/*
 * Holds one map entry's tag name, xml:id, abbreviated title and xi:include href, plus the position
 * and address of its cell on the metadata sheet. The title and index-sheet position are set
 * through inherited members.
 */
package es.selbezo.sete.jgenerator.poi;

/**
 * POJO que encapsula la información de cada elemento del mapa.
 */
public class IndexData extends Data {

    private String tagName;

    private String id;

    private String titleabbrev;

    /**
     * Valor del atributo href del elemento xi:include.
     */
    private String include;

    /**
     * Set by MetadataBuilder; for the book root it ends up holding the root's data-row cell, not
     * its title cell.
     */
    protected String adressMeta;

    protected int sheetRowMeta;

    protected int sheetColMeta;

    IndexData(String tagName, String id) {
        this.tagName = tagName;
        this.id = id;
    }

    public String getTagName() {
        return tagName;
    }

    public String getId() {
        return id;
    }

    public String getTitleabbrev() {
        return titleabbrev;
    }

    public void setTitleabbrev(String titleabbrev) {
        this.titleabbrev = titleabbrev;
    }

    public String getInclude() {
        return include;
    }

    public void setInclude(String include) {
        this.include = include;
    }

    /**
     * True only when an href is present and begins with "expand_deploy"; a null href gives false.
     */
    public boolean isExpandDeploy() {
        return include != null && include.startsWith("expand_deploy");
    }

    public String getAdressMeta() {
        return adressMeta;
    }

    public void setAdressMeta(String adressMeta) {
        this.adressMeta = adressMeta;
    }

    public int getSheetRowMeta() {
        return sheetRowMeta;
    }

    public void setSheetRowMeta(int sheetRowMeta) {
        this.sheetRowMeta = sheetRowMeta;
    }

    public int getSheetColMeta() {
        return sheetColMeta;
    }

    public void setSheetColMeta(int sheetColMeta) {
        this.sheetColMeta = sheetColMeta;
    }

}
