/* Stand-in for the host framework's query criteria: a comparison of a column with a value (or another
   column), or the conjunction of two criteria. Values become bound parameters of the SQL; the same
   comparisons also filter rows already held in a data object. */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Objects;

public class Criteria implements QueryConstants {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
    }

    private Criteria(Criteria left, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    /** The table of the first compared column, which a criteria-only delete removes rows from. */
    public String getTableName() {
        return left != null ? left.getTableName() : column.table;
    }

    private Object typed(Object v) {
        return RelationalAPI.toColumnType(v, column.table, column.name);
    }

    public void appendTo(StringBuilder sql, List<Object> params) {
        if (left != null) {
            sql.append('(');
            left.appendTo(sql, params);
            sql.append(" AND ");
            right.appendTo(sql, params);
            sql.append(')');
            return;
        }
        String col = column.sql();
        switch (comparator) {
            case EQUAL:
            case NOT_EQUAL:
                String op = comparator == EQUAL ? " = " : " <> ";
                if (value instanceof Column) {
                    sql.append(col).append(op).append(((Column) value).sql());
                } else if (value == null) {
                    sql.append(col).append(comparator == EQUAL ? " IS NULL" : " IS NOT NULL");
                } else if (!caseSensitive && value instanceof String) {
                    sql.append("LOWER(").append(col).append(')').append(op).append("LOWER(?)");
                    params.add(value);
                } else {
                    sql.append(col).append(op).append('?');
                    params.add(typed(value));
                }
                break;
            case LIKE:
            case ENDS_WITH:
                sql.append("CAST(").append(col).append(" AS TEXT) LIKE ?");
                params.add((comparator == ENDS_WITH ? "%" : "") + value);
                break;
            case LESS_THAN:
                sql.append(col).append(" < ?");
                params.add(typed(value));
                break;
            case IN:
                Object[] values = (Object[]) value;
                if (values.length == 0) {
                    sql.append("1 = 0");
                    break;
                }
                sql.append(col).append(" IN (");
                for (int i = 0; i < values.length; i++) {
                    sql.append(i == 0 ? "?" : ", ?");
                    params.add(typed(values[i]));
                }
                sql.append(')');
                break;
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }

    /** Evaluates the criteria on a row already held in memory. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean matches(Row row) {
        if (left != null) {
            return left.matches(row) && right.matches(row);
        }
        Object actual = row.get(column.name);
        switch (comparator) {
            case EQUAL:
            case NOT_EQUAL:
                Object expected = value instanceof Column ? row.get(((Column) value).name) : typed(value);
                return Objects.equals(actual, expected) == (comparator == EQUAL);
            case LIKE:
            case ENDS_WITH:
                String pattern = (comparator == ENDS_WITH ? "%" : "") + value;
                return actual != null && String.valueOf(actual).matches(pattern.replace(".", "\\.").replace("%", ".*").replace("_", "."));
            case LESS_THAN:
                return actual != null && ((Comparable) actual).compareTo(typed(value)) < 0;
            case IN:
                for (Object v : (Object[]) value) {
                    if (Objects.equals(actual, typed(v))) {
                        return true;
                    }
                }
                return false;
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }
}
