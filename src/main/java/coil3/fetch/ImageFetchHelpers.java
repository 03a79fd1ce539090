/*
 * Static helpers with no shared state, grouped loosely by the callers they serve. _applyState
 * moves a fragment view into a numbered final state whose numbering matches stringOfFinalState,
 * while the other stringOf methods and name turn small int codes into labels. closeQuietly closes
 * an AutoCloseable or shuts down and awaits an executor. hashWithString and hashWithBoolean are
 * single steps of a 31-based hash, and ImageFetchResult.hashCode uses the boolean one. The concat,
 * append and newBuilder methods assemble strings, two methods log warnings, and addListenerHelper
 * routes a future's callback onto a player's application looper.
 */
package coil3.fetch;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.media3.common.util.Util;
import androidx.media3.session.ThrowHelpers;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import uk.quaritec.accord.logic.player.exoplayer.EndedWorkaroundPlayer;

public abstract class ImageFetchHelpers {
    /**
     * Moves a view into the final state given by finalState, which is first mapped to a zero-based ordinal:
     * 0 removes it from its parent, 1 makes it visible, 2 sets GONE, 3 sets INVISIBLE, and any
     * other value does nothing.
     */
    public static final void _applyState(int finalState, View view, ViewGroup container) {
        // Calling getClass on each argument fails with a NullPointerException at once if either is
        // null, before any logging or view change.
        view.getClass();
        container.getClass();
        if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
            Log.v("FragmentManager", "SpecialEffectsController: Calling apply state");
        }
        // Shifts the one-based state code to zero-based: finalState 1 (REMOVED in
        // stringOfFinalState) gives 0, 2 gives 1 (VISIBLE), 3 gives 2 (GONE) and 4 gives 3
        // (INVISIBLE); 0 or anything above 4 falls to the last else and does nothing.
        int ordinal = finalState - 1;
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal == 2) {
                    if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                        Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to GONE");
                    }
                    view.setVisibility(View.GONE);
                    return;
                } else if (ordinal == 3) {
                    if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                        Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to INVISIBLE");
                    }
                    view.setVisibility(View.INVISIBLE);
                    return;
                } else {
                    return;
                }
            }
            if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to VISIBLE");
            }
            // Only a ViewGroup parent counts as attached; a view with no parent, or with a parent
            // that is not a ViewGroup, gets added to container.
            ViewParent parent = view.getParent();
            ViewGroup viewGroup = null;
            if (parent instanceof ViewGroup) {
                viewGroup = (ViewGroup) parent;
            }
            if (viewGroup == null) {
                if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Adding view " + view + " to Container " + container);
                }
                // Adding only when there is no ViewGroup parent matters because Android's addView
                // throws IllegalStateException for a child that already has a parent.
                container.addView(view);
            }
            // Visibility is set whether or not the view was just added, so a view already held by
            // some parent is made visible there, even when that parent is not container.
            view.setVisibility(View.VISIBLE);
            return;
        }
        // Ordinal 0 path: the view is removed from whichever ViewGroup holds it, not necessarily
        // container; with no ViewGroup parent nothing happens.
        ViewParent parent2 = view.getParent();
        ViewGroup viewGroup2 = null;
        if (parent2 instanceof ViewGroup) {
            viewGroup2 = (ViewGroup) parent2;
        }
        if (viewGroup2 != null) {
            if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                Log.v("FragmentManager", "SpecialEffectsController: Removing view " + view + " from container " + viewGroup2);
            }
            viewGroup2.removeView(view);
        }
    }

    /**
     * Closes the argument and rethrows any failure unchecked; an executor service that is not
     * AutoCloseable on this runtime is shut down and awaited as AutoCloseable would.
     */
    public static void closeQuietly(Object autoCloseable) {
        try {
            // AutoCloseable is checked first, so an executor that implements AutoCloseable goes
            // through its own close and never reaches the manual shutdown below.
            if (autoCloseable instanceof AutoCloseable) {
                ((AutoCloseable) autoCloseable).close();
                return;
            }
            if (autoCloseable instanceof ExecutorService) {
                ExecutorService executorService = (ExecutorService) autoCloseable;
                // The shared common pool is left running; the method returns without touching it.
                if (executorService == ForkJoinPool.commonPool()) {
                    return;
                }
                boolean terminated = executorService.isTerminated();
                if (terminated) {
                    return;
                }
                // shutdown stops new tasks but lets queued ones finish; the loop below then waits
                // in one-day slices until termination, with no overall timeout.
                executorService.shutdown();
                boolean shouldShutdownNow = false;
                while (!terminated) {
                    try {
                        terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException e) {
                        // The first interrupt escalates to shutdownNow once; later interrupts are
                        // swallowed and waiting continues, so this branch returns only after the
                        // executor has terminated.
                        if (!shouldShutdownNow) {
                            executorService.shutdownNow();
                            shouldShutdownNow = true;
                        }
                    }
                }
                if (shouldShutdownNow) {
                    // The interrupt was consumed by the catch, so the thread's interrupt flag is
                    // set again for callers to see.
                    Thread.currentThread().interrupt();
                    return;
                }
                return;
            }
            // Arguments that are neither AutoCloseable nor ExecutorService, null included since
            // instanceof is false for null, are handed to ThrowHelpers.throwClassCastException.
            ThrowHelpers.throwClassCastException();
        } catch (Throwable thrown) {
            // Any failure, checked exceptions from close included, propagates as the original
            // throwable instead of being wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Maps 1 to 9 to fixed labels, for example 4 gives RIGHT; any other value, 0 included, reaches
     * throw null, which raises a NullPointerException.
     */
    public static String name(int i) {
        switch (i) {
            case 1:
                return "NONE";
            case 2:
                return "LEFT";
            case 3:
                return "TOP";
            case 4:
                return "RIGHT";
            case 5:
                return "BOTTOM";
            case 6:
                return "BASELINE";
            case 7:
                return "CENTER";
            case 8:
                return "CENTER_X";
            case 9:
                return "CENTER_Y";
            default:
                throw null;
        }
    }

    /**
     * Codes 1 to 3 give NONE, ADDING and REMOVING; every other value gives the four-letter string
     * "null", not a null reference.
     */
    public static String stringOfChangeType(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    return "null";
                }
                return "REMOVING";
            }
            return "ADDING";
        }
        return "NONE";
    }

    /**
     * Uses the same one-based codes that _applyState shifts down by one: 1 REMOVED, 2 VISIBLE, 3
     * GONE, 4 INVISIBLE, and anything else the string "null".
     */
    public static String stringOfFinalState(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        return "null";
                    }
                    return "INVISIBLE";
                }
                return "GONE";
            }
            return "VISIBLE";
        }
        return "REMOVED";
    }

    /**
     * Codes 1 to 7 give token labels, for example 3 gives EndTag; unknown codes give the string
     * "null" instead of throwing as name does.
     */
    public static String stringOfTokenType(int i) {
        switch (i) {
            case 1:
                return "Doctype";
            case 2:
                return "StartTag";
            case 3:
                return "EndTag";
            case 4:
                return "Comment";
            case 5:
                return "Character";
            case 6:
                return "XmlDecl";
            case 7:
                return "EOF";
            default:
                return "null";
        }
    }

    /**
     * One step of a 31-based hash; for example, hash=0, multiplier=31 and a string with hashCode 5 gives 155.
     * Overflow wraps silently.
     */
    public static int hashWithString(int hash, int multiplier, String value) {
        // value must be non-null, since its hashCode is called directly.
        return (value.hashCode() + hash) * multiplier;
    }

    /**
     * Same hashing step as hashWithString, using Boolean.hashCode of value (1231 for true, 1237 for
     * false).
     */
    public static int hashWithBoolean(int hash, int multiplier, boolean value) {
        return (Boolean.hashCode(value) + hash) * multiplier;
    }

    /**
     * The prefix string comes first even though the ints are the leading parameters: result is prefix
     * + first + separator + second.
     */
    public static String concatIntsAndStrings(int first, int second, String prefix, String separator) {
        return new StringBuilder(prefix).append(first).append(separator).append(second).toString();
    }

    public static String concatIntString(int value, String prefix, String suffix) {
        // Produces prefix, value, suffix in that order; value 3 with prefix "x=" and suffix ";"
        // gives "x=3;".
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    public static String concatLongString(long value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String concatStringInt(String prefix, int value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        // The fragment is appended through its toString, or as the text "null" when the fragment
        // is null.
        return new StringBuilder(prefix).append(fragment).append(suffix).toString();
    }

    public static String concat3(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3).toString();
    }

    public static String concat5(String str, String str2, String str3, String str4, String str5) {
        return new StringBuilder(str).append(str2).append(str3).append(str4).append(str5).toString();
    }

    public static String appendIntString(StringBuilder sb, int i, String str) {
        // This method and the two after it mutate the caller's builder and return a snapshot of
        // its whole content, so text already in sb is part of the result.
        sb.append(i);
        sb.append(str);
        return sb.toString();
    }

    public static String appendLongString(StringBuilder sb, long j, String str) {
        sb.append(j);
        sb.append(str);
        return sb.toString();
    }

    public static String appendStrings(StringBuilder sb, String str, String str2) {
        sb.append(str);
        sb.append(str2);
        return sb.toString();
    }

    public static StringBuilder newBuilderIntString(int value, String prefix, String suffix) {
        // The newBuilder methods return the live builder instead of a String so callers can keep
        // appending.
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static StringBuilder newBuilderLongString(String prefix, long value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static StringBuilder newBuilder3(String str, String str2, String str3) {
        return new StringBuilder(str).append(str2).append(str3);
    }

    public static StringBuilder newBuilder5(String str, String str2, String str3, String str4, String str5) {
        return new StringBuilder(str).append(str2).append(str3).append(str4).append(str5);
    }

    public static void logWarnIntMessage(int value, String prefix, String tag) {
        // The tag is the last parameter and the message is prefix followed by value; the warning
        // goes through media3's Log wrapper, not android.util.Log.
        androidx.media3.common.util.Log.w(tag, new StringBuilder(prefix).append(value).toString());
    }

    public static float lerpScaled(float f, float f2, float f3, float f4) {
        // Computes (f - f2) * f3 + f4; for example 5, 1, 2 and 10 give (5 - 1) * 2 + 10 = 18.
        return ((f - f2) * f3) + f4;
    }

    public static void throwIfNotNull(Object obj) {
        // A null argument returns normally; any non-null one is passed on to
        // ThrowHelpers.throwClassCastException.
        if (obj != null) {
            ThrowHelpers.throwClassCastException();
        }
    }

    public static void logWarnConcat(String prefix, String message, String tag) {
        // Argument order again puts the tag last; the logged message is prefix followed by
        // message.
        androidx.media3.common.util.Log.w(tag, new StringBuilder(prefix).append(message).toString());
    }

    public static void appendFour(StringBuilder sb, String str, String str2, String str3, String str4) {
        // Appends in argument order and returns nothing, leaving the result in sb.
        sb.append(str);
        sb.append(str2);
        sb.append(str3);
        sb.append(str4);
    }

    /**
     * The listener runs through a wrapper built around player rather than on a direct executor.
     */
    public static void addListenerHelper(EndedWorkaroundPlayer player, ListenableFuture<?> future, Runnable listener) {
        // Each dispatch creates a Handler on the player's application looper; Util.postOrRun runs
        // the listener at once when already on that looper's thread and posts it otherwise.
        future.addListener(listener, r -> Util.postOrRun(new Handler(player.getApplicationLooper()), r));
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no check happens and the original throwable is
        // thrown; the RuntimeException return type lets callers write throw rethrow(x) so their
        // code path visibly ends.
        throw (T) thrown;
    }
}
