/*
 * Wraps a generic server component under the name "AS4Server" and adds its own configuration
 * properties and response callbacks. getOrSetProperty reads or writes a fixed set of option names
 * as strings and passes every other name to the base class. When the owner implements
 * ResponseListener, the record callbacks are also forwarded to it. Headers go to the base class
 * before the owner, while responses go to the owner first. Status and array callbacks reach only
 * the owner.
 */
package DaldaBex;

public class AS4ServerWrapper extends ServerComponent {
   private boolean usePrintWriter = true;
   private String responseToFile = "";
   private boolean responseToString = false;
   private String responseHeaders = "";
   private String responseBody = "";
   private String requestFile = "";
   private boolean updateOriginalSoapMessage = false;
   private boolean enabled = false;
   private ResponseListener delegate = null;

   public AS4ServerWrapper(Object owner, Object parent) {
      super("AS4Server", owner, parent);
      // The delegate is kept only when the owner implements ResponseListener, so with any other
      // owner the forwarding branches below do nothing.
      if (owner instanceof ResponseListener) {
         this.delegate = (ResponseListener)owner;
      }

   }

   @Override
   protected String getOrSetProperty(ConfigOption option) throws CryptoException {
      if (option.matches("UsePrintWriter")) {
         if (option.isGet()) {
            // Getters return the value as text, for example "true" or "false" for booleans, and
            // setters fall through to the shared empty-string return.
            return "" + this.usePrintWriter;
         }

         this.usePrintWriter = option.getBoolean();
      } else if (option.matches("responseToFile")) {
         if (option.isGet()) {
            return "" + this.responseToFile;
         }

         this.responseToFile = option.getString();
      } else if (option.matches("responseToString")) {
         if (option.isGet()) {
            return "" + this.responseToString;
         }

         this.responseToString = option.getBoolean();
         if (this.responseToString) {
            // Only a true value switches the response mode; setting the option back to false
            // leaves the mode unchanged.
            this.setResponseMode(2);
         }
      } else if (option.matches("responseHeaders")) {
         if (option.isGet()) {
            return "" + this.responseHeaders;
         }

         this.responseHeaders = option.getString();
      } else if (option.matches("responseBody")) {
         if (option.isGet()) {
            return "" + this.responseBody;
         }

         this.responseBody = option.getString();
      } else if (option.matches("RequestFile")) {
         if (option.isGet()) {
            return "" + this.requestFile;
         }

         this.requestFile = option.getString();
      } else {
         if (!option.matches("updateOriginalSoapMessage")) {
            // Any name not handled above is resolved by the base class, which also produces its
            // return value.
            return super.getOrSetProperty(option);
         }

         if (option.isGet()) {
            return "" + this.updateOriginalSoapMessage;
         }

         this.updateOriginalSoapMessage = option.getBoolean();
      }

      return "";
   }

   @Override
   protected void resetState() {
      super.resetState();
      this.responseText = "";
      this.responseInfo = "";
   }

   @Override
   public void recordHeader(String name, String value) {
      // The base class records the header before the owner sees it.
      super.recordHeader(name, value);
      if (this.delegate != null) {
         this.delegate.recordHeader(name, value);
      }

   }

   @Override
   public void recordResponse(String first, String second, String third, String fourth) {
      // The owner is notified before the base class records the response.
      if (this.delegate != null) {
         this.delegate.recordResponse(first, second, third, fourth);
      }

      super.recordResponse(first, second, third, fourth);
   }

   @Override
   public void recordBinaryResponse(String first, String second, String third, byte[] data) {
      if (this.delegate != null) {
         this.delegate.recordBinaryResponse(first, second, third, data);
      }

      super.recordBinaryResponse(first, second, third, data);
   }

   @Override
   public void recordStatus(int code, String text) {
      // Status is passed only to the owner; the base class implementation is not called here.
      if (this.delegate != null) {
         this.delegate.recordStatus(code, text);
      }

   }

   @Override
   public void recordArray(String name, String[] values, String type, boolean[] flags) {
      if (this.delegate != null) {
         this.delegate.recordArray(name, values, type, flags);
      }

   }

   public void setOutputFile(String path) {
      this.applyOutputFile(path);
   }
}
