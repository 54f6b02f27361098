/*
 * Wraps a Fresco AnimationBackend so that frame drawing and every other call go to the delegate,
 * and only getLoopCount is replaced by the fixed value given to the constructor. For example, a
 * count of 3 replaces whatever count the animation itself declares.
 */
package com.alsanix.android.ui.quiz;

import com.facebook.fresco.animation.backend.AnimationBackend;
import com.facebook.fresco.animation.backend.AnimationBackendDelegate;

/**
 * Passes everything to the wrapped backend but reports the given loop count, so an animation that
 * would loop forever stops after that many loops.
 */
public class MYTLoopCountModifyingBackend extends AnimationBackendDelegate<AnimationBackend> {

    private final int mLoopCount;

    public MYTLoopCountModifyingBackend(AnimationBackend animationBackend, int loopCount) {
        super(animationBackend);
        mLoopCount = loopCount;
    }

    @Override
    public int getLoopCount() {
        return mLoopCount;
    }
}
