package fr.ralrovia.myfreezer.fragments.home

import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import fr.ralrovia.myfreezer.R

class FadeInAnimationListener(
    private val fragment: HomeFragment,
    private val animationFadeIn: AlphaAnimation,
) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
    }

    /**
     * Starts the fade-in when the listened animation ends, which chains the cloud image's fades.
     * It does nothing once the activity or the fragment's view is gone.
     */
    override fun onAnimationEnd(animation: Animation?) {
        fragment.activity?.runOnUiThread {
            fragment.view?.findViewById<ImageView>(R.id.imageView_cloudImage)?.startAnimation(
                animationFadeIn
            )
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }
}
