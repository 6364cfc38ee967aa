/*
 * Entry point for ActiveSync HTTP traffic. service() ignores every request while the ActiveSync
 * switch in ServerConf is off and refuses with 403 a request that is neither secure nor flagged by
 * an X-SSL-Secure header. It then routes OPTIONS and POST by method. Both routes first resolve the
 * caller through Authorization.checkAuthorize and answer 401 with a Basic challenge when no
 * account comes back. POST then hands the Cmd query parameter to RequestHandlerFactory, and the
 * chosen handler writes the response for that account.
 */
package dorvetix.activesync;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.activesync.controller.IRequestHandler;
import dorvetix.activesync.controller.RequestHandlerFactory;
import dorvetix.activesync.services.Authorization;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.ServerConf;

/**
 * ActiveSync servlet
 * 
 */
public class ActiveSyncServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException,
            IOException {

        // Returning here writes nothing, so the client gets whatever status and body the container
        // sends by default.
        if (!ServerConf.b_WM_RUN_EXCHANGE_ACTIVE_SYNC) {
            return;
        }

        // A request that reached the container over plain HTTP is still accepted when the
        // X-SSL-Secure header converts to true.
        if (!request.isSecure()) {
            boolean XSSLSecure = Util.getBool4String(request.getHeader("X-SSL-Secure"));
            if (!XSSLSecure) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                PrintWriter writer = response.getWriter();
                writer.write("unsecure request");
                return;
            }
        }

        String methodName = request.getMethod();
        // Methods other than OPTIONS and POST fall through with nothing written to the response.
        if ("OPTIONS".equals(methodName)) {
            optionsRequestProcess(request, response);
        } else if ("POST".equals(methodName)) {

            postRequestProcess(request, response);
        }
    }

    private void postRequestProcess(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, javax.servlet.ServletException {

        UserAccount ua = Authorization.checkAuthorize(request, response);
        if (ua == null) {
            returnUnauthorHeader(response);
            return;
        }

        String cmd = request.getParameter("Cmd");

        // A Ping command holds the request thread for five minutes (5 * 60 * 1000 = 300000 ms)
        // before it is dispatched like any other command; an interrupt only prints its trace and
        // dispatch goes on.
        if ("Ping".equals(cmd)) {
            try {
                Thread.sleep(5 * 60 * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        IRequestHandler handler = RequestHandlerFactory.getRequestHandler(cmd);

        // A command the factory has no handler for leaves the response untouched.
        if (handler == null) {
            return;
        }

        handler.handleRequest(request, response, ua);
    }

    private void optionsRequestProcess(HttpServletRequest request, HttpServletResponse response)
            throws ServletException,
            IOException {
        UserAccount ua = Authorization.checkAuthorize(request, response);
        if (ua == null) {
            returnUnauthorHeader(response);
            return;
        }

        response.setHeader("Server", "Dorvetix Server");
        response.setHeader("Connection", "Keep-Alive");
        response.setHeader("Cache-Control", "private");

        response.setContentType("application/vnd.ms-sync.wbxml");

        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentLength(0);
        response.setHeader("Allow", "OPTIONS,POST");

        // Clients read these headers to choose a protocol version and learn which commands they
        // may send.
        response.setHeader("MS-Server-ActiveSync", "8.1");
        response.setHeader("MS-ASProtocolVersions", "12.0,12.1,14.0,14.1");
        response.setHeader("MS-ASProtocolCommands",
                "Sync,FolderSync,Settings,Ping,GetItemEstimate,ItemOperations");

        response.setHeader("Public", "OPTIONS,POST");
    }

    /**
     * Sends an empty 401 whose Basic challenge asks the client to retry with credentials.
     */
    private void returnUnauthorHeader(HttpServletResponse response) {

        response.setHeader("WWW-Authenticate", "Basic realm=\"Dorvetix Service\"");
        response.setHeader("Server", "Dorvetix Server");
        response.setHeader("Connection", "Keep-Alive");
        response.setHeader("Cache-Control", " private, max-age=0");
        response.setContentType("text/html; charset=UTF-8");
        response.setContentLength(0);
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

}
