package jp.co.belbefen.mx_03.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's working folders in its private storage: images/ holds origin.jpg, corrected_N.jpg,
 * current.jpg and the files a save builds; output/ holds the files handed out, which the
 * FileProvider (res/xml/file_paths.xml) serves.
 */
public class FileUtils {

    public static void init(Context context) {
        getImageDirectory(context);
        getOutputDirectory(context);
    }

    public static File getImageDirectory(Context context) {
        return directory(context, "images");
    }

    public static File getOutputDirectory(Context context) {
        return directory(context, "output");
    }

    private static File directory(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * A name from the current time, with the extension of the format: 1 JPEG, anything else PDF.
     * Example: 20261216_093015.jpg.
     */
    public static String getFileName(int format) {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return name + (format == 1 ? ".jpg" : ".pdf");
    }

    public static boolean copyFile(Context context, File source, File destination) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            Logger.log(e.toString());
            return false;
        }
    }

    /**
     * A content uri for a file in the output folder, or null for a file the provider does not serve.
     */
    public static Uri getUri(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            Logger.log(e.toString());
            return null;
        }
    }
}
