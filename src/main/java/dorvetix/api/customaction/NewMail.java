package dorvetix.api.customaction;

/**
 * Marker of a customer's new-mail action, named by SYS_CUSTOMACTION_NEWMAIL in the config and
 * loaded by class name into ServerConf.m_NewMail. No member is called on it by the server.
 */
public interface NewMail
{
}
