package uk.quaritec.accord.logic.player.potoken;

// Built for JavaScript errors from the WebView that are syntax errors
public final class BadWebViewException extends Exception {

    /**
     * Produced instead of PoTokenException when the JavaScript error text contains "SyntaxError".
     */
    public BadWebViewException(String message) {
        super(message);
    }

}
