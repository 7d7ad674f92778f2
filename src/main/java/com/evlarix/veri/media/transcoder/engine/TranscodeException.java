/*
 * Unchecked, so engine code and format listeners can throw it without declaring it.
 */
package com.evlarix.veri.media.transcoder.engine;

public class TranscodeException extends RuntimeException {
    public TranscodeException(String message) {
        super(message);
    }
}
