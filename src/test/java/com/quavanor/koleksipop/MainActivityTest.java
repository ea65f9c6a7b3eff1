/*
 * Starts the main activity and checks its album list: fifteen adapter items, the third item's
 * text, and that tapping that item starts the player activity for that album.
 */
package com.quavanor.koleksipop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheFifteenAlbumsAndATapOpensTheChosenOne() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending main-looper work so the list binds its rows before view holders are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView albums = activity.findViewById(R.id.albums);
        assertEquals(15, albums.getAdapter().getItemCount());
        // Position 2 is the third album; the lookup returns null for a row that has not been laid
        // out.
        final TextView third = (TextView) albums.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Koleksi Pop Vol. 3", third.getText().toString());
        third.performClick();
        // Robolectric records the started activity instead of launching it, so the test checks the
        // intent's target class.
        assertEquals(Audioplayer_1604720494_87dc17f0e5.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
