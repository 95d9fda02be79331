// Stand-in for the LayaAir engine's native bridge: no engine runs here, so no JavaScript runs.
// It keeps each script it is asked to run (readable by tests and the start command) and logs it.
package layaair.game.browser;

import android.util.Log;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConchJNI {
    private static final String TAG = "ConchJNI";

    /** Set when the engine has started (LayaEngine). */
    public static boolean g_bInitialized = false;

    /** Every script handed to RunJS, oldest first. */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    public static void RunJS(String script) {
        scripts.add(script);
        Log.i(TAG, "RunJS: " + script);
    }

    /** The edit box's IME action, which the engine would hand to the game. */
    public static void inputChange(int actionId) {
        Log.i(TAG, "inputChange: " + actionId);
    }
}
