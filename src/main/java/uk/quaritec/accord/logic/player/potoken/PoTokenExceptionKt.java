/*
 * Picks the exception type for a JavaScript error message: a case-sensitive match of "SyntaxError"
 * gives BadWebViewException, and anything else gives PoTokenException.
 */
package uk.quaritec.accord.logic.player.potoken;

import kotlin.text.StringsKt;

public final class PoTokenExceptionKt {
    public static final Exception buildExceptionForJsError(String message) {
        return StringsKt.contains(message, "SyntaxError", false) ? new BadWebViewException(message) : new PoTokenException(message);
    }
}
