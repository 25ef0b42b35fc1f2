/*
 * Keeps one JSON object of notes per server and user in static fields, backed by a file named
 * after them. loadNotes returns the cached object while the key built from the current server and
 * username is unchanged, and rereads the file otherwise. Callers edit the returned object in place
 * and then call saveNotes to write it back. clearNotes drops the cache and deletes the file.
 */
package nl.brivilio.fleetselect;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotesStore {

    /**
     * Shared by all callers and belonging to the user in cachedKey; it is null until loaded and
     * again after clearNotes.
     */
    private static JSONObject cachedNotes;

    private static String cachedKey;

    /**
     * Example: server S and user U give "notes_S_U"; an empty username gives "notes_S_undefined",
     * so every such session on that server shares one file.
     */
    private static String buildCacheKey(final Context context) {
        String username = FleetApi.getUsername(context);
        if (username.length() == 0)
        {
            username = "undefined";
        }
        return "notes_" + FleetApi.getServerName(context) + "_" + username;
    }

    protected static JSONObject loadNotes(final Context context) {
        String cKey = buildCacheKey(context);
        // The file is read only when nothing is cached or the server or user changed; otherwise
        // the same object comes back without any file access.
        if (NotesStore.cachedNotes == null || NotesStore.cachedKey == null || NotesStore.cachedKey.equals(cKey) == false) {
            NotesStore.cachedNotes = null;
            File f = getNotesFile(context);
            if (f != null && f.length() > 0) {
                StringBuilder sb = new StringBuilder();
                try (FileInputStream inputStream = new FileInputStream(f)) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String line = null;
                    while ((line = r.readLine()) != null) {
                        // readLine strips line ends; putting \n back is harmless, since JSON
                        // parsing skips whitespace.
                        sb.append(line).append("\n");
                    }
                    String json = sb.toString();
                    NotesStore.cachedNotes = new JSONObject(json);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A missing or empty file, or a read or parse error, ends in an empty object, which is
            // cached like real notes until saveNotes overwrites the file.
            if (NotesStore.cachedNotes == null) {
                NotesStore.cachedNotes = new JSONObject();
            }
        }
        return NotesStore.cachedNotes;
    }

    private static File getNotesFile(final Context context) {
        // Side effect: this records the key that loadNotes compares against, marking the notes
        // just read as current.
        NotesStore.cachedKey = buildCacheKey(context);
        try {
            return FleetApi.getOrCreateFile(context, NotesStore.cachedKey);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The next loadNotes finds both fields null and rereads, so it starts from an empty object
     * once the file is gone.
     */
    protected static void clearNotes(final Context context) {
        NotesStore.cachedNotes = null;
        NotesStore.cachedKey = null;
        File f = getNotesFile(context);
        if (f.exists() == true) {
            f.delete();
        }
    }

    protected static void saveNotes(final Context context) {
        // Loaded before getNotesFile moves cachedKey, so another user's cached notes are not written.
        NotesStore.cachedNotes = loadNotes(context);
        File f = getNotesFile(context);
        try {
            FileOutputStream outputStream = new FileOutputStream(f);
            outputStream.write(NotesStore.cachedNotes.toString().getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
