package DaldaBex;

import java.util.Hashtable;

/** An entry of the service document: entity set, singleton or function import. */
public class ServiceEntry {
  public String name, title, kind, url;
  public Hashtable attributes = new Hashtable();
}
