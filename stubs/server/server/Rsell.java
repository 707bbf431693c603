// Replaces the backend's "rsell" module: sales returns (see Trans for the common actions).
package server;

/** Returned goods come back into stock, their money goes back out; transaction_return_set ties the return to a sale. */
class Rsell extends Trans {
    Rsell() {
        super("rsell", "customer", 1, -1, false, "RPJ", "Retur Penjualan", "sell", "GOODS", "SERVICES", "PACK");
    }

    @Override
    Object action(String action, Req r) throws Exception {
        return action.equals("transaction_return_set") ? returnSet(r) : super.action(action, r);
    }
}
