/*
 * A class with no members of its own.
 */
package DaldaBex;

class ErrorItem {
}
