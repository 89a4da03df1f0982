/*
 * Stand-in for the outside image library's exception (not served by any registry): an unchecked wrapper
 * of image-processing failures.
 */
package jp.co.nulab.commons.image;

public class ImageRuntimeException extends RuntimeException {
    public ImageRuntimeException(Throwable cause) {
        super(cause);
    }
}
