/*
 * Maps a pool key to the index directory path used for that key.
 */
package ixletec.lucene.pool;

public interface IGetDirPath {
	public String getDirPath(String key);
}
