/*
 * One block-list entry: a block ID that starts empty and a list type code, with writeEncodedId
 * passing the ID to a TextBuilder.
 */
package DaldaBex;

public class BlockEntry {
  private String id = "";
  private int type;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  // 0 committed, 1 uncommitted, 2 latest
  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void writeEncodedId(TextBuilder out) {
    out.setEncoded(id, id.length());
  }
}
