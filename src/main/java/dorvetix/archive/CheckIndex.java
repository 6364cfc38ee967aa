/*
 * Always returns a new, empty buffer without inspecting any index.
 */
package dorvetix.archive;

public class CheckIndex {
	//目前返回空表示没有毛病。
	
	public static StringBuffer checkIndex(){
		return new StringBuffer();
	}
}
