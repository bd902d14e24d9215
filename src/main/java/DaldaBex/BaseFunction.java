/*
 * Abstract base of functions that adds nothing to the Evaluable contract.
 */
package DaldaBex;

public abstract class BaseFunction implements Evaluable {
}
