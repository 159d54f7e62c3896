// Stand-in client that the runner launches: a class that its main uses, in clientlib.jar.
package client;

public class ClientArgs {
    public static String describe(String[] args) {
        return "client args: " + String.join(" ", args);
    }
}
