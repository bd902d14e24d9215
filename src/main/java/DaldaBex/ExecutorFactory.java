/*
 * One shared instance hands out RequestExecutor objects. For HTTP, the given HttpSource is itself
 * the executor. Otherwise an anonymous executor reads the file named by the consumer's URI
 * property and delivers its text.
 */
package DaldaBex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Makes the executor of a resource request: the HttpSource for http(s), a file reader otherwise. */
public class ExecutorFactory {
  private static final ExecutorFactory instance = new ExecutorFactory();

  public static ExecutorFactory getInstance() {
    return instance;
  }

  public RequestExecutor createHttpExecutor(ResourceConsumer consumer, HttpSource source) {
    return source;
  }

  public RequestExecutor createExecutor(ResourceConsumer consumer) {
    return new RequestExecutor() {
      public void execute(ExecutionMonitor monitor) throws ODataException {
        String path = consumer.getProperties().get("URI");
        try {
          // The whole file is read at once and decoded as UTF-8 before it is delivered.
          consumer.deliver(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
          // A read failure becomes GeneralOperationException, naming the path and the underlying
          // message.
          throw new GeneralOperationException("Could not read " + path + ": " + StringUtils.getErrorMessage(e));
        }
      }

      // Nothing is held open between calls, so release and cancel have no work.
      public void release() {
      }

      public void cancel() {
      }
    };
  }
}
