/*
 * Tests the packaged catalogue against the database. Loading the packaged data gives two
 * collections, tours in their catalogue states and one stored geofence row per packaged geofence.
 * A tour installed in the database changes the state of its catalogue entry, and a geofence's
 * triggered flag survives a reload of the packaged data.
 */
package com.alsanix.android.eo;

import android.content.Intent;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTAppDataTest {

    /**
     * Subclasses exist only to expose onHandleIntent, so the test can run a service's work on the
     * calling thread.
     */
    public static class StoreGeofenceService extends MYTDatabaseUtil.InsertOrUpdateGeofenceIntentService {
        void handle(Intent intent) { onHandleIntent(intent); }
    }

    @Test
    public void packagedDataGivesTheCatalogueCollectionsAndStoredGeofences() throws Exception {
        MYTAppData appData = MYTApplication.getApplicationModel().getAppData();
        // The packaged data holds two collections.
        assertEquals(2, appData.getCollections().size());

        MYTTour freeTour = MYTApplication.getApplicationModel().getTour(101);
        // Tour 101 is not stored yet, so its catalogue entry can only be downloaded.
        assertEquals(MYTTour.TourState.DOWNLOADABLE, freeTour.getCurrentState(false));
        // The header image path is resolved against server_base_url, so the URL follows whatever
        // server the build points at.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_base_url) + "images/tour_101_header.jpg", freeTour.mHeaderImagePhone);
        assertEquals(MYTTour.TourState.COUPON_AND_PURCHASABLE, MYTApplication.getApplicationModel().getTour(102).getCurrentState(false));

        // Loading the packaged data stores one row per geofence it lists.
        assertEquals(appData.getGeofences().size(), MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class).countOf());
    }

    @Test
    public void storedTourMarksItsCatalogueEntryDownloadedWithAnUpdateForANewerVersion() throws Exception {
        InputStream inputStream = MYTAppDataTest.class.getClassLoader().getResourceAsStream("tour_sample.xml");
        MYTTour storedTour = MYTTour.fromXml(inputStream);
        inputStream.close();
        // The sample tour gets the catalogue's id 101 so the catalogue entry finds it as the
        // stored copy.
        storedTour.mVersionGroupID = 101;
        MYTDatabaseUtil.insertOrReplaceTour(storedTour);

        // A separate load of the packaged data, made after the tour was stored, so its states
        // reflect the database.
        MYTTour catalogueTour = MYTAppData.loadPackaged(RuntimeEnvironment.getApplication()).getTours().get(0);

        assertEquals(MYTTour.TourState.STARTABLE, catalogueTour.getCurrentState(false));
        // An update is reported because the stored tour's version differs from the catalogue's.
        assertTrue(catalogueTour.isUpdateAvailable());
    }

    @Test
    public void triggeredGeofenceIsStoredAndStaysTriggeredWhenTheDataIsLoadedAgain() throws Exception {
        // get() blocks until the background lookup of geofence 1 returns.
        MYTDbGeoFence geofence = new MYTDatabaseUtil.GetGeofenceAsyncTask(1).execute().get();
        geofence.setTriggered(true);
        // Under Robolectric, starting a service only records its intent; the next line takes that
        // intent and runs it.
        MYTDatabaseUtil.InsertOrUpdateGeofenceIntentService.startService(geofence);
        new StoreGeofenceService().handle(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Loading again writes the packaged geofences, which must not overwrite the stored
        // triggered flag.
        MYTAppData.loadPackaged(RuntimeEnvironment.getApplication());

        assertTrue(new MYTDatabaseUtil.GetGeofenceAsyncTask(1).execute().get().isTriggered());
    }
}
