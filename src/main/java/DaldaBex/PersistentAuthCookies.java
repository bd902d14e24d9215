/*
 * Supplies the authentication cookie for a connection by reusing a persisted one or fetching a new
 * one when it is stale. Freshness comes from comparing a stored expiry, counted in minutes since
 * the epoch, with the current time.
 */
package DaldaBex;

import java.util.Date;

public class PersistentAuthCookies {
   public static void restorePersistedCookies(RequestContext context, ConnectionProperties properties, ConnectionSettings settings) throws ODataException {
      String state = getPersistedCookieState(context);
      // When the cookie is stale, a new cookie and expiry are fetched and written to both the live
      // properties and the persisted settings.
      if (state.equals("old")) {
         AuthCookieFetcher fetcher = new AuthCookieFetcher();
         fetcher.fetch(context, properties);

         try {
            properties.set("cookies", fetcher.cookie);
            settings.set("_persist_authcookie", fetcher.cookie);
         } catch (Exception e) {
            // Failures while storing are rethrown as a SharePoint error that names the persisted
            // key and value.
            throw SharePointErrors.create("SharePoint Exception", "Connection set property error, Property: {0} , Value: {1}", "_persist_authcookie", fetcher.cookie);
         }

         try {
            properties.set("expires", fetcher.expires);
            settings.set("_persist_expires", fetcher.expires);
         } catch (Exception e) {
            throw SharePointErrors.create("SharePoint Exception", "Connection set property error, Property: {0} , Value: {1}", "_persist_expires", fetcher.expires);
         }
      } else {
         // When the cookie is fresh, the stored cookie is copied into the live properties without
         // any network fetch.
         properties.set("cookies", settings.get("_persist_authcookie"));
      }

   }

   // "new" when the stored expiry lies more than 30 minutes ahead, otherwise "old".
   public static String getPersistedCookieState(RequestContext context) throws ODataException {
      ConnectionSettings settings = (ConnectionSettings)context.getAttribute("connection");
      String state = "old";
      // A missing or empty expiry leaves the state "old", which forces a new fetch.
      if (!StringUtils.isNullOrEmpty(settings.get("_persist_expires"))) {
         long nowMillis = new Date().getTime();
         long nowMinutes = nowMillis / 1000L / 60L;
         // For example, a stored 1000 with the current time at 980 minutes leaves 20, which gives
         // "old". Text that is not numeric makes parseLong throw.
         long remaining = Long.parseLong(settings.get("_persist_expires")) - nowMinutes;
         if (remaining > 30L) {
            state = "new";
         } else {
            state = "old";
         }
      }

      return state;
   }
}
