/*
 * Runs 2D barcode scanning through an external scan service configured by BarcodeUtility and reads
 * each result back from a broadcast. The shared instance must be opened first, because open stores
 * the Context that every other call passes to BarcodeUtility. Open points the service's result
 * broadcast at this class's action and extra key, turns off sounds, vibration and text changes,
 * waits a second, then registers an inner receiver. startScan and stopScan only forward to the
 * service. The receiver turns each broadcast into a BarcodeEntity for the current callback, and
 * close unregisters it and drops the Context.
 */
package com.rscja.team.mtk.barcode.barcode2d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeUtility;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.team.mtk.utility.LogUtility_mtk;

public class KeyboardEmulator2DDecoder_mtk extends BarcodeDecoder {
	
	/**
	 * Tag passed to every log call in this class and its receiver.
	 */
	private static String TAG ="KeyboardEmulator2DDecoder";
	
	/**
	 * Created eagerly and handed out by the package-private getInstance, so every caller shares
	 * one context, receiver and callback.
	 */
	private static KeyboardEmulator2DDecoder_mtk kEmulator2dScanBarcode = new KeyboardEmulator2DDecoder_mtk();
	private BarcodeUtility sBarcodeUtility = BarcodeUtility.getInstance();
	
	/**
	 * Process-wide flag shared by all instances; setEnable stores it and isEnable returns it.
	 */
	private static boolean enable = true;
	
	//定义全局变量
	private static final String ACTION_SCAN_ON_DECODE_COMPLETE = "com.scanner.broadcast";
	/**
	 * The action and key are handed to the service in open, and the receiver filters on the same
	 * action, so changing one side alone stops results from arriving.
	 */
	private static final String SCAN_ON_DECODE_COMPLETE_KEY = "data";

	/**
	 * Set by open and cleared by close; until open runs, BarcodeUtility calls receive null here.
	 */
	private Context context=null;
	/**
	 * Non-null only while registered, which is how register and unregister avoid acting twice.
	 */
	private BroadcastReceiver mResultDataBroadcastRecevier=null;
	private DecodeCallback scanCallbackListener=null;
	
	private KeyboardEmulator2DDecoder_mtk(){
		
	}
	
	static KeyboardEmulator2DDecoder_mtk getInstance(){
		return kEmulator2dScanBarcode;
	}
	
	
	/**
	 * 是否可用
	 * @return
	 */
	public static boolean isEnable(){
		return enable;
	}
	
	/**
	 * 注册广播
	 */
	private void registerReceiver(){
		// Skipped when already registered or when no context is stored, so repeated open calls
		// register only once.
		if(mResultDataBroadcastRecevier==null&&context!=null){
			mResultDataBroadcastRecevier = new ResultDataBroadcastReceiver();
			IntentFilter filter = new IntentFilter(); 
			filter.addAction(ACTION_SCAN_ON_DECODE_COMPLETE);
			context.registerReceiver(mResultDataBroadcastRecevier, filter);
		}
	}
	
	/**
	 * 设置是否可用
	 * @param enable
	 */
	public static void setEnable(boolean enable){
		KeyboardEmulator2DDecoder_mtk.enable = enable;
	}
	
	/**
	 * 注销广播
	 */
	private void unregisterReceiver(){
		// Android throws if an unregistered receiver is unregistered, so the null check and reset
		// guard repeated close calls and let a later open register again.
		if(mResultDataBroadcastRecevier!=null&&context!=null){
			context.unregisterReceiver(mResultDataBroadcastRecevier);
			mResultDataBroadcastRecevier = null;
		}
	}
	
	/**
	 * 关闭
	 */
	@Override
	public synchronized void close() {
		LogUtility_mtk.myLogInfo(TAG,"close()");
		// Must run before the context is cleared, since unregistering needs it.
		unregisterReceiver();
		sBarcodeUtility.close(context, BarcodeUtility.ModuleType.BARCODE_2D);
		setOpen(false);
		if(context!=null){
			context=null;
		}
	}

	/**
	 * 打开
	 * @param context
	 * @return
	 */
	@Override
	public synchronized boolean open(Context context) {
		LogUtility_mtk.myLogInfo(TAG,"open()");

		// A null context returns false and leaves the stored state unchanged.
		if(context==null)
			return false;

		this.context=context;
		// Set before the service opens so that its results are broadcast with the action and key
		// the receiver listens for.
		sBarcodeUtility.setScanResultBroadcast(context, ACTION_SCAN_ON_DECODE_COMPLETE, SCAN_ON_DECODE_COMPLETE_KEY);
		sBarcodeUtility.open(context, BarcodeUtility.ModuleType.BARCODE_2D);
		sBarcodeUtility.setScanFailureBroadcast(context, true);
		sBarcodeUtility.setReleaseScan(context, false);
		// Turns off sounds, vibration, Enter and TAB, prefix, suffix, trimming, filtering and
		// continuous scanning, so the delivered text is not changed by the service.
		sBarcodeUtility.enablePlaySuccessSound(context, false);
		sBarcodeUtility.enablePlayFailureSound(context, false);
		sBarcodeUtility.enableVibrate(context, false);
		sBarcodeUtility.setOutputMode(context, 2);
		sBarcodeUtility.enableEnter(context, false);
		sBarcodeUtility.enableTAB(context, false);
		sBarcodeUtility.setBarcodeEncodingFormat(context, 0);
		sBarcodeUtility.setPrefix(context, "");
		sBarcodeUtility.setSuffix(context, "");
		sBarcodeUtility.interceptTrimLeft(context, 0);
		sBarcodeUtility.interceptTrimRight(context, 0);
		sBarcodeUtility.filterCharacter(context, "");
		sBarcodeUtility.enableContinuousScan(context, false);

		//延迟等待1秒
		SystemClock.sleep(1000);

		// Open is marked and the receiver registered only after the one-second wait.
		setOpen(true);
		registerReceiver();
		return true;
	}
	
