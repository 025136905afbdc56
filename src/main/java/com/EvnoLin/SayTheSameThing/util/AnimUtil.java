/*
 * Static helpers that show, hide, fade and slide Android views with nineoldandroids property
 * animators, changing visibility at the matching end of each animation. Methods that reveal a view
 * set VISIBLE in onAnimationStart, so it appears as the animation begins. Methods that remove a
 * view set GONE or INVISIBLE in onAnimationEnd, so it stays drawn while it fades or slides away.
 * The setVisibility helpers clear any view animation first when AnimatorProxy is in use, because
 * on those platforms the proxy applies its transforms through a view animation.
 */
package com.EvnoLin.SayTheSameThing.util;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;

public class AnimUtil {
    /**
     * Same as the two-argument form with no end listener.
     */
    public static void hideView(final View view) {
        hideView(view, null);
    }

    /**
     * Only a VISIBLE view is animated: alpha goes 1 to 0 and scaleX goes 1 to 0.9 over 200 ms,
     * then the view is set GONE. For any other visibility, the caller's onAnimationEnd is invoked
     * at once with a null Animator. Callers therefore get their end callback either way, and
     * listeners must accept a null argument.
     */
    public static void hideView(final View view, AnimatorListenerAdapter listener) {
        if (view.getVisibility() == View.VISIBLE) {
            // the view should be visible, so hide it with an animation.
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(view, "alpha", 1, 0),
                    ObjectAnimator.ofFloat(view, "scaleX", 1, 0.9f));
            // check what to do at the end
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    AnimUtil.setVisibilityGone(view);
                }
            });
            // The caller's listener is registered after the internal one, so the internal listener
            // is first in the set's listener list.
            if (listener != null) set.addListener(listener);
            set.setDuration(200).start();
        } else {
            if (listener != null) listener.onAnimationEnd(null);
        }
    }

    /**
     * With AnimatorProxy, clearing the view animation first keeps the proxy's lingering transform
     * from outliving the visibility change; setVisibilityInvisible does the same for INVISIBLE.
     */
    public static void setVisibilityGone(final View view) {
        if (AnimatorProxy.NEEDS_PROXY)
            view.clearAnimation();
        view.setVisibility(View.GONE);
    }

    public static void setVisibilityInvisible(final View view) {
        if (AnimatorProxy.NEEDS_PROXY)
            view.clearAnimation();
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirror of hideView: it acts only when the view is not VISIBLE, animating alpha 0 to 1 and
     * scaleX 0.9 to 1 over 200 ms. It has no end-listener variant.
     */
    public static void showView(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            // the view should not be visible, so show it.
            AnimatorSet set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(view, "alpha", 0, 1),
                    ObjectAnimator.ofFloat(view, "scaleX", 0.9f, 1));
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    view.setVisibility(View.VISIBLE);
                }
            });
            set.setDuration(200).start();
        }
    }

    public static void fadeInView(View view) {
        fadeInView(view, 200);
    }

    /**
     * Unlike showView this runs unconditionally, so a view that is already visible drops to alpha
     * 0 and fades back in.
     */
    public static void fadeInView(final View view, int duration) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        // need to make the view visible once the animation starts.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                view.setVisibility(View.VISIBLE);
            }
        });
        anim.setDuration(duration).start();
    }

    /**
     * Leaves the view INVISIBLE, so it keeps its layout space; fadeOutAndRemoveView below ends
     * with GONE, which releases that space.
     */
    public static void fadeOutView(final View view, int duration) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        // need to make the view invisible once the animation finishes.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibilityInvisible(view);
            }
        });
        anim.setDuration(duration).start();
    }

    public static void fadeOutAndRemoveView(final View view, int duration) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        // need to make the view gone once the animation finishes.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setVisibilityGone(view);
            }
        });
        anim.setDuration(duration).start();
    }

    /**
     * Slides the view down from one view-height above its laid-out spot. For example, with a
     * height of 120 px, translationY runs from -120 to 0 over the given duration (750 ms by
     * default). A view that is already VISIBLE is left untouched.
     */
    public static void slideInView(final View view, int duration) {
        if (view.getVisibility() != View.VISIBLE) {
            // the view should not be visible, so set to invisible and then slide
            // down to it's normal position
            view.setVisibility(View.INVISIBLE);
            // getHeight is the last laid-out height, so a GONE view that was never laid out gives
            // 0 and simply appears without sliding.
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY", -view.getHeight(), 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    view.setVisibility(View.VISIBLE);
                }
            });
            anim.setDuration(duration).start();
        }
    }

    public static void slideInView(View view) {
        slideInView(view, 750);
    }

    public static void slideOutView(final View view, int duration) {
        // Reverse of slideInView, accelerating upward, then GONE. translationY stays at -height
        // afterwards, and the next slideInView starts from that same offset.
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY", 0, -view.getHeight());
        anim.setInterpolator(new AccelerateInterpolator());
        // set view to gone when finished
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                AnimUtil.setVisibilityGone(view);
            }
        });
        anim.setDuration(duration).start();
    }

    public static void slideOutView(View view) {
        slideOutView(view, 500);
    }
}
