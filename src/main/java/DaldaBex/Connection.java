/*
 * A package-private class with no fields or methods.
 */
package DaldaBex;

class Connection {
}
