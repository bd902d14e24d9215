/*
 * Keeps one Logger per file path; computeIfAbsent makes concurrent first calls share one instance.
 */
package DaldaBex;

import java.util.concurrent.ConcurrentHashMap;

public class LoggerFactory {
  private static final ConcurrentHashMap<String, Logger> loggers = new ConcurrentHashMap<>();

  public static Logger getLogger(String file) {
    return loggers.computeIfAbsent(file, Logger::new);
  }
}
