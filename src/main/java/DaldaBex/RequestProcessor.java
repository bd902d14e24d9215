/*
 * Declares an empty package-private interface with no methods.
 */
package DaldaBex;

interface RequestProcessor {
}
