package DaldaBex;

class HeaderEntry {
}
