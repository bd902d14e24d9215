/*
 * Holds an immutable function name, readable within the package.
 */
package DaldaBex;

class FunctionInfo {
  private final String name;

  FunctionInfo(String name) {
    this.name = name;
  }

  String getName() {
    return name;
  }
}
