/*
 * A package-private ColumnDefinition that adds nothing beyond its constructor.
 */
package DaldaBex;

class ColumnInfo extends ColumnDefinition {
    ColumnInfo(String name, int sqlType, int size) {
        super(name, sqlType, size);
    }
}
