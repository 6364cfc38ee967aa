package dorvetix.job;

import java.util.Date;

import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainList;

/**
 * Domain notes: a domain may carry a note time (NoteTime) and a note address. Once a minute
 * this looks for domains whose note time has come, mails the note address (custom message
 * "domainnote"), disables the domain when bNoteSetDisable is set, and clears the note time so
 * the note is sent once.
 */
public class SendDomainNote extends Thread
{
	public SendDomainNote()
	{
		super("SendDomainNote");
		setDaemon(true);
	}

	public void run()
	{
		while (true)
		{
			try
			{
				check();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				sleep(60000);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private void check() throws Exception
	{
		DomainList dl = DomainList.getDomainList();
		if (dl == null)
			return;
		Object[] domains = dl.alDomain.toArray();
		Date now = new Date();
		for (int i = 0; i < domains.length; i++)
		{
			Domain dm = (Domain) domains[i];
			if (dm.NoteTime == null || dm.NoteTime.trim().equals(""))
				continue;
			Date dNote = Util.getDateFromString(dm.NoteTime.trim());
			if (dNote == null || dNote.after(now))
				continue;
			if (dm.NoteAddress != null && !dm.NoteAddress.trim().equals(""))
			{
				JobUtil.sendNotice(dm.NoteAddress.trim(), "domainnote", "Domain note: ^domain",
						"The note time (^notetime) of the domain ^domain has come.", new String[] { "^domain", dm.DomainName,
								"^notetime", dm.NoteTime });
			}
			if (dm.bNoteSetDisable)
				dm.iState = Domain.STATE_DISABLE;
			JobUtil.log(2, 1295, "域(" + dm.DomainName + ")到达提醒时间" + (dm.bNoteSetDisable ? ",已停用" : ""), "domain ("
					+ dm.DomainName + ") reached its note time" + (dm.bNoteSetDisable ? ", disabled" : ""));
			dm.NoteTime = "";
			dl.save(dm, "update");
		}
	}
}
