// Replaces the backend's "msi" module: goods coming into stock without a purchase (see Trans for the common actions).
package server;

/** Goods come into stock, valued at their sale price (the price the first-commit MsiCartEditSimpleForm checks); no money moves. */
class Msi extends Trans {
    Msi() {
        super("msi", "supplier", 1, 0, false, "SM", "Stok Masuk", null, "GOODS");
    }
}
