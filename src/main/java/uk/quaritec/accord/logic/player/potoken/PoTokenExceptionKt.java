package uk.quaritec.accord.logic.player.potoken;

import kotlin.text.StringsKt;

public final class PoTokenExceptionKt {
    /**
     * The match is case-sensitive, so "syntaxerror" yields PoTokenException. The exception is
     * returned to the caller, not thrown.
     */
    public static final Exception buildExceptionForJsError(String s) {
        return StringsKt.contains(s, "SyntaxError", false) ? new BadWebViewException(s) : new PoTokenException(s);
    }
}
