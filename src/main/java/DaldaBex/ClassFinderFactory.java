/*
 * Holds one shared ClassFinder, so every caller of getDefault receives the same instance.
 */
package DaldaBex;

class ClassFinderFactory {
  private static final ClassFinder DEFAULT = new ClassFinder() {
    @Override
    public Class findClass(String name) throws ODataException {
      try {
        // The true argument initializes the class on load, which runs its static initializers.
        return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
      }
      catch (ClassNotFoundException x) {
        // A missing class becomes an ODataException with an empty first argument, keeping the
        // original exception as its cause.
        throw new ODataException("", "Class not found: " + name, x);
      }
    }

    @Override
    public Object lookupObject(String name) {
      return null;
    }
  };

  // Loads classes through the thread's context class loader; it holds no objects.
  public static ClassFinder getDefault() {
    return DEFAULT;
  }
}
