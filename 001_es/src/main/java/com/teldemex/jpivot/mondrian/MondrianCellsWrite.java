/*
 * For each cube of the current Mondrian model, this class writes the cube's cells into one SQL
 * table named after the current statistic, using a JDBC cell writer. Per-cube settings come from
 * HTTP session attributes: a key pattern, a limit, an exclusion list and a pair pattern. The key
 * settings are stored in a keys table once per statistic, schema and cube, and the schema file is
 * stored once per catalog. writeCells drives the process, and getKeysTableCreator and getWriter
 * rely on the context it stores. initializeVars binds three state sets to the session so they
 * survive across requests and instances, while schemesOnDB is static and shared by every instance.
 */
package com.teldemex.jpivot.mondrian;

import com.teldemex.jpivot.core.ExtensionSupport;
import com.teldemex.jpivot.olap.navi.CellsWriter;
import com.teldemex.wcf.controller.RequestContext;

import es.selbezo.sete.secret.AbtractWriter;
import es.selbezo.sete.secret.JDBCCellWriter;
import es.selbezo.sete.secret.KeysTableManagement;
import es.selbezo.sete.secret.MonSchemesTableManagement;
import es.selbezo.sete.secret.SecretConst;
import es.selbezo.sete.secret.Util;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mondrian.rolap.RolapConnectionProperties;

import org.apache.log4j.Logger;

/**
 *
 * MondrianCellsWrite writes the cube cells to a SQL table.
 *
 */
public class MondrianCellsWrite extends ExtensionSupport implements CellsWriter {

    private static Logger logger = Logger.getLogger(MondrianCellsWrite.class);

    /**
     * Catalog paths, taken from "/WEB-INF/" onward, whose schema file has been stored; static and
     * synchronized, so one entry covers every instance and thread, and a path is added only after
     * its update succeeds.
     */
    private static final Set<String> schemesOnDB = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Table names whose createTable succeeded; initializeVars swaps this for the session's set, so
     * the marks persist across requests of one session.
     */
    private Set<String> tablasCreadas = new HashSet<String>();

    private boolean extendedContext = true;

    /**
     * Built lazily by getKeysTableCreator and then reused for the life of this instance.
     */
    private KeysTableManagement keysTableManagement;

    /**
     * Entries of the form estad_scheme_cube whose patterns were stored in the keys table; bound to
     * the session like tablasCreadas.
     */
    private Set<String> keysOnDB = new HashSet<String>();

    private String scheme;

    private List<String> cubes;

    /**
     * Replaced by getWriter for every cube written, so after writeCells it holds the writer of the
     * last cube processed.
     */
    private AbtractWriter writer;
    /**
     * Mapa de las claves del contexto.
     */
    private Map<String, Set<String>> mapKeys = new HashMap<String, Set<String>>();

    /**
     * Set by writeCells and read by getKeysTableCreator and getWriter, so those two only work
     * after writeCells has stored a context.
     */
    private RequestContext context;

    /**
     * constructor
     */
    public MondrianCellsWrite() {
        super.setId("cellsWriter");
    }

    /**
     * @return the extendedContext
     */
    public boolean isExtendedContext() {
        return extendedContext;
    }

    /**
     * @param extendedContext the extendedContext to set
     */
    public void setExtendedContext(boolean extendedContext) {
        this.extendedContext = extendedContext;
    }

    /**
     * Inicializa las variables guardadas en la sesion.
     * @param context El RequestContext.
     */
    private void initializeVars(RequestContext context) {

		// Each state object is looked up under the class name plus a suffix; when the attribute is
		// missing or of another type, this instance's own object is stored, so later additions
		// through the field also show up in the session.
		String sessionKey = this.getClass().getName() + "_tablasCreadas";
        if (context.getSession().getAttribute(sessionKey) instanceof Set) {
            this.tablasCreadas = (Set<String>) context.getSession().getAttribute(sessionKey);
        } else {
            context.getSession().setAttribute(sessionKey, tablasCreadas);
        }
        
        String keysOnDBSessionKey = this.getClass().getName() + "_keysOnDB";
        if (context.getSession().getAttribute(keysOnDBSessionKey) instanceof Set) {
            this.keysOnDB = (Set<String>) context.getSession().getAttribute(keysOnDBSessionKey);
        } else {
            context.getSession().setAttribute(keysOnDBSessionKey, keysOnDB);
        }

        String mapKeysSessionKey = this.getClass().getName() + "_mapKeys";
        if (context.getSession().getAttribute(mapKeysSessionKey) instanceof Map) {
            this.mapKeys = 
				(Map<String, Set<String>>) context.getSession().getAttribute(mapKeysSessionKey);
        } else {
            context.getSession().setAttribute(mapKeysSessionKey, mapKeys);
        }
    }

