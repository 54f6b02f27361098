/*
 * Opens the app's launcher activity, whichever class the manifest names, and checks that its tour
 * list shows the two packaged tours. Tapping the second row must start MYTTourDetailsActivity with
 * that tour as a parcel. The list is measured and laid out by hand so that its row views exist
 * before the test reads and clicks them.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTTourListActivityTest {

    @Test
    public void launcherListsPackagedToursAndOpensTheTappedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.tour_listview);
        // Without a measure and layout pass the ListView creates no children, and getChildAt would
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Harbour Walk", list.getAdapter().getItem(0));
        assertEquals("Old Town by Night", ((TextView) list.getChildAt(1)).getText().toString());

        // Clicks the second row, with position 1 and id 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MYTTourDetailsActivity.class.getName(), next.getComponent().getClassName());
        MYTTour tour = (MYTTour) next.<Parcelable>getParcelableExtra("tour_extra");
        // The second packaged tour has version group id 102.
        assertEquals(102, tour.mVersionGroupID);
    }
}
