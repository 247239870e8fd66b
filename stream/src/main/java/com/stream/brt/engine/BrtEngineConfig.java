/*
 * The fields are plain mutable public statics with no volatile or locking, so a write is not
 * guaranteed visible to other threads without outside synchronisation. Nothing here resets them,
 * so a value set once stays for the rest of the process. The timing values are written as products
 * such as 60 * 60 * 1000 to show their size.
 */
package com.stream.brt.engine;

/**
 * The engine's settings, shared by every engine in the process. PrtEngine.initCfg sets them from
 * the ValueProvider; the values here are its defaults.
 */
public class BrtEngineConfig {
	/**
	 * A boxed Short; brtVer unboxes it once when the class initialises, so later changes to brtVer
	 * leave this default as it is.
	 */
	public static final Short DFT_BRT_VER = 1;

	public static int serverTimeout = 30 * 1000;
	public static int receiveGroupTimeout = 30 * 1000;
	public static int loginTimeout = 9 * 1000;
	public static int pingTimeout = 3 * 1000;
	public static int pingInterval = 60 * 60 * 1000;
	public static int groupResendDuration = 800;
	public static boolean isPerformanceStat = false;
	public static int performanceStatDur = 10 * 60 * 1000;
	public static int receiveUdpTimeout = 30 * 1000;
	public static int groupCacheCount = 10;
	public static int serverPort = 21000;
	public static int resendOneByOneRatio = 10;
	public static int groupChkResendDuration = 800;
	public static int maxRTO = 6400;
	public static int minRTO = 500;
	public static double rtoMultiFactor = 1.0d;
	public static int authMaxRTT = 2000;
	public static int maxThrottleSendBwLevel = 8;
	public static int minThrottleSendBwLevel = 2;
	public static double initRtoMultiFactor = 0.8d;
	public static String brtCheckResendStrategy = "v1";
	public static String brtResendStrategy = "i";
	public static int brtThrottleDuration = 8;
	public static boolean brtDropTest = false;
	public static int brtDropRatio = 0;
	public static int brtResendStrategyGroupCnt = 1000;
	public static String brtSelServerStrategy = "s";
	public static int brtSoTimeout = 500;
	public static boolean isMetricOn = true;
	public static int brtKeepOverdueSize = 20;
	public static int brtHBInterval = 500;
	public static short brtVer = DFT_BRT_VER;
}
