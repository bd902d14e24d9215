package DaldaBex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The requests of a $batch (each: httpmethod, id or url and entityset, postdata, etag, format), written as one multipart body. */
public class ParameterList extends ArrayList<ConnectionProperties> {
  // the operation that added each request
  final List<RestOperationBase> operations = new ArrayList<>();
  // sends the requests so far (EntityWriteQuery), so that a later statement sees them
  Callable<int[]> send;

  public String toBatch(String batchId, String serviceRoot) {
    StringBuilder body = new StringBuilder("--batch_" + batchId + "\r\nContent-Type: multipart/mixed; boundary=changeset_" + batchId + "\r\n\r\n");
    for (int i = 0; i < size(); i++) {
      ConnectionProperties part = get(i);
      String url = StringUtils.defaultIfEmpty(part.get("id"), part.get("url") + part.get("entityset"));
      boolean json = "JSON".equalsIgnoreCase(part.get("format"));
      // a JSON body on one line: some services read no more of a part
      String data = StringUtils.defaultIfEmpty(part.get("postdata"), "");
      data = json ? data.replaceAll("\r?\n\\s*", "") : data;
      body.append("--changeset_").append(batchId).append("\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\nContent-ID: ").append(i + 1)
          .append("\r\n\r\n").append(part.get("httpmethod")).append(' ').append(url.startsWith(serviceRoot) ? url.substring(serviceRoot.length()) : url).append(" HTTP/1.1\r\n")
          .append(data.isEmpty() ? "" : "Content-Type: " + (json ? "application/json" : "application/atom+xml") + "\r\n")
          .append(part.get("httpmethod").equals("POST") || !StringUtils.toBoolean(part.get("useetags"), true) ? "" : "If-Match: " + StringUtils.defaultIfEmpty(part.get("etag"), "*") + "\r\n").append("\r\n").append(data).append("\r\n");
    }
    return body.append("--changeset_").append(batchId).append("--\r\n--batch_").append(batchId).append("--\r\n").toString();
  }
}
