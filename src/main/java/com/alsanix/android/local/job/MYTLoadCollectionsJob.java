/*
 * Loads the app's collections into the database by running a loop of steps, where each step does
 * its work and returns the next state until SUCCESS or ERROR is reached. A run may copy the
 * packaged files, then turns the app data into collection rows, then may download new items page
 * by page, and then parses each collection's items into the database. The two bundle flags are
 * copied into static fields that the step methods read, and mAppUpdatedAt is set while app data is
 * parsed and read after items are parsed. The application model carries the shared state: the
 * first-launch flag, the downloading and parsing flags, the parsing queue, the last update time
 * and the loading-screen message. One notification ID and one channel are used to show progress,
 * to show completion and to cancel.
 */
package com.alsanix.android.local.job;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.server.job.MYTDownloadCollectionItemsJob;
import com.alsanix.android.server.model.MYTJsonCollectionMeta;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nz.co.jsalibrary.android.background.JSABackgroundJob;
import nz.co.jsalibrary.android.service.JSAStoppableProcess;
import nz.co.jsalibrary.android.util.JSAArrayUtil;
import nz.co.jsalibrary.android.util.JSALogUtil;

/**
 * Runs as a background job whose normal path returns true, while handleException returns null
 * after it cleans up.
 */
public class MYTLoadCollectionsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
    /**
     * Set by parseAppDataCollections to the packaged data's date and read by processParseItems.
     * Because it is static, it keeps its value between runs.
     */
    private static String mAppUpdatedAt;
    public static final String EXTRA_CHECK_FOR_UPDATES = "EXTRA_CHECK_FOR_UPDATES";
    public static final String EXTRA_HAS_APP_UPDATED = "EXTRA_HAS_APP_UPDATED";
    private static final String CHANNEL_ID = "LoadCollectionsJob";

    /**
     * Both flags are static. Each execute call overwrites them from its bundle, so any instance of
     * the job sees the values from the most recent run.
     */
    private static boolean mCheckForUpdates;
    private static boolean mHasAppUpdated;

    ///////////////////////////
    // Build Bundle
    ///////////////////////////

    public static Bundle buildBundle(boolean checkForUpdates, boolean hasAppUpdated) {
        // The keys match the getBoolean calls in execute, so this bundle is the expected input for
        // the job.
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_CHECK_FOR_UPDATES, checkForUpdates);
        bundle.putBoolean(EXTRA_HAS_APP_UPDATED, hasAppUpdated);
        return bundle;
    }

    ///////////////////////////
    // Job
    ///////////////////////////

    @Override
    public Boolean execute(Context context, Bundle input, Handler handler, JSAStoppableProcess process) throws Exception {
        // getBoolean returns false for a missing key. A bundle without these keys therefore runs
        // with both flags off, and the run ends at SUCCESS unless this is the first collections
        // launch.
        mCheckForUpdates = input.getBoolean(EXTRA_CHECK_FOR_UPDATES);
        mHasAppUpdated = input.getBoolean(EXTRA_HAS_APP_UPDATED);

        return execute(context);
    }

    /**
     * Drives the step loop and then updates the model whichever way the loop ended. Any exception
     * from a step leaves this method and reaches handleException.
     */
    private static Boolean execute(Context context) throws Exception {
        // Process loading of collections
        State currentState = State.APP_STARTED;

        // Example paths. A first launch goes APP_STARTED, IS_FIRST_TIME, COPY_PACKAGED_FILES,
        // PARSE_APP_DATA, PARSE_ITEMS, SUCCESS, with no download. A later update check goes
        // IS_FIRST_TIME, PARSE_APP_DATA, DOWNLOAD_ITEMS, PARSE_ITEMS, SUCCESS.
        while (currentState != State.SUCCESS && currentState != State.ERROR) {
            if (MYTApplication.isDebugging()) JSALogUtil.i("MYTLoadCollectionsJob.State = " + currentState);

            // Show loading screen for all processes
            updateSplashMessage(context.getString(R.string.loading_collections));

            switch (currentState) {
                case APP_STARTED:
                    currentState = processAppStarted();
                    break;

                case IS_FIRST_TIME:
                    currentState = processFirstTime();
                    break;

                case COPY_PACKAGED_FILES:
                    currentState = processCopyAssets(context);
                    break;

                case PARSE_APP_DATA:
                    currentState = processParseAppData();
                    break;

                case DOWNLOAD_ITEMS:
                    currentState = processDownloadItems(context);
                    break;

                case PARSE_ITEMS:
                    currentState = processParseItems(context);
                    break;
            }
        }

        if (MYTApplication.isDebugging()) JSALogUtil.i("MYTLoadCollectionsJob.State (FINISHED) = " + currentState);

        // Set values
        if (currentState == State.SUCCESS) {
            // Cancel first launch
            if (MYTApplication.getApplicationModel().isFirstCollectionsLaunch()) {
                // The flag is cleared only on SUCCESS. After a failed first run, the next run
                // takes the copy-and-parse path again.
                MYTApplication.getApplicationModel().clearFirstCollectionsLaunch();
            }

        } else if (currentState == State.ERROR) {
            // Hide notification
            removeParsingCollectionsNotification(context);
        }

        // Update hasCollections
        Boolean hasCollections = MYTGetHasCollectionsDbJob.execute();
        // hasCollections is read again from the database after both outcomes, so the model
        // reflects any rows written before an ERROR.
        MYTApplication.getApplicationModel().setHasCollections(hasCollections);

        // Finish loading screen
        finishLoadingScreen();

        // The result is true for both terminal states. The outcome is visible only through the
        // model and the notification.
        return true;
    }

    /**
     * Clearing the checking-for-updates flag is what removes the loading screen. This is called
     * before item parsing, at the end of execute and in handleException.
     */
    private static void finishLoadingScreen() {
        // Remove loading screen
        MYTApplication.getApplicationModel().setIsCheckingForUpdates(false);
    }

    /**
     * Runs when execute throws. The step that threw may have left its downloading or parsing flag
     * and the loading screen on, and this method clears them.
     */
    @Override
    public Boolean handleException(Context context, Bundle input, Exception exception, Handler handler, JSAStoppableProcess process) {
        exception.printStackTrace();
        MYTRaygunUtil.sendException(exception);

        // Hide notification
        removeParsingCollectionsNotification(context);

        // The step that threw left its flag set, so the flags and loading screen are cleared here.
        MYTApplication.getApplicationModel().setIsDownloadingCollections(false);
        MYTApplication.getApplicationModel().setIsParsingCollectionItems(false);
        finishLoadingScreen();

        // Reports the exception and clears the progress notification and flags so none is left on.
        return null;
    }

    ///////////////////////////
    // Helper
    ///////////////////////////

    private static State processAppStarted() {
        // APP_STARTED does no work and always moves to IS_FIRST_TIME.
        return State.IS_FIRST_TIME;
    }

    private static State processFirstTime() {
        // A first launch or an app update needs the packaged files copied first. Otherwise an
        // update check goes straight to app data, and with neither there is nothing to do, so the
        // run ends at SUCCESS.
        if (MYTApplication.getApplicationModel().isFirstCollectionsLaunch() || mHasAppUpdated) {
            return State.COPY_PACKAGED_FILES;
        } else {
            if (mCheckForUpdates) {
                return State.PARSE_APP_DATA;
            } else {
                return State.SUCCESS;
            }
        }
    }

    private static State processCopyAssets(Context context) {
        boolean success = copyAssets(context);

        if (success) {
            return State.PARSE_APP_DATA;
        } else {
            return State.ERROR;
        }
    }

    private static State processParseAppData() {
        // A false result only happens when the model has no app data.
        boolean success = parseAppDataCollections();

        // Update hasCollections
        Boolean hasCollections = MYTGetHasCollectionsDbJob.execute();
        MYTApplication.getApplicationModel().setHasCollections(hasCollections);

        if (MYTApplication.isDebugging()) JSALogUtil.i("processParseAppData hasCollections " + hasCollections);

        if (success) {
            // With no collections in the database, the run ends here and skips both download and
            // parse. A first launch or app update parses the packaged items without downloading
            // them.
            if (!hasCollections) {
                // Success for no collections
                return State.SUCCESS;

            } else if (MYTApplication.getApplicationModel().isFirstCollectionsLaunch() || mHasAppUpdated) {
                // Parse collections
                return State.PARSE_ITEMS;

            } else {
                // In this branch it is neither the first launch nor an app update, so new items
                // are fetched before parsing.
                if (mCheckForUpdates) {
                    // Download collection items
                    return State.DOWNLOAD_ITEMS;
                } else {
                    // Parse collections
                    return State.PARSE_ITEMS;
                }
            }

        } else {
            return State.ERROR;
        }
    }

    private static State processDownloadItems(Context context) {
        // Taken before the download, so items changed while it runs are fetched by the next check.
        long startedAt = System.currentTimeMillis();
        // The flag brackets the download so the model can report that a download is in progress.
        // If the download throws, handleException clears the flag.
        MYTApplication.getApplicationModel().setIsDownloadingCollections(true);
        boolean success = downloadCollectionItems(context);
        MYTApplication.getApplicationModel().setIsDownloadingCollections(false);

        if (success) {
            // Update last check for collections
            MYTApplication.getApplicationModel().setLastCollectionsUpdateTime(startedAt);

            return State.PARSE_ITEMS;

        } else {
            return State.ERROR;
        }
    }

    private static State processParseItems(Context context) {
        // Remove loading screen for main process
        finishLoadingScreen();

        // The parsing flag is set only while parseCollectionItems runs, and it is cleared again on
        // a normal return.
        MYTApplication.getApplicationModel().setIsParsingCollectionItems(true);
        boolean success = parseCollectionItems(context);
        MYTApplication.getApplicationModel().setIsParsingCollectionItems(false);

        if (success) {
            // Set the app updated date as the last check time
            if (MYTApplication.getApplicationModel().isFirstCollectionsLaunch() || mHasAppUpdated) {
                // This branch stores the packaged data's date plus 1000 ms as the last check time.
                // For example, a date that parses to T becomes T + 1000, so the next download asks
                // only for items newer than the packaged data.
                long appLastUpdatedAt = MYTUtil.formatAppTime(mAppUpdatedAt);

                // Add one second to the updated date
                appLastUpdatedAt += TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);

                MYTApplication.getApplicationModel().setLastCollectionsUpdateTime(appLastUpdatedAt);
            }

            return State.SUCCESS;

        } else {
            return State.ERROR;
        }
    }

    private static void updateSplashMessage(String message) {
        // The model passes the message on to the splash or loading screen.
        MYTApplication.getApplicationModel().dispatchInitialisationMessage(message);
    }

    private static boolean copyAssets(Context context) {
        // The result decides between PARSE_APP_DATA and ERROR in processCopyAssets.
        return MYTCopyPackagedCollectionsJob.execute(context);
    }

    private static boolean parseAppDataCollections() {
        // Get model
        MYTAppData appData = MYTApplication.getApplicationModel().getAppData();

        // Insert/Update the collections as they will not contain items
        if (appData == null) {
            // Missing app data is reported and returns false, which makes processParseAppData
            // return ERROR.
            IllegalStateException exception = new IllegalStateException("App Data not available on model");
            MYTRaygunUtil.sendException(exception);
            return false;
        }

        // Get collections
        List<MYTDbCollection> dbCollections = MYTParseCollectionsJob.execute(appData);

        // The insert result is only logged, so a failed insert does not change the true result of
        // this method.
        for (MYTDbCollection collection : dbCollections) {
            Boolean inserted = MYTInsertOrUpdateCollectionDbJob.execute(collection);
            if (MYTApplication.isDebugging()) Log.d("MYT", "Inserted basic collection info: " + collection.getId() + " > " + inserted);
        }

        // Kept for processParseItems, which stores it as the last check time after a first launch
        // or an app update.
        mAppUpdatedAt = MYTApplication.getApplicationModel().getPackagedDataUpdatedAtDate();

        return true;
    }

    private static boolean parseCollectionItems(final Context context) {
        // The collections come from the database in the order the query returns them. That order
        // sets the fallback order of ids used below.
        final List<MYTDbCollection> dbCollections = MYTGetCollectionIdsDbJob.execute();

        ArrayList<Integer> ids = JSAArrayUtil.map(dbCollections, new JSAArrayUtil.MapFunction<MYTDbCollection, Integer>() {
            @Override
            public Integer map(MYTDbCollection dbCollection) {
                return dbCollection.getId();
            }
        });

        // Gives the model the full list of ids that this pass will parse.
        MYTApplication.getApplicationModel().setParsingCollections(ids);

        final int total = dbCollections.size();
        int i = 1;
        final HashSet<Integer> completedCollections = new HashSet<>();

        // The loop runs exactly total times and handles one collection per pass. The counter i is
        // 1-based so the messages read "collection i of total".
        while (i <= total) {
            if (MYTApplication.isDebugging())
                Log.d("tag", i + " collection completed: " + completedCollections.toString());

            Integer nextItemId = null;

            // Sort through parsing queue to see if we need to process a collection which the app
            // already tried to process
            HashSet<Integer> parsingQueue = MYTApplication.getApplicationModel().getCollectionParsingQueue();
            if (MYTApplication.isDebugging())
                Log.d("tag", i + " collection queue: " + parsingQueue.toString());
            // Collections still in the parsing queue come first, such as those left over from an
            // interrupted run. For example, with ids [4, 7, 9] and 9 alone in the queue, the
            // passes pick 9, then 4, then 7.
            for (Integer collectionId : parsingQueue) {
                if (!completedCollections.contains(collectionId)) {
                    nextItemId = collectionId;
                    break;
                }
            }

            // Otherwise set the next item
            if (nextItemId == null) {
                // If the queue holds nothing unfinished, the first id in database order that is
                // not yet completed is chosen.
                for (Integer collectionId : ids) {
                    if (!completedCollections.contains(collectionId)) {
                        nextItemId = collectionId;
                        break;
                    }
                }
            }

            if (MYTApplication.isDebugging())
                Log.d("tag", i + " next collection: " + nextItemId);

            // Now get our next item ID
            Integer itemId = nextItemId;

            updateSplashMessage(String.format(context.getString(R.string.loading_collection_x_of_y), i, total));

            showParsingCollectionNotification(context, String.valueOf(itemId), total, i);

            // A null result skips the insert, but the collection is still marked completed below,
            // so it is not tried again in this pass.
            MYTDbCollection collectionWithItems = MYTParseCollectionItemsJob.execute(context, itemId.intValue());

            if (collectionWithItems != null) {
                // Get the display order
                for (final MYTDbCollection dbCollection : dbCollections) {
                    // The parsed collection takes its display order from the stored row with the
                    // same id, which came from the app-data parse.
                    if (dbCollection.getId().equals(itemId)) {
                        Integer displayOrder = dbCollection.getDisplayOrder();
                        collectionWithItems.setDisplayOrder(displayOrder);
                        break;
                    }
                }

                Boolean inserted = MYTInsertOrUpdateCollectionDbJob.execute(collectionWithItems);
                if (MYTApplication.isDebugging())
                    Log.d("tag", "Inserted collection with items: " + itemId + " > " + inserted);
            }

            // Remove this item from the parsing queue
            MYTApplication.getApplicationModel().removeParsedCollection(itemId);
            // The id is removed from the queue and added to completedCollections, so neither the
            // queue nor the id list picks it again, and a later run will not resume it.
            completedCollections.add(itemId);

            i++;
        }

        // The completion notification is shown only when at least one collection was handled. With
        // zero collections, no notification is posted.
        if (total > 0) showParsingCollectionsCompleteNotification(context);

        // The method always returns true, so a collection that fails to parse does not turn the
        // step into ERROR.
        return true;
    }

    /**
     * This method, the completion method and the remove method all share one notification ID, so
     * each notify replaces the previous notification and cancel removes whichever one is showing.
     */
    private static void showParsingCollectionNotification(Context context, String id, int total, int current) {
        // Skip if the app crashed
        if (!MYTApplication.didAppCrash()) {

            // The channel is created before every notify because notifications on API 26 and above
            // need an existing channel.
            createNotificationChannel(context);

            int notifyID = -1;
            String message = String.format(context.getString(R.string.loading_collection_x_of_y), current, total);

            // setProgress(total, current) fills the bar to current of total, for example 3 of 10. Ongoing, so
            // the user cannot swipe it away.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.loading_collections))
                    .setContentText(message)
                    .setProgress(total, current, false)
                    .setOngoing(true)
                    .setSmallIcon(android.R.drawable.ic_popup_sync)
                    .setChannelId(CHANNEL_ID);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notifyID, builder.build());
        }
    }

    private static void showParsingCollectionsCompleteNotification(Context context) {
        // Skip if the app crashed
        if (!MYTApplication.didAppCrash()) {
            createNotificationChannel(context);

            int notifyID = -1;
            // This replaces the progress notification under the same ID. setProgress(0, 0) removes
            // the bar, and without the ongoing flag the user can dismiss it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.collections_loaded))
                    .setContentText(context.getString(R.string.collections_loaded_message))
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                    .setChannelId(CHANNEL_ID);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notifyID, builder.build());
        }
    }

    private static void removeParsingCollectionsNotification(Context context) {
        int notifyID = -1;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by the shared ID, which clears either the progress notification or the
        // completion notification.
        notificationManager.cancel(notifyID);
    }

    private static void createNotificationChannel(@NonNull Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.loading_collections_notification_channel_name);
            // IMPORTANCE_LOW shows the notifications without making a sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * For each collection, the previous downloaded files are deleted and then every page of
     * changes since the chosen time is fetched. The result is false if any page failed.
     */
    private static boolean downloadCollectionItems(Context context) {
        final List<MYTDbCollection> dbCollections = MYTGetCollectionIdsDbJob.execute();

        ArrayList<Integer> ids = JSAArrayUtil.map(dbCollections, new JSAArrayUtil.MapFunction<MYTDbCollection, Integer>() {
            @Override
            public Integer map(MYTDbCollection dbCollection) {
                return dbCollection.getId();
            }
        });

        MYTApplication.getApplicationModel().setDownloadingCollections(ids);

        int i = 1;
        final int total = dbCollections.size();

        // The result is ANDed across every page of every collection. One failed page makes the
        // step return ERROR, but the loop still goes on to download the remaining collections.
        boolean success = true;

        // Loop through each collection
        for (final MYTDbCollection dbCollection : dbCollections) {
            // Delete the previous files
            MYTDownloadCollectionItemsJob.deleteFiles(context, dbCollection.getId());

            updateSplashMessage(String.format(context.getString(R.string.downloading_collection_x_of_y), i, total));

            // Download items for collection
            MYTDownloadCollectionItemsJob collectionJob = new MYTDownloadCollectionItemsJob();

            // Get the last updated item for this collection
            String updatedAtString;

            // Get the last check for collections date
            long lastCheckTime = MYTApplication.getApplicationModel().getLastCollectionsUpdateTime();

            // A last check time of 0 means no check has been stored. In that case the collection's
            // own updatedAt plus one second is used, so a value that parses to U is requested as U
            // + 1000 ms. Otherwise the stored last check time is used for every collection.
            if (lastCheckTime == 0) {
                String collectionUpdatedAt = dbCollection.getUpdatedAt();
                long collectionUpdatedAtDate = MYTUtil.formatCollectionTime(collectionUpdatedAt);

                // Add one second to the updated date
                collectionUpdatedAtDate += TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
                updatedAtString = MYTUtil.formatCollectionTime(collectionUpdatedAtDate);
            } else {
                updatedAtString = MYTUtil.formatCollectionTime(lastCheckTime);
            }

            // Download first page
            Boolean downloadSuccess = collectionJob.execute(context, String.valueOf(dbCollection.getId()), updatedAtString, "1", null);
            success &= downloadSuccess;

            if (MYTApplication.isDebugging()) Log.d("MYT", "Downloaded collection items [page 1] for id " + dbCollection.getId() + " since " + updatedAtString + " > " + downloadSuccess);

            if (downloadSuccess) {
                // Check to see if the first page has pagination
                String fileName = MYTParseCollectionItemsJob.constructFileName(dbCollection.getId(), 1);
                // Reads the metadata back from the saved page-1 file. If this returns null, no
                // pages after page 1 are fetched.
                MYTJsonCollectionMeta json = MYTParseCollectionItemsJob.parseCollectionMeta(context, fileName);

                // If we have successfully parsed the JSON and there is more than 1 page, continue to get them
                if (json != null && json.getTotalPages() > 1) {
                    // Fetches pages 2 to totalPages, so totalPages = 3 downloads pages 2 and 3. A
                    // failed page here does not stop the later pages.
                    for (int j = 2; j <= json.getTotalPages(); j++) {
                        MYTDownloadCollectionItemsJob moreCollectionJob = new MYTDownloadCollectionItemsJob();
                        downloadSuccess = moreCollectionJob.execute(context, String.valueOf(dbCollection.getId()), updatedAtString, String.valueOf(j), null);
                        success &= downloadSuccess;

                        if (MYTApplication.isDebugging()) Log.d("MYT", "Downloaded collection items [page " + j + "] for id " + dbCollection.getId() + " > " + downloadSuccess);
                    }
                }
            }

            i++;
        }

        return success;
    }

    ///////////////////////////
    // Enum
    ///////////////////////////

    public enum State {
        /**
         * The loop in execute moves through these states. ERROR and SUCCESS end the loop, so the
         * switch has no case for them.
         */
        APP_STARTED,
        IS_FIRST_TIME,
        COPY_PACKAGED_FILES,
        DOWNLOAD_ITEMS,
        PARSE_APP_DATA,
        PARSE_ITEMS,
        ERROR,
        SUCCESS
    }
}
