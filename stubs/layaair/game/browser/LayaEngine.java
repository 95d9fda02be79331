// Stand-in for the LayaAir engine that GameEngine drives: it cannot load or render the game, so its
// view is a plain AbsoluteLayout naming the game's URL and holding the engine's edit box. Starting it
// reads assets/config.ini and marks the bridge (ConchJNI, ExportJavaFunction) ready.
package layaair.game.browser;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;
import layaair.game.config.config;

public class LayaEngine {
    public static class EditBox {
        public final EditText m_pEditBox;

        EditBox(EditText editText) {
            m_pEditBox = editText;
        }
    }

    private final AbsoluteLayout view;
    private final EditBox editBox;

    public LayaEngine(Activity activity, String gameUrl) {
        config.GetInstance().load(activity);
        view = new AbsoluteLayout(activity);
        view.setBackgroundColor(Color.rgb(0x21, 0x21, 0x21));
        TextView label = new TextView(activity);
        label.setTextColor(Color.WHITE);
        label.setText("LayaAir engine stand-in\n" + gameUrl);
        view.addView(label, new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 200));
        EditText editText = new EditText(activity);
        editText.setVisibility(View.INVISIBLE);
        view.addView(editText, new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
        editBox = new EditBox(editText);
        ExportJavaFunction.GetInstance().m_pEngine = this;
        ConchJNI.g_bInitialized = true;
    }

    public AbsoluteLayout getView() {
        return view;
    }

    public EditBox getEditBox() {
        return editBox;
    }
}
