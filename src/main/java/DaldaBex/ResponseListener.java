/*
 * Declares callbacks that receive response headers, a status code and text, four-string or binary
 * records, and named arrays with types and flags.
 */
package DaldaBex;

public interface ResponseListener {
   void recordHeader(String name, String value);

   void recordResponse(String first, String second, String third, String fourth);

   void recordBinaryResponse(String first, String second, String third, byte[] data);

   void recordStatus(int code, String text);

   void recordArray(String name, String[] values, String type, boolean[] flags);
}
