package pub.devrel.easypermissions.a;

/**
 * Chosen by g.a(android.support.v4.app.h) on API 23 and above.
 */
class h extends e<android.support.v4.app.h> {
    public h(android.support.v4.app.h host) {
        super(host);
    }
}
