package DaldaBex;

/** The OAuth settings of a request (oauthaccesstoken, token, ...). */
public class AuthSettings extends ConnectionProperties {
}
