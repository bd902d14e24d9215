package DaldaBex;

public class XmlReader {
}
