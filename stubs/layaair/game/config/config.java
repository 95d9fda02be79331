// Stand-in for the LayaAir engine's settings: the name=value lines of the app's assets/config.ini,
// read when the engine stand-in starts.
package layaair.game.config;

import android.content.Context;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class config {
    private static final config instance = new config();
    private final Properties properties = new Properties();

    public static config GetInstance() {
        return instance;
    }

    public void load(Context context) {
        try (InputStream in = context.getAssets().open("config.ini")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("assets/config.ini cannot be read", e);
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
