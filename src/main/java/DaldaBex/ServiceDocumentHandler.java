/*
 * Turns an OData service document, streamed as XML or JSON text, into one output row per service
 * entry. Parser callbacks build a slash-separated element path and match it case-insensitively to
 * create ServiceEntry objects and fill in their name, title, kind and URL. writeEntries then
 * writes each entry's attributes into config and commits a row, optionally after sorting by name.
 * Only the first row also gets response headers and cookies. Failures are stored in error instead
 * of thrown, and writeEntries rethrows them once all input has been written. The format must be
 * set before write is called.
 */
package DaldaBex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ServiceDocumentHandler extends ODataService implements TableContentReader, XmlContentHandler, JsonContentHandler
{
    private XmlReader xmlReader = null;
    private JsonReader jsonReader = null;
    private String path = "";
    private Exception error = null;
    private Vector<ServiceEntry> entries = new Vector<ServiceEntry>();
    private String text = "";
    private boolean withHeaders = false;
    private HttpRequest responseInfo = null;
    private ServiceEntry currentEntry = new ServiceEntry();
    private boolean ignoring = false;
    private boolean sortEntries = true;

    public ServiceDocumentHandler(RequestContext context) throws ODataException
    {
        this.config = context;
        // Both readers call back into this object. The XML reader is not namespace aware, so
        // qualified names keep their prefixes, which startElement removes with stripPrefix.
        xmlReader = new XmlReader();
        xmlReader.setHandler(this);
        xmlReader.setValidating(false);
        xmlReader.setNamespaceAware(false);
        xmlReader.setOption("CacheContent" + "=" + "false");
        jsonReader = new JsonReader();
        jsonReader.setHandler(this);
        jsonReader.setValidating(false);
        jsonReader.setOption("CacheContent" + "=" + "false");
    }

    @Override
    public void setCharset(String charset)
    {
        xmlReader.setOption("Charset" + "=" + charset);
        jsonReader.setOption("Charset" + "=" + charset);
    }

    @Override
    public void setFormat(String format)
    {
        // Picks a format by substring, so "application/atom+xml" becomes XML and any type
        // containing "json" becomes JSON. Any other value is stored unchanged and makes write
        // record an error.
        if (!StringUtils.isNullOrEmpty(format))
        {
            if (format.toLowerCase().contains("json"))
            {
                this.format = "JSON";
            }
            else if (format.toLowerCase().contains("xml") || format.toLowerCase().contains("atom"))
            {
                this.format = "XML";
            }
            else
            {
                this.format = format;
            }
        }
        else
        {
            this.format = format;
        }
    }

    @Override
    public void setWithHeaders(boolean include)
    {
        withHeaders = include;
    }

    @Override
    public void setResponseInfo(HttpRequest request)
    {
        responseInfo = request;
    }

    @Override
    public void write(char[] chars, int start, int length)
    {
        // Once an error is recorded, further input is dropped. JSON input is parsed right after
        // each chunk is appended, while XML chunks are only handed to the XML reader here.
        if (error == null)
        {
            if (format.equals("JSON"))
            {
                jsonReader.write(chars, start, length);
                jsonReader.parse();
            }
            else if (format.equals("XML"))
            {
                xmlReader.write(chars, start, length);
            }
            else
            {
                error = ErrorFactory.create("500", "Invalid markup. Expected xml or json, but instead found [{0}].", format);
            }
        }
    }

    @Override
    public void setVersion(String version) throws ODataException
    {
        // Goes through setProtocolVersion, which calls the superclass method, so that this
        // override does not call itself.
        setProtocolVersion(version);
    }

    public void setSortEntries(boolean sort)
    {
        sortEntries = sort;
    }

    @Override
    public void setSuffix(String suffix)
    {
    }

    public void writeEntries() throws ODataException
    {
        if (error != null)
        {
            if (error instanceof ODataException)
                throw (ODataException)error;
            else
                throw new ODataException("TablesReader", StringUtils.getErrorMessage(error));
        }

        // In ignoring mode a still-pending currentEntry stands for the requested resource itself.
        // Its URL is the base URL without a trailing slash, and its fallback name is the last path
        // segment without the query, so a base URL ending in /People?x=1 yields the name People.
        if (ignoring && currentEntry != null)
        {
            currentEntry.url = (baseUrl.endsWith("/")) ?
                    baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;

            if (StringUtils.isNullOrEmpty(currentEntry.name))
            {
                String name = currentEntry.url.substring(currentEntry.url.lastIndexOf('/') + 1);
                if (name.contains("?"))
                    name = name.substring(0, name.indexOf("?"));

                currentEntry.name = name;
            }

            entries.add(currentEntry);
        }

        if (sortEntries)
        {
            entries = sortByName(entries);
        }

        for (int i = 0; i < entries.size(); i++)
        {
            // An entry's raw attributes are written first, so the later href, name, title and kind
            // values go out after any attributes with the same names.
            Enumeration attributeNames = entries.elementAt(i).attributes.keys();
            while (attributeNames.hasMoreElements())
            {
                String key = (String)attributeNames.nextElement();
                emitAttribute(key, (String)entries.elementAt(i).attributes.get(key));
            }

            emitAttribute("href", entries.elementAt(i).url);
            emitAttribute("name", entries.elementAt(i).name);
            emitAttribute("title", entries.elementAt(i).title);
            emitAttribute("kind", entries.elementAt(i).kind);
            emitAttribute("contenttype", format);

            Hashtable headers = null;
            Hashtable cookies = null;
            // withHeaders is cleared after the first entry, so headers and cookies appear only on
            // the first row.
            if (withHeaders)
            {
                headers = responseInfo.getHeaders();
                cookies = responseInfo.getCookies();
                withHeaders = false;
            }

            // Header indexes start at 1. With two headers, for example, they take indexes 1 and 2,
            // and the cookies take index 3.
            int headerCount = 0;

            if (headers != null)
            {
                Enumeration keys = headers.keys();
                while (keys.hasMoreElements())
                {
                    headerCount++;
                    String key = (String)keys.nextElement();
                    emitIndexedAttribute("odata:header_name", key, headerCount);
                    emitIndexedAttribute("odata:header_value", (String)headers.get(key), headerCount);
                }
            }

            // All cookies are joined into one value shaped like "a=1; b=2" under a single header
            // named "cookies".
            if (cookies != null)
            {
                StringBuilder sb = new StringBuilder();
                Enumeration keys = cookies.keys();
                while (keys.hasMoreElements())
                {
                    String key = (String)keys.nextElement();
                    sb.append(sb.length() > 0 ? "; " : "").append(key).append("=").append(cookies.get(key));
                }

                headerCount++;
                emitIndexedAttribute("odata:header_name", "cookies", headerCount);
                emitIndexedAttribute("odata:header_value", sb.toString(), headerCount);
            }

            // Commits the attributes written above as one row, and this must happen before the
            // next entry's attributes are written.
            endEntry();
        }
    }

    @Override
    public void onText(String text) {
        try
        {
            if (error == null)
            {
                // Text is accumulated across callbacks and reset only when an element ends, so a
                // value that arrives in several chunks is joined.
                this.text += text;
            }
        }
        catch (Exception e)
        {
            this.text = "";
            error = e;
        }
    }

    @Override
    public void onDocType(String docType) {}

    @Override
    public void onEntity(String name) {}

    @Override
    public void onIndent(int width, String indent) {}

    @Override
    public void onDeclaration(String name, String[] attributes) {}

    @Override
    public void onPrefixStart(String name) {}

    @Override
    public void onPrefixEnd(String name) {}

    @Override
    public void onProcessingText(String piText) {}

    @Override
    public void onProcessingInstruction(String piTarget, String piText) {}

    @Override
    public void onAttributeDeclaration(String name, String value) {}

    @Override
    public void startElement(String name, String localName, String qName, boolean isEmpty) {
        try
        {
            if (error == null)
            {
                // Removes the prefix up to the first colon, because the reader is not namespace
                // aware.
                String tag = stripPrefix(qName); /* strip off any namespace */
                path += "/" + tag;
                String lowerPath = path.toLowerCase();
                if (lowerPath.equals("/service"))
                {
                    // The root element's context attribute is stored in the session under
                    // "@odata.context".
                    if (!StringUtils.isNullOrEmpty(xmlReader.getAttribute("context")))
                    {
                        ConnectionUtils.putAttribute(ConnectionUtils.getSession(config), "@odata.context", xmlReader.getAttribute("context"));
                    }
                }
                else if (lowerPath.equals("/service/workspace/collection") ||
                         lowerPath.equals("/service/workspace/singleton") ||
                         lowerPath.equals("/service/workspace/function-import"))
                {
                    ServiceEntry entry = new ServiceEntry();

                    for (int i = 0; i < xmlReader.getAttributeCount(); i++)
                    {
                        String attributeName = xmlReader.getAttributeName(i);
                        String attributeValue = xmlReader.getAttributeValue(i);
                        entry.attributes.put(attributeName, attributeValue);
                    }
    
                    // A relative href is joined to baseUrl by plain concatenation, while any href
                    // starting with "http" is kept as is.
                    String url = xmlReader.getAttribute("href");
                    if (!url.startsWith("http"))
                        url = this.baseUrl + url;

                    entry.url = url;
                    entry.name = xmlReader.getAttribute("name");

                    if (tag.toLowerCase().equals("collection"))
                        entry.kind = "EntitySet";
                    if (tag.toLowerCase().equals("singleton"))
                        entry.kind = "Singleton";
                    if (tag.toLowerCase().equals("function-import"))
                        entry.kind = "FunctionImport";

                    entries.add(entry);
    
                    // When the listing contains the pending ignored resource, currentEntry is
                    // dropped so that writeEntries does not add it a second time.
                    if (ignoring && currentEntry != null && currentEntry.url.equals(entry.url))
                    {
                        currentEntry = null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            error = e;
        }
    }

    @Override
    public void endElement(String name, String localName, String qName, boolean isEmpty) {
        try
        {
            String lowerPath = path.toLowerCase();
            if (lowerPath.equals("/service/workspace/collection/title") ||
                lowerPath.equals("/service/workspace/singleton/title") ||
                lowerPath.equals("/service/workspace/function-import/title"))
            {
                // A title applies to the entry most recently added by startElement, and it also
                // becomes the name when no name attribute was given.
                ServiceEntry entry = entries.lastElement();
                if (StringUtils.isNullOrEmpty(entry.name))
                    entry.name = this.text;

                entry.title = this.text;
            }
            else if (lowerPath.equals("/feed/title"))
            {
                currentEntry.name = this.text;
                currentEntry.title = this.text;
            }

            if (error == null)
            {
                // The path is popped only while no error is recorded, but the text buffer below is
                // always cleared.
                path = path.substring(0, path.lastIndexOf('/'));
            }
        }
        catch (Exception e)
        {
            error = e;
        }
        this.text = "";
    }

    @Override
    public void startJsonElement(String name) {
        // In ignoring mode the JSON callbacks do nothing, so no entries come from JSON input.
        if (ignoring) return;

        try
        {
            if (error == null)
            {
                // Nameless elements, which mark array items, do not extend the path. This lets an
                // item of value or EntitySets be matched by its parent's path.
                if (!name.equals(""))
                {                
                    path += "/" + name;
                }

                String lowerPath = path.toLowerCase();
                if ((lowerPath.equals("/json/value") ||
                     lowerPath.equals("/json/d/entitysets") ||
                     lowerPath.equals("/json/entitysets")) &&
                    name.equals(""))
                {
                    ServiceEntry entry = new ServiceEntry();
                    entries.add(entry);
                }
            }
        }
        catch (Exception e)
        {
            error = e;
        }
    }

    @Override
    public void endJsonElement(String name) {
        if (ignoring) return;

        try
        {
            String lowerPath = path.toLowerCase();
            // Properties of a value item fill in the entry created when that item started, with
            // quotes removed.
            if (lowerPath.startsWith("/json/value/"))
            {
                ServiceEntry entry = entries.lastElement();
                if (lowerPath.equals("/json/value/name") ||
                    lowerPath.equals("/json/value/tablename"))
                {
                    entry.name = StringUtils.unquote(this.text, true);
                }
                else if (lowerPath.equals("/json/value/title"))
                {
                    entry.title = StringUtils.unquote(this.text, true);
                }
                else if (lowerPath.equals("/json/value/kind"))
                {
                    entry.kind = StringUtils.unquote(this.text, true);
                }
                else if (lowerPath.equals("/json/value/url"))
                {
                    String url = StringUtils.unquote(this.text, true);
                    if (!url.startsWith("http"))
                        url = this.baseUrl + url;

                    entry.url = StringUtils.unquote(url, true);
                }
            }
            else if ((lowerPath.equals("/json/d/entitysets") ||
                      lowerPath.equals("/json/entitysets")) &&
                     name.equals(""))
            {
                // Older EntitySets arrays hold bare names, so the URL is built as baseUrl plus
                // that name.
                ServiceEntry entry = entries.lastElement();
                entry.name = StringUtils.unquote(this.text, true);
                entry.url = this.baseUrl + entry.name;
            }
            else if (StringUtils.pathMatches(path, "/json/@odata.context") ||
                     StringUtils.pathMatches(path, "/json/odata.metadata"))
            {
                ConnectionUtils.putAttribute(ConnectionUtils.getSession(config), "@odata.context", StringUtils.unquote(this.text, true));
            }

            // Nameless elements never added a path segment, so they remove none.
            if (error == null && !name.equals(""))
            {
                path = path.substring(0, path.lastIndexOf('/'));
            }
        }
        catch (Exception e)
        {
            error = e;
        }
        this.text = "";
    }

    private void emitAttribute(String name, String value)
    {
        try
        {
            if (error == null)
            {
                // Each value is sanitized before it reaches config. Any failure is stored in error
                // and stops all later writes.
                value = StringUtils.sanitize(value);
                config.putValue(name, value);
            }
        }
        catch (Exception e)
        {
            error = e;
        }
    }

    private void emitIndexedAttribute(String name, String value, int index)
    {
        try
        {
            if (error == null)
            {
                value = StringUtils.sanitize(value);
                config.putIndexedValue(name, value, index);
            }
        }
        catch (Exception e)
        {
            error = e;
        }
    }

    private void endEntry()
    {
        try
        {
            if (error == null)
            {
                config.commitRow();
            }
        }
        catch (Exception e)
        {
            error = e;
        }
    }

    /**
     * An insertion sort that puts each entry before the first strictly greater name, so equal
     * names keep their input order. String.compareTo is case-sensitive, so "b", "A", "a" sorts to
     * "A", "a", "b".
     */
    private Vector<ServiceEntry> sortByName(Vector<ServiceEntry> unsorted)
    {
        Vector<ServiceEntry> sorted = new Vector<ServiceEntry>();

        for (int i = 0; i < unsorted.size(); i++)
        {
            ServiceEntry entry = unsorted.elementAt(i);
            String name = entry.name;

            boolean inserted = false;
            for (int j = 0; j < sorted.size(); j++)
            {
                String otherName = sorted.elementAt(j).name;
                if (name.compareTo(otherName) < 0)
                {
                    sorted.insertElementAt(entry, j);
                    inserted = true;
                    break;
                }
            }
            if (!inserted)
                sorted.add(entry);
        }

        return sorted;
    }

    private String stripPrefix(String qualifiedName)
    {
        String name = qualifiedName;

        // Only the first colon counts, so "app:collection" becomes "collection".
        if (name.indexOf(':') != -1)
            name = name.substring(name.indexOf(':') + 1);

        return name;
    }

    /* --------------------------------------------
     * CALLBACKS THAT NEED NO HANDLING
     * -------------------------------------------- */
    @Override
    public void onJsonValue(String value) {}

    @Override
    public void onJsonStart() {}

    @Override
    public void onJsonEnd() {}

    @Override
    public void finish() throws ODataException {}

    public void setIgnoring(boolean ignore)
    {
        ignoring = ignore;
    }

    /**
     * Calls the superclass version directly so that it does not go back through the setVersion
     * override of this class.
     */
    private void setProtocolVersion(String version) throws ODataException
    {
        super.setVersion(version);
    }

    /**
     * Called after all input has been written, so that recorded errors are rethrown and the rows
     * are emitted.
     */
    public void complete() throws ODataException
    {
        writeEntries();
    }
}
