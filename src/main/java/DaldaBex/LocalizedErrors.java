package DaldaBex;

/**
 * Builds ODataExceptions from a message ID: the localizer gives the text, then {0}, {1}... take the parameters.
 */
public class LocalizedErrors
{
   public static final String DEFAULT_CATEGORY = "Default";

   public static ODataException create(MessageLocalizer localizer, String category, String messageId, Object... params)
   {
      return new ODataException(category, format(localizer.localize(DEFAULT_CATEGORY, messageId), params));
   }

   public static ODataException createWithCause(MessageLocalizer localizer, String category, String messageId, Exception cause, Object... params)
   {
      return new ODataException(category, format(localizer.localize(DEFAULT_CATEGORY, messageId), params), cause);
   }

   // Plain replacement: the messages quote their placeholders ('{0}'), which MessageFormat would not fill.
   static String format(String text, Object... params)
   {
      for (int i = 0; params != null && i < params.length; i++)
      {
         text = text.replace("{" + i + "}", String.valueOf(params[i]));
      }
      return text;
   }
}
