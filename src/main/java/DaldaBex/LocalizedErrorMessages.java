package DaldaBex;

import java.util.Hashtable;

/**
 * 
 * This class can be passed to {@link LocalizedErrors}
 * to localize error message content.
 * 
 */
public class LocalizedErrorMessages implements MessageLocalizer
{
   public static LocalizedErrorMessages INSTANCE = new LocalizedErrorMessages();

   private Hashtable<String, String> messages = null;

   /**
    * Protected, so a subclass can add its own message entries.
    */
   protected LocalizedErrorMessages()
   {
      super();

      messages = new Hashtable<>();
      //
      // Message IDs map to localized text. If the value is empty,
      // the non-localized message is returned by localize.
      messages.put("Column {0} is required", "");
      messages.put("Operator {0} not supported", "");
      messages.put("The query field is not specified. When selecting files/folders without an Id, a query or a name to search by is required.", "");
      messages.put("When specifying the {0} you should also specify a search term.", "");
   }

   /**
    * Returns the localized message for the given object.
    * 
    * @param objectName The error category or other object name (not localized)
    * @param message The original message, or an already localized text message.
    * @return The localized message or the original non-localized message.
    * 
    */
   @Override
   public String localize(String objectName, String message)
   {
      String messageOut = message;

      // Only messages in the default category are looked up; other categories always return the
      // original text. A null objectName or message throws, because Hashtable rejects null.
      if (objectName.equals(LocalizedErrors.DEFAULT_CATEGORY))
      {
         String localizedText = messages.get(message);
         // A message that has no entry, or whose entry is empty, is returned as given.
         if (!StringUtils.isNullOrEmpty(localizedText))
         {
            messageOut = localizedText;
         }
      }

      return messageOut;
   }

   /**
    * Instantiate an ODataException using the LocalizedErrorMessages instance.
    * 
    * @param errorCategory An error category string token.
    * @param messageId The ID of the error message.
    * @param message_params Any parameters to use with the localized error message.
    * @return The localized ODataException instance
    */
   public static ODataException createError(String errorCategory, String messageId, Object ... message_params)
   {
      return LocalizedErrors.create(INSTANCE, errorCategory, messageId, message_params);
   }

   /**
    * Instantiate an ODataException using the LocalizedErrorMessages instance.
    * 
    * @param e The causing exception to wrap with this error.
    * @param errorCategory An error category string token.
    * @param messageId The ID of the error message.
    * @param message_params Any parameters to use with the localized error message.
    * @return The localized ODataException instance.
    */
   public static ODataException createErrorFromException(Exception e, String errorCategory, String messageId, Object ... message_params)
   {
      return LocalizedErrors.createWithCause(INSTANCE, errorCategory, messageId, e, message_params);
   }

}
