/*
 * Stand-in for the SMS billing SDK (the real SDK and its carrier service are not available). It
 * sends nothing and always answers unpaid: every charge ends with a failure result, and there is
 * no connection. The desktop link comes from the application property Desktop-Link and is off
 * unless that is set.
 */
package cost;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Cost {
	protected CostListener listener;
	private String desktopLink;

	public void init(MIDlet midlet, Display display, CostListener listener, Object canvas, int a, int b, int c, int d, Object e, Object f, Object g, Object h) {
		this.listener = listener;
		if (midlet != null) {
			desktopLink = midlet.getAppProperty("Desktop-Link");
		}
	}

	public void initSmsData() {
	}

	/** Appends the purchase's progress to its text and hands the result to the listener. */
	public void flashSmsData(StringBuffer text, int entry, int total, int sent, int count) {
		text.append("\uff08\u5df2\u652f\u4ed8").append(sent).append('/').append(total).append("\uff09");
		listener.changeSmsData(0, text.toString(), 0);
	}

	/** Sends nothing: the charge fails at once. */
	public void cost(int count, int sendCount, int entry, int totalSent, int sendLimit, String code, String address) {
		listener.remindResult(1, "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25");
	}

	public void continueCost(boolean goOn) {
		listener.remindResult(goOn ? 1 : 2, "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25");
	}

	public void giveUpCost() {
		listener.remindResult(2, "");
	}

	public Connection getConnection() {
		return null;
	}

	public boolean isDesktopLink() {
		return desktopLink != null;
	}

	public String desktopLink() {
		return desktopLink;
	}
}
