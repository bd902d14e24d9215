/*
 * Adds nothing to ExtraFunctionsBase and only gives it a concrete subclass.
 */
package DaldaBex;

public class ExtraFunctions extends ExtraFunctionsBase {
}
