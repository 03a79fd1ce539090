package org.nift4.alacdecoder;

/** The checked exception the ALAC decoder throws on a stream it can't decode. */
public class AlacDecoderException extends Exception {
    /**
     * Message only; there is no constructor that chains a cause.
     */
    public AlacDecoderException(String message) {
        super(message);
    }
}
