/*
 * Checks TxnVO's lifecycle: start and finish set the duration, call number, status and the issue
 * constant that status maps to. asMap and loadValues carry these into a new object. Only the first
 * finish counts, and an empty map loads as an incomplete transaction with id 0.
 */
package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import org.junit.jupiter.api.Test;

class TxnVOTest {

    @Test
    void finishedTransactionRoundTripsThroughItsMap() throws Exception {
        TxnVO txn = new TxnVO(42L);
        txn.start();
        // Sleeping 20 ms before finish is what makes the duration at least 20.
        Thread.sleep(20);
        txn.finish(TxnVO.transactionStatus.ROLLBACK.ordinal(), 3);
        int duration = txn.getDuration();
        assertTrue(duration >= 20, "duration " + duration);
        assertEquals(Request.RequestMarshallerUtil.HAS_TXN_ROLLEDBACK, txn.getIssueConstant());

        TxnVO loaded = new TxnVO();
        loaded.loadValues(txn.asMap());
        assertEquals(txn, loaded);
        assertEquals(txn.getStartTime(), loaded.getStartTime());
        assertEquals(duration, loaded.getDuration());
        assertEquals(3, loaded.getcallNo());
        assertEquals(TxnVO.transactionStatus.ROLLBACK.ordinal(), loaded.getStatus());
    }

    @Test
    void onlyTheFirstFinishCounts() throws Exception {
        TxnVO txn = new TxnVO(1L);
        txn.start();
        txn.finish(TxnVO.transactionStatus.SUCCESSFULL.ordinal(), 2);
        int duration = txn.getDuration();
        Thread.sleep(20);
        // A second finish with another status and call number must leave the first results in
        // place, including the null issue constant that a successful status gives.
        txn.finish(TxnVO.transactionStatus.TIMEDOUT.ordinal(), 9);
        assertEquals(duration, txn.getDuration());
        assertEquals(2, txn.getcallNo());
        assertNull(txn.getIssueConstant());
    }

    @Test
    void missingValuesLoadAsAnActiveTransaction() {
        TxnVO txn = new TxnVO();
        txn.loadValues(new HashMap<>());
        assertEquals(0L, txn.getTxnId());
        assertEquals(Request.RequestMarshallerUtil.HAS_TXN_INCOMPLETE, txn.getIssueConstant());
    }
}
