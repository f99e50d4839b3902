package futures;

// Type named by app.banner.AbstractCallbackHandler's callbacks
public final class ListenerNode {
}
