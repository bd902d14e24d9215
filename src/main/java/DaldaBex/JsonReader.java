package DaldaBex;

public class JsonReader {
}
