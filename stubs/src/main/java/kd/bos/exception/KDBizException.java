/* Stand-in for the kd.bos platform: a business-rule exception. */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
