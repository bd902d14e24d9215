package DaldaBex;

/**
 * Debug output of the engine, on standard output when enabled.
 */
class DebugLog
  {
  public static boolean enabled = Boolean.getBoolean("DaldaBex.debug");

  public static void log(String message)
    {
    if (enabled)
      System.out.println(message);
    }

  public static void logParams(ExecuteParams params, String prefix)
    {
    if (enabled && params != null)
      log(prefix + params.getValues());
    }
  }
