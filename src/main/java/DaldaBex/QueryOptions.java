/*
 * Options handed to QueryResult.applyOptions; this type carries no settings.
 */
package DaldaBex;

public class QueryOptions {
}
