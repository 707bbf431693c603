// Replaces the backend's "supplier" module: the outlet's suppliers (see Contact).
package server;

class Supplier extends Contact {
    Supplier() {
        super("supplier", "supplier_phone");
    }
}
