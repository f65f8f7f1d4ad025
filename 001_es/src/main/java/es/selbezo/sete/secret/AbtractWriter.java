/*
 * Base for writers that store result cells in a JDBC table, using JDBCBase for connections and
 * batch execution. createTable, optionally dropping the table first, builds its DDL from
 * getColumns, whose entries follow COL_NAMES by index, and declares a composite primary key.
 * Subclasses implement write and can use the OLAP helpers, which cast olapModel to MdxOlapModel.
 * hasChildren also needs the member tree, which the constructor only fetches when an olap model is
 * given.
 */
package es.selbezo.sete.secret;

import com.teldemex.jpivot.olap.model.OlapModel;
import com.teldemex.jpivot.olap.navi.MemberTree;
import com.teldemex.jpivot.olap.query.MDXMember;
import com.teldemex.jpivot.olap.query.MdxOlapModel;
import com.teldemex.wcf.controller.RequestContext;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Member;

/**
 * Trabaja con jdbc para escribir las configuraciones en la base de datos
 * también de las areas secundarias.
 */
public abstract class AbtractWriter extends JDBCBase implements Writer {
	
	/**
	 * Shared formatter configured once in the static block: it parses integers only, uses
	 * grouping, and shows at least three integer digits, so 7 formats as "007".
	 */
	protected static final NumberFormat NF = NumberFormat.getInstance();

	static {
		NF.setParseIntegerOnly(true);
		NF.setGroupingUsed(true);
		NF.setMinimumIntegerDigits(3);
	}

	/**
	 * Column names are used by position: getColumns and the primary key in createTable use these
	 * indexes, so reordering the array changes both the DDL and the key.
	 */
	public static final String COL_NAMES[] = { "hashCode",
			"signature", "medida", "valor", "primario", "isSum", "scheme",
			"cube", "formula", "measures", "autoCreate" };

	public abstract String write() throws Exception;

	protected OlapModel olapModel;
	protected static SQLException initialErr;
	protected MemberTree mt;
	
	protected AbtractWriter(OlapModel olapModel, String dataSourceName,
			RequestContext context) {
		super( dataSourceName, context);
		this.olapModel = olapModel;
		if (olapModel != null) {
			// Without an olap model mt stays null, and hasChildren cannot be used.
			mt = (MemberTree) olapModel.getExtension("memberTree");
		}
	}

	/**
	 * Borrado tabla
	 * 
	 * @param table
	 * @param closeConnection
	 * @throws SQLException
	 */
	protected void dropTable(String table, boolean closeConnection) throws SQLException {
		
		// Only an existing table is dropped, so calling this for a missing table does nothing.
		if (existTable(table)) {
			List<String> batchs = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			
			sb.append("DROP TABLE ");
			sb.append( table );
			sb.append(";");
			
			batchs.add(sb.toString());
			writeBatch(batchs);
			// Removes the dropped table from tablesMap so it is no longer listed there.
			if(tablesMap.containsKey(table)){
				tablesMap.remove(table);
			}
		}
	}

	/**
	 * creacion tabla
	 * 
	 * @param table
	 * @param closeConnection
	 * @throws SQLException
	 */
	public void createTable(String table, boolean closeConnection, boolean resetTable)
			throws SQLException {
		// With resetTable an existing table is dropped first; the second existTable check then
		// finds it absent and recreates it.
		if(existTable(table) && resetTable) {
			dropTable(table, closeConnection);
		}
		if (!existTable(table)) {
			Column[] columns = getColumns();
			List<String> batchs = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();

			sb = new StringBuilder();
			sb.append( "CREATE TABLE " );
			sb.append( table );
			sb.append(" ( ");

			// Each column becomes its name, type and size text, e.g. "valor NUMERIC(22,6), ". The
			// trailing comma is always followed by the PRIMARY KEY clause, so the last column
			// needs no special case.
			for (int i = 0; i < columns.length; i++) {
				sb.append(columns[i].name); // damos nombre columna

				switch (columns[i].type) { // damos tipo columna
					case NUMERIC:
						sb.append(" NUMERIC");
						sb.append(columns[i].size);
						break;
					case VARCHAR:
						sb.append(" VARCHAR");
						sb.append(columns[i].size);
						break;
					case CHAR:
						sb.append(" CHAR");
						sb.append(columns[i].size);
						break;
					default:
						break;
				}
				sb.append(", ");
			}

			// Key columns are COL_NAMES 0, 1, 6 and 7: hashCode, signature, scheme and cube.
			sb.append(" PRIMARY KEY ( "); //Creamos campos PRIMARY KEY
			sb.append(AbtractWriter.COL_NAMES[0] + ", ");
			sb.append(AbtractWriter.COL_NAMES[1] + ", ");
			sb.append(AbtractWriter.COL_NAMES[6] + ", ");
			sb.append(AbtractWriter.COL_NAMES[7] + " ) ");
			sb.append(" )");
			batchs.add(sb.toString());
			LOGGER.info("Se va a crear la tabla:\n" + sb.toString());
			writeBatch(batchs);
		}
	}

