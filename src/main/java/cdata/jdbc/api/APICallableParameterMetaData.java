/*
 * Parameter metadata for a procedure call, built from the procedure's parameter list with null as
 * the second base argument.
 */
package cdata.jdbc.api;

import coreapi.BasePreparedParameterMetaData;
import coreapi.ProcedureMetadata;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class APICallableParameterMetaData extends BasePreparedParameterMetaData implements ParameterMetaData {

    APICallableParameterMetaData(ProcedureMetadata procedureMetadata) throws SQLException {
        super(procedureMetadata.getParameters(), null);
    }
}
