// Stand-in for the Bixolon SDK's POSPrinter and for the printer itself (neither can be had here).
// It keeps JavaPOS's order: open, claim, enable, and back. claim stands for the Bluetooth link and
// reaches only a printer paired in Android's BluetoothAdapter. The "paper" is a file in the app's
// files dir, <logical name>.paper, that receives what is printed.
package jpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import com.bxl.config.editor.BXLConfigLoader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import jpos.config.JposEntry;

public class POSPrinter {
    private final Context context;
    /** The opened printer's entry; null while closed. */
    private JposEntry entry;
    private boolean claimed;
    private boolean deviceEnabled;

    public POSPrinter(Context context) {
        this.context = context;
    }

    /** Looks the name up in the saved config file. */
    public void open(String logicalName) throws JposException {
        if (entry != null) throw new JposException("Already open: " + entry.getLogicalName());
        BXLConfigLoader config = new BXLConfigLoader(context);
        try {
            config.openFile();
        } catch (IOException e) {
            throw new JposException("No saved config: " + e.getMessage());
        }
        for (JposEntry e : config.getEntries()) {
            if (e.getLogicalName().equals(logicalName)) entry = e;
        }
        if (entry == null) throw new JposException("No config entry: " + logicalName);
    }

    /** The Bluetooth link: only to a printer paired in an enabled adapter. */
    public void claim(int timeout) throws JposException {
        // The timeout is ignored and no link is opened: only the bonded list is checked, so claim
        // returns or fails at once, where JavaPOS's claim may wait up to the timeout.
        require(entry != null, "claim needs open");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) throw new JposException("Bluetooth is off");
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(entry.address)) {
                claimed = true;
                return;
            }
        }
        throw new JposException("No paired printer at " + entry.address);
    }

    public boolean getClaimed() {
        return claimed;
    }

    public boolean getDeviceEnabled() {
        return deviceEnabled;
    }

    public void setDeviceEnabled(boolean enabled) throws JposException {
        require(claimed, "setDeviceEnabled needs claim");
        deviceEnabled = enabled;
    }

    /**
     * The flag is ignored, so every print finishes inside its call, where JavaPOS's async mode
     * queues output and returns at once.
     */
    public void setAsyncMode(boolean async) throws JposException {
        require(entry != null, "setAsyncMode needs open");
    }

    public void release() throws JposException {
        require(claimed, "release needs claim");
        claimed = false;
        deviceEnabled = false;
    }

    public void close() throws JposException {
        require(entry != null, "close needs open");
        if (claimed) release();
        entry = null;
    }

    /**
     * The station is ignored, and data is written as is, escape sequences included, which a
     * JavaPOS printer would interpret.
     */
    public void printNormal(int station, String data) throws JposException {
        print(data);
    }

    /** EAN-13 takes 12 or 13 digits, Code 93 ASCII; anything else throws. */
    public void printBarCode(int station, String data, int symbology, int height, int width, int alignment,
                             int textPosition) throws JposException {
        String name;
        if (symbology == POSPrinterConst.PTR_BCS_EAN13 && data.matches("[0-9]{12,13}")) {
            name = "EAN-13";
        } else if (symbology == POSPrinterConst.PTR_BCS_Code93 && data.chars().allMatch(c -> c < 128)) {
            name = "Code 93";
        } else {
            throw new JposException("Barcode data " + data + " does not fit symbology " + symbology);
        }
        print("[" + name + " barcode: " + data + "]\n"
                + (textPosition == POSPrinterConst.PTR_BC_TEXT_BELOW ? data + "\n" : ""));
    }

    private void print(String text) throws JposException {
        require(deviceEnabled, "printing needs setDeviceEnabled(true)");
        File paper = new File(context.getFilesDir(), entry.getLogicalName() + ".paper");
        try {
            Files.write(paper.toPath(), text.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new JposException("Paper jam: " + e.getMessage());
        }
    }

    private static void require(boolean condition, String message) throws JposException {
        if (!condition) throw new JposException(message);
    }
}
