/*
 * Empty package-private class with no fields or behaviour.
 */
package DaldaBex;

class XmlNode {
}
