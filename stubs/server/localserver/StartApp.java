// The start command (see README): starts the replacement server and the app as Android does
// (GalmeViaApplication, then the launcher MainActivity) under Robolectric, gives the device a
// location on Capitol Hill, waits for the start-up requests and prints the first screen.
package localserver;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.galmevia.neighborhoods.AppTestSupport;
import com.galmevia.neighborhoods.MainActivity;
import com.galmevia.neighborhoods.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        final MainActivity activity = AppTestSupport.startScored();
        final GoogleMap map = AppTestSupport.map(activity);
        AppTestSupport.waitFor("place markers", new Callable<Boolean>() {
            public Boolean call() {
                return map.getMarkers().size() > 1;
            }
        });
        Thread.sleep(3000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StringBuilder screen = new StringBuilder("\n==== first screen ====\n");
        screen.append("action bar title: ").append(activity.getActionBar().getTitle()).append('\n');
        ListView drawer = (ListView) activity.findViewById(R.id.activity_main_left_drawer);
        screen.append("drawer rows:");
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            screen.append(" [").append(drawer.getAdapter().getItem(i)).append(']');
        }
        screen.append("\nmap centre: ").append(map.getCameraPosition().target).append(" zoom ").append(map.getCameraPosition().zoom);
        screen.append("\nmarkers on the map:\n");
        for (Marker marker : map.getMarkers()) {
            screen.append("  ").append(marker.getTitle()).append(" at ").append(marker.getPosition()).append('\n');
        }
        screen.append("requests served:\n");
        for (String line : LocalServer.start().log) {
            screen.append("  ").append(line).append('\n');
        }
        System.out.println(screen);
    }
}
