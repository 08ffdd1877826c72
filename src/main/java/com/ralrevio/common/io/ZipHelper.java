/*
 * Compresses and expands files on local storage. expandGZIPFile and getGZIPFileSize work on single
 * gzip files. unzipFile expands a zip archive into a directory that is emptied first. zipFiles
 * writes a flat archive of the given files, and zipFolder walks a folder tree through the
 * recursive addFolderToZip. The zipFiles overloads that take a Listener run the blocking zipFiles
 * on AsyncTask's thread pool and report the result back on the main thread. Errors are logged, not
 * thrown; callers get false, null or -1 instead.
 */
package com.ralrevio.common.io;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    private static final Logger log = new Logger("ZipHelper");

    /**
     * Callback for the asynchronous zipFiles overloads. It receives the output zip file on
     * success, or null when zipping failed.
     */
    public static interface Listener {
        public void onZipComplete(@Nullable File outputZipFile);
    }

    /**
     * Decompresses one gzip file into outFile in 8192-byte chunks, creating outFile's parent
     * directories first. Returns true only when the whole stream was copied. On failure any
     * partial output file is deleted.
     */
    public static boolean expandGZIPFile(File inFile, File outFile) {
        boolean fileUnzipped = false;
        File outDirectory = outFile.getParentFile();

        // mkdirs returns false when the directory already exists, so the isDirectory check is what
        // lets an existing parent directory through.
        if (outDirectory.mkdirs() || outDirectory.isDirectory()) {
            GZIPInputStream zi = null;
            FileOutputStream fo = null;
            try {
                zi = new GZIPInputStream(new FileInputStream(inFile));
                fo = new FileOutputStream(outFile);

                byte[] buf = new byte[8192];
                int len;

                while ((len = zi.read(buf)) != -1) {
                    fo.write(buf, 0, len);
                }

                fileUnzipped = true;

            } catch (Exception e) {
                log.e("Failed to unzip map file", e.getStackTrace());
            } finally {
                FileHelper.closeQuietly(zi);
                FileHelper.closeQuietly(fo);
            }

            // A failed expansion can leave a truncated outFile behind; it is removed so that
            // callers never see partial data.
            if (!fileUnzipped && outFile.exists()) {
                if (!outFile.delete()) {
                    log.e(" - Failed to delete outFile");
                }
            }

        } else {
            log.e("Failed to create outfile directory", outFile);
        }

        return fileUnzipped;
    }

    /**
     * Reads the uncompressed size stored in the last 4 bytes of a gzip file.
     *
     * @param file The compressed file to retrieve uncompressed size from, at best only using the
     *            last 4 bytes
     * @return The uncompressed size including the possibility to have overflowed, or zero if there was
     *         a problem reading the file
     */
    public static long getGZIPFileSize(File file) {
        // Get the last bytes of the file
        RandomAccessFile raf = null;
        // The size is built in an int and widened to long on return, so a fourth byte of 0x80 or
        // more gives a negative result.
        int n = 0;

        try {
            raf = new RandomAccessFile(file, "r");
            raf.seek(raf.length() - 4); // seek to 4 bytes from the end

            // read the last 4 bytes (uncompressed size)
            n = raf.read();
            // The gzip trailer stores the size little-endian, lowest byte first: the bytes 0x10,
            // 0x27, 0x00, 0x00 give 16 + (39 << 8) = 10000.
            n += (raf.read() << 8);
            n += (raf.read() << 16);
            n |= (raf.read() << 24);

            raf.close();
        } catch (Exception e) {
            log.e("Failed to read the uncompressed size", e);
        } finally {
            if (raf != null) {
                try {
                    raf.close(); // always close the file
                } catch (Exception e) {
                    log.e("Failed to close file when reading uncompressed size", e);
                }
            }
        }

        return n;
    }

    /**
     * Expands the archive next to itself: a trailing ".zip" is removed and "_unzip" is added, so
     * "/sdcard/maps.zip" expands into "/sdcard/maps_unzip", and "/sdcard/maps" into
     * "/sdcard/maps_unzip" as well. Returns null if the archive is missing or a plain file already
     * has that name.
     */
    public static File unzipFile(final File zipFilePath) {
        if (!zipFilePath.exists()) {
            log.e("unzipFile input file doesn't exist", zipFilePath);
            return null;

        } else {
            final String outputDirectoryPath = zipFilePath.getAbsolutePath().replaceAll("\\.zip$", "")
                    + "_unzip";

            final File outputDirectory = new File(outputDirectoryPath);

            if (outputDirectory.isFile()) {
                log.e("unzipFile output directory already exists as a file");
                return null;

            } else {
                return unzipFile(zipFilePath, outputDirectory);
            }
        }

    }

    /**
     * Deletes whatever is already in outputDirectory, recreates it and extracts every entry into
     * it. Returns the directory, or null if the archive is missing or reading fails. A failed
     * mkdirs is only logged; extraction then fails later when files are written.
     */
    public static File unzipFile(final File zipFilePath, File outputDirectory) {
        // clean up the output directory and make sure it exists
        FileHelper.deleteFolder(outputDirectory);

        if (!outputDirectory.mkdirs()) {
            log.e("unzipFile mkdirs FAILED", outputDirectory);
        }

        if (!zipFilePath.exists()) {
            log.e("unzipFile input file doesn't exist", zipFilePath);
            if (!outputDirectory.delete()) {
                log.e("unzipFile delete FAILED", outputDirectory);
            }
            return null;
        }

        // Entry names are appended to this prefix to form each target path.
        final String outputDirectoryWithSlash = outputDirectory.getAbsolutePath() + "/";

        final int BUFFER = 1024;
        ZipInputStream zipInStream = null;

        try {
            // create a zip input stream from the incoming file object
            zipInStream = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(zipFilePath)));
            ZipEntry entry;

            // loop through all the zip file entries and copy them to the new file
            while ((entry = zipInStream.getNextEntry()) != null) {

                final String entryName = entry.getName();

                // skip entries that would end up outside the output directory
                final File target = new File(outputDirectoryWithSlash + entryName);
                // Canonical paths resolve ".." and links, so an entry such as "../../x" that lands
                // outside the output directory is logged and skipped, not written.
                if (!target.getCanonicalPath().startsWith(
                        outputDirectory.getCanonicalPath() + File.separator)) {
                    log.e("unzipFile entry outside output directory", entryName);
                    continue;
                }

                if (entry.isDirectory()) {
                    // In the case that the entry was a directory, create the directory
                    // with the specified parent path.
                    final File dir = new File(outputDirectoryWithSlash + entryName);
                    if (!dir.mkdirs()) {
                        log.e("unzipFile mkdirs", dir);
                    }

                } else {
                    // This is a file, write the data to it in 1K buffer blocks.
                    if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                        log.e("unzipFile mkdirs", target.getParentFile());
                    }
                    FileOutputStream newFileOutStream = new FileOutputStream(
                            outputDirectoryWithSlash + entryName);

                    int bytesRead;
                    byte buffer[] = new byte[BUFFER];

                    try {
                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the whole archive, so this loop copies exactly one file.
                        while ((bytesRead = zipInStream.read(buffer)) != -1) {
                            newFileOutStream.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        try {
                            newFileOutStream.close();
                        } catch (IOException e) {
                            log.e("unzipFile IOException (close newFileOutStream)", e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    // close the current zip entry and advance to the next entry
                    zipInStream.closeEntry();
                }
            }

        } catch (IOException e) {
            // An I/O error stops extraction. The method tries to remove the output directory and
            // returns null, so callers never get a half-extracted result.
            e.printStackTrace();

            if (!outputDirectory.delete()) {
                log.e("unzipFile delete FAILED", outputDirectory);
            }
            outputDirectory = null;

        } finally {
            if (zipInStream != null) {
                try {
                    zipInStream.close();
                } catch (IOException e) {
                    log.e("unzipFile IOException (close zipInStream)", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return outputDirectory;
    }

    /**
     * Converts the collection to an array and delegates to the array overload.
     */
    public static boolean zipFiles(@NonNull final Collection<File> files, @NonNull final File outZipFile) {
        return zipFiles(files.toArray(new File[files.size()]), outZipFile);
    }

    /**
     * Writes every file as one entry at the root of outZipFile and returns false if any read,
     * write or close fails. Only the file name is kept, so two inputs with the same name in
     * different folders give a duplicate entry, which ZipOutputStream rejects with an IOException
     * and so fails the call.
     */
    public static boolean zipFiles(@NonNull final File[] files, @NonNull final File outZipFile) {
        byte[] buf = new byte[1024];

        ZipOutputStream zos = null;
        FileInputStream fis = null;

        boolean success = true;

        try {
            final FileOutputStream fileOut = new FileOutputStream(outZipFile);
            zos = new ZipOutputStream(fileOut);

            log.i("zipFiles zipping", files.length, "files");
            for (File file : files) {
                log.i("zipFiles zipping", file);
                fis = new FileInputStream(file);

                zos.putNextEntry(new ZipEntry(file.getName()));

                int length;

                while ((length = fis.read(buf)) > 0) {
                    zos.write(buf, 0, length);
                }

                zos.closeEntry();

                fis.close();
                // Clearing the reference keeps the finally block from closing this stream a second
                // time.
                fis = null;

                log.i("zipFiles zip done", file);
            }
        } catch (IOException ioe) {
            log.e("zipFiles IOException", ioe.getMessage());
            ioe.printStackTrace();
            success = false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    log.e("zipFiles IOException closing fis", e1.getMessage());
                    e1.printStackTrace();
                }
            }

            // Closing writes the zip's last data, so a failure there also fails the call.
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e1) {
                    log.e("zipFiles IOException closing zos", e1.getMessage());
                    e1.printStackTrace();
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * Recursively adds every file under folder to zipOut and returns how many files were added.
     * Subfolders get no entries of their own; they appear only as prefixes of file entry names.
     * When a filter is given it is also applied to subfolders, so it must accept directories for
     * the walk to go deeper.
     */
    private static int addFolderToZip(ZipOutputStream zipOut, File folder, FileFilter fileFilter,
            int rootPathLength) throws IOException {
        log.v("zipSubFolder zipping folder", folder);

        int zippedFiles = 0;
        // listFiles returns null when the folder cannot be listed, and that folder then adds zero
        // files.
        final File[] files = fileFilter != null ? folder.listFiles(fileFilter) : folder.listFiles();
        if (files == null) {
            log.v("zipSubFolder listFiles() returned null", folder);
        } else {
            for (File file : files) {
                if (file.isDirectory()) {
                    zippedFiles += addFolderToZip(zipOut, file, fileFilter, rootPathLength);

                } else {
                    log.v("zipSubFolder zipping file", file);
                    byte[] data = new byte[2048];
                    String filePath = file.getPath();
                    // The entry name is the path with its first rootPathLength characters removed.
                    // With a root of "/data/logs", whose parent "/data" has length 5, the file
                    // "/data/logs/a.txt" becomes the entry "/logs/a.txt".
                    String zipEntryName = filePath.substring(rootPathLength);
                    BufferedInputStream origin = null;
                    FileInputStream fileInStream = null;
                    try {
                        fileInStream = new FileInputStream(filePath);
                    } catch (Exception e) {
                        log.e("zipSubFolder Exception", e);
                    }
                    // A file that cannot be opened is skipped and not counted, so the walk
                    // continues with the rest.
                    if (fileInStream != null) {
                        origin = new BufferedInputStream(fileInStream, 2048);
                        try {
                            ZipEntry entry = new ZipEntry(zipEntryName);
                            zipOut.putNextEntry(entry);
                            int count;
                            while ((count = origin.read(data, 0, 2048)) != -1) {
                                zipOut.write(data, 0, count);
                            }
                        } finally {
                            origin.close();
                        }
                        zippedFiles++;
                    }
                }
            }
            log.v("zipSubFolder folder complete", folder);
        }
        return zippedFiles;
    }

    public static int zipFolder(File srcFolder, File destZipFile) {
        return zipFolder(srcFolder, destZipFile, null);
    }

    /**
     * Zips either a single file or a whole folder tree into destZipFile and returns the number of
     * files written, or -1 if any exception occurs. For a folder, entry names start with the
     * folder's own name, because the parent path length is what gets cut off.
     */
    public static int zipFolder(File srcFolder, File destZipFile, FileFilter fileFilter) {
        int zippedFiles = 0;
        ZipOutputStream zipOutStream = null;
        FileInputStream intputStream = null;
        try {
            FileOutputStream fileOutStream = new FileOutputStream(destZipFile.getPath());
            zipOutStream = new ZipOutputStream(new BufferedOutputStream(fileOutStream));
            if (!srcFolder.isDirectory()) {
                // Compress single file
                byte data[] = new byte[2048];
                String filePath = srcFolder.getPath();
                intputStream = new FileInputStream(filePath);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(intputStream, 2048);
                // A single file is stored under its last path segment only.
                ZipEntry zipEntry = new ZipEntry(getEntryName(filePath));
                zipOutStream.putNextEntry(zipEntry);
                int count;
                while ((count = bufferedInputStream.read(data, 0, 2048)) != -1) {
                    zipOutStream.write(data, 0, count);
                }
                zippedFiles++;
            } else {
                // Compress folder recursively
                zippedFiles += addFolderToZip(zipOutStream, srcFolder, fileFilter,
                        srcFolder.getParent().length());
            }
            // Closing inside the try writes the end of the archive, so an error there is caught
            // and reported as -1. The second close in closeQuietly then does nothing useful.
            zipOutStream.close();
        } catch (Exception e) {
            log.e("zipFolder Exception", e);
            e.printStackTrace();
            zippedFiles = -1;
        } finally {
            FileHelper.closeQuietly(intputStream);
            FileHelper.closeQuietly(zipOutStream);
        }
        return zippedFiles;
    }

    /**
     * Returns the text after the last "/", for example "c.txt" for "/a/b/c.txt", or the whole
     * string when it has no slash.
     */
    private static String getEntryName(final String source) {
        String[] folderTree = source.split("/");
        return folderTree[folderTree.length - 1];
    }

    /**
     * Returns at once and runs the blocking zipFiles on AsyncTask's shared thread pool, so several
     * zips can run at the same time. onPostExecute runs on the main thread, which is where the
     * listener gets called.
     */
    public static void zipFiles(@NonNull final File[] inFiles, @NonNull final File outZipFile,
            @Nullable final Listener listener) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return zipFiles(inFiles, outZipFile);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (listener != null) {
                    // The boolean result becomes the output file or null, so the listener does not
                    // need a separate success flag.
                    if (result) {
                        listener.onZipComplete(outZipFile);
                    } else {
                        listener.onZipComplete(null);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same as the array overload but for a collection. The collection is read on the background
     * thread, so it must not change until the callback arrives.
     */
    public static void zipFiles(@NonNull final Collection<File> inFiles, @NonNull final File outZipFile,
            @Nullable final Listener listener) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return zipFiles(inFiles, outZipFile);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (listener != null) {
                    if (result) {
                        listener.onZipComplete(outZipFile);
                    } else {
                        listener.onZipComplete(null);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
