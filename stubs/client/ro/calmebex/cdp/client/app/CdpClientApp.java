// Stand-in for the client application jar (cdp-client.jar), which can't be had here: it prints the
// arguments it got, so that a run shows it started, and returns.
package ro.calmebex.cdp.client.app;

import java.util.Arrays;

public class CdpClientApp {

    public static void main(String[] args) {
        System.out.println("CdpClient started with arguments " + Arrays.toString(args));
    }
}
