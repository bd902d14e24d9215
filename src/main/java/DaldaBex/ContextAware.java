/*
 * Interface for objects that are handed a ConfigSource through setContext.
 */
package DaldaBex;

interface ContextAware {
  void setContext(ConfigSource context);
}
