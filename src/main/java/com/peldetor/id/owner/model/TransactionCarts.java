/*
 * Pairs one Transaction with the list of Cart items that belongs to it, and hands both back
 * unchanged.
 */
package com.peldetor.id.owner.model;

import java.util.LinkedList;

public class TransactionCarts {

    private Transaction transaction = new Transaction();
    private LinkedList<Cart> cartList = new LinkedList<Cart>();

    /**
     * Keeps the given references as they are, so the field initializers are replaced and a null
     * passed in stays null.
     */
    public TransactionCarts(Transaction transaction, LinkedList<Cart> cartList){
        this.transaction = transaction;
        this.cartList = cartList;
    }

    public LinkedList<Cart> getCartList() {
        return cartList;
    }

    public Transaction getTransaction() {
        return transaction;
    }
}
