/*
 * Holds the column list of one TDEngine table, keyed by database and table name, and overrides
 * MutableTable's accessors to serve that list. TDEngineUtil creates it empty, appends each column
 * with addColumn0 in metadata order, and returns null instead if nothing was added. It reports
 * itself as an ordinary TABLE quoted with backticks.
 */
package com.callevex.plugin.tdengine.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.metamodel.schema.MutableTable;
import org.apache.metamodel.schema.Column;
import org.apache.metamodel.schema.Schema;
import org.apache.metamodel.schema.TableType;

public class TDEngineTable extends MutableTable {

    private static final long serialVersionUID = -7612221223763577116L;

    /**
     * catalog
     */
    private final String catalog;

    /**
     * schema
     */
    private final String schema;

    /**
     * table name
     */
    private final String tableName;

    /**
     * columns
     */
    private final List<Column> columns;

    public TDEngineTable(String catalog, String schema, String tableName) {
        super();
        this.catalog = catalog;
        this.schema = schema;
        this.tableName = tableName;
        this.columns = new ArrayList<>();
    }

    @Override
    public String getName() {
        return tableName;
    }

    @Override
    public String getQuote() {
        return "`";
    }

    public void addColumn0(Column column) {
        columns.add(column);
    }

    @Override
    public List<Column> getColumns() {
        // Returns the live backing list, so columns appended later are visible to earlier callers.
        return columns;
    }

    @Override
    public Column getColumn(int index) throws IndexOutOfBoundsException {
        // Any index outside 0..size-1 yields null; with two columns, both 2 and -1 give null.
        return (index < columns.size() && index >= 0) ? columns.get(index) : null;
    }

    @Override
    public Schema getSchema() {
        return null;
    }

    @Override
    public TableType getType() {
        return TableType.TABLE;
    }

    @Override
    public String getRemarks() {
        return null;
    }
}
