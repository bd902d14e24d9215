package DaldaBex;

import java.util.Vector;

/**
 * Base of the connectors: entries with a header and footer, the pending, ready and failed item lists,
 * the connector settings, and the connector events (ConnectorListener).
 */
public abstract class ConnectorBase<E, H, F> implements ConnectorListener {
  protected boolean eventsEnabled;
  private String googleProjectId = "";
  private String oauthAuthorization = "";

  public ConnectorBase(Object owner, Object appContext, int kind) {
  }

  protected abstract E createEntry();

  protected abstract H createHeader();

  protected abstract F createFooter();

  protected abstract Vector getPendingItems();

  protected abstract Vector getReadyItems();

  protected abstract Vector getFailedItems();

  // Public entry of the settings: "Name" reads one, "Name=Value" sets it.
  public String config(String setting) throws CoreException {
    return resolveSetting(new SettingRequest(setting));
  }

  protected String resolveSetting(SettingRequest request) throws CoreException {
    throw new CoreException("Unknown setting: " + request.getName());
  }

  public String getGoogleProjectId() {
    return googleProjectId;
  }

  public void setGoogleProjectId(String value) {
    googleProjectId = value == null ? "" : value;
  }

  public String getOAuthAuthorization() {
    return oauthAuthorization;
  }

  public void setOAuthAuthorization(String value) {
    oauthAuthorization = value == null ? "" : value;
  }
}
