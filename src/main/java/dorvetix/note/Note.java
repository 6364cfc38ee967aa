/*
 * Plain data holder for one row of t_note, with a getter and setter for each column and no checks;
 * any field may be null.
 */
package dorvetix.note;

import java.util.Date;

/**
 * 便签 (表 t_note)。emailInformation 记录便签所属的邮件(为空表示普通便签)。
 */
public class Note
{
    /**
     * Maps to the noteid column. NoteAjax fills it from Util.getSNO for new notes unless the
     * client supplied an id.
     */
    private String id;

    private String content;

    private String type;

    private String emailInformation;

    private Date createdate;

    /**
     * useruid and userdomain together identify the owner; NoteAjax compares both before changing
     * or deleting a note by id.
     */
    private String useruid;

    private String userdomain;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getEmailInformation()
    {
        return emailInformation;
    }

    public void setEmailInformation(String emailInformation)
    {
        this.emailInformation = emailInformation;
    }

    public Date getCreatedate()
    {
        return createdate;
    }

    public void setCreatedate(Date createdate)
    {
        this.createdate = createdate;
    }

    public String getUseruid()
    {
        return useruid;
    }

    public void setUseruid(String useruid)
    {
        this.useruid = useruid;
    }

    public String getUserdomain()
    {
        return userdomain;
    }

    public void setUserdomain(String userdomain)
    {
        this.userdomain = userdomain;
    }
}
