/*
 * Checks two screen helpers under Robolectric. One is that ColumnGridLayoutManager takes its
 * column count from the RecyclerView's width when the adaptive_grid preference allows it, whether
 * the manager is set before or after layout. The other is that CustomCheckboxPreference lets its
 * title wrap when bound.
 */
package com.meldaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A 1000 px wide grid on the 320 px screen; the manager is set before or after layout, and
     * the grid is then detached and attached again.
     */
    private int spanCount(boolean managerBeforeLayout) {
        // Rebuilt on every call, so each measurement starts from a new grid and manager.
        final RecyclerView recyclerView = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        if (managerBeforeLayout) recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1000, 400));
        shadowOf(Looper.getMainLooper()).idle();
        if (!managerBeforeLayout) recyclerView.setLayoutManager(manager);
        // Replacing the content detaches the grid; the next line attaches it again at the same
        // size.
        activity.setContentView(new LinearLayout(activity));
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1000, 400));
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void gridColumnsFollowTheViewWidthWhenAdaptive() {
        // Robolectric's default screen is 320 px wide, which the expected counts below assume.
        assertEquals(320, DisplayUtils.getScreenWidth(activity));
        // Six rather than the requested two shows the width drives the count; 2 × 1000 / 320 =
        // 6.25, which matches 6 when rounded down.
        assertEquals(6, spanCount(true));
        assertEquals(6, spanCount(false));
        // commit writes synchronously, so the next spanCount already sees adaptive_grid turned
        // off.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("adaptive_grid", false).commit();
        // With adaptive_grid off, the requested two columns are used as given.
        assertEquals(2, spanCount(true));
        assertEquals(2, spanCount(false));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that needs more than one line");
        final LinearLayout row = new LinearLayout(activity);
        final TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // Starts single-line so that the assertion shows binding changed it.
        title.setSingleLine(true);
        row.addView(title);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
        assertEquals("A long title that needs more than one line", title.getText().toString());
        // A row with no title view must still bind without throwing.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(activity)));
    }
}
