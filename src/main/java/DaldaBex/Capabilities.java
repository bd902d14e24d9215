package DaldaBex;

/** What a service's $metadata says it supports. */
public class Capabilities {
  public String version;
  public boolean aggregationSupported, filterSupported, filterTransformation, groupBySupported;
}
