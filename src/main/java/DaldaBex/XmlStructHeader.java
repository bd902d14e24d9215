/*
 * Holds an element's attribute and namespace lists as raw Vectors, which can be reset to empty or
 * replaced wholesale.
 */
package DaldaBex;

import java.util.Vector;

class XmlStructHeader
{
    private Vector attributes = new Vector();
    private Vector namespaces = new Vector();

    /**
     * Swaps in fresh lists rather than clearing them, so lists handed out earlier keep their
     * contents.
     */
    public void initialize()
    {
        this.attributes = new Vector();
        this.namespaces = new Vector();
    }

    // Copies the lists, so that a copied header does not share them.
    public void setContent(Vector attributes, Vector namespaces)
    {
        this.attributes = new Vector(attributes);
        this.namespaces = new Vector(namespaces);
    }

    /**
     * Returns the live list, so a caller's changes affect this header.
     */
    public Vector getAttributes()
    {
        return this.attributes;
    }

    public Vector getNamespaces()
    {
        return this.namespaces;
    }
}
