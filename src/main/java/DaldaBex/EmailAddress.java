/*
 * Splits an address string into user, host and path parts, filling gaps from defaults, and
 * rebuilds the joined address forms; equality and hashing use the address without path, ignoring
 * case.
 */
package DaldaBex;

class EmailAddress {
  String address = "";
  String addressWithPath = "";
  String user = "";
  String host = "";
  String path = "";

  EmailAddress(String email) {
    parse(email, "", "");
  }

  EmailAddress(String email, String defaultHost) {
    parse(email, defaultHost, "");
  }

  EmailAddress(String email, String defaultHost, String defaultPath) {
    parse(email, defaultHost, defaultPath);
  }

  public void clear() {
    path = "";
    host = "";
    user = "";
    addressWithPath = "";
    address = "";
  }

  /**
   * Splits at the first slash before looking for the at sign, so "bob@host/in@box" gives path
   * "in@box", user "bob", host "host", address "bob@host" and addressWithPath "bob@host/in@box".
   */
  public void parse(String email, String defaultHost, String defaultPath) {
    clear();

    int at;

    //The path is appended to an address after a slash.
    int slash = email.indexOf("/");

    if (slash >= 0) {
      path = email.substring(slash + 1);
      user = email.substring(0, slash);
    }
    else {
      path = defaultPath;
      user = email;
    }

    at = user.indexOf("@");

    if (at >= 0) {
      host = user.substring(at + 1);
      user = user.substring(0, at);
    }
    else {
      host = defaultHost;
    }

    // With no user the address is just the host, e.g. "@mail" gives "mail"; with neither user nor
    // host it stays empty.
    if (user.length() == 0) {
      address = host;
    }
    else if (host.length() == 0) {
      address = user;
    }
    else {
      address = user + "@" + host;
    }

    if (path.length() == 0) {
      addressWithPath = address;
    }
    else {
      addressWithPath = address + "/" + path;
    }
  }

  // Addresses compare case-insensitively, also against a plain string.

  @Override
  public boolean equals(Object email) {
    if (email instanceof EmailAddress) {
      return address.equalsIgnoreCase(((EmailAddress)email).address);
    }
    else if (email instanceof String) {
      return address.equalsIgnoreCase((String)email);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Lowercasing with a fixed locale keeps hashes equal for addresses that equalsIgnoreCase
    // matches.
    return address.toLowerCase(java.util.Locale.ROOT).hashCode();
  }
}
