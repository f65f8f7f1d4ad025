/*
 * Lets the model's cellsWriter extension write cells at the start of every table build. initialize
 * registers the component as a model listener and, only when the extension exists, wraps the cell
 * builder with FalseDecorator, which delegates unchanged. startBuild hands the request context to
 * the extension when the component is enabled and the extension is present; structureChanged
 * re-reads the extension from the model.
 */
package com.teldemex.jpivot.table.navi;

import com.teldemex.jpivot.core.ModelChangeEvent;
import com.teldemex.jpivot.core.ModelChangeListener;
import com.teldemex.jpivot.olap.model.Cell;
import com.teldemex.jpivot.olap.model.OlapModel;
import com.teldemex.jpivot.olap.navi.CellsWriter;
import com.teldemex.jpivot.table.CellBuilder;
import com.teldemex.jpivot.table.CellBuilderDecorator;
import com.teldemex.jpivot.table.TableComponent;
import com.teldemex.jpivot.table.TableComponentExtensionSupport;
import com.teldemex.wcf.controller.RequestContext;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

/**
 * writes cells through the cellsWriter extension
 *
 */
public class SecretWriterUI extends TableComponentExtensionSupport implements ModelChangeListener {

    boolean available; // is cellsWriter extension available?
    boolean renderActions;
    CellsWriter extension;

    public static final String ID = "cellsWriter";

    public String getId() {
        return ID;
    }

    public void initialize(RequestContext context, TableComponent table) throws Exception {
        super.initialize(context, table);
        table.getOlapModel().addModelChangeListener(this);

        if (!initializeExtension()) {
            available = false;
            return;
        }
        available = true;

        // create and insert cell decorator

        FalseDecorator cr = new FalseDecorator(table.getCellBuilder());
        table.setCellBuilder(cr);

    }

    public void startBuild(RequestContext context) {
        super.startBuild(context);
        // The null check matters because structureChanged may replace the extension with null when
        // the model no longer provides it.
        if (enabled && extension != null && context != null) {
            extension.writeCells( context);
        }
    }

    /**
     * Pass-through cell decorator
     * 
     * 
     */
    class FalseDecorator extends CellBuilderDecorator {
        FalseDecorator(CellBuilder delegate) {
            super(delegate);
        }

        /**
         * Returns the delegate's element untouched, so rendering is the same as without this
         * decorator.
         */
        public Element build(Cell cell, boolean even) {
            return super.build(cell, even);
        }
    }

    /**
     * gets olap model and puts cellsWriter extension in member var.
     */

    protected boolean initializeExtension() {
        // Returns false when the model has no extension under the cellsWriter ID; initialize then
        // skips installing the decorator and marks the component unavailable.
        OlapModel om = table.getOlapModel();
        extension = (CellsWriter) om.getExtension(ID);
        return extension != null;
    }

    public void destroy(HttpSession session) throws Exception {
        table.getOlapModel().removeModelChangeListener(this);
        super.destroy(session);
    }

    public boolean isAvailable() {
        return available;
    }

    public void modelChanged(ModelChangeEvent e) {
    }

    public void structureChanged(ModelChangeEvent e) {
        initializeExtension();
    }

}
