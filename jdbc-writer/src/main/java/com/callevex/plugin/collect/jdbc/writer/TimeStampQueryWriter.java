/*
 * Query rewriter that writes timestamp literals as Timestamp.toString text in single quotes,
 * replacing the base rewriter's timestamp form.
 */
package com.callevex.plugin.collect.jdbc.writer;

import java.sql.Timestamp;

import org.apache.metamodel.jdbc.JdbcDataContext;
import org.apache.metamodel.jdbc.dialects.DefaultQueryRewriter;

public class TimeStampQueryWriter extends DefaultQueryRewriter {
    public TimeStampQueryWriter(JdbcDataContext dataContext) {
        super(dataContext);
    }

    @Override
    protected String rewriteTimestamp (Timestamp ts) {
        return "'" + ts.toString() + "'";
    }
}
