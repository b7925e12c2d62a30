/* Stand-in for the kd.bos platform: the platform's unchecked exception. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    /** The message is the code's message, formatted with the arguments when there are any. */
    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        return msg == null || args == null || args.length == 0 ? msg : String.format(msg, args);
    }
}
