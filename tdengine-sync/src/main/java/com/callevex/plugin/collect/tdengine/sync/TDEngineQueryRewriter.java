/*
 * Changes how MetaModel's default rewriter renders SQL for both the source and destination
 * contexts. Table references are back-quoted, with the schema name in front when there is one.
 * Column select items become `table`.column, and timestamps are rendered as their quoted string
 * form. Items without a table or column keep the default rendering.
 */
package com.callevex.plugin.collect.tdengine.sync;

import cn.hutool.core.util.StrUtil;

import java.sql.Timestamp;

import org.apache.metamodel.jdbc.JdbcDataContext;
import org.apache.metamodel.jdbc.dialects.DefaultQueryRewriter;
import org.apache.metamodel.query.FromItem;
import org.apache.metamodel.query.Query;
import org.apache.metamodel.query.SelectItem;
import org.apache.metamodel.schema.Table;

public class TDEngineQueryRewriter extends DefaultQueryRewriter {

    public TDEngineQueryRewriter(JdbcDataContext dataContext) {
        super(dataContext);
    }


    /**
     * Items backed by a table use getTableName, and subqueries and other non-table items keep the
     * default form.
     */
    @Override
    public String rewriteFromItem(FromItem item) {
        if (null != item.getTable()) {
            return getTableName(item);
        } else {
            return super.rewriteFromItem(item);
        }
    }

    @Override
    protected String rewriteSelectItem(Query query, SelectItem item) {
        // A function or expression without a column keeps the default form.
        if (null == item.getColumn()) {
            return super.rewriteSelectItem(query, item);
        }
        Table table = item.getColumn().getTable();
        // Table meters with column voltage gives `meters`.voltage, and the column name itself
        // stays unquoted.
        return "`" + table.getName() + "`." + item.getColumn().getName();
    }


    /**
     * The query is ignored and the call goes to the single-argument overload.
     */
    public String rewriteFromItem(Query query, FromItem item) {
        return rewriteFromItem(item);
    }

    /**
     * 取出表名，并将表名用反单引号引起来
     * @param item from item
     * @return table name
     */
    private String getTableName(FromItem item) {
        Table table = item.getTable();
        String name = "`" + table.getName() + "`";
        // The prefix is added only when the schema exists and its name is not blank, so schema db1
        // and table t1 give db1.`t1`.
        if (null != table.getSchema() && StrUtil.isNotBlank(table.getSchema().getName())) {
            name = table.getSchema().getName() + "." + name;
        }
        return name;
    }

    /**
     * 时间戳直接按字符串形式用单引号引起来
     */
    protected String rewriteTimestamp(Timestamp ts) {
        // Timestamp.toString yields the yyyy-mm-dd hh:mm:ss.f... form, which is placed inside
        // single quotes.
        return "'" + ts.toString() + "'";
    }
}
