/*
 * Lazily creates one shared ThemeController whose SD-card subdirectory is the current user's key
 * from FileStorage.
 */
package app.messenger;

import android.content.Context;

import com.miraria.core.widget.theme.ThemeController;
import com.miraria.globalmessenger.FileStorage;

public class ChatThemeManager extends ThemeController {
    private static ChatThemeManager instance;

    private ChatThemeManager() {
    }

    public static ChatThemeManager getInstance() {
        // Created on the first call; every later call returns the same instance.
        if (instance == null)
            instance = new ChatThemeManager();
        return instance;
    }

    @Override
    protected String getSubDirectorySDCard(Context context) {
        return FileStorage.getUserKey(context);
    }

}
