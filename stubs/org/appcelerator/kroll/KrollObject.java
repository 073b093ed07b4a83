// Stand-in for Titanium's org.appcelerator.kroll.KrollObject (the JavaScript-side peer of a proxy).
package org.appcelerator.kroll;

public class KrollObject {
    private final KrollProxy proxy;

    public KrollObject(KrollProxy proxy) {
        this.proxy = proxy;
    }

    public KrollProxy getProxy() {
        return proxy;
    }
}
