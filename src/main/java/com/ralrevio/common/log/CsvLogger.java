/*
 * Writes comma-separated rows to a file, optionally through gzip compression. The Builder collects
 * the column list, opens the stream, writes those columns as the header row and hands the writer
 * and list to the logger. Callers fill cells by column with setCell, write the row with newLine
 * (which also blanks every cell for the next row), and finish with close.
 */
package com.ralrevio.common.log;

import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class CsvLogger {
    
    public static class Builder {
        
        @NonNull
        private final File file;
        private final boolean zip;
        
        @NonNull
        private final List<Object> columns = new ArrayList<>();
        
        public Builder(@NonNull File file, boolean zip) {
            this.file = file;
            this.zip = zip;
        }

        /**
         * Columns are matched later by equals through indexOf. If the same object is added twice,
         * setCell can never reach the second copy.
         */
        public Builder addColumn(Object columnName) {
            columns.add(columnName);
            return this;
        }
        
        @NonNull
        public CsvLogger build() throws IOException {
            OutputStream outputStream;
            
            // With zip set, output goes to the given path plus ".zip" as a gzip stream; otherwise
            // the path is written uncompressed. Either way an existing file is replaced.
            if (zip) {
                File zipFile = new File(file.getAbsolutePath() + ".zip");
                FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
                outputStream = new GZIPOutputStream(new BufferedOutputStream(fileOutputStream));
            } else {
                outputStream = new FileOutputStream(file);
            }
            
            Writer writer = new OutputStreamWriter(outputStream);
            
            writeRow(writer, columns);
            
            return new CsvLogger(writer, columns);
        }
    }
    
    @NonNull
    private final Writer writer;
    
    @NonNull
    private final List<Object> columns;
    
    @NonNull
    private final List<Object> cells = new ArrayList<>();

    private CsvLogger(@NonNull Writer writer, @NonNull List<Object> columns) {
        this.writer = writer;
        this.columns = columns;
        
        // There is one blank cell per column, so a row written before any setCell still has the
        // header's width.
        for (int i = 0; i < columns.size(); i++) {
            cells.add("");
        }
    }
    
    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void newLine() {
        try {
            // A write failure is only printed. The cells are still cleared, so that row's values
            // are lost.
            writeRow(writer, cells);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        clearCells();
    }
    
    public void setCell(Object columnName, Object cellValue) {
        int column = columns.indexOf(columnName);

        if (column == -1)
            throw new IllegalArgumentException("Column not found " + columnName);
        
        // Null becomes blank. A value holding a comma, quote or line break is wrapped in quotes
        // with inner quotes doubled, e.g. 3,5 is stored as "3,5" and a"b as "a""b".
        String output = (cellValue != null) ? cellValue.toString() : "";
        if (output.contains(",") || output.contains("\"") || output.contains("\n") || output.contains("\r"))
            output = "\"" + output.replace("\"", "\"\"") + "\"";

        cells.set(column, output);
    }
    
    private void clearCells() {
        for (int i = 0; i < cells.size(); i++) {
            cells.set(i, "");
        }
    }
    
    private static void writeRow(@NonNull Writer writer, @NonNull List<Object> row) throws IOException {
        for (Object value : row) {
            // Every value is followed by a comma, including the last, so a three-column row reads
            // x,y,z, and then a newline. Header names are written as given, without the quoting
            // that setCell applies.
            writer.write(value.toString());
            writer.write(",");
        }
        
        writer.write("\n");
    }

}
