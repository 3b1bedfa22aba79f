// The start: launches the app the way the phone does, with two stand-in sensors in range, and
// prints what the devices list shows. Run with: mvn -q test -Pstart
package stubs;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ali.bleapp.MainActivity;
import com.example.ali.bleapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Phone.setUp(new BgSensor("C4:BE:84:10:20:01", 10, 0x0A1B2C3D, "Tank1"),
                new BgSensor("C4:BE:84:10:20:02", 9, 0x0A1B2C3E, "Sump"),
                new BgSensor("C4:BE:84:10:20:03", 14, 0x0A1B2C3F, "Pump"));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.devicesListView);
        Phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3, 20000);
        System.out.println("Devices");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.deviceName)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.sensorType)).getText());
        }
    }
}
