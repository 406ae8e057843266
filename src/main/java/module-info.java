/**
 * Declares the module, exports its one package, and requires preferences, desktop and the JDK HTTP
 * server modules.
 */
module com.garbemex.jmath {
    requires java.prefs;
    requires java.desktop;
    requires java.base;
    requires jdk.httpserver;
    exports com.garbemex.jmath;
}
