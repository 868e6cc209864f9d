/*
 * Stand-in for the host game's importer, com.mojang.minecraftpe.q_2. The game itself is not rebuilt
 * here: c(File) stands for the game's import of a downloaded mod and only reports the file it was given.
 */
package com.mojang.minecraftpe;

import android.app.Activity;
import android.util.Log;
import java.io.File;

public class q_2 {

    public q_2(Activity activity) {
    }

    public void c(File file) {
        Log.i("q_2", "import " + file.getAbsolutePath());
    }
}
