package com.welrotec.mdtlib.debug.crash;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Saves text files into one folder on the external storage. The folder is looked up and created
 * when a file is saved, so this can be created before the storage is available.
 */
public class SaveToSDCard {
    private final String _folderName;

    /**
     * @param folderName name of the folder in the root of the external storage.
     */
    public SaveToSDCard(String folderName) {
        _folderName = folderName;
    }

    /**
     * Writes the text into the named file of the folder, replacing an older file of that name.
     *
     * @return the written file.
     */
    File save(String fileName, String text) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), _folderName);
        // mkdirs also creates missing parents and returns false on failure, including when the
        // folder appeared in between.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Can't create folder " + folder);
        }
        File file = new File(folder, fileName);
        // FileOutputStream truncates an existing file, which replaces an older file of that name.
        OutputStream output = new FileOutputStream(file);
        try {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closed in finally, so a failed write doesn't leave the file open.
            output.close();
        }
        return file;
    }
}
