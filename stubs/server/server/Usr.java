// Replaces the backend's "usr" module: the outlet's members (see Contact).
package server;

class Usr extends Contact {
    Usr() {
        super("usr", "usr_whatsapp");
    }
}
