/*
 * A single test checks app startup. It first confirms that the manifest's Application ran. It then
 * resolves the launcher activity through the package manager's launch intent rather than naming
 * the class, builds it through its whole startup and idles the main looper. Finally it checks the
 * toolbar title, the player controls and each playlist row against the string resources.
 */
package com.mivorio.dev588280.app716375;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the manifest's Application, then its launcher activity. Prints
 * the toolbar title and one line per playlist row (the README's start command runs this test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnTheAudioScreenWithThePlaylist() throws Exception {
        // Robolectric has already made the manifest's Application by the time the test starts. The
        // next line checks that startup set the static context.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        assertTrue(InterstitialHelperBase.context != null);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Because the class comes from the launch intent, changing the manifest's launcher changes
        // which screen this test starts.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, post-create, resume and becoming
        // visible.
        AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work the screen posted to the main looper during startup before anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        String title = String.valueOf(screen.getSupportActionBar().getTitle());
        assertEquals(screen.getString(R.string.Audio233982_activity_title), title);
        assertTrue(screen.findViewById(R.id.music_controls) != null);
        assertTrue(screen.findViewById(R.id.seekbar) != null);

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView binds no rows until it is measured and laid out. Only rows inside the
        // 1920-pixel height get a holder, and the loop below expects every row to have one.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        String[] titles = screen.getResources().getStringArray(R.array.Audio233982_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio233982_track_descriptions);
        // The adapter must show exactly one row per entry in the title array.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        System.out.println("Toolbar: " + title);
        // Row i must show titles[i] and descriptions[i]; rows are printed counting from 1.
        for (int i = 0; i < titles.length; i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            String rowTitle = ((TextView) row.itemView.findViewById(R.id.row_title)).getText().toString();
            String rowDescription = ((TextView) row.itemView.findViewById(R.id.row_description)).getText().toString();
            assertEquals(titles[i], rowTitle);
            assertEquals(descriptions[i], rowDescription);
            System.out.println("Row " + (i + 1) + ": " + rowTitle + " - " + rowDescription);
        }
    }
}
