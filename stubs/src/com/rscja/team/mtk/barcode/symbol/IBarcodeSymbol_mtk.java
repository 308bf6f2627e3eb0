/*
 * Stand-in for the Chainway handheld SDK's symbology table interface (vendor code, no registry serves it): the
 * member DlBarcodeSymbol_mtk overrides.
 */
package com.rscja.team.mtk.barcode.symbol;

public interface IBarcodeSymbol_mtk {

    /** The SDK's symbology id for an older id. */
    int getNewSymbolId(int oldSymbolId);
}
