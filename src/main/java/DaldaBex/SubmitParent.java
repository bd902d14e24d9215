/*
 * An interface with no methods, which TableSubmitter holds as its parent.
 */
package DaldaBex;

interface SubmitParent {
}
