/*
 * Keeps named values as lists under case-insensitive names, sorted by name. get reads the first
 * value and getAt or setAt any position; set replaces the list with one value and add appends to
 * it. A name ending in "#" makes set append under the name without the "#". peek copies meta: and
 * odata: values into annotations, and getValues gives a map whose put writes back into the row.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class ConnectionProperties {
  /**
   * "Id" and "ID" are one entry, and getNames lists names in case-insensitive order.
   */
  private final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private final HashMap<String, String> annotations = new HashMap<>();
  private boolean singleValue;

  public String get(String name) {
    List<String> list = values.get(name);
    // An absent name and an empty list both give null.
    return list == null || list.isEmpty() ? null : list.get(0);
  }

  public String getProperty(String name) {
    return get(name);
  }

  public String getValue(String name) {
    return get(name);
  }

  public void set(String name, String value) {
    // set("Tag#", "a") then set("Tag#", "b") gives Tag = [a, b]; a later set("Tag", "c") leaves
    // [c].
    if (name.endsWith("#")) {
      add(name.substring(0, name.length() - 1), value);
      return;
    }
    List<String> list = new ArrayList<>();
    list.add(value);
    values.put(name, list);
  }

  public void setProperty(String name, String value) {
    set(name, value);
  }

  public void setValue(String name, String value) {
    set(name, value);
  }

  public void put(String name, String value) {
    set(name, value);
  }

  public void add(String name, String value) {
    values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
  }

  public void addToList(String name, String value) {
    add(name, value);
  }

  public String getAt(String name, int index) {
    List<String> list = values.get(name);
    return list == null || index < 0 || index >= list.size() ? null : list.get(index);
  }

  public void setAt(String name, String value, int index) {
    List<String> list = values.computeIfAbsent(name, k -> new ArrayList<>());
    // Gaps are filled with nulls: setAt("x", "v", 2) on an absent name gives [null, null, v].
    while (list.size() <= index) {
      list.add(null);
    }
    list.set(index, value);
  }

  public int count(String name) {
    List<String> list = values.get(name);
    return list == null ? 0 : list.size();
  }

  public void remove(String name) {
    values.remove(name);
  }

  public void clearList(String name) {
    values.remove(name);
  }

  public String[] getNames() {
    return values.keySet().toArray(new String[0]);
  }

  public void setSingleValue(boolean singleValue) {
    this.singleValue = singleValue;
  }

  public HashMap<String, String> getAnnotations() {
    return annotations;
  }

  public Iterable<String> matchNames(String glob) {
    // Only "*" is a wildcard and everything else matches literally, ignoring case: "meta:*"
    // matches "META:count".
    Pattern p = Pattern.compile(Pattern.quote(glob).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
    List<String> out = new ArrayList<>();
    for (String name : values.keySet()) {
      if (p.matcher(name).matches()) {
        out.add(name);
      }
    }
    return out;
  }

  private Object order;
  private boolean populated;

  // the row's values as a map; what is put into it goes into the row
  public HashMap<String, String> getValues() {
    return new HashMap<>() {
      {
        // Each name maps to its first value; super.put fills the map without passing through the
        // overriding put, so building it does not rewrite the row.
        values.forEach((name, list) -> super.put(name, list.isEmpty() ? null : list.get(0)));
      }

      @Override
      public String put(String name, String value) {
        set(name, value);
        // A name ending in "#" is appended in the row but stored under the full name in the map.
        return super.put(name, value);
      }
    };
  }

  public void setValues(HashMap<String, String> map) {
    // Every earlier value is dropped; map names ending in "#" are appended, as in set.
    values.clear();
    map.forEach(this::set);
  }

  public Object getOrder() {
    return order;
  }

  public void setOrder(Object order) {
    this.order = order;
  }

  public boolean isPopulated() {
    return populated;
  }

  public void setPopulated(boolean populated) {
    this.populated = populated;
  }

  public boolean hasRows() {
    return !values.isEmpty();
  }

  // the document's values (odata:count, meta:nextpage ...) that every row carries, as annotations
  public void peek() {
    values.forEach((name, list) -> {
      // Only names that begin with lower-case "meta:" or "odata:" and hold at least one value are
      // copied, and only their first value is kept.
      if ((name.startsWith("meta:") || name.startsWith("odata:")) && !list.isEmpty()) {
        annotations.put(name, list.get(0));
      }
    });
  }

  // the length of the value, 0 when absent
  public int getLength(String name) {
    String v = get(name);
    return v == null ? 0 : v.length();
  }
}
