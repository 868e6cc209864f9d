/*
 * Stand-in for the host game's activity, com.mojang.minecraftpe.MainActivity. The game itself is not
 * rebuilt here: this is a plain Activity with the one member that GameActivity overrides.
 */
package com.mojang.minecraftpe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MainActivity extends Activity {

    /** Opens the uri, as the game does when it follows a link. */
    public void launchUri(String uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
