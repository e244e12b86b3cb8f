package calvizo.core.util;

/**
 * キーと値の組
 *
 * @param <K> キーのタイプ
 * @param <V> 値のタイプ
 */
public class KeyValue<K, V> {
	public final K key;
	public final V value;

	/**
	 * コンストラクタ
	 * @param key キー
	 * @param value 値
	 */
	public KeyValue(K key, V value) {
		this.key = key;
		this.value = value;
	}
}
