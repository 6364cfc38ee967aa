package ixletec;

/**
 * A configuration held in one file: init loads it, save writes it back.
 */
public interface TConfig {
	/**
	 * Reads the configuration from filename; save writes back to that same file, so init comes
	 * first.
	 */
	public void init(String filename);

	public void save();
}
