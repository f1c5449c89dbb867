/*
 * The session with the reader chip that SerProtocol holds between suspend and resume. It is built
 * with the context and the protocol, connected, and given the listener that resume passes in; that
 * listener is told once the session is connected. disconnect and release tear it down. Before each
 * RF command apply clears the shared tag-access result.
 */
package co.kr.veldazo.sled;

import android.content.Context;

class ChipSession {
    private static final String TAG = ChipSession.class.getSimpleName();
    private Context context;
    private ReaderBase protocol;
    private BCResumeListener listener;
    private boolean connected;

    public ChipSession(Context context, ReaderBase protocol) {
        this.init(context, protocol);
    }

    public final void init(Context context, ReaderBase protocol) {
        Log2.log(3, true, TAG, "init");
        this.context = context;
        this.protocol = protocol;
        this.connected = false;
    }

    public final void connect() {
        Log2.log(3, true, TAG, "connect");
        this.connected = this.protocol != null;
    }

    /**
     * A null listener is kept as none; a listener set on a connected session is told at once.
     */
    public final void setListener(BCResumeListener listener) {
        this.listener = listener;
        if (this.listener != null && this.connected) {
            this.listener.onResumed();
        }
    }

    public final void disconnect() {
        Log2.log(3, true, TAG, "disconnect");
        this.connected = false;
    }

    public final void release() {
        Log2.log(3, true, TAG, "release");
        this.listener = null;
        this.protocol = null;
        this.context = null;
    }

    // Clears the shared tag-access result before a new command
    public final void clearAccessResult() {
        TagAccessResult.clear();
    }
}
