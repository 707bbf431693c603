// Replaces the backend's "rbuy" module: purchase returns (see Trans for the common actions).
package server;

/** Goods go back to the supplier out of stock, their money comes back in; transaction_return_set ties it to a purchase. */
class Rbuy extends Trans {
    Rbuy() {
        super("rbuy", "supplier", -1, 1, true, "RPB", "Retur Pembelian", "buy", "GOODS");
    }

    @Override
    Object action(String action, Req r) throws Exception {
        return action.equals("transaction_return_set") ? returnSet(r) : super.action(action, r);
    }
}
