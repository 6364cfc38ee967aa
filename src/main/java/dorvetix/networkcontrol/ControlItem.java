package dorvetix.networkcontrol;

import java.util.Date;

/**
 * One network control rule of a service (smtp, pop3, imap4...): when the condition (m_CondType,
 * e.g. ip or account, with m_Cond; m_bInclude false inverts it) matches, the action applies:
 * m_ActionType "reject", "concurrent" (at most m_Action sessions) or "freq" (at most m_Action
 * per period). Rules apply in m_Index order.
 */
public class ControlItem
{
	public String	m_Id			= "";
	/**
	 * m_Index counts from 1. ControlItemList sets it from file order on load and renumbers it
	 * after a move.
	 */
	public int		m_Index			= 0;
	public String	m_Name			= "";
	public boolean	m_bEnable		= true;
	public String	m_CondType		= "";
	public boolean	m_bInclude		= true;
	public String	m_Cond			= "";
	public String	m_ActionType	= "reject";
	/**
	 * m_Action holds the limit as text for "concurrent" and "freq", and is not used by "reject".
	 */
	public String	m_Action		= "";
	public Date		m_ModifyTime	= new Date();
}
