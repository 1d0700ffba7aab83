// Stand-in for the Bixolon SDK's config editor (the SDK is not served by any registry): the
// printers that POSPrinter may open, kept one a line, tab-separated, in a plain text file in the
// app's files dir.
package com.bxl.config.editor;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import jpos.config.JposEntry;

public class BXLConfigLoader {
    public static final int DEVICE_CATEGORY_POS_PRINTER = 2;
    public static final int DEVICE_BUS_BLUETOOTH = 0;

    private final File file;
    private final List<JposEntry> entries = new ArrayList<>();

    public BXLConfigLoader(Context context) {
        file = new File(context.getFilesDir(), "bxl_config.txt");
    }

    /** Reads the saved file; throws when there is none. */
    public void openFile() throws IOException {
        entries.clear();
        for (String line : Files.readAllLines(file.toPath())) {
            String[] f = line.split("\t");
            entries.add(new JposEntry(f[0], Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]), f[4]));
        }
    }

    public void newFile() {
        entries.clear();
    }

    public List<JposEntry> getEntries() {
        return entries;
    }

    public void addEntry(String logicalName, int deviceCategory, String productName, int deviceBus, String address) {
        entries.add(new JposEntry(logicalName, deviceCategory, productName, deviceBus, address));
    }

    public void removeEntry(String logicalName) {
        entries.removeIf(e -> e.getLogicalName().equals(logicalName));
    }

    public void saveFile() throws IOException {
        List<String> lines = new ArrayList<>();
        for (JposEntry e : entries) {
            lines.add(String.join("\t", e.getLogicalName(), String.valueOf(e.deviceCategory), e.productName,
                    String.valueOf(e.deviceBus), e.address));
        }
        Files.write(file.toPath(), lines);
    }
}
