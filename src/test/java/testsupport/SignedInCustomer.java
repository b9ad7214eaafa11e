package testsupport;

import org.junit.rules.ExternalResource;

import server.StandInServer;

/** Rule: before each test the stand-in server starts and the seed's customer signs in through the login page; after it the server stops. */
public class SignedInCustomer extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Exception {
        server = StandInServer.start();
        SignIn.seedCustomer();
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
        }
    }
}
