/*
 * Holds a transaction list that starts empty. The setter replaces the reference and the getter
 * returns that same list, so changes made through either side are shared.
 */
package at.teltetia.android.event;

import at.teltetia.android.data.Transaction;

import java.util.ArrayList;

/**
 * carries the transaction history list
 *
 */
public class TransactionHistoryEvent {


    private ArrayList<Transaction> mTransactionList = new ArrayList<>();

    public void setTransactionList(ArrayList<Transaction> transactionList) {
        this.mTransactionList = transactionList;
    }

    public ArrayList<Transaction> getTransactionList() {
        return mTransactionList;
    }
}
