/*
 * Checks how LauncherState encodes a profile id as "#<id>$" ahead of a package name. The tests
 * round-trip a key through format, split and parse, and check that keys without the "$" marker
 * carry no user.
 */
package g.app.gl.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherStateTest {
    private final LauncherState state = LauncherState.INSTANCE;

    @Test
    public void profileKeysRoundTrip() {
        String key = state.formatPackageKey("com.example", 10L);
        assertEquals("#10$com.example", key);
        assertEquals(Arrays.asList("10", "com.example"), state.splitPackageKey(key));
        assertEquals(Long.valueOf(10), state.parseProfileId(key));
        AppKey target = state.parseKey(key);
        assertEquals("com.example", target.getPackageName());
        assertEquals(Long.valueOf(10), target.getUser());
    }

    @Test
    public void plainPackageHasNoProfile() {
        assertEquals("com.example", state.formatPackageKey("com.example", null));
        assertEquals(Arrays.asList(null, "com.example"), state.splitPackageKey("com.example"));
        assertNull(state.parseKey("com.example").getUser());
        // Without the "$" separator, the "#10" prefix is not read as a profile.
        assertNull(state.parseKey("#10com.example").getUser());
        // The clause matches every key stored for profile 7.
        assertEquals("LIKE '#7$%'", state.buildLikeClause(7));
    }
}
