/*
 * Gives the core prepared parameter metadata a type in this package, adding no behavior, since the
 * constructor only forwards parameters and entity metadata.
 */
package cdata.jdbc.api;

import coreapi.BasePreparedParameterMetaData;
import coreapi.ParameterInfo;
import DaldaBex.EntityMetadata;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

public class APIPreparedParameterMetaData extends BasePreparedParameterMetaData implements ParameterMetaData {

    public APIPreparedParameterMetaData(List<ParameterInfo> parameters, EntityMetadata md) throws SQLException {
        super(parameters, md);
    }
}
