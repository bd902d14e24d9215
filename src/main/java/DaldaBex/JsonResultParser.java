package DaldaBex;

/** A DataParser whose settings name the result code and message paths of its JSON. */
public interface JsonResultParser extends DataParser {
  String getSetting(String name);
}
