/*
 * Stand-in for the game's server options: the map visibility option, counted from 1.
 */
package zombie.network;

public final class ServerOptions {
    private static final ServerOptions INSTANCE = new ServerOptions();
    public final IntegerServerOption mapRemotePlayerVisibility = new IntegerServerOption(2);

    public static ServerOptions getInstance() { return INSTANCE; }

    public static final class IntegerServerOption {
        public int value;
        public IntegerServerOption(int value) { this.value = value; }
        public int getValue() { return value; }
    }
}
