/*
 * Holds one statement parameter's JDBC type, mode and value; a new instance is a VARCHAR input
 * parameter with a null value until its setters run.
 */
package coreapi;

import java.sql.ParameterMetaData;
import java.sql.Types;

// One parameter of a prepared or callable statement
public class ParameterInfo {

    private int sqlType = Types.VARCHAR;
    private int mode = ParameterMetaData.parameterModeIn;
    private Object value;

    public int getSqlType() { return sqlType; }
    public void setSqlType(int sqlType) { this.sqlType = sqlType; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
