/*
 * Empty base class with no state or behaviour of its own.
 */
package DaldaBex;

class BaseComponent {
}
