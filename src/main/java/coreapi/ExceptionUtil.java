/*
 * Converts any exception into an SQLException: SQLExceptions pass through unchanged,
 * ODataExceptions carry their code as the vendor code, and others are wrapped with their message.
 */
package coreapi;

import DaldaBex.ODataException;

import java.sql.SQLException;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static SQLException toSQLException(Exception ex) {
        if(null == ex) {
            return null;
        }
        if(ex instanceof SQLException) {
            return (SQLException)ex;
        }
        if(ex instanceof ODataException) {
            String code = ((ODataException)ex).getCode();
            int vendorCode = 0;
            try {
                // A code such as "404" becomes vendor code 404; a null or non-numeric code leaves
                // 0.
                vendorCode = Integer.parseInt(code);
            } catch(Exception ignored) {
            }
            return new SQLException(ex.getMessage(), null, vendorCode, ex);
        }
        return new SQLException(ex.getMessage() == null ? ex.toString() : ex.getMessage(), ex);
    }
}
