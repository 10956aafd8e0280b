/*
 * Builds two TableRows of two radio buttons inside ToggleRadioGroupTableLayout. It checks that
 * exactly one radio is checked across both rows, whether it was checked by tag or by a click. It
 * also checks that only clicks reach the radio click listener, and that the radio is already
 * checked when they do.
 */
package b00li.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableRow;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToggleRadioGroupTableLayoutTest {
    @Test
    public void radiosInDifferentRowsStayExclusive() {
        // the playing-optimisation panel: auto/TCP in one row, UDP/multicast in the next, tags -1..2
        Context ctx = RuntimeEnvironment.getApplication();
        ToggleRadioGroupTableLayout table = new ToggleRadioGroupTableLayout(ctx);
        RadioButton[] radios = new RadioButton[4];
        for (int row = 0; row < 2; row++) {
            TableRow tr = new TableRow(ctx);
            for (int i = 0; i < 2; i++) {
                RadioButton r = radios[row * 2 + i] = new RadioButton(ctx);
                // Tags run row*2+i-1: row 1, column 0 is index 2 with tag "1", which
                // checkRadioButtonByTag(1) selects.
                r.setTag(String.valueOf(row * 2 + i - 1));
                tr.addView(r);
            }
            table.addView(tr);
        }
        List<View> clicked = new ArrayList<>();
        table.setOnRadioClickListener(v -> {
            assertTrue(((RadioButton) v).isChecked());
            clicked.add(v);
        });

        table.checkRadioButtonByTag(1);
        assertChecked(radios, 2);
        radios[0].performClick();
        assertChecked(radios, 0);
        radios[3].performClick();
        assertChecked(radios, 3);
        // Two, not three: the checkRadioButtonByTag call did not reach the listener.
        assertEquals(2, clicked.size());
        assertSame(radios[3], clicked.get(1));
    }

    /**
     * Fails unless the radio at which is checked and every other is not.
     */
    private static void assertChecked(RadioButton[] radios, int which) {
        for (int i = 0; i < radios.length; i++) {
            if (i == which) assertTrue(radios[i].isChecked());
            else assertFalse(radios[i].isChecked());
        }
    }
}
