/*
 * Holds integer ids for views such as the pause button, progress bar and status text, so callers
 * can look up each view by a named static field.
 */
package naruto.shippuden.andgame.google;

public abstract class R$id {
	/**
	 * The fields are not final, so an assignment anywhere changes what every later reader sees.
	 */
	public static int approveCellular = 2131230804;
	public static int downloaderDashboard = 2131230904;
	public static int pauseButton = 2131231048;
	public static int progressAsFraction = 2131231054;
	public static int progressAsPercentage = 2131231055;
	public static int progressAverageSpeed = 2131231056;
	public static int progressBar = 2131231057;
	public static int progressTimeRemaining = 2131231058;
	public static int resumeOverCellular = 2131231067;
	public static int statusText = 2131231137;
	public static int wifiSettingsButton = 2131231210;
}
