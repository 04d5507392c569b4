/*
 * Hands out process-wide notification ids, counting up from 1 on each call.
 */
package com.sytanix.app.notify;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator
{

	private static final AtomicInteger counter = new AtomicInteger(0);

	public static int nextId()
	{
		return counter.incrementAndGet();
	}
}
