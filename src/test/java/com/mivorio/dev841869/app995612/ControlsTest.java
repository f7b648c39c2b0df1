/*
 * Robolectric tests that check how app components behave once the platform and libraries wire them
 * up: the Glide setup picked from the manifest, a preference row whose title is allowed to wrap, a
 * grid that picks its column count from its width, and a list that releases its adapter when taken
 * off screen. Each test builds its views by hand in the Robolectric application or in a set-up
 * Activity. Tests that need layout or attach callbacks idle the main looper before they assert.
 */
package com.mivorio.dev841869.app995612;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The parts that the app uses from XML and from its manifest. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    public void glideTakesTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is looked up with getDeclaredMethod and opened with
        // setAccessible before invoke. The test passes only if the configuration Glide built for
        // the application asks for PREFER_ARGB_8888.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }

    @Test
    public void preferenceTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout row = new FrameLayout(context);
        TextView title = new TextView(context);
        // The preference binds through android.R.id.title, so the view must carry that id.
        // Starting it single-line means MAX_VALUE afterwards can only come from the binding.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        // createInstanceForTests wraps the hand-made row, so the holder's view lookups reach the
        // title added above.
        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void gridSpansFollowTheWidthOnATablet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(grid);
        // Fixed 1280 by 800 layout params give the grid the exact width that the arithmetic in the
        // next comment relies on.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1280, 800));
        // Layout is posted to the main looper, so the span count only changes once pending tasks
        // run.
        ShadowLooper.idleMainLooper();
        // Reference 800px over 2 spans is 400px a column; 1280px fits 3 columns of 426px best.
        assertEquals(3, grid.getSpanCount());

        // Attached again, the grid keeps the same columns.
        activity.setContentView(new FrameLayout(activity));
        // Swapping the content view detaches the recycler and attaches it again. The second check
        // shows that a fresh layout at the same width still gives 3 columns, not a count derived
        // from the earlier result.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1280, 800));
        ShadowLooper.idleMainLooper();
        assertEquals(3, grid.getSpanCount());
    }

    @Test
    public void recyclerDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        // A one-item adapter gives getAdapter something non-null to report while the view is
        // attached.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 1; }
        });
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        // removeView runs the detach callback, after which the recycler is expected to hold no
        // adapter.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
