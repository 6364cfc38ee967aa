/*
 * Holds one calendar entry as public fields, with the owner account kept as a local part and a
 * domain.
 */
package dorvetix.scheduler.model;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * 日程模型
 * 
 * */
public class Scheduler {
	public String id;
	
	public Date startTime;
	
	public Date endTime;
	
	public String content;

	public String subject;

	public String location;

	public String share;
	
	public String shareUserName;
	
	public String creatorId;

	public Date createTime;
	
	public String ownerName;
	
	public String owner;
	public String ownerDomain;
	
	public String right;
	
	public String getOwner() {
		return owner + "@" + ownerDomain;
	}

	/**
	 * Splits at the first "@", so "a@b@c" gives "a" and "b@c". Empty input, or input without "@",
	 * leaves both fields unchanged.
	 */
	public void setOwner(String ownerAccount) {
		if (!StringUtils.isEmpty(ownerAccount) && ownerAccount.contains("@")) {
			this.owner = ownerAccount.substring(0, ownerAccount.indexOf("@"));
			this.ownerDomain = ownerAccount.substring(ownerAccount.indexOf("@") + 1);
		}
	}
}
