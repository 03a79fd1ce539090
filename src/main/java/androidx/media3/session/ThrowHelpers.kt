/*
 * Groups static helpers that each build a message, usually by appending their arguments to a
 * leading string with StringBuilder, and then throw an exception of a fixed type, so no helper
 * returns normally. Overloads named m and m$1 share argument lists but differ in exception type or
 * message suffix. The instance holds a classId that notifyListener uses to choose which
 * Transition.TransitionListener callback to forward to.
 */
package androidx.media3.session

import androidx.transition.Transition
import coil3.fetch.ImageFetchHelpers
import coil3.network.HttpException
import coil3.network.NetworkResponse
import kotlinx.serialization.SerializationException
import org.nift4.alacdecoder.AlacDecoderException
import java.util.NoSuchElementException

/**
 * One class serves several callbacks; classId selects the branch each method
 * takes.
 */
public class ThrowHelpers(val classId: Int) {

    /**
     * Ignores both arguments and fixes classId at 5, which notifyListener treats as the default
     * case and answers with onTransitionResume.
     */
    constructor(s: String?, params: MediaLibraryService.LibraryParams?) : this(5)

    /**
     * Maps classId 13 to start, 14 to end, 15 to cancel and 16 to pause; every other id, including
     * 5, resumes.
     */
    fun notifyListener(transitionListener: Transition.TransitionListener, transition: Transition, isReverse: Boolean) {
        when {
            classId == 13 -> {
                transitionListener.onTransitionStart(transition)
            }
            classId == 14 -> {
                transitionListener.onTransitionEnd(transition)
            }
            classId == 15 -> {
                transitionListener.onTransitionCancel(transition)
            }
            classId == 16 -> {
                transitionListener.onTransitionPause(transition)
            }
            else -> {
                transitionListener.onTransitionResume(transition)
            }
        }
    }

    companion object {
        @JvmStatic
        fun m(o: Any?, s: String) {
            // Adds a closing double quote after o; for example, s = "name: " and o = abc give the
            // message name: abc followed by a double quote.
            val s1 = StringBuilder(s).append(o).append('"').toString()
            throw IllegalArgumentException(s1.toString())
        }

        @JvmStatic
        fun `m$1`(s: String, i: Int, o: Any?, i1: Int) {
            // Closes the message with ")."; for example, s = "Index ", i = 4, o = " not below "
            // and i1 = 3 give Index 4 not below 3).
            throw IndexOutOfBoundsException(
                StringBuilder(s).append(i).append(o).append(i1).append(").").toString()
            )
        }

        @JvmStatic
        fun `m$2`() {
            throw NoSuchElementException()
        }

        @JvmStatic
        fun m(o: Any?, o1: Any?, o2: Any?, e: Throwable?) {
            // String concatenation turns any null part into the text null, so three nulls give the
            // message nullnullnull, and e becomes the cause.
            val s = "" + o + o1 + o2
            throw IllegalStateException(s, e)
        }

        @JvmStatic
        fun m() {
            // Wraps a NetworkResponse built with its default arguments.
            throw HttpException(NetworkResponse())
        }

        @JvmStatic
        fun m(s: String?) {
            throw RuntimeException(s)
        }

        @JvmStatic
        fun `m$1`(o: Any?, s: String) {
            throw IllegalStateException(StringBuilder(s).append(o).toString())
        }

        @JvmStatic
        fun m(s: String, i: Int, o: Any?, i1: Int) {
            val s1 = StringBuilder(s).append(i).append(o).append(i1).toString()
            throw IllegalStateException(s1)
        }

        @JvmStatic
        fun `m$1`(s: String?) {
            throw NullPointerException(s)
        }

        @JvmStatic
        @Throws(AlacDecoderException::class)
        fun m(s: String, i: Int, o: Any?, i1: Int, o1: Any?) {
            throw AlacDecoderException(StringBuilder(s).append(i).append(o).append(i1).append(o1).toString())
        }

        @JvmStatic
        fun throwClassCastException() {
            throw ClassCastException()
        }

        @JvmStatic
        fun m(s: String, o: Any?, o1: Any?) {
            throw IllegalArgumentException(StringBuilder(s).append(o).append(o1).toString())
        }

        @JvmStatic
        fun `m$1`(s: String, o: Any?, o1: Any?) {
            val s1 = StringBuilder(s).append(o).append(o1).toString()
            throw IllegalStateException(s1.toString())
        }

        @JvmStatic
        fun m(s: String, o: Any?, o1: Any?, o2: Any?) {
            throw IllegalStateException(StringBuilder(s).append(o).append(o1).append(o2).toString())
        }

        @JvmStatic
        fun `m$1`(s: String, o: Any?, o1: Any?, o2: Any?) {
            val s1 = StringBuilder(s).append(o).append(o1).append(o2).toString()
            throw IllegalStateException(s1)
        }

        @JvmStatic
        fun m(s: String, o: Any?, e: Throwable?) {
            // e becomes the cause, and only s and o form the message.
            throw RuntimeException(StringBuilder(s).append(o).toString(), e)
        }

        @JvmStatic
        fun m(builder: StringBuilder, o: Any?, o1: Any?) {
            // Appends into the caller's builder before throwing, so that builder still holds o and
            // o1 afterwards.
            builder.append(o)
            builder.append(o1)
            val s = builder.toString()
            throw IllegalArgumentException(s.toString())
        }

        @JvmStatic
        fun m(i: Int) {
            // Reports the field index i in the message through ImageFetchHelpers.concatStringInt.
            throw SerializationException(ImageFetchHelpers.concatStringInt("An unknown field for index ", i))
        }
    }
}
