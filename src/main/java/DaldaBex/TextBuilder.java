package DaldaBex;

public class TextBuilder {
}
