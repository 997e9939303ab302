/*
 * Stub server: stands in for the identity API server and the PDC record server, which cannot be
 * had here. It keeps everything in memory and listens on 127.0.0.1 only.
 *
 * Run alone: mvn -B -ntp test-compile exec:java -Dexec.classpathScope=test
 *            -Dexec.mainClass=stubserver.StubServer -Dexec.args="PORT [NAME]"
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class StubServer {
    private final HttpServer mServer;
    public final IdentityService identity;
    public final RecordStore records;

    /** Port 0 takes a free port; the name is the one the identity service reports for a card. */
    public StubServer(int port, String name) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        identity = new IdentityService(name);
        records = new RecordStore();
        mServer.createContext("/", identity);
        mServer.createContext("/records/", records);
        mServer.start();
    }

    /** The base URL the identity requests go to (the Host setting). */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        StubServer server = new StubServer(port, args.length > 1 ? args[1] : "Zhang San");
        System.out.println("stub server on " + server.baseUrl());
    }
}
