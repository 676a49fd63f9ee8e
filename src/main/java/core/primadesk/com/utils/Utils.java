package core.primadesk.com.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Patterns;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.models.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    /**
     * The form of every date the stor API sends and the favorites records keep, in UTC.
     */
    private static final String FULL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String LOG_FILE = "/Valtaren/sync.log";

    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0;
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) PrimadeskCoreApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the local files and folders (with their content).
     *
     * @return whether all of them were deleted
     */
    public static boolean deleteLocalFile(ArrayList<Document> documents) {
        boolean deleted = true;
        for (Document document : documents) {
            deleted &= deleteRecursive(new File(document.getFullPath()));
        }
        return deleted;
    }

    private static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }

    /**
     * Copies local files and folders into the local folder path; a name that is taken gets a number.
     *
     * @return whether all of them were copied
     */
    public static boolean CopySDFilesToSD(String path, ArrayList<Document> documents) {
        File target = new File(path);
        try {
            for (Document document : documents) {
                File source = new File(document.getFullPath());
                copyRecursive(source, new File(target, getFileNameIfFileExits(target, source.getName(), 1)));
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void copyRecursive(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            for (File child : source.listFiles()) {
                copyRecursive(child, new File(target, child.getName()));
            }
        } else {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(target);
            try {
                copyLarge(in, out);
            } finally {
                in.close();
                out.close();
            }
        }
    }

    /**
     * @param parent the parent folder's path, or null for the root of the external storage
     */
    public static boolean createFolderOnSDcard(String parent, String name) {
        File parentFolder = parent != null ? new File(parent) : Environment.getExternalStorageDirectory();
        return new File(parentFolder, name).mkdirs();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * @return name when no file of that name is in folder, else the first free "name(n).ext"
     * from n on
     */
    public static String getFileNameIfFileExits(File folder, String name, int n) {
        if (!new File(folder, name).exists()) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = base + "(" + n + ")" + extension;
        if (!new File(folder, candidate).exists()) {
            return candidate;
        }
        return getFileNameIfFileExits(folder, name, n + 1);
    }

    /**
     * Appends a line to the log file on the external storage.
     */
    public static synchronized void writeToLogFile(String tag, String text) {
        File log = new File(Environment.getExternalStorageDirectory() + LOG_FILE);
        log.getParentFile().mkdirs();
        try {
            FileWriter writer = new FileWriter(log, true);
            writer.write(getStringFullDate(new Date()) + " " + tag + ": " + text + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the date of a string in the stor API's form; a missing or malformed one gives the
     * epoch
     */
    public static Date getFullDate(String date) {
        try {
            return dateFormat().parse(date);
        } catch (ParseException | NullPointerException e) {
            return new Date(0);
        }
    }

    public static String getStringFullDate(Date date) {
        return dateFormat().format(date);
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(FULL_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
