package DaldaBex;

// What the content parsers are handed to work with (keys, certificates); nothing is used yet.
class ParserContext {
}
