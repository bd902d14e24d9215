/*
 * An empty base class with no members of its own.
 */
package DaldaBex;

public class ExtraFunctionsBase {
}
