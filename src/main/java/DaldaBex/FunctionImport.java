package DaldaBex;

import java.util.Vector;

/** A function or action of $metadata, with its import. */
public class FunctionImport {
  public String name, entitySet, entitySetPath, returnType, httpMethod;
  public boolean sideEffecting, bound, bindable, composable, isImport;
  public Vector<Parameter> parameters = new Vector<>();
}
