/*
 * Checks that ChangedChannels keeps one change per key: a later change for a key replaces the
 * earlier one but keeps its place in iteration order, and clear empties the set.
 */
package b00li.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChangedDataSetTest {
    @Test
    public void keepsOneChangePerKeyTheLaterWinningInFirstChangeOrder() {
        CollectedChannelManager.ChangedChannels set = new CollectedChannelManager.ChangedChannels();
        assertTrue(set.isEmpty());
        FavoriteChannel a = new FavoriteChannel("a", "A", 0);
        FavoriteChannel b = new FavoriteChannel("b", "B", 1);
        set.put(new ChangedData<>("a", ChangedData.changedTypeNew, a));
        set.put(new ChangedData<>("b", ChangedData.changedTypeNew, b));
        // A second change for a replaces the new change, so the set holds two entries: a first,
        // now with the delete type, then b.
        set.put(new ChangedData<>("a", ChangedData.changedTypeDelete, a));

        List<ChangedData<String, FavoriteChannel>> changes = new ArrayList<>();
        for (ChangedData<String, FavoriteChannel> c : set) changes.add(c);
        assertEquals(2, changes.size());
        assertEquals("a", changes.get(0).getKey());
        assertEquals(ChangedData.changedTypeDelete, changes.get(0).getChangedType());
        assertEquals("b", changes.get(1).getKey());

        // After clear, a single put makes the set non-empty again.
        set.clear();
        assertTrue(set.isEmpty());
        set.put(new ChangedData<>("b", ChangedData.changedTypeUpdate, b));
        assertFalse(set.isEmpty());
    }
}
