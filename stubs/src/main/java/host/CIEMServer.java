/* Stand-in for the host product's start of the module, in one JVM: sets server.dir and server.home to
   the checkout (the working directory unless given), starts the AWS stand-in on the port of the setting
   ciem.aws.port (8443), installs the host's connector, starts the scheduler,
   creates and starts CIEMServiceStarter as the host's service framework does, and serves
   src/main/webapp on 127.0.0.1 at the port of the setting ciem.web.port (8080). */
package host;

import com.calvodex.ciem.CIEMServiceStarter;
import com.calvodex.ciem.pmp.PMPCIEMConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import javax.servlet.DispatcherType;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.EnumSet;

public class CIEMServer {
    /** The AWS stand-in the start runs. */
    public static AwsStandIn aws;

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("ciem.web.port", 8080), Integer.getInteger("ciem.aws.port", 8443)).join();
    }

    public static Server start(int port, int awsPort) throws Exception {
        String root = System.getProperty("server.dir", new File(".").getCanonicalPath());
        System.setProperty("server.dir", root);
        System.setProperty("server.home", System.getProperty("server.home", root));
        aws = AwsStandIn.start(awsPort);
        PMPCIEMConnector.pmpciemaccess = new HostAccess();
        TaskScheduler.getInstance().start();
        CIEMServiceStarter service = new CIEMServiceStarter();
        service.create(null);
        service.start();

        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        WebAppContext webapp = new WebAppContext(root + "/src/main/webapp", "/");
        webapp.setParentLoaderPriority(true);
        webapp.addFilter(SignInFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(webapp);
        server.start();
        return server;
    }
}
