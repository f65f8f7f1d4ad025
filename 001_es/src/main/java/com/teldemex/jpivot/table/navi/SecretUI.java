/*
 * Marks each table cell as secret or not through the model's secret extension. initialize
 * registers the component as a model listener and, only when the extension exists, wraps the cell
 * builder with DomDecorator. Before each build, startBuild refreshes the debug flag from the
 * session and lets the extension update from the request. The decorator asks the extension about
 * the underlying cell, writing a secret attribute and, in debug mode, a title with the signature
 * the extension reported through a shared SignatureHandle.
 */
package com.teldemex.jpivot.table.navi;

import com.teldemex.jpivot.core.ModelChangeEvent;
import com.teldemex.jpivot.core.ModelChangeListener;
import com.teldemex.jpivot.olap.model.Cell;
import com.teldemex.jpivot.olap.model.OlapModel;
import com.teldemex.jpivot.olap.navi.Secret;
import com.teldemex.jpivot.olap.navi.SignatureHandle;
import com.teldemex.jpivot.table.CellBuilder;
import com.teldemex.jpivot.table.CellBuilderDecorator;
import com.teldemex.jpivot.table.TableComponent;
import com.teldemex.jpivot.table.TableComponentExtensionSupport;
import com.teldemex.wcf.component.RendererParameters;
import com.teldemex.wcf.controller.RequestContext;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

/**
 * marks secret cells in the cell model
 *
 */
public class SecretUI extends TableComponentExtensionSupport implements ModelChangeListener {



    boolean available; // is secret extension available?
    boolean renderActions;
    Secret extension;
    /**
     * Read from the session attribute debugSecret; Boolean.parseBoolean yields true only for
     * "true" in any letter case.
     */
    boolean isDebugSecret;

    public static final String ID = "secret";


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
        isDebugSecret = false;
        Object value = context.getSession().getAttribute("debugSecret");
        if (value != null) {
            isDebugSecret = Boolean.parseBoolean(value.toString());
        }

        // create and insert cell decorator

        DomDecorator cr = new DomDecorator(table.getCellBuilder());
        table.setCellBuilder(cr);
    }


    public void startBuild(RequestContext context) {
        super.startBuild(context);
        renderActions = RendererParameters.isRenderActions(context);
        if (renderActions) {

        }
        // Re-read on each build so a session change applies without reinitializing; when the
        // attribute is absent the previous value stays.
        Object value = context.getSession().getAttribute("debugSecret");
        if (value != null) {
            isDebugSecret = Boolean.parseBoolean(value.toString());
        }

        if (extension != null && context != null) {
            extension.update(context);
        }
    }

    /**
     * Adds the secret flag to the Dom
     *
     *
     */
    class DomDecorator extends CellBuilderDecorator {
        /**
         * One handle is reused for every cell; the extension fills in the signature during
         * isSecret.
         */
        SignatureHandle signatureHandle = new SignatureHandle();

        /**
         * Title used in debug mode when no signature was reported for the cell.
         */
        String defaultSignature = "Desconocido";
        DomDecorator(CellBuilder delegate) {
            super(delegate);
        }


        public Element build(Cell cell, boolean even) {
            Element cellElem = super.build(cell, even);
            // Cleared before each cell so a signature from the previous cell cannot appear on this
            // one.
            signatureHandle.setSignature(null);
            if (!enabled || extension == null) {
                return cellElem;
            }
            else {
                // Null cells are marked not secret without consulting the extension, so their
                // handle stays empty and in debug mode they get the default title.
                if (cell.isNull() || !isSecret(cell, signatureHandle)) {
                    cellElem.setAttribute("secret", "false");
                } else {
                    cellElem.setAttribute("secret", "true");
                    if (isDebugSecret) {
                    }
                }
                if (isDebugSecret) {
                    String signature;
                    if (signatureHandle.getSignature() == null || signatureHandle.getSignature().getSignature() == null) {
                        signature =  defaultSignature;
                    } else {
                        signature= signatureHandle.getSignature().getSignature();
                    }
                    cellElem.setAttribute("title", signature);
                }
            }
            return cellElem;
        }
    }


    /**
     * gets olap model and puts secret extension in member var.
     */


    protected boolean initializeExtension() {
        OlapModel om = table.getOlapModel();
        extension = (Secret) om.getExtension(ID);
        return extension != null;
    }


    protected boolean isSecret(Cell cell, SignatureHandle signatureHandle) {
        // Passes the root decoree so the extension sees the undecorated model cell.
        return extension.isSecret((Cell) cell.getRootDecoree(), signatureHandle);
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
