/*
 * Checks that answering a match_text quiz stop through MYTQuizMaster marks the stop correct and
 * starts the service that records it. The stop is parsed from point XML, wrapped in
 * MYTTourStopQuiz and paired with an in-memory answer store. The test then asserts checkAnswer's
 * result, the stop's own flag and the next service the application started.
 */
package com.alsanix.android.eo.object;

import android.content.Intent;

import com.alsanix.android.local.MYTLocalJobUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTQuizMasterTest {

    @Test
    public void matchingTextAnswerIsRecordedOnTheStop() throws Exception {
        String xml = "<point><id>601</id><name>Fish</name><point-type>quiz_question</point-type><quiz-type>match_text</quiz-type>"
                + "<quiz-max-attempts>2</quiz-max-attempts><quiz-match-text>Herring</quiz-match-text></point>";
        // Reading with strict set to false lets Simple XML skip point elements that MYTTourStop
        // does not map.
        MYTTourStop stop = new Persister().read(MYTTourStop.class, xml, false);
        // The store keeps only the last text answer and returns no id answers. Saving an id answer
        // throws, so the test fails if a text quiz takes the id path.
        MYTAnswerStore store = new MYTAnswerStore() {
            private String mText;

            @Override
            public List<Long> getAnswersForTourStop(long tourStopId) { return Collections.emptyList(); }

            @Override
            public void saveAnswer(Long answerId) { throw new UnsupportedOperationException(); }

            @Override
            public void saveAnswer(String textAnswer) { mText = textAnswer; }

            @Override
            public String getTextAnswerForTourStop(long tourStopId) { return mText; }
        };

        // Clearing earlier starts means getNextStartedService below returns the service started by
        // this answer check.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The answer "herring" differs in case from the stored "Herring", so this passes only if
        // the match ignores case.
        assertTrue(new MYTQuizMaster(new MYTTourStopQuiz(stop), store).checkAnswer("herring").isCorrect());

        assertEquals(Boolean.TRUE, stop.quizAnsweredCorrectly());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MYTLocalJobUtil.SetTourStopQuizCorrectIntentService.class.getName(), started.getComponent().getClassName());
    }
}
