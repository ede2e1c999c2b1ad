/*
 * Performs a download on its own thread: the constructor stores the pilot, URL, callback, scripter
 * and document id, and run hands them to the pilot's do_download through SecurityKit.doPrivileged.
 */
package ice.pilots.html4;

import ice.storm.Scripter;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

class ThePilotClosure2 extends Thread {
    final String url;
    final Object callback;
    final Scripter scripter;
    final int documentId;
    final ThePilot pilot;

    ThePilotClosure2(ThePilot pilot, String url, Object callback, Scripter scripter, int documentId) {
        this.pilot = pilot;
        this.url = url;
        this.callback = callback;
        this.scripter = scripter;
        this.documentId = documentId;
    }

    public void run() {
        // The BoxedCode always returns null, so do_download's outcome is not passed back through
        // this thread.
        SecurityKit.doPrivileged(new BoxedCode() {
            public Object run() {
                pilot.do_download(url, callback, scripter, documentId);
                return null;
            }
        });
    }
}
