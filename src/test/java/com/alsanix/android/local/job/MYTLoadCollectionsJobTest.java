/*
 * Checks that MYTLoadCollectionsJob stores collections and items in the ORMLite tables and reports
 * through a notification. setUp takes the state left by the application's first-launch run. One
 * test checks the packaged data, one runs an update against MYTTestServer and one runs with no
 * server. tearDown always stops the server, so no test leaves it running for the next.
 */
package com.alsanix.android.local.job;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alsanix.android.MYTTestServer;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTLoadCollectionsJobTest {

    private Context mContext;
    private MYTApplicationModel mModel;
    /**
     * Item table shared by the tests; rows are looked up by MYTDbCollectionItem.ID_COLUMN.
     */
    private Dao<MYTDbCollectionItem, ?> mItemDao;

    /**
     * The application's own collections run (a first launch here) has ended: MYTTestApplication
     * waits for it.
     */
    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mModel = MYTApplication.getApplicationModel();
        mItemDao = MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class);
    }

    @After
    public void tearDown() {
        MYTTestServer.stop();
    }

    private MYTDbCollectionItem getItem(int id) throws Exception {
        // Takes the first row with the given id; get(0) throws on an empty result, so a missing
        // item fails the test.
        return mItemDao.queryForEq(MYTDbCollectionItem.ID_COLUMN, id).get(0);
    }

    private Notification getCollectionsNotification() {
        // The collections job's notification is read under id -1; it is null once the job has
        // removed it.
        return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-1);
    }

    @Test
    public void firstLaunchStoresThePackagedCollectionsWithTheirItems() throws Exception {
        // The first-launch flag is already cleared because the launch run has completed before
        // setUp.
        assertFalse(mModel.isFirstCollectionsLaunch());

        Dao<MYTDbCollection, ?> collectionDao = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);
        // The packaged data holds two collections and four items.
        assertEquals(2, collectionDao.countOf());
        // The record stored with its items keeps the app data's display order.
        assertEquals(Integer.valueOf(2), collectionDao.queryForEq(MYTDbCollection.ID_COLUMN, 2).get(0).getDisplayOrder());

        assertEquals(4, mItemDao.countOf());
        // Item 1003 is on the second packaged page of collection 1.
        MYTDbCollectionItem fishingNet = getItem(1003);
        assertEquals("Fishing net", fishingNet.getName());
        // The stored media URL is the server_base_url string with the item's relative media path
        // appended.
        assertEquals(mContext.getString(R.string.server_base_url) + "collections/media/5004.png", fishingNet.getMediaObjects().get(0).getUrl());

        assertEquals(mContext.getString(R.string.collections_loaded), shadowOf(getCollectionsNotification()).getContentTitle());
    }

    @Test
    public void updateCheckDownloadsEveryPageAndStoresTheChangedItems() throws Exception {
        // The update runs against the local test server, which tearDown stops.
        MYTTestServer.start();

        // The assertions right after rely on execute having finished its downloads and writes by
        // the time it returns.
        new MYTLoadCollectionsJob().execute(mContext, MYTLoadCollectionsJob.buildBundle(true, false), null, null);

        assertEquals("Brass compass (restored)", getItem(1002).getName());
        // Item 1004 is on the server's second page of collection 1.
        assertEquals("Lighthouse lamp", getItem(1004).getName());
        // Items the download does not hold are kept.
        assertEquals(5, mItemDao.countOf());
        assertEquals("Ship's anchor", getItem(1001).getName());
        // Item 1001 still has its two media objects after the update.
        assertEquals(2, getItem(1001).getMediaObjects().size());
    }

    @Test
    public void failedDownloadEndsInErrorWithTheNotificationRemoved() throws Exception {
        // Nothing answers on the content server's address.
        MYTTestServer.stop();
        // Taken before the job runs, so the assertion below can show that a failed download leaves
        // it unchanged.
        long lastUpdateTime = mModel.getLastCollectionsUpdateTime();
        // The notification from the launch run is present beforehand, so the null below shows the
        // failed run removed it.
        assertNotNull(getCollectionsNotification());

        new MYTLoadCollectionsJob().execute(mContext, MYTLoadCollectionsJob.buildBundle(true, false), null, null);

        assertNull(getCollectionsNotification());
        assertEquals(lastUpdateTime, mModel.getLastCollectionsUpdateTime());
        // The stored name is the packaged one, not the server's restored name, so nothing was
        // overwritten.
        assertEquals("Brass compass", getItem(1002).getName());
    }
}
