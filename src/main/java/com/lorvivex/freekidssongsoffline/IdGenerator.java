/*
 * Hands out increasing ints from 1, atomically, so concurrent callers never get the same one; the
 * count restarts with the process.
 */
package com.lorvivex.freekidssongsoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on each call, so no two intents share one.
 */
final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	static int nextId() {
		return lastId.incrementAndGet();
	}
}
