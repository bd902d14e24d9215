/*
 * Concrete subclass of BaseComponent that adds no members of its own.
 */
package DaldaBex;

class DefaultComponent extends BaseComponent {}
