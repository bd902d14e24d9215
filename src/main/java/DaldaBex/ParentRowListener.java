/*
 * Takes the list of parent connections; an implementation may reject it with ODataException.
 */
package DaldaBex;

import java.util.ArrayList;

public interface ParentRowListener {

  void setParentConnections(ArrayList<ParentConnection> connections) throws ODataException;
}
