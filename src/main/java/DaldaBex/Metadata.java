package DaldaBex;

import java.util.Vector;

/** The $metadata model of a service. */
public class Metadata extends ResponseResult {
  public String url;
  public double version = -1.0;
  public Vector<Schema> schemas = new Vector<>();
}
