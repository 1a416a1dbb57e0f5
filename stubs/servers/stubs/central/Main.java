package stubs.central;

import java.nio.file.Paths;

/**
 * Stand-in for the alarm central, started by hand: {@code Main <state.json> [port]}. Listens on
 * 127.0.0.1 (port 0 or none: a free one) and prints the port.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        CentralState state = CentralState.read(Paths.get(args[0]));
        StandInCentral central = new StandInCentral(state, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Stand-in central " + state.deviceId + " listening on 127.0.0.1:" + central.getPort());
        Thread.currentThread().join();
    }
}
