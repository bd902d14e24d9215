package DaldaBex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds rows as maps of column name to value; each build returns a copy, so one builder serves all rows.
 */
class MapRowBuilder implements RowBuilder {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public RowBuilder set(String column, Object value) {
        values.put(column, value);
        return this;
    }

    @Override
    public Object build() {
        return new LinkedHashMap<>(values);
    }
}
