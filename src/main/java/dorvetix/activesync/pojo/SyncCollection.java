/*
 * Holds the state and request options of one folder in a Sync request: which collection it is and
 * who owns it, the sync key, the window size and more-available flag, the time range, and the body
 * and truncation options. It is a plain bean. No method checks or derives a value, and only the
 * setters change fields, so whoever fills it decides which fields mean something. Three fields
 * have defaults: the end time is Long.MAX_VALUE, the content type is "1", and deletes-as-moves is
 * true.
 */
package dorvetix.activesync.pojo;

/**
 * Sync 命令中的一个文件夹 (Collection) 的同步状态和请求选项。
 */
public class SyncCollection {

	private String collectionId; // 文件夹ID (邮件文件夹, 或联系人的 personal/org)

	private String syncKey; // 同步键

	private String userAccount;

	private String deviceId;

	private long lastSyncTime;

	private int syncStateDBId; // 同步状态记录的数据库ID

	/**
	 * Starts at 0 when never set, because this class applies no default window size.
	 */
	private int windowSize; // 本次最多返回的条数

	private boolean moreAvailable;

	/**
	 * With both defaults, 0 here and Long.MAX_VALUE for endTime, the window covers every
	 * millisecond value that is not negative.
	 */
	private long beginTime; // 同步的时间范围(毫秒), 0 表示不限

	private long endTime = Long.MAX_VALUE; // 范围的上界(不含), 默认不限

	/**
	 * This is the raw number the client sent. FilterType.getFilterType turns such a number into a
	 * begin time: 3 gives now minus seven days, while 0, 8 and any out-of-range value give 0.
	 */
	private int filterType;

	private String contentType = "1"; // 正文类型: 1 纯文本, 2 HTML, 4 MIME

	private int truncationSize;

	private boolean noTrancate; // AllOrNone: 超过截断长度时不返回正文

	private int mimeSupport;

	private boolean rightsManagementSupport;

	private boolean serverReplacePhone;

	/**
	 * Defaults to true, so a collection whose setter is never called reports true from
	 * isDeletesAsMoves.
	 */
	private boolean deletesAsMoves = true;

	private boolean getChange; // 客户端要求返回服务端的变化

	private String dataClass; // Email 或 Contacts

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public String getSyncKey() {
		return syncKey;
	}

	public void setSyncKey(String syncKey) {
		this.syncKey = syncKey;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public long getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public void setSyncStateDBId(int syncStateDBId) {
		this.syncStateDBId = syncStateDBId;
	}

	public int getWindowSize() {
		return windowSize;
	}

	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

	public boolean isMoreAvailable() {
		return moreAvailable;
	}

	public void setMoreAvailable(boolean moreAvailable) {
		this.moreAvailable = moreAvailable;
	}

	public long getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getFilterType() {
		return filterType;
	}

	public void setFilterType(int filterType) {
		this.filterType = filterType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getTruncationSize() {
		return truncationSize;
	}

	public void setTruncationSize(int truncationSize) {
		this.truncationSize = truncationSize;
	}

	public void setNoTrancate(boolean noTrancate) {
		this.noTrancate = noTrancate;
	}

	public void setMimeSupport(int mimeSupport) {
		this.mimeSupport = mimeSupport;
	}

	public boolean isRightsManagementSupport() {
		return rightsManagementSupport;
	}

	public void setRightsManagementSupport(boolean rightsManagementSupport) {
		this.rightsManagementSupport = rightsManagementSupport;
	}

	public void setServerReplacePhone(boolean serverReplacePhone) {
		this.serverReplacePhone = serverReplacePhone;
	}

	public boolean isDeletesAsMoves() {
		return deletesAsMoves;
	}

	public void setDeletesAsMoves(boolean deletesAsMoves) {
		this.deletesAsMoves = deletesAsMoves;
	}

	public void setGetChange(boolean getChange) {
		this.getChange = getChange;
	}

	public void setDataClass(String dataClass) {
		this.dataClass = dataClass;
	}
}
