/*
 * Groups app-wide static helpers: access to a shared SQLite helper, 1-based bit flags packed in an
 * int, time and dp-to-pixel conversions, runtime permission checks and copying a picked content
 * URI into the app's internal files directory. copyFileToStorage drives the file path: it reads
 * name, MIME type and size through getFileNameFromUri, checks free space with
 * getAvailableInternalMemorySize, then streams the bytes and fills the CFile record. The static
 * database fields are shared state that callers must assign before the database getters are used.
 */
package ru.nortetia.sagittarius;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import ru.nortetia.sagittarius.classes.CFile;
import ru.nortetia.sagittarius.classes.LTopic;

public class Environment {
    // ---------------------------------------
    // Общие переменные
    // ---------------------------------------

    public static Database db = null;
    /**
     * Helper behind both database getters below; it must be assigned before either getter runs, or
     * the call throws NullPointerException.
     */
    public static ZenDB zenDB = null;
    public static LTopic topicList = null;

    // Коды RESULT
    public final static int RESULT_RECOGNIZE_SPEECH_NOTE = 100;
    public final static int RESULT_RECOGNIZE_SPEECH_NEW = 200;
    public final static int RESULT_NOTE_ADD_PHOTO = 300;
    public final static int RESULT_NOTE_ADD_VIDEO = 400;
    public final static int RESULT_NOTE_ADD_AUDIO = 500;
    public final static int RESULT_NOTE_ADD_FILE = 600;

    // Коды запросов
    public static final int TI_REQUEST_NUMBER = 1;
    public static final int TI_REQUEST_3_NUMBER = 2;
    public static final int TI_REQUEST_INTERVAL = 3;


    /**
     * Both sides of the comparison are the same literal, so the call goes to zenDB.
     */
    public static SQLiteDatabase getReadableDatabase() {
        if ("ZenMaster".equals("ZenMaster"))
            return zenDB.getReadableDatabase();
        else
            return db.getReadableDatabase();
    }

    /**
     * Same selection as getReadableDatabase, so reads and writes go through one helper.
     */
    public static SQLiteDatabase getWritableDatabase() {
        if ("ZenMaster".equals("ZenMaster"))
            return zenDB.getWritableDatabase();
        else
            return db.getWritableDatabase();
    }

    public static void beep() {
    }

    // ---------------------------------------
    // Разное
    // ---------------------------------------