    /**
     * writeCells writes all cells to the reporting table.
     * @param context El RequestContext.
     */
    @Override
    public void writeCells(RequestContext context) {
        // Stored before the null checks, so a null context is kept as well.
        this.context = context;
        // Stays true unless the table is not yet created in this session and the session carries a
        // reset flag.
        boolean resetSecret = true;

        if (context == null) {
            logger.error("Update context is null.. ");
            return;
        }

        if (context.getSession() == null) {
            logger.error("Update context.getSession() is null.. ");
            return;
        }

        // Must run first so that tablasCreadas, keysOnDB and mapKeys are the session's objects for
        // the rest of the call.
        initializeVars(context);

        MondrianModel momModel = (MondrianModel) this.getModel();

        // Without a statistic name, nothing is written and no table is touched.
        String estad = Util.getStadName(context);
        String table = null;
        if (context != null && context.getSession() != null) {
            if (estad != null) {
                // A single table name per statistic, shared by every cube of the model.
                table = Util.getAllCellsTableName(estad);

                //si no esta creada la tabla
                if (!this.tablasCreadas.contains(table)) {
                    //miramos si existe el flag en la session
                    Object oReset = context.getSession().getAttribute(SecretConst.KEY_RESET);
                    if (oReset != null) {
                        // Boolean.parseBoolean gives true only for "true" in any case, so a flag
                        // of "false", "yes" or "1" turns the reset off.
                        resetSecret = Boolean.parseBoolean(oReset.toString());
                    }
                }

                //el schema en el que estamos analizando.
                this.scheme = ((MondrianQueryAdapter)momModel.getQueryAdapter()).getMonQuery().getConnection().getSchema().getName();
                
                //los cubos del modelo; se recorren del ultimo al primero.
                this.cubes = Util.getCubes(momModel);
                // Walks the cubes from last to first; with cubes [A, B], B is handled first and so
                // it is the cube whose writer creates the shared table.
                for(int i=cubes.size()-1; i>-1; --i) {
                    String cube = this.cubes.get(i);

                    //obtenemos las claves con los patrones a seguir.
                    String keySKeyPattern = 
                            Util.getKeyForKeysPattern(estad, this.scheme, cube);//busqueda de keys pattern
                    // Cubes with no key pattern in the session are skipped entirely, with no keys,
                    // exclusions or writer.
                    Object valueKeysPattern = context.getSession().getAttribute(keySKeyPattern);

                    //Solo se escribe si hay un patron de claves en la sesion.
                    if(valueKeysPattern != null) {

                        int limit = SecretConst.DEFAULT_LIMIT;
                        String keyLimit = Util.getKeyForLimit(estad, this.scheme, cube);
                        if(keyLimit != null) {
                            Object vLimit = context.getSession().getAttribute(keyLimit);
                            if(vLimit != null) {
                                try {
                                    // A non-numeric value such as "abc" keeps DEFAULT_LIMIT, as
                                    // does a missing key or attribute.
                                    limit = Integer.parseInt(vLimit.toString());
                                } catch (NumberFormatException ne) {
                                    //dejamos el valor por defecto.
                                }
                            }
                        }

                        //si no esta definido en el mapa lo insertamos.
                        if(!this.mapKeys.containsKey(keySKeyPattern)) {
                            // Parsed only once per session for each key; a null result is not
                            // stored, so the pattern is parsed again on the next call.
                            Set<String> set = 
                                    Util.getKeysPattern(valueKeysPattern.toString());
                            if(set != null) {
                                this.mapKeys.put(keySKeyPattern, set);
                            }
                        }

                        String keyExclusion = 
                                Util.getKeyForExclusion(estad, this.scheme, cube);//busqueda del patron de exclusion
                        Object valueExclusion = 
                                Util.getContextNoNullAttribute(context, keyExclusion);

                        if(!this.mapKeys.containsKey(keyExclusion)) {
                            // Same once-per-session parsing as the key pattern, using the
                            // exclusion value.
                            Set<String> set = Util.getKeys(valueExclusion.toString());
                            if(set != null) {
                                this.mapKeys.put(keyExclusion, set);
                            }
                        }
                        
                        String pairSKeyPattern = 
                                Util.getKeyForPairsPattern(estad, this.scheme, cube);//busqueda del patron de pares
                        Object valuePairsPattern = Util.getContextNoNullAttribute(context, pairSKeyPattern);
                        
                        // For estad "E", scheme "S" and cube "C", this gives "E_S_C".
                        String tableKeys = estad + "_" + this.scheme + "_" + cube;
                        if (!this.keysOnDB.contains(tableKeys)) {
                            try {
                                // Stores the three pattern strings once per session for this cube;
                                // on an SQLException the entry is not marked, so the update is
                                // retried on the next call.
                                this.getKeysTableCreator().update(estad, 
                                        this.scheme, 
                                        cube, valueKeysPattern.toString(), 
                                        valuePairsPattern.toString(), 
                                        valueExclusion.toString());

                                this.keysOnDB.add(tableKeys);
                            } catch (SQLException e) {
                                logger.error("Error escribiendo keys y pairs:\n",e);
                            }
                        }

                        // Either set may be null here when its parsing returned null.
                        this.writer = this.getWriter(table, 
                                limit, 
                                this.mapKeys.get(keySKeyPattern), 
                                this.mapKeys.get(keyExclusion));
                        if (this.writer != null) {
                            try {
                                // The table is marked only after createTable succeeds, so a
                                // failing createTable is retried on the next call.
                                if (!this.tablasCreadas.contains(table)) {
                                    this.writer.createTable(table, true, resetSecret);
                                    this.tablasCreadas.add(table);
                                }
                                // Runs on every call for each cube with a key pattern, after the
                                // table exists.
                                this.writer.write();
                            } catch (Exception e) {
                                logger.error("Error Creando la tabla:\n", e);
                            }
                        } else {
                            // getWriter returns null only when the table name is null.
                            logger.error("writer posiblemente no este definido el " +
                                    "datasource \'java:comp/env/jdbc/secretoDS\'.");
                        }
                    }
                }//FIN for
            }//FIN if estad != null.
        }
    }

