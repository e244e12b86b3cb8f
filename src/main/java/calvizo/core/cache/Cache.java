package calvizo.core.cache;

/**
 * キーでオブジェクトを保存するキャッシュ
 *
 * @param <T> キャッシュされるオブジェクトのタイプ
 */
public interface Cache<T> {

	/**
	 * キャッシュに保存されたオブジェクトを取り出します。
	 * @param key キャッシュのキー
	 * @return 取り出されたオブジェクト、無いか有効期限が切れている場合はnull
	 */
	public T get(String key);

	/**
	 * オブジェクトを格納します。
	 * @param key キャッシュのキー
	 * @param value キャッシュ値
	 * @param lifetime 有効期限 (ミリ秒)
	 */
	public void set(String key, T value, long lifetime);

	/**
	 * キャッシュをクリアします。
	 */
	public void clear();
}
