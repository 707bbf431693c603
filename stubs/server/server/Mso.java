// Replaces the backend's "mso" module: goods leaving stock without a sale (see Trans for the common actions).
package server;

/** Goods leave stock, valued at their sale price like stock in (Msi); no money moves. */
class Mso extends Trans {
    Mso() {
        super("mso", "customer", -1, 0, false, "SK", "Stok Keluar", null, "GOODS");
    }

    @Override
    Object action(String action, Req r) throws Exception {
        return action.equals("shipping_address_update") ? shipping(r, ADDRESS) : super.action(action, r);
    }
}