	/**
	 * 设置回调监听器
	 */
	@Override
	public void setDecodeCallback(DecodeCallback callback) {
		// Not synchronized; the receiver reads this field on each broadcast, so a callback set
		// after open still gets later results, and null silently drops them.
		this.scanCallbackListener=callback;
		
	}

	/**
	 * 设置条码相关参数
	 * @param paramNum
	 * @param paramVal
	 * @return
	 */
	@Override
	public synchronized boolean setParameter(int paramNum, int paramVal) {
		LogUtility_mtk.myLogDebug(TAG,"setParameter() paramNum="+paramNum+"  paramVal="+paramVal);
		// Always returns true; nothing BarcodeUtility reports is checked.
		sBarcodeUtility.setParam_zebra(context, paramNum,paramVal);
		return true;
	}

	/**
	 * 设置扫描超时时长
	 * @param timeout 1~10
	 */
	@Override
	public void setTimeOut(int timeout) {
		LogUtility_mtk.myLogDebug(TAG,"setTimeOut timeOut="+timeout);
		// Accepts 1 to 10 inclusive; 0 or 11 throws before anything reaches the service.
		if (timeout < 1 || timeout > 10)
			throw new IllegalArgumentException("invalid argument!");
		sBarcodeUtility.setScanOutTime(context, timeout);
	}

	/**
	 * 开始扫描
	 */
	@Override
	public synchronized boolean startScan() {
		LogUtility_mtk.myLogDebug(TAG,"startScan()");
		sBarcodeUtility.startScan(context, BarcodeUtility.ModuleType.BARCODE_2D);
		return true;
	}

	/**
	 * 停止扫描
	 */
	@Override
	public synchronized void stopScan() {
		LogUtility_mtk.myLogDebug(TAG,"stopScan()");
		sBarcodeUtility.stopScan(context, BarcodeUtility.ModuleType.BARCODE_2D);
	}

	//广播
	class ResultDataBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Accepts two extra layouts, chosen by whether resultStatus is present, and fills one
		 * BarcodeEntity from either.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if(scanCallbackListener==null)
				return;

			BarcodeEntity entity =new BarcodeEntity();
			String result = intent.getStringExtra("resultStatus");
			// Stays -2 in the old layout when no data string came; any data sets it to 1.
			int errCode = -2;
			// Only the new layout carries a symbology, so old-layout results keep -1.
			int intSymbology = -1;
			String data;
			byte[] barcode;
			int decodeTime;
			String scanType;
			if(result!=null){
				// 新广播格式
				LogUtility_mtk.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  new ");
				errCode = intent.getIntExtra("barcodeResultCode", -2);
				data = intent.getStringExtra("barcodeStringData");
				barcode = intent.getByteArrayExtra("barcodeByteData");
				decodeTime = intent.getIntExtra("barcodeDecodeTime", -1);
				intSymbology = intent.getIntExtra("barcodeCode", -1);
				scanType = intent.getStringExtra("barcodeNAME");
			}else {
				// 旧广播格式
				LogUtility_mtk.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  old ");
				data = intent.getStringExtra("data");
				barcode = intent.getByteArrayExtra("dataBytes");
				// The old layout's scan state goes into result, so the cancel check below covers
				// both layouts.
				result = intent.getStringExtra("SCAN_STATE");
				decodeTime = intent.getIntExtra("DecodeTime", -1);
				scanType = intent.getStringExtra("CODE_TYPE");
				if(data!=null){
					errCode = 1;
				}
			}

			entity.setBarcodeBytesData(barcode);
			entity.setBarcodeSymbology(intSymbology);
			entity.setBarcodeData(data);
			entity.setBarcodeName(scanType);
			entity.setDecodeTime(decodeTime);
			entity.setResultCode(errCode);
			if(LogUtility_mtk.isDebug()) {
				LogUtility_mtk.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  getBarcodeCode =" + entity.getBarcodeSymbology());
				LogUtility_mtk.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  getBarcodeData =" + entity.getBarcodeData());
				LogUtility_mtk.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  getBarcodeName =" + entity.getBarcodeName());
				LogUtility_mtk.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  getDecodeTime =" + entity.getDecodeTime());
				LogUtility_mtk.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  getResultCode =" + entity.getResultCode());
				LogUtility_mtk.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  getBarcodeBytesData =" + entity.getBarcodeBytesData());
			}
			// Only a status equal to cancel suppresses delivery; a null status, e.g. an old
			// broadcast without SCAN_STATE, is still passed on.
			if(!"cancel".equals(result)){
				scanCallbackListener.onDecodeComplete(entity);
			}

		}

	}
	
}
