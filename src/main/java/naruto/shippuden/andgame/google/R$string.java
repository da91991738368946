/*
 * Holds integer ids for texts such as the pause and resume labels and the verification messages,
 * kept in mutable static fields.
 */
package naruto.shippuden.andgame.google;

public abstract class R$string {
	public static int kilobytes_per_second = 2131624035;
	public static int text_button_pause = 2131624125;
	public static int text_button_resume = 2131624126;
	public static int text_validation_failed = 2131624132;
	public static int text_verifying_download = 2131624133;
	public static int time_remaining = 2131624134;
}
