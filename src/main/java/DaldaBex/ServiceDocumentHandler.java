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

    public ServiceDocumentHandler(RequestContext cfg) throws ODataException
    {
        this.config = cfg;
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
    public void setWithHeaders(boolean wh)
    {
        withHeaders = wh;
    }

    @Override
    public void setResponseInfo(HttpRequest r)
    {
        responseInfo = r;
    }

    @Override
    public void write(char[] chars, int start, int len)
    {
        if (error == null)
        {
            if (format.equals("JSON"))
            {
                jsonReader.write(chars, start, len);
                jsonReader.parse();
            }
            else if (format.equals("XML"))
            {
                xmlReader.write(chars, start, len);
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
        setProtocolVersion(version);
    }

    public void setSortEntries(boolean s)
    {
        sortEntries = s;
    }

    @Override
    public void setSuffix(String suf)
    {
    }

    public void getMaxSelectLength() throws ODataException
    {
        if (error != null)
        {
            if (error instanceof ODataException)
                throw (ODataException)error;
            else
                throw new ODataException("TablesReader", StringUtils.getErrorMessage(error));
        }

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
            Enumeration it = entries.elementAt(i).attributes.keys();
            while (it.hasMoreElements())
            {
                String key = (String)it.nextElement();
                emitAttribute(key, (String)entries.elementAt(i).attributes.get(key));
            }

            emitAttribute("href", entries.elementAt(i).url);
            emitAttribute("name", entries.elementAt(i).name);
            emitAttribute("title", entries.elementAt(i).title);
            emitAttribute("kind", entries.elementAt(i).kind);
            emitAttribute("contenttype", format);

            Hashtable hnv = null;
            Hashtable cookies = null;
            if (withHeaders)
            {
                hnv = responseInfo.getHeaders();
                cookies = responseInfo.getCookies();
                withHeaders = false;
            }

            int hdrCount = 0;

            if (hnv != null)
            {
                Enumeration en = hnv.keys();
                while (en.hasMoreElements())
                {
                    hdrCount++;
                    String key = (String)en.nextElement();
                    emitIndexedAttribute("odata:header_name", key, hdrCount);
                    emitIndexedAttribute("odata:header_value", (String)hnv.get(key), hdrCount);
                }
            }

            if (cookies != null)
            {
                StringBuilder sb = new StringBuilder();
                Enumeration en = cookies.keys();
                while (en.hasMoreElements())
                {
                    String key = (String)en.nextElement();
                    sb.append(sb.length() > 0 ? "; " : "").append(key).append("=").append(cookies.get(key));
                }

                hdrCount++;
                emitIndexedAttribute("odata:header_name", "cookies", hdrCount);
                emitIndexedAttribute("odata:header_value", sb.toString(), hdrCount);
            }

            endEntry();
        }
    }

    @Override
    public void onText(String text) {
        try
        {
            if (error == null)
            {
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
    public void onDocType(String d) {}

    @Override
    public void onEntity(String n) {}

    @Override
    public void onIndent(int indentWidth, String indentString) {}

    @Override
    public void onDeclaration(String n, String[] attr) {}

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
                String tag = stripPrefix(qName); /* strip off any namespace */
                path += "/" + tag;
                String ltrpath = path.toLowerCase();
                if (ltrpath.equals("/service"))
                {
                    if (!StringUtils.isNullOrEmpty(xmlReader.getAttribute("context")))
                    {
                        ConnectionUtils.putAttribute(ConnectionUtils.getSession(config), "@odata.context", xmlReader.getAttribute("context"));
                    }
                }
                else if (ltrpath.equals("/service/workspace/collection") ||
                         ltrpath.equals("/service/workspace/singleton") ||
                         ltrpath.equals("/service/workspace/function-import"))
                {
                    ServiceEntry se = new ServiceEntry();

                    for (int i = 0; i < xmlReader.getAttributeCount(); i++)
                    {
                        String sn = xmlReader.getAttributeName(i);
                        String sv = xmlReader.getAttributeValue(i);
                        se.attributes.put(sn, sv);
                    }
    
                    String url = xmlReader.getAttribute("href");
                    if (!url.startsWith("http"))
                        url = this.baseUrl + url;

                    se.url = url;
                    se.name = xmlReader.getAttribute("name");

                    if (tag.toLowerCase().equals("collection"))
                        se.kind = "EntitySet";
                    if (tag.toLowerCase().equals("singleton"))
                        se.kind = "Singleton";
                    if (tag.toLowerCase().equals("function-import"))
                        se.kind = "FunctionImport";

                    entries.add(se);
    
                    if (ignoring && currentEntry != null && currentEntry.url.equals(se.url))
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
            String ltrpath = path.toLowerCase();
            if (ltrpath.equals("/service/workspace/collection/title") ||
                ltrpath.equals("/service/workspace/singleton/title") ||
                ltrpath.equals("/service/workspace/function-import/title"))
            {
                ServiceEntry se = entries.lastElement();
                if (StringUtils.isNullOrEmpty(se.name))
                    se.name = this.text;

                se.title = this.text;
            }
            else if (ltrpath.equals("/feed/title"))
            {
                currentEntry.name = this.text;
                currentEntry.title = this.text;
            }

            if (error == null)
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

    @Override
    public void startJsonElement(String name) {
        if (ignoring) return;

        try
        {
            if (error == null)
            {
                if (!name.equals(""))
                {                
                    path += "/" + name;
                }

                String ltrpath = path.toLowerCase();
                if ((ltrpath.equals("/json/value") ||
                     ltrpath.equals("/json/d/entitysets") ||
                     ltrpath.equals("/json/entitysets")) &&
                    name.equals(""))
                {
                    ServiceEntry se = new ServiceEntry();
                    entries.add(se);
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
            String ltrpath = path.toLowerCase();
            if (ltrpath.startsWith("/json/value/"))
            {
                ServiceEntry se = entries.lastElement();
                if (ltrpath.equals("/json/value/name") ||
                    ltrpath.equals("/json/value/tablename"))
                {
                    se.name = StringUtils.unquote(this.text, true);
                }
                else if (ltrpath.equals("/json/value/title"))
                {
                    se.title = StringUtils.unquote(this.text, true);
                }
                else if (ltrpath.equals("/json/value/kind"))
                {
                    se.kind = StringUtils.unquote(this.text, true);
                }
                else if (ltrpath.equals("/json/value/url"))
                {
                    String url = StringUtils.unquote(this.text, true);
                    if (!url.startsWith("http"))
                        url = this.baseUrl + url;

                    se.url = StringUtils.unquote(url, true);
                }
            }
            else if ((ltrpath.equals("/json/d/entitysets") ||
                      ltrpath.equals("/json/entitysets")) &&
                     name.equals(""))
            {
                ServiceEntry se = entries.lastElement();
                se.name = StringUtils.unquote(this.text, true);
                se.url = this.baseUrl + se.name;
            }
            else if (StringUtils.pathMatches(path, "/json/@odata.context") ||
                     StringUtils.pathMatches(path, "/json/odata.metadata"))
            {
                ConnectionUtils.putAttribute(ConnectionUtils.getSession(config), "@odata.context", StringUtils.unquote(this.text, true));
            }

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

    private Vector<ServiceEntry> sortByName(Vector<ServiceEntry> vec)
    {
        Vector<ServiceEntry> v = new Vector<ServiceEntry>();

        for (int i = 0; i < vec.size(); i++)
        {
            ServiceEntry ele = (ServiceEntry)vec.elementAt(i);
            String n = ele.name;

            boolean e = false;
            for (int j = 0; j < v.size(); j++)
            {
                String cn = ((ServiceEntry)v.elementAt(j)).name;
                if (n.compareTo(cn) < 0)
                {
                    v.insertElementAt(ele, j);
                    e = true;
                    break;
                }
            }
            if (!e)
                v.add(ele);
        }

        return v;
    }

    private String stripPrefix(String n)
    {
        String r = n;

        if (r.indexOf(':') != -1)
            r = r.substring(r.indexOf(':') + 1);

        return r;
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

    public void setIgnoring(boolean b)
    {
        ignoring = b;
    }

    private void setProtocolVersion(String version) throws ODataException
    {
        super.setVersion(version);
    }

    public void complete() throws ODataException
    {
        getMaxSelectLength();
    }
}