    /**
     * Obtiene el KeysTableManagement que se encarga de manejar la tabla 
     * de claves.
     * @return El KeysTableManagement.
     */
    private KeysTableManagement getKeysTableCreator() {
        // The table is only created in the branch that builds the manager, so a failing
        // createTableIfNoExist is logged and not attempted again by this instance.
        if(this.keysTableManagement == null) {
            this.keysTableManagement = new KeysTableManagement(
                    SecretConst.DATASOURCE_SECRET, context);

            try {
                this.keysTableManagement.createTableIfNoExist();
            } catch (SQLException e) {
                logger.error(e);
            }
        }

        return this.keysTableManagement;
    }

    /**
     * Obtiene el AbtractWriter para escribir en la BBDD.
     * @param table El nombre de la tabla a escribir.
     * @param limit El limite que se pasa al writer.
     * @param simbolos El set de medidas con patron de claves. Puede ser null.
     * @param exclusiones El set de exclusiones.
     * @return El AbtractWriter que escribe en la bbdd en la tabla indicada.
     */
    private AbtractWriter getWriter(String table, int limit,  Set<String> simbolos, Set<String> exclusiones) {
        
        if (table != null) {
            mondrian.olap.Util.PropertyList connectInfo = ((MondrianModel)this.getModel()).getConnectProperties();
            String catalog = connectInfo.get(RolapConnectionProperties.Catalog.name());
            // Only catalogs whose path contains "/WEB-INF/" get their schema stored; a catalog
            // ending in "/app/WEB-INF/schema.xml" becomes "/WEB-INF/schema.xml", which getRealPath
            // resolves inside the web application.
            int pos = catalog.indexOf("/WEB-INF/");
            if (pos > -1) {
                catalog = catalog.substring(pos);
                if (!MondrianCellsWrite.schemesOnDB.contains(catalog)) {
                    String realPath = context.getServletContext().getRealPath(catalog);
                    File fCat = new File(realPath);
                    // The part of the table name before the first "__" is passed to update; "X__Y"
                    // gives "X", and a name without "__" is passed whole.
                    String [] ss = table.split("__");
                    try {
                        String contentFile = Util.read(fCat);
                        MonSchemesTableManagement stc;
                        stc = new MonSchemesTableManagement(
                                    SecretConst.DATASOURCE_SECRET, context);

                        try {
                            stc.createTableIfNoExist();
                            stc.update(ss[0], catalog, fCat.lastModified(), contentFile);
                            // Marked only after the update succeeds, so an SQL or IO failure leads
                            // to another attempt on a later call.
                            MondrianCellsWrite.schemesOnDB.add(catalog);
                        } catch (SQLException e) {
                            logger.error(e);
                        }
                    } catch (IOException e1) {
                        logger.error(e1);
                    }
                }
            }


            // A new writer is built on every call, whether or not the schema storage above
            // succeeded.
            this.writer = new JDBCCellWriter(context, this.getModel(), SecretConst.DATASOURCE_SECRET, table, limit, simbolos, exclusiones);
        } else if (table == null) {
            logger.error("dataSourceName la tabla es null => writer=null ");
            this.writer = null;
        }

        return this.writer;
    }
}
