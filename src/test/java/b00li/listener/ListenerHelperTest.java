/*
 * Checks that a handler of the listener helpers can remove itself while the helper is calling
 * handlers, without stopping the other handlers of that call.
 */
package b00li.listener;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ListenerHelperTest {
    @Test
    public void aListenerMayRemoveItselfDuringCall() {
        // MainUI's progress listener removes itself once the progress reaches 100
        ListenerHelper4<Integer, Integer, String, String> progress = new ListenerHelper4<>();
        List<String> heard = new ArrayList<>();
        int[] ids = new int[3];
        ids[2] = progress.addHandler((o, p, name, err) -> {
            heard.add("self " + p);
            if (p == 100)
                progress.removeHandler(ids[2]);
        });
        progress.addHandler((o, p, name, err) -> heard.add("other " + p));
        // Both calls pass 100 as p: the first gives self 100 and other 100 and removes the self
        // handler, so the second gives only other 100.
        progress.call(50, 100, "job", null);
        progress.call(100, 100, "job", null);

        ListenerHelper plain = new ListenerHelper();
        ListenerHelper1<String> one = new ListenerHelper1<>();
        // ids holds the handlers' own ids so each lambda can remove itself; the handler added
        // after it still runs in the same call.
        ids[0] = plain.addHandler(() -> plain.removeHandler(ids[0]));
        plain.addHandler(() -> heard.add("plain"));
        ids[1] = one.addHandler(s -> one.removeHandler(ids[1]));
        one.addHandler(heard::add);
        plain.call();
        one.call("one");
        assertEquals(List.of("self 100", "other 100", "other 100", "plain", "one"), heard);
    }
}
