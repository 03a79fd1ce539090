/*
 * Empty subclass of Media3's MediaButtonReceiver, adding no behaviour of its own.
 */
package uk.quaritec.accord.logic.utils;

public final class MediaButtonReceiver extends androidx.media3.session.MediaButtonReceiver {
}
