/*
 * Builds TestMainActivity and checks that its list's adapter holds 14 rows, then scrolls to the
 * last row so it is bound and checks its two text views show "Title13" and "Desc13".
 */
package com.prilelix;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ellaro.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestMainActivityTest {
    @Test
    public void showsFourteenTitleAndDescRows() {
        TestMainActivity a = Robolectric.buildActivity(TestMainActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.rv_test);
        assertEquals(14, list.getAdapter().getItemCount());
        list.scrollToPosition(13);
        // Without this measure and layout pass, the list binds no row at position 13 after the
        // scroll, and findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(13);
        assertEquals("Title13", ((TextView) last.itemView.findViewById(R.id.tv_week)).getText().toString());
        assertEquals("Desc13", ((TextView) last.itemView.findViewById(R.id.tv_date)).getText().toString());
    }
}
