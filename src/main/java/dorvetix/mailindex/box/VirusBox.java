package dorvetix.mailindex.box;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.MailIndex;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.MailStoreUtil;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;

/**
 * The virus box: the mails the virus scan held back, kept in the "virusbox" folder of
 * postmaster@root (or, with DaldaZo, in the server's "@@virusbox" account).
 */
public class VirusBox {
	private static final String BOX_USER = "postmaster";
	private static final String BOX_DOMAIN = "root";
	private static final String BOX_FOLDER = "virusbox";

	/**
	 * The store is chosen by the runtime type of IndexGVars.mailIndexStore, so every public method
	 * here has two paths that must be kept in step.
	 */
	private static boolean isDaldaZo() {
		return IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo;
	}

	/** the account a held mail was meant for */
	private static String getUserAccount(IndexItem ii) {
		// An empty account counts as missing, and the held mail's X-tm-spam-orgto header is used
		// instead.
		if (ii.UserAccount != null && !ii.UserAccount.equals(""))
			return ii.UserAccount;
		byte[] bs = ii.getOtherHeader("X-tm-spam-orgto");
		return bs == null ? null : new String(bs).trim();
	}

	/**
	 * The accounts that got mail into the virus box between lastTime and thisTime (ms).
	 */
	public static ArrayList getCount(long thisTime, long lastTime) {
		if (isDaldaZo()) {
			try {
				// The DaldaZo query takes seconds as int, so both bounds are divided by 1000 and
				// passed lastTime first.
				ArrayList al = DaldaZoUtil.getdistinctuseraccount_box("@@virusbox", (int) (lastTime / 1000), (int) (thisTime / 1000));
				return al == null ? new ArrayList() : al;
			} catch (Exception e) {
				e.printStackTrace();
				return new ArrayList();
			}
		}
		ArrayList alRet = new ArrayList();
		MailIndex mi = MailIndex.getMailIndex(BOX_USER, BOX_DOMAIN, BOX_FOLDER, MailIndex.MailType_VIRUSBOX);
		Enumeration enumx = mi.getIndexItemEnum();
		while (enumx.hasMoreElements()) {
			IndexItem ii = (IndexItem) enumx.nextElement();
			// A mail without a receive date is placed by the modify time of its index item.
			long lTime = ii.m_dReceviceDate == null ? ii.m_lModifyTime : ii.m_dReceviceDate.getTime();
			// Both ends are inclusive here, unlike getItemList, whose end bound is exclusive.
			if (lTime < lastTime || lTime > thisTime)
				continue;
			String account = getUserAccount(ii);
			// Empty accounts are dropped, and each account is listed once, in order of first
			// appearance.
			if (account != null && !account.equals("") && !alRet.contains(account))
				alRet.add(account);
		}
		return alRet;
	}

	/**
	 * An empty or unparsable date gives null, which the callers treat as no bound on that side.
	 */
	private static Date parseDate(String s, boolean bEnd) {
		if (s == null || s.equals(""))
			return null;
		try {
			Date d = new SimpleDateFormat("yyyy-MM-dd").parse(s);
			// the end date counts as a whole day
			return bEnd ? new Date(d.getTime() + 24L * 60 * 60 * 1000) : d;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A page of the virus box (iFrom 1-based; see MailIndex.getItemList for the order), limited
	 * to mails with key in subject/from/to and received between the dates (yyyy-MM-dd).
	 */
	public static ArrayList getItemList(int iFrom, int iItems, boolean bUp, int iSortType, String key, String starttime,
			String endtime) {
		Date dStart = parseDate(starttime, false);
		Date dEnd = parseDate(endtime, true);
		if (isDaldaZo()) {
			ArrayList al = null;
			try {
				// The store takes a 0-based offset, so iFrom 1 becomes 0. A missing date is passed
				// as 0.
				al = DaldaZoUtil.getmsglist("@@virusbox", null, "new", null, iFrom > 0 ? iFrom - 1 : 0, iItems, bUp,
						iSortType, key, -1, null, null, null, dStart == null ? 0 : (int) (dStart.getTime() / 1000),
						dEnd == null ? 0 : (int) (dEnd.getTime() / 1000), false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After an exception al is still null and the caller gets an empty list.
			al = MailStoreUtil.MSIndexItem2IndexItem(al);
			return al == null ? new ArrayList() : al;
		}
		MailIndex mi = MailIndex.getMailIndex(null, BOX_USER + "@" + BOX_DOMAIN, BOX_FOLDER,
				dorvetix.util.Folder.getFloderPath(BOX_DOMAIN, BOX_USER, BOX_FOLDER), null, MailIndex.MailType_VIRUSBOX,
				key != null && key.length() > 0, key, false, true);
		// All items are fetched unpaged, because the date filter must run before paging. Otherwise
		// iFrom would count mails outside the range.
		ArrayList alAll = mi.getItemList(-1, -1, bUp, iSortType);
		ArrayList alRet = new ArrayList();
		int iSkip = iFrom > 0 ? iFrom - 1 : 0;
		// A negative iItems means no limit.
		for (int i = 0; i < alAll.size() && (iItems < 0 || alRet.size() < iItems); i++) {
			IndexItem ii = (IndexItem) alAll.get(i);
			long lTime = ii.m_dReceviceDate == null ? ii.m_lModifyTime : ii.m_dReceviceDate.getTime();
			if ((dStart != null && lTime < dStart.getTime()) || (dEnd != null && lTime >= dEnd.getTime()))
				continue;
			// Only mails that pass the date filter use up the skip count.
			if (iSkip > 0) {
				iSkip--;
				continue;
			}
			alRet.add(ii);
		}
		return alRet;
	}
}
