package eu.rallanor;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabSpec replace the
 * framework's tabs with fakes: getTabHost() returns a new TabHost that is not the layout's and was
 * never set up, and tabs added to it never reach its TabWidget or start their activities. These
 * shadows implement nothing, so the framework's own code runs (registered in
 * robolectric.properties). The tabs' activities then start through LocalActivityManager and
 * ActivityThread.startActivityNow, which asks SdkSandboxActivityAuthority with the system context
 * that Robolectric's ActivityThread never creates (and no sandbox package exists there).
 * Shadows.shadowOf(TabActivity) casts to Robolectric's own shadow, so tests take shadowOf((Activity) ...).
 */
public final class FrameworkTabShadows {

    private FrameworkTabShadows() {
    }

    @Implements(ActivityGroup.class)
    public static class FrameworkActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class FrameworkTabActivity extends FrameworkActivityGroup {
    }

    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class FrameworkSdkSandboxActivityAuthority {

        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Robolectric has no SDK sandbox package, so only the sandbox's own action names one.
            return intent != null && "android.app.sdksandbox.action.START_SANDBOXED_ACTIVITY".equals(intent.getAction());
        }
    }
}
