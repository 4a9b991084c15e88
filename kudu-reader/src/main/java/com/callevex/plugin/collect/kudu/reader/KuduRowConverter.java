/*
 * Turns one Kudu row into a Record of named, typed items, one per header column, in header order.
 * Header column i is read as row column i, so the header must match the scanner's projection in
 * content and order. Integers and unscaled numbers become text items. Scaled decimals are
 * formatted through the caller's per-column NumberFormat cache, and a null of any type becomes a
 * NULL item.
 */
package com.callevex.plugin.collect.kudu.reader;

import com.callevex.plugin.api.record.Item;
import com.callevex.plugin.api.record.ItemType;
import com.callevex.plugin.api.record.Record;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;

import org.apache.kudu.ColumnSchema;
import org.apache.kudu.Type;
import org.apache.kudu.client.Bytes;
import org.apache.kudu.client.RowResult;

public class KuduRowConverter {

    /**
     * numberFormats must be at least as long as header. Its entries start null and are filled on
     * first use, so the cache lasts as long as the caller keeps the array.
     */
    public static Record convert(List<ColumnSchema> header, NumberFormat[] numberFormats, RowResult rowResult) {
        Record record = new Record();
        for (int i = 0; i < header.size(); i++) {
            ColumnSchema columnSchema = header.get(i);
            Type type = columnSchema.getType();
            // The Kudu getters throw on a null, so a NULL of any type becomes a NULL item here.
            if (rowResult.isNull(i)) {
                record.add(new Item(columnSchema.getName(), ItemType.NULL, null));
                continue;
            }
            switch (type) {
                case STRING:
                case VARCHAR:
                    record.add(new Item(columnSchema.getName(), ItemType.STRING, rowResult.getString(i)));
                    break;
                case BOOL:
                    record.add(new Item(columnSchema.getName(), ItemType.BOOLEAN, rowResult.getBoolean(i)));
                    break;
                case INT8:
                case INT16:
                case INT32:
                case INT64:
                    record.add(ofNull(columnSchema.getName(), rowResult.getObject(i)));
                    break;
                case FLOAT:
                case DOUBLE:
                case DECIMAL:
                    // A column without type attributes counts as scale 0. Only a scale above zero
                    // takes the formatted path; otherwise the value goes through ofNull.
                    int scale = null == columnSchema.getTypeAttributes() ? 0 : columnSchema.getTypeAttributes().getScale();
                    if (scale > 0) {
                        BigDecimal col = rowResult.getDecimal(i);
                        if (col != null) {
                            if (numberFormats[i] == null) {
                                // Grouping is off and at most scale fraction digits are shown.
                                // With scale 2, 1234.50 prints as 1234.5 and 1234.00 as 1234,
                                // using the default locale's decimal symbol.
                                NumberFormat nf = NumberFormat.getInstance();
                                nf.setGroupingUsed(false);
                                nf.setMaximumFractionDigits(scale);
                                numberFormats[i] = nf;
                            }
                            record.add(new Item(columnSchema.getName(), ItemType.STRING, numberFormats[i].format(col)));
                        } else {
                            record.add(new Item(columnSchema.getName(), ItemType.NULL, null));
                        }
                    } else { // no scale: use the raw value
                        record.add(ofNull(columnSchema.getName(), rowResult.getObject(i)));
                    }
                    break;
                case BINARY:
                    // Binary values are read as a copied byte array and turned into text with
                    // Bytes.pretty.
                    record.add(new Item(columnSchema.getName(), ItemType.STRING, Bytes.pretty(rowResult.getBinaryCopy(i))));
                    break;
                case UNIXTIME_MICROS:
                    record.add(new Item(columnSchema.getName(), ItemType.TIMESTAMP, rowResult.getTimestamp(i)));
                    break;
                case DATE:
                    record.add(new Item(columnSchema.getName(), ItemType.DATE, rowResult.getDate(i)));
                    break;
            }
        }
        return record;
    }

    /**
     * A non-null value becomes a STRING item through toString; for example, an INT64 42 becomes
     * "42".
     */
    private static Item ofNull(String columnName, Object value) {
        if (null == value) {
            return new Item(columnName, ItemType.NULL, null);
        }
        return new Item(columnName, ItemType.STRING, value.toString());
    }
}
