package calvizo.core.exception;

/**
 * WebAPIリクエストの失敗。WebApiTaskLoaderのエラーコードを持ちます。
 */
public class R2WebApiTaskException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	/**
	 * コンストラクタ
	 * @param errorCode エラーコード (WebApiTaskLoader.ERROR_*)
	 * @param message メッセージ
	 */
	public R2WebApiTaskException(int errorCode, String message) {
		super(message);
		this.mErrorCode = errorCode;
	}

	/**
	 * エラーコードを返します。
	 * @return エラーコード
	 */
	public int getErrorCode() {
		return mErrorCode;
	}
}
