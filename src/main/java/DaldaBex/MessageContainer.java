package DaldaBex;

import java.util.Vector;

/**
 * Holds a structure header and a list of header extensions.
 */
class MessageContainer extends XmlNode implements Cloneable
{
    // member variables
    private XmlStructHeader header = new XmlStructHeader();
    private Vector extensions = new Vector();

    public MessageContainer()
    {
        this.header.initialize();

    }

    /**
     * Copies the attributes and namespaces of the given header into this header.
     *
     * @param toCopy the header to copy from
     */
    void copyHeader(XmlStructHeader toCopy)
    {
        // You need to copy the Attributes and the Namespaces
        this.header.setContent(toCopy.getAttributes(), toCopy.getNamespaces());
    }

    /**
     * Returns the header of the XML structure.
     *
     * @return XmlStructHeader
     */
    public XmlStructHeader getHeader()
    {
        return this.header;
    }

    public void addExtension(HeaderExtension extension)
    {
        extensions.add(extension);
    }

    public void collectExtensions(Vector results)
    {
        // Results are appended, and the given vector is never cleared.
        for (int i = 0; i < extensions.size(); i++)
        {
            results.add(extensions.get(i));
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // A new container is built instead of using super.clone, so the copy shares neither the
        // header nor the extension list. Each extension is rebuilt from its attributes and
        // namespaces.
        MessageContainer result = new MessageContainer();
        result.copyHeader(this.header);
        for (int i = 0; i < extensions.size(); i++)
        {
            HeaderExtension extension = new HeaderExtension();
            extension.assign(((HeaderExtension) extensions.get(i)).getAttributeList(),
                    ((HeaderExtension) extensions.get(i)).getNamespaceList());
            result.extensions.add(extension);
        }

        return result;
    }
}
