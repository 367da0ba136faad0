package android.support.v4.app;

/**
 * Empty stand-in for the old support library's Fragment, which Glide 3.7.0 links against; the app
 * uses androidx, so nothing is ever an instance of it.
 */
public class Fragment {
}
