/*
 * A package-private interface with no methods.
 */
package DaldaBex;

interface ConnectionService {
}
