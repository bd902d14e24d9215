/*
 * Abstract base of value transformers that adds nothing to ValueTransformer.
 */
package DaldaBex;

public abstract class BaseTransformer implements ValueTransformer {
}
