package DaldaBex;

// A response header as received.
public class RawHeader extends NameValuePair {
  public RawHeader(String name, String value) {
    super(name, value);
  }
}
