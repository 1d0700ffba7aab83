// Stand-in for the Bixolon SDK's JavaPOS config entry (the SDK is not served by any registry):
// one printer registered in BXLConfigLoader's file.
package jpos.config;

/**
 * JavaPOS's JposEntry is an interface of named properties, not fields.
 */
public class JposEntry {
    private final String logicalName;
    public final int deviceCategory;
    public final String productName;
    public final int deviceBus;
    public final String address;

    public JposEntry(String logicalName, int deviceCategory, String productName, int deviceBus, String address) {
        this.logicalName = logicalName;
        this.deviceCategory = deviceCategory;
        this.productName = productName;
        this.deviceBus = deviceBus;
        this.address = address;
    }

    public String getLogicalName() {
        return logicalName;
    }
}
