// Starts the app in its host, Robolectric, against the stand-in servers: StartView as Android
// starts the launcher, VK sign-in played by the sign-in stand-in for user 1001 of the data file,
// then prints what the home screen shows. Run: mvn -q test -Dtest=StartApp
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.classic.lurdes.LoginActivity;
import com.classic.lurdes.MainActivity;
import com.classic.lurdes.R;
import com.classic.lurdes.StartView;
import com.vk.sdk.SignInStandIn;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.prepare(0);
        StartView start = Robolectric.buildActivity(StartView.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        SignInStandIn.answerLogin(login, 1001);
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ListView orders = home.findViewById(R.id.listorders);
        Host.waitFor(() -> orders.getAdapter() != null);

        NavigationView drawer = home.findViewById(R.id.nav_view);
        System.out.println("Пользователь: " + ((TextView) drawer.getHeaderView(0).findViewById(R.id.textUser)).getText());
        System.out.println("Монеты: " + ((TextView) home.findViewById(R.id.textcoin)).getText());
        System.out.println(((TextView) home.findViewById(R.id.textorders)).getText() + ":");
        ListAdapter rows = orders.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            System.out.println("  " + row.get("title") + " — " + row.get("state"));
        }
    }
}
