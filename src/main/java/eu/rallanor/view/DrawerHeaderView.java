/*
 * Renders a list header row as one bold, centred line of text showing the logged-in user's name,
 * or "No User" when there is none. The subclass injects the window manager and user manager, then
 * runs init after construction; init reads the display density and applies fixed colours and a
 * 48-unit height.
 */
package eu.rallanor.view;

import android.content.Context;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.TextView;

import eu.rallanor.MapPostConstants;
import eu.rallanor.dao.User;
import eu.rallanor.managers.UserManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.SystemService;

@EView
public class DrawerHeaderView extends TextView
{
    @SystemService
    WindowManager mWindowManager;

    @Bean
    UserManager mUserManager;

    private final DisplayMetrics mDisplayMetrics = new DisplayMetrics();

    public DrawerHeaderView(Context context)
    {
        super(context);
    }

    @AfterViews
    void init()
    {
        // Display density is needed so the row height below can be expressed in
        // density-independent units.
        mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);

        final User user = mUserManager.getLoggedInUser();

        setText(Html.fromHtml("<b>" + (user != null ? user.getUsername() : "No User") + "</b>"));
        setBackgroundColor(MapPostConstants.Colors.Primary.FIRST);
        setTextColor(MapPostConstants.Colors.Primary.THIRD);
        setTextSize(18);
        setGravity(Gravity.CENTER);

        // The height is 48 times density, e.g. 96 pixels at density 2.0 or 72 at density 1.5.
        // AbsListView parameters are used so the view can sit as a row of a list.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)(mDisplayMetrics.density * 48)));
    }
}
