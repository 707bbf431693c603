// Replaces the backend's "staf" module: the outlet's staff (see Contact).
package server;

class Staf extends Contact {
    Staf() {
        super("staf", "staf_phone");
    }
}