    public static boolean getBitParam(int mask, int b) {
        return (toBitMask(b) & mask) != 0;
    }
    public static int setBitParam(int mask, int b) {
        return toBitMask(b) | mask;
    }
    /**
     * Inverting the one-bit mask keeps every other bit: clearing bit 2 from 7 gives 7 & ~2 = 5.
     */
    public static int clearBitParam(int mask, int b) {
        return (~toBitMask(b)) & mask;
    }
    public static int toBitMask(int bitNumber) {
        // Math.pow(2, n-1) works in double and is truncated to int, so bit 1 gives 1 and bit 5
        // gives 16.
        double res = Math.pow(2.0, bitNumber-1);
        return (int)res;
    }
    public static int getHourFromTime(int time) {

        // Treats time as seconds since midnight; 3725 seconds gives 3725 / 3600 = 1 hour.
        return time / (60*60);
    }
    public static int getMinFromTime(int time) {

        // Removes whole hours, then divides what is left by 60: 3725 − 3600 = 125 seconds, which
        // gives 2 minutes.
        return (time - getHourFromTime(time)*60*60)/60;
    }
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density, so on a 480 dpi screen 16 dp becomes 16 × 3 = 48 px;
        // any fraction is truncated.
        int px = (int) (dp * (metrics.densityDpi / 160f));
        return px;
    }

    // ---------------------------------------
    // Работа с файлами
    // ---------------------------------------

    /**
     * Получение информации о выбранном файле - наименования, типа и размера
     * @param context - контекст приложения
     * @param uri - uri отбранного файла
     * @return - информация о файле
     */
    public static String[] getFileNameFromUri(Context context, Uri uri) {
        // Result slots are [0] display name, [1] MIME type and [2] size in bytes as a decimal
        // string.
        String[] res = new String[3];

        String fileName = "";
        String filleMIME = "";
        long fileSize = 0;

        String[] projection = { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.ImageColumns.SIZE };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        // Without a cursor, the name falls back to the last URI path segment and the MIME type and
        // size stay empty and 0.
        if (cursor == null) {
            fileName = uri.getLastPathSegment();
        }
        else {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
            fileName = cursor.getString(columnIndex);

            columnIndex = cursor.getColumnIndexOrThrow(projection[1]);
            filleMIME = cursor.getString(columnIndex);

            columnIndex = cursor.getColumnIndexOrThrow(projection[2]);
            fileSize = cursor.getLong(columnIndex);

            cursor.close();
        }

        // If the provider returned no usable name, the fallback name replaces it and the MIME type
        // and size are reset, so callers receive "" and "0".
        if (fileName == null || fileName.isEmpty()) {
            fileName = uri.getLastPathSegment();
            filleMIME = "";
            fileSize = 0;
        }

        res[0] = fileName;
        res[1] = filleMIME;
        res[2] = Long.toString(fileSize);  // хорошо б, чтоб сразу в int, но пока нет необходимости
        return res;
    }

    /**
     * Проверка разрешений для приложения на доступ к фалам устройства
     * @param activity - родительская activity
     * @return - результат
     */
    public static boolean checkStoragePermission(Activity activity) {
        // Before API 23, permissions are granted at install time, so the method returns true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Проверяем, есть ли разрешение на чтение внешнего хранилища
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous; false means the caller must wait for the activity's
                // permission result, which arrives with request code 1.
                activity.requestPermissions(
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
                return false;
            } else {
                // Разрешение READ_EXTERNAL_STORAGE уже было предоставлено!
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Проверка разрешений для приложения на использование микрофона
     * @param activity - родительская activity
     * @return - результат
     */
    public static boolean checkRecordAudioPermission(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Проверяем, есть ли разрешение на запись звука
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Uses the same request code 1 as the storage request, so the activity's result
                // handler cannot tell the two requests apart by code.
                activity.requestPermissions(
                        new String[]{android.Manifest.permission.RECORD_AUDIO},
                        1);
                return false;
            } else {
                // Разрешение RECORD_AUDIO уже было предоставлено!
                return true;
            }
        } else {
            return true;
        }
    }


    /**
     * Определение размера свободной памяти во внутренней памяти устройства
     */
    public static long getAvailableInternalMemorySize(Context context) {
        File path = context.getFilesDir();
        StatFs stat = new StatFs(path.getPath());
        long blockSize ;
        long availableBlocks ;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        // Free bytes are the block size times the blocks available to the app. The long-returning
        // StatFs methods exist from API 18, and the int ones are used before that.
        return blockSize * availableBlocks;
    }


    public static boolean copyFileToStorage(Context context, Uri file, CFile fileDB) {
        // The size comes back as a string, so it is parsed to long here; a fallback name yields
        // "0", which makes the space check below pass trivially.
        String[] fileNameArr = getFileNameFromUri(context, file);

        String fileName = fileNameArr[0];
        String filleMIME = fileNameArr[1];
        long fileSize = java.lang.Long.parseLong(fileNameArr[2]);

        // Создаем файл для записи во внутренней памяти
        File internalStorageDir = context.getFilesDir();
        // getName keeps only the last path component, so a provider-supplied name containing
        // slashes cannot place the copy outside the files directory.
        String storageName = new File(fileName).getName();
        File fTo = new File(internalStorageDir, storageName);

        // An empty name, "." or "..", or a name already taken, is replaced by "file" plus the
        // current millisecond time, so an existing file is not overwritten.
        if (storageName.isEmpty() || storageName.equals(".") || storageName.equals("..") || fTo.exists()) {
            long time = new Date().getTime();
            fTo = new File(internalStorageDir, "file" + new Long(time).toString());
        }

        // Проверяем -  достаточно ли памяти во внутреннем хранилище
        if (25*fileSize > getAvailableInternalMemorySize(context)) {
            Toast.makeText(context, "Недостаточно памяти для добавления этого файла", Toast.LENGTH_LONG ).show();
            return false;
        }

        try {
            InputStream in = context.getContentResolver().openInputStream(file);
            OutputStream out = new FileOutputStream(fTo);

            // The record is filled before the bytes are copied, so on a failed copy it already
            // holds the target path even though false is returned.
            fileDB.title = fileName;
            fileDB.path = fTo.toString();
            fileDB.type = filleMIME;
            fileDB.size = fileSize;

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop; data is moved in 1 KB chunks.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();
            return true;
        } catch (FileNotFoundException x) {
            // The output file is not created when openInputStream or FileOutputStream fails here,
            // so there is nothing to delete.
            Toast.makeText(context, "Не удалось добавить выбранный файл", Toast.LENGTH_LONG ).show();
            return false;
        } catch (IOException x) {
            // The partly copied file is removed; the caller stores no record when false is returned.
            fTo.delete();
            Toast.makeText(context, "Не удалось добавить выбранный файл", Toast.LENGTH_LONG ).show();
            return false;
        }
    }


}
