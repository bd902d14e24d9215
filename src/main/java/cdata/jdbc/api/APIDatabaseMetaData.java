/*
 * Reports the fixed product name API and the driver's name and version constants. All other
 * metadata comes from the base class.
 */
package cdata.jdbc.api;

import coreapi.BaseConnection;
import coreapi.BaseDatabaseMetaData;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class APIDatabaseMetaData extends BaseDatabaseMetaData implements DatabaseMetaData {

    APIDatabaseMetaData(BaseConnection connection) {
        super(connection);
    }

    public String getDatabaseProductName() throws SQLException { return "API"; }
    /**
     * Product and driver version strings both join the major and minor constants with a dot,
     * giving "1.0" for 1 and 0.
     */
    public String getDatabaseProductVersion() throws SQLException { return APIDriver.MAJOR_VERSION + "." + APIDriver.MINOR_VERSION; }
    public int getDatabaseMajorVersion() throws SQLException { return APIDriver.MAJOR_VERSION; }
    public int getDatabaseMinorVersion() throws SQLException { return APIDriver.MINOR_VERSION; }
    public String getDriverName() throws SQLException { return APIDriver.NAME; }
    public String getDriverVersion() throws SQLException { return APIDriver.MAJOR_VERSION + "." + APIDriver.MINOR_VERSION; }
    public int getDriverMajorVersion() { return APIDriver.MAJOR_VERSION; }
    public int getDriverMinorVersion() { return APIDriver.MINOR_VERSION; }
}
