/*
 * Locates the game's user cache directory and files under its media folder. Each lookup honours a
 * system-property override first, then falls back step by step when the game's file system is
 * unavailable.
 */
package garsatec;

import java.io.File;

import zombie.ZomboidFileSystem;

/**
 * Where game and cache files live.
 */
final class Paths {
    private Paths() {}

    static File zomboidDir() {
        // garsatec.home replaces the lookup entirely.
        String override = System.getProperty("garsatec.home");
        if (override != null) return new File(override);
        try {
            return new File(ZomboidFileSystem.instance.getCacheDir());
        } catch (Throwable e) {
            // Used when the game's file system can't be reached.
            return new File(System.getProperty("user.home"), "Zomboid");
        }
    }

    /** Resolves a path under media/, honouring the garsatec.media override. */
    static File media(String relative) {
        String override = System.getProperty("garsatec.media");
        if (override != null) return new File(override, relative);
        try {
            // The game's resolved path is used only if it exists. Otherwise the media root plus
            // the relative path is used, and finally a path relative to the working directory.
            String resolved = ZomboidFileSystem.instance.getString("media/" + relative);
            if (resolved != null) {
                File f = new File(resolved);
                if (f.exists()) return f;
            }
        } catch (Throwable ignored) {
        }
        try {
            return new File(ZomboidFileSystem.instance.getMediaRootPath(), relative);
        } catch (Throwable e) {
            return new File("media", relative);
        }
    }
}
