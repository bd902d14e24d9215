package DaldaBex;

interface RowBuilder {
    RowBuilder set(String column, Object value);

    Object build();
}
