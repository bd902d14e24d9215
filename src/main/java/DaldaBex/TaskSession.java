package DaldaBex;

import java.util.logging.Level;
import java.util.logging.Logger;

// The session an OAuth task runs in; it logs what the task reports.
public class TaskSession {
  private static final Logger LOG = Logger.getLogger("DaldaBex.oauth");

  // level 1 error, 2 warning, otherwise information
  public void log(int level, LogCategory category, String message) {
    LOG.log(level == 1 ? Level.SEVERE : level == 2 ? Level.WARNING : Level.INFO, category + ": " + message);
  }
}
