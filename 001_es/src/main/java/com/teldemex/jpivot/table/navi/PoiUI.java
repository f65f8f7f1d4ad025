/*
 * Adds number-export data to numeric table cells through the model's poi extension. initialize
 * registers the component as a model listener and, only when the extension exists, wraps the
 * table's cell builder with PoiDecorator. For cells that have a format and a numeric raw value,
 * the decorator writes the number's class name, the extension's format string and the number's
 * string form as attributes. structureChanged re-reads the extension, and the decorator checks it
 * for null on every cell.
 */
package com.teldemex.jpivot.table.navi;

import com.teldemex.jpivot.core.ModelChangeEvent;
import com.teldemex.jpivot.core.ModelChangeListener;
import com.teldemex.jpivot.olap.model.Cell;
import com.teldemex.jpivot.olap.model.OlapModel;
import com.teldemex.jpivot.olap.navi.Poi;
import com.teldemex.jpivot.table.CellBuilder;
import com.teldemex.jpivot.table.CellBuilderDecorator;
import com.teldemex.jpivot.table.TableComponent;
import com.teldemex.jpivot.table.TableComponentExtensionSupport;
import com.teldemex.wcf.controller.RequestContext;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

/**
 * Adds poi to cell model<br>
 * 
 */
public class PoiUI extends TableComponentExtensionSupport implements ModelChangeListener {

	boolean available; // is poi extension available?
	boolean renderActions;
	Poi extension;

	public static final String ID = "poi";

	public String getId() {
		return ID;
	}

	public void initialize(RequestContext context, TableComponent table) throws Exception {
		super.initialize(context, table);
		table.getOlapModel().addModelChangeListener(this);

		// Without the extension no decorator is installed, so cells render through the existing
		// builder alone.
		if (!initializeExtension()) {
			available = false;
			return;
		}
		available = true;

		// create and insert cell decorator
		PoiDecorator pd = new PoiDecorator(table.getCellBuilder());
		table.setCellBuilder(pd);
	}

	/**
	 * Adds the raw number, its class and the format string to numeric cells
	 */
	class PoiDecorator extends CellBuilderDecorator {
		PoiDecorator(CellBuilder delegate) {
			super(delegate);
		}
		public Element build(Cell cell, boolean even) {
			Element cellElem = super.build(cell, even);
			
			if (extension == null || !enabled) {
				return cellElem;
			}
			Object oValue = extension.getRawValue(cell);
			// The raw value comes from the extension rather than from cell.getValue; cells without
			// a format or with a non-numeric raw value are left as the delegate built them.
			if (cell.getFormat() != null && null != oValue && oValue instanceof Number){
				String format = extension.getFormatString(cell);
				Number number = (Number) extension.getRawValue(cell);
				// getCanonicalName gives, for example, java.lang.Double for a Double value.
				cellElem.setAttribute("numberClass", number.getClass().getCanonicalName());
				cellElem.setAttribute("format", format);
				cellElem.setAttribute("number", number.toString());
			}
			return cellElem;
		}
	}

	/**
	 * gets olap model and puts poi extension in member var.
	 */
	protected boolean initializeExtension() {
		OlapModel om = table.getOlapModel();
		extension = (Poi) om.getExtension(ID);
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
