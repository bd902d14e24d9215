/*
 * A header entry that also holds attribute and namespace vectors in an XmlStructHeader; assign
 * replaces both, and the getters read them back.
 */
package DaldaBex;

import java.util.Vector;

class HeaderExtension extends HeaderEntry
{
    private XmlStructHeader content = new XmlStructHeader();

    public void assign(Vector attributeList, Vector namespaceList)
    {
        this.content.setContent(attributeList, namespaceList);
    }

    public Vector getAttributeList()
    {
        return this.content.getAttributes();
    }

    public Vector getNamespaceList()
    {
        return this.content.getNamespaces();
    }
}
