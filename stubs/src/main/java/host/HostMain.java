/* Stand-in for the host product's environment of a command-line job of the module: sets server.dir and
   server.home to the checkout, installs the host's connector, points the AWS SDK at the AWS stand-in of
   the running start (port from the setting ciem.aws.port, 8443), then runs the main class named by the
   first argument with the other arguments. */
package host;

import com.calvodex.ciem.pmp.PMPCIEMConnector;

import java.io.File;
import java.util.Arrays;

public class HostMain {

    public static void main(String[] args) throws Exception {
        String root = System.getProperty("server.dir", new File(".").getCanonicalPath());
        System.setProperty("server.dir", root);
        System.setProperty("server.home", System.getProperty("server.home", root));
        PMPCIEMConnector.pmpciemaccess = new HostAccess();
        AwsStandIn.pointSdkAt(Integer.getInteger("ciem.aws.port", 8443));
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
