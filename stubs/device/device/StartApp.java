package device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvator.master.grandhouse.SigninActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import backend.BackendStandIn;

/**
 * Stand-in for the device: starts the backend stand-in, points the app at it through the JVM's proxy
 * setting, launches the launcher activity under Robolectric and prints what its screen shows.
 */
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        @Test
        public void launch() {
            BackendStandIn backend = BackendStandIn.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(backend.port()));
            ShadowEnvironment.setExternalStorageDirectory(new File("/sdcard").toPath());
            try {
                SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
                System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
                print(activity.getWindow().getDecorView(), "  ");
            } finally {
                backend.stop();
            }
        }

        private static void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            if (view.getId() != View.NO_ID || !text.isEmpty()) {
                String id = view.getId() != View.NO_ID ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
                System.out.println(indent + view.getClass().getSimpleName() + id + text);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
