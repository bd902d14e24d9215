package DaldaBex;

/**
 * Compares SQL names ignoring case and [..] or ".." quoting.
 */
class NameComparer {
    public static boolean sameName(String a, String b) {
        if (a == null || b == null)
            return a == b;
        return unquote(a).equalsIgnoreCase(unquote(b));
    }

    private static String unquote(String name) {
        return name.replace("[", "").replace("]", "").replace("\"", "");
    }
}
