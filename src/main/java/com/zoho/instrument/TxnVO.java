/*
 * Holds the timing, call number and status of one transaction, with the status stored as a
 * transactionStatus ordinal. start stamps the current time and sets ACTIVE. finish records the
 * elapsed milliseconds, the final status and the call number, but only while the status is still
 * ACTIVE. getIssueConstant maps a status to an issue constant from Request.RequestMarshallerUtil.
 * asMap and loadValues convert the fields to and from an integer-keyed map, and equality and
 * hashing depend on txnId alone.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.Map;

public class TxnVO
{
	private Long txnId;
	private long startTime;
	private int duration;
	private int callNo;
	private int status;

	/**
	 *
	 *<b>0</b>-ACTIVE <br>
	 *<b>1</b>-SUCCESSFULL <br>
	 *<b>2</b>-TIMEDOUT <br>
	 *<b>3</b>-ROLLBACK
	 *
	 *
	 */
	public enum transactionStatus { ACTIVE, SUCCESSFULL, TIMEDOUT, ROLLBACK 	}

	/**
	 * Keyed by status ordinal. SUCCESSFULL has no entry, so getIssueConstant returns null for a
	 * successful transaction.
	 */
	private static Map<Integer, Integer> statusVsIssueConstant=new HashMap<>();
	static
	{
		statusVsIssueConstant.put(transactionStatus.ACTIVE.ordinal(), Request.RequestMarshallerUtil.HAS_TXN_INCOMPLETE);
		statusVsIssueConstant.put(transactionStatus.TIMEDOUT.ordinal(), Request.RequestMarshallerUtil.HAS_TXN_TIMEDOUT);
		statusVsIssueConstant.put(transactionStatus.ROLLBACK.ordinal(), Request.RequestMarshallerUtil.HAS_TXN_ROLLEDBACK);
	}

	TxnVO(){}

	public TxnVO( Long txnId)
	{
		this.txnId=txnId;
	}

	/**
	 * Call before finish: status defaults to 0, the ACTIVE ordinal, so without start finish would
	 * measure from a start time of 0.
	 */
	void start()
	{
		setStartTime( System.currentTimeMillis() );
		setStatus(transactionStatus.ACTIVE.ordinal());
	}

	public void setTxnId(Long txnId)
	{
		this.txnId = txnId;
	}

	public Long getTxnId()
	{
		return txnId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	private void setCallNo(int callNo)
	{
		this.callNo = callNo;
	}

	public int getcallNo()
	{
		return callNo;
	}

	/**
	 * Only the first finish after start takes effect, because it moves status off ACTIVE and later
	 * calls are ignored. Example: start at 1000 ms and finish at 1250 ms store a duration of 250.
	 */
	void finish( int status, int callNo )
	{
		if( this.status == transactionStatus.ACTIVE.ordinal() )
		{
			setDuration((int)( System.currentTimeMillis() - getStartTime()) );
			setStatus(status);
			setCallNo(callNo);
		}
	}

	/**
	 * Returns null for SUCCESSFULL or for any ordinal not in the map.
	 */
	Integer getIssueConstant()
	{
		return statusVsIssueConstant.get(status);
	}

	/**
	 * Map keys shared by asMap and loadValues, so a key changed here changes both the written and
	 * the read form.
	 */
	static class TxnVOMarshallerUtil
	{
		static final Integer TXN_ID= 1;
		static final Integer START_TIME= 2;
		static final Integer DURATION= 3;
		static final Integer CALL_NO= 4;
		static final Integer STATUS= 5;
	}

	public Map<Object, Object> asMap()
	{
		Map<Object, Object> map = new HashMap<>();

		map.put( TxnVOMarshallerUtil.TXN_ID , getTxnId() );
		map.put( TxnVOMarshallerUtil.START_TIME , getStartTime() );
		map.put( TxnVOMarshallerUtil.DURATION, getDuration() );
		map.put( TxnVOMarshallerUtil.CALL_NO, getcallNo() );
		map.put( TxnVOMarshallerUtil.STATUS, getStatus() );

		return map;
	}

	/**
	 * Keys that are missing take the defaults passed here. A missing STATUS therefore loads as 0
	 * (ACTIVE), and a missing TXN_ID loads as 0L rather than null.
	 */
	public void loadValues(Map map)
	{
		setTxnId( Call.getAsLong( map, TxnVOMarshallerUtil.TXN_ID, 0L ) );
		setStartTime( Call.getAsLong( map, TxnVOMarshallerUtil.START_TIME, 0L ) );
		setDuration( Call.getAsInt(  map, TxnVOMarshallerUtil.DURATION, 0 ) );
		setCallNo( Call.getAsInt( map, TxnVOMarshallerUtil.CALL_NO, 0 ) );
		setStatus( Call.getAsInt( map, TxnVOMarshallerUtil.STATUS, 0 ) );
	}


	/**
	 * Only txnId is used, to match equals. A null id gives 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((txnId == null) ? 0 : txnId.hashCode());
		return result;
	}

	/**
	 * Two instances are equal when both txnIds are null or the txnIds are equal. Other fields are
	 * ignored, and a subclass instance never equals a TxnVO because of the getClass check.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		TxnVO  other = (TxnVO)obj;
		if ( txnId == null )
		{
			if ( other.txnId != null )
				return false;
		}
		else if( !txnId.equals( other.txnId ) )
			return false;
		return true;
	}
}
