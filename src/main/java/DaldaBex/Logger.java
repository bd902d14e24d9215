package DaldaBex;

import java.io.FileWriter;
import java.io.IOException;

/** Appends log lines to a file. */
public class Logger {
  private final String file;

  public Logger(String file) {
    this.file = file;
  }

  public synchronized void log(int level, String message) {
    try (FileWriter w = new FileWriter(file, true)) {
      w.write(java.time.LocalDateTime.now() + " [" + level + "] " + message + System.lineSeparator());
    } catch (IOException e) {
      // logging must not break a request
    }
  }

  public void log(int level, String category, String message) {
    log(level, (category.isEmpty() ? "" : category + ": ") + message);
  }
}
