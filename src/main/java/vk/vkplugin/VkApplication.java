/*
 * Application subclass whose startup only runs the default onCreate.
 */
package vk.vkplugin;

import android.app.Application;

public class VkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
