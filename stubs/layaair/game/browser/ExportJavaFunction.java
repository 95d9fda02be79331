// Stand-in for the LayaAir engine's Java-to-JavaScript exports: no engine runs here. It keeps each
// callback that would reach the game's JavaScript (readable by tests and the start command) and logs it.
package layaair.game.browser;

import android.text.InputType;
import android.util.Log;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExportJavaFunction {
    private static final String TAG = "ExportJavaFunction";
    private static final ExportJavaFunction instance = new ExportJavaFunction();

    /** Every callback as {function name, value}, oldest first. */
    public static final List<String[]> callbacks = new CopyOnWriteArrayList<>();

    /** The running engine; set when it starts. */
    public LayaEngine m_pEngine;

    public static ExportJavaFunction GetInstance() {
        return instance;
    }

    /**
     * This stub ignores cls and runs no script, while the LayaAir engine uses the class with the
     * function name to reach the script callback.
     */
    public static void CallBackToJS(Class<?> cls, String functionName, String value) {
        callbacks.add(new String[] {functionName, value});
        Log.i(TAG, "CallBackToJS: " + functionName + " " + value);
    }

    public static void setEditBoxNumberOnly(boolean numberOnly) {
        instance.m_pEngine.getEditBox().m_pEditBox.setInputType(
                numberOnly ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
    }
}
