// Stand-in for androidx.core:core-animation, which no registry here serves: only the members
// CvTableFragment calls, each handing the work to the platform's android.animation.ValueAnimator.
package androidx.core.animation

class ValueAnimator private constructor(private val animator: android.animation.ValueAnimator) {

    fun interface AnimatorUpdateListener {
        fun onAnimationUpdate(animation: ValueAnimator)
    }

    var duration: Long
        get() = animator.duration
        set(value) {
            animator.duration = value
        }

    val animatedValue: Any?
        get() = animator.animatedValue

    fun addUpdateListener(listener: AnimatorUpdateListener) {
        animator.addUpdateListener { listener.onAnimationUpdate(this) }
    }

    fun start() = animator.start()

    fun cancel() = animator.cancel()

    companion object {
        @JvmStatic
        fun ofInt(vararg values: Int) = ValueAnimator(android.animation.ValueAnimator.ofInt(*values))
    }
}
