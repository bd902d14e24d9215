/*
 * Has no members; it is the context type that submissions receive.
 */
package DaldaBex;

class SubmitContext {
}
