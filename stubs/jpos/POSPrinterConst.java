// Stand-in for the Bixolon SDK's JavaPOS constants (the SDK is not served by any registry),
// with UnifiedPOS's values.
package jpos;

public interface POSPrinterConst {
    int PTR_S_RECEIPT = 2;
    int PTR_BC_CENTER = -2;
    int PTR_BC_TEXT_BELOW = -13;
    int PTR_BCS_EAN13 = 104;
    int PTR_BCS_Code93 = 109;
}
