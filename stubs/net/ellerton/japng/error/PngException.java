package net.ellerton.japng.error;

/**
 * Stand-in for the japng APNG library (no registry serves it): thrown for bytes that are no
 * readable PNG.
 */
public class PngException extends Exception {

    public PngException(String message) {
        super(message);
    }

    public PngException(String message, Throwable cause) {
        super(message, cause);
    }
}
