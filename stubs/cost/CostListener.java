/*
 * Stand-in for the SMS billing SDK's listener interface (the real SDK is not available). It holds
 * the callbacks Cost makes and the soft-key labels of the SDK's prompts as UTF-8 bytes.
 */
package cost;

public interface CostListener {
	/** "发送" */
	byte[] sendLeftSoftKey = {(byte) 0xE5, (byte) 0x8F, (byte) 0x91, (byte) 0xE9, (byte) 0x80, (byte) 0x81};
	/** "取消" */
	byte[] sendRightSoftKey = {(byte) 0xE5, (byte) 0x8F, (byte) 0x96, (byte) 0xE6, (byte) 0xB6, (byte) 0x88};
	/** "确定" */
	byte[] confirmLeftSoftKey = {(byte) 0xE7, (byte) 0xA1, (byte) 0xAE, (byte) 0xE5, (byte) 0xAE, (byte) 0x9A};
	/** "取消" */
	byte[] confirmRightSoftKey = {(byte) 0xE5, (byte) 0x8F, (byte) 0x96, (byte) 0xE6, (byte) 0xB6, (byte) 0x88};

	/** After each message sent: how many of the purchase's messages have gone. */
	void remindProcess(int type, int sent, int total);

	/** The end of a purchase: 0 paid; 1, 2 and 4 failed or given up; 3 a message to show. */
	void remindResult(int result, String message);

	/** The text to show for a purchase, as flashSmsData formatted it. */
	void changeSmsData(int baseIndex, String smsContent, int overrideCount);
}
