package DaldaBex;

/** The events of JsonReader's push parser: the root is "json", a property its name, an array item "". */
public interface JsonContentHandler {

  void startJsonElement(String name);

  void endJsonElement(String name);

  void onJsonValue(String value);

  void onJsonStart();

  void onJsonEnd();

  void onText(String text);
}
