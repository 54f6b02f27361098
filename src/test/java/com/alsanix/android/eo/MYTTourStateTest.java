/*
 * Checks how MYTTour.getCurrentState chooses a TourState, first from what the tour XML declares
 * and then from flags set on the parsed tour. Each assertion follows one change, so the order of
 * the set calls decides which state is expected. The purchase case goes through the application's
 * IAB helper, refreshes purchases and idles the main looper before reading the state, so anything
 * the refresh queued there has run first.
 */
package com.alsanix.android.eo;

import android.os.Looper;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

import static com.alsanix.android.eo.object.MYTTour.TourState;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MYTTourStateTest {

    /**
     * The given elements are wrapped in a minimal tour whose id and version-group id are both 1,
     * then parsed from UTF-8 bytes by MYTTour.fromXml; an empty string gives a tour with no sku
     * and no coupons.
     */
    private static MYTTour tour(String elements) throws Exception {
        String xml = "<tour><id>1</id><version-group-id>1</version-group-id>" + elements + "</tour>";
        return MYTTour.fromXml(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void downloadFlagsLeadThroughTheDownloadStates() throws Exception {
        MYTTour tour = tour("");
        assertEquals(TourState.DOWNLOADABLE, tour.getCurrentState(false));
        // A nonzero downloaded size with no other flag set is enough to turn DOWNLOADABLE into
        // RESUME_DOWNLOAD.
        tour.setDownloadedSize(1000);
        assertEquals(TourState.RESUME_DOWNLOAD, tour.getCurrentState(false));
        tour.setInitialisingDownload(true);
        assertEquals(TourState.INITIALISING_DOWNLOAD, tour.getCurrentState(false));
        // Each flag is cleared before the next one is set, so every assertion sees a single active
        // flag.
        tour.setInitialisingDownload(false);
        tour.setDownloading(true);
        assertEquals(TourState.DOWNLOADING, tour.getCurrentState(false));
        tour.setDownloading(false);
        tour.setInstalling(true);
        assertEquals(TourState.INSTALLING, tour.getCurrentState(false));
        tour.setInstalling(false);
        tour.setDownloaded(true);
        assertEquals(TourState.STARTABLE, tour.getCurrentState(false));
        // Downloaded is still true here, so the expected DELETING shows that deleting wins over
        // STARTABLE.
        tour.setDeleting(true);
        assertEquals(TourState.DELETING, tour.getCurrentState(false));
    }

    @Test
    public void lockedToursOfferCouponOrPurchaseUntilUnlocked() throws Exception {
        // An sku alone gives PURCHASABLE_ONLY, has-coupons alone gives COUPON_ONLY, and both
        // together give COUPON_AND_PURCHASABLE.
        assertEquals(TourState.PURCHASABLE_ONLY, tour("<sku>tour_a</sku>").getCurrentState(false));
        assertEquals(TourState.COUPON_ONLY, tour("<has-coupons>true</has-coupons>").getCurrentState(false));

        MYTTour couponTour = tour("<sku>tour_b</sku><has-coupons>true</has-coupons>");
        assertEquals(TourState.COUPON_AND_PURCHASABLE, couponTour.getCurrentState(false));
        // Passing true makes the same locked tour read as DOWNLOADABLE without any coupon or
        // purchase.
        assertEquals(TourState.DOWNLOADABLE, couponTour.getCurrentState(true));
        couponTour.setUsedCoupon(true);
        assertEquals(TourState.DOWNLOADABLE, couponTour.getCurrentState(false));

        MYTTour paidTour = tour("<sku>tour_a</sku>");
        // The sku recorded here matches paidTour's, and the state only changes once the refresh
        // has finished on the main looper.
        MYTApplication.getIabHelper().recordPurchase("tour_a");
        MYTApplication.refreshPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TourState.DOWNLOADABLE, paidTour.getCurrentState(false));
    }
}
