package uk.dalletec.innertube.utils

/** Splits a Cookie header value ("a=1; b=2") into its names and values. */
fun parseCookieString(cookie: String): Map<String, String> =
    cookie.split(";").map { it.trim() }.mapNotNull { part ->
        val index = part.indexOf('=')
        // Parts with no name are dropped, and a value may be empty. toMap keeps the last value of
        // a repeated name.
        if (index <= 0) null else part.substring(0, index) to part.substring(index + 1)
    }.toMap()
