// Stand-in for the Flutter embedding's activity, which hosts the Dart screens and receives their
// method channel calls. Flutter and its native engine can't be had here.
package unnamed;

import android.app.Activity;

public class HostActivity extends Activity {
    /** Where the Dart side's calls arrive. With no handler the channel answers notImplemented. */
    public void onMethodCall(ChannelCall call, CallResult result) {
        result.notImplemented();
    }
}
