/*
 * Robolectric tests for four features: ringtones, the store link, the ad controller and the
 * aspect-ratio image view. Most of them run through AppHost's helpers, which start services and
 * screens, collect broadcasts and drain queued work. The ringtone test checks that an asset track
 * is copied into MediaStore and becomes the default notification sound, and that a missing asset
 * gives an error broadcast. The store test registers fake resolvers so that the launcher chooses
 * between a toast, the web page and the market link. The image-view test traces how padding, the
 * drawable's ratio and a reference view's width limit the measured size.
 */
package com.mivorio.dev588280.app716375;

import static com.mivorio.dev588280.app716375.AppHost.app;
import static com.mivorio.dev588280.app716375.AppHost.broadcasts;
import static com.mivorio.dev588280.app716375.AppHost.idle;
import static com.mivorio.dev588280.app716375.AppHost.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.ShapeDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Ringtones, the store link, the ad controller and the aspect-ratio image view.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    /**
     * Builds the service intent for a notification ringtone taken from the Audio233982 asset
     * folder; the folder and the item's uri together give the asset path,
     * Audio233982/low_tone.wav.
     */
    private static Intent setRingtone(AudioItem item) {
        return new Intent(app(), SetRingtoneService.class).putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio233982")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void anAssetTrackBecomesTheNotificationSound() throws Exception {
        AppHost.handle(SetRingtoneService.class, setRingtone(
                new AudioItem("Low Tone", "", "low_tone.wav", AudioItem.SourceType.ASSET)));

        // The service reports the new sound's content uri in its RINGTONE_SET broadcast, and that
        // same uri must now be the default notification sound.
        Uri uri = Uri.parse(broadcasts(SetRingtoneService.BROADCAST_RINGTONE_SET).get(0)
                .getStringExtra(SetRingtoneService.EXTRA_URI));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_NOTIFICATION));
        Cursor record = app().getContentResolver().query(uri, null, null, null, null);
        assertTrue(record.moveToFirst());
        assertEquals(1, record.getInt(record.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
        // The MediaStore record is flagged as a notification and stored under the Notifications
        // directory.
        assertTrue(record.getString(record.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                .startsWith(Environment.DIRECTORY_NOTIFICATIONS));
        File file = new File(record.getString(record.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        record.close();
        InputStream asset = app().getAssets().open("Audio233982/low_tone.wav");
        // Reads the asset's first 16172 bytes in one read and expects the copied file to hold
        // exactly those bytes.
        byte[] expected = new byte[16172];
        assertEquals(expected.length, asset.read(expected));
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));

        // gone.wav is not among the assets, so the service sends exactly one error broadcast
        // instead of setting a sound.
        AppHost.handle(SetRingtoneService.class, setRingtone(
                new AudioItem("Gone", "", "gone.wav", AudioItem.SourceType.ASSET)));
        assertEquals(1, broadcasts(SetRingtoneService.BROADCAST_ERROR).size());
    }

    /**
     * Registers a fake store activity that resolves ACTION_VIEW for the app's details page under
     * the given uri prefix, so the package manager reports a handler for that kind of link.
     */
    private static void handles(String uriPrefix) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.store";
        info.activityInfo.name = "Store";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriPrefix + "details?id=com.mivorio.dev588280.app716375"));
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void theStoreLinkOpensTheMarketOrTheWebPage() {
        new Market192383().runIntent(app());
        // With no handler for either link, the launcher shows the unable-to-open toast.
        assertEquals(app().getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        handles("http://play.google.com/store/apps/");
        new Market192383().runIntent(app());
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev588280.app716375",
                shadowOf(app()).getNextStartedActivity().getDataString());

        // The web handler is still registered, so this run shows that the market link wins when
        // both links resolve.
        handles("market://");
        new Market192383().runIntent(app());
        Intent market = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.mivorio.dev588280.app716375", market.getDataString());
        // extractAppId keeps only the id value and drops any later query parameter such as hl.
        assertEquals("com.mivorio.dev588280.app716375", MarketLauncher.extractAppId("details?id=com.mivorio.dev588280.app716375&hl=en"));
    }

    @Test
    public void theAdControllerFollowsPlaybackAndShowsNoAd() {
        // Earlier tests in this JVM left the process-wide receiver registered with their own
        // application: start this one as a fresh process would.
        InterstitialHelperBase.unregisterReceiver(app());
        app().onCreate();
        // Every media source reports a 2000 ms duration and no preparation delay, so play and
        // pause go through without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Audio233982 screen = AppHost.startScreen().get();
        LinearLayout ad = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        // No ad is shown: the ad layout stays hidden and is never filled.
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, ad.getChildCount());

        // Marks an item as pending; after play, pause and the queued work have run, the playing
        // track has become the current item and the pending flag is cleared.
        InterstitialHelperBase.pendingItem = true;
        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        screen.findViewById(R.id.pause).performClick();
        runStartedServices();
        idle();
        assertEquals("Low Tone", InterstitialHelperBase.currentItem.title);
        assertEquals(false, InterstitialHelperBase.pendingItem);
    }

    /**
     * A ShapeDrawable with only an intrinsic size is enough here, since only the drawable's width
     * and height ratio affects the measurement.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    @Test
    public void theImageViewKeepsTheDrawablesShapeWithinItsLimits() {
        AspectRatioImageView view = new AspectRatioImageView(app(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "3").build());
        view.setPadding(5, 5, 5, 5);
        view.setImageDrawable(drawable(200, 100));
        view.measure(View.MeasureSpec.makeMeasureSpec(310, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(310, View.MeasureSpec.AT_MOST));
        // Padding leaves 300 of the 310 px for the image; the 2:1 drawable then needs 150 px of
        // height, and adding the 10 px of vertical padding gives 160.
        assertEquals(310, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());

        FrameLayout parent = new FrameLayout(app());
        View info = LayoutInflater.from(app()).inflate(R.layout.audio_track_info, parent, true);
        // Gives the layout's scroll view a fixed 400 px width so that the image has a reference
        // size to measure against.
        info.findViewById(R.id.scrollview).setLayoutParams(new FrameLayout.LayoutParams(400, 600));
        AspectRatioImageView image = (AspectRatioImageView) info.findViewById(R.id.image);
        image.setImageDrawable(drawable(400, 100));
        image.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Although the spec allows 1000 px, the image comes out at 200 px wide, half the scroll
        // view's 400, and the drawable's 4:1 ratio gives it a height of 50.
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(50, image.getMeasuredHeight());

        // In a window, and no ancestor has the reference id: the spec's limits stand.
        AspectRatioImageView alone = new AspectRatioImageView(app(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "3").addAttribute(R.attr.referenceView, "@id/scrollview")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        alone.setImageDrawable(drawable(200, 100));
        Robolectric.setupActivity(android.app.Activity.class).setContentView(alone);
        alone.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // With no padding the 300 px limit gives the full width, and the 2:1 ratio gives a height
        // of 150.
        assertEquals(300, alone.getMeasuredWidth());
        assertEquals(150, alone.getMeasuredHeight());
    }
}
