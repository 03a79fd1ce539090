/*
 * Flag a dispatch callback sets to true to have its entry removed.
 */
package uk.quaritec.accord.logic.utils;

public final class DisposableImpl {
    public boolean disposed;
}
