/*
 * Immutable pairing of a quiz answer with its selected flag, both set once in the constructor, so
 * a changed selection needs a new instance.
 */
package com.alsanix.android.eo.object;

/**
 * One quiz answer together with whether the user has selected it.
 */
public class MYTAnswerWithState
{
    private final MYTTourStopQuizAnswer mAnswer;
    private final boolean mSelected;

    public MYTAnswerWithState(MYTTourStopQuizAnswer answer, boolean selected)
    {
        mAnswer = answer;
        mSelected = selected;
    }

    public MYTTourStopQuizAnswer getAnswer()
    {
        return mAnswer;
    }

    public boolean isSelected()
    {
        return mSelected;
    }
}
