/*
 * Maps the ActiveSync Cmd value to a new handler instance on each call, matching names exactly and
 * case-sensitively. SendMail is served by ComposeMailHandler, and null or any other name gives
 * null.
 */
package dorvetix.activesync.controller;

/**
 * 按请求参数 Cmd 选择 ActiveSync 命令的处理器; 不支持的命令返回 null。
 */
public class RequestHandlerFactory {

	public static IRequestHandler getRequestHandler(String cmd) {
		if (cmd == null)
			return null;
		if ("Sync".equals(cmd))
			return new SyncHandler();
		if ("FolderSync".equals(cmd))
			return new FolderSyncHandler();
		if ("GetItemEstimate".equals(cmd))
			return new GetItemEstimateHandler();
		if ("Settings".equals(cmd))
			return new SettingsHandler();
		if ("Search".equals(cmd))
			return new SearchHandler();
		if ("SendMail".equals(cmd))
			return new ComposeMailHandler();
		if ("SmartReply".equals(cmd))
			return new SmartReplyHandler();
		if ("SmartForward".equals(cmd))
			return new SmartForwardHandler();
		return null;
	}
}
