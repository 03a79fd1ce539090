/*
 * Checked exception built for JavaScript errors whose message lacks "SyntaxError".
 */
package uk.quaritec.accord.logic.player.potoken;

public final class PoTokenException extends Exception {

    public PoTokenException(String message) {
        super(message);
    }

}
