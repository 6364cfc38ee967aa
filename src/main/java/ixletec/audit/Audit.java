/*
 * Holds one audit record as seven mutable fields with plain getters and setters.
 * AuditLogManager.addAudit reads every field to fill one t_audit row, and it needs f_time and
 * f_content to be non-null: unboxing the time or encoding the content would throw, and addAudit
 * would return 1.
 */
package ixletec.audit;

public class Audit
{
  private String f_account;
  /**
   * Compared as epoch milliseconds in getAudit's range query.
   */
  private Long f_time;
  private String f_loginip;
  private String f_type;
  private String f_id;
  private String f_sessionid;
  private String f_content;

  public String getF_account()
  {
    return this.f_account;
  }

  public void setF_account(String f_account)
  {
    this.f_account = f_account;
  }

  public Long getF_time()
  {
    return this.f_time;
  }

  public void setF_time(Long f_time)
  {
    this.f_time = f_time;
  }

  public String getF_loginip()
  {
    return this.f_loginip;
  }

  public void setF_loginip(String f_loginip)
  {
    this.f_loginip = f_loginip;
  }

  public String getF_type()
  {
    return this.f_type;
  }

  public void setF_type(String f_type)
  {
    this.f_type = f_type;
  }

  public String getF_id()
  {
    return this.f_id;
  }

  public void setF_id(String f_id)
  {
    this.f_id = f_id;
  }

  public String getF_sessionid()
  {
    return this.f_sessionid;
  }

  public void setF_sessionid(String f_sessionid)
  {
    this.f_sessionid = f_sessionid;
  }

  public String getF_content()
  {
    return this.f_content;
  }

  public void setF_content(String f_content)
  {
    this.f_content = f_content;
  }
}
