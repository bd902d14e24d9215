/*
 * A select-list expression that can carry an alias, which is null until set.
 */
package DaldaBex;

public abstract class SelectItem extends Expression {
  private String alias;

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }
}
