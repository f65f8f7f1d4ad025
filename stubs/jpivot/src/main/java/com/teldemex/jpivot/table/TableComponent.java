// Stand-in for the host OLAP UI library: the table that renders a result into a DOM element.
package com.teldemex.jpivot.table;

import com.teldemex.jpivot.mondrian.MondrianCell;
import com.teldemex.jpivot.mondrian.MondrianMember;
import com.teldemex.jpivot.olap.model.OlapModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TableComponent {
	private final OlapModel olapModel;
	private final Element rootElement;
	private CellBuilder cellBuilder;
	private final AxisBuilder rowAxisBuilder;
	private final AxisBuilder columnAxisBuilder;

	/**
	 * The default builders write &lt;cell value="formatted value"/&gt; and
	 * &lt;heading&gt;&lt;caption caption="member caption"/&gt;&lt;/heading&gt;.
	 */
	public TableComponent(OlapModel olapModel, Element rootElement) {
		this.olapModel = olapModel;
		this.rootElement = rootElement;
		Document doc = rootElement.getOwnerDocument();
		cellBuilder = (cell, even) -> {
			Element e = doc.createElement("cell");
			e.setAttribute("value", ((MondrianCell) cell).getMonCell().getFormattedValue());
			return e;
		};
		// One span builder serves both axes, so every heading becomes a plain heading element,
		// while the library writes row-heading and column-heading elements.
		SpanBuilder spanBuilder = (sbctx, span, even) -> {
			Element e = doc.createElement("heading");
			Element caption = doc.createElement("caption");
			if (span.isMember()) {
				caption.setAttribute("caption", ((MondrianMember) span.getMember()).getMonMember().getCaption());
			}
			e.appendChild(caption);
			return e;
		};
		rowAxisBuilder = new AxisBuilder(spanBuilder);
		columnAxisBuilder = new AxisBuilder(spanBuilder);
	}

	public OlapModel getOlapModel() {
		return olapModel;
	}

	public CellBuilder getCellBuilder() {
		return cellBuilder;
	}

	public void setCellBuilder(CellBuilder cellBuilder) {
		this.cellBuilder = cellBuilder;
	}

	public AxisBuilder getRowAxisBuilder() {
		return rowAxisBuilder;
	}

	public AxisBuilder getColumnAxisBuilder() {
		return columnAxisBuilder;
	}

	public Element getRootElement() {
		return rootElement;
	}
}
