package load;

/**
 * The options handed to every transform.
 */
public final class Options {
}
