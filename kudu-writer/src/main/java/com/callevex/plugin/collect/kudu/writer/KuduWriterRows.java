/*
 * Converts one record item into a typed value on a Kudu row, picking the setter from the column's
 * Kudu type. Most numeric and boolean types parse the string form of the value, so "42" for an
 * INT32 column is set as 42. Text that cannot be parsed makes the parse throw, and this ends the
 * caller's write. A column type with no case in the switch is left unset.
 */
package com.callevex.plugin.collect.kudu.writer;

import com.callevex.plugin.api.record.Item;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Type;
import org.apache.kudu.client.Bytes;
import org.apache.kudu.client.PartialRow;

public class KuduWriterRows {

    public static void addColumn(PartialRow partialRow, ColumnSchema cs, Item item) {
        Type type = cs.getType();
        Serializable value = item.getValue();
        switch (type) {
            case BINARY:
                if (value instanceof String) {
                    partialRow.addBinary(cs.getName(), Bytes.fromString((String) value));
                } else {
                    // Non-string values are turned into UTF-8 bytes of their toString form.
                    partialRow.addBinary(cs.getName(), value.toString().getBytes(StandardCharsets.UTF_8));
                }
                return;
            case INT8:
                // The parse accepts only -128 to 127, so "200" throws NumberFormatException.
                partialRow.addByte(cs.getName(), Byte.parseByte(value.toString()));
                return;
            case INT16:
                partialRow.addShort(cs.getName(), Short.parseShort(value.toString()));
                return;
            case INT32:
                partialRow.addInt(cs.getName(), Integer.parseInt(value.toString()));
                return;
            case INT64:
                partialRow.addLong(cs.getName(), Long.parseLong(value.toString()));
                return;
            case VARCHAR:
            case STRING:
                partialRow.addString(cs.getName(), value.toString());
                return;
            case BOOL:
                // parseBoolean gives true only for "true" in any letter case; any other text, "1"
                // included, gives false.
                partialRow.addBoolean(cs.getName(), Boolean.parseBoolean(value.toString()));
                return;
            case FLOAT:
                partialRow.addFloat(cs.getName(), Float.parseFloat(value.toString()));
                return;
            case DOUBLE:
                partialRow.addDouble(cs.getName(), Double.parseDouble(value.toString()));
                return;
            case DECIMAL:
                partialRow.addDecimal(cs.getName(), new BigDecimal(value.toString()));
                return;
            case DATE:
                if (value instanceof Date) {
                    partialRow.addDate(cs.getName(), (Date) value);
                } else {
                    // Date.valueOf needs year-month-day text with dashes; any other form throws
                    // IllegalArgumentException.
                    partialRow.addDate(cs.getName(), Date.valueOf(value.toString()));
                }
                return;
            case UNIXTIME_MICROS:
                if (value instanceof Timestamp) {
                    partialRow.addTimestamp(cs.getName(), (Timestamp) value);
                } else {
                    // Timestamp.valueOf needs date and time text with an optional fraction of a
                    // second; any other form throws IllegalArgumentException.
                    partialRow.addTimestamp(cs.getName(), Timestamp.valueOf(value.toString()));
                }
        }
    }
}
