package DaldaBex;

/** The request that fetches a CSRF token (GET with X-CSRF-Token: Fetch). */
public class CsrfRequest implements UpdateRequest {
}
