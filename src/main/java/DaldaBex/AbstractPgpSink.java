/*
 * Abstract sink constructed from a parent object; subclasses supply header, footer and title text
 * and add or locate signature target parts.
 */
package DaldaBex;

abstract class AbstractPgpSink extends SinkBase {

  public AbstractPgpSink(Object parent) {
    super(parent);
  }

  public abstract void setHeader(String value);
  public abstract void setFooter(String value);
  public abstract void setTitle(String value);

  public abstract void addPart(SignatureTarget part, boolean currentDataOnly, boolean remainingDataOnly);
  public abstract boolean isPartAt(int location);
}
