package DaldaBex;

import java.util.Hashtable;

/**
 * Abstract implementation of the {@link RequestProcessor} interface.
 */
abstract class AbstractRequestContext implements RequestProcessor {

    protected ConnectionSettings settings;
    protected ProviderConnection connection;
    protected RequestContext context;
    protected Object source;
    protected Hashtable properties;

    protected AbstractRequestContext(ProviderConnection connection, RequestContext context, Object source, Hashtable properties) {
        this.context = context;
        this.source = source;
        this.properties = properties;
        this.connection = connection;
        settings = this.connection.getSettings();
    }

    /**
     * Returns the connection settings object associated with this request.
     *
     * @return A ConnectionSettings object specific to this connection.
     */
    public ConnectionSettings getConfig() {
        return settings;
    }
}
