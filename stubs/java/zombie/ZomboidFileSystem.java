/*
 * Stand-in for the game's file system: the user cache folder, the current save's folder and the
 * media root. The stand-in game and the tests set these fields.
 */
package zombie;

import java.io.File;

public final class ZomboidFileSystem {
    public static final ZomboidFileSystem instance = new ZomboidFileSystem();

    public String cacheDir = System.getProperty("user.home") + File.separator + "Zomboid";
    /** The current save's folder; null while no save is loaded. */
    public File currentSave;
    public String mediaRoot = "media";

    public String getCacheDir() { return cacheDir; }

    public File getFileInCurrentSave(String... parts) {
        if (currentSave == null) throw new IllegalStateException("no save loaded");
        File f = currentSave;
        for (String p : parts) f = new File(f, p);
        return f;
    }

    /** A path under media/ resolved against the media root. */
    public String getString(String path) {
        return path.startsWith("media/") ? new File(mediaRoot, path.substring(6)).getPath() : path;
    }

    public String getMediaRootPath() { return mediaRoot; }
}
