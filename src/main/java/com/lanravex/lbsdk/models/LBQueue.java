/*
 * Plain queue model whose ordering and ticket lookup both consult the TicketManager singleton at
 * call time, so results follow whatever tickets it currently holds.
 */
package com.lanravex.lbsdk.models;

import com.lanravex.lbsdk.ticket.TicketManager;

import java.util.Collection;

public class LBQueue implements Comparable<LBQueue>{
	public String queueId;
	public long createdAt;
	public String companyId;
	public long placeTicketsDelay;
	public LBOccupancy occupancy;
	public String name;
	public String placeId;
	public LBPlace place;
	public int order;

	/**
	 * Starts with an empty LBPlace, so place is non-null after plain construction.
	 */
	public LBQueue(){
		this.place = new LBPlace();
	}

	/**
	 * Linear scan returning the first queue whose queueId equals the argument, or null for no
	 * match or an empty collection; each queue in it needs a non-null queueId.
	 */
	public static LBQueue queueForQueueId(Collection<LBQueue> list, String queueId){

		for(LBQueue q : list) {
			if (q.queueId.equals(queueId)) {
				return q;
			}
		}
		return null;
	}


	// Queues holding a ticket come first, then ordered by the ticket's booked or estimated time
	@Deprecated
	@Override
	public int compareTo(LBQueue queue) {
		TicketManager tm = TicketManager.getInstance();
		LBTicket myTicket = tm.getTicket(this.queueId);
		LBTicket otherTicket = tm.getTicket(queue.queueId);
		boolean hasMyTicket = (myTicket != null);
		boolean hasOtherTicket = (otherTicket != null);

		if (hasMyTicket == hasOtherTicket)
		{
			if (hasMyTicket) {
				double myWeight = Math.max(myTicket.bookedFor, myTicket.estimatedFor);
				double otherWeight = Math.max(otherTicket.bookedFor, otherTicket.estimatedFor);
				// Example: weights max(100, 120) = 120 and max(110, 90) = 110 return 1; equal
				// weights fall back to a case-insensitive name comparison.
				if (myWeight == otherWeight)
				{
					return this.name.compareToIgnoreCase(queue.name);
				} else {
					return (myWeight > otherWeight) ? 1 : -1;
				}
			} else {
				// Two queues without tickets compare equal regardless of name.
				return 0;
			}
		} else {
			return (hasMyTicket) ? -1 : 1;
		}
	}

	public LBTicket getTicket(){
		return TicketManager.getInstance().getTicket(this.queueId);
	}
}
