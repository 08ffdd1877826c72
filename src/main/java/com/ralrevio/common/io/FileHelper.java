/*
 * Static file utilities for an Android app: querying free space and sizes, locating or creating
 * folders on external and app-private storage, reading and writing whole files or line by line,
 * copying, moving and deleting files and trees, and pruning files by last-modified age. Most
 * operations report their outcome through the Result enum instead of throwing, logging the
 * exception and printing its stack trace. Copying funnels into copy(InputStream, File), which
 * copyFile, copyDirectory, move and readBytes(InputStream) all reach. Line reading funnels into
 * readLines(InputStream, LineListener). The two age-pruning methods walk a tree with
 * listFilesRecursive and a listener that decides per file.
 */
package com.ralrevio.common.io;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FileHelper {

    /**
     * Outcome codes for the read, write, copy and move methods; FILE_NOT_FOUND is used when a
     * source or destination cannot be opened, IO_ERROR for failures after opening and for some
     * preconditions such as move onto an existing destination or a failed mkdir.
     */
    public enum Result {
        FILE_NOT_FOUND, IO_ERROR, SUCCESS;
        public boolean success() {
            return this == SUCCESS;
        }
    }

    private static final Logger logger = new Logger("FileHelper");

    /**
     * Computes free space as available blocks times block size, e.g. 1,000 blocks of 4,096 bytes
     * gives 4,096,000. Any exception, such as StatFs rejecting the path, is logged and turned into
     * -1, so callers must treat a negative value as unknown.
     */
    public static long getAvailableBytes(@NonNull File dir) {
        try {
            final StatFs stat = new StatFs(dir.getPath());

            final long blockSize = stat.getBlockSizeLong();
            final long availableBytes = stat.getAvailableBlocksLong() * blockSize;

            return availableBytes;

        } catch (Exception e) {
            logger.e("getAvailableBytes Exception", e);
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Deletes every regular file under dir, at any depth, whose modification time is in the future
     * or whose age exceeds maxAge; directories are never removed, even when left empty. A
     * non-directory argument is only logged.
     */
    public static void deleteFilesOlderThan(@NonNull File dir, @NonNull final TimePeriod maxAge) {
        if (!dir.isDirectory()) {
            logger.e("deleteFilesOlderThan not a dir", dir);
            return;
        }

        listFilesRecursive(dir, new ListFilesRecursiveListener() {
            @Override
            public void onDir(@NonNull File dir) {
            }

            @Override
            public void onFile(@NonNull File file) {
                // why holds the reason used in the log; null means the file is kept.
                final String why;
                final TimeInstant lastModifiedTimeInstant = TimeInstant.fromMs(file.lastModified());
                final String lastModifiedStr = lastModifiedTimeInstant.format("yyyyMMdd.HHmm");

                // A future timestamp has no meaningful age, so such files are deleted with reason
                // FUTURE instead of being compared to maxAge.
                if (lastModifiedTimeInstant.isInFuture()) {
                    why = "FUTURE";
                }
                else {
                    final TimePeriod fileAge = lastModifiedTimeInstant.getAge();
                    final int compare = fileAge.compare(maxAge);

                    // Only a strictly greater age deletes; an age equal to maxAge (compare == 0)
                    // keeps the file.
                    if (compare > 0) {
                        why = "OLD";
                    } else {
                        why = null;
                    }
                }

                if (why != null) {
                    if (file.delete()) {
                        logger.i("deleteFilesOlderThan DELETE OK ", file, "last mod", lastModifiedStr, why);
                    } else {
                        logger.e("deleteFilesOlderThan DELETE NOK", file, "last mod", lastModifiedStr, why);
                    }

                } else {
                    logger.v("deleteFilesOlderThan LEAVING   ", file, "last mod", lastModifiedStr);
                }
            }
        });
    }

    /**
     * Picks a 1024-based unit from floor(log1024(size)) and formats with at most one decimal.
     * Example: 1,536 gives log10 ratio 3.186/3.010 = 1.06, so digitGroups is 1 and 1,536/1,024
     * prints as "1.5 kB". Zero and negative sizes print "0 B".
     */
    @NonNull
    public static String getReadableSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,###.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String getReadableFileSize(@NonNull File file) {
        return getReadableSize(getFileSize(file));
    }

    /**
     * Returns 0 for null or missing paths, length() for a file, and for a directory the sum of
     * length() over every entry beneath it, subdirectory entries included. The tree is walked
     * breadth-first with a work queue rather than recursion.
     */
    public static long getFileSize(File fileOrDirectory) {
        long size = 0;
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            /* no-op */
        } else if (!fileOrDirectory.isDirectory()) {
            size = fileOrDirectory.length();
        } else {
            final List<File> dirs = new LinkedList<>();
            dirs.add(fileOrDirectory);

            while (!dirs.isEmpty()) {
                // remove(0) takes the oldest queued directory, giving breadth-first order; a
                // LinkedList keeps head removal cheap.
                final File dir = dirs.remove(0);

                assert dir != null;
                if (!dir.exists()) continue;

                final File[] listFiles = dir.listFiles();
                // Unreadable directories (listFiles returns null) and empty ones add nothing.
                if (listFiles == null || listFiles.length == 0) continue;

                for (File child : listFiles) {
                    size += child.length();

                    if (child.isDirectory())
                        dirs.add(child);
                }
            }
        }
        return size;
    }

    @Nullable
    public static File getExternalStorageFolder(@NonNull String dir) {
        return getExternalStorageFolder(dir, true);
    }

    /**
     * Returns null when the storage state cannot be read, storage is not mounted, or create is
     * true and mkdirs fails. With create false the folder is returned whether or not it exists.
     */
    @Nullable
    public static File getExternalStorageFolder(String dir, boolean create) {

        File result = null;

        String state;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            logger.e("getExternalStorageFolder getExternalStorageState Exception", e);
            e.printStackTrace();
            return result;
        }

        // Check to see if the external storage is available and writable
        if (!Environment.MEDIA_MOUNTED.equals(state))
            logger.e("getExternalStorageFolder external storage not available");

        else {

            File folder = Environment.getExternalStoragePublicDirectory(dir);

            assert folder != null;

            // Short-circuit order matters: an existing folder is accepted first, and mkdirs is
            // only attempted when the folder is missing and create is true.
            if (folder.exists() || !create || folder.mkdirs()) {
                result = folder;

            } else {
                logger.e("getExternalStorageFolder folder.mkdirs() FAILED");
            }
        }

        return result;
    }

    /**
     * Creates the folder if needed but not the file; the returned File may not exist yet.
     */
    @Nullable
    public static File getExternalStorageFile(@NonNull String dir, @NonNull String filename) {
        final File exStorFolder = getExternalStorageFolder(dir);
        return exStorFolder != null ? new File(exStorFolder, filename) : null;
    }

    /**
     * Returns a subdirectory of the app's private files dir, creating it and any parents. Null
     * when a plain file already occupies that name or creation fails.
     */
    @Nullable
    public static File getInternalStorageFolder(@NonNull Context context, @NonNull String dirName) {

        final File dir = new File(context.getFilesDir(), dirName);

        if (dir.isFile()) {
            logger.e("getPrivateFolder exists as file", dir);
            return null;

        } else if (dir.exists() || dir.mkdirs()) {
            return dir;

        } else {
            logger.e("getPrivateFolder failed to create folder", dir);
            return null;
        }
    }

    /**
     * Matches only entries directly inside the files dir whose names end with "stacktrace"; no
     * recursion. Never returns null: an unusable dir or a failed listing yields an empty array.
     */
    @NonNull
    public static File[] getStackTraceFiles(@NonNull Context context) {

        final File dir = context.getFilesDir();

        if (dir == null || !dir.isDirectory()) {
            logger.e("getStackTraceFiles not a dir", dir);
            return new File[0];
        }

        final File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return (filename != null && filename.endsWith("stacktrace"));
            }
        });

        if (files == null) {
            logger.e("getStackTraceFiles listFiles returned null");
            return new File[0];
        }

        return files;
    }

    /**
     * Do not use this method to read very large files.
     */
    @Nullable
    public static byte[] readBytes(@NonNull File file) {

        // The buffer is sized from file.length() before opening a read. A missing file leaves
        // content null, and an I/O error resets it to null, so either failure returns null.
        byte[] content = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(file);
            content = new byte[(int) file.length()];
            final int read = fis.read(content);
            // read returns -1 only at end of stream before any byte; an empty file gives a
            // zero-length buffer, for which read returns 0, so the result is an empty array rather
            // than null.
            if (read == -1) throw new IOException("EOF reached while trying to read the whole file");

        } catch (FileNotFoundException e) {
            logger.e("readBytes", file, e.getMessage());
            e.printStackTrace();

        } catch (IOException e) {
            content = null;
            logger.e("readBytes", file, e.getMessage());
            e.printStackTrace();

        } finally {
            // A close failure is ignored; bytes already read are still returned.
            try { 
                if (fis != null) fis.close(); 
            } catch (IOException e) { 
                // swallow it 
            }
        }

        return content;
    }

    /**
     * Do not use this method to read very large streams.
     * 
     * @return the bytes read or null if the stream could not be read.
     */
    @Nullable
    public static byte[] readBytes(@NonNull InputStream in) {
        // Spools the stream to a temp file with copy(InputStream, File), which also closes in,
        // then reads the file back whole. Returns null if the temp file cannot be created, the
        // copy fails or the read-back fails; the temp file is deleted after a copy attempt either
        // way.
        byte[] content = null;
        
        try {
            final File file = File.createTempFile("FileHelper", ".tmp");
            
            if (copy(in, file).success())
                content = readBytes(file);

            if (!file.delete()) {
                logger.w("readBytes failed to delete temp file", file);
            }
                
        } catch (IOException e) {
            logger.e("readBytes", e.getMessage());
            e.printStackTrace();
        }
        
        return content;
    }

    /**
     * Line source for writeLines: called with 0, 1, 2, ... until it returns null.
     */
    public interface LineWriter {
        String getLine(int lineNum);
    }

    /**
     * Receives each line, without its terminator, with its zero-based index.
     */
    public interface LineListener {
        void onLineRead(int lineNum, String line);
    }

    /**
     * A missing file returns FILE_NOT_FOUND without calling the listener; otherwise the delegate
     * closes the stream through its reader.
     */
    @NonNull
    public static Result readLines(@NonNull final File file, @NonNull LineListener listener) {
        try {
            final InputStream is = new FileInputStream(file);
            return readLines(is, listener);

        } catch (FileNotFoundException e) {
            logger.e("readLines FileNotFoundException", e);
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;
        }
    }

    /**
     * Decodes with the platform default charset and calls the listener synchronously, in order.
     * Closing the reader in finally also closes is, so the caller's stream is always consumed and
     * closed once the reader exists; an unchecked exception from the listener still propagates
     * after that close.
     */
    @NonNull
    public static Result readLines(@NonNull final InputStream is, @NonNull LineListener listener) {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(is));

            int linenum = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                listener.onLineRead(linenum++, line);
            }

            return Result.SUCCESS;

        } catch (FileNotFoundException e) {
            logger.e("readLines FileNotFoundException", e);
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;

        } catch (IOException e) {
            logger.e("readLines IOException", e);
            e.printStackTrace();
            return Result.IO_ERROR;

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.w("readLines IOException (close)", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Do not use this method to read very large files or you will get an out of
     * memory exception.
     */
    @NonNull
    public static Result readLines(@NonNull File file, @NonNull final List<String> lines) {
        // Appends to the caller's list without clearing it, so existing entries stay ahead of the
        // new lines.
        return readLines(file, new LineListener() {
            @Override
            public void onLineRead(int lineNum, String line) {
                lines.add(line);
            }
        });
    }

    /**
     * Truncates the file and writes each supplied line plus "\n" in the platform default charset,
     * stopping at the first null. Example: a writer returning "a", "b", null produces "a\nb\n".
     */
    public static Result writeLines(@NonNull final File file, @NonNull LineWriter writer) {
        logger.i("writeLines", file);

        OutputStream os = null;

        try {
            os = new BufferedOutputStream(new FileOutputStream(file));

            int linenum = 0;
            String line;
            // Post-increment means the first call receives 0.
            while ((line = writer.getLine(linenum++)) != null) {
                line = line + "\n";
                os.write(line.getBytes());
            }

            return Result.SUCCESS;

        } catch (FileNotFoundException e) {
            logger.e("writeLines", e.getMessage());
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;

        } catch (IOException e) {
            logger.e("writeLines", e.getMessage());
            e.printStackTrace();
            return Result.IO_ERROR;

        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    logger.w("writeLines (close)", e.getMessage());
                    e.printStackTrace();
                    // A return inside finally replaces the SUCCESS already returned by the try;
                    // since close flushes the buffer, a failed final write surfaces here as
                    // IO_ERROR.
                    return Result.IO_ERROR;
                }
            }
        }
    }

    /**
     * Same output format as the LineWriter form: every line, including the last, ends with "\n";
     * an empty list leaves an empty file.
     */
    @NonNull
    public static Result writeLines(@NonNull final File file, @NonNull final List<String> lines) {
        logger.i("writeLines", file, "array with length", lines.size());

        OutputStream os = null;

        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            for (String line : lines) {
                line = line + "\n";
                os.write(line.getBytes());
            }
            return Result.SUCCESS;

        } catch (FileNotFoundException e) {
            logger.e("writeLines", e.getMessage());
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;

        } catch (IOException e) {
            logger.e("writeLines", e.getMessage());
            e.printStackTrace();
            return Result.IO_ERROR;

        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    logger.w("writeLines (close)", e.getMessage());
                    e.printStackTrace();
                    return Result.IO_ERROR;
                }
            }
        }
    }

    /**
     * FILE_NOT_FOUND here means the external folder could not be obtained, not that a file was
     * absent.
     */
    @NonNull
    public static Result writeLinesToExternalStorageFile(@NonNull String folder,
                                                         @NonNull String filename, @NonNull final List<String> lines) {
        logger.i("writeLinesToExternalStorageFile", folder, filename, "array with length", lines.size());

        final File file = getExternalStorageFile(folder, filename);

        return file != null ? writeLines(file, lines) : Result.FILE_NOT_FOUND;
    }

    /**
     * Wraps the single string as a one-element list, so it is written with a trailing newline.
     */
    public static Result writeLinesToExternalStorageFile(@NonNull String folder,
                                                         @NonNull String filename, @NonNull String line) {
        logger.i("writeLinesToExternalStorageFile", folder, filename, "string with length", line.length());

        final List<String> lines = new ArrayList<>();
        lines.add(line);

        return writeLinesToExternalStorageFile(folder, filename, lines);
    }

    /**
     * str is written as is plus one trailing "\n"; embedded newlines are kept.
     */
    public static Result writeString(@NonNull File file, @NonNull String str) {
        List<String> lines = new ArrayList<>();
        lines.add(str);
        return writeLines(file, lines);
    }

    /**
     * Depth-first delete returning the number of entries actually removed, subfolders and the
     * folder itself included; a folder with two files and an empty subfolder returns 4. Failures
     * are logged and the walk continues, so a parent with an undeletable child also fails its own
     * delete. A plain file argument lists as null and is deleted alone, counting 1.
     */
    public static int deleteFolder(@NonNull File folder) {
        int filesDeleted = 0;
        final File[] files = folder.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    filesDeleted += deleteFolder(file);
                } else if (file.delete()) {
                    filesDeleted += 1;
                } else {
                    logger.e("deleteFolder delete failed", file);
                }
            }
        }

        if (folder.delete()) {
            filesDeleted += 1;
        } else {
            logger.e("deleteFolder delete failed", folder);
        }

        return filesDeleted;
    }

    @NonNull
    public static Result copy(@NonNull File src, @NonNull File dst) {
        logger.i("copy", src, dst);

        // Dispatches on the source type; copyDirectory calls back here for each child, which gives
        // the recursion.
        return src.isDirectory() ? copyDirectory(src, dst) : copyFile(src, dst);
    }

    /**
     * Creates dst with mkdir, so only one level is made and its parent must exist; an existing dst
     * is reused and same-named files in it are overwritten. Children are copied in listing order,
     * stopping at the first failure and leaving already copied ones in place.
     */
    @NonNull
    public static Result copyDirectory(@NonNull File src, @NonNull File dst) {
        logger.i("copyDirectory", src, dst);

        Result result = null;

        if (!src.isDirectory()) {
            logger.e("copyDirectory failed src is not directory", src);
            result = Result.FILE_NOT_FOUND;

        } else if (!dst.exists() && !dst.mkdir()) {
            logger.e("copyDirectory failed to create dst direction", dst);
            result = Result.IO_ERROR;

        } else {
            final String list[] = src.list();
            assert list != null;

            // An empty directory counts as copied
            result = Result.SUCCESS;

            for (String child : list) {
                final File srcChild = new File(src, child);
                final File dstChild = new File(dst, child);

                result = copy(srcChild, dstChild);

                if (result != Result.SUCCESS) {
                    logger.e("copyDirectory failed to copy src", src);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Ownership of the opened stream passes to copy(InputStream, File), which closes it.
     */
    @NonNull
    public static Result copyFile(@NonNull final File src, @NonNull File dst) {
        logger.i("copyFile", src, dst);

        Result result = null;

        try {
            final InputStream in = new FileInputStream(src);
            result = copy(in, dst);

        } catch (FileNotFoundException e) {
            logger.e("copyFile FileNotFoundException", e);
            e.printStackTrace();
            result = Result.FILE_NOT_FOUND;
        }

        return result;
    }

    /**
     * Truncates dst and copies in 1,024-byte chunks until read reports end of stream. The input
     * stream is closed in every path, so callers give up the stream by calling this.
     */
    @NonNull
    public static Result copy(@NonNull final InputStream in, @NonNull final File dst) {
        logger.i("copy inputStream", dst);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return Result.SUCCESS;
        } catch (FileNotFoundException e) {
            logger.e("copyFile FileNotFoundException", e);
            e.printStackTrace();
            return Result.FILE_NOT_FOUND;
        } catch (IOException e) {
            logger.e("copyFile IOException", e);
            e.printStackTrace();
            return Result.IO_ERROR;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                logger.e("copyFile IOException (close in)", e);
                e.printStackTrace();
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.i("copyFile IOException (close out)", e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Null is ignored; a close failure is logged at warning level, not rethrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException exception) {
                logger.w(exception.getMessage(), exception);
            }
        }
    }

    public interface ListFilesRecursiveListener {
        void onFile(@NonNull File file);

        void onDir(@NonNull File dir);
    }

    /**
     * Depth-first pre-order walk; the root itself is not reported. onDir runs before descending,
     * and the second isDirectory check lets the listener delete or replace a directory to skip its
     * subtree. Entries that are neither directory nor file, such as ones removed meanwhile, are
     * skipped.
     */
    public static void listFilesRecursive(@NonNull File dir, @NonNull ListFilesRecursiveListener listener) {
        if (!dir.isDirectory()) {
            logger.e("listFilesRecursive not a directory", dir);

        } else {
            final File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                for (File f : listFiles) {
                    if (f.isDirectory()) {
                        listener.onDir(f);
                        if (f.isDirectory()) {
                            listFilesRecursive(f, listener);
                        }
                    } else if (f.isFile()) {
                        listener.onFile(f);
                    }
                }
            }
        }
    }

    /**
     * Tries rename first and falls back to copy then delete, e.g. when rename fails across
     * filesystems. An existing dst is refused with IO_ERROR. If the copy succeeds but src cannot
     * be deleted, SUCCESS is still returned and both files exist.
     */
    @NonNull
    public static Result move(@NonNull File src, @NonNull File dst) {
        if (!src.isFile()) {
            logger.e("move src not a file", src);
            return Result.FILE_NOT_FOUND;
        }

        if (dst.exists()) {
            logger.e("move dest exists", dst);
            return Result.IO_ERROR;
        }

        if (src.renameTo(dst))
            return Result.SUCCESS;

        Result result = copy(src, dst);

        if (result.success()) {
            if (!src.delete()) {
                logger.e("move failed to delete src", src);
            }
        }
        return result;
    }

    /**
     * Same rule as deleteFilesOlderThan (future or strictly older than maxAge), but a null fs is
     * also accepted and only logged.
     */
    public static void deleteOldFiles(File fs, final TimePeriod maxAge) {
        if (fs == null || !fs.isDirectory()) {
            logger.e("deleteOldFiles FS error", fs);

        } else {
            listFilesRecursive(fs, new ListFilesRecursiveListener() {
                @Override
                public void onDir(@NonNull File dir) {
                }

                @Override
                public void onFile(@NonNull File file) {
                    final String why;
                    final TimeInstant lastModifiedTimeInstant = TimeInstant.fromMs(file.lastModified());
                    final String lastModifiedStr = lastModifiedTimeInstant.format("yyyyMMdd.HHmm");
                    if (lastModifiedTimeInstant.isInFuture()) {
                        why = "FUTURE";
                    } else {
                        final TimePeriod fileAge = lastModifiedTimeInstant.getAge();
                        final int compare = fileAge.compare(maxAge);
                        if (compare > 0) {
                            why = "OLD";
                        } else {
                            why = null;
                        }
                    }

                    // Kept files are logged at verbose level; deletions at info, failures at
                    // error.
                    if (why == null) {
                        logger.v("deleteOldFiles LEAVING   ", file, "last mod",
                                lastModifiedStr);
                    } else if (!file.delete()) {
                        logger.e("deleteOldFiles DELETE NOK", file, "last mod",
                                lastModifiedStr, why);
                    } else {
                        logger.i("deleteOldFiles DELETE OK ", file, "last mod",
                                lastModifiedStr, why);
                    }
                }
            });
        }
    }

}
