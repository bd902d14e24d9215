/*
 * Resolves a class, or an object, from a name.
 */
package DaldaBex;

interface ClassFinder {
  Class findClass(String name) throws ODataException;

  Object lookupObject(String name) throws ODataException;
}
