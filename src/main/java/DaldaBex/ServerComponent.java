/*
 * Base for components that take settings as strings and collect a server's response. Header lines
 * build up in responseInfo. Body data goes through store, which by response mode appends it to
 * responseText, appends it to the output file, or does nothing with it in mode 0. Subclasses
 * override getOrSetProperty for their own settings, and the base version rejects every name.
 */
package DaldaBex;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class ServerComponent implements ResponseListener {
   protected String responseText = "";
   protected String responseInfo = "";
   private final String componentName;
   private int responseMode = 0;
   private String outputFile = "";

   public ServerComponent(String componentName, Object owner, Object parent) {
      this.componentName = componentName;
   }

   // Public entry for settings: "Name" reads one, "Name=Value" sets it.
   public String config(String setting) throws CryptoException {
      return this.getOrSetProperty(new ConfigOption(setting));
   }

   protected String getOrSetProperty(ConfigOption option) throws CryptoException {
      // Any name a subclass does not handle ends here, so an unknown setting fails with error
      // 1005.
      throw new CryptoException(1005, this.componentName + ": unknown setting " + option.getName() + ".");
   }

   protected void resetState() {
      this.responseText = "";
      this.responseInfo = "";
   }

   // 0 = left to the host's stream, 1 = written to the output file, 2 = kept in responseText.
   protected void setResponseMode(int mode) {
      this.responseMode = mode;
   }

   protected void applyOutputFile(String path) {
      this.outputFile = path;
      // Naming a file switches to mode 1, so later body data is appended to that file.
      this.setResponseMode(1);
   }

   public void recordHeader(String name, String value) {
      // Each header is kept as a CRLF-terminated "Name: Value" line, for example "Content-Type:
      // text/xml\r\n".
      this.responseInfo += name + ": " + value + "\r\n";
   }

   public void recordResponse(String first, String second, String third, String fourth) {
      // Only the fourth argument is kept, as UTF-8 bytes; a null stores an empty array.
      this.store(fourth == null ? new byte[0] : fourth.getBytes(StandardCharsets.UTF_8));
   }

   public void recordBinaryResponse(String first, String second, String third, byte[] data) {
      this.store(data);
   }

   private void store(byte[] data) {
      if (this.responseMode == 2) {
         this.responseText += new String(data, StandardCharsets.UTF_8);
      } else if (this.responseMode == 1) {
         // The file is opened in append mode for each chunk, so successive chunks add to it, and
         // resetState does not truncate it.
         try (FileOutputStream out = new FileOutputStream(this.outputFile, true)) {
            out.write(data);
         } catch (IOException e) {
            // The I/O failure is rethrown as error 1006, naming the path.
            throw new CryptoException(1006, "Cannot write " + this.outputFile + ": " + e.getMessage());
         }
      }
   }

   public void recordStatus(int code, String text) {
   }

   public void recordArray(String name, String[] values, String type, boolean[] flags) {
   }
}
