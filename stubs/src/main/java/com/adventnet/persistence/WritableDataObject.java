/* Stand-in for the host framework's writable data object. Rows are kept per table in query order; rows
   read together from one result record are related, which is how getRows(table, row) follows the
   query's joins. Added, updated and deleted rows wait here until Persistence.update or add. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class WritableDataObject implements DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final Map<String, Map<List<Object>, Row>> byKey = new HashMap<>();
    private final Map<Row, Set<Row>> related = new IdentityHashMap<>();
    final List<Row> pending = new ArrayList<>();

    public WritableDataObject() {
    }

    private List<Row> rows(String table) {
        return tables.computeIfAbsent(table.toUpperCase(), t -> new ArrayList<>());
    }

    private static List<Object> key(Row row) {
        List<String> keys = RelationalAPI.getInstance().getPrimaryKey(row.table);
        List<Object> key = new ArrayList<>();
        for (String column : keys.isEmpty() ? row.values.keySet() : keys) {
            key.add(row.values.get(column));
        }
        return key;
    }

    /** Keeps a row read from the database, or gives back the row already held under its key. */
    Row hold(Row row) {
        Map<List<Object>, Row> held = byKey.computeIfAbsent(row.table.toUpperCase(), t -> new HashMap<>());
        Row existing = held.putIfAbsent(key(row), row);
        if (existing != null) {
            return existing;
        }
        rows(row.table).add(row);
        return row;
    }

    /** Marks the rows of one result record as related to each other. */
    void relate(Collection<Row> record) {
        for (Row a : record) {
            for (Row b : record) {
                if (a != b) {
                    related.computeIfAbsent(a, r -> Collections.newSetFromMap(new IdentityHashMap<>())).add(b);
                }
            }
        }
    }

    private static boolean holds(List<Row> list, Row row) {
        return list.stream().anyMatch(r -> r == row);
    }

    private void markChanged(Row row, int state) {
        if (row.state != Row.NEW) {
            row.state = state;
        }
        if (!holds(pending, row)) {
            pending.add(row);
        }
    }

    public boolean containsTable(String table) {
        return !rows(table).isEmpty();
    }

    public Iterator getRows(String table) {
        return new ArrayList<>(rows(table)).iterator();
    }

    public Iterator getRows(String table, Criteria criteria) {
        return rows(table).stream().filter(criteria::matches).collect(Collectors.toList()).iterator();
    }

    public Iterator getRows(String table, Row row) {
        Set<Row> linked = related.getOrDefault(row, Collections.emptySet());
        return rows(table).stream().filter(linked::contains).collect(Collectors.toList()).iterator();
    }

    public Row getFirstRow(String table) {
        return getRow(table);
    }

    public Row getRow(String table) {
        List<Row> list = rows(table);
        return list.isEmpty() ? null : list.get(0);
    }

    public Row getRow(String table, Row row) {
        if (row == null) {
            return getRow(table);
        }
        Iterator it = getRows(table, row);
        return it.hasNext() ? (Row) it.next() : null;
    }

    public void addRow(Row row) {
        List<Row> list = rows(row.table);
        if (!holds(list, row)) {
            list.add(row);
        }
        markChanged(row, row.state);
    }

    /** A row not held here replaces the values of the held row with the same key. */
    public void updateRow(Row row) {
        List<Row> list = rows(row.table);
        Row target = row;
        if (!holds(list, row)) {
            List<Object> key = key(row);
            target = list.stream().filter(r -> key(r).equals(key)).findFirst().orElse(null);
            if (target == null) {
                list.add(row);
                row.state = Row.MODIFIED;
                target = row;
            } else {
                target.values.putAll(row.values);
            }
        }
        markChanged(target, Row.MODIFIED);
    }

    public void deleteRows(String table, Criteria criteria) {
        for (Row row : new ArrayList<>(rows(table))) {
            if (criteria.matches(row)) {
                rows(table).remove(row);
                if (row.state == Row.NEW) {
                    pending.remove(row);
                } else {
                    markChanged(row, Row.DELETED);
                }
            }
        }
    }

    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    public int size(String table) {
        return rows(table).size();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sortRows(String table, SortColumn[] sortColumns) {
        Comparator<Row> order = (a, b) -> 0;
        for (SortColumn sort : sortColumns) {
            String column = sort.getColumn().getColumnName();
            Comparator<Row> next = Comparator.comparing(r -> (Comparable) r.get(column), Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(sort.isAscending() ? next : next.reversed());
        }
        rows(table).sort(order);
    }

    public Object getFirstValue(String table, String column) {
        Row row = getRow(table);
        return row == null ? null : row.get(column);
    }
}
