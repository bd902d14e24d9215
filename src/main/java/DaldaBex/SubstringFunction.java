/*
 * SQL-style SUBSTRING(text, start[, length]) with a 1-based start.
 */
package DaldaBex;

import java.sql.Types;

public class SubstringFunction extends ScalarFunction {
   public SubstringFunction() {
      super("SUBSTRING", Types.VARCHAR, 2, 3);
   }

   @Override
   public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
      this.validateArgs(args);
      if (isNull(args[0])) {
         return null;
      } else {
         String text = converter.asString(args[0], null);
         // Start becomes 0-based and is clamped at 0, so SUBSTRING('hello', 0) and
         // SUBSTRING('hello', 1) both return 'hello'.
         int start = converter.asInt(args[1], 0) - 1;
         if (start < 0) {
            start = 0;
         }

         // A start beyond the text gives an empty string before length is checked.
         if (start >= text.length()) {
            return "";
         } else {
            int length = text.length() - start;
            if (args.length > 2) {
               length = converter.asInt(args[2], 0);
            }

            if (length < 0) {
               throw ErrorFactory.create("Function", "You must specify a positive number for the length.");
            } else {
               // Length is cut to the remaining text: SUBSTRING('hello', 4, 10) gives start 3,
               // min(2, 10) = 2, so 'lo'; a length of 0 returns an empty string.
               return text.substring(start, start + Math.min(text.length() - start, length));
            }
         }
      }
   }
}
