package dorvetix.web;

/**
 * Thrown by MultipartRequest when an upload is larger than the size allowed.
 */
public class UploadMoreException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The exceeded limit in bytes, as passed to the constructor.
	 */
	public long maxsize = -1;

	public UploadMoreException(long maxsize)
	{
		super("upload size exceeds " + maxsize + " bytes");
		this.maxsize = maxsize;
	}
}
