/*
 * Checks that binding a CustomCheckboxPreference lets its title wrap. A bare LinearLayout stands
 * in for the preference row and holds a single-line TextView with the framework title id.
 */
package com.jalranex.mkiapp.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout item = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // Single line first, so the later check shows that binding changed it.
        title.setSingleLine(true);
        item.addView(title);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need more than one line");
        // createInstanceForTests is the support library's way to build a holder from a plain view.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));

        assertEquals("A title long enough to need more than one line", title.getText().toString());
        assertNotEquals(1, title.getMaxLines());
    }
}
