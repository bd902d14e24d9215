package coreapi;

import DaldaBex.EntityMetadata;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

// The ? parameters of a statement: the type is the one they were bound with (VARCHAR until then)
public class BasePreparedParameterMetaData implements ParameterMetaData {

    protected final List<ParameterInfo> parameters;
    private final SqlLiterals literals = new SqlLiterals();

    public BasePreparedParameterMetaData(List<ParameterInfo> parameters, EntityMetadata md) throws SQLException {
        this.parameters = parameters;
    }

    protected ParameterInfo parameter(int param) throws SQLException {
        if(param < 1 || param > parameters.size()) {
            throw new SQLException("Parameter index out of range: " + param);
        }
        return parameters.get(param - 1);
    }

    public int getParameterCount() throws SQLException { return parameters.size(); }
    public int isNullable(int param) throws SQLException { parameter(param); return parameterNullableUnknown; }
    public boolean isSigned(int param) throws SQLException { return literals.isSigned(getParameterType(param)); }
    public int getPrecision(int param) throws SQLException { return literals.getPrecision(getParameterType(param)); }
    public int getScale(int param) throws SQLException { parameter(param); return 0; }
    public int getParameterType(int param) throws SQLException { return parameter(param).getSqlType(); }
    public String getParameterTypeName(int param) throws SQLException { return literals.getTypeName(getParameterType(param)); }
    public String getParameterClassName(int param) throws SQLException { return literals.getClassName(getParameterType(param)); }
    public int getParameterMode(int param) throws SQLException { return parameter(param).getMode(); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if(isWrapperFor(iface)) return iface.cast(this); throw new SQLException("Not a wrapper for " + iface.getName()); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
