/*
 * Maps AIM identifier strings to the SDK's integer symbology ids through one lazily created shared
 * instance; getNewSymbolId returns ids unchanged.
 */
package com.rscja.team.mtk.barcode.symbol;

public class DlBarcodeSymbol_mtk implements IBarcodeSymbol_mtk {

	private String TAG="DlBarcodeSymbol";
	private static DlBarcodeSymbol_mtk single = null;

	/**
	 * The method is already synchronized, so the inner double check adds no further ordering; the
	 * first call creates the only instance.
	 */
	public static synchronized DlBarcodeSymbol_mtk getInstance() {

		if (single == null) {
			synchronized(DlBarcodeSymbol_mtk.class){
				if(single == null){
					single = new DlBarcodeSymbol_mtk();
				}
			}
		}
		return single;
	}

	private DlBarcodeSymbol_mtk(){
		
	}

	/** 获取条码类型(sdk内部转换)，未知的AIM标识返回-1 */
	public int getSymbolIdByAIM(String aim){
		int symbol = -1;
		// A null aim throws NullPointerException at the switch; unmatched strings return -1, and
		// ]C1 and ]em both give 31.
		switch (aim){
			case "]Am": symbol = 4; break;
			case "]C0": symbol = 3; break;
			case "]C1":
			case "]em": symbol = 31; break;
			case "]C2": symbol = 52; break;
			case "]E0": symbol = 13; break;
			case "]E3": symbol = 7; break;
			case "]E4": symbol = 6; break;
			case "]G0": symbol = 5; break;
			case "]Fm": symbol = 1; break;
			case "]Hm": symbol = 2; break;
			case "]Im": symbol = 45; break;
			case "]L0": symbol = 10; break;
			case "]Lm": symbol = 11; break;
			case "]Mm": symbol = 23; break;
			case "]Q1": symbol = 51; break;
			case "]Qm": symbol = 25; break;
			case "]T0": symbol = 36; break;
			case "]Um": symbol = 9; break;
			case "]X0": symbol = 27; break;
			case "]e0": symbol = 38; break;
			case "]dm": symbol = 43; break;
		}
		return symbol;
	}
	@Override
	public int getNewSymbolId(int oldSymbolId) {
		// Identity mapping, e.g. 5 returns 5.
		return oldSymbolId;
	}
}
