// Stand-in for the app's own server, for local runs and tests: REST and socket.io on one port of 127.0.0.1.
package stubs.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import io.socket.engineio.server.EngineIoServer;
import io.socket.socketio.server.SocketIoServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Usage: java -jar server.jar [PORT] (default 8089). Uploaded files go to the folder named by
 * the system property stub.files (default target/files).
 */
public final class ReplacementServer {

    /**
     * socket.io v2 (Engine.IO 3) over long polling only: this engine.io server can stall or lose
     * packets sent while a client upgrades to a websocket, so the upgrade is refused and clients
     * stay on polling.
     */
    private static final class SocketIoServlet extends HttpServlet {
        private final EngineIoServer engineIo;

        SocketIoServlet(EngineIoServer engineIo) {
            this.engineIo = engineIo;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            engineIo.handleRequest(req, resp);
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            engineIo.handleRequest(req, resp);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.eclipse.jetty.LEVEL", System.getProperty("org.eclipse.jetty.LEVEL", "WARN"));
        System.setProperty("org.eclipse.jetty.util.log.announce", "false");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        State state = new State();
        EngineIoServer engineIo = new EngineIoServer();
        new Relay(new SocketIoServer(engineIo), state);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new SocketIoServlet(engineIo)), "/socket.io/*");
        context.addServlet(new ServletHolder(new Api(state, Path.of(System.getProperty("stub.files", "target/files")))), "/*");

        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
        System.out.println("replacement server listening on http://127.0.0.1:" + port);
        server.join();
    }
}
