package com.tellador.storage;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tellador.model.Mixtape;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each scope's mixtape list as a JSON file in the app's files dir, to read back when a
 * request fails. init must run at application start.
 */
public class MixtapeStore {

    private static MixtapeStore instance;
    private static File dir;

    private final Gson gson = new Gson();

    public static void init(Context context) {
        dir = new File(context.getApplicationContext().getFilesDir(), "mixtapes");
    }

    public static synchronized MixtapeStore getInstance() {
        if (instance == null) {
            instance = new MixtapeStore();
        }
        return instance;
    }

    private File file(String scopeId) {
        return new File(dir, scopeId + ".json");
    }

    public synchronized void save(List<Mixtape> mixtapes, String scopeId) {
        dir.mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file(scopeId)), "UTF-8")) {
            gson.toJson(mixtapes, writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The saved list of the scope; empty when none was saved or it cannot be read. */
    public synchronized List<Mixtape> load(String scopeId) {
        File file = file(scopeId);
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                List<Mixtape> mixtapes = gson.fromJson(reader, new TypeToken<List<Mixtape>>() {}.getType());
                if (mixtapes != null) {
                    return mixtapes;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }
}
