/*
 * Background thread that, after a 5 second startup delay, clears outdated pinned bulletins and
 * then deletes old bulletin read records, repeating every hour. Each cleanup logs its start, its
 * end or a failure with a stack trace, in the configured log language.
 */
package dorvetix.job;

import dorvetix.bulletin.BulletinUtil;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.TMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.safethread.SafeThread;

/**
 * <p>
 * Description: 清除过时的bulletin置顶，在系统启动5秒钟后检查一遍是否有过时的置顶文件夹，之后每隔1小时检查一次
 * </p>
 */
public class CleanBulletinTop extends SafeThread {
	/**
	 * One hour in milliseconds.
	 */
	private static long lInterval = 3600000;

	public void run() {
		try {
			// The first pass waits 5 seconds after the thread starts; an interruption just starts
			// it early.
			Thread.sleep(5000);
		} catch (Exception e) {		
		}

		while (true) {
			// Each cleanup handles its own failures, so a failure in the first does not skip the
			// second.
			clearBulletinTop();
			delBulletinReadLog();

			try {
				Thread.sleep(lInterval);
			} catch (Exception e) {
			}
		}
	}

	/**
	 *
	 * @return int 返回整型，如若成功，则返回0，失败返回1；
	 */
	private int clearBulletinTop() {
		int iRet = 0;

		// The outer catch also swallows errors thrown while logging, leaving iRet at its value at
		// that point.
		try {
			try {
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_log.log("0", 2,
							109850,
							"开始清除过时的公告置顶。");
				} else {
					MailMain.s_log.log("0", 2,
							109850,
							"start clear outdate bulletin top.");
				}

				BulletinUtil.clearBulletinTop();

				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_log.log("0", 2,
							109850,
							"清除过时的公告置顶完成。");
				} else {
					MailMain.s_log.log("0", 2,
							109850,
							"clear outdate bulletin top finish.");
				}
			} catch (Exception e) {
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_log.log("0", 2,
							109850,
							"清除过时的公告置顶发生异常："
									+ ExceptionUtil.getStackTrace(e));
				} else {
					MailMain.s_log.log("0", 2,
							109850,
							"clear outdate bulletin top Exception:"
									+ ExceptionUtil.getStackTrace(e));
				}

				// 1 marks that BulletinUtil or the logging before it threw.
				iRet = 1;
			}
		} catch (Throwable t) {
		}

		return iRet;
	}

	/**
	 * 删除公告已读记录
	 * 
	 * @return int 返回整型，如若成功，则返回0，失败返回1；
	 */
	private int delBulletinReadLog() {
		int iRet = 0;

		// The same two-level catch as clearBulletinTop, so nothing thrown here stops the loop in
		// run.
		try {
			try {

				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_log.log("0", 2,
							109850,
							"开始清除非最新公告已读记录.");
				} else {
					MailMain.s_log.log("0", 2,
							109850,
							"start clear outdate bulletin read_log.");
				}

				BulletinUtil.delBulletinReadLog();

				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_log.log("0", 2,
							109850,
							"清除过时的公告已读记录完成。");
				} else {
					MailMain.s_log.log("0", 2,
							109850,
							"clear outdate bulletin read_log finish");
				}
			} catch (Exception e) {
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_log.log("0", 2,
							109850,
							"清除过时的公告已读记录发生异常："
									+ ExceptionUtil.getStackTrace(e));
				} else {
					MailMain.s_log.log("0", 2,
							109850,
							"clear outdate bulletin read_log Exception:"
									+ ExceptionUtil.getStackTrace(e));
				}

				// Set only when an exception reached the inner catch.
				iRet = 1;
			}
		} catch (Throwable t) {
		}

		return iRet;
	}
}
