package com.melnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    @Test
    public void updateScreenOpensWithLayoutAndStrings() {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).create().resume().get();
        assertEquals(activity.getString(R.string.update_screen_title),
                ((TextView) activity.findViewById(R.id.connection_brand)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.update_version)).getText().toString()
                .contains("1.0.39"));
    }
}
