/*
 * Context extensions that build two custom dialogs, one offering an ad-free purchase and one
 * asking for a rating. Both share the same window setup: transparent background, wrapped height
 * and a width of nine tenths of SCREEN_WIDTH. In the rating dialog, five star images are animated
 * one after another, with each animation's end listener calling setAnimationData to start the
 * next. Button taps dismiss the dialog and pass the tapped view to the caller's listener.
 */
package com.module.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager.LayoutParams
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.utils.SCREEN_WIDTH
import com.module.R

fun Context.showDialogBuyAdFree(onClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dvg_dialog_buy_adfree)
    dialog.setCancelable(true)
    // Back dismisses the dialog, but a tap outside it does not.
    dialog.setCanceledOnTouchOutside(false)
    val params = LayoutParams()
    val window = dialog.window
    // If the dialog has no window, the sizing is skipped and it shows at its layout's default
    // size.
    if (window != null) {
        params.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = LayoutParams.MATCH_PARENT
        params.height = LayoutParams.WRAP_CONTENT
        // Overrides the MATCH_PARENT set just above; with integer division, a SCREEN_WIDTH of 1085
        // gives 1085 - 108 = 977 pixels.
        params.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = params
    }
    val tvCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)
    val tvBuy = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)
    // The caller's listener runs before the dismiss here, the reverse of the order in the rating
    // dialog.
    tvBuy.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    tvCancel.setOnClickListener {
        dialog.dismiss()
    }

    dialog.show()
}

/**
 * Builds the rating dialog with the same window setup as the ad-free dialog, then starts the star
 * animation chain.
 */
fun Context.showRateAppDialog(rateNowClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.jsk_dialog_for_rate_us)
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(false)

    val window = dialog.window
    val params = LayoutParams()
    if (window != null) {
        params.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = LayoutParams.MATCH_PARENT
        params.height = LayoutParams.WRAP_CONTENT
        params.width = SCREEN_WIDTH - SCREEN_WIDTH / 10
        window.attributes = params
    }

    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)
    val tvRateNow = dialog.findViewById<TextView>(R.id.tvRateNow)

    val ivRate1 = dialog.findViewById<ImageView>(R.id.ivRate1)
    val ivRate2 = dialog.findViewById<ImageView>(R.id.ivRate2)
    val ivRate3 = dialog.findViewById<ImageView>(R.id.ivRate3)
    val ivRate4 = dialog.findViewById<ImageView>(R.id.ivRate4)
    val ivRate5 = dialog.findViewById<ImageView>(R.id.ivRate5)

    // Each star gets its own Animation object so each can carry a different end listener.
    val animation1: Animation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_home_flag)
    val animation2: Animation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_home_flag)
    val animation3: Animation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_home_flag)
    val animation4: Animation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_home_flag)
    val animation5: Animation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_home_flag)

    // Only the first star is started here; the others start from the end listeners below.
    ivRate1.visibility = View.VISIBLE
    ivRate1.clearAnimation()
    ivRate1.startAnimation(animation1)
    // When star one finishes, its animation is cleared and star two is shown and zoomed, and so on
    // down to star five.
    animation1.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            setAnimationData(ivRate1, ivRate2, animation2)
        }

        override fun onAnimationRepeat(animation: Animation) {}

    })
    animation2.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            setAnimationData(ivRate2, ivRate3, animation3)
        }

        override fun onAnimationRepeat(animation: Animation) {}

    })
    animation3.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            setAnimationData(ivRate3, ivRate4, animation4)
        }

        override fun onAnimationRepeat(animation: Animation) {}

    })
    animation4.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            setAnimationData(ivRate4, ivRate5, animation5)
        }

        override fun onAnimationRepeat(animation: Animation) {}

    })
    // Last link of the chain: its end starts nothing, so the sequence runs once per dialog.
    animation5.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {}

        override fun onAnimationRepeat(animation: Animation) {}

    })

    tvLater.setOnClickListener {
        dialog.dismiss()
    }
    // Dismisses first, then hands the tapped view to the caller, who handles what rating does.
    tvRateNow.setOnClickListener {
        dialog.dismiss()
        rateNowClickListener.onClick(it)
    }

    dialog.show()
}


/**
 * Moves the chain one step: it stops the finished star and starts the next one. For example, when
 * animation1 ends it clears ivRate1, makes ivRate2 visible and starts animation2.
 */
private fun setAnimationData(currentIvRate: ImageView, nextIvRate: ImageView, nextAnimation: Animation) {

    currentIvRate.clearAnimation()

    nextIvRate.visibility = View.VISIBLE
    // Clearing first means an animation left on the next star does not interfere with the fresh
    // start.
    nextIvRate.clearAnimation()
    nextIvRate.startAnimation(nextAnimation)

}
