// Stand-in client that the runner launches: its main class, in client.jar.
package client;

import org.apache.log4j.Logger;

public class ClientMain {
    public static void main(String[] args) {
        System.out.println(ClientArgs.describe(args));
        Logger.getLogger(ClientMain.class).info("client started");
    }
}
