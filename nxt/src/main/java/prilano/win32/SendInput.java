package prilano.win32;

/**
 * Its class loader is the one the bundled native libraries are looked up with.
 */
public class SendInput {
}