	/**
	 * Builds one Column per COL_NAMES entry with a fixed SQL size and a null value. Sizes include
	 * their parentheses because createTable appends them directly after the type keyword.
	 */
	protected Column[] getColumns() {
		Column[] columns = new Column[AbtractWriter.COL_NAMES.length];

		columns[0] = new Column(AbtractWriter.COL_NAMES[0], Column.Type.CHAR, null);
		columns[0].size = "(51)";
		columns[1] = new Column(AbtractWriter.COL_NAMES[1], Column.Type.VARCHAR, null);
		columns[1].size = "(767)";
		columns[2] = new Column(AbtractWriter.COL_NAMES[2], Column.Type.VARCHAR, null);
		columns[2].size = "(30)";
		columns[3] = new Column(AbtractWriter.COL_NAMES[3], Column.Type.NUMERIC, null);
		columns[3].size = "(22,6)";
		columns[4] = new Column(AbtractWriter.COL_NAMES[4], Column.Type.NUMERIC, null);
		columns[4].size = "(1)";
		columns[5] = new Column(AbtractWriter.COL_NAMES[5], Column.Type.VARCHAR, null);
		columns[5].size = "(200)";
		columns[6] = new Column(AbtractWriter.COL_NAMES[6], Column.Type.VARCHAR, null);
		columns[6].size = "(30)";
		columns[7] = new Column(AbtractWriter.COL_NAMES[7], Column.Type.VARCHAR, null);
		columns[7].size = "(30)"; // TODO pasar a parametro
		columns[8] = new Column(AbtractWriter.COL_NAMES[8], Column.Type.VARCHAR, null);
		columns[8].size = "(300)";
		columns[9] = new Column(AbtractWriter.COL_NAMES[9], Column.Type.VARCHAR, null);
		columns[9].size = "(300)"; // TODO pasar a parametro
		columns[10] = new Column(AbtractWriter.COL_NAMES[10], Column.Type.NUMERIC, null);
		columns[10].size = "(1)";

		return columns;
	}

	protected static class Column {

		enum Type {
			NUMERIC, VARCHAR, CHAR
		};

		final String name;
		final Type type;
		final Object value;
		/**
		 * Size text is appended verbatim after the type and is "(3)" unless set.
		 */
		String size = "(3)";

		public Column(String name, Type type, Object value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		public Column(String name, Type type, Object value, String size) {
			this(name, type, value);
			this.size = size;
		}
	}
	
	/**
	 * Devuelve si un miembro tiene hijos o no, acudiendo al árbol de navegación
	 * 
	 * @param m
	 * @return
	 */
	protected boolean hasChildren(Member m) {
		// Resolves the mondrian member to the model's member by unique name; an unknown name
		// raises a RuntimeException instead of returning false.
		com.teldemex.jpivot.olap.model.Member pMember = ((MdxOlapModel)olapModel)
				.lookupMemberByUName(m.getUniqueName());
		if (pMember == null)
			throw new RuntimeException("Member: " + m.getUniqueName() + " no found");
		com.teldemex.jpivot.olap.model.Member[] ms = mt.getChildren(pMember);
		return ms.length > 0;
		
	}
	
	
	
	/**
	 * Returns the parent unique name reported by the model's MDXMember, or null when the name is
	 * null or the model cannot find it.
	 */
	protected String getParentUniqueName(final String member) {
		String result = null;
		if (member != null) {
			final com.teldemex.jpivot.olap.model.Member m = ((MdxOlapModel) olapModel)
					.lookupMemberByUName(member);
			if (m != null){
				return ((MDXMember) m).getParentUniqueName();
			}
		}
		return result;
	}

}
