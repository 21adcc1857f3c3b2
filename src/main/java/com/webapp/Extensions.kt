/*
 * Extension helpers on View switch its visibility directly or fade it in and out through the
 * view's property animator. The animated forms check current visibility first, so repeating a call
 * does nothing. Fade-in ends with the view VISIBLE at full alpha, and fade-out ends with it GONE
 * or INVISIBLE.
 */
package com.webapp

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

fun View.show() {
  visibility = View.VISIBLE
}

fun View.invisible() {
  visibility = View.INVISIBLE
}

fun View.hide() {
  visibility = View.GONE
}

/**
 * Only VISIBLE counts, so INVISIBLE and GONE both give false.
 */
fun View.isVisible() = visibility == View.VISIBLE

fun View.isNotVisible() = visibility != View.VISIBLE

fun View.show(show: Boolean) {
  if(show) {
    show()
  }else {
    hide()
  }
}

fun View.showAnimIf(show: Boolean, duration: Long = 200L) {
  if(show) {
    showAnim(duration)
  }else {
    hideAnim()
  }
}

fun View.showAnim(duration: Long = 200L, delay: Long = 0L) {
  if(!isVisible()) {
    // Setting alpha to 0 before making the view visible keeps it from flashing at full opacity for
    // a frame.
    alpha = 0.0f
    show()
    // Clearing the listener drops any hide listener left on the view's reused animator, which
    // would otherwise hide the view when this fade-in ends.
    animate().alpha(1.0f).setDuration(duration).setStartDelay(delay)
        .setListener(null)
  }
}

fun View.hideAnim(duration: Long = 200L, endAction: () -> Unit = {}, delay: Long = 0L) {
  if(isVisible()) {
    alpha = 1.0f
    animate().alpha(0.0f).setDuration(duration).setStartDelay(delay)
        .setListener(object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            // Visibility changes only after the fade finishes, so the view keeps its layout space
            // until then, and endAction runs afterwards.
            hide()
            endAction()
          }
        })
  }
}

fun View.invisibleAnim(duration: Long = 200L, endAction: () -> Unit = {}) {
  if(isVisible()) {
    alpha = 1.0f
    animate().alpha(0.0f).setDuration(duration)
            .setListener(object : AnimatorListenerAdapter() {
              override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                invisible()
                endAction()
              }
            })
  }
}

/**
 * Returns a fixed false.
 */
fun isLogsEnabled(): Boolean {
  return false
}
