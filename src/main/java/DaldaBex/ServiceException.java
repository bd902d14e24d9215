package DaldaBex;

/**
 * Runtime exception that carries a numeric error code.
 */
public class ServiceException extends RuntimeException {

    /**
     * Message of the specified throwable.
     *
     * @param e An exception to extract the message from.
     * @return A new string
     */
    public static String messageOf(final Throwable e) {
        return e.getMessage();
    }

    /**
     * The error code.
     */
    private int errorCode = 0;

    /**
     * Get the error code of the specified throwable. If it's not ServiceException,
     * then returns 700.
     *
     * @param e An exception to extract the error code from.
     * @return A new error code
     */
    private static int codeOf(final Throwable e) {
        if (e instanceof ServiceException) {
            return ((ServiceException) e).getErrorCode();
        } else {
            return 700;
        }
    }

    /**
     * Describe error message.
     *
     * @param e An exception to extract the error message from.
     * @return A new string
     */
    private static String describeError(final Throwable e) {
        final String prefix;
        if (e instanceof ServiceException) {
            prefix = ((ServiceException) e).getMessage();
        } else {
            prefix = "System error: " + ServiceException.messageOf(e);
        }
        return prefix;
    }

    /**
     * Public ctor.
     *
     * @param e    The cause
     * @param code Error code to use
     * @param msg  Message
     */
    public ServiceException(final Throwable e, final int code, final String msg) {
        super(msg, e);
        this.errorCode = code;
    }

    /**
     * Public ctor, without a cause.
     *
     * @param code Error code
     * @param msg  Message
     */
    public ServiceException(final int code, final String msg) {
        this(null, code, msg);
    }

    /**
     * Public ctor, with 0 code.
     *
     * @param msg Message
     */
    public ServiceException(final String msg) {
        this(0, msg);
    }

    /**
     * Public ctor with the error code
     * detected automatically from the specified exception.
     *
     * @param e   The root error
     * @param msg Human-readable description of the error
     */
    public ServiceException(final Throwable e, final String msg) {
        this(e, ServiceException.codeOf(e), msg);
    }

    /**
     * A simpler copy-ctor, with the error message
     * detected automatically from the specified exception.
     *
     * @param cause The original exception
     */
    public ServiceException(final Throwable cause) {
        this(cause, ServiceException.describeError(cause));
    }

    /**
     * The numeric code of this service error.
     *
     * @return The code
     */
    public int getErrorCode() {
        return this.errorCode;
    }

}
