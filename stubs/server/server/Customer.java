// Replaces the backend's "customer" module: the outlet's customers (see Contact).
package server;

class Customer extends Contact {
    Customer() {
        super("customer", "customer_phone");
    }
}
