/*
 * Adds labeling attributes to the rendered pivot table by wrapping its builders in decorators.
 * initialize always wraps the cell builder, so NaN and infinite numbers render blank. It wraps the
 * row and column span builders only when the root OLAP model is a MondrianModel. The span
 * decorator reads member properties from the underlying Mondrian member and writes them as
 * attributes into each header element produced by the wrapped builder. Both decorators run the
 * delegate first and return its element unchanged when the inherited enabled flag is off.
 */
package com.teldemex.jpivot.table.navi;

import com.teldemex.jpivot.mondrian.MondrianMember;
import com.teldemex.jpivot.mondrian.MondrianModel;
import com.teldemex.jpivot.olap.model.Cell;
import com.teldemex.jpivot.olap.model.Member;
import com.teldemex.jpivot.table.AxisBuilder;
import com.teldemex.jpivot.table.CellBuilder;
import com.teldemex.jpivot.table.CellBuilderDecorator;
import com.teldemex.jpivot.table.SpanBuilder;
import com.teldemex.jpivot.table.SpanBuilderDecorator;
import com.teldemex.jpivot.table.TableComponent;
import com.teldemex.jpivot.table.TableComponentExtensionSupport;
import com.teldemex.jpivot.table.span.Span;
import com.teldemex.jpivot.tags.OlapModelProxy;
import com.teldemex.wcf.controller.RequestContext;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Custom labeling for the table component
 * 
 */
public class LabelUI extends TableComponentExtensionSupport {

	boolean renderActions;

	public static final String ID = "Label";

	public String getId() {
		return ID;
	}

	public void initialize(RequestContext context, TableComponent table) throws Exception {
		super.initialize(context, table);
		LabelCellDecorator lcd = new LabelCellDecorator(table.getCellBuilder());
		table.setCellBuilder(lcd);
		
        OlapModelProxy omp = (OlapModelProxy) table.getOlapModel();
        // The axis decorator casts members to MondrianMember, so it is installed only when the
        // proxied root model is Mondrian; other models keep their plain span builders.
        if (omp.getRootModel() instanceof MondrianModel) {
			AxisBuilder rab = table.getRowAxisBuilder();
			LabelAxisDecorator rLad = new LabelAxisDecorator(rab.getSpanBuilder());
			rab.setSpanBuilder(rLad);
			AxisBuilder cab = table.getColumnAxisBuilder();
			LabelAxisDecorator cLad = new LabelAxisDecorator(cab.getSpanBuilder());
			cab.setSpanBuilder(cLad);
        } 
	}
	
	class LabelAxisDecorator extends SpanBuilderDecorator {


		private static final String CAPTION = "caption";
		private static final String CAPTION1 = "caption1";
		
		public LabelAxisDecorator(SpanBuilder delegate) {
			super(delegate);
		}

		@Override
		public Element build(SBContext sbctx, Span span, boolean even) {
			Element element = super.build(sbctx, span, even);
			if (!enabled)
				return element;
			if (span.isMember()) {
				// getRootDecoree unwraps any member decorators so the cast to MondrianMember sees
				// the underlying object.
				Member member = (Member) span.getMember().getRootDecoree();
				MondrianMember monMember = (MondrianMember) member;
				mondrian.olap.Member olapMember = monMember.getMonMember();
				Object value = olapMember.getPropertyValue(CAPTION);
				if (value instanceof String) {
					String caption = (String) value;
					Element eCaption = null;
					NodeList nl = element.getElementsByTagName(CAPTION);
					// The caption attributes are set only when the span element holds exactly one
					// caption child; with none or several they are skipped, but the description
					// below still applies.
					if (nl.getLength() == 1) {
						eCaption = (Element) nl.item(0);
						eCaption.setAttribute(CAPTION, caption);
						value = olapMember.getPropertyValue(CAPTION1);
						if (value instanceof String) {
							eCaption.setAttribute(CAPTION1, (String) value);
						}
					}
				}
				// A String description becomes the element's title attribute whether or not the
				// caption branch ran.
				value = olapMember.getPropertyValue("description");
				if (value instanceof String) {
					element.setAttribute("title", String.valueOf(value));
				}
			}
			return element;
		}
		
	}
	
	class LabelCellDecorator extends CellBuilderDecorator {

		LabelCellDecorator(CellBuilder delegate) {
			super(delegate);
		}

		public Element build(Cell cell, boolean even) {
			Element cellElem = super.build(cell, even);

			if (!enabled)
				return cellElem;
			// Null cells and non-numeric values pass through with the delegate's output unchanged.
			if (!cell.isNull() && (cell.getValue() instanceof Number)) {
				Number number = (Number) cell.getValue();
				if (number != null && (Double.isNaN(number.doubleValue()) || Double.isInfinite(number.doubleValue()))) {
					// blank out NaN and infinite values
					cellElem.setAttribute("value", " ");
				}
			}
			return cellElem;
		}
	}

}
